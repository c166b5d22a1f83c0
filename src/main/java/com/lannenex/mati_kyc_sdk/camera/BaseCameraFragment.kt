/*
 * Base fragment for camera screens that owns a background handler thread from onCreate to
 * onDestroy, keeps the screen on while started, and handles the camera permission result.
 * Subclasses supply openCamera and takePicture; callers go through takePicture(listener), which
 * stores the listener before the subclass starts a capture. Captured frames reach
 * mOnImageAvailableListener, are turned into bitmaps by decodeBitmap and rotated by the angle
 * given to setCapturedOrientation. The result then goes to the listener on the UI thread, or null
 * goes there if anything throws.
 */
package com.lannenex.mati_kyc_sdk.camera

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.media.CamcorderProfile
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseCameraFragment
import com.lannenex.mati_kyc_sdk.ui.media.getSupportedProfile
import com.lannenex.mati_kyc_sdk.ui.media.view.PreviewView
import com.lannenex.mati_kyc_sdk.ui.utils.AreaComparator
import com.lannenex.mati_kyc_sdk.ui.utils.YuvToRgbConverter
import com.lannenex.mati_kyc_sdk.utils.DebugLogger
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.Semaphore

internal const val MAX_PREVIEW_WIDTH = 1920
internal const val MAX_PREVIEW_HEIGHT = 1080

/**
 * Arguments key written by setArguments and read in onCreate; when absent, onCreate treats it as
 * false.
 */
internal const val EXTRA_KEY_FRONT_CAMERA = "EXTRA_KEY_FRONT_CAMERA"

/**
 * Sent by requestCameraPermission and matched in onRequestPermissionsResult; results with any
 * other code go to the superclass.
 */
internal const val REQUEST_CODE_CAMERA_PERMISSION = 211

abstract class BaseCameraFragment : Fragment() {

    /**
     * Must be assigned by a subclass before it is read, or the read throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mCameraId: String

    /**
     * Looked up on every access; throws if the fragment has no view yet or any more, or the view
     * lacks the texture id.
     */
    protected val mTextureView: PreviewView
        get() = view!!.findViewById<PreviewView>(R.id.texture)!!

    /**
     * Runs posted work on mBackgroundThread; null before startBackgroundThread and after
     * stopBackgroundThread completes.
     */
    protected var mBackgroundHandler: Handler? = null
    private var mBackgroundThread: HandlerThread? = null

    protected lateinit var mPreviewSize: Size

    protected var mFrontCamera = false

    /**
     * Computed once, when the fragment object is constructed.
     */
    val profile: CamcorderProfile = getSupportedProfile()

    /**
     * One permit, so at most one holder at a time.
     */
    protected var mCameraOpenCloseLock = Semaphore(1)

    /**
     * Degrees handed to Matrix.postRotate for each decoded frame; 0 skips rotation and reports the
     * decoded bitmap itself.
     */
    private var mCapturedOrientation = 0

    protected var mImageCaptureListener: ImageCaptureListener? = null

