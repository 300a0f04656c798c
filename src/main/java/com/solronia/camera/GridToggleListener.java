/*
 * Flips the grid preference between "on" and "off", treating a null value as "off". It logs the
 * value from before the flip, then applies the preference through the panel.
 */
package com.solronia.camera;

import android.util.Log;

import com.solronia.camera.ui.ActionListener;
import com.solronia.camera.ui.ActionView;

@SuppressWarnings("synthetic-access")
final class GridToggleListener implements ActionListener {
	final ControlsPanel panel;

	GridToggleListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onAction(final ActionView view) {
		ListPreference pref = panel.prefs
				.findPreference("pref_camera_grid_key");
		String value = pref.getValue();
		if ((value == null) || ("off".equals(value))) {
			pref.setValue("on");
		} else {
			pref.setValue("off");
		}
		Log.i("CAM_photocontrol", "grid=" + value);
		panel.applyPreference(pref);
	}
}
