/*
 * Records a short front-camera video in one of two modes, chosen by the flag that newInstance
 * sets. Voice mode records audio and video while the user reads digits. Selfie-video mode plays a
 * looping hint clip and lets the user start, stop, replay, retry and submit. onResume starts a
 * background handler thread and opens the camera, waiting for the TextureView if needed; the
 * device callback starts a repeating preview session. A one-second countdown then replaces that
 * session with one that feeds both the TextureView and a MediaRecorder. Recording stops from a
 * button, from the recorder's 15 s limit or from onPause, and the file path reaches the host
 * through OnActionListener.
 */
package com.lannenex.mati_kyc_sdk.kyc.voiceliveness

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

import com.lannenex.mati_kyc_sdk.Mati
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.utils.AreaComparator
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener
import com.lannenex.mati_kyc_sdk.utils.toFlagEmoji
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar
import com.lannenex.mati_kyc_sdk.widgets.VideoCustomView

import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Holds the camera, capture session, recorder and timers as mutable fields, touched from the UI
 * thread and from the camera background handler. mIsRecordingVideo and the two timer fields
 * together tell whether a recording is already under way.
 */
class VoiceLivenessFragmentLegacy : KYCBaseFragment(R.layout.fragment_voiceliveness) {
    /**
     * Set in the state callback's onOpened and cleared on close, disconnect or error; startPreview
     * and startRecordingVideo return at once while it is null.
     */
    private var mCameraDevice: CameraDevice? = null
    private lateinit var mTextureView: TextureView
    /**
     * The current capture session, preview-only or preview-plus-recorder; closePreviewSession
     * stops it and clears the field before a new session is created.
     */
    internal var mPreviewSession: CameraCaptureSession? = null
    /**
     * Registered only when the texture was not yet available in openCamera(); it then opens the
     * camera once the surface exists, at the surface's size.
     */
    private val mSurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            // Once the camera is chosen, only the view transform depends on the view size, so a
            // resize just recomputes it.
            configureTransform(width, height)
        }

        // Releases the camera when the surface goes away so no session keeps drawing into it;
        // returning false leaves releasing the SurfaceTexture to the caller instead of
        // TextureView.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
            Log.e(TAG, "onSurfaceTextureDestroyed")
            if (mCameraDevice != null) {
                closeCamera()
                mCameraDevice = null
            }
            return false
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
    }
    /**
     * Recorder-capable size picked by chooseVideoSize; it only serves as the aspect ratio when
     * choosing mPreviewSize.
     */
    private var mVideoSize: Size? = null
    /**
     * Created lazily in setUpMediaRecorder, reset after every stop so it can be configured again,
     * and released in closeCamera.
     */
    internal var mMediaRecorder: MediaRecorder? = null

    companion object {
        private const val TAG = "VoiceLivenessFragment"

        /**
         * Matched in onRequestPermissionsResult to tell this fragment's camera request apart from
         * other permission results.
         */
        protected const val REQUEST_CODE_CAMERA_PERMISSION = 211

        /**
         * Sensor orientations for which setUpMediaRecorder sets an orientation hint; any other
         * sensor value leaves the recorder's default hint.
         */
        private const val SENSOR_ORIENTATION_DEFAULT_DEGREES = 90

        private const val SENSOR_ORIENTATION_INVERSE_DEGREES = 270

        // Orientation hints indexed by display rotation
        private val DEFAULT_ORIENTATIONS = arrayOf(90, 0, 270, 180)
        /**
         * Entries line up with Surface.ROTATION_0 to ROTATION_270 (values 0 to 3). For example,
         * with the display at ROTATION_90 a sensor at 90 gives hint 0, and a sensor at 270 gives
         * 180.
         */
        private val INVERSE_ORIENTATIONS = arrayOf(270, 180, 90, 0)

        /**
         * Upper bound on width for the recorder size picked by chooseVideoSize.
         */
        private const val MAX_VIDEO_WIDTH = 2000
        /**
         * Milliseconds passed to MediaRecorder.setMaxDuration; reaching it stops the take through
         * the info listener and reports a timeout. The duration timer runs 14500 ms, 500 ms
         * shorter.
         */
        private const val MAX_RECORDING_DURATION = 15000

        /**
         * Stores the mode in a companion field rather than in fragment arguments, so every
         * instance shares it and the latest call decides the mode for all of them.
         */
        @JvmStatic
        fun newInstance(liveness: Boolean): VoiceLivenessFragmentLegacy {
            isVoiceLiveness = liveness
            return VoiceLivenessFragmentLegacy()
        }

        private var isVoiceLiveness = false

        /**
         * Returns the first landscape size no wider than MAX_VIDEO_WIDTH, in the order given. For
         * example, [1080x1920, 1920x1080, 3840x2160] gives 1920x1080. If none qualifies it falls
         * back to the last entry.
         */
        private fun chooseVideoSize(choices: Array<Size>): Size {
            for (size in choices) {
                if (size.width > size.height && size.width <= MAX_VIDEO_WIDTH) {
                    return size
                }
            }
            Log.e(TAG, "Couldn't find any suitable video size")
            return choices[choices.size - 1]
        }

        /**
         * Keeps the choices whose height equals width * h / w of the aspect ratio (integer
         * division) and that cover the requested view size, then returns the smallest of them
         * under AreaComparator. For example, with ratio 1920x1080 and a 1280x720 view, 1280x720
         * passes because 1280 * 1080 / 1920 = 720. With no ratio or no match it logs and returns
         * the first choice.
         */
        private fun chooseOptimalSize(
            choices: Array<Size>,
            width: Int,
            height: Int,
            aspectRatio: Size?
        ): Size {
            val bigEnough = mutableListOf<Size>()
            val w = aspectRatio?.width
            val h = aspectRatio?.height
            if (w != null && h != null) {
                for (option in choices) {
                    if (option.height == option.width * h / w &&
                        option.width >= width && option.height >= height
                    ) {
                        bigEnough.add(option)
                    }
                }
            }
            return if (bigEnough.size > 0) {
                Collections.min(bigEnough, AreaComparator())
            } else {
                Log.e(TAG, "Couldn't find any suitable preview size")
                choices[0]
            }
        }
    }

    /**
     * The host context must implement OnActionListener; otherwise the cast throws
     * ClassCastException and the fragment cannot attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mOnActionListener = context as OnActionListener?
    }

    /**
     * Cleared before detaching, so callbacks that arrive later, such as the recorder's info
     * listener, find no listener to call.
     */
    override fun onDetach() {
        mOnActionListener = null
        super.onDetach()
    }

    /**
     * The back key is refused while this step is shown.
     */
    override fun backPressAllowed(): Boolean {
        return false
    }

    override fun getVerificationState(): VerificationProgressBar.VerificationState {
        return verificationState
    }

    override fun isShowVerificationProgress(): Boolean {
        return isShowVerificationProgress
    }

    /**
     * Output file of the current or last recording. setUpMediaRecorder reuses it when non-empty,
     * and it is cleared after the path is delivered or on retry so that the next take gets a new
     * file.
     */
    private var mNextVideoAbsolutePath: String? = null

    private var mPreviewBuilder: CaptureRequest.Builder? = null
    private var mRecDrawable: View? = null
    private var mStartCountDownTV: TextView? = null
    private var mVoiceLivenessDigitsLabel: TextView? = null
    private var mStartCountDownTimer: CountDownTimer? = null
    private var mDurationCountDownTV: TextView? = null
    private var mDurationCountDownTimer: CountDownTimer? = null
    private var mOnActionListener: OnActionListener? = null
    internal var mIsPaused = false

    private var actionTV: TextView? = null
    private var voiceLivenessTitle: TextView? = null
    private var progressBar: ProgressBar? = null
    private var videoView: VideoCustomView? = null
    private var mainVideoView: VideoView? = null
    private var actionStartLiveness: TextView? = null
    private var actionStopLiveness: TextView? = null
    private var actionDoneLiveness: TextView? = null
    private var actionPlayLiveness: TextView? = null
    private var actionRetryLiveness: TextView? = null
    private var livenessTitle: TextView? = null
    private var livenessHint: TextView? = null
    private var livenessUploadTitle: TextView? = null

    /**
     * Fixed step reported to the verification progress bar for this screen.
     */
    private val verificationState = VerificationProgressBar.VerificationState.BIOMETRIC
    private var isShowVerificationProgress = false

    /**
     * Looks up only the views of the active mode; fields for the other mode stay null, which is
     * why later code uses null checks and safe calls on them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mVoiceLivenessDigitsLabel = view.findViewById(R.id.voiceliveness_digits_label)
        actionTV = view.findViewById(R.id.action_primary)
        voiceLivenessTitle = view.findViewById(R.id.voiceliveness_title_label)
        progressBar = view.findViewById(R.id.progressBar)

        mTextureView = view.findViewById(R.id.texture)
        if (isVoiceLiveness) {
            val overlayEl =
                view.findViewById<FrameLayout>(R.id.overlay_cv_video_record_frag)
            overlayEl?.visibility = View.VISIBLE
            if (mVoiceLivenessDigitsLabel != null) {
                // The digits text comes from the shared configuration; if no configuration value
                // is present, the label keeps its layout text.
                Mati.getInstance()!!.getConfigurations().getValue()?.let {
                    mVoiceLivenessDigitsLabel?.text = it.voiceDataText
                }
            }
            if (actionTV != null) {
                actionTV?.visibility = View.VISIBLE
                // In voice mode the single primary button both ends the recording and submits it.
                actionTV?.text = requireContext().getString(R.string.label_done)
                actionTV?.setOnClickListener(mPrimaryActionClickListener)
            }

            if (voiceLivenessTitle != null) {
                var newSentense = requireContext().getString(R.string.LivenessVoiceCapturesayDigits)
                // Replace each {code} placeholder with the matching flag emoji
                while (newSentense.contains("{", true)) {
                    // Each pass takes the text between the first { and the next }, so "Say {us}"
                    // yields us, and replaces the first {...} group with its toFlagEmoji() result.
                    // Passes repeat until no { is left.
                    val newFlag = newSentense.substringAfter("{").substringBefore('}')
                    newSentense =
                        newSentense.replaceFirst(Regex("\\{(.*?)\\}"), newFlag.toFlagEmoji())
                }
                voiceLivenessTitle?.text = newSentense
            }
        } else {
            videoView = view.findViewById(R.id.videoHintLiveness)
            actionStartLiveness = view.findViewById(R.id.action_start_liveness)
            actionStopLiveness = view.findViewById(R.id.action_stop_liveness)
            actionDoneLiveness = view.findViewById(R.id.action_done_liveness)
            livenessTitle = view.findViewById(R.id.liveness_title)
            livenessHint = view.findViewById(R.id.liveness_hint)
            livenessUploadTitle = view.findViewById(R.id.liveness_upload_title)
            actionPlayLiveness = view.findViewById(R.id.action_play_liveness)
            actionRetryLiveness = view.findViewById(R.id.action_retry_liveness)
            mainVideoView = view.findViewById(R.id.mainVideoView)

            val overlayEl = view.findViewById<FrameLayout>(R.id.overlay_liveness)
            overlayEl.visibility = View.VISIBLE

            if (livenessUploadTitle != null) {
                livenessUploadTitle?.text = requireContext().getString(R.string.label_loading_liveness_title)
            }
            if (videoView != null) {
                videoView?.visibility = View.VISIBLE
                // Shape code 3 crops to a circle; at 200 x 200 px this gives a circle centred at
                // (100, 100) with radius 100.
                setVideoLayout(3, 200, 200)
                setupVideo()
            }
            if (actionStartLiveness != null) {
                actionStartLiveness?.visibility = View.VISIBLE
                actionStartLiveness?.setOnClickListener(mStartVideoAction)
            }
            if (livenessTitle != null) {
                livenessTitle?.visibility = View.VISIBLE
                livenessTitle?.text = requireContext().getString(R.string.selfieVideoStepsrecorddescription)
            }
            if (livenessHint != null) {
                livenessHint?.visibility = View.VISIBLE
                livenessHint?.text = requireContext().getString(R.string.selfieVideoStepsmobileStartbutton)
            }

            // Stop, Done, Play and Retry stay hidden until their step, but their listeners are
            // wired here up front.
            actionStopLiveness?.setOnClickListener(mStopVideoAction)
            actionDoneLiveness?.setOnClickListener(mDoneVideoAction)
            actionPlayLiveness?.setOnClickListener(mPlayVideoAction)
            actionRetryLiveness?.setOnClickListener(mRetryVideoAction)
        }
        mRecDrawable = view.findViewById(R.id.liveness_rec_image)
    }

    /**
     * shape selects the crop: 0 keeps the plain view, 1 a rectangle, 2 an oval, 3 a circle whose
     * centre and radius are half of width, and other values only turn the other-shape mode on.
     * videoView must be non-null and inside a ConstraintLayout, or the cast throws. The params are
     * changed in place and then set again so the view applies the new size.
     */
    private fun setVideoLayout(shape: Int, width: Int, height: Int) {
        val videoViewLayoutParams = videoView?.layoutParams as ConstraintLayout.LayoutParams
        // Set Width | Height
        videoViewLayoutParams.width = width
        videoViewLayoutParams.height = height
        when (shape) {
            0 -> videoView?.setOtherShape(false)
            1 -> {
                videoView?.cropRect(
                    0f, 0f, width.toFloat(), height.toFloat()
                )
                videoView?.setOtherShape(true)
            }
            2 -> {
                videoView?.cropOval(
                    0f, 0f, width.toFloat(), height.toFloat()
                )
                videoView?.setOtherShape(true)
            }
            3 -> {
                videoView?.cropCircle(width / 2.toFloat(), width / 2.toFloat(), width / 2)
                videoView?.setOtherShape(true)
            }
            else -> videoView?.setOtherShape(true)
        }
        // Set Layout
        videoView?.layoutParams = videoViewLayoutParams
    }

    /**
     * Plays the bundled hint clip from an android.resource URI built from the package name and raw
     * resource id. The clip loops and starts as soon as it is prepared; onResume and onPause later
     * resume and pause it.
     */
    private fun setupVideo() {
        videoView?.setMediaController(null)
        val mediaController = MediaController(context)
        mediaController.setAnchorView(videoView)
        videoView?.setMediaController(mediaController)
        if (videoView != null) {
            videoView!!.setVideoPath(
                "android.resource://" + requireContext().packageName + "/" + R.raw.ic_liveness_legacy
            )
        }
        videoView?.setOnPreparedListener { mp ->
            mp.isLooping = true
            videoView?.keepScreenOn = true
            videoView?.setZOrderMediaOverlay(true)
            videoView?.start()
        }
    }

    /**
     * Loads the just-recorded file into the main player for review without looping. When playback
     * ends, the Play button is shown again so mPlayVideoAction can replay it. Does nothing while
     * there is no recorded path.
     */
    private fun setupMainVideo() {
        if (mNextVideoAbsolutePath != null) {
            mainVideoView?.visibility = View.VISIBLE
            val mediaController = MediaController(context)
            mediaController.setAnchorView(mainVideoView)
            mainVideoView?.setMediaController(null)
            mainVideoView?.keepScreenOn = true
            mainVideoView?.requestFocus()
            mainVideoView?.setVideoPath(mNextVideoAbsolutePath)
            mainVideoView?.setOnPreparedListener(
                MediaPlayer.OnPreparedListener { mp ->
                    mp.isLooping = false
                }
            )
            mainVideoView?.setOnCompletionListener(
                MediaPlayer.OnCompletionListener {
                    actionPlayLiveness?.visibility = View.VISIBLE
                }
            )
        }
    }

    /**
     * startPreview runs before the camera is reopened, so it returns at once unless a device is
     * still open. The background thread must exist before openCamera because the capture sessions
     * post their callbacks to mBackgroundHandler. In voice mode the countdown, and with it
     * recording, starts automatically unless a recording or timer is already active.
     */
    override fun onResume() {
        super.onResume()
        if (!isVoiceLiveness) {
            videoView?.start()
        }
        startPreview()
        mIsPaused = false
        startBackgroundThread()
        openCamera()
        if (isVoiceLiveness) {
            if (!mIsRecordingVideo && mDurationCountDownTimer == null && mStartCountDownTimer == null) {
                showStartCountDown()
            }
        }
    }

    /**
     * Tears down in order. Timers go first so no countdown can start a recording. Any active
     * recording is then stopped without delivering or reporting it. The camera and recorder are
     * released next, and the background thread is joined last.
     */
    override fun onPause() {
        if (!isVoiceLiveness) {
            videoView?.pause()
        }
        mIsPaused = true
        cancelDurationCountDown()
        cancelStartCountDown()
        if (mIsRecordingVideo) {
            stopRecordingVideo(false, false)
        }
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    /**
     * Only the camera request is handled here. A grant reopens the camera, a refusal is reported
     * to the host, and a result that arrives after the activity is gone is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            if (activity == null || requireActivity().isDestroyed) {
                return
            }
            if (hasCameraPermission(activity)) {
                openCamera()
            } else {
                mOnActionListener?.onCameraAccessDenyClicked()
            }
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The outcome arrives in onRequestPermissionsResult under REQUEST_CODE_CAMERA_PERMISSION.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected fun requestCameraPermission() {
        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA_PERMISSION)
    }

    /**
     * True below Android M, where the camera permission is granted at install time, or when the
     * permission is currently held.
     */
    private fun hasCameraPermission(activity: Activity?): Boolean {
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.CAMERA
                ) !=
                PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Opens at the texture's current size when the texture is ready; otherwise it registers
     * mSurfaceTextureListener, whose onSurfaceTextureAvailable opens the camera later.
     */
    private fun openCamera() {
        if (mTextureView.isAvailable) {
            Log.e("QUENTINN 0", mTextureView.width.toString())
            Log.e("QUENTINN 1", mTextureView.height.toString())
            openCamera(mTextureView.width, mTextureView.height)
        } else {
            mTextureView.surfaceTextureListener = mSurfaceTextureListener
        }
    }

    /**
     * Thread whose looper receives capture-session callbacks and repeating-request results; both
     * fields are null between stopBackgroundThread and the next startBackgroundThread.
     */
    private var mBackgroundThread: HandlerThread? = null
    private var mBackgroundHandler: Handler? = null

    private fun startBackgroundThread() {
        mBackgroundThread = HandlerThread("CameraBackground")
        mBackgroundThread!!.start()
        mBackgroundHandler = Handler(mBackgroundThread!!.looper)
    }

    /**
     * quitSafely lets already queued messages finish, and join blocks until the thread ends. The
     * fields are cleared only if the join was not interrupted.
     */
    private fun stopBackgroundThread() {
        mBackgroundThread?.quitSafely()
        try {
            mBackgroundThread?.join()
            mBackgroundThread = null
            mBackgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Checks the activity and the camera permission, requesting it and returning if it is missing.
     * Then, under mCameraOpenCloseLock, it picks a camera, reads its sensor orientation and output
     * sizes, sets the view transform and asks CameraManager to open the device; the result arrives
     * in mStateCallback. The lock is released once the open request is issued, not when onOpened
     * runs. A CameraAccessException shows a toast and finishes the activity.
     */
    private fun openCamera(width: Int, height: Int) {
        val activity = activity
        if (activity == null || activity.isDestroyed) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestCameraPermission()
            return
        }
        val manager = activity
            .getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            Log.d(TAG, "tryAcquire")
            // Waits up to one second for a running closeCamera to give back the permit; a timeout
            // throws a RuntimeException.
            if (!mCameraOpenCloseLock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            var cameraId = ""
            for (id in manager.cameraIdList) {
                val cameraCharacteristics = manager.getCameraCharacteristics(id)
                val keys = cameraCharacteristics.keys

                // Prefer the front facing camera.
                val facing = try {
                    // An IllegalArgumentException from this lookup is treated as an unknown
                    // facing, and that camera is skipped.
                    cameraCharacteristics[CameraCharacteristics.LENS_FACING]
                } catch (e: IllegalArgumentException) {
                    null
                }
                if (facing != null) {
                    if (CameraCharacteristics.LENS_FACING_FRONT == facing) {
                        cameraId = id
                        break
                    }
                }
            }
            // Without a front camera, the second id is used when there are at least two ids,
            // otherwise the first.
            if (cameraId.isEmpty()) {
                val cameraIdList = manager.cameraIdList
                if (cameraIdList.isNotEmpty()) {
                    cameraId = if (cameraIdList.size > 1) {
                        manager.cameraIdList[1]
                    } else {
                        manager.cameraIdList[0]
                    }
                }
            }
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
            // Kept for setUpMediaRecorder, which maps it to the recording's orientation hint.
            mSensorOrientation = characteristics[CameraCharacteristics.SENSOR_ORIENTATION]
            if (map == null) {
                throw RuntimeException("Cannot get available preview/video sizes")
            }
            mVideoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder::class.java))
            mPreviewSize = chooseOptimalSize(
                map.getOutputSizes(SurfaceTexture::class.java),
                width, height, mVideoSize
            )
            // Needs mPreviewSize, so it must follow the size selection above.
            configureTransform(width, height)
            // A null handler makes the state callbacks run on the calling thread's looper, which
            // here is the UI thread.
            manager.openCamera(cameraId, mStateCallback, null)
            mCameraOpenCloseLock.release()
        } catch (e: CameraAccessException) {
            mCameraOpenCloseLock.release()
            Toast.makeText(activity, "Cannot access the camera.", Toast.LENGTH_SHORT).show()
            activity.finish()
        } catch (e: NullPointerException) {
            // A NullPointerException only releases the lock; the camera stays closed and no
            // message is shown.
            mCameraOpenCloseLock.release()
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.")
        }
    }

    /**
     * Read from the chosen camera; when it is null or not 90 or 270, no orientation hint is set.
     */
    private var mSensorOrientation: Int? = null
    /**
     * Set to true on the UI thread right after the recorder starts, and back to false in
     * stopRecordingVideo. Callers check it together with the timer fields so that a second
     * countdown is not started.
     */
    private var mIsRecordingVideo: Boolean = false
    /**
     * Single permit shared by openCamera (with a timeout) and closeCamera (blocking), so the
     * synchronous parts of opening and closing never run at the same time.
     */
    private val mCameraOpenCloseLock = Semaphore(1)
    private val mStateCallback: CameraDevice.StateCallback =
        object : CameraDevice.StateCallback() {
            // Preview can only start now that the device exists; the transform is then recomputed
            // for the texture's current size.
            override fun onOpened(cameraDevice: CameraDevice) {
                mCameraDevice = cameraDevice
                startPreview()
                configureTransform(mTextureView.width, mTextureView.height)
            }

            override fun onDisconnected(cameraDevice: CameraDevice) {
                cameraDevice.close()
                mCameraDevice = null
            }

            // Any device error closes the device and ends the hosting activity.
            override fun onError(cameraDevice: CameraDevice, error: Int) {
                cameraDevice.close()
                mCameraDevice = null
                if (activity != null) {
                    activity!!.finish()
                }
            }
        }

    // First recording profile supported by the device, in order of preference
    private val profile: CamcorderProfile = CamcorderProfile.get(
        listOf(
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_2160P,
            CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_CIF,
            CamcorderProfile.QUALITY_QCIF,
            CamcorderProfile.QUALITY_HIGH,
            CamcorderProfile.QUALITY_LOW,
        ).first { CamcorderProfile.hasProfile(it) }
    )

    /**
     * A 1000 ms timer ticking every 100 ms. On finish it starts recording and the duration timer,
     * and only then clears its own field, so callers' null checks block a second countdown while
     * it waits.
     */
    private fun showStartCountDown() {
        mStartCountDownTimer =
            object : CountDownTimer(
                1000,
                100
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    val time = (millisUntilFinished / 1000).toInt()
                }

                override fun onFinish() {
                    // The camera may still be opening; the countdown then runs again.
                    if (null == mCameraDevice || !mTextureView.isAvailable || null == mPreviewSize) {
                        // start() reruns this same timer, so the field stays set and callers keep
                        // seeing a countdown in progress.
                        start()
                        return
                    }
                    startRecordingVideo()
                    showDurationCountDown()
                    mStartCountDownTimer = null
                }
            }
        mStartCountDownTimer!!.start()
    }

    /**
     * In selfie-video mode the record indicator blinks: blink(15, 700L) gives 16 fade passes of
     * 700 ms, about 11.2 s. The 14500 ms timer ticks every 100 ms and clears its field on finish,
     * 500 ms before the recorder's own limit.
     */
    private fun showDurationCountDown() {
        if (!isVoiceLiveness && mRecDrawable != null) {
            mRecDrawable!!.visibility = View.VISIBLE
            mRecDrawable!!.blink(15, 700L)
        }
        mDurationCountDownTimer =
            object : CountDownTimer(
                14500,
                100
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    // Rounds up to whole seconds and pads to two digits. For example, 9400 ms left
                    // gives 10, and 8600 ms gives 9, then "09".
                    val secondsLeft = (
                        millisUntilFinished / 1000
                    ).toInt() + 1
                    var timeLeftStr = ""
                    if (secondsLeft < 10) {
                        timeLeftStr += "0"
                    }
                    timeLeftStr += secondsLeft
                }

                override fun onFinish() {
                    mDurationCountDownTimer = null
                }
            }
        mDurationCountDownTimer!!.start()
    }

    /**
     * Fades the view between minAlpha and maxAlpha; with REVERSE each repeat runs the fade
     * backwards. repeatCount counts extra passes after the first, so times = 15 means 16 passes.
     */
    fun View.blink(
        times: Int = Animation.INFINITE,
        duration: Long = 50L,
        offset: Long = 20L,
        minAlpha: Float = 0.0f,
        maxAlpha: Float = 1.0f,
        repeatMode: Int = Animation.REVERSE
    ) {
        startAnimation(
            AlphaAnimation(minAlpha, maxAlpha).also {
                it.duration = duration
                it.startOffset = offset
                it.repeatMode = repeatMode
                it.repeatCount = times
            }
        )
    }

    /**
     * Does nothing when no countdown is active; clearing the field lets a later countdown start.
     */
    private fun cancelStartCountDown() {
        if (mStartCountDownTimer != null) {
            mStartCountDownTimer!!.cancel()
            mStartCountDownTimer = null
        }
    }

    /**
     * Also hides the record indicator, but only when a duration timer was running.
     */
    private fun cancelDurationCountDown() {
        if (mDurationCountDownTimer != null) {
            mDurationCountDownTimer!!.cancel()
            mDurationCountDownTimer = null
            mRecDrawable?.visibility = View.INVISIBLE
        }
    }

    /**
     * Blocks until openCamera gives back the permit, then closes the session before the device and
     * releases the recorder. The permit is returned in finally even when closing fails.
     */
    private fun closeCamera() {
        try {
            mCameraOpenCloseLock.acquire()
            closePreviewSession()
            if (null != mCameraDevice) {
                mCameraDevice!!.close()
                mCameraDevice = null
            }
            if (null != mMediaRecorder) {
                mMediaRecorder!!.release()
                mMediaRecorder = null
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.")
        } finally {
            mCameraOpenCloseLock.release()
        }
    }

    private var mPreviewSize: Size? = null

    /**
     * Needs an open device, an available texture and a chosen preview size. It replaces any
     * current session with a preview-only one targeting the texture, with the buffer sized to the
     * recording profile's frames. The repeating request starts from onConfigured via
     * updatePreview; if configuration fails, no session is stored and the view shows no preview.
     */
    private fun startPreview() {
        if (mCameraDevice == null || !mTextureView.isAvailable || mPreviewSize == null) {
            return
        }
        try {
            closePreviewSession()
            val texture = mTextureView.surfaceTexture
            texture?.setDefaultBufferSize(profile.videoFrameWidth, profile.videoFrameHeight)
            mPreviewBuilder = mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            val previewSurface = Surface(texture)
            mPreviewBuilder?.addTarget(previewSurface)
            mCameraDevice?.createCaptureSession(
                listOf(previewSurface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        mPreviewSession = session
                        updatePreview()
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {}
                },
                mBackgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Applies auto control mode and repeats the stored builder's request on the current session.
     * The request is only sent while mBackgroundHandler exists, that is, between
     * startBackgroundThread and stopBackgroundThread.
     */
    internal fun updatePreview() {
        if (null == mCameraDevice) {
            return
        }
        try {
            mPreviewBuilder?.let { setUpCaptureRequestBuilder(it) }
            val thread = HandlerThread("CameraPreview")
            thread.start()
            if (mBackgroundHandler != null) {
                mPreviewBuilder?.build()?.let {
                    mPreviewSession?.setRepeatingRequest(
                        it, null, mBackgroundHandler
                    )
                }
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun setUpCaptureRequestBuilder(pBuilder: CaptureRequest.Builder) {
        pBuilder[CaptureRequest.CONTROL_MODE] = CameraMetadata.CONTROL_MODE_AUTO
    }

    /**
     * Maps the texture view onto the preview buffer only for landscape display rotations; at
     * ROTATION_0 or ROTATION_180 an identity matrix is set. The buffer rect holds the preview size
     * with width and height swapped, and the scale is the larger of the view-to-preview ratios.
     * The angle is 90 * (rotation - 2), so ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3)
     * gives 90.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val activity = activity
        if (null == mPreviewSize || null == activity) {
            return
        }
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(
            0f, 0f, viewWidth.toFloat(),
            viewHeight.toFloat()
        )
        val bufferRect = RectF(
            0f, 0f, mPreviewSize!!.height.toFloat(),
            mPreviewSize!!.width.toFloat()
        )
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(
                viewHeight.toFloat() / mPreviewSize!!.height,
                viewWidth.toFloat() / mPreviewSize!!.width
            )
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        }
        mTextureView.setTransform(matrix)
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: sources before the output
     * format, everything else after it, and prepare last. Microphone audio is recorded only in
     * voice mode. If the activity is gone it returns before any setting is applied.
     */
    @Throws(IOException::class)
    private fun setUpMediaRecorder() {
        if (mMediaRecorder == null) mMediaRecorder = MediaRecorder()
        else {
            Log.d("information", "MediaRecoder is Not Null")
        }
        val activity = activity
        if (null == activity) {
            return
        }
        mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        if (isVoiceLiveness) {
            mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mMediaRecorder!!.setAudioEncodingBitRate(profile.audioBitRate)
            mMediaRecorder!!.setAudioSamplingRate(profile.audioSampleRate)
        } else {
            mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        }
        // A non-empty path left from an earlier take is reused; otherwise a new cache file name is
        // generated.
        if (mNextVideoAbsolutePath != null) {
            if (mNextVideoAbsolutePath?.isEmpty() == true) {
                mNextVideoAbsolutePath = getVideoFilePath(activity)
            }
        } else {
            mNextVideoAbsolutePath = getVideoFilePath(activity)
        }

        mMediaRecorder!!.setMaxDuration(MAX_RECORDING_DURATION)
        mMediaRecorder!!.setOutputFile(mNextVideoAbsolutePath)
        // Reaching the maximum duration stops without delivering the file and reports the timeout
        // to the host.
        mMediaRecorder!!.setOnInfoListener(
            MediaRecorder.OnInfoListener { mr, what, extra ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecordingVideo(false, true)
                }
            }
        )
        mMediaRecorder!!.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight)
        mMediaRecorder!!.setVideoFrameRate(profile.videoFrameRate)
        mMediaRecorder!!.setVideoEncodingBitRate(profile.videoBitRate)
        mMediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)

        val rotation = activity.windowManager.defaultDisplay.rotation
        // For example, a front sensor at 270 with the display at ROTATION_0 gives hint
        // INVERSE_ORIENTATIONS[0] = 270.
        when (mSensorOrientation) {
            SENSOR_ORIENTATION_DEFAULT_DEGREES -> {
                mMediaRecorder!!.setOrientationHint(DEFAULT_ORIENTATIONS[rotation])
            }
            SENSOR_ORIENTATION_INVERSE_DEGREES -> {
                mMediaRecorder!!.setOrientationHint(INVERSE_ORIENTATIONS[rotation])
            }
            else -> {
            }
        }
        // A prepare failure is passed on as an IOException, so the caller stops before reading
        // the unprepared recorder's surface.
        try {
            mMediaRecorder!!.prepare()
            Log.i("Mediarecorder INFO", "Mediarecorder LAUNCHED")
        } catch (e: Exception) {
            Log.i("Mediarecorder INFO", "Mediarecorder NOT LAUNCHED")
            throw IOException(e)
        }
    }

    /**
     * Builds <cache dir>/<current time in ms>.mp4 from the app's cache directory, so takes started
     * in different milliseconds get different names.
     */
    private fun getVideoFilePath(context: Context?): String {
        val dir = requireContext().cacheDir
        return (
            if (dir == null) "" else dir.absolutePath +
                "/"
            ) +
            System.currentTimeMillis() +
            ".mp4"
    }

    /**
     * Replaces the preview session with one where a TEMPLATE_RECORD request feeds both the texture
     * and the recorder's input surface, so the preview stays visible while recording.
     * setUpMediaRecorder must finish first, because the recorder surface is only available after
     * prepare(). An IOException from it ends the attempt with nothing recorded.
     */
    private fun startRecordingVideo() {
        if (null == mCameraDevice || !mTextureView.isAvailable || null == mPreviewSize) {
            return
        }
        try {
            closePreviewSession()
            setUpMediaRecorder()
            val texture = mTextureView.surfaceTexture
            texture?.setDefaultBufferSize(profile.videoFrameWidth, profile.videoFrameHeight)
            mPreviewBuilder = mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            val surfaces = ArrayList<Surface>()
            val previewSurface = Surface(texture)
            surfaces.add(previewSurface)
            mPreviewBuilder?.addTarget(previewSurface)
            val recorderSurface = mMediaRecorder?.surface
            if (recorderSurface != null) {
                surfaces.add(recorderSurface)
            }
            if (recorderSurface != null) {
                mPreviewBuilder?.addTarget(recorderSurface)
            }
            mCameraDevice?.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        mPreviewSession = session
                        updatePreview()
                        // The recorder has to be started on the UI thread
                        activity?.runOnUiThread {
                            mIsRecordingVideo = true
                            mMediaRecorder?.start()
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {}
                },
                mBackgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the repeating request and aborts pending captures on the old session. Exceptions from
     * a session that is already closed are only logged, and the field is cleared either way.
     */
    private fun closePreviewSession() {
        if (mPreviewSession != null) {
            try {
                mPreviewSession!!.stopRepeating()
                mPreviewSession!!.abortCaptures()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            mPreviewSession = null
        }
    }

    /**
     * Cancels both timers and stops the capture stream and the recorder. stop() throws when no
     * data was recorded, which is only logged, and reset() returns the recorder to idle for the
     * next setUpMediaRecorder. With pCallOnVideoRecorded and a listener, voice mode hands over the
     * path and clears it, while selfie-video mode loads it for review and keeps it for Done.
     * Otherwise pIsError reports a timeout, and with both flags false, as in onPause, nothing is
     * reported.
     */
    private fun stopRecordingVideo(pCallOnVideoRecorded: Boolean, pIsError: Boolean) {
        cancelStartCountDown()
        cancelDurationCountDown()
        mRecDrawable?.visibility = View.INVISIBLE
        mIsRecordingVideo = false
        try {
            mPreviewSession?.stopRepeating()
            mPreviewSession?.abortCaptures()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        try {
            mMediaRecorder?.stop()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        mMediaRecorder?.reset()
        if (pCallOnVideoRecorded && mOnActionListener != null) {
            if (mNextVideoAbsolutePath != null) {
                if (isVoiceLiveness) {
                    mOnActionListener?.onVideoRecordedVl(mNextVideoAbsolutePath!!)
                    mNextVideoAbsolutePath = null
                } else {
                    setupMainVideo()
                }
            }
        } else if (pIsError) {
            mOnActionListener?.onVideoRecordedVlTimeout("VoiceLivenessTimeout")
        }
    }

    /**
     * Voice-mode Done: hides the prompt, shows progress and stops the recording so the file goes
     * to the host. Taps are ignored while no listener is attached.
     */
    private val mPrimaryActionClickListener: View.OnClickListener = object : SingleClickListener() {
        override fun onSingleClick(pView: View?) {
            if (mOnActionListener != null) {
                actionTV?.visibility = View.INVISIBLE
                voiceLivenessTitle?.visibility = View.INVISIBLE
                mVoiceLivenessDigitsLabel?.visibility = View.INVISIBLE
                progressBar?.visibility = View.VISIBLE
                stopRecordingVideo(true, false)
            }
        }
    }

    /**
     * Swaps Start for Stop and changes the hint. The countdown starts only when no recording,
     * duration timer or countdown is active, so repeated taps do not stack timers.
     */
    private val mStartVideoAction: View.OnClickListener = object : SingleClickListener() {
        override fun onSingleClick(pView: View?) {
            if (actionStartLiveness != null) {
                actionStartLiveness?.visibility = View.INVISIBLE
                actionStopLiveness?.visibility = View.VISIBLE
            }
            if (livenessHint != null) {
                livenessHint?.text = requireContext().getString(R.string.label_stop)
            }
            if (!mIsRecordingVideo &&
                mDurationCountDownTimer == null &&
                mStartCountDownTimer == null
            ) {
                showStartCountDown()
            }
        }
    }

    /**
     * Moves to the review step: shows Done, Play and Retry, stops the blinking indicator and stops
     * the recording, which loads the file into the main player.
     */
    private val mStopVideoAction: View.OnClickListener = object : SingleClickListener() {
        override fun onSingleClick(pView: View?) {
            if (actionStopLiveness != null) {
                actionStopLiveness?.visibility = View.INVISIBLE
                actionDoneLiveness?.visibility = View.VISIBLE
                actionPlayLiveness?.visibility = View.VISIBLE
                actionRetryLiveness?.visibility = View.VISIBLE
                mRecDrawable?.visibility = View.INVISIBLE
                mRecDrawable?.clearAnimation()
            }
            if (livenessHint != null) {
                livenessHint?.text = requireContext().getString(R.string.label_done)
            }
            stopRecordingVideo(true, false)
        }
    }

    /**
     * Acts only when a recorded path exists. It switches the screen to the upload state, hands the
     * path to the host and clears it, so a second tap does nothing.
     */
    private val mDoneVideoAction: View.OnClickListener = object : SingleClickListener() {
        override fun onSingleClick(pView: View?) {
            if (actionDoneLiveness != null) {
                if (mNextVideoAbsolutePath != null) {
                    actionDoneLiveness?.visibility = View.INVISIBLE
                    progressBar?.visibility = View.VISIBLE
                    livenessHint?.visibility = View.INVISIBLE
                    livenessTitle?.visibility = View.INVISIBLE
                    videoView?.visibility = View.INVISIBLE
                    livenessUploadTitle?.visibility = View.VISIBLE
                    actionPlayLiveness?.visibility = View.INVISIBLE
                    actionRetryLiveness?.visibility = View.INVISIBLE

                    mOnActionListener?.onVideoRecordedLiveness(mNextVideoAbsolutePath!!)
                    mNextVideoAbsolutePath = null
                }
            }
        }
    }

    /**
     * Drops the current take's path so the next recording gets a new file name, returns to the
     * recording buttons and starts the countdown again if nothing is running.
     */
    private val mRetryVideoAction: View.OnClickListener = object : SingleClickListener() {
        override fun onSingleClick(pView: View?) {
            if (actionRetryLiveness != null) {
                mainVideoView?.visibility = View.INVISIBLE
                actionRetryLiveness?.visibility = View.INVISIBLE
                actionDoneLiveness?.visibility = View.INVISIBLE
                actionStopLiveness?.visibility = View.VISIBLE
                actionPlayLiveness?.visibility = View.INVISIBLE
                mNextVideoAbsolutePath = null
                if (!mIsRecordingVideo &&
                    mDurationCountDownTimer == null &&
                    mStartCountDownTimer == null
                ) {
                    showStartCountDown()
                }
            }
        }
    }

    /**
     * Replays the recorded file in the review step; the completion listener set in setupMainVideo
     * shows the button again afterwards.
     */
    private val mPlayVideoAction: View.OnClickListener = object : SingleClickListener() {
        override fun onSingleClick(pView: View?) {
            if (actionPlayLiveness != null) {
                actionPlayLiveness?.visibility = View.INVISIBLE
                mainVideoView?.start()
            }
        }
    }
}
