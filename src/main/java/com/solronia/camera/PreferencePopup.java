package com.solronia.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Lets the user pick one value of a preference; the choice is applied to the camera at once.
 */
final class PreferencePopup implements DialogInterface.OnClickListener {
    final PhotoModule module;
    ListPreference preference;

    PreferencePopup(PhotoModule module) {
        this.module = module;
    }

    /**
     * Shows the entries of the preference with the current value checked; index -1 means the
     * current value.
     */
    void show(ListPreference pref, int index) {
        preference = pref;
        int checked = index < 0 ? pref.findIndexOfValue(pref.getValue()) : index;
        new AlertDialog.Builder(module.activity)
                .setSingleChoiceItems(pref.entries, checked, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        preference.setValueIndex(which);
        dialog.dismiss();
        module.refreshSettings();
    }
}
