/*
 * Base for screens that show a live camera preview under an optional overlay, take a photo and
 * hand the subclass a saved PNG path. onCreateView builds a full-screen frame that stacks a camera
 * container holding the camera child fragment, the subclass overlay, and a white flash view on
 * top. takePhoto asks the camera fragment for a picture. onPictureTaken plays the shutter and
 * flash and calls onPictureTakenOrPicked, then writes the bitmap to the files directory on a
 * thread-pool AsyncTask. onBitmapSavedResult recycles the bitmap and passes the path to
 * onPictureReady, and a null bitmap or a detached fragment gives onPictureReady(null) instead.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannenex.mati_kyc_sdk.camera.BaseCameraFragment;
import com.lannenex.mati_kyc_sdk.camera.CameraFragment;
import com.lannenex.mati_kyc_sdk.camera.CameraFragmentFactory;
import com.lannenex.mati_kyc_sdk.utils.WriteBitmapToFileTask;

import java.io.File;

public abstract class KYCBaseCameraFragment extends KYCBaseFragment implements BaseCameraFragment.OnPictureTakenListener, WriteBitmapToFileTask.OnResultListener {

    private BaseCameraFragment mCameraFragment;

    private View mAnimatingOverlay;

    private MediaActionSound mShutterSound;

    private static final String EXTRA_KEY_CAMERA_VIEW_ID = "EXTRA_KEY_CAMERA_VIEW_ID";

    /**
     * Generated per instance so each camera container has its own view id. This needs API 17+. It
     * is kept in the instance state, so that a restored camera fragment finds its container again.
     */
    private int cameraViewId = View.generateViewId();

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater pInflater, @Nullable ViewGroup pContainer, @Nullable Bundle pSavedInstanceState) {
        // A fragment that is not attached builds no view.
        Activity context = getKYCActivity();
        if (context == null) {
            return null;
        }
        if (pSavedInstanceState != null) {
            // Restoring the saved id lets the camera child fragment, which the child fragment
            // manager restores, find a container with the same id.
            cameraViewId = pSavedInstanceState.getInt(EXTRA_KEY_CAMERA_VIEW_ID, cameraViewId);
        }

        FrameLayout parent = new FrameLayout(context);
        parent.setLayoutParams(
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        );

        // camera
        FrameLayout cameraContainer = new FrameLayout(context);
        cameraContainer.setId(cameraViewId);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        parent.addView(cameraContainer, layoutParams);

        // A fresh camera fragment is created on every view creation, and replace swaps out any
        // camera fragment already in the container.
        mCameraFragment = CameraFragmentFactory.createNewFragment(useFrontCamera());

        getChildFragmentManager().beginTransaction()
                .replace(cameraViewId, mCameraFragment, CameraFragment.class.getSimpleName())
                .commit();

        // custom overlay
        View view = onCreateOverlayView(pInflater, pContainer, pSavedInstanceState);
        if (view != null) {
            parent.addView(view);
        }

        // Added last so the flash is drawn above both the preview and the overlay.
        mAnimatingOverlay = new View(context);
        mAnimatingOverlay.setBackgroundColor(Color.WHITE);
        mAnimatingOverlay.setVisibility(View.GONE);
        parent.addView(mAnimatingOverlay);

        return parent;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_KEY_CAMERA_VIEW_ID, cameraViewId);
    }

    @Override
    public void onDestroy() {
        // The shutter sound object holds native resources, so it is released with the fragment.
        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }
        super.onDestroy();
    }

    protected abstract boolean useFrontCamera();

    @Nullable
    public View onCreateOverlayView(@NonNull LayoutInflater pInflater, @Nullable ViewGroup pContainer, @Nullable Bundle pSavedInstanceState) {
        return null;
    }

    protected abstract void onTakePictureStart();

    @Override
    public final void onPictureTaken(Bitmap pBitmap) {
        // Flash, sound and the subclass hook run only for a real bitmap; a null bitmap still goes
        // through saveBitmap, which reports a null path.
        if (pBitmap != null) {
            showPhotoTakenAnimation();
            onPictureTakenOrPicked();
        }

        saveBitmap(pBitmap);
    }

    private void saveBitmap(Bitmap pBitmap) {
        Activity context = getKYCActivity();
        if (pBitmap == null) {
            onPictureReady(null);
        } else if (context == null) {
            onPictureReady(null);
        } else {
            // Saved under the app's private files directory, in a subfolder, as getPictureName()
            // plus .png.
            String path = context.getFilesDir() + File.separator
                    + "mati_global_id_sdk" + File.separator
                    + getPictureName() + ".png";

            new WriteBitmapToFileTask(context, pBitmap, path, this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected abstract String getPictureName();

    protected abstract void onPictureReady(String pImagePath);

    @Override
    public void onBitmapSavedResult(String pFilePath, Bitmap pBitmap) {
        // The bitmap is recycled once written, so it must not be used after this point.
        if (pBitmap != null) {
            pBitmap.recycle();
        }

        onPictureReady(pFilePath);
    }

    protected abstract void onPictureTakenOrPicked();

    protected void showPhotoTakenAnimation() {
        Context context = getKYCActivity();

        if (context == null) {
            return;
        }

        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mgr != null) {
            // The shutter click plays only in normal ringer mode, not in silent or vibrate; the
            // sound object is created lazily and reused.
            if (mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                if (mShutterSound == null) {
                    mShutterSound = new MediaActionSound();
                }
                mShutterSound.play(MediaActionSound.SHUTTER_CLICK);
            }
        }

        // Fades the white view in over 100 ms, then hides it again to give a flash effect.
        mAnimatingOverlay.setAlpha(0f);
        mAnimatingOverlay.setVisibility(View.VISIBLE);
        mAnimatingOverlay.animate()
                .alpha(1f)
                .setDuration(100)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator pAnimator) {
                        // Empty
                    }

                    @Override
                    public void onAnimationEnd(Animator pAnimator) {
                        mAnimatingOverlay.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator pAnimator) {
                        // Empty
                    }

                    @Override
                    public void onAnimationRepeat(Animator pAnimator) {
                        // Empty
                    }
                }).start();
    }

    /**
     * Needs onCreateView to have run first, because mCameraFragment is only assigned there.
     */
    protected void takePhoto() {
        mCameraFragment.takePicture(this);
    }
}
