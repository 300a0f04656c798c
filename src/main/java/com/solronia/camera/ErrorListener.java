package com.solronia.camera;

/** Camera error listener; the proxy only stores it. */
interface ErrorListener {
}
