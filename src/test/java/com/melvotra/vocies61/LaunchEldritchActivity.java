/*
 * Launches the activity on a 780 by 360 dp landscape xhdpi screen and runs its clock. It writes
 * PNG captures of the whole window 2.5 s into the splash and again at 5.5 s, after the overlay has
 * taken over, then prints the names of the files in the game's files dir.
 */
package com.melvotra.vocies61;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start: does what Android does when the launcher icon is tapped, on a landscape phone, and
 * saves what the screen shows 2.5 s into the splash and after it. Run it with
 * mvn -q test -Dtest=LaunchEldritchActivity. It asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class LaunchEldritchActivity {
    @Test
    public void start() throws Exception {
        // Frames come at the pace of the clock, so the splash animation plays as the time runs.
        ShadowChoreographer.setPaused(true);
        EldritchActivity activity = Play.launch();
        Play.run(2500);
        save(activity, "splash");
        Play.run(3000);
        save(activity, "overlay");
        System.out.println("game data: " + String.join(", ", activity.getFilesDir().list()));
    }

    private static void save(EldritchActivity activity, String name) throws Exception {
        // The decor view spans the window, so the capture holds the SDL layout and all drawn over
        // it. The file is written under target/, relative to the working directory, replacing an
        // earlier one of the same name.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file.getAbsolutePath());
    }
}
