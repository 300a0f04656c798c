/*
 * Background worker that takes one frame from the panorama controller, passing false, and decodes
 * its bytes into a bitmap. It posts that bitmap to the controller's handler. A missing or invalid
 * frame posts MSG_FINISH instead, so the handler always hears back once.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

@SuppressWarnings("synthetic-access")
final class DecodeThread extends Thread {
	final PanoramaController controller;

	DecodeThread(final PanoramaController c) {
		controller = c;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		FrameData frame = controller.takeFrame(false);
		if (frame == null) {
			controller.messageHandler.sendMessage(controller.messageHandler
					.obtainMessage(PanoramaHandler.MSG_FINISH));
			return;
		} else if (!frame.valid) {
			controller.messageHandler.sendMessage(controller.messageHandler
					.obtainMessage(PanoramaHandler.MSG_FINISH));
			return;
		} else {
			// decodeByteArray returns null for bytes it cannot decode, so the handler can receive
			// a null bitmap object.
			final Bitmap bmp = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length);
			controller.messageHandler.sendMessage(controller.messageHandler.obtainMessage(
					PanoramaHandler.MSG_DECODE_BITMAP, bmp));
		}
	}
}
