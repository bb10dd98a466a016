package com.melvotra.vocies61;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import np.dcc.protect.EntryPoint;

import org.libsdl.app.SDLActivity;

/**
 * Most behaviour is in native methods. The listener classes read and write the package-private
 * fields mEditPanel, mOpacityBar and mTouchOverlay directly.
 */
public class EldritchActivity extends SDLActivity {
    private static final long SPLASH_MS = 5000L;
    private static final String TAG = "Eldritch";
    private static final String TELEGRAM_URL = "https://t.me/example_channel";

    static {
        // Runs once when the class is initialized, before any native method here can be called.
        EntryPoint.stub(7);
    }

    private static final String[] GAME_DATA = {
        "eldritch-base.cpk", "eldritch-world.cpk", "eldritch-meshes.cpk",
        "eldritch-textures.cpk", "eldritch-audio.cpk"
    };

    // -- Edit-mode panel (opacity + scale +/- + reset) --
    View mEditPanel;
    SeekBar mOpacityBar;
    EldTouchOverlay mTouchOverlay;

    /**
     * Package-private so RemoveLayoutRunnable can call it once the splash root is removed.
     */
    final native void addTouchOverlay();

    @Override
    protected native String[] getLibraries();

    @Override
    protected native void onCreate(Bundle savedInstanceState);

    private native void extractGameData();

    // ================================================================
    //  Edit-mode panel: opacity slider + scale +/- + reset
    // ================================================================

        private native void addEditPanel();
        private native LinearLayout panelRow();
        private native View panelDivider();
        private native LinearLayout.LayoutParams rowParams();

        private native TextView panelLabel(String text, int sp, float scale);
        private native Button stripButton(String label, int sp, float scale);

        private native void showSplash();

}
