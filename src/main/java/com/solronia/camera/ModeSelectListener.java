/*
 * Reacts to the mode chooser. A selected index other than 12 is marked on the controller's flip
 * view and persisted, then the activity is recreated. Mid-change notifications are ignored.
 */
package com.solronia.camera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solronia.camera.ui.ModeChangeListener;

@SuppressWarnings("synthetic-access")
final class ModeSelectListener implements ModeChangeListener {
	final PanoramaController controller;

	ModeSelectListener(final PanoramaController controller) {
		this.controller = controller;
	}

	@Override
	public void onModeChanging(final int newModeIndex) {
	}

	@Override
	public void onModeSelected(final int newModeIndex) {
		if (newModeIndex != 12) {
			controller.flipView.setSelected(newModeIndex);
			selectMode(controller.activity, newModeIndex);
		}
	}

	/** Stores the mode index under pref_pasm_key and recreates the activity in that mode. */
	static void selectMode(final Activity activity, final int newModeIndex) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		// The recreated activity therefore already reads the new value, stored as a decimal
		// string.
		prefs.edit().putString("pref_pasm_key", String.valueOf(newModeIndex)).apply();
		activity.recreate();
	}
}
