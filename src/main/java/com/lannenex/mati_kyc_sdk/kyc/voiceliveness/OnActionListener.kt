/*
 * Callbacks a host implements for camera access denial, recorded video paths and a recording
 * timeout message.
 */
package com.lannenex.mati_kyc_sdk.kyc.voiceliveness

internal interface OnActionListener {
    fun onCameraAccessDenyClicked()
    fun onVideoRecordedLiveness(path: String)
    fun onVideoRecordedVl(path: String)
    fun onVideoRecordedVlTimeout(pErrorMessage: String)
}
