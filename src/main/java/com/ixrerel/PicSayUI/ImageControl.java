/*
 * Shows the owning ImageLayer's image as a small square control, 128 dp on large screens and 64 dp
 * otherwise. The image is scaled to fit, with its right edge at the control's right edge and its
 * top at the control's top. Each change to the layer goes between owner.advance() and
 * owner.endUpdate(). The fitted matrix is kept in transform: syncImage rebuilds it whenever the
 * image or the layout changes, and drawableStateChanged builds the pressed, shrunken matrix from
 * it.
 */
package com.ixrerel.PicSayUI;

import IxraRio.AffineMatrix;
import IxraRio.CGRect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.view.AbsoluteLayout;
import app.view.Graphics;

import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.LayoutItem;

public class ImageControl extends View
{
    final ImageLayer owner;
    /**
     * Last fitted matrix. drawableStateChanged puts it back on release and builds the pressed
     * matrix from it.
     */
    final AffineMatrix transform = new AffineMatrix();

    final float pressedScale;

    public ImageControl(Context context, ImageLayer imageView)
    {
        super(context);
        
        owner = imageView;
        float size = Graphics.isLargeScreen ? 128f : 64f;
        pressedScale = 0.95f;
        AbsoluteLayout.setFrameDp(this, 0, 0, size, size);
    }

    private void syncImage()
    {
        ImageLayer.ImageLayerState state = owner.advance();
        // The sprite's owner is cast to LayoutItem, so any other owner type fails here; a null
        // owner goes on to the fallback in computeTransform.
        LayoutItem item2 = (LayoutItem) state.image.getOwner();

        transform.copyFrom(computeTransform(item2));
        state.setMatrix(transform);

        owner.endUpdate();
    }

    public AffineMatrix computeTransform(LayoutItem view)
    {
        AffineMatrix tf;

        CGRect bounds = AbsoluteLayout.getLayoutRect(this);
        // With no item the scale stays 0.01 and x stays 0, so the anchor is the top-right corner
        // of the bounds.
        float sx = 0.01f, sy = 0.01f;
        float x = 0;

        if (view != null)
        {
            // Example: bounds of 64x64 and an item of 200x100 give scale = min(0.32, 0.64) = 0.32
            // and x = 64, so the shift is to (bounds.x, bounds.y).
            float scale = Math.min(bounds.width / view.width, bounds.height / view.height);
            sx = sy = scale;
            x = view.width * scale;
        }
        // Fills and returns the static Graphics.tempTransform rather than a new matrix, so callers copy
        // it, as syncImage does, before the next use.
        tf = Graphics.tempTransform;
        tf.setScale(sx,  sy);
        tf.shift(bounds.x + bounds.width - x, bounds.y);

        return tf;
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        AffineMatrix current = owner.getPageMatrix();
        boolean pressed = this.isPressed();
        // A pressed control aims for pressedScale and a released one for the fitted scale;
        // comparing this with the page matrix avoids opening an update when nothing would change.
        float targetScale = pressed ? pressedScale : transform.m00;

        if (current.m00 != targetScale)
        {
            ImageLayer.ImageLayerState state = owner.advance();

            if (pressed)
            {
                AffineMatrix affine = Graphics.tempTransform;
                CGRect bounds = AbsoluteLayout.getLayoutRect(this);
                float cx = bounds.x + bounds.width * 0.5f;
                float cy = bounds.y + bounds.height * 0.5f;

                // Moves the control's centre to the origin, scales by 0.95 and moves it back, so
                // the image shrinks toward the centre; the result is then joined with the fitted
                // transform.
                affine.setTranslation(-cx, -cy);
                affine.multiplyScalar(pressedScale);
                affine.shift(cx, cy);
                affine.concat(transform);
                state.setMatrix(affine);
            }
            else
                state.setMatrix(transform);
            owner.endUpdate();
        }
    }

    /** The shown image, as the first frame of a page transition to the document of item. */
    public BitmapSprite createPreview(LayoutItem item)
    {
        return owner.getImage();
    }

    public void setImage(BitmapSprite image)
    {
        ImageLayer.ImageLayerState state = (ImageLayer.ImageLayerState) owner.current();
        // Reads the current state without advancing, so setting the same image opens no update.
        if (state.image != image)
        {
            owner.advance().setImage(image);

            // syncImage calls state.image.getOwner(), so it must only run for a non-null image.
            if (image != null)
                syncImage();
            owner.endUpdate();
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);

        ImageLayer.ImageLayerState state = (ImageLayer.ImageLayerState) owner.current();
        // A new frame changes the bounds that computeTransform reads, so the fit is redone.
        if (state.image != null)
            syncImage();
    }
}
