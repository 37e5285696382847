package com.ixrerel.PicSayUI;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrerel.PicSayUI.Filters.FilterToolBase;
import com.ixrerel.PicSayUI.Filters.ResizeFilter;
import com.ixrerel.PicSayUI.crop.CropConstrainController;
import com.ixrerel.PicSayUI.crop.CropStraightenTool;
import com.ixrerel.PicSayUI.Filters.RotateFlipFilter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformTest
{
    static final int W = OpenPictureTest.W, H = OpenPictureTest.H;
    main activity;
    PhotoEditController editor;
    int[] px = new int[W * H];

    void open() throws Exception
    {
        activity = OpenPictureTest.started();
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff000000 | (i % W * 6) << 16 | (i / W * 8) << 8;
        editor = (PhotoEditController) OpenPictureTest.open(activity, px);
        // A PNG carries alpha, so the free version's transparency note is up: its OK closes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    void settle() throws InterruptedException
    {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    Bitmap picture()
    {
        TimImageProxy image = editor.getPicture().sourceImageProxy();
        Bitmap shown = Bitmap.createBitmap((int) image.width, (int) image.height, Bitmap.Config.ARGB_8888);
        TimImageProxy.copyToBitmap(image.nativeHandle, 0, shown, TimImageProxy.MODE_TWO);
        return shown;
    }

    /** Picks the tool from the editor's effect list. */
    void pick(Class<? extends FilterToolBase> tool) throws Exception
    {
        editor.effect(null);
        settle();
        ScreenStack lists = (ScreenStack) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        FilterListPanel menu = (FilterListPanel) lists.getTopScreen();
        ListView list = (ListView) menu.getDocuments().findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        int row = 0;
        while (!tool.isInstance(items.getItem(row)))
            row++;
        menu.onItemClick(list, null, row, row);
        settle();
    }

    @Test
    public void rotateLeftSwapsWidthAndHeightAndUndoRestores() throws Exception
    {
        open();
        pick(RotateFlipFilter.class);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        choices.getListView().performItemClick(null, 0, 0); // rotate left
        settle();

        Bitmap turned = picture();
        assertEquals(H, turned.getWidth());
        assertEquals(W, turned.getHeight());
        // Turned left, the top right corner comes to the top left.
        assertEquals(px[W - 1], turned.getPixel(0, 0));

        editor.onCancel(null);
        settle();
        assertEquals(W, picture().getWidth());
        assertEquals(px[W - 1], picture().getPixel(W - 1, 0));
    }

    @Test
    public void resizeToAWidthKeepsTheProportionsAndUndoRestores() throws Exception
    {
        open();
        pick(ResizeFilter.class);
        AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        EditText width = (EditText) size.findViewById(R.id.width);
        width.requestFocus();
        width.setText("20");
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        Bitmap scaled = picture();
        assertEquals(20, scaled.getWidth());
        assertEquals(15, scaled.getHeight());
        editor.onCancel(null);
        settle();
        assertEquals(W, picture().getWidth());
    }

    @Test
    public void cropToTheSquareAspectKeepsTheCentredSquareAndUndoRestores() throws Exception
    {
        open();
        pick(CropStraightenTool.class);
        CropConstrainController crop = (CropConstrainController) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        crop.applyConstrain(1, 1); // the aspect list's square item
        settle();
        crop.getDocuments().findViewById(1).performClick();
        settle();
        Bitmap cropped = picture();
        assertEquals(H, cropped.getWidth());
        assertEquals(H, cropped.getHeight());
        // The square is centred: it starts (W - H) / 2 columns in.
        assertEquals(px[(W - H) / 2], cropped.getPixel(0, 0));
        assertEquals(px[W * H - 1 - (W - H) / 2], cropped.getPixel(H - 1, H - 1));
        editor.onCancel(null);
        settle();
        assertEquals(W, picture().getWidth());
    }
}
