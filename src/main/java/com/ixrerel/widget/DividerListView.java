/*
 * Stacks one fixed-height row per adapter item down the view and draws a one-pixel divider under
 * every row but the last. onAdapterChanged places rows at a stride of the item height plus one
 * pixel when a divider exists. It reuses a child already present at each index and asks the
 * adapter only for the missing ones. onDraw then paints the divider along each child's bottom
 * edge, so rows must be laid out before the dividers line up.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import app.view.AbsoluteLayout;
import com.ixrerel.picsayfree.R;

public class DividerListView extends AdapterLayout {
	Drawable divider;
	
	public DividerListView(Context context) {
		super(context);
		
		divider = context.getResources().getDrawable(R.drawable.options_divider);
		// A view group skips onDraw by default, and the dividers would then never be painted.
		setWillNotDraw(false);
	}
	
	@Override
	public void onAdapterChanged() {
		Adapter adapter = this.adapter;
		if (adapter != null) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			
			boolean hasDivider = divider != null;
			int itemHeight = getContext().getResources().getDimensionPixelSize(R.dimen.filter_options_item_height);
			int width = lp.width;
			
			float y = 0.0f;
			int count = adapter.getCount();
			// With an item height of 40 and a divider, rows start at y 0, 41 and 82, leaving the
			// one-pixel gaps that onDraw fills.
			for (int i = 0; i < count; ++i, y += itemHeight + (hasDivider ? 1 : 0)) {
				View child = getChildAt(i);
				boolean didCreate = child == null;
				if (didCreate)
					child = adapter.getView(i, null, this);
				
				// Every row takes the width from this view's own layout params, so those params
				// must be set before the adapter changes.
				AbsoluteLayout.setFrame(child, 0.0f, y, width, itemHeight).setGravity(2);
				
				if (didCreate)
					addView(child);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable divider = this.divider;
		if (divider != null) {
			int width = getWidth();
			// Drawing stops one child short so no divider follows the final row; with no children
			// the count is -1 and nothing is drawn.
			int count = getChildCount() - 1;
			for (int i = 0; i < count; ++i) {
				View child = getChildAt(i);
				int bottom = child.getBottom();
				
				divider.setBounds(0, bottom, width, bottom + 1);
				
				divider.draw(canvas);
			}
		}
	}
}
