/*
 * On message 1, when loadCount differs from count, copies it into count, then redraws the grid, or
 * creates and attaches the thumbnail adapter the first time.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class ListUpdateHandler extends Handler {
	final CategoryDialog owner;
		
	ListUpdateHandler(CategoryDialog parent) {
		owner = parent;
	}
		
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (owner.count != owner.loadCount) {
				owner.count = owner.loadCount;
				if (owner.adapter != null) owner.gridView.invalidateViews();
				else {
					owner.adapter = new ThumbnailAdapter(owner, owner.context);
					owner.gridView.setAdapter(owner.adapter);
				}
			}
		}
	}
}
