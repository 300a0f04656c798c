package com.solronia.camera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solronia.stubs.StandInCamera;

import java.time.Duration;

import org.robolectric.Robolectric;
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
