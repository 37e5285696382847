/*
 * Replaces the source image with a cropped proxy and moves every main-layer object so it keeps its
 * place on the new image. setCrop stores the crop image with its left, top, rotation and scale.
 * onPrepare captures the old transforms and size for undo, then swaps the image through
 * SetImageAction and resizes and rescales the viewport. Last, it concatenates one
 * translate-and-rotate matrix onto each object.
 */
package com.ixrerel.PicSay.Action;

import android.graphics.Matrix;

import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.LayoutItem;

import app.view.Graphics;

import java.io.IOException;

public class CropDocumentAction extends SetImageAction
{
	public CropDocumentAction setCrop(TimImageProxy crop, float left, float top, float rotation, float scale)
	{
		CropDocumentAction action = this;
		// Returns null instead of this when setImage rejects the crop, so callers must check the
		// result.
		if(setImage(PicDocument.sourceImageKey, crop) == null)
			action = null;
		else
		{
			this.left = left;
			this.top = top;
			this.rotation = rotation;
			this.scale = scale;
		}
		return action;
	}

	@Override
	public void onPrepare(HistoryDocument owner)
	{
		// Transforms are captured before anything changes, so the undo record holds the matrices
		// and size from before the crop.
		DocumentTransfromAction.captureTransforms(owner);

		// Centre of the old source image, read before super.onPrepare swaps it, and used as the
		// rotation pivot.
		LayoutItem source = ((PicDocument)owner.getOwner()).sourceImageProxy();
		float srcX = source.width * 0.5f, srcY = source.height * 0.5f;

		super.onPrepare(owner);

		PicDocument doc = (PicDocument)owner.getOwnerObject();
		// The effective scale is the document scale times the crop scale, e.g. 2 times 0.5 gives
		// 1; the offsets and pivot are divided by it.
		float scale = doc.getScale() * this.scale;
		LayoutItem crop = doc.sourceImageProxy();
		doc.setViewport(crop.width, crop.height);

		// scale crop bounds
		doc.getViewport().setScale(scale);

		IntList mainLayerIds = (IntList)doc.getLayer(doc.getMainLayerId());
		final int count = mainLayerIds.getSize();
		if(count > 0)
		{
			// Graphics.transform is a shared matrix; setTranslate resets it before the rotation is
			// added.
			Matrix copyMatrix = Graphics.transform;
			copyMatrix.setTranslate(-left / scale, -top / scale);
			if(rotation != 0)
				copyMatrix.preRotate(rotation, srcX / scale, srcY / scale);

			for(int i = 0; i < count; i++)
			{
				Drawable2 c = (Drawable2)doc.getLayerCopy(mainLayerIds.get(i));
				c.onTick(this, owner);

				// concatenate transform over original
				c.concatMatrix(copyMatrix);
			}
		}
	}

	@Override
	public boolean canWrite(HistoryDocument owner, DataStream stream)
	{
		if(!super.canWrite(owner, stream))
			return false;

		// Stream order is base data, then left, top, rotation and scale, matching write.
		left = stream.readFloat();
		top = stream.readFloat();
		rotation = stream.readFloat();
		scale = stream.readFloat();

		return true;
	}

	@Override
	public void write(HistoryDocument owner, DataStream stream) throws IOException
	{
		super.write(owner, stream);

		stream.writeFloat(left);
		stream.writeFloat(top);
		stream.writeFloat(rotation);
		stream.writeFloat(scale);
	}

	float left, top, rotation, scale;
}
