/*
 * Decodes an image stream into a bitmap in the background and then hands the bitmap to the editor.
 * decodeBitmap first reads EXIF data from a buffered stream that is still at position 0, then
 * decodes with the request's options and always closes the stream. showBitmap clears the editor's
 * load task, then either reports failure or stores the bitmap as layer 0. cancel can stop a
 * running decode through the shared options object.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrerel.picsayfree.Editor;

import java.io.InputStream;

public class BitmapDecodeTask extends BackgroundTask
{
    final Editor editor;
    private InputStream in;
    private final ImageRequest ibo;

    private BitmapDecodeTask(Editor editor, InputStream in, ImageRequest op)
    {
        super();
        this.editor = editor;
        this.in = in;
        this.ibo = op;
    }
    
    public BitmapDecodeTask(Editor editor, InputStream in, ImageRequest op, TipCheckListener listener)
    {
        this(editor, in, op);
    }

    public Bitmap decodeBitmap(Void... params)
    {
        // EXIF is read from the raw bytes only before any byte has been consumed, so the range
        // 0..count covers the whole image.
        if (in instanceof BufferAccessInputStream) {
            BufferAccessInputStream buffer = (BufferAccessInputStream)in;
            if (buffer.getPosition() == 0) {
                ImageSession.readExifFromBytes(ibo, buffer.getBuffer(), 0, buffer.getCount());
                if (this.isCancelled())
                    return null;
            }
        }

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, ibo.options);
        } catch (Throwable ex) {
            bitmap = null;
        } finally {
            AppHelpers.closeQuietly(in);
            in = null;
        }
        return bitmap;
    }
    
    @Override
    public Object doInBackground(Object[] params)
    {
        return decodeBitmap((Void[])params);
    }
    
    public void showBitmap(Bitmap bitmap)
    {
        Editor.setLoadTask((BackgroundTask)null);

        if (bitmap == null) {
            editor.onLoadResult(-1);
        }
        else {
            ImageSession.layerBitmaps[0] = bitmap;
            if (editor.imageWidth > 0)
                editor.onSelect(editor.imageWidth, editor.imageHeight, ibo, null);
        }
    }

    @Override
    public void onPostExecute(Object result)
    {
        showBitmap((Bitmap)result);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        if (mayInterruptIfRunning)
            ibo.options.requestCancelDecode();
        return super.cancel(mayInterruptIfRunning);
    }

}
