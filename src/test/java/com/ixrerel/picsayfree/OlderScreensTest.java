/*
 * Robolectric tests of PicSay's older screens: the first-launch EULA, the recent picture, the
 * session gallery, the options menu and the update tip. started() drives the launch that every
 * test begins with: PicSay asks for the EULA for a result, the test builds EULA from that intent,
 * clicks a button and hands the result back by calling onActivityResult itself, because
 * Robolectric doesn't deliver results between activities. session() leaves saved sessions behind
 * by running the Editor through a full lifecycle before PicSay starts. The server field and the
 * JVM proxy properties are shared state that only the update test sets, and stopServer() clears
 * them after every test.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.EmptyMenuItem;
import unnamed.ImageSession;

import updates.UpdateServer;

/** The older landing screen, its EULA, session gallery, menu and update check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderScreensTest
{
    /**
     * Set only by the update test; it stays null elsewhere, and the null check in stopServer()
     * relies on that.
     */
    UpdateServer server;

    /**
     * Runs after every test. The proxy settings are JVM-wide System properties, so if they were
     * left set, later tests' HTTP requests would go to a server that has been stopped.
     */
    @After
    public void stopServer()
    {
        if (server != null)
            server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Leaves a session behind: the editor opened on a picture and closed. */
    static void session(int color) throws Exception
    {
        // setup() runs create, start and resume, so the editor is fully up on an ACTION_EDIT
        // intent for a freshly written picture.
        ActivityController<Editor> c = Robolectric.buildActivity(Editor.class,
            new Intent(Intent.ACTION_EDIT, OlderEditorTest.picture(RuntimeEnvironment.getApplication(), color))).setup();
        OlderEditorTest.frames(c.get());
        // Tears the editor down in the system's order (pause, then stop, then destroy), which is
        // the close that leaves the session behind.
        c.pause().stop().destroy();
        // Gives the main looper and background work time to finish before the next session or
        // activity starts.
        OpenPictureTest.idle();
        Thread.sleep(20); // sessions are told apart by their files' times
    }

    /** Starts PicSay and answers the EULA it asks for on the first launch. */
    static PicSay started(boolean accept) throws Exception
    {
        // On a first launch, setup() is enough for PicSay to have asked for the EULA, and the next
        // line pops that request.
        PicSay picsay = Robolectric.buildActivity(PicSay.class).setup().get();
        // getNextStartedActivityForResult() removes the intent it returns, so a second call would
        // not see this request again.
        Intent asked = shadowOf(picsay).getNextStartedActivityForResult().intent;
        assertEquals(EULA.class.getName(), asked.getComponent().getClassName());
        EULA eula = Robolectric.buildActivity(EULA.class, asked).setup().get();
        // Walks the EULA layout by position: the first child of android.R.id.content, then its
        // first child's first child is the agreement text, so any change to the layout's nesting
        // breaks these indexes.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) eula.findViewById(android.R.id.content)).getChildAt(0);
        TextView agreement = (TextView) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals(eula.getText(R.string.eula_text).toString(), agreement.getText().toString());
        // Declining is the accept button's sibling at index 1 in the same parent.
        View button = accept ? eula.accept : ((android.view.ViewGroup) eula.accept.getParent()).getChildAt(1);
        button.performClick();
        assertTrue(eula.isFinishing());
        // Request code 100 is written here by hand, not read from the captured request, so it must
        // match the code PicSay expects for the EULA.
        picsay.onActivityResult(100, shadowOf(eula).getResultCode(), shadowOf(eula).getResultIntent());
        return picsay;
    }

    @Test
    public void aFirstLaunchShowsTheEulaAndDecliningItFinishes() throws Exception
    {
        PicSay picsay = started(false);
        // Declining finishes PicSay and, by the second assert, leaves firstLaunch set.
        assertTrue(picsay.isFinishing());
        assertTrue(MainApp.firstLaunch);
    }

    @Test
    public void afterTheEulaTheRecentPictureShowsAndDeletingItHidesIt() throws Exception
    {
        // The colour only has to give a non-empty picture, so the session is saved with something
        // in it.
        session(0xff336699);
        PicSay picsay = started(true);
        // Accepting keeps PicSay open and clears firstLaunch, which is why later tests can start
        // PicSay again without a EULA.
        assertTrue(!picsay.isFinishing() && !MainApp.firstLaunch);
        View recent = picsay.findViewById(R.id.prevPicture);
        assertEquals(View.VISIBLE, recent.getVisibility());

        // RoboMenuItem(3) fakes the context item with id 3. The test takes id 3 as edit and id 4
        // as delete, so these must match the ids PicSay's handler switches on.
        picsay.onContextItemSelected(new RoboMenuItem(3)); // edit
        Intent edit = shadowOf(picsay).getNextStartedActivity();
        // Joins the action and the data into one string so that a failure shows both.
        assertEquals(Intent.ACTION_EDIT + " " + ImageSession.getSessionUri(), edit.getAction() + " " + edit.getData());
        assertEquals(Editor.class.getName(), edit.getComponent().getClassName());

        // Delete asks for confirmation first. The dialog is picked up as the latest one shown, and
        // its positive button confirms.
        picsay.onContextItemSelected(new RoboMenuItem(4));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the deletion and the view update run before the visibility and file checks.
        OpenPictureTest.idle();
        assertEquals(View.INVISIBLE, recent.getVisibility());
        // Counts only the .pxy files left in the recent folder. listFiles gives null if the folder
        // is gone, and that would fail here with an exception instead of a failed assert.
        File[] left = ImageSession.getSubdir(picsay, "recent").listFiles((dir, name) -> name.endsWith(".pxy"));
        assertEquals(0, left.length);
    }

    /** Robolectric's own TabActivity and TabHost stand in for tabs; these let the real ones run. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /**
     * The three real-tab shadows apply to this test alone, because the gallery's tabs need them.
     */
    @Test
    @Config(shadows = {RealTabActivity.class, RealTabHost.class, RealTabSpec.class})
    public void theGalleryListsTwoSessionsAndOpensOneInTheEditor() throws Exception
    {
        session(0xff336699);
        // Two sessions with different colours. The sleep in session() gives their files different
        // times, so the gallery can tell them apart.
        session(0xff993366);
        PicSay picsay = started(true);
        // Options item 1 opens the gallery for a result with request code 1, as the next assert
        // checks.
        picsay.onOptionsItemSelected(new RoboMenuItem(1));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(picsay).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        SessionGallery gallery = Robolectric.buildActivity(SessionGallery.class, pick.intent).setup().get();
        OpenPictureTest.idle();
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_recent);
        // There is one grid item for each saved session.
        assertEquals(2, grid.getAdapter().getCount());
        // Clicks position 1, with id 1 and no view. The test never checks which session that is;
        // it checks only that the editor opens whatever was picked.
        grid.performItemClick(null, 1, 1);
        assertTrue(gallery.isFinishing());
        Intent picked = shadowOf((Activity) gallery).getResultIntent();

        // The gallery's result is handed back by hand, with the same request code 1 that PicSay
        // used.
        picsay.onActivityResult(1, shadowOf((Activity) gallery).getResultCode(), picked);
        Intent edit = shadowOf(picsay).getNextStartedActivity();
        assertEquals(Editor.class.getName(), edit.getComponent().getClassName());
        // PicSay passes the picked URI to the editor unchanged.
        assertEquals(picked.getData(), edit.getData());
        Editor editor = Robolectric.buildActivity(Editor.class, edit).setup().get();
        OlderEditorTest.frames(editor);
        // Once the editor is set up, the current session path is the picked file's, so the editor
        // has resumed that session rather than starting a new one.
        assertEquals(picked.getData().getPath(), ImageSession.getSessionPath());
        assertEquals(40, editor.imageWidth);
    }

    @Test
    public void theMenuOpensHelpAboutTheGalleryAndTheSettings() throws Exception
    {
        PicSay picsay = started(true);
        // One slot for each options item id, 1 to 4, filled in that order.
        String[] opened = new String[4];
        for (int item = 1; item <= 4; item++) {
            picsay.onOptionsItemSelected(new RoboMenuItem(item));
            Intent next = shadowOf(picsay).getNextStartedActivity();
            // Explicit intents are recorded by short class name (with a leading dot, since the
            // package matches); the help item has no component, so its action and data are
            // recorded instead.
            opened[item - 1] = next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction() + " " + next.getData();
        }
        assertEquals("[.SessionGallery, .About, .PicSayPreferences, android.intent.action.VIEW http://www.vendor.example/picsay/help/]",
            java.util.Arrays.toString(opened));
        // About and the settings are built directly, not from the captured intents, to check the
        // support button and the preference list.
        About about = Robolectric.buildActivity(About.class).setup().get();
        about.findViewById(R.id.support).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        PicSayPreferences settings = Robolectric.buildActivity(PicSayPreferences.class).setup().get();
        // A non-null pref_confirmdelete shows the preference screen was loaded from its
        // definitions.
        assertTrue(settings.findPreference("pref_confirmdelete") != null);
    }

    @Test
    public void acceptingTheEulaChecksForUpdatesAndTheTipShowsOnTheStrip() throws Exception
    {
        // Port 0 lets the system pick a free port, and getPort() reads back the one actually
        // bound.
        server = new UpdateServer(0);
        // The JVM's standard http proxy properties send the app's plain-HTTP update request to the
        // loopback server without changing any URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        PicSay picsay = started(true);
        MainApp app = (MainApp) picsay.getApplication();
        // Waits for up to 100 idle() rounds, each about 0.8 s of real sleep, until updateTask is
        // cleared, which the test reads as the check being done.
        for (int i = 0; i < 100 && app.updateTask != null; i++)
            OpenPictureTest.idle();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // The server sends its interval in minutes and the app stores milliseconds: 1440 minutes ×
        // 60 × 1000 = 86,400,000.
        assertEquals(UpdateServer.CHECK_WIFI * 60 * 1000L, prefs.getLong("pref_checkWIFI", -1));
        // The stored click count is the server's clicksMax, 3.
        assertEquals(3, prefs.getInt("pref_update_clicks", -1));

        // A second launch: firstLaunch is already cleared, so no EULA is asked for and the tip
        // from the update check shows on the strip.
        ActivityController<PicSay> again = Robolectric.buildActivity(PicSay.class).setup();
        TextView tip = (TextView) again.get().tipBar.getChildAt(0);
        assertEquals("A new version of picsayfree is out", tip.getText().toString());
        again.get().tipBar.performClick();
        Intent link = shadowOf(again.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.ixrerel.picsayfree", String.valueOf(link.getData()));
        // One click on the tip brings the stored count down from 3 to 2.
        assertEquals(2, prefs.getInt("pref_update_clicks", -1));
    }

    @Test
    public void theChoosePictureButtonPicksAPictureAndOpensItInTheEditor() throws Exception
    {
        PicSay picsay = started(true);
        picsay.findViewById(R.id.choosePicture).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(picsay).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        android.net.Uri chosen = OlderEditorTest.picture(picsay, 0xff336699);
        picsay.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(chosen));
        Intent edit = shadowOf(picsay).getNextStartedActivity();
        assertEquals(Editor.class.getName(), edit.getComponent().getClassName());
        Editor editor = Robolectric.buildActivity(Editor.class, edit).setup().get();
        OlderEditorTest.frames(editor);
        assertEquals(40, editor.imageWidth);
    }
}
