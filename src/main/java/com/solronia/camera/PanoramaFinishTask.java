/*
 * Async task that waits in the background until the panorama tracker stops running, then finishes
 * up on the UI thread. It notifies the controller, dismisses its dialog, shows the preview,
 * updates the UI, lays out the preview and finishes the capture.
 */
package com.solronia.camera;

import android.os.AsyncTask;
import android.view.View;

@SuppressWarnings("synthetic-access")
final class PanoramaFinishTask extends AsyncTask<Void, Void, Void> {
	final PanoramaController controller;

	PanoramaFinishTask(PanoramaController controller) {
		this.controller = controller;
	}

	/**
	 * Blocks on the tracker's monitor until running is false or the task is cancelled. Code that
	 * clears running must call notify on the tracker. Any exception from wait, including
	 * interruption, loops back to check again.
	 */
	private Void waitForPanoramaIdle() {
		synchronized (controller.tracker) {
			while (!isCancelled()) {
				if (!controller.tracker.running) {
					break;
				}
				try {
					controller.tracker.wait();
				} catch (final Exception e) {

				}
			}
		}
		return null;
	}

	@Override
	protected final Void doInBackground(final Void... v) {
		return waitForPanoramaIdle();
	}

	@Override
	protected final void onPostExecute(final Void result) {
		controller.onPanoramaDone();
		controller.dialogs.dismissDialog();
		controller.preview.setVisibility(View.VISIBLE);
		controller.updateUi();

		final int width = controller.canvasView.getWidth();
		final int height = controller.canvasView.getHeight();
		// Preview layout is skipped when either canvas dimension is still zero.
		if (width != 0 && height != 0) {
			controller.layoutPreview(width, height);
		}

		controller.finishCapture();
	}
}
