package com.solronia.camera;

/**
 * Adapts owner.startPreview() to Runnable so it can be queued; keeps owner referenced.
 */
final class StartPreviewTask implements Runnable {
    final CameraController owner;

    StartPreviewTask(CameraController cameraController) {
        this.owner = cameraController;
    }

    @Override
    public final void run() {
        this.owner.startPreview();
    }
}
