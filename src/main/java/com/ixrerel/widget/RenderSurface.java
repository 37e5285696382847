/*
 * A SurfaceView that passes surface events to its owning RenderThread. surfaceChanged records the
 * size and marks a redraw. When this surface is the owner's current layer, it does that under the
 * owner's lock, enables the filter, resets lastIndex and wakes the thread. surfaceDestroyed marks
 * the surface invalid, and setLayoutParams sends the new size to the owner's renderer. prepare,
 * drawFrame, release and setListener do nothing here, and the two boolean ones return false.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.view.AbsoluteLayout;

import IxraRio.CGSize;

@SuppressWarnings({"UnusedDeclaration", "EmptyMethod"})
public class RenderSurface extends SurfaceView implements SurfaceHolder.Callback {
	final RenderThread owner;
	// Read by the render thread. They are written under the owner's lock whenever this surface is
	// the current layer.
	boolean ready, surfaceValid, pendingRedraw;
	int redrawState, surfaceWidth, surfaceHeight;

	protected RenderSurface(Context activity, RenderThread owner) {
		super(activity);
		this.owner = owner;
	}

	public boolean setListener(AboutPanel.Listener listener) {
		return false;
	}

	public void prepare() {

	}

	/** Draws one frame of the context's task list; true while more frames are wanted. */
	public boolean drawFrame(AboutPanel.DrawContext drawContext) {
		return false;
	}

	@Override
	public void buildDrawingCache(boolean automatic) {
		super.buildDrawingCache(automatic);
	}

	public void release() {

	}

	// Wakes the render thread only once ready is set. Nothing in this class sets it.
	public void redrawIfReady() {
		if (ready) {
			owner.wakeUp();
		}
	}

	public TaskList<? extends AboutPanel> getRenderer() {
		return owner.source;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		super.setLayoutParams(layoutParams);
		TaskList<? extends AboutPanel> renderer;
		// Only the current layer resizes the renderer, so a surface that is not in use never
		// changes the renderer's size.
		if (owner != null && owner.currentLayer == this && (renderer = owner.source) != null) {
			CGSize size = AbsoluteLayout.getSize(this);
			renderer.setSize(size.width, size.height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (owner != null && owner.currentLayer == this) {
			synchronized (owner) {
				surfaceWidth = width;
				surfaceHeight = height;
				surfaceValid = true;
				pendingRedraw = true;
				redrawState = 3;
				owner.filterEnabled = true;
			}
			// Set after the lock is released, just before the thread is woken to pick up the new
			// state.
			owner.lastIndex = -1;
			owner.wakeUp();
		} else {
			surfaceWidth = width;
			surfaceHeight = height;
			surfaceValid = true;
			pendingRedraw = true;
		}
		// The parent view is invalidated so that it redraws around the new surface size.
		ViewParent parent = getParent();
		if (parent instanceof View) {
			((View) parent).invalidate();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (owner != null && owner.currentLayer == this) {
			// The filter is turned off before the lock is taken, and the surface is then marked
			// invalid under the lock.
			owner.filterEnabled = false;
			synchronized (owner) {
				surfaceValid = false;
			}
		} else {
			surfaceValid = false;
		}
	}
}
