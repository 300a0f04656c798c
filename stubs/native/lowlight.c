/*
 * Stands in for the device's native low-light library "lowlight": Camera2ManagerImpl.nativeProcessYuv
 * averages a burst of YUV_420_888 frames pixel by pixel and writes the result as ARGB into a bitmap.
 */
#include <jni.h>
#include <stdlib.h>

static jint clampByte(int value)
{
    return value < 0 ? 0 : value > 255 ? 255 : value;
}

/*
 * planes holds the direct buffers of planes.length / 3 frames: frame i's Y, U and V planes at
 * 3*i, 3*i+1 and 3*i+2, all with the given strides. The averaged Y, U and V become RGB through
 * full-range BT.601, set row by row with Bitmap.setPixels.
 */
JNIEXPORT void JNICALL Java_com_solronia_camera_Camera2ManagerImpl_nativeProcessYuv(JNIEnv *env, jclass cls,
        jobjectArray planes, jobject bitmap, jint width, jint height, jint uvRowStride, jint uvPixelStride,
        jint yRowStride)
{
    int frameCount = (*env)->GetArrayLength(env, planes) / 3;
    const unsigned char **data = malloc(3 * frameCount * sizeof(unsigned char *));
    jint *row = malloc(width * sizeof(jint));
    jintArray rowArray = (*env)->NewIntArray(env, width);
    if (data == NULL || row == NULL || rowArray == NULL) {
        free(data);
        free(row);
        if (rowArray != NULL)
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "low light");
        return;
    }
    for (int i = 0; i < 3 * frameCount; i++) {
        jobject buffer = (*env)->GetObjectArrayElement(env, planes, i);
        data[i] = (*env)->GetDirectBufferAddress(env, buffer);
        (*env)->DeleteLocalRef(env, buffer);
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    int half = frameCount / 2;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            size_t yIndex = (size_t) y * yRowStride + x;
            size_t uvIndex = (size_t) (y / 2) * uvRowStride + (size_t) (x / 2) * uvPixelStride;
            int sumY = 0, sumU = 0, sumV = 0;
            for (int i = 0; i < frameCount; i++) {
                sumY += data[3 * i][yIndex];
                sumU += data[3 * i + 1][uvIndex];
                sumV += data[3 * i + 2][uvIndex];
            }
            int luma = (sumY + half) / frameCount;
            int u = (sumU + half) / frameCount - 128, v = (sumV + half) / frameCount - 128;
            row[x] = (jint) (0xff000000u
                    | (unsigned) clampByte(luma + (1436 * v >> 10)) << 16
                    | (unsigned) clampByte(luma - ((352 * u + 731 * v) >> 10)) << 8
                    | (unsigned) clampByte(luma + (1815 * u >> 10)));
        }
        (*env)->SetIntArrayRegion(env, rowArray, 0, width, row);
        (*env)->CallVoidMethod(env, bitmap, setPixels, rowArray, 0, width, 0, y, width, 1);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    (*env)->DeleteLocalRef(env, rowArray);
    free(data);
    free(row);
}
