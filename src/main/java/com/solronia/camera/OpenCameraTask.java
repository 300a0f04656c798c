package com.solronia.camera;

/**
 * Adapts owner.openCamera() to Runnable so it can be queued; keeps owner referenced.
 */
final class OpenCameraTask implements Runnable {
    final CameraController owner;

    OpenCameraTask(CameraController cameraController) {
        this.owner = cameraController;
    }

    @Override
    public final void run() {
        this.owner.openCamera();
    }
}
