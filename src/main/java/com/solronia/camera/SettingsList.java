package com.solronia.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The settings list opened by the panel's settings action: a dialog listing every setting with
 * its value. A picked choice setting offers its entries; a free-text setting opens a text field.
 */
final class SettingsList implements DialogInterface.OnClickListener {
	final ControlsPanel panel;
	/**
	 * The settings in the order last listed.
	 */
	ListPreference[] listed;

	SettingsList(ControlsPanel panel) {
		this.panel = panel;
	}

	/**
	 * Hides the panel and shows the list.
	 */
	void openSettings() {
		panel.hide(false);
		listed = panel.prefs.preferences.values().toArray(new ListPreference[0]);
		String[] items = new String[listed.length];
		for (int i = 0; i < listed.length; i++) {
			items[i] = title(listed[i]) + ": " + listed[i].getValue();
		}
		new AlertDialog.Builder(panel.module.activity).setTitle("Settings")
				.setItems(items, this).show();
	}

	/**
	 * A setting was picked from the list.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final ListPreference preference = listed[which];
		Context context = panel.module.activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title(preference));
		if (preference.entries.length == 0) {
			EditText input = new EditText(context);
			input.setText(preference.getValue());
			builder.setView(input)
					.setPositiveButton(android.R.string.ok,
							new PrefTextConfirmListener(panel, input, preference))
					.setNegativeButton(android.R.string.cancel, new DismissDialogListener(panel));
		} else {
			builder.setSingleChoiceItems(preference.entries,
					preference.findIndexOfValue(preference.getValue()), (choiceDialog, index) -> {
						preference.setValueIndex(index);
						panel.applyPreference(preference);
						choiceDialog.dismiss();
					});
		}
		builder.show();
	}

	/**
	 * The key without its "pref_", "camera_" and "_key" parts: "hdr contrast" for
	 * "pref_camera_hdr_contrast_key".
	 */
	static String title(ListPreference preference) {
		return preference.key.replace("pref_", "").replace("camera_", "").replace("_key", "")
				.replace('_', ' ');
	}
}
