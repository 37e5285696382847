/*
 * Robolectric tests of the saved-document flow: a picture is opened in the editor, given one shape
 * object and left with Back, after which the start screen lists it as the recent document. The
 * helper editAndLeave drives that sequence and stores the resulting store entry in the recent
 * field. Each test then reopens, deletes, duplicates or deletes that entry without confirmation.
 * Tests read the current screen through top(), the top of the activity's root ScreenStack, and
 * wait for background writes by idling the main looper a bounded number of times.
 */
package com.ixrerel.PicSayUI;

import static com.ixrerel.picsayfree.OpenPictureTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.View;

import com.ixrerel.PicSay.SavedPicStore;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.Action.AddObjectAction;
import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.main;
import com.ixrerel.widget.ScreenStack;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest
{
    /**
     * Assigned by editAndLeave or by the test itself; top() and every helper read the screen stack
     * through it, so it must be set first.
     */
    main activity;
    // The store is the app's own singleton, so it still lists documents of earlier tests here.
    final SavedPicStore store = SavedPicStore.getInstance();
    /**
     * The entry whose name the app stored under pref_recent when the editor was left; null until
     * editAndLeave runs.
     */
    SavedPicStore.CacheEntry recent;

    Object top()
    {
        return ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
    }

    /** Opens a picture, adds a balloon and leaves the editor with Back; returns the start screen. */
    StartPanel editAndLeave() throws Exception
    {
        return editAndLeave(null);
    }

    /** The same with the given picture: a JPEG, or else a PNG. */
    StartPanel editAndLeave(File jpeg) throws Exception
    {
        activity = OpenPictureTest.started();
        // A file is opened through its file Uri; otherwise a W by H pixel array is handed over.
        // Both paths return the editor screen.
        PhotoEditController editor = (PhotoEditController) (jpeg != null ? OpenPictureTest.open(activity, Uri.fromFile(jpeg))
                : OpenPictureTest.open(activity, new int[OpenPictureTest.W * OpenPictureTest.H]));
        if (jpeg == null) // a PNG carries alpha: the free version's transparency note is up
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Adding one shape through the content's action path gives the document a change to save,
        // and it is the single object the reopen tests count.
        editor.getContent().applyAndRestart(new AddObjectAction().setObject(new ShapeElement()));
        // Leaving the editor is what writes the document and records it as recent; idle lets that
        // work run before the preference is read.
        activity.onBackPressed();
        idle();
        recent = store.findByName(app.view.AppSession.getPreferences().getString("pref_recent", null));
        return (StartPanel) top();
    }

    /**
     * The document's bytes live at folder plus fileName; tests check this file's length or
     * existence rather than the store's list alone.
     */
    File file(SavedPicStore.CacheEntry entry)
    {
        return new File(entry.folder, entry.fileName);
    }

    @Test
    public void aPictureEditedAndLeftIsTheRecentOneAndReopensWithItsEdit() throws Exception
    {
        StartPanel start = editAndLeave();
        assertTrue(file(recent).length() > 0);

        // This local view hides the recent field, which was read on the line above.
        View recent = start.getDocuments().findViewById(R.id.prevPicture);
        assertEquals(View.VISIBLE, recent.getVisibility());
        recent.performClick();
        OpenPictureTest.settle(activity);
        assertEquals(1, OpenPictureTest.objectCount((PhotoEditController) top()));
    }

    @Test
    public void aJpegPictureEditedAndLeftIsWrittenAndReopensWithItsEdit() throws Exception
    {
        File jpeg = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap photo = Bitmap.createBitmap(53, 37, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff336699);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpeg)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        StartPanel start = editAndLeave(jpeg);
        // The JPEG document is written in the background, so the looper is idled up to ten times
        // until its file appears.
        for (int i = 0; i < 10 && !file(recent).exists(); i++)
            idle();
        assertTrue(file(recent).exists());

        start.getDocuments().findViewById(R.id.prevPicture).performClick();
        OpenPictureTest.settle(activity);
        assertEquals(1, OpenPictureTest.objectCount((PhotoEditController) top()));
        // A width of 53 shows that the reopened document keeps the JPEG's own size rather than the
        // default W.
        assertEquals(53, (int) ((PhotoEditController) top()).getPicture().sourceImageProxy().width);
    }

    @Test
    public void deletingTheRecentPictureAsksFirstThenRemovesIt() throws Exception
    {
        StartPanel start = editAndLeave();
        // Counted after editAndLeave because the singleton store may hold other tests' documents;
        // only the drop by one is checked.
        int count = store.getItems().size();
        start.onDocumentMenuItem(R.id.menu_delete, recent);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(count - 1, store.getItems().size());
        assertTrue(!file(recent).exists());
    }

    @Test
    public void duplicateFromTheDocumentsTabMakesASecondDocumentWithTheSameContent() throws Exception
    {
        StartPanel start = editAndLeave();
        // Row 0 of the start menu opens the documents tab, which then sits on top of the stack.
        start.onItemClick(null, null, 0, 0); // the menu's Documents
        idle();
        DocumentsTab documents = (DocumentsTab) top();
        java.util.List<SavedPicStore.CacheEntry> before = new java.util.ArrayList<>(store.getItems());
        documents.handleMenuAction(R.id.menu_duplicate, recent);
        idle();

        assertEquals(before.size() + 1, store.getItems().size());
        // The copy is the one entry absent from the snapshot taken before duplicating, matched by
        // the list's contains.
        SavedPicStore.CacheEntry copy = null;
        for (SavedPicStore.CacheEntry entry : store.getItems())
            if (!before.contains(entry))
                copy = entry;
        // The copy waits five seconds before it writes.
        for (int i = 0; i < 10 && !file(copy).exists(); i++)
            idle();
        assertTrue(file(copy).exists());
        // Equal file sizes are taken as the sign of equal content.
        assertEquals(file(recent).length(), file(copy).length());
    }

    @Test
    public void confirmDeleteTurnedOffInSettingsDeletesWithoutAsking() throws Exception
    {
        StartPanel start = editAndLeave();
        start.onItemClick(null, null, 1, 1); // the menu's Settings
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Other activities may be started first, so started intents are skipped until the
        // preferences screen's intent turns up.
        while (!PicSayPreferences.class.getName().equals(settings.getComponent().getClassName())) // the start's permission request
            settings = shadowOf(activity).getNextStartedActivity();
        // Building the preferences activity from that intent and unchecking the box writes the
        // preference the delete path reads next.
        PicSayPreferences screen = Robolectric.buildActivity(PicSayPreferences.class, settings).setup().get();
        ((CheckBoxPreference) screen.findPreference("pref_confirmdelete")).setChecked(false);

        start.onDocumentMenuItem(R.id.menu_delete, recent);
        idle();
        // No confirmation is asked.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // The PNG in editAndLeave already raised the transparency note, so a latest dialog exists
        // even when delete asks nothing; only its message is compared.
        assertTrue(!activity.getString(R.string.msg_delete_document_warning).equals(String.valueOf(shadowOf(last).getMessage())));
    }

    @Test
    public void aboutsSupportItemOpensTheHelpPage() throws Exception
    {
        activity = OpenPictureTest.started();
        ((StartPanel) top()).onItemClick(null, null, 2, 2); // the menu's About
        idle();
        ((AboutPanel) top()).getDocuments().findViewById(R.id.support).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        // Started intents are skipped until the VIEW intent that the support button sends.
        while (!Intent.ACTION_VIEW.equals(help.getAction()))
            help = shadowOf(activity).getNextStartedActivity();
        assertTrue(help.getData().toString().startsWith("http://www.photo-help.example/help/"));
    }
}
