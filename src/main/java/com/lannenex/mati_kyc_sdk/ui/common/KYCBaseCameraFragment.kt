/*
 * Hosts a camera preview under an overlay layout chosen by the subclass, takes a photo on request
 * and stores it as a JPEG in app storage. onViewCreated inflates the overlay and places a new
 * CameraFragment in camera_frame. takePhoto asks that fragment to capture, with this fragment as
 * the listener. onStartCapturing then plays a shutter sound and a flash, and onPictureTaken writes
 * the bitmap in a lifecycle coroutine before handing the result to onPictureReady. Subclasses
 * supply the file name, the camera facing and what to do with the saved file.
 */
package com.lannenex.mati_kyc_sdk.ui.common

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaActionSound
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.lifecycle.lifecycleScope

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.ui.camera.BaseCameraFragment
import com.lannenex.mati_kyc_sdk.ui.camera.CameraFragment
import com.lannenex.mati_kyc_sdk.ui.utils.findView
import com.lannenex.mati_kyc_sdk.ui.utils.writeBitmapToFileTask

import java.io.File

import kotlinx.coroutines.launch

abstract class KYCBaseCameraFragment(@LayoutRes val overlayLayout: Int) : KYCBaseFragment(R.layout.frag_kyc_camera_base),
    BaseCameraFragment.ImageCaptureListener {

    /**
     * Set in onViewCreated and cleared in onDestroyView, so takePhoto does nothing while no view
     * exists.
     */
    private var mCameraFragment: BaseCameraFragment? = null
    /**
     * Created on the first audible capture, reused for later ones and released in onDestroy.
     */
    private var mShutterSound: MediaActionSound? = null
    /**
     * Null when not attached; the cast throws ClassCastException if the host activity does not
     * implement OnActionListener.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val overlayFrame = findView<ViewGroup>(R.id.overlay_frame)
        // Passing the parent gives the overlay its layout params, and attachToRoot false leaves
        // the adding to addView.
        overlayFrame.addView(LayoutInflater.from(context).inflate(overlayLayout, overlayFrame, false))
        val fragment = CameraFragment.newInstance(useFrontCamera())
        fragment.setOnActionListener(mOnActionListener)
        // replace swaps out any earlier camera fragment in camera_frame, so recreating the view
        // leaves one instance in place.
        childFragmentManager.beginTransaction().replace(R.id.camera_frame, fragment, CameraFragment::class.java.simpleName)
            .commit()

        mCameraFragment = fragment
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mCameraFragment = null
    }

    override fun onDestroy() {
        super.onDestroy()
        mShutterSound?.release()
        mShutterSound = null
    }

    override fun onStartCapturing() {
        // View.post defers the flash and sound to the UI thread's queue.
        findView<View>(R.id.animation_view).post { showPhotoTakenAnimation() }
    }

    override fun onPictureTaken(pBitmap: Bitmap) {
        saveBitmap(pBitmap)
    }

    private fun saveBitmap(pBitmap: Bitmap) {
        // For example, getPictureName() returning "front" gives
        // "<filesDir>/mati_global_id_sdk/front.jpg".
        val path = "${activity?.filesDir}${File.separator}mati_global_id_sdk${File.separator}${getPictureName()}.jpg"

        // lifecycleScope ties the write to the fragment's lifecycle, so the coroutine is cancelled
        // once the fragment is destroyed.
        lifecycleScope.launch {
            val res = writeBitmapToFileTask(pBitmap, path)
            // The bitmap is recycled only after the write, so it must not be used afterwards.
            pBitmap.recycle()
            // The result of the write is passed on unchanged as pPath.
            onPictureReady(res)
        }
    }

    private fun showPhotoTakenAnimation() {
        if (kycActivity != null) {
            val activity: Activity = kycActivity as Activity
            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The sound plays only in normal ringer mode; silent and vibrate skip it, but the
            // flash still runs.
            if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                if (mShutterSound == null) mShutterSound = MediaActionSound()
                mShutterSound!!.play(MediaActionSound.SHUTTER_CLICK)
            }
            val animatingOverlay = findView<View>(R.id.animation_view)
            // The overlay fades from transparent to opaque over 100 ms and is then hidden, which
            // gives a short white-out flash.
            animatingOverlay.alpha = 0f
            animatingOverlay.visibility = View.VISIBLE
            animatingOverlay.animate()
                .alpha(1.0f)
                .setDuration(100)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animator: Animator) {
                        animatingOverlay.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                    override fun onAnimationStart(animator: Animator) {}
                })
                .start()
        }
    }

    protected fun takePhoto() {
        mCameraFragment?.takePicture(this)
    }

    protected abstract fun onPictureReady(pPath: String)
    protected abstract fun getPictureName(): String
    protected abstract fun useFrontCamera(): Boolean

    /**
     * Implemented by the host activity and forwarded to the camera fragment.
     */
    interface OnActionListener {
        fun onCameraAccessDenyClicked()
    }

}
