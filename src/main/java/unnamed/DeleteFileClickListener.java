/*
 * Deletes the gallery's pending session, drops its entry from the current adapter, then clears the
 * pending file.
 */
package unnamed;

import android.content.DialogInterface;

import com.ixrerel.picsayfree.SessionGallery;

import java.io.File;

public class DeleteFileClickListener implements DialogInterface.OnClickListener {

  final SessionGallery gallery;
  
  public DeleteFileClickListener(final SessionGallery g)
  {
    gallery = g;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    ImageSession.deleteSession(gallery.pendingDeleteFile);
    final File[] files = gallery.currentAdapter.files;
    // Searches linearly with equals and removes only the first match; if nothing matches, the list
    // is left unchanged.
    for (int i = 0; i < files.length; ++i) {
      if (files[i].equals(gallery.pendingDeleteFile)) {
        gallery.currentAdapter.removeAt(i);
        break;
      }
    }
    gallery.pendingDeleteFile = null;
  }
}
