/*
 * Builds cache paths for videos and images, shrinks and turns JPEGs upright, configures a
 * MediaRecorder from a CamcorderProfile and opens camera2 sessions. setupFor must run on a
 * recorder before captureVideoAsync, because that call reads the recorder's surface and starts the
 * recorder. Both session helpers run in MainScope and suspend until an ObservableCameraState,
 * observed on the given lifecycle, reports a state. They then return the session or null.
 * observeOnce and blink are small helpers for LiveData and View.
 */
package com.lannenex.mati_kyc_sdk.ui.media

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.CamcorderProfile
import android.media.ExifInterface
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.math.log2
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Passed to setMaxDuration, which takes milliseconds, so recordings stop after 15 seconds.
 */
const val MAX_RECORDING_DURATION = 15000

fun Context.getVideoFilePath(): String {
    // When cacheDir is null the result is only a bare file name like <millis>.mp4, with no
    // directory.
    val path = if (cacheDir == null) "" else cacheDir.absolutePath + "/"
    return path + System.currentTimeMillis() + ".mp4"
}

fun Context.getImagePath(fileName: String): String {
    return "${cacheDir}/${fileName}.jpg"
}

fun rotateAndScaleDown(srcPath: String, dstPath: String): String {
    val scaleDownTo = 600

    val ei = ExifInterface(srcPath)
    // A missing tag reads as 0, which falls to the else branch below and keeps the bitmap as
    // decoded.
    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

    val options = BitmapFactory.Options()
    // This decode reads only the bounds: it fills outWidth and outHeight without allocating
    // pixels.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(srcPath, options)

    val (actualWidth, actualHeight) = Pair(options.outWidth,  options.outHeight)
    val smallerSide = Math.min(actualWidth, actualHeight).toDouble()

    val ratio = smallerSide / scaleDownTo.toDouble()
    // Picks the largest power-of-two subsample that keeps the smaller side at or above 600. A
    // 4000x3000 photo gives ratio 5.0, log2 of about 2.32 and floor 2, so inSampleSize is 4 and
    // the bitmap is 1000x750. A smaller side under 600 gives a negative exponent and a sample size
    // of 0, which BitmapFactory treats as 1.
    val optimalRatio = Math.floor(log2(ratio))

    // fresh options so the bitmap is actually decoded, only subsampled
    val scaleOptions = BitmapFactory.Options().apply {
        inSampleSize = Math.pow(2.0, optimalRatio).toInt()
    }

    val scaledBitmap = BitmapFactory.decodeFile(srcPath, scaleOptions)
    // Only the three plain rotation tags are matched, so any other orientation value keeps the
    // decoded pixels as they are.
    val rotatedBitmap = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> scaledBitmap.rotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> scaledBitmap.rotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> scaledBitmap.rotate(270f)
        else -> scaledBitmap
    }

    // use closes the stream even if compress throws.
    FileOutputStream(dstPath).use { rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    return dstPath
}


/**
 * Returns a new rotated bitmap and recycles the receiver, so callers must not touch the original
 * afterwards. A 0 degree call returns the same instance untouched.
 */
fun Bitmap.rotate(degree: Float): Bitmap {
    return if (degree == 0f) {
        this
    } else {
        val matrix = Matrix()
        matrix.postRotate(degree)
        val rotated = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        this.recycle()
        rotated
    }
}

/**
 * Calls follow the order MediaRecorder requires: sources first, then output format, then encoders
 * and sizes, then output file, with prepare last. The SURFACE source lets a camera2 session feed
 * frames through mediaRecorder.surface. Audio is configured only when needAudio is true.
 */
fun MediaRecorder.setupFor(needAudio: Boolean, pathToMedia: String, profile: CamcorderProfile) {
    setVideoSource(MediaRecorder.VideoSource.SURFACE)
    if (needAudio) setAudioSource(MediaRecorder.AudioSource.MIC)
    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    // Uses H263 below API 23 (M) and H264 from M onward.
    setVideoEncoder(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) MediaRecorder.VideoEncoder.H263 else MediaRecorder.VideoEncoder.H264)
    setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight)
    setVideoEncodingBitRate(profile.videoBitRate)
    setVideoFrameRate(profile.videoFrameRate)

    if (needAudio) {
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioEncodingBitRate(profile.audioBitRate)
        setAudioSamplingRate(profile.audioSampleRate)
    }

    setOrientationHint(270)
    setOutputFile(pathToMedia)
    setMaxDuration(MAX_RECORDING_DURATION)
    prepare()
}


