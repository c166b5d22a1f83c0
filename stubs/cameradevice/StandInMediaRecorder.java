// Stand-in for the camera device, which can't be had here: the recorder's encoder. A recording
// ends by itself once its maximum duration has passed (the info listener is told on the main
// thread), and stop() writes a small MP4 file at the output path: an "ftyp" box, then an "mdat"
// box holding the recorded milliseconds.
package cameradevice;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class StandInMediaRecorder extends ShadowMediaRecorder {
    @RealObject
    private MediaRecorder recorder;
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
        if (getMaxDuration() > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getState() == STATE_RECORDING && getInfoListener() != null) {
                        // Only the listener is told, whereas the platform also stops the recording
                        // itself; here the recorder stays recording until stop().
                        getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                    }
                }
            }, getMaxDuration());
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // Forty fixed bytes are written without any encoded media, whereas the platform writes the
        // encoded audio and video.
        ByteBuffer file = ByteBuffer.allocate(40);
        file.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp42".getBytes(StandardCharsets.US_ASCII));
        file.putInt(16).put("mdat".getBytes(StandardCharsets.US_ASCII)).putLong(SystemClock.uptimeMillis() - startedAt);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(file.array());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
