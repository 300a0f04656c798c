package com.solronia.camera;

import com.solronia.stubs.MosaicEngine;

import java.util.Arrays;

/**
 * Tracking state of one panorama capture, updated per frame by PanoramaFrameTask. It is also the
 * monitor PanoramaFinishTask waits on: whoever clears running notifies on it.
 */
final class PanoramaTracker {
	boolean running;
	int currentFrame;
	int writeIndex;
	int lastFrame;
	int frameCount;
	final MosaicEngine processor = new MosaicEngine();
	boolean firstFrame;
	float lastX;
	float lastY;
	int historyIndex;
	float sumX;
	float sumY;
	final float[] historyX = new float[3];
	final float[] historyY = new float[3];
	float speedX;
	float speedY;
	int previewWidth;
	int previewHeight;
	MotionCallback listener;

	/**
	 * Clears the last capture, in the engine too. lastFrame matches no buffer index, so the first
	 * frame is processed, and it only seeds the position.
	 */
	void reset() {
		currentFrame = 0;
		writeIndex = 0;
		lastFrame = -1;
		frameCount = 0;
		firstFrame = true;
		lastX = lastY = sumX = sumY = speedX = speedY = 0;
		historyIndex = 0;
		Arrays.fill(historyX, 0);
		Arrays.fill(historyY, 0);
		processor.reset();
	}
}
