/*
 * Draws speech bubbles with styled text. buildBubblePath is a static geometry step: it fills a
 * Path with an ellipse plus a triangular tail fitted to a w×h box, and can report the ellipse
 * centre and size. applyStyle turns a TextStyle into cached Paint objects and a baseline offset,
 * and drawBubble then renders a path with them. applyStyle must run before drawBubble, because
 * drawBubble uses fillPaint and textPaint without checking them.
 */
package unnamed;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.FloatMath;

public class BubblePainter {
	/**
	 * Equals (ascent + descent) / 2 from the font metrics, set by applyStyle; drawBubble subtracts
	 * it from y so the glyph box is centred on y.
	 */
	float baseline;

	Paint textPaint;
	/**
	 * strokePaint and glowPaint are null when the style turns that effect off, and drawBubble then
	 * skips that pass.
	 */
	Paint strokePaint;
	Paint fillPaint;
	Paint glowPaint;

	/**
	 * Offset of the glow pass, copied from the style's shadowDx and shadowDy.
	 */
	float glowDy;
	float glowDx;

	public static void buildBubblePath(int w, int h, Path path, float[] bubbleRect) {
		final float RATIO = 0.618f;
		final float TAIL_HEIGHT = 1.2f;
		final float TAIL_OFFSET = 0.35f;
		final float TAIL_LENGTH = 0.25f;
		final float MARGIN = 5.0f;

		float x = w * 0.5f;
		float bubbleW = w - MARGIN*2;
		float availH = h - MARGIN*2;

		// 0.7416 is RATIO × TAIL_HEIGHT, so fitW is the width whose tail height exactly fills
		// availH, and the width only ever shrinks. Example: w=200, h=100 gives bubbleW=190 and
		// availH=90, so fitW≈121.4 becomes bubbleW, bubbleH≈75 and tailH≈90.
		if(bubbleW>availH) {
			float fitW = availH/0.7416f;
			if(!(fitW>bubbleW)) {
				bubbleW = fitW;
			}
		}

		float bubbleH = bubbleW * RATIO;
		float tailH = bubbleH * TAIL_HEIGHT;

		float top = MARGIN;
		// Centres the bubble-plus-tail block vertically when it is shorter than the space; in the
		// example tailH fills availH, so top stays 5.
		if(tailH<availH) {
			float excessH = availH - tailH;
			top += excessH * 0.5f;
		}

		float tailY = top + tailH;
		float tailX = x - bubbleW*TAIL_OFFSET;

		float bubbleY = top + bubbleH*0.5f;

		path.reset();

		// (dy, dx) is perpendicular to the centre-to-tip vector (-dx, dy); scaled to perRad, it
		// sets the half-width of the tail's base across the ellipse centre, and perRad is a
		// quarter of bubbleH because RATIO < 1.
		float dy = tailY - bubbleY;
		float dx = -(tailX - x);
		float perRad = (bubbleW < bubbleH ? bubbleW : bubbleH) * TAIL_LENGTH;
		double mul = perRad / FloatMath.sqrt(dx*dx + dy*dy);
		float jvx = (float)(dy*mul);
		float jvy = (float)(dx*mul);

		path.moveTo(x-jvx, bubbleY-jvy);
		path.lineTo(tailX, tailY);
		path.lineTo(x+jvx, bubbleY+jvy);
		path.close();

		// Stores the size in right/bottom, derives left/top from the centre, then adds the origin
		// back so the rect is centred on (x, bubbleY).
		RectF bubbleRectF = new RectF();
		bubbleRectF.right = bubbleW;
		bubbleRectF.bottom = bubbleH;
		bubbleRectF.left = x-bubbleRectF.right*0.5f;
		bubbleRectF.top = bubbleY - bubbleRectF.bottom*0.5f;
		bubbleRectF.right += bubbleRectF.left;
		bubbleRectF.bottom += bubbleRectF.top;

		path.addOval(bubbleRectF, Path.Direction.CCW);

		// output bubble center and size, if requested
		if (bubbleRect != null) {
			bubbleRect[0] = x;
			bubbleRect[1] = bubbleY;
			bubbleRect[2] = bubbleW;
			bubbleRect[3] = bubbleH;
		}
	}

