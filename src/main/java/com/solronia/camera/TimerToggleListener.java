/*
 * Toggles the timer preference between "0" and the value of a separate default-timer preference,
 * then applies it through the panel.
 */
package com.solronia.camera;

import com.solronia.camera.ui.ActionListener;
import com.solronia.camera.ui.ActionView;

@SuppressWarnings("synthetic-access")
final class TimerToggleListener implements ActionListener {
	final ControlsPanel panel;

	TimerToggleListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onAction(final ActionView view) {
		ListPreference pref = panel.prefs
				.findPreference("pref_camera_timer_key");
		if (pref != null) {
			// Only "0" restores the default. Any other value, including null, becomes "0". The
			// default-timer preference is read without a null check, so it must exist.
			if ("0".equals(pref.getValue())) {
				ListPreference defaultPref = panel.prefs
						.findPreference("pref_camera_timer_default_key");
				pref.setValue(defaultPref.getValue());
			} else {
				pref.setValue("0");
			}
			panel.applyPreference(pref);
		}
	}
}
