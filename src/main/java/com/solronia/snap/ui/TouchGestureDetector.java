/*
 * Converts raw touch events into GestureListener calls. onTouchEvent hands every event to a pinch
 * detector and a gesture detector, which call back into this object, and each callback passes
 * coordinates on to the listener. The running zoom lives in scale: each pinch step multiplies it,
 * and both scroll-drags and new pinches read it.
 */
package com.solronia.snap.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into GestureListener calls, using Android's GestureDetector for down, show
 * press, scroll and fling, and ScaleGestureDetector for pinches. It keeps the zoom that the
 * pinches build up.
 */
public final class TouchGestureDetector extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {
    private final GestureListener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * The product of every pinch's scale factors since construction; nothing here resets it, so a
     * second pinch continues from where the first one ended.
     */
    private float scale = 1f;

    public TouchGestureDetector(Context context, GestureListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector runs into a local first so that the short-circuiting || below cannot
        // skip it when the gesture detector consumes the event.
        final boolean scaled = scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || scaled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return listener.onDown(e.getX(), e.getY());
    }

    @Override
    public void onShowPress(MotionEvent e) {
        listener.onShowPress(e.getX(), e.getY());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // onDrag fires only when onScroll declines the event; its distances are negated to give
        // the finger's movement, so a distanceX of 5 becomes x = -5.
        return listener.onScroll(distanceX, distanceY)
                || listener.onDrag(-distanceX, -distanceY, scale);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return listener.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return listener.onScaleBegin(detector.getFocusX(), detector.getFocusY(), scale);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each step multiplies the zoom, so factors of 1.1 and then 1.1 give a zoom of 1.21.
        scale *= detector.getScaleFactor();
        listener.onZoom(scale);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
