/*
 * Inverts the mask canvas owned by the history, marks its bounds dirty for a BrushFilter and syncs
 * the canvas version.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import com.ixrerel.PicSayUI.Filters.BrushFilter;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.LayoutItem;

public class InvertMaskAction extends BaseAction implements RectTransform, Transformable
{
	@Override
	public CGRect transform(CGRect rect)
	{
		return CGRect.INFINITE;
	}

	@Override
	public void onPrepare(HistoryDocument owner)
	{
		Object item = owner.getOwner();
		if(item instanceof LayoutItem)
		{
			// Image proxies are inverted through their native handle; items of other kinds keep
			// their content.
			if(item instanceof TimImageProxy)
				TimImageProxy.invert(((TimImageProxy)item).nativeHandle);
			else if(item instanceof IndexedItem)
				((IndexedItem)item).state ^= 0xFFFFFFFF;

			if(owner instanceof BrushFilter)
				((BrushFilter)owner).dirtyRect.copyFrom((Object)((LayoutItem)item).bounds);
		}

		owner.checkVersion(this);
		if(owner instanceof ProxyHolder)
			CanvasVersionAction.syncVersion(owner, this);
	}
}
