package com.solronia.camera;

/** A width and height in pixels. */
final class CameraSize {
    final int width;
    final int height;

    CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
