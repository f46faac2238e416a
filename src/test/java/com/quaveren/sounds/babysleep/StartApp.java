/*
 * Opens whichever activity the package's launcher intent names, under Robolectric with the
 * WaitingSystemClock shadow and a 411×731 dp screen. It waits for the sound grid to show, then
 * draws the window's decor view into a bitmap and writes it as a PNG file.
 */
package com.quaveren.sounds.babysleep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app here: Android's launcher intent opens MainActivity under Robolectric, and the
 * first screen is saved to target/screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class, qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher entry rather than being named
        // here, so this follows whichever activity the app declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View grid = activity.findViewById(R.id.recyclerView);
        // setup() carries the activity through resume, but the grid may appear only after queued
        // work runs, so the test waits for it before drawing.
        AppTest.idleUntil(() -> grid.isShown());
        View screen = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha; the quality of 100 passed to compress does not
        // matter for PNG, which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must already exist
        // there, as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " started; its screen is in target/screen.png");
    }
}
