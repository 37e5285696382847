/*
 * Robolectric tests of the app's update check against a local UpdateServer, reached by routing
 * every HTTP request through the JVM's proxy settings. serve starts the server and points the
 * proxy at it. check forces one check and pumps the main looper while it runs. stopServer undoes
 * both after each test. The first test reads the stored sticker and timing values and then shows
 * that a repeated ETag leaves them untouched; the second shows that a served notice opens on the
 * next start instead of the start screen.
 */
package com.ixrerel.PicSayUI.Legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
        // Both proxy properties are cleared after each test, so later requests in the same JVM are
        // not sent to a server that has been stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null)
            server.stop();
    }

    /** Runs the app's update check as AppPrefs starts it, once the check interval has passed. */
    static void check(SharedPreferences prefs) throws InterruptedException
    {
        // A last-check time of 0 makes the interval look long past, so startCheck goes to the
        // server instead of skipping.
        prefs.edit().putLong(UpdateChecker.FNAME_LASTCHECK, 0).commit();
        UpdateChecker.startCheck();
        // A hundred rounds of a 20 ms sleep plus 20 ms of main-looper time, about two seconds,
        // give the background request time to finish and its main-thread results time to be
        // written.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Starts the update server, with the given notice if any, as the proxy the app's requests go through. */
    void serve(String notice) throws Exception
    {
        // The server is given port 0 and the proxy port is read back from getPort, so the test
        // uses whatever port the server reports.
        server = new UpdateServer(0, notice);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Test
    public void anUpdateCheckStoresWhatTheServerSaysAndAnUnchangedAnswerLeavesIt() throws Exception
    {
        serve(null);
        main activity = OpenPictureTest.started();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        SharedPreferences prefs = AppSession.getPreferences();

        check(prefs);
        assertEquals(UpdateServer.STICKER, prefs.getInt(UpdateChecker.FNAME_STIKON, -1));
        // The server's minute values are stored as milliseconds: 5 minutes, for example, would be
        // kept as 300000.
        assertEquals(UpdateServer.STICKER_MINUTES * 60 * 1000L, prefs.getLong(UpdateChecker.FNAME_STIKTIME, -1));
        assertEquals(UpdateServer.CHECK_WIFI * 60 * 1000L, prefs.getLong(UpdateChecker.FNAME_WIFICHECKTIME, -1));
        // No notice came, so the next start shows the start screen.
        assertFalse(OpenPictureTest.started().isFinishing());
        String etag = prefs.getString(UpdateChecker.FNAME_ETAG, null);

        // The same ETag gets "not modified": what was stored stays, and nothing is written anew.
        prefs.edit().putInt(UpdateChecker.FNAME_STIKON, 0).commit();
        // The sticker value was set to 0 just before this check, so reading 0 afterwards shows the
        // check wrote nothing over it.
        check(prefs);
        assertEquals(0, prefs.getInt(UpdateChecker.FNAME_STIKON, -1));
        assertEquals(etag, prefs.getString(UpdateChecker.FNAME_ETAG, null));
    }

    @Test
    public void aNoticeFromTheServerOpensAtTheNextStartInsteadOfTheStartScreen() throws Exception
    {
        serve("http://www.photo-help.example/notice");
        OpenPictureTest.started();
        check(AppSession.getPreferences());

        main next = OpenPictureTest.started();
        // isFinishing shows the start screen gave way to the notice.
        assertTrue(next.isFinishing());
        // Started intents are taken in the order they were started; the loop moves past the
        // earlier ones until it reaches the view intent.
        Intent opened = shadowOf(next).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(opened.getAction())) // the start's permission request comes first
            opened = shadowOf(next).getNextStartedActivity();
        assertEquals("http://www.photo-help.example/notice", opened.getDataString());
    }
}
