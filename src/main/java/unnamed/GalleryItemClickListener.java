/*
 * Returns the tapped recent session file to the caller as a file URI and closes the gallery.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.ixrerel.picsayfree.SessionGallery;

public class GalleryItemClickListener implements AdapterView.OnItemClickListener {

  final SessionGallery gallery;
  
  public GalleryItemClickListener(final SessionGallery g) {
    gallery = g;
  }

  @Override
  public void onItemClick(AdapterView parentView, View childView, int index, long id)
  {
    // index addresses recentAdapter.files directly, so the list must be backed by that same array.
    gallery.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery.recentAdapter.files[index])));
    gallery.finish();
  }
}
