package com.solronia.camera;

final class RawDeliveryRunnable implements Runnable {
    final LensShadingImageListener owner;
    final byte[] rawBytes;

    RawDeliveryRunnable(LensShadingImageListener owner, byte[] rawBytes) {
        this.owner = owner;
        this.rawBytes = rawBytes;
    }

    @Override
    public final void run() {
        owner.rawCallback.onPictureTaken(rawBytes);
    }
}
