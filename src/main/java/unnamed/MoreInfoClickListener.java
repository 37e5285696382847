/*
 * Dialog button handler that opens a help page in a browser through an ACTION_VIEW intent on the
 * editor activity, appending a built relative query to a fixed base URL.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ixrerel.picsayfree.MainApp;

class MoreInfoClickListener implements android.content.DialogInterface.OnClickListener {
	final EditorCanvas canvas;
	
	MoreInfoClickListener(EditorCanvas canvas) {
		this.canvas = canvas;
	}
	
	/**
	 * Opens the "picsaypro.php" help page. The query holds the device id when present, plus the
	 * parameters added by MainApp.appendDeviceParams.
	 */
	public void onClick(DialogInterface dialog, int which) {
		Uri.Builder builder = new Uri.Builder();
		builder.path("picsaypro.php");
		String android_id = null;
		try {
			android_id = Settings.System.getString(canvas.editor.getContentResolver(), Settings.System.ANDROID_ID);
			// An empty id is treated as absent so that no blank id parameter is sent; lookup
			// failures are ignored so the page still opens.
			if (android_id != null && android_id.length() <= 0) {
				android_id = null;
			}
		} catch (Exception e) { }
		if (android_id != null) {
			builder.appendQueryParameter("id", android_id);
		}
		MainApp.appendDeviceParams(builder, canvas.editor);
		// The builder holds only a relative path and query, so its string is concatenated onto the
		// base URL.
		canvas.editor.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/picsay/help/" + builder.toString())));
	}
}
