/*
 * Keeps one of four states and turns it into visibility and colour: idle hides the ring but keeps
 * its layout space, and the other three show it. focusLocked is set by a success and is never
 * cleared in this class.
 */
package com.solronia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Focus ring drawn where the user tapped: white while focusing, green on success, red on failure.
 */
final class FocusView extends View {
    static final int STATE_IDLE = 0;
    static final int STATE_FOCUSING = 1;
    static final int STATE_SUCCESS = 2;
    static final int STATE_FAIL = 3;

    private final Paint paint = new Paint();
    int state;
    boolean focusLocked;

    FocusView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    void showStart() {
        setState(STATE_FOCUSING);
    }

    void showFocusSuccess() {
        focusLocked = true;
        setState(STATE_SUCCESS);
    }

    void showFocusFail() {
        setState(STATE_FAIL);
    }

    void hideFocus() {
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        this.state = state;
        setVisibility(state == STATE_IDLE ? INVISIBLE : VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The colour is picked on every draw, so focusing, and any state other than success or
        // fail, draws white.
        paint.setColor(state == STATE_SUCCESS ? Color.GREEN : state == STATE_FAIL ? Color.RED : Color.WHITE);
        // The radius is half the shorter side less 6, the stroke width: on a 100x80 view the
        // circle is centred at (50, 40) with radius 34, so the stroke's outer edge at 37 stays
        // inside the view.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - 6, paint);
    }
}
