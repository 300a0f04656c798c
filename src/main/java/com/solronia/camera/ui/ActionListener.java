package com.solronia.camera.ui;

/**
 * Receives the taps on an {@link ActionView}.
 */
public interface ActionListener {
	void onAction(ActionView view);
}
