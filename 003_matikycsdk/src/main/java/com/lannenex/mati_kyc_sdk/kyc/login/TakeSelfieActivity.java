/*
 * Selfie screen on top of the base camera activity: it uses the front camera, shows a face frame
 * and error text that follow camera permission, and turns the saved photo path into a
 * create-identity request. On success it stores the returned identity id, refreshes scanned data
 * and finishes with RESULT_OK; otherwise it gives the buttons back and shows an error.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityRequest;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;
import com.lannenex.mati_kyc_sdk.utils.Util;

public class TakeSelfieActivity extends BaseCameraActivity {

    private View mProgressBar;
    private ImageView mFaceFrame;
    private TextView mTryReactivateCamera;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_take_selfie, container, false);
        mProgressBar = view.findViewById(R.id.progress_bar);

        mFaceFrame = view.findViewById(R.id.image_view_face_frame);
        mTryReactivateCamera = view.findViewById(R.id.text_view_error);

        // Paints the reactivate-camera error text with a gradient between the two error colour
        // resources.
        Util.setTextColorGradient(mTryReactivateCamera, ContextCompat.getColor(this, R.color.matiErrorGradientStart), ContextCompat.getColor(this, R.color.matiErrorGradientEnd));

        return view;
    }

    @Override
    protected void onCameraPermissionUIUpdate(boolean pHasPermission) {
        if (pHasPermission) {
            mFaceFrame.setImageResource(R.drawable.frame_face);
            mTryReactivateCamera.setVisibility(View.GONE);
        } else {
            mFaceFrame.setImageResource(R.drawable.frame_face_no_permission);
            mTryReactivateCamera.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected boolean useFrontCamera() {
        return true;
    }

    @Override
    protected int getTitleTextRes() {
        return R.string.take_selfie;
    }

    @Override
    protected void onPhotoTakenOrPicked(String pPath) {
        createIdentity(pPath);
    }

    private void createIdentity(String pPath) {
        // A null path means no file is available, so the base class buttons come back and the
        // progress bar shown by showProgress is hidden.
        if (pPath == null) {
            enableButtons();
            hideProgress();
        } else {
            // The request carries the client id and metadata from the Mati singleton together with
            // the file path; the callback below receives the parsed response.
            RequestManager.getInstance().privateLongRequest(
                    new CreateIdentityRequest<>(Mati.getInstance().getClientId(), Mati.getInstance().getMetadata(), pPath, CreateIdentityResponse.class),
                    new RequestManager.Callback<CreateIdentityResponse>() {
                        @Override
                        public void callback(CreateIdentityResponse pCreateIdentityResponse) {
                            hideProgress();
                            // Stored documents are deleted whether or not the server accepted the
                            // selfie, and scanned data is refreshed in both branches.
                            IdentityVerificationHelper.deleteDocuments();
                            if (pCreateIdentityResponse.isSuccess()) {
                                IdentityVerificationHelper.saveUserIdentityId(pCreateIdentityResponse.getId());
                                IdentityVerificationHelper.updateScannedData();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                enableButtons();
                                // Update the scanned flags
                                IdentityVerificationHelper.updateScannedData();

                                // show error message
                                Util.showErrorMessage(TakeSelfieActivity.this,
                                        pCreateIdentityResponse.getResponseCode(), pCreateIdentityResponse.getErrorMessage(),
                                        R.string.something_went_wrong);
                            }
                        }
                    });
        }
    }

}
