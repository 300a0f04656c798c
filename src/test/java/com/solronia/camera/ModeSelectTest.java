/*
 * Checks switching the camera mode away from panorama. Selecting mode 12 through the flip view's
 * listener must leave pref_pasm_key at "1" and keep the same activity, while tapping the photo
 * entry once zooms the flip view to 1.5 and a second tap starts a trial. Finishing the trial must
 * store "0", destroy the old activity, clear the panorama's camera proxy and recreate
 * CameraActivity without a panorama, its photo module at previewState 1.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModeSelectTest {
    @Test
    public void pickedModeIsStoredAndActivityRecreatedInIt() throws Exception {
        PanoramaController c = PanoramaTest.launchPanorama();
        CameraActivity old = c.activity;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(old);
        assertEquals("1", prefs.getString("pref_pasm_key", null));
        assertNotNull(c.cameraProxy);
        c.flipView.listener.onModeSelected(12);
        AppTestSupport.run(100);
        assertEquals("1", prefs.getString("pref_pasm_key", null));
        assertSame(old, CameraActivity.activity);

        View photo = c.flipView.getChildAt(0);
        AppTestSupport.tap(photo);
        // 600 ms lets the flip view's zoom finish before the second tap.
        AppTestSupport.run(600);
        assertEquals(1.5f, c.flipView.getScaleX(), 0.01f);
        AppTestSupport.tap(photo);
        assertTrue(CameraActivity.activity.trialRunning);
        AppTestSupport.finishTrial();
        assertEquals("0", prefs.getString("pref_pasm_key", null));
        assertTrue(old.destroyed);
        assertNull(c.cameraProxy);
        CameraActivity now = CameraActivity.activity;
        assertNotSame(old, now);
        assertNull(now.panorama);
        assertEquals(1, ((Camera2ProxyImpl) now.photoModule.cameraProxy).manager.previewState);
    }
}
