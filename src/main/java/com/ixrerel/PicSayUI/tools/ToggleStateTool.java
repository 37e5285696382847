/*
 * On a long press, flips a two-value tag on the selected picture item and asks the owner to
 * refresh the selection. Stretched stickers and non-picture layers are left unchanged.
 */
package com.ixrerel.PicSayUI.tools;

import com.ixrerel.PicSay.Node;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.PictureItem;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.widget.PanZoomListener;

public abstract class ToggleStateTool extends BaseTool {
	@Override
	public boolean onLongPress(PanZoomListener listener) {
		// only picture items carry the toggle state
		PicDocument renderer = (PicDocument) ((ObjectSelectionController) document).getDocument();
		Node layer = renderer.getLayer(selectedId);
		if (layer instanceof PictureItem) {
			PictureItem item = (PictureItem) renderer.getLayer(selectedId);
			// If this is a stretched sticker, skip toggling.
			boolean stretchedSticker = layer instanceof StickerDrawable ? ((StickerDrawable)layer).isStretched() : false;
			if (!stretchedSticker) {
				int state = item.tag + 1;
				// Steps the tag 0 to 1 and 1 back to 0; any value above 1 also returns to 0.
				item.tag = state > 1 ? 0 : state;
				owner.refreshSelection();
			}
		}
		return true;
	}
}
