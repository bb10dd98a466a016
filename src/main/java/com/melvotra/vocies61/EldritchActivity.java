/*
 * Runs the game inside SDL's activity and adds an Android layer on top of its layout, mLayout.
 * onCreate copies the bundled data files out of the assets, lays a black splash over mLayout, and
 * posts two main-thread tasks. SplashAnimation fades the splash views in and out, and
 * RemoveLayoutRunnable, SPLASH_MS later, drops the splash and calls addTouchOverlay. That call
 * adds the touch overlay and then a hidden edit panel whose controls are listener objects holding
 * this activity. EditModeListener shows the panel, and the controls write to the overlay through
 * mTouchOverlay.
 */
package com.melvotra.vocies61;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import np.dcc.protect.EntryPoint;

import org.libsdl.app.SDLActivity;

/**
 * The listener classes read and write the package-private fields mEditPanel, mOpacityBar,
 * mSelectionLabel and mTouchOverlay directly.
 */
public class EldritchActivity extends SDLActivity {
    /**
     * Delay before the splash is removed. SplashAnimation's last fade-out ends at 4800ms, so at
     * 5000ms the views are already transparent when the root goes.
     */
    private static final long SPLASH_MS = 5000L;
    static final String TAG = "Eldritch";
    static final String TELEGRAM_URL = "https://t.me/example_channel";

    static {
        EntryPoint.stub(7);
    }

    /**
     * Asset names, each also used as the file name under getFilesDir().
     */
    private static final String[] GAME_DATA = {
        "eldritch-base.cpk", "eldritch-world.cpk", "eldritch-meshes.cpk",
        "eldritch-textures.cpk", "eldritch-audio.cpk"
    };

    // -- Edit-mode panel (opacity + scale +/- + reset) --
    View mEditPanel;
    /**
     * Range 0..85, which OpacityListener maps to an overlay opacity of 0.15..1.0.
     */
    SeekBar mOpacityBar;
    TextView mSelectionLabel;
    /**
     * Null until addTouchOverlay runs after the splash, so nothing may use it from onCreate.
     */
    EldTouchOverlay mTouchOverlay;

    /**
     * Called by RemoveLayoutRunnable once the splash is gone. The overlay is assigned and added
     * before addEditPanel runs. The panel, added to mLayout later, therefore draws above it, and
     * the panel listeners always find mTouchOverlay set.
     */
    final void addTouchOverlay() {
        mTouchOverlay = new EldTouchOverlay(this);
        mLayout.addView(mTouchOverlay, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTouchOverlay.setEditListener(new EditModeListener(this));
        mTouchOverlay.setSelectionListener(new SelectionLabelListener(this));
        addEditPanel();
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these native libraries in the order listed.
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SDLActivity.onCreate builds mLayout, which showSplash adds to, so it must run first.
        super.onCreate(savedInstanceState);
        // Extraction runs on the main thread and finishes before the splash is built.
        extractGameData();
        showSplash();
    }

    /**
     * Copies each GAME_DATA asset into the files directory once. A file already there is kept, and
     * a failure is logged without stopping the other files.
     */
    private void extractGameData() {
        for (String name : GAME_DATA) {
            File out = new File(getFilesDir(), name);
            if (out.exists()) continue;
            // Try-with-resources closes both streams even when open or write throws.
            try (InputStream in = getAssets().open(name); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
            } catch (IOException e) {
                Log.e(TAG, "could not extract " + name, e);
            }
        }
    }

    // ================================================================
    //  Edit-mode panel: opacity slider + scale +/- + reset
    // ================================================================

        /**
         * Added after the overlay so it lies above it, and hidden until edit mode. scale shrinks
         * the panel on screens whose short side is under 400dp.
         */
        private void addEditPanel() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Example: a screen with a 360dp short side gives 360/400 = 0.9, so at density 3 the
            // padding is 27px and the panel is 810px wide. A 600dp side clamps to 1.
            float scale = Math.min(1f, Math.min(dm.widthPixels, dm.heightPixels) / dm.density / 400f);
            int pad = (int) (10 * dm.density * scale);
            LinearLayout panel = new LinearLayout(this);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundColor(getColor(R.color.colorPrimaryDark));
            panel.setPadding(pad, pad, pad, pad);

            LinearLayout row = panelRow();
            row.addView(panelLabel("Opacity", 14, scale));
            mOpacityBar = new SeekBar(this);
            // A max of 85 plus OpacityListener's 0.15 offset caps opacity at 1.0; for example,
            // progress 35 gives 0.50.
            mOpacityBar.setMax(85);
            mOpacityBar.setOnSeekBarChangeListener(new OpacityListener(this));
            row.addView(mOpacityBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            panel.addView(row, rowParams());
            panel.addView(panelDivider());

            row = panelRow();
            Button down = stripButton("\u2212", 18, scale);
            down.setOnClickListener(new ScaleDownListener(this));
            row.addView(down);
            // The label starts as none and sits between the buttons with weight 1, so it takes the
            // leftover width.
            mSelectionLabel = panelLabel("none", 14, scale);
            mSelectionLabel.setGravity(Gravity.CENTER);
            row.addView(mSelectionLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button up = stripButton("+", 18, scale);
            up.setOnClickListener(new ScaleUpListener(this));
            row.addView(up);
            panel.addView(row, rowParams());
            panel.addView(panelDivider());

            row = panelRow();
            Button reset = stripButton("Reset", 14, scale);
            reset.setOnClickListener(new ResetLayoutListener(this));
            // Reset and Save each get width 0 and weight 1, so they split the row evenly, and
            // Save's left margin keeps a pad-sized gap.
            row.addView(reset, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button save = stripButton("Save", 14, scale);
            save.setOnClickListener(new SaveLayoutListener(this));
            LinearLayout.LayoutParams apart = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            apart.leftMargin = pad;
            row.addView(save, apart);
            panel.addView(row, rowParams());

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    (int) (300 * dm.density * scale), ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Hidden until EditModeListener shows it on entering edit mode.
            panel.setVisibility(View.GONE);
            mEditPanel = panel;
            mLayout.addView(panel, lp);
        }

        private LinearLayout panelRow() {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            return row;
        }

        private View panelDivider() {
            View v = new View(this);
            v.setBackgroundColor(getColor(R.color.colorAccent));
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, (int) getResources().getDisplayMetrics().density)));
            return v;
        }

