/*
 * Pushes a small pixel pattern through native image proxies under Robolectric's native graphics
 * and compares the result pixel for pixel. loaded copies a 4x3 pattern into a proxy and drawn
 * copies a proxy back into a Bitmap. Filter, rotation and blend tasks run between these two steps
 * the way the app schedules them: filtered wraps one filter task, and run drives the main looper
 * until the task finishes or its result is ready. Saving, loading and PNG export are checked
 * against the same pattern. The native library is loaded before every test.
 */
package com.ixrerel.Shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrerel.ImageOpLoader;
import com.ixrerel.PicSay.Filters.BrightnessFilter;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.GainFilter;
import com.ixrerel.PicSay.Filters.GlowFilter;
import com.ixrerel.PicSay.Filters.RotateFilter;
import com.ixrerel.PicSay.Filters.TemperatureTintFilter;
import com.ixrerel.PicSay.Tasks.BlendLayerTask;
import com.ixrerel.PicSay.Tasks.PSDocumentRendererToFile;
import com.ixrerel.PicSay.Tasks.SCImageConverter;
import com.ixrerel.PicSay.Tasks.SCImageFilter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimImageProxyTest
{
    /**
     * Size of the test pattern, which has W * H = 12 pixels.
     */
    static final int W = 4, H = 3;

    @Before
    public void loadLibrary()
    {
        ImageOpLoader.load();
    }

    static int[] pattern()
    {
        int[] px = new int[W * H];
        // Every pixel is opaque and its channels change with the index: red i*20 (0..220), green
        // 200-i*10 (200..90), blue i*7 (0..77), all within a byte for i up to 11. For example, i =
        // 1 gives 0xff14be07.
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff000000 | (i * 20) << 16 | (200 - i * 10) << 8 | (i * 7);
        return px;
    }

    static TimImageProxy loaded(int[] px)
    {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, W, 0, 0, W, H);
        TimImageProxy proxy = TimImageProxy.createWithMode3(W, H);
        // copyFromBitmap reports failure through its return value, so a failed copy stops the test
        // here and not at a later pixel mismatch.
        assertTrue(TimImageProxy.copyFromBitmap(proxy.nativeHandle, 0, bmp, proxy.flags));
        proxy.onDone(null);
        return proxy;
    }

    static int[] drawn(TimImageProxy proxy)
    {
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // The pixels are read back with MODE_TWO rather than with the proxy's own flags;
        // aPictureDrawnBackKeepsItsPixels checks that this pair gives back the exact input.
        TimImageProxy.copyToBitmap(proxy.nativeHandle, 0, out, TimImageProxy.MODE_TWO);
        int[] px = new int[W * H];
        out.getPixels(px, 0, W, 0, 0, W, H);
        return px;
    }

    @Test
    public void aPictureDrawnBackKeepsItsPixels()
    {
        assertArrayEquals(pattern(), drawn(loaded(pattern())));
    }

    @Test
    public void brightnessAddsItsAmountToEachChannel() throws Exception
    {
        BrightnessFilter brightness = new BrightnessFilter();
        brightness.amount = 40;

        // The expected value for each channel is the input plus 40, clamped at 255; pixel 0's
        // green goes from 200 to 240 and its blue from 0 to 40. Shifts 0, 8 and 16 cover blue,
        // green and red; alpha is not checked.
        int[] in = pattern(), out = filtered(brightness);
        for (int i = 0; i < in.length; i++)
            for (int shift = 0; shift < 24; shift += 8)
                assertEquals(Math.min(255, ((in[i] >> shift) & 255) + 40), (out[i] >> shift) & 255);
    }

    /** The pattern run through the filter as the app runs it, drawn back. */
    static int[] filtered(FilterBase filter) throws InterruptedException
    {
        TimImageProxy output = TimImageProxy.createWithMode3(W, H);
        // The output proxy becomes the task's target, and the loaded pattern goes in as slot 0.
        SCImageFilter task = (SCImageFilter) new SCImageFilter().attach(output);
        task.addSlot(loaded(pattern()), 0);
        task.filter = filter;
        run(task);
        return drawn(output);
    }

    static void run(ObjectTask task) throws InterruptedException
    {
        TaskManager.getInstance().addTask(task);
        task.go();
        // Polls up to 500 times, 10 ms apart, so about 5 s at most. Each pass runs the work posted
        // to the main looper. The loop stops when the task is finished or when its result, read as
        // a LayoutItem, reports ready.
        for (int i = 0; i < 500 && !task.isFinished() && !((LayoutItem) task.getResult()).isReady(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void pixelizeGivesEachBlockItsAverage() throws Exception
    {
        GainFilter pixelize = new GainFilter();
        pixelize.amount = 1; // blocks of 2 x 2

        int[] in = pattern(), out = filtered(pixelize);
        // Expected red is the integer mean of the top-left 2x2 block, pixels 0, 1, 4 and 5: (0 +
        // 20 + 80 + 100) / 4 = 50. Only that block's red is checked.
        int red = ((in[0] >> 16 & 255) + (in[1] >> 16 & 255) + (in[W] >> 16 & 255) + (in[W + 1] >> 16 & 255)) / 4;
        for (int i : new int[] {0, 1, W, W + 1})
            assertEquals(red, out[i] >> 16 & 255);
    }

    @Test
    public void aWarmerTemperatureRaisesRedAndLowersBlue() throws Exception
    {
        TemperatureTintFilter warm = new TemperatureTintFilter();
        warm.temperature = 1;

        int[] in = pattern(), out = filtered(warm);
        for (int i = 1; i < in.length; i++) {
            assertTrue((out[i] >> 16 & 255) >= (in[i] >> 16 & 255));
            assertTrue((out[i] & 255) <= (in[i] & 255));
        }
        // The per-pixel checks above allow no change; only the last pixel (red 220, blue 77) must
        // show a strict rise in red.
        assertTrue((out[W * H - 1] >> 16 & 255) > (in[W * H - 1] >> 16 & 255));
    }

    @Test
    public void theSpotlightDarkensOutsideItsCircle() throws Exception
    {
        GlowFilter spotlight = new GlowFilter();
        spotlight.amount = 1;
        spotlight.center.set(2, 1.5f);
        spotlight.radius = 1.2f;

        int[] in = pattern(), out = filtered(spotlight);
        // Pixel (0,0) lies 2.5 from the centre (2,1.5), beyond radius 1.2, and must come out
        // opaque black at amount 1. Pixel (2,1) lies 0.5 away, inside the circle, and must be
        // unchanged.
        assertEquals(0xff000000, out[0]);
        assertEquals(in[W + 2], out[W + 2]);
    }

    @Test
    public void aTwirlMovesPixelsInsideItsCircleOnly() throws Exception
    {
        int n = 16;
        int[] px = new int[n * n];
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff000000 | (i % n * 16) << 16 | (i / n * 16) << 8;
        Bitmap bmp = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, n, 0, 0, n, n);
        TimImageProxy source = TimImageProxy.createWithMode3(n, n);
        TimImageProxy.copyFromBitmap(source.nativeHandle, 0, bmp, source.flags);
        source.onDone(null);
        TimImageProxy output = TimImageProxy.createWithMode3(n, n);
        RotateFilter twirl = new RotateFilter();
        twirl.type = 3;
        twirl.amount = 1;
        twirl.center.set(8, 8);
        twirl.radius = 6;

        SCImageFilter task = (SCImageFilter) new SCImageFilter().attach(output);
        task.addSlot(source, 0);
        task.filter = twirl;
        run(task);

        Bitmap out = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        TimImageProxy.copyToBitmap(output.nativeHandle, 0, out, TimImageProxy.MODE_TWO);
        // Both corners are about 11.3 from the centre (8,8), outside radius 6, so they must keep
        // their colour.
        assertEquals(px[0], out.getPixel(0, 0));
        assertEquals(px[15 * n + 15], out.getPixel(15, 15));
        // Pixel (11,8) is 3 from the centre, inside the circle, so it must change; index 8*n+11 is
        // row 8, column 11.
        assertTrue(px[8 * n + 11] != out.getPixel(11, 8));
    }

    @Test
    public void turningRightPutsTheLeftColumnOnTop() throws Exception
    {
        TimImageProxy source = loaded(pattern());
        // The target has swapped dimensions, H wide and W tall, to hold the turned picture.
        TimImageProxy turned = TimImageProxy.createWithMode3(H, W);
        SCImageConverter task = (SCImageConverter) new SCImageConverter().attach(turned);
        task.addSlotValue(source, 0);
        task.orientation = 6;
        run(task);

        Bitmap out = Bitmap.createBitmap(H, W, Bitmap.Config.ARGB_8888);
        TimImageProxy.copyToBitmap(turned.nativeHandle, 0, out, TimImageProxy.MODE_TWO);
        int[] in = pattern();
        for (int y = 0; y < W; y++)
            for (int x = 0; x < H; x++)
                assertEquals(in[(H - 1 - x) * W + y], out.getPixel(x, y));
    }

    @Test
    public void aLayerBlendsOverItsBaseByOpacity() throws Exception
    {
        TimImageProxy base = loaded(pattern());
        TimImageProxy top = TimImageProxy.createWithMode3(W, H);
        top.fill(0xff0000ff);
        // The blend result goes to this sprite, sized like the pattern; base is slot 0 and the
        // blue top is slot 10.
        BitmapSprite preview = (BitmapSprite) new BitmapSprite().setSize(W, H);
        BlendLayerTask task = (BlendLayerTask) new BlendLayerTask().attach(preview);
        task.addSlot(base, 0);
        task.addSlot(top, 10);
        task.blendMode = 0x6E6F726D; // 'norm'
        task.opacity = 0.5f;
        run(task);

        int[] in = pattern(), out = new int[W * H];
        preview.getBitmap().getPixels(out, 0, W, 0, 0, W, H);
        for (int i = 0; i < in.length; i++) {
            // Opacity 0.5 gives a coverage of 128 of 255; the top is pure blue.
            assertEquals(((in[i] >> 16 & 255) * 127) / 255, out[i] >> 16 & 255);
            // Blue mixes the base with 255 at coverage 128: pixel 0 has blue 0 and gives 32640 /
            // 255 = 128, while red 220 on pixel 11 drops to 220*127/255 = 109 above.
            assertEquals(((in[i] & 255) * 127 + 255 * 128) / 255, out[i] & 255);
        }
    }

    @Test
    public void theExportWritesThePictureAsPng() throws Exception
    {
        File file = File.createTempFile("export", ".png");
        TimImageProxy picture = loaded(pattern());
        // Renders straight from the proxy's native handle to the temp file's path; a false return
        // fails the test.
        assertTrue(new PSDocumentRendererToFile().nativeRender(picture.nativeHandle, 0, 0, 0, null, 0, W, H, 1, 0, file.getPath(), null));

        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        Bitmap written = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int[] px = new int[W * H];
        written.getPixels(px, 0, W, 0, 0, W, H);
        // PNG is lossless, so the decoded file must match the pattern exactly.
        assertArrayEquals(pattern(), px);
    }

    @Test
    public void aSavedImageLoadsBackTheSame() throws Exception
    {
        File file = File.createTempFile("image", ".imd");
        TimImageProxy saved = loaded(pattern());
        assertTrue(saved.save(file.getPath(), null));

        // The reading proxy is only sized W x H; load must fill in the pixels.
        TimImageProxy read = (TimImageProxy) new TimImageProxy().setSize(W, H);
        assertTrue(read.load(file.getPath(), null));
        assertArrayEquals(pattern(), drawn(read));
    }
}
