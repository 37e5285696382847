/*
 * Applies the inherited colorMatrix either to the selected object of a PicDocument or to a
 * ColorMatrixHolder owner, pushing an undo record first when the history allows it.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.ColorMatrixHolder;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.Shared.HistoryDocument;

public class ApplyColorMatrixAction extends SetColorMatrixAction
{
	@Override
	public void onPrepare(HistoryDocument owner)
	{
		owner.checkVersion(this);

		Object contents = owner.getOwner();
		if(contents instanceof PicDocument)
		{
			PicDocument doc = (PicDocument)owner.getOwnerObject();
			Drawable2 layer = (Drawable2)doc.getLayerCopy(((ObjectSelectionController)owner).getSelectedIndex());
			layer.onTick(this, owner);

			if(owner.canSkip())
			{
				// Stickers with a shapeStyle, and all non-sticker objects, save their colors
				// through ObjectColorsAction; a sticker without one saves the matrix through
				// pushColorMatrix.
				if(layer instanceof StickerDrawable)
				{
					StickerDrawable sticker = (StickerDrawable)layer;
					if(sticker.shapeStyle != null)
						owner.removeChange(new ObjectColorsAction().loadColors(layer));
					else pushColorMatrix(owner);
				}
				else
					owner.removeChange(new ObjectColorsAction().loadColors(layer));
			}

			// The matrix is set after the undo record is taken, so that record holds the earlier
			// state.
			layer.setOriginalMatrix(colorMatrix);
		}
		else if(contents instanceof ColorMatrixHolder)
		{
			if(owner.canSkip())
				pushColorMatrix(owner);

			((ColorMatrixHolder)contents).setOriginalMatrix(colorMatrix);
		}
	}
}
