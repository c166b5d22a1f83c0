/*
 * Groups an Image with its capture metadata, orientation and format. Closing the group closes the
 * image.
 */
package com.lannenex.mati_kyc_sdk.kyc.media

import android.hardware.camera2.CaptureResult
import android.media.Image
import java.io.Closeable

internal data class CombinedCaptureResult(
  val image: Image, val metadata: CaptureResult, val orientation: Int, val format: Int
) : Closeable {
  override fun close() = image.close()
}
