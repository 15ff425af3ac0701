/*
 * Drives one launch from the command line and dumps what it shows. It takes either a launcher
 * start, with a city saved first so the city page is skipped, or a routed URI opened through
 * TestApp. It then prints the visible texts and writes a bitmap of the decor view as a PNG. The
 * runner starts the server before the launch and resets state after it, so each run begins like a
 * fresh process.
 */
package com.learn.touch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.learn.touch.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-in server and the app under Robolectric, LTApp from
 * the manifest, then the launcher activity, or the route URI in the system property "route" through
 * the app's own router ("{base}" in it stands for the stand-in server's URL); lets the main looper
 * run until the page has loaded, prints the screen's visible text and writes a PNG screenshot to
 * the path in "screenshot" (default target/screen.png).
 * Not a test: surefire runs it only when asked for by name (-Dtest=StartScreen).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String route = System.getProperty("route");
        Activity activity;
        // An empty property counts as unset, so -Droute= with nothing after it also takes the
        // launcher path.
        if (route == null || route.isEmpty()) {
            TestApp.cityChosen();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
            // The activity is built directly here rather than through TestApp.start, so the looper
            // must be settled by hand.
            TestApp.settle();
        } else {
            activity = TestApp.open(route.replace("{base}", TestApp.server().url()));
        }
        System.out.println("Stand-in server: " + TestApp.server().url());
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : TestApp.texts(activity)) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        // The class-level NATIVE graphics mode is what makes draw fill the bitmap with real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        // Creates target/ or a nested custom path on first use; the result is ignored, so an
        // existing directory is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
