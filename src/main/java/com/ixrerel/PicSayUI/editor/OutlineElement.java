/*
 * Sticker that draws a StrokeStyle's path through its own transform using its shape style. With a
 * wide-limit style the path is transformed into a new Path and filled, then stroked, without the
 * canvas transform, so the stroke width is not scaled by it; other styles draw themselves under
 * the concatenated transform. copy turns the element into a plain StickerDrawable holding either
 * the raw path or a recorded Picture.
 */
package com.ixrerel.PicSayUI.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import app.core.ReflectBase;

import com.ixrerel.PicSay.Node;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.picture.StrokeStyle;

public class OutlineElement extends StickerDrawable {

	public StrokeStyle source;
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public float scale = 1;
	
	@Override
	public StickerDrawable setShapeWithName(StrokeStyle src, String name) {
		if (super.setShapeWithName(src, name) == null)
			return null;
		source = src;
		shapeStyle.applyTo(paint, 1);
		return this;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (shapeStyle.hasWideLimit()) {
			Path tmp = new Path();
			source.path.transform(transform, tmp);
			
			Paint paint = this.paint;
			
			// A fill color of 0 is fully transparent, so the fill pass is skipped.
			if (shapeStyle.fillColor != 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(shapeStyle.fillColor);
				canvas.drawPath(tmp, paint);
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(shapeStyle.strokeColor);
			paint.setStrokeWidth(shapeStyle.strokeWidth);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(shapeStyle.getCap());
			
			canvas.drawPath(tmp, paint);
		} else {
			// Saved and restored so the element's transform does not leak into later drawing.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.concat(transform);
			shapeStyle.draw(canvas, source.path, shapeStyle.hasStroke()? source.path : null, paint);
			canvas.restore();
		}
	}
	
	
	@Override
	public void inset(float x, float y, float x2, float y2) {
		float[] tmp = getCenterPoint();
		
		float dx = (x2 - x)*0.5f + x - tmp[0];
		float dy = (y2 - y)*0.5f + y - tmp[1];
			
		translateBy(dx, dy);
		
		bounds.set(x, y, x2, y2);
		flags &= ~0x200000;
	}
	
	public ReflectBase copyForReflection() {
		return copy();
	}
	
	@Override
	public Node copy() {
		StickerDrawable sd = new StickerDrawable();
		if (sd != null) {
			float width, height;
			RectF r = new RectF();
			
			sd.copyFrom(this);
			sd.flags |= 0x230000;
			
			if (shapeStyle.hasWideLimit()) {
				sd.picture = null;
				sd.path = source.path;
				width = source.right;
				height = source.bottom;
				r.left = 0;
				r.top = 0;
				r.right = width;
				r.bottom = height;
			} else {
				Picture pictura = shapeStyle.toPicture(source, r);
				sd.picture = pictura;
				width = pictura.getWidth();
				height = pictura.getHeight();
			}
			
			// corners of the content rectangle, mapped through the copy's transform
			float[] tmp = sd.mappedCorners;
			float l = 0;		
			// Corner order: top-left, top-right, bottom-right, bottom-left, offset by -r.left and
			// -r.top; e.g. r (2,3,50,40) gives (-2,-3), (48,-3), (48,37), (-2,37).
			tmp[0] = l - r.left;
			tmp[1] = l - r.top;
			tmp[6] = tmp[0];
			tmp[3] = tmp[1];
			tmp[4] = tmp[2] = tmp[0] + r.right;
			tmp[7] = tmp[5] = r.bottom + tmp[1];
			
			sd.transform.mapPoints(tmp);
			sd.flags &= ~0x20000;
			
			sd.width = width;
			sd.height = height;
			sd.baseWidth = width;
			sd.baseHeight = height;
			
			sd.transform.setPolyToPoly(sd.getRawCorners(), 0, tmp, 0, 4);
		}
		return sd;
	}
	
	@Override
	public RectF getBounds() {
		return bounds;
	}
}
