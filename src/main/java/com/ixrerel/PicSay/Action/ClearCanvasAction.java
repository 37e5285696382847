/*
 * Clears the history's canvas item to zero, marks its whole bounds dirty for a BrushFilter and
 * syncs the canvas version.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import com.ixrerel.PicSayUI.Filters.BrushFilter;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.LayoutItem;

public class ClearCanvasAction extends BaseAction implements RectTransform, Transformable
{
	@Override
	public CGRect transform(CGRect rect)
	{
		// An infinite rect reports that the whole canvas may change.
		return CGRect.INFINITE;
	}

	@Override
	public void onPrepare(HistoryDocument owner)
	{
		Object item = owner.getOwner();
		if(item instanceof LayoutItem)
		{
			// Only the first matching kind is cleared: an image proxy is filled, a sprite's bitmap
			// is erased and an indexed item's state is reset to 0.
			if(item instanceof TimImageProxy)
			{
				((TimImageProxy)item).fill(0x00);
			}
			else if(item instanceof CanvasSprite)
				((CanvasSprite)item).ensureBitmap().eraseColor(0x00000000);
			else if(item instanceof IndexedItem)
				((IndexedItem)item).state = 0;

			if(owner instanceof BrushFilter)
				((BrushFilter)owner).dirtyRect.copyFrom((Object)((LayoutItem)item).bounds);
		}

		owner.checkVersion(this);
		if(owner instanceof ProxyHolder)
			CanvasVersionAction.syncVersion(owner, this);
	}
}
