/*
 * Robolectric tests of inserting text into a balloon through its TextEditPopover: a saved phrase,
 * today's date, the place a picture was taken, and a chosen font. editBalloon opens a picture,
 * adds a balloon saying Hi and reopens it for editing. insert then presses the editor's insert
 * button, picks one of the insert choices, and picks a row of the list that choice opens. Gallery
 * answers as the media provider, serving one PNG file and a fixed latitude and longitude, for the
 * place test.
 */
package com.ixrerel.PicSayUI;

import static com.ixrerel.picsayfree.OpenPictureTest.idle;
import static com.ixrerel.picsayfree.OpenPictureTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSayUI.dialogs.PopupListController;
import com.ixrerel.PicSayUI.editor.FontPicker;
import com.ixrerel.PicSayUI.editor.StickerGroup;
import com.ixrerel.PicSayUI.editor.TextEditPopover;
import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.PhraseContract;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.TextProvider;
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
public class TextTest
{
    main activity;
    PhotoEditController editor;

    Object top()
    {
        // The walk goes down nested stacks to the innermost screen and stops at an empty stack.
        Object top = ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        while (top instanceof ScreenStack && ((ScreenStack) top).getTopScreen() != null)
            top = ((ScreenStack) top).getTopScreen();
        return top;
    }

    /** The gallery, as the media provider: one picture, taken at a place; a scanned file gets a media Uri. */
    public static class Gallery extends ContentProvider
    {
        /**
         * This must be set before the provider is opened, because openFile reads it.
         */
        public static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order)
        {
            // When no columns are asked for, the single row has just _data, and its value is left
            // null.
            if (columns == null)
                columns = new String[] {"_data"};
            MatrixCursor row = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = columns[i].equals("latitude") ? (Object) 48.8584 : columns[i].equals("longitude") ? (Object) 2.2945 : null;
            row.addRow(values);
            return row;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public android.os.Bundle call(String method, String path, android.os.Bundle extras)
        {
            android.os.Bundle scanned = new android.os.Bundle();
            // The scanned file's media Uri ends in the path's hash masked to 0–65535, so the same
            // path always gets the same Uri.
            scanned.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (path.hashCode() & 0xffff)));
            return scanned;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
        {
            // Every Uri opens the same file, read-only.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens a picture with a balloon saying "Hi" and opens the balloon's text editor. */
    TextEditPopover editBalloon() throws Exception
    {
        return editBalloon(null);
    }

    TextEditPopover editBalloon(Uri picked) throws Exception
    {
        // TextProvider is registered under its authority before the activity starts, so the phrase
        // list can be read and written through the resolver.
        Robolectric.setupContentProvider(TextProvider.class, "com.ixrerel.textprovider");
        activity = OpenPictureTest.started();
        editor = (PhotoEditController) (picked == null
                ? OpenPictureTest.open(activity, new int[OpenPictureTest.W * OpenPictureTest.H])
                : OpenPictureTest.open(activity, picked));
        // The latest dialog after the picture opens is closed with its negative button before the
        // balloon is added.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StickerGroup picker = new StickerGroup(activity);
        editor.showStickerPicker(picker, true);
        ShapeElement hi = new ShapeElement();
        hi.setTag("Hi");
        // idle lets the placement finish before Edit is sent for the first object in the editor's
        // order.
        picker.notifyChanged(null, hi);
        idle();
        editor.onObjectMenuItem(R.string.edit, order(editor).get(0));
        idle();
        // The editor that Edit opens is the innermost screen.
        return (TextEditPopover) top();
    }

    /** Presses the editor's insert button and picks the given row of the insert choices, then of the list it opens. */
    void insert(TextEditPopover text, int choice, String row) throws Exception
    {
        text.getDocuments().findViewById(R.id.text_btn).performClick();
        // The choice index is passed as both position and id in the dialog's list of insert
        // choices.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, choice, choice);
        idle();
        PopupListController list = (PopupListController) top();
        ListView rows = (ListView) list.getDocuments().findViewById(android.R.id.list);
        // The adapter is set only once its data is ready, so up to ten idle rounds wait for it.
        for (int i = 0; i < 10 && rows.getAdapter() == null; i++) // the place is looked up in the background
            idle();
        ListAdapter items = rows.getAdapter();
        int n = 0;
        // Cursor rows are matched on column 1 and other rows on their string form; the scan has no
        // bound, so the row must be in the list.
        while (!row.equals(items.getItem(n) instanceof android.database.Cursor
                ? ((android.database.Cursor) items.getItem(n)).getString(1) : String.valueOf(items.getItem(n))))
            n++;
        list.onItemClick(rows, null, n, n);
        idle();
    }

    @Test
    public void aPhraseAddedThroughTheProviderIsOfferedAndLandsInTheBalloon() throws Exception
    {
        TextEditPopover text = editBalloon();
        ContentValues phrase = new ContentValues();
        phrase.put("phrase", "Cheese!");
        // The phrase is written through the resolver at the contract Uri, so it is in TextProvider
        // before the phrase list is built.
        activity.getContentResolver().insert(PhraseContract.Phrases.CONTENT_URI, phrase);

        insert(text, 0, "Cheese!");
        // commitText writes the edited text back to the picture; the assertion expects the phrase
        // after the old text, separated by a space.
        text.commitText(null);
        idle();
        // The edit replaces the balloon with its edited copy.
        assertEquals("Hi Cheese!", ((ShapeElement) editor.getPicture().getLayer(order(editor).get(0))).getTag());
    }

    @Test
    public void aDateFormatInsertsTodayInThatFormat() throws Exception
    {
        TextEditPopover text = editBalloon();
        // Today's date is formatted with the same yyyy-MM-dd pattern the test expects to find
        // among the rows of choice 2.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        insert(text, 2, today);
        assertEquals("Hi " + today, ((EditText) text.getDocuments().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void choosingAFontSetsTheBalloonsFont() throws Exception
    {
        TextEditPopover text = editBalloon();
        text.isCancellable(); // the back or menu key: the editor's options
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getListView().performItemClick(null, 0, 0); // font
        idle();
        ListView fonts = (ListView) ((FontPicker) top()).getDocuments().findViewById(R.id.list3);
        // Row 1's adapter id is the font the balloon should get, and it must differ from the
        // current font for the test to show a change.
        long font = fonts.getAdapter().getItemId(1);
        int before = ((ShapeElement) editor.getPicture().getLayer(order(editor).get(0))).getFontId();
        assertTrue(font != before);
        fonts.performItemClick(null, 1, font);
        idle();
        text.commitText(null);
        idle();
        // The picked font id must reach the balloon in the picture once the text is committed.
        assertEquals(font, ((ShapeElement) editor.getPicture().getLayer(order(editor).get(0))).getFontId());
    }

    @Test
    public void aPictureTakenAtAPlaceOffersWhereItWasTaken() throws Exception
    {
        Gallery.picture = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "taken.png");
        // A blank W by H PNG is written to the cache directory for Gallery to serve.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(Gallery.picture)) {
            android.graphics.Bitmap.createBitmap(OpenPictureTest.W, OpenPictureTest.H, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");

        TextEditPopover text = editBalloon(Uri.parse("content://media/external/images/media/7"));
        // The host's geocoder knows no names, so the place is offered as its coordinates.
        String place = "48\u00b051\u203230\u2033N 2\u00b017\u203240\u2033E";
        insert(text, 1, place);
        assertEquals("Hi " + place, ((EditText) text.getDocuments().findViewById(R.id.text)).getText().toString());
    }
}
