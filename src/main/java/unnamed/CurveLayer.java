/*
 * Image layer whose content is either a recorded Picture or a Bitmap, drawn through the inherited
 * matrix that maps its posX by posY content rectangle onto four canvas corners. setBitmap,
 * setPicture, setRect and replaceWith take posX and posY from the new content and then rebuild the
 * matrix or the corners so the two stay consistent. Several of them also clear ImageSession's
 * active layer when this layer is current, because draw then renders a session bitmap instead of
 * the content. readState and writeState store an optional colour matrix and the name after the
 * inherited state.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.FloatMath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class CurveLayer extends TransformLayer {
	/**
	 * Colour transform for bitmap content, applied through paint's filter; applyFilter
	 * concatenates into it and writeState stores it as 20 floats.
	 */
	public ColorMatrix colorMatrix;
	public Picture picture;
	public Bitmap bitmap;
	public String name;
	Paint paint;
	
	/**
	 * Bit 0x20 is set by setPicture, by readState when a name is present and by setRect for
	 * ARGB_4444 bitmaps, and is cleared by setBitmap; bit 0x2 is set by ensurePlaceholder.
	 */
	int flags;

	public CurveLayer() {
		// Mode 2 selects the ellipse-projection branch of translate.
		this.mode2 = 2;
	}
	
	/**
	 * Returns the first other CurveLayer whose name matches ignoring case and that holds a picture
	 * or bitmap. skipLayer is excluded by identity, so a layer can look for a namesake other than
	 * itself. Returns null when nothing matches or the session has no layer list.
	 */
	public static CurveLayer findByName(String name, CurveLayer skipLayer) {
		int i;
		int layerCount;
		ArrayList layers;
		layers = ImageSession.getLayers();
		layerCount = (layers != null) ? layers.size() : 0;
		for (i = 0; i < layerCount; i++) {
			PicElement element = (PicElement) layers.get(i);
			if (element == skipLayer || !(element instanceof CurveLayer)) continue;
			CurveLayer layer = (CurveLayer) element;
			if (name.equalsIgnoreCase(layer.name) && (layer.picture != null || layer.bitmap != null)) {
				return layer;
			}
		}
		return null;
	}
	
	public int getKind() {
		return 1886547824;
	}

	public void translate(float x, float y) {
		Matrix m;
		if (this.mode2 == 2) {
			float[] b = new float[2];
			// The content centre mapped to canvas coordinates; it is the origin of the drag
			// vector.
			b[0] = this.posX * 0.5f;
			b[1] = this.posY * 0.5f;
			this.matrix.mapPoints(b);
			final float ox = b[0];
			final float oy = b[1];
			float tx = x * 0.5f;
			float ty = y * 0.5f;
			float dx = tx - ox;
			float dy = ty - oy;
			b[0] = tx;
			if (dx * dx + dy * dy >= 2.0f) {
				b[1] = ty;
			} else {
				b[1] = y;
			}
			// In content space the ellipse is a unit circle scaled by posX and posY, which lets
			// the normalisation below put the point on its edge.
			Matrix mi = this.tempMatrix;
			m = this.matrix;
			m.invert(mi);
			mi.mapPoints(b);
			// project the point onto the ellipse inscribed in the layer bounds
			float nx = b[0] / posX - 0.5f;
			float ny = b[1] / posY - 0.5f;
			float norm = 0.5f / FloatMath.sqrt(nx * nx + ny * ny);
			b[0] = (nx * norm + 0.5f) * posX;
			b[1] = (ny * norm + 0.5f) * posY;
			// Back in canvas space, the edge point is pushed further out along the centre-to-edge
			// direction by scale/1.5. With a length of 10 and a scale of 3, tx = (10 + 2) / 10 =
			// 1.2, so the result lies 1.2 times the offset from the centre.
			m.mapPoints(b);
			dx = b[0] - ox;
			dy = b[1] - oy;
			x = FloatMath.sqrt(dx * dx + dy * dy);
			tx = (x + (scale / 1.5f)) / x;
			// The pushed-out point is stored in the angle and thickness fields, and the offset is
			// reset to the layer centre.
			angle = ox + (dx * tx);
			thickness = oy + (dy * tx);
			float[] center = this.getCenter();
			offsetX = center[0];
			offsetY = center[1];
			return;
		}
		super.translate(x, y);
	}

	public void setStyle(int style)
	{
	    // For the current layer only activeIndex is refreshed. Any other layer that has a picture
	    // is selected, and its thumbnail is redrawn when the selection returns a valid index.
	    if (this == ImageSession.currentLayer) {
	    	activeIndex = ImageSession.selectLayer(this);
	    } else if (picture != null) {
	        if ((activeIndex = ImageSession.selectLayer(this)) >= 0) {
	            drawPictureThumbnail(activeIndex, picture);
	        }
	    }
	    super.setStyle(style);
	}

	public void setBitmap(Bitmap bmp) {
		// The matrix is rebuilt from the existing corners, so the quad on the canvas stays put
		// while the content rectangle takes the bitmap's size.
		bitmap = bmp;
		
		posX = bmp.getWidth();
		posY = bmp.getHeight();
		
		resetOriginalPoints();
		matrix.setPolyToPoly(originalPoints, 0, corners, 0, 4);
		
		flags &= ~0x20;
		picture = null;
		// The paint is created on first use and then reused, and the stored colour matrix is
		// reapplied so that earlier filters survive.
		Paint p = paint;
		if (p == null) {
			paint = (p = new Paint());
		}
		ColorMatrix cm = this.colorMatrix;
		if (cm != null) {
			p.setColorFilter(new ColorMatrixColorFilter(cm));
		}
		p.setFilterBitmap(true);
		p.setAntiAlias(false);
		
		// The session's cached rendering of this layer no longer matches its content, so the
		// active state is cleared.
		if (this == ImageSession.currentLayer) {
			ImageSession.clearActiveLayer();
		}
	}

	public void draw(Canvas canvas) {
	    canvas.save();
	    canvas.concat(matrix);
	    // While this layer is active and current, the session's pre-rendered bitmap at activeIndex
	    // is drawn from tmpBounds into pictureBounds in place of the content.
	    if (this.active && this == ImageSession.currentLayer) {
	        canvas.drawBitmap(ImageSession.layerBitmaps[activeIndex], tmpBounds, pictureBounds, ImageSession.antialiasPaint);
		} else if (picture != null) {
		    picture.draw(canvas);
		} else if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0f, 0f, paint);
		}
	    canvas.restore();
	}
	
	/**
	 * Draws the content fitted and centred in the canvas while ignoring the layer matrix. A 200 by
	 * 100 canvas with a 400 by 100 layer gives scale min(0.5, 1) = 0.5 and a vertical shift of
	 * (100 - 50) / 2 = 25.
	 */
	public void drawWithContext(Canvas canvas, Context ctx) {
	    int cw = canvas.getWidth();
	    int ch = canvas.getHeight();
	    float scalex = (float) cw / this.posX;
	    float scaley = (float) ch / this.posY;
	    
	    float scale = (scalex < scaley) ? scalex : scaley;
	    canvas.save();
	    canvas.translate((cw - (this.posX * scale)) / 2, (ch - (this.posY * scale)) / 2);
	    canvas.scale(scale, scale);
	    if (picture != null) {
	        canvas.drawPicture(picture);
	    } else if (bitmap != null) {
	    	canvas.drawBitmap(bitmap, 0f, 0f, paint);
	    }
	    canvas.restore();
	}
	
	public void applyFilter(ColorMatrix cm) {
		// The first filter is stored as the passed object itself, so later calls post-concatenate
		// into the caller's matrix. The picture is dropped, and the paint is updated only if one
		// already exists.
		ColorMatrix curCm = this.colorMatrix;
		if (curCm != null) {
			curCm.postConcat(cm);
		} else {
			this.colorMatrix = cm;
		}
		Paint p = paint;
		if (p != null) {
			p.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
		}
		picture = null;
	}
	
	public void setPicture(Picture pic) {
		// Rebuilds the matrix from the corners in the same way as setBitmap. The bitmap and paint
		// are released because a picture draws without a paint.
		picture = pic;
		posX = pic.getWidth();
		posY = pic.getHeight();
		resetOriginalPoints();
		matrix.setPolyToPoly(originalPoints, 0, corners, 0, 4);
		flags |= 0x20;
		bitmap = null;
		paint = null;
		if (this == ImageSession.currentLayer) {
			ImageSession.clearActiveLayer();
		}
	}

	/**
	 * Shares the other layer's content objects rather than copying them, so an applyFilter on
	 * either layer changes the common colour matrix. Geometry is not copied.
	 */
	public void copyFrom(CurveLayer other) {
		this.name = other.name;
		this.flags = other.flags;
		this.picture = other.picture;
		this.bitmap = other.bitmap;
		this.paint = other.paint;
		this.colorMatrix = other.colorMatrix;
	}
	
	public void readState(DataInput in, int version) throws IOException {
	    int totalSizeRem;
	    int blockKind;
	    int blockSizeRem;
	    
	    super.readState(in, version);
	    
	    // Reads the size of the extra block. A size of exactly 80 is the layout writeState
	    // produces: a colour matrix with no kind word. Otherwise, a size of at least 4 starts with
	    // a kind int. For example, a size of 84 with the colour kind reads the kind and 20 floats
	    // and leaves 0 to skip.
	    totalSizeRem = in.readInt();
	    blockSizeRem = totalSizeRem;
	    if (totalSizeRem == 80) {
	        blockKind = 1836348024;
	    } else if (totalSizeRem >= 4) {
	        blockKind = in.readInt();
	        blockSizeRem = totalSizeRem - 4;
	    } else {
	        blockKind = 0;
	    }

	    if (blockKind == 1836348024) {
	        float[] cm = new float[20];
	        for (int i = 0; i < cm.length; i++) {
	            cm[i] = in.readFloat();
	        }
	        colorMatrix = new ColorMatrix(cm);
	        blockSizeRem -= 80;
	    }

	    // Unknown kinds and surplus bytes are skipped so that the name is read from the right
	    // offset.
	    if (blockSizeRem > 0) {
	        in.skipBytes(blockSizeRem);
	    }
	    
	    // The corners are recomputed from the restored matrix, and the winding from their
	    // orientation.
	    resetOriginalPoints();
	    float[] srcPt = originalPoints;
	    float[] dstPt = corners;
	    Matrix m = this.matrix;
	    m.mapPoints(dstPt, 0, srcPt, 0, 4);
	    
	    winding = getOrientation();
	    
	    this.name = in.readUTF();
	    
	    if (this.name != null && this.name.length() > 0) {
	        flags |= 0x20;
	    } else {
	    	flags |= 0x8;
	    }
	    
	    // When bit 0x2 was restored, ensurePlaceholder records the placeholder again if the layer
	    // still has no content.
	    if ((flags & 0x2) != 0) {
	        this.ensurePlaceholder();
	    }
	}
	
	public void writeState(DataOutput out) throws IOException {
	    super.writeState(out);
	    // The 80-byte size is written without a kind word, which matches the special case in
	    // readState.
	    if (colorMatrix != null) {
	    	out.writeInt(80); // 20 * 4
	    	float[] cm = colorMatrix.getArray();
	    	for (int i = 0; i < cm.length; i++) {
	            out.writeFloat(cm[i]);
	    	}
	    } else {
	        out.writeInt(0);
	    }
	    out.writeUTF(name);
	}
	
	/**
	 * Replaces the content and name without touching posX, posY, the matrix or the corners;
	 * setRect afterwards derives the size from the new content.
	 */
	public void setContent(String newName, Bitmap bmp, ColorMatrix cm) {
	    name = newName;
	    bitmap = bmp;
	    picture = null;
	    paint = null;
	    colorMatrix = cm;
	}

	/**
	 * Returns false unless the inherited check passes. A picture is drawn onto the canvas and the
	 * hit is read back from mask pixel (0,0); a bitmap is tested directly.
	 */
	public boolean drawMasked(float x, float y, float radius, Canvas canvas, Bitmap mask) {
		int i, stop, color;
		float left, right, top, bottom;
		boolean retval;
		
		retval = false;
		if (super.drawMasked(x, y, radius, canvas, mask)) {
			if (picture != null) {
				canvas.save();
				canvas.concat(matrix);
				picture.draw(canvas);
				canvas.restore();
				color = mask.getPixel(0, 0);
				retval = (color & 0xff000000) != 0;
			} else if (bitmap != null) {
				// The centre and the four corners of the square of half-width radius are mapped
				// into bitmap pixels. With a radius of 0 or less, only the centre pair is tested.
				Matrix inv = tempMatrix;
				matrix.invert(inv);
				left = x - radius;
				right = x + radius;
				top = y - radius;
				bottom = y + radius;
				float[] p = new float[10];
				p[0] = x;
				p[1] = y;
				p[2] = left;
				p[3] = top;
				p[4] = right;
				p[5] = top;
				p[6] = left;
				p[7] = bottom;
				p[8] = right;
				p[9] = bottom;
				inv.mapPoints(p);
				float w, h;
				w = posX;
				h = posY;
				stop = (radius > 0.0f) ? p.length : 2;
				for (i = 0; i < stop; i += 2) {
					// Points outside 0..posX and 0..posY are skipped. Any pixel with nonzero alpha
					// counts as a hit, and a failing getPixel counts as a miss.
					if (p[i] < 0.0f || p[i + 1] < 0.0f) continue;
					if (p[i] >= w || p[i + 1] >= h) continue;
					try {
						color = bitmap.getPixel((int) p[i], (int) p[i + 1]);
						if ((color & 0xff000000) != 0) {
							retval = true;
							break;
						}
					} catch (Exception e) { }
				}
			}
		}
		
		return retval;
	}

	public void release() {
	}
	
	public void setRect(float x, float y, float scaling, float rad) {
		float cx, cy;
		Matrix m;

		if (picture != null) {
			posX = picture.getWidth();
			posY = picture.getHeight();
			flags |= 0x20;
		} else if (bitmap != null) {
			posX = bitmap.getWidth();
			posY = bitmap.getHeight();
			
			// ARGB_4444 bitmaps get flag 0x20 and no paint setup. Other bitmaps get a filtering
			// paint that is created only once.
			if (Bitmap.Config.ARGB_4444.equals(bitmap.getConfig())) {
			    flags |= 0x20;
			} else if (paint == null) {
			    Paint p = new Paint();
			    paint = p;
			    p.setFilterBitmap(true);
			    p.setAntiAlias(false);
			    if (colorMatrix != null) {
			        p.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			    }
			}
		}
		
		// The matrix is built centre-first: it moves the content centre to the origin, scales
		// uniformly, rotates by rad degrees (postRotate takes degrees) and then moves to (x, y). A
		// 100 by 50 bitmap placed at (300, 200) with scaling 2 and rad 0 spans 200..400 by
		// 150..250.
		cx = posX * 0.5f;
		cy = posY * 0.5f;
		m = matrix;
		m.setTranslate(-cx, -cy);
		m.postScale(scaling, scaling);
		m.postRotate(rad);
		m.postTranslate(x, y);
		
		resetOriginalPoints();
		m.mapPoints(corners, 0, originalPoints, 0, 4);
		winding = getOrientation();
	}

	public void replaceWith(CurveLayer other) {
		float cx, cy, scale, area1, area2;
		Matrix m;
		
		cx = 0.5f * posX;
		cy = 0.5f * posY;
		m = matrix;
		// A negative winding flips the matrix horizontally about the old centre before the swap.
		if (winding < 0) {
			m.preScale(-1.0f, 1.0f, cx, cy);
		}
		m.preTranslate(cx, cy);
		
		copyFrom(other);
		area1 = posX * posY;
		area2 = other.posX * other.posY;
		// This uniform scale keeps the on-screen area. Replacing a 200 by 100 layer (area 20000)
		// with a 100 by 50 one (area 5000) gives sqrt(4) = 2.
		scale = FloatMath.sqrt(area1/area2);
		posX = other.posX;
		posY = other.posY;
		m.preScale(scale, scale);
		// Places the new content's centre on the old centre.
		m.preTranslate(-0.5f * posX, -0.5f * posY);
		resetOriginalPoints();
		m.mapPoints(corners, 0, originalPoints, 0, 4);
		winding = getOrientation();
		if (this == ImageSession.currentLayer) {
			ImageSession.clearActiveLayer();
		}
	}

	public void reset() {
		super.reset();
		// Once a picture is present, the bitmap and its paint are released.
		if (picture != null) {
			bitmap = null;
			paint = null;
		}
	}

	/**
	 * Acts only when the layer has neither a picture nor a bitmap. It records a picture of the
	 * content size, rounded up, showing a blue rounded box with a white 6-pixel outline and a bold
	 * question mark.
	 */
	public void ensurePlaceholder() {
		if (picture == null && bitmap == null) {
			flags |= 2;
			int cw, ch;
			
			cw = (int) FloatMath.ceil(posX);
			ch = (int) FloatMath.ceil(posY);
			
			Picture pict = new Picture();
			picture = pict;
			Canvas pictCanvas = pict.beginRecording(cw, ch);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff0000ff);
			final int padding = 6;
			// With cw = ch = 106, w = h = 100, the box spans 3..100 with a corner radius of 20,
			// and the text size is 100.
			int w = cw - padding;
			int h = ch - padding;
			paint.setStrokeWidth(padding);
			final int ofs = padding / 2;
			float smallDim = w < h ? w : h;
			final float rx = smallDim * 0.2f;
			final float ry = rx;
			RectF box = new RectF(ofs, ofs, w, h);
			pictCanvas.drawRoundRect(box, rx, ry, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xffffffff);
			pictCanvas.drawRoundRect(box, rx, ry, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(h);
			paint.setTextAlign(Paint.Align.CENTER);
			float ascent = paint.ascent();
			// Places the baseline so the glyph's ascent-to-descent height is centred in h, shifted
			// down by the 3-pixel offset.
			float baseline = (h - (-ascent + paint.descent())) * 0.5f - ascent + ofs;
			pictCanvas.drawText("?", (w * 0.5f) + ofs, baseline, paint);
			pict.endRecording();
			if (this == ImageSession.currentLayer) {
				ImageSession.clearActiveLayer();
			}
		}
	}
	
	public boolean isBitmapBacked() {
		return (picture == null) && (flags & 0x20) != 0;
	}

	public boolean isPictureBacked() {
		return (bitmap == null) && (flags & 0x20) == 0;
	}
}
