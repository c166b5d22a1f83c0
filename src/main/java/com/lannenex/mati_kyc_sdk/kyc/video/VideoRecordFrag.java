/*
 * Records the liveness clip with camera2, feeding one capture session to both the preview and the
 * MediaRecorder. onResume starts a background handler thread and opens the camera, asking for
 * permission first when needed. openCamera prepares the recorder before opening the device, and
 * onOpened, running on the background thread, builds a session whose outputs are the preview and
 * recorder surfaces. onPause stops and drops any running take, closes everything and ends the
 * thread. The max-duration info event ends a take and hands its file to the host.
 */
package com.lannenex.mati_kyc_sdk.kyc.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.ui.media.MediaUtilsKt;
import com.lannenex.mati_kyc_sdk.ui.media.view.PreviewView;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

import java.util.Arrays;

/**
 * Records the liveness video with the front camera: MPEG_4 without sound, into the cache folder.
 * Recording starts once the camera is open and ends when the recorder reaches the maximum
 * duration that setupFor gives it; the file's path then goes to the host activity. Each time the
 * screen resumes, a new take starts.
 */
public class VideoRecordFrag extends KYCBaseFragment {
    /**
     * Ties the permission result back to this fragment; results with any other code go to super.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 212;

    // Shared with RecordingSessionCallback, which starts the recorder once the session is ready.
    CameraCaptureSession mPreviewSession;
    MediaRecorder mMediaRecorder;
    /**
     * Only when this is true do onPause and the max-duration event stop the recorder.
     */
    boolean mIsRecordingVideo;
    /**
     * Volatile because onPause writes it on the main thread while onOpened, running on the
     * background handler, reads it.
     */
    volatile boolean mIsPaused;

    /**
     * Fixed for the fragment's life; the same profile configures the recorder and gives the
     * preview its frame width and height.
     */
    private final CamcorderProfile mProfile = MediaUtilsKt.getSupportedProfile();
    private OnActionListener mOnActionListener;
    private PreviewView mTextureView;
    /**
     * Set and cleared by mStateCallback on the background thread; startRecordingVideo and
     * updatePreview return early while it is null.
     */
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mPreviewBuilder;
    private Surface mPreviewSurface;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Set on each openCamera call and passed to onVideoRecorded when a take completes.
     */
    private String mVideoPath;

