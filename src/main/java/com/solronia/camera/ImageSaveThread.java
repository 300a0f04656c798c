/*
 * Background worker that takes a frame from the controller, passing true, and saves it with the
 * controller's current rotation. It reports and media-scans the stored image. It ends by posting
 * to the handler: MSG_FINISH for no frame or after saving, and MSG_SAVE_FAILED for an invalid
 * frame.
 */
package com.solronia.camera;

import android.net.Uri;

@SuppressWarnings("synthetic-access")
final class ImageSaveThread extends Thread {
	final PanoramaController controller;

	ImageSaveThread(final PanoramaController controller) {
		this.controller = controller;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		// The frame is taken while frameSemaphore is held. The finally block releases it even if
		// takeFrame throws.
		controller.frameSemaphore.acquire();
		FrameData frame = null;
		try {
			frame = controller.takeFrame(true);
		} finally {
			controller.frameSemaphore.release();
		}

		if (frame == null) {
			controller.messageHandler.sendEmptyMessage(PanoramaHandler.MSG_FINISH);
			return;
		}

		if (!frame.valid) {
			controller.messageHandler.sendEmptyMessage(PanoramaHandler.MSG_SAVE_FAILED);
			return;
		}

		final int rotation = controller.getRotation();
		final Uri uri = controller.saveImage(frame.data, frame.width, frame.height, rotation);
		// A null uri skips the saved callback and the scan, but finish is still posted.
		if (uri != null) {
			controller.activity.onImageSaved(false, uri);
			FileNameUtils.scanFile(controller.activity, uri);
		}

		controller.messageHandler
				.sendMessage(controller.messageHandler.obtainMessage(PanoramaHandler.MSG_FINISH));
	}
}
