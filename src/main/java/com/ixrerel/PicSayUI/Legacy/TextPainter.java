/*
 * Draws one line of text in layers: an optional shadow, glow and outline, then the fill.
 * applyStyle creates or removes the layer paints from a TextStyle. fitText then sizes the text to
 * a box and sets the vertical baseline offset, and drawText paints the layers. Only applyStyle
 * creates fillPaint, so it must run before fitText and drawText.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.ixrerel.PicSay.FontManager;

public class TextPainter {

	Paint fillPaint;
	Paint outlinePaint;
	Paint glowPaint;
	Paint shadowPaint;
	float shadowDx;
	float shadowDy;
	float baseline;
	boolean plain;

	/**
	 * The typeface is applied only to paints that already exist. For that reason applyStyle calls
	 * this last, after creating its paints.
	 */
	public void setFont( int fontId ) {

		plain = false;
		
		Typeface typeface = FontManager.getInstance().getTypeface(fontId);
		
		if( fillPaint != null ) {
			fillPaint.setTypeface( typeface );
		}
		if( outlinePaint != null ) {
			outlinePaint.setTypeface( typeface );
		}
		if( glowPaint != null ) {
			glowPaint.setTypeface( typeface );
		}
		if( this.shadowPaint != null ) {
			shadowPaint.setTypeface( typeface );
		}
	}

	public void drawText( Canvas c, String text, float left, float cy ) {
		// The baseline offset from fitText centers the text on cy. With ascent -20 and descent 6
		// the offset is -7, so the glyphs span cy-13 to cy+13.
		cy -= baseline;
		if( ! plain ) {
			// The layers are drawn back to front, so each one covers part of the one before it.
			if( shadowPaint != null ) {
				c.drawText( text, left + shadowDx, cy + shadowDy, shadowPaint );
			}
			if( glowPaint != null ) {
				c.drawText( text, left, cy, glowPaint );
			}
			if( outlinePaint != null ) {
				c.drawText( text, left, cy, outlinePaint );
			}
		}
		
		c.drawText( text, left, cy, fillPaint );
	}

	public void applyStyle( TextStyle style, int fontId, float scale ) {
		float w1;
		if( this.fillPaint == null ) {
			Paint p = new Paint();
			this.fillPaint = p;
			p.setAntiAlias(true);
			p.setStyle( Paint.Style.FILL );
			p.setTextAlign( Paint.Align.CENTER );
		}
		if( style.outlineEnabled ) {
			Paint p = this.outlinePaint;
			if( p == null ) {
				p = new Paint();
				this.outlinePaint = p;
				p.setAntiAlias( true );
				p.setStyle( Paint.Style.STROKE );
				p.setStrokeJoin( Paint.Join.ROUND );
				p.setTextAlign( Paint.Align.CENTER );
			}
			p.setColor( style.outlineColor );
			// The width is doubled because half of a centered stroke lies inside the glyph under
			// the fill. For example, outlineWidth 2 at scale 1.5 gives a 6-pixel stroke.
			w1 = style.outlineWidth * 2 * scale;
			p.setStrokeWidth( w1 );
		} else {
			this.outlinePaint = null;
			w1 = 0;
		}
		if( style.glowEnabled ) {
			Paint p = this.glowPaint;
			if( p == null ) {
				p = new Paint();
				this.glowPaint = p;
				p.setAntiAlias( true );
				p.setStyle( Paint.Style.STROKE );
				p.setStrokeJoin( Paint.Join.ROUND );
				p.setTextAlign( Paint.Align.CENTER );
			}
			p.setColor( style.glowColor );
			// The glow width includes the outline width, so the glow reaches past the outline. w1
			// now holds this wider value.
			w1 = ( style.glowWidth + style.outlineWidth ) * 2 * scale;
			p.setStrokeWidth( w1 );
		} else {
			this.glowPaint = null;
		}
		
		if( style.shadowEnabled ) {
			Paint p = this.shadowPaint;
			if( p == null ) {
				p = new Paint();
				this.shadowPaint = p;
				p.setAntiAlias( true );
				p.setStrokeJoin( Paint.Join.ROUND );
				p.setTextAlign( Paint.Align.CENTER );
			}
			p.setColor( style.shadowColor );
			// The shadow copies the outermost stroke width, so its shape matches the widest layer.
			// It is filled when neither outline nor glow is enabled.
			p.setStyle( w1 > 0f ? Paint.Style.STROKE : Paint.Style.FILL );
			p.setStrokeWidth( w1 );
			shadowDx = scale * style.shadowDx;
			shadowDy = scale * style.shadowDy;
		} else {
			this.shadowPaint = null;
		}

		// A negative fontId falls back to the style's own font.
		setFont(fontId < 0 ? style.fontId : fontId);
	}
	
	/**
	 * Scales the text so its measured width equals w, then shrinks it if its height exceeds h. For
	 * example, size 20 measuring 100 wide with w 200 becomes 40; if that measures 60 high against
	 * h 30, it becomes 20.
	 */
	public void fitText( TextStyle style, String text, float size, float left, float cy, int w, int h ) {
		Paint p = this.fillPaint;
		if( p != null ) {
			p.setTextSize( size );
			Rect r = new Rect();
			p.getTextBounds( text, 0, text.length(), r );
			float s = ( (float) w ) / r.width();
			size *= s;
			p.setTextSize( size );
			p.getTextBounds( text, 0, text.length(), r );
			float hh = r.height();
			if( hh > h ) {
				size *= ( (float) h / hh );
				p.setTextSize( size );
				p.getTextBounds( text, 0, text.length(), r );
				hh = r.height();
			}
			Paint.FontMetrics fm = p.getFontMetrics();
			float midBase = ( ( - fm.ascent ) + fm.descent ) * ( 1f / 2f );
			baseline = fm.ascent + midBase;
			if( style.gradientEnabled ) {
				// The gradient runs vertically over the measured text height, centered on cy, from
				// fillColor to gradientEndColor.
				p.setShader( new LinearGradient( left, cy - hh * 0.5f, left, cy + hh * 0.5f, style.fillColor, style.gradientEndColor, Shader.TileMode.CLAMP ) );
			} else {
				p.setShader( null );
				p.setColor( style.fillColor );
			}
		}
		// The other paints take the final size, so their strokes line up with the fill.
		if( outlinePaint != null ) {
			outlinePaint.setTextSize( size );
		}
		if( glowPaint != null ) {
			glowPaint.setTextSize( size );
		}
		if( shadowPaint != null ) {
			shadowPaint.setTextSize( size) ;
		}
	}
}
