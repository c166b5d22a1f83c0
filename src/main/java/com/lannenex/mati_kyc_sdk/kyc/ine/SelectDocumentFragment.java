/*
 * Lists the document types the user may choose from and reports the chosen one to the host.
 * newInstance turns the given types into id strings for the arguments bundle, and onCreate
 * rebuilds them in the same order with Type.fromId. onCreateView then inflates one item row per
 * type into the docs container. A tap on a row calls onDocumentSelected with that row's type on
 * the host captured in onAttach.
 */
package com.lannenex.mati_kyc_sdk.kyc.ine;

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
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class SelectDocumentFragment extends KYCBaseFragment {

    private static final String EXTRA_KEY_TYPES = "EXTRA_KEY_TYPES";

    private OnActionListener mOnActionListener;
    /**
     * Filled once in onCreate and read in onCreateView. Its order follows the iteration order of
     * the collection passed to newInstance.
     */
    private List<IdentityDocument.Type> mTypes = new ArrayList<>();

    public static SelectDocumentFragment newInstance(Collection<IdentityDocument.Type> pDocs) {
        SelectDocumentFragment fragment = new SelectDocumentFragment();
        Bundle args = new Bundle();
        // Each type is stored as its id string in an ArrayList, the form putStringArrayList
        // accepts.
        ArrayList<String> list = new ArrayList<>();
        for(IdentityDocument.Type type : pDocs){
            list.add(type.getId());
        }
        args.putStringArrayList(EXTRA_KEY_TYPES, list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        // Throws ClassCastException unless the hosting context implements OnActionListener.
        mOnActionListener = (OnActionListener) pContext;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // An empty collection yields an empty list here and no rows on screen.
        List<String> types = getArguments().getStringArrayList(EXTRA_KEY_TYPES);
        for(String id : types){
            mTypes.add(IdentityDocument.Type.fromId(id));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater pLayoutInflater, @Nullable ViewGroup pViewGroup, @Nullable Bundle pBundle) {
        View view = pLayoutInflater.inflate(R.layout.fragment_select_document, pViewGroup, false);
        ViewGroup docsLayout = view.findViewById(R.id.layout_docs);
        for(final IdentityDocument.Type type : mTypes){
            // Inflated against pViewGroup only for its layout parameters and not attached to it;
            // each row is added to docsLayout below instead.
            final View itemView = pLayoutInflater.inflate(R.layout.item_document, pViewGroup, false);
            ((TextView) itemView.findViewById(R.id.label_title)).setText(getString(type.getTitleRes()));
            // The two-sides label is visible only for types whose bothSidesNeeded returns true and
            // is GONE for the others, so it takes no space on their rows.
            itemView.findViewById(R.id.label_2_sides).setVisibility(type.bothSidesNeeded() ? View.VISIBLE : View.GONE);
            ((ImageView) itemView.findViewById(R.id.image)).setImageResource(type.getImageRes());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    // Because the loop variable is final, each listener captures its own row's
                    // type, so a tap reports the type shown on that row.
                    mOnActionListener.onDocumentSelected(type);
                }
            });
            docsLayout.addView(itemView);
        }
        return view;
    }

    public String getTitle() {
        return getString(R.string.title_select_document);
    }

    public String getDescription() {
        return "";
    }

    public String getActionName() {
        return null;
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        return null;
    }

    public interface OnActionListener {
        void onDocumentSelected(IdentityDocument.Type pType);
    }

    @Override
    protected boolean backPressAllowed() {
        return false;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return true;
    }
}
