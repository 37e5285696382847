/*
 * Edits the colour of a single sticker object, identified by stickerId. withSticker binds the tool
 * and then stores the id, and saveState persists it under "sticker". onAttached points the host's
 * source layer at the sticker before the base class attaches. canAccept turns the current filter
 * into a ColorMatrix and records it on the selected sticker as one history group.
 */
package com.ixrerel.PicSayUI.Filters;

import android.graphics.ColorMatrix;

import com.ixrerel.PicSay.Action.ApplyColorMatrixAction;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.HistoryDocument;

import app.core.StateStore;
import app.view.ProgressActivity;

public class StickerFilter extends TransformedFilterTool {

	int stickerId;
	
	public StickerFilter(ProgressActivity context, FilterImageRenderer imageRender) {
		super(context, imageRender);
	}

	public FilterPanel withSticker(FilterToolBase host, int stickerId, PicDocument source) {
		// If binding fails, the sticker id is not stored and null is returned.
		if (super.bind(host, source) == null) {
			return null;
		}
		
		this.stickerId = stickerId;
		
		return this;
	}

	@Override
	public void saveState(StateStore state) {
		state.setInt(stickerId, "sticker");
		
		super.saveState(state);
	}

	@Override
	public void onAttached(HistoryDocument canvas) {
		// Must run before the base class attaches, so the base sees the sticker's layer as its
		// source.
		host2.setSourceLayerIndex(stickerId);
		super.onAttached(canvas);
	}

	@Override
	public boolean canAccept(HistoryDocument canvas) {
		if (canApply(getContent())) {
			FilterBase filter = getFilter();
			ObjectSelectionController objectSelection = (ObjectSelectionController)canvas;
			
			// Reset, select, add and commit form one group, so the sticker's color edit is
			// committed as one change.
			objectSelection.resetAndStart();
			objectSelection.selectObject(stickerId);
			
			// The filter's native object is cast to a float array to build the matrix.
			ColorMatrix matrix = new ColorMatrix((float[])filter._nativeObject(0, 0f));
			
			objectSelection.addChange( new ApplyColorMatrixAction().setColorMatrix(matrix) );
			objectSelection.resetAndStop();
			return true;
		}

		// When the content cannot be applied, the canvas is left untouched.
		return false;
	}
	
}
