/*
 * Stands in for the device's native library "cpudetect": the core count and NEON check behind
 * PhotoModule.nativeCores() and PhotoModule.nativeHasNEON(), answered for the machine it is built on.
 */
#include <jni.h>
#include <unistd.h>

/* Number of processors online. */
JNIEXPORT jint JNICALL Java_com_solronia_camera_PhotoModule_nativeCores(JNIEnv *env, jclass cls)
{
    long n = sysconf(_SC_NPROCESSORS_ONLN);
    return n > 0 ? (jint) n : 1;
}

/* True when this library was compiled with ARM NEON (always so on aarch64). */
JNIEXPORT jboolean JNICALL Java_com_solronia_camera_PhotoModule_nativeHasNEON(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__) || defined(__ARM_NEON) || defined(__ARM_NEON__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
