/*
 * Stand-in for native-lib, the game engine behind com.dorrelio.grumpy.GrumpyNative, which this
 * machine lacks. It implements every native method of GrumpyNative and writes each call it
 * receives, with its arguments, as one line: to the file named by GRUMPY_NATIVE_LOG when that is
 * set (the tests read it there), else to standard output. It draws nothing and keeps no state.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(const char *format, ...)
{
    const char *path = getenv("GRUMPY_NATIVE_LOG");
    FILE *out = path ? fopen(path, "a") : stdout;
    va_list args;
    if (!out)
        out = stdout;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (out == stdout)
        fflush(out);
    else
        fclose(out);
}

/* Prints a Java string into buffer, or null. */
static const char *text(JNIEnv *env, jstring s, char *buffer, size_t size)
{
    const char *chars;
    if (!s)
        return "null";
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buffer, size, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buffer;
}

#define ENTRY(name) JNIEXPORT void JNICALL Java_com_dorrelio_grumpy_GrumpyNative_##name

ENTRY(NativeInitialize)(JNIEnv *env, jclass c, jobject assets, jstring readable, jstring writable,
                        jint width, jint height, jfloat size)
{
    char a[1024], b[1024];
    say("NativeInitialize assets=%s readable=%s writable=%s width=%d height=%d size=%.2f",
        assets ? "set" : "null", text(env, readable, a, sizeof a), text(env, writable, b, sizeof b),
        width, height, size);
}

ENTRY(NativeOnSurfaceCreated)(JNIEnv *env, jclass c) { say("NativeOnSurfaceCreated"); }

ENTRY(NativeOnSurfaceChanged)(JNIEnv *env, jclass c, jint width, jint height)
{
    say("NativeOnSurfaceChanged width=%d height=%d", width, height);
}

ENTRY(NativeOnResume)(JNIEnv *env, jclass c) { say("NativeOnResume"); }

ENTRY(NativeOnPause)(JNIEnv *env, jclass c) { say("NativeOnPause"); }

ENTRY(NativeDrawFrame)(JNIEnv *env, jclass c) { say("NativeDrawFrame"); }

ENTRY(NativeOnTouch)(JNIEnv *env, jclass c, jint action, jint pointer, jint count, jfloat x,
                     jfloat y, jfloat pressure)
{
    say("NativeOnTouch action=%d pointer=%d count=%d x=%.1f y=%.1f pressure=%.2f",
        action, pointer, count, x, y, pressure);
}

ENTRY(NativeOnKey)(JNIEnv *env, jclass c, jboolean down, jint key, jint unicode)
{
    say("NativeOnKey down=%s key=%d unicode=%d", down ? "true" : "false", key, unicode);
}

ENTRY(NativeOnKeyboardShown)(JNIEnv *env, jclass c) { say("NativeOnKeyboardShown"); }

ENTRY(NativeOnKeyboardHidden)(JNIEnv *env, jclass c) { say("NativeOnKeyboardHidden"); }

ENTRY(NativeOnPeriodicAudioTrackNotification)(JNIEnv *env, jclass c, jstring tag)
{
    char a[1024];
    say("NativeOnPeriodicAudioTrackNotification tag=%s", text(env, tag, a, sizeof a));
}

ENTRY(NativeOnUserEvent)(JNIEnv *env, jclass c, jstring type, jstring arg)
{
    char a[1024], b[1024];
    say("NativeOnUserEvent type=%s arg=%s", text(env, type, a, sizeof a), text(env, arg, b, sizeof b));
}

ENTRY(NativeOnHttpDataReceived)(JNIEnv *env, jclass c, jstring tag, jbyteArray data)
{
    char a[1024];
    say("NativeOnHttpDataReceived tag=%s bytes=%d", text(env, tag, a, sizeof a),
        data ? (*env)->GetArrayLength(env, data) : -1);
}

ENTRY(NativeOnHttpRequestError)(JNIEnv *env, jclass c, jstring tag)
{
    char a[1024];
    say("NativeOnHttpRequestError tag=%s", text(env, tag, a, sizeof a));
}

ENTRY(NativeOnHttpRequestCompleted)(JNIEnv *env, jclass c, jstring tag, jint code, jstring type)
{
    char a[1024], b[1024];
    say("NativeOnHttpRequestCompleted tag=%s code=%d type=%s", text(env, tag, a, sizeof a), code,
        text(env, type, b, sizeof b));
}

ENTRY(NativeOnRequestPermissionsResult)(JNIEnv *env, jclass c, jboolean success)
{
    say("NativeOnRequestPermissionsResult success=%s", success ? "true" : "false");
}
