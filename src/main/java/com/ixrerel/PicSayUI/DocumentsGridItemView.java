package com.ixrerel.PicSayUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import app.view.PlatformCompat;
import app.view.ViewController;

import com.ixrerel.picsayfree.R;

/**
 * Grid cell that shrinks its content slightly while pressed, except when the owning documents tab
 * has an active selection.
 */
public class DocumentsGridItemView extends FrameLayout
{
    float scale = 1.0f;
    
    public DocumentsGridItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DocumentsGridItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // Before API 11 the pressed scale is applied through static child transformations
        if (PlatformCompat.sdkVersion < 11)
        {
            setStaticTransformationsEnabled(true);
        }
    }
    
    //============================================================================================
    
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        
        boolean pressed = isPressed();
        if (pressed)
        {
            ViewController vc = ViewController.findController(this);
            // While a selection is active, a press must not show the pressed scale, so it is
            // treated as not pressed.
            if ((vc instanceof DocumentsTab) && ((DocumentsTab)vc).hasActiveSelection())
            {
                pressed = false;
            }
        }
        
        // Pressed content is drawn at 95% size. For example, a 200 px cell shows 190 px.
        float toScale = (pressed) ? 0.95f : 1.0f;
        // React only to real changes, so repeated state callbacks cause no redundant invalidation
        // or rescaling.
        if (scale != toScale)
        {
            scale = toScale;
            
            if (PlatformCompat.sdkVersion < 11)
            {
                // Redraw so getChildStaticTransformation picks up the new scale.
                invalidate();
            }
            else
            {
                View container = findViewById(android.R.id.icon);
                PlatformCompat.instance.setViewScale(container, toScale);
            }
        }
        
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t)
    {
        // Only the child with id container is scaled, around the center of this view.
        if ((PlatformCompat.sdkVersion < 11) && ((scale != 1.0f) && (child.getId() == R.id.container)))
        {
            t.setTransformationType(Transformation.TYPE_MATRIX);
            t.getMatrix().setScale(scale, scale, getWidth() * 0.5f, getHeight() * 0.5f);
            return true;
        }
        
        return false;
    }
}
