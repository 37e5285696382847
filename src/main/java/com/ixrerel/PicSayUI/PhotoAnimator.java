/*
 * Animates a photo view between two states and draws each frame. AnimationState holds the sprites
 * and transforms: the slot 0 matrix and slot 1 fade from the base, plus four added slots for the
 * source transform, source points, overlay transform and overlay fade. A transition fills a state,
 * toggle starts 0.5 second animations of those slots toward the other side, and onDraw paints the
 * background, main image, overlay, source drawing and secondary image in that order. attach stores
 * the view and a method found by the name onDraw; the no-argument onDraw hides that view and
 * clears the method, and show makes it visible again.
 */
package com.ixrerel.PicSayUI;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.Scale;

import IxraRio.AffineMatrix;
import IxraRio.Animation2;
import IxraRio.CGRect;
import IxraRio.FloatAnimation;
import IxraRio.FloatAnimation.FloatValue;
import IxraRio.FloatArrayAnimation;
import IxraRio.FloatArrayAnimation.FloatArrayValue;
import IxraRio.MatrixAnimation;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.widget.TaskList;
import com.ixrerel.widget.AboutPanel;

public class PhotoAnimator extends TaskList<PhotoAnimator.AnimationState>
{
    public static class AnimationState extends AboutPanel
    {
        /**
         * End scale that toggle gives the source transform when slot 1 reads 1; the default 1
         * means no scaling.
         */
        public float scale = 1.0f;
        
        public float progress;
        
        public Drawable2 	sourceImage;
        
        public BitmapSprite overlayImage;

        int type;
        
        float pivotX;
        float pivotY;
        
        BitmapSprite mainImage;
        BitmapSprite secondaryImage;
        
        
        public AnimationState()
        {
            // The added slots are addressed as 4 to 7, which lines up with slotCount only when the
            // base reports four slots; 4 and 6 are matrices, 5 an array of point values and 7 a
            // single fade value.
            states[4] = new AffineMatrix();
            states[5] = new FloatArrayValue();
            states[6] = new AffineMatrix();
            states[7] = new FloatValue();
        }
        
        //--------------------------------------------------------------------
        
        public void setPivot(float x, float y)
        {
            pivotX = x;
            pivotY = y;
        }
        
        public void setType(int type)
        {
            this.type = type;
        }
        
        public void setMainImage(BitmapSprite sprite)
        {
            // Sprites are reference counted: the old one gets exit and the new one enter, so
            // passing the current sprite again leaves its count unchanged and passing null only
            // releases.
            if (mainImage != null)
            {
                mainImage.exit();
                if (!mainImage.hasRefs())
                {
                }
            }
            if (sprite != null)
            {
                sprite.enter();
            }
            mainImage = sprite;
        }
        
        public void setVisible(boolean visible)
        {
            ((FloatValue)states[1]).value = visible ? 1.0f : 0.0f;
        }
        
        public void setSecondaryImage(BitmapSprite sprite)
        {
            if (secondaryImage != null)
            {
                secondaryImage.exit();
                if (!secondaryImage.hasRefs())
                {
                }
            }
            if (sprite != null)
            {
                sprite.enter();
            }
            secondaryImage = sprite;
        }
        
        public void resetAlpha()
        {
            ((FloatValue)states[7]).value = 1.0f;
        }
        
        public void setOverlayImage(BitmapSprite sprite)
        {
            if (overlayImage != null)
            {
                overlayImage.exit();
                if (!overlayImage.hasRefs())
                {
                }
            }
            if (sprite != null)
            {
                sprite.enter();
            }
            
            overlayImage = sprite;
        }

        public void setTransform(AffineMatrix m)
        {
            ((AffineMatrix)states[6]).copyFrom((Object) m);
        }
        
        public void setSource(Drawable2 drawable, AffineMatrix m, boolean newSource)
        {
            // The state keeps the result of copy() rather than the passed drawable.
            sourceImage = (Drawable2) drawable.copy();
            ((AffineMatrix)states[4]).copyFrom((Object) m);
        }
        
        public void setPoints(float[] values)
        {
            ((FloatArrayValue)states[5]).values = values;
        }
        
        public AffineMatrix getTransform()
        {
            return ((AffineMatrix)states[6]);
        }
        
        //--------------------------------------------------------
        
        @Override
        public int slotCount()
        {
            // Four more slots than the base, matching indexes 4 to 7 set up in the constructor.
            return super.slotCount() + 4;
        }
        
