package com.solronia.camera;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.solronia.stubs.StandInCamera;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app on the stand-in camera and lets time pass on every thread. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Launches CameraActivity as the launcher does and waits until the preview runs. */
    static ActivityController<CameraActivity> launch() throws InterruptedException {
        StandInCamera.register();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        for (int i = 0; i < 100 && (activity.photoModule != null && activity.photoModule.focusListener == null); i++) {
            run(50);
        }
        return controller;
    }

    /** Launches the app and waits out the trial countdown, as a user does before the first touch. */
    static ActivityController<CameraActivity> launchAsUser() throws InterruptedException {
        ActivityController<CameraActivity> controller = launch();
        finishTrial();
        return controller;
    }

    /** The settings store of camera 0, which the app reads its camera settings from. */
    static SharedPreferences settings() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName() + "_preferences_0", Context.MODE_PRIVATE);
    }

    /**
     * Taps the view as a finger does: it must be shown, with a size, its centre on the screen; the
     * touch goes down and up there through its window's root, which hands it to whatever view is on top.
     */
    static void tap(View view) throws InterruptedException {
        tap(view, 0.5f, 0.5f);
    }

    /** Taps the view as tap(view) does, but at the given fractions of its width and height. */
    static void tap(View view, float across, float down) throws InterruptedException {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * across;
        float y = at[1] + view.getHeight() * down;
        assertTrue(view + " is not on the screen", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight());
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        run(0);
    }

    /** Scrolls the dialog's list to the row, as a swipe does, and taps the row. */
    static void tapRow(AlertDialog dialog, int row) throws InterruptedException {
        ListView list = dialog.getListView();
        list.setSelection(row);
        run(0);
        tap(list.getChildAt(row - list.getFirstVisiblePosition()));
        run(300);
    }

    /** Lets the camera thread work while the main looper's clock moves on by the time given. */
    static void run(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            Thread.sleep(5);
            StandInCamera.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        StandInCamera.idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the trial countdown to its end, as every start does. */
    static void finishTrial() throws InterruptedException {
        run(10_500);
    }
}
