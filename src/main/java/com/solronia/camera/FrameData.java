package com.solronia.camera;

final class FrameData {
	final PanoramaController controller;
	public final byte[] data;
	public final int width;
	public final int height;
	public final boolean valid;

	/**
	 * A frame without data. Readers check valid before using data.
	 */
	public FrameData(final PanoramaController c) {
		controller = c;
		data = null;
		width = 0;
		height = 0;
		valid = false;
	}

	/**
	 * Only this constructor sets valid.
	 */
	public FrameData(final PanoramaController c, final byte[] d, final int w, final int h) {
		controller = c;
		data = d;
		width = w;
		height = h;
		valid = true;
	}
}
