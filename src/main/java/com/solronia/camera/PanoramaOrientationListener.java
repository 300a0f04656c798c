/*
 * Tracks device orientation for the panorama controller, smoothing each reading against the
 * previous one. When orientation plus display rotation changes, it resets the preview's
 * compensation and has it update its orientation.
 */
package com.solronia.camera;

import android.content.Context;
import android.view.OrientationEventListener;

@SuppressWarnings("synthetic-access")
final class PanoramaOrientationListener extends OrientationEventListener {
	final PanoramaController controller;

	public PanoramaOrientationListener(final PanoramaController controller, final Context context) {
		super(context);
		this.controller = controller;
	}

	@Override
	public final void onOrientationChanged(final int orientation) {
		// Unknown readings, reported when the device lies nearly flat, are dropped, so the last
		// smoothed value is kept.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}
		controller.orientation = FileNameUtils.smoothOrientation(orientation, controller.orientation);
		final int compensation = controller.orientation
				+ FileNameUtils.getDisplayRotation(controller.activity) % 360;
		// The preview is touched only when the combined value actually changes, so repeated equal
		// readings cost nothing.
		if (controller.compensation != compensation) {
			controller.compensation = compensation;
			controller.activity.preview.setCompensation(0);
			controller.activity.preview.updateOrientation();
		}
	}
}
