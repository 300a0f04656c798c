package com.solronia.camera;

import android.content.DialogInterface;

/**
 * "Save and exit" button of the Back dialog: does what the editor's Apply button does, which
 * hands the values to HdrService and finishes.
 */
final class SaveAndExitListener implements DialogInterface.OnClickListener {
    final HDRActivity activity;

    /**
     * Both arguments are the same editor; the second is the dialog's context and is not needed.
     */
    SaveAndExitListener(HDRActivity activity, HDRActivity context) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.onClick(activity.applyButton);
    }
}
