/*
 * Runs TextLocation's location steps on the handler's thread. Message 1 carries the lookup result:
 * a String array fills the list with a slide-in animation, while null shows error dialog 1 with
 * arg1 as the error. Message 2 polls for a fix every 600 ms, counting attempts in arg1.
 */
package unnamed;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;

import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.TextLocation;

public class LocationHandler extends Handler {
	final TextLocation owner;
		
	public LocationHandler(TextLocation parent) {
		owner = parent;
	}
		
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			// The finder is cleared at once, so only the first result per lookup is handled and
			// later ones are ignored.
			if (owner.locationFinder != null) {
				owner.locationFinder = null;
				owner.setLoadingIndicator(false);
				if (msg.obj != null) {
					owner.locationError = 0;
					owner.locationInfo = (String[])msg.obj;
					owner.setListAdapter(new ArrayAdapter<String>(owner, android.R.layout.simple_list_item_1, owner.locationInfo));
					// Rows slide in from one full width to the right over 100 ms.
					TranslateAnimation finProAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
					finProAnimation.setDuration(100);
		
					LayoutAnimationController finalSet = new LayoutAnimationController(finProAnimation);
					owner.getListView().setLayoutAnimation(finalSet);
				} else {
					owner.locationError = msg.arg1;
					owner.showDialog(1);
				}
			}
		} else if (msg.what == 2) {
			Location location = TextLocation.fetchLocation(owner);
			if (location != null) {
				TextLocation.stopUpdates(owner);
				owner.onLocationFound(location);
			} else if (msg.arg1 == 15) {
				TextLocation.stopUpdates(owner);
				owner.locationError = R.string.location_nolocation;
				owner.showDialog(1);
			} else owner.handler.sendMessageDelayed(owner.handler.obtainMessage(2, msg.arg1 + 1, 0), 600);
		}
	}
}
