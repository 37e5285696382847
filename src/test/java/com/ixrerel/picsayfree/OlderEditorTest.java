/*
 * Drives the older editor activity end to end under Robolectric with native graphics. Each test
 * opens Editor on a generated two-colour picture served through a test media provider, then works
 * it through menu ids, clicks and dialogs. After every step, frames runs the looper and draws the
 * window so queued and threaded work completes. Results are read from editor.objects, from the
 * rendered picture via ImageSession.renderScaled, from started intents, or from content providers.
 * The phrase, location and phrase-editor tests also drive the helper activities directly.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrerel.PicSayUI.TextTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.EmptyMenuItem;
import unnamed.ImageSession;
import unnamed.TextLayer;
import unnamed.TextShape;

/** The older editor: balloons and titles, an effect, flip, share, and the texts it inserts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderEditorTest
{
    /**
     * The two halves are opaque and clearly distinct, so flips and effects can be told apart by
     * single pixels.
     */
    static final int LEFT = 0xff336699, RIGHT = 0xffcc2200;

    /** A 40x30 picture, left half LEFT and right half RIGHT, as the media gallery serves it. */
    static Uri picture(Context context, int color) throws Exception
    {
        // color fills the whole 40x30 bitmap, then columns 20..39 are overwritten with RIGHT, so
        // only the left half keeps color.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        for (int y = 0; y < 30; y++)
            for (int x = 20; x < 40; x++)
                b.setPixel(x, y, RIGHT);
        File file = new File(context.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file reaches the test gallery provider through a static field, and the provider is
        // registered under the authority "media" that the returned uri uses.
        TextTest.Gallery.picture = file;
        Robolectric.setupContentProvider(TextTest.Gallery.class, "media");
        return Uri.parse("content://media/external/images/media/1");
    }

    /** Draws the editor's frames for a while, as the screen would. */
    static void frames(Activity editor) throws Exception
    {
        View root = editor.getWindow().getDecorView();
        // Before layout the decor view can measure 0, and createBitmap rejects a zero size, so
        // each side is at least 1.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // 60 passes of 20 ms looper time add up to 1.2 s, plus a short real sleep for other
        // threads; each pass ends with a draw so rendering code runs as it would on screen.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
            root.draw(new Canvas(screen));
        }
    }

    static Editor opened() throws Exception
    {
        // The editor is opened the way another app would open it: ACTION_EDIT with the picture's
        // content uri.
        Editor editor = Robolectric.buildActivity(Editor.class,
            new Intent(Intent.ACTION_EDIT, picture(RuntimeEnvironment.getApplication(), LEFT))).setup().get();
        frames(editor);
        return editor;
    }

    static void menu(Editor editor, int group, int id) throws Exception
    {
        // EmptyMenuItem carries only a group and an item id, and that pair is all
        // onOptionsItemSelected gets to choose the action.
        editor.onOptionsItemSelected(new EmptyMenuItem(group, id));
        frames(editor);
    }

    static void click(Editor editor, int id) throws Exception
    {
        editor.findViewById(id).performClick();
        frames(editor);
    }

    static int px(int x, int y)
    {
        // Renders at 40x30, the picture's own size, so x and y address source pixels directly.
        return ImageSession.renderScaled(40, 30, Bitmap.Config.ARGB_8888).getPixel(x, y);
    }

    @Test
    public void aBalloonAndATitleLandOnThePictureWithTheirText() throws Exception
    {
        Editor editor = opened();
        // Group 100, item 101 opens the balloon editor and item 102 the title editor, as the
        // object types checked below show.
        menu(editor, 100, 101);
        ((EditText) editor.findViewById(R.id.text)).setText("Hi");
        click(editor, R.id.ok);
        menu(editor, 100, 102);
        ((EditText) editor.findViewById(R.id.text)).setText("Title");
        click(editor, R.id.ok);

        // Each OK adds one object, in order: first the balloon as a TextShape, then the title as a
        // TextLayer.
        assertEquals(2, editor.objects.size());
        assertEquals("Hi", ((TextShape) editor.objects.get(0)).text);
        assertEquals("Title", ((TextLayer) editor.objects.get(1)).text);
    }

    /** Opens the last effect of the list, invert. */
    static void invert(Editor editor) throws Exception
    {
        menu(editor, 100, 104);
        ListView list = (ListView) editor.findViewById(android.R.id.list);
        // The last row is count - 1, and its adapter id is passed as the click's id.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, list.getAdapter().getItemId(last));
        frames(editor);
    }

    @Test
    public void anEffectChangesThePixelsAndItsUndoLeavesThemAsTheyWere() throws Exception
    {
        Editor editor = opened();
        invert(editor);
        menu(editor, 500, 504); // undo
        click(editor, R.id.done);
        // After undo and done, the left half shows its original LEFT again.
        assertEquals(LEFT, px(2, 2));

        invert(editor);
        click(editor, R.id.done);
        // Invert maps each RGB channel c to 255 - c and keeps alpha: LEFT 0x336699 becomes
        // 0xcc9966 and RIGHT 0xcc2200 becomes 0x33ddff.
        assertEquals(0xffcc9966, px(2, 2));
        assertEquals(0xff33ddff, px(38, 2));
    }

    @Test
    public void flipTurnsThePictureOver() throws Exception
    {
        Editor editor = opened();
        menu(editor, 100, 107);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // flip
        frames(editor);
        editor.onContextItemSelected(new EmptyMenuItem(900, 903)); // horizontally
        frames(editor);
        // A horizontal flip swaps the halves, so x = 2 now shows RIGHT and x = 38 shows LEFT.
        assertEquals(RIGHT, px(2, 2));
        assertEquals(LEFT, px(38, 2));
    }

    @Test
    public void sharingHandsTheTargetAJpegThroughThePictureProvider() throws Exception
    {
        // Registers a share target that accepts image/jpeg; the test expects it as the last row of
        // the target list.
        com.ixrerel.PicSayUI.ExportTest.shareTarget("org.example.mail", "org.example.mail.Compose", "image/jpeg");
        Editor editor = opened();
        menu(editor, 100, 105);
        ListView targets = (ListView) editor.findViewById(R.id.container);
        int at = targets.getAdapter().getCount() - 1;
        targets.performItemClick(null, at, at);

        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PictureProvider.EXTERNAL_URI.getAuthority(), stream.getAuthority());
        try (InputStream in = editor.getContentResolver().openInputStream(stream)) {
            byte[] head = new byte[2];
            assertEquals(2, in.read(head));
            // JPEG data always starts with the bytes 0xFF 0xD8.
            assertEquals(0xffd8, (head[0] & 0xff) << 8 | head[1] & 0xff); // a JPEG
        }
        // The stream is opened a second time because the header check has already consumed two
        // bytes.
        try (InputStream in = editor.getContentResolver().openInputStream(stream)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            assertEquals(40, shared.getWidth());
            // LEFT's blue is 0x99, so the shared pixel's blue channel must be non-zero even after
            // lossy JPEG encoding.
            assertNotEquals(0, shared.getPixel(2, 2) & 0xff);
        }
    }

    /** Runs the activity the editor started for text and hands back what it chose at row. */
    static String chosen(Editor editor, int row) throws Exception
    {
        // The class to run is read from the started intent's component, so the test works with
        // whichever list activity the editor chose; the cast is unchecked because Class.forName
        // returns Class<?>.
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        @SuppressWarnings("unchecked")
        Class<? extends android.app.ListActivity> type =
            (Class<? extends android.app.ListActivity>) Class.forName(asked.getComponent().getClassName());
        android.app.ListActivity list = Robolectric.buildActivity(type, asked).setup().get();
        ShadowLooper.idleMainLooper();
        list.getListView().performItemClick(null, row, list.getListAdapter().getItemId(row));
        assertTrue(list.isFinishing());
        // The editor sees the list's choice only through this direct onActivityResult call, with
        // request code 1.
        editor.onActivityResult(1, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return shadowOf(list).getResultIntent().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aPhraseAndADateAreInsertedIntoTheBalloonText() throws Exception
    {
        // The text provider must be registered before the editor asks it for phrases.
        Robolectric.setupContentProvider(TextProvider.class, "com.ixrerel.textprovider");
        Editor editor = opened();
        menu(editor, 100, 101);
        EditText text = (EditText) editor.findViewById(R.id.text);

        click(editor, R.id.text_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // phrase
        String phrase = chosen(editor, 0);
        click(editor, R.id.text_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // date and time
        String date = chosen(editor, 0);

        assertTrue(phrase, java.util.Arrays.asList(editor.getResources().getStringArray(R.array.default_phrases)).contains(phrase));
        assertTrue(date, date.length() > 0);
        // After both inserts the field must hold exactly the phrase, a space, then the date.
        assertEquals(phrase + " " + date, text.getText().toString());
    }

    @Test
    public void aPropFromACategoryLandsAndDeletingTheObjectsClearsThem() throws Exception
    {
        Editor editor = opened();
        menu(editor, 100, 103);
        ListView categories = (ListView) editor.findViewById(android.R.id.list);
        // The category list must show six rows; the first category must hold two props, and the
        // first prop lands as a CurveLayer named by its relative path.
        assertEquals(6, categories.getAdapter().getCount());
        categories.performItemClick(null, 0, 0);
        frames(editor); // the category's pictures load on their own thread
        frames(editor);
        android.widget.GridView props = (android.widget.GridView) editor.findViewById(R.id.list2);
        assertEquals(2, props.getAdapter().getCount());
        // The child view at position 0 is passed as the clicked view, since the grid's click
        // handling may read it.
        props.performItemClick(props.getChildAt(0), 0, 0);
        frames(editor);
        assertEquals(1, editor.objects.size());
        assertEquals("eyes" + File.separator + "eye_round.png", ((unnamed.CurveLayer) editor.objects.get(0)).name);

        menu(editor, 100, 106);
        // Confirming the delete dialog with its positive button must remove every object.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        frames(editor);
        assertEquals(0, editor.objects.size());
    }

    @Test
    public void aLocationFixWithoutAnAddressIsToldAndTheListCloses() throws Exception
    {
        android.location.LocationManager locations = (android.location.LocationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so that TextLocation has a provider to wait on.
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        TextLocation place = Robolectric.buildActivity(TextLocation.class, new Intent()).setup().get();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // Idles until locationFinder is cleared, at most 20 more passes. The fix must end with the
        // no-address message, and dismissing that message must close the activity.
        OpenPictureTest.idle();
        for (int i = 0; i < 20 && place.locationFinder != null; i++)
            OpenPictureTest.idle();
        android.app.AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(place.getString(R.string.location_noaddressinfo), shadowOf(told).getMessage().toString());
        told.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(place.isFinishing());
    }

    @Test
    public void theFontListSetsTheBalloonsFontAndTheSizeListItsSize() throws Exception
    {
        Editor editor = opened();
        menu(editor, 100, 101);
        unnamed.BalloonEditorDialog panel = (unnamed.BalloonEditorDialog) editor.editMode;
        TextShape balloon = panel.editor;
        int fonts = unnamed.PicElement.fontManager.getFontCount();

        panel.onAction(1); // font
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Font row 1 must give id max(0, fonts - 5) + 1; with 8 fonts that is 4, and with 5 or
        // fewer it is 1.
        assertEquals(Math.max(0, fonts - 5) + 1, balloon.getFontId());
        panel.onAction(2); // size
        // The size list is read from the same textSizes table; choosing a size must leave the font
        // id unchanged, as checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(unnamed.BalloonEditorDialog.textSizes[3], balloon.fontSize(), 0.01f);
        assertEquals(Math.max(0, fonts - 5) + 1, balloon.getFontId());
    }

    @Test
    public void aPhraseWrittenInThePhraseEditorIsStored() throws Exception
    {
        Robolectric.setupContentProvider(TextProvider.class, "com.ixrerel.textprovider");
        PhraseEditor writer = Robolectric.buildActivity(PhraseEditor.class,
            new Intent(Intent.ACTION_INSERT, unnamed.PhraseUris.CONTENT_URI)).setup().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text1)).setText("See you there");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(writer.isFinishing());
        try (android.database.Cursor stored = writer.getContentResolver().query(unnamed.PhraseUris.CONTENT_URI,
                new String[] {"phrase"}, "phrase = ?", new String[] {"See you there"}, null)) {
            assertEquals(1, stored.getCount());
        }
    }

    @Test
    public void theMarkerPaintsItsChosenColorAtHalfStrength() throws Exception
    {
        // The marker colour preference is set to opaque blue before the editor opens, so the
        // marker starts with it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putInt("filter_mark_color", 0xff0000ff).commit();
        Editor editor = opened();
        menu(editor, 100, 104);
        ListView list = (ListView) editor.findViewById(android.R.id.list);
        list.performItemClick(null, 2, list.getAdapter().getItemId(2)); // marker
        frames(editor);
        long t = android.os.SystemClock.uptimeMillis();
        // Actions 0, 2 and 1 are down, move and up: one horizontal stroke at y 200 in view
        // coordinates, from x 20 to x 300.
        editor.canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 20, 200, 0));
        for (int x = 20; x < 300; x += 10)
            editor.canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + x, 2, x, 200, 0));
        editor.canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, 1, 300, 200, 0));
        frames(editor);
        click(editor, R.id.done);
        // Halfway to blue per channel: LEFT 33,66,99 gives 1a,33,cc, and RIGHT cc,22,00 gives
        // 66,11,80 (rounded).
        assertNear(0xff1a33cc, px(5, 9)); // LEFT half way to blue
        assertNear(0xff661180, px(30, 9)); // RIGHT half way to blue
        // Row 27 is away from the stroke and must keep its original colour.
        assertEquals(LEFT, px(5, 27));
    }

    /** Blending rounds one step apart on Arm and x86: each channel may differ by one. */
    static void assertNear(int expected, int actual)
    {
        // All four bytes are compared, alpha included, and each may differ by at most one.
        for (int shift = 0; shift < 32; shift += 8)
            assertTrue(String.format("expected %08x but was %08x", expected, actual),
                Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) <= 1);
    }

    @Test
    public void theMarkersColorButtonPicksItsColorFromThePicker() throws Exception
    {
        Editor editor = opened();
        menu(editor, 100, 104);
        ListView list = (ListView) editor.findViewById(android.R.id.list);
        list.performItemClick(null, 2, list.getAdapter().getItemId(2)); // marker
        frames(editor);
        unnamed.ColorMarkFilter marker = (unnamed.ColorMarkFilter) editor.canvas.tool;
        // With no stored preference, the marker starts opaque red.
        assertEquals(0xffff0000, marker.getMarkerColor());
        click(editor, R.id.color);
        pick(editor, HUE);
        assertNotEquals(0xffff0000, marker.getMarkerColor());
        // The colour button must show the same colour the marker now uses.
        assertEquals(marker.getMarkerColor(), ((com.ixrerel.ui.ColorButton) editor.findViewById(R.id.color)).color);
    }

    /**
     * View ids of the picker's hue and brightness sliders.
     */
    static final int HUE = 103, BRIGHTNESS = 105;

    /** Moves one slider of the open picker to 55 % and sets the colour. */
    static void pick(Editor editor, int slider) throws Exception
    {
        unnamed.DismissLayout picker = editor.inputHandler;
        View hue = picker.findViewById(slider);
        long t = android.os.SystemClock.uptimeMillis();
        // Drags from the slider's middle to 55% of its width at half height (down, move, up), then
        // view 100 sets the colour.
        float y = hue.getHeight() / 2f;
        hue.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, hue.getWidth() / 2f, y, 0));
        hue.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 2, hue.getWidth() * 0.55f, y, 0));
        hue.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, 1, hue.getWidth() * 0.55f, y, 0));
        picker.findViewById(100).performClick(); // set colour
        frames(editor);
        // Setting the colour must close the picker, which clears inputHandler.
        assertEquals(null, editor.inputHandler);
    }

    @Test
    public void aBalloonsAndATitlesColorsComeFromThePicker() throws Exception
    {
        Editor editor = opened();
        // Six style slots are read; only colour 0 is compared before and after the pick.
        int[] slots = new int[6], colors = new int[6];
        menu(editor, 100, 101);
        unnamed.BalloonEditorDialog balloonPanel = (unnamed.BalloonEditorDialog) editor.editMode;
        balloonPanel.editor.collectStyleColors(slots, colors);
        int before = colors[0];
        balloonPanel.onAction(3); // colour
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        frames(editor);
        pick(editor, BRIGHTNESS);
        balloonPanel.editor.collectStyleColors(slots, colors);
        assertNotEquals(before, colors[0]);
        // Cancelling closes the balloon panel so the title panel can be opened next.
        click(editor, R.id.cancel);

        menu(editor, 100, 102);
        unnamed.TextEdit titlePanel = (unnamed.TextEdit) editor.editMode;
        titlePanel.textLayer.fillStyleArrays(slots, colors);
        before = colors[0];
        titlePanel.onAction(2); // colour
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        frames(editor);
        pick(editor, BRIGHTNESS);
        titlePanel.textLayer.fillStyleArrays(slots, colors);
        assertNotEquals(before, colors[0]);
    }
}
