package com.solronia.camera;

import android.content.DialogInterface;

/**
 * "Exit" button of the Back dialog: leaves the editor without saving, exactly as its Cancel button
 * does (the originals are deleted only when keeping is off).
 */
final class ExitListener implements DialogInterface.OnClickListener {
    final HDRActivity activity;

    /**
     * Both arguments are the same editor; the second is the dialog's context and is not needed.
     */
    ExitListener(HDRActivity activity, HDRActivity context) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.onClick(activity.cancelButton);
    }
}
