/*
 * Test helpers: launch builds the activity through Robolectric's full setup and empties the input
 * record, run advances the main looper's clock, and touch, tap and tapEdit build MotionEvents and
 * dispatch them to a view, so the code under test handles them as real input.
 */
package com.melvotra.vocies61;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;

/** Starts the activity as the launcher does, runs its clock and touches its views. */
final class Play {
    private Play() {}

    /** Started, with the splash still up; the game's input record starts empty. */
    static EldritchActivity launch() {
        SDLActivity.sInput.clear();
        return Robolectric.buildActivity(EldritchActivity.class).setup().get();
    }

    /** Started and run past the splash, so the overlay is up. */
    static EldritchActivity start() {
        EldritchActivity a = launch();
        // 5100 ms is past the splash's hand-over to the overlay.
        run(5100);
        return a;
    }

    /** Runs the main looper for ms, a frame at a time. */
    static void run(int ms) {
        // Time is rounded up to whole 16 ms steps, so run(150) idles 160 ms and run(0) idles none.
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** One touch event; pointer i (id i) is at xy[2i], xy[2i+1]. */
    static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Both times come from the looper's clock, which moves only through run, so how long a
        // finger is held depends on the run calls between events.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Action of pointer index i, such as ACTION_POINTER_DOWN of the second pointer. */
    static int of(int action, int i) {
        // For ACTION_POINTER_DOWN with i = 1 this gives 5 | 1 << 8 = 261.
        return action | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the overlay's EDIT key. */
    static void tapEdit(EldTouchOverlay o) {
        tap(o, 0.045f * o.getWidth(), 0.075f * o.getHeight());
    }
}
