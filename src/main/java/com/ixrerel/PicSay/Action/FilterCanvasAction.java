/*
 * Marks a filter pass over the whole canvas: no pixels change here, only the item's bounds are
 * marked dirty for a BrushFilter and the canvas version is synced.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import com.ixrerel.PicSayUI.Filters.BrushFilter;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.LayoutItem;

public class FilterCanvasAction extends BaseAction implements RectTransform, Transformable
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
		if((item instanceof LayoutItem)
				&& (owner instanceof BrushFilter))
			((BrushFilter)owner).dirtyRect.copyFrom((Object)((LayoutItem)item).bounds);

		owner.checkVersion(this);
		if(owner instanceof ProxyHolder)
			CanvasVersionAction.syncVersion(owner, this);
	}
}
