/*
 * Keeps the two size fields of a ResizeDialog in proportion. When the field at one index changes,
 * its text is read as a number and clamped to 1..4096. If the flag bit with value 2 is set, the
 * number is scaled by the original size ratio and written into the other field.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

public class AspectRatioWatcher
    implements TextWatcher
{
    final ResizeDialog owner;
    final int index;

    public AspectRatioWatcher(ResizeDialog owner, int index)
    {
        this.owner = owner;
        this.index = index;
    }

    public void afterTextChanged(Editable s)
    {
        if ((index < 0) || owner.updating)
            return;

        int val;
        String text = s.toString();
        if ((text == null) || (text.length() <= 0)) {
            val = 0;
        }
        else {
            try {
                val = Integer.valueOf(text);
            } catch (NumberFormatException e) {
                val = 0;
            }
        }

        if (val <= 0)
            val = 1;
        else if (val > 4096)
            val = 4096;

        if ((owner.flags & 2) != 0) {
            // apply aspect ratio
            val = Math.round((float)val / owner.originalSize[index] *
                             owner.originalSize[1 - index]);
            if (val <= 0) val = 1;
            // The updating flag makes the other field's own watcher return at once, so this
            // setText does not bounce back into this field.
            owner.updating = true;
            try {
                owner.sizeFields[1 - index].setText(String.valueOf(val));
            } finally {
                owner.updating = false;
            }
        }

        return;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        
    }

}
