package com.solronia.snap.ui;

import android.view.MotionEvent;

/**
 * Gestures reported by TouchGestureDetector. The boolean results say whether the gesture was
 * consumed.
 */
public interface GestureListener {
    /** Scroll distances as Android reports them: previous position minus current position. */
    boolean onScroll(float dx, float dy);

    /**
     * A scroll that onScroll did not consume: the finger's movement since the last event and the
     * current zoom.
     */
    boolean onDrag(float x, float y, float zoom);

    /** A pinch starts at the focus point; returning false ignores the rest of the pinch. */
    boolean onScaleBegin(float focusX, float focusY, float scale);

    boolean onDown(float x, float y);

    boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy);

    /** The zoom after each step of a pinch, starting from 1. */
    void onZoom(float scale);

    boolean onShowPress(float x, float y);
}
