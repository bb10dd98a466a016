/*
 * Checks the activity from launch onward: SDL's layout as the content view with the splash over
 * it, game data copied out of the assets, the splash fading in and giving way to the touch overlay
 * and the hidden edit panel, the Telegram button, and the edit panel's opacity bar, scale buttons,
 * Reset and Save. Play.launch leaves the splash up, while Play.start runs past it. Input the game
 * got is read from SDLActivity.sInput.
 */
package com.melvotra.vocies61;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EldritchActivityTest {
    /** The splash's column: logo, line, subtitle, "ported" line, Telegram button. */
    private static ViewGroup splashColumn() {
        // The first child of mLayout is the splash root, and the column is that root's first
        // child.
        return (ViewGroup) ((ViewGroup) SDLActivity.mLayout.getChildAt(0)).getChildAt(0);
    }

    private static void click(EldritchActivity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The first view in the edit panel whose text matches is clicked; get(0) throws if none
        // matches.
        a.mEditPanel.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String label(EldritchActivity a) {
        return a.mSelectionLabel.getText().toString();
    }

    @Test
    public void startLoadsLibrariesAndPutsSplashOverLayout() {
        EldritchActivity a = Play.launch();
        // During the splash, SDL's layout is the content view's first child and holds only the
        // splash, which fills it.
        assertSame(SDLActivity.mLayout, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(1, SDLActivity.mLayout.getChildCount());
        View root = SDLActivity.mLayout.getChildAt(0);
        assertEquals(SDLActivity.mLayout.getWidth(), root.getWidth());
        assertEquals(SDLActivity.mLayout.getHeight(), root.getHeight());
        // Only a loaded SDL library answers its native key function.
        SDLActivity.onNativeKeyDown(66);
        assertEquals(List.of("keyDown 66"), SDLActivity.sInput);
    }

    @Test
    public void gameDataIsCopiedByteForByteAndKeptOnNextStart() throws Exception {
        EldritchActivity a = Play.launch();
        int copied = 0;
        // Every .cpk asset must land byte for byte in the files dir, and five are expected.
        for (String name : a.getAssets().list("")) {
            if (!name.endsWith(".cpk")) continue;
            assertArrayEquals(a.getAssets().open(name).readAllBytes(),
                    Files.readAllBytes(new File(a.getFilesDir(), name).toPath()));
            copied++;
        }
        assertEquals(5, copied);
        File base = new File(a.getFilesDir(), "eldritch-base.cpk");
        // Overwriting the copy and launching again shows that a file already present is kept, not
        // copied over.
        Files.writeString(base.toPath(), "kept");
        Play.launch();
        assertEquals("kept", Files.readString(base.toPath()));
    }

    @Test
    public void splashFadesInThenGivesWayToOverlayAndHiddenPanel() {
        // Frames come at the pace of the clock, so the animation plays as the time runs.
        ShadowChoreographer.setPaused(true);
        EldritchActivity a = Play.launch();
        ViewGroup column = splashColumn();
        // The drawable expected in each slot of the column. A 0 marks the line and the button,
        // which are checked another way or not at all.
        int[] art = { R.drawable.title_logo, 0, R.drawable.splash_subtitle, R.drawable.splash_ported, 0 };
        for (int i = 0; i < 5; i++) {
            assertEquals(0f, column.getChildAt(i).getAlpha(), 0f);
            if (art[i] != 0)
                assertEquals(art[i], shadowOf(((ImageView) column.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        assertTrue(((ImageView) column.getChildAt(4)).getDrawable() instanceof StateListDrawable);
        // After 2.5 s all five views are fully shown and no overlay exists yet. By 5.1 s the
        // overlay has replaced the splash, and the edit panel, added after it, is hidden.
        Play.run(2500);
        for (int i = 0; i < 5; i++) assertEquals(1f, column.getChildAt(i).getAlpha(), 0f);
        assertNull(a.mTouchOverlay);
        Play.run(2600);
        assertEquals(2, SDLActivity.mLayout.getChildCount());
        assertSame(a.mTouchOverlay, SDLActivity.mLayout.getChildAt(0));
        assertEquals(SDLActivity.mLayout.getWidth(), a.mTouchOverlay.getWidth());
        assertSame(a.mEditPanel, SDLActivity.mLayout.getChildAt(1));
        assertEquals(View.GONE, a.mEditPanel.getVisibility());
    }

    @Test
    public void telegramButtonOpensLinkAndSurvivesNoHandler() {
        EldritchActivity a = Play.launch();
        View tgBtn = splashColumn().getChildAt(4);
        tgBtn.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://t.me/example_channel"), opened.getData());

        // With checkActivities(true), starting an activity that has no handler throws. The second
        // click shows that the failure is logged under the tag Eldritch and does not crash.
        shadowOf(a.getApplication()).checkActivities(true);
        tgBtn.performClick();
        assertEquals("could not open telegram link", ShadowLog.getLogsForTag("Eldritch").get(0).msg);
    }

    @Test
    public void editPanelShowsOpacityAndScalesSelectedControl() {
        EldritchActivity a = Play.start();
        EldTouchOverlay o = a.mTouchOverlay;
        Play.tapEdit(o);
        assertEquals(View.VISIBLE, a.mEditPanel.getVisibility());
        // Opening the panel shows the bar at 70 and no selection.
        assertEquals(70, a.mOpacityBar.getProgress());
        assertEquals("none", label(a));

        Play.tap(o, 0.905f * o.getWidth(), 0.740f * o.getHeight());
        assertEquals("ATK  x1.0", label(a));
        // Each + or − step changes the scale by 0.1: from 1.0 up to 1.1, then two steps down to
        // 0.9.
        click(a, "+");
        assertEquals("ATK  x1.1", label(a));
        click(a, "\u2212");
        click(a, "\u2212");
        assertEquals("ATK  x0.9", label(a));

        // A drag on the slider to 50 of 85 sets opacity 0.65, and the bar shows it again next time.
        Play.run(16);
        View bar = a.mOpacityBar;
        // x is 50/85 of the track inside the padding, so the tap lands on progress 50.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 50f / 85f;
        Play.tap(bar, x, bar.getHeight() / 2f);
        assertEquals(0.65f, o.getOpacity(), 1e-6f);
        Play.tapEdit(o);
        assertEquals(View.GONE, a.mEditPanel.getVisibility());
        Play.tapEdit(o);
        // After the panel is closed and reopened, the bar still shows 50.
        assertEquals(50, a.mOpacityBar.getProgress());
    }

    @Test
    public void resetRestoresDefaultsAndSaveKeepsLayoutForNextStart() {
        EldritchActivity a = Play.start();
        EldTouchOverlay o = a.mTouchOverlay;
        o.setOpacity(0.5f);
        Play.tapEdit(o);
        float atkX = 0.905f * o.getWidth(), atkY = 0.740f * o.getHeight();
        Play.tap(o, atkX, atkY);
        click(a, "+");
        // Reset clears the selection and ATK's scale, and the next line checks that it leaves
        // opacity at 0.5.
        click(a, "Reset");
        assertEquals("none", label(a));
        assertEquals(0.5f, o.getOpacity(), 0f);
        Play.tap(o, atkX, atkY);
        assertEquals("ATK  x1.0", label(a));

        click(a, "+");
        // Save leaves edit mode and hides the panel. A fresh start then finds ATK at 1.1 and
        // opacity 0.5.
        click(a, "Save");
        assertFalse(o.isEditMode());
        assertEquals(View.GONE, a.mEditPanel.getVisibility());

        EldritchActivity next = Play.start();
        Play.tapEdit(next.mTouchOverlay);
        Play.tap(next.mTouchOverlay, atkX, atkY);
        assertEquals("ATK  x1.1", label(next));
        assertEquals(0.5f, next.mTouchOverlay.getOpacity(), 0f);
    }
}
