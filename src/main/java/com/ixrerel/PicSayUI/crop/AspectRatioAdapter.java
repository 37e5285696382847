/*
 * Supplies list cells for picking a crop aspect ratio: each row is a TextView with a label under
 * an icon, and the row at selectedPosition is drawn selected. The constructor copies the given
 * items, so later changes to the caller's array do not reach the adapter. getView reads an item by
 * position and builds a StateListDrawable and a ColorStateList keyed on the same two state sets,
 * so the icon tint and the text colour switch together.
 */
package com.ixrerel.PicSayUI.crop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.GenericArray;
import app.view.Graphics;
import app.view.Scale;

import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.TintedBitmapDrawable;

public class AspectRatioAdapter extends BaseAdapter
  {
  public static class RatioItem
    {           
    /**
     * Ratio parts; the default label truncates both to int, so 1.5 shows as 1.
     */
    float width, height;
    String label;
    /**
     * getView casts this to TintedBitmapDrawable to build the tinted selected copy.
     */
    Drawable  icon;

    public RatioItem(float ratioW, float ratioH)
      { this(ratioW, ratioH, null, null);  }
    
    public RatioItem( float ratioW, float ratioH, String desc, Drawable img)
      {
      width  = ratioW;
      height = ratioH;
      label  = desc;
      icon   = img;
      }
    }
  
  final GenericArray<RatioItem> items;
  int selectedPosition;

  public AspectRatioAdapter(GenericArray<RatioItem> ratios, int selectedIndex)
    {
    items = ratios.copy();
    selectedPosition = selectedIndex;
    }
  
  public int getCount()
    { return items.size();  }
  
  public Object getItem(int position)
    {  return items.get(position);  }

  public long getItemId(int position)
    { return position; }
  
  public View getView(int position, View convertView, ViewGroup parent)
    {
    Context context = parent.getContext();
    RatioItem item = items.get(position);
    TextView tv = null;
    
    // A recycled view is reused only when it is a TextView; otherwise a fresh TextView gets the
    // list selector background.
    if (convertView instanceof TextView)
      tv = (TextView)convertView;
    
    if (tv == null)
      {
      tv = new TextView(context);
      tv.setBackgroundDrawable( context.getResources().getDrawable(R.drawable.list_selector) );
      }
    
    /* Setup label and icon                                   */
    
    String label = item.label;
    // Without a label the text is built from the truncated ratio with thin spaces around the
    // colon, so 16 by 9 reads 16 : 9.
    if (label == null)
      {
      label = String.valueOf((int)item.width) + "\u2009:\u2009"
            + String.valueOf((int)item.height);
      }

    int padding = Math.round(8*Scale.scale);
    TintedBitmapDrawable baseIcon = (TintedBitmapDrawable) item.icon;
    int highlightColor = context.getResources().getColor(R.color.selected);

    // Setup selectable drawable image
    StateListDrawable drawable = new StateListDrawable();    
    final int[] state0 = { android.R.attr.state_selected, -android.R.attr.state_pressed };
    final int[] state1 = StateSet.WILD_CARD;
    
    // mutate() gives the copy its own state, so tinting it with the highlight colour leaves
    // baseIcon, which serves the other state, untouched.
    TintedBitmapDrawable image1 = (TintedBitmapDrawable) baseIcon.getConstantState().newDrawable().mutate();
    image1.setTintColor(highlightColor);
    drawable.addState(state0, image1);

    TintedBitmapDrawable image2 = baseIcon;
    // The wildcard is added last because StateListDrawable uses the first matching state; added
    // first it would match every state and hide the highlight.
    drawable.addState(state1, image2);
    
    // setCompoundDrawables uses the drawable's existing bounds, so they are set here to the icon's
    // intrinsic size.
    Rect bounds = new Rect(0, 0, baseIcon.getIntrinsicWidth(), baseIcon.getIntrinsicHeight());
    drawable.setBounds(bounds);

    tv.setTypeface(Graphics.subtitlePaint.getTypeface());
    tv.setText(label);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(14*Scale.scale));
    // Uses the same state sets as the icon: highlight colour when selected and not pressed, opaque
    // white otherwise.
    tv.setTextColor( new ColorStateList(new int[][] {state0, state1},  
                                        new int[] { highlightColor, 0xFFFFFFFF}) );
    tv.setPadding(0, padding, 0, padding);    
    tv.setCompoundDrawablePadding(padding);
    tv.setCompoundDrawables(null, drawable, null, null);
    tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    tv.setSelected( selectedPosition == position );

    tv.invalidate();
    return tv;
    }
  }
