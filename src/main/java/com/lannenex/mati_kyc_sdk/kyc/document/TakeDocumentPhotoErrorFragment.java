/*
 * Shows a photo-error screen for one document type and offers a retake through the action name and
 * click listener it exposes. The type and required flag are saved by id in newInstance and read in
 * onCreate. They are returned unchanged to the host through onRetakeIneSelected. The host activity
 * must implement OnActionListener for the cast in onAttach to succeed.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument.Type;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class TakeDocumentPhotoErrorFragment
        extends KYCBaseFragment
        implements DocumentInterface {

    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    private static final String EXTRA_KEY_REQUIRED = "EXTRA_KEY_REQUIRED";

    /**
     * These values are overwritten in onCreate and only apply if the fragment is used before
     * onCreate runs.
     */
    private Type mType = Type.NATIONAL_ID;
    private boolean mIsRequired = false;
    private OnActionListener mOnActionListener;

    public static TakeDocumentPhotoErrorFragment newInstance(Type pType, boolean pIsRequired) {
        TakeDocumentPhotoErrorFragment fragment = new TakeDocumentPhotoErrorFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_KEY_TYPE, pType.getId());
        args.putBoolean(EXTRA_KEY_REQUIRED, pIsRequired);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement OnActionListener, this cast throws ClassCastException.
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
        // Type.fromId turns the id stored by newInstance back into the Type.
        mType = Type.fromId(getArguments().getString(EXTRA_KEY_TYPE));
        mIsRequired = getArguments().getBoolean(EXTRA_KEY_REQUIRED);
    }

    @Override
    public Type getDocumentType() {
        return mType;
    }

    public boolean isRequired() {
        return mIsRequired;
    }

    public int getPosition() {
        return 2;
    }

    public String getTitle() {
        // Title and description are null here, while the other screens return empty strings.
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getActionName() {
        return Strings.get(R.string.retake);
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        // Each call builds a new listener that reports the stored type and required flag. The null
        // check skips clicks that arrive after onDetach.
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if (mOnActionListener != null)
                    mOnActionListener.onRetakeIneSelected(mType, mIsRequired);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is shown as it is, and nothing in it is bound to the type or the flag.
        return inflater.inflate(R.layout.fragment_take_document_photo_error, container, false);
    }

    public interface OnActionListener {
        void onRetakeIneSelected(Type pType, boolean pIsRequired);
    }

    @Override
    protected boolean backPressAllowed() {
        // Unlike the uploading screen, this screen allows back presses.
        return true;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        // Shows the progress bar in the DOCUMENT state, as the uploading screen does.
        return true;
    }
}
