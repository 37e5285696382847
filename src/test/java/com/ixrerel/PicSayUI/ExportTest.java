/*
 * Robolectric tests of exporting a picture: saving it to the album as a JPEG, sending it to
 * another app, and returning it to an app that started the editor with EDIT. openExportList opens
 * a ramp picture and the export list. rows() and click() reach that list through the exporter's
 * own screen stack. assertSamePicture compares decoded output with the pixels the picture was
 * opened from. shareTarget registers a SEND handler with the package manager, and content
 * providers are set up per test so that content Uris resolve.
 */
package com.ixrerel.PicSayUI;

import static com.ixrerel.picsayfree.OpenPictureTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;

import app.view.AppSession;

import com.ixrerel.PicSayUI.Legacy.IntentTargetAdapter;
import com.ixrerel.PicSayUI.export.PictureExporter;
import com.ixrerel.PicSayUI.export.ShareTargetList;
import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.PictureProvider;
import com.ixrerel.picsayfree.main;
import com.ixrerel.widget.ScreenStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest
{
    static final int W = OpenPictureTest.W, H = OpenPictureTest.H;
    main activity;
    PhotoEditController editor;
    /**
     * Handed to openRamp when opening and later used as the expected pixels, so both uses must see
     * the same array.
     */
    int[] px = new int[W * H];

    /** Opens a picture in the editor and its export list; returns the list's rows. */
    ListView openExportList() throws Exception
    {
        activity = OpenPictureTest.started();
        editor = OpenPictureTest.openRamp(activity, px);
        editor.export(null);
        idle();
        return rows();
    }

    ListView rows()
    {
        // The root stack's top is the exporter, which keeps its own screens; its top screen holds
        // the list.
        PictureExporter exporter = (PictureExporter) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        return (ListView) exporter.getTopScreen().getDocuments().findViewById(android.R.id.list);
    }

    /**
     * Calls the share list's click handler directly, with the row as both position and id.
     */
    void click(ListView rows, int row)
    {
        ((ShareTargetList) ((ScreenStack) ((ScreenStack) activity.overlay.getRootController()).getTopScreen()).getTopScreen())
                .onItemClick(rows, null, row, row);
    }

    static boolean isTarget(Object row, String app)
    {
        // Only target rows with resolved activity info can match; other rows, and targets without
        // info, never do.
        return row instanceof IntentTargetAdapter.TargetEntry && ((IntentTargetAdapter.TargetEntry) row).info != null
                && app.equals(((IntentTargetAdapter.TargetEntry) row).info.activityInfo.packageName);
    }

    static void assertSamePicture(Bitmap saved, int[] px)
    {
        // The size must match exactly. Then the first pixel, the end of the first row, one near
        // the middle and the last are checked, each colour channel within 12; alpha is never
        // compared, since shift stops at 16.
        assertEquals(W, saved.getWidth());
        assertEquals(H, saved.getHeight());
        // JPEG keeps the colours close.
        for (int i : new int[] {0, W - 1, W * H / 2 + 7, W * H - 1})
            for (int shift = 0; shift < 24; shift += 8)
                assertEquals(px[i] >> shift & 255, saved.getPixel(i % W, i / W) >> shift & 255, 12);
    }

    @Test
    public void saveToTheAlbumWritesTheDocumentAsAJpegAfterTheUpgradeNote() throws Exception
    {
        ListView rows = openExportList();
        click(rows, 0);
        idle();
        // The free version's note comes first; closing it saves.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // The saved file is looked up in the session's cache path, which must hold only this file.
        File[] saved = new File(AppSession.getInstance().getCachePath()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith("-picsay.jpg"));
        try (InputStream in = new FileInputStream(saved[0])) {
            byte[] jpeg = in.readAllBytes();
            assertSamePicture(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), px);
        }
        // After saving, the editor is back on top of the root stack.
        assertTrue(((ScreenStack) activity.overlay.getRootController()).getTopScreen() instanceof PhotoEditController);
    }

    /** Installs an app whose activity takes SEND of the given type, as the host's share targets. */
    public static void shareTarget(String packageName, String activity, String type)
    {
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.name = activity;
        share.activityInfo.packageName = packageName;
        share.activityInfo.applicationInfo = new ApplicationInfo();
        // The package is set on both the activity and its application info; the test compares it
        // with activityInfo.packageName and with the sent intent's component.
        share.activityInfo.applicationInfo.packageName = packageName;
        share.nonLocalizedLabel = "Share";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), share);
    }

    @Test
    public void aSendRowHandsTheChosenAppAProviderUriOfThePicture() throws Exception
    {
        shareTarget("org.example.share", "ShareActivity", "image/*");
        // Registers the picture provider under its authority so the shared content Uri can be
        // opened below.
        Robolectric.setupContentProvider(PictureProvider.class, "com.ixrerel.picsayfree");

        ListView rows = openExportList();
        int row = 0;
        while (!isTarget(rows.getAdapter().getItem(row), "org.example.share"))
            row++;
        click(rows, row);
        idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Intents before the SEND are skipped; the null check lets assertNotNull report a missing
        // SEND instead of failing inside the loop.
        while (sent != null && !Intent.ACTION_SEND.equals(sent.getAction())) // the start's permission request
            sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals("org.example.share", sent.getComponent().getPackageName());
        Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        // Reading through the content resolver goes through the provider, and the bytes must
        // decode to the opened picture.
        try (InputStream in = activity.getContentResolver().openInputStream(picture)) {
            byte[] jpeg = in.readAllBytes();
            assertSamePicture(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), px);
        }
    }

    /** Starts the app to edit a picture file, as another app would. */
    void startToEdit() throws Exception
    {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "edit.png");
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The app is started with an EDIT intent carrying the PNG's file Uri and its type.
        activity = OpenPictureTest.started(new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(file), "image/png"));
        idle();
        // The PNG raises the same dialog that editAndLeave dismisses for a picture with alpha;
        // closing it leaves the editor on top.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        editor = (PhotoEditController) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
    }

    @Test
    public void startedToEditAPictureItOpensInTheEditorAndLeavingUnchangedCancels() throws Exception
    {
        startToEdit();
        assertEquals(W, (int) editor.getPicture().sourceImageProxy().width);

        // Back on an unchanged picture finishes the activity with RESULT_CANCELED and no prompt.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void startedToEditAPictureLeavingItChangedSavesAndReturnsTheSavedPicture() throws Exception
    {
        Robolectric.setupContentProvider(TextTest.Gallery.class, "media");
        startToEdit();
        editor.getContent().applyAndRestart(new com.ixrerel.PicSay.Action.AddObjectAction().setObject(new com.ixrerel.PicSay.ShapeElement()));
        activity.onBackPressed();
        idle();
        // "Apply the changes?" Yes saves the picture.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving runs in the background, so the looper is idled up to ten times until the activity
        // finishes.
        for (int i = 0; i < 10 && !activity.isFinishing(); i++)
            idle();

        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("content://media/external/images/media", shadowOf(activity).getResultIntent().getData().toString().replaceAll("/\\d+$", ""));
    }
}
