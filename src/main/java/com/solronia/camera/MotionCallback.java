package com.solronia.camera;

/**
 * Told after each tracked panorama frame: the mean speed and the position, both in quarters of the
 * preview size, and finished once no more frames are taken.
 */
interface MotionCallback {
	void onMotion(boolean finished, float speedX, float speedY, float offsetX, float offsetY);
}
