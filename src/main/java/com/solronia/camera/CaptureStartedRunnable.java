package com.solronia.camera;

final class CaptureStartedRunnable implements Runnable {
    final CaptureCallbackImpl owner;

    CaptureStartedRunnable(CaptureCallbackImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Runs on the UI thread. shutterCallback was checked for null before posting.
        owner.shutterCallback.onShutter();
    }
}
