package com.solronia.camera;

/** Told when the preview delivers its first frame. */
interface PreviewCallback {
    void onPreviewReady();
}
