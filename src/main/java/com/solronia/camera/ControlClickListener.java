/*
 * Maps taps on the photo module's on-screen controls to camera settings. Each branch compares the
 * tapped view by identity with one of PhotoModule's buttons. A match writes a value into the
 * matching preference, or, for the flash button, writes the flash mode straight into the camera
 * parameters. The flash toggle runs before the lock check, while every later branch is skipped
 * when PhotoModule.sLocked is set. After the preference branches the controls are hidden, and only
 * then does the camera id button switch cameras. onTouch sends touch-up events into onClick, so
 * both listener roles share one path.
 */
package com.solronia.camera;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * One listener for both clicks and touches. onTouch runs onClick when a touch ends and consumes
 * every touch event it receives.
 */
final class ControlClickListener implements View.OnClickListener, View.OnTouchListener {
    /**
     * Shared module whose buttons, parameters, preference group and camera proxy are read and
     * written by each branch; it is set once in the constructor.
     */
    final PhotoModule photoModule;

    ControlClickListener(PhotoModule module) {
        this.photoModule = module;
    }

    @Override
    public final void onClick(View view) {
        // The flash button only moves between off and torch: any mode other than off is treated as
        // lit and goes to off. The new parameters are pushed to the camera at once.
        if (view == photoModule.flashButton) {
            if ("off".equals(photoModule.parameters.getFlashMode())) {
                photoModule.parameters.setFlashMode("torch");
                photoModule.setFlashIcon(true, true);
            } else {
                photoModule.parameters.setFlashMode("off");
                photoModule.setFlashIcon(true, false);
            }
            photoModule.cameraProxy.setParameters(photoModule.parameters);
        }

        // While locked the method ends here, after the flash toggle, so no preference, panel or
        // control visibility changes.
        if (PhotoModule.sLocked) {
            return;
        }

        if (view == photoModule.burstButton) {
            // Burst and bracketing are written together, so pressing the burst button also sets
            // bracketing to 0.
            photoModule.preferenceGroup.findPreference("pref_camera_burst_key").setValue("1");
            photoModule.preferenceGroup.findPreference("pref_camera_bracketing_key").setValue("0");
        }

        if (view == photoModule.pictureSizeButton) {
            // The size list is refreshed before its entries are read.
            PhotoModule.refreshPictureSizes(photoModule);

            ListPreference pref = photoModule.preferenceGroup.findPreference("pref_camera_picturesize_key");
            if (pref != null) {
                CharSequence[] entries = pref.entries;
                String value = null;
                // Picks the longer text of the second entry and the last entry, and a tie goes to
                // the last. For example, with entries {"a","1024x768","640x480"} it picks
                // "1024x768", 8 characters against 7. The list needs at least two entries.
                if (entries[1].length() > entries[entries.length - 1].length()) {
                    value = entries[1].toString();
                } else {
                    value = entries[entries.length - 1].toString();
                }
                pref.setValue(value);
            }
        }

        // Buttons and keys are matched by position: toggleButtons[i] goes with
        // PreferenceKeys.TOGGLE_KEYS[i], so both arrays must keep the same order.
        for (int i = 0; i < photoModule.toggleButtons.length; i++) {
            if (view == photoModule.toggleButtons[i]) {
                ListPreference pref = photoModule.preferenceGroup.findPreference(PreferenceKeys.TOGGLE_KEYS[i]);
                if (pref != null) {
                    // Only a preference whose entries are exactly {"off","on"} flips in place. Any
                    // other preference is shown in the popup for a choice.
                    if (pref.entries.length == 2 && "off".equals(pref.entries[0]) && "on".equals(pref.entries[1])) {
                        String value = null;
                        // Any value other than on, null included, becomes on.
                        if ("on".equals(pref.getValue())) {
                            value = "off";
                        } else {
                            value = "on";
                        }
                        pref.setValue(value);
                    } else {
                        photoModule.popup.show(pref, -1);
                    }

                }
            }
        }

        if (view == photoModule.flashModeButton) {
            ListPreference pref = photoModule.preferenceGroup.findPreference("pref_camera_flashmode_key");
            // Without the preference the cycle starts from off, so the first tap tries auto.
            String curmode = "off";
            if (pref != null) {
                curmode = pref.getValue();
            }
            List supportedFlashModes = photoModule.parameters.getSupportedFlashModes();
            // cycle off -> auto -> on until a supported mode is found
            if (FileNameUtils.contains("off", supportedFlashModes)) {
                String mode;
                do {
                    switch (curmode) {
                        case "on":
                            mode = "off";
                            break;
                        case "auto":
                            mode = "on";
                            break;
                        case "off":
                            mode = "auto";
                            break;
                        default:
                            mode = "off";
                    }
                    curmode = mode;
                } while (!FileNameUtils.contains(curmode, supportedFlashModes));
            }

            // When off is not supported no cycling happens, and the stored value is written back
            // only if it is itself in the list.
            if (FileNameUtils.contains(curmode, supportedFlashModes) && pref != null) {
                pref.setValue(curmode);
            }
        }

        // When the scene mode is hdr, turning HDR off also sets the scene back to auto.
        if (view == photoModule.hdrButton) {
            photoModule.preferenceGroup.findPreference("pref_camera_hdr_key").setValue("off");
            if ("hdr".equals(photoModule.sceneMode)) {
                photoModule.preferenceGroup.findPreference("pref_camera_scenemode_key").setValue("auto");
            }
        }

        // This button and the ones below up to the timer reset their setting to off, auto or the
        // first entry, and do not toggle it. Only low light checks for a missing preference.
        if (view == photoModule.lowLightButton) {
            ListPreference pref = photoModule.preferenceGroup.findPreference("pref_lowlight_key");
            if (pref != null) {
                pref.setValue("off");
            }
        }

        if (view == photoModule.rawButton) {
            photoModule.preferenceGroup.findPreference("pref_raw_key").setValue("off");
        }

        if (view == photoModule.postProcessButton) {
            photoModule.preferenceGroup.findPreference("pref_postprocessing_key").setValue("off");
        }

        if (view == photoModule.sceneButton) {
            photoModule.preferenceGroup.findPreference("pref_camera_scenemode_key").setValue("auto");
        }

        if (view == photoModule.locationButton) {
            photoModule.preferenceGroup.findPreference("pref_camera_recordlocation_key").setValue("off");
            // Besides the stored setting, the location provider is disabled at once.
            photoModule.locationProvider.setEnabled(false);
        }

        if (view == photoModule.stableButton) {
            photoModule.preferenceGroup.findPreference("pref_camera_stable_key").setValue("off");
        }

        if (view == photoModule.whiteBalanceButton) {
            photoModule.preferenceGroup.findPreference("pref_camera_whitebalance_key").setValue("auto");
        }

        if (view == photoModule.meteringButton) {
            // Metering and focus area flip between on and off, using isOn for the current state.
            photoModule.preferenceGroup.findPreference("pref_onscreen_metering_area_key").setValue(photoModule.preferenceGroup.isOn("pref_onscreen_metering_area_key") ? "off" : "on");
        }

        if (view == photoModule.focusAreaButton) {
            photoModule.preferenceGroup.findPreference("pref_onscreen_focus_area_key").setValue(photoModule.preferenceGroup.isOn("pref_onscreen_focus_area_key") ? "off" : "on");
        }

        // The ISO, shutter and ISO panel buttons share one toggle, chosen by the panel's
        // visibility.
        boolean isIsoButton = view == photoModule.isoButton || view == photoModule.shutterButton || view == photoModule.isoPanelButton;
        if (isIsoButton) {
            // Only a GONE panel counts as hidden, and opening it copies the camera's current
            // iso-value and shutter-value into the preferences. Any other visibility closes the
            // panel and sets both values back to auto.
            if (photoModule.isoPanel.getVisibility() == View.GONE) {
                photoModule.setIsoPanelVisible(true);
                if (photoModule.preferenceGroup != null) {
                    photoModule.preferenceGroup.findPreference("pref_camera_iso_key").setValue(photoModule.parameters.get("iso-value"));
                    photoModule.preferenceGroup.findPreference("pref_shutter_key").setValue(photoModule.parameters.get("shutter-value"));
                }
            } else {
                photoModule.setIsoPanelVisible(false);
                if (photoModule.preferenceGroup != null) {
                    photoModule.preferenceGroup.findPreference("pref_camera_iso_key").setValue("auto");
                    photoModule.preferenceGroup.findPreference("pref_shutter_key").setValue("auto");
                }
            }
        }

        if (view == photoModule.focusModeButton) {
            photoModule.preferenceGroup.findPreference("pref_camera_focusmode_key").setValue("auto");
        }

        if (view == photoModule.timerButton) {
            photoModule.preferenceGroup.findPreference("pref_camera_timer_key").setValueIndex(0);
        }

        // Runs for every unlocked tap, whichever view it came from, and before the camera switch
        // below.
        photoModule.setControlsVisibility(View.INVISIBLE);

        if (view == photoModule.cameraIdButton) {
            ListPreference pref = photoModule.preferenceGroup.findPreference("pref_camera_id_key");
            if (pref != null) {
                // Moves to the next entry with wrap-around and parses it as the camera id. For
                // example, entries {"0","1"} with the value "1" give index 1, and (1+1)%2 = 0
                // selects camera 0. Entries must be integer strings, or parseInt throws.
                int index = pref.findIndexOfValue(pref.getValue());
                CharSequence[] list = pref.entries;
                int camId = Integer.parseInt((String) list[(index + 1) % list.length]);
                photoModule.switchCamera(camId);
            }
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes the touch, so the view's own click handling does not run as
        // well. A tap is one click, on its up event.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.onClick(view);
        }
        return true;
    }
}
