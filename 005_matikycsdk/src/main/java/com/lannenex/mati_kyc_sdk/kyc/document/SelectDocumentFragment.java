/*
 * Shows one tappable row per document type passed in, each with its title, its image and a
 * two-sides label when that type needs both sides, and forwards the tapped type to the host. The
 * types travel as string ids in the arguments. newInstance writes them, onCreate turns them back
 * into Type values, and onCreateView builds the rows from that list. The host activity must
 * implement OnActionListener, because onAttach casts the context to it.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument.Type;
import com.lannenex.mati_kyc_sdk.utils.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectDocumentFragment
        extends KYCBaseFragment
        implements DocumentInterface {

    private static final String EXTRA_KEY_TYPES = "EXTRA_KEY_TYPES";

    private List<Type> mTypes = new ArrayList<>();
    private OnActionListener mOnActionListener;

    /**
     * Stores each type by its id in a string list, because the arguments Bundle holds strings. The
     * order of pDocs is kept and becomes the order of the rows.
     */
    public static SelectDocumentFragment newInstance(Collection<Type> pDocs) {
        SelectDocumentFragment fragment = new SelectDocumentFragment();

        Bundle args = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        for (Type type : pDocs)
            list.add(type.getId());
        args.putStringArrayList(EXTRA_KEY_TYPES, list);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement OnActionListener, this cast throws ClassCastException
        // when the fragment attaches.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance. Each id is mapped back with Type.fromId, so
        // duplicate ids in the input give duplicate rows.
        List<String> types = getArguments().getStringArrayList(EXTRA_KEY_TYPES);
        for (String id : types)
            mTypes.add(Type.fromId(id));
    }

    @Override
    public Type getDocumentType() {
        // No single type belongs to this screen, so callers that use it as a DocumentInterface get
        // null here and false from isRequired.
        return null;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_document, container, false);

        ViewGroup docsLayout = view.findViewById(R.id.layout_docs);
        for (final Type type : mTypes) {
            // Each row is inflated against container only for its layout parameters, then added to
            // docsLayout rather than to container.
            View itemView = inflater.inflate(R.layout.item_document, container, false);
            ((TextView) itemView.findViewById(R.id.label_title)).setText(Strings.get(type.getTitleRes()));
            itemView.findViewById(R.id.label_2_sides).setVisibility(type.bothSidesNeeded() ? View.VISIBLE : View.GONE);
            ((ImageView) itemView.findViewById(R.id.image)).setImageResource(type.getImageRes());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnActionListener.onDocumentSelected(type);
                }
            });
            docsLayout.addView(itemView);
        }

        return view;
    }

    @Override
    public int getPosition() {
        return 2;
    }

    @Override
    public String getTitle() {
        return Strings.get(R.string.title_select_document);
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getActionName() {
        return null;
    }

    @Nullable
    @Override
    public View.OnClickListener getOnActionClickListener() {
        return null;
    }

    public interface OnActionListener {
        void onDocumentSelected(Type pType);
    }
}
