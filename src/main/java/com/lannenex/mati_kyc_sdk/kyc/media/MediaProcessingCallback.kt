/*
 * Callbacks for the outcomes of media processing, implemented by the host activity. The error
 * fragments use retryUpload.
 */
package com.lannenex.mati_kyc_sdk.kyc.media

interface MediaProcessingCallback {
  fun onError(error: String, errorDescription: String)
  fun onProcessedError(errorCode: String)
  fun onProcessed()
  fun retryUpload()
}
