/*
 * Swatch click handler that reports the pattern colour with code -1, or, with no pattern, only
 * alphaMask with code 2.
 */
package unnamed;

import android.view.View;

final class SwatchClickListener implements View.OnClickListener
{
    final ColorPickerView owner;

    SwatchClickListener(final ColorPickerView owner)
    {
        this.owner = owner;
    }

    public void onClick(final View view)
    {
        if (this.owner.pattern != null)
        {
            this.owner.listener.onResult(-1, this.owner.pattern.color);
        }
        else
        {
            this.owner.listener.onResult(2, this.owner.alphaMask);
        }
    }

}
