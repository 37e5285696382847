/*
 * Handles two TextEdit messages: 1 pushes the trimmed text field contents into the text layer and
 * redraws the preview, and 2 shows the menu tip as a toast.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ixrerel.picsayfree.R;

class PickerMessageHandler extends Handler {
	final TextEdit owner;
			
	PickerMessageHandler(TextEdit parent) {
		super();
		owner = parent;
	}
			
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			owner.textLayer.update(owner.textField.getText().toString().trim(), -1.0f, null);
			owner.preview.invalidate();
		} else if (msg.what == 2) {
			Toast.makeText(owner.context, owner.context.getString(R.string.tip_menu), 5000).show();
		}
	}
}
