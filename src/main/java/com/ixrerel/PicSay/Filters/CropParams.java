/*
 * Crop settings stored as a filter: angle in degrees, a rect, a scale, a derived center and size,
 * and an aspect-ratio constraint. reset and isActive read the owning CropFilter's image so they
 * can compare the rect with the full image.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSay.FloatSize;
import com.ixrerel.PicSay.Action.SCKeyPSRectAction;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.SCKeyValueAction;

public class CropParams extends FilterBase {
	public float angle;
	public final FloatRect rect = new FloatRect();
	public float scale = 1.f;
	public final FloatPoint center = new FloatPoint();
	public final FloatSize size = new FloatSize();
	public final FloatPoint constrainAspectRatio = new FloatPoint();
	public int constrain;
	
	public CropParams() {
		constrain = 0;
	}

	@Override
	public int getTypeCode() {
		return 0x63726F70;
	}

	@Override
	public void reset(HistoryDocument action) {
		// Reads and writes pair.getCurrentParams() rather than this object's fields. Each change
		// is recorded through SCKeyValueAction first, and syncCenterAndSize then refreshes center
		// and size.
		final CropFilter pair = (CropFilter)action;
		final CropParams sp = pair.getCurrentParams();

		final LayoutItem item = pair.getImage();
		final float itemWidth = item.width;
		final float itemHeight = item.height;
		
		final FloatRect rect = sp.rect;
		final float f = sp.angle;

		CropParams fp;
		// A rotated current state always resets angle and rect. An unrotated one returns early when
		// its rect already covers the whole image.
		if (f != 0) {
			fp = pair.getCurrentParams();
			SCKeyValueAction.applyTo(pair, SCKeyFloatAction.class, "angle");

			fp.angle = 0;
		}
		else {
			// Returns when left ≤ 0, top ≤ 0, right ≥ width and bottom ≥ height all hold, so
			// nothing is recorded.
			if (!(rect.left > 0 || rect.top > 0 || rect.right < itemWidth || rect.bottom < itemHeight)) return;

			fp = pair.getCurrentParams();
		}

		SCKeyValueAction.applyTo(pair, SCKeyPSRectAction.class, "rect");

		fp.rect.set(0, 0, itemWidth, itemHeight);

		pair.syncCenterAndSize();
	}

	@Override
	public boolean isInteractive() {
		return true;
	}
	
	@Override
	public boolean isActive(HistoryDocument action) {
		// The cheap checks run first. The image is read only when the angle is 0, the scale is 1
		// and the rect starts at the origin, and a rect smaller than the image then still counts
		// as active.
		boolean result = angle != 0 || rect.left > 0 || rect.top > 0 || scale != 1;

		if (!result) {
			final LayoutItem item = ((CropFilter)action).getImage();
			final float width = item.width;
			final float height = item.height;
			
			result = rect.right < width || rect.bottom < height;
		}
		
		return result;
	}
}
