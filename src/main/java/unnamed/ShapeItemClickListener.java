/*
 * Applies the balloonStyles entry at the clicked position, cast to TextStyle, to the dialog's
 * editor, passing null, 0, -1 and false otherwise, then redraws the preview.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

  class ShapeItemClickListener implements AdapterView.OnItemClickListener {
    ShapeItemClickListener(BalloonEditorDialog dialog) {
      this.owner = dialog;
    }

    final BalloonEditorDialog owner;

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l) {
      TextStyle textstyle = (TextStyle) BalloonEditorDialog.balloonStyles.get(i);
      owner.editor.applyProperties(null, 0f, -1, textstyle, false);
      owner.preview.invalidate();
    }
  }
