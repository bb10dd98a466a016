/* Stand-in for SDL's native library (libSDL2): its key functions hand each key to the game's record. */
#include "record.h"

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint key) {
    record(env, "keyDown %.0f", key, 0);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint key) {
    record(env, "keyUp %.0f", key, 0);
}
