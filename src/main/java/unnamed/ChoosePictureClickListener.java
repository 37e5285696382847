/*
 * Starts the image picker when the choose-picture button is clicked.
 */
package unnamed;

import android.view.View;

import app.view.PlatformCompat;

import com.ixrerel.picsayfree.PicSay;

/**
 * Click action of PicSay's choose-picture button: starts the image picker with request code 1,
 * whose result PicSay.onActivityResult opens in the Editor.
 */
public class ChoosePictureClickListener implements View.OnClickListener {
	final PicSay activity;

	public ChoosePictureClickListener(PicSay activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Request code 1 must match the code PicSay.onActivityResult checks.
		activity.startActivityForResult(PlatformCompat.instance.createImagePickerIntent(), 1);
	}
}
