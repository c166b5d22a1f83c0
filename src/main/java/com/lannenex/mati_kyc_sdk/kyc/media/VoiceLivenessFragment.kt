/*
 * Records a front-camera video for one of two liveness checks, chosen by a boolean argument, then
 * uploads it and reports the verdict to the hosting activity through OnActionListener. Camera2
 * opens the camera once the TextureView surface exists. A preview or record capture session, whose
 * callbacks run on a background handler thread, feeds the texture and, while recording, a
 * MediaRecorder surface. In voice mode recording starts as soon as the camera opens and the Done
 * button stops and uploads it; in the other mode start, stop, retry, play and done buttons drive
 * the capture and a playback of the file. onResume starts the thread and opens the camera; onPause
 * stops any recording, closes the camera under a semaphore and joins the thread.
 */
package com.lannenex.mati_kyc_sdk.kyc.media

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
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.models.VerificationResult
import com.lannenex.mati_kyc_sdk.server.RequestManager
import com.lannenex.mati_kyc_sdk.server.request.VideoUploadRequest
import com.lannenex.mati_kyc_sdk.server.request.VoiceLivenessUploadRequest
import com.lannenex.mati_kyc_sdk.server.response.UploadResponse
import com.lannenex.mati_kyc_sdk.utils.AreaComparator
import com.lannenex.mati_kyc_sdk.utils.findView
import com.lannenex.mati_kyc_sdk.utils.toFlagEmoji
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar
import com.lannenex.mati_kyc_sdk.widgets.VideoCustomView
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VoiceLivenessFragment : KYCBaseFragment(R.layout.fragment_voiceliveness) {

    /**
     * Read lazily from the arguments that newInstance stores; requireArguments throws if the
     * fragment was created without arguments, and a missing key reads as false.
     */
    private val isVoiceLiveness: Boolean by lazy { requireArguments().getBoolean(ARG_LIVENESS) }

    /**
     * Recomputed on every read by casting kycActivity. It is null only when kycActivity is null; a
     * host that does not implement the interface makes the cast throw instead.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    private var mPreviewBuilder: CaptureRequest.Builder? = null
    /**
     * Set in onOpened and cleared by onDisconnected, onError and closeCamera. startPreview,
     * startRecordingVideo and updatePreview return early while it is null.
     */
    private var mCameraDevice: CameraDevice? = null
    /**
     * The current capture session, either the plain preview one or the record one;
     * closePreviewSession stops it and nulls it before either kind is created again.
     */
    var mPreviewSession: CameraCaptureSession? = null
    /**
     * SENSOR_ORIENTATION of the chosen camera. setUpMediaRecorder uses it to pick an orientation
     * table; any value other than 90 or 270 leaves the recorder without an orientation hint.
     */
    private var mSensorOrientation: Int? = null
    /**
     * Non-null only while a countdown runs, which is what cancelDurationCountDown checks before
     * cancelling and hiding the indicator.
     */
    private var mDurationCountDownTimer: CountDownTimer? = null
    /**
     * Chosen in openCamera; its presence is a precondition for startPreview, startRecordingVideo
     * and configureTransform.
     */
    private var mPreviewSize: android.util.Size? = null
    /**
     * Picked from the MediaRecorder output sizes; in this class it serves only as the aspect ratio
     * when choosing mPreviewSize, since the recorder itself takes its frame size from profile.
     */
    private var mVideoSize: android.util.Size? = null
    /**
     * Created on first use in setUpMediaRecorder, reset after each stop so it can be configured
     * again, and released in closeCamera.
     */
    var mMediaRecorder: MediaRecorder? = null
    /**
     * Becomes true only after the recorder has started on the UI thread; the start, retry and
     * resume paths check it so a second recording is not begun over a running one.
     */
    var mIsRecordingVideo = false
    /**
     * Thread and handler for capture-session callbacks and repeating requests; created in onResume
     * and quit and joined in onPause, so both are null while the fragment is paused.
     */
    private var mBackgroundThread: HandlerThread? = null
    private var mBackgroundHandler: Handler? = null
    /**
     * One permit that keeps openCamera's setup and closeCamera's teardown from overlapping;
     * openCamera waits at most one second for it, closeCamera waits without limit.
     */
    private val mCameraOpenCloseLock = Semaphore(1)

    /**
     * Installed only when openCamera() finds the texture not yet available, so the camera opens as
     * soon as the surface appears.
     */
    private val mSurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            // The surface size in pixels becomes the minimum size the preview resolution must
            // meet.
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            // Recomputes the preview matrix for the new view size; the camera itself is not
            // reopened.
            configureTransform(width, height)
        }

        // Closes the camera only if one is open. Returning false tells the TextureView not to
        // release the SurfaceTexture itself, leaving that to the app.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
            Log.e("VoiceLivenessFragment", "onSurfaceTextureDestroyed")
            if (mCameraDevice != null) {
                closeCamera()
                mCameraDevice = null
            }
            return false
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}

    }

    /**
     * Passed to CameraManager.openCamera with a null handler, so these callbacks run on the looper
     * of the thread that opened the camera rather than on the background thread.
     */
    private val mStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            mCameraDevice = cameraDevice
            // Voice liveness records from the start, so its recording begins once the device is
            // open; the record session also feeds the preview.
            if (isVoiceLiveness && !mIsRecordingVideo) startRecordingVideo() else startPreview()
            val textureView = findView<TextureView>(R.id.texture)
            configureTransform(textureView.height, textureView.width)
        }

        // Clearing the field makes later startPreview and startRecordingVideo calls return early
        // until the camera is opened again.
        override fun onDisconnected(cameraDevice: CameraDevice) {
            cameraDevice.close()
            mCameraDevice = null
        }

        // Any device error ends the whole flow by finishing the host activity.
        override fun onError(cameraDevice: CameraDevice, error: Int) {
            cameraDevice.close()
            mCameraDevice = null
            activity?.finish()
        }
    }

    /**
     * Path of the file being or last recorded. setUpMediaRecorder creates it only when it is null
     * or empty, so a recording restarted after a pause writes to the same file; the upload paths
     * clear it so the next capture gets a fresh file.
     */
    private var mNextVideoAbsolutePath: String? = null

    override val verificationState: VerificationProgressBar.VerificationState =
        VerificationProgressBar.VerificationState.BIOMETRIC

    override val isShowVerificationProgress: Boolean = false

    /**
     * Back navigation is always refused for this step.
     */
    override fun backPressAllowed(): Boolean {
        return false
    }

    /**
     * Picks the first quality in this list that the device supports, trying 720p, then 480p, then
     * larger sizes and finally the generic HIGH and LOW entries. Its frame size, frame rate and
     * bitrates set both the texture buffer size and the recorder. Without a camera id,
     * CamcorderProfile.get describes the device's default camera; first throws if no entry is
     * supported.
     */
    private val profile = CamcorderProfile.get(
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
     * Builds one of two UIs. Voice mode shows the overlay, digit text and a Done button. The other
     * mode shows a looping hint video and wires buttons in a fixed cycle: start, then stop, then
     * done, play or retry, with retry leading back to stop.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (this.isVoiceLiveness) {
            val overlay = view.findViewById<FrameLayout>(R.id.overlay_cv_video_record_frag)
            overlay?.visibility = View.VISIBLE
            // The digit text comes from the activity; uploadVoiceLivenessVideo replaces it with
            // the server's text after a rejected attempt.
            if (flow != null) {
                findView<TextView>(R.id.voiceliveness_digits_label).text = kycActivity!!.voiceDataTxt
            }
            val actionTV = findView<TextView>(R.id.action_primary)
            actionTV.visibility = View.VISIBLE
            actionTV.text = requireContext().getString(R.string.label_done)
            // Stopping with saveResult true makes stopRecordingVideo start the voice upload; the
            // views then switch to a progress state until the listener hears the verdict.
            actionTV.setOnClickListener { v: View ->
                if (mOnActionListener != null) {
                    stopRecordingVideo(true, false)
                    v.visibility = View.INVISIBLE
                    findView<TextView>(R.id.voiceliveness_title_label).visibility =
                        View.INVISIBLE
                    findView<TextView>(R.id.voiceliveness_digits_label).visibility =
                        View.INVISIBLE
                    findView<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                }
            }
            // Each pass takes the text inside the leftmost brace pair and replaces that same pair,
            // matched non-greedily by the regex, with its toFlagEmoji result. A string with two
            // placeholders, such as "a {x} b {y}", needs two passes, and the loop ends once no "{"
            // remains.
            var newSentense: String = requireContext().getString(R.string.LivenessVoiceCapturesayDigits)
            while (newSentense.contains("{", true)) {
                val newFlag = newSentense.substringAfter("{")
                    .substringBefore('}')
                newSentense = newSentense.replaceFirst(
                    "\\{(.*?)\\}".toRegex(),
                    newFlag.toFlagEmoji()
                )
            }
            findView<TextView>(R.id.voiceliveness_title_label).setText(
                newSentense
            )
        } else {
            findView<TextView>(R.id.liveness_upload_title)
                .setText(requireContext().getString(R.string.label_loading_liveness_title))

            val videoHint = findView<VideoCustomView>(R.id.videoHintLiveness)
            videoHint.visibility = View.VISIBLE
            setupVideo()

            val livenessStartView =
                findView<TextView>(R.id.action_start_liveness)
            livenessStartView.visibility = View.VISIBLE
            // Recording starts here only if none is running. startRecordingVideo can return
            // without recording while the camera is not ready, which leaves mIsRecordingVideo
            // false.
            livenessStartView.setOnClickListener { v: View ->
                v.visibility = View.INVISIBLE
                findView<TextView>(R.id.action_stop_liveness).setVisibility(
                    View.VISIBLE
                )
                findView<TextView>(R.id.liveness_hint).setText(
                    requireContext().getString(R.string.label_stop)
                )
                if (!mIsRecordingVideo) {
                    startRecordingVideo()
                    showDurationCountDown()
                }
            }

            val livenessTitle = findView<TextView>(R.id.liveness_title)
            livenessTitle.visibility = View.VISIBLE
            livenessTitle.setText(requireContext().getString(R.string.selfieVideoStepsrecorddescription))
            val livenessStatus = findView<TextView>(R.id.liveness_hint)
            livenessStatus.visibility = View.VISIBLE
            livenessStatus.setText(requireContext().getString(R.string.selfieVideoStepsmobileStartbutton))
            val stopLivenessView =
                findView<TextView>(R.id.action_stop_liveness)
            // In this mode stopRecordingVideo(true, false) only loads the file into mainVideoView.
            // The upload starts right after, and clearing the path makes a retry record into a new
            // file.
            stopLivenessView.setOnClickListener { v: View ->
                v.visibility = View.INVISIBLE
                findView<TextView>(R.id.action_done_liveness)
                    .setVisibility(
                        View.VISIBLE
                    )
                findView<TextView>(R.id.action_play_liveness).setVisibility(
                    View.VISIBLE
                )
                findView<TextView>(R.id.action_retry_liveness).setVisibility(
                    View.VISIBLE
                )
                val mRecDrawable =
                    findView<View>(R.id.recording_indicator_img)
                mRecDrawable.visibility = View.INVISIBLE
                mRecDrawable.clearAnimation()
                stopRecordingVideo(true, false)
                if (mNextVideoAbsolutePath != null) {
                    uploadLivenessVideo(mNextVideoAbsolutePath!!)
                }
                mNextVideoAbsolutePath = null
            }
            findView<TextView>(R.id.liveness_hint)
                .setText(requireContext().getString(R.string.label_done))
            val doneLivenessView =
                findView<TextView>(R.id.action_done_liveness)
            // Only switches the views to the uploading state; the upload was already started by
            // the stop button.
            doneLivenessView.setOnClickListener { v: View ->
                v.visibility = View.INVISIBLE
                findView<ProgressBar>(R.id.progressBar).setVisibility(
                    View.VISIBLE
                )
                findView<TextView>(R.id.liveness_hint).visibility =
                    View.INVISIBLE
                findView<TextView>(R.id.liveness_title).setVisibility(
                    View.INVISIBLE
                )
                findView<VideoCustomView>(R.id.videoHintLiveness)
                    .setVisibility(View.INVISIBLE)
                findView<View>(R.id.liveness_upload_title)
                    .setVisibility(View.VISIBLE)
                findView<TextView>(R.id.action_play_liveness).setVisibility(
                    View.INVISIBLE
                )
                findView<TextView>(R.id.action_retry_liveness).setVisibility(
                    View.INVISIBLE
                )
            }

            // Replays the recorded file; the completion listener set in setupMainVideo shows this
            // button again when playback ends.
            val playLiveness = findView<TextView>(R.id.action_play_liveness)
            playLiveness.setOnClickListener { v: View ->
                v.visibility = View.INVISIBLE
                val mainVideoView = findView<VideoView>(R.id.mainVideoView)
                mainVideoView.start()
            }
            // Starts the screen with no file, so the first recording creates one.
            mNextVideoAbsolutePath = null
            val retryLiveness = findView<TextView>(R.id.action_retry_liveness)
            // Returns to the recording state and records again; the stop button already cleared
            // the path, so a new file is created.
            retryLiveness.setOnClickListener {
                findView<VideoView>(R.id.mainVideoView).setVisibility(
                    View.INVISIBLE
                )
                findView<TextView>(R.id.action_retry_liveness).setVisibility(
                    View.INVISIBLE
                )
                findView<TextView>(R.id.action_done_liveness).visibility =
                    View.INVISIBLE
                findView<TextView>(R.id.action_stop_liveness).setVisibility(
                    View.VISIBLE
                )
                findView<TextView>(R.id.action_play_liveness).setVisibility(
                    View.INVISIBLE
                )
                if (!mIsRecordingVideo) {
                    startRecordingVideo()
                    showDurationCountDown()
                }
            }

        }
    }

    /**
     * Loops the bundled ic_liveness clip as a guide. Any earlier controller is cleared before a
     * new one, anchored to the view, is attached, and playback begins only once the player is
     * prepared.
     */
    private fun setupVideo() {
        val videoHint =
            findView<VideoCustomView>(R.id.videoHintLiveness)
        videoHint.setMediaController(null)
        val mediaController = MediaController(context)
        mediaController.setAnchorView(videoHint)
        videoHint.setMediaController(mediaController)
        videoHint.setVideoPath("android.resource://" + requireContext().packageName + "/" + R.raw.ic_liveness)
        videoHint.setOnPreparedListener { mp ->
            mp.isLooping = true
            videoHint.setKeepScreenOn(true)
            videoHint.setZOrderMediaOverlay(true)
            videoHint.start()
        }
    }

    /**
     * Loads the just-recorded file for a single play with no controller attached, so playback
     * starts only from the play button or onResume; the completion listener brings the play button
     * back.
     */
    private fun setupMainVideo() {
        val mainVideoView = findView<VideoView>(R.id.mainVideoView)
        mainVideoView.setVideoPath(mNextVideoAbsolutePath)
        mainVideoView.visibility = View.VISIBLE
        val mediaController = MediaController(context)
        mediaController.setAnchorView(mainVideoView)
        mainVideoView.setMediaController(null)
        mainVideoView.setKeepScreenOn(true)
        mainVideoView.requestFocus()
        mainVideoView.setOnPreparedListener { mp ->
            mp.isLooping = false
        }
        mainVideoView.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            findView<TextView>(
                R.id.action_play_liveness
            ).visibility = View.VISIBLE
        })
    }

    /**
     * The background thread is started before openCamera so session callbacks have a handler.
     * After onPause the camera device is null, so startPreview returns at once and the preview
     * really begins in onOpened.
     */
    override fun onResume() {
        super.onResume()
        if (!this.isVoiceLiveness) {
            val mainVideoView = findView<VideoView>(R.id.mainVideoView)
            mainVideoView.start()
        }
        startPreview()
        startBackgroundThread()
        openCamera()
        // Voice liveness starts recording on resume. startRecordingVideo returns without recording
        // while no camera device or preview size is set; the camera's onOpened then starts it.
        if (this.isVoiceLiveness && !mIsRecordingVideo) {
            startRecordingVideo()
            showDurationCountDown()
        }
    }

    /**
     * Stops any recording with neither saving nor an error report, so nothing is uploaded and the
     * file path is kept. The camera is closed before the background thread is joined.
     */
    override fun onPause() {
        if (!this.isVoiceLiveness) {
            val videoHint =
                findView<VideoView>(R.id.videoHintLiveness)
            videoHint.pause()
        }
        cancelDurationCountDown()
        if (mIsRecordingVideo) {
            stopRecordingVideo(false, false)
        }
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    /**
     * Matched by REQUEST_VIDEO_PERMISSIONS. A grant reopens the camera; a denial is reported as
     * "Permissions denied" through onVoiceLivenessUploadError in both modes, and nothing is done
     * once the activity is gone or destroyed.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_VIDEO_PERMISSIONS) {
            if (activity != null && !requireActivity().isDestroyed) {
                if (hasCameraPermission(activity)) {
                    openCamera()
                } else {
                    mOnActionListener?.onVoiceLivenessUploadError("Permissions denied")
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Sends the file in lifecycleScope on the main dispatcher and casts the reply to
     * UploadResponse. A successful reply carries no verdict: the verdict is read by observing
     * documentRepo.liveVerification with the view's lifecycle, which delivers any current value
     * and each later one. A connection error goes to onError with the response code; any other
     * failure goes to onLivenessUploadError.
     */
    private fun uploadLivenessVideo(pPath: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            val pResponse = RequestManager.getInstance()
                .uploadRequest(
                    VideoUploadRequest(
                        kycActivity!!.accessToken,
                        kycActivity!!.verificationId, pPath
                    )
                ) as UploadResponse
            if (pResponse.isResult) {
                if (kycActivity != null && kycActivity!!.documentRepo != null && kycActivity!!.documentRepo.liveVerification != null)
                    kycActivity!!.documentRepo.liveVerification
                        .observe(viewLifecycleOwner, Observer { newVerification: VerificationResult ->
                            if (newVerification.error == null) {
                                mOnActionListener?.onLivenessUploadSuccess()
                            } else {
                                // errorCode is asserted non-null, so an error result without a
                                // code throws here.
                                mOnActionListener?.onLivenessUploadError(newVerification.errorCode!!)
                            }
                        })
            } else if (pResponse.isInternetConnectionError) kycActivity?.onError(pResponse.responseCode) else kycActivity?.onLivenessUploadError(
                pResponse.errorCode
            )
        }
    }

    /**
     * Same flow as uploadLivenessVideo but with VoiceLivenessUploadRequest and the voice
     * callbacks. On a rejected verdict the server's "text" detail is first stored as the
     * activity's voice text, which onViewCreated shows in the digits label.
     */
    private fun uploadVoiceLivenessVideo(pPath: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            val pResponse = RequestManager.getInstance()
                .uploadRequest(
                    VoiceLivenessUploadRequest(
                        kycActivity!!.accessToken,
                        kycActivity!!.verificationId, pPath
                    )
                ) as UploadResponse
            if (pResponse.isResult) {
                if (kycActivity != null && kycActivity!!.documentRepo != null && kycActivity!!.documentRepo.liveVerification != null)
                    kycActivity!!.documentRepo.liveVerification
                        .observe(viewLifecycleOwner) { pVerificationResult: VerificationResult ->
                            if (pVerificationResult.error == null) {
                                mOnActionListener?.onVoiceLivenessUploadSuccess()
                            } else {
                                if (pVerificationResult.details != null) {
                                    val voiceText = pVerificationResult.details!!
                                        .optString("text")
                                    if (voiceText != null) {
                                        if (kycActivity != null) {
                                            kycActivity!!.setVoiceDataTxt(voiceText)
                                        }
                                    }
                                }
                                mOnActionListener?.onVoiceLivenessUploadError(
                                    pVerificationResult.errorCode!!
                                )
                            }
                        }
            } else if (pResponse.isInternetConnectionError) kycActivity?.onError(pResponse.responseCode) else kycActivity?.onLivenessUploadError(
                pResponse.errorCode
            )
        }
    }

    /**
     * Callbacks the host activity must implement. The liveness pair answers uploadLivenessVideo.
     * The voice pair answers uploadVoiceLivenessVideo and also receives the permission-denied and
     * recording-timeout reports.
     */
    interface OnActionListener {
        fun onLivenessUploadSuccess()
        fun onLivenessUploadError(pErrorCode: String)
        fun onError(pErrorCode: Int)
        fun onVoiceLivenessUploadSuccess()
        fun onVoiceLivenessUploadError(errorCode: String)
    }

    companion object {
        /**
         * Request code that ties onRequestPermissionsResult to the camera request made here.
         */
        private const val REQUEST_VIDEO_PERMISSIONS = 211
        private const val ARG_LIVENESS: String = "ARG_LIVENESS"
        /**
         * Sensor orientations that setUpMediaRecorder matches to choose INVERSE_ORIENTATIONS or
         * DEFAULT_ORIENTATIONS.
         */
        private const val SENSOR_ORIENTATION_INVERSE_DEGREES = 270
        private const val SENSOR_ORIENTATION_DEFAULT_DEGREES = 90

        /**
         * Stores the mode in the fragment arguments, which the framework keeps when it recreates
         * the fragment, so isVoiceLiveness reads the same value afterwards.
         */
        @JvmStatic
        fun newInstance(liveness: Boolean): KYCBaseFragment {
            val videoLivenessFragment = VoiceLivenessFragment()
            val bundle = Bundle()
            bundle.putBoolean(ARG_LIVENESS, liveness)
            videoLivenessFragment.arguments = bundle
            return videoLivenessFragment
        }

        /**
         * Chooses the first landscape size that is at most 1024 pixels wide.
         *
         * @param choices The list of available sizes
         * @return The video size, or the last available size if none fits
         */
        private fun chooseVideoSize(choices: Array<android.util.Size>): android.util.Size {
            for (size in choices) {
                // The array order decides among fitting sizes. For example, 1280x720 is skipped
                // because its width exceeds 1024, while 960x720 is accepted.
                if (size.width > size.height && size.width <= 1024) {
                    return size
                }
            }
            Log.e("VoiceLivenessFragment", "Couldn't find any suitable video size")
            return choices[choices.size - 1]
        }

        /**
         * Given `choices` of `Size`s supported by a camera, chooses the smallest one whose
         * width and height are at least as large as the respective requested values, and whose aspect
         * ratio matches with the specified value.
         *
         * @param choices     The list of sizes that the camera supports for the intended output class
         * @param width       The minimum desired width
         * @param height      The minimum desired height
         * @param aspectRatio The aspect ratio
         * @return The optimal `Size`, or the first choice if none were big enough
         */
        private fun chooseOptimalSize(
            choices: Array<android.util.Size>,
            width: Int,
            height: Int,
            aspectRatio: android.util.Size?
        ): android.util.Size {

            // Collect the supported resolutions that are at least as big as the preview Surface
            val bigEnough: MutableList<android.util.Size> = ArrayList()
            val w = aspectRatio?.width
            val h = aspectRatio?.height
            // With no aspect ratio nothing is collected, so the method falls back to choices[0].
            if (w != null && h != null) {
                for (option in choices) {
                    // The ratio test uses integer arithmetic. With aspectRatio 1280x720 and option
                    // 1920x1080, 1920 * 720 / 1280 = 1080 equals the height, so the option passes
                    // if it also meets the requested width and height.
                    if (option.height == option.width * h / w && option.width >= width && option.height >= height) {
                        bigEnough.add(option)
                    }
                }
            }

            // Pick the smallest of those, assuming we found any
            return if (bigEnough.size > 0) {
                // Of the qualifying sizes, the minimum under AreaComparator is returned.
                Collections.min(bigEnough, AreaComparator())
            } else {
                Log.e("VoiceLivenessFragment", "Couldn't find any suitable preview size")
                choices[0]
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun requestCameraPermission() {
        // The answer arrives in onRequestPermissionsResult, which opens the camera on a grant.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_VIDEO_PERMISSIONS)
    }

    /**
     * The argument is not used; the check runs against requireActivity(). Below API 23 permissions
     * are granted at install time, so it is always true there.
     */
    private fun hasCameraPermission(activity: Activity?): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ActivityCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Opens the camera at once if the texture surface exists; otherwise the listener's
     * onSurfaceTextureAvailable opens it with the surface size.
     */
    private fun openCamera() {
        val textureView = findView<TextureView>(R.id.texture)
        if (textureView.isAvailable) {
            Log.e("HOORAIZZ 0", textureView.width.toString())
            Log.e("HOORAIZZ 1", textureView.height.toString())
            openCamera(textureView.width, textureView.height)
        } else {
            textureView.surfaceTextureListener = mSurfaceTextureListener
        }
    }

    private fun startBackgroundThread() {
        mBackgroundThread = HandlerThread("CameraBackground")
        if (mBackgroundThread != null) {
            mBackgroundThread!!.start()
            mBackgroundHandler = Handler(mBackgroundThread!!.looper)
        }
    }

    /**
     * quitSafely lets messages already due run before the looper stops, and join waits for the
     * thread to end. If the join is interrupted, both fields keep their old values.
     */
    private fun stopBackgroundThread() {
        if (mBackgroundThread != null) {
            mBackgroundThread!!.quitSafely()
        }
        try {
            if (mBackgroundThread != null) {
                mBackgroundThread!!.join()
            }
            mBackgroundThread = null
            mBackgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Checks the activity, asks for camera permission when needed and returns, then holds the lock
     * while choosing the camera and sizes. CameraManager.openCamera is asynchronous and the permit
     * is released right after it is requested; the work continues in mStateCallback.onOpened. A
     * lock timeout throws out of the method without the permit.
     */
    private fun openCamera(width: Int, height: Int) {
        if (activity == null || requireActivity().isDestroyed) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestCameraPermission()
                return
            }
        }
        val activity: Activity = requireActivity()
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            Log.d("VoiceLivenessFragment", "tryAcquire")
            if (!mCameraOpenCloseLock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            var cameraId = ""
            // Takes the first front-facing camera and skips any other.
            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                try {
                    val facing = characteristics
                        .get(CameraCharacteristics.LENS_FACING)
                    if (facing != null && CameraCharacteristics.LENS_FACING_FRONT == facing) cameraId =
                        id else continue
                    break
                } catch (exception: IllegalArgumentException) {

                }
            }
            // With no front-facing camera, the first listed camera is used.
            if (cameraId.isEmpty()) cameraId = manager.cameraIdList[0]
            val characteristics = manager.getCameraCharacteristics(cameraId)
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
            val map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?: throw RuntimeException("Cannot get available preview/video sizes")
            // The video size only sets the aspect ratio of the preview size, which must also cover
            // the requested view size.
            mVideoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder::class.java))
            mPreviewSize = chooseOptimalSize(
                map.getOutputSizes(SurfaceTexture::class.java),
                width, height, mVideoSize
            )
            configureTransform(width, height)
            manager.openCamera(cameraId, mStateCallback, null)
            mCameraOpenCloseLock.release()
        } catch (e: CameraAccessException) {
            mCameraOpenCloseLock.release()
            activity.finish()
        } catch (e: NullPointerException) {
            mCameraOpenCloseLock.release()
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.")
        }
    }

    /**
     * In the non-voice mode a blinking recording indicator is shown. The 14.5-second timer ticks
     * every 100 ms, and finishing only clears the field; the recording itself is stopped at its
     * limit by the recorder's 15000 ms maximum duration.
     */
    private fun showDurationCountDown() {
        if (!this.isVoiceLiveness) {
            val mRecDrawable = findView<View>(R.id.recording_indicator_img)
            mRecDrawable.visibility = View.VISIBLE
            mRecDrawable.blink(300L)
        }
        mDurationCountDownTimer =
            object : CountDownTimer(14500, 100L) {
                override fun onTick(millisUntilFinished: Long) {
                    val seconds = (millisUntilFinished / 1000).toInt() + 1
                    val time = ((if (seconds < 10) "0" else "") + seconds)
                }

                override fun onFinish() {
                    mDurationCountDownTimer = null
                }
            }
        mDurationCountDownTimer!!.start()
    }

    /**
     * Hides the indicator only while a timer is still active; stopRecordingVideo hides it anyway.
     */
    private fun cancelDurationCountDown() {
        if (mDurationCountDownTimer != null) {
            mDurationCountDownTimer?.cancel()
            mDurationCountDownTimer = null
            findView<View>(R.id.recording_indicator_img).visibility =
                View.INVISIBLE
        }
    }

    /**
     * The blocking acquire waits out any openCamera in progress. Teardown goes in order: session,
     * then device, then recorder. The permit is given back in finally.
     */
    private fun closeCamera() {
        try {
            mCameraOpenCloseLock.acquire()
            closePreviewSession()
            if (mCameraDevice != null) {
                mCameraDevice?.close()
                mCameraDevice = null
            }
            if (mMediaRecorder != null) {
                mMediaRecorder?.release()
                mMediaRecorder = null
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.")
        } finally {
            mCameraOpenCloseLock.release()
        }
    }

    /**
     * Returns silently until a device, an available texture and a preview size all exist. The
     * texture buffer is sized from profile, not mPreviewSize, and the session has only the texture
     * surface, so nothing is recorded.
     */
    private fun startPreview() {
        val textureView = findView<TextureView>(R.id.texture)
        if (null == mCameraDevice || !textureView.isAvailable || null == mPreviewSize) {
            return
        }
        try {
            closePreviewSession()
            val texture = textureView.surfaceTexture
            texture?.setDefaultBufferSize(
                profile.videoFrameWidth,
                profile.videoFrameHeight
            )
            mPreviewBuilder = mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            val previewSurface = Surface(texture)
            mPreviewBuilder?.addTarget(previewSurface)
            mCameraDevice?.createCaptureSession(
                listOf(previewSurface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // A session that finishes configuring after the fragment has stopped is
                        // neither stored nor started.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                            mPreviewSession = session
                            updatePreview()
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        val activity = activity
                    }

                    override fun onClosed(session: CameraCaptureSession) {
                        super.onClosed(session)
                        Log.e("CAMERA INFO 1", "CAMERA WAS CLOSED")
                    }
                }, mBackgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Sets auto control mode on the current builder and starts it as a repeating request on the
     * background handler. It does nothing without a device, and sends no request without a
     * builder, session or handler.
     */
    fun updatePreview() {
        if (null == mCameraDevice) {
            return
        }
        try {
            if (mPreviewBuilder != null) {
                setUpCaptureRequestBuilder(mPreviewBuilder!!)
            }
            val thread = HandlerThread("CameraPreview")
            thread.start()
            if (mBackgroundHandler != null) {
                mPreviewBuilder?.build()?.let { request ->
                    mPreviewSession?.setRepeatingRequest(
                        request, null, mBackgroundHandler
                    )
                }
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun setUpCaptureRequestBuilder(builder: CaptureRequest.Builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
    }

    /**
     * Only the landscape rotations are transformed; for 0 and 180 an identity matrix is set. The
     * buffer rect swaps the preview width and height. For rotation 90 the rotate angle is 90 * (1
     * - 2) = -90, and for 270 it is 90. Taking the larger scale makes the preview fill the view: a
     * 1920x1080 view over a 1280x720 preview gives max(1080/720, 1920/1280) = 1.5.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val activity = activity
        if (null == mPreviewSize || null == activity) {
            return
        }
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, mPreviewSize!!.height.toFloat(), mPreviewSize!!.width.toFloat())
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
        val textureView = findView<TextureView>(R.id.texture)
        textureView.setTransform(matrix)
    }

    /**
     * MediaRecorder requires sources before the output format, encoders and sizes after it, and
     * prepare last. Audio is captured only in voice mode. Reaching the 15000 ms limit calls
     * stopRecordingVideo(false, true), which reports "VoiceLivenessTimeout" through
     * onVoiceLivenessUploadError in either mode.
     */
    @Throws(IOException::class)
    private fun setUpMediaRecorder() {
        if (mMediaRecorder == null) mMediaRecorder = MediaRecorder()
        mMediaRecorder?.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        if (this.isVoiceLiveness) mMediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        mMediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        if (this.isVoiceLiveness) {
            mMediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mMediaRecorder?.setAudioEncodingBitRate(profile.audioBitRate)
            mMediaRecorder?.setAudioSamplingRate(profile.audioSampleRate)
        }
        if (mNextVideoAbsolutePath.isNullOrEmpty()) {
            mNextVideoAbsolutePath = getVideoFilePath(requireActivity())
        }
        mMediaRecorder?.setMaxDuration(15000)

        mMediaRecorder?.setOutputFile(mNextVideoAbsolutePath)

        mMediaRecorder?.setOnInfoListener { mr, what, extra ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopRecordingVideo(false, true)
            }
        }

        mMediaRecorder?.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight)
        mMediaRecorder?.setVideoFrameRate(profile.videoFrameRate)
        mMediaRecorder?.setVideoEncodingBitRate(profile.videoBitRate)
        mMediaRecorder?.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        val activity = requireActivity()
        val rotation = activity.windowManager.defaultDisplay.rotation
        // The hint comes from the table for a 90 or 270 degree sensor, indexed by the current
        // display rotation.
        when (mSensorOrientation) {
            SENSOR_ORIENTATION_DEFAULT_DEGREES -> mMediaRecorder?.setOrientationHint(
                DEFAULT_ORIENTATIONS[rotation]
            )
            SENSOR_ORIENTATION_INVERSE_DEGREES -> mMediaRecorder?.setOrientationHint(
                INVERSE_ORIENTATIONS[rotation]
            )
        }
        try {
            // A prepare failure is passed on as an IOException, so recording setup stops before
            // the unprepared recorder's surface is read.
            mMediaRecorder?.prepare()
            Log.i("Mediarecorder INFO", "Mediarecorder LAUNCHED")
        } catch (e: Exception) {
            Log.i("Mediarecorder INFO", "Mediarecorder NOT LAUNCHED")
            throw IOException(e)
        }
    }

    /**
     * The context argument is not used. The name is the current time in milliseconds with an .mp4
     * extension, placed under the cache directory when one exists.
     */
    private fun getVideoFilePath(context: Context): String {
        val path =
            (if (requireContext().cacheDir == null) "" else requireContext().cacheDir.absolutePath + "/")
        return path + System.currentTimeMillis() + ".mp4"
    }

    /**
     * Returns silently under the same preconditions as startPreview. It replaces the current
     * session with one that feeds both the texture and the recorder from a single record request.
     * The recorder starts on the UI thread once the session is configured, and only while the
     * fragment is at least STARTED. Setup failures are printed and leave no session running.
     */
    private fun startRecordingVideo() {
        val textureView = findView<TextureView>(R.id.texture)

        if (null == mCameraDevice || !textureView.isAvailable || null == mPreviewSize) {
            return
        }
        try {
            closePreviewSession()
            setUpMediaRecorder()
            val texture = textureView.surfaceTexture
            texture?.setDefaultBufferSize(
                profile.videoFrameWidth,
                profile.videoFrameHeight
            )

            mPreviewBuilder = mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            val surfaces =
                ArrayList<Surface>()

            // Set up Surface for the camera preview
            val previewSurface = Surface(texture)
            surfaces.add(previewSurface)
            mPreviewBuilder?.addTarget(previewSurface)

            // Set up Surface for the MediaRecorder
            val recorderSurface =
                mMediaRecorder?.surface
            // The recorder surface exists only after prepare, which setUpMediaRecorder has just
            // called.
            if (recorderSurface != null) {
                surfaces.add(recorderSurface)
            }
            if (recorderSurface != null) {
                mPreviewBuilder?.addTarget(recorderSurface)
            }
            mCameraDevice?.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        mPreviewSession = cameraCaptureSession
                        updatePreview()
                        val activity = activity
                        if (null != activity) {
                            activity.runOnUiThread {
                                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                                    mMediaRecorder?.start()
                                    mIsRecordingVideo = true
                                }
                            }
                        }
                    }

                    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                        val activity = activity
                        if (null != activity) {
                            activity.runOnUiThread {
                            }
                        }
                    }

                    override fun onClosed(session: CameraCaptureSession) {
                        super.onClosed(session)
                        Log.e("CAMERA INFO 2", "CAMERA WAS CLOSED")
                    }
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
     * Stops the repeating request and aborts captures in flight, ignoring errors from a session
     * that is already closed. The field is cleared either way; creating the next session is what
     * closes this one.
     */
    private fun closePreviewSession() {
        if (mPreviewSession != null) {
            try {
                mPreviewSession?.stopRepeating()
                mPreviewSession?.abortCaptures()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            mPreviewSession = null
        }
    }

    /**
     * The indicator, timer and flag are reset before the recorder stops, and a RuntimeException
     * from stop or reset is printed rather than passed on. With saveResult set, voice mode uploads
     * and clears the path, while the other mode only loads the file for playback. The timeout
     * report is sent only when saveResult is false.
     */
    private fun stopRecordingVideo(saveResult: Boolean, error: Boolean) {
        cancelDurationCountDown()
        findView<View>(R.id.recording_indicator_img).visibility = View.INVISIBLE
        mIsRecordingVideo = false
        // Stop recording
        try {
            mMediaRecorder?.stop()
            mMediaRecorder?.reset()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        if (saveResult && mOnActionListener != null) {
            if (mNextVideoAbsolutePath != null) {
                if (this.isVoiceLiveness) {
                    uploadVoiceLivenessVideo(mNextVideoAbsolutePath!!)
                    mNextVideoAbsolutePath = null
                } else {
                    setupMainVideo()
                }
            }
        } else if (error) {
            mOnActionListener?.onVoiceLivenessUploadError("VoiceLivenessTimeout")
        }

    }

}
