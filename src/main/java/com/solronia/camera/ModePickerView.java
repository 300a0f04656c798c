package com.solronia.camera;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronia.camera.ui.ModeChangeListener;
import com.solronia.snap.cn.R;

/**
 * Row of the camera modes; a mode's index is its place in R.array.pasm_modes (the pref_pasm_key
 * value). A tap zooms the row onto the mode (flip animation, mode changing); a tap while zoomed
 * zooms back and picks it (mode selected).
 */
public final class ModePickerView extends LinearLayout implements View.OnClickListener {
	final View.OnClickListener flipAnimation;
	final ModeChangeListener listener;

	ModePickerView(final Context context, final View.OnClickListener flipAnimation,
			final ModeChangeListener listener) {
		super(context);
		this.flipAnimation = flipAnimation;
		this.listener = listener;
		setGravity(Gravity.CENTER_HORIZONTAL);
		for (final String mode : context.getResources().getStringArray(R.array.pasm_modes)) {
			final TextView item = new TextView(context);
			item.setText(mode);
			item.setPadding(24, 16, 24, 16);
			item.setOnClickListener(this);
			addView(item);
		}
	}

	/** Marks the mode at index as the current one. */
	void setSelected(final int index) {
		for (int i = 0; i < getChildCount(); i++) {
			final TextView item = (TextView) getChildAt(i);
			item.setSelected(i == index);
			item.setTextColor(i == index ? Color.YELLOW : Color.WHITE);
		}
	}

	/** Zoom of the row, animated by FlipAnimationClickListener: 0 normal, 1 zoomed on a mode. */
	public void setSize(final float size) {
		setScaleX(1f + size / 2);
		setScaleY(1f + size / 2);
	}

	@Override
	public void onClick(final View item) {
		final boolean zoomed = getScaleX() != 1.0f;
		flipAnimation.onClick(item);
		if (zoomed) {
			listener.onModeSelected(indexOfChild(item));
		} else {
			listener.onModeChanging(indexOfChild(item));
		}
	}
}
