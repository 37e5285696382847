package com.ixrerel.picsayfree;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import app.view.AppSession;
import com.ixrerel.widget.RenderThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainStartTest
{
    /**
     * The launcher refuses a build whose signing certificate is not the publisher's, so a test
     * build stops at that check; the start screen is then brought up from behind it.
     */
    @Test
    public void launcherStopsAtTheSignatureCheckAndTheStartScreenComesUpBehindIt() throws Exception
    {
        ActivityController<main> controller = Robolectric.buildActivity(main.class).create();
        main activity = controller.get();
        assertTrue(activity.isFinishing());

        activity.panel = new RenderThread();
        activity.panel.start();
        AppSession.instance.onActivityCreate(activity, null);
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();

        View chooser = activity.getWindow().getDecorView().findViewById(R.id.picture_choose);
        assertNotNull(chooser);

        // The start screen as a picture: target/start-screen.png.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
