/*
 * Switches the module to the next camera in the id preference's entry list when the action fires,
 * wrapping from the last entry back to the first.
 */
package com.solronia.camera;

import com.solronia.camera.ui.ActionListener;
import com.solronia.camera.ui.ActionView;

@SuppressWarnings("synthetic-access")
final class CameraIdToggleListener implements ActionListener {
	final ControlsPanel panel;

	CameraIdToggleListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onAction(final ActionView view) {
		ListPreference pref = panel.prefs.findPreference("pref_camera_id_key");
		if (pref != null) {
			int index = pref.findIndexOfValue(pref.getValue());
			CharSequence[] values = pref.entries;
			// The step reads entries, not values. With three entries, index 2 wraps to 0, and an
			// unlisted value (index -1) lands on entry 0. parseInt throws if the entry is not a
			// decimal number.
			CharSequence id = values[(index + 1) % values.length];
			int cameraId = Integer.parseInt((String) id);
			panel.module.switchCamera(cameraId);
		}
	}
}
