/*
 * Implements a View button with an optional tinted icon background, an optional floating backdrop
 * layered behind it, and a text label drawn by onDraw. The constructors build a StateListDrawable
 * that pairs a dimmed copy of the icon for the disabled state with the icon itself. They then
 * stack any backdrop beneath it and size the frame so the label fits. Pressing shrinks the button,
 * through PlatformCompat.setViewScale or, on SDK levels below 11, through the matrix in
 * applyTransformation. setShown fades the background and label alpha through frame callbacks that
 * land in onFrame. setVisibilityAnimated slides the button out or in sideways.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.PlatformCompat;
import app.view.Scale;
import com.ixrerel.picsayfree.R;

public class LabeledButton extends View
    implements PlatformCompat.FrameListener,
        AbsoluteLayout.StaticTransformer
{
    protected String label;
    protected Paint textPaint;
    protected float padding;
    protected float textX;
    protected float textY;
    /**
     * Current press scale, 1 when idle and pressedScale while pressed. It is read by
     * applyTransformation.
     */
    float scale = 1f;

    protected float pressedScale = 0.85f;
    /**
     * Shared by the background drawable and the label paint. setShown(true) drives it to 0 and
     * setShown(false) drives it to 255.
     */
    public int alpha = 255;
    public boolean shown;
    public boolean animated;
    double fadeDuration;
    /**
     * 0 means no fade is running, 1 means fading up toward 255 and 2 means fading down toward 0.
     */
    int fadeDirection;
    /**
     * Handle returned by postFrameCallback2, kept so an immediate setShown can cancel the running
     * fade.
     */
    Object fadeToken;
    long fadeStart;

    protected
    LabeledButton (Context context)
    {
        super(context);
    }

    public
    LabeledButton (Context context, boolean anim,
                   int icon, int text, float padding)
    {
        this(context,
                anim, icon, 0, text, padding, padding);
    }


    public
    LabeledButton (Context context, boolean anim,
                   int icon, int gravity, int text,
                   float width, float height)
    {
        // Resource ids of 0 or below mean no icon and no label.
        this(context, anim, icon > 0 ?
                        new TintedBitmapDrawable(context.getResources(),
                                icon, 32, 32, 0xFFDDDDDD) : null,
                gravity, text > 0 ? context.getString(text) : null,
                width, height);
    }


    public
    LabeledButton (Context context, boolean anim,
                   StateListDrawable states, String label,
                   float width, float height)
    {
        super(context);
        Drawable bg = null;
        InsetDrawable plus = null;
        boolean hasStates = (states != null);

        AbsoluteLayout.setFrame(this, 0, 0, width, height);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Integer pixel size read back from the frame that setFrame just applied.
        int w = params.width;
        int h = params.height;

        padding = 16 * Scale.scale;
        float labelWidth = padding / 2;
        textX = padding;
        this.animated = anim;

        if (hasStates) {
            if (label != null) {
                int iconWidth = states.getMinimumWidth();
                // Centres the icon within the width and puts the label after it plus half the
                // padding. For example, with scale 1, w 100 and a 32 px icon, inset is 34 and
                // textX is 34 + 32 + 8 = 74.
                int inset = (w - iconWidth) / 2;
                bg = new InsetDrawable(states, inset, 0, 0, 0);
                textX = inset + iconWidth + labelWidth;
            } else {
                bg = states;
            }
        }

        if (anim) {
            Drawable pd = context.getResources()
                    .getDrawable(R.drawable.floating_history_button);
            int inset = Math.round(Scale.scale *
                    (Graphics.isLargeScreen ? 4 : 2));
            // The backdrop is inset by 4 dp on large screens and 2 dp otherwise.
            plus = new InsetDrawable(pd, inset);
        }

        if (bg != null) {
            if (plus != null) {
                // Layers draw in array order, so the backdrop sits beneath the icon states.
                bg = new LayerDrawable(new Drawable[] {
                        plus, bg
                });
            }
        } else {
            // Without icon states the background is just the backdrop, or null when anim is false.
            bg = plus;
        }

        setBackgroundDrawable(bg);

        if (label != null) {
            // textPaint is assigned only here, so setLabel needs a button that was built with a
            // label.
            textPaint = Graphics.titlePaint;
            textY = Graphics.padding;
            setLabel(label);
        }
    }


    public
    LabeledButton (Context context, boolean anim,
                   TintedBitmapDrawable icon, int gravity,
                   String label, float width, float height)
    {
        this(context, anim, createBackground(icon, gravity, label), label, width, height);
    }


    public
    LabeledButton (Context context, boolean anim,
                   TintedBitmapDrawable icon, String label, float width, float height)
    {
        this(context, anim, icon, 0, label, width, height);
    }


    private static StateListDrawable
    createBackground (TintedBitmapDrawable icon, int gravity, String label)
    {
        StateListDrawable states;

        if (icon != null) {
            states = new StateListDrawable();
            // An explicit gravity wins. Otherwise the icon is centred when there is no label and
            // left-aligned and vertically centred when there is one.
            icon.setGravity(gravity != 0 ? gravity :
                    label == null ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER);

            // Add the icon states
            TintedBitmapDrawable disabled =
                            // Clone the icon
                    (TintedBitmapDrawable) icon.
                            getConstantState().newDrawable().mutate();
            // The disabled copy gets a half-transparent tint; the original icon keeps its own
            // tint.
            disabled.setTintColor(0x80DDDDDD);

            // StateListDrawable uses the first matching entry, so the not-enabled entry must come
            // before the wildcard.
            states.addState(new int[] {-android.R.attr.state_enabled }, disabled);
            states.addState(StateSet.WILD_CARD, icon);
        } else {
            states = null;
        }

        return states;
    }


    public void
    setVisibilityAnimated (int visibility, int duration)
    {
        if (animated && getVisibility() != visibility) {
            Animation anim;

            // Animate the visibility change
            if (duration > 0) {
                AbsoluteLayout.AbsoluteLayoutParams params =
                        (AbsoluteLayout.AbsoluteLayoutParams) getLayoutParams();
                // Bit 0 of the frame gravity picks the slide direction.
                boolean side = (params.getGravity() & 1) != 0;
                float value;

                if (side) {
                    // Any visibility other than VISIBLE counts as hiding. With bit 0 set, hiding
                    // slides from 0 to +1 widths (out to the right) and showing slides from +1 to
                    // 0.
                    value = visibility != 0 ? 1 : 0;
                    anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 1 - value,
                            Animation.RELATIVE_TO_SELF, value,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0);
                } else {
                    // With bit 0 clear, hiding slides from 0 to −1 widths (out to the left) and
                    // showing slides from −1 to 0.
                    value = visibility != 0 ? -1 : 0;
                    anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, -1 - value,
                            Animation.RELATIVE_TO_SELF, value,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0);
                }

                anim.setDuration(duration);
                startAnimation(anim);
            }

            // The visibility changes right away; the animation only moves the drawn image.
            setVisibility(visibility);
        }
    }


    public void
    setShown (boolean value, float duration)
    {
        boolean visible = getVisibility() == VISIBLE;
        int currentAlpha = alpha;

        // A zero duration during a fade cancels the callback and snaps alpha to the end value for
        // the current shown flag.
        if (duration == 0 && fadeDirection != 0) {
            Object id = fadeToken;
            fadeToken = null;
            if (id != null) {
                PlatformCompat.instance
                        .removeFrameCallback2(id);
            }
            fadeDirection = 0;
            currentAlpha = shown ? 0 : 255;
        }

        if (shown != value) {
            shown = value;

            // We can only animate when the view is visible
            if (duration == 0 || !visible) {
                currentAlpha = shown ? 0 : 255;
            } else {
                fadeDirection = shown ? 2 : 1;
                // Any nonzero duration gives the same fixed fade of 2e8 ns, that is 200 ms.
                fadeDuration = 1e8 * 2;
                fadeStart = System.nanoTime();
                fadeToken = PlatformCompat.instance
                        .postFrameCallback2(this);
            }
        }

        if (currentAlpha != alpha) {
            alpha = currentAlpha;
            getBackground()
                    .setAlpha(currentAlpha);
            // Skips the redraw while the view is not visible; the new alpha still applies to later
            // draws.
            if (visible)
                invalidate();
        }
    }


    public boolean
    hasLabel ()
    {
        return (label != null);
    }


    @Override
    public boolean
    onFrame (long now)
    {
        double t;
        int d = fadeDirection;

        if (d != 0) {
            // Linear function
            t = (double) (now - fadeStart) / fadeDuration;
            // Once finished, the fade clears its state and clamps t, so this frame lands exactly
            // on the end value.
            if (t >= 1) {
                fadeToken = null;
                fadeDirection = 0;
                t = 1;
            }

            // Normalize the direction of the function
            if (d == 2) t = 1 - t;

            // Scale to an alpha value
            t = Math.round(255 * t);

            if ((int) t != alpha) {
                alpha = (int) t;
                getBackground().setAlpha(alpha);
                invalidate();
            }
        }

        // Reports whether a fade is still running after this frame.
        return fadeDirection != 0;
    }


    @Override
    public boolean
    applyTransformation (Transformation t)
    {
        boolean changed = false;
        // On SDK levels below 11 the press scale is applied as a matrix around the view's centre.
        // On newer levels this returns false.
        if (PlatformCompat.sdkVersion < 11) {
            t.setTransformationType(Transformation.TYPE_MATRIX);
            t.getMatrix().setScale(scale, scale,
                    getWidth() * 0.5f, getHeight() * 0.5f);
            changed = true;
        }
        return changed;
    }


    @Override
    protected void
    drawableStateChanged ()
    {
        super.drawableStateChanged();

        float scale = isPressed() ? pressedScale : 1;
        // The scale is pushed to PlatformCompat only when the pressed state actually changed it.
        if (this.scale != scale) {
            this.scale = scale;
            PlatformCompat.instance
                    .setViewScale(this, scale);
        }
    }


    @Override
    protected void
    onDraw (Canvas canvas)
    {
        if (label != null) {
            Paint paint = textPaint;
            int alpha = this.alpha;

            // Enabled state
            paint.setAlpha(isEnabled() ? alpha : alpha >> 1);
            canvas.drawText(label, textX, textY, paint);
            // The label paint is shared, so its alpha is restored to opaque after drawing.
            paint.setAlpha(0xFF);
        }
    }


    public void
    setLabel (String label)
    {
        // Compares references, so an equal but distinct string still triggers a resize.
        if (label != this.label) {
            this.label = label;

            // Resize the view to fit the text
            float width = this.textX +
                    textPaint.measureText(label) + padding;
            AbsoluteLayout.AbsoluteLayoutParams params = (AbsoluteLayout.AbsoluteLayoutParams) getLayoutParams();
            AbsoluteLayout.setFrame(this, params.x, params.y, Math.round(width), params.height);
        }
    }

}
