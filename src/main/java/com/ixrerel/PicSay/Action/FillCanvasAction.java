/*
 * Fills the history's canvas item with one color, marks its bounds dirty for a BrushFilter and
 * syncs the canvas version. The color is the only field serialized after the base data.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import com.ixrerel.PicSayUI.Filters.BrushFilter;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.LayoutItem;

import java.io.IOException;

public class FillCanvasAction extends BaseAction implements RectTransform, Transformable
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
			// Only the first matching kind is filled; an indexed item stores the color as its
			// state.
			if(item instanceof TimImageProxy)
				((TimImageProxy)item).fill(color);
			else if(item instanceof CanvasSprite)
				((CanvasSprite)item).ensureBitmap().eraseColor(color);
			else if(item instanceof IndexedItem)
				((IndexedItem)item).state = color;

			if(owner instanceof BrushFilter)
				((BrushFilter)owner).dirtyRect.copyFrom((Object)((LayoutItem)item).bounds);
		}

		owner.checkVersion(this);
		if(owner instanceof ProxyHolder)
			CanvasVersionAction.syncVersion(owner, this);
	}

	@Override
	public boolean canWrite(HistoryDocument owner, DataStream stream)
	{
		if(!super.canWrite(owner, stream))
			return false;

		// The color is read as one int, pairing with writeInt in write.
		color = stream.getSize();
		return true;
	}

	@Override
	public void write(HistoryDocument owner, DataStream stream) throws IOException
	{
		super.write(owner, stream);
		stream.writeInt(color);
	}

	public int color;
}
