/*
 * Shows every Language constant as a text row, building both the closed and drop-down views
 * through one routine that recycles rows via a holder kept in each row's tag.
 */
package com.lannenex.mati_kyc_sdk.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.models.Language;
import com.lannenex.mati_kyc_sdk.utils.Strings;

public class LanguageAdapter extends ArrayAdapter<Language> {

    public LanguageAdapter(@NonNull Context context) {
        // The layout is given to the superclass too, but rowView inflates rows itself.
        super(context, R.layout.item_language, Language.values());
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return rowView(convertView, parent, position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return rowView(convertView, parent, position);
    }

    /**
     * Inflates a row only when no recycled view is passed; a recycled row gets its holder back
     * from its tag.
     */
    private View rowView(View convertView, ViewGroup parent, int position) {
        Language rowItem = getItem(position);

        viewHolder holder;
        View rowview = convertView;
        if (rowview == null) {

            holder = new viewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowview = inflater.inflate(R.layout.item_language, parent, false);

            TextView titleTV = rowview.findViewById(R.id.title_tv_item_language);
            titleTV.setText(Strings.get(rowItem.getTitleRes()));
            holder.txtTitle = titleTV;
            rowview.setTag(holder);

        } else {
            holder = (viewHolder) rowview.getTag();
        }

        // Runs for new and recycled rows alike, so a reused row shows this position's title, not
        // its old one.
        holder.txtTitle.setText(getContext().getString(rowItem.getTitleRes()));

        return rowview;
    }

    /**
     * Keeps the title view so recycled rows skip findViewById.
     */
    private class viewHolder {
        TextView txtTitle;
    }
}
