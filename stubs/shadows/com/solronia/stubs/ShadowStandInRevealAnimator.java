/*
 * Stand-in for the record of a circular reveal (test side). Robolectric hands a reveal's centre and
 * radius to native code and keeps neither; this keeps those of the last reveal made, then builds
 * the animator as usual.
 */
package com.solronia.stubs;

import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.animation.RevealAnimator", isInAndroidSdk = false)
public class ShadowStandInRevealAnimator {
    /** Centre x, centre y (in the view) and end radius of the last reveal, or null. */
    public static volatile int[] last;

    @RealObject
    Object realAnimator;

    @Implementation
    protected void __constructor__(View clipView, int x, int y, float startRadius, float endRadius) {
        last = new int[] {x, y, (int) endRadius};
        Shadow.invokeConstructor((Class<Object>) realAnimator.getClass(), realAnimator,
                ClassParameter.from(View.class, clipView), ClassParameter.from(int.class, x),
                ClassParameter.from(int.class, y), ClassParameter.from(float.class, startRadius),
                ClassParameter.from(float.class, endRadius));
    }

    @Resetter
    public static void reset() {
        last = null;
    }
}
