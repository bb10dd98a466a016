/* Stand-in for the game engine (libmain): the overlay's look, mouse and wheel input go to the game's record. */
#include "record.h"

JNIEXPORT void JNICALL Java_com_melvotra_vocies61_EldTouchOverlay_nativeInjectLookDelta(JNIEnv *env, jclass cls, jfloat dx, jfloat dy) {
    record(env, "look %g %g", dx, dy);
}

JNIEXPORT void JNICALL Java_com_melvotra_vocies61_EldTouchOverlay_nativeInjectMouseButton(JNIEnv *env, jclass cls, jboolean pressed, jint button) {
    record(env, pressed ? "mouse %.0f down" : "mouse %.0f up", button, 0);
}

JNIEXPORT void JNICALL Java_com_melvotra_vocies61_EldTouchOverlay_nativeInjectMouseWheel(JNIEnv *env, jclass cls, jint direction) {
    record(env, "wheel %.0f", direction, 0);
}
