/*
 * Draws on-screen game controls over the app and turns touches into SDL key events and native
 * look, mouse-button and wheel calls. onTouchEvent routes each new finger: the EDIT keycap toggles
 * edit mode; in play mode a keycap press goes to pressCtrl, a free finger on the left 42% drives
 * the joystick (WASD via updateJoystick), and any other finger becomes look-dragging that may end
 * as a tap sending Enter. Pointer ids bind each gesture to its finger, so a lift only undoes what
 * that finger started. In edit mode touches select and drag controls, stored as fractions of the
 * view size. Leaving edit mode saves positions, scales and opacity to SharedPreferences, which the
 * constructor reads back only when the stored layout version matches.
 */
package com.melvotra.vocies61;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * Touch controls overlay: movement joystick mapped to WASD, drag-to-look area with tap-to-Enter,
 * keycap buttons, and an edit mode for moving and scaling each control.
 */
public class EldTouchOverlay extends View {

    /**
     * Called by setEditMode with the new mode every time it runs, even when the mode did not
     * actually change.
     */
    public interface EditListener {
        void onEditModeChanged(final boolean editing);
    }

    /**
     * Receives the selected control's label and scale, or null and 1 when nothing is selected;
     * fired on selection, scale changes, layout reset and mode switches.
     */
    public interface SelectionListener {
        void onSelectionChanged(String label, float scale);
    }

    /**
     * A look touch counts as a tap only if it lifts within 400 ms and stays within 24 dp of its
     * start; at density 2 the slop is 48 px, compared squared as 2304.
     */
    private static final float TAP_SLOP_DP = 24f;
    private static final long TAP_MAX_MS = 400;

    /**
     * Saved positions are applied only when the stored "layout_ver" equals this; preferences with
     * no stored version read as 1 and are ignored, leaving the defaults.
     */
    private static final int LAYOUT_VER = 4;

    /* Keycap palette. */
    private static final int CAP_FACE     = 0xFF1A1510;
    private static final int CAP_FACE_DN  = 0xFF3A130F;
    private static final int CAP_ON       = 0xFF3A2C14;
    private static final int CAP_BORDER   = 0xFF5A4326;
    private static final int CAP_EDGE     = 0xFF000000;
    private static final int CAP_TEXT     = 0xFFE8DCC4;
    private static final int CAP_TEXT_ON  = 0xFFFFFFFF;
    private static final int CAP_BLOOD    = 0xFFB02820;

    /**
     * The input a control sends; JOY marks the movement stick, which hitCtrl skips and
     * drawJoystick draws separately.
     */
    private enum Action {
        JOY, ATK, PWR, JMP, USE, RUN, SNK, WPN, ESC, PEKL, PEKR, EDIT
    }

    /**
     * One on-screen control: fx and fy are its center as fractions of view width and height,
     * baseDp its half-size before scaling, held/holdPid/holdKey track a press owned by one
     * pointer, and toggleOn marks a latched control.
     */
    private static class Ctrl {
        String id;
        String label;
        float fx, fy;
        float baseDp;
        Action action;
        float scale = 1f;
        boolean toggleOn = false;
        boolean held = false;
        int holdKey = 0;
        int holdPid = -1;

        Ctrl(String id, String label, float fx, float fy, float baseDp, Action action) {
            this.id = id;
            this.label = label;
            this.fx = fx;
            this.fy = fy;
            this.baseDp = baseDp;
            this.action = action;
        }

        /**
         * Half-size in pixels: baseDp × scale × density, e.g. ATK 38 dp at scale 1.5 on density 2
         * gives 114 px; used as a square half-width for keycaps and as the radius for the
         * joystick.
         */
        float radiusPx(float dp) {
            return baseDp * scale * dp;
        }
    }

    /**
     * Set by add when the JOY control is registered; buildDefaults always registers one, so
     * updateJoystick and drawJoystick can dereference it.
     */
    private Ctrl mJoy;
    private final List<Ctrl> mCtrls = new ArrayList<>();

    /**
     * mJoyTouchX/Y hold the latest finger position in pixels; mW..mD record which movement keys
     * are currently down so setKey sends only changes.
     */
    private boolean mJoyActive = false;
    private int mJoyPointerId = -1;
    private float mJoyTouchX, mJoyTouchY;
    private boolean mW, mA, mS, mD;

    /**
     * The last look position is kept so each move event sends only the delta since the previous
     * one.
     */
    private boolean mLookActive = false;
    private int mLookPointerId = -1;
    private float mLastLookX, mLastLookY;

    /**
     * Tap tracking is tied to the look finger and started when look-dragging begins.
     */
    private boolean mTapValid = false;
    private int mTapPointerId = -1;
    private float mTapDownX, mTapDownY;
    private long mTapDownTime;

    /**
     * mSelected outlives the finger so scale can be adjusted after lifting; mDragCtrl is set only
     * while the grabbing pointer is down.
     */
    private boolean mEditMode = false;
    private Ctrl mSelected = null;
    private Ctrl mDragCtrl = null;
    private int mDragPointerId = -1;
    private float mOpacity = 1f;

