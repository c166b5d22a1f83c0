package com.lannenex.mati_kyc_sdk.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.view.Surface
import android.view.TextureView
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.ui.utils.ErrorDialog
import java.util.concurrent.TimeUnit

class CameraFragment : BaseCameraFragment() {

    companion object {
        /**
         * Conversion from screen rotation to JPEG orientation.
         */
        private val ORIENTATIONS: Array<Int> = arrayOf(90, 0, 270, 180)
        private const val FRAGMENT_DIALOG = "dialog"

        // Camera state: Showing camera preview.
        private const val STATE_PREVIEW = 0

        // Camera state: Waiting for the focus to be locked.
        private const val STATE_WAITING_LOCK = 1

        // Camera state: Waiting for the exposure to be precapture state.
        private const val STATE_WAITING_PRECAPTURE = 2

        // Camera state: Waiting for the exposure state to be something other than precapture.
        private const val STATE_WAITING_NON_PRECAPTURE = 3

        // Camera state: Picture was taken.
        private const val STATE_PICTURE_TAKEN = 4

        /**
         * Factory method to create and initialize new fragment instance.
         *
         * @param pFrontCamera send in front or back camera to be used as an argument
         */
        @JvmStatic
        fun newInstance(
            pFrontCamera: Boolean,
        ): CameraFragment {
            val fragment = CameraFragment().apply {
                setArguments(pFrontCamera)
            }
            return fragment
        }
    }

    /**
     * SurfaceTextureListener handles several lifecycle events on a [TextureView].
     */
    private val mSurfaceTextureListener = object : TextureView.SurfaceTextureListener {

        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            // The camera is opened with the profile's video frame size, not the texture size
            // passed to this callback.
            openCamera(profile.videoFrameWidth, profile.videoFrameHeight)
        }

        override fun onSurfaceTextureSizeChanged(
            texture: SurfaceTexture,
            width: Int,
            height: Int,
        ) {
        }

