package com.solronia.camera;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.solronia.snap.ui.GLRootView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the preview view. It runs the capture animation: while animState is 1 it draws
 * white frames until the animation's time is up, then the animator is idle again.
 */
final class PreviewRenderer implements GLSurfaceView.Renderer {
    /** Length of the capture animation in milliseconds. */
    static final long ANIMATION_TIME = 300;

    final Object lock = new Object();
    final CaptureAnimator animator = new CaptureAnimator();
    final GLRootView glView;
    int animState;

    PreviewRenderer(GLRootView glView) {
        this.glView = glView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (lock) {
            boolean flash = animState == 1
                    && android.os.SystemClock.uptimeMillis() - animator.startTime < ANIMATION_TIME;
            GLES20.glClearColor(flash ? 1f : 0f, flash ? 1f : 0f, flash ? 1f : 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (flash) {
                glView.requestRender();
            } else if (animState == 1) {
                animState = 0;
                animator.state = 1;
            }
        }
    }
}
