/*
 * If the panel still has a hide pending, hides the controls through the module and clears the
 * animating flag. Otherwise it does nothing.
 */
package com.solronia.camera;

@SuppressWarnings("synthetic-access")
final class HideControlsRunnable implements Runnable {
	final ControlsPanel panel;

	HideControlsRunnable(final ControlsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void run() {
		if (panel.pendingHide != null) {
			panel.module.setControlsVisible(false, true);
			panel.animating = false;
		}
	}
}
