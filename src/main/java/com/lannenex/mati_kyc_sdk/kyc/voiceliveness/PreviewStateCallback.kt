/*
 * Capture session callback for the camera preview: on success it hands the session to the fragment
 * and refreshes the preview, and on failure it shows a short toast on the UI thread.
 */
package com.lannenex.mati_kyc_sdk.kyc.voiceliveness

import android.hardware.camera2.CameraCaptureSession
import android.util.Log
import android.widget.Toast

internal class PreviewStateCallback(private val fragment: VoiceLivenessFragmentLegacy) :
    CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        // While the fragment is paused the session is not stored and the preview is not updated.
        if (fragment.mIsPaused)
            return

        fragment.mPreviewSession = session
        fragment.updatePreview()
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        // Posted to the UI thread because a toast has to be shown from there.
        fragment.activity?.runOnUiThread(ConfigureFailedRunnable(this))
    }

    override fun onClosed(session: CameraCaptureSession) {
        super.onClosed(session)
        Log.e("CAMERA INFO 1", "CAMERA WAS CLOSED")
    }

    private class ConfigureFailedRunnable(private val callback: PreviewStateCallback) : Runnable {
        override fun run() {
            Toast.makeText(callback.fragment.activity, "Failed", Toast.LENGTH_SHORT).show()
        }
    }
}
