/*
 * Flips the burst preference held by the panel between list indices 0 and 1 when the action fires.
 * It then hands the preference back to the panel to apply.
 */
package com.solronia.camera;

import com.solronia.camera.ui.ActionListener;
import com.solronia.camera.ui.ActionView;

@SuppressWarnings("synthetic-access")
final class BurstToggleListener implements ActionListener {
	final ControlsPanel panel;

	BurstToggleListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onAction(final ActionView view) {
		ListPreference pref = panel.prefs
				.findPreference("pref_camera_burst_key");
		if (pref != null) {
			int index = pref.findIndexOfValue(pref.getValue());
			// Index 0 becomes 1. Any other index becomes 0, including -1 when the stored value is
			// not in the list.
			pref.setValueIndex(index == 0 ? 1 : 0);
			panel.applyPreference(pref);
		}
	}
}
