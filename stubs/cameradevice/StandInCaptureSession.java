// Stand-in for the camera device, which can't be had here: the device's side of a capture
// session. A single capture takes one frame and hands it to each of the request's target surfaces
// (an ImageReader then has an image available); nothing is in flight to stop or abort, and capture
// results are not reported.
package cameradevice;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        for (Surface target : request.getTargets()) {
            Canvas frame = target.lockCanvas(null);
            target.unlockCanvasAndPost(frame);
        }
        // The sequence id is always 1 and the listener is never called, whereas the platform gives
        // each capture its own id and reports its results.
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
    }

    @Implementation
    protected void abortCaptures() {
    }
}
