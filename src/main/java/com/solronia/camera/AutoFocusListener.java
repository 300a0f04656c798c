package com.solronia.camera;

/** Told how an autofocus run ended. */
interface AutoFocusListener {
    void onAutoFocus(boolean focused);
}
