/*
 * Reports a successful autofocus run, with true, to whichever listener the manager holds when this
 * runs.
 */
package com.solronia.camera;

final class AutoFocusDoneRunnable implements Runnable {
    final Camera2ProxyImpl owner;

    AutoFocusDoneRunnable(Camera2ProxyImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.manager.autoFocusListener.onAutoFocus(true);
    }
}