    private EditListener mEditListener;
    private SelectionListener mSelectionListener;

    /**
     * mPaintBtn fills and mPaintLine strokes are shared by every drawing routine, so each one sets
     * color and width before drawing.
     */
    private final Paint mPaintBtn = new Paint();
    private final Paint mPaintLine = new Paint();
    private final Paint mPaintLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp; every dp constant is multiplied by this before use.
     */
    private final float mDp;

    /**
     * Hysteresis in dp: a direction engages beyond 24 dp from center but, once on, stays on until
     * it falls to 14 dp or below, which stops keys flickering near the threshold.
     */
    private static final float JOY_ENG = 24f;
    private static final float JOY_REL = 14f;

    /**
     * EDIT keycap center as view fractions and its half-size; shared by hitEdit and onDraw so the
     * touch area matches the drawing.
     */
    private static final float EDIT_X = 0.045f;
    private static final float EDIT_Y = 0.075f;
    private static final float EDIT_R_DP = 24f;

    /**
     * Look deltas arrive pre-scaled by 0.12 per pixel; mouse button 1 serves ATK, 3 serves PWR,
     * and wheel direction 1 serves WPN.
     */
    private static native void nativeInjectLookDelta(float dx, float dy);
    private static native void nativeInjectMouseButton(boolean pressed, int button);
    private static native void nativeInjectMouseWheel(int direction);

    private final SharedPreferences mPrefs;
    /**
     * Main-looper handler that runs the delayed key releases and flash resets.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Integer> mHoldPtr = new HashMap<>();

    /**
     * Defaults must be built before loadLayout, which walks mCtrls by id and overwrites their
     * positions and scales.
     */
    public EldTouchOverlay(Context ctx) {
        super(ctx);
        mDp = ctx.getResources().getDisplayMetrics().density;
        mPrefs = ctx.getSharedPreferences("eld_touch_layout", Context.MODE_PRIVATE);

        mPaintBtn.setStyle(Paint.Style.FILL);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeCap(Paint.Cap.SQUARE);
        mPaintSel.setStyle(Paint.Style.STROKE);
        mPaintLabel.setTextAlign(Paint.Align.CENTER);
        mPaintLabel.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        mPaintLabel.setShadowLayer(3f * mDp, 0, 1.5f * mDp, Color.argb(220, 0, 0, 0));

        buildDefaults();
        loadLayout();
    }

    public void setEditListener(EditListener l) { mEditListener = l; }

    public void setSelectionListener(SelectionListener l) { mSelectionListener = l; }

