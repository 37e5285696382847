/*
 * Robolectric tests of the editor's effects. Each test builds a synthetic picture, opens it in the
 * editor and picks an effect from the effect list. It then applies the effect with the panel's
 * done button, cancels it, or paints it with a brush stroke, and compares pixels of the edited
 * picture or of a drawn frame. The open helpers set the activity and editor fields. runEffect,
 * pick and pickEffect walk the nested screen stacks from the editor to the effect list and the
 * chosen panel, and paint reuses an open brush panel so several strokes land in one session. Undo
 * is driven by editor.onCancel, one call per applied step.
 */
package com.ixrerel.PicSayUI;

import static com.ixrerel.picsayfree.OpenPictureTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import IxraRio.CGPoint;

import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.Action.AddObjectAction;
import com.ixrerel.PicSayUI.Filters.BrightnessFilter;
import com.ixrerel.PicSayUI.Filters.BrushFilterTool;
import com.ixrerel.PicSayUI.Filters.DistortFilter;
import com.ixrerel.PicSayUI.Filters.ExposureContrastFilter;
import com.ixrerel.PicSayUI.Filters.FilterPanel;
import com.ixrerel.PicSayUI.Filters.FilterToolBase;
import com.ixrerel.PicSayUI.Filters.InvertFilter;
import com.ixrerel.PicSayUI.Filters.PaintFilter;
import com.ixrerel.PicSayUI.Filters.PixelizeFilter;
import com.ixrerel.PicSayUI.Filters.SepiaFilter;
import com.ixrerel.PicSayUI.Filters.SpotlightFilter;
import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.main;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.ScreenStack;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest
{
    /**
     * Set by the open helpers; every other helper needs both fields, so a test opens a picture
     * before anything else.
     */
    main activity;
    PhotoEditController editor;

    /** Opens a picture of a left-to-right red ramp over a blue-green tint. */
    void open() throws Exception
    {
        open(OpenPictureTest.W);
    }

    void open(int width) throws Exception
    {
        open(width, OpenPictureTest.H);
    }

    void open(int width, int height) throws Exception
    {
        activity = OpenPictureTest.started();
        int[] px = new int[width * height];
        // Red rises with the column as column*240/width, so it stays below 240; in a 200-wide
        // picture, column 100 gets 120 (0x78), while green and blue stay fixed.
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff002040 | (i % width * 240 / width) << 16;
        editor = (PhotoEditController) OpenPictureTest.open(activity, px, width, height);
    }

    /** Opens a 160x120 picture of four areas: dark and light above, blue and green below. */
    void openQuarters() throws Exception
    {
        activity = OpenPictureTest.started();
        int[] px = new int[160 * 120];
        // Rows under 60 form the top half and columns under 80 the left half, giving four flat
        // colours whose inverses the frame test can state exactly.
        for (int i = 0; i < px.length; i++)
            px[i] = i / 160 < 60 ? (i % 160 < 80 ? 0xff203040 : 0xffc0c0c0) : (i % 160 < 80 ? 0xff2080ff : 0xff40a040);
        editor = (PhotoEditController) OpenPictureTest.open(activity, px, 160, 120);
    }

    /** Frames drawn, with the panel's renders in between: four, then on until one shows what the last did. */
    Bitmap frame() throws Exception
    {
        // Each later frame is drawn i times 5000 ms ahead so that animations reach their end; at
        // most ten frames are drawn, each compared with the one before.
        Bitmap last = null, drawn = OpenPictureTest.drawFrame(activity, SystemClock.uptimeMillis());
        for (int i = 1; i < 10 && (i < 4 || !drawn.sameAs(last)); i++) {
            idle();
            last = drawn;
            drawn = OpenPictureTest.drawFrame(activity, SystemClock.uptimeMillis() + i * 5000);
        }
        return drawn;
    }

    /** The panel on top of the editor. */
    FilterPanel panel()
    {
        return (FilterPanel) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
    }

    /** The drawn frame's pixel where the panel shows the picture's point (x, y). */
    static int at(Bitmap frame, PanZoomListener zoom, float x, float y)
    {
        // toViewPoint maps picture coordinates to view coordinates, which are truncated to pick
        // the frame's pixel.
        CGPoint p = zoom.toViewPoint(x, y);
        return frame.getPixel((int) p.x, (int) p.y);
    }

    int[] picture()
    {
        Bitmap shown = OpenPictureTest.shown(editor);
        // The shown bitmap is read row by row into one array, so index y*width+x is pixel (x, y),
        // as the tests' on and off offsets assume.
        int[] got = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(got, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        return got;
    }

    /** Picks the effect from the editor's effect list, then applies it with the done button or cancels. */
    void runEffect(Class<? extends FilterToolBase> effect, boolean apply) throws Exception
    {
        // Passing null opens the effect list, as the editor's effect button would.
        editor.effect(null);
        pick(effect, apply);
    }

    void pickOnly(Class<? extends FilterToolBase> effect) throws Exception
    {
        pickEffect(activity, effect);
    }

    /** Picks the tool from the effect list the editor opened. */
    static void pickEffect(main activity, Class<? extends FilterToolBase> effect) throws Exception
    {
        pickEffect(activity, effect, 0);
    }

    /** Picks the tool's row after skipping the given number of rows of the same tool. */
    static void pickEffect(main activity, Class<? extends FilterToolBase> effect, int skip) throws Exception
    {
        idle();
        // The root stack's top is itself a ScreenStack of effect lists, whose top is the list
        // panel holding the rows.
        ScreenStack lists = (ScreenStack) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        FilterListPanel menu = (FilterListPanel) lists.getTopScreen();
        ListView list = (ListView) menu.getDocuments().findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        int row = 0;
        // skip is decremented only on rows of the wanted class, because the first test
        // short-circuits. With skip 1, the first matching row is passed over as skip drops to 0,
        // and the next matching row stops the loop.
        while (!effect.isInstance(items.getItem(row)) || skip-- > 0)
            row++;
        list.performItemClick(null, row, row);
        idle();
    }

    void pick(Class<? extends FilterToolBase> effect, boolean apply) throws Exception
    {
        pickOnly(effect);
        FilterPanel panel = panel();
        // View id 1 is the panel's done button, the same one the stroke tests press.
        if (apply)
            panel.getDocuments().findViewById(1).performClick();
        else
            panel.onComplete(null); // what the cancel button and a dismissing parent call
        idle();
    }

    @Test
    public void invertAppliedFromTheEffectListChangesThePictureAndUndoRestoresIt() throws Exception
    {
        open();
        int[] before = picture();
        runEffect(InvertFilter.class, true);
        int[] after = picture();
        // Subtracting from 0xffffffff flips each colour channel and clears alpha, which the OR
        // restores: 0xff002040 becomes 0x00ffdfbf, then 0xffffdfbf.
        assertEquals(0xffffffff - before[7] | 0xff000000, after[7]);
        editor.onCancel(null);
        assertEquals(before[7], picture()[7]);
    }

    @Test
    public void cancelLeavesThePictureAsItWas() throws Exception
    {
        open();
        int[] before = picture();
        runEffect(InvertFilter.class, false);
        assertEquals(before[7], picture()[7]);
        // Cancelling returns to the effect list.
        ScreenStack lists = (ScreenStack) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        // The cancelled panel is gone, leaving the effect list, a FilterMenu, on top of its stack.
        assertTrue(lists.getTopScreen() instanceof FilterMenu);
    }

    @Test
    public void theContrastRowOpensContrast() throws Exception
    {
        open();
        editor.effect(null);
        // ExposureContrastFilter backs two rows, so skipping one reaches the second, which the
        // title check identifies.
        pickEffect(activity, ExposureContrastFilter.class, 1); // the row after Exposure
        FilterPanel panel = panel();
        assertEquals(activity.getString(R.string.filter_contrast), panel.getHost().getTitle());
    }

    @Test
    public void distortAndSpotlightEachChangeThePicture() throws Exception
    {
        open();
        for (Class<? extends FilterToolBase> effect : new Class[] {DistortFilter.class, SpotlightFilter.class}) {
            int[] before = picture();
            runEffect(effect, true);
            assertNotEquals(effect.getSimpleName(), java.util.Arrays.toString(before), java.util.Arrays.toString(picture()));
        }
    }

    @Test
    public void anEffectFromTheObjectMenuChangesOnlyThatObject() throws Exception
    {
        open();
        int[] before = picture();
        StickerDrawable prop = new StickerDrawable().setSize(64, 64, "2049");
        editor.getContent().applyAndRestart(new AddObjectAction().setObject(prop));
        // The added sticker is the first id in the editor's object order, and its matrix is null
        // until an effect targets it.
        int id = OpenPictureTest.order(editor).get(0);
        assertEquals(null, ((StickerDrawable) editor.getPicture().getLayer(id)).getMatrix());

        // The object menu opens the same effect list, but the chosen effect then applies to that
        // object alone.
        editor.onObjectMenuItem(R.string.object_effect, id);
        pick(InvertFilter.class, true);

        // The inversion is kept on the object as a matrix with -1 and 255 at entries 0 and 4,
        // while the picture's pixels stay exactly as before.
        float[] inverted = ((StickerDrawable) editor.getPicture().getLayer(id)).getMatrix().getArray();
        assertEquals(-1, inverted[0], 0);
        assertEquals(255, inverted[4], 0);
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(picture()));
    }

    /** The n-th swatch button under the view: the brush's, then the eraser's. */
    static SwatchButton swatch(View view, int[] n)
    {
        // n is a one-slot counter shared across the recursion, compared before it is decremented.
        // With n {1}, the first swatch found only brings it to 0 and the second is returned. The
        // search is depth first with children in order, and returns null if there are too few
        // swatches.
        if (view instanceof SwatchButton && n[0]-- == 0)
            return (SwatchButton) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SwatchButton found = swatch(((ViewGroup) view).getChildAt(i), n);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens the brush effect and drags once down column 5 of the picture, with the brush (0) or the eraser (1) its button picks. */
    FilterPanel paint(Class<? extends FilterToolBase> effect, int brush) throws Exception
    {
        return paint(effect, brush, 5, 5, 5, 25);
    }

    /** The same, dragging from (x0, y0) to (x1, y1) of the picture. */
    FilterPanel paint(Class<? extends FilterToolBase> effect, int brush, float x0, float y0, float x1, float y1) throws Exception
    {
        Object top = ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        FilterPanel panel;
        // A brush panel already on top is reused, so later strokes join the same session before
        // done is pressed.
        if (top instanceof BrushFilterTool)
            panel = (FilterPanel) top;
        else {
            editor.effect(null);
            pickOnly(effect);
            panel = panel();
            // The host draws the frames that end the panel's opening zoom.
            panel.getOptions().current().tick(SystemClock.uptimeMillis());
            // Only after this second tick does toViewPoint below use the zoom's final mapping.
            panel.getOptions().current().tick(SystemClock.uptimeMillis() + 10000);
            idle();
        }
        // Brush 0 keeps the panel's default tool; otherwise the swatch at that index is clicked.
        if (brush != 0)
            swatch(panel.getDocuments(), new int[] {brush}).performClick();
        PanZoomListener zoom = panel.getOptions().getZoomController();
        CGPoint from = new CGPoint(zoom.toViewPoint(x0, y0)), to = zoom.toViewPoint(x1, y1);
        ObjectMenuTest.drag(zoom, from.x, from.y, to.x - from.x, to.y - from.y);
        idle();
        return panel;
    }

    @Test
    public void aBrushStrokePaintsAlongItsPathOnlyAndUndoRestores() throws Exception
    {
        open();
        int[] before = picture();
        FilterPanel panel = paint(PaintFilter.class, 0);
        panel.getDocuments().findViewById(1).performClick();
        idle();

        int[] after = picture();
        // Both offsets are in row 15: column 5 lies on the stroke from (5, 5) to (5, 25), and
        // column 39 lies well off it.
        int on = 15 * OpenPictureTest.W + 5, off = 15 * OpenPictureTest.W + 39;
        assertNotEquals(before[on], after[on]);
        // The paint is red: red gains on green where it lands.
        assertTrue((after[on] >> 16 & 255) - (after[on] >> 8 & 255) > (before[on] >> 16 & 255) - (before[on] >> 8 & 255));
        assertEquals(before[off], after[off]);
        editor.onCancel(null);
        assertEquals(before[on], picture()[on]);
    }

    @Test
    public void theEraserPickedWithItsButtonTakesAStrokeBack() throws Exception
    {
        // The first call paints row 60 from column 20 to 140. The next two erase that row, then
        // column 100, which crosses painted and untouched pixels alike.
        open(160, 120); // larger than the brush
        int[] before = picture();
        paint(PaintFilter.class, 0, 20, 60, 140, 60);
        paint(PaintFilter.class, 1, 20, 60, 140, 60);
        FilterPanel panel = paint(PaintFilter.class, 1, 100, 10, 100, 110); // across unpainted pixels too
        panel.getDocuments().findViewById(1).performClick();
        idle();
        // Erasing must restore every pixel, including the ones the eraser crossed that were never
        // painted.
        assertTrue(java.util.Arrays.equals(before, picture()));
    }

    @Test
    public void theEffectAndPaintPanelsShowThePictureInPlaceAndAStrokeAsDoneAppliesIt() throws Exception
    {
        openQuarters();
        editor.effect(null);
        pickOnly(InvertFilter.class);
        PanZoomListener zoom = panel().getOptions().getZoomController();
        Bitmap frame = frame();
        // Inverting the four quarter colours gives the first four values; (10, 130) lies below the
        // 120-row picture, so it samples the panel's background.
        assertEquals("inverted areas, and the panel's grey below them", "dfcfbf 3f3f3f df7f00 bf5fbf 444444",
                String.format("%06x %06x %06x %06x %06x", at(frame, zoom, 10, 10) & 0xffffff, at(frame, zoom, 150, 10) & 0xffffff,
                        at(frame, zoom, 10, 70) & 0xffffff, at(frame, zoom, 150, 110) & 0xffffff, at(frame, zoom, 10, 130) & 0xffffff));
        // Two Backs return to the editor before the paint panel is opened.
        activity.onBackPressed(); // the panel
        activity.onBackPressed(); // the effect list
        idle();

        editor.effect(null);
        pickOnly(PaintFilter.class);
        zoom = panel().getOptions().getZoomController();
        frame();
        // The picture's top-left maps inside the zoom's view rectangle, so the title row does not
        // cover it.
        assertTrue("the top row below the title row", zoom.toViewPoint(0, 0).y >= zoom.getViewRect().y);
        // A finger drawn along row 30 over the dark and the light area, held down.
        CGPoint from = new CGPoint(zoom.toViewPoint(20, 30)), to = new CGPoint(zoom.toViewPoint(140, 30));
        long down = SystemClock.uptimeMillis();
        // One DOWN, then five MOVEs, each a fifth further along row 30, with 20 ms of looper time
        // between them; no UP is sent until the held frame is drawn.
        for (int i = 0; i <= 5; i++) {
            zoom.onTouch(zoom.getView(), MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, from.x + (to.x - from.x) * i / 5, from.y, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        frame = frame();
        // Pixels on the stroke at columns 40 and 120, in the dark and light quarters, as drawn
        // while the finger is still down.
        int[] held = {at(frame, zoom, 40, 30), at(frame, zoom, 120, 30)};
        zoom.onTouch(zoom.getView(), MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to.x, to.y, 0));
        frame = frame();
        // After lifting, the same two pixels plus (40, 50), off the stroke, are read; the applied
        // picture must match these values and the held ones exactly.
        int[] lifted = {at(frame, zoom, 40, 30), at(frame, zoom, 120, 30), at(frame, zoom, 40, 50)};
        panel().getDocuments().findViewById(1).performClick();
        idle();
        Bitmap applied = OpenPictureTest.shown(editor);
        int[] done = {applied.getPixel(40, 30), applied.getPixel(120, 30), applied.getPixel(40, 50)};
        // The dark quarter's colour must have changed where the stroke passed.
        assertNotEquals(0xff203040, done[0]);
        assertEquals("held", java.util.Arrays.toString(java.util.Arrays.copyOf(done, 2)), java.util.Arrays.toString(held));
        assertEquals("lifted", java.util.Arrays.toString(done), java.util.Arrays.toString(lifted));
    }

    @Test
    public void sepiaThenABrushStrokeUndoneTwiceLeavesTheOpenedPicture() throws Exception
    {
        openQuarters();
        int[] opened = picture();
        runEffect(SepiaFilter.class, true);
        assertNotEquals(opened[7], picture()[7]);
        paint(PaintFilter.class, 0).getDocuments().findViewById(1).performClick();
        idle();
        // Two undos remove the stroke, then the sepia, so every pixel must equal the opened
        // picture.
        editor.onCancel(null); // the undo button
        idle();
        editor.onCancel(null);
        idle();
        int[] undone = picture();
        assertEquals(Integer.toHexString(opened[0]), Integer.toHexString(undone[0]));
        assertTrue(java.util.Arrays.equals(opened, undone));
    }

    @Test
    public void pixelizePaintedOnThePictureChangesItThere() throws Exception
    {
        open(200); // pixelize's block size grows with the picture: 200 wide gives blocks over 6
        int[] before = picture();
        FilterPanel panel = paint(PixelizeFilter.class, 0);
        panel.getDocuments().findViewById(1).performClick();
        idle();
        int[] after = picture();
        // Row 15 again: column 5 is on the stroke, and column 199, the last column, is far from
        // it.
        int on = 15 * 200 + 5, off = 15 * 200 + 199;
        assertNotEquals(before[on], after[on]);
        assertEquals(before[off], after[off]);
    }

    @Test
    public void aSliderEffectAppliesOnlyOnceItsSliderMoved() throws Exception
    {
        open();
        int[] before = picture();
        editor.effect(null);
        pickOnly(BrightnessFilter.class);
        FilterPanel panel = panel();
        // Until the slider moves, canApply reports false for the panel's content.
        assertTrue(!panel.canApply(panel.getContent()));

        // A press on the slider's plus button, held long enough for one repeat.
        View plus = ((ViewGroup) panel.getDocuments().findViewById(1000)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the looper 400 ms while the button is pressed lets its repeat fire once before
        // the UP.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        panel.getDocuments().findViewById(1).performClick();
        idle();
        int after = picture()[7];
        // Both blue and green of pixel 7 must rise.
        assertTrue((after & 0xff) > (before[7] & 0xff) && (after >> 8 & 0xff) > (before[7] >> 8 & 0xff));
    }
}
