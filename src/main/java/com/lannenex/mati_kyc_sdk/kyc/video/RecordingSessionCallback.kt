package com.lannenex.mati_kyc_sdk.kyc.video

import android.hardware.camera2.CameraCaptureSession
import android.widget.Toast

/**
 * Camera2 session state callback that writes the configured session and recording flags straight
 * into the fragment's fields.
 */
class RecordingSessionCallback(private val recordFrag: VideoRecordFrag) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
        recordFrag.mPreviewSession = cameraCaptureSession
        recordFrag.updatePreview()

        // Skipped once the fragment has detached. Recording starts only when not paused; otherwise
        // mIsRecordingVideo is left unchanged.
        recordFrag.activity?.runOnUiThread {
            if (!recordFrag.mIsPaused) {
                // The fragment's mMediaRecorder must already be set before the session is
                // configured, because a null here throws.
                recordFrag.mMediaRecorder!!.start()
                recordFrag.mIsRecordingVideo = true

            }
        }
    }

    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
        val activity = recordFrag.activity
        if (activity != null) {
            // The message appears only while the fragment is attached, and on failure this
            // callback sets neither the session nor the recording flag.
            Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show()
        }
    }

}
