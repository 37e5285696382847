/*
 * Launches main the way a host would, without setting the digest, takes a picture of its screen
 * and reports whether it is finishing. Only create runs first; the rest of the lifecycle follows
 * only if main did not finish itself there. The decor view is drawn into a bitmap sized from the
 * view, or from the display if main was never laid out, and written out as a PNG.
 */
package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): launches main as the host would, with nothing set that passes the
 * signature check, writes target/start.png of its screen and prints whether main is finishing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain
{
    @Test
    public void start() throws Exception
    {
        // Only create runs here, so main's finishing state can be checked before start and resume.
        ActivityController<main> controller = Robolectric.buildActivity(main.class).create();
        main activity = controller.get();
        // Like the system, a host does not resume an activity that finished in onCreate.
        if (!activity.isFinishing())
            controller.start().resume().visible();
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        // A finished main was never laid out; its screen then is the empty display.
        int width = screen.getWidth() > 0 ? screen.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getHeight() > 0 ? screen.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main finishing: " + activity.isFinishing());
        if (activity.isFinishing())
            controller.destroy();
    }
}
