/*
 * Stand-in for the headset runtime's native library QiyuXRCore (a device's, not rebuilt): it
 * implements every native method the Java side declares, keeps the modes it is given, and prints
 * each call with its arguments. Each printed line is also handed to standin.QiyuXRCore.record when
 * that class is on the class path, so tests can read what reached native code.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static int presentationMode = 0;
static int presentScreenMode = 0;
static int mediaProjectionMode = 0;

static void report(JNIEnv *env, const char *format, ...) {
    char line[256];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    printf("QiyuXRCore: %s\n", line);
    fflush(stdout);
    jclass recorder = (*env)->FindClass(env, "standin/QiyuXRCore");
    if (recorder == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID record = (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;)V");
    if (record != NULL)
        (*env)->CallStaticVoidMethod(env, recorder, record, (*env)->NewStringUTF(env, line));
    (*env)->ExceptionClear(env);
}

static void reportSurface(JNIEnv *env, const char *name, jobject surface, jint format, jint width, jint height) {
    report(env, "%s surface=%s format=%d size=%dx%d", name, surface ? "set" : "null", format, width, height);
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_core_AndroidPlugin_setNativeAssetManager(JNIEnv *env, jobject self, jobject assets) {
    report(env, "setNativeAssetManager %s", assets ? "set" : "null");
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_core_AndroidPlugin_updateBoundaryPoints(JNIEnv *env, jclass cls, jfloatArray points) {
    jsize count = points ? (*env)->GetArrayLength(env, points) : 0;
    if (count >= 3) {
        jfloat first[3];
        (*env)->GetFloatArrayRegion(env, points, 0, 3, first);
        report(env, "updateBoundaryPoints %d first=(%g %g %g)", count, first[0], first[1], first[2]);
    } else {
        report(env, "updateBoundaryPoints %d", count);
    }
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_core_AndroidPlugin_sxrRecenter(JNIEnv *env, jclass cls) {
    report(env, "sxrRecenter");
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_core_AndroidPlugin_onIPDChanged(JNIEnv *env, jclass cls, jfloat ipd) {
    report(env, "onIPDChanged %g", ipd);
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_core_AndroidPlugin_onBoundaryChanged(JNIEnv *env, jclass cls, jint bType) {
    report(env, "onBoundaryChanged %d", bType);
}

JNIEXPORT jboolean JNICALL Java_com_calrovel_xrsdk_presentation_QiyiPresentation_isSDKPresentationMode(JNIEnv *env, jclass cls) {
    report(env, "isSDKPresentationMode %d", presentationMode != 0);
    return presentationMode != 0;
}

JNIEXPORT jboolean JNICALL Java_com_calrovel_xrsdk_presentation_QiyiPresentation_isSDKProjectionMode(JNIEnv *env, jclass cls) {
    report(env, "isSDKProjectionMode %d", mediaProjectionMode != 0);
    return mediaProjectionMode != 0;
}

JNIEXPORT jboolean JNICALL Java_com_calrovel_xrsdk_presentation_QiyiPresentation_isDefaultPresentScreen(JNIEnv *env, jclass cls) {
    report(env, "isDefaultPresentScreen %d", presentScreenMode == 0);
    return presentScreenMode == 0;
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_presentation_QiyiPresentation_setPresentationMode(JNIEnv *env, jclass cls, jint mode) {
    presentationMode = mode;
    report(env, "setPresentationMode %d", mode);
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_presentation_QiyiPresentation_setPresentScreenMode(JNIEnv *env, jclass cls, jint mode) {
    presentScreenMode = mode;
    report(env, "setPresentScreenMode %d", mode);
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_presentation_QiyiPresentation_setMediaProjectionMode(JNIEnv *env, jclass cls, jint mode) {
    mediaProjectionMode = mode;
    report(env, "setMediaProjectionMode %d", mode);
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_presentation_QiyiProjection_qiyiPorjectionSurfaceChanged(JNIEnv *env, jclass cls, jobject surface, jint format, jint width, jint height) {
    reportSurface(env, "qiyiPorjectionSurfaceChanged", surface, format, width, height);
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_presentation_QiyiProjection_qiyiPorjectionSurfaceDestroyed(JNIEnv *env, jclass cls) {
    report(env, "qiyiPorjectionSurfaceDestroyed");
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_presentation_QiyiScreenShot_qiyiScreenShotSurfaceChanged(JNIEnv *env, jclass cls, jobject surface, jint format, jint width, jint height) {
    reportSurface(env, "qiyiScreenShotSurfaceChanged", surface, format, width, height);
}

JNIEXPORT void JNICALL Java_com_calrovel_xrsdk_presentation_QiyiScreenShot_qiyiScreenShotSurfaceDestroyed(JNIEnv *env, jclass cls) {
    report(env, "qiyiScreenShotSurfaceDestroyed");
}
