package com.solronia.camera;

/**
 * Carries one progress value to the UI thread, where progressView may be touched.
 */
final class ProgressUpdateRunnable implements Runnable {
	final ProgressPollThread task;
	final int progress;

	ProgressUpdateRunnable(final ProgressPollThread thread, final int progress) {
		this.task = thread;
		this.progress = progress;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		task.controller.progressView.setProgress(progress);
	}

}
