/*
 * Robolectric tests and shared helpers for objects placed on a picture: balloons, titles and props
 * added from the sticker picker, then moved, resized, turned, flipped and deleted by touch or
 * through their object menu. drag and objectMenu feed MotionEvents straight to the editor's
 * PanZoomListener and advance the main looper between them. handle ticks the current view so a
 * tool handle's position is known before a drag starts at it. stickerRow opens a category from the
 * sticker button. NavigationTest also calls the static helpers.
 */
package com.ixrerel.PicSayUI;

import static com.ixrerel.picsayfree.OpenPictureTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;

import IxraRio.CGPoint;

import com.ixrerel.PicSay.ArcTextSticker;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.Action.AddObjectAction;
import com.ixrerel.PicSayUI.editor.StickerCategoryPanel;
import com.ixrerel.PicSayUI.editor.StickerGrid;
import com.ixrerel.PicSayUI.editor.StickerGroup;
import com.ixrerel.PicSayUI.editor.TextEditPopover;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.main;
import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.PanZoomListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectMenuTest
{
    /** A one-finger drag on the editor's picture view, from (x, y) by (dx, dy) in five steps. */
    static void drag(PanZoomListener zoom, float x, float y, float dx, float dy)
    {
        // All seven events share one down time, as the events of a single gesture do.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            // Step 0 is the down, step 6 is the up, and steps 1 to 5 are moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The fraction climbs by 0.2 a step and stays at 1 for the up: with dx 60 the moves
            // land 12, 24, 36, 48 and 60 along, and the up also lands at 60.
            float step = Math.min(i, 5) / 5f;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * step, y + dy * step, 0);
            zoom.onTouch(zoom.getView(), event);
            // Each event is recycled once onTouch returns, since obtain draws events from a shared
            // pool.
            event.recycle();
            // 20 ms of looper time between events lets posted handlers and timers run as they
            // would between real touches.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** A long press on the picture at (x, y) opens the menu of the object there; then a tap on each given entry in turn. */
    static void objectMenu(PhotoEditController editor, float x, float y, int... entries)
    {
        PanZoomListener zoom = editor.bottomBar.getZoomController();
        float scale = editor.getPicture().getScale();
        // Picture coordinates are multiplied by the picture's scale and then mapped through the
        // zoom, so the press lands on the object at any pan or zoom.
        CGPoint at = zoom.toViewPoint(x * scale, y * scale);
        long down = SystemClock.uptimeMillis();
        zoom.onTouch(zoom.getView(), MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        // The finger is held for 700 ms of looper time before lifting, which gives the long press
        // time to fire and open the menu.
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        zoom.onTouch(zoom.getView(), MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
        ShadowLooper.idleMainLooper();
        for (int entry : entries) {
            // Each entry is looked up in the latest dialog, because a chosen entry can open a
            // further list.
            android.widget.ListView rows = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
            int row = 0;
            // Rows are scanned from 0 for the text of the entry's string; the scan has no bound,
            // so every entry must be in its list.
            while (!editor.getHostContext().getString(entry).equals(String.valueOf(rows.getAdapter().getItem(row))))
                row++;
            rows.performItemClick(null, row, row);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aBalloonFromTheStickerPickerIsSelectedMovedResizedAndDeleted() throws Exception
    {
        main activity = OpenPictureTest.started();
        PhotoEditController editor = (PhotoEditController) OpenPictureTest.open(
                activity, new int[OpenPictureTest.W * OpenPictureTest.H]);
        StickerGroup picker = new StickerGroup(activity);
        editor.showStickerPicker(picker, true);
        ShapeElement balloon = new ShapeElement();
        balloon.setTag("Hello");
        // notifyChanged hands the balloon to the editor as a pick from the shown picker; the
        // assertions after it show the balloon is placed as the only object and selected.
        picker.notifyChanged(null, balloon);

        assertEquals(1, order(editor).getSize());
        int id = order(editor).get(0);
        assertEquals(id, editor.getSelectedIndex());
        ShapeElement placed = (ShapeElement) editor.getPicture().getLayer(id);
        assertEquals("Hello", placed.getTag());

        PanZoomListener zoom = editor.bottomBar.getZoomController();
        // x and width are saved before the gestures, because placed is read anew from the picture
        // after each one.
        float scale = editor.getPicture().getScale(), x = placed.centerX, width = placed.width;
        // The drag starts at the balloon's centre, mapped to the view the same way objectMenu maps
        // its press.
        CGPoint body = zoom.toViewPoint(placed.centerX * scale, placed.centerY * scale);
        drag(zoom, body.x, body.y, 60, 0);
        placed = (ShapeElement) editor.getPicture().getLayer(id);
        assertTrue(placed.centerX > x);

        // The host draws a frame, which places the handles where the touch looks for them.
        CGPoint size = handle(editor, editor.scaleHandle);
        // Dragging the scale handle by (40, 40) must widen the balloon.
        drag(zoom, size.x, size.y, 40, 40);
        placed = (ShapeElement) editor.getPicture().getLayer(id);
        assertTrue(placed.width > width);

        // Delete is sent straight to the menu handler with the object's id, without the long
        // press.
        editor.onObjectMenuItem(R.string.delete, id);
        assertEquals(0, order(editor).getSize());
    }

    /** The sticker button's category list, and the screen its row opens. */
    static Object stickerRow(main activity, PhotoEditController editor, int row) throws Exception
    {
        // The sticker button opens a group screen on the root stack, and settle lets it finish
        // opening before its category panel is read.
        editor.sticker(null);
        OpenPictureTest.settle(activity);
        ScreenStack group = (ScreenStack) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        ((StickerCategoryPanel) group.getTopScreen()).onItemClick(null, null, row, row);
        OpenPictureTest.settle(activity);
        return group.getTopScreen();
    }

    @Test
    public void theStickerButtonsBalloonTitleAndPropRowsEachAddTheirObject() throws Exception
    {
        main activity = OpenPictureTest.started();
        PhotoEditController editor = (PhotoEditController) OpenPictureTest.open(
                activity, new int[OpenPictureTest.W * OpenPictureTest.H]);
        for (int row = 0; row < 2; row++) { // the balloon editor, then the title editor
            TextEditPopover text = (TextEditPopover) stickerRow(activity, editor, row);
            ((EditText) text.getDocuments().findViewById(R.id.text)).setText("Row " + row);
            // commitText adds the typed text as a new object: a balloon for row 0 and a title for
            // row 1.
            text.commitText(null);
            OpenPictureTest.settle(activity);
        }
        StickerGrid props = (StickerGrid) stickerRow(activity, editor, 2);
        AdapterView<?> cells = (AdapterView<?>) props.getDocuments().findViewById(android.R.id.list);
        // The first cell is clicked with its own view and adapter id, as a real tap would deliver
        // them.
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, cells.getAdapter().getItemId(0));
        OpenPictureTest.settle(activity);

        assertEquals(3, order(editor).getSize());
        assertEquals("Row 0", ((ShapeElement) editor.getPicture().getLayer(order(editor).get(0))).getTag());
        assertEquals("Row 1", ((ArcTextSticker) editor.getPicture().getLayer(order(editor).get(1))).getTag());
        StickerDrawable prop = (StickerDrawable) editor.getPicture().getLayer(order(editor).get(2));
        assertTrue(prop.hasContent());
        // The prop, added last, is the object left selected.
        assertEquals(order(editor).get(2), editor.getSelectedIndex());
    }

    @Test
    public void aBalloonFlippedFromItsObjectMenuKeepsItsPlaceAndSizeAndTurnsItsTail() throws Exception
    {
        main activity = OpenPictureTest.started();
        PhotoEditController editor = OpenPictureTest.openRamp(activity, new int[OpenPictureTest.W * OpenPictureTest.H]);
        StickerGroup picker = new StickerGroup(activity);
        editor.showStickerPicker(picker, true);
        picker.notifyChanged(null, new ShapeElement());
        OpenPictureTest.settle(activity);
        ShapeElement before = (ShapeElement) editor.getPicture().getLayer(order(editor).get(0));

        // The chain is Transform, then Rotate and flip, then Flip vertical, each entry picked from
        // the list the one before it opened.
        objectMenu(editor, before.centerX, before.centerY, R.string.transform, R.string.transform_rotateandflip, R.string.flip_vert);
        ShapeElement after = (ShapeElement) editor.getPicture().getLayer(order(editor).get(0));
        // One string compares centre, size and tail x at once; a vertical flip must keep all of
        // them.
        assertEquals(before.centerX + "," + before.centerY + " " + before.width + "x" + before.height + " " + before.tailX,
                after.centerX + "," + after.centerY + " " + after.width + "x" + after.height + " " + after.tailX);
        // Flipping about the centre mirrors the tail's y: with centre y 100 and tail y 160, the
        // tail moves to 40.
        assertEquals(2 * before.centerY - before.tailY, after.tailY, 0.01f);
    }

    /** Where the host's next frame draws the given handle. */
    static CGPoint handle(PhotoEditController editor, com.ixrerel.PicSayUI.tools.BaseTool tool)
    {
        // Ticking the current view at the present time lays out the handles as the next frame
        // would, before their place is read.
        editor.bottomBar.current().tick(SystemClock.uptimeMillis());
        // The origin of the handle's view is mapped out into the current view's coordinates, which
        // is where the drag must start.
        return tool.getDocuments().transformOut(new CGPoint(), editor.bottomBar.current());
    }

    @Test
    public void aPropsHandleTurnsItAndABalloonsTailHandleMovesTheTail() throws Exception
    {
        main activity = OpenPictureTest.started();
        PhotoEditController editor = (PhotoEditController) OpenPictureTest.open(
                activity, new int[OpenPictureTest.W * OpenPictureTest.H]);
        PanZoomListener zoom = editor.bottomBar.getZoomController();
        StickerGroup picker = new StickerGroup(activity);
        editor.showStickerPicker(picker, true);
        // The prop is 64 by 64, so its top edge starts level and a turn can be measured against
        // it.
        picker.notifyChanged(null, new StickerDrawable().setSize(64, 64, "2049"));
        OpenPictureTest.settle(activity);
        int prop = order(editor).get(0);
        // The corners are cloned, so the level values read here stay as they were whatever the
        // later read returns.
        float[] square = ((StickerDrawable) editor.getPicture().getLayer(prop)).getMappedCorners().clone();
        CGPoint turn = handle(editor, editor.rotateHandle);
        drag(zoom, turn.x, turn.y, 30, -30);
        float[] turned = ((StickerDrawable) editor.getPicture().getLayer(prop)).getMappedCorners();
        // The top edge is no longer level.
        assertEquals(square[1], square[3], 0.01f);
        // The corners come as x,y pairs, so entries 1 and 3 are the y values of the first two
        // corners; after a turn they must differ by more than a pixel.
        assertTrue(Math.abs(turned[1] - turned[3]) > 1);

        // A fresh StickerGroup is used for the second pick, and the balloon joins the picture as
        // object 1, after the prop.
        editor.showStickerPicker(picker = new StickerGroup(activity), true);
        picker.notifyChanged(null, new ShapeElement());
        OpenPictureTest.settle(activity);
        ShapeElement balloon = (ShapeElement) editor.getPicture().getLayer(order(editor).get(1));
        float tailX = balloon.tailX;
        CGPoint tail = handle(editor, editor.moveHandle);
        // Dragging the tail handle by (-40, 20) must move the tail to the left.
        drag(zoom, tail.x, tail.y, -40, 20);
        balloon = (ShapeElement) editor.getPicture().getLayer(order(editor).get(1));
        assertTrue(balloon.tailX < tailX);
    }
}
