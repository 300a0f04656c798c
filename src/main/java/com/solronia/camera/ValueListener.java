/*
 * Single-method callback that passes an int to its implementer; no range is enforced here.
 */
package com.solronia.camera;

public interface ValueListener {
    void onValueChanged(int value);
}
