/*
 * Drives the running activity's touch overlay with synthetic touches from Play and checks the text
 * entries that the SDLActivity stub records in sInput. Each test begins with Play.start, so the
 * splash has passed and the record is empty. assertReceived compares the whole record and then
 * clears it, so each check sees only the input sent since the one before. Positions are fractions
 * of the overlay's size, and density is 1, so pixel offsets equal dp.
 */
package com.melvotra.vocies61;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;

/** The overlay's jobs, through the running activity, read from what the game received. */
@RunWith(RobolectricTestRunner.class)
public class EldTouchOverlayTest {
    private EldritchActivity activity;
    private EldTouchOverlay o;
    private float w, h;

    @Before
    public void startGame() {
        // Play.start runs the clock 5.1 s, past the splash, so the overlay is attached before its
        // size is read.
        activity = Play.start();
        o = activity.mTouchOverlay;
        w = o.getWidth();
        h = o.getHeight();
    }

    private static List<String> received() {
        return SDLActivity.sInput;
    }

    /**
     * Called with no entries, it asserts that nothing reached the game.
     */
    private static void assertReceived(String... entries) {
        assertEquals(List.of(entries), received());
        received().clear();
    }

    /** Joystick offset in px (= dp at this density) from its centre. */
    private void joy(int action, float dx, float dy) {
        // The joystick's centre is at 12% of the width and 70% of the height, and dx, dy are added
        // to it.
        Play.touch(o, action, 0.12f * w + dx, 0.7f * h + dy);
    }

    @Test
    public void leftDragMovesWithDeadZoneAndHysteresis() {
        assertEquals(1f, o.getResources().getDisplayMetrics().density, 0f);
        // A touch 20 px up starts inside the dead zone and sends nothing. At 25 px it presses 51.
        // Falling back to 20 keeps 51 held, and only 14 releases it, so release needs a smaller
        // offset than press.
        joy(ACTION_DOWN, 0, -20);
        assertReceived();
        joy(ACTION_MOVE, 0, -25);
        assertReceived("keyDown 51");
        joy(ACTION_MOVE, 0, -20);
        assertReceived();
        joy(ACTION_MOVE, 0, -14);
        assertReceived("keyUp 51");
        // The diagonal presses two keys at once. Swinging right releases both before the new key
        // goes down, and lifting releases what is still held.
        joy(ACTION_MOVE, -30, 30);
        assertReceived("keyDown 29", "keyDown 47");
        joy(ACTION_MOVE, 30, 0);
        assertReceived("keyUp 29", "keyUp 47", "keyDown 32");
        joy(ACTION_UP, 30, 0);
        assertReceived("keyUp 32");
    }

    @Test
    public void rightDragLooksAndQuickTapSendsEnter() {
        Play.touch(o, ACTION_DOWN, 500, 150);
        Play.touch(o, ACTION_MOVE, 550, 140);
        // Look deltas are the finger's movement times 0.12: 50 px right and 10 px up give 6 and
        // -1.2.
        String[] look = received().get(0).split(" ");
        assertEquals("look", look[0]);
        assertEquals(50 * 0.12f, Float.parseFloat(look[1]), 1e-4f);
        assertEquals(-10 * 0.12f, Float.parseFloat(look[2]), 1e-4f);
        received().clear();
        // This touch has moved, so lifting it, even back at its start, is no tap.
        Play.touch(o, ACTION_MOVE, 500, 150);
        Play.touch(o, ACTION_UP, 500, 150);
        assertFalse(received().contains("keyDown 66"));
        received().clear();

        // A lift 20 px from the down point still counts as a tap. Enter (66) goes down at once and
        // up only after the clock runs.
        Play.touch(o, ACTION_DOWN, 500, 150);
        Play.touch(o, ACTION_UP, 520, 150);
        assertReceived("keyDown 66");
        Play.run(150);
        assertReceived("keyUp 66");

        // Held for 400 ms, the touch is too long for a tap, so nothing is sent, even after waiting
        // out a delayed release.
        Play.touch(o, ACTION_DOWN, 500, 150);
        Play.run(400);
        Play.touch(o, ACTION_UP, 500, 150);
        Play.run(200);
        assertReceived();
    }

