package com.solronia.snap.filtershow.editors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Button that tells its ImageEditorListener when it is pressed, released or the press is
 * cancelled. Clicks still reach its OnClickListener.
 */
public final class SwapButton extends Button {
    private ImageEditorListener listener;

    public SwapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ImageEditorListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            listener.onPreviewStart();
        if (action == MotionEvent.ACTION_UP)
            listener.onPreviewStop();
        if (action == MotionEvent.ACTION_CANCEL)
            listener.onPreviewCancel();
        return super.onTouchEvent(event);
    }
}
