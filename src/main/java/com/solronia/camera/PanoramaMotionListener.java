/*
 * Receives tracker motion reports and scales speeds and offsets by the controller's scale factors.
 * It then either scrolls the panorama or stops it.
 */
package com.solronia.camera;

final class PanoramaMotionListener implements MotionCallback {
	final PanoramaController controller;

	PanoramaMotionListener(final PanoramaController controller) {
		this.controller = controller;
	}

	@Override
	public final void onMotion(final boolean finished, final float speedX, final float speedY,
			final float offsetX, final float offsetY) {
		final float scaledOffsetX = controller.scaleX * offsetX;
		final float scaledOffsetY = controller.scaleY * offsetY;
		// Stop the panorama when it is finished or the offset gets too large
		if (!finished && !(Math.abs(scaledOffsetX) >= 160.0f)
				&& !(Math.abs(scaledOffsetY) >= 160.0f)) {
			// Scrolling needs both scaled offsets under 160 in magnitude: scaleX 200 and offsetX
			// 0.5 give 100 and scroll, while 0.8 gives 160 and stops.
			PanoramaController.scrollPanorama(controller, controller.scaleX * speedX,
					controller.scaleY * speedY, scaledOffsetX, scaledOffsetY);
		} else {
			PanoramaController.stopPanorama(controller);
		}
	}
}
