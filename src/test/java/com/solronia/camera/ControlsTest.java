package com.solronia.camera;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solronia.stubs.ShadowStandInRevealAnimator;
import com.solronia.stubs.StandInCamera;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Test
    public void panelActionsChangeAndApplyTheirSettings() throws Exception {
        CameraActivity activity = AppTestSupport.launch().get();
        PhotoModule module = activity.photoModule;
        ControlsPanel panel = module.controlsPanel;
        View grid = panel.revealView;
        module.quickButton.performClick();
        AppTestSupport.run(100);
        assertReveal(grid, grid.getWidth(), grid.getHeight());
        for (int i = 0; i < 7; i++) {
            assertFalse(ControlsPanel.LABELS[i], panel.actionViews[i].isSelected());
            panel.actionViews[i].performClick();
            assertTrue(ControlsPanel.LABELS[i], panel.actionViews[i].isSelected());
        }
        AppTestSupport.run(100);
        assertEquals(3, module.burstCount);
        assertTrue(module.settings.isOn("pref_camera_hdr_key"));
        assertTrue(activity.shutterMuted);
        assertEquals(VISIBLE, module.gridView.getVisibility());
        assertEquals(3, module.timerSeconds);
        assertEquals(320, module.parameters.getPictureSize().width);

        panel.actionViews[9].performClick();
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) grid.getLayoutParams();
        assertEquals(panel.panelView.getHeight() / 2, at.topMargin + grid.getHeight() / 2);

        assertEquals("1", switchCamera(module, panel.actionViews[7]));
    }

    @Test
    public void settingsListTakesTypedTextAndPanelHidesAfterItsAnimation() throws Exception {
        PhotoModule module = AppTestSupport.launch().get().photoModule;
        ControlsPanel panel = module.controlsPanel;
        module.quickButton.performClick();
        AppTestSupport.run(100);
        ListPreference contrast = module.preferenceGroup.findPreference("pref_camera_hdr_contrast_key");
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            panel.actionViews[8].performClick();
            assertEquals(i == 0 ? VISIBLE : INVISIBLE, module.controls.getVisibility());
            int row = Arrays.asList(panel.host.listed).indexOf(contrast);
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("hdr contrast: " + contrast.getValue(), shadowOf(list).getItems()[row].toString());
            shadowOf(list).clickOnItem(row);
            AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(text).getView()).setText(i == 0 ? "30" : "99");
            text.getButton(buttons[i]).performClick();
            AppTestSupport.run(300);
            assertFalse(text.isShowing());
            assertEquals("30", contrast.getValue());
            assertEquals(INVISIBLE, module.controls.getVisibility());
            assertHidden(panel);
        }

        panel.show(10, 10);
        AppTestSupport.run(100);
        assertReveal(panel.revealView, 0, 0);
        panel.panelView.performClick();
        AppTestSupport.run(300);
        assertHidden(panel);

        panel.show(10, panel.panelView.getHeight());
        AppTestSupport.run(4500);
        assertReveal(panel.revealView, 0, panel.revealView.getHeight());
        assertEquals(VISIBLE, panel.panelView.getVisibility());
        AppTestSupport.run(600);
        assertHidden(panel);
    }

    @Test
    public void photoButtonsChangeTheirSettings() throws Exception {
        PhotoModule module = AppTestSupport.launch().get().photoModule;
        module.flashButton.performClick();
        assertEquals(INVISIBLE, module.controls.getVisibility());
        AppTestSupport.run(100);
        assertTrue(module.flashButton.isSelected());
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) StandInCamera.lastRequest().get(CaptureRequest.FLASH_MODE));

        module.flashModeButton.performClick();
        assertEquals("auto", value(module, "pref_camera_flashmode_key"));
        module.toggleButtons[0].performClick();
        assertEquals("on", value(module, "pref_camera_hdr_key"));
        module.hdrButton.performClick();
        assertEquals("off", value(module, "pref_camera_hdr_key"));
        module.toggleButtons[4].performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(module.preferenceGroup
                .findPreference("pref_camera_whitebalance_key").findIndexOfValue("incandescent"));
        AppTestSupport.run(100);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT,
                (int) StandInCamera.lastRequest().get(CaptureRequest.CONTROL_AWB_MODE));
        module.pictureSizeButton.performClick();
        assertEquals("320x240", value(module, "pref_camera_picturesize_key"));

        StandInCamera.sensitivity = 800;
        StandInCamera.exposureTime = 4_000_000L;
        StandInCamera.tick();
        for (View button : new View[] {module.isoPanelButton, module.isoButton}) {
            boolean open = button == module.isoPanelButton;
            button.performClick();
            assertEquals(open ? VISIBLE : GONE, module.isoPanel.getVisibility());
            assertEquals(open ? "800" : "auto", value(module, "pref_camera_iso_key"));
            assertEquals(open ? "250" : "auto", value(module, "pref_shutter_key"));
        }

        assertEquals("1", switchCamera(module, module.cameraIdButton));
    }

    @Test
    public void flashModeCyclesOverSupportedModesCameraIdWrapsAndLockKeepsOnlyFlash() throws Exception {
        PhotoModule module = AppTestSupport.launch().get().photoModule;
        ListPreference flash = module.preferenceGroup.findPreference("pref_camera_flashmode_key");
        for (String mode : new String[] {"auto", "on", "off"}) {
            module.flashModeButton.performClick();
            assertEquals(mode, flash.getValue());
        }
        assertEquals("off", module.parameters.getFlashMode());
        PhotoModule.sLocked = true;
        try {
            module.flashButton.performClick();
            module.flashModeButton.performClick();
            assertEquals("0", switchCamera(module, module.cameraIdButton));
        } finally {
            PhotoModule.sLocked = false;
        }
        assertEquals("torch", module.parameters.getFlashMode());
        assertEquals("off", flash.getValue());
        module.flashButton.performClick();
        assertEquals("off", module.parameters.getFlashMode());

        String[] ids = {"1", "0", "1", "0"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], switchCamera(module, i < 2 ? module.cameraIdButton : module.controlsPanel.actionViews[7]));
            if (i == 0) {
                // The front camera has no flash: "on" is skipped, and "off" alone stays.
                for (String mode : new String[] {"auto", "off"}) {
                    flash.setValue(mode);
                    module.flashModeButton.performClick();
                    assertEquals("off", flash.getValue());
                }
            }
        }
    }

    private static String value(PhotoModule module, String key) {
        return module.preferenceGroup.findPreference(key).getValue();
    }

    /** Taps the button and returns the id of the camera whose preview then runs. */
    private static String switchCamera(PhotoModule module, View button) throws InterruptedException {
        button.performClick();
        for (int i = 0; i < 100 && module.focusListener == null; i++) {
            AppTestSupport.run(50);
        }
        return ((Camera2ProxyImpl) module.cameraProxy).manager.cameraId;
    }

    private static void assertHidden(ControlsPanel panel) {
        assertEquals(INVISIBLE, panel.panelView.getVisibility());
        assertFalse(panel.animating);
    }

    private static void assertReveal(View view, int x, int y) {
        assertArrayEquals(new int[] {x, y, (int) Math.hypot(view.getWidth(), view.getHeight())},
                ShadowStandInRevealAnimator.last);
    }
}