        @Override
        public void copyFrom(Object object)
        {
            AnimationState animWork = (AnimationState) object;
            super.copyFrom(animWork);
            
            type = animWork.type;
            pivotX = animWork.pivotX;
            pivotY = animWork.pivotY;
            // Sprites go through the setters so this state takes its own reference on each; the
            // source drawable is shared by reference with the other state.
            setMainImage(animWork.mainImage);
            setSecondaryImage(animWork.secondaryImage);
            setOverlayImage(animWork.overlayImage);
            sourceImage = animWork.sourceImage;
            progress = animWork.progress;
        }
        
        @Override
        public void release()
        {
            // Dropping all three sprite references before the base release balances the enter
            // calls made when they were set.
            setMainImage(null);
            setSecondaryImage(null);
            setOverlayImage(null);
            super.release();
        }
    }
    
    //=======================================================================
    
    public View view;
    
    public PhotoAnimator(ProgressActivity activity)
    {
        // Starts with one fresh AnimationState handed to the task list.
        super(activity, new AnimationState());
    }

    public void attach(View v)
    {
        view = v;
        // onDraw clears method again after its first call.
        method = findMethod("onDraw");
    }
    
    //--------------------------------------------------------------------------------
    
    public void toggle(Runnable completion)
    {
        // currTabB and hasActive each need an exact 1.0, in slots 1 and 7 of the state that
        // advance returns.
        AnimationState  state = advance();
        
        boolean currTabB = (((FloatValue)state.copyAt(1)).value == 1.0f);
        
        boolean hasActive = (((FloatValue)state.copyAt(7)).value == 1.0f);
        // With slot 7 at 1 the overlay fades: from 1 to 0 when slot 1 is 1, otherwise from 0 to 1,
        // and slot 7 is set to the end value at once.
        if (hasActive)
        {
            float alpha = (currTabB) ? 0.0f : 1.0f;
            ((FloatValue)state.copyAt(7)).value = alpha;
            
            Animation2 animA = new FloatAnimation(1.0f - alpha, alpha);
            animA.setIndex(7);
            animA.setDuration(0.5f);
            animA.setCompletion(completion);
            state.setAnimation(animA, 7);
        }
        else
        {
            ((FloatValue)state.copyAt(7)).value = 1.0f;
            
            // Otherwise slot 7 is set back to 1 and the overlay slides by its height, so this
            // branch needs overlayImage set. The height is divided by Scale.scale, so a 300 pixel
            // overlay at scale 2 moves 150 units.
            AffineMatrix ini = (AffineMatrix) state.copyAt(6);
            float height = state.overlayImage.height / Scale.scale;
            AffineMatrix fin;
            if (currTabB)
            {
                // The current overlay transform is copied into the static Graphics.tempTransform matrix
                // before the slot itself is overwritten with the translation.
                fin = Graphics.tempTransform;
                fin.copyFrom((Object) ini);
                // The slot now holds a pure downward translation by the height, while fin keeps
                // the transform it had.
                ini.setTranslation(0.0f, height);
            }
            else
            {
                // Here the slot keeps its current transform and the other end is the translation
                // by the height.
                fin = AffineMatrix.translation(0.0f, height);
            }
            
            Animation2 anim = new MatrixAnimation(fin, ini);
            anim.setDuration(0.5f);
            anim.setCompletion(completion);
            // Completion is attached only to the overlay animation, on slot 7 or slot 6; the other
            // animations share its 0.5 second length.
            state.setAnimation(anim, 6);
        }
        
        
        // Graphics.tempTransform is filled by the overlay step only when currTabB and by this step
        // only when not, so one call never writes it twice.
        AffineMatrix ini = (AffineMatrix) state.copyAt(4);
        AffineMatrix fin;
        if (currTabB)
        {
            // The other end of the source transform is a uniform scaling by state.scale.
            fin = AffineMatrix.scaling(state.scale, state.scale);
        }
        else
        {
            // Same for the source: the current transform is saved into Graphics.tempTransform and the
            // slot is reset to identity.
            fin = Graphics.tempTransform;
            fin.copyFrom((Object) ini);
            ini.copyFrom((Object) AffineMatrix.IDENTITY);
        }
        Animation2 anim = new MatrixAnimation(fin, ini);
        anim.setDuration(0.5f);
        state.setAnimation(anim, 4);
        
        // Point animation runs only when setPoints gave an array; the new values are read from
        // sourceImage, which must then be set.
        float[] values = ((FloatArrayValue)state.copyAt(5)).values;
        if (values != null)
        {
            float[] newValues = new float[values.length];
            state.sourceImage.getValues(newValues, newValues.length);
            // The swap sets direction: with slot 1 at 1 the points move from the stored array to
            // the drawable's values, otherwise from the drawable's values to the stored array.
            if (!currTabB)
            {
                float[] tmp = values;
                values = newValues;
                newValues = tmp;
            }
            
            ((FloatArrayValue)state.valueAt(5)).values = values;
            Animation2 anim2 = new FloatArrayAnimation(values, newValues);
            anim2.setIndex(5);
            anim2.setDuration(0.5f);
            state.setAnimation(anim2, 5);
        }
        
        if (state.secondaryImage != null)
        {
            // The secondary fade runs from 1 minus slot 1 to slot 1: a value of 1 gives 0 to 1,
            // and 0 gives 1 to 0.
            float value = ((FloatValue)state.copyAt(1)).value;
            
            float alpha2 = 1.0f - value;
            float alpha1 = value;
            
            Animation2 animA2 = new FloatAnimation(alpha2, alpha1);
            animA2.setIndex(1);
            animA2.setDuration(0.5f);
            state.setAnimation(animA2, 1);
        }
        
        // Ends the change started by advance; every slot must be set before this call.
        endUpdate();
    }
    
