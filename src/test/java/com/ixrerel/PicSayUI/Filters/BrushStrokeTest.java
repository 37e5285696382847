/*
 * Builds a two-point horizontal native stroke, paints it with a size 4, hardness 1 brush onto a 32
 * by 20 canvas, and reads the canvas back into a bitmap; the stroke is then serialised and
 * reloaded with its point count intact.
 */
package com.ixrerel.PicSayUI.Filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.core.ByteBlob;

import com.ixrerel.ImageOpLoader;
import com.ixrerel.Shared.TimImageProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrushStrokeTest
{
    @Test
    public void aStrokePaintsAlongItsPointsAndSurvivesSaving()
    {
        // Loads the native image code that the stroke and canvas calls below rely on.
        ImageOpLoader.load();
        ExtendedStroke builder = new ExtendedStroke();
        builder.computeIndex(1, 1f);
        assertTrue(PEStroke.addPoint(builder.handle, 5, 10, 1, 0));
        assertTrue(PEStroke.addPoint(builder.handle, 25, 10, 1, 16));
        PEStroke stroke = builder.asStroke();
        assertEquals(2, stroke.getPointCount());

        BrushSettings brush = new BrushSettings();
        brush.size = 4;
        brush.hardness = 1;
        TimImageProxy canvas = TimImageProxy.createWithMode1(32, 20);
        // The renderer writes the painted area here; the test reads slot 0 as its left edge and
        // slot 2 as its width.
        float[] box = new float[5];
        brush.render(stroke, canvas, 1, box);

        Bitmap out = Bitmap.createBitmap(32, 20, Bitmap.Config.ARGB_8888);
        TimImageProxy.copyToBitmap(canvas.nativeHandle, 0, out, TimImageProxy.MODE_TWO);
        // (15, 10) is on the stroke from (5, 10) to (25, 10); (15, 2) is eight rows away, outside
        // a size 4 brush, and stays black.
        assertEquals(0xffffffff, out.getPixel(15, 10));
        assertEquals(0xff000000, out.getPixel(15, 2));
        assertTrue(box[0] <= 5 && box[0] + box[2] >= 25);

        byte[] buffer = new byte[256];
        // The returned size is how many of the 256 bytes were written, and only those are wrapped
        // for load.
        int size = PEStroke.writeToByteArray_withSize(stroke.handle, buffer, buffer.length);
        assertEquals(2, PEStroke.load(new ByteBlob(buffer, size)).getPointCount());
    }
}
