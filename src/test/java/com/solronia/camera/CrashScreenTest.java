package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solronia.snap.cn.R;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {
    private static final String REPORT = "java.lang.IllegalStateException: broken\n";

    @Test
    public void uncaughtExceptionShowsCrashScreenWhoseQuitExits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_camera_id_key", "2").commit();
        AppTestSupport.launch();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), started.getComponent().getClassName());
        String report = started.getStringExtra("com.solronia.snap.error");
        assertTrue(report, report.contains("Camera2ProxyImpl.reconnect"));
        clickExpectingExit(Robolectric.buildActivity(CrashActivity.class, started).setup().get(), R.id.quit);
    }

    @Test
    public void resetEmptiesTheThreePreferenceStores() {
        CrashActivity crash = crashScreen();
        String name = crash.getPackageName() + "_preferences_";
        SharedPreferences[] stores = {crash.getPreferences(Context.MODE_PRIVATE),
                crash.getSharedPreferences(name + 0, Context.MODE_PRIVATE),
                crash.getSharedPreferences(name + 1, Context.MODE_PRIVATE)};
        for (SharedPreferences store : stores) {
            store.edit().putString("pref_camera_id_key", "1").commit();
        }
        clickExpectingExit(crash, R.id.reset);
        for (SharedPreferences store : stores) {
            assertTrue(store.getAll().isEmpty());
        }
    }

    @Test
    public void emailSendsReportAndLogThroughChooser() {
        CrashActivity crash = crashScreen();
        clickExpectingExit(crash, R.id.email);
        Intent chooser = shadowOf(crash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"bugs@camera-app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The log follows the report (on a host without logcat, readLog's own note).
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(REPORT) && text.length() > REPORT.length());
    }

    private static CrashActivity crashScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrashActivity.class);
        return Robolectric.buildActivity(CrashActivity.class, intent.putExtra("com.solronia.snap.error", REPORT))
                .setup().get();
    }

    /** Taps the button; its System.exit(0) is stopped so that the test goes on. */
    private static void clickExpectingExit(Activity activity, int id) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(id).performClick();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
