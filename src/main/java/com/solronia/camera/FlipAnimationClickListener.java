/*
 * Click handler that toggles the controller's flip view between a resting state and an enlarged
 * state centred over the clicked view's parent. The flip view's horizontal scale tells it which
 * state it is in.
 */
package com.solronia.camera;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

@SuppressWarnings("synthetic-access")
final class FlipAnimationClickListener implements View.OnClickListener {
	final PanoramaController controller;

	FlipAnimationClickListener(final PanoramaController controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(final View view) {
		final View parent = (View) view.getParent();

		// A scale of exactly 1.0 counts as resting. The flip view is shifted so the clicked view's
		// centre meets the parent's centre: a 1080-wide parent and a 100-wide view at x 40 give
		// 540 - 50 - 40 = 450.
		if (controller.flipView.getScaleX() == 1.0f) {
			controller.flipView
					.animate()
					.translationX(
							(parent.getWidth() / 2 - view.getWidth() / 2 - view.getX()))
					.translationY(
							(parent.getHeight() / 2 - view.getHeight() / 2 - view.getY()));

			// ObjectAnimator drives the "size" property, so the flip view must expose a
			// setSize(float) setter. The property grows from 0 to 1 over 500 ms with an overshoot.
			final ObjectAnimator anim = ObjectAnimator.ofFloat(controller.flipView, "size", 0f, 1f);
			anim.setInterpolator(new OvershootInterpolator());
			anim.setDuration(500);
			anim.start();
		} else {
			// The reverse path returns the translation to zero and animates size from 1 down to 0.
			controller.flipView.animate().translationX(0).translationY(0);
			final ObjectAnimator anim = ObjectAnimator.ofFloat(controller.flipView, "size", 1f, 0f);
			anim.setInterpolator(new OvershootInterpolator());
			anim.setDuration(500);
			anim.start();
		}
	}
}
