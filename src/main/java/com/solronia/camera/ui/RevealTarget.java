package com.solronia.camera.ui;

import android.content.Context;
import android.widget.GridLayout;

/**
 * The view a circular reveal opens: the grid holding the quick controls panel's actions. Its
 * bounds (getLeft/Top/Right/Bottom, getWidth/Height) pick the corner the reveal starts from.
 */
public class RevealTarget extends GridLayout {
	public RevealTarget(Context context) {
		super(context);
	}
}
