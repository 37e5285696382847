/*
 * On click, shows a titled list dialog of the insert_text items and hands item choices to an
 * InsertDataClickListener built around this listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.R;

class InsertTextClickListener implements View.OnClickListener {
	final EditorPanel panel;

	InsertTextClickListener(EditorPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.panel.context);
		builder.setTitle(R.string.insert_text);
		builder.setItems(R.array.insert_text, new InsertDataClickListener(this));
		// The dialog is passed to the editor canvas's trackDialog before it is shown; the cast
		// requires panel.context to be an Editor.
		AlertDialog dialog = builder.create();
		((Editor) this.panel.context).canvas.trackDialog(dialog);
		dialog.show();
	}
}
