/*
 * Host-side callbacks for media processing outcomes; MediaErrorFragment's try-again button calls
 * retryUpload.
 */
package com.lannenex.mati_kyc_sdk.ui.media

interface MediaProcessingCallback {

    fun onError(
            error: String,
            errorDescription: String
    )

    fun onProcessed()

    fun onProcessingError(errorCode: String)

    fun retryUpload()
}
