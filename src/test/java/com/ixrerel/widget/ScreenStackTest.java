/*
 * Starts main with the digest set, then checks that the ScreenStack under the root layout can push
 * a new screen and pop back to the first one. The stack sizes and the parent link are checked
 * after each step, with the looper idled in between.
 */
package com.ixrerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import app.view.RootLayout;
import app.view.ViewController;

import com.ixrerel.PicSayUI.AboutPanel;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.picsayfree.main;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenStackTest
{
    @Test
    public void pushesAndPopsControllersUnderTheRootLayout()
    {
        // Starts behind the signature check, as the start test does.
        Arrays.fill(AppPrefs.signatureDigest, (byte) 0);
        AppPrefs.signatureDigest[4] = 115;
        AppPrefs.signatureDigest[10] = -25;
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ShadowLooper.idleMainLooper();

        RootLayout root = activity.overlay;
        ScreenStack stack = (ScreenStack) root.getRootController();
        ViewController start = stack.getTopScreen();
        assertNotNull(start);

        AboutPanel about = new AboutPanel(activity);
        // replaceScreen is called with false. The stack then holds 2 screens, and the start screen
        // comes back on pop, so the earlier screen is kept underneath.
        stack.replaceScreen(about, false);
        // Idles so any posted transition work completes before the asserts.
        ShadowLooper.idleMainLooper();
        assertSame(about, stack.getTopScreen());
        assertEquals(2, stack.getScreens().size());
        assertSame(stack, about.getParent());

        stack.popTop(false);
        ShadowLooper.idleMainLooper();
        assertSame(start, stack.getTopScreen());
        assertEquals(1, stack.getScreens().size());
    }
}
