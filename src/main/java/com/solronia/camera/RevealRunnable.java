/*
 * Starts a circular reveal on the target view from the corner nearest the given point. It then
 * makes the panel's reveal view opaque and visible and marks the panel as animating. Until the
 * target has a width, the reveal starts at the given point and grows to the display's width.
 */
package com.solronia.camera;

import android.animation.Animator;
import android.view.Display;
import android.view.View;

import com.solronia.camera.ui.RevealAnimator;
import com.solronia.camera.ui.RevealTarget;

@SuppressWarnings("synthetic-access")
final class RevealRunnable implements Runnable {
	final ControlsPanel panel;
	final int centerX;
	final int centerY;
	final Display display;
	final RevealTarget view;
	final int corner;

	RevealRunnable(final ControlsPanel panel, final int x, final int y,
			final Display display, final RevealTarget view, final int corner) {
		this.panel = panel;
		centerX = x;
		centerY = y;
		this.display = display;
		this.view = view;
		this.corner = corner;
	}

	@Override
	public final void run() {
		int x = centerX;
		int y = centerY;
		int radius = display.getWidth();
		if (view.getWidth() != 0) {
			// Squared distances from the top-left, bottom-left, top-right and bottom-right corners
			// to the point pick the origin. Comparing squares avoids a square root.
			final int[] distancesSq = new int[4];
			distancesSq[0] = ControlsPanel.distanceSq(
					view.getLeft(), view.getTop(), x, y);
			distancesSq[1] = ControlsPanel.distanceSq(
					view.getLeft(), view.getBottom(), x, y);
			distancesSq[2] = ControlsPanel.distanceSq(
					view.getRight(), view.getTop(), x, y);
			distancesSq[3] = ControlsPanel.distanceSq(
					view.getRight(), view.getBottom(), x, y);
			// Top-left must be strictly nearest, and a corner argument of 0 moves that origin to
			// top-right. Ties fall through to later corners, so equal distances to all four pick
			// bottom-right.
			if (distancesSq[0] < distancesSq[1]
					&& distancesSq[0] < distancesSq[2]
					&& distancesSq[0] < distancesSq[3]) {
				if (corner == 0) {
					// Origins are in the view's own coordinates, 0 or its width and height, while
					// the distances above use its edge positions.
					x = view.getWidth();
					y = 0;
				} else {
					x = 0;
					y = 0;
				}
			} else if (distancesSq[1] < distancesSq[2]
					&& distancesSq[1] < distancesSq[3]) {
				x = 0;
				y = view.getHeight();
			} else if (distancesSq[2] < distancesSq[3]) {
				x = view.getWidth();
				y = 0;
			} else {
				x = view.getWidth();
				y = view.getHeight();
			}
			// From a corner the radius is the view's diagonal: a 300 by 400 view gives 500, which
			// reaches the opposite corner.
			radius = (int) Math.hypot(view.getWidth(), view.getHeight());
		}
		final Animator reveal = RevealAnimator.createCircularReveal(view, x, y,
				0.0f, radius);
		panel.revealView.setAlpha(1.0f);
		panel.revealView.setVisibility(View.VISIBLE);
		reveal.start();
		panel.animating = true;
	}
}
