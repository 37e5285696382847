/*
 * On click, starts the EULA activity with a VIEW intent aimed at its class, using the held About
 * activity as both context and launcher.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.ixrerel.picsayfree.About;
import com.ixrerel.picsayfree.EULA;

/**
 * {@link View.OnClickListener} for displaying the EULA through an intent.
 */
public class EulaClickListener implements View.OnClickListener {
	final About about;
		
	public EulaClickListener(About parent) {
		about = parent;
	}
	
	@Override
	public void onClick(View v) {
		about.startActivity(new Intent().setClass(about, EULA.class).setAction(Intent.ACTION_VIEW));
	}
}
