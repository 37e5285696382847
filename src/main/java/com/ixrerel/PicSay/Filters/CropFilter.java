/*
 * Holds crop state for one image as a start CropParams and a current CropParams, both reached
 * through the history document. attachImage must run first: it attaches fresh params and stores
 * the LayoutItem whose width and height bound every later step. fitCropRect and moveRect turn a
 * requested center and size into the current params' rect. syncCenterAndSize then derives the
 * center and size fields from that rect and records each change through SCKeyValueAction.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.Matrix;
import android.graphics.RectF;

import app.core.StateStore;
import app.view.Graphics;
import com.ixrerel.PicSay.Action.SCKeyPSPointAction;
import com.ixrerel.PicSay.Action.SCKeyPSSizeAction;
import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSay.FloatSize;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.SCKeyValueAction;

public class CropFilter extends HistoryDocument {
	LayoutItem image;

	public HistoryDocument attachImage(LayoutItem layoutItem) {
		CropFilter result = this;

		CropParams params = new CropParams();
		if (attach(params) == null) result = null;
		else {
			image = layoutItem;
		
			float width = layoutItem.width;
			float height = layoutItem.height;
			// Params start out covering the whole image: the center is at its midpoint, the size
			// equals it and the rect sits at the origin, so a 400×300 item gets center (200, 150).
			params.center.set(0.5f * width, 0.5f * height);
			params.size.set(width, height);
			params.rect.set(0, 0, width, height);
		}
		
		return result;
	}

	Matrix rotateMatrix = new Matrix();
	Matrix inverseRotateMatrix = new Matrix();

	/**
	 * (x, y) is the wanted crop center and width and height are the wanted size, all in image
	 * coordinates. The size is shrunk to fit the image, which may be rotated, and the rect is then
	 * shifted back inside it.
	 */
	public void fitCropRect(float x, float y, float width, float height) {
		final float originalWidth = image.width;
		final float originalHeight = image.height;
		final float halfWidth = 0.5f * originalWidth;
		final float halfHeight = 0.5f * originalHeight;
		
		CropParams params = getCurrentParams();
		final float angle = params.angle;
		
		boolean isRotated = angle != 0;
		// rotation about the image center and its inverse
		if (isRotated) {
			rotateMatrix.setRotate(angle, halfWidth, halfHeight);
			inverseRotateMatrix.setRotate(-angle, halfWidth, halfHeight);
		}

		final float aspectRatio;
		final int constrain = params.constrain;
		// constrain 0 keeps the requested proportions. 3, or 1 with a request taller than wide,
		// uses constrainAspectRatio as y/x. Any other value uses it as x/y.
		if (constrain == 0) aspectRatio = width / height;
		else if (constrain == 3 || (constrain == 1 && height > width)) {
			aspectRatio = params.constrainAspectRatio.y / params.constrainAspectRatio.x;
		} else aspectRatio = params.constrainAspectRatio.x / params.constrainAspectRatio.y;

		// Bound on the crop height rather than the width: height is clamped to it and width
		// follows as aspectRatio times it.
		final float maxWidth;
		if (isRotated) {
			final float radians = Math.abs(angle * 0.017453292f);
			final float cr = (float)Math.cos(radians);
			final float sr = (float)Math.sin(radians);
			final float trd = sr / cr;
			
			maxWidth = Math.min(
					Math.min(originalHeight / cr, originalWidth / sr) / (1 + aspectRatio * trd),
					Math.min(originalHeight / sr, originalWidth / cr) / (1 + trd / aspectRatio) / aspectRatio
			);
		}
		else {
			// A 400×300 image with aspect 2 gives min(300, 200) = 200, so a request 250 high
			// becomes 200 high and 400 wide.
			maxWidth = Math.min(originalHeight, originalWidth / aspectRatio);
		}

		if (height > maxWidth) {
			final float fittedWidth = aspectRatio * maxWidth;

			height = maxWidth;
			
			width = fittedWidth;
		}

		width = Math.round(width);
		if (width < 1) width = 1;

		height = Math.round(height);
		if (height < 1) height = 1;
		
        final float[] pt = Graphics.matrixValues;

		pt[0] = x;
		pt[1] = y;

		// The center moves into the rotated frame, where the crop is axis-aligned, before the
		// top-left corner is taken from it.
		if (isRotated) rotateMatrix.mapPoints(pt, 0, pt, 0, 1);

		x = pt[0] - width * 0.5f;
		y = pt[1] - height * 0.5f;

		final RectF rect = Graphics.tempRectF;
		if (isRotated) {
			// The corners, in order top-left, top-right, bottom-right and bottom-left, are mapped
			// back to image space, and their bounding box is what gets tested against the image.
			pt[6] = pt[0] = x; pt[3] = pt[1] = y;
			pt[2] = pt[4] = x + width;
			pt[5] = pt[7] = y + height;
			inverseRotateMatrix.mapPoints(pt, 0, pt, 0, 4);
			
			rect.set(pt[0], pt[1], pt[0], pt[1]);
			
			rect.union(pt[2], pt[3]);
			rect.union(pt[4], pt[5]);
			rect.union(pt[6], pt[7]);
		}
		else {
			y = Math.round(y);
			x = Math.round(x);
			rect.set(x, y, x + width, y + height);
		}

		// offset that moves the rect back inside the image bounds
		pt[0] = 0; pt[1] = 0;
		// Each axis corrects one side only, left before right and top before bottom, so a box
		// wider than the image is pushed to start at 0.
		if (rect.left < 0) {
			pt[0] = -rect.left;
		}
		else if (rect.right > originalWidth) {
			pt[0] = originalWidth - rect.right;
		}
		if (rect.top < 0) {
			pt[1] = -rect.top;
		}
		else if (rect.bottom > originalHeight) {
			pt[1] = originalHeight - rect.bottom;
		}

		if (isRotated) {
			// Rotating (offset + center) about the center and then subtracting the center rotates
			// the offset vector alone, which carries the image-space shift into the frame of x and
			// y.
			pt[0] += halfWidth;
			pt[1] += halfHeight;

			rotateMatrix.mapPoints(pt, 0, pt, 0, 1);

			pt[0] -= halfWidth;
			pt[1] -= halfHeight;
		}

		x = pt[0] + x;
		y = pt[1] + y;

		params.rect.set(x, y, width, height);
	}
	
	@Override
	public void saveState(StateStore store) {
		super.saveState(store);

		getStartParams().save(store);
	}
	
	/**
	 * Works in scaled space, unlike fitCropRect. (x, y) is a center in unscaled image coordinates
	 * and is multiplied by params.scale. The top-left corner is then clamped so the rect stays
	 * inside the scaled image.
	 */
	public void moveRect(float x, float y, float width, float height) {
		final float originalWidth = image.width;
		final float originalHeight = image.height;
		
		final CropParams params = getCurrentParams();
		final float scale = params.scale;
		final float scaledWidth = originalWidth * scale;
		final float scaledHeight = originalHeight * scale;

		// With image width 400, scale 0.5, width 100 and x 350, this gives 175 − 50 = 125, which
		// is clamped to 200 − 100 = 100.
		x = x * scale - width * 0.5f;
		if (x < 0) x = 0;
		else {
			final float maxWidth = scaledWidth - width;
			if (x > maxWidth) x = maxWidth;
		}

		y = y * scale - height * 0.5f;
		if (y < 0) y = 0;
		else {
			final float maxWidth = scaledHeight - height;
			if (y > maxWidth) y = maxWidth;
		}

		params.rect.set(x, y, width, height);
	}

	@Override
	public void restoreState(StateStore store) {
		super.restoreState(store);
		
		getCurrentParams().restore(store);
	}

	/**
	 * Reads rect.right and rect.bottom as width and height, matching the (x, y, width, height)
	 * arguments passed to set in this class. Each key is recorded with SCKeyValueAction before its
	 * value is written, but only when the document is dirty or the value differs.
	 */
	void syncCenterAndSize() {
		final boolean dirty = isDirty();
		
		final CropParams op = getCurrentParams();

		final FloatRect rect = op.rect;
		final FloatPoint c = op.center;
		
		// A rect of (10, 20, 100, 50) gives center (60, 45). With scale 2 and no rotation, that
		// becomes (30, 22.5).
		float ctx = rect.right / 2 + rect.left;
		float cty = rect.top + rect.bottom / 2;
		if (op.angle != 0) {
			final LayoutItem item = getImage();
			final float boundingWidth = item.width;
			final float boundingHeight = item.height;
			final float halfWidth = boundingWidth / 2;
			final float halfHeight = boundingHeight / 2;
			
			final float radian = (float)Math.toRadians(-op.angle);
			final float sa = (float)Math.sin(radian);
			final float ca = (float)Math.cos(radian);
			
			final float tx = ctx - halfWidth;
			final float ty = cty - halfHeight;
			
			ctx = -sa * ty + ca * tx + halfWidth;
			cty = ca * ty + sa * tx + halfHeight;
		}
		else {
			final float f = op.scale;
			if (f != 1) {
				ctx /= f;
				cty /= f;
			}
		}
		
		if (dirty || c.x != ctx || c.y != cty) {
			SCKeyValueAction.applyTo(this, SCKeyPSPointAction.class, "center");
			
			c.set(ctx, cty);
		}
		
		final FloatSize size = op.size;
		final float width = rect.right;
		final float height = rect.bottom;
		if (dirty || size.width != width || size.height != height) {
			SCKeyValueAction.applyTo(this, SCKeyPSSizeAction.class, "size");

			size.set(width, height);
		}
	}
	
	CropParams getStartParams() {
		return (CropParams)getOwner();
	}
	
	CropParams getCurrentParams() {
		return (CropParams)getOwnerObject();
	}
	
	public LayoutItem getImage() {
		return image;
	}
}
