/*
 * UI tests for the photo controls, the quick panel and its settings list, driven by synthetic
 * taps. The helpers here are also used by other tests. tapControl brings hidden controls back and
 * scrolls a control's row into view. tapAction and choose work through the panel, whose Settings
 * action is actionViews[8]. switchCamera waits for the new preview by polling
 * module.focusListener, as AppTestSupport.launch does. Each UI step is followed by
 * AppTestSupport.run so that animations, dialogs and the camera thread settle before any
 * assertion.
 */
package com.solronia.camera;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.solronia.camera.AppTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.solronia.stubs.ShadowStandInRevealAnimator;
import com.solronia.stubs.StandInCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Test
    public void everyControlCanBeTapped() throws Exception {
        tapEveryControl();
    }

    /**
     * Runs the same walk through every control at a second screen size.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void everyControlCanBeTappedOnAWiderScreen() throws Exception {
        tapEveryControl();
    }

    /** After a photo (the thumbnail shown), a finger reaches each control, its row scrolled to it. */
    private static void tapEveryControl() throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        // A photo is taken first so that the thumbnail shows; the loop then checks that no control
        // overlaps it.
        tap(module.captureButton);
        AppTestSupport.run(500);
        assertTrue(module.activity.thumbnail.isShown());
        Rect thumbnail = new Rect();
        module.activity.thumbnail.getGlobalVisibleRect(thumbnail);
        Set<View> touched = new LinkedHashSet<>();
        List<View> controls = new ArrayList<>();
        // Buttons are collected depth first, in view order, which is the order the touches are
        // expected in below.
        addButtons(module.controls, controls);
        for (View control : controls) {
            // The touch is only recorded (and taken), so that no control acts.
            control.setOnTouchListener((view, event) -> touched.add(view) || true);
            tapControl(module, control);
            Rect shown = new Rect();
            // A control drawn over the thumbnail fails here even if the tap reached it.
            assertFalse(control.getGlobalVisibleRect(shown) && Rect.intersects(shown, thumbnail));
        }
        // The touched set keeps first-touch order and drops repeats, so it equals the list only if
        // each control got exactly its own tap.
        assertEquals(controls, new ArrayList<>(touched));
    }

    private static void addButtons(View view, List<View> buttons) {
        // A Button is still searched for children, since the loop below runs for any ViewGroup.
        if (view instanceof Button) {
            buttons.add(view);
        }
        // The instanceof check in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            addButtons(((ViewGroup) view).getChildAt(i), buttons);
        }
    }

    /**
     * Taps a photo control as a user does: a tap on the preview first if the controls are hidden,
     * its row scrolled so that it shows.
     */
    static void tapControl(PhotoModule module, View control) throws InterruptedException {
        // A hidden control is brought back by tapping the preview, which shows the controls again.
        if (!control.isShown()) {
            tap(module.cameraView);
        }
        // Controls in a scrolling row sit one level below a HorizontalScrollView; scrolling to the
        // control's left edge puts it on screen before tap asserts that it is there.
        if (control.getParent().getParent() instanceof HorizontalScrollView) {
            ((View) control.getParent().getParent()).scrollTo(control.getLeft(), 0);
        }
        tap(control);
    }

    /** Opens the quick panel, taps the action and closes the panel with a tap beside its actions. */
    static void tapAction(PhotoModule module, int action) throws InterruptedException {
        tap(module.quickButton);
        AppTestSupport.run(100);
        tap(module.controlsPanel.actionViews[action]);
        // The capture button lies outside the panel's actions, so tapping it closes the panel.
        tap(module.captureButton);
        AppTestSupport.run(300);
    }

    /** Picks the value in the list the panel's Settings action opens: the entry tapped, or the text typed and OK. */
    static void choose(PhotoModule module, String key, String value) throws InterruptedException {
        tap(module.quickButton);
        AppTestSupport.run(100);
        // Index 8 is the panel's Settings action, which opens the list of all settings.
        tap(module.controlsPanel.actionViews[8]);
        ListPreference setting = module.preferenceGroup.findPreference(key);
        // The row is the setting's position in settingsList.listed; tapping it opens either a list
        // of entries or a text dialog.
        AppTestSupport.tapRow(ShadowAlertDialog.getLatestAlertDialog(),
                Arrays.asList(module.controlsPanel.settingsList.listed).indexOf(setting));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A setting with no entries takes free text, typed into the dialog's EditText and
        // confirmed with OK; run(0) lets the text change settle first.
        if (setting.entries.length == 0) {
            ((EditText) shadowOf(dialog).getView()).setText(value);
            AppTestSupport.run(0);
            tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        } else {
            AppTestSupport.tapRow(dialog, setting.findIndexOfValue(value));
        }
        AppTestSupport.run(300);
        // Whichever path was taken, the preference must end up holding the picked value.
        assertEquals(value, setting.getValue());
    }

    @Test
    public void panelActionsChangeAndApplyTheirSettings() throws Exception {
        CameraActivity activity = AppTestSupport.launchAsUser().get();
        PhotoModule module = activity.photoModule;
        ControlsPanel panel = module.controlsPanel;
        View grid = panel.revealView;
        tap(module.quickButton);
        AppTestSupport.run(100);
        // The reveal is expected to start at (0, grid height) with a radius equal to the grid's
        // diagonal.
        assertReveal(grid, 0, grid.getHeight());
        // The first seven actions toggle: each starts unselected and is selected after its tap,
        // and their effects are checked once the settings apply.
        for (int i = 0; i < 7; i++) {
            assertFalse(ControlsPanel.LABELS[i], panel.actionViews[i].isSelected());
            tap(panel.actionViews[i]);
            assertTrue(ControlsPanel.LABELS[i], panel.actionViews[i].isSelected());
        }
        AppTestSupport.run(100);
        // The expected effects are a burst of 3, HDR on, the shutter sound muted, the grid shown,
        // a 3 second timer and a picture 320 wide.
        assertEquals(3, module.burstCount);
        assertTrue(module.preferenceGroup.isOn("pref_camera_hdr_key"));
        assertTrue(activity.shutterMuted);
        assertEquals(VISIBLE, module.gridView.getVisibility());
        assertEquals(3, module.timerSeconds);
        assertEquals(320, module.parameters.getPictureSize().width);

        // Action 9 moves the grid so that its vertical centre matches the panel's.
        tap(panel.actionViews[9]);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) grid.getLayoutParams();
        assertEquals(panel.panelView.getHeight() / 2, at.topMargin + grid.getHeight() / 2);

        // Action 7 switches to camera 1; choosing id 0 in the settings list switches back, and the
        // loop waits for that preview to run.
        assertEquals("1", switchCamera(module, panel.actionViews[7]));
        choose(module, "pref_camera_id_key", "0");
        for (int i = 0; i < 100 && module.focusListener == null; i++) {
            AppTestSupport.run(50);
        }
        assertEquals("0", ((Camera2ProxyImpl) module.cameraProxy).manager.cameraId);
    }

    @Test
    public void settingsListTakesTypedTextAndPanelHidesAfterItsAnimation() throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        ControlsPanel panel = module.controlsPanel;
        // HDR contrast has no entries, so its row opens a text dialog.
        ListPreference contrast = module.preferenceGroup.findPreference("pref_camera_hdr_contrast_key");
        // OK on the first pass stores 30; Cancel on the second drops the typed 99, so the value
        // stays 30.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            tap(module.quickButton);
            AppTestSupport.run(100);
            tap(panel.actionViews[8]);
            int row = Arrays.asList(panel.settingsList.listed).indexOf(contrast);
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            // The list row shows the setting's label with its current value.
            assertEquals("hdr contrast: " + contrast.getValue(), shadowOf(list).getItems()[row].toString());
            AppTestSupport.tapRow(list, row);
            AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(text).getView()).setText(i == 0 ? "30" : "99");
            AppTestSupport.run(0);
            tap(text.getButton(buttons[i]));
            AppTestSupport.run(300);
            assertFalse(text.isShowing());
            assertEquals("30", contrast.getValue());
            // After either button the panel is hidden and its animation has ended.
            assertHidden(panel);
        }
        // Closing the panel leaves only the capture and quick buttons shown; a tap on the preview
        // brings the other controls back.
        assertFalse(module.flashButton.isShown());
        assertTrue(module.captureButton.isShown() && module.quickButton.isShown());
        tap(module.cameraView);
        assertTrue(module.flashButton.isShown());

        // A panel shown at (10, 10) is expected to reveal from (0, 0), and the capture tap closes
        // it.
        panel.show(10, 10);
        AppTestSupport.run(100);
        assertReveal(panel.revealView, 0, 0);
        tap(module.captureButton);
        AppTestSupport.run(300);
        assertHidden(panel);

        // Left alone, the panel is still open after 4.5 s and is hidden within a further 0.6 s.
        panel.show(10, panel.panelView.getHeight());
        AppTestSupport.run(4500);
        assertReveal(panel.revealView, 0, panel.revealView.getHeight());
        assertEquals(VISIBLE, panel.panelView.getVisibility());
        AppTestSupport.run(600);
        assertHidden(panel);
    }

    @Test
    public void photoButtonsChangeTheirSettings() throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        tapControl(module, module.flashButton);
        AppTestSupport.run(100);
        // The flash button toggles the torch, which reaches the request at once.
        assertTrue(module.flashButton.isSelected());
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) StandInCamera.lastRequest().get(CaptureRequest.FLASH_MODE));

        // Each tap on the flash mode button moves to the next mode; from the launch value the
        // first tap gives "auto".
        tapControl(module, module.flashModeButton);
        assertEquals("auto", value(module, "pref_camera_flashmode_key"));
        tapControl(module, module.toggleButtons[0]);
        assertEquals("on", value(module, "pref_camera_hdr_key"));
        tapControl(module, module.hdrButton);
        assertEquals("off", value(module, "pref_camera_hdr_key"));
        // toggleButtons[4] opens the white balance list; picking incandescent must leave the torch
        // on.
        tapControl(module, module.toggleButtons[4]);
        AppTestSupport.tapRow(ShadowAlertDialog.getLatestAlertDialog(), module.preferenceGroup
                .findPreference("pref_camera_whitebalance_key").findIndexOfValue("incandescent"));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT,
                (int) StandInCamera.lastRequest().get(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) StandInCamera.lastRequest().get(CaptureRequest.FLASH_MODE));

        // Live sensor values that the ISO panel button copies into manual settings: ISO 800 and a
        // 4 ms, or 1/250 s, exposure.
        StandInCamera.sensitivity = 800;
        StandInCamera.exposureTime = 4_000_000L;
        StandInCamera.tick();
        // The panel button opens the ISO panel with the live values; the ISO button then closes it
        // and sets both back to auto.
        for (View button : new View[] {module.isoPanelButton, module.isoButton}) {
            boolean open = button == module.isoPanelButton;
            tapControl(module, button);
            assertEquals(open ? VISIBLE : GONE, module.isoPanel.getVisibility());
            assertEquals(open ? "800" : "auto", value(module, "pref_camera_iso_key"));
            assertEquals(open ? "250" : "auto", value(module, "pref_shutter_key"));
            assertEquals(open ? "Shutter 250" : "Shutter auto", ((Button) module.shutterButton).getText().toString());
        }

        assertEquals("1", switchCamera(module, module.cameraIdButton));
    }

    @Test
    public void flashModeCyclesOverSupportedModesCameraIdWrapsAndLockKeepsOnlyFlash() throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        ListPreference flash = module.preferenceGroup.findPreference("pref_camera_flashmode_key");
        // Starting from the launch value, three taps cycle through auto, on and off.
        for (String mode : new String[] {"auto", "on", "off"}) {
            tapControl(module, module.flashModeButton);
            assertEquals(mode, flash.getValue());
        }
        assertEquals("off", module.parameters.getFlashMode());
        // While sLocked is set, the torch still toggles, but the flash mode and the camera stay as
        // they were (camera 0).
        PhotoModule.sLocked = true;
        try {
            tapControl(module, module.flashButton);
            tapControl(module, module.flashModeButton);
            assertEquals("0", switchCamera(module, module.cameraIdButton));
        } finally {
            PhotoModule.sLocked = false;
        }
        // The torch turned on while locked stays on, the flash mode preference stays "off", and a
        // later tap turns the torch off.
        assertEquals("torch", module.parameters.getFlashMode());
        assertEquals("off", flash.getValue());
        tapControl(module, module.flashButton);
        assertEquals("off", module.parameters.getFlashMode());

        // Switches alternate between the cameras: two through the camera id button, then two
        // through the panel's action 7.
        String[] ids = {"1", "0", "1", "0"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], switchCamera(module, i < 2 ? module.cameraIdButton : module.controlsPanel.actionViews[7]));
            if (i == 0) {
                // The front camera has no flash: "on" is skipped, and "off" alone stays.
                for (String mode : new String[] {"auto", "off"}) {
                    flash.setValue(mode);
                    tapControl(module, module.flashModeButton);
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
        // The camera id button needs no panel; any other hidden button is taken to be a panel
        // action, so the panel is opened first.
        if (!button.isShown() && button != module.cameraIdButton) {
            tap(module.quickButton);
            AppTestSupport.run(100);
        }
        tapControl(module, button);
        // Waits while focusListener is null, for up to 100 rounds of 50 ms, as launch does for the
        // first preview.
        for (int i = 0; i < 100 && module.focusListener == null; i++) {
            AppTestSupport.run(50);
        }
        return ((Camera2ProxyImpl) module.cameraProxy).manager.cameraId;
    }

    private static void assertHidden(ControlsPanel panel) {
        assertEquals(INVISIBLE, panel.panelView.getVisibility());
        // Hidden means INVISIBLE (not GONE) with no animation running.
        assertFalse(panel.animating);
    }

    private static void assertReveal(View view, int x, int y) {
        // ShadowStandInRevealAnimator.last holds the centre x, centre y and radius of the latest
        // reveal; the radius is the view's diagonal, cut to an int.
        assertArrayEquals(new int[] {x, y, (int) Math.hypot(view.getWidth(), view.getHeight())},
                ShadowStandInRevealAnimator.last);
    }
}
