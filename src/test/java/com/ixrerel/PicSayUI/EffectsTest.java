package com.ixrerel.PicSayUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.Action.AddObjectAction;
import com.ixrerel.PicSayUI.Filters.DistortFilter;
import com.ixrerel.PicSayUI.Filters.FilterPanel;
import com.ixrerel.PicSayUI.Filters.FilterToolBase;
import com.ixrerel.PicSayUI.Filters.InvertFilter;
import com.ixrerel.PicSayUI.Filters.SpotlightFilter;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.main;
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
    main activity;
    PhotoEditController editor;

    /** Opens a picture of a left-to-right grey ramp over a blue-green tint. */
    void open() throws Exception
    {
        activity = OpenPictureTest.started();
        int[] px = new int[OpenPictureTest.W * OpenPictureTest.H];
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff002040 | (i % OpenPictureTest.W * 6) << 16;
        editor = (PhotoEditController) OpenPictureTest.open(activity, px);
    }

    void settle() throws InterruptedException
    {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    int[] picture()
    {
        TimImageProxy image = editor.getPicture().sourceImageProxy();
        Bitmap shown = Bitmap.createBitmap((int) image.width, (int) image.height, Bitmap.Config.ARGB_8888);
        TimImageProxy.copyToBitmap(image.nativeHandle, 0, shown, TimImageProxy.MODE_TWO);
        int[] got = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(got, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        return got;
    }

    /** Picks the effect from the editor's effect list, then applies it with the done button or cancels. */
    void runEffect(Class<? extends FilterToolBase> effect, boolean apply) throws Exception
    {
        editor.effect(null);
        pick(effect, apply);
    }

    void pick(Class<? extends FilterToolBase> effect, boolean apply) throws Exception
    {
        settle();
        ScreenStack lists = (ScreenStack) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        FilterListPanel menu = (FilterListPanel) lists.getTopScreen();
        ListView list = (ListView) menu.getDocuments().findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        int row = 0;
        while (!effect.isInstance(items.getItem(row)))
            row++;
        menu.onItemClick(list, null, row, row);
        settle();
        FilterPanel panel = (FilterPanel) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        if (apply)
            panel.getDocuments().findViewById(1).performClick();
        else
            panel.onComplete(null); // what the cancel button and a dismissing parent call
        settle();
    }

    @Test
    public void invertAppliedFromTheEffectListChangesThePictureAndUndoRestoresIt() throws Exception
    {
        open();
        int[] before = picture();
        runEffect(InvertFilter.class, true);
        int[] after = picture();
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
        assertTrue(lists.getTopScreen() instanceof FilterMenu);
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
        int id = OpenPictureTest.order(editor).get(0);
        assertEquals(null, ((StickerDrawable) editor.getPicture().getLayer(id)).getMatrix());

        editor.onObjectMenuItem(R.string.object_effect, id);
        pick(InvertFilter.class, true);

        float[] inverted = ((StickerDrawable) editor.getPicture().getLayer(id)).getMatrix().getArray();
        assertEquals(-1, inverted[0], 0);
        assertEquals(255, inverted[4], 0);
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(picture()));
    }
}
