/*
 * Hosts a camera preview fragment plus a subclass-supplied content view, and turns either a
 * captured photo or a gallery pick into a PNG file whose path is handed to the subclass. Both
 * routes meet in saveBitmap, which disables the two buttons, shows progress and writes the bitmap
 * on a thread pool. onBitmapSavedResult then recycles the bitmap and calls onPhotoTakenOrPicked.
 * The buttons stay disabled until a null bitmap arrives or the subclass calls enableButtons, and
 * hiding progress is also left to the subclass. Camera permission is re-read on every resume so
 * the title, the button text and the subclass UI follow it.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.camera.BaseCameraFragment;
import com.lannenex.mati_kyc_sdk.camera.CameraFragment;
import com.lannenex.mati_kyc_sdk.camera.CameraFragmentFactory;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.PickImageHelper;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.WriteBitmapToFileTask;

import java.io.File;

/**
 * Subclasses supply the content layout, the camera side, the title, progress display and what to
 * do with the saved path; this class owns capture, picking, saving and button state.
 */
public abstract class BaseCameraActivity extends BaseToolbarActivity
        implements PickImageHelper.Callback,
        WriteBitmapToFileTask.OnResultListener, BaseCameraFragment.OnPictureTakenListener {

    private TextView mTitle;
    private TextView mRegister;
    private View mUpload;
    private View mOverlay;
    private BaseCameraFragment mCameraFragment;
    /**
     * Created on the first shutter in normal ringer mode, reused for later shots and released in
     * onDestroy.
     */
    private MediaActionSound mShutterSound;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_camera);

        // After a configuration change the fragment manager restores the fragment under this tag,
        // so looking it up first avoids stacking a second camera fragment in the container.
        mCameraFragment = (CameraFragment) getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.class.getSimpleName());
        if (mCameraFragment == null) {
            mCameraFragment = CameraFragmentFactory.createNewFragment(useFrontCamera());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_fragment, mCameraFragment,
                            CameraFragment.class.getSimpleName())
                    .commit();
        }

        ViewGroup contentContainer = findViewById(R.id.content);
        // The subclass view is built before the title and buttons are bound, so its fields exist
        // by the time onResume calls onCameraPermissionUIUpdate.
        View content = onCreateContentView(LayoutInflater.from(this), contentContainer, savedInstanceState);
        if (content != null) {
            contentContainer.addView(content);
        }
        mOverlay = findViewById(R.id.view_overlay);

        initToolbar(findViewById(R.id.toolbar));

        //the actual title for the stage
        mTitle = findViewById(R.id.text_view_base_title);
        mTitle.setText(getTitleTextRes());

        mRegister = findViewById(R.id.text_view_register_face);

        mUpload = findViewById(R.id.text_view_upload_manual);

        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //register
                if (hasCameraPermission()) {
                    //check if has permission to access...
                    disableButtons();
                    mCameraFragment.takePicture(BaseCameraActivity.this);
                } else {
                    //request the camera permission again
                    ensurePermissions(new String[]{Manifest.permission.CAMERA}, true,
                            new PermissionsManager.OnPermissionsResultListener() {
                                @Override
                                public void onPermissionsResult(PermissionsManager.Result pResult) {
                                    updatePermissionsUI();
                                }
                            });
                }
            }
        });

        // The picker result arrives later through onActivityResult and onImagePicked, so the
        // buttons stay disabled until that save finishes.
        mUpload.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                disableButtons();
                //upload photo
                PickImageHelper.pickImage(BaseCameraActivity.this, BaseCameraActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume picks up a permission the user granted in system settings before
        // coming back.
        updatePermissionsUI();
    }

    @Override
    protected void onDestroy() {
        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }
        super.onDestroy();
    }

    /**
     * With permission the title shows and the button reads take_photo; without it the title is
     * hidden but keeps its space, and the button reads try_reactivate_camera, which the click
     * handler answers with a new permission request.
     */
    private void updatePermissionsUI() {
        if (hasCameraPermission()) {
            onCameraPermissionUIUpdate(true);
            mTitle.setVisibility(View.VISIBLE);
            mRegister.setText(R.string.take_photo);
        } else {
            onCameraPermissionUIUpdate(false);
            mTitle.setVisibility(View.INVISIBLE);
            mRegister.setText(R.string.try_reactivate_camera);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PickImageHelper returns true when it consumed the result; anything else goes to the
        // superclass.
        if (!PickImageHelper.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImagePicked(Bitmap pBitmap) {
        saveBitmap(pBitmap);
    }

    @Override
    public void onPictureTaken(Bitmap pBitmap) {
        // The flash and shutter sound run only for a real picture; a null one goes straight to
        // saveBitmap, which gives the buttons back.
        if (pBitmap != null) {
            showPhotoTakenAnimation();
        }
        saveBitmap(pBitmap);
    }

    private void saveBitmap(Bitmap pBitmap) {
        if (pBitmap == null) {
            enableButtons();
            return;
        }
        disableButtons();
        showProgress();
        // Every save goes to the same pic.png in the app's private files directory, so each new
        // capture or pick overwrites the previous file.
        String path = getFilesDir() + File.separator + "pic.png";
        new WriteBitmapToFileTask(this, pBitmap, path, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBitmapSavedResult(String pPath, Bitmap pBitmap) {
        // The bitmap is recycled once written, so nothing may use it after this point; the
        // subclass gets only the path as reported by the task.
        if (pBitmap != null) {
            pBitmap.recycle();
        }
        onPhotoTakenOrPicked(pPath);
    }

    private boolean hasCameraPermission() {
        return PermissionsManager
                .hasAllPermissions(this, Manifest.permission.CAMERA);
    }

    protected abstract void showProgress();

    protected abstract void hideProgress();

    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract boolean useFrontCamera();

    protected abstract int getTitleTextRes();

    protected abstract void onCameraPermissionUIUpdate(boolean pHasPermission);

    protected abstract void onPhotoTakenOrPicked(String pPath);

    /**
     * Plays the shutter click only in normal ringer mode, then fades the overlay from transparent
     * to opaque over 100 ms and hides it at the end, giving a short flash.
     */
    protected void showPhotoTakenAnimation() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            switch (audio.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_VIBRATE:
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if (mShutterSound == null) {
                        mShutterSound = new MediaActionSound();
                    }
                    mShutterSound.play(MediaActionSound.SHUTTER_CLICK);
                    break;
            }
        }
        mOverlay.setAlpha(0f);
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.animate()
                .alpha(1f)
                .setDuration(100)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        //nothing
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mOverlay.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        //nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        //nothing
                    }
                })
                .start();
    }

    private void disableButtons() {
        mRegister.setEnabled(false);
        mUpload.setEnabled(false);
    }

    /**
     * Protected so subclasses can restore the buttons once they have handled or rejected the saved
     * file.
     */
    protected void enableButtons() {
        mRegister.setEnabled(true);
        mUpload.setEnabled(true);
    }

}
