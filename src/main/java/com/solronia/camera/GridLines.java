/*
 * Draws a 2-pixel white grid that splits the view into nine equal cells, recomputed from the
 * current size on each draw.
 */
package com.solronia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The rule-of-thirds grid over the preview.
 */
final class GridLines extends View {
    private final Paint paint = new Paint();

    GridLines(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 1; i < 3; i++) {
            // Dividing by 3f keeps fractions, so a 200-wide view gets lines at x = 66.67 and
            // 133.33.
            canvas.drawLine(getWidth() * i / 3f, 0, getWidth() * i / 3f, getHeight(), paint);
            canvas.drawLine(0, getHeight() * i / 3f, getWidth(), getHeight() * i / 3f, paint);
        }
    }
}
