/*
 * Shows the selfie camera step: a front-camera preview overlaid with a centred-face prompt and a
 * capture button. A tap blocks user input on the host activity and calls takePhoto from the base
 * camera fragment. onPictureReady then restores input, dismisses the progress dialog and hands the
 * saved file path to the host, which must implement OnActionListener.
 */
package com.lannenex.mati_kyc_sdk.kyc.selfie;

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
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseCameraFragment;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class TakeSelfieFragment extends KYCBaseCameraFragment {
    /**
     * Set from the host context while attached and cleared on detach, so callbacks that arrive
     * afterwards are dropped.
     */
    private OnActionListener mOnActionListener;

    public static TakeSelfieFragment newInstance() {
        return new TakeSelfieFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnActionListener.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        return true;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.BIOMETRIC;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateOverlayView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_take_selfie, container, false);

        TextView titleTV = root.findViewById(R.id.title_tv_take_selfie_frag);
        titleTV.setText(Strings.get(R.string.label_position_your_face_in_center));

        ImageView captureIV = root.findViewById(R.id.action_capture);
        captureIV.setOnClickListener(mCaptureClickListener);

        return root;
    }

    @Override
    protected boolean useFrontCamera() {
        return true;
    }

    @Override
    protected String getPictureName() {
        // Name handed to the base camera fragment for the captured picture.
        return "selfie";
    }

    @Override
    protected void onPictureReady(String pPath) {
        // Returns early when no KYC activity is attached, so neither input nor the dialog is
        // touched.
        final KYCActivity activity = getKYCActivity();
        if (activity == null)
            return;

        activity.enableUserActions();
        activity.dismissProgressDialog();

        // With a null path or a detached fragment the host is not told, though input has still
        // been restored above.
        if (pPath != null && mOnActionListener != null)
            mOnActionListener.onSelfiePhotoTaken(pPath);
    }

    /**
     * Disables input on the activity before takePhoto; onPictureReady is where input is enabled
     * again.
     */
    private View.OnClickListener mCaptureClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            final KYCActivity activity = getKYCActivity();
            if (activity == null)
                return;

            activity.disableUserActions();

            takePhoto();
        }
    };

    public interface OnActionListener {
        void onSelfiePhotoTaken(String pPath);
    }
}
