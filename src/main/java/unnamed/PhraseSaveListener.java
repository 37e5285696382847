/*
 * Saves the phrase being edited through the content resolver when the dialog button is clicked,
 * then finishes the editor.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ixrerel.picsayfree.PhraseEditor;

public class PhraseSaveListener implements DialogInterface.OnClickListener {
	final PhraseEditor editor;

	public PhraseSaveListener(PhraseEditor editor) {
		this.editor = editor;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = editor.getIntent();
		ContentResolver resolver = editor.getContentResolver();
		String body = editor.phraseText.getText().toString();
		int length = body.length();
		Uri url = intent.getData();

		// An open cursor means an existing phrase is loaded. It is closed and cleared first; then
		// the row is updated with the text, or deleted when the text is empty, and the result is
		// OK either way.
		if (PhraseEditor.getCursor(editor) != null) {
			PhraseEditor.getCursor(editor).close();
			PhraseEditor.setCursor(editor, null);

			if (length > 0) {
				ContentValues values = new ContentValues(1);
				values.put("phrase", body);
				resolver.update(url, values, null, null);
			} else {
				resolver.delete(url, null, null);
			}
			editor.setResult(Activity.RESULT_OK);
		} else {
			// A new phrase is inserted only when it is non-empty, and RESULT_OK is set only if
			// insert returned a Uri.
			if (length > 0) {
				ContentValues values = new ContentValues(1);
				values.put("phrase", body);

				if (resolver.insert(url, values) != null) {
					editor.setResult(Activity.RESULT_OK);
				}
			}
		}
		editor.finish();
	}
}
