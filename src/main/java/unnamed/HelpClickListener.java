package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixrerel.picsayfree.About;

/**
 * {@link View.OnClickListener} for opening the help web page of this app.
 */
public class HelpClickListener implements View.OnClickListener {
	final About about;
	
	public HelpClickListener(About parent) {
		about = parent;
	}
	
	@Override
	public void onClick(View v) {
		// startActivity throws ActivityNotFoundException when no app can view the URL.
		about.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/picsay/help/")));	
	}
}
