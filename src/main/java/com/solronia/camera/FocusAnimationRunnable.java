/*
 * Runnable that starts the photo module's focus animation. It reads the module's focus view when
 * run, not when built.
 */
package com.solronia.camera;

@SuppressWarnings("synthetic-access")
final class FocusAnimationRunnable implements Runnable {
	final PhotoModule module;

	FocusAnimationRunnable(PhotoModule module) {
		this.module = module;
	}

	@Override
	public final void run() {
		module.startFocusAnimation(module.focusView);
	}
}
