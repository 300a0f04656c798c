package com.solronia.camera.ui;

/**
 * Told about the camera mode picked by the user: each intermediate index while picking, then the
 * final one.
 */
public interface ModeChangeListener {
	void onModeChanging(int newModeIndex);

	void onModeSelected(int newModeIndex);
}
