/*
 * Shows an error screen after a document photo attempt and offers a retake. The document type
 * travels through the arguments as its id, and the layout is fixed. The action button, labelled
 * with the retake string, calls onRetakeIneSelected on the host captured in onAttach. The
 * overrides allow back presses and keep the verification progress visible at the DOCUMENT step.
 */
package com.lannenex.mati_kyc_sdk.kyc.ine;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class TakeDocumentPhotoErrorFragment extends KYCBaseFragment {

    private final static String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";

    private OnActionListener mOnActionListener;
    /**
     * NATIONAL_ID holds only until onCreate replaces it with the type read from the arguments.
     */
    private IdentityDocument.Type mType = IdentityDocument.Type.NATIONAL_ID;

    public static TakeDocumentPhotoErrorFragment newInstance(IdentityDocument.Type pType) {
        TakeDocumentPhotoErrorFragment fragment = new TakeDocumentPhotoErrorFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_KEY_TYPE, pType.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        // The hosting context must implement OnActionListener, or this cast throws
        // ClassCastException on attach.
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
        // Type.fromId maps the id written by newInstance back to the enum. A fragment created
        // without newInstance has no arguments, so this read throws.
        mType = IdentityDocument.Type.fromId(getArguments().getString(EXTRA_KEY_TYPE));
    }

    public String getTitle() {
        // Unlike the empty strings other screens return, the title and description here are null.
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getActionName() {
        return getString(R.string.retake);
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        // Built on each call; it forwards the click only while a host is attached, so a tap after
        // onDetach does nothing.
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if(mOnActionListener != null){
                    mOnActionListener.onRetakeIneSelected();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater pLayoutInflater, @Nullable ViewGroup pViewGroup, @Nullable Bundle pBundle) {
        return pLayoutInflater.inflate(R.layout.fragment_take_document_photo_error, pViewGroup, false);
    }

    public interface OnActionListener {
        void onRetakeIneSelected();
    }

    @Override
    protected boolean backPressAllowed() {
        return true;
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
