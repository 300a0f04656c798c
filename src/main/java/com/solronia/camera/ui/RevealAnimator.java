package com.solronia.camera.ui;

import android.animation.Animator;
import android.view.ViewAnimationUtils;

/**
 * Makes the circular reveal of a {@link RevealTarget}.
 */
public final class RevealAnimator {
	private RevealAnimator() {
	}

	/**
	 * A circle clip on the view, centred at (centerX, centerY) in the view's own coordinates,
	 * growing from startRadius to endRadius.
	 */
	public static Animator createCircularReveal(RevealTarget view, int centerX, int centerY,
			float startRadius, float endRadius) {
		return ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
	}
}
