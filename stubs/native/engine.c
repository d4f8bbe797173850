/*
 * Stand-in for the game's native engine (libmain.so; built again with RENDERER_10 as
 * libmain10.so). The real engine can't be had here. This library exports every native method
 * of GameActivity so that the app's own code runs through them: each setter logs one line
 * through android.util.Log with the tag "engine", naming the call and its values. It draws
 * nothing, plays nothing and runs no game. nativeGamePaused answers the last value given to
 * nativeSetBackground; the other polled getters answer "nothing new" and log nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FN(name) Java_com_zalvenia_basara_GameActivity_##name

static jboolean background;

static void say(JNIEnv *env, const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}

static const char *yes(jboolean b) { return b ? "true" : "false"; }

/* Logs a call that takes one string. */
static void sayString(JNIEnv *env, const char *name, const char *field, jstring value) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    say(env, "%s %s=%s", name, field, chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL FN(nativeSetVSync)(JNIEnv *env, jclass c, jboolean vsync) {
    say(env, "nativeSetVSync vsync=%s", yes(vsync));
}

JNIEXPORT void JNICALL FN(nativeSetSustained)(JNIEnv *env, jclass c, jboolean sustained) {
    say(env, "nativeSetSustained sustained=%s", yes(sustained));
}

JNIEXPORT void JNICALL FN(nativeSetReduceEffects)(JNIEnv *env, jclass c, jboolean reduce) {
    say(env, "nativeSetReduceEffects reduce=%s", yes(reduce));
}

JNIEXPORT void JNICALL FN(nativeSetBackground)(JNIEnv *env, jclass c, jboolean value) {
    background = value;
    say(env, "nativeSetBackground background=%s", yes(value));
}

JNIEXPORT jboolean JNICALL FN(nativeTapScreen)(JNIEnv *env, jclass c) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativeSetMenuPause)(JNIEnv *env, jclass c, jboolean paused) {
    say(env, "nativeSetMenuPause paused=%s", yes(paused));
}

JNIEXPORT jfloatArray JNICALL FN(nativeTakeSettings)(JNIEnv *env, jclass c) {
    return NULL;
}

JNIEXPORT void JNICALL FN(nativeApplyDisplaySettings)(JNIEnv *env, jclass c, jint aspectMode,
        jfloat resolutionScale, jboolean showFps, jboolean dynamicResolution, jint overlayFlags,
        jboolean frameGraph, jboolean thermalControl, jint textureFilter) {
    say(env, "nativeApplyDisplaySettings aspectMode=%d resolutionScale=%g showFps=%s "
            "dynamicResolution=%s overlayFlags=%d frameGraph=%s thermalControl=%s textureFilter=%d",
            aspectMode, resolutionScale, yes(showFps), yes(dynamicResolution), overlayFlags,
            yes(frameGraph), yes(thermalControl), textureFilter);
}

JNIEXPORT void JNICALL FN(nativeApplyLiveSettings)(JNIEnv *env, jclass c, jint fsr, jint frameLimit) {
    say(env, "nativeApplyLiveSettings fsr=%d frameLimit=%d", fsr, frameLimit);
}

JNIEXPORT void JNICALL FN(nativeTap)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
    say(env, "nativeTap x=%g y=%g", x, y);
}

JNIEXPORT void JNICALL FN(nativeSetTouchState)(JNIEnv *env, jclass c, jint buttons, jboolean shake,
        jfloat tilt) {
    say(env, "nativeSetTouchState buttons=%d shake=%s tilt=%g", buttons, yes(shake), tilt);
}

JNIEXPORT void JNICALL FN(nativeSetTouchSticks)(JNIEnv *env, jclass c, jfloat leftX, jfloat leftY,
        jfloat rightX, jfloat rightY) {
    say(env, "nativeSetTouchSticks leftX=%g leftY=%g rightX=%g rightY=%g", leftX, leftY, rightX, rightY);
}

JNIEXPORT void JNICALL FN(nativeSetDeviceName)(JNIEnv *env, jclass c, jstring name) {
    sayString(env, "nativeSetDeviceName", "name", name);
}

JNIEXPORT jboolean JNICALL FN(nativeGamePaused)(JNIEnv *env, jclass c) {
    return background;
}

JNIEXPORT jboolean JNICALL FN(nativeSessionActive)(JNIEnv *env, jclass c) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativePrepareToLeave)(JNIEnv *env, jclass c) {
    say(env, "nativePrepareToLeave");
}

JNIEXPORT void JNICALL FN(nativeApplyCheats)(JNIEnv *env, jclass c, jint money, jint moneyAmount,
        jint moneySeq, jboolean infiniteHp, jboolean infiniteBasara, jboolean unlockAll) {
    say(env, "nativeApplyCheats money=%d moneyAmount=%d moneySeq=%d infiniteHp=%s "
            "infiniteBasara=%s unlockAll=%s", money, moneyAmount, moneySeq, yes(infiniteHp),
            yes(infiniteBasara), yes(unlockAll));
}

JNIEXPORT void JNICALL FN(nativeSetCameraDistance)(JNIEnv *env, jclass c, jfloat factor) {
    say(env, "nativeSetCameraDistance factor=%g", factor);
}

JNIEXPORT void JNICALL FN(nativeSetDisableFog)(JNIEnv *env, jclass c, jboolean disableFog) {
    say(env, "nativeSetDisableFog disableFog=%s", yes(disableFog));
}

JNIEXPORT void JNICALL FN(nativeSetGamepadMap)(JNIEnv *env, jclass c, jstring map) {
    sayString(env, "nativeSetGamepadMap", "map", map);
}

JNIEXPORT void JNICALL FN(nativePointer)(JNIEnv *env, jclass c, jfloat x, jfloat y, jboolean pressed) {
    say(env, "nativePointer x=%g y=%g pressed=%s", x, y, yes(pressed));
}

JNIEXPORT jstring JNICALL FN(nativeGraphicsInfo)(JNIEnv *env, jclass c) {
#ifdef RENDERER_10
    return (*env)->NewStringUTF(env, "engine stand-in (libmain10): no renderer runs");
#else
    return (*env)->NewStringUTF(env, "engine stand-in (libmain): no renderer runs");
#endif
}

JNIEXPORT void JNICALL FN(nativeSetBattery)(JNIEnv *env, jclass c, jint percent, jfloat degrees) {
    say(env, "nativeSetBattery percent=%d degrees=%g", percent, degrees);
}
