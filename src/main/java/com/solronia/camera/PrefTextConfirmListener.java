/*
 * Dialog confirm handler that stores the edit text's current contents, as typed and even if empty,
 * as the list preference's value. It then asks the panel's module to refresh settings.
 */
package com.solronia.camera;

import android.content.DialogInterface;
import android.widget.EditText;

final class PrefTextConfirmListener implements DialogInterface.OnClickListener {
	final ControlsPanel panel;
	final EditText input;
	final ListPreference preference;

	PrefTextConfirmListener(ControlsPanel panel, EditText input,
			ListPreference preference) {
		this.panel = panel;
		this.input = input;
		this.preference = preference;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		final String value = input.getText().toString();
		preference.setValue(value);
		panel.module.refreshSettings();
	}
}
