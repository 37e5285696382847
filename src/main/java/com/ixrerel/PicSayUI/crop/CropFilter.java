/*
 * Builds the crop tool's title label on attach: a DimensionLabel with the localized crop title,
 * laid out with the title paint, nudged right, then placed in row 0, whose width is kept as its
 * extra width.
 */
package com.ixrerel.PicSayUI.crop;

import IxraRio.CGRect;

import android.content.Context;

import app.view.AbsoluteLayout;
import app.view.Graphics;

import com.ixrerel.PicSayUI.Filters.FilterToolBase;
import com.ixrerel.picsayfree.R;

public abstract class CropFilter extends FilterToolBase 
  {
  public DimensionLabel cropLabel;
  
  @Override
  public void onAttach(Context context)
    {
    String title = getLocalizedString(R.string.filter_crop) + " ";
    DimensionLabel content = new DimensionLabel(context);
    content.setId(3000);
    content.setText(title);
    content.layoutText(Graphics.titlePaint, Graphics.padding);
    
    // Shift the label's frame by 8 along x
    CGRect frame = AbsoluteLayout.getLayoutRect(content);
    frame.x += 8;
    AbsoluteLayout.setFrameDp(content, frame.x, frame.y, frame.width, frame.height);

    content.extraWidth = placeInRow(content, 0).width;
    
    cropLabel = content;
    }
  }
