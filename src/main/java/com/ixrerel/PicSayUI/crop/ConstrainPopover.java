/*
 * Shows aspect-ratio choices as a grid inside a popover panel. setOptions must run first: it keeps
 * the options and the selected index and creates the grid with 72-unit spacing.
 * onContainerAttached then sizes the grid to the panel and gives it an AspectRatioAdapter built
 * from those stored values.
 */
package com.ixrerel.PicSayUI.crop;

import app.view.AbsoluteLayout;
import app.view.ProgressActivity;
import app.view.ViewController;

import com.ixrerel.PicSayUI.crop.AspectRatioAdapter.RatioItem;
import com.ixrerel.widget.AdapterGridView;
import com.ixrerel.widget.AdapterLayout;

import IxraRio.CGSize;

import app.core.GenericArray;

public class ConstrainPopover extends ViewController {

	AdapterGridView listView;
	GenericArray<RatioItem> options;
	int selectedIndex;
	
	public ConstrainPopover(ProgressActivity context) {
		super(context);
	}

	public ConstrainPopover setOptions(GenericArray<RatioItem> options, int selectedIndex) {
		this.options = options.copy();
		this.selectedIndex = selectedIndex;
		
		listView = new AdapterGridView(getHostContext());
		listView.setSpacing(72f, 72f);
		setOffset(4 * 72f, 3 * 72f);
		return this;
	}
	
	@Override
	public void onContainerAttached() {
		AbsoluteLayout panelView = (AbsoluteLayout) getDocuments();
		CGSize parentSize = panelView.getLayoutSize();
		float dw = parentSize.width, dh = parentSize.height;
		
		AdapterGridView view = listView;
		AbsoluteLayout.setFrameDp(view, 0, 0, dw, dh).setGravity(18);
		
		view.setAdapter(new AspectRatioAdapter(options, selectedIndex));
		panelView.addView(view);
	}
	
	/**
	 * Returns null if setOptions has not run yet, since only setOptions creates the grid.
	 */
	public AdapterLayout getListView() {
		getDocuments();
		return listView;
	}

}
