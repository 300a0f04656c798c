/*
 * Stand-in for the camera device's output into an ImageReader (test side): frames that the
 * stand-in camera writes are queued here and handed to the images the app acquires, as a JPEG
 * made with Bitmap.compress, YUV_420_888 planes with padded rows, or 16-bit RAW_SENSOR data, all of
 * StandInCamera.colorAt's test picture, each colour scaled by the request's gain and clamped. Like
 * a sensor whose exposure drifts, each YUV frame is a step brighter than the last (four steps, then
 * again from the first).
 */
package com.solronia.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(ImageReader.class)
public class ShadowStandInImageReader extends ShadowImageReader {
    /** Frames by format, size, brightness step and sweep; the buffers are only read, so readers share them. */
    private static final Map<String, Frame> FRAMES = new HashMap<>();

    @RealObject private ImageReader realReader;
    private final Queue<Frame> frames = new ConcurrentLinkedQueue<>();
    private volatile boolean closed;

    /** The planes of one frame. */
    public static final class Frame {
        public final ByteBuffer[] buffers;
        public final int[] rowStrides;
        public final int[] pixelStrides;

        Frame(ByteBuffer[] buffers, int[] rowStrides, int[] pixelStrides) {
            this.buffers = buffers;
            this.rowStrides = rowStrides;
            this.pixelStrides = pixelStrides;
        }
    }

    /** Writes one frame into the ImageReader behind the surface; other surfaces get nothing. */
    static void writeFrame(Surface surface, float gain, Integer jpegOrientation) {
        if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
            return;
        }
        Object owner = ReflectionHelpers.getField(surface, "this$0");
        if (!(owner instanceof ShadowStandInImageReader) || ((ShadowStandInImageReader) owner).closed) {
            return;
        }
        ShadowStandInImageReader reader = (ShadowStandInImageReader) owner;
        int format = reader.realReader.getImageFormat();
        synchronized (StandInCamera.yuvFrames) {
            boolean yuv = format == ImageFormat.YUV_420_888;
            Frame frame = frame(format, reader.realReader.getWidth(), reader.realReader.getHeight(),
                    gain, yuv ? StandInCamera.yuvFrames.size() % 4 : 0);
            reader.frames.add(format == ImageFormat.JPEG ? StandInCamera.withExif(frame, jpegOrientation) : frame);
            if (yuv) {
                StandInCamera.yuvFrames.add(frame);
            }
        }
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        super.close();
    }

    /** Gives each image the oldest frame written and not yet taken. */
    @Implementation
    @Override
    protected int nativeImageSetup(Image image) {
        int status = super.nativeImageSetup(image);
        if (status == 0) {
            ShadowStandInSurfaceImage shadowImage = Shadow.extract(image);
            shadowImage.frame = frames.poll();
        }
        return status;
    }

    private static synchronized Frame frame(int format, int width, int height, float gain, int step) {
        String key = format + ":" + width + "x" + height + "*" + gain + ":" + step + "@" + StandInCamera.sweep
                + ":" + StandInCamera.swept;
        Frame frame = FRAMES.get(key);
        if (frame == null) {
            frame = makeFrame(format, width, height, gain, step);
            FRAMES.put(key, frame);
        }
        return frame;
    }

    private static Frame makeFrame(int format, int width, int height, float gain, int step) {
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = StandInCamera.colorAt(x, y, width, height);
                colors[y * width + x] = Color.rgb(clamp(Math.round(Color.red(c) * gain)),
                        clamp(Math.round(Color.green(c) * gain)), clamp(Math.round(Color.blue(c) * gain)));
            }
        }
        if (format == ImageFormat.JPEG) {
            Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            bitmap.recycle();
            return new Frame(new ByteBuffer[] {direct(out.toByteArray())}, new int[] {0}, new int[] {0});
        }
        if (format == ImageFormat.RAW_SENSOR) {
            // 10-bit grey levels in 16-bit little-endian words.
            byte[] raw = new byte[width * height * 2];
            for (int i = 0; i < colors.length; i++) {
                int c = colors[i];
                int grey = (Color.red(c) + Color.green(c) + Color.blue(c)) * 1023 / 765;
                raw[2 * i] = (byte) grey;
                raw[2 * i + 1] = (byte) (grey >> 8);
            }
            return new Frame(new ByteBuffer[] {direct(raw)}, new int[] {2 * width}, new int[] {2});
        }
        // YUV_420_888 as a device may lay it out: a Y plane and interleaved U/V (pixel stride 2),
        // the V plane starting one byte after the U plane, rows padded to their strides.
        int yStride = width + 32;
        int uvStride = width + 16;
        byte[] luma = new byte[(height - 1) * yStride + width];
        byte[] chroma = new byte[(height / 2 - 1) * uvStride + width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = colors[y * width + x];
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                luma[y * yStride + x] = (byte) clamp((299 * r + 587 * g + 114 * b) / 1000 + 16 * step);
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = (y / 2) * uvStride + x;
                    chroma[i] = (byte) clamp((-169 * r - 331 * g + 500 * b) / 1000 + 128);
                    chroma[i + 1] = (byte) clamp((500 * r - 419 * g - 81 * b) / 1000 + 128);
                }
            }
        }
        ByteBuffer uv = direct(chroma);
        ByteBuffer u = slice(uv, 0, chroma.length - 1);
        ByteBuffer v = slice(uv, 1, chroma.length - 1);
        return new Frame(new ByteBuffer[] {direct(luma), u, v},
                new int[] {yStride, uvStride, uvStride}, new int[] {1, 2, 2});
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static ByteBuffer direct(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(offset);
        copy.limit(offset + length);
        return copy.slice();
    }
}
