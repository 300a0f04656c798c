/*
 * Queues a call to onPreviewReady; previewCallback is read from owner when run, not when
 * constructed.
 */
package com.solronia.camera;

final class PreviewReadyRunnable implements Runnable {
    final Camera2ProxyImpl owner;

    PreviewReadyRunnable(Camera2ProxyImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.previewCallback.onPreviewReady();
    }
}
