/*
 * Stand-in for the camera device's image buffers (test side): an image acquired from an
 * ImageReader shows the planes of the frame the stand-in camera wrote for it.
 */
package com.solronia.stubs;

import android.media.Image;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowStandInSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
    ShadowStandInImageReader.Frame frame;
    private Image.Plane[] planes;

    @Implementation
    protected synchronized Image.Plane[] getPlanes() {
        if (planes == null) {
            int count = frame == null ? 0 : frame.buffers.length;
            planes = new Image.Plane[count];
            for (int i = 0; i < count; i++) {
                planes[i] = new StandInPlane(frame.buffers[i].duplicate(),
                        frame.rowStrides[i], frame.pixelStrides[i]);
            }
        }
        return planes.clone();
    }

    /** One plane over a buffer of the frame. */
    private static final class StandInPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        StandInPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
