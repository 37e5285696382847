/*
 * Runs on its own thread and walks the zip entries of the stream, decoding each file entry into a
 * bitmap: prp names go through VectorPictureDecoder, others through BitmapFactory as ARGB_8888.
 * Pictures fill the owner's names and thumbnails arrays, created on the first success with room
 * for 32, and loadCount follows each one. The handler gets message 1 with the count every eight
 * pictures and once when the walk ends without an IOException. Interrupting the thread stops the
 * walk.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

 /**
  * Loads the bitmaps of a zip stream for the category dialog.
  */
class ZipBitmapLoader extends Thread {

  final CategoryDialog owner;
  InputStream input;

  ZipBitmapLoader(CategoryDialog owner, InputStream input) {
    super();
    this.owner = owner;
    this.input = input;
  }

  @Override
  public void run() {
    ZipInputStream zip = null;
    try {
      zip = new ZipInputStream(input);
      ZipEntry entry;
      byte[] buffer = new byte[4096];
      int index=0;
      String[] names = null;
      Bitmap[] bitmaps = null;
      CategoryDialog dialog = owner;
      loop:
      while (!isInterrupted() && (entry = zip.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          String name = entry.getName();
          Bitmap bitmap;
          BufferAccessInputStream stream = null;
          try {
            try {
              // All entries share one buffer; the finally block reads it back from the stream so
              // the next entry reuses it.
              stream = new BufferAccessInputStream(zip, buffer);

              if ("prp".equalsIgnoreCase(AppHelpers.getFileExtension(name))) {
                bitmap = new VectorPictureDecoder().decodeBitmap(stream, 90, null);
              } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeStream(stream, null, options);
              }

            } finally {
              if (stream != null) {
                buffer = stream.getBuffer();
              }
            }
          } catch (Exception exception) {
            bitmap = null;
          } catch (Throwable error) {
            Log.e("PicSay", "Not Enough Memory");
            bitmap = null;
          }
          if (bitmap != null && !isInterrupted()) {
            if (names == null) {
              names = new String[32];
              bitmaps = new Bitmap[32];
              dialog.names= names;
              dialog.thumbnails = bitmaps;
            } else if (index >= names.length) {
              break loop; // no room for more entries
            }
            names[index] = name;
            bitmaps[index] = bitmap;
            ++index;

            dialog.loadCount = index;

            // send a notification of updates.
            if ((index & 7) == 0) {
              dialog.handler.sendMessageDelayed(
                  dialog.handler.obtainMessage(1, (int) index, 0),
                  0);
            }
          }
        }
        // Runs for directories and failed decodes too, before the next entry is read.
        zip.closeEntry();
      }
      owner.handler.sendMessage(owner.handler.obtainMessage(1, index, 0));
    } catch (IOException ignored) {
    } finally {
      if (zip != null) {
        try {
          zip.close();
        } catch (IOException ignored){
        }
      }
    }
  }
}
