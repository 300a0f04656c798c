/*
 * Immutable holder for one frame's bytes and pixel size. The single-argument constructor builds an
 * invalid frame with null data and zero size, and consumers must check valid before reading data.
 */
package com.solronia.camera;

final class FrameData {
	final PanoramaController controller;
	public final byte[] data;
	public final int width;
	public final int height;
	public final boolean valid;

	public FrameData(final PanoramaController controller) {
		this.controller = controller;
		data = null;
		width = 0;
		height = 0;
		valid = false;
	}

	public FrameData(final PanoramaController controller, final byte[] data, final int width, final int height) {
		this.controller = controller;
		this.data = data;
		this.width = width;
		this.height = height;
		valid = true;
	}
}
