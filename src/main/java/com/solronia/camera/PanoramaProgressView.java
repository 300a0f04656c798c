package com.solronia.camera;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * Horizontal bar of the panorama save progress, 0 to 100.
 */
final class PanoramaProgressView extends ProgressBar {
	PanoramaProgressView(final Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}

	void reset() {
		setProgress(0);
	}

	/** False fills the bar from the right end. */
	void setRightIncreasing(final boolean rightIncreasing) {
		setScaleX(rightIncreasing ? 1f : -1f);
	}
}
