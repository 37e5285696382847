/*
 * Reads a saved picture file into a sprite that shows its preview. The document is parsed from a
 * buffered data stream, its viewport becomes the owner and its stamp is copied, and then the
 * bitmap that follows in the same stream is decoded. If any step fails, an error is created,
 * passed to the holder when one is given, and handed to onDone; onDone is called here only on
 * failure.
 */
package com.ixrerel.PicSay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.ErrorInfo;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.LayoutItem;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileImageLoader extends BitmapSprite {
    @Override
    public boolean load(String path, ErrorInfo.ErrorHolder errH) {
        boolean ok = true;
        ErrorInfo err = null;
        boolean didload = false;
        InputStream instream = null;
        try {
            instream = new FileInputStream(path);
            // The same buffered stream feeds both the DataInputStream and the bitmap decoder, so
            // decoding starts right after the two ints read below.
            instream = new BufferedInputStream(instream, 4096);
            DataInputStream di = new DataInputStream(instream);
            PicDocument d = new PicDocument();
            d.readFrom(di, true);
            LayoutItem li = d.getViewport();
            setOwner(li);
            setStamp(d.getStamp());
            // The document is followed by a marker and a size for the embedded preview bitmap.
            if (di.readInt() == 1953000802 && di.readInt() > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeStream(instream, null, opts);
                if (bitmap != null) {
                    setBitmap(bitmap);
                    // The scale is the larger of the sprite-to-viewport ratios on each axis; a
                    // 400x200 sprite over a 200x200 viewport gives max(2, 1) = 2.
                    setScale(Math.max(this.width / li.width, this.height / li.height));
                } else {
                    ok = false;
                }
            } else {
                ok = false;
            }
            // Stays false when anything is thrown, since this line is then skipped.
            didload = ok;
        } catch (OutOfMemoryError e) {
        } catch (Throwable e) {
        }
        if (instream != null) {
            try {
                instream.close();
            } catch (Exception e) {
            }
        }
        if (!didload) {
            if (0 == 0) {
                err = new ErrorInfo();
            }
            if (errH != null) {
                errH.error = err;
            }
            onDone(err);
        }
        return didload;
    }
}
