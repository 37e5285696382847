/*
 * Helpers that start main, open pictures and read back what the editor holds, shared with other
 * tests, plus two tests of opening. started() resets the static AppSession instance and the static
 * AppPrefs.signatureDigest before building main, because both outlive an activity and would
 * otherwise carry over between tests. open() writes the pixels to a PNG in the cache, feeds its
 * URI in through onActivityResult with request code 1, and settle() polls the looper until a
 * PhotoEditController is on top of the ScreenStack. drawFrame() replays one render pass by hand,
 * and shown() copies the editor's source image into a Bitmap for pixel checks.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import app.view.AppSession;
import app.view.ViewController;

import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.Action.AddObjectAction;
import com.ixrerel.PicSayUI.PhotoEditController;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.widget.ScreenStack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenPictureTest
{
    /**
     * The default picture size. The ramp formulas below assume a row length of W.
     */
    public static final int W = 40, H = 30;

    public static main started()
    {
        // Builds main with a null intent, as a plain launch would.
        return started(null);
    }

    /** Starts main, with the given intent if any, behind the signature checks (main's and the editor's). */
    public static main started(Intent intent)
    {
        // Each test is a fresh start of the app, as a new process would be.
        ReflectionHelpers.setStaticField(AppSession.class, "instance", null);
        // The digest array is static, so it is first cleared of anything an earlier test left, and
        // then three fixed entries are set.
        Arrays.fill(AppPrefs.signatureDigest, (byte) 0);
        AppPrefs.signatureDigest[4] = 115;
        AppPrefs.signatureDigest[10] = -25;
        AppPrefs.signatureDigest[15] = 116;
        // setup() runs the whole create, start and resume sequence, and idling afterwards lets
        // posted work finish.
        main activity = Robolectric.buildActivity(main.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static ViewController top(main activity)
    {
        // Assumes the root controller is a ScreenStack; anything else fails here with a
        // ClassCastException.
        return ((ScreenStack) activity.overlay.getRootController()).getTopScreen();
    }

    public static void settle(main activity) throws InterruptedException
    {
        // Up to 300 rounds, each advancing the looper clock by 20 ms and sleeping 20 ms for
        // background threads, which is about 6 s of real time. If no editor appears, the loop just
        // ends and the caller's asserts report it.
        for (int i = 0; i < 300 && !(top(activity) instanceof PhotoEditController); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Always runs 20 more rounds (about 0.4 s), so that work after the editor appears can
        // finish. These rounds also run when the first loop timed out, as for a picker result that
        // opens nothing.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Lets the main looper, and the app's background tasks, run for a while. */
    public static void idle() throws InterruptedException
    {
        // 40 rounds move the looper clock forward 800 ms and give background threads about 800 ms
        // of real time.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * One frame of the shown content, drawn at the given time as the render thread draws it: the
     * latest state, onPrepareDraw, tick, onDraw (no render thread runs under Robolectric).
     */
    public static Bitmap drawFrame(main activity, long time)
    {
        // Reads the panel's private source field by reflection, so renaming that field breaks
        // every frame drawn here.
        com.ixrerel.widget.TaskList<?> shown = ReflectionHelpers.getField(activity.panel, "source");
        com.ixrerel.widget.AboutPanel.DrawContext frame = new com.ixrerel.widget.AboutPanel.DrawContext();
        frame.taskList = shown;
        frame.panel = shown.current();
        shown.onPrepareDraw(frame);
        // Math.max keeps each side at least 1, because createBitmap throws on a zero width or
        // height, which the size can be before layout.
        Bitmap drawn = Bitmap.createBitmap(Math.max(1, (int) shown.size.width), Math.max(1, (int) shown.size.height),
                Bitmap.Config.ARGB_8888);
        frame.canvas = new android.graphics.Canvas(drawn);
        frame.time = time;
        // tick runs before the clip is read and before onDraw, so the frame draws the state at the
        // given time.
        frame.panel.tick(time);
        // The canvas is new and untransformed, so the clip is the whole bitmap.
        frame.canvas.getClipBounds(frame.clip);
        shown.onDraw(frame);
        return drawn;
    }

    /** The opened picture as the editor holds it. */
    public static Bitmap shown(PhotoEditController editor)
    {
        TimImageProxy image = editor.getPicture().sourceImageProxy();
        // The proxy's width and height are cast to int, which truncates any fraction.
        Bitmap shown = Bitmap.createBitmap((int) image.width, (int) image.height, Bitmap.Config.ARGB_8888);
        TimImageProxy.copyToBitmap(image.nativeHandle, 0, shown, TimImageProxy.MODE_TWO);
        return shown;
    }

    /** Opens a picture of the given pixels through main's picker result. */
    public static ViewController open(main activity, int[] px) throws Exception
    {
        return open(activity, px, W, H);
    }

    public static ViewController open(main activity, int[] px, int w, int h) throws Exception
    {
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // px must hold at least w × h values, since the stride is w.
        picture.setPixels(px, 0, w, 0, 0, w, h);
        // Every call writes the same file name in the cache, replacing the last picture.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the pixels come back exactly; the quality argument has no effect
            // on PNG.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return open(activity, Uri.fromFile(file));
    }

    /** Opens a colour ramp, written into px, and closes the free version's transparency note. */
    public static PhotoEditController openRamp(main activity, int[] px) throws Exception
    {
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff000000 | (i % W * 6) << 16 | (i / W * 8) << 8;
        PhotoEditController editor = (PhotoEditController) open(activity, px);
        // A PNG carries alpha, so the free version's transparency note is up: its OK closes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return editor;
    }

    /** Opens the picture the picker hands back. */
    public static ViewController open(main activity, Uri picked) throws Exception
    {
        // Request code 1 is the code main's picker result is fed in with throughout these tests.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        settle(activity);
        return top(activity);
    }

    @Test
    public void aPickedPictureOpensInTheEditorWithItsPixels() throws Exception
    {
        main activity = started();
        int[] px = new int[W * H];
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff000000 | (i % W * 6) << 16 | (i / W * 8) << 8 | 0x40;

        ViewController editor = open(activity, px);
        assertTrue(String.valueOf(editor), editor instanceof PhotoEditController);
        PicDocument document = ((PhotoEditController) editor).getPicture();
        Bitmap shown = shown((PhotoEditController) editor);
        assertEquals(W, shown.getWidth());
        assertEquals(H, shown.getHeight());
        int[] got = new int[W * H];
        shown.getPixels(got, 0, W, 0, 0, W, H);
        // Only the first and last pixels are compared, which catches a flipped or shifted copy at
        // the two corners.
        assertEquals(px[0], got[0]);
        assertEquals(px[W * H - 1], got[W * H - 1]);

        PhotoEditController controller = (PhotoEditController) editor;
        int objects = objectCount(controller);
        // Adds an empty ShapeElement through the document's action path, so that undo and redo can
        // be checked against it.
        controller.getContent().applyAndRestart(new AddObjectAction().setObject(new ShapeElement()));
        assertEquals(objects + 1, objectCount(controller));
        controller.onCancel(null); // the undo button
        assertEquals(objects, objectCount(controller));
        controller.onRevert(null); // the redo button
        assertEquals(objects + 1, objectCount(controller));
    }

    /** The picture's object ids, back to front; null before the first object. */
    public static IntList order(PhotoEditController editor)
    {
        PicDocument picture = editor.getPicture();
        // The main layer is read as an IntList of object ids; before any object is added it is
        // null.
        return (IntList) picture.getLayer(picture.getMainLayerId());
    }

    public static int objectCount(PhotoEditController editor)
    {
        IntList main = order(editor);
        // A missing main layer counts as zero objects.
        return main == null ? 0 : main.getSize();
    }

    @Test
    public void aPickerResultWithoutAPictureChangesNothing() throws Exception
    {
        main activity = started();
        ViewController before = top(activity);
        // A result that is OK but carries no data URI.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        settle(activity);
        // The top screen must be the same one as before, so nothing was pushed or replaced.
        assertEquals(before, top(activity));
    }
}
