/*
 * Steps the HDR preference between list indices 0 and 1, then refreshes the panel's preferences
 * and applies the changed one.
 */
package com.solronia.camera;

import com.solronia.camera.ui.ActionListener;
import com.solronia.camera.ui.ActionView;

@SuppressWarnings("synthetic-access")
final class HdrToggleListener implements ActionListener {
	final ControlsPanel panel;

	HdrToggleListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onAction(final ActionView view) {
		ListPreference pref = panel.prefs
				.findPreference("pref_camera_hdr_key");
		if (pref != null) {
			int index = pref.findIndexOfValue(pref.getValue());

			// Index 0 becomes 1 and index 1 becomes 0. An unlisted value (index -1) becomes 0.
			pref.setValueIndex((index + 1) % 2);
			panel.refreshPrefs();
			panel.applyPreference(pref);
		}
	}
}
