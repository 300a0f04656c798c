package com.solronia.camera;

/** Device orientation listener; the Camera2 proxy ignores it. */
interface OrientationListener {
}
