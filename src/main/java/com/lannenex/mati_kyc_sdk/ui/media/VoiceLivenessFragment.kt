/*
 * Runs a voice liveness capture. A LiveData of states drives the whole flow, and a single observer
 * in onViewCreated rebuilds the screen for each state. Resuming posts PreparationState, which
 * opens a camera. Once both the camera and the preview surface are ready, it posts RecordingState,
 * which records to a file. The done button posts UploadingState, which sends the file and waits
 * for the processed document. Recorder, capture session and camera are released by observers that
 * fire on a later state, so each new state both changes the screen and cleans up after the
 * previous one.
 */
package com.lannenex.mati_kyc_sdk.ui.media

import android.Manifest
import android.content.Context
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
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.server.request.MediaType
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.ui.media.view.PreviewView
import com.lannenex.mati_kyc_sdk.ui.utils.findView
import com.lannenex.mati_kyc_sdk.ui.utils.toFlagEmoji
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

class VoiceLivenessFragment: KYCBaseFragment(R.layout.fragment_newcamera) {

    private val inflater by lazy { LayoutInflater.from(context) }
    /**
     * Evaluated on every access rather than stored, so it follows the current kycActivity and is
     * null whenever kycActivity is null.
     */
    private val mOnActionListener: MediaProcessingCallback? get() {
        return kycActivity as MediaProcessingCallback?
    }

    /**
     * The fragment is always in one of these states, held in vm; the outer observer has branches
     * for every subclass except PausedState, which only the one-shot and camera-closing observers
     * react to.
     */
    abstract class State
    class PreparationState: State()
    class RecordingState(val cameraDevice: CameraDevice, val profile: CamcorderProfile): State()
    class UploadingState(val filePath: String): State()
    class PausedState: State()

    /**
     * Every assignment to value notifies the main observer and any pending one-shot observers, so
     * setting a state also triggers cleanup of the previous one.
     */
    val vm: MutableLiveData<State> by lazy {
        MutableLiveData<State>()
    }

    override fun backPressAllowed() = true

