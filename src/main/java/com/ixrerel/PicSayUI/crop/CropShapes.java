/*
 * Draws the small alpha-only icons that preview crop shapes. computeCropRect fits a rectangle of
 * the wanted ratio into the icon area, createOverlayBitmap allocates an ALPHA_8 bitmap and paints
 * a frame of thickness margin just inside it, and each create method then draws its mark (ratio
 * text, golden spiral, diagonal or corner brackets) and wraps the bitmap in a TintedBitmapDrawable
 * with the given colour. The rectangle is the shared Graphics.tempRectF and the paint the shared
 * Graphics.shadowPaint, so the methods change shared objects, and createOverlayBitmap insets the
 * rectangle in place, leaving the frame's inner area for the drawing that follows.
 */
package com.ixrerel.PicSayUI.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.core.Numbers;
import app.view.Graphics;
import app.view.Scale;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.widget.TintedBitmapDrawable;

import java.math.BigInteger;
import java.util.Formatter;
import java.util.Locale;

// Contains helper functions to create cropping shapes

public final class CropShapes
  {
  public final static float goldenRatio = (float)((1+Math.sqrt(5)) / 2);  // 1.618033988749895
  
  public static Bitmap createOverlayBitmap(RectF cropRect, float margin, int alpha, 
                                           float width, float height)
    {
    // When the allocator yields no bitmap this returns null, and every create method passes that
    // null on instead of a drawable.
    Bitmap bitmap = BitmapAllocator.createBitmap((int)width, (int)height, true, Bitmap.Config.ALPHA_8);
    if (bitmap == null)
      return null;
    
    bitmap.eraseColor(Color.TRANSPARENT);
   
    // Draw a border of thickness margin just inside cropRect
    Canvas canvas = new Canvas(bitmap); 
    Path path = new Path();
        
    // The outer rectangle runs clockwise and the inset one counter-clockwise, so under the path's
    // default winding fill the inner area is a hole and only the band between them is painted.
    path.addRect(cropRect, Path.Direction.CW);
    // This modifies the caller's rectangle; afterwards it is the frame's inner area, which later
    // drawing relies on.
    cropRect.inset(margin, margin);
    path.addRect(cropRect, Path.Direction.CCW);
   
    Paint shadowPaint = Graphics.shadowPaint;
    boolean antiAlias = shadowPaint.isAntiAlias();
    // Anti-aliasing is off for crisp pixel edges and restored afterwards because the paint is
    // shared.
    shadowPaint.setAntiAlias(false);
    
    // Only alpha counts in an ALPHA_8 bitmap, so the colour is black with the given alpha, 255
    // giving 0xFF000000.
    shadowPaint.setColor( (alpha << 24) );
    canvas.drawPath(path, shadowPaint);
    
    shadowPaint.setAntiAlias(antiAlias);
    return bitmap;
    }

  public static RectF computeCropRect(float ratioW, float ratioH, float margin, 
                                      float width, float height)
    {
    // The result is the shared temporary rectangle, so each call overwrites what an earlier one
    // returned.
    final RectF rect = Graphics.tempRectF;
    
    if (ratioW == ratioH) 
      { // Square, resize proportionally to fit control
      // Equal ratios fill the whole area less the margin, which is square only when width equals
      // height.
      rect.set(0, 0, width, height);
      rect.inset(margin, margin);
      }
    else
      {  // Calculate size based on maximum height and width
         // and ratio ratioW:ratioH
      float w = (width  - 2*margin) / ratioW;
      float h = (height - 2*margin) / ratioH;
      
      // w and h are the scale per ratio unit filling the inner width or height; the smaller limits
      // the fit. For 16:9 in 32 by 32 with margin 1, w = 30/16 = 1.875 and h = 30/9 = 3.33, so
      // width fits: h becomes 2 + 1.875*9 = 18.875, top 6.5625, and the frame's inside, 30 by
      // 16.875, is exactly 16:9.
      if (w < h)
        { // Fit width and compute height
        rect.left   = 0;
        rect.right  = width;
        h = margin*2 + w*ratioH;
        rect.top    = (height - h) / 2;
        rect.bottom = rect.top + h;
        }
      else
        {  // Fit height and compute width
        rect.top     = 0;
        rect.bottom  = height;
        w = margin*2 + h*ratioW;
        rect.left    = (width - w) / 2;
        rect.right   = rect.left + w;
        }
      }

    return rect;
    }
  
  public static TintedBitmapDrawable createRatioLabel(float ratioW, float ratioH, float margin, 
                                                      int color, float width, float height)
    {
    RectF rect = computeCropRect(ratioW, ratioH, margin, width, height);
    Bitmap bitmap = createOverlayBitmap(rect, margin, 255, width, height);
    if (bitmap == null)
      return null;
    
    // Draw text label
    final float textMargin = margin*4;
    Paint shadowPaint = Graphics.shadowPaint;
    shadowPaint.setColor(0xAA000000);
    // Text is drawn in 0xAA black inside the frame's interior, inset by four more margins.
    rect.inset(textMargin, textMargin);
    
    Canvas canvas = new Canvas(bitmap);    
    shadowPaint.setTextAlign(Paint.Align.LEFT);

    float textSize = Math.round(16 * Scale.scale);
    int length = 0;
    Rect textRect = Graphics.tempRect;
    String text = null;
    boolean decimalOutput = false;
    
    int iRatioW = (int)ratioW;
    int iRatioH = (int)ratioH;
    // Any fractional part forces decimal output; integer ratios are tried as W:H first.
    if ((double)iRatioW != ratioW || (double)iRatioH != ratioH)
      {
      decimalOutput = true;
      }
    else  // Integer ratio
      {
      text = String.valueOf(iRatioW + ":" + iRatioH);
      length = text.length();
      // Text over five characters is reduced by the greatest common divisor, so 1920:1080 becomes
      // 16:9; if still too long it falls back to decimal.
      if (length > 5)
        {
        // Try reduced fraction
        int d = BigInteger.valueOf(iRatioW).gcd(BigInteger.valueOf(iRatioH)).intValue();
        if (d > 1)
          {
          text = String.valueOf(iRatioW / d + ":" + iRatioH / d);
          length = text.length();
          }

        if (length > 5)
          decimalOutput = true;
        }
      }
    
    if (decimalOutput)
      {
      StringBuilder sb = new StringBuilder(16);
      Formatter f = new Formatter(sb, Locale.getDefault());
      // The decimal form is the quotient to three places in the default locale, so 1.5 by 1 gives
      // 1.500, then passed through Numbers.localizeDecimal.
      f.format("%1.3f", (ratioW / ratioH ));
      Numbers.localizeDecimal(sb);
      text = sb.toString();
      length = text.length();
      }
    
    do
      {
      // Size drops one scale step before each measurement, so the first size tried is
      // round(16*scale) minus scale, shrinking until the text bounds fit the inner width.
      textSize = textSize - Scale.scale;
      shadowPaint.setTextSize(textSize);
      shadowPaint.getTextBounds(text, 0, length, textRect);
      }
    while (textRect.width() > rect.width());
    
    // getTextBounds is relative to the baseline origin with top negative, so subtracting left and
    // top centers the text's ink in the inner rectangle.
    canvas.drawText(text, 
                    rect.left + ((rect.width() - textRect.width())/2 - textRect.left), 
                    rect.top + ((rect.height() - textRect.height())/2 - textRect.top), 
                    shadowPaint);

    return new TintedBitmapDrawable(bitmap, color);
    }
      
  public static TintedBitmapDrawable createSpiralShape(float margin, int color, float width, float height)
    {
    float ratio = (float)((1+Math.sqrt(5)) / 2);  // 1.6180339887498948482 golden ratio

    // Calculate size based on maximum height and width
    // and the golden ratio
    RectF rect = computeCropRect(ratio, 1, margin, width, height);

    Bitmap bitmap = createOverlayBitmap(rect, margin, 255, width, height);
    if (bitmap == null)
      return null;
    
    // Draw spiral
    Canvas canvas = new Canvas(bitmap);    
    Paint shadowPaint = Graphics.shadowPaint;
    shadowPaint.setStyle(Paint.Style.STROKE);
    
    // The stroke is centered on the path, so a radius of space minus half the stroke keeps its
    // outer edge at distance space from each center.
    float radius = margin / 2;
    shadowPaint.setStrokeWidth(margin);

    // Each quarter arc is centered at [left,bottom] + [dx,dy]*space,
    // the next one is smaller by the golden ratio
    float space = rect.height();
    float left = rect.left;
    float bottom = rect.bottom;
    float dx = 1;
    float dy = 0;
    // At 180 degrees each clockwise 90 degree sweep begins where the last ended: the first arc
    // runs from the inner bottom-left corner up to the top edge, centered one inner height right
    // along the bottom edge.
    int startAngle = 180;
    boolean start = true;
    Path path = new Path();

    for (int i=0; i < 8; i++)
      {        
      float x = left + dx * space;
      float y = bottom + dy * space;
      float r = space - radius;
      
      rect.set(x - r, y - r, x + r, r + y);
      
      // Only the first arc starts a new contour; each later one joins the previous end, which
      // coincides with its own start.
      path.arcTo(rect, startAngle, 90, start);
      start = false;
      
      startAngle += 90;

      // Rotate direction in [dx,dy] by 90 degrees
      float nx = -dy;
      // After the first arc nx is 0 and dx is 1, so left stays x and bottom moves up by space to
      // the top edge; space then shrinks by the golden ratio and [dx,dy] becomes [0,1].
      left = x - space * nx;
      bottom = y - space * dx;
      space = space / ratio;
      dy = dx;
      dx = nx;
      }
      
    shadowPaint.setColor(0x99000000);
    canvas.drawPath(path, shadowPaint);

    // Reset to FILL because the paint is shared.
    shadowPaint.setStyle(Paint.Style.FILL);
    return new TintedBitmapDrawable(bitmap, color);
    }
  
  public static TintedBitmapDrawable createLineShape(float ratioW, float ratioH, float margin, 
                                                     int color, float width, float height)
    {
    // Calculate size based on maximum height and width
    // and ratio ratioW:ratioH
    RectF rect = computeCropRect(ratioW, ratioH, margin, width, height);
    Bitmap bitmap = createOverlayBitmap(rect, margin, 255, width, height);
    if (bitmap == null)
      return null;
   
    // Draw line
    Canvas canvas = new Canvas(bitmap);    
    Paint shadowPaint = Graphics.shadowPaint;
    shadowPaint.setStyle(Paint.Style.STROKE);   
    shadowPaint.setColor(0x99000000);
    shadowPaint.setStrokeWidth(margin);
    
    Path path = new Path();
    // The diagonal spans the frame's inner area, since the overlay already inset rect.
    path.moveTo(rect.left, rect.top);
    path.lineTo(rect.right, rect.bottom);
    canvas.drawPath(path, shadowPaint);
    
    shadowPaint.setStyle(Paint.Style.FILL);
    
    return new TintedBitmapDrawable(bitmap, color);
    }
  
  public static TintedBitmapDrawable createCornerShape(float margin, int color, 
                                                       float width, float height)
    {
    // Calculate size based on maximum height and width
    // and ratio 6:5
    final float ratioW = 6, ratioH = 5;
    
    // Keep outer size within [width, height], 2*margin at all borders
    float margin2 = 2 * margin;
    // The area shrinks by 2*margin2 and shifts by margin2, leaving room for the brackets; with
    // margin 1 in 32 by 32 the 6:5 fit spans 2..30 across and 4.17..27.83 down.
    RectF rect = computeCropRect(ratioW, ratioH, margin, width - 2*margin2, height - 2*margin2);
    rect.offset(margin2, margin2);

    // Alpha 0x99 makes the frame lighter than the opaque brackets drawn over it.
    Bitmap bitmap = createOverlayBitmap(rect, margin, 0x99, width, height);
    if (bitmap == null)
      return null;

    // Draw corners in darker shade and balance margins
    rect.inset(-margin, -margin);

    float x = rect.left, y = rect.top;
    float x2 = rect.right, y2 = rect.bottom;

    Canvas canvas = new Canvas(bitmap);    
    Paint shadowPaint = Graphics.shadowPaint;
    final boolean aliasSetting = shadowPaint.isAntiAlias();

    final float cornerSize = 4 * margin;
    
    shadowPaint.setAntiAlias(false);
    // Each corner gets an L of two opaque bars margin2 thick outside the frame, each reaching
    // cornerSize along an edge; in the example they run from x-2 = 0 to x2+2 = 32, the bitmap's
    // edges.
    shadowPaint.setColor(0xFF000000);

    //                  Left,                  top
    canvas.drawRect(x-margin2, y-margin2, x+cornerSize, y, shadowPaint);
    canvas.drawRect(x-margin2, y, x, y+cornerSize,         shadowPaint);

    //                  Right,                top
    canvas.drawRect(x2-cornerSize, y-margin2,  x2+margin2, y, shadowPaint);
    canvas.drawRect(x2, y,                  x2+margin2, y+cornerSize, shadowPaint);

    //                  Right,               bottom
    canvas.drawRect(x2-cornerSize, y2, x2+margin2, y2+margin2, shadowPaint);
    canvas.drawRect(x2, y2-cornerSize, x2+margin2, y2, shadowPaint);

    //                  Left,                  bottom
    canvas.drawRect(x-margin2, y2, x+cornerSize, y2+margin2, shadowPaint);
    canvas.drawRect(x-margin2, y2-cornerSize,       x, y2,         shadowPaint);

    shadowPaint.setAntiAlias(aliasSetting);
    return new TintedBitmapDrawable(bitmap, color);
    }
    
  public static TintedBitmapDrawable createPlainShape(RectF rect, float margin, int color, 
                                                      float width, float height)
    {
    // createOverlayBitmap insets rect in place, so the caller's rectangle ends as the frame's
    // inner area.
    Bitmap bitmap = createOverlayBitmap(rect, margin, 255, width, height);
    return (bitmap == null) ? null : new TintedBitmapDrawable(bitmap, color);
    }
  }
