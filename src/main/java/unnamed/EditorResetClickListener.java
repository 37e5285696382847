/*
 * On click, calls the editor's saveImage with a null first argument, zero and false; the dialog
 * and the button pressed are ignored.
 */
package unnamed;

import android.content.DialogInterface;

import com.ixrerel.picsayfree.Editor;

public class EditorResetClickListener implements DialogInterface.OnClickListener {

  final Editor editor;
  
  public EditorResetClickListener(final Editor e) {
    editor = e;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    editor.saveImage(null, 0, false);
  }

}