    @RequiresPermission(Manifest.permission.CAMERA)
    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {

        vm.observe(viewLifecycleOwner) { state ->

            if (state is PreparationState) {

                // Swaps the root's content for the prerecording layout, so the findView lookups
                // below resolve inside the newly inflated views.
                findView<ViewGroup>(R.id.root).let { root ->

                    root.removeAllViews()
                    root.addView(inflater.inflate(R.layout.fragment_voiceliveness_prerecording, root, false))
                }

                val previewView = findView<PreviewView>(R.id.textureView)
                val profile = getSupportedProfile()

                findView<TextView>(R.id.voiceliveness_digits_label).let { tv ->

                    tv.text = kycActivity!!.getVoiceDataTxt()
                }

                findView<TextView>(R.id.voiceliveness_title_label).let { tv ->

                    val sentense = getString(R.string.LivenessVoiceCapturesayDigits)
                    var newSentense = sentense

                    // Each pass replaces the first {...} group with toFlagEmoji of its contents,
                    // so a string like "Say {ab} now" becomes "Say " + "ab".toFlagEmoji() + "
                    // now".
                    while (newSentense.contains("{", true)) {

                        val flag = newSentense.substringAfter("{").substringBefore("}")
                        newSentense = newSentense.replaceFirst(Regex("\\{(.*?)\\}"), flag.toFlagEmoji())
                    }

                    tv.text = newSentense
                }

                val cameraManager = requireActivity().getSystemService(
                    Context.CAMERA_SERVICE
                ) as CameraManager

                // Takes the second entry of cameraIdList, so this needs a device that lists at
                // least two cameras.
                val cameraId = cameraManager.cameraIdList[1]
                val callback = CameraCallback()

                // Once the camera is open and the preview surface is ready, switch to recording
                callback.observeState(this) {
                        state ->

                    if (state is CameraCallback.OpenedState) {

                        // Waits for a single surface callback; a null surface leaves the state
                        // unchanged, so recording never starts.
                        previewView.observeSurfaceOnce(this) {

                            it?.run {

                                // Posting RecordingState re-enters the main observer on the
                                // recording branch. The nested observer added next closes this
                                // camera when the fragment is paused.
                                vm.value = RecordingState(state.camera, profile)
                                vm.observe(viewLifecycleOwner) { newState ->

                                    if (newState is PausedState) {

                                        state.camera.close()
                                    }

                                }
                            }
                        }
                    }
                    else if (state is CameraCallback.ErrorState) {

                        // Camera failures are passed to the listener with the error code from the
                        // callback; no state change follows.
                        mOnActionListener?.onError("Hardware error", error = "Error code ${state.error}")
                    }

                }

                // Passing a null handler makes Camera2 deliver the callbacks on the calling
                // thread's looper.
                cameraManager.openCamera(cameraId, callback, null)

            }
            else if (state is RecordingState) {

                findView<PreviewView>(R.id.textureView).let { previewView ->

                    val mediaRecorder = MediaRecorder()
                    val context = requireContext()
                    val file = getVideoFilePath(context)

                    // Set up recorder
                    previewView.setCameraDimensions(
                        state.profile.videoFrameWidth,
                        state.profile.videoFrameHeight
                    )

                    // If setupFor throws IOException, the error is reported, but the capture
                    // session below is still launched.
                    try {

                        setupFor(
                            mediaRecorder,
                            start = true,
                            filePath = file,
                            profile = state.profile
                        )

                        // Release the recorder on the next state change
                        observeOnce(vm, this) {

                            // Runs on the next state change, either UploadingState after the done
                            // button or PausedState, so the recorder is freed on both paths.
                            mediaRecorder.release()
                        }
                    }
                    catch (e: IOException) {

                        mOnActionListener?.onError(title = "Media recorder error", error = e.toString())
                    }

                    // The session is awaited in a coroutine so the UI thread is not blocked. A
                    // null session means the capture could not start, and the whole activity is
                    // finished.
                    lifecycleScope.launch {

                        // Start a capture session and close it on the next state change
                        val session = captureVideoAsync(
                            state.cameraDevice,
                            this@VoiceLivenessFragment,
                            Surface(previewView.surfaceTexture),
                            mediaRecorder
                        ).await()

                        if (session == null) {
                            activity?.finish()
                        } else {
                            // Closes the capture session on the next state change, just as the
                            // recorder is released above.
                            observeOnce(vm, this@VoiceLivenessFragment) {
                                session.close()
                            }
                        }
                    }

                    val btn = findView<View>(R.id.doneBtn)

                    btn.setOnClickListener {

                        // Stop and reset run before the state change, so the file is finished
                        // before UploadingState reads it and before the release hook runs. Stop
                        // throws when nothing was recorded; there is then no file to upload.
                        try {
                            mediaRecorder.stop()
                        } catch (e: RuntimeException) {
                            mOnActionListener?.onError("Media recorder error", e.toString())
                            return@setOnClickListener
                        }
                        mediaRecorder.reset()
                        // Hiding the button stops a second tap from calling stop on a recorder
                        // that has already been reset.
                        btn.visibility = View.INVISIBLE
                        findView<View>(R.id.uploadingProgress).visibility = View.VISIBLE

                        // Hands the finished file path to the upload branch; this assignment also
                        // fires the recorder and session cleanup hooks.
                        vm.value = UploadingState(file)
                    }


                }
            }
            else if (state is UploadingState) {

                // Launched on the main dispatcher, so the result handling below runs on the UI
                // thread.
                lifecycleScope.launch(Dispatchers.Main) {

                    val response = com.lannenex.mati_kyc_sdk.server.RequestManager
                        .getInstance().uploadRequest(
                            com.lannenex.mati_kyc_sdk.server.request.VoiceLivenessUploadRequest(
                                kycActivity!!.accessToken,
                                kycActivity!!.verificationId,
                                state.filePath
                            )
                        )

                    // A successful upload only means the server accepted the file. The verdict
                    // arrives later through the document repository, under the voice liveness
                    // media code.
                    if (response.isResult) {

                        kycActivity?.documentRepo?.observeFor(
                            this@VoiceLivenessFragment.viewLifecycleOwner,
                            MediaType.VOICE_LIVENESS.code
                        ) { document ->

                            if (document.errorCode == null) {

                                mOnActionListener?.onProcessed()
                            }
                            else {

                                // On failure, any "text" in the document details replaces the
                                // voice data text, so the next preparation shows the new digits.
                                document.details?.optString("text")?.let { text ->

                                    kycActivity?.setVoiceDataTxt(text)
                                }
                                mOnActionListener?.onProcessingError(document.errorCode)
                            }
                        }
                    } else {

                        // Connection failures go to the activity's generic error handling with the
                        // response code; every other failure is treated as a processing error.
                        if (response.isInternetConnectionError) {
                            kycActivity?.onError(response.responseCode)
                        } else {
                            mOnActionListener?.onProcessingError(response.errorCode)
                        }
                    }
                }

            }
        }
    }

    override fun onResume() {

        super.onResume()
        // Every resume starts again from preparation, so the camera is reopened and the screen
        // rebuilt after coming back from the background.
        vm.value = PreparationState()
    }

    override fun onPause() {

        // Set before super.onPause so the camera-close and cleanup observers run as the fragment
        // pauses.
        vm.value = PausedState()
        super.onPause()
    }

    companion object {

        @JvmStatic
        fun newInstance(): VoiceLivenessFragment {

            return VoiceLivenessFragment()
        }
    }

}
