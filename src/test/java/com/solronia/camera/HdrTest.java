/*
 * Exercises the HDR path under Robolectric: a shot taken through PhotoModule with HDR on, the
 * HDRActivity editor started from an Intent holding an under- and an over-exposed JPEG, and
 * HdrService, which writes the merged picture. The intent helper writes those sources as flat
 * greys, dark 0x30 and bright 0xe0, so any merge must land strictly between them. Editor redraws
 * arrive asynchronously, so helpers poll the main looper until the preview ImageView holds a
 * different Bitmap or its image matrix reaches the expected offset. Results are read back from
 * DCIM/Camera in name order and compared through the green channel of the centre pixel.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.solronia.snap.cn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class HdrTest {
    /**
     * With intermediates on, the shot must leave the two exposures plus their merge as files, and
     * three rows counted by TakePhotoTest.rows().
     */
    @Test
    public void hdrShotSavesBothExposuresAndTheirMerge() throws Exception {
        shoot("off", "on");
        File[] files = saved();
        assertEquals(3, files.length);
        assertEquals(3, TakePhotoTest.rows());
        // In name order the darker exposure comes first, the brighter second and the merge last;
        // the merge's centre green must lie strictly between the other two.
        assertBetween(centre(files[0]), centre(files[2]), centre(files[1]));
    }

    /**
     * With intermediates off, only the merge is written.
     */
    @Test
    public void hdrShotWithoutIntermediatesSavesOnlyTheMerge() throws Exception {
        shoot("off", "off");
        assertEquals(1, saved().length);
    }

    @Test
    public void editorFromTheShotShowsTheMergeBetweenTheHeldSources() throws Exception {
        CameraActivity camera = shoot("on", "off");
        Intent intent = null;
        // With the editor on, the shot starts an activity whose Intent appears only after the
        // shot's later work, so this polls up to 50 rounds of 100 ms for it.
        for (int i = 0; i < 50 && (intent = shadowOf(camera).getNextStartedActivity()) == null; i++) {
            AppTestSupport.run(100);
        }
        HDRActivity editor = Robolectric.buildActivity(HDRActivity.class, intent).setup().get();
        View label = editor.findViewById(R.id.ShowUnder);
        // The editor first shows the merge; holding ShowUnder swaps in the under source and
        // releasing it brings back a new merge Bitmap, each wait keyed on the previous Bitmap so a
        // stale frame cannot pass.
        Bitmap merged = shown(editor, null);
        touch(label, MotionEvent.ACTION_DOWN, 0);
        Bitmap under = shown(editor, merged);
        touch(label, MotionEvent.ACTION_UP, 0);
        Bitmap again = shown(editor, under);
        // Pressing ShowOver shows the over source, and the merge's centre must fall between under
        // and over.
        touch(editor.findViewById(R.id.ShowOver), MotionEvent.ACTION_DOWN, 0);
        assertBetween(centre(under), centre(merged), centre(shown(editor, again)));
    }

    /**
     * Each parameter is picked from the swap popup and the seek bar set to 100, then 0;
     * ranges[p][progress / 100] is the value expected at that end, e.g. saturation 768 at 100 and
     * 0 at 0, threshold 270 and 50. Scale stays 0 at both ends while scaleCheck is unticked.
     */
    @Test
    public void sliderSetsEachParameterInItsRangeAndReleaseRedraws() throws Exception {
        HDRActivity a = editor(intent("a", "b", "on"));
        int[] ids = {R.id.hdr_contrast, R.id.hdr_globalcontrast, R.id.hdr_saturation, R.id.hdr_threshold,
                R.id.hdr_scale};
        int[][] ranges = {{0, 400}, {0, 100}, {0, 768}, {50, 270}, {0, 0}};
        for (int p = 0; p < ids.length; p++) {
            pick(a, ids[p]);
            for (int progress = 100; progress >= 0; progress -= 100) {
                a.seekBar.setProgress(progress);
                int[] values = {a.contrast, a.globalContrast, a.saturation, a.threshold, a.scale};
                assertEquals(ranges[p][progress / 100], values[p]);
            }
        }
        Bitmap old = a.resultBitmap;
        // Ticking scaleCheck sets scale to 1 and triggers a redraw, which the next line waits for.
        AppTestSupport.tap(a.scaleCheck);
        assertEquals(1, a.scale);
        Bitmap before = shown(a, old);
        // With scaleCheck ticked, progress 100 maps to a scale of 256.
        a.seekBar.setProgress(100);
        assertEquals(256, a.scale);

        pick(a, R.id.hdr_globalcontrast);
        // A second tap on scaleCheck is waited out as another redraw, so the touch below starts
        // from a settled preview.
        AppTestSupport.tap(a.scaleCheck);
        before = shown(a, before);
        // width - 1 is the bar's last pixel, so the touch lands at full progress: globalContrast
        // must become 100 and the release must redraw with a different centre.
        int x = a.seekBar.getWidth() - 1;
        touch(a.seekBar, MotionEvent.ACTION_DOWN, x);
        touch(a.seekBar, MotionEvent.ACTION_UP, x);
        assertEquals(100, a.globalContrast);
        assertNotEquals(centre(before), centre(shown(a, before)));
    }

    /**
     * Touches keep y at 100, so only the horizontal offset moves: a drag from 200 to 140 moves the
     * finger 60 px left and offsetX rises by 60. Dragging 300 px right then clamps offsetX at 0
     * with offsetY at (320 - displayHeight) / 2, and dragging 300 px left clamps offsetX at 424 -
     * displayWidth.
     */
    @Test
    public void dragPansWithinTheBoundsOfThePreview() throws Exception {
        HDRActivity a = editor(intent("a", "b", "on"));
        drag(a, 200, 140);
        assertEquals(60, a.offsetX);
        drag(a, 0, 300);
        assertEquals(0, a.offsetX);
        assertEquals((320 - a.displayHeight) / 2, a.offsetY);
        drag(a, 300, 0);
        assertEquals(424 - a.displayWidth, a.offsetX);
    }

    /**
     * The sources are renamed to .jpeg while the Intent still names .jpg, and must come back in
     * the service Intent with a.jpeg as underpath and b.jpeg as overpath, the reverse of how they
     * were passed. The unparsable contrast "x" must come out as 40, the unset gcontrast and
     * saturation as 10 and 192, and keep "off" as "false".
     */
    @Test
    public void editorOrdersPathsTriesJpegAndKeepDecidesDeletion() throws Exception {
        Intent intent = intent("b", "a", "off").putExtra("contrast", "x");
        for (String key : new String[] {"underpath", "overpath"}) {
            File file = new File(intent.getStringExtra(key));
            assertTrue(file.renameTo(new File(file.getPath().replace(".jpg", ".jpeg"))));
        }
        HDRActivity a = editor(intent);
        // The back dialog's positive button applies: it starts HdrService and finishes the editor.
        back(a, DialogInterface.BUTTON_POSITIVE);
        Intent apply = shadowOf(a).getNextStartedService();
        assertEquals(HdrService.class.getName(), apply.getComponent().getClassName());
        assertTrue(apply.getStringExtra("underpath").endsWith("/a.jpeg"));
        assertTrue(apply.getStringExtra("overpath").endsWith("/b.jpeg"));
        assertEquals(Arrays.asList("40", "10", "192", "false"), Arrays.asList(apply.getStringExtra("contrast"),
                apply.getStringExtra("gcontrast"), apply.getStringExtra("saturation"), apply.getStringExtra("keep")));
        assertTrue(a.isFinishing());

        // The negative button discards, and the source files survive only when keep is "on".
        for (String keep : new String[] {"off", "on"}) {
            Intent sources = intent("c", "d", keep);
            HDRActivity b = editor(sources);
            back(b, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(b.isFinishing());
            assertEquals(keep.equals("on"), new File(sources.getStringExtra("underpath")).exists());
            assertEquals(keep.equals("on"), new File(sources.getStringExtra("overpath")).exists());
        }
    }

    @Test
    public void serviceMergesTheAppliedSourcesIntoANewPicture() throws Exception {
        HDRActivity a = editor(intent("a", "b", "off"));
        Bitmap old = a.resultBitmap;
        // Touching x = 0 pushes threshold to its minimum; the preview drawn after release is the
        // reference the service output must match within 3 green levels.
        pick(a, R.id.hdr_threshold);
        touch(a.seekBar, MotionEvent.ACTION_DOWN, 0);
        touch(a.seekBar, MotionEvent.ACTION_UP, 0);
        Bitmap preview = shown(a, old);
        AppTestSupport.tap(a.applyButton);
        HdrService service = Robolectric.setupService(HdrService.class);
        // onHandleIntent is called directly, so the merge runs on the test thread with the very
        // Intent the apply button started.
        service.onHandleIntent(shadowOf(a).getNextStartedService());
        File[] files = saved();
        assertEquals(1, files.length);
        // The output keeps the 160-pixel source width.
        assertEquals(160, BitmapFactory.decodeFile(files[0].getPath()).getWidth());
        assertEquals(centre(preview), centre(files[0]), 3);
        // The first broadcast announces the new picture, and the TITLE of its data URI's row is
        // the file name without ".jpg".
        Intent news = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.hardware.action.NEW_PICTURE", news.getAction());
        try (Cursor row = service.getContentResolver().query(news.getData(),
                new String[] {MediaStore.Images.ImageColumns.TITLE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(files[0].getName(), row.getString(0) + ".jpg");
        }
    }

    /**
     * Both calls reuse files a and b, rewritten by intent(). The second sends an unparsable
     * contrast, no gcontrast or saturation and a null uri2, so its parameters fall back to 40, 10
     * and 192, the values the first call passed explicitly; four files are expected, the first two
     * by name identical byte for byte.
     */
    @Test
    public void serviceFallsBackToDefaultsAndKeepsOriginalsUnlessToldOtherwise() throws Exception {
        HdrService service = Robolectric.setupService(HdrService.class);
        service.onHandleIntent(intent("a", "b", "true")
                .putExtra("contrast", "40").putExtra("gcontrast", "10").putExtra("saturation", "192"));
        service.onHandleIntent(intent("a", "b", "false")
                .putExtra("contrast", "x").putExtra("uri2", (String) null));
        File[] files = saved();
        assertEquals(4, files.length);
        assertArrayEquals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(files[1].toPath()));
    }

    /** Turns HDR on, picks the editor and intermediates settings, takes the shot and waits until it is saved. */
    private static CameraActivity shoot(String editor, String intermediates) throws Exception {
        CameraActivity activity = AppTestSupport.launchAsUser().get();
        PhotoModule module = activity.photoModule;
        ControlsTest.tapControl(module, module.toggleButtons[0]);
        ControlsTest.choose(module, "pref_camera_hdr_editor_key", editor);
        ControlsTest.choose(module, "pref_camera_hdr_intermediates_key", intermediates);
        AppTestSupport.tap(module.captureButton);
        // Waits up to 100 rounds of 100 ms until burstIndex is back to 0 and the save queue is
        // empty.
        for (int i = 0; i < 100 && (module.burstIndex != 0 || !module.saveThread.saveQueue.isEmpty()); i++) {
            AppTestSupport.run(100);
        }
        return activity;
    }

    /** The editor Intent as PhotoSaveThread sends it, on a dark and a bright picture saved as the camera does. */
    private static Intent intent(String dark, String bright, String keep) throws Exception {
        Intent intent = new Intent().putExtra("keep", keep);
        String[] titles = {dark, bright};
        for (int i = 0; i < 2; i++) {
            // Each source gets a media row from StorageUtils.newImage and a 160 x 120 JPEG at
            // quality 95, written at the path StorageUtils.getFilePath gives for its title; the
            // parent folder is created first because FileOutputStream does not create it.
            Uri uri = StorageUtils.newImage(RuntimeEnvironment.getApplication(), titles[i], 0, 160, 120, 256);
            File file = new File(StorageUtils.getFilePath(titles[i]));
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(i == 0 ? 0xff303030 : 0xffe0e0e0);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            // The dark image becomes underpath and uri1, the bright one overpath and uri2.
            intent.putExtra(i == 0 ? "underpath" : "overpath", file.getPath())
                    .putExtra("uri" + (i + 1), uri.toString());
        }
        return intent;
    }

    private static HDRActivity editor(Intent intent) throws Exception {
        HDRActivity activity = Robolectric.buildActivity(HDRActivity.class, intent).setup().get();
        // Waits for the first drawn preview so callers start from a settled editor.
        shown(activity, null);
        return activity;
    }

    /** Waits until the preview shows a bitmap other than old and returns it. */
    private static Bitmap shown(HDRActivity activity, Bitmap old) throws Exception {
        Bitmap bitmap = null;
        // Up to 300 rounds of 10 ms, idling the main looper each time; the comparison is by
        // identity, so a new Bitmap counts even if its pixels match old.
        for (int i = 0; i < 300 && (bitmap == null || bitmap == old); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            BitmapDrawable drawable = (BitmapDrawable) activity.reviewPic.getDrawable();
            bitmap = drawable == null ? null : drawable.getBitmap();
        }
        assertTrue(bitmap != null && bitmap != old);
        return bitmap;
    }

    private static void back(HDRActivity activity, int button) throws InterruptedException {
        // onBackPressed shows an AlertDialog, and idling the looper lets it appear before its
        // button is tapped.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    /** Drags the preview from x = from to x = to and waits until it is drawn at the new offset. */
    private static void drag(HDRActivity activity, int from, int to) throws Exception {
        // Down, two moves and up, the first move at the midpoint, all at y = 100.
        touch(activity.reviewPic, MotionEvent.ACTION_DOWN, from);
        touch(activity.reviewPic, MotionEvent.ACTION_MOVE, (from + to) / 2);
        touch(activity.reviewPic, MotionEvent.ACTION_MOVE, to);
        touch(activity.reviewPic, MotionEvent.ACTION_UP, to);
        float[] matrix = new float[9];
        // i == 0 forces at least one read of the matrix; the loop ends once the X translation
        // equals -offsetX, and the Y translation must then equal -offsetY exactly.
        for (int i = 0; i < 300 && (i == 0 || matrix[Matrix.MTRANS_X] != -activity.offsetX); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            activity.reviewPic.getImageMatrix().getValues(matrix);
        }
        assertEquals(-activity.offsetY, matrix[Matrix.MTRANS_Y], 0);
    }

    private static void pick(HDRActivity activity, int item) throws InterruptedException {
        // The swap button opens the parameter popup, and performing an item's action makes the
        // seek bar drive that parameter.
        AppTestSupport.tap(activity.swapButton);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    private static void touch(View view, int action, int x) {
        // Down time and event time are both now; y is fixed at 100 and no meta state is set.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    private static File[] saved() {
        // Sorting by path makes indexes follow file names, since listFiles returns no set order.
        File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        Arrays.sort(files);
        return files;
    }

    private static int centre(File file) {
        return centre(BitmapFactory.decodeFile(file.getPath()));
    }

    /**
     * The sources are greys, so the green channel alone tracks brightness.
     */
    private static int centre(Bitmap bitmap) {
        return Color.green(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    private static void assertBetween(int low, int value, int high) {
        // Strict on both sides; the failure message shows all three values.
        assertTrue(low + " < " + value + " < " + high, low < value && value < high);
    }
}
