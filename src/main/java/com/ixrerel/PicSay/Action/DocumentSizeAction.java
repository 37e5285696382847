/*
 * Records and restores the viewport size and zoom. captureSize pushes an undo record with the
 * current width, height and scale unless a DocumentSizeAction is already on top. onPrepare resizes
 * the viewport to the source image and then applies the saved scale and bounds.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.LayoutItem;

import java.io.IOException;

public class DocumentSizeAction extends BaseAction
{
	public static void captureSize(HistoryDocument owner)
	{
		ObjectSelectionController controller = (ObjectSelectionController)owner;
		if(controller.canSkip())
		{
			BaseAction item = controller.getTopItem();
			if((item == null) || (item.getClass() != DocumentSizeAction.class))
			{
				PicDocument doc = (PicDocument)controller.getOwner();
				// Width and height come from the viewport bounds, and zoom from the document
				// scale.
				CGRect rc = doc.getViewport().bounds;

				DocumentSizeAction action = new DocumentSizeAction();
				action.width = rc.width;
				action.height = rc.height;
				action.zoom = doc.getScale();
				item = action;
			}

			controller.removeChange(item);
		}
	}

	@Override
	public void onPrepare(HistoryDocument owner)
	{
		PicDocument doc = (PicDocument)owner.getOwnerObject();
		LayoutItem crop = doc.sourceImageProxy();
		doc.setViewport(crop.width, crop.height);

		// Bounds are applied after setViewport, so the saved width and height replace the image
		// size.
		doc.getViewport().setScaleAndBounds(zoom, new CGRect(0, 0, width, height));
	}

	@Override
	public boolean canWrite(HistoryDocument owner, DataStream stream)
	{
		// Read in the order write uses: width, height, zoom.
		width = stream.readFloat();
		height = stream.readFloat();
		zoom = stream.readFloat();
		return true;
	}

	@Override
	public void write(HistoryDocument owner, DataStream stream) throws IOException
	{
		stream.writeFloat(width);
		stream.writeFloat(height);
		stream.writeFloat(zoom);
	}

	float width, height, zoom;
}
