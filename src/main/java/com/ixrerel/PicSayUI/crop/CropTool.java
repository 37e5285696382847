/*
 * Crop panel that also applies the crop and prepares page transitions. canAccept renders the
 * cropped image with an SCImageConverter task, cropping an alpha mask too when one is used, and
 * records the result as one grouped set of document changes. prepare builds a transition slot's
 * transform and bitmap from the renderer's selected index and the crop params. canAccept sets that
 * index to 1 and setDisappearing returns it to 0.
 */
package com.ixrerel.PicSayUI.crop;

import android.content.Context;
import android.graphics.Matrix;

import app.view.AppSession;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.ViewController;

import com.ixrerel.PicSay.Action.ClearImageAction;
import com.ixrerel.PicSay.Action.CropDocumentAction;
import com.ixrerel.PicSay.Action.SetImageAction;
import com.ixrerel.PicSay.Filters.CropParams;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Tasks.SCImageConverter;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.widget.PageTransition;
import com.ixrerel.picsayfree.R;

import IxraRio.AffineMatrix;
import IxraRio.CGSize;

public class CropTool extends CropConstrainController implements PageTransition.PageLoader {
	
	/**
	 * Uses a new ImageRenderer as the crop view. Methods here cast the view to ImageRenderer
	 * whichever constructor was used.
	 */
	public CropTool(ProgressActivity activity) {
		this(activity, new ImageRenderer(activity));
	}
	
	public CropTool(ProgressActivity activity, CropView2 imageView) {
		super(activity, imageView);
	}
	
	@Override
	public void prepare(PageTransition.PageSlot slot, ViewController background, boolean bitmap) {
		ImageRenderer renderer = (ImageRenderer) controller;
		int index = renderer.selectedIndex;
		CGSize size = renderer.getZoomController().getContentSize();
		float sourceWidth = size.width;
		float sourceHeight = size.height;
		
		// Graphics.tempTransform is modified in place. With index 1 the source matrix is scaled by
		// 1/scale and moved to the crop origin. With an angle at index 0 it rotates about the
		// content centre; for 1000x800 the pivot is (500,400).
		AffineMatrix matrix = Graphics.tempTransform;
		AffineMatrix source = renderer.getPageMatrix();
		CropParams current = getCropFilter();
		if (index == 1 || current.angle == 0) {
			matrix.concat(source);
			if (index == 1) {
				float scale = 1f / current.scale;
				if (scale != 1) {
					matrix.scale(scale, scale);
				}
				matrix.translate(current.rect.left, current.rect.top);
			}
		} else {
			float x = sourceWidth * 0.5f;
			float y = sourceHeight * 0.5f;
			
			matrix.setTranslation(x, y);
			matrix.rotate((float) Math.toRadians(current.angle));
			matrix.translate(-x, -y);
			matrix = matrix.setConcat(matrix, source);
		}
		slot.setTransform(matrix);
		slot.setPrimaryBitmap(((ImageRenderer.RenderState) renderer.current()).viewImage);
	}
	
	@Override
	public void onDismissed(boolean cancelled, ViewController foreground) {
		// Runs only for a PageLoader foreground, whether or not it was cancelled.
		if (foreground instanceof PageTransition.PageLoader) {
			((ImageRenderer) controller).onPrepare();
		}
	}
	
	@Override
	public void setDisappearing(boolean dismissed) {
		super.setDisappearing(dismissed);
		((ImageRenderer) controller).setSelectedIndex(0);
	}
	
	@Override
	public boolean canAccept(HistoryDocument doc) {
		// Returns false, leaving the document and the renderer index untouched, when the crop
		// cannot be applied.
		if (!canApply(getContent())) {
			return false;
		}
		
		((ImageRenderer) controller).setSelectedIndex(1);
		
		CropParams item = getCropFilter();
		
		// imageSource is entered before the crop is built and exited after the document changes
		// stop.
		imageSource.enter();
		
		PicDocument document = (PicDocument) doc.getOwner();
		TimImageProxy source = document.sourceImageProxy();
		TimImageProxy alpha = null, mask = null;
		TimImageProxy result;
		
		FloatRect cropped = item.rect;
		float x = cropped.left, y = cropped.top;
		// right and bottom are used as the crop size, rounded up for the output: a 199.4x100.2
		// crop gives a 200x101 image.
		float width = cropped.right, height = cropped.bottom;
		float scale = item.scale;
		float w = (float) Math.ceil(width);
		float h = (float) Math.ceil(height);
		boolean transform = (item.angle != 0);
		// When isInteractive is true and the document has an alpha proxy, a same-size alpha target
		// is created and fed from that mask. Without a proxy the mask path is dropped.
		boolean opaque = item.isInteractive(); 
		if (opaque) {
			mask = document.sourceAlphaProxy();
			if (mask != null) {
				alpha = TimImageProxy.createWithMode1(w, h);
				alpha.setDependable(Dependable.createTargetDummy("msk", alpha));
			} else {
				opaque = false;
			}
		}
		
		result = TimImageProxy.createWithMode3(w, h);
		result.setDependable(Dependable.createTargetDummy("", result));
		
		SCImageConverter task = (SCImageConverter) new SCImageConverter().attach(result);
		{
			task.addSlotValue(source, 0);
			if (opaque) {
				task.addSlotValue(mask, 1);
				task.ensureSlot(alpha, 3, true);
			}
			
			// The forward map rotates about the source centre, then shifts by minus the crop
			// origin; its inverse goes to the task. For a 2000x1000 source the pivot is
			// (1000,500).
			if (transform) {
				android.graphics.Matrix crop = new android.graphics.Matrix();
				crop.setTranslate(-x, -y);
				crop.preRotate(item.angle, source.width * 0.5f, source.height * 0.5f);
				
				android.graphics.Matrix dst = new android.graphics.Matrix();
				crop.invert(dst);
				task.setTransform(dst, null);
			} else if (scale != 1) {
				// Output pixels are source pixels scaled, less the crop origin.
				android.graphics.Matrix crop = new android.graphics.Matrix();
				crop.setScale(scale, scale);
				crop.postTranslate(-x, -y);
				android.graphics.Matrix dst = new android.graphics.Matrix();
				crop.invert(dst);
				task.setTransform(dst, null);
			} else {
				// A plain crop passes a source rectangle instead of a matrix, with origin and size
				// cut to ints. For example, x 10.7 and w 200 give 10 to 210.
				int ix = (int) x, iy = (int) y;
				task.setTransform(null, new float[] { ix, iy, ix + (int) w, iy + (int) h });
			}
		}
		// The task is queued and started before the document changes are recorded.
		TaskManager.getInstance().addTask(task);
		task.go();
		// resetAndStart and resetAndStop bracket the changes in order: alpha clear, crop, then the
		// new alpha, with the alpha steps only when a mask is used. The crop is labelled
		// crop-and-straighten when rotated.
		doc.resetAndStart();
		if (opaque) {
			doc.addChange(new ClearImageAction()
				.setProxyName(PicDocument.sourceAlphaKey));
		}
		
		SetImageAction action = new CropDocumentAction().setCrop(result, x, y, item.angle, scale);
		Context context = AppSession.getContext();
		action.label = context.getString(
				transform ? R.string.filter_cropandstraighten : R.string.crop);
		doc.addChange(action);
		
		if (opaque) {
			doc.addChange(new SetImageAction().setImage(PicDocument.sourceAlphaKey, alpha));
		}
		
		doc.resetAndStop();
		
		imageSource.exit();
		return true;
	}
}