    @Test
    public void keycapsHoldTapWheelAndToggleAsPressCtrlSays() {
        float atkX = 0.905f * w, atkY = 0.74f * h;
        Play.touch(o, ACTION_DOWN, atkX, atkY);
        // A second finger on the joystick's centre lifts: ATK stays held.
        Play.touch(o, Play.of(ACTION_POINTER_DOWN, 1), atkX, atkY, 0.12f * w, 0.7f * h);
        Play.touch(o, Play.of(ACTION_POINTER_UP, 1), atkX, atkY, 0.12f * w, 0.7f * h);
        // The second finger is at the joystick's centre, inside the dead zone, so it sends nothing
        // of its own.
        assertReceived("mouse 1 down");
        Play.touch(o, ACTION_UP, atkX, atkY);
        assertReceived("mouse 1 up");

        // This keycap presses on tap and releases on a timer, so the release shows only after 100
        // ms.
        Play.tap(o, 0.77f * w, 0.82f * h);
        assertReceived("keyDown 62");
        Play.run(100);
        assertReceived("keyUp 62");
        Play.tap(o, 0.625f * w, 0.88f * h);
        assertReceived("wheel 1");
        // Here both entries come from the tap itself, down on touch and up on lift.
        Play.tap(o, 0.225f * w, 0.47f * h);
        assertReceived("keyDown 45", "keyUp 45");
        // A toggle: the first tap presses and leaves the key down, and the second releases it.
        Play.tap(o, 0.415f * w, 0.88f * h);
        assertReceived("keyDown 59");
        Play.tap(o, 0.415f * w, 0.88f * h);
        assertReceived("keyUp 59");
    }

    @Test
    public void cancelAndHideReleaseEverythingHeld() {
        Play.tap(o, 0.415f * w, 0.88f * h);
        Play.touch(o, ACTION_DOWN, 0.905f * w, 0.74f * h);
        Play.touch(o, Play.of(ACTION_POINTER_DOWN, 1), 0.905f * w, 0.74f * h, 0.225f * w, 0.47f * h);
        assertReceived("keyDown 59", "mouse 1 down", "keyDown 45");
        // Cancel releases the toggle, ATK and the second finger's key without any lift, in the
        // order asserted.
        Play.touch(o, ACTION_CANCEL, 0.905f * w, 0.74f * h, 0.225f * w, 0.47f * h);
        assertReceived("mouse 1 up", "keyUp 59", "keyUp 45");

        Play.touch(o, ACTION_DOWN, 0.905f * w, 0.74f * h);
        received().clear();
        o.hideControls();
        assertReceived("mouse 1 up");
        assertEquals(View.GONE, o.getVisibility());
        o.showControls();
        assertEquals(View.VISIBLE, o.getVisibility());
    }

    @Test
    public void editModeReleasesInputAndDragMovesNearestControl() {
        float editX = 0.045f * w, editY = 0.075f * h;
        // EDIT, pressed by a second finger while ATK is held, turns on edit mode and releases ATK
        // at once.
        Play.touch(o, ACTION_DOWN, 0.905f * w, 0.74f * h);
        Play.touch(o, Play.of(ACTION_POINTER_DOWN, 1), 0.905f * w, 0.74f * h, editX, editY);
        assertTrue(o.isEditMode());
        assertReceived("mouse 1 down", "mouse 1 up");

        // PKL's centre is 43 px away, PKR's 41: both grab, the nearer wins.
        float pkrX = 0.33f * w, pkrY = 0.47f * h;
        Play.touch(o, ACTION_DOWN, pkrX - 41, pkrY);
        Play.touch(o, ACTION_MOVE, 0.5f * w, 0.25f * h);
        Play.touch(o, ACTION_UP, 0.5f * w, 0.25f * h);
        assertEquals("PKR", o.getSelectedLabel());
        // In edit mode, a tap on ATK or on the look side sends nothing, and 200 ms of clock show
        // no delayed release.
        Play.tap(o, 0.905f * w, 0.74f * h);
        Play.tap(o, 500, 150);
        Play.run(200);
        assertReceived();

        Play.tapEdit(o);
        assertFalse(o.isEditMode());
        Play.tap(o, 0.5f * w, 0.25f * h);
        assertReceived("keyDown 33", "keyUp 33");
    }