	/**
	 * Passes run glow, stroke, fill, then text; the glow translate is undone straight away so
	 * later passes are not offset.
	 */
	public void drawBubble(Canvas canvas, Path path, String text, float x, float y) {
		if(glowPaint!=null) {
			canvas.translate(glowDx, glowDy);
			canvas.drawPath(path, glowPaint);
			canvas.translate(-glowDx, -glowDy);
		}
		if(strokePaint!=null) {
			canvas.drawPath(path, strokePaint);
		}

		canvas.drawPath(path, fillPaint);

		canvas.drawText(text, x, y-this.baseline, this.textPaint);
	}

	public void applyStyle(TextStyle style, float scaledFontSize, float cx, float cy, float w, float h) {
		if(style.hasStroke) {
			Paint sp = this.strokePaint;
			if (sp == null) {
				sp = this.strokePaint = new Paint();
				sp.setAntiAlias(true);
				sp.setStyle(Paint.Style.STROKE);
				sp.setStrokeJoin(Paint.Join.ROUND);
			}

			sp.setColor(style.strokeColor);
			// Doubled because a stroke straddles the path and the fill drawn over it hides the
			// inner half, leaving a visible outline of strokeWidth.
			sp.setStrokeWidth(style.strokeWidth*2);
		} else {
			this.strokePaint = null;
		}

		Paint fp;
		fp = this.fillPaint;
		if (fp == null) {
			fp = this.fillPaint = new Paint();
			fp.setAntiAlias(true);
			fp.setStyle(Paint.Style.FILL);
		}

		if(style.hasGradient) {
			float x1 = cx;
			float y1 = cy-0.5f*h;
			float x2 = cx;
			float y2 = cy+0.5f*h;
			// Vertical gradient from style.id at cy - h/2 to gradientColor at cy + h/2; CLAMP
			// holds the end colours beyond that span.
			Shader g = new LinearGradient(x1, y1, x2, y2, style.id, style.gradientColor, Shader.TileMode.CLAMP);
			fp.setShader(g);
		} else {
			// Clears any shader left on the reused paint by an earlier gradient style.
			fp.setShader(null);
			fp.setColor(style.id);
		}

		Paint tp = this.textPaint;
		if (tp == null) {
			tp = this.textPaint = new Paint();
			tp.setAntiAlias(true);
			tp.setStyle(Paint.Style.FILL);
			tp.setTextAlign(Paint.Align.CENTER);
		}

		tp.setTextSize(scaledFontSize);
		tp.setColor(style.color);
		tp.setTypeface(PicElement.fontManager.getTypeface(style.fontIndex));

		// Example: ascent -20 and descent 5 give (20 + 5) / 2 - 20 = -7.5, so drawBubble draws at
		// y + 7.5.
		Paint.FontMetrics textMetrics = this.textPaint.getFontMetrics();
		float baseOffset = -textMetrics.ascent + textMetrics.descent;
		baseOffset *= 0.5f;
		baseOffset += textMetrics.ascent;
		this.baseline = baseOffset;

		if(style.hasBlur) {
			Paint p = this.glowPaint;
			if (p == null) {
				p = this.glowPaint = new Paint();
				p.setStyle(Paint.Style.FILL);
			}

			p.setColor(style.blurColor);

			this.glowDx = style.shadowDx;
			this.glowDy = style.shadowDy;

			// A positive radius makes the glow a blurred copy with anti-aliasing off; otherwise it
			// is a sharp anti-aliased shape.
			if(style.blurRadius>0.0f) {
				p.setMaskFilter(new BlurMaskFilter(style.blurRadius, BlurMaskFilter.Blur.NORMAL));
				p.setAntiAlias(false);
			} else {
				p.setMaskFilter(null);
				p.setAntiAlias(true);
			}
		} else {
			this.glowPaint = null;
		}
	}
}