    public static VideoRecordFrag newInstance() {
        return new VideoRecordFrag();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnActionListener, or this cast throws
        // ClassCastException.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared so that a permission result or a finished take arriving after detach skips the
        // listener; both paths check for null.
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_video_record, container, false);
        mTextureView = view.findViewById(R.id.texture_video_record_frag);
        TextView titleTV = view.findViewById(R.id.title_tv_video_record_frag);
        titleTV.setText(Strings.get(R.string.label_make_circles_with_nose));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPaused = false;
        // The thread must exist before openCamera, which hands its handler to CameraManager; when
        // the texture is not ready yet, mSurfaceTextureListener opens the camera once it is.
        startBackgroundThread();
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // Set first, so that a session configured from now on does not start the recorder.
        mIsPaused = true;
        // Must come before closeCamera, since stopping uses mPreviewSession and mMediaRecorder,
        // which closeCamera releases and nulls; false drops the take.
        if (mIsRecordingVideo) {
            stopRecordingVideo(false);
        }
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE_CAMERA_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as when the request is interrupted, counts as a denial and
        // reaches onCameraAccessDenyClicked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // When the permission dialog paused the screen, onResume opens the camera instead.
            if (isResumed()) {
                openCamera();
            }
        } else if (mOnActionListener != null) {
            mOnActionListener.onCameraAccessDenyClicked();
        }
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself; the camera is
            // closed in onPause, not here.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    /**
     * Its methods run on the thread of mBackgroundHandler, which openCamera passes along with the
     * camera id.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // The screen may have been paused while the camera was opening.
            if (mIsPaused) {
                cameraDevice.close();
                return;
            }
            mCameraDevice = cameraDevice;
            startRecordingVideo();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // Closing and clearing the device makes startRecordingVideo and updatePreview return
            // early once it is lost.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            mCameraDevice = null;
        }
    };

    private final MediaRecorder.OnInfoListener mOnInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // Other info codes are ignored, and a take that has already stopped is not stopped
            // again.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mIsRecordingVideo) {
                stopRecordingVideo(true);
            }
        }
    };

    /**
     * Runs on the main thread: the recorder is created here, so that its events arrive on it too.
     */
    private void openCamera() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult goes on once the user answers.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The front camera, or the first one when there is none.
            String cameraId = null;
            // Worked example: ids "0" (back) then "1" (front) pick "1", and "0" alone picks "0".
            // The first id always seeds the choice and each front-facing id replaces it, so with
            // two front cameras the later one wins.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)) {
                    cameraId = id;
                }
            }
            // Reached only when the device lists no cameras; the screen then stays without preview
            // or recording.
            if (cameraId == null) {
                return;
            }
            mVideoPath = MediaUtilsKt.getVideoFilePath(activity);
            // The recorder is fully set up before the camera opens, because startRecordingVideo,
            // reached from onOpened, takes its input surface.
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setOnInfoListener(mOnInfoListener);
            MediaUtilsKt.setupFor(mMediaRecorder, false, mVideoPath, mProfile);
            mTextureView.setCameraDimensions(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
            // onOpened follows on the background thread and closes the device again if onPause ran
            // in the meantime.
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (Exception e) {
            // CameraAccessException, or the recorder failing to prepare.
            e.printStackTrace();
        }
    }

    /**
     * One session feeds both the preview and the recorder; RecordingSessionCallback starts the
     * recorder once it is configured.
     */
    private void startRecordingVideo() {
        // The device may be gone, or the texture destroyed, by the time onOpened runs; in either
        // case no session is built.
        if (mCameraDevice == null || mMediaRecorder == null || !mTextureView.isAvailable()) {
            return;
        }
        try {
            mPreviewSurface = new Surface(mTextureView.getSurfaceTexture());
            Surface recorderSurface = mMediaRecorder.getSurface();
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            mPreviewBuilder.addTarget(mPreviewSurface);
            // Both surfaces are targets of the request and outputs of the session; camera2 accepts
            // a request only for surfaces that its session was created with.
            mPreviewBuilder.addTarget(recorderSurface);
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, recorderSurface),
                    new RecordingSessionCallback(this), mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mPreviewSession to be set; the repeating request keeps frames flowing to the preview
     * and the recorder until stopRecordingVideo stops it.
     */
    void updatePreview() {
        if (mCameraDevice == null) {
            return;
        }
        try {
            // CONTROL_MODE_AUTO leaves exposure, focus and white balance to the camera's automatic
            // routines.
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * With pHandOver the file goes to the host; otherwise the take is dropped.
     */
    private void stopRecordingVideo(boolean pHandOver) {
        // Cleared first, so no later event treats this take as running.
        mIsRecordingVideo = false;
        try {
            // The repeating request stops before the recorder does, so the camera is no longer
            // writing into the recorder's surface when stop runs.
            mPreviewSession.stopRepeating();
            mPreviewSession.abortCaptures();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // Nothing valid was recorded: a take that was to be handed over starts again.
            if (pHandOver) {
                closeCamera();
                openCamera();
            }
            return;
        }
        // reset returns the recorder to its idle state; closeCamera releases it later.
        mMediaRecorder.reset();
        if (pHandOver && mOnActionListener != null) {
            mOnActionListener.onVideoRecorded(mVideoPath);
        }
    }

    private void closeCamera() {
        // Each resource is released and set to null, so a second call does nothing.
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    private void startBackgroundThread() {
        // A new thread on every resume; stopBackgroundThread ends it on pause.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets the messages already queued run before the looper stops, and join waits
        // until the thread has ended.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The host activity implements this: onVideoRecorded gets the finished file's path, and
     * onCameraAccessDenyClicked follows a refused camera permission.
     */
    public interface OnActionListener {
        void onVideoRecorded(String path);

        void onCameraAccessDenyClicked();
    }
}
