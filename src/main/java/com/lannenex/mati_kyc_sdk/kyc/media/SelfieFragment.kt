/*
 * Runs a selfie capture flow as a state machine held in a LiveData. The states go hint screen,
 * camera opening, live preview with a capture button, confirmation of the saved photo, then
 * upload. Each state swaps the content of the root view group and wires the buttons that post the
 * next state. Camera2 opens a front camera and shows its preview on the PreviewView, and a JPEG
 * ImageReader receives the still. takePhoto suspends until the matching frame arrives, then
 * saveResult writes it to app storage and EXIF orientation is stamped. The camera device and
 * reader are kept in fields so closeCamera can release them once the photo is shown or the view is
 * destroyed.
 */
package com.lannenex.mati_kyc_sdk.kyc.media

import android.Manifest
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.CamcorderProfile
import android.media.Image
import android.media.ImageReader
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.RequiresPermission
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.kyc.media.view.PreviewView
import com.lannenex.mati_kyc_sdk.server.RequestManager
import com.lannenex.mati_kyc_sdk.server.request.VideoUploadRequest
import com.lannenex.mati_kyc_sdk.utils.findView
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeoutException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelfieFragment : KYCBaseFragment(R.layout.fragment_newcamera) {

    override fun backPressAllowed() = true
    override val verificationState = VerificationProgressBar.VerificationState.BIOMETRIC

    /**
     * The nullable cast gives null when kycActivity is null, but throws ClassCastException if the
     * activity does not implement MediaProcessingCallback.
     */
    val mOnActionListener: MediaProcessingCallback?
        get() = kycActivity as MediaProcessingCallback?

    override val isShowVerificationProgress = false
    /**
     * Created on first use, which happens inside the state observer after the fragment is
     * attached, so context is available.
     */
    internal val inflater by lazy { LayoutInflater.from(context) }

    /**
     * Holds the current step; its value must be set on the main thread, which is why background
     * coroutines hop to Dispatchers.Main before posting a state.
     */
    val vm by lazy { MutableLiveData<State>() }

    @RequiresPermission(Manifest.permission.CAMERA)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val root = findView<ViewGroup>(R.id.root)
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so
        // states posted later are not rendered into a dead view.
        vm.observe(viewLifecycleOwner, Observer {
            when (it) {
                is HintState -> {
                    // The whole content of root is replaced, so views found afterwards come from
                    // the newly inflated layout.
                    root.removeAllViews()
                    root.addView(inflater.inflate(R.layout.fragment_selfie_hint, root, false))
                    findView<View>(R.id.action_primary).setOnClickListener {
                        vm.value = PreparationState()
                    }
                }
                is PreparationState -> {
                    root.removeAllViews()
                    root.addView(inflater.inflate(R.layout.fragment_newcamera_prerecording, root, false))
                    val previewView = findView<PreviewView>(R.id.textureView)
                    // Picks the first quality the device supports, for example 720P on a device
                    // without 1080P. Its frame size sizes both the capture reader and the preview.
                    // If no listed quality exists, first throws NoSuchElementException.
                    val profile = listOf(
                        CamcorderProfile.QUALITY_1080P,
                        CamcorderProfile.QUALITY_720P,
                        CamcorderProfile.QUALITY_QVGA,
                        CamcorderProfile.QUALITY_CIF,
                        CamcorderProfile.QUALITY_1080P
                    ).first { CamcorderProfile.hasProfile(it) }.let {
                        CamcorderProfile.get(it)
                    }
                    // With no cameras at all, the fallback index 0 throws.
                    val cameraManager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
                    // The first front-facing camera, or the first listed one if none faces front.
                    val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                        cameraManager.getCameraCharacteristics(id)
                            .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                    } ?: cameraManager.cameraIdList[0]
                    // Camera open and error events arrive as states observed with this fragment as
                    // owner.
                    val cameraCallback = CameraCallback().apply {
                        observeState(this@SelfieFragment, { state ->
                            when (state) {
                                is CameraCallback.OpenedState -> {
                                    // Stored so closeCamera can close the device later.
                                    cameraDevice = state.camera
                                    // Moves to the preview step only once the preview surface
                                    // exists; a null surface leaves the flow in preparation.
                                    previewView.observeSurfaceOnce(this@SelfieFragment, {
                                        surface ->
                                        if (surface == null) return@observeSurfaceOnce
                                        vm.value = PrerecordingState(state.camera, profile)
                                    })
                                }
                                is CameraCallback.ErrorState -> {
                                    // The device is closed before reporting, and the flow stays on
                                    // the preparation screen.
                                    state.camera.close()
                                    mOnActionListener?.onError("Hardware error",
                                        "Error code ${state.error}")
                                }
                            }
                        })
                    }
                    // A null handler makes Camera2 deliver callbacks on the calling thread's
                    // looper, here the main thread; the CAMERA permission must already be granted.
                    cameraManager.openCamera(cameraId, cameraCallback, null)
                }
                is PrerecordingState -> {
                    // This state does not reinflate; it reuses the prerecording layout added in
                    // PreparationState.
                    val previewView = findView<PreviewView>(R.id.textureView)
                    if (!previewView.isAvailable) { }

                    val captureRequest = it.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    var cameraSession: CameraCaptureSession? = null
                    // maxImages of 2 matches the capacity of the queue used in takePhoto.
                    val imageReader = ImageReader.newInstance(it.profile.videoFrameWidth, it.profile.videoFrameHeight,
                        ImageFormat.JPEG, 2)
                    this@SelfieFragment.imageReader = imageReader
                    // Until the session coroutine below finishes, cameraSession is null and a tap
                    // does nothing.
                    findView<View>(R.id.action_primary).setOnClickListener {
                        cameraSession?.let { session ->
                             captureRequest.addTarget(imageReader.surface)
                            // Capture, file writing and EXIF editing run off the main thread.
                            lifecycleScope.launch(Dispatchers.IO) {
                                try {
                                    takePhoto(imageReader, session, captureRequest)
                                        .use { result ->
                                            val output = saveResult(result)
                                            // saveResult names every file it writes with the jpg
                                            // extension, so this holds for each successful save.
                                            if (output.extension == "jpg") {
                                                val exif = ExifInterface(output.absolutePath)
                                                // The orientation comes from takePhoto, which always
                                                // reports ORIENTATION_ROTATE_270 whatever the device
                                                // rotation.
                                                exif.setAttribute(
                                                    ExifInterface.TAG_ORIENTATION,
                                                    result.orientation.toString())
                                                exif.saveAttributes()
                                            }
                                            // LiveData values must be set on the main thread.
                                            lifecycleScope.launch(Dispatchers.Main) {
                                                vm.value = PreviewState(output.absolutePath)
                                            }
                                        }
                                } catch (e: Exception) {
                                    // A failed or timed out capture is reported like other camera
                                    // errors.
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        mOnActionListener?.onError("Hardware error", e.toString())
                                    }
                                }
                            }
                        }
                    }
                    // Gives the preview the same frame size as the capture so the shown image
                    // matches the saved one.
                    previewView.setCameraDimensions(it.profile.videoFrameWidth, it.profile.videoFrameHeight)
                    val surface = Surface(previewView.surfaceTexture)
                    // lifecycleScope runs on the main thread, so cameraSession is assigned there
                    // before any later tap reads it.
                    lifecycleScope.launch {
                        cameraSession = createPreviewSessionAsync(it.cameraDevice, this@SelfieFragment, surface).await()
                    }
                }
                is PreviewState -> {
                    // The photo is taken, so the camera and its reader are no longer needed.
                    closeCamera()
                    // The new layout has no preview view, so the camera surface is no longer
                    // shown.
                    root.removeAllViews()
                    root.addView(inflater.inflate(R.layout.fragment_confirm_selfie, root, false))
                    findView<ImageView>(R.id.main_iv_confirm_selfie_frag).apply {
                        setImageURI(Uri.fromFile(File(it.filePath)))
                    }
                    // Carries the same file path into the upload step.
                    findView<View>(R.id.uploadFAB).setOnClickListener { _ ->
                        vm.value = UploadingState(it.filePath)
                    }
                }
                is UploadingState -> {
                    root.removeAllViews()
                    root.addView(inflater.inflate(R.layout.fragment_newcamera_uploading, root, false))
                    lifecycleScope.launch(Dispatchers.Main){
                     // The !! calls throw if the fragment has no activity when the coroutine runs.
                     var response =   RequestManager.instance.uploadRequest(
                          VideoUploadRequest(
                              kycActivity!!.accessToken,
                              kycActivity!!.verificationId,
                              it.filePath
                          )
                      )
                      // On success, details text is forwarded to the activity whenever the live
                      // verification result carries an error. A connection failure is reported by
                      // response code, and other failures by error code.
                      if(response.isResult){
                          // A new observer is added on each successful upload and lives as long as
                          // the view.
                          kycActivity?.documentRepo?.liveVerification?.observe(viewLifecycleOwner,{
                              result ->
                              if (result.error!=null){
                                  result.details?.optString("text")?.let {
                                      kycActivity?.setVoiceDataTxt(it)
                                  }
                              }
                          })

                      }else if (response.isInternetConnectionError){
                          kycActivity?.onError(response.responseCode)
                      }else{
                          kycActivity?.onLivenessUploadError(response.errorCode)
                      }
                    }
                }
            }
        })
        // Every view creation restarts the flow at the hint screen.
        vm.value = HintState()
    }

    private var cameraDevice: CameraDevice? = null
    private var imageReader: ImageReader? = null

    /**
     * A second call does nothing, since both fields are null after the first.
     */
    private fun closeCamera() {
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
    }

    override fun onDestroyView() {
        // Releases the camera before the view goes away, whichever state the flow was in.
        closeCamera()
        super.onDestroyView()
    }



    /**
     * Suspends until the capture yields a matching image or fails. The result carries the image,
     * the capture metadata, a fixed orientation and the reader's format; the caller must close it.
     */
    internal suspend fun takePhoto(
        imageReader: ImageReader,
        session: CameraCaptureSession,
        captureRequest: CaptureRequest.Builder
    ): CombinedCaptureResult = suspendCoroutine { cont ->

        val thread = HandlerThread("imageReaderThread")
        // Reader and capture callbacks, and the timeout, run on this dedicated thread.
        thread.start()
        val imageReaderHandler = Handler(thread.looper)
        val imageQueue = ArrayBlockingQueue<Image>(2)
        imageReader.setOnImageAvailableListener({ reader ->
            val image = reader.acquireNextImage()
            imageQueue.add(image)
        }, imageReaderHandler)

        // The request is built from the shared builder on each capture, so it includes the reader
        // target added by the click handler.
        session.capture(captureRequest.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest, result: TotalCaptureResult
            ) {
                super.onCaptureCompleted(session, request, result)
                // Used to match the image produced by this capture rather than an older frame.
                val resultTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP)

                val exc = TimeoutException("Image dequeuing took too long")
                val timeoutRunnable = Runnable { cont.resumeWithException(exc) }
                // If no matching image is dequeued within 5000 ms, the call resumes with a
                // TimeoutException, which the click handler reports.
                imageReaderHandler.postDelayed(timeoutRunnable, 5000L)

                // Runs in the caller's IO context because take blocks until an image is queued.
                lifecycleScope.launch(cont.context) {
                    while (true) {
                        val image = imageQueue.take()
                        // On Android Q and later, a non-depth image whose timestamp differs is
                        // skipped. For example, with capture timestamp 200, a queued frame stamped
                        // 100 is discarded and one stamped 200 is taken. Below Q, the first image
                        // is accepted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            image.format != ImageFormat.DEPTH_JPEG &&
                            image.timestamp != resultTimestamp
                        ) continue
                        // Cancelling the timeout stops the continuation from being resumed a
                        // second time.
                        imageReaderHandler.removeCallbacks(timeoutRunnable)
                        imageReader.setOnImageAvailableListener(null, null)
                        // Leftover images are closed so their buffers return to the reader.
                        while (imageQueue.size > 0) {
                            imageQueue.take().close()
                        }
                        cont.resume(CombinedCaptureResult(image, result, ExifInterface.ORIENTATION_ROTATE_270, imageReader.imageFormat))
                        return@launch
                    }
                }

            }
            // No image arrives for a failed capture, so the suspended call would otherwise wait
            // forever.
            override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                super.onCaptureFailed(session, request, failure)
                // No image comes for a failed capture, so the call resumes with the failure.
                cont.resumeWithException(RuntimeException("Capture failed, reason ${failure.reason}"))
            }
        }, imageReaderHandler)
    }

    /**
     * Writes the JPEG bytes to a new file; any other format fails the call with a
     * RuntimeException.
     */
    internal suspend fun saveResult(result: CombinedCaptureResult): File = suspendCoroutine { cont ->
        when (result.format) {

            // When the format is JPEG or DEPTH JPEG we can simply save the bytes as-is
            ImageFormat.JPEG, ImageFormat.DEPTH_JPEG -> {
                // JPEG images carry all their data in a single plane.
                val buffer = result.image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining()).apply { buffer.get(this) }
                try {
                    val output = createFile(requireContext(), "jpg")
                    FileOutputStream(output).use { it.write(bytes) }
                    cont.resume(output)
                } catch (exc: IOException) {
                    cont.resumeWithException(exc)
                }

            }

            else -> {
                val exc = RuntimeException("Unknown image format: ${result.image.format}")
                cont.resumeWithException(exc)
            }
        }
    }

    /**
     * Files go to the app's private files directory, named by the current time down to
     * milliseconds.
     */
    private fun createFile(context: Context, extension: String): File {
        val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
        return File(context.filesDir, "IMG_${sdf.format(Date())}.$extension")
    }

    /**
     * Each transition posts a new instance, so the observer renders even when the same kind of
     * state is posted again.
     */
    abstract class State
    class HintState : State()
    class PreparationState() : State()
    class PrerecordingState(val cameraDevice: CameraDevice, val profile: CamcorderProfile) : State()
    class PreviewState(val filePath: String) : State()
    class UploadingState(val filePath: String) : State()

    companion object {

        @JvmStatic fun newInstance() = SelfieFragment()
    }
}
