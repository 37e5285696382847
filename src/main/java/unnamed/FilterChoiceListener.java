/*
 * Applies the textSizes entry at the chosen list position to the balloon dialog's editor, then
 * redraws the preview.
 */
package unnamed;

import android.content.DialogInterface;

class FilterChoiceListener implements DialogInterface.OnClickListener {

  FilterChoiceListener(BalloonEditorDialog dialog) {
    this.owner = dialog;
  }

  final BalloonEditorDialog owner;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.editor.applyProperties(null, BalloonEditorDialog.textSizes[which], -1, null, false);
    owner.preview.invalidate();
  }
}
