package com.ixrerel.PicSayUI;

import static com.ixrerel.picsayfree.OpenPictureTest.order;
import static org.junit.Assert.assertEquals;

import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.Action.AddObjectAction;
import com.ixrerel.PicSayUI.editor.StickerGroup;
import com.ixrerel.picsayfree.main;
import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectMenuTest
{
    @Test
    public void aBalloonFromTheStickerPickerLandsOnThePictureSelected() throws Exception
    {
        main activity = OpenPictureTest.started();
        PhotoEditController editor = (PhotoEditController) OpenPictureTest.open(
                activity, new int[OpenPictureTest.W * OpenPictureTest.H]);
        StickerGroup picker = new StickerGroup(activity);
        editor.showStickerPicker(picker, true);
        ShapeElement balloon = new ShapeElement();
        balloon.setTag("Hello");
        picker.notifyChanged(null, balloon);

        assertEquals(1, order(editor).getSize());
        int id = order(editor).get(0);
        assertEquals(id, editor.getSelectedIndex());
        ShapeElement placed = (ShapeElement) editor.getPicture().getLayer(id);
        assertEquals("Hello", placed.getTag());
    }

    @Test
    public void theObjectMenuArrangesDuplicatesAndDeletes() throws Exception
    {
        PhotoEditController editor = (PhotoEditController) OpenPictureTest.open(
                OpenPictureTest.started(), new int[OpenPictureTest.W * OpenPictureTest.H]);
        editor.getContent().applyAndRestart(new AddObjectAction().setObject(new ShapeElement()));
        editor.getContent().applyAndRestart(new AddObjectAction().setObject(new ShapeElement()));
        int back = order(editor).get(0), front = order(editor).get(1);

        editor.onObjectMenuItem(R.string.bring_tofront, back);
        assertEquals(back, order(editor).get(1));
        assertEquals(front, order(editor).get(0));

        editor.onObjectMenuItem(R.string.bring_forward, front);
        assertEquals(front, order(editor).get(1));

        editor.onObjectMenuItem(R.string.duplicate, front);
        assertEquals(3, order(editor).getSize());
        assertEquals(front, order(editor).get(1));

        editor.onObjectMenuItem(R.string.delete, front);
        assertEquals(2, OpenPictureTest.objectCount(editor));
        assertEquals(-1, order(editor).indexOf(front));
    }
}
