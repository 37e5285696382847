/*
 * Finishes the given TextLocation once its dialog is dismissed, however it was closed.
 */
package unnamed;

import android.content.DialogInterface;

import com.ixrerel.picsayfree.TextLocation;

public class DismissFinisher implements DialogInterface.OnDismissListener {
	final TextLocation location;

	public DismissFinisher(TextLocation location) {
		this.location = location;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		this.location.finish();
	}
}
