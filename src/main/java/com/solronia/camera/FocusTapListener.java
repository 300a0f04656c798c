/*
 * Click handler that reports a focus tap to the module's focus listener at the focus view's
 * position. It falls back to the camera view's position when there is no focus view, and casting
 * truncates the float coordinates to ints.
 */
package com.solronia.camera;

import android.view.View;

@SuppressWarnings("synthetic-access")
final class FocusTapListener implements View.OnClickListener {
	final PhotoModule module;

	FocusTapListener(PhotoModule m) {
		module = m;
	}

	@Override
	public void onClick(final View view) {
		if (module.focusListener != null) {
			int x = (int) module.cameraView.getX();
			int y = (int) module.cameraView.getY();
			if (module.focusView != null) {
				x = (int) module.focusView.getX();
				y = (int) module.focusView.getY();
			}
			module.focusListener.onFocusTap(x, y);
		}
	}
}
