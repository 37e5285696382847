/*
 * On click, opens a panel-themed dialog filled by a color picker that starts from the owner's
 * color-button color, then starts its slide animation with 250. The picker reports to a
 * DialogResultHandler built from this listener and the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixrerel.picsayfree.R;

class PanelClickListener
	implements View.OnClickListener
{
	final ResizeDialog owner;

	PanelClickListener(ResizeDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view)
	{
		Dialog modalParent = new Dialog(owner.context, R.style.Theme_Panel);

		ColorPickerView picker = new ColorPickerView(owner.context);
		picker.setListener(new DialogResultHandler(this, modalParent));
		picker.init(7,
			owner.colorButton.color,
			0, 0);

		modalParent.addContentView(picker, new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT));
		modalParent.show();

		picker.createSlideAnimation(true, 250L);
	}
}
