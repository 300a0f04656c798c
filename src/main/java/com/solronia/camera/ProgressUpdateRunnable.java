/*
 * Carries one progress reading from the poll thread to the UI thread and sets it on the
 * controller's progress view when run.
 */
package com.solronia.camera;

final class ProgressUpdateRunnable implements Runnable {
	final ProgressPollThread thread;
	final int progress;

	ProgressUpdateRunnable(final ProgressPollThread thread, final int progress) {
		this.thread = thread;
		this.progress = progress;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		thread.controller.progressView.setProgress(progress);
	}

}
