/*
 * Delivers finished thumbnail loads on the handler's thread: shows the bitmap in the view tagged
 * with the task's file and stores it through the task's target.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.SessionGallery;

public class ImageLoadHandler extends Handler {
  
  final SessionGallery gallery;
  
  public ImageLoadHandler(final SessionGallery g) {
    gallery = g;
  }

  @Override
  public void handleMessage(Message msg)
  {
    if (msg.what == 1 && msg.obj != null) {
      BitmapLoadTask task = (BitmapLoadTask) msg.obj;
      msg.obj = null;
      
      // The view is found by a tag equal to the task's file, so a reused view that now carries
      // another tag is skipped.
      View v = gallery.findViewById(R.id.container).findViewWithTag(task.file);
      if (v != null && (v instanceof ImageView)) {
        // Clearing the tag stops a later message from matching this view.
        v.setTag(null);
        if (task.bitmap != null)
          ((ImageView) v).setImageBitmap(task.bitmap);
      }
      // The thumbnail is stored even when no view was found.
      if (task.bitmap != null)
        task.target.setThumbnail(task.index, task.file, task.bitmap);
    }
    
  }

}
