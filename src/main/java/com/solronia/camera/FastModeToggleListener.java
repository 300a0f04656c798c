/*
 * Toggles the picture-size preference between the literal value "Fast" and a real size. It logs
 * the old value, then refreshes the panel's preferences before applying the changed one.
 */
package com.solronia.camera;

import android.util.Log;

import com.solronia.camera.ui.ActionListener;
import com.solronia.camera.ui.ActionView;

@SuppressWarnings("synthetic-access")
final class FastModeToggleListener implements ActionListener {
	final ControlsPanel panel;

	FastModeToggleListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onAction(final ActionView view) {
		ListPreference pref = panel.prefs
				.findPreference("pref_camera_picturesize_key");
		if (pref != null) {
			String value = pref.getValue();

			Log.i("CAM_photocontrol", "fastmode=" + value);
			if ("Fast".equals(value)) {
				CharSequence[] entries = pref.entries;

				// Leaving fast mode picks the longer of entry 1 and the last entry, and a tie
				// picks the last. For example, "1280x720" against "4000x3000" yields "4000x3000".
				// The list needs at least two entries.
				String longest = (entries[1].length() > (entries[(entries.length - 1)].length())) ? entries[1]
						.toString() : entries[(entries.length - 1)].toString();

				Log.i("CAM_photocontrol", "defstr=" + longest);
				if (longest != null) {
					pref.setValue(longest);
				}
			} else {
				pref.setValue("Fast");
			}

			panel.refreshPrefs();
			panel.applyPreference(pref);
		}
	}
}
