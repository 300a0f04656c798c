package com.solronia.snap.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL view that shows the camera preview. Callers use GLSurfaceView's own API, such as
 * setRenderer, requestRender and queueEvent.
 */
public final class GLRootView extends GLSurfaceView {
    public GLRootView(Context context) {
        super(context);
    }
}
