/*
 * Stands in for the device's native HDR libraries "dzhdr" and "dzhdr-neon" (both are built from
 * this file). PhotoModule.nativeBitmaptoFrame stores a bitmap's pixels as a frame in slot 0 (the
 * under-exposed one) or slot 1 (the over-exposed one); PhotoModule.nativeHDR merges the two stored
 * frames into an NV21 image of slot 1's size.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>

/* The stored frames: ARGB pixels and their size, per slot. */
static jint *frames[2];
static int frameWidth[2], frameHeight[2];

/* Reads the first width x height pixels of the bitmap through Bitmap.getPixels into the slot. */
JNIEXPORT void JNICALL Java_com_solronia_camera_PhotoModule_nativeBitmaptoFrame(JNIEnv *env, jclass cls,
        jobject bitmap, jint width, jint height, jint slot)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    if (pixels == NULL)
        return;
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env))
        return;
    jint *frame = realloc(frames[slot], (size_t) width * height * sizeof(jint));
    if (frame == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "HDR frame");
        return;
    }
    (*env)->GetIntArrayRegion(env, pixels, 0, width * height, frame);
    (*env)->DeleteLocalRef(env, pixels);
    frames[slot] = frame;
    frameWidth[slot] = width;
    frameHeight[slot] = height;
}

/* Splits an ARGB pixel into rgb and returns how well exposed it is: 1 at mid grey, falling off
   with the distance of its luma from mid grey (spread = 2 * sigma^2). */
static float exposureWeight(jint pixel, float spread, float *rgb)
{
    rgb[0] = (float) ((pixel >> 16) & 255);
    rgb[1] = (float) ((pixel >> 8) & 255);
    rgb[2] = (float) (pixel & 255);
    float distance = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2] - 127.5f;
    return expf(-distance * distance / spread);
}

/* Box blur of radius r (the window shrinks at the edges) of src into dst; tmp holds w*h floats and
   sums max(w, h) + 1 doubles. */
static void boxBlur(const float *src, float *dst, float *tmp, double *sums, int w, int h, int r)
{
    for (int y = 0; y < h; y++) {
        const float *row = src + (size_t) y * w;
        sums[0] = 0;
        for (int x = 0; x < w; x++)
            sums[x + 1] = sums[x] + row[x];
        for (int x = 0; x < w; x++) {
            int from = x > r ? x - r : 0, to = x + r < w - 1 ? x + r : w - 1;
            tmp[(size_t) y * w + x] = (float) ((sums[to + 1] - sums[from]) / (to - from + 1));
        }
    }
    for (int x = 0; x < w; x++) {
        sums[0] = 0;
        for (int y = 0; y < h; y++)
            sums[y + 1] = sums[y] + tmp[(size_t) y * w + x];
        for (int y = 0; y < h; y++) {
            int from = y > r ? y - r : 0, to = y + r < h - 1 ? y + r : h - 1;
            dst[(size_t) y * w + x] = (float) ((sums[to + 1] - sums[from]) / (to - from + 1));
        }
    }
}

static unsigned char toByte(float value)
{
    return value <= 0 ? 0 : value >= 255 ? 255 : (unsigned char) (value + 0.5f);
}

/*
 * Merges frame 0 and frame 1 into nv21 (w*h luma bytes, then V,U per 2x2 block).
 * Each pixel is the mean of the two exposures weighted by exposureWeight, with sigma = threshold / 3
 * (threshold 50..270: a small one picks the better exposed pixel, a large one averages).
 * Then, on the luma: local contrast adds contrast / 100 times the difference from the mean over a
 * box of radius scale (scale 0: a radius of max(w, h) / 64 + 1), and globalContrast (0..100) bends it
 * towards an S curve by that percentage. The chroma is multiplied by saturation / 192.
 * Colours are converted with full-range BT.601, as JPEG uses.
 */
