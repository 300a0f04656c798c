/*
 * Runnable that advances the panorama controller's UI state and feeds motion tracking. It first
 * makes the preview visible; in mode 0 it only sends message 2; otherwise it takes the processor's
 * latest transform. It turns position changes into a speed averaged over three frames and reports
 * speed and normalised position to the tracker's listener until the frame count reaches 100.
 */
package com.solronia.camera;

import android.view.View;

final class PanoramaFrameTask implements Runnable {
	final PanoramaController controller;

	PanoramaFrameTask(final PanoramaController controller) {
		this.controller = controller;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		// Nothing happens once the controller is destroyed.
		if (!controller.destroyed) {
			if (controller.preview.getVisibility() != View.VISIBLE) {
				controller.ui.uiHandler.postState(1);
				controller.preview.setVisibility(View.VISIBLE);
			} else if (controller.mode == 0) {
				controller.ui.uiHandler.sendEmptyMessage(2);
			} else {
				controller.ui.uiHandler.postState(3);
				final PanoramaTracker tracker = controller.tracker;
				if (tracker.running) {
					// currentFrame takes the old write index while writeIndex flips between 0 and
					// 1. Work is done only when currentFrame differs from the last handled frame.
					tracker.currentFrame = tracker.writeIndex;
					tracker.writeIndex = (tracker.writeIndex + 1) % 2;

					if (tracker.currentFrame != tracker.lastFrame) {

						tracker.lastFrame = tracker.currentFrame;
						if (tracker.frameCount < 100) {

							final float[] transform = tracker.processor.setSourceImageFromGPU();
							// Element 9 of the transform is the frame count, and elements 2 and 5
							// are the x and y positions. The count is checked before it is
							// refreshed, so a report of 100 takes effect on the next frame.
							tracker.frameCount = (int) transform[9];

							final float positionX = transform[2];
							final float positionY = transform[5];

							// The first frame only sets the reference position, so no speed comes
							// from it.
							if (tracker.firstFrame) {
								tracker.lastX = positionX;
								tracker.lastY = positionY;
								tracker.firstFrame = false;
							} else {
								// Keeps a ring of the last three absolute moves per axis with a
								// running sum. The oldest entry is subtracted, overwritten and the
								// new one added, so the sum always spans the three slots.
								final int i = tracker.historyIndex;
								tracker.sumX -= tracker.historyX[i];
								tracker.sumY -= tracker.historyY[i];

								tracker.historyX[i] = Math.abs(positionX - tracker.lastX);
								tracker.historyY[i] = Math.abs(positionY - tracker.lastY);

								tracker.sumX += tracker.historyX[i];
								tracker.sumY += tracker.historyY[i];

								// Speed divides the three-move sum by a quarter of the preview
								// size and then by 3. With previewWidth 640 and moves of 8, 10 and
								// 12, sumX is 30 and speedX is 30 / 160 / 3 = 0.0625.
								tracker.speedX = tracker.sumX / (tracker.previewWidth / 4) / 3.0f;
								tracker.speedY = tracker.sumY / (tracker.previewHeight / 4) / 3.0f;

								tracker.lastX = positionX;
								tracker.lastY = positionY;
								tracker.historyIndex = (tracker.historyIndex + 1) % 3;
							}

							// Position is scaled by 4 over the preview size, the same quarter-size
							// unit the speed uses.
							if (tracker.listener != null) {
								tracker.listener.onMotion(false, tracker.speedX,
										tracker.speedY, tracker.lastX * 4.0f / tracker.previewWidth,
										tracker.lastY * 4.0f / tracker.previewHeight);
							}
						} else {
							if (tracker.listener != null) {
								tracker.listener.onMotion(true, tracker.speedX,
										tracker.speedY, tracker.lastX * 4.0f / tracker.previewWidth,
										tracker.lastY * 4.0f / tracker.previewHeight);
							}
						}
					}
				}
			}
		}
	}
}
