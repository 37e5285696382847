/*
 * Pairs a shape's geometry (a path, its right and bottom extent, a width cap and a closed flag)
 * with a PaintStyle that fills and strokes it. PaintStyle persists colours, width, miter limit and
 * a flags word, whose masked bits pick the join, as a variable-length binary record. buildPath
 * clamps the style to the shape for one call, yields a stroke path, and fills in bounds; toPicture
 * then records fill and stroke into a Picture sized by those bounds.
 */
package com.ixrerel.picture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSayUI.Legacy.DrawUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class StrokeStyle {
	/**
	 * Right and bottom extent of the shape, used as the scene size when outlinePath works out
	 * stroke bounds.
	 */
	public float right;
	public float bottom;
	/**
	 * Stroke width cap that clampToLimits applies unless the style has the wide-limit flag.
	 */
	public float maxWidth;
	public Path path;
	public PaintStyle style;
	
	public boolean closed;
	
	public StrokeStyle(StrokeStyle template, PaintStyle style) {
		this(template);
		this.style = style;
	}
	
	public StrokeStyle(StrokeStyle copy) {
		copyFrom(copy);
	}
	
	public StrokeStyle() {
	}
	
	/**
	 * Copies geometry only and leaves style as it is, so the two-argument constructor sets style
	 * after this copy; the path reference is shared.
	 */
	public void copyFrom(StrokeStyle copy) {
		this.right = copy.right;
		this.bottom = copy.bottom;
		this.path = copy.path;
		this.maxWidth = copy.maxWidth;
		this.closed = copy.closed;
	}

	/**
	 * Example: a width of 40 becomes 30 with the wide-limit flag, or maxWidth without it; clamping
	 * only lowers widths.
	 */
	public final void clampToLimits(PaintStyle state) {
		if (state != null) {
			float maxWidth = state.hasWideLimit() ? 30 : this.maxWidth;
			if (state.strokeWidth > maxWidth) state.strokeWidth = maxWidth; 
			// Mitered joins are only kept while isClosed() holds; otherwise they fall back to round joins.
			if (!isClosed() && (state.flags & PaintStyle.JOIN_MASK) == PaintStyle.JOIN_MITER) {
				state.flags = state.flags & ~PaintStyle.JOIN_MASK | PaintStyle.JOIN_ROUND;
			}
		}
	}

	public final boolean isClosed() {
		return closed;
	}

	
	public static final class PaintStyle implements Drawable2.Persistable {

		private static final int JOIN_MASK = 0x7000f;
		private static final int LIMIT_FLAG = 0x80000;
		
		public static final int JOIN_ROUND = 0x70002;
		public static final int JOIN_MITER = 0x70003;
		public static final int JOIN_BEVEL = 0x70001;
		
		public int fillColor;
		public int strokeColor;
		public float strokeWidth;
		public float miterLimit;
		
		/* The bits in JOIN_MASK hold the join type; the remaining bits are extra flags
		 * (such as LIMIT_FLAG) that are persisted in a separate, optional field.
		 */ 
		private int flags;
		
		public PaintStyle(int fill, int stroke, int flags, float strokeWidth, float miterLimit) {
			this.fillColor = fill;
			this.strokeColor = stroke;
			this.flags = flags;
			this.strokeWidth = strokeWidth;
			this.miterLimit = miterLimit;
		}
		
		public PaintStyle() {
		}
		
		public PaintStyle(int fillColor) {
			reset();
			this.fillColor = fillColor;
		}
		
		public void reset() {
			fillColor = 0xff000000;
			strokeColor = 0xffffffff;
			strokeWidth = 0;
			flags = JOIN_ROUND;
			miterLimit = 4f;
		}
		
		public void copyFrom(PaintStyle copy) {
			this.fillColor = copy.fillColor;
			this.strokeColor = copy.strokeColor;
			this.strokeWidth = copy.strokeWidth;
			this.flags = copy.flags;
			this.miterLimit = copy.miterLimit;
		}
		
		/**
		 * When stroke is the same object as shape it is stroked, otherwise it is a precomputed
		 * outline and is filled. The paint must already carry width and join, which toPicture gets
		 * by calling buildPath first.
		 */
		public void draw(Canvas canvas, Path shape, Path stroke, Paint p) {
			if ((fillColor & 0xff000000) != 0) {
				p.setStyle(Paint.Style.FILL);
				p.setColor(fillColor);
				canvas.drawPath(shape, p);
			}
			if (stroke != null) {
				p.setStyle(stroke == shape ? Paint.Style.STROKE : Paint.Style.FILL);
				p.setColor(strokeColor);
				canvas.drawPath(stroke, p);
			}
		}

		@Override
		public void readFrom(DataInput in, int remaining) throws IOException {
			if (remaining >= 4) {
				fillColor = in.readInt();
				remaining -= 4;
			}
			if (remaining >= 12) {
				strokeColor = in.readInt();
				strokeWidth = in.readFloat();
				flags = in.readInt() & (JOIN_MASK);
				remaining -= 12;
				if (remaining >= 4) {
					miterLimit = in.readFloat();
					remaining -= 4;
				}
				if (remaining >= 4) {
					flags |= in.readInt() & ~JOIN_MASK;
					remaining -= 4;
				}
			}
			
			if (remaining > 0) {
				in.skipBytes(remaining);
			}
		}

		@Override
		public void writeTo(DataOutput out) throws IOException {	
			out.writeInt(fillColor);
			if (strokeWidth > 0) {
				out.writeInt(strokeColor);
				out.writeFloat(strokeWidth);
				out.writeInt(flags & JOIN_MASK);
				out.writeFloat(miterLimit);
				
				int extra = flags & ~JOIN_MASK;
				if (extra != 0) {
					out.writeInt(extra);
				}				
			}
		}
		
		/**
		 * Uses the wide-limit flag, so clampToLimits caps this width at 30 rather than the shape's
		 * maxWidth.
		 */
		public void setDefaults() {
			fillColor = 0x00000000;
			strokeColor = 0xff000000;
			strokeWidth = 4.0f;
			flags = LIMIT_FLAG | PaintStyle.JOIN_MITER;
			miterLimit = 5;
		}
		
		private final Join resolveJoin() {
			Join j = Join.MITER;
			
			int join = flags & JOIN_MASK;
			if (join == JOIN_ROUND) {
				j = Join.ROUND;
			} else if (join == JOIN_MITER) {
				j = Join.MITER;
			} else if (join == JOIN_BEVEL) {
				j = Join.BEVEL;
			}
			
			return j;
		}
		
		public final Paint applyTo(Paint paint, float scale) {
			paint.setStrokeWidth(strokeWidth * scale);
			// The miter limit is a ratio to the width and is not scaled. The cap is round only for
			// round joins.
			paint.setStrokeMiter(miterLimit);
			paint.setStrokeJoin(resolveJoin());
			paint.setStrokeCap(getCap());
			return paint;
		}
		
		/** Build the stroke path for the given shape, with this style clamped to the shape's
		 * limits for the duration of the call. The method may return the shape's own path,
		 * or null when there is no stroke.
		 * 
		 *  @param m A non-null temporary paint object.
		 *  @param bounds (Optional) Return the bounds of the stroke in this rectangle.
		 */
		public Path buildPath(StrokeStyle shape, Paint m, RectF bounds) {
			// Only width and flags can change in clampToLimits, so only those are saved and
			// restored once outlinePath has used the clamped values.
			float width = strokeWidth;
			int flags = this.flags;
			shape.clampToLimits(this);
			Path path = outlinePath(shape.path, shape.right, shape.bottom, m, bounds );
			this.flags = flags;
			this.strokeWidth = width;
			
			return path;
		}
		
		public final Picture toPicture(StrokeStyle shape, RectF bounds) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			if (bounds == null) bounds = new RectF();
			Path strokePath = buildPath(shape, p, bounds);
			// Here left/top hold the stroke margin and right/bottom the full size, so the
			// recording covers the whole stroke and the translate shifts the shape inward by the
			// margin.
			DrawUtils.snapRectToPixels(bounds);
			
			Picture pic = new Picture();
			Canvas canvas = pic.beginRecording((int)bounds.right, (int)bounds.bottom);
			canvas.translate(bounds.left, bounds.top);
			draw(canvas, shape.path, strokePath, p);
			pic.endRecording();
			return pic;
		}
		
		/**
		 * Reuses bounds as margin in left/top and total size in right/bottom. Returns null without
		 * a stroke, the input for non-miter joins, or a new outline.
		 */
		private Path outlinePath(Path input, float sceneRight, float sceneBottom, Paint p, RectF bounds) {
			Path out = input;
			
			if (hasStroke()) {
				applyTo(p, 1.f);
				// Mitered strokes are turned into a filled outline so the bounds cover the miter tips.
				if ((flags & JOIN_MASK) == JOIN_MITER) {
					out = new Path();
					p.setStyle(Paint.Style.STROKE);
					p.getFillPath(input, out);
					
					if (bounds != null) {
						out.computeBounds(bounds, true);
						
						// Margin is the larger overhang past either edge: scene right 100 with an
						// outline from -3 to 104 gives margin 4 and width 108.
						bounds.right -= sceneRight;
						bounds.left = -bounds.left;
						if (bounds.right > bounds.left) bounds.left = bounds.right;
						
						if (bounds.left > 0) sceneRight = sceneRight + 2.0f * bounds.left;
						else bounds.left = 0;
						bounds.right = sceneRight;
						
						bounds.bottom -= sceneBottom;
						bounds.top = -bounds.top;
						if (bounds.bottom > bounds.top) bounds.top = bounds.bottom; 
						
						if (bounds.top > 0) sceneBottom = sceneBottom + 2.0f * bounds.top;
						else bounds.top = 0;
						bounds.bottom = sceneBottom;
					}
				} else if (bounds != null) {
					// Margin is half the width and size adds one width: width 6 on a 100 scene
					// gives margin 3 and size 106.
					bounds.top = bounds.left = strokeWidth * .5f;
					bounds.right = sceneRight + strokeWidth;
					bounds.bottom = sceneBottom + strokeWidth;
				}
			} else {
				if (bounds != null) {
					bounds.left = bounds.top = 0;
					bounds.right = sceneRight;
					bounds.bottom = sceneBottom;
				}
				out = null;
			}
			
			return out;
		}
		
		/**
		 * Fill colours are compared only when both have fill, stroke fields only when both have a
		 * visible stroke, so zero-alpha colours with different RGB match. o must not be null.
		 */
		public boolean isSameAs(PaintStyle o) {
			boolean isSame = true;
			
			boolean hasFill = (fillColor & 0xff000000) != 0;
			if (hasFill != ((o.fillColor & 0xff000000) != 0)) isSame = false;
			else if (hasFill && fillColor != o.fillColor) isSame = false;
				
			else {
				boolean hasStroke = strokeWidth > 0 && (strokeColor & 0xff000000) != 0;
				if (hasStroke != (o.strokeWidth > 0 && (o.strokeColor & 0xff000000) != 0)) isSame = false;
				else if (hasStroke && (strokeColor != o.strokeColor ||
					strokeWidth != o.strokeWidth ||
					flags != o.flags ||
					miterLimit != o.miterLimit)) {
					isSame = false;
				}
			}
			
			return isSame;
		}
		
		public final boolean hasWideLimit() {
			return (flags & LIMIT_FLAG) != 0;
		}

		public final boolean hasStroke() {
			return !(strokeWidth <= 0 || (strokeColor & 0xff000000) == 0);
		}
		
		public final boolean hasFill() {
			return (fillColor & 0xff000000) != 0;
		}
		
		public final int getJoinType() {
			return flags & JOIN_MASK;
		}
		
		public final Cap getCap() {
			return (flags & JOIN_MASK) == JOIN_ROUND ? Cap.ROUND : Cap.BUTT;
		}		
	}
}
