package com.solronia.camera.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One labelled action of the quick controls panel. A tap goes to its {@link ActionListener}; the
 * selected state (the action is on) shows as a different background colour.
 */
public class ActionView extends TextView {
	static final int NORMAL_COLOR = 0xCC303030;
	static final int SELECTED_COLOR = 0xFF1E88E5;

	public ActionView(Context context, String label, final ActionListener listener) {
		super(context);
		setText(label);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setPadding(24, 24, 24, 24);
		setBackgroundColor(NORMAL_COLOR);
		setOnClickListener(view -> listener.onAction(this));
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		setBackgroundColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
	}
}
