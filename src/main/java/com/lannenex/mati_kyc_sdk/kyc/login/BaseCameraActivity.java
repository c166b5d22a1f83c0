/*
 * Hosts a camera preview and turns a captured or picked photo into a saved file that subclasses
 * upload. onCreate attaches the camera fragment, inserts the subclass's content view, and wires
 * the capture button. A capture or pick ends in saveBitmap, which shows the uploading dialog and
 * writes the bitmap off the UI thread. The write result reaches onPhotoTakenOrPicked. The dialog
 * listener then closes the activity with either mData and RESULT_OK, or RESULT_CANCELED. The
 * capture button is disabled while a photo is in flight and must be re-enabled by whoever handles
 * the outcome.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.camera.BaseCameraFragment;
import com.lannenex.mati_kyc_sdk.camera.CameraFragment;
import com.lannenex.mati_kyc_sdk.camera.CameraFragmentFactory;
import com.lannenex.mati_kyc_sdk.kyc.BaseIndicatorActivity;
import com.lannenex.mati_kyc_sdk.kyc.loading.UploadingDialog;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.PickImageHelper;
import com.lannenex.mati_kyc_sdk.utils.WriteBitmapToFileTask;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;
import com.lannenex.mati_kyc_sdk.widgets.ProgressIndicator;

import java.io.File;

public abstract class BaseCameraActivity extends BaseIndicatorActivity implements PickImageHelper.Callback, WriteBitmapToFileTask.OnResultListener, BaseCameraFragment.ImageCaptureListener {
    private BaseCameraFragment mCameraFragment;
    private View mOverlay;
    private MediaActionSound mShutterSound;
    private TextView mRegister;
    /**
     * Result intent returned with RESULT_OK when the dialog reports success; subclasses fill it
     * in.
     */
    protected Intent mData;
    protected UploadingDialog mUploadingDialog;
    /**
     * Ends the activity on retry (RESULT_CANCELED) or success (RESULT_OK with mData); cancel
     * leaves the activity open.
     */
    private UploadingDialog.OnActionListener mOnActionListener = new UploadingDialog.OnActionListener() {
        @Override
        public void onRetryClick() {
            setResult(RESULT_CANCELED);
            BaseCameraActivity.this.finish();
        }

        @Override
        public void onCancelClick() {
        }

        @Override
        public void onSuccess() {
            setResult(RESULT_OK, mData);
            BaseCameraActivity.this.finish();
        }
    };

    @Override
    protected int getTitleResource() {
        return 0;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_camera);

        // Created before the camera and content views because the capture flow and subclass
        // callbacks use it.
        mUploadingDialog = new UploadingDialog(this, mOnActionListener);

        // Reuses a fragment the fragment manager restored under the same tag after recreation, so
        // a second camera fragment is not added.
        mCameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getSimpleName());
        if (mCameraFragment == null) {
            mCameraFragment = CameraFragmentFactory.createNewFragment(useFrontCamera());
            getSupportFragmentManager().beginTransaction().replace(R.id.container_fragment, mCameraFragment, CameraFragment.class.getSimpleName()).commit();
        }

        ViewGroup contentContainer = findViewById(R.id.content);
        View content = onCreateContentView(LayoutInflater.from(this), contentContainer, savedInstanceState);
        if (content != null) {
            contentContainer.addView(content);
        }

        mOverlay = findViewById(R.id.view_overlay);

        MatiToolbar toolbar = findViewById(R.id.toolbar);
        initToolbar(toolbar, null);

        ProgressIndicator progressIndicator = findViewById(R.id.progress_indicator);
        // When an identity already exists the step indicator is hidden, since there is no step
        // sequence to show.
        if (Mati.getInstance().hasIdentityId()) {
            progressIndicator.setVisibility(View.GONE);
        } else {
            progressIndicator.select(getIndicatorPosition());
        }

        TextView desc = findViewById(R.id.label_desc);
        desc.setText(getDescResource());

        mRegister = findViewById(R.id.action_take_photo);
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first blocks a second capture before the first result arrives;
                // saveBitmap or the subclass re-enables the button.
                if (hasCameraPermission()) {
                    disableButtons();
                    mCameraFragment.takePicture(BaseCameraActivity.this);
                } else {
                    // Whatever the user answers, the button text and subclass UI are refreshed to
                    // the current permission state.
                    ensurePermissions(new String[]{Manifest.permission.CAMERA}, true, new PermissionsManager.OnPermissionsResultListener() {
                        @Override
                        public void onPermissionsResult(PermissionsManager.Result pResult) {
                            updatePermissionsUI();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume because the permission may have been granted or revoked
        // outside the activity.
        updatePermissionsUI();
    }

    private void updatePermissionsUI() {
        if (hasCameraPermission()) {
            onCameraPermissionUIUpdate(true);
            mRegister.setText(R.string.take_photo);
        } else {
            onCameraPermissionUIUpdate(false);
            mRegister.setText(R.string.try_reactivate_camera);
        }
    }

    protected abstract boolean useFrontCamera();

    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    protected void onDestroy() {
        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PickImageHelper consumes its own request codes; all other results go to the superclass.
        if (!PickImageHelper.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImagePicked(Bitmap pBitmap) {
        saveBitmap(pBitmap);
    }

    @Override
    public void onStartCapturing() {
    }

    @Override
    public void onPictureTaken(Bitmap pBitmap) {
        // Flash and sound play only for a real image, but null still goes to saveBitmap so the
        // button gets re-enabled.
        if (pBitmap != null) {
            showPhotoTakenAnimation();
        }
        saveBitmap(pBitmap);
    }

    private void saveBitmap(Bitmap pBitmap) {
        // A null bitmap means no capture or pick result, so the flow ends with the button usable
        // again.
        if (pBitmap == null) {
            enableButtons();
            return;
        }

        disableButtons();
        mUploadingDialog.show();
        // Fixed name in the app's files directory, so each new photo overwrites the previous one.
        String path = getFilesDir() + File.separator + "pic.png";
        // The thread pool executor keeps the write off the UI thread and out of AsyncTask's
        // default serial queue.
        new WriteBitmapToFileTask(this, pBitmap, path, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBitmapSavedResult(String pPath, Bitmap pBitmap) {
        // The bitmap is recycled once written because only the file path is needed from here on;
        // the path may be null and subclasses must check it.
        if (pBitmap != null) {
            pBitmap.recycle();
        }
        onPhotoTakenOrPicked(pPath);
    }

    protected abstract void onPhotoTakenOrPicked(String pPath);

    private boolean hasCameraPermission() {
        return PermissionsManager.hasAllPermissions(this, Manifest.permission.CAMERA);
    }

    protected abstract void onCameraPermissionUIUpdate(boolean pHasPermission);

    /**
     * Plays the shutter sound if allowed, then flashes the overlay from alpha 0 to 1 over 100 ms
     * and hides it when the fade ends.
     */
    protected void showPhotoTakenAnimation() {
        // Shutter sound is played only when the ringer is in normal mode
        android.media.AudioManager audio = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Skipped in silent and vibrate modes; the MediaActionSound is created once, reused, and
        // released in onDestroy.
        if (audio != null && audio.getRingerMode() == android.media.AudioManager.RINGER_MODE_NORMAL) {
            if (mShutterSound == null) {
                mShutterSound = new MediaActionSound();
            }
            mShutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }

        mOverlay.setAlpha(0);
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.animate().alpha(1).setDuration(100).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    private void disableButtons() {
        mRegister.setEnabled(false);
    }

    protected void enableButtons() {
        mRegister.setEnabled(true);
    }
}
