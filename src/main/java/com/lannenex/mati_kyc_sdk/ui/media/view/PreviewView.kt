package com.lannenex.mati_kyc_sdk.ui.media.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer

class PreviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    private val surfaceObservable = MutableLiveData<SurfaceTexture?>()

    init {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                st: SurfaceTexture, width: Int, height: Int
            ) {
                surfaceObservable.value = st
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture, width: Int, height: Int
            ) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true.also {
                surfaceObservable.value = null
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    /**
     * Scales the preview with a [Matrix] so that the video, whose width and height are swapped
     * relative to the view, keeps its aspect ratio inside this view.
     *
     * @param videoWidth  The width of the camera video
     * @param videoHeight The height of the camera video
     */
    private fun configureTransform(videoWidth: Int, videoHeight: Int) {
        // Call this only after layout. A zero view width or height makes these ratios infinite or
        // NaN.
        val w = videoHeight.toFloat()
        val h = videoWidth.toFloat()
        val previewSizeRatio = h / w
        val size = width.toFloat() to height.toFloat()
        val size_ratio = size.second / size.first
        val matrix = Matrix()
        val scaleX = size.second / videoWidth
        val scaleY = size.first / videoHeight
        // With 1920x1080 video in a 1080x2340 view, 1.78 < 2.17, so x scales by
        // (2340/1920)/(1080/1080) ≈ 1.22 around the centre. The video fills the view and the sides
        // are cropped. A shorter view scales y instead and crops the top and bottom.
        if (previewSizeRatio < size_ratio) {
            val xScale = (scaleX / scaleY)
            matrix.setScale(xScale, 1f, size.first / 2, size.second / 2)
        } else {
            val yScale = (scaleY / scaleX)
            matrix.setScale(1f, yScale, size.first / 2, size.second / 2)
        }
        setTransform(matrix)
    }

    /**
     * Sets the buffer size of the surface to the camera dimensions and adjusts the preview
     * transformation to them.
     *
     * @param width Camera video width
     * @param height Camera video height
     */
    fun setCameraDimensions(width: Int, height: Int) {
        // This throws before the surface is available or after it is destroyed, so call it from
        // the observeSurfaceOnce callback.
        surfaceTexture!!.setDefaultBufferSize(width, height)
        configureTransform(width, height)
    }

    fun observeSurfaceOnce(
        lifecycle: LifecycleOwner,
        onSurfaceAvailable: (SurfaceTexture?) -> Unit
    ) {
        // LiveData replays an already set value on subscribe, so this may fire at once, even with
        // null after a destroy. The observer then removes itself, so it fires only once.
        surfaceObservable.observe(lifecycle, object : Observer<SurfaceTexture?> {
            override fun onChanged(value: SurfaceTexture?) {
                onSurfaceAvailable(value)
                surfaceObservable.removeObserver(this)
            }
        })
    }

    companion object {
        private const val TAG = "AutoFitTextureView"
    }
}
