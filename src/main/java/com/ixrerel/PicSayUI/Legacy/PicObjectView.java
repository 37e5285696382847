/*
 * Shows a single Drawable2 at a scale factor and lets it be panned within limits that depend on
 * how far its scaled bounds extend past the padded area. updateOffsetBounds, run on resize or by
 * refreshBounds, passes the padded rectangle divided by scale to inset, works out the offset
 * range, clamps the current offset, and passes it to translateBy. pan then applies only the
 * clamped change. Offsets are in view pixels and are divided by scale before they reach the
 * object.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixrerel.PicSay.Drawable2;

public class PicObjectView extends View {
    public Drawable2 picObject;
    public float scale;

    public float offsetX;
    public float offsetY;
    public float minOffsetX;
    public float maxOffsetX;
    public float minOffsetY;
    public float maxOffsetY;

    public PicObjectView(Context context) {
        super(context);
    }

    public PicObjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each range always includes 0. An edge adds room to pan only when the scaled bounds extend
     * past the padding on that side. Example: if bounds.left is 20 px left of the padding,
     * maxOffsetX is 20.
     */
    private void updateOffsetBounds(int width, int height) {
        if (picObject != null) {
            float scale = this.scale;
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = width - getPaddingRight();
            int paddingBottom = height - getPaddingBottom();

            picObject.inset(paddingLeft / scale, paddingTop / scale,
                    paddingRight / scale, paddingBottom / scale);

            Rect bounds = getScaledBounds();
            float leftFill = paddingLeft - bounds.left;
            maxOffsetX = leftFill > 0 ? leftFill : 0;

            float rightFill = paddingRight - bounds.right;
            minOffsetX = rightFill < 0 ? rightFill : 0;

            float topFill = paddingTop - bounds.top;
            maxOffsetY = topFill > 0 ? topFill : 0;

            float bottomFill = paddingBottom - bounds.bottom;
            minOffsetY = bottomFill < 0 ? bottomFill : 0;

            if (offsetX < minOffsetX) {
                offsetX = minOffsetX;
            } else if (offsetX > maxOffsetX) {
                offsetX = maxOffsetX;
            }
            if (offsetY < minOffsetY) {
                offsetY = minOffsetY;
            } else if (offsetY > maxOffsetY) {
                offsetY = maxOffsetY;
            }

            // scale converts view pixels into object units. Example: offsetX 10 at scale 2 becomes
            // 5.
            picObject.translateBy(offsetX / scale, offsetY / scale);
        }
    }

    public void refreshBounds() {
        updateOffsetBounds(getWidth(), getHeight());
    }

    public void pan(float x, float y) {
        float lastOffsetX = offsetX;
        float lastOffsetY = offsetY;

        offsetX += x;
        if (offsetX < minOffsetX) {
            offsetX = minOffsetX;
        } else if (offsetX > maxOffsetX) {
            offsetX = maxOffsetX;
        }

        offsetY += y;
        if (offsetY < minOffsetY) {
            offsetY = minOffsetY;
        } else if (offsetY > maxOffsetY) {
            offsetY = maxOffsetY;
        }

        float scale = this.scale;
        // Only the clamped change in offset is applied, so repeated calls add up and never move
        // the object past the limits.
        picObject.translateBy((offsetX - lastOffsetX) / scale, (offsetY - lastOffsetY) / scale);

        invalidate();
    }

    public Rect getScaledBounds() {
        Rect bounds = null;
        if (picObject != null) {
            RectF rectf = picObject.getBounds();
            if (scale != 1) {
                float s = scale;

                // The scaled values go into a new RectF, so the rectangle returned by getBounds is
                // not changed here. roundOut then widens the result to whole pixels.
                rectf = new RectF(rectf);
                rectf.left *= s;
                rectf.top *= s;
                rectf.right *= s;
                rectf.bottom *= s;
            }

            bounds = new Rect();
            rectf.roundOut(bounds);
        }
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable2 p = picObject;
        if (p != null) {
            float s = scale;
            if (s != 1) {
                // The canvas is saved and restored so the scale applies only to this drawing.
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.scale(s, s);
                picObject.draw(canvas);
                canvas.restore();
            } else {
                picObject.draw(canvas);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateOffsetBounds(w, h);
    }
}
