/*
 * Turns a dialog click into a menu selection: the clicked position indexes
 * Editor.getTransformMenuIds(), 900 is added, and the result goes to onOptionsItemSelected
 * together with 900.
 */
package unnamed;

import android.content.DialogInterface;

import com.ixrerel.picsayfree.Editor;

public class OptionClickListener implements DialogInterface.OnClickListener {
    final Editor editor;

    public OptionClickListener(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        editor.onOptionsItemSelected(new EmptyMenuItem(900, Editor.getTransformMenuIds()[index] + 900));
    }
}
