/*
 * Forwards each progress change, whether from the user or from setProgress, to its ValueListener;
 * touch start and stop do nothing.
 */
package com.solronia.camera;

import android.content.Context;
import android.widget.SeekBar;

/**
 * Seek bar that reports each value to a ValueListener.
 */
final class PanoramaSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	final ValueListener listener;

	PanoramaSlider(final Context context, final ValueListener listener) {
		super(context);
		this.listener = listener;
		// Registered only after listener is assigned, so no callback finds it null.
		setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int value, final boolean fromUser) {
		listener.onValueChanged(value);
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
