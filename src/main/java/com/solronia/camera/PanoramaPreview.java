package com.solronia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * The panorama preview: the latest camera frame, drawn turned by the orientation compensation.
 */
public final class PanoramaPreview extends View {
	final PanoramaController controller;
	final Rect bounds = new Rect();
	volatile Bitmap frame;
	/** Added to the controller's compensation. */
	int compensation;
	/** The rotation the frame is drawn with, in degrees. */
	int rotation;

	PanoramaPreview(final Context context, final PanoramaController controller) {
		super(context);
		this.controller = controller;
	}

	void setFrame(final Bitmap frame) {
		this.frame = frame;
		postInvalidate();
	}

	public void setCompensation(final int compensation) {
		this.compensation = compensation;
	}

	/** Takes the controller's current compensation. */
	public void updateOrientation() {
		rotation = (controller.compensation + compensation) % 360;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final Bitmap current = frame;
		if (current != null) {
			canvas.save();
			canvas.rotate(rotation, getWidth() / 2f, getHeight() / 2f);
			bounds.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(current, null, bounds, null);
			canvas.restore();
		}
	}
}