@SuppressLint("InlinedApi")
fun getSupportedProfile() : CamcorderProfile {
    // Tries the qualities in this order and takes the first one the device has, so 480P wins when
    // present. If none match, first throws NoSuchElementException.
    val profile = listOf(
        CamcorderProfile.QUALITY_480P,
        CamcorderProfile.QUALITY_720P,
        CamcorderProfile.QUALITY_QVGA,
        CamcorderProfile.QUALITY_CIF,
        CamcorderProfile.QUALITY_1080P
    ).first { (CamcorderProfile.hasProfile(it)) }

    return CamcorderProfile.get(profile)
}
/**
 * Fades the view from transparent to opaque and back without end, after a 20 ms start offset.
 */
fun View.blink(duration: Long) {
    AlphaAnimation(0.0f, 1.0f).also {
        it.duration = duration
        it.startOffset = 20
        it.repeatMode = Animation.REVERSE
        it.repeatCount = Animation.INFINITE
        startAnimation(it)
    }
}

/**
 * Completes once the session callback reports a state. A configured session gets a repeating
 * preview request and is returned. Any other state closes the session and yields null.
 */
@SuppressLint("MissingPermission")
fun CameraDevice.createPreviewSessionAsync(lifecycle: LifecycleOwner, previewSurface: Surface): Deferred<CameraCaptureSession?> =
        MainScope().async {
            val surfaces = listOf(previewSurface)
            val captureRequest = createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                surfaces.forEach { surface -> addTarget(surface) }
            }
            var cameraCallback: ObservableCameraState? = null
            suspendCancellableCoroutine<CameraCaptureSession?> {
                cameraCallback = ObservableCameraState().apply {
                    observe(lifecycle) { state ->
                        when (state) {
                            is ObservableCameraState.StateConfigured -> {
                                state.session.setRepeatingRequest(captureRequest.build(), null, null)
                                it.resume(state.session)
                            }
                            else -> {
                                state.session.close()
                                it.resume(null)
                            }
                        }
                    }
                }
                createCaptureSession(surfaces, cameraCallback!!, null)
            }.also {
                // Runs after the continuation resumes and drops the observer, so later state
                // changes no longer reach it.
                cameraCallback?.removeObservers(lifecycle)
            }
        }

/**
 * Works like createPreviewSessionAsync but uses TEMPLATE_RECORD and targets both the preview
 * surface and the recorder's surface. The recorder must already be prepared by setupFor.
 */
@SuppressLint("MissingPermission")
fun CameraDevice.captureVideoAsync(lifecycle: LifecycleOwner, previewSurface: Surface, mediaRecorder: MediaRecorder): Deferred<CameraCaptureSession?> =
        MainScope().async {
            try {
                val surfaces = listOf(previewSurface, mediaRecorder.surface)
                val captureRequest = createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                    surfaces.forEach { surface -> addTarget(surface) }
                }
                var cameraCallback: ObservableCameraState? = null
                suspendCancellableCoroutine<CameraCaptureSession?> {
                    cameraCallback = ObservableCameraState().apply {
                        observe(lifecycle) { state ->
                            when (state) {
                                is ObservableCameraState.StateConfigured -> {
                                    state.session.setRepeatingRequest(captureRequest.build(), null, null)
                                    // Recording starts only after the repeating request is sending
                                    // frames to the recorder surface.
                                    mediaRecorder.start()
                                    it.resume(state.session)
                                }
                                else -> {
                                    state.session.close()
                                    it.resume(null)
                                }
                            }
                        }
                    }
                    createCaptureSession(surfaces, cameraCallback!!, null)
                }.also {
                    cameraCallback?.removeObservers(lifecycle)
                }
            }
            catch (e:Exception){
                // Any exception thrown in the try block is logged here and turned into a null
                // result.
                Log.e("Mediautils", "Mediarecorder strikes back $e", )
               null
            }
        }


/**
 * Skips the first onChanged, which on a LiveData that already holds a value is that current value.
 * It then passes the next value to observer and unregisters.
 */
inline fun<T> LiveData<T>.observeOnce(lifecycle: LifecycleOwner, crossinline  observer: (T) -> Unit){
    var first = true
    observe(lifecycle, object : Observer<T>{
        override fun onChanged(t: T?) {
            if (first){
                first = false
            } else {
                observer(t as T)
                this@observeOnce.removeObserver(this)
            }
        }
    })
}