    // Converts a captured frame (YUV or JPEG) into a bitmap; other formats are not supported
    private fun decodeBitmap(image: Image, format: Int): Bitmap? {
        return when (format) {
            ImageFormat.YUV_420_888 -> {
                // A new ARGB_8888 bitmap the size of the image is filled, with a new converter
                // built for each frame.
                val outBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
                val converter = YuvToRgbConverter(requireContext())
                converter.yuvToRgb(image, outBitmap)
                outBitmap
            }
            ImageFormat.JPEG -> {
                // A JPEG image has a single plane holding the compressed bytes; they are copied
                // from the buffer's position and decoded, which gives null if decoding fails.
                val buffer: ByteBuffer = image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            else -> null
        }
    }

    /**
     * onCreate reads this with getArguments, so it must be called before onCreate or that read
     * throws.
     */
    protected fun setArguments(pFrontCamera: Boolean) {
        val args = Bundle()
        args.putBoolean(EXTRA_KEY_FRONT_CAMERA, pFrontCamera)
        arguments = args
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFrontCamera = arguments!!.getBoolean(EXTRA_KEY_FRONT_CAMERA, false)
        log("mFrontCamera = $mFrontCamera")
        // Started here and stopped in onDestroy, so the handler survives onStop and onStart.
        startBackgroundThread()
    }

    override fun onStart() {
        super.onStart()
        // Paired with clearFlags in onStop, so the screen stays on only between onStart and
        // onStop.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onStop()
    }

    override fun onDestroy() {
        stopBackgroundThread()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // A result can arrive after the activity is gone; then neither the camera nor the deny
            // callback is touched.
            if (activity == null || requireActivity().isDestroyed) {
                return
            }

            // Checks the permission again instead of reading grantResults; if granted, opens the
            // camera at the preview view's current size.
            if (hasCameraPermission(requireActivity())) {
                openCamera(mTextureView.width, mTextureView.height)
            } else {
                // Denial only reaches the action listener, if one is set.
                mOnActionListener?.onCameraAccessDenyClicked()
            }
            return
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    protected abstract fun openCamera(width: Int, height: Int)

    private fun hasCameraPermission(activity: Activity): Boolean {
        // Below Android M the permission is granted at install, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    protected fun startBackgroundThread() {
        mBackgroundThread = HandlerThread("CameraBackground")
        mBackgroundThread!!.start()
        mBackgroundHandler = Handler(mBackgroundThread!!.looper)
    }

    protected fun stopBackgroundThread() {
        // quitSafely lets messages already due run; join then waits for the thread to end. If join
        // is interrupted the fields stay set. The !! throws when no thread is running.
        mBackgroundThread!!.quitSafely()
        try {
            mBackgroundThread!!.join()
            mBackgroundThread = null
            mBackgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    protected fun setCapturedOrientation(pCapturedOrientation: Int) {
        mCapturedOrientation = pCapturedOrientation
    }

    /**
     * Keeps choices within maxWidth by maxHeight whose height equals width * h / w, then splits
     * them by whether they cover the view in both dimensions. Example: aspect 4:3, view 1000x700,
     * choices 1280x960, 640x480, 1280x720. 1280x720 fails the ratio (1280*3/4 = 960), 1280x960 is
     * big enough, 640x480 is not, so 1280x960 is returned.
     */
    protected fun chooseOptimalSize(
        choices: Array<Size?>,
        textureViewWidth: Int, textureViewHeight: Int,
        maxWidth: Int, maxHeight: Int, aspectRatio: Size
    ): Size {
        val bigEnough: MutableList<Size> = ArrayList()
        val notBigEnough: MutableList<Size> = ArrayList()
        val w = aspectRatio.width
        val h = aspectRatio.height
        for (option in choices) {
            // Integer division: the ratio is matched after truncation. A null entry throws, and so
            // does an aspect width of 0.
            if (option!!.width <= maxWidth && option.height <= maxHeight
                && option.height == option.width * h / w
            ) {
                if (option.width >= textureViewWidth &&
                    option.height >= textureViewHeight
                ) {
                    bigEnough.add(option)
                } else {
                    notBigEnough.add(option)
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        when {
            bigEnough.size > 0 -> {
                return Collections.min(bigEnough, AreaComparator())
            }
            notBigEnough.size > 0 -> {
                return Collections.max(notBigEnough, AreaComparator())
            }
            else -> {
                log("Couldn't find any suitable preview size")
                // The first choice is returned even if it breaks the limits or ratio; an empty
                // array throws here.
                return choices[0]!!
            }
        }
    }

    protected fun log(pString: String?) {
        DebugLogger.log(pString)
    }

    /**
     * The result comes back to onRequestPermissionsResult under REQUEST_CODE_CAMERA_PERMISSION.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    protected fun requestCameraPermission() {
        requestPermissions(
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CODE_CAMERA_PERMISSION
        )
    }

    private fun onPictureTaken(pBitmap: Bitmap) {
        // Runs on the UI thread; with no activity attached the bitmap is dropped and nothing is
        // reported.
        activity?.runOnUiThread { mImageCaptureListener?.onPictureTaken(pBitmap) }
    }

    protected fun onFailed() {
        activity?.runOnUiThread { mImageCaptureListener?.onPictureTaken(null) }
    }

    /**
     * Called on the thread of the handler the ImageReader was given; handles one frame per call.
     */
    protected val mOnImageAvailableListener =
        ImageReader.OnImageAvailableListener { reader ->
            log("mOnImageAvailableListener onImageAvailable")
            try {
                val image = reader.acquireNextImage()
                // Unsupported formats yield null, and then nothing is reported. The image goes
                // back to the reader once decoded, so that later captures can acquire one.
                var bitmap = try {
                    decodeBitmap(image, reader.imageFormat)
                } finally {
                    image.close()
                }

                if (bitmap != null) {
                    if (mCapturedOrientation != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(mCapturedOrientation.toFloat())

                        val rotated = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.width, bitmap.height, matrix, true)
                        // Only the rotated copy is reported, so the decoded bitmap is recycled
                        // straight away.
                        bitmap.recycle()
                        bitmap = rotated
                        onPictureTaken(bitmap)
                    } else {
                        onPictureTaken(bitmap)
                    }
                }
            } catch (pE: Exception) {
                // Any exception, from acquiring, decoding or rotating the frame, reaches the
                // listener as a null bitmap through onFailed.
                pE.printStackTrace()

                onFailed()
            }
        }

    interface ImageCaptureListener {
        /** A failed capture is reported with a null bitmap. */
        fun onPictureTaken(pBitmap: Bitmap?)
        fun onStartCapturing()
    }

    /**
     * Implemented by subclasses to start one capture; callers use takePicture(listener) so that a
     * listener is set first.
     */
    protected abstract fun takePicture()

    fun takePicture(pImageCaptureListener: ImageCaptureListener) {
        // Replaces any earlier listener, so results still pending from an earlier capture go to
        // the newest one.
        mImageCaptureListener = pImageCaptureListener
        takePicture()
    }

    /**
     * Receives the permission denial from onRequestPermissionsResult; may stay null.
     */
    private var mOnActionListener: KYCBaseCameraFragment.OnActionListener? = null

    fun setOnActionListener(onActionListener: KYCBaseCameraFragment.OnActionListener?) {
        mOnActionListener = onActionListener
    }
}
