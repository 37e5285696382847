/*
 * Robolectric tests of three whole-picture transforms picked from the editor's effect list: rotate
 * left, resize to a width, and crop to a square. Each test opens a picture through openRamp with
 * px and picks the tool through pick. It then drives the tool's dialog or crop screen and checks
 * the shown bitmap's size and corner pixels against px. Finally it cancels through editor.onCancel
 * and checks that the original width comes back.
 */
package com.ixrerel.PicSayUI;

import static com.ixrerel.picsayfree.OpenPictureTest.idle;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.ixrerel.PicSayUI.Filters.FilterToolBase;
import com.ixrerel.PicSayUI.Filters.ResizeFilter;
import com.ixrerel.PicSayUI.crop.CropConstrainController;
import com.ixrerel.PicSayUI.crop.CropStraightenTool;
import com.ixrerel.PicSayUI.Filters.RotateFlipFilter;
import com.ixrerel.picsayfree.OpenPictureTest;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.main;
import com.ixrerel.widget.ScreenStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformTest
{
    static final int W = OpenPictureTest.W, H = OpenPictureTest.H;
    main activity;
    PhotoEditController editor;
    /**
     * The array is handed to openRamp, and the pixel assertions read their expected colours from
     * it, W pixels to a row.
     */
    int[] px = new int[W * H];

    void open() throws Exception
    {
        activity = OpenPictureTest.started();
        editor = OpenPictureTest.openRamp(activity, px);
    }

    Bitmap picture()
    {
        return OpenPictureTest.shown(editor);
    }

    /** Picks the tool from the editor's effect list. */
    void pick(Class<? extends FilterToolBase> tool) throws Exception
    {
        editor.effect(null);
        EffectsTest.pickEffect(activity, tool);
    }

    @Test
    public void rotateLeftSwapsWidthAndHeightAndUndoRestores() throws Exception
    {
        open();
        pick(RotateFlipFilter.class);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        choices.getListView().performItemClick(null, 0, 0); // rotate left
        idle();

        Bitmap turned = picture();
        assertEquals(H, turned.getWidth());
        assertEquals(W, turned.getHeight());
        // Turned left, the top right corner comes to the top left.
        assertEquals(px[W - 1], turned.getPixel(0, 0));

        // onCancel undoes the rotation, so the original top right pixel is back at (W - 1, 0).
        editor.onCancel(null);
        idle();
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
        idle();

        Bitmap scaled = picture();
        assertEquals(20, scaled.getWidth());
        // The height of 15 keeps the W:H ratio, which the assertion expects to be 4:3: 20 × 3 / 4
        // = 15.
        assertEquals(15, scaled.getHeight());
        editor.onCancel(null);
        idle();
        assertEquals(W, picture().getWidth());
    }

    @Test
    public void cropToTheSquareAspectKeepsTheCentredSquareAndUndoRestores() throws Exception
    {
        open();
        pick(CropStraightenTool.class);
        CropConstrainController crop = (CropConstrainController) ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
        crop.applyConstrain(1, 1); // the aspect list's square item
        idle();
        // Clicking the crop screen's view with id 1 applies the crop.
        crop.getDocuments().findViewById(1).performClick();
        idle();
        Bitmap cropped = picture();
        assertEquals(H, cropped.getWidth());
        assertEquals(H, cropped.getHeight());
        // The square is centred: it starts (W - H) / 2 columns in.
        assertEquals(px[(W - H) / 2], cropped.getPixel(0, 0));
        // The last pixel sits (W - H) / 2 columns in from the bottom right corner; with W 40 and H
        // 30, for instance, the square runs from column 5 to column 34.
        assertEquals(px[W * H - 1 - (W - H) / 2], cropped.getPixel(H - 1, H - 1));
        editor.onCancel(null);
        idle();
        assertEquals(W, picture().getWidth());
    }
}
