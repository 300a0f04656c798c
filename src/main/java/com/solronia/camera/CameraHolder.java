package com.solronia.camera;

/**
 * Holds the camera that is open now.
 */
final class CameraHolder {
    static Camera2ProxyImpl camera;

    private CameraHolder() {
    }

    /** True when the open camera runs at the legacy hardware level. */
    static boolean isLegacy() {
        return camera != null && camera.legacyHardware;
    }
}
