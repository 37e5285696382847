/*
 * Dialog button handler that clears the objects on the editor's canvas; it does not check which
 * button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import com.ixrerel.picsayfree.Editor;

public class EditorOkListener implements DialogInterface.OnClickListener {

  public EditorOkListener(Editor editor) {
    super();
    this.editor = editor;
  }

  final Editor editor;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    editor.canvas.clearObjects();
  }
}
