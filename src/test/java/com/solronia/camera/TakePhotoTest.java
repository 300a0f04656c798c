/*
 * Drives PhotoModule from its buttons under Robolectric and checks what a capture leaves behind:
 * JPEG files in DCIM/Camera, MediaStore rows, the thumbnail, the shutter sound and the capture
 * requests in StandInCamera.requests. Each test launches through AppTestSupport, taps controls
 * through the ControlsTest helpers, then calls settle. settle moves the simulated clock on and
 * blocks on the save thread's monitor until its queue is empty, so file and row checks see every
 * queued save. File and request counts grow within a test, so each assertion depends on every shot
 * taken before it in that test.
 */
package com.solronia.camera;

import static com.solronia.camera.AppTestSupport.tap;
import static com.solronia.camera.ControlsTest.tapAction;
import static com.solronia.camera.ControlsTest.tapControl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;

import com.solronia.stubs.StandInCamera;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {
    /**
     * The folder the saves are counted in; two tests create a plain file at this path so that a
     * save into it fails.
     */
    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    /** Lets the capture run, then waits until the save thread has emptied its queue. */
    private static void settle(PhotoModule module, long millis) throws InterruptedException {
        // First lets capture and its callbacks run for the given simulated time, so the JPEGs
        // reach the save queue.
        AppTestSupport.run(millis);
        // The queue is read under the save thread's own monitor, the same lock the last test uses
        // to free a queue place; wait(50) releases it and rechecks every 50 ms even if no notify
        // comes.
        synchronized (module.saveThread) {
            while (!module.saveThread.saveQueue.isEmpty()) {
                module.saveThread.wait(50);
            }
        }
        // A run with no time advance handles whatever was queued on the main looper while this
        // thread waited, before the caller asserts.
        AppTestSupport.run(0);
    }

    private static int requestsWith(CaptureRequest.Key<Integer> key, int value) {
        synchronized (StandInCamera.requests) {
            // Integer.valueOf(value).equals(...) gives false, not an unboxing error, for a request
            // that leaves the key unset; the list's own monitor is held while it is streamed.
            return (int) StandInCamera.requests.stream().filter(r -> Integer.valueOf(value).equals(r.get(key))).count();
        }
    }

    /** The MediaStore row of the last picture: width, height, orientation. */
    private static String row(CameraActivity activity) {
        // Reads only the row at activity.thumbnailUri, that is, the latest picture; with no row,
        // the moveToFirst assertion fails before getInt is reached. Result reads e.g.
        // "640x480@90".
        try (Cursor row = activity.getContentResolver().query(activity.thumbnailUri, new String[] {
                ImageColumns.WIDTH, ImageColumns.HEIGHT, ImageColumns.ORIENTATION}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getInt(0) + "x" + row.getInt(1) + "@" + row.getInt(2);
        }
    }

    /** How many MediaStore rows of pictures there are. */
    static int rows() {
        // Counts every image row in external storage, so a save that fails must leave this at
        // zero.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void sizeThenShutterSavesJpegOfLargestSizeAndResumesPreviewAlsoAfterATurn() throws Exception {
        ActivityController<CameraActivity> app = AppTestSupport.launchAsUser();
        CameraActivity activity = app.get();
        PhotoModule module = activity.photoModule;
        tapAction(module, ControlsPanel.FAST_MODE);
        // After FAST_MODE the picture width is 320; one tap on the size control before the shot
        // must give the 640x480 file checked below.
        assertEquals(320, module.parameters.getPictureSize().width);
        tapControl(module, module.pictureSizeButton);
        tap(module.captureButton);
        settle(module, 500);

        File[] files = folder().listFiles();
        assertEquals(1, files.length);
        Bitmap picture = BitmapFactory.decodeFile(files[0].getPath());
        String size = picture.getWidth() + "x" + picture.getHeight();
        assertEquals("640x480", size);
        // The row's size must equal the decoded JPEG's and its orientation must be 0, as no sensor
        // event has turned the device yet.
        assertEquals(size + "@0", row(activity));
        assertEquals(View.VISIBLE, activity.thumbnail.getVisibility());
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        // Message 22 must not be pending after this shot; the silent manual shot in a later test
        // expects it pending.
        assertFalse(module.mHandler.hasMessages(22));
        assertEquals(1, activity.renderer.animState);
        // Exactly one AE precapture start trigger is sent for this one shot.
        assertEquals(1, requestsWith(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START));
        // After the capture the newest request is a preview one again, so the preview goes on.
        assertEquals(CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW,
                (int) StandInCamera.lastRequest().get(CaptureRequest.CONTROL_CAPTURE_INTENT));

        // A turn to landscape: the same activity and camera go on, with no second trial.
        CameraManager.CameraProxy camera = module.cameraProxy;
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange keeps the activity instance only if it handles the change itself;
        // the next check demands the same activity, the same camera proxy and no new trial.
        app.configurationChange();
        AppTestSupport.run(0);
        assertTrue(app.get() == activity && module.cameraProxy == camera && !activity.trialRunning);
        // The root must be laid out wider than high after the turn.
        assertTrue(activity.root.getWidth() > activity.root.getHeight());
        tap(module.captureButton);
        settle(module, 500);
        // Two files: the one before the turn and this one.
        assertEquals(2, folder().list().length);
    }

    @Test
    public void burstSavesBurstCountPhotosTimerWaitsItsSecondsAndTheirButtonsTurnThemOff() throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        tapAction(module, 0);
        tap(module.captureButton);
        // The capture button goes disabled as soon as the sequence starts and must stay so until
        // its last picture.
        assertFalse(module.captureButton.isEnabled());
        settle(module, 200);
        assertEquals(1, folder().list().length);
        // After 200 ms only the first picture is saved and the label reads 1/burstCount, e.g. 1/3.
        assertEquals("1/" + module.burstCount, module.burstProgress.getText().toString());
        assertEquals(View.VISIBLE, module.burstProgress.getVisibility());
        // 1500 ms more finishes the sequence: three files, label gone, button enabled again.
        settle(module, 1500);
        assertEquals(3, module.burstCount);
        assertEquals(3, folder().list().length);
        assertEquals(View.GONE, module.burstProgress.getVisibility());
        assertTrue(module.captureButton.isEnabled());

        tapAction(module, 5);
        tap(module.captureButton);
        // Stopping 200 ms short of timerSeconds must show no new file yet; e.g. with timerSeconds
        // 3 the check runs at 2800 ms with still three files.
        settle(module, module.timerSeconds * 1000L - 200);
        assertEquals(3, folder().list().length);
        settle(module, 1500);
        // Three more files, so the earlier setting still applies together with the timer.
        assertEquals(6, folder().list().length);

        tapControl(module, module.burstButton);
        // Tapping both buttons turns both modes off, so one tap gives exactly one file.
        tapControl(module, module.timerButton);
        tap(module.captureButton);
        settle(module, 500);
        assertEquals(7, folder().list().length);
        // Seven still-capture requests for seven files: each picture came from its own request.
        assertEquals(7, requestsWith(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE));
    }

    @Test
    public void pauseOrBurstButtonEndsABurstAndHdrBurstTakesBurstCountPairs() throws Exception {
        ActivityController<CameraActivity> controller = AppTestSupport.launchAsUser();
        PhotoModule module = controller.get().photoModule;
        tapAction(module, 0);
        tap(module.captureButton);
        settle(module, 150);
        // 150 ms into a sequence, pause then resume must end it: the button comes back enabled and
        // the label hides.
        controller.pause().resume();
        AppTestSupport.run(500);
        assertTrue(module.captureButton.isEnabled());
        assertEquals(View.GONE, module.burstProgress.getVisibility());

        tap(module.captureButton);
        AppTestSupport.run(100);
        // A sequence stopped from its own button 100 ms in must hide the label as well.
        tapControl(module, module.burstButton);
        settle(module, 1000);
        assertEquals(View.GONE, module.burstProgress.getVisibility());
        tapAction(module, 0);
        tapAction(module, 1);
        tap(module.captureButton);
        settle(module, 3000);
        // The total counts every still request of this test, the two cut-short sequences included,
        // so a change in when a sequence stops changes this number.
        assertEquals(9, requestsWith(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE));
        // The button must be enabled again after the last sequence.
        assertTrue(module.captureButton.isEnabled());
    }

    @Test
    public void failedSaveLeavesNoRowAndTurnedShotKeepsTurnPlaceAndThumbnail() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer and the last known GPS position are set up before launch, so the app
        // finds both when it starts.
        shadowOf(sensors).addSensor(accelerometer);
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(48.8584);
        place.setLongitude(-2.2945);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
        CameraActivity activity = AppTestSupport.launchAsUser().get();
        PhotoModule module = activity.photoModule;
        ControlsTest.choose(module, "pref_camera_recordlocation_key", "on");
        // mkdirs makes only DCIM; a plain file then sits where the Camera folder goes, so the save
        // cannot write there.
        assertTrue(folder().getParentFile().mkdirs() && folder().createNewFile());
        AppTestSupport.tap(module.captureButton);
        settle(module, 500);
        // The failed save must insert no MediaStore row.
        assertEquals(0, rows());
        // Removing the blocking file lets the next save create the folder.
        assertTrue(folder().delete());

        // Turned a quarter turn clockwise: gravity pulls along the device's -x axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {-9.8f, 0, 0}).setTimestamp(1).build());
        AppTestSupport.tap(module.captureButton);
        settle(module, 500);
        // The row keeps 640x480 and records orientation 90 from the turn event.
        assertEquals("640x480@90", row(activity));
        assertEquals(1, rows());
        String path = folder().listFiles()[0].getPath();
        ExifInterface exif = new ExifInterface(path);
        // The EXIF must carry the same turn and, since location recording is on, the coordinates
        // set above within 1e-4.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(48.8584, latLong[0], 1e-4);
        assertEquals(-2.2945, latLong[1], 1e-4);
        Bitmap shown = ((BitmapDrawable) activity.thumbnail.getDrawable()).getBitmap();
        // The thumbnail is a scaled-down bitmap at most 160 pixels wide.
        assertTrue(shown.getWidth() <= 160);
        int expected = BitmapFactory.decodeFile(path).getPixel(480, 120);
        // Pixel (480,120) of the 640x480 file is three quarters across and a quarter down; the
        // same relative place in the thumbnail must match within 8 in red and green, so the
        // thumbnail is not turned against the stored pixels.
        int pixel = shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 4);
        assertEquals(Color.red(expected), Color.red(pixel), 8);
        assertEquals(Color.green(expected), Color.green(pixel), 8);
    }

    @Test
    public void silentManualShotSkipsPrecaptureAndTellsOfAFailedSave() throws Exception {
        // ISO 400 is committed to the settings before launch, so the module starts with it.
        AppTestSupport.settings().edit().putString("pref_camera_iso_key", "400").commit();
        CameraActivity activity = AppTestSupport.launchAsUser().get();
        PhotoModule module = activity.photoModule;
        tapAction(module, 2);
        // The same blocking file as above makes this save fail.
        assertTrue(folder().getParentFile().mkdirs() && folder().createNewFile());
        tap(module.captureButton);
        settle(module, 500);

        // No shutter click, message 22 still pending and no precapture trigger; then the latest
        // toast must be the save_failed text.
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        assertTrue(module.mHandler.hasMessages(22));
        assertEquals(0, requestsWith(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START));
        assertEquals(activity.getString(com.solronia.snap.cn.R.string.save_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveQueueHoldsThreeAndDestroyEndsTheSaveThread() throws Exception {
        // Plain launch runs the trial, which finishTrial closes before the activity is torn down.
        ActivityController<CameraActivity> controller = AppTestSupport.launch();
        PhotoSaveThread saver = controller.get().photoModule.saveThread;
        AppTestSupport.finishTrial();
        controller.pause().stop().destroy();
        saver.join(2000);
        // Destroy must end the save thread within 2 s, so nothing drains the queue after this.
        assertFalse(saver.isAlive());

        Runnable enqueue = () -> saver.enqueueSave(new byte[1], null, "t", null, 1, 1, 0, 256, 0);
        // Three saves are taken without blocking.
        for (int i = 0; i < 3; i++) {
            enqueue.run();
        }
        Thread fourth = new Thread(enqueue);
        fourth.start();
        // The fourth, on its own thread, must block; the loop polls up to 400 times 5 ms, about 2
        // s, for WAITING, the state an untimed Object.wait gives.
        for (int i = 0; i < 400 && fourth.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(5);
        }
        assertEquals(Thread.State.WAITING, fourth.getState());
        // Removing one entry and calling notifyAll under the saver's monitor frees a place; the
        // blocked thread then adds its save, leaving three again.
        synchronized (saver) {
            saver.saveQueue.remove(0);
            saver.notifyAll();
        }
        fourth.join(2000);
        assertFalse(fourth.isAlive());
        assertEquals(3, saver.saveQueue.size());
    }
}
