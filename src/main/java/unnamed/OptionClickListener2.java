/*
 * Handles a choice in an options dialog by opening a ColorPickerView panel on the Editor's canvas.
 * The chosen position indexes two parallel arrays: clickRouter gives the id passed to
 * FilterValueCallback, presCallable the value passed to init.
 */
package unnamed;

import android.content.DialogInterface;

import com.ixrerel.picsayfree.Editor;

class OptionClickListener2 implements DialogInterface.OnClickListener {
    final int[] clickRouter;
    final int[] presCallable;
    final TextEdit textEdit;

    OptionClickListener2(TextEdit textEdit, int[] clickRouter, int[] presCallable) {
        this.textEdit = textEdit;
        this.clickRouter = clickRouter;
        this.presCallable = presCallable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which must be a valid index into both arrays, since the same index reads presCallable
        // below.
        int target_id = clickRouter[which];
        ColorPickerView aview =
                new ColorPickerView(textEdit.context);
        aview.setListener(
                new FilterValueCallback(this, target_id));
        aview.init(7, presCallable[which], 0, 0);
        ((Editor) textEdit.context).canvas.showPanel(aview, true);
    }
}
