/*
 * Loads one file's thumbnail through ImageSession off the calling thread, then posts itself to the
 * gallery's handler as message 1 so the receiver can read bitmap, target and index.
 */
package unnamed;

import android.graphics.Bitmap;

import com.ixrerel.picsayfree.SessionGallery;

import java.io.File;

public class BitmapLoadTask implements Runnable {

  final SessionGallery gallery;
  final File file;
  final GalleryAdapter target;

  Bitmap bitmap;
  final int index;

  public BitmapLoadTask(SessionGallery activity, File file, GalleryAdapter target, int taskIndex) {
    super();

    gallery = activity;
    bitmap = null;

    this.file = file;
    this.target = target;

    index = taskIndex;
  }

  @Override
  public void run() {
    Bitmap bitmap = ImageSession.loadThumbnail(file);
    // Stored before the message is sent, so the handler finds the result.
    this.bitmap = bitmap;

    SessionGallery gallery = this.gallery;
    SessionGallery.getHandler(gallery)
    .sendMessage(
      SessionGallery.getHandler(gallery)
      .obtainMessage(1, this)
    );
  }
}
