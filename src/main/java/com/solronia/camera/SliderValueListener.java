/*
 * Forwards slider values to the panorama controller only while its mode is 1. In any other mode
 * the value is dropped.
 */
package com.solronia.camera;

@SuppressWarnings("synthetic-access")
final class SliderValueListener implements ValueListener {
	final PanoramaController controller;

	SliderValueListener(PanoramaController controller) {
		this.controller = controller;
	}

	@Override
	public void onValueChanged(final int value) {
		if (controller.mode == 1) {
			controller.onSliderChanged(value);
		}
	}
}
