/*
 * Keeps the last faces given to setFaces and outlines them in yellow; its owner must set
 * activeArray, or nothing is drawn.
 */
package com.solronia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.view.View;

/**
 * Draws a box around each face found in the preview, scaled from the sensor's active array.
 */
final class FaceView extends View {
    private final Paint paint = new Paint();
    Face[] faces;
    Rect activeArray;

    FaceView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.YELLOW);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view takes no layout space.
     */
    void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Keeps the array as passed, not a copy; invalidate makes onDraw run with it.
     */
    void setFaces(Face[] faces) {
        this.faces = faces;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (faces == null || activeArray == null) {
            return;
        }
        // Each axis scales on its own: a 4000x3000 active array on a 1000x750 view gives sx = sy =
        // 0.25, so a face whose left is 400 is drawn at 100.
        float sx = getWidth() / (float) activeArray.width();
        float sy = getHeight() / (float) activeArray.height();
        for (Face face : faces) {
            Rect r = face.getBounds();
            canvas.drawRect(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy, paint);
        }
    }
}
