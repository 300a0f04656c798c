/*
 * Tests PanoramaController's sweep capture. frame builds a scene of vertical bands whose colour
 * depends only on the band index at x + offset, so a frame at a larger offset is the same scene
 * moved left and the tracker's measured motion can be checked against the offsets fed in. Tests
 * drive capture with StandInCamera ticks or by calling onFrame directly, and settle waits until
 * the capture and its save end. They check the saved mosaic and thumbnail, the speed warnings,
 * when a capture stops, the failure dialog and the controls.
 */
package com.solronia.camera;

import static com.solronia.camera.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.solronia.stubs.StandInCamera;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {
    /** Starts the app as a user, picks panorama in photo mode and waits for the camera's first frame. */
    static PanoramaController launchPanorama() throws InterruptedException {
        tap(AppTestSupport.launchAsUser().get().photoModule.panoramaButton);
        AppTestSupport.finishTrial();
        PanoramaController c = CameraActivity.activity.panorama;
        for (int i = 0; i < 100 && c.preview.getVisibility() != View.VISIBLE; i++) {
            AppTestSupport.run(50);
        }
        return c;
    }

    /** A camera frame of a scene that changes every width/32 pixels along x, seen from offset. */
    static Bitmap frame(int width, int height, int offset) {
        int[] pixels = new int[width * height];
        for (int x = 0; x < width; x++) {
            // floorDiv keeps bands width/32 wide for negative offsets too, as the backward sweep
            // needs; the band index times a fixed constant wraps in 32 bits and >>> 8 keeps its
            // top 24 bits as RGB, with alpha ORed in afterwards since | binds looser than >>>.
            // Width 320 gives bands of 10 px.
            int color = 0xFF000000 | (Math.floorDiv(x + offset, width / 32) * 0x9E3779B9) >>> 8;
            for (int y = 0; y < height; y++) {
                pixels[y * width + x] = color;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Waits for the end of the capture and its save. */
    static void settle(PanoramaController c) throws InterruptedException {
        // Polls while mode is 1 or busy is set, up to 1000 rounds of 50 ms.
        for (int i = 0; i < 1000 && (c.mode == 1 || c.busy); i++) {
            AppTestSupport.run(50);
        }
    }

    /** A sweep over 8 frame widths (the slider's end) of frames width x 8, in steps of step. */
    static void sweep(PanoramaController c, int width, int step) throws InterruptedException {
        tap(c.shutter);
        c.slider.setProgress(7);
        // Feeding stops when the tracker stops or after 40 frames.
        for (int i = 0; c.tracker.running && i < 40; i++) {
            c.onFrame(frame(width, 8, step * i));
        }
        settle(c);
    }

    @Test
    public void sweepOfTheCameraIsSavedAsMosaic() throws Exception {
        PanoramaController c = launchPanorama();
        CameraActivity activity = c.activity;
        assertEquals(320, c.preview.frame.getWidth());
        tap(c.shutter);
        StandInCamera.sweep = 80;
        int frames = 0;
        while (c.tracker.running && frames++ < 40) {
            StandInCamera.tick();
            AppTestSupport.run(0);
        }
        // 17 frames: the first at offset 0 and 16 steps of 80 px, 1280 px in all, which with the
        // 320-px frame gives the 1600-px mosaic checked below; the thumbnail is a quarter of it,
        // 400 x 60.
        assertEquals(17, frames);
        settle(c);

        Bitmap thumbnail = ((BitmapDrawable) activity.thumbnail.getDrawable()).getBitmap();
        assertEquals(400, thumbnail.getWidth());
        assertEquals(60, thumbnail.getHeight());
        assertNotNull(activity.thumbnailUri);
        // The first broadcast asks the media scanner to scan the file behind the thumbnail's URI.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(activity.thumbnailUri, scan.getData());
        File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertEquals(1, files.length);
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(1600, saved.getWidth());
        assertEquals(240, saved.getHeight());
        // The scene as the first frame saw it; each frame is brighter or darker, which moves every
        // channel alike, so the differences between channels are compared.
        StandInCamera.swept = 80;
        for (int x = 8; x < 1600; x += 16) {
            int want = StandInCamera.colorAt(x, 120, 320, 240);
            int got = saved.getPixel(x, 120);
            assertEquals(Color.red(want) - Color.green(want), Color.red(got) - Color.green(got), 12);
            assertEquals(Color.blue(want) - Color.green(want), Color.blue(got) - Color.green(got), 12);
        }
        // Afterwards the controller is idle again, mode 0 with the shutter enabled.
        assertEquals(0, c.mode);
        assertTrue(c.shutter.isEnabled());
    }

    /**
     * Speed is the mean of the last three steps in units of 80 px, missing steps counting as 0:
     * steps 80, 160, 40 and 0 give 80 / 3 / 80 = 1/3, then 1, 7/6 and 5/6. Only 7/6 exceeds 1, so
     * only that frame warns; exactly 1 does not.
     */
    @Test
    public void speedIsMeanOfLastThreeSteps() throws Exception {
        PanoramaController c = launchPanorama();
        tap(c.shutter);
        int[] offsets = {0, 80, 240, 280, 280};
        float[] speeds = {0, 1 / 3f, 1, 7 / 6f, 5 / 6f};
        for (int i = 0; i < offsets.length; i++) {
            c.onFrame(frame(320, 240, offsets[i]));
            AppTestSupport.run(0);
            assertEquals(speeds[i], c.tracker.speedX, 1e-4f);
            assertEquals(i == 3 ? "Too fast: turn more slowly" : "Keep turning slowly",
                    c.ui.text.getText().toString());
        }
        assertEquals(35, c.preview.getTranslationX(), 1e-3f);
        // Steps of 120 pixels: too fast from the third on, and so on every later frame.
        for (int i = 1; i <= 6; i++) {
            // Before this loop the last steps were 40 and 0, so i = 1 gives 0.67, i = 2 averages
            // 0, 120, 120 to speed 1 with no warning, and i = 3 reaches 1.5.
            c.onFrame(frame(320, 240, 280 + 120 * i));
            AppTestSupport.run(0);
            assertEquals(i >= 3 ? "Too fast: turn more slowly" : "Keep turning slowly",
                    c.ui.text.getText().toString());
        }
    }

    @Test
    public void captureStopsAfterHundredFramesAtOffsetBackwardsOrByUser() throws Exception {
        PanoramaController c = launchPanorama();
        tap(c.shutter);
        Bitmap still = frame(64, 16, 0);
        // A still frame fed 100 times keeps the capture running; the 101st stops it.
        for (int i = 0; i < 100; i++) {
            c.onFrame(still);
        }
        assertTrue(c.tracker.running);
        c.onFrame(still);
        assertFalse(c.tracker.running);
        settle(c);

        tap(c.shutter);
        int frames = 0;
        // Frames moving -80 px each stop after 17, like the forward sweep, and set reverse.
        while (c.tracker.running && frames < 40) {
            c.onFrame(frame(320, 240, -80 * frames++));
        }
        assertEquals(17, frames);
        assertTrue(c.reverse);
        settle(c);
        // ProgressPollThread is run by hand with polling set; progress must rise above 0 before
        // dismissProgress, after which the thread ends and progress reads 100.
        c.progressView.reset();
        c.polling = true;
        Thread poll = new ProgressPollThread(c);
        poll.start();
        for (int i = 0; i < 100 && c.progressView.getProgress() == 0; i++) {
            AppTestSupport.run(50);
        }
        c.dismissProgress();
        poll.join();
        assertEquals(100, c.progressView.getProgress());

        // Two frames 40 px apart turn the shutter into "Stop", and tapping it ends the capture.
        tap(c.shutter);
        c.onFrame(frame(320, 240, 0));
        c.onFrame(frame(320, 240, 40));
        assertEquals("Stop", c.shutter.getText().toString());
        tap(c.shutter);
        assertFalse(c.tracker.running);
        settle(c);
        // Each of the three captures leaves one file.
        assertEquals(3, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").list().length);
    }

    @Test
    public void emptyOrOversizedMosaicFinishesOrReportsFailure() throws Exception {
        PanoramaController c = launchPanorama();
        // Two taps with no frames between them stop the capture; nothing is saved and the
        // thumbnail stays hidden.
        tap(c.shutter);
        tap(c.shutter);
        settle(c);
        assertFalse(c.busy);
        assertEquals(View.INVISIBLE, c.activity.thumbnail.getVisibility());

        // Frames 4096 wide moving 2048 px end without a thumbnail or a dialog.
        sweep(c, 4096, 2048);
        assertEquals(View.INVISIBLE, c.activity.thumbnail.getVisibility());
        assertNull(c.dialogs.dialog);

        // Frames 1024 wide over 8 frame widths give 8 x 1024 + 1024 = 9216 by 8, which must fail
        // to save: the thumbnail shows without a URI, and the dialog's action is a
        // StopPanoramaRunnable whose positive button leaves mode 0 with the shutter enabled.
        sweep(c, 1024, 256);
        assertEquals(View.VISIBLE, c.activity.thumbnail.getVisibility());
        assertNull(c.activity.thumbnailUri);
        AlertDialog dialog = c.dialogs.dialog;
        assertTrue(dialog.isShowing());
        assertEquals("The panorama (9216 × 8) could not be saved.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(c.dialogs.action instanceof StopPanoramaRunnable);
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        assertEquals(0, c.mode);
        assertTrue(c.shutter.isEnabled());

        // A plain file where the pictures' folder goes: the save fails and leaves no row.
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        sweep(c, 320, 80);
        // No row is added while the folder is a file; once it is deleted, the next sweep recreates
        // it with one file and one row.
        assertEquals(0, TakePhotoTest.rows());
        assertTrue(folder.delete());
        sweep(c, 320, 80);
        assertEquals(1, TakePhotoTest.rows());
        assertEquals(1, folder.list().length);
    }

    @Test
    public void controlsFlipSliderAndOrientationWork() throws Exception {
        PanoramaController c = launchPanorama();
        // Tapping the preview at (0.5, 0.25) hides the controls, and a second tap shows them.
        tap(c.preview, 0.5f, 0.25f);
        assertEquals(View.INVISIBLE, c.controlsView.getVisibility());
        tap(c.preview, 0.5f, 0.25f);
        assertEquals(View.VISIBLE, c.controlsView.getVisibility());

        tap(c.flipView.getChildAt(1));
        AppTestSupport.run(600);
        assertEquals(1.5f, c.flipView.getScaleX(), 1e-3f);

        assertFalse(c.slider.isEnabled());
        // The slider still takes programmatic progress while disabled: 5 gives scaleX 10, and 7
        // gives 5 once the shutter has enabled it.
        c.slider.setProgress(5);
        assertEquals(10, c.scaleX, 0);
        tap(c.shutter);
        assertTrue(c.slider.isEnabled());
        c.slider.setProgress(7);
        assertEquals(5, c.scaleX, 0);

        // Orientation 100 gives a preview rotation of 90, and ORIENTATION_UNKNOWN leaves the last
        // rotation in place.
        c.orientationListener.onOrientationChanged(100);
        assertEquals(90, c.preview.rotation);
        c.orientationListener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        assertEquals(90, c.preview.rotation);
    }
}
