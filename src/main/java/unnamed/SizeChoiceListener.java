/*
 * Sets the editor's typeface from a dialog choice, reapplies its text and redraws the preview.
 */
package unnamed;

import android.content.DialogInterface;

class SizeChoiceListener implements DialogInterface.OnClickListener {
  final BalloonEditorDialog owner;

  SizeChoiceListener(BalloonEditorDialog dialog) {
    owner = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // With 8 fonts, choice 0 picks font 3; with fewer than five the offset is 0.
    int min = PicElement.fontManager.getFontCount() - 5;
    if (min < 0) {
      min = 0;
    }
    owner.editor.setTypeface(which + min);
    owner.editor.applyProperties(owner.editor.text, 0, -1, null, false);
    owner.preview.invalidate();
  }
}
