/*
 * Stand-in for the USB night-vision camera and its USB link (a device, not rebuilt): usb-jni's
 * DataReceiver half. Frames come from a file of raw 8-bit gray 640x480 frames, one after another,
 * named by the Java system property calnelix.frames, at the camera's pace of 25 frames a second.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <time.h>

#define FRAME_WIDTH 640
#define FRAME_HEIGHT 480
#define FRAME_SIZE (FRAME_WIDTH * FRAME_HEIGHT)
#define FRAME_INTERVAL_NS 40000000L

static FILE *frameSource;
static unsigned char *frameBuffer;
static jobject frameBufferRef; /* keeps the buffer being filled alive */
static struct timespec nextFrame;
static pthread_mutex_t cameraMutex = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_getFrameWidth(JNIEnv *env, jobject thiz) {
	return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_getFrameHeight(JNIEnv *env, jobject thiz) {
	return FRAME_HEIGHT;
}

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_initUsbDevice(JNIEnv *env, jobject thiz, jint latencyTimer) {
	/* Like a real driver, the link is opened on the file descriptor that the app hands over. */
	jmethodID openUSBDevice = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "openUSBDevice", "()I");
	if ((*env)->CallIntMethod(env, thiz, openUSBDevice) < 0 || (*env)->ExceptionCheck(env))
		return -1;

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring path = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "calnelix.frames"));
	if (path == NULL)
		return -2;

	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&cameraMutex);
	if (frameSource != NULL)
		fclose(frameSource);
	frameSource = fopen(name, "rb");
	clock_gettime(CLOCK_MONOTONIC, &nextFrame);
	jint result = frameSource == NULL ? -3 : 0;
	pthread_mutex_unlock(&cameraMutex);
	(*env)->ReleaseStringUTFChars(env, path, name);
	return result;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_DataReceiver_setFrameBuffer(JNIEnv *env, jobject thiz, jobject frameBuff) {
	if (frameBufferRef != NULL)
		(*env)->DeleteGlobalRef(env, frameBufferRef);
	frameBufferRef = frameBuff == NULL ? NULL : (*env)->NewGlobalRef(env, frameBuff);
	frameBuffer = frameBuff == NULL ? NULL : (*env)->GetDirectBufferAddress(env, frameBuff);
}

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_readUsbDevice(JNIEnv *env, jobject thiz) {
	nextFrame.tv_nsec += FRAME_INTERVAL_NS;
	if (nextFrame.tv_nsec >= 1000000000L) {
		nextFrame.tv_nsec -= 1000000000L;
		nextFrame.tv_sec++;
	}
	clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &nextFrame, NULL);

	jint result = 1;
	pthread_mutex_lock(&cameraMutex);
	if (frameSource != NULL && frameBuffer != NULL) {
		if (fread(frameBuffer, 1, FRAME_SIZE, frameSource) != FRAME_SIZE) {
			/* after the last frame, the first again */
			rewind(frameSource);
			if (fread(frameBuffer, 1, FRAME_SIZE, frameSource) == FRAME_SIZE)
				result = 0;
		} else {
			result = 0;
		}
	}
	pthread_mutex_unlock(&cameraMutex);
	return result;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_DataReceiver_jniUsbClose(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&cameraMutex);
	if (frameSource != NULL)
		fclose(frameSource);
	frameSource = NULL;
	pthread_mutex_unlock(&cameraMutex);
}