    public void show()
    {
        if (view != null)
        {
            view.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onDraw(AboutPanel.DrawContext args)
    {
        // The paint, matrix and temporary rects come from args and are reused by every step below.
        Canvas canvas = args.canvas;
        AnimationState state = (AnimationState) args.panel;
        Rect clipRect = args.clip;
        Rect srcRect = args.tempRect;
        RectF dstRect = args.tempRectF;
        Paint paint = args.paint;
        
        paint.setXfermode(args.xfermode);
        // The background uses the xfermode from args and the background colour; the image draws
        // later set the xfermode to null.
        paint.setColor(background);
        
        BitmapSprite mainBm = state.mainImage;
         
        boolean drawMain = (mainBm != null) && mainBm.isReady();
        boolean drawWhite = true;
        
        // Slot 0 is the transform of both the main and the secondary image.
        AffineMatrix m2 = (AffineMatrix)state.valueAt(0);
        Matrix matrix = args.matrix;
        matrix.setValues(m2.toMatrix3x3(args.matrixValues, Scale.scale));
        
        
        if (drawMain)
        {
            drawWhite = false;
            
            // The area from the origin to the pivot point is mapped to the screen to find how much
            // of the clip the main image's frame covers.
            dstRect.set(0.0f, 0.0f, state.pivotX, state.pivotY);
            
            // mapRect returns false when the matrix does not keep the rectangle axis-aligned, as
            // with a rotation; the whole clip is then filled.
            boolean isValid = matrix.mapRect(dstRect);
            float l = dstRect.left;
            float t = dstRect.top;
            float r = dstRect.right;
            float b = dstRect.bottom;

            drawWhite = !isValid;
            if (isValid)
            {
                // Each edge lying inside the clip leaves an uncovered band that needs background;
                // edges outside are clamped to the clip.
                if (l > clipRect.left) drawWhite = true;
                else
                    l = clipRect.left;
                
                if (t > clipRect.top) drawWhite = true;
                else
                    t = clipRect.top;
                
                if (r < clipRect.right) drawWhite = true;
                else
                    r = clipRect.right;
                
                if (b < clipRect.bottom) drawWhite = true;
                else
                    b = clipRect.bottom;
            }
                
            if (drawMain)
            {
                CGRect bounds = mainBm.bounds;
                if (!(bounds.x > 0.0f) && !(bounds.y > 0.0f) && 
                    !(Math.ceil(CGRect.maxX(bounds)) < state.pivotX) && 
                    Math.ceil(CGRect.maxY(bounds)) < state.pivotY)
                {
                    
                }
                
                if (isValid)
                {
                    // If the image's own bounds, mapped the same way, contain the whole clip, no
                    // background is drawn at all.
                    RectF r2 = bounds.toRectF(dstRect);
                    matrix.mapRect(r2);
                    if (r2.contains(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom))
                    {
                        drawWhite = false;
                    }
                }
            }
            
            if (drawWhite && isValid)
            {
                float clipL = clipRect.left;
                float clipT = clipRect.top;
                float clipR = clipRect.right;
                float clipB = clipRect.bottom;

                // Up to four strips are filled around the covered area instead of the whole clip.
                // With clip 0,0,100,200 and edges 10, 20.4, 90, 180.6, the strips are rows 0 to 21
                // and 180 to 200, then columns 0 to 10 and 90 to 100 between rows 21 and 180.
                // Rounding outward lets strips overlap the image edge, which the image then paints
                // over.
                float clip1 = (float)Math.ceil(t);
                if (clip1 > clipT)
                {
                    canvas.drawRect(clipL, clipT, clipR, clip1, paint);
                    clipT = clip1;
                }
                
                float clip2 = (float)Math.floor(b);
                if (clip2 < clipB)
                {
                    canvas.drawRect(clipL, clip2, clipR, clipB, paint);
                    clipB = clip2;
                }
                    
                float clipL2 = (float)Math.ceil(l);
                if (clipL2 > clipL)
                {
                    canvas.drawRect(clipL, clipT, clipL2, clipB, paint);
                }
                
                float clipR2 = (float)Math.floor(r);
                if (clipR2 < clipR)
                {
                    canvas.drawRect(clipR2, clipT, clipR, clipB, paint);
                }
                
                drawWhite = false;
            }
        }
        
        // Reached with no ready main image or an axis-breaking matrix, so the whole canvas is
        // filled.
        if (drawWhite)
        {
            canvas.drawPaint(paint);
        }
        
        if (drawMain)
        {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(matrix);
            
            // Draw main image
            if (drawMain)
            {
                // The full scaled bitmap is drawn into the sprite's bounds under the slot 0
                // transform.
                srcRect.set(0, 0, Math.round(mainBm.getScaledWidth()), Math.round(mainBm.getScaledHeight()));
                canvas.drawBitmap(mainBm.getBitmap(), srcRect, mainBm.bounds.toRectF(dstRect), paint);
            }

            canvas.restore();
        }
        
        // Draw overlay
        
        BitmapSprite overlayBm = state.overlayImage;
        if (overlayBm != null)
        {
            float alpha = ((FloatValue)state.valueAt(7)).value;
            int alpha255 = Math.round(alpha * 255.0f);
            // An alpha under 0.5/255 rounds to 0 and the overlay is skipped.
            if (alpha255 > 0)
            {
                matrix.setValues(((AffineMatrix)state.valueAt(6)).toMatrix3x3(args.matrixValues, Scale.scale));
                
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.concat(matrix);
                paint.setAlpha(alpha255);
                // A null xfermode gives normal blending over what is already drawn, unlike the
                // background fill.
                paint.setXfermode(null);
                srcRect.set(0, 0, Math.round(overlayBm.getScaledWidth()), Math.round(overlayBm.getScaledHeight()));
                canvas.drawBitmap(overlayBm.getBitmap(), srcRect, overlayBm.bounds.toRectF(dstRect), paint);
                canvas.restore();
            }
        }
        
        // Draw source
        
        Drawable2 sourceImage = state.sourceImage;
        if (sourceImage != null)
        {
            matrix.setValues(((AffineMatrix) state.valueAt(4)).toMatrix3x3(args.matrixValues, Scale.scale));
            
            canvas.save();
            canvas.concat(matrix);
            
            float[] values = ((FloatArrayValue)state.valueAt(5)).values;
            // Locking the drawable keeps applying the animated points and drawing them as one step
            // against other code that locks the same object; states share it through copyFrom.
            synchronized (sourceImage)
            {
                if (values != null)
                {
                    sourceImage.setMatrixValues(values, values.length);
                }
    
                sourceImage.drawContent(canvas, sourceImage.getTagger(true));
            }
            
            canvas.restore();
        }
        
        // The secondary image is drawn last, on top of the source, and only when the main image
        // was drawn.
        if (drawMain)
        {
            BitmapSprite bm2 = state.secondaryImage;
            if (bm2 != null)
            {
                float alpha = ((FloatValue)state.valueAt(1)).value;
                int alpha255 = Math.round(alpha * 255.0f);
                if (alpha255 > 0)
                {
                    matrix.setValues(m2.toMatrix3x3(args.matrixValues, Scale.scale));
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    canvas.concat(matrix);
                    paint.setAlpha(alpha255);
                    paint.setXfermode(null);
                    srcRect.set(0, 0, Math.round(bm2.getScaledWidth()), Math.round(bm2.getScaledHeight()));
                    canvas.drawBitmap(bm2.getBitmap(), srcRect, bm2.bounds.toRectF(dstRect), paint);
                    canvas.restore();
                }
            }
        }
        
        // Reset paint
        paint.setAlpha(255);
    }

    /**
     * Hides the attached view and clears method so it is not called again.
     */
    public void onDraw()
    {
        if (view != null)
        {
            view.setVisibility(View.GONE);
        }
        method = null;
    }
}
