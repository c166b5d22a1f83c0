// Stand-in for the camera device, which can't be had here: under Robolectric it gives the
// CameraManager a back and a front camera, and the CamcorderProfile that the recorder asks for.
// The other files of this folder are the device's side of the preview surface, the capture
// session, the image reader and the recorder; a test applies them with
// @Config(shadows = {StandInTextureView.class, StandInCaptureSession.class,
// StandInImageReader.class, StandInMediaRecorder.class}) and calls install() first.
package cameradevice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class StandInCamera {
    /** The device's format for JPEG streams. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    private StandInCamera() {
    }

    public static void install() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
        // CamcorderProfile finds its profiles through the old camera API's back camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Only QUALITY_480P for camera 0 is registered, whereas on a device every camera always
        // supports QUALITY_LOW and QUALITY_HIGH too.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    private static CameraCharacteristics characteristics(int facing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        // Each camera offers a single JPEG size, 1920x1080, plus 1280x720, whereas a device's
        // stream map lists many sizes per format.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(1920, 1080))
                .addOutputSize(new Size(1280, 720))
                .build());
        return characteristics;
    }
}
