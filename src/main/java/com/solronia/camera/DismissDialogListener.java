/*
 * Dialog click listener whose onClick ignores both the dialog and the index of the pressed button.
 */
package com.solronia.camera;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	final ControlsPanel panel;

	DismissDialogListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
	}
}
