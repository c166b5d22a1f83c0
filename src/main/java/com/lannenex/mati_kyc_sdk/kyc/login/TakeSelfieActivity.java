/*
 * Selfie step of the flow, capturing with the front camera and uploading the saved file. If an
 * identity id already exists, the image is submitted to that identity; otherwise a new identity is
 * created from it and its id is stored. Success or failure is shown through the base class's
 * uploading dialog. That dialog's success path returns mData, which carries EXTRA_KEY_CHECK set to
 * 1.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.MatiLoginManager;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityRequest;
import com.lannenex.mati_kyc_sdk.server.request.SubmitNewImageRequest;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;
import com.lannenex.mati_kyc_sdk.server.response.DefaultResponse;
import com.lannenex.mati_kyc_sdk.utils.Util;

public class TakeSelfieActivity extends BaseCameraActivity {
    private ImageView mFaceFrame;
    private TextView mTryReactivateCamera;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the result intent after super.onCreate, which has already created the dialog and
        // listener that will return it.
        if (mData == null) {
            mData = new Intent();
            mData.putExtra(MatiLoginManager.EXTRA_KEY_CHECK, 1);
        }
    }

    @Override
    protected boolean useFrontCamera() {
        return true;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps references to the face frame and error label so onCameraPermissionUIUpdate can
        // switch them later.
        View view = inflater.inflate(R.layout.content_take_selfie, container, false);
        mFaceFrame = view.findViewById(R.id.image_view_face_frame);
        mTryReactivateCamera = view.findViewById(R.id.text_view_error);
        Util.setTextColorGradient(mTryReactivateCamera, ContextCompat.getColor(this, R.color.matiErrorGradientStart), ContextCompat.getColor(this, R.color.matiErrorGradientEnd));
        return view;

    }

    @Override
    protected void onCameraPermissionUIUpdate(boolean pHasPermission) {
        // With permission the normal frame shows and the error label is hidden; without it the
        // frame changes and the reactivate hint appears.
        if (pHasPermission) {
            mFaceFrame.setImageResource(R.drawable.frame_face);
            mTryReactivateCamera.setVisibility(View.GONE);
        } else {
            mFaceFrame.setImageResource(R.drawable.frame_face_no_permission);
            mTryReactivateCamera.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPhotoTakenOrPicked(String pPath) {
        createIdentity(pPath);
    }

    private void createIdentity(String pPath) {
        // A null path means no file came back from the save step, so the upload is skipped and the
        // user can retry.
        if (pPath == null) {
            enableButtons();
            mUploadingDialog.showError();
        } else if (Mati.getInstance().hasIdentityId()) {
            RequestManager.getInstance().privateLongRequest(new SubmitNewImageRequest<>(Mati.getInstance().getClientId(), Mati.getInstance().getIdentityId(), Mati.getInstance().getMetadata(), pPath, DefaultResponse.class), new RequestManager.Callback<DefaultResponse>() {
                @Override
                public void callback(DefaultResponse pResponse) {
                    // On failure the button is re-enabled so the user can capture again, and a
                    // server-specific message is shown, with a generic one as fallback.
                    if (pResponse.isSuccess()) {
                        mUploadingDialog.showSuccess();
                    } else {
                        enableButtons();
                        mUploadingDialog.showError();
                        Util.showErrorMessage(TakeSelfieActivity.this, pResponse.getResponseCode(), pResponse.getErrorMessage(), R.string.something_went_wrong);
                    }
                }
            });
        } else {
            RequestManager.getInstance().privateLongRequest(new CreateIdentityRequest<>(Mati.getInstance().getClientId(), Mati.getInstance().getMetadata(), pPath, CreateIdentityResponse.class), new RequestManager.Callback<CreateIdentityResponse>() {
                @Override
                public void callback(CreateIdentityResponse pCreateIdentityResponse) {
                    // Stored documents are deleted before the success check, so they are cleared
                    // whether or not creation succeeds.
                    IdentityVerificationHelper.deleteDocuments();
                    if (pCreateIdentityResponse.isSuccess()) {
                        // Saving the returned id makes hasIdentityId true, so later selfies take
                        // the submit-image branch.
                        IdentityVerificationHelper.saveUserIdentityId(pCreateIdentityResponse.getId());
                        IdentityVerificationHelper.updateScannedData();
                        mUploadingDialog.showSuccess();
                    } else {
                        enableButtons();
                        mUploadingDialog.showError();
                        IdentityVerificationHelper.updateScannedData();
                        Util.showErrorMessage(TakeSelfieActivity.this, pCreateIdentityResponse.getResponseCode(), pCreateIdentityResponse.getErrorMessage(), R.string.something_went_wrong);
                    }
                }
            });
        }
    }

    /**
     * The selfie is the first step in the progress indicator.
     */
    @Override
    protected int getIndicatorPosition() {
        return 0;
    }

    @Override
    protected int getDescResource() {
        return R.string.desc_selfie;
    }
}
