/*
 * Shows a preview icon for the current crop shape as the view's background, rebuilding it only
 * when the shape or its ratio changes.
 */
package com.ixrerel.PicSayUI.crop;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import app.view.Scale;

import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.widget.TintedBitmapDrawable;

public class CropView extends View
  {
  /**
   * Holds the current ratio, x as width part and y as height part.
   */
  public final FloatPoint cropRect = new FloatPoint();
  /**
   * -1 matches no tag, so the first setShape call always builds an icon.
   */
  public int shape = -1;
  
  public CropView(Context context)
    { super(context); }
  
  public void setShape(int shapeTag, float ratioW, float ratioH)
    {
    // Tag 0 ignores the ratio, so only a tag change rebuilds it; other tags also rebuild when
    // either ratio part differs.
    if  (shapeTag != shape 
      || (shapeTag != 0 && (ratioW != cropRect.x || ratioH != cropRect.y) ))
      {
      shape = shapeTag;
      cropRect.set(ratioW, ratioH);

      TintedBitmapDrawable bitmap; 
      final float roundSize = Math.round(32 * Scale.scale);
      final float margin = Math.round(1 * Scale.scale);

      // Tag 0 draws corner brackets and tag 4 a diagonal; otherwise exactly goldenRatio by 1 gives
      // the spiral and any other ratio a text label, all in a round(32*scale) square with margin
      // round(scale).
      if (shapeTag == 0)
        bitmap = CropShapes.createCornerShape(margin, 0xFFDDDDDD, roundSize, roundSize);
      else if (shapeTag == 4)
        bitmap = CropShapes.createLineShape(ratioW, ratioH, margin, 0xFFDDDDDD, roundSize, roundSize);
      else if (ratioW == CropShapes.goldenRatio && ratioH == 1) // Spiral
        bitmap = CropShapes.createSpiralShape(margin, 0xFFDDDDDD, roundSize, roundSize);
      else
        bitmap = CropShapes.createRatioLabel(ratioW, ratioH, margin, 0xFFDDDDDD, roundSize, roundSize);
      
      bitmap.setGravity(Gravity.CENTER);
      setBackgroundDrawable(bitmap);
      }
    }
  }