static int mergeToNv21(unsigned char *nv21, int w, int h, int contrast, int saturation,
        int globalContrast, int scale, int threshold)
{
    size_t n = (size_t) w * h, chromaCount = (size_t) (w / 2) * (h / 2);
    int longSide = w > h ? w : h;
    float *luma = malloc((3 * n + 2 * chromaCount) * sizeof(float));
    double *sums = malloc((longSide + 1) * sizeof(double));
    if (luma == NULL || sums == NULL) {
        free(luma);
        free(sums);
        return 0;
    }
    float *base = luma + n, *tmp = base + n, *chromaU = tmp + n, *chromaV = chromaU + chromaCount;
    for (size_t i = 0; i < 2 * chromaCount; i++)
        chromaU[i] = 0;
    float sigma = threshold / 3.0f, spread = 2 * sigma * sigma;
    for (int y = 0; y < h; y++) {
        const jint *under = frames[0] + (size_t) (y * frameHeight[0] / h) * frameWidth[0];
        const jint *over = frames[1] + (size_t) y * w;
        for (int x = 0; x < w; x++) {
            float a[3], b[3], rgb[3];
            float weightA = exposureWeight(under[x * frameWidth[0] / w], spread, a);
            float weightB = exposureWeight(over[x], spread, b);
            for (int c = 0; c < 3; c++)
                rgb[c] = (weightA * a[c] + weightB * b[c]) / (weightA + weightB);
            luma[(size_t) y * w + x] = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
            if (x / 2 < w / 2 && y / 2 < h / 2) {
                size_t block = (size_t) (y / 2) * (w / 2) + x / 2;
                chromaU[block] += -0.168736f * rgb[0] - 0.331264f * rgb[1] + 0.5f * rgb[2];
                chromaV[block] += 0.5f * rgb[0] - 0.418688f * rgb[1] - 0.081312f * rgb[2];
            }
        }
    }
    if (contrast != 0)
        boxBlur(luma, base, tmp, sums, w, h, scale > 0 ? scale : longSide / 64 + 1);
    for (size_t i = 0; i < n; i++) {
        float value = luma[i];
        if (contrast != 0)
            value += (value - base[i]) * contrast / 100.0f;
        float t = value <= 0 ? 0 : value >= 255 ? 1 : value / 255;
        t += (t * t * (3 - 2 * t) - t) * globalContrast / 100.0f;
        nv21[i] = toByte(t * 255);
    }
    /* each block holds the sum of its four pixels' chroma */
    float gain = saturation / 192.0f / 4;
    for (int by = 0; by < h / 2; by++)
        for (int bx = 0; bx < w / 2; bx++) {
            size_t block = (size_t) by * (w / 2) + bx;
            unsigned char *vu = nv21 + n + (size_t) by * w + 2 * bx;
            vu[0] = toByte(128 + chromaV[block] * gain);
            vu[1] = toByte(128 + chromaU[block] * gain);
        }
    free(luma);
    free(sums);
    return 1;
}

/*
 * Merges the stored frames. out receives the NV21 image when it is w*h*3/2 bytes long; otherwise it
 * holds the bytes of a file path, and the NV21 bytes are written to that file. cores is not needed:
 * the merge runs on the calling thread.
 */
JNIEXPORT void JNICALL Java_com_solronia_camera_PhotoModule_nativeHDR(JNIEnv *env, jclass cls, jbyteArray out,
        jint contrast, jint cores, jint saturation, jint globalContrast, jint scale, jint threshold)
{
    if (frames[0] == NULL || frames[1] == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "no HDR frames");
        return;
    }
    int w = frameWidth[1], h = frameHeight[1];
    size_t size = (size_t) w * h + (size_t) w * h / 2;
    unsigned char *nv21 = malloc(size);
    if (nv21 == NULL || !mergeToNv21(nv21, w, h, contrast, saturation, globalContrast, scale, threshold)) {
        free(nv21);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "HDR merge");
        return;
    }
    jsize length = (*env)->GetArrayLength(env, out);
    if ((size_t) length == size) {
        (*env)->SetByteArrayRegion(env, out, 0, length, (const jbyte *) nv21);
    } else {
        char *path = malloc((size_t) length + 1);
        if (path != NULL) {
            (*env)->GetByteArrayRegion(env, out, 0, length, (jbyte *) path);
            path[length] = 0;
            FILE *file = fopen(path, "wb");
            if (file != NULL) {
                fwrite(nv21, 1, size, file);
                fclose(file);
            }
            free(path);
        }
    }
    free(nv21);
}
