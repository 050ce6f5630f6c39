/*
 * usb-jni, GrayScaleToBitmap's half: turns the camera's 8-bit gray frames into ARGB_8888 bitmaps.
 * Standard JNI only. A locked bitmap gets a pixel array of its size; unlocking writes that array
 * into the bitmap with Bitmap.setPixels.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_LOCKED 8

typedef struct {
	jobject bitmap; /* global reference while locked */
	jint *pixels;
	jint width;
	jint height;
} LockedBitmap;

static LockedBitmap locked[MAX_LOCKED];
static pthread_mutex_t lockedMutex = PTHREAD_MUTEX_INITIALIZER;

static jint bitmapInt(JNIEnv *env, jobject bitmap, const char *getter) {
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), getter, "()I");
	return (*env)->CallIntMethod(env, bitmap, method);
}

JNIEXPORT jlong JNICALL Java_com_calnelix_core_GrayScaleToBitmap_lockBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
	jlong address = 0;
	if (bitmap == NULL)
		return 0;

	jint width = bitmapInt(env, bitmap, "getWidth");
	jint height = bitmapInt(env, bitmap, "getHeight");

	pthread_mutex_lock(&lockedMutex);
	for (int i = 0; i < MAX_LOCKED; i++) {
		if (locked[i].bitmap == NULL) {
			locked[i].pixels = malloc((size_t) width * height * sizeof(jint));
			if (locked[i].pixels != NULL) {
				locked[i].bitmap = (*env)->NewGlobalRef(env, bitmap);
				locked[i].width = width;
				locked[i].height = height;
				address = (jlong) (intptr_t) locked[i].pixels;
			}
			break;
		}
	}
	pthread_mutex_unlock(&lockedMutex);
	return address;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_unlockBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
	LockedBitmap entry = { NULL, NULL, 0, 0 };
	if (bitmap == NULL)
		return;

	pthread_mutex_lock(&lockedMutex);
	for (int i = 0; i < MAX_LOCKED; i++) {
		if (locked[i].bitmap != NULL && (*env)->IsSameObject(env, locked[i].bitmap, bitmap)) {
			entry = locked[i];
			locked[i].bitmap = NULL;
			break;
		}
	}
	pthread_mutex_unlock(&lockedMutex);
	if (entry.bitmap == NULL)
		return;

	jsize size = entry.width * entry.height;
	jintArray colors = (*env)->NewIntArray(env, size);
	if (colors != NULL) {
		(*env)->SetIntArrayRegion(env, colors, 0, size, entry.pixels);
		jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
		(*env)->CallVoidMethod(env, bitmap, setPixels, colors, 0, entry.width, 0, 0, entry.width, entry.height);
		(*env)->DeleteLocalRef(env, colors);
	}
	(*env)->DeleteGlobalRef(env, entry.bitmap);
	free(entry.pixels);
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
 * the display rotation and writes output rows topDownBway * outputHeight on, leftRightBway *
 * outputHeight of them.
 */
JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_convert(JNIEnv *env, jobject thiz, jlong outBitmapPixels, jobject guiBuffer,
		jint xOffset, jint yOffset, jint inputWidth, jint inputHeight, jint outputWidth, jint outputHeight,
		jint orientation, jfloat leftRightBway, jfloat topDownBway) {
	uint32_t *pixels = (uint32_t *) (intptr_t) outBitmapPixels;
	if (pixels == NULL || guiBuffer == NULL)
		return;
	const uint8_t *gray = (*env)->GetDirectBufferAddress(env, guiBuffer);
	if (gray == NULL)
		return;

	int firstRow = (int) (topDownBway * outputHeight);
	int endRow = (int) ((topDownBway + leftRightBway) * outputHeight);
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
