/*
 * Builds a full-screen stack of three layers: a container holding a child camera fragment chosen
 * by useFrontCamera, an optional overlay from the subclass, and a white flash view on top. A
 * subclass calls takePhoto. The camera fragment then reports onStartCapturing, which plays the
 * flash and shutter sound and then shows a progress dialog, and onPictureTaken. The bitmap is
 * written as a PNG under the app's files directory on the thread-pool executor.
 * onBitmapSavedResult recycles the bitmap and hands the path to the subclass through
 * onPictureReady.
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

/**
 * Base camera fragment
 * Extend from this fragment if you want to implement custom capture fragment
 * without caring about setting up camera
 */

public abstract class KYCBaseCameraFragment extends KYCBaseFragment implements BaseCameraFragment.ImageCaptureListener, WriteBitmapToFileTask.OnResultListener {

    private static final String EXTRA_KEY_CAMERA_VIEW_ID = "EXTRA_KEY_CAMERA_VIEW_ID";

    /**
     * The id is generated per instance, so each camera container has its own id in the view
     * hierarchy. It is kept in the instance state, so that a restored camera fragment finds its
     * container again.
     */
    private int cameraViewId = View.generateViewId();
    /**
     * Full-size white view used only for the capture flash; it is added last so it draws above the
     * camera and the subclass overlay.
     */
    private View mAnimatingOverlay;
    /**
     * Created on the first audible capture, reused afterwards and released in onDestroy.
     */
    private MediaActionSound mShutterSound;

    private OnActionListener mOnActionListener;
    private BaseCameraFragment mCameraFragment;

    public interface OnActionListener {
        void onCameraAccessDenyClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no activity no view is built, and mCameraFragment stays unset.
        Activity activity = getKYCActivity();
        if (activity == null) {
            return null;
        }
        // Restoring the saved id lets the child fragment manager place the restored camera
        // fragment back into a container with the same id.
        if (savedInstanceState != null) {
            cameraViewId = savedInstanceState.getInt(EXTRA_KEY_CAMERA_VIEW_ID, cameraViewId);
        }
        FrameLayout view = new FrameLayout(activity);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout cameraView = new FrameLayout(activity);
        cameraView.setId(cameraViewId);
        view.addView(cameraView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // onAttach runs before onCreateView, so the host listener passed on here is already set.
        mCameraFragment = CameraFragmentFactory.createNewFragment(useFrontCamera());
        mCameraFragment.setOnActionListener(mOnActionListener);
        getChildFragmentManager().beginTransaction().replace(cameraViewId, mCameraFragment, CameraFragment.class.getSimpleName()).commit();

        // onCreateView is final, so subclasses add their own UI only through this hook.
        View overlay = onCreateOverlayView(inflater, container, savedInstanceState);
        if (overlay != null) {
            view.addView(overlay);
        }

        mAnimatingOverlay = new View(activity);
        mAnimatingOverlay.setBackgroundColor(Color.WHITE);
        mAnimatingOverlay.setVisibility(View.GONE);
        view.addView(mAnimatingOverlay);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_KEY_CAMERA_VIEW_ID, cameraViewId);
    }

    @Override
    public void onDestroy() {
        // Releases the lazily created shutter player and clears the field, so a later capture
        // would create a fresh one.
        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }
        super.onDestroy();
    }

    @Nullable
    public View onCreateOverlayView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    /**
     * Decides which camera CameraFragmentFactory creates; it is read once per view creation.
     */
    protected abstract boolean useFrontCamera();

    @Override
    public void onStartCapturing() {
        // post queues the flash on the view's UI-thread message queue, so the animation runs on
        // the main thread whatever thread reports the capture.
        mAnimatingOverlay.post(new Runnable() {
            @Override
            public void run() {
                showPhotoTakenAnimation();
            }
        });
    }

    @Override
    public final void onPictureTaken(Bitmap pBitmap) {
        saveBitmap(pBitmap);
    }

    private void saveBitmap(Bitmap pBitmap) {
        Activity activity = getKYCActivity();
        // A null bitmap or a detached fragment still continues the flow with a null path, so
        // onPictureReady must accept null.
        if (pBitmap == null || activity == null) {
            // Something is wrong, let's continue the flow
            onPictureReady(null);
            return;
        }
        // For example, getPictureName() returning "selfie" gives
        // <filesDir>/mati_global_id_sdk/selfie.png, so a later capture with the same name reuses
        // that path.
        String path = activity.getFilesDir() + File.separator + "mati_global_id_sdk" + File.separator + getPictureName() + ".png";
        WriteBitmapToFileTask writeBitmapToFileTask = new WriteBitmapToFileTask(activity, pBitmap, path, this);
        writeBitmapToFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBitmapSavedResult(String pPath, Bitmap pBitmap) {
        // The bitmap is recycled once the write task reports back, so it must not be drawn or read
        // afterwards.
        if (pBitmap != null) {
            pBitmap.recycle();
        }
        onPictureReady(pPath);
    }

    protected abstract void onPictureReady(String pPath);

    private void showPhotoTakenAnimation() {
        KYCActivity activity = getKYCActivity();
        if (activity == null) {
            return;
        }
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The shutter click plays only in normal ringer mode; silent and vibrate modes get the
        // flash alone.
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if (mShutterSound == null) {
                mShutterSound = new MediaActionSound();
            }
            mShutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
        // Fades the white view from alpha 0 to 1 over 100 ms, then hides it and shows the progress
        // dialog until the subclass takes over.
        mAnimatingOverlay.setAlpha(0);
        mAnimatingOverlay.setVisibility(View.VISIBLE);
        mAnimatingOverlay.animate().alpha(1).setDuration(100).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Not needed
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimatingOverlay.setVisibility(View.GONE);
                activity.showProgressDialog(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Not needed
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Not needed
            }
        }).start();
    }

    /**
     * mCameraFragment is only set in onCreateView, so calling this before the view is built throws
     * NullPointerException.
     */
    protected void takePhoto() {
        mCameraFragment.takePicture(this);
    }

    /**
     * Base name of the saved PNG; ".png" is appended in saveBitmap.
     */
    protected abstract String getPictureName();

}