    /**
     * Sends the current selection, or null and 1 when none, to the listener if one is set.
     */
    private void notifySelection() {
        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged(getSelectedLabel(), getSelectedScale());
        }
    }

    public String getSelectedLabel() { return mSelected != null ? mSelected.label : null; }

    public float getSelectedScale() { return mSelected != null ? mSelected.scale : 1f; }

    /**
     * Registration order matters: onDraw draws in list order so later controls sit on top, and
     * hitCtrl scans backwards so the topmost one wins overlapping touches.
     */
    private void add(String id, String label, float fx, float fy, float baseDp, Action action) {
        Ctrl c = new Ctrl(id, label, fx, fy, baseDp, action);
        mCtrls.add(c);
        if (action == Action.JOY) mJoy = c;
    }

    /**
     * Rebuilds fresh Ctrl objects with default positions and scale 1, discarding any earlier ones.
     */
    private void buildDefaults() {
        mCtrls.clear();
        add("joy", "Movement",  0.120f, 0.700f, 60f, Action.JOY);

        add("atk", "ATK",      0.905f, 0.740f, 38f, Action.ATK);
        add("jmp", "JMP",      0.770f, 0.820f, 32f, Action.JMP);
        add("use", "USE",      0.775f, 0.585f, 30f, Action.USE);
        add("pwr", "PWR",      0.920f, 0.490f, 30f, Action.PWR);
        add("run", "RUN",      0.415f, 0.880f, 28f, Action.RUN);
        add("snk", "SNK",      0.520f, 0.880f, 28f, Action.SNK);
        add("wpn", "WPN",      0.625f, 0.880f, 28f, Action.WPN);
        add("pkl", "PKL",      0.225f, 0.470f, 28f, Action.PEKL);
        add("pkr", "PKR",      0.330f, 0.470f, 28f, Action.PEKR);
        add("esc", "ESC",      0.955f, 0.070f, 26f, Action.ESC);
    }

    /**
     * Opacity is read whatever the version; positions and scales only when it matches. Missing
     * keys keep the default position, and a scale outside 0.4–2.5 falls back to 1.
     */
    private void loadLayout() {
        mOpacity = mPrefs.getFloat("opacity", 0.85f);
        if (mPrefs.getInt("layout_ver", 1) != LAYOUT_VER) return;
        for (Ctrl c : mCtrls) {
            c.fx = mPrefs.getFloat("fx_" + c.id, c.fx);
            c.fy = mPrefs.getFloat("fy_" + c.id, c.fy);
            c.scale = mPrefs.getFloat("sc_" + c.id, 1f);
            if (c.scale < 0.4f || c.scale > 2.5f) c.scale = 1f;
        }
    }

    /**
     * Writes the version key with the values so the next loadLayout accepts them; apply() writes
     * in the background.
     */
    public void saveLayout() {
        SharedPreferences.Editor e = mPrefs.edit();
        e.putInt("layout_ver", LAYOUT_VER);
        e.putFloat("opacity", mOpacity);
        for (Ctrl c : mCtrls) {
            e.putFloat("fx_" + c.id, c.fx);
            e.putFloat("fy_" + c.id, c.fy);
            e.putFloat("sc_" + c.id, c.scale);
        }
        e.apply();
    }

    /**
     * Keeps the current opacity while restoring defaults; the selection is cleared because
     * buildDefaults replaced every Ctrl. Nothing is written here, so the reset layout is persisted
     * when edit mode is next left.
     */
    public void resetLayout() {
        float op = mOpacity;
        buildDefaults();
        mOpacity = op;
        mSelected = null;
        notifySelection();
        invalidate();
    }

    /**
     * Entering edit mode releases every held key, button and toggle so nothing stays pressed while
     * touches are used for editing; leaving clears selection and drag and saves the layout.
     */
    public void setEditMode(boolean edit) {
        mEditMode = edit;
        if (!edit) {
            mSelected = null;
            mDragCtrl = null;
            saveLayout();
        } else {
            releaseAllInputs();
        }
        if (mEditListener != null) mEditListener.onEditModeChanged(edit);
        notifySelection();
        invalidate();
    }

    public boolean isEditMode() { return mEditMode; }

    /**
     * Clamps the new scale to 0.4–2.5, e.g. 2.4 plus 0.2 gives 2.5; does nothing without a
     * selection.
     */
    public void adjustSelectedScale(float delta) {
        if (mSelected == null) return;
        mSelected.scale = Math.max(0.4f, Math.min(2.5f, mSelected.scale + delta));
        notifySelection();
        invalidate();
    }

    /**
     * Clamps to 0.15–1, e.g. 0.05 becomes 0.15, so the controls never vanish entirely.
     */
    public void setOpacity(float o) {
        mOpacity = Math.max(0.15f, Math.min(1f, o));
        invalidate();
    }

    public float getOpacity() { return mOpacity; }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int act = ev.getActionMasked();
        final int idx = ev.getActionIndex();
        final int pid = ev.getPointerId(idx);
        final float x = ev.getX(idx);
        final float y = ev.getY(idx);

        // The EDIT keycap is checked before the mode dispatch so it works in both modes.
        if ((act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN) && hitEdit(x, y)) {
            setEditMode(!mEditMode);
            return true;
        }

        if (mEditMode) return onTouchEdit(act, pid, x, y, ev);

        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Priority for a new finger: keycap, then joystick if the stick is free and x is
                // in the left 42% (below 840 px on a 2000 px view), otherwise look if free; a
                // finger matching none is ignored.
                Ctrl b = hitCtrl(x, y);
                if (b != null) {
                    pressCtrl(b, pid);
                } else if (!mJoyActive && x < getWidth() * 0.42f) {
                    mJoyActive = true;
                    mJoyPointerId = pid;
                    mJoyTouchX = x;
                    mJoyTouchY = y;
                    updateJoystick();
                } else if (!mLookActive) {
                    mLookActive = true;
                    mLookPointerId = pid;
                    mLastLookX = x;
                    mLastLookY = y;
                    // Does nothing if a tap is already pending.
                    startTap(pid, x, y);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Move events carry every active pointer, so each is matched by id to the joystick
                // or look finger.
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    int p = ev.getPointerId(i);
                    float mx = ev.getX(i), my = ev.getY(i);
                    if (mJoyActive && p == mJoyPointerId) {
                        mJoyTouchX = mx;
                        mJoyTouchY = my;
                        updateJoystick();
                    } else if (mLookActive && p == mLookPointerId) {
                        float dx = mx - mLastLookX;
                        float dy = my - mLastLookY;
                        mLastLookX = mx;
                        mLastLookY = my;
                        // Pixel deltas are scaled by 0.12, so a 50 px drag sends 6.
                        nativeInjectLookDelta(dx * 0.12f, dy * 0.12f);
                        checkTapMoved(p, mx, my);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // Each release is matched by pointer id so lifting one finger leaves the others'
                // gestures running.
                if (mJoyActive && pid == mJoyPointerId) releaseJoystick();
                if (mLookActive && pid == mLookPointerId) releaseLook();
                if (mTapValid && pid == mTapPointerId) {
                    long dt = SystemClock.uptimeMillis() - mTapDownTime;
                    float dx = x - mTapDownX, dy = y - mTapDownY;
                    float slop = TAP_SLOP_DP * mDp;
                    // Example at density 2: a lift 300 ms after a 30 px move gives 900 < 2304 and
                    // fires Enter; 450 ms fails the time test. The tap is cleared either way.
                    if (dt < TAP_MAX_MS && (dx*dx + dy*dy) < slop * slop) fireTap();
                    cancelTap();
                }
                // Lets go of any keycap this finger was holding.
                releaseHeldAt(pid);
                break;
            }
            // On cancel every gesture and held input is dropped so no key stays down.
            case MotionEvent.ACTION_CANCEL:
                releaseJoystick();
                releaseLook();
                cancelTap();
                releaseAllInputs();
                break;
        }
        return true;
    }

    /**
     * Picks the nearest control with an enlarged grab area, then moves its center to the finger;
     * fractions are clamped to 0–1 so the center stays on screen. The selection remains after the
     * finger lifts.
     */
    private boolean onTouchEdit(int act, int pid, float x, float y, MotionEvent ev) {
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Ctrl b = hitCtrlGrab(x, y);
                if (b != null) {
                    mSelected = b;
                    mDragCtrl = b;
                    mDragPointerId = pid;
                    notifySelection();
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (mDragCtrl != null) {
                    for (int i = 0; i < ev.getPointerCount(); i++) {
                        if (ev.getPointerId(i) == mDragPointerId) {
                            // The center becomes the finger position as a fraction, e.g. x 500 on
                            // a 2000 px view gives fx 0.25.
                            mDragCtrl.fx = clamp01(ev.getX(i) / getWidth());
                            mDragCtrl.fy = clamp01(ev.getY(i) / getHeight());
                            invalidate();
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (mDragCtrl != null && pid == mDragPointerId) {
                    mDragCtrl = null;
                    mDragPointerId = -1;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragCtrl = null;
                break;
        }
        return true;
    }

    /**
     * Limits a fraction to the 0–1 range.
     */
    private float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Square hit test against each keycap's half-size, scanned from the last added so the topmost
     * wins; the joystick is skipped because its area is handled by the left-side rule.
     */
    private Ctrl hitCtrl(float x, float y) {
        for (int i = mCtrls.size() - 1; i >= 0; i--) {
            Ctrl c = mCtrls.get(i);
            if (c.action == Action.JOY) continue;
            float cx = c.fx * getWidth();
            float cy = c.fy * getHeight();
            float h = c.radiusPx(mDp);
            if (Math.abs(x - cx) <= h && Math.abs(y - cy) <= h) return c;
        }
        return null;
    }

    /**
     * Includes the joystick and widens every area to at least 44 dp half-size so small controls
     * are easy to grab; when areas overlap the closest center by squared distance wins, and ties
     * keep the earlier one.
     */
    private Ctrl hitCtrlGrab(float x, float y) {
        Ctrl best = null;
        float bestD = Float.MAX_VALUE;
        for (Ctrl c : mCtrls) {
            float cx = c.fx * getWidth();
            float cy = c.fy * getHeight();
            float h = Math.max(c.radiusPx(mDp), 44f * mDp);
            float dx = x - cx, dy = y - cy;
            if (Math.abs(dx) > h || Math.abs(dy) > h) continue;
            float d = dx * dx + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    /**
     * Square test around the EDIT keycap using the same center and size as its drawing.
     */
    private boolean hitEdit(float x, float y) {
        float cx = EDIT_X * getWidth();
        float cy = EDIT_Y * getHeight();
        float h = EDIT_R_DP * mDp;
        return Math.abs(x - cx) <= h && Math.abs(y - cy) <= h;
    }

    /**
     * ATK, PWR, PKL and PKR stay down until the same pointer lifts (releaseHeldAt); JMP, USE, ESC,
     * SNK and WPN send a short press with a 150 ms visual flash; RUN latches Shift on alternate
     * presses.
     */
    private void pressCtrl(Ctrl b, int pid) {
        switch (b.action) {
            // Records the owning pointer so only that finger's lift releases mouse button 1.
            case ATK:
                b.held = true;
                b.holdPid = pid;
                nativeInjectMouseButton(true, 1);
                invalidate();
                break;
            case PWR:
                b.held = true;
                b.holdPid = pid;
                nativeInjectMouseButton(true, 3);
                invalidate();
                break;
            case JMP:
                flashPressed(b);
                pressMomentary(SDL_KEY_SPACE);
                break;
            case USE:
                flashPressed(b);
                pressMomentary(SDL_KEY_F);
                break;
            case PEKL:
                b.held = true;
                b.holdPid = pid;
                // holdKey remembers which key to lift, since releaseHeldAt handles keyboard holds
                // generically.
                b.holdKey = SDL_KEY_Q;
                keyDown(SDL_KEY_Q);
                invalidate();
                break;
            case PEKR:
                b.held = true;
                b.holdPid = pid;
                b.holdKey = SDL_KEY_E;
                keyDown(SDL_KEY_E);
                invalidate();
                break;
            case ESC:
                flashPressed(b);
                pressMomentary(SDL_KEY_ESCAPE);
                break;
            // One wheel step per press; holding does not repeat.
            case WPN:
                flashPressed(b);
                nativeInjectMouseWheel(1);
                break;
            // Not marked held, so lifting the finger leaves Shift down until the next press or
            // releaseAllInputs.
            case RUN:
                b.toggleOn = !b.toggleOn;
                if (b.toggleOn) keyDown(SDL_KEY_LSHIFT);
                else keyUp(SDL_KEY_LSHIFT);
                invalidate();
                break;
            case SNK:
                flashPressed(b);
                pressMomentary(SDL_KEY_C);
                break;
            default:
                break;
        }
    }

    /**
     * Sends key down now and key up 100 ms later on the main looper; each press schedules its own
     * release.
     */
    private void pressMomentary(final int key) {
        keyDown(key);
        mHandler.postDelayed(new Runnable() { @Override public void run() { keyUp(key); } }, 100);
    }

    /**
     * Visual only: marks the cap pressed for 150 ms. holdPid stays at -1, which no real pointer id
     * matches, so releaseHeldAt skips it.
     */
    private void flashPressed(final Ctrl c) {
        c.held = true;
        invalidate();
        mHandler.postDelayed(new Runnable() {
            @Override public void run() { c.held = false; invalidate(); }
        }, 150);
    }

    /**
     * Releases every control held by this pointer: mouse buttons by action, keys via holdKey.
     * Redraws even when nothing matched.
     */
    private void releaseHeldAt(int pid) {
        for (Ctrl c : mCtrls) {
            if (!c.held || c.holdPid != pid) continue;
            if (c.action == Action.ATK) nativeInjectMouseButton(false, 1);
            else if (c.action == Action.PWR) nativeInjectMouseButton(false, 3);
            else if (c.holdKey != 0) {
                keyUp(c.holdKey);
                c.holdKey = 0;
            }
            c.held = false;
            c.holdPid = -1;
        }
        invalidate();
    }

    /**
     * Drops all input at once: joystick keys, look, held caps, latched toggles and any pending
     * tap; used on edit entry, cancel and hide.
     */
    private void releaseAllInputs() {
        releaseJoystick();
        releaseLook();
        for (Ctrl c : mCtrls) {
            if (c.held) {
                if (c.action == Action.ATK) nativeInjectMouseButton(false, 1);
                else if (c.action == Action.PWR) nativeInjectMouseButton(false, 3);
                else if (c.holdKey != 0) {
                    keyUp(c.holdKey);
                    c.holdKey = 0;
                }
                c.held = false;
                c.holdPid = -1;
            }
            if (c.toggleOn) {
                if (c.action == Action.RUN) keyUp(SDL_KEY_LSHIFT);
                else if (c.action == Action.SNK) keyUp(SDL_KEY_LCTRL);
                c.toggleOn = false;
            }
        }
        cancelTap();
        invalidate();
    }

    /**
     * Records start position and time for the tap test in the up handler.
     */
    private void startTap(int pid, float x, float y) {
        if (mTapValid) return;
        mTapValid = true;
        mTapPointerId = pid;
        mTapDownX = x;
        mTapDownY = y;
        mTapDownTime = SystemClock.uptimeMillis();
    }

    /**
     * Once the finger leaves the slop the tap is cancelled for good, so a long drag that returns
     * to its start still sends no Enter.
     */
    private void checkTapMoved(int pid, float x, float y) {
        if (!mTapValid || pid != mTapPointerId) return;
        float dx = x - mTapDownX, dy = y - mTapDownY;
        float slop = TAP_SLOP_DP * mDp;
        if (dx*dx + dy*dy > slop * slop) cancelTap();
    }

    private void cancelTap() {
        mTapValid = false;
        mTapPointerId = -1;
    }

    /**
     * Enter is held 150 ms, longer than the 100 ms of other momentary keys.
     */
    private void fireTap() {
        keyDown(SDL_KEY_RETURN);
        mHandler.postDelayed(new Runnable() { @Override public void run() { keyUp(SDL_KEY_RETURN); } }, 150);
    }

    /**
     * The offset is measured from the control's center, not the touch-down point, and converted to
     * dp. Example: dx 30, dy -10 gives distance 31.6; D engages (30 > 24) and W does not (-10 is
     * not below -24). If dx then falls to 20, D stays on because 20 > 14.
     */
    private void updateJoystick() {
        invalidate();
        float kcx = mJoy.fx * getWidth();
        float kcy = mJoy.fy * getHeight();
        float dx = (mJoyTouchX - kcx) / mDp;
        float dy = (mJoyTouchY - kcy) / mDp;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Inside the 14 dp dead zone every movement key is released.
        if (dist < JOY_REL) { releaseJoystickKeys(); return; }
        boolean nw = mW ? (dy < -JOY_REL) : (dy < -JOY_ENG);
        boolean na = mA ? (dx < -JOY_REL) : (dx < -JOY_ENG);
        boolean ns = mS ? (dy >  JOY_REL) : (dy >  JOY_ENG);
        boolean nd = mD ? (dx >  JOY_REL) : (dx >  JOY_ENG);
        // Each direction is decided separately, so diagonals press two keys.
        setKey(SDL_KEY_W, nw, mW); mW = nw;
        setKey(SDL_KEY_A, na, mA); mA = na;
        setKey(SDL_KEY_S, ns, mS); mS = ns;
        setKey(SDL_KEY_D, nd, mD); mD = nd;
    }

    /**
     * Lifts any movement key still down and clears its flag.
     */
    private void releaseJoystickKeys() {
        setKey(SDL_KEY_W, false, mW); mW = false;
        setKey(SDL_KEY_A, false, mA); mA = false;
        setKey(SDL_KEY_S, false, mS); mS = false;
        setKey(SDL_KEY_D, false, mD); mD = false;
    }

    /**
     * Ends the joystick gesture and lifts its keys; the knob returns to center on the next draw.
     */
    private void releaseJoystick() {
        mJoyActive = false;
        mJoyPointerId = -1;
        releaseJoystickKeys();
        invalidate();
    }

    /**
     * Ends look-dragging; the tap state is handled separately.
     */
    private void releaseLook() {
        mLookActive = false;
        mLookPointerId = -1;
    }

    /**
     * Sends only transitions: down when newly pressed, up when newly released, nothing otherwise.
     */
    private void setKey(int key, boolean down, boolean was) {
        if (down && !was) keyDown(key);
        else if (!down && was) keyUp(key);
    }

    /**
     * Android key codes are passed straight to SDL's native key handlers.
     */
    private static void keyDown(int key) { SDLActivity.onNativeKeyDown(key); }

    private static void keyUp(int key) { SDLActivity.onNativeKeyUp(key); }

    /**
     * Draws a string in a 5x7 block pixel font, one rect per lit cell, centered on (cx, cy).
     * Characters without a glyph are left blank.
     */
    private void drawPixelLegend(Canvas c, String s, float cx, float cy, float cell, int color) {
        final int GW = 5, GH = 7, GAP = 1;
        // Width in cells is six per character minus the trailing gap, e.g. "ATK" is 3 × 6 − 1 = 17
        // cells.
        float totalW = (s.length() * (GW + GAP) - GAP) * cell;
        float totalH = GH * cell;
        float ox = cx - totalW / 2f;
        float oy = cy - totalH / 2f;
        mPaintBtn.setColor(color);
        for (int ci = 0; ci < s.length(); ci++) {
            String[] g = pixelGlyph(s.charAt(ci));
            if (g == null) continue;
            for (int r = 0; r < GH && r < g.length; r++) {
                String row = g[r];
                for (int cc = 0; cc < GW && cc < row.length(); cc++) {
                    if (row.charAt(cc) != 'X') continue;
                    // Each character starts six cells after the previous one; the column within
                    // the glyph adds to that.
                    float x0 = ox + (ci * (GW + GAP) + cc) * cell;
                    float y0 = oy + r * cell;
                    c.drawRect(x0, y0, x0 + cell, y0 + cell, mPaintBtn);
                }
            }
        }
    }

    /**
     * Each glyph is seven row strings where 'X' marks a lit cell; a character not listed returns
     * null and is left as a blank gap. A new array is built on every call.
     */
    private String[] pixelGlyph(char ch) {
        switch (ch) {
            case 'A': return new String[]{ ".XXX.", "X...X", "X...X", "XXXXX", "X...X", "X...X", "X...X" };
            case 'C': return new String[]{ ".XXXX", "X....", "X....", "X....", "X....", "X....", ".XXXX" };
            case 'D': return new String[]{ "XXXX.", "X...X", "X...X", "X...X", "X...X", "X...X", "XXXX." };
            case 'E': return new String[]{ "XXXXX", "X....", "X....", "XXXX.", "X....", "X....", "XXXXX" };
            case 'I': return new String[]{ "XXXXX", "..X..", "..X..", "..X..", "..X..", "..X..", "XXXXX" };
            case 'J': return new String[]{ "..XXX", "...X.", "...X.", "...X.", "...X.", "X..X.", ".XX.." };
            case 'K': return new String[]{ "X...X", "X..X.", "X.X..", "XX...", "X.X..", "X..X.", "X...X" };
            case 'L': return new String[]{ "X....", "X....", "X....", "X....", "X....", "X....", "XXXXX" };
            case 'M': return new String[]{ "X...X", "XX.XX", "X.X.X", "X.X.X", "X...X", "X...X", "X...X" };
            case 'N': return new String[]{ "X...X", "XX..X", "XX..X", "X.X.X", "X..XX", "X..XX", "X...X" };
            case 'P': return new String[]{ "XXXX.", "X...X", "X...X", "XXXX.", "X....", "X....", "X...." };
            case 'R': return new String[]{ "XXXX.", "X...X", "X...X", "XXXX.", "X.X..", "X..X.", "X...X" };
            case 'S': return new String[]{ ".XXXX", "X....", "X....", ".XXX.", "....X", "....X", "XXXX." };
            case 'T': return new String[]{ "XXXXX", "..X..", "..X..", "..X..", "..X..", "..X..", "..X.." };
            case 'U': return new String[]{ "X...X", "X...X", "X...X", "X...X", "X...X", "X...X", ".XXX." };
            case 'W': return new String[]{ "X...X", "X...X", "X...X", "X.X.X", "X.X.X", "XX.XX", "X...X" };
            default: return null;
        }
    }

    /**
     * Square key-cap centered on (cx, cy) with half-size h: flat face, border,
     * diagonal notches across the corners and a pixel legend.
     */
    private void drawKeyCap(Canvas c, float cx, float cy, float h, String label, boolean glow) {
        float l = cx - h, t = cy - h, r = cx + h, b = cy + h;

        /* Face. */
        mPaintBtn.setColor(glow ? CAP_ON : CAP_FACE);
        c.drawRect(l, t, r, b, mPaintBtn);

        /* Border. */
        float bw = Math.max(2f * mDp, h * 0.07f);
        mPaintLine.setColor(CAP_BORDER);
        mPaintLine.setStrokeWidth(bw);
        c.drawRect(l + bw/2f, t + bw/2f, r - bw/2f, b - bw/2f, mPaintLine);

        /* Diagonal notches across each corner, in the border color. */
        float inset = h * 0.30f;
        mPaintLine.setStrokeWidth(Math.max(2f * mDp, h * 0.05f));
        c.drawLine(l + bw, t + inset, l + inset, t + bw, mPaintLine);
        c.drawLine(r - inset, t + bw, r - bw, t + inset, mPaintLine);
        c.drawLine(l + bw, b - inset, l + inset, b - bw, mPaintLine);
        c.drawLine(r - inset, b - bw, r - bw, b - inset, mPaintLine);

        /* Pixel legend centered on face; cell size limited by both height and width. */
        float faceMax = h * 0.62f;
        // Height limit is 62% of the half-size over 7 rows; width limit is 1.45 half-sizes over
        // 5n+(n−1) cells. For "EDIT" with h 48 px: 4.25 vs 69.6/23 = 3.03, so 3.03 px per cell.
        float cellPx = Math.min(faceMax / 7f, h * 1.45f / (5f * label.length() + (label.length() - 1)));
        drawPixelLegend(c, label, cx, cy, cellPx, glow ? CAP_TEXT_ON : CAP_TEXT);
    }

    /**
     * Corner brackets 4 dp outside the control's square, each arm 8 dp long, marking the selected
     * control.
     */
    private void drawBrackets(Canvas c, float cx, float cy, float h) {
        float A = 8f * mDp, pad = 4f * mDp;
        mPaintSel.setColor(CAP_TEXT);
        mPaintSel.setStrokeWidth(2.5f * mDp);
        float l = cx - h - pad, t = cy - h - pad, r = cx + h + pad, b = cy + h + pad;
        c.drawLine(l, t + A, l, t, mPaintSel);
        c.drawLine(l, t, l + A, t, mPaintSel);
        c.drawLine(r - A, t, r, t, mPaintSel);
        c.drawLine(r, t, r, t + A, mPaintSel);
        c.drawLine(l, b - A, l, b, mPaintSel);
        c.drawLine(l, b, l + A, b, mPaintSel);
        c.drawLine(r - A, b, r, b, mPaintSel);
        c.drawLine(r, b - A, r, b, mPaintSel);
    }

    /** Movement joystick: circular base with ring, diagonal marks, dark center pit and a
     *  knob that follows the touch. */
    private void drawJoystick(Canvas c) {
        float kcx = mJoy.fx * getWidth();
        float kcy = mJoy.fy * getHeight();
        float r = mJoy.radiusPx(mDp);

        /* Joystick base. Dark fill + outer ring. */
        mPaintBtn.setColor(CAP_FACE);
        c.drawCircle(kcx, kcy, r, mPaintBtn);
        mPaintLine.setColor(CAP_BORDER);
        mPaintLine.setStrokeWidth(Math.max(2f * mDp, r * 0.05f));
        c.drawCircle(kcx, kcy, r * 0.97f, mPaintLine);

        /* Four short marks on the diagonals. */
        float diag = r * 0.92f * 0.7071f;
        float footDist = r * 0.60f * 0.7071f;
        mPaintLine.setColor(CAP_EDGE);
        mPaintLine.setStrokeWidth(Math.max(2f * mDp, r * 0.055f));
        c.drawLine(kcx - diag, kcy - diag, kcx - footDist, kcy - footDist, mPaintLine);
        c.drawLine(kcx + footDist, kcy - footDist, kcx + diag, kcy - diag, mPaintLine);
        c.drawLine(kcx - diag, kcy + diag, kcx - footDist, kcy + footDist, mPaintLine);
        c.drawLine(kcx + footDist, kcy + footDist, kcx + diag, kcy + diag, mPaintLine);

        /* Center pit. */
        mPaintBtn.setColor(CAP_EDGE);
        c.drawCircle(kcx, kcy, r * 0.30f, mPaintBtn);

        /* Knob offset follows the touch, clamped to 55% of the radius and snapped to a 2dp grid. */
        float ktx = kcx, kty = kcy;
        if (mJoyActive) {
            float dx = mJoyTouchX - kcx, dy = mJoyTouchY - kcy;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            // The knob is limited to 55% of the radius in the finger's direction; the
            // tiny-distance guard avoids dividing by zero.
            float maxDist = r * 0.55f;
            if (dist > maxDist && dist > 0.001f) {
                dx = dx / dist * maxDist;
                dy = dy / dist * maxDist;
            }
            ktx = kcx + dx;
            kty = kcy + dy;
        }
        float snap = 2f * mDp;
        // Rounds to a 2 dp grid: at density 2 the step is 4 px, so 103 becomes 104.
        ktx = Math.round(ktx / snap) * snap;
        kty = Math.round(kty / snap) * snap;
        float kr = r * 0.46f;

        /* Knob fill with thin dark outline. */
        mPaintBtn.setColor(CAP_TEXT);
        c.drawCircle(ktx, kty, kr, mPaintBtn);
        mPaintLine.setColor(CAP_EDGE);
        mPaintLine.setStrokeWidth(Math.max(2f * mDp, kr * 0.12f));
        c.drawCircle(ktx, kty, kr * 0.94f, mPaintLine);

        // The joystick's brackets use its full radius.
        if (mEditMode && mSelected == mJoy) drawBrackets(c, kcx, kcy, r);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Opacity 0.85 becomes alpha 216.
        int alpha = (int) (mOpacity * 255f);
        mPaintBtn.setAlpha(alpha);
        mPaintLine.setAlpha(alpha);
        /* setColor() resets paint alpha, so apply the opacity to the whole controls layer. */
        int layer = c.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha);

        // The joystick is drawn first so keycaps placed over it appear on top.
        drawJoystick(c);

        for (Ctrl b : mCtrls) {
            if (b.action == Action.JOY) continue;
            float cx = b.fx * getWidth();
            float cy = b.fy * getHeight();
            float h = b.radiusPx(mDp);
            /* Held = subtle 12% inward push, no color flash. */
            drawKeyCap(c, cx, cy, h * (b.held ? 0.88f : 1f), b.label, b.toggleOn);
            // Brackets use the unshrunk size so they stay still while the cap is pressed.
            if (mEditMode && mSelected == b) drawBrackets(c, cx, cy, h);
        }

        /* EDIT toggle key-cap, lit while editing. */
        float ex = EDIT_X * getWidth();
        float ey = EDIT_Y * getHeight();
        float eh = EDIT_R_DP * mDp;
        // The EDIT cap uses the toggled face while editing.
        drawKeyCap(c, ex, ey, eh, "EDIT", mEditMode);

        // Restoring composites the whole layer at the chosen opacity; the paint alphas are then
        // reset for the next frame.
        c.restoreToCount(layer);
        mPaintBtn.setAlpha(255);
        mPaintLine.setAlpha(255);

        // The hint is drawn outside the layer so its own alpha of 200 is independent of the
        // controls' opacity.
        if (mEditMode) {
            mPaintLabel.setColor(Color.argb(200, 0xE8, 0xDC, 0xC4));
            mPaintLabel.setTextSize(12f * mDp);
            String hint;
            if (mSelected != null)
                hint = "Selected: " + mSelected.label + "  x" + String.format("%.1f", mSelected.scale);
            else
                hint = "Drag a control to move it";
            c.drawText(hint, getWidth() * 0.5f, getHeight() * 0.06f, mPaintLabel);
        }
    }

    /**
     * Makes the overlay visible and redraws it.
     */
    public void showControls() {
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void hideControls() {
        // Inputs are released before hiding so no key or button stays down while the controls
        // cannot be touched.
        releaseAllInputs();
        setVisibility(View.GONE);
    }

    /* Android key codes passed to SDL. */
    private static final int SDL_KEY_W = KeyEvent.KEYCODE_W;
    private static final int SDL_KEY_A = KeyEvent.KEYCODE_A;
    private static final int SDL_KEY_S = KeyEvent.KEYCODE_S;
    private static final int SDL_KEY_D = KeyEvent.KEYCODE_D;
    private static final int SDL_KEY_Q = KeyEvent.KEYCODE_Q;
    private static final int SDL_KEY_E = KeyEvent.KEYCODE_E;
    private static final int SDL_KEY_C = KeyEvent.KEYCODE_C;
    private static final int SDL_KEY_F = KeyEvent.KEYCODE_F;
    private static final int SDL_KEY_SPACE = KeyEvent.KEYCODE_SPACE;
    private static final int SDL_KEY_LSHIFT = KeyEvent.KEYCODE_SHIFT_LEFT;
    private static final int SDL_KEY_LCTRL = KeyEvent.KEYCODE_CTRL_LEFT;
    private static final int SDL_KEY_ESCAPE = KeyEvent.KEYCODE_ESCAPE;
    private static final int SDL_KEY_RETURN = KeyEvent.KEYCODE_ENTER;
}
