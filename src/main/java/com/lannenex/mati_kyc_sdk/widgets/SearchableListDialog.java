/*
 * The item list travels in the fragment arguments, so it survives recreation; the title and
 * listener are plain fields that the caller sets before showing. onCreateDialog builds the whole
 * view in code: a single-line EditText above a ListView, with the list bound to one ArrayAdapter
 * that holds a copy of the items. The text watcher refills that adapter from the original list.
 * The click handler maps a filtered row back to the item's place in the original list.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a search field over a list: the rows show each item's toString(), typing filters
 * them, and a click hands the item to the listener and closes the dialog.
 */
public class SearchableListDialog extends DialogFragment {
    private static final String ARG_ITEMS = "ARG_ITEMS";

    private String mTitle;
    private SearchableItem mSearchableItem;

    public static SearchableListDialog newInstance(List items) {
        SearchableListDialog dialog = new SearchableListDialog();
        Bundle args = new Bundle();
        // Copied into an ArrayList so the Bundle holds a Serializable list. The items themselves
        // must also be Serializable for the arguments to be saved.
        args.putSerializable(ARG_ITEMS, new ArrayList<>(items));
        dialog.setArguments(args);
        return dialog;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setOnSearchableItemClickListener(SearchableItem searchableItem) {
        mSearchableItem = searchableItem;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is the unfiltered list. The adapter gets its own copy, because ArrayAdapter works
        // on the list it is given, and clearing the adapter would otherwise clear this list too.
        final List<?> items = (List<?>) getArguments().getSerializable(ARG_ITEMS);
        final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getActivity(),
                android.R.layout.simple_list_item_1, new ArrayList<Object>(items));

        EditText search = new EditText(getActivity());
        search.setSingleLine();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Case is ignored on both sides. An empty query matches every item, since any
                // string contains the empty string.
                String query = s.toString().toLowerCase();
                adapter.clear();
                for (Object item : items) {
                    if (item.toString().toLowerCase().contains(query)) {
                        adapter.add(item);
                    }
                }
            }
        });

        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                if (mSearchableItem != null) {
                    // The position reported is the item's index in the full list, not the filtered
                    // row. With items [A, B, C] and query c, row 0 reports position 2. indexOf
                    // returns the first match, so equal duplicates all report the same position.
                    mSearchableItem.onSearchableItemClicked(item, items.indexOf(item));
                }
                // Dismisses even when no listener is set.
                dismiss();
            }
        });

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);
        // mTitle is read here, so setTitle only has an effect when it is called before the dialog
        // is created.
        return new AlertDialog.Builder(getActivity()).setTitle(mTitle).setView(content).create();
    }

    public interface SearchableItem<T> {
        void onSearchableItemClicked(T item, int position);
    }
}
