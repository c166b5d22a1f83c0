/*
 * Capture session callback for recording: once configured, it stores the session on the fragment,
 * refreshes the preview, and then starts the media recorder on the UI thread. The fragment's
 * mPreviewSession, mIsPaused, mMediaRecorder and mIsRecordingVideo are shared with it.
 * Configuration failure shows a toast.
 */
package com.lannenex.mati_kyc_sdk.kyc.voiceliveness

import android.hardware.camera2.CameraCaptureSession
import android.util.Log
import android.widget.Toast

class RecordingStateCallback(private val fragment: VoiceLivenessFragmentLegacy) :
    CameraCaptureSession.StateCallback() {
    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
        fragment.mPreviewSession = cameraCaptureSession
        fragment.updatePreview()

        // Posted only after the session is stored and the preview updated, so the recorder never
        // starts before the capture session is configured.
        fragment.activity?.runOnUiThread(ConfiguredRunnable(this))
    }

    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
        fragment.activity?.run {
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onClosed(session: CameraCaptureSession) {
        super.onClosed(session)
        Log.e("CAMERA INFO 2", "CAMERA WAS CLOSED")
    }

    // Starts the recorder on the UI thread once the capture session is ready
    private class ConfiguredRunnable(private val callback: RecordingStateCallback) : Runnable {
        override fun run() {
            // If the fragment has paused in the meantime, the recorder is not started and the
            // recording flag stays unchanged.
            if (!callback.fragment.mIsPaused) {
                callback.fragment.mMediaRecorder?.start()
                callback.fragment.mIsRecordingVideo = true
            }
        }
    }
}
