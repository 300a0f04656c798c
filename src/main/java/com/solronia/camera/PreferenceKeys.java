package com.solronia.camera;

/**
 * Preference keys shared by the photo controls.
 */
final class PreferenceKeys {
    /** Keys of PhotoModule.toggleButtons, in the same order. */
    static final String[] TOGGLE_KEYS = {
            "pref_camera_hdr_key",
            "pref_lowlight_key",
            "pref_raw_key",
            "pref_camera_facedetection_key",
            "pref_camera_whitebalance_key"
    };
    /** The labels of PhotoModule.toggleButtons, in the same order. */
    static final String[] TOGGLE_LABELS = {"HDR", "Low light", "RAW", "Faces", "White balance"};

    private PreferenceKeys() {
    }
}
