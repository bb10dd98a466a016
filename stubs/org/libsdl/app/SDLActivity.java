/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which no registry serves. It has only
 * the members the project calls. The game's native side is the stand-in libraries of stubs/native,
 * which hand every input they receive to record(), so the input the game got can be read back.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives SDL's layout and native key calls, but onCreate puts no drawing surface in mLayout, unlike
 * SDL's class, which adds its own.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    public static ViewGroup mLayout;

    /** The input the game received, in order: "keyDown 51", "look 6 -1.2", "mouse 1 down", "wheel 1". */
    public static final List<String> sInput = new ArrayList<>();

    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) System.loadLibrary(lib);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);

    /** Called by the native stand-ins. */
    static void record(String entry) {
        Log.i(TAG, entry);
        sInput.add(entry);
    }
}
