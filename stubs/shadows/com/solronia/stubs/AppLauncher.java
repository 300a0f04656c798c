/*
 * Starts the app under Robolectric with the stand-in camera device registered, and prints what
 * is on screen (run: mvn test -Dtest=AppLauncher). Not one of the project's tests.
 */
package com.solronia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solronia.camera.CameraActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void startApp() throws InterruptedException {
        StandInCamera.register();
        Activity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        run(2);
        print("after 2 s", activity);
        run(10);
        print("after 12 s", activity);
    }

    /** Lets the camera threads work while the main looper's clock moves on by the seconds given. */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(50);
            StandInCamera.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private static void print(String when, Activity activity) {
        System.out.println("=== Screen " + when + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        printView(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("=== Dialog");
                printView(dialog.getWindow().getDecorView(), "  ");
            }
        }
        System.out.println("=== Camera requests so far: " + StandInCamera.requests.size());
    }

    private static void printView(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID && view.getResources() != null) {
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                line += " #" + view.getId();
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
