/*
 * Replaces the source image with a rescaled one and multiplies the document scale by the stored
 * factor. onPrepare captures the current size and lets SetImageAction install the image. It then
 * sizes the viewport to the new source and restores the old bounds with the combined scale. The
 * factor is persisted as one float after the base fields.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;

import java.io.IOException;

public class ScaleDocumentAction extends SetImageAction {

	float scale;

	public ScaleDocumentAction setScale(TimImageProxy image, float scale) {
		// Returns null when the base class rejects the image.
		if (null == setImage(PicDocument.sourceImageKey, image)) return null;
		this.scale = scale;
		return this;
	}

	@Override
	public void onPrepare(HistoryDocument document) {
		// The size is captured before the base class swaps the image, so the snapshot holds the
		// pre-scale state.
		DocumentSizeAction.captureSize(document);

		super.onPrepare(document);

		PicDocument pic = (PicDocument)document.getOwnerObject();

		CGRect viewport = pic.getViewport().bounds;
		float ow = viewport.width;
		float oh = viewport.height;
		float currentScale = pic.getScale();
		
		LayoutItem source = pic.sourceImageProxy();

		pic.setViewport(source.width, source.height);
		// Scales compound: a current scale of 2 with a factor of 0.5 gives 1, while the bounds
		// keep the old width and height.
		currentScale *= this.scale;
		CGRect bounds = CGRect.obtain(0, 0, ow, oh);
		pic.getViewport().setScaleAndBounds(currentScale, bounds);
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		if (!super.canWrite(document, stream))
			return false;
		this.scale = stream.readFloat();
		return true;
	}

	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		super.write(document, stream);

		stream.writeFloat(this.scale);
	}

}
