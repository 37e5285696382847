/*
 * Starts the main activity under Robolectric in two ways. With the digest bytes the signature
 * check accepts, the activity stays open and shows its picture chooser and icon. With all-zero
 * bytes, it finishes during create.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixrerel.PicSayUI.Legacy.AppPrefs;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest
{
    /** Starts behind the signature check: the digest bytes the check reads are put in place first. */
    @Test
    public void startScreenShowsItsControls()
    {
        // The static digest array is reset before each launch so a value from another test can't
        // leak in.
        Arrays.fill(AppPrefs.signatureDigest, (byte) 0);
        AppPrefs.signatureDigest[4] = 115;
        AppPrefs.signatureDigest[10] = -25;

        // setup() runs create, start and resume; the looper is then drained so posted work is done
        // before the views are looked up.
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        View screen = activity.getWindow().getDecorView();
        assertNotNull(screen.findViewById(R.id.picture_choose));
        assertNotNull(screen.findViewById(R.id.icon));
    }

    @Test
    public void mainFinishesWhenTheSignatureCheckFails()
    {
        Arrays.fill(AppPrefs.signatureDigest, (byte) 0);

        // Only create() runs, so the activity must already be finishing by the end of onCreate.
        main activity = Robolectric.buildActivity(main.class).create().get();

        assertTrue(activity.isFinishing());
    }
}
