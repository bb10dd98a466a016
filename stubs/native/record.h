/* Shared by the native stand-ins: hands one input entry to SDLActivity.record(String). */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *fmt, double a, double b) {
    char buf[64];
    snprintf(buf, sizeof buf, fmt, a, b);
    jclass cls = (*env)->FindClass(env, "org/libsdl/app/SDLActivity");
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "record", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, m, (*env)->NewStringUTF(env, buf));
}