        // Returning true lets the TextureView release the SurfaceTexture itself once this returns.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {

        }

    }

    /**
     * [ImageReader] that handles still image capture.
     */
    private var mImageReader: ImageReader? = null

    /**
     * A [CameraCaptureSession] for camera preview.
     */
    private var mCaptureSession: CameraCaptureSession? = null

    /**
     * A reference to the opened [CameraDevice].
     */
    private var mCameraDevice: CameraDevice? = null

    /**
     * [CameraDevice.StateCallback] is called when [CameraDevice] changes its state.
     */
    private val mCameraStateCallback = object : CameraDevice.StateCallback() {

        override fun onOpened(cameraDevice: CameraDevice) {
            log("mCameraStateCallback onOpened cameraId = ${cameraDevice.id}")
            // Releases the permit acquired in openCamera before the preview session is built.
            mCameraOpenCloseLock.release()
            mCameraDevice = cameraDevice
            createCameraPreviewSession()
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            log("mCameraStateCallback onDisconnected cameraId = ${cameraDevice.id}")
            mCameraOpenCloseLock.release()
            cameraDevice.close()
            mCameraDevice = null
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            log("mCameraStateCallback onError cameraId = ${cameraDevice.id} error = $error")
            mCameraOpenCloseLock.release()
            cameraDevice.close()
            mCameraDevice = null
            // Only an error is reported through onFailed; a disconnect just closes the device.
            onFailed()
        }
    }

    /**
     * [CaptureRequest.Builder] for the camera preview
     */
    private var mPreviewRequestBuilder: CaptureRequest.Builder? = null

    /**
     * [CaptureRequest] generated by [.mPreviewRequestBuilder]
     */
    private var mPreviewRequest: CaptureRequest? = null

    /**
     * The current state of camera state for taking pictures.
     *
     * @see .mCaptureCallback
     */
    private var mState = STATE_PREVIEW

    /**
     * Whether the current camera device supports Flash or not.
     */
    private var mFlashSupported = false

    /**
     * Whether the current camera device supports autofocus or not
     */
    private var mAutoFocusSupported = false

    /**
     * Orientation of the camera sensor
     */
    private var mSensorOrientation = 0

    /**
     * A [CameraCaptureSession.CaptureCallback] that handles events related to JPEG capture.
     */
    private val mCaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        private val triesCount = 300
        // Counts down once per result (partial or complete) while focus is still unlocked in
        // STATE_WAITING_LOCK; after 300 such results in a row the picture is taken anyway, so a
        // lens that never locks cannot stall the capture.
        private var mCount = triesCount

        private fun process(result: CaptureResult) {
            var countChanged = false
            when (mState) {
                STATE_PREVIEW -> {
                    log("STATE_PREVIEW")
                    // We have nothing to do when the camera preview is working normally.
                }
                STATE_WAITING_LOCK -> {
                    log("STATE_WAITING_LOCK")
                    val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                    log("afState = $afState")
                    if (afState == null) {
                        // A null AF state means the device reports no focus state, so there is
                        // nothing to wait for and the picture is taken at once.
                        captureStillPicture()
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                        || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // CONTROL_AE_STATE can be null on some devices
                        val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                        log("aeState = $aeState")
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            // The state moves to STATE_PICTURE_TAKEN before capturing so that
                            // later repeating results fall into the empty branch and cannot start
                            // a second capture.
                            mState = STATE_PICTURE_TAKEN
                            captureStillPicture()
                        } else {
                            runPrecaptureSequence()
                        }
                    } else {
                        // Focus is still searching; capture only once the countdown is used up,
                        // and refill it for the next attempt.
                        if (mCount == 0) {
                            mCount = triesCount
                            mState = STATE_PICTURE_TAKEN
                            captureStillPicture()
                        } else {
                            countChanged = true
                            mCount--
                        }
                    }
                }
                STATE_WAITING_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    log("STATE_WAITING_PRECAPTURE")
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    log("aeState = $aeState")
                    // Precapture has started (or flash is required, or AE reports nothing); from
                    // here wait until AE leaves the precapture state.
                    if (aeState == null
                        || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = STATE_WAITING_NON_PRECAPTURE
                    }
                }
                STATE_WAITING_NON_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    log("STATE_WAITING_NON_PRECAPTURE")
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    log("aeState = $aeState")
                    // Any AE state other than PRECAPTURE, or none at all, ends the wait and takes
                    // the picture.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    }
                }
                STATE_PICTURE_TAKEN -> {

                }
            }
            // Any result that did not decrement the counter resets it to 300, so only an unbroken
            // run of unlocked results in STATE_WAITING_LOCK can reach zero.
            if (!countChanged) {
                mCount = triesCount
            }
        }

        override fun onCaptureProgressed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            partialResult: CaptureResult,
        ) {
            log("mCaptureCallback onCaptureProgressed")
            process(partialResult)
        }

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
            log("mCaptureCallback onCaptureCompleted")
            process(result)
        }

    }

    override fun onStart() {
        super.onStart()
        log("onStart mTextureView.isAvailable() = ${mTextureView.isAvailable}")
        // When the texture survived the stop (e.g. coming back to the fragment) the listener will
        // not fire again, so the camera is opened directly.
        if (mTextureView.isAvailable) {
            openCamera(profile.videoFrameWidth, profile.videoFrameHeight)
        } else {
            mTextureView.surfaceTextureListener = mSurfaceTextureListener
        }
    }

    override fun onStop() {
        log("onStop")
        // The camera is released before the base class stops, so no callbacks arrive after the
        // fragment stops.
        closeCamera()
        super.onStop()
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param width  The width of available size for camera preview
     * @param height The height of available size for camera preview
     * @param imageFormat The image format used for still image captures
     */
    private fun setUpCameraOutputs(width: Int, height: Int, imageFormat: Int) {
        try {
            val mCameraManager =
                requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager

            for (cameraId in mCameraManager.cameraIdList) {
                val characteristics = mCameraManager.getCameraCharacteristics(cameraId)
                // Skip cameras that don't face the requested direction.
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                // A camera that reports no facing is accepted for both front and back requests.
                if (facing != null) {
                    if (mFrontCamera && facing != CameraCharacteristics.LENS_FACING_FRONT) {
                        continue
                    }
                    if (!mFrontCamera && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue
                    }
                }
                val scalerStreamConfigurationMap = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                if (scalerStreamConfigurationMap == null) {
                    continue
                }
                val controlAFAvailableModes =
                    characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                // Autofocus counts as supported only when the mode list is non-empty and is not
                // just [OFF]; e.g. [OFF] gives false, [OFF, AUTO] gives true, and null or empty
                // gives false.
                mAutoFocusSupported = controlAFAvailableModes != null
                    && controlAFAvailableModes.isNotEmpty()
                    && (controlAFAvailableModes.size != 1
                    || controlAFAvailableModes[0] != CameraCharacteristics.CONTROL_AF_MODE_OFF)

                // Find out if we need to swap dimension to get the preview size relative to sensor
                // coordinate.
                val displayRotation = requireActivity().windowManager.defaultDisplay.rotation
                mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                var swappedDimensions = false
                // Swap when the display and sensor are a quarter turn apart; e.g. ROTATION_0 with
                // a sensor at 90 swaps, so a 1080x1920 request is matched as 1920x1080 in sensor
                // coordinates.
                when (displayRotation) {
                    Surface.ROTATION_0, Surface.ROTATION_180 -> {
                        if (mSensorOrientation == 90 || mSensorOrientation == 270) {
                            swappedDimensions = true
                        }
                    }
                    Surface.ROTATION_90, Surface.ROTATION_270 -> {
                        if (mSensorOrientation == 0 || mSensorOrientation == 180) {
                            swappedDimensions = true
                        }
                    }
                    else -> log("Display rotation is invalid: $displayRotation")
                }

                val displaySize = Point()
                requireActivity().windowManager.defaultDisplay.getSize(displaySize)
                var rotatedPreviewWidth = width
                var rotatedPreviewHeight = height
                var maxPreviewWidth = displaySize.x
                var maxPreviewHeight = displaySize.y

                if (swappedDimensions) {
                    rotatedPreviewWidth = height
                    rotatedPreviewHeight = width
                    maxPreviewWidth = displaySize.y
                    maxPreviewHeight = displaySize.x
                }

                // The caps are applied after the swap, so they limit the preview in sensor
                // coordinates to at most 1920x1080.
                if (maxPreviewWidth > 1920) {
                    maxPreviewWidth = 1920
                }

                if (maxPreviewHeight > 1080) {
                    maxPreviewHeight = 1080
                }

                val maxImages = 2
                val imageSizes = scalerStreamConfigurationMap.getOutputSizes(imageFormat)
                // Takes the first listed size whose height is within 1080..1980 inclusive; if none
                // qualifies the NullPointerException is caught below and the error dialog is
                // shown.
                val largest = imageSizes.firstOrNull {
                    it.height in 1080..1980
                } ?: throw NullPointerException(
                    "scalerStreamConfigurationMap.getOutputSizes returns null")

                // For still image captures, we use the first size with a height between 1080 and 1980.
                mImageReader = ImageReader.newInstance(largest.width, largest.height,
                    imageFormat,
                    maxImages).apply {
                    setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler)
                }

                // Danger, W.R.! Attempting to use too large a preview size could exceed the camera
                // bus' bandwidth limitation, resulting in gorgeous previews but the storage of
                // garbage capture data.
                val preview = scalerStreamConfigurationMap.getOutputSizes(SurfaceTexture::class
                    .java)
                mPreviewSize = chooseOptimalSize(preview, rotatedPreviewWidth, rotatedPreviewHeight,
                    maxPreviewWidth, maxPreviewHeight, largest)
                val orientation = resources.configuration.orientation
                // Check if the flash is supported.
                val available =
                    characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                mFlashSupported = available ?: false

                // The first camera that passes the checks is used and the loop stops; if none
                // passes, mCameraId keeps its previous value.
                mCameraId = cameraId
                return

            }
        } catch (e: CameraAccessException) {
            // Access failures with JPEG are retried once with YUV_420_888; a failure on that retry
            // shows the error dialog, so the recursion goes at most one level deep.
            if (imageFormat == ImageFormat.JPEG) {
                setUpCameraOutputs(width, height, ImageFormat.YUV_420_888)
            } else {
                ErrorDialog.newInstance(getString(R.string.label_something_went_wrong))
                    .show(childFragmentManager, FRAGMENT_DIALOG)
            }
        } catch (e: NullPointerException) {
            ErrorDialog.newInstance(getString(R.string.label_something_went_wrong))
                .show(childFragmentManager, FRAGMENT_DIALOG)
        }
    }

    /**
     * Opens the camera specified by [mCameraId].
     */
    override fun openCamera(width: Int, height: Int) {
        log("openCamera width = $width height = $height")
        // The activity is needed for the permission check and the window manager, so nothing is
        // opened once it is gone or destroyed.
        if (activity == null || requireActivity().isDestroyed) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission to use the camera
                requestCameraPermission()
                // The camera is not opened until permission is granted; requestCameraPermission
                // handles the follow-up.
                return
            }
        }
        log("hasPermissions")
        setUpCameraOutputs(width, height, ImageFormat.JPEG)
        // Without an image reader the setup found no camera to open.
        if (mImageReader == null) {
            return
        }
        log("after setUpCameraOutputs mCameraId = $mCameraId")
        mTextureView.setCameraDimensions(width, height)
        log("after configureTransform")
        val manager = activity?.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The permit taken here is released in mCameraStateCallback (onOpened, onDisconnected
            // or onError), so closeCamera waits until an open has settled.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            manager.openCamera(mCameraId, mCameraStateCallback, mBackgroundHandler)
        } catch (e: CameraAccessException) {
            log("openCamera CameraAccessException ${e.message}")
            e.printStackTrace()
            // The state callback will not run, so the permit taken above is given back here.
            mCameraOpenCloseLock.release()
        } catch (e: InterruptedException) {
            log("openCamera InterruptedException ${e.message}")
        }
    }

    /**
     * Closes the current [CameraDevice].
     */
    private fun closeCamera() {
        log("closeCamera")
        try {
            // Blocks until any pending open has reported back, so the session, device and reader
            // are never closed while the device is still being opened.
            mCameraOpenCloseLock.acquire()
            mCaptureSession?.close()
            mCaptureSession = null
            mCameraDevice?.close()
            mCameraDevice = null
            mImageReader?.close()
            mImageReader = null
        } catch (e: InterruptedException) {
            log("closeCamera InterruptedException ${e.message}")
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            mCameraOpenCloseLock.release()
        }
    }

    /**
     * Creates a new [CameraCaptureSession] for preview.
     */
    private fun createCameraPreviewSession() {
        try {
            val texture = mTextureView.surfaceTexture
            // This is the output Surface we need to start preview.
            val surface = Surface(texture)

            // We set up a CaptureRequest.Builder with the output Surface.
            mPreviewRequestBuilder = mCameraDevice!!.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW)
            mPreviewRequestBuilder!!.addTarget(surface)

            // Here, we create a CameraCaptureSession for camera preview.
            mCameraDevice!!.createCaptureSession(listOf(surface, mImageReader?.surface!!),
                object : CameraCaptureSession.StateCallback() {

                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        log("onConfigured")
                        // The session can finish configuring after closeCamera has nulled the
                        // device; in that case the preview is not started.
                        if (mCameraDevice == null) {
                            log("camera is already closed")
                            return
                        }

                        // When the session is ready, we start displaying the preview.
                        mCaptureSession = cameraCaptureSession
                        try {
                            setUpRequest(mPreviewRequestBuilder)

                            // Finally, we start displaying the camera preview.
                            mPreviewRequest = mPreviewRequestBuilder!!.build()
                            mCaptureSession?.setRepeatingRequest(mPreviewRequest!!,
                                mCaptureCallback, mBackgroundHandler)
                        } catch (e: CameraAccessException) {
                            e.printStackTrace()
                        }

                    }

                    override fun onConfigureFailed(
                        cameraCaptureSession: CameraCaptureSession,
                    ) {
                        log("onConfigureFailed cameraId = ${cameraCaptureSession.device.id}")
                    }
                },
                mBackgroundHandler
            )
        } catch (e: CameraAccessException) {
            log("createCameraPreviewSession CameraAccessException ${e.message}")
            e.printStackTrace()
            onFailed()
        }

    }

    /**
     * Initiate a still image capture.
     */
    override fun takePicture() {
        // mPreviewRequestBuilder is only set once the camera is open, so its absence means there
        // is no session to capture from.
        if (mPreviewRequestBuilder == null) {
            log("Preview not configured yet...")
            onFailed()
            return
        }

        // Skips the focus and exposure wait states; setting STATE_PICTURE_TAKEN first makes
        // mCaptureCallback ignore results still in flight.
        mState = STATE_PICTURE_TAKEN
        captureStillPicture()
    }

    /**
     * Run the precapture sequence for capturing a still image. This method should be called when
     * we get a response in [mCaptureCallback] while waiting for the focus lock.
     */
    private fun runPrecaptureSequence() {
        log("runPrecaptureSequence")
        try {
            // This is how to tell the camera to trigger.
            mPreviewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            // Tell #mCaptureCallback to wait for the precapture sequence to be set.
            mState = STATE_WAITING_PRECAPTURE
            // The trigger is set on the shared preview builder, so it also stays set on any later
            // request built from it.
            mCaptureSession?.capture(mPreviewRequestBuilder!!.build(), mCaptureCallback,
                mBackgroundHandler)
        } catch (e: CameraAccessException) {
            log("runPrecaptureSequence CameraAccessException ${e.message}")
            e.printStackTrace()
        }

    }

    /**
     * Capture a still picture. This method is called from [takePicture] or when we get a
     * response in [mCaptureCallback].
     */
    private fun captureStillPicture() {
        log("captureStillPicture")
        try {
            // Without an activity or an open device nothing can be captured, and the failure is
            // reported instead.
            if (null == activity || null == mCameraDevice) {
                onFailed()
                return
            }
            // This is the CaptureRequest.Builder that we use to take a picture.
            val captureBuilder = mCameraDevice!!.createCaptureRequest(
                CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(mImageReader?.surface!!)

                // Use the same AE and AF modes as the preview.
                setUpRequest(this)
                // Orientation
                val rotation = requireActivity().windowManager.defaultDisplay.rotation
                // The JPEG orientation is taken from the display rotation at the moment of
                // capture, not from when the session was set up.
                setCapturedOrientation(getOrientation(rotation))
            }

            val captureCallback = object : CameraCaptureSession.CaptureCallback() {

                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult,
                ) {
                    log("captureStillPicture captureCallback onCaptureCompleted cameraId = ${session.device.id}")
                    unlockFocus()
                }

                override fun onCaptureFailed(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure,
                ) {
                    log("captureStillPicture captureCallback onCaptureFailed cameraId = ${session.device.id}")
                    onFailed()
                }
            }

            // Repeating preview requests are stopped and pending ones aborted so the still request
            // is not queued behind them.
            mCaptureSession?.stopRepeating()
            mCaptureSession?.abortCaptures()
            // With a null handler the callback is delivered on the calling thread's looper, not on
            // mBackgroundHandler.
            mCaptureSession?.capture(captureBuilder.build(), captureCallback, null)
            // The listener is told only after the still request is queued; an access failure skips
            // it and reports onFailed.
            mImageCaptureListener?.onStartCapturing()
        } catch (e: CameraAccessException) {
            onFailed()
            log("captureStillPicture CameraAccessException ${e.message}")
            e.printStackTrace()
        }

    }

    /**
     * Retrieves the JPEG orientation from the specified screen rotation.
     *
     * @param rotation The screen rotation.
     * @return The JPEG orientation (one of 0, 90, 180, and 270)
     */
    private fun getOrientation(rotation: Int): Int {
        // Sensor orientation is 90 for most devices, or 270 for some devices (eg. Nexus 5X)
        // We have to take that into account and rotate JPEG properly.
        // For devices with orientation of 90, we simply return our mapping from ORIENTATIONS.
        // For devices with orientation of 270, we need to rotate the JPEG 180 degrees.
        return (ORIENTATIONS[rotation] + mSensorOrientation + 270) % 360
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private fun unlockFocus() {
        log("unlockFocus")
        try {
            // Reset the auto-focus trigger
            mPreviewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            setUpRequest(mPreviewRequestBuilder)
            mCaptureSession?.capture(mPreviewRequestBuilder!!.build(), mCaptureCallback,
                mBackgroundHandler)

            // After this, the camera will go back to the normal state of preview.
            mState = STATE_PREVIEW
            mCaptureSession?.setRepeatingRequest(mPreviewRequest!!, mCaptureCallback,
                mBackgroundHandler)
        } catch (e: CameraAccessException) {
            log("unlockFocus CameraAccessException ${e.message}")
            e.printStackTrace()
        }

    }

    /**
     * Both preview and still requests get the same AF and AE settings: continuous-picture AF when
     * supported, otherwise AF off; auto-flash only when the device has a flash; AE lock always
     * cleared.
     */
    private fun setUpRequest(requestBuilder: CaptureRequest.Builder?) {
        val afMode = if (mAutoFocusSupported) {
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        } else {
            CaptureRequest.CONTROL_AF_MODE_OFF
        }
        requestBuilder!!.set(CaptureRequest.CONTROL_AF_MODE, afMode)
        if (mFlashSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
        }
        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false)
    }
}
