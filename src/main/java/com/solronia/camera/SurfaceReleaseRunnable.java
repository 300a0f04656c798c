package com.solronia.camera;

/**
 * Queued on the GL thread after createSession has cleared manager.surfaceTarget. When it runs,
 * the GL thread is past any frame drawn into the old target, so the camera thread waiting on
 * glReady may build the new session.
 */
final class SurfaceReleaseRunnable implements Runnable {
    final Camera2ProxyImpl owner;

    SurfaceReleaseRunnable(Camera2ProxyImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.manager.glReady.open();
    }
}
