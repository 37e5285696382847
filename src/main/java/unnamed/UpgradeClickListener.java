package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.ixrerel.picsayfree.MainApp;

class UpgradeClickListener implements android.content.DialogInterface.OnClickListener {
	final EditorCanvas canvas;
	
	UpgradeClickListener(EditorCanvas canvas) {
		this.canvas = canvas;
	}
	
	/**
	 * Opens the upgrade page in a browser. The query carries the package-name suffix, the version
	 * code in hex, the device id when there is one, and whatever MainApp.appendDeviceParams adds.
	 */
	public void onClick(DialogInterface dialog, int which) {
		String upgradeUrl = canvas.editor.prefs.getString("pref_help", null);
		Uri.Builder builder = new Uri.Builder();
		builder.path("");
		try {
			PackageInfo pinfo = canvas.editor.getPackageManager().getPackageInfo(canvas.editor.getPackageName(), 0);
			String packageName = pinfo.packageName;
			// Keeps only the last dot-separated segment. A name with no dot is kept whole, because
			// lastIndexOf returns -1.
			packageName = packageName.substring(packageName.lastIndexOf('.') + 1);
			builder.appendQueryParameter("a", packageName);
			builder.appendQueryParameter("v", Integer.toHexString(pinfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) { }
		String android_id = null;
		try {
			android_id = Settings.System.getString(canvas.editor.getContentResolver(), Settings.System.ANDROID_ID);
			// An empty id counts as absent, so no empty "id" parameter is sent.
			if (android_id != null && android_id.length() <= 0) {
				android_id = null;
			}
		} catch (Exception e) { }
		if (android_id != null) {
			builder.appendQueryParameter("id", android_id);
		}
		MainApp.appendDeviceParams(builder, canvas.editor);
		// a stored help URL that is too short to be valid falls back to the default page
		if (upgradeUrl == null || upgradeUrl.length() <= 8) {
			upgradeUrl = "http://www.vendor.example/picsay/help/upgrade.php";
		}
		// The builder has an empty path and no scheme or host, so its string is only the query,
		// which is appended to the base URL.
		upgradeUrl += builder.toString();
		canvas.editor.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
	}
}
