/*
 * Recenters the controls panel on the middle of its panel view when the action fires. It uses
 * integer halves, so odd sizes round down: a 1081-wide view gives 540.
 */
package com.solronia.camera;

import com.solronia.camera.ui.ActionListener;
import com.solronia.camera.ui.ActionView;

@SuppressWarnings("synthetic-access")
final class CenterViewListener implements ActionListener {
	final ControlsPanel panel;

	CenterViewListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onAction(final ActionView view) {
		panel.setCenter(panel.panelView.getWidth() / 2,
				panel.panelView.getHeight() / 2);
	}
}
