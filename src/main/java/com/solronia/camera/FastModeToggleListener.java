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
			String str = pref.getValue();

			Log.i("CAM_photocontrol", "fastmode=" + str);
			// Leaving "Fast" picks the longer label of entries[1] and the last entry, with ties
			// going to the last. This needs at least two entries.
			if ("Fast".equals(str)) {
				CharSequence[] arrayOfCharSequence = pref.entries;

				String strtop = (arrayOfCharSequence[1].length() > (arrayOfCharSequence[(arrayOfCharSequence.length - 1)].length())) ? arrayOfCharSequence[1]
						.toString() : arrayOfCharSequence[(arrayOfCharSequence.length - 1)].toString();

				Log.i("CAM_photocontrol", "defstr=" + strtop);
				if (strtop != null) {
					pref.setValue(strtop);
				}
			} else {
				// Any other value, null included, switches to "Fast".
				pref.setValue("Fast");
			}

			// Prefs are refreshed before the change is applied.
			panel.refreshPrefs();
			panel.applyPreference(pref);
		}
	}
}
