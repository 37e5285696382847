package com.ixrerel.picsayfree;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderEditorTest
{
    static Uri picture(android.content.Context context, int color) throws Exception
    {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        for (int y = 0; y < 30; y++) for (int x = 20; x < 40; x++) b.setPixel(x, y, 0xffcc2200);
        File file = new File(context.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        com.ixrerel.PicSayUI.TextTest.Gallery.picture = file;
        Robolectric.setupContentProvider(com.ixrerel.PicSayUI.TextTest.Gallery.class, "media");
        return Uri.parse("content://media/external/images/media/1");
    }

    /** Draws the editor's frames for a while, as the screen would. */
    static void frames(Editor editor) throws Exception
    {
        android.view.View root = editor.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
            root.draw(new android.graphics.Canvas(screen));
        }
    }

    static int px(int x, int y)
    {
        return unnamed.ImageSession.renderScaled(40, 30, Bitmap.Config.ARGB_8888).getPixel(x, y);
    }

    @Test
    public void scratch() throws Exception
    {
        Uri uri = picture(org.robolectric.RuntimeEnvironment.getApplication(), 0xff336699);
        ActivityController<Editor> c = Robolectric.buildActivity(Editor.class, new Intent(Intent.ACTION_EDIT, uri));
        Editor editor = c.setup().get();
        frames(editor);
        System.out.println("EXP px before " + Integer.toHexString(px(2, 2)) + " " + Integer.toHexString(px(38, 2)));
        editor.onOptionsItemSelected(new unnamed.EmptyMenuItem(100, 104));
        frames(editor);
        android.widget.ListView list = (android.widget.ListView) editor.findViewById(android.R.id.list);
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, list.getAdapter().getItemId(last));
        frames(editor);
        System.out.println("EXP tool=" + editor.canvas.tool + " px during " + Integer.toHexString(px(2, 2)));
        editor.findViewById(R.id.done).performClick();
        frames(editor);
        System.out.println("EXP tool=" + editor.canvas.tool + " px after " + Integer.toHexString(px(2, 2)) + " " + Integer.toHexString(px(38, 2)));
        editor.onOptionsItemSelected(new unnamed.EmptyMenuItem(100, 107));
        frames(editor);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        org.robolectric.Shadows.shadowOf(d).clickOnItem(2);
        frames(editor);
        editor.onContextItemSelected(new unnamed.EmptyMenuItem(900, 903));
        frames(editor);
        System.out.println("EXP flipped " + Integer.toHexString(px(2, 2)) + " " + Integer.toHexString(px(38, 2)));
    }
}
