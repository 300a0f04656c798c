package com.solronia.snap.filtershow.editors;

import android.view.MenuItem;

/**
 * Callbacks of an image editor's controls: the SwapButton's preview press and the editor's
 * parameter popup.
 */
public interface ImageEditorListener {
    /** The SwapButton was pressed. */
    void onPreviewStart();

    /** The SwapButton was released. */
    void onPreviewStop();

    /** The press on the SwapButton was cancelled. */
    void onPreviewCancel();

    void onPopupItemSelected(MenuItem item);

    void onPopupDismissed(MenuItem item);
}
