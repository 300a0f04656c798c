/*
 * Stands in for the device's native library "jni_filtershow_filters". HDRActivity.loadNativeLibraries()
 * loads it, but no code calls any of its functions, so it only answers the load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
