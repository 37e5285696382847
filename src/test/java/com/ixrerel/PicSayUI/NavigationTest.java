/*
 * Robolectric tests that leave screens the way a user would and check where the app ends up. The
 * helpers reach the screen stack through activity.overlay, open a picture into a
 * PhotoEditController through OpenPictureTest, add a balloon through the sticker button, and drive
 * taps, touches and frames. Tests keep the activity and editor in fields for those helpers.
 * Assertions look at the top or innermost screen, the shown pixels, and the balloon's stored
 * place, shape type, text and font.
 */
package com.ixrerel.PicSayUI;

import static com.ixrerel.picsayfree.OpenPictureTest.idle;
import static com.ixrerel.picsayfree.OpenPictureTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSayUI.Filters.FilterOptionsPopover;
import com.ixrerel.PicSayUI.Filters.FilterPanel;
import com.ixrerel.PicSayUI.Filters.InvertFilter;
import com.ixrerel.PicSayUI.Legacy.IconToolbar;
import com.ixrerel.PicSayUI.editor.BalloonPicker;
import com.ixrerel.PicSayUI.editor.FontPicker;
import com.ixrerel.PicSayUI.editor.TextEditPopover;
import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.main;
import com.ixrerel.widget.ScreenStack;

import IxraRio.CGRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Leaving a screen the way a user does: Back, the toolbar's back arrow, the editors' buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest
{
    main activity;
    PhotoEditController editor;

    Object top()
    {
        // The root controller is cast to a ScreenStack; its top screen can itself be a stack,
        // which innermost descends into.
        return ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
    }

    /** The innermost top screen. */
    Object innermost()
    {
        Object top = top();
        // The loop descends only while the top is a stack with something on it, so an empty nested
        // stack is itself returned.
        while (top instanceof ScreenStack && ((ScreenStack) top).getTopScreen() != null)
            top = ((ScreenStack) top).getTopScreen();
        return top;
    }

    /** Starts the app, opens a picture and the sticker button's balloon editor, and types "Hi". */
    TextEditPopover newBalloon() throws Exception
    {
        activity = OpenPictureTest.started();
        editor = open();
        // Row 0 of the sticker categories opens the balloon's TextEditPopover.
        TextEditPopover text = (TextEditPopover) ObjectMenuTest.stickerRow(activity, editor, 0);
        ((EditText) text.getDocuments().findViewById(R.id.text)).setText("Hi");
        return text;
    }

    PhotoEditController open() throws Exception
    {
        return OpenPictureTest.openRamp(activity, new int[OpenPictureTest.W * OpenPictureTest.H]);
    }

    /** A tap on the view of the given id in the sticker editors' navigation bar, or else in the window. */
    void tap(int id) throws Exception
    {
        // The view is looked for first in the top stack's scrim, where the sticker editors' bar
        // lives, and otherwise in the whole window; the top screen must be a ScreenStack for the
        // cast to hold.
        View bar = ((ScreenStack) top()).getScrim();
        (bar.findViewById(id) != null ? bar : activity.getWindow().getDecorView()).findViewById(id).performClick();
        idle();
    }

    /** The host draws the frames that end the running transition. */
    void frames() throws Exception
    {
        // Two frames are drawn, one now and one ten seconds on; the second lies past the end of
        // any shorter transition, so the screen is left in its final state.
        OpenPictureTest.drawFrame(activity, SystemClock.uptimeMillis());
        OpenPictureTest.drawFrame(activity, SystemClock.uptimeMillis() + 10000);
        idle();
    }

    /** Where the editor's balloon stands: its centre and tail. */
    String place()
    {
        ShapeElement balloon = (ShapeElement) editor.getPicture().getLayer(order(editor).get(0));
        // Centre and tail go into one string, so a single assertEquals compares all four values
        // and shows them all on failure.
        return balloon.centerX + "," + balloon.centerY + " tail " + balloon.tailX + "," + balloon.tailY;
    }

    /** A finger put down on the view at (x, y) and lifted. */
    static void touch(Object view, float x, float y)
    {
        // Both events share the down time t, and the lift comes 50 ms later at the same point with
        // no move between.
        long t = SystemClock.uptimeMillis();
        ((View) view).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) view).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void backFromTheEditorReturnsToTheStartScreenAndASecondPictureOpens() throws Exception
    {
        activity = OpenPictureTest.started();
        open();
        // Back from the editor must not finish the activity; it must leave the StartPanel on top.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(String.valueOf(top()), top() instanceof StartPanel);

        int[] green = new int[OpenPictureTest.W * OpenPictureTest.H];
        // The second picture is filled with one colour, so reading that colour at (0, 0) shows it
        // is the picture now displayed.
        java.util.Arrays.fill(green, 0xff00ff00);
        PhotoEditController second = (PhotoEditController) OpenPictureTest.open(activity, green);
        assertEquals(0xff00ff00, OpenPictureTest.shown(second).getPixel(0, 0));
    }

    @Test
    public void backInAnEffectPanelCancelsIt() throws Exception
    {
        activity = OpenPictureTest.started();
        editor = open();
        // The pixel at (7, 7) is read before the invert effect is picked; finding it unchanged
        // after Back shows the effect was cancelled, not applied.
        int before = OpenPictureTest.shown(editor).getPixel(7, 7);
        editor.effect(null);
        EffectsTest.pickEffect(activity, InvertFilter.class);
        assertTrue(top() instanceof FilterPanel);
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertFalse(top() instanceof FilterPanel);
        assertEquals(before, OpenPictureTest.shown(editor).getPixel(7, 7));
    }

    @Test
    public void aboutsToolbarArrowReturnsToTheStartScreen() throws Exception
    {
        activity = OpenPictureTest.started();
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null); // the Menu key
        idle();
        View row = ((FilterOptionsPopover) innermost()).getListView().getChildAt(2); // About
        // A row's left and top are relative to the list, so the touch goes to the row's parent at
        // the row's centre.
        touch(row.getParent(), row.getLeft() + row.getWidth() / 2, row.getTop() + row.getHeight() / 2);
        idle();
        AboutPanel about = (AboutPanel) top();

        IconToolbar bar = null;
        // The About screen's children are scanned for an IconToolbar, and the loop ends at the
        // first one found.
        for (int i = 0; bar == null; i++)
            if (((android.view.ViewGroup) about.getDocuments()).getChildAt(i) instanceof IconToolbar)
                bar = (IconToolbar) ((android.view.ViewGroup) about.getDocuments()).getChildAt(i);
        // The item rect is in unscaled units, so its centre is multiplied by Scale.scale to give
        // the touch point in view pixels.
        CGRect arrow = bar.getItemRect(0);
        float scale = app.view.Scale.scale;
        touch(bar, (arrow.x + arrow.width / 2) * scale, (arrow.y + arrow.height / 2) * scale);
        idle();
        assertTrue(String.valueOf(top()), top() instanceof StartPanel);
    }

    @Test
    public void aBalloonAddedAndThenEditedWithItsCheckShowsTheNewWordsWhereTheEditorPutIt() throws Exception
    {
        TextEditPopover text = newBalloon();
        tap(R.id.ok);
        // The place is read after settle and again after frames, so the end of the transition must
        // leave the balloon where the editor first put it.
        OpenPictureTest.settle(activity);
        String placed = place();
        frames();
        assertEquals(placed, place());
        ShapeElement balloon = (ShapeElement) editor.getPicture().getLayer(order(editor).get(0));

        // A long press at the balloon's centre followed by the Edit entry reopens its text editor.
        ObjectMenuTest.objectMenu(editor, balloon.centerX, balloon.centerY, R.string.edit);
        idle();
        text = (TextEditPopover) innermost();
        ((EditText) text.getDocuments().findViewById(R.id.text)).setText("Bye");
        tap(R.id.ok);
        OpenPictureTest.settle(activity);
        // There is still one object, so the edit replaced the balloon instead of adding a second
        // one.
        assertEquals(1, order(editor).getSize());
        assertEquals("Bye", ((ShapeElement) editor.getPicture().getLayer(order(editor).get(0))).getTag());
        frames();
        assertEquals(placed, place());
    }

    @Test
    public void aNewBalloonKeepsTheFrameAndFontPickedForIt() throws Exception
    {
        TextEditPopover text = newBalloon();

        tap(R.id.frames_btn);
        AdapterView<?> frames = (AdapterView<?>) ((BalloonPicker) innermost()).getDocuments().findViewById(android.R.id.list);
        // Position 2 of the frame list is picked, and the final assertion expects the balloon to
        // carry shape type 2.
        frames.performItemClick(null, 2, 2);
        idle();
        // After a pick, the picker closes and the text editor is innermost again.
        assertEquals(text, innermost());

        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null); // the Menu key: the editor's options
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // font
        idle();
        ListView fonts = (ListView) ((FontPicker) innermost()).getDocuments().findViewById(R.id.list3);
        // The adapter id of font row 1 is the value the balloon must end up storing as its font
        // id.
        long font = fonts.getAdapter().getItemId(1);
        fonts.performItemClick(null, 1, font);
        idle();
        assertEquals(text, innermost());

        tap(R.id.ok);
        OpenPictureTest.settle(activity);
        assertEquals(1, order(editor).getSize());
        ShapeElement balloon = (ShapeElement) editor.getPicture().getLayer(order(editor).get(0));
        assertEquals(2, balloon.getShapeType());
        assertEquals(font, balloon.getFontId());
    }
}
