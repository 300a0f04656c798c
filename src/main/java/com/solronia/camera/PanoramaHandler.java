/*
 * Handler that turns the panorama workers' messages into controller actions. A decoded bitmap
 * becomes the thumbnail and starts both the save worker and progress polling. A failed save or a
 * finish dismisses progress, ends or offers to stop the capture, and releases the controller's
 * busy state. The clear-screen code drops keep-screen-on.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

@SuppressWarnings("synthetic-access")
final class PanoramaHandler extends Handler {
	/**
	 * DecodeThread posts MSG_DECODE_BITMAP and MSG_FINISH; ImageSaveThread posts MSG_SAVE_FAILED
	 * and MSG_FINISH.
	 */
	static final int MSG_DECODE_BITMAP = 1;
	static final int MSG_SAVE_FAILED = 2;
	static final int MSG_FINISH = 3;
	static final int MSG_CLEAR_SCREEN_DELAY = 4;

	final PanoramaController controller;

	PanoramaHandler(PanoramaController controller) {
		this.controller = controller;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_DECODE_BITMAP:
			controller.dismissProgress();
			controller.showThumbnail((Bitmap) msg.obj);

			controller.startWorker(new ImageSaveThread(controller));

			// The progress bar is reset and set to grow rightward before the poll thread starts
			// posting readings to it.
			controller.progressView.reset();
			controller.progressView.setRightIncreasing(true);
			new ProgressPollThread(controller).start();
			break;
		case MSG_SAVE_FAILED:
			controller.dismissProgress();
			// After destruction no dialog is shown and the capture is finished directly.
			if (controller.destroyed) {
				controller.finishCapture();
			} else {
				// The dialog gets a runnable that finishes the capture when run.
				controller.dialogs.showDialog(controller.resultWidth,
						controller.resultHeight, controller.resultOrientation,
						new StopPanoramaRunnable(this), null, null);
			}
			controller.releaseBusy();
			break;
		case MSG_FINISH:
			controller.dismissProgress();
			controller.finishCapture();
			controller.releaseBusy();
			break;
		case MSG_CLEAR_SCREEN_DELAY:
			controller.activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		default:
			break;
		}
	}
}
