/*
 * usb-jni, GrayScaleToBitmap's half: turns the camera's 8-bit gray frames into ARGB_8888 bitmaps.
 * Standard JNI only. Each bitmap gets its pixel array once, at its first lock, and keeps it while
 * the bitmap lives; unlocking writes that array into the bitmap with Bitmap.setPixels.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_BITMAPS 16

typedef struct {
	jweak bitmap;
	jint *pixels;
	jint width;
	jint height;
	int locked;
	unsigned long lastUse;
} PixelArray;

static PixelArray arrays[MAX_BITMAPS];
static unsigned long useCount;
static pthread_mutex_t arraysMutex = PTHREAD_MUTEX_INITIALIZER;

static jint bitmapInt(JNIEnv *env, jobject bitmap, const char *getter) {
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), getter, "()I");
	return (*env)->CallIntMethod(env, bitmap, method);
}

/* The bitmap's array; arraysMutex must be held. */
static PixelArray *findArray(JNIEnv *env, jobject bitmap) {
	for (int i = 0; i < MAX_BITMAPS; i++) {
		if (arrays[i].bitmap != NULL && (*env)->IsSameObject(env, arrays[i].bitmap, bitmap))
			return &arrays[i];
	}
	return NULL;
}

JNIEXPORT jlong JNICALL Java_com_calnelix_core_GrayScaleToBitmap_lockBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
	if (bitmap == NULL)
		return 0;

	jint width = bitmapInt(env, bitmap, "getWidth");
	jint height = bitmapInt(env, bitmap, "getHeight");

	pthread_mutex_lock(&arraysMutex);
	PixelArray *array = findArray(env, bitmap);
	if (array == NULL) {
		/* a free slot, one whose bitmap is gone, or else the one unlocked longest ago */
		for (int i = 0; i < MAX_BITMAPS; i++) {
			PixelArray *candidate = &arrays[i];
			if (candidate->bitmap == NULL || (!candidate->locked && (*env)->IsSameObject(env, candidate->bitmap, NULL))) {
				array = candidate;
				break;
			}
			if (!candidate->locked && (array == NULL || candidate->lastUse < array->lastUse))
				array = candidate;
		}
		if (array != NULL) {
			if (array->bitmap != NULL)
				(*env)->DeleteWeakGlobalRef(env, array->bitmap);
			free(array->pixels);
			array->pixels = malloc((size_t) width * height * sizeof(jint));
			array->bitmap = array->pixels == NULL ? NULL : (*env)->NewWeakGlobalRef(env, bitmap);
			array->width = width;
			array->height = height;
		}
	}
	jlong address = 0;
	if (array != NULL && array->pixels != NULL) {
		array->locked = 1;
		array->lastUse = ++useCount;
		address = (jlong) (intptr_t) array->pixels;
	}
	pthread_mutex_unlock(&arraysMutex);
	return address;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_unlockBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
	if (bitmap == NULL)
		return;

	pthread_mutex_lock(&arraysMutex);
	PixelArray *array = findArray(env, bitmap);
	if (array != NULL && array->locked) {
		jsize size = array->width * array->height;
		jintArray colors = (*env)->NewIntArray(env, size);
		if (colors != NULL) {
			(*env)->SetIntArrayRegion(env, colors, 0, size, array->pixels);
			jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
			(*env)->CallVoidMethod(env, bitmap, setPixels, colors, 0, array->width, 0, 0, array->width, array->height);
			(*env)->DeleteLocalRef(env, colors);
		}
		array->locked = 0;
	}
	pthread_mutex_unlock(&arraysMutex);
}

JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_initBitmap(JNIEnv *env, jobject thiz, jlong outBitmapPixels, jint size) {
	uint32_t *pixels = (uint32_t *) (intptr_t) outBitmapPixels;
	if (pixels == NULL)
		return;
	for (jint i = 0; i < size; i++)
		pixels[i] = 0xFF000000u;
}

/*
 * Crops xOffset columns at left and right and yOffset rows at top and bottom, turns the frame for
 * the display rotation and writes output rows fragment * outputHeight on, percentage *
 * outputHeight of them.
 */
JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_convert(JNIEnv *env, jobject thiz, jlong outBitmapPixels, jobject guiBuffer,
		jint xOffset, jint yOffset, jint inputWidth, jint inputHeight, jint outputWidth, jint outputHeight,
		jint orientation, jfloat percentage, jfloat fragment) {
	uint32_t *pixels = (uint32_t *) (intptr_t) outBitmapPixels;
	if (pixels == NULL || guiBuffer == NULL)
		return;
	const uint8_t *gray = (*env)->GetDirectBufferAddress(env, guiBuffer);
	if (gray == NULL)
		return;

	int firstRow = (int) (fragment * outputHeight);
	int endRow = (int) ((fragment + percentage) * outputHeight);
	if (endRow > outputHeight)
		endRow = outputHeight;

	for (int y = firstRow; y < endRow; y++) {
		uint32_t *out = pixels + (size_t) y * outputWidth;
		for (int x = 0; x < outputWidth; x++) {
			int inX, inY;
			switch (orientation) {
			case 1:
				inX = xOffset + x;
				inY = yOffset + y;
				break;
			case 3:
				inX = xOffset + outputWidth - 1 - x;
				inY = yOffset + outputHeight - 1 - y;
				break;
			case 2:
				inX = xOffset + outputHeight - 1 - y;
				inY = yOffset + x;
				break;
			default:
				inX = xOffset + y;
				inY = yOffset + outputWidth - 1 - x;
				break;
			}
			uint32_t g = gray[(size_t) inY * inputWidth + inX];
			out[x] = 0xFF000000u | (g << 16) | (g << 8) | g;
		}
	}
}
