/*
 * Reports a failed autofocus run, with false, to whichever listener the manager holds when this
 * runs.
 */
package com.solronia.camera;

final class AutoFocusTimeoutRunnable implements Runnable {
    final Camera2ProxyImpl owner;

    AutoFocusTimeoutRunnable(Camera2ProxyImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.manager.autoFocusListener.onAutoFocus(false);
    }
}
