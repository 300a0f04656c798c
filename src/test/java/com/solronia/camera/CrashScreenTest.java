/*
 * Tests the crash screen. An uncaught exception starts CrashActivity with the stack trace in the
 * com.solronia.snap.error extra, and its Quit, Reset and Email buttons are each expected to call
 * System.exit(0). clickExpectingExit installs a SecurityManager that turns that exit into an
 * exception, so the test can check the status and carry on. hdrShot polls the activity's started
 * intents to learn whether an HDR shot reached HDRActivity or the crash screen.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.solronia.snap.cn.R;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {
    /**
     * The report handed to the crash screen; the email test checks that the mail text starts with
     * it.
     */
    private static final String REPORT = "java.lang.IllegalStateException: broken\n";

    @Test
    public void uncaughtExceptionShowsCrashScreenWhoseQuitExits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Camera id 2 is stored before launch; the report is then expected to show the failure
        // coming from Camera2ProxyImpl.reconnect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_camera_id_key", "2").commit();
        AppTestSupport.launch();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), started.getComponent().getClassName());
        String report = started.getStringExtra("com.solronia.snap.error");
        assertTrue(report, report.contains("Camera2ProxyImpl.reconnect"));
        clickExpectingExit(Robolectric.buildActivity(CrashActivity.class, started).setup().get(), R.id.quit);
    }

    @Test
    public void resetClearsTheCameraSettingThatCrashedAShotAndTheNextHdrShotSaves() throws Exception {
        ActivityController<CameraActivity> first = AppTestSupport.launchAsUser();
        PhotoModule module = first.get().photoModule;
        // "abc" is not a number, so the next HDR shot is expected to throw NumberFormatException
        // and start the crash screen.
        ControlsTest.choose(module, "pref_camera_hdr_contrast_key", "abc");
        Intent crash = hdrShot(first.get(), CrashActivity.class);
        assertTrue(crash.getStringExtra("com.solronia.snap.error").contains("NumberFormatException"));
        // The first activity is destroyed before the crash screen runs, and a fresh CameraActivity
        // is built after Reset.
        first.pause().stop().destroy();
        clickExpectingExit(Robolectric.buildActivity(CrashActivity.class, crash).setup().get(), R.id.reset);

        ActivityController<CameraActivity> again = Robolectric.buildActivity(CameraActivity.class).setup();
        AppTestSupport.finishTrial();
        hdrShot(again.get(), HDRActivity.class);
        // After Reset clears the bad contrast, the HDR shot must save; the test expects two files
        // in DCIM/Camera.
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").list().length);
    }

    /** Turns HDR on, taps the Shutter and waits until the shot starts the activity of that class. */
    private static Intent hdrShot(CameraActivity activity, Class<?> started) throws Exception {
        // toggleButtons[0] turns HDR on.
        ControlsTest.tapControl(activity.photoModule, activity.photoModule.toggleButtons[0]);
        AppTestSupport.tap(activity.photoModule.captureButton);
        Intent intent = null;
        // Polls for up to 50 rounds of 100 ms; the assignment in the condition keeps the first
        // intent found, and if none starts, intent stays null and the assertion below throws.
        for (int i = 0; i < 50 && (intent = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            AppTestSupport.run(100);
        }
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void emailSendsReportAndLogThroughChooser() throws Exception {
        CrashActivity crash = crashScreen();
        clickExpectingExit(crash, R.id.email);
        Intent chooser = shadowOf(crash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real email intent in EXTRA_INTENT.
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
    private static void clickExpectingExit(Activity activity, int id) throws InterruptedException {
        // Kept so that the finally block can restore it whatever the tap does.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so installing and removing the manager and the
            // tap itself are not blocked.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Turns the exit into an exception carrying its status, which the catch below
                // checks is 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            AppTestSupport.tap(activity.findViewById(id));
            // Reached only if the tap did not exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
