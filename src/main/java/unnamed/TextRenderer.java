/*
 * Draws a string centered on a point, with an optional glow and outline. applyStyle sets up to
 * three reused Paints from a TextStyle for one font size and position, and it must run before
 * drawText. drawText then paints the glow, the outline and the fill in that order, so the fill
 * sits on top.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

public class TextRenderer {
	Paint glowPaint;
	Paint strokePaint;
	Paint fillPaint;
	float baseline;

	public void drawText(Canvas canvas, String text, float left, float top) {
		float y = top - baseline;
		if(glowPaint != null) {
			canvas.drawText(text, left, y, glowPaint);
		}
		if(strokePaint != null) {
			canvas.drawText(text, left, y, strokePaint);
		}
		canvas.drawText(text, left, y, fillPaint);
	}

	public void applyStyle(TextStyle textStyle, String text, float fontSize, float left, float top) {
		Typeface typeface = PicElement.fontManager.getTypeface(textStyle.fontIndex);

		if(textStyle.hasStroke) {
			Paint paint = strokePaint;
			if(paint == null) {
				paint = strokePaint = new Paint();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setTextAlign(Paint.Align.CENTER);
			}
			paint.setColor(textStyle.strokeColor);
			// Doubled because the stroke straddles the glyph outline and the fill, drawn later,
			// covers its inner half.
			paint.setStrokeWidth(2*textStyle.strokeWidth);
			paint.setTextSize(fontSize);
			paint.setTypeface(typeface);
		} else {
			strokePaint = null;
		}

		Paint paint = this.fillPaint;
		if(paint == null) {
			paint = fillPaint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
		}
		paint.setTextSize(fontSize);
		paint.setTypeface(typeface);

		Paint.FontMetrics fm = paint.getFontMetrics();
		// Offset from the baseline to the text's vertical middle; for example, ascent -30 and
		// descent 10 give -10, so drawText uses y = top + 10.
		baseline = 0.5f*(-fm.ascent + fm.descent) + fm.ascent;
		Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		float h = textBounds.height();
		if(textStyle.hasGradient) {
			// The gradient runs vertically over the text bounds' height, centered on top, from
			// textStyle.id to gradientColor.
			paint.setShader(new LinearGradient(left, top-0.5f*h, left, top+0.5f*h, textStyle.id, textStyle.gradientColor, Shader.TileMode.CLAMP));
		} else {
			paint.setShader(null);
			paint.setColor(textStyle.id);
		}

		if(textStyle.hasShadow) {
			paint = glowPaint;
			if(paint == null) {
				paint = glowPaint = new Paint();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setTextAlign(Paint.Align.CENTER);
			}
			paint.setColor(textStyle.shadowColor);
			// Wider than the outline by the shadow radius on each side.
			paint.setStrokeWidth(2*(textStyle.shadowRadius + textStyle.strokeWidth));
			paint.setTextSize(fontSize);
			paint.setTypeface(typeface);
		} else {
			glowPaint = null;
		}
	}
}
