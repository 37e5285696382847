/*
 * Handles a pick in a list dialog by opening a color picker panel on the editor canvas. The chosen
 * position picks an entry from each of two parallel arrays: the first goes to a ValueSetter
 * listener, and the second sets the picker's initial value.
 */
package unnamed;

import android.content.DialogInterface;

import com.ixrerel.picsayfree.Editor;

class ApplyChoiceListener
    implements DialogInterface.OnClickListener
{
    final BalloonEditorDialog owner;
    final int[] firstValues;
    final int[] secondValues;

    ApplyChoiceListener(BalloonEditorDialog owner, int[] firstValues, int[] secondValues)
    {
        super();
        this.owner = owner;
        this.firstValues = firstValues;
        this.secondValues = secondValues;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        int modValue = firstValues[which];

        ColorPickerView picker = new ColorPickerView(owner.context);
        picker.setListener(new ValueSetter(this, modValue));
        picker.init(7, secondValues[which], 0, 0);
        ((Editor)owner.context).canvas.showPanel(picker, true);
    }

}
