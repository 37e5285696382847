package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import unnamed.PicElement;

/**
 * Draws an optional PicElement overlay and then an optional drawable on top. The drawable sits at
 * the right and is vertically centred. It is also the later preview view, whose picture object it
 * draws first, so one layout serves both editors.
 */
public class PicObjectView extends com.ixrerel.PicSayUI.Legacy.PicObjectView {
  Drawable drawable;
  public PicElement overlay;
  
  public PicObjectView(Context context) {
    super(context);
  }

  public PicObjectView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  /**
   * Making the view clickable and focusable lets pressed and focused states reach the drawable
   * through drawableStateChanged.
   */
  public void setDrawable(Drawable d) {
    drawable = d;
    
    setClickable(true);
    setFocusable(true);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (drawable != null) {
      int[] state = getDrawableState();
      drawable.setState(state);
      invalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (overlay != null) {
      overlay.draw(canvas);
    }
    
    if (drawable != null) {
      drawable.draw(canvas);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    if (overlay != null) {
      // The overlay spans the full width but only the height between the top and bottom padding.
      overlay.setRect(0f, (float) getPaddingTop(), (float) w,
          (float) (h - getPaddingBottom()));
    }
    
    if (drawable != null) {
      // Example: w=100, h=40, a 24x16 drawable and right padding 4 give left 72, right 96, top 12,
      // bottom 28.
      Rect rect = new Rect();
      rect.right = drawable.getIntrinsicWidth();
      rect.left = w - rect.right - getPaddingRight();
      rect.right += rect.left;
      rect.bottom = drawable.getIntrinsicHeight();
      rect.top = (h - rect.bottom) / 2;
      rect.bottom += rect.top;
      drawable.setBounds(rect);
    }
  }
}
