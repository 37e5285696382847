/*
 * Builds a page cross-fade between two view controllers when both implement PageLoader. prepare
 * fills a PageSlot for each side and creates a PageCrossfade holding them; startTransition starts
 * it, getTaskList exposes it and cleanup releases it. If either controller is not a PageLoader,
 * prepare returns null.
 */
package com.ixrerel.widget;

import IxraRio.AffineMatrix;

import android.graphics.Matrix;

import app.view.ViewController;
import com.ixrerel.Shared.BitmapSprite;

public class PageTransition extends RecentFiles implements TaskOwner
{
	/**
	 * Fills a PageSlot for one side; aVisible is true only for the target page.
	 */
	public static interface PageLoader 
	{ 
		public void prepare(PageSlot aPage, ViewController aController, boolean aVisible); 
	}
	
	/**
	 * One side of a transition: bitmaps drawn in two layers, an orientation value used as the
	 * background colour, the transform animated between pages and an optional extra matrix applied
	 * to the layers.
	 */
	public static final class PageSlot
	{
		BitmapSprite primaryBitmap;
		BitmapSprite secondaryBitmap;
		int orientation;

		public final AffineMatrix transform = new AffineMatrix();
		public Matrix matrix;
		
		public void notifyChanged()
		{
			if (primaryBitmap != null && secondaryBitmap != null)
			{
			}
		}
		
		public void setOrientation(int aOrientation)
		{
			this.orientation = aOrientation;
		}

		public void setTransform(AffineMatrix aMatrix)
		{
			// Copies into the final transform instead of replacing it.
			transform.copyFrom(aMatrix);
		}
		
		public void setPrimaryBitmap(BitmapSprite aImage)
		{
			// Assigning the same sprite does nothing, and notifyChanged runs only for a non-null
			// sprite.
			if (primaryBitmap != aImage) 
			{
				primaryBitmap = aImage;
				if (aImage != null)
				{
					notifyChanged();
				}
			}
		}

		public void setSecondaryBitmap(BitmapSprite aImage)
		{
			if (secondaryBitmap != aImage) 
			{
				secondaryBitmap = aImage;
				if (aImage != null)
				{
					notifyChanged();
				}
			}
		}
	}
	
	/**
	 * The crossfade from the latest prepare that found PageLoaders on both sides.
	 */
	PageCrossfade animation;
	
	@Override
	public RecentFiles prepare(ViewController aSource, ViewController aTarget, boolean aReversed)
	{
		RecentFiles transition = this;
		if ((aTarget instanceof PageLoader) && (aSource instanceof PageLoader))
		{
			PageSlot sourcePage = new PageSlot();
			PageSlot targetPage = new PageSlot();

			// When reversed, the source is prepared first; otherwise the target is prepared first.
			if (aReversed)
			{
				((PageLoader)aSource).prepare(sourcePage, aTarget, false);
				((PageLoader)aTarget).prepare(targetPage, aSource, true);
			}
			else
			{
				((PageLoader)aTarget).prepare(targetPage, aSource, true);
				((PageLoader)aSource).prepare(sourcePage, aTarget, false);
			}
			
			// The crossfade is created with the source controller's host context.
			PageCrossfade crossfade = animation = new PageCrossfade(aSource.getHostContext());
			crossfade.fromPage = sourcePage;
			crossfade.toPage = targetPage;
			transition = this;
		}
		else
		{
			transition = null;
		}
		
		return transition;
	}

	/**
	 * animation is set only by a successful prepare, so this and startTransition need
	 * that call first.
	 */
	@Override
	public void cleanup(boolean aActive)
	{
		animation.release();
	}
	
	@Override
	public void startTransition(Runnable aRunnable)
	{
		animation.startCrossfade(aRunnable);
	}

	@Override
	public TaskList<? extends AboutPanel> getTaskList() { return animation; }

}
