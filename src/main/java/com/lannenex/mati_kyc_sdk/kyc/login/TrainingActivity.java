/*
 * Captures a face photo, either from an embedded camera fragment or from an image the user picks,
 * and sends it as a create-identity request. A picked bitmap is first written to a file on a
 * background executor, so both paths end in createIdentity with a file path. While a capture or
 * request is running, the buttons are disabled and a progress bar is shown. On success it stores
 * the returned identity id and finishes with RESULT_OK, which the caller uses to move on to
 * document scanning. On failure or a null path the buttons are enabled again. The permission UI is
 * refreshed in onResume and after each permission request.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.camera.CameraFragment;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.models.MerchantData;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityRequest;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.PickImageHelper;
import com.lannenex.mati_kyc_sdk.utils.Util;
import com.lannenex.mati_kyc_sdk.utils.WriteBitmapToFileTask;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;

import java.io.File;

public class TrainingActivity extends BaseActivity implements PickImageHelper.Callback, WriteBitmapToFileTask.OnResultListener {
    private ImageView mFaceFrame;

    private TextView mTryReactivateCamera;
    private TextView mRegister;
    private View mUpload;
    private View mProgressBar;
    private CameraFragment mCameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);
        // After recreation, the fragment manager restores the fragment under this tag, so it is
        // reused rather than replaced with a new camera instance.
        mCameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getSimpleName());
        if (mCameraFragment == null) {
            mCameraFragment = CameraFragment.newInstance(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.container_fragment, mCameraFragment, CameraFragment.class.getSimpleName()).commit();
        }
        final MatiToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setStatusBarHeightMargin();

        toolbar.setOnLeftImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Mati.getInstance().getMerchantLiveData().observe(this, new Observer<MerchantData>() {
            @Override
            public void onChanged(@Nullable final MerchantData pMerchantData) {
                toolbar.updateData(pMerchantData);
            }
        });
        mProgressBar = findViewById(R.id.progress_bar);
        mFaceFrame = findViewById(R.id.image_view_face_frame);
        mTryReactivateCamera = findViewById(R.id.text_view_error);
        // Paints the error text with a gradient between the two error colors.
        Util.setTextColorGradient(mTryReactivateCamera, ContextCompat.getColor(this, R.color.matiErrorGradientStart), ContextCompat.getColor(this, R.color.matiErrorGradientEnd));
        mRegister = findViewById(R.id.text_view_register_face);
        mUpload = findViewById(R.id.text_view_upload_manual);

        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasCameraPermission()) {
                    // Disabled before capturing, so a second tap cannot start another capture
                    // while the first one is still saving or uploading.
                    disableButtons();
                    mCameraFragment.takePicture(new CameraFragment.OnPictureSavedListener() {
                        @Override
                        public void onPictureSaved(File pFile) {
                            showProgress();
                            // A null file is passed on as a null path, and createIdentity then
                            // re-enables the buttons and hides the progress bar.
                            createIdentity(pFile == null ? null : pFile.getPath());
                        }
                    });
                } else {
                    // Only refreshes the UI after the request; no photo is taken, so the user taps
                    // again once permission has been granted.
                    PermissionsManager.getInstance().ensurePermissions(true, TrainingActivity.this, new String[]{Manifest.permission.CAMERA}, new PermissionsManager.OnPermissionsResultListener() {
                        @Override
                        public void onPermissionsResult(PermissionsManager.Result pResult) {
                            updatePermissionsUI();
                        }
                    });
                }
            }
        });
        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                PickImageHelper.pickImage(TrainingActivity.this, TrainingActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permission can change while the activity is in the background, for example from system
        // settings, so the state is checked again each time it resumes.
        updatePermissionsUI();
    }

    private boolean hasCameraPermission() {
        return PermissionsManager.getInstance().hasAllPermissions(this, Manifest.permission.CAMERA);
    }

    /**
     * The same register button doubles as the retry control: without permission its label changes
     * and its click handler requests permission instead of capturing.
     */
    private void updatePermissionsUI() {
        if (hasCameraPermission()) {
            mFaceFrame.setImageResource(R.drawable.frame_face);
            mTryReactivateCamera.setVisibility(View.GONE);
            mRegister.setText(R.string.register_face);
        } else {
            mFaceFrame.setImageResource(R.drawable.frame_face_no_permission);
            mTryReactivateCamera.setVisibility(View.VISIBLE);
            mRegister.setText(R.string.try_reactivate_camera);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PickImageHelper returns true when it has handled the result; only other results go to
        // the superclass.
        if (!PickImageHelper.onActivityResult(TrainingActivity.this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImagePicked(Bitmap pImage) {
        disableButtons();
        showProgress();
        // Fixed name in internal storage, so each picked image overwrites the previous file.
        String path = getFilesDir() + File.separator + "pic.png";
        // The thread-pool executor lets the write run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        new WriteBitmapToFileTask(this, pImage, path, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBitmapSavedResult(String pPath, Bitmap pBitmap) {
        if (pBitmap != null) {
            // The bitmap has already been written to pPath, so its pixel memory is released before
            // the upload.
            pBitmap.recycle();
        }
        createIdentity(pPath);
    }

    private void createIdentity(String pPath) {
        if (pPath == null) {
            enableButtons();
            hideProgress();
        } else {
            // The request carries the client id and the image file path; the callback below
            // handles both success and error responses.
            RequestManager.getInstance().privateLongRequest(new CreateIdentityRequest<>(Mati.getInstance().getClientId(), pPath, CreateIdentityResponse.class), new RequestManager.Callback<CreateIdentityResponse>() {
                @Override
                public void callback(CreateIdentityResponse pCreateIdentityResponse) {
                    // The progress bar is hidden, and the documents deleted, before the outcome is
                    // checked, so both happen on success and on failure.
                    hideProgress();
                    IdentityVerificationHelper.deleteDocuments();
                    if (pCreateIdentityResponse.isSuccess()) {
                        IdentityVerificationHelper.saveUserIdentityId(pCreateIdentityResponse.getId());
                        IdentityVerificationHelper.updateScannedData();
                        // TrainingActivity is started for REQUEST_CODE_TRAINING, and only
                        // RESULT_OK makes the caller open the front document scan.
                        setResult(RESULT_OK);
                        finish();
                        // This call comes after finish(), which has already applied the
                        // slide-out-to-bottom exit, and it sets a different animation pair for
                        // this exit.
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right_slow);
                    } else {
                        enableButtons();
                        IdentityVerificationHelper.updateScannedData();
                        // Shows an error built from the response code and the server message, with
                        // something_went_wrong as the fallback string resource.
                        Util.showErrorMessage(TrainingActivity.this, pCreateIdentityResponse.getResponseCode(), pCreateIdentityResponse.getErrorMessage(), R.string.something_went_wrong);
                    }
                }
            });
        }
    }

    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Always paired with enableButtons on a failure or null path, so the screen never stays locked
     * after an unsuccessful attempt.
     */
    private void disableButtons() {
        mRegister.setEnabled(false);
        mUpload.setEnabled(false);
    }

    private void enableButtons() {
        mRegister.setEnabled(true);
        mUpload.setEnabled(true);
    }
}
