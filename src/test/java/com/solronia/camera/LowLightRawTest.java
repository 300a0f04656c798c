/*
 * Tests low-light and RAW capture through Camera2ProxyImpl, with frames supplied by StandInCamera.
 * A low-light shot must save one JPEG whose pixels are the per-pixel average of the burst's YUV
 * frames, checked by recomputing that average from StandInCamera.yuvFrames and converting it to
 * RGB; a RAW shot must save a DNG whose EXIF and 16-bit samples follow that frame's capture
 * result. The shoot helper taps the shutter, runs the main loop, then waits on the save thread's
 * monitor until its queue drains before listing the files.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Environment;

import com.solronia.stubs.ShadowStandInImageReader.Frame;
import com.solronia.stubs.StandInCamera;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LowLightRawTest {
    @Test
    public void lowLightShutterSavesAverageOfBurstAndIgnoresASecondTapWhileItRuns() throws Exception {
        PhotoModule module = launchWith(1);
        // The shutter is tapped here and again inside shoot while the burst runs; one photo from
        // five frames is expected, so the second tap must be ignored.
        AppTestSupport.tap(module.captureButton);
        File[] photos = shoot(module, ".jpg");
        assertEquals(1, photos.length);
        assertEquals(5, StandInCamera.yuvFrames.size());
        assertAverage(BitmapFactory.decodeFile(photos[0].getPath()), StandInCamera.yuvFrames);
        // previewState must be back at 1 once the burst is done.
        assertEquals(1, ((Camera2ProxyImpl) module.cameraProxy).manager.previewState);
        // yuvFrames grows by five per burst across shots, so three shots give 15; turning
        // toggleButtons[0] on does not change the burst length.
        assertEquals(2, shoot(module, ".jpg").length);
        ControlsTest.tapControl(module, module.toggleButtons[0]);
        assertEquals(3, shoot(module, ".jpg").length);
        assertEquals(15, StandInCamera.yuvFrames.size());
    }

    @Test
    public void lowlightImagesSetsBurstLengthAndRebuildsReader() throws Exception {
        PhotoModule module = launchWith(1);
        // Setting lowlight-images to 6 and refreshing settings makes the next burst six frames,
        // and the newest photo is checked against all six.
        module.parameters.set("lowlight-images", "6");
        assertEquals("6", module.parameters.get("lowlight-images"));
        module.refreshSettings();
        File[] photos = shoot(module, ".jpg");
        assertEquals(6, StandInCamera.yuvFrames.size());
        assertAverage(BitmapFactory.decodeFile(photos[photos.length - 1].getPath()), StandInCamera.yuvFrames);
    }

    @Test
    public void takeLowLightPhotoTakesPlaneJOfFrameIWithEachPlanesStrides() throws Exception {
        PhotoModule module = launchWith(1);
        Camera2ProxyImpl proxy = (Camera2ProxyImpl) module.cameraProxy;
        module.parameters.setPictureSize(4, 4);
        module.parameters.set("lowlight-images", "2");
        // The two frames average to Y 120, U 120, V 140, so every pixel must be about R 120 +
        // 1.402 x 12 = 137, G 120 + 0.344 x 8 - 0.714 x 12 = 114, B 120 - 1.772 x 8 = 106. Reading
        // the zero padding at each row's end would pull the average down.
        proxy.lowLightImages = new Image[] {planar(60, 100, 170), planar(180, 140, 110)};
        byte[] jpeg = proxy.takeLowLightPhoto();
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        for (int i = 0; i < 16; i++) {
            assertColor(photo.getPixel(i % 4, i / 4), 120, 120, 140);
        }
    }

    @Test
    public void rawShutterSavesDngWithEachFramesCaptureResult() throws Exception {
        PhotoModule module = launchWith(2);
        StandInCamera.sensitivity = 800;
        shoot(module, ".dng");
        // After a RAW shot completes, rawSemaphore must be back at one permit.
        assertEquals(1, ((Camera2ProxyImpl) module.cameraProxy).rawSemaphore.availablePermits());
        StandInCamera.sensitivity = 1600;
        File[] raws = shoot(module, ".dng");
        assertEquals(2, raws.length);
        for (int i = 0; i < 2; i++) {
            ExifInterface dng = new ExifInterface(raws[i].getPath());
            assertEquals(640, dng.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
            // Each file carries its own frame's ISO: 800 for the first, 1600 for the second (800
            // << i).
            assertEquals(800 << i, dng.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0));
            assertEquals(0.01, dng.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-9);
            try (RandomAccessFile file = new RandomAccessFile(raws[i], "r")) {
                int x = 320, y = 240;
                // Samples are 16-bit little-endian from the strip offset, two bytes per pixel in
                // rows of 640; the pixel's R + G + B, 0 to 765, must be scaled to 0 to 1023, so
                // white reads 1023.
                file.seek(dng.getAttributeInt(ExifInterface.TAG_STRIP_OFFSETS, 0) + 2 * (y * 640 + x));
                int c = StandInCamera.colorAt(x, y, 640, 480);
                assertEquals((Color.red(c) + Color.green(c) + Color.blue(c)) * 1023 / 765,
                        file.read() | file.read() << 8);
            }
        }
        // With low light on too, the shot is the low-light burst alone: its session has no raw output.
        ControlsTest.tapControl(module, module.toggleButtons[1]);
        assertEquals(3, shoot(module, ".jpg").length);
        // The two RAW shots added no YUV frames, so the count is one burst of five.
        assertEquals(5, StandInCamera.yuvFrames.size());
    }

    /** Launches the app and turns on the toggle button of that index (1 low light, 2 RAW). */
    private static PhotoModule launchWith(int toggle) throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        ControlsTest.tapControl(module, module.toggleButtons[toggle]);
        AppTestSupport.run(200);
        return module;
    }

    /** Taps the shutter and returns the saved files of that type, oldest first. */
    private static File[] shoot(PhotoModule module, String suffix) throws Exception {
        AppTestSupport.tap(module.captureButton);
        // 1500 ms of main-loop time covers the burst; then the save thread is waited on, 50 ms at
        // a time, and wait needs its monitor held, hence the synchronized block.
        AppTestSupport.run(1500);
        synchronized (module.saveThread) {
            while (!module.saveThread.saveQueue.isEmpty()) {
                module.saveThread.wait(50);
            }
        }
        File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
                .listFiles((dir, name) -> name.endsWith(suffix));
        Arrays.sort(files);
        return files;
    }

    /** Each sampled pixel is the per-pixel average of the frames' Y, U and V. */
    private static void assertAverage(Bitmap photo, List<Frame> frames) {
        // Seven sample points run along a diagonal, from (w/8, 7h/8) to (7w/8, h/8).
        for (int i = 1; i < 8; i++) {
            int x = i * photo.getWidth() / 8, y = (8 - i) * photo.getHeight() / 8;
            float[] yuv = new float[3];
            for (Frame f : frames) {
                // s is 1 for the Y plane and 2 for U and V, whose planes are half size each way,
                // so chroma is read at (x/2, y/2) with each plane's own strides; & 0xff reads the
                // bytes unsigned.
                for (int p = 0, s = 1; p < 3; p++, s = 2) {
                    yuv[p] += (f.buffers[p].get(y / s * f.rowStrides[p] + x / s * f.pixelStrides[p]) & 0xff)
                            / (float) frames.size();
                }
            }
            assertColor(photo.getPixel(x, y), yuv);
        }
    }

    private static void assertColor(int color, float... yuv) {
        // Full-range YUV to RGB with yuv[1] as U and yuv[2] as V; red and blue are clamped at 255,
        // and each channel may differ by 6 to allow for JPEG loss.
        assertEquals(Math.min(255, yuv[0] + 1.402f * (yuv[2] - 128)), Color.red(color), 6);
        assertEquals(yuv[0] - 0.344f * (yuv[1] - 128) - 0.714f * (yuv[2] - 128), Color.green(color), 6);
        assertEquals(Math.min(255, yuv[0] + 1.772f * (yuv[1] - 128)), Color.blue(color), 6);
    }

    /** A 4x4 YUV_420_888 image in separate planes (pixel stride 1), rows padded with zeros. */
    private static Image planar(int... yuv) {
        Image.Plane[] planes = new Image.Plane[3];
        for (int p = 0; p < 3; p++) {
            // Y rows are 4 bytes padded to 6 and chroma rows 2 padded to 3; width doubles as the
            // row count because the image is square, so the buffers hold 24 and 6 bytes.
            int stride = p == 0 ? 6 : 3, width = p == 0 ? 4 : 2;
            ByteBuffer buffer = ByteBuffer.allocateDirect(stride * width);
            for (int i = 0; i < stride * width; i++) {
                buffer.put(i, (byte) (i % stride < width ? yuv[p] : 0));
            }
            planes[p] = new Image.Plane() {
                public int getRowStride() { return stride; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return buffer; }
            };
        }
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return 4; }
            public int getHeight() { return 4; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public void close() { }
            public Plane[] getPlanes() { return planes; }
        };
    }
}
