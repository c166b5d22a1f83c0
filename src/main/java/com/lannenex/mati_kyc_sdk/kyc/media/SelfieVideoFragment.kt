/*
 * Runs a selfie video capture as a state machine held in the LiveData vm, with one observer
 * reacting to each state. PreparationState opens a camera and waits for the preview surface,
 * PrerecordingState starts a preview session and a looping hint video, and RecordingState records
 * into a file through MediaRecorder. PreviewState plays the take back and offers upload or retry,
 * and UploadingState sends the file and reports the verification result to the host activity.
 * Sessions, the recorder and the camera callback's observers are closed or released through hooks
 * registered with vm.observeOnce. onStart always restarts the flow at PreparationState, and onStop
 * closes the camera the fragment holds.
 */
package com.lannenex.mati_kyc_sdk.kyc.media

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import androidx.annotation.RequiresPermission
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.kyc.media.view.PreviewView
import com.lannenex.mati_kyc_sdk.server.RequestManager
import com.lannenex.mati_kyc_sdk.server.request.VideoUploadRequest
import com.lannenex.mati_kyc_sdk.utils.findView
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar
import com.lannenex.mati_kyc_sdk.widgets.VideoCustomView

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelfieVideoFragment : KYCBaseFragment(R.layout.fragment_newcamera) {
    override val verificationState: VerificationProgressBar.VerificationState
        get() = VerificationProgressBar.VerificationState.BIOMETRIC

    /**
     * The shared verification progress bar is hidden while this screen shows.
     */
    override val isShowVerificationProgress: Boolean
        get() = false

    /**
     * Back press is allowed in every state.
     */
    override fun backPressAllowed(): Boolean {
        return true
    }


    /**
     * Lazy, so context is read at first inflation inside the observer, when the fragment is
     * already attached.
     */
    private val inflater by lazy { LayoutInflater.from(context) }

    /**
     * Each state carries only what its handler needs: the opened camera and profile until
     * recording, then the recorded file path.
     */
    abstract class State
    class PreparationState : State()
    class PrerecordingState(
        val cameraDevice: CameraDevice,
        val profile: CamcorderProfile
    ) : State()

    class RecordingState(val cameraDevice: CameraDevice, val profile: CamcorderProfile) : State()
    class PreviewState(val filePath: String) : State()
    class UploadingState(val filePath: String) : State()

    /**
     * Setting vm.value triggers the single observer in onViewCreated, so every transition is a
     * plain assignment on the main thread.
     */
    val vm: MutableLiveData<State> by lazy { MutableLiveData<State>() }


    @RequiresPermission(Manifest.permission.CAMERA)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Bound to viewLifecycleOwner, so states are handled only while the view exists.
        vm.observe(viewLifecycleOwner, Observer { state ->
            if (state is PreparationState) {
                // Clears root and inflates the prerecording layout, so the later findView calls
                // resolve views of that layout.
                val root = findView<ViewGroup>(R.id.root)
                root.removeAllViews()
                root.addView(inflater.inflate(R.layout.fragment_newcamera_prerecording, root, false))
                val previewView = findView<PreviewView>(R.id.textureView)
                val profile = getSupportedProfile()
                val manager =
                    requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
                // The camera of an earlier take is closed before the camera is opened again.
                cameraDevice?.close()
                cameraDevice = null
                // Takes the first front-facing camera, or the first listed one if none faces front.
                val cameraId = manager.cameraIdList.firstOrNull { id ->
                    manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                } ?: manager.cameraIdList[0]
                // CameraCallback exposes the camera device events as observable states, handled
                // just below.
                val callback = CameraCallback()
                // Once vm moves on, the callback's observers are removed, so a late camera event
                // cannot act on a later state.
                vm.observeOnce(this) {
                    callback.removeObservers(this)
                }
                callback.observeState(this) { cameraState ->
                    if (cameraState is CameraCallback.OpenedState) {
                        cameraDevice = cameraState.camera
                        // The move to PrerecordingState waits for a non-null surface texture,
                        // because the preview session is built on
                        // Surface(previewView.surfaceTexture).
                        previewView.observeSurfaceOnce(this) { texture ->
                            if (texture != null) {
                                vm.value = PrerecordingState(cameraState.camera, profile)
                            }
                        }
                    } else if (cameraState is CameraCallback.ErrorState) {
                        // On a camera error the device is closed and the error code goes to the
                        // listener, with no state change.
                        cameraState.camera.close()
                        mOnActionListener?.onError("Hardware error", "Error code ${cameraState.error}")
                    }
                }
                // With a null handler, camera callbacks arrive on the calling thread's looper,
                // here the main thread that sets vm.value.
                manager.openCamera(cameraId, callback, null)
            } else if (state is PrerecordingState) {
                val previewView = findView<PreviewView>(R.id.textureView)
                if (!previewView.isAvailable) {
                    mOnActionListener?.onError("Hardware error", "Texture is unavailable")
                }
                findView<TextView>(R.id.liveness_hint).setText(R.string.label_start)
                findView<ImageView>(R.id.action_primary)
                    .apply {
                        setImageResource(R.drawable.ic_start_liveness)
                        setOnClickListener {
                            // Recording reuses the same opened camera and profile, so no second
                            // open is needed.
                            vm.value = RecordingState(state.cameraDevice, state.profile)
                        }
                    }

                // The preview is given the frame size of the same profile that recording uses.
                previewView.setCameraDimensions(
                    state.profile.videoFrameWidth,
                    state.profile.videoFrameHeight
                )
                lifecycleScope.launch {
                    val session = createPreviewSessionAsync(
                        state.cameraDevice,
                        this@SelfieVideoFragment,
                        Surface(previewView.surfaceTexture)
                    ).await()
                    // The preview session is closed through a hook registered on vm, if the
                    // session was created.
                    session?.let { vm.observeOnce(this@SelfieVideoFragment) { session.close() } }
                }
                val videoView = findView<VideoCustomView>(R.id.videoHintLiveness)
                videoView.setMediaController(null)
                // The hint video is a bundled raw resource, addressed by an android.resource URI
                // built from the package name and resource id.
                videoView.setVideoPath("android.resource://${requireContext().packageName}/${R.raw.ic_liveness}")
                videoView.setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = true
                    videoView.start()
                }

                // Clears the prepared listener through a hook on vm, so the hint video does not
                // start after the state has moved on.
                vm.observeOnce(this) { videoView.setOnPreparedListener(null) }
            } else if (state is RecordingState) {
                val previewView = findView<TextureView>(R.id.textureView)
                // A new recorder is made for each take; its release is tied to the next state
                // change below.
                val mediaRecorder = MediaRecorder()

                // The path is fixed before recording and captured by both the stop button and the
                // info listener, so PreviewState plays the same file.
                val filePath = getVideoFilePath(requireContext())
                findView<TextView>(R.id.liveness_hint).setText(R.string.label_stop)
                findView<ImageView>(R.id.action_primary)
                    .apply {
                        setImageResource(R.drawable.ic_stop_liveness)
                        setOnClickListener {
                            // stop() finalizes the file before PreviewState reads filePath. The
                            // recorder itself is released later by the observeOnce hook below.
                            // stop() throws when no frame was written yet; that empty take is
                            // dropped and the camera prepared again.
                            try {
                                mediaRecorder.stop()
                            } catch (ex: RuntimeException) {
                                vm.value = PreparationState()
                                return@setOnClickListener
                            }
                            mediaRecorder.reset()
                            vm.value = PreviewState(filePath)
                        }
                    }

                findView<View>(R.id.recording_indicator_img).apply {
                    visibility = View.VISIBLE
                }.also { blink(it, 500L) }.also {
                    try {
                        // If setup throws IOException, the error is reported, the recorder
                        // released, and return@Observer skips starting the capture session.
                        mediaRecorder.setupFor(false, filePath, state.profile)
                        // On reaching the recorder's maximum duration, the take moves to
                        // PreviewState with the same path.
                        mediaRecorder.setOnInfoListener { mr, what, extra ->
                            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                                vm.value = PreviewState(filePath)
                            }
                        }

                        // The recorder is released through a hook on vm, after the stop button or
                        // max duration has moved the state on.
                        vm.observeOnce(this) {
                            mediaRecorder.release()
                        }
                    } catch (ex: IOException) {
                        mOnActionListener?.onError(
                            "Media recorder error",
                            ex.toString()
                        )
                        mediaRecorder.release()
                        return@Observer
                    }
                }

                // One capture session feeds both the preview surface and the recorder, and it is
                // closed through a hook on vm.
                lifecycleScope.launch {
                    val session = captureVideoAsync(
                        state.cameraDevice,
                        this@SelfieVideoFragment,
                        Surface(previewView.surfaceTexture),
                        mediaRecorder
                    ).await()
                    session?.let { vm.observeOnce(this@SelfieVideoFragment) { session.close() } }
                }

            } else if (state is PreviewState) {
                // Replaces the camera layout with the playback layout, so the camera views are
                // gone from here on.
                val root = findView<ViewGroup>(R.id.root)
                root.removeAllViews()
                root.addView(inflater.inflate(R.layout.fragment_newcamera_preview, root, false))
                val uploadFAB = findView<View>(R.id.uploadFAB)
                val uploadFABHint = findView<TextView>(R.id.liveness_hint)
                val retryFAB = findView<View>(R.id.retryFAB)
                val playBtn = findView<View>(R.id.action_play_liveness)
                uploadFABHint.setText(R.string.label_done)
                val videoView = findView<VideoView>(R.id.videoView)
                videoView.setVideoPath(state.filePath)
                videoView.setMediaController(null)
                videoView.setKeepScreenOn(true)
                videoView.requestFocus()
                // When playback ends the play button appears, and clicking it hides itself and
                // replays the take.
                videoView.setOnCompletionListener {
                    playBtn.visibility = View.VISIBLE
                }

                videoView.start()
                // Upload hides the choice controls, shows the uploading title and progress, then
                // moves to UploadingState with the same file.
                uploadFAB.setOnClickListener {
                    videoView.stopPlayback()
                    uploadFAB.visibility = View.INVISIBLE
                    retryFAB.visibility = View.INVISIBLE
                    uploadFABHint.visibility = View.INVISIBLE
                    findView<View>(R.id.liveness_upload_title).visibility =
                        View.VISIBLE
                    findView<View>(R.id.uploadingProgress).visibility =
                        View.VISIBLE
                    playBtn.visibility = View.INVISIBLE

                    vm.value = UploadingState(state.filePath)
                }
                // Retry goes back to PreparationState, which opens the camera again and records a
                // new take.
                retryFAB.setOnClickListener {
                    vm.value = PreparationState()
                }
                playBtn.setOnClickListener {
                    it.visibility = View.INVISIBLE
                    videoView.start()
                }
            } else if (state is UploadingState) {
                // Runs on Main, so the activity calls and observers below touch views and LiveData
                // on the main thread.
                lifecycleScope.launch(Dispatchers.Main) {
                    val response = RequestManager.getInstance().uploadRequest(
                        VideoUploadRequest(
                            kycActivity!!.accessToken,
                            kycActivity!!.verificationId,
                            state.filePath
                        )
                    )
                    // After a successful upload the result arrives through liveVerification: no
                    // error means processed; otherwise any text in details goes to the activity
                    // before onProcessedError gets the error code.
                    if (response.isResult) {
                        kycActivity?.documentRepo?.liveVerification?.observe(
                            viewLifecycleOwner,
                            Observer {
                                if (it.error == null) {
                                    mOnActionListener?.onProcessed()
                                } else {
                                    it.details?.optString("text")?.let {
                                        kycActivity?.setVoiceDataTxt(it)
                                    }
                                    mOnActionListener?.onProcessedError(it.errorCode!!)
                                }
                            })
                    } else {
                        // Connection failures go to the activity's generic error path, other
                        // failures to its liveness upload error path.
                        if (response.isInternetConnectionError) {
                            kycActivity?.onError(response.responseCode)
                        } else {
                            kycActivity?.onLivenessUploadError(response.errorCode)
                        }
                    }
                }
            }
        })
    }

    /**
     * Null when kycActivity is null; the nullable cast still throws if the activity does not
     * implement MediaProcessingCallback.
     */
    private val mOnActionListener: MediaProcessingCallback?
        get() = kycActivity as MediaProcessingCallback?

    override fun onDestroyView() {
        // Removes the observers registered with the fragment itself as owner, such as the
        // observeOnce hooks, before the view goes away.
        vm.removeObservers(this)
        super.onDestroyView()
    }

    private var cameraDevice: CameraDevice? = null

    override fun onStop() {
        // onStart opens the camera again.
        cameraDevice?.close()
        cameraDevice = null
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // Each start, including a return from the background, restarts capture from the camera
        // opening step.
        vm.value = PreparationState()
    }

    companion object {
        /**
         * Static factory, callable from Java as SelfieVideoFragment.newInstance().
         */
        @JvmStatic
        fun newInstance(): SelfieVideoFragment {
            return SelfieVideoFragment()
        }
    }
}
