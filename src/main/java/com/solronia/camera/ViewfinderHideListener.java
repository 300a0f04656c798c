/*
 * Listens for the end of a viewfinder hide animation. When it ends, it asks the panel's module to
 * hide the controls without showing them again, then clears the panel's animating flag.
 */
package com.solronia.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

@SuppressWarnings("synthetic-access")
final class ViewfinderHideListener extends AnimatorListenerAdapter {
	final ControlsPanel panel;

	ViewfinderHideListener(ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationEnd(final Animator animation) {
		super.onAnimationEnd(animation);
		panel.module.setControlsVisible(false, true);
		panel.animating = false;
	}
}
