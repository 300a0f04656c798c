package com.solronia.camera;

final class ShutterRunnable implements Runnable {
    final Camera2ProxyImpl owner;

    ShutterRunnable(Camera2ProxyImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The pending shutter callback fires once and is then forgotten.
        ShutterCallback callback = owner.pendingShutterCallback;
        if (callback != null) {
            owner.pendingShutterCallback = null;
            callback.onShutter();
        }
    }
}
