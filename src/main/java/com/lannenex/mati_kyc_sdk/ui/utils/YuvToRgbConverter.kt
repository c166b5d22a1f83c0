/*
 * Reads each pixel's Y, U and V bytes from the image's three planes by row and pixel stride. It
 * then writes the converted colours into the bitmap in one setPixels call.
 */
package com.lannenex.mati_kyc_sdk.ui.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image

/**
 * Converts a YUV_420_888 camera frame into the pixels of an ARGB bitmap of the same size.
 */
class YuvToRgbConverter(@Suppress("UNUSED_PARAMETER") context: Context) {

    fun yuvToRgb(image: Image, output: Bitmap) {
        val (yPlane, uPlane, vPlane) = image.planes
        val width = image.width
        val height = image.height
        // The output bitmap must be mutable and at least width by height, or setPixels throws.
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Using the strides lets this read padded rows and interleaved chroma planes
                // alike; "and 0xff" reads the signed byte as 0 to 255.
                val y = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xff
                // U and V are sampled once per 2x2 block.
                val u = (uPlane.buffer.get(row / 2 * uPlane.rowStride + col / 2 * uPlane.pixelStride).toInt() and 0xff) - 128
                val v = (vPlane.buffer.get(row / 2 * vPlane.rowStride + col / 2 * vPlane.pixelStride).toInt() and 0xff) - 128
                // Subtracting 128 centres chroma on 0. Y 128 with U and V bytes at 128 gives grey
                // (128, 128, 128). Y 255 with a V byte of 255 gives red 255 + 1.402 × 127 ≈ 433,
                // clamped to 255.
                pixels[row * width + col] = Color.rgb(
                    (y + 1.402f * v).toInt().coerceIn(0, 255),
                    (y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255),
                    (y + 1.772f * u).toInt().coerceIn(0, 255)
                )
            }
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height)
    }
}
