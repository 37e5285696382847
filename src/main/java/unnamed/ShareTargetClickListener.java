/*
 * Handles a tap in the share-target list. A target whose specificIndex is 0 saves the image. A
 * share or attach target gets the image rendered at a size chosen by package, inserted as a JPEG
 * URI and sent through an explicit intent. Afterwards the editor is refreshed or its canvas
 * released, and an export failure shows an error dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.R;

public class ShareTargetClickListener implements AdapterView.OnItemClickListener {
  
  final Editor editor;
  
  public ShareTargetClickListener(final Editor e) {
    editor = e;
  }

  public void onItemClick(AdapterView parentView, View childView, int index, long id) {
    // A null item is ignored.
    final ResolveInfo info = ((ShareTargetAdapter) parentView.getAdapter()).getItem(index);
    if (info == null)
      return;

    // Quality 90 is used in every branch.
    int defaultQuality = 90;
    
    if (info.specificIndex == 0) {
      editor.saveImage(null, -1, false);
      return;
    }
    
    final int w = editor.imageWidth;
    final int h = editor.imageHeight;

    boolean attach = false;
    int errMsg = 0;
    
    // specificIndex 1 sends the image, and 2 attaches it but also needs activityInfo; any other
    // value goes straight to the cleanup below.
    if (info.specificIndex == 1 || (info.specificIndex == 2 && info.activityInfo != null)) {
      final Intent shareIntent = new Intent();
      final ActivityInfo activity = info.activityInfo;
      Uri resultUri;

      int tw = w, th = h;

      // Messaging gets 480x320 or 320x480 depending on orientation, and contacts gets 480x480; the
      // wallpaper activity keeps the full size and is the only branch that leaves attach false.
      if ("com.android.mms".equals(activity.applicationInfo.packageName)) {
        if (w > h) {
          defaultQuality = 90;
          tw = 480;
          th = 320;
        } else {
          defaultQuality = 90;
          tw = 320;
          th = 480;
        }
        attach = true;
      } else if ("com.android.contacts".equals(activity.applicationInfo.packageName)) {
        defaultQuality = 90;
        tw = 480;
        th = 480;
        attach = true;
      } else if ("com.android.camera.Wallpaper".equals(activity.name)) {
        // keep the image size
      } else {
        // Use optional signature and subject.
        String text = editor.prefs.getString("pref_signature", null);
        // Missing or empty values add no extra.
        if (text != null && text.length() > 0)
          shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        text = editor.prefs.getString("pref_subject", null);
        if (text != null && text.length() > 0)
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
        attach = true;        
      }

      if (shareIntent != null) {
        ImageSession.commitSession(false);
        final Bitmap bitmap = ImageSession.renderScaled(tw, th, Bitmap.Config.ARGB_8888);
        resultUri = Editor.insertBitmapFor(editor, bitmap, defaultQuality, true, attach);
        // A null URI triggers one retry with the fourth argument false; a second null sets the
        // error message.
        if (resultUri == null)
          resultUri = Editor.insertBitmapFor(editor, bitmap, defaultQuality, false, attach);
        if (resultUri == null) {
          errMsg = R.string.msg_picexport_general;
        } else {
          shareIntent.setType("image/jpeg");
          if (info.specificIndex == 1) { // share
            shareIntent.putExtra(Intent.EXTRA_STREAM, resultUri);
            shareIntent.setAction(Intent.ACTION_SEND);
          }
          else if (info.specificIndex == 2) { // attachment
            shareIntent.setData(resultUri);
            shareIntent.setAction(Intent.ACTION_ATTACH_DATA);
          }
          // The component pins the chosen activity; exitEditor runs before the launch, and a
          // launch failure is silently ignored.
          shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          shareIntent.setComponent(new ComponentName(activity.applicationInfo.packageName, activity.name));
          editor.exitEditor();
          try {
            editor.startActivity(shareIntent);
          } catch (Throwable e) {
            // e.g. no activity to handle the intent
          }
        }
      }
    }
    
    // If the editor is finishing, its canvas is released instead of refreshed.
    if (! editor.isFinishing()) {
      editor.canvas.refresh(false);
      editor.hideContainer(1);
    } else {
      editor.canvas.release();
    }

    if (errMsg != 0) {
      AlertDialog.Builder errorDialog = new AlertDialog.Builder(editor);
      errorDialog.setTitle(R.string.title_dialog_error);
      errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
      errorDialog.setMessage(errMsg);
      errorDialog.setPositiveButton(R.string.ok, null);
      
      final AlertDialog dlg = errorDialog.create();
      // The dialog is registered with the canvas before it is shown.
      editor.canvas.trackDialog(dlg);
      dlg.show();
    }

  }
}