        private LinearLayout.LayoutParams rowParams() {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Uses density alone, not the panel scale, so row spacing stays 4dp on small screens.
            lp.topMargin = lp.bottomMargin = (int) (4 * getResources().getDisplayMetrics().density);
            return lp;
        }

        private TextView panelLabel(String text, int sp, float scale) {
            TextView t = new TextView(this);
            t.setText(text);
            // Text shrinks with the panel: 14sp at scale 0.9 becomes 12.6sp.
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
            t.setTextColor(Color.WHITE);
            return t;
        }

        private Button stripButton(String label, int sp, float scale) {
            Button b = new Button(this);
            b.setText(label);
            // Keeps labels as written instead of the theme's uppercase button text.
            b.setAllCaps(false);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
            b.setTextColor(Color.WHITE);
            b.setBackgroundColor(getColor(R.color.colorPrimary));
            return b;
        }

        /**
         * Puts the splash root over mLayout with every view at alpha 0, starts SplashAnimation and
         * removes the root after SPLASH_MS.
         */
        private void showSplash() {
            float dp = getResources().getDisplayMetrics().density;
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(Color.BLACK);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            root.addView(column, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            View line = new View(this);
            line.setBackgroundColor(getColor(R.color.colorAccent));
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.title_logo);
            ImageView subtitle = new ImageView(this);
            subtitle.setImageResource(R.drawable.splash_subtitle);
            ImageView ported = new ImageView(this);
            ported.setImageResource(R.drawable.splash_ported);
            ImageView tgBtn = new ImageView(this);
            tgBtn.setImageResource(R.drawable.tele_button_selector);
            tgBtn.setOnClickListener(new TelegramListener(this));
            // Array order fixes the column order from top to bottom. All views start transparent
            // so SplashAnimation can fade them in.
            for (View v : new View[] { logo, line, subtitle, ported, tgBtn }) {
                v.setAlpha(0f);
                // The line becomes a fixed 240x2dp bar, while the images wrap their drawables.
                LinearLayout.LayoutParams lp = v == line
                        ? new LinearLayout.LayoutParams((int) (240 * dp), (int) (2 * dp))
                        : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = (int) (10 * dp);
                column.addView(v, lp);
            }
            mLayout.addView(root, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Handler handler = new Handler(Looper.getMainLooper());
            // Posting instead of starting here lets onCreate finish before the animation begins.
            // Both tasks are timed from about the same moment, which the SPLASH_MS timing relies
            // on.
            handler.post(new SplashAnimation(this, line, logo, subtitle, ported, tgBtn));
            handler.postDelayed(new RemoveLayoutRunnable(this, root), SPLASH_MS);
        }

}
