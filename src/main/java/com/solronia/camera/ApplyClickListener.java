package com.solronia.camera;

import android.view.View;
import android.widget.PopupMenu;

/**
 * Click listener of the editor's SwapButton: opens the popup that picks the parameter the slider
 * edits.
 */
final class ApplyClickListener implements View.OnClickListener {
    final PopupMenu menu;

    /**
     * The activity argument is not needed; the popup already belongs to it.
     */
    ApplyClickListener(HDRActivity activity, PopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        menu.show();
    }
}
