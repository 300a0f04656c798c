/*
 * Launches CameraActivity through AppTestSupport.launch and checks, in one pass, several things.
 * The camera device and capture session must be open, the newest recorded request must be a
 * preview request, and the photo controls must be visible. The trial dialog must count its wait
 * down by one per simulated second until AppTestSupport.finishTrial closes it.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.TextView;

import com.solronia.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void launchOpensCameraRunsPreviewAndCountsTrialDown() throws Exception {
        CameraActivity activity = AppTestSupport.launch().get();
        // The cast requires the module's proxy to be the Camera2 implementation, whose
        // package-visible device, session and manager fields the test then reads directly.
        Camera2ProxyImpl proxy = (Camera2ProxyImpl) activity.photoModule.cameraProxy;

        assertNotNull(proxy.cameraDevice);
        assertNotNull(proxy.captureSession);
        assertEquals(1, proxy.manager.previewState);
        assertEquals(CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW,
                (int) StandInCamera.lastRequest().get(CaptureRequest.CONTROL_CAPTURE_INTENT));
        assertEquals(View.VISIBLE, activity.photoModule.controls.getVisibility());

        assertTrue(activity.trialRunning);
        TextView message = activity.trialDialog.findViewById(android.R.id.message);
        // The dialog text must be the trial body, a blank line, the wait label and a colon, then
        // directly the number; the prefix is built from the same string resources, so the check
        // follows the current locale.
        String prefix = activity.getString(com.solronia.snap.cn.R.string.trial_dialog_body) + "\n\n"
                + activity.getString(com.solronia.snap.cn.R.string.please_wait) + ":";
        // Two readings one simulated second apart: the number after the prefix must drop by
        // exactly one, e.g. 29 then 28.
        AppTestSupport.run(1000);
        String first = message.getText().toString();
        AppTestSupport.run(1000);
        String second = message.getText().toString();
        assertTrue(first, first.startsWith(prefix));
        assertEquals(Integer.parseInt(first.substring(prefix.length())) - 1,
                Integer.parseInt(second.substring(prefix.length())));

        AppTestSupport.finishTrial();
        assertFalse(activity.trialRunning);
        assertFalse(activity.trialDialog.isShowing());
    }
}
