/*
 * Click handler that toggles the panorama controller's controls. It does so only while the
 * controller is not destroyed and its controls view exists.
 */
package com.solronia.camera;

import android.view.View;

@SuppressWarnings("synthetic-access")
final class ShowControlsClickListener implements View.OnClickListener {
	final PanoramaController controller;

	ShowControlsClickListener(PanoramaController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View view) {
		if (!controller.destroyed && (controller.controlsView != null)) {
			controller.toggleControls();
		}
	}
}
