/*
 * Handles CameraDevice state changes after reconnect calls openCamera, writing the outcome into
 * the owning proxy. Every callback opens openCondition, so waitForOpen returns on success,
 * disconnect or error alike, and callers read the outcome from cameraDevice and errorCode.
 */
package com.solronia.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.util.Log;

/**
 * State change callback for CameraDevice.
 */
final class DeviceStateCallback extends CameraDevice.StateCallback {
    final Camera2ProxyImpl owner;

    /**
     * Constructor for DeviceStateCallback.
     * @param owner Camera2ProxyImpl which can be used as communication target.
     */
    DeviceStateCallback(Camera2ProxyImpl owner) {
        super();
        this.owner = owner;
    }

    /**
     * Callback for device disconnection.
     */
    @Override
    public final void onDisconnected(CameraDevice camera) {
        Log.w(Camera2ProxyImpl.TAG, "Camera device '" + camera + "' was disconnected");
        // A null device makes restartPreview return without sending requests.
        owner.cameraDevice = null;
        owner.openCondition.open();
    }

    /**
     * Callback for camera error.
     */
    @Override
    public final void onError(CameraDevice camera, int error) {
        Log.e(Camera2ProxyImpl.TAG, "Camera device '" + camera + "' encountered error code '" + error + "'");
        // The error code is only recorded; cameraDevice is left as it was.
        owner.errorCode = error;
        owner.openCondition.open();
    }

    /**
     * Callback for successful initialization.
     */
    @Override
    public final void onOpened(CameraDevice camera) {
        owner.cameraDevice = camera;
        try {
            owner.manager.characteristics = owner.manager.cameraManager.getCameraCharacteristics(owner.manager.cameraId);
            owner.activeArray = owner.manager.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Legacy devices take stills without the AE precapture step in takePicture.
            owner.legacyHardware =
                    owner.manager.characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                            == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        } catch (CameraAccessException ex) {
        }
        // Opened even if reading the characteristics failed; the device is then set, while
        // activeArray and legacyHardware keep their previous values.
        owner.openCondition.open();
    }
}
