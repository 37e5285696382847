/*
 * Builds speech-bubble paths and draws a path with a centered text label, using Paints cached in
 * fields. applyStyle must run before drawPathAndText, because only applyStyle creates the fill and
 * text paints that drawing uses unconditionally. It also creates or drops the stroke and shadow
 * paints, and sets the shadow offset, font scale and baseline offset. setTypeface can later swap
 * the font without changing the apparent size.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.ixrerel.PicSay.FontManager;

public class StyledTextRenderer {
	Paint shadowPaint;
	float shadowDx;
	float shadowDy;
	Paint strokePaint;
	Paint fillPaint;
	Paint textPaint;
	float fontScale;
	float baselineOffset;

	/**
	 * Fits an oval, whose height is 0.618 of its width, plus a downward tail into the padded box,
	 * centered horizontally. For width 200, height 200 and padding 10, the oval is 180 by 111.24.
	 * It is centered at (100, 88.876), and the tail tip is at (37, 166.744).
	 */
	public static void computeBubblePath(int widthPx, int heightPx, Path pathFigure, float[] figureBounds, float paddingPx) {
		float canvasWidth = widthPx;
		float dx = canvasWidth * 0.5f;
		float canvasContentWidth = canvasWidth - paddingPx * 2.0f;
		float canvasContentHeight = heightPx - paddingPx * 2.0f;
		float calloutSize = canvasContentWidth;
		float calloutHeight;
		// 0.618 * 1.2 = 0.7416, so this width makes the whole figure exactly as tall as the
		// content area; it is then capped at the content width.
		if (calloutSize > canvasContentHeight) {
			if ((calloutSize = canvasContentHeight / 0.7416f) > canvasContentWidth) {
				calloutSize = canvasContentWidth;
			}
		}

		calloutHeight = calloutSize * 0.618f;

		// dh is the height of the oval plus its tail. Any spare vertical space is split evenly by
		// enlarging the top padding.
		float dh = calloutHeight * 1.2f;
		if (dh < canvasContentHeight) {
			paddingPx += (canvasContentHeight - dh) * 0.5f;
		}

		float exactBottom = paddingPx + dh;
		float x3 = dx - calloutSize * 0.35f;
		float y3 = paddingPx + calloutHeight * 0.5f;
		double unitLength;

		pathFigure.reset();

		final float CURVATURE = 0.25f;
		// The half-width of the tail's base is a quarter of the oval's smaller side, which is its
		// height.
		float leftRadius = ((calloutSize < calloutHeight)?calloutSize:calloutHeight) * CURVATURE;

		// (x2, y2) is the tip-to-center direction with y flipped, scaled to length leftRadius.
		// Swapping its components then gives the perpendicular half-base used below.
		float x2 = -(x3 - dx);
		float y2 = exactBottom - y3;
		unitLength = leftRadius/Math.sqrt(y2*y2+x2*x2);
		y2 = (float)(y2 * unitLength);
		x2 = (float)(x2 * unitLength);

		// the tail's base runs perpendicular to the line from the oval's center to the tip
		float figureRight = dx+y2;
		float figureLeft = dx-y2;
		float pathBottom = y3-x2;
		float pathTop = y3+x2;

		pathFigure.moveTo(figureLeft, pathBottom);
		pathFigure.lineTo(x3, exactBottom);
		pathFigure.lineTo(figureRight, pathTop);
		pathFigure.close();

		RectF oval = new RectF();
		oval.right = calloutSize;
		oval.bottom = calloutHeight;
		oval.left = dx - oval.right * 0.5f;
		oval.top = y3 - oval.bottom * 0.5f;
		oval.right += oval.left;
		oval.bottom += oval.top;
		// The tail triangle and the oval are separate contours in one path, so a fill covers both
		// shapes.
		pathFigure.addOval(oval, Path.Direction.CCW);

		// Receives the oval's center x, center y, width and height, so the array needs at least
		// four slots.
		if (figureBounds != null) {
			figureBounds[0] = dx;
			figureBounds[1] = y3;
			figureBounds[2] = calloutSize;
			figureBounds[3] = calloutHeight;
		}
	}

	/**
	 * Draw order is shadow, stroke, fill, then text. The shadow is drawn by translating the canvas
	 * and restoring it, and the fill covers the inner half of the stroke.
	 */
	public void drawPathAndText(Canvas canvas, Path path, String text, float cx, float cy) {
		if (shadowPaint != null) {
			canvas.translate(shadowDx, shadowDy);
			canvas.drawPath(path, shadowPaint);
			canvas.translate(-shadowDx, -shadowDy);
		}
		if (strokePaint != null) {
			canvas.drawPath(path, strokePaint);
		}
		canvas.drawPath(path, fillPaint);

		// Subtracting baselineOffset puts the middle of the glyph box on cy.
		canvas.drawText(text, cx, cy - baselineOffset, textPaint);
	}

	/**
	 * Recovers the unscaled size by multiplying by the old scale, then divides by the new one, so
	 * the apparent size is kept. For example, size 20 at scale 1.25 becomes 25 at scale 1. Nothing
	 * happens before applyStyle has created textPaint.
	 */
	public void setTypeface(Typeface tf, float scale) {
		if (textPaint != null) {
			float size = textPaint.getTextSize() * fontScale;
			textPaint.setTypeface(tf);
			fontScale = scale;
			textPaint.setTextSize(size / fontScale);
		}
	}

	public void applyStyle(TextStyle style, int fontOverride, float textPixelSize,
										 float centerX, float centerY, float textWidth, float textHeight,
										 float viewScale) {
		final float fontSize = textPixelSize * viewScale;
		Paint shaderPaint;
		
		if (style.outlineEnabled) {
			if (strokePaint == null) {
				strokePaint = new Paint();
				strokePaint.setAntiAlias(true);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeJoin(Paint.Join.ROUND);
			}
			strokePaint.setColor(style.outlineColor);
			// Doubled because the fill drawn afterwards hides the inner half of the stroke,
			// leaving outlineWidth * viewScale visible.
			strokePaint.setStrokeWidth(2.0f * style.outlineWidth * viewScale);
		} else {
			strokePaint = null;
		}

		shaderPaint = fillPaint;
		if (shaderPaint == null) {
			shaderPaint = new Paint();
			shaderPaint.setAntiAlias(true);
			shaderPaint.setStyle(Paint.Style.FILL);
		}
		if (style.gradientEnabled) {
			// The vertical gradient spans the text height, running from fillColor at the top to
			// gradientEndColor at the bottom, and is clamped outside that range.
			Shader shader = new LinearGradient(
					centerX, centerY - textHeight * 0.5f,
					centerX, centerY + textHeight * 0.5f,
					style.fillColor, style.gradientEndColor, Shader.TileMode.CLAMP);
			shaderPaint.setShader(shader);
		} else {
			shaderPaint.setShader(null);
			shaderPaint.setColor(style.fillColor);
		}
		fillPaint = shaderPaint;

		shaderPaint = textPaint;
		if (shaderPaint == null) {
			shaderPaint = new Paint();
			textPaint = shaderPaint;
			shaderPaint.setAntiAlias(true);
			shaderPaint.setStyle(Paint.Style.FILL);
			shaderPaint.setTextAlign(Paint.Align.CENTER);
		}
		FontManager fMgr = FontManager.getInstance();
		// A negative fontOverride selects the style's own font. The size is divided by that font's
		// scale so different fonts appear alike in size.
		fontScale = fMgr.getScale(fontOverride < 0 ? style.fontId : fontOverride);
		shaderPaint.setTextSize(fontSize / fontScale);
		shaderPaint.setColor(style.backColor);
		shaderPaint.setTypeface((fontOverride < 0) ? fMgr.getTypeface(style.fontId) : fMgr.getTypeface(fontOverride));
		Paint.FontMetrics fM = textPaint.getFontMetrics();
		float baseline = (-fM.ascent+fM.descent)*0.5f;
		// This equals (ascent + descent) / 2. For ascent -20 and descent 6 it is -7, so the text
		// is drawn 7 px below cy.
		baselineOffset = baseline + fM.ascent;

		if (style.shadowEnabled) {
			shaderPaint = shadowPaint;
			if (shaderPaint == null) {
				shaderPaint = new Paint();
				shadowPaint = shaderPaint;
				shaderPaint.setStyle(Paint.Style.FILL);
			}
			shaderPaint.setColor(style.shadowColor);
			shadowDx = style.shadowDx * viewScale;
			shadowDy = style.shadowDy * viewScale;
			float shadowSize = style.shadowBlur * viewScale;
			// A blur radius of 0.01 px or less is treated as a hard shadow, which keeps
			// antialiasing; a blurred shadow turns it off.
			if (shadowSize > 0.01f) {
				shaderPaint.setMaskFilter(new BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.NORMAL));
				shaderPaint.setAntiAlias(false);
			} else {
				shaderPaint.setMaskFilter(null);
				shaderPaint.setAntiAlias(true);
			}
		} else {
			// A null shadowPaint makes drawPathAndText skip the shadow pass.
			shadowPaint = null;
		}
	}
}
