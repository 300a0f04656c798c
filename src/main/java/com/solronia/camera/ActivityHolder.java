package com.solronia.camera;

/**
 * Gives the trial timer the activity it counts down for.
 */
final class ActivityHolder {
    final CameraActivity activity;

    ActivityHolder(CameraActivity activity) {
        this.activity = activity;
    }
}
