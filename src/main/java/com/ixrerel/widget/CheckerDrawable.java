/*
 * Implements a Drawable that fills its bounds with one ARGB color. It can first shrink the area by
 * a fixed inset and draw a border. When the color is not fully opaque, a grey and white
 * checkerboard is painted underneath so the transparency shows. Settings live in a DrawableState
 * that serves as the Drawable's ConstantState. Each drawable made from it, and each mutate call,
 * copies that state, so later color changes stay local to one drawable. The checker tile bitmap is
 * built once and cached in a static field for all instances.
 */
package com.ixrerel.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import app.view.Graphics;
import app.view.Scale;

@SuppressWarnings("deprecation")
public class CheckerDrawable extends Drawable {

    /**
     * Lazily built 2x2-cell tile shared by every instance. It stays null until the first
     * translucent draw or the first createCheckerShader call.
     */
    public static Bitmap checkerTile;
    private boolean mutated;
    private DrawableState state;


    public
    CheckerDrawable ()
    {
        this(0);
    }


    public
    CheckerDrawable (int inset)
    {
        this(inset, 0, 0);
    }

    public
    CheckerDrawable (int inset, int strokeWidth, int strokeColor)
    {
        state = new DrawableState(inset, strokeWidth, strokeColor);
    }


    private
    CheckerDrawable (DrawableState state)
    {
        this.state = new DrawableState(state);
    }


    public static BitmapShader
    createCheckerShader ()
    {
        Bitmap patternTile = checkerTile;

        // Allocate and draw the checkerboard pattern once
        if (patternTile == null) {
            // 6dp tile
            int size = Math.round(6 * Scale.scale);
            Canvas canvas;
            Bitmap bitmap;
            Paint paint;
            int size2x = size << 1;

            // 2x2 tiles swatch
            bitmap = Bitmap.createBitmap(size2x, size2x,
                    Bitmap.Config.RGB_565);
            bitmap.eraseColor(0xFFFFFFFF);
            canvas = new Canvas(bitmap);

            paint = Graphics.shadowPaint;
            paint.setColor(0xFF999999);
            // Grey fills the top-right and bottom-left cells on the white tile, so repeating it
            // yields the checker pattern.
            canvas.drawRect(size, 0, size2x, size, paint);
            canvas.drawRect(0, size, size, size2x, paint);

            checkerTile = patternTile = bitmap;
        }
        // Each call makes a fresh shader, but all of them share the cached tile and repeat it in
        // both directions.
        return new BitmapShader(patternTile,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }


    public void
    setBackgroundColor (int color)
    {
        // Only an actual change of color triggers a redraw.
        if (state.color != color) {
            invalidateSelf();
            state.color = color;
        }
    }


    public int
    getBackgroundColor ()
    {
        return state.color;
    }


    @Override
    public void
    draw (Canvas canvas)
    {
        DrawableState state = this.state;
        int color = state.color;

        Rect bounds = Graphics.tempRect;
        // Copies into the shared scratch rect, so the insets below do not alter the drawable's own
        // bounds.
        bounds.set(getBounds());
        Paint paint = Graphics.shadowPaint;

        // Inset
        bounds.inset(state.inset, state.inset);

        // Draw stroke
        if (state.strokeWidth > 0) {
            // In the selected state the border is drawn in 0xFFEEEEEE instead of the configured
            // stroke color.
            paint.setColor(state.selected ? 0xFFEEEEEE : state.strokeColor);
            canvas.drawRect(bounds, paint);
            // Inset
            bounds.inset(state.strokeWidth, state.strokeWidth);
        }

        // Draw checkerboard background
        if (color >>> 24 != 0xFF) {
            // Set the drawing paint to the checkerboard bitmap
            paint.setShader(createCheckerShader());

            // Draw a background offset to the view
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Translating to the inner rectangle anchors the repeating pattern at its top-left
            // corner rather than at the canvas origin.
            canvas.translate(bounds.left, bounds.top);
            // The shared paint's alpha scales the shader output, so it is forced to opaque in case
            // an earlier setColor left it translucent.
            paint.setAlpha(255);
            canvas.drawRect(0, 0, bounds.width(), bounds.height(), paint);

            // Reset paint properties
            paint.setShader(null);
            canvas.restore();
        }

        // Foreground
        paint.setColor(color);
        // setColor replaced the paint's alpha as well, so the foreground keeps the color's own
        // transparency over the checker.
        canvas.drawRect(bounds, paint);
    }


    @Override
    public int
    getChangingConfigurations ()
    {
        return super.getChangingConfigurations() | state.changingConfigs;
    }


    @Override
    public ConstantState
    getConstantState ()
    {
        // Stores the current configuration mask into the state so drawables cloned from it report
        // the same mask.
        state.changingConfigs = getChangingConfigurations();
        return state;
    }


    @Override
    public int
    getOpacity ()
    {
        // Decided by the inset alone: any nonzero inset reports TRANSPARENT, whatever the color's
        // alpha.
        return state.inset != 0 ? PixelFormat.TRANSPARENT : PixelFormat.OPAQUE;
    }


    @Override
    public boolean
    isStateful ()
    {
        // Returning true makes the framework pass view states to onStateChange.
        return true;
    }


    @Override
    public Drawable
    mutate ()
    {
        if (!mutated) {
            if (super.mutate() == this) {
                // State is copied only once, and only when the base mutate returned this drawable,
                // so later color changes no longer reach other drawables built from the old state.
                state = new DrawableState(state);
                mutated = true;
            }
        }
        return this;
    }


    @Override
    protected boolean
    onStateChange (int[] states)
    {
        boolean selected = false;
        boolean changed = false;

        // Scan through the states
        for (int i = 0, e = states.length; i < e; ++i) {
            // Only state_selected matters here; all other states are ignored.
            if (states[i] == android.R.attr.state_selected) {
                selected = true;
                break;
            }
        }

        // Update the state
        if (state.selected != selected) {
            state.selected = selected;
            changed = true;
        }
        // True only when selection flips, telling the caller the drawable's look changed.
        return changed;
    }


    @Override
    public void
    setAlpha (int alpha)
    {
        // Replaces just the alpha byte of the color. For example, alpha 128 on 0xFF336699 gives
        // 0x80336699, which also turns the checker background on.
        setBackgroundColor((alpha << 24) |
                (state.color & 0x00FFFFFF));
    }


    @Override
    public void
    setColorFilter (ColorFilter cf)
    {
        // Ignore
    }


    /**
     * Color and selection may change after creation, while inset, stroke width and stroke color
     * are fixed for the life of the state.
     */
    static final class DrawableState
            extends Drawable.ConstantState
    {
        int color;
        int changingConfigs;
        boolean selected;
        final int inset;
        final int strokeWidth;
        final int strokeColor;

        DrawableState (int inset, int strokeWidth, int strokeColor) {
            this.inset = inset;
            this.strokeWidth = strokeWidth;
            this.strokeColor = strokeColor;
        }

        DrawableState (DrawableState internal) {
            color = internal.color;
            changingConfigs = internal.changingConfigs;
            selected = internal.selected;

            inset = internal.inset;
            strokeWidth = internal.strokeWidth;
            strokeColor = internal.strokeColor;
        }

        @Override
        public int getChangingConfigurations ()
        {
            return changingConfigs;
        }

        @Override
        public Drawable newDrawable ()
        {
            // The private constructor copies this state again, so every drawable created here gets
            // its own instance.
            return new CheckerDrawable(this);
        }

        @Override
        public Drawable newDrawable (Resources res)
        {
            return new CheckerDrawable(this);
        }
    }

}
