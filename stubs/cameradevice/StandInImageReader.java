// Stand-in for the camera device, which can't be had here: the images that the camera writes into
// an ImageReader. Each acquired image is a JPEG frame of the reader's size, drawn and compressed
// when it is acquired.
package cameradevice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@Implements(ImageReader.class)
public class StandInImageReader extends ShadowImageReader {
    @RealObject
    private ImageReader reader;

    @Implementation
    protected Image acquireNextImage() {
        // This never returns null and has no maxImages limit, whereas the platform returns null
        // when no image is queued and throws once maxImages images are held.
        return new JpegFrame(reader.getWidth(), reader.getHeight());
    }

    @Implementation
    protected Image acquireLatestImage() {
        // This is the same as acquireNextImage, whereas the platform also drops the older queued
        // images.
        return acquireNextImage();
    }

    private static final class JpegFrame extends Image {
        private final int width;
        private final int height;
        private final long timestamp = SystemClock.elapsedRealtimeNanos();
        private final Plane[] planes;

        JpegFrame(int width, int height) {
            this.width = width;
            this.height = height;
            // A grey scene with a white square in the middle.
            Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scene);
            canvas.drawColor(Color.GRAY);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(width / 3f, height / 3f, width * 2 / 3f, height * 2 / 3f, paint);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            scene.recycle();
            final ByteBuffer buffer = ByteBuffer.wrap(jpeg.toByteArray());
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * This does nothing, whereas on the platform a closed image frees its buffer and any later
         * access throws IllegalStateException.
         */
        @Override
        public void close() {
        }
    }
}
