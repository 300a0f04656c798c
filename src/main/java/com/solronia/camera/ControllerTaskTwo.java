package com.solronia.camera;

/**
 * Adapts owner.runTaskTwo() to Runnable so it can be queued; keeps owner referenced.
 */
final class ControllerTaskTwo implements Runnable {
    final CameraController owner;

    ControllerTaskTwo(CameraController cameraController) {
        this.owner = cameraController;
    }

    @Override
    public final void run() {
        this.owner.runTaskTwo();
    }
}
