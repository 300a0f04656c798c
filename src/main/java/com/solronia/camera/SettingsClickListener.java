/*
 * Opens the panel's settings list when the bound action fires, whichever view triggered it.
 */
package com.solronia.camera;

import com.solronia.camera.ui.ActionListener;
import com.solronia.camera.ui.ActionView;

@SuppressWarnings("synthetic-access")
final class SettingsClickListener implements ActionListener {
	final ControlsPanel panel;

	SettingsClickListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onAction(final ActionView view) {
		panel.settingsList.openSettings();
	}
}
