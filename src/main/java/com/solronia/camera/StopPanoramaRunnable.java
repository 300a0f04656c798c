/*
 * Runnable given to the save-failed dialog that finishes the capture through the handler's
 * controller when run.
 */
package com.solronia.camera;

@SuppressWarnings("synthetic-access")
final class StopPanoramaRunnable implements Runnable {
	final PanoramaHandler handler;

	StopPanoramaRunnable(final PanoramaHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		handler.controller.finishCapture();
	}
}
