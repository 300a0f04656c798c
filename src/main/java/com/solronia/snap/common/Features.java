package com.solronia.snap.common;

/**
 * What this build of the camera offers.
 */
public final class Features {
    public static final boolean HAS_CAPTURE_ANIMATION = true;
    public static final boolean SUPPORTS_BURST = true;
    public static final boolean SUPPORTS_FOCUS = true;

    private Features() {
    }
}
