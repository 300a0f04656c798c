package com.solronia.camera;

/** Receives the live frame rate range and rate of the preview. */
interface FrameRateListener {
    void onFrameRateChanged(int min, float fps, int max);
}