    @Test
    public void savedLayoutComesBackWithinVersionAndScaleBounds() {
        o.setOpacity(0.5f);
        Play.tapEdit(o);
        Play.touch(o, ACTION_DOWN, 0.33f * w, 0.47f * h);
        Play.touch(o, ACTION_MOVE, 0.5f * w, 0.25f * h);
        Play.touch(o, ACTION_UP, 0.5f * w, 0.25f * h);
        Play.tapEdit(o);

        EldTouchOverlay next = Play.start().mTouchOverlay;
        assertEquals(0.5f, next.getOpacity(), 0f);
        Play.tap(next, 0.5f * w, 0.25f * h);
        assertReceived("keyDown 33", "keyUp 33");

        // Another version: positions are not applied, opacity still is.
        activity.getSharedPreferences("eld_touch_layout", Context.MODE_PRIVATE).edit()
                .putInt("layout_ver", 3).putFloat("opacity", 0.6f).commit();
        // Each Play.start builds a fresh activity and clears the record, while the preferences
        // written here stay.
        next = Play.start().mTouchOverlay;
        assertEquals(0.6f, next.getOpacity(), 0f);
        Play.touch(next, ACTION_DOWN, 0.5f * w, 0.25f * h);
        assertFalse(received().contains("keyDown 33"));

        // ATK at 2.5 reaches 60 px left of its centre; a stored 2.6 falls back to 1.
        float probeX = 0.905f * w - 60, atkY = 0.74f * h;
        // The overlay reads version 4, as 2.5 taking effect shows. At 2.6, outside the bounds, ATK
        // stays at scale 1, and the probe 60 px out misses it.
        for (float scale : new float[] { 2.5f, 2.6f }) {
            activity.getSharedPreferences("eld_touch_layout", Context.MODE_PRIVATE).edit()
                    .putInt("layout_ver", 4).putFloat("sc_atk", scale).commit();
            next = Play.start().mTouchOverlay;
            Play.touch(next, ACTION_DOWN, probeX, atkY);
            assertEquals(scale == 2.5f, received().contains("mouse 1 down"));
        }
    }

    @Test
    public void drawsKeycapsAtTheSetOpacityAndEditMarks() {
        o.setOpacity(0.5f);
        Bitmap bitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        o.draw(new Canvas(bitmap));
        // Between ATK's legend and its border, only the face shows.
        int px = bitmap.getPixel((int) (0.905f * w), (int) (0.74f * h + 23));
        // Opacity 0.5 gives alpha 127, half of 255 rounded down, within 1.
        assertEquals(127, Color.alpha(px), 1);
        assertEquals(0x1A, Color.red(px), 2);
        assertEquals(0x15, Color.green(px), 2);
        assertEquals(0x10, Color.blue(px), 2);
        assertEquals(0, Color.alpha(bitmap.getPixel((int) (0.5f * w), (int) (0.5f * h))));

        // In edit mode the selected control gets brackets (4 px out from its box) and the hint shows.
        Play.tapEdit(o);
        Play.tap(o, 0.905f * w, 0.74f * h);
        // The bitmap is cleared so that only the edit-mode frame is read.
        bitmap.eraseColor(0);
        o.draw(new Canvas(bitmap));
        int bracket = bitmap.getPixel((int) (0.905f * w - 38 - 4), (int) (0.74f * h - 38));
        assertEquals(0xE8, Color.red(bracket), 2);
        int hint = 0;
        // The alphas of a row across the middle 40% of the width are ORed, so any drawn pixel of
        // the hint makes the result positive.
        for (int x = (int) (0.3f * w); x < 0.7f * w; x++) hint |= Color.alpha(bitmap.getPixel(x, (int) (0.06f * h) - 4));
        assertTrue(hint > 0);
    }
}
