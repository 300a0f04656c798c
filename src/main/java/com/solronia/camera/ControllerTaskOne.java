package com.solronia.camera;

/**
 * Adapts owner.runTaskOne() to Runnable so it can be queued; keeps owner referenced.
 */
final class ControllerTaskOne implements Runnable {
    final CameraController owner;

    ControllerTaskOne(CameraController cameraController) {
        this.owner = cameraController;
    }

    @Override
    public final void run() {
        this.owner.runTaskOne();
    }
}
