package com.solronia.camera;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.solronia.snap.cn.R;

/**
 * Menu listener of the editor's parameter popup. The chosen item becomes the parameter the slider
 * edits: its title goes on the SwapButton and the slider moves to the parameter's current value.
 */
final class PopupItemListener implements PopupMenu.OnMenuItemClickListener {
    final HDRActivity activity;

    PopupItemListener(HDRActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.onPopupItemSelected(item);
        final int id = item.getItemId();
        activity.selectedParam = id;
        activity.swapButton.setText(item.getTitle());
        // These invert the mappings of HDRActivity.onProgressChanged. The integer division can
        // move a value by a step when the slider reports the progress back, e.g. threshold 192
        // gives progress 64, which maps to 190.
        int progress = 0;
        if (id == R.id.hdr_contrast)
            progress = activity.contrast * 100 / 400;
        if (id == R.id.hdr_globalcontrast)
            progress = activity.globalContrast;
        if (id == R.id.hdr_saturation)
            progress = activity.saturation * 100 / 768;
        if (id == R.id.hdr_scale && activity.scale > 0)
            progress = (activity.scale - 1) * 100 / 255;
        if (id == R.id.hdr_threshold)
            progress = (activity.threshold - 50) * 100 / (270 - 50);
        // As in HDRActivity.onClick, the slider is disabled for scale while scaling is off.
        activity.seekBar.setEnabled(id != R.id.hdr_scale || activity.scaleCheck.isChecked());
        activity.seekBar.setProgress(progress);
        return true;
    }
}
