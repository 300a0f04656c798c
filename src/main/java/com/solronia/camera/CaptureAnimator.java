package com.solronia.camera;

/**
 * State of the capture flash animation drawn by the preview renderer: 1 idle, 2 running since
 * startTime.
 */
final class CaptureAnimator {
    int state = 1;
    long startTime;
    int orientation;

    void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
