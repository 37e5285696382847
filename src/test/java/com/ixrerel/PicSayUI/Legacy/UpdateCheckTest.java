package com.ixrerel.PicSayUI.Legacy;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.provider.Settings;

import app.view.AppSession;

import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.main;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest
{
    UpdateServer server;

    @After
    public void stopServer()
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null)
            server.stop();
    }

    /** Runs the app's update check as AppPrefs starts it, once the check interval has passed. */
    static void check(SharedPreferences prefs) throws InterruptedException
    {
        prefs.edit().putLong(UpdateChecker.FNAME_LASTCHECK, 0).commit();
        UpdateChecker.startCheck();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void anUpdateCheckStoresWhatTheServerSaysAndAnUnchangedAnswerLeavesIt() throws Exception
    {
        server = new UpdateServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        main activity = OpenPictureTest.started();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        SharedPreferences prefs = AppSession.getPreferences();

        check(prefs);
        assertEquals(UpdateServer.STICKER, prefs.getInt(UpdateChecker.FNAME_STIKON, -1));
        assertEquals(UpdateServer.STICKER_MINUTES * 60 * 1000L, prefs.getLong(UpdateChecker.FNAME_STIKTIME, -1));
        assertEquals(UpdateServer.CHECK_WIFI * 60 * 1000L, prefs.getLong(UpdateChecker.FNAME_WIFICHECKTIME, -1));
        assertEquals("http://www.photo-help.example/help/com.ixrerel.picsayfree?lang=en", prefs.getString(UpdateChecker.FNAME_INFO, null));
        String etag = prefs.getString(UpdateChecker.FNAME_ETAG, null);

        // The same ETag gets "not modified": what was stored stays, and nothing is written anew.
        prefs.edit().putInt(UpdateChecker.FNAME_STIKON, 0).commit();
        check(prefs);
        assertEquals(0, prefs.getInt(UpdateChecker.FNAME_STIKON, -1));
        assertEquals(etag, prefs.getString(UpdateChecker.FNAME_ETAG, null));
    }
}
