package com.solronia.camera;

@SuppressWarnings("synthetic-access")
final class PhotoStartRunnable implements Runnable {
	final PhotoModule module;

	PhotoStartRunnable(PhotoModule module) {
		this.module = module;
	}

	@Override
	public final void run() {
		// Animates whatever module.focusView holds at run time.
		module.startFocusAnimation(module.focusView);
	}
}
