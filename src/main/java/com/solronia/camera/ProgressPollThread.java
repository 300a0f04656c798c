/*
 * Polls the panorama processor's progress while the controller's polling flag is set. It pauses up
 * to 50 ms between reads and posts each reading to the UI thread for the progress view.
 */
package com.solronia.camera;

@SuppressWarnings("synthetic-access")
final class ProgressPollThread extends Thread {
	final PanoramaController controller;

	ProgressPollThread(PanoramaController controller) {
		this.controller = controller;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		while (controller.polling) {
			final PanoramaTracker tracker = controller.tracker;
			final boolean reverse = controller.reverse;

			// The tracker and reverse flag are reread on each pass, so a change applies to the
			// next report.
			final int progress = tracker.processor.reportProgress(true, reverse);
			try {
				// The pause ends early if another thread notifies progressLock. An interrupt
				// becomes a RuntimeException that ends the thread.
				synchronized (controller.progressLock) {
					controller.progressLock.wait(50);
				}
			} catch (final InterruptedException e) {
				throw new RuntimeException("Panorama reportProgress failed", e);
			}
			controller.activity.runOnUiThread(new ProgressUpdateRunnable(this, progress));
		}
	}
}
