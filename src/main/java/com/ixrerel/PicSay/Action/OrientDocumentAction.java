/*
 * Replaces the source image with a reoriented one and reorients every object on the main layer to
 * match. onPrepare captures the current transforms, lets SetImageAction install the image, and
 * concatenates an orientation matrix built from the old viewport size onto each layer copy. For
 * transposed orientations it also swaps the viewport width and height. The orientation is
 * persisted after the base fields.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import android.graphics.Matrix;

import app.view.Graphics;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.ImageTransforms;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;

import java.io.IOException;

public class OrientDocumentAction extends SetImageAction {

	int orientation;

	public OrientDocumentAction setOrientation(TimImageProxy image, int orientation) {
		// Returns null when the base class rejects the image, so callers must check the result
		// before using it.
		if (null == setImage(PicDocument.sourceImageKey, image)) return null;
		this.orientation = orientation;
		return this;
	}

	@Override
	public void onPrepare(HistoryDocument document) {
		// Runs before super.onPrepare and before any viewport or layer change, so the captured
		// transforms are the ones in place before reorientation.
		DocumentTransfromAction.captureTransforms(document);

		super.onPrepare(document);

		PicDocument pic = (PicDocument)document.getOwnerObject();
		CGRect viewport = pic.getViewport().bounds;
		// The old viewport size is read before setViewport changes it. It sizes the orientation
		// matrix and, when transposed, the swapped bounds.
		float iw = viewport.width;
		float ih = viewport.height;
		float scale = pic.getScale();
		
		IntList layers = (IntList)pic.getLayer(pic.getMainLayerId());
		
		final int count = layers.getSize();
		if (count > 0) {
			Matrix transform = ImageTransforms.Orientations.applyOrientation(orientation, Graphics.transform, iw, ih);

			for (int i = 0; i < count; i++) {
				int layerId = layers.get(i);
				Drawable2 obj = (Drawable2)pic.getLayerCopy(layerId);
				obj.onTick(this, document);
				obj.concatMatrix(transform);
			}
		}
		
		if (ImageTransforms.Orientations.isTransposed(orientation)) {
			LayoutItem source = pic.sourceImageProxy();
			
			pic.setViewport(source.width, source.height);

			// Width and height swap: a 400x300 viewport becomes 300x400, and the scale read
			// earlier is kept.
			CGRect bounds = CGRect.obtain(0, 0, ih, iw);
			pic.getViewport().setScaleAndBounds(scale, bounds);
		}
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		if (!super.canWrite(document, stream))
			return false;
		// The orientation is read with getSize, matching the writeInt in write.
		orientation = stream.getSize();
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		super.write(document, stream);
		stream.writeInt(orientation);
	}
}
