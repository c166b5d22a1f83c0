/*
 * Runs a voice liveness capture as a state machine kept in the LiveData vm, which onViewCreated
 * observes and which lifecycle callbacks and camera events move forward. PreparationState inflates
 * the prerecording layout, fills in the digits and title, and opens a camera. Once the camera is
 * open and the preview surface exists, RecordingState sets up a MediaRecorder and a capture
 * session. The done button stops the recording and moves to UploadingState, which sends the file
 * and waits for the live verification result. onStart restarts from PreparationState, onPause sets
 * PausedState, and onStop closes the camera held in cameraDevice.
 */
package com.lannenex.mati_kyc_sdk.kyc.media

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.RequiresPermission
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.observe
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.kyc.media.view.PreviewView
import com.lannenex.mati_kyc_sdk.server.RequestManager
import com.lannenex.mati_kyc_sdk.server.request.VoiceLivenessUploadRequest
import com.lannenex.mati_kyc_sdk.utils.findView
import com.lannenex.mati_kyc_sdk.utils.toFlagEmoji
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NEW_VoiceLivenessFragment : KYCBaseFragment(R.layout.fragment_newcamera){

    override val verificationState = VerificationProgressBar.VerificationState.BIOMETRIC
    override val isShowVerificationProgress = false

    /**
     * Created on first use, which is the inflate in PreparationState, so context is attached by
     * then.
     */
    private val inflater by lazy { LayoutInflater.from(context) }

    /**
     * The nullable cast gives null when kycActivity is null, but throws ClassCastException if the
     * activity does not implement MediaProcessingCallback.
     */
    internal val mOnActionListener: MediaProcessingCallback?
        get() = kycActivity as MediaProcessingCallback?

    val vm by lazy { MutableLiveData<State>() }


    /**
     * openCamera needs the CAMERA permission, so callers must hold it before this view is created.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tied to the view lifecycle, so state changes are not delivered after the view is
        // destroyed; PausedState has no branch here and only reaches other observers of vm.
        vm.observe(viewLifecycleOwner) {
            when (it) {
                is PreparationState -> {
                    // The root's children are replaced on every preparation, so the views looked
                    // up below come from the newly inflated layout.
                    findView<ViewGroup>(R.id.root).apply {
                        removeAllViews()
                        addView(inflater.inflate(R.layout.fragment_voiceliveness_prerecording, this, false))
                    }
                    val textureView = findView<PreviewView>(R.id.textureView)

                    val profile = getSupportedProfile()

                    // The digits come from the activity; a failed verification stores new text
                    // there before the next preparation shows it.
                    findView<TextView>(R.id.voiceliveness_digits_label).text = kycActivity!!.getVoiceDataTxt()

                    var newSentense = requireContext().getString(R.string.LivenessVoiceCapturesayDigits)

                    // Replace each {code} placeholder with the matching flag emoji
                    while (newSentense.contains("{", true)) {
                        // For "Say {ab} now", substringAfter gives "ab} now" and substringBefore
                        // gives "ab", and replaceFirst swaps "{ab}" for the emoji; the loop ends
                        // when no '{' is left.
                        val newFlag = newSentense.substringAfter("{").substringBefore('}')
                        newSentense = newSentense.replaceFirst("\\{(.*?)\\}".toRegex(), newFlag.toFlagEmoji() )
                    }
                    findView<TextView>(R.id.voiceliveness_title_label).text = newSentense



                    val cameraManager = requireActivity()
                        .getSystemService(Context.CAMERA_SERVICE) as CameraManager
                    // The camera of an earlier attempt is closed before the camera is opened again.
                    cameraDevice?.close()
                    cameraDevice = null
                    // Takes the first front-facing camera, or the first listed one if none faces
                    // front.
                    val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                        cameraManager.getCameraCharacteristics(id)
                            .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                    } ?: cameraManager.cameraIdList[0]
                    // Camera state changes arrive through this callback and are observed with the
                    // fragment as owner.
                    val cameraCallback = CameraCallback()
                    cameraCallback.observeState(this) { state ->
                        when (state) {
                            is CameraCallback.OpenedState -> {
                                cameraDevice = state.camera
                                textureView.observeSurfaceOnce(this) { surface ->
                                    if (surface != null) {
                                        // Recording starts only when both the camera is open and
                                        // the preview surface exists; a null surface leaves the
                                        // state in preparation.
                                        vm.value = RecordingState(state.camera, profile)
                                    }
                                }
                            }

                            is CameraCallback.DisconnectedState -> {
                                // A disconnected camera is closed without an error report, while a
                                // hardware error is also reported with its code.
                                state.camera.close()
                            }

                            is CameraCallback.ErrorState -> {
                                state.camera.close()
                                mOnActionListener?.onError("Hardware error", "Error code ${state.error}")
                            }

                            else -> {}
                        }
                    }
                    cameraManager.openCamera(cameraId, cameraCallback, null)
                }

                is RecordingState -> {
                    val textureView = findView<PreviewView>(R.id.textureView)
                    val recorder = MediaRecorder()
                    val filePath = getVideoFilePath(requireContext())

                    // The preview is sized to the profile's frame size, so it shows the same
                    // dimensions that are recorded.
                    textureView.setCameraDimensions(it.profile.videoFrameWidth, it.profile.videoFrameHeight)
                    try {
                        recorder.setupFor(true, filePath, it.profile)
                        // The recorder's release is handed to observeOnce on vm, so it does not
                        // stay held once the state moves on.
                        observeOnce(vm, this) {
                            recorder.release()
                        }
                    } catch (e: IOException) {
                        mOnActionListener?.onError("Media recorder error", e.toString())
                        recorder.release()
                        // Returning here skips the capture session and the done button, so a
                        // failed setup leaves nothing recording.
                        return@observe
                    }

                    lifecycleScope.launch {
                        // The session is started with a new Surface built from the preview
                        // texture; a null result gives no session, so nothing needs closing.
                        captureVideoAsync(
                            it.cameraDevice, this@NEW_VoiceLivenessFragment,
                            Surface(textureView.surfaceTexture), recorder
                        ).await()?.let { session ->
                            observeOnce(vm, this@NEW_VoiceLivenessFragment) {
                                session.close()
                            }
                        }
                    }

                    findView<View>(R.id.doneBtn).apply {
                        setOnClickListener {
                            // stop() finalizes the file at filePath before it is handed to the
                            // upload, and reset() returns the recorder to idle. stop() throws when
                            // nothing was recorded; that take is dropped and the camera prepared
                            // again.
                            try {
                                recorder.stop()
                            } catch (e: RuntimeException) {
                                vm.value = PreparationState()
                                return@setOnClickListener
                            }
                            recorder.reset()
                            // Hiding the button and showing the progress view keeps the button
                            // from being pressed again during the upload.
                            visibility = View.INVISIBLE
                            findView<View>(R.id.uploadingProgress).visibility = View.VISIBLE

                            vm.value = UploadingState(filePath)
                        }
                    }
                }

                is UploadingState -> {
                    lifecycleScope.launch(Dispatchers.Main) {
                        // The request carries the access token and verification id from the
                        // activity along with the finished file.
                        val pRequest = VoiceLivenessUploadRequest(kycActivity!!.getAccessToken(), kycActivity!!.getVerificationId(), it.filePath)
                        val pResponse = RequestManager.getInstance().uploadRequest(pRequest)
                        if (pResponse.isResult) {
                            kycActivity?.let {
                                it.documentRepo?.let {
                                    // Runs only when the upload succeeds; the outcome then comes
                                    // from the live verification LiveData, not from this response.
                                    it.liveVerification?.observe(viewLifecycleOwner) {
                                        if (it.error == null) {
                                            mOnActionListener?.onProcessed()
                                        } else {
                                            it.details?.let {
                                                it.optString("text")?.let {
                                                    // The "text" detail replaces the digits so that the
                                                    // next attempt reads the new ones.
                                                    kycActivity?.setVoiceDataTxt(it)
                                                }
                                            }

                                            mOnActionListener?.onProcessedError(it.errorCode!!)
                                        }
                                    }
                                }
                            }

                        } else {
                            // Connection failures are reported with the response code, and other
                            // failures with the error code.
                            if (pResponse.isInternetConnectionError) {
                                kycActivity?.onError(pResponse.responseCode)
                            } else {
                                kycActivity?.onLivenessUploadError(pResponse.errorCode)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun backPressAllowed(): Boolean = true

    /**
     * Every start, including a return from the background, prepares again: it reinflates the
     * layout and opens the camera.
     */
    override fun onStart() {
        super.onStart()
        vm.value = PreparationState()
    }

    /**
     * Set when the camera opens and cleared in onStop and before each reopen, so at most one
     * device is kept here.
     */
    private var cameraDevice: CameraDevice? = null

    override fun onStop() {
        // onStart opens the camera again.
        cameraDevice?.close()
        cameraDevice = null
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // onPause runs before onStop, so the state changes before the camera is closed.
        vm.value = PausedState()
    }

    /**
     * Each state's fields carry what its branch in onViewCreated needs: the camera and profile to
     * record, or the file path to upload.
     */
    sealed class State
    class PreparationState : State()
    class RecordingState(val cameraDevice: CameraDevice, val profile: CamcorderProfile) : State()
    class UploadingState(val filePath: String) : State()
    class PausedState : State()

    companion object {
        @JvmStatic
        fun newInstance() = NEW_VoiceLivenessFragment()
    }
}
