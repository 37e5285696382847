/*
 * A horizontal slider with step buttons in the 40 px zones at each end and a draggable thumb
 * between them. Values map linearly onto the track's pixel range, recomputed in onSizeChanged and
 * setRange. Drags, edge taps and d-pad keys report through listener.setProgress, and a release
 * reports listener.reset. Edge taps also post message 1 to the handler. setListener must be called
 * before any input, since the input paths call the listener unchecked.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixrerel.picsayfree.R;

public class SliderView2 extends View {
    @Override
    protected void onDraw(Canvas canvas) {
        
        Bitmap btn;
        // The pressed bitmap shows while dragging. The focused bitmap shows only when focused
        // outside touch mode. Otherwise the normal bitmap is drawn.
        if (pressed) btn = pressedBitmap;
        else if (hasFocus() && ! isInTouchMode()) btn = focusedBitmap;
        else btn = normalBitmap;
        
        // position is the thumb centre in pixels. offsetX is minus half the bitmap width, so the
        // bitmap is centred on it.
        canvas.drawBitmap(btn, position + offsetX, offsetY, null);
    }
    
    public SliderView2(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        tracking = false;
        pressed = false;
        position = 0;
        offset = 0f;
        // The three thumb bitmaps are decoded in every constructor. onSizeChanged reads
        // normalBitmap's size to place the thumb.
        if (normalBitmap == null) {
            Resources res = getResources();
            normalBitmap = BitmapFactory.decodeResource(res, R.drawable.slider_btn_normal);
            focusedBitmap = BitmapFactory.decodeResource(res, R.drawable.slider_btn_selected);
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.slider_btn_pressed);
        }
    }
    
    protected boolean pressed;
    protected boolean tracking;
    protected float leftEdge;
    protected float rightEdge;
    protected float trackStart;
    protected float trackEnd;
    protected float scale;
    protected float offset;
    protected float position;
    Bitmap normalBitmap, focusedBitmap, pressedBitmap;
    float offsetX;
    float offsetY;
    float maxValue;
    float minValue;
    float step;
    float value;
    protected ProgressCallback listener;
    
    /**
     * Clamps to maxValue, and calls setValue and the listener only when the value actually
     * changes, so holding at the end sends nothing.
     */
    public void increment() {
      float newValue = value + step;
      if (newValue > maxValue) newValue = maxValue;
      if (newValue != value) {
          setValue(newValue);
          listener.setProgress(newValue);
      }
    }
    
    public void setValue(final float newValue) {
        value = newValue;
        // This inverts value = position * scale + offset to get the thumb's pixel position. The
        // value itself is not clamped.
        float realValue = (newValue - offset) / scale;
        if (position != realValue) {
            position = realValue;
            invalidate();
        }
    }
    
    public void setRange(float min, float max, float newValue, float stepSize) {
        maxValue = max;
        minValue = min;
        value = newValue;
        step = stepSize;
        
        int width = getWidth();
        // Before the view has a width, the track is unknown and only the range is stored.
        // onSizeChanged maps it later.
        if (width > 0) {
            scale = (maxValue - minValue) / (trackEnd - trackStart);
            offset = minValue - trackStart * scale;
            position = (value - offset) / scale;
        }
    }
    
    public void setListener(ProgressCallback cb) {
        listener = cb;
    }
    
    public void decrement() {
      float newValue = value - step;
      if (newValue < minValue) newValue = minValue;
      if (newValue != value) {
          setValue(newValue);
          listener.setProgress(newValue);
      }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            decrement();
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            increment();
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // Releasing either arrow ends the step sequence with reset.
            listener.reset();
            return true;
        }

        return false;
    }
    
    @Override
    protected void onMeasure(int spec1, int spec2) {
        int mode1 = MeasureSpec.getMode(spec1);
        int mode2 = MeasureSpec.getMode(spec2);
        int size1 = MeasureSpec.getSize(spec1);
        int size2 = MeasureSpec.getSize(spec2);
        
        int width;
        if (mode1 == MeasureSpec.EXACTLY) {
            width = size1;
        } else {
            width = getSuggestedMinimumWidth();
            // Without an exact width, the width is the suggested minimum, capped by the size under
            // AT_MOST. The height takes only an exact size; otherwise it uses the suggested
            // minimum.
            if (mode1 == MeasureSpec.AT_MOST) {
                width = Math.min(size1, width);
            }
        }
        
        int height;
        if (mode2 == MeasureSpec.EXACTLY) {
            height = size2;
        } else {
            height = getSuggestedMinimumHeight();
        }
        
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 40 px at each end is the step zone, and the track is inset 5 px more. With w = 290 the
        // track runs from 45 to 245. A range of -180 to 180 then gives scale 1.8 and offset -261,
        // so value 0 sits at pixel 145.
        leftEdge = 40.0f;
        rightEdge = w - 40;
        trackStart = leftEdge + 5.0f;
        trackEnd = rightEdge - 5.0f;
        
        scale = (maxValue - minValue) / (trackEnd - trackStart);
        offset = minValue - trackStart * scale;
        position = (value - offset) / scale;
        
        offsetX = normalBitmap.getWidth() * -.5f;
        // offsetY centres the thumb bitmap vertically.
        offsetY = (h - normalBitmap.getHeight()) * .5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        int action = event.getAction();
        
        if (action == MotionEvent.ACTION_DOWN) {
            // A press in a step zone steps once at once. It also sends message 1 after 300 ms,
            // with the direction in arg1 and 300 in arg2.
            if (x < leftEdge) {
                decrement();
                Message msg = handler.obtainMessage(1);
                msg.arg1 = -1;
                msg.arg2 = 300;
                handler.sendMessageDelayed(msg, 300);
                pressed= false;
            } else if (x >= rightEdge) {
                increment();
                Message msg = handler.obtainMessage(1);
                msg.arg1 = +1;
                msg.arg2 = 300;
                handler.sendMessageDelayed(msg, 300);
                pressed = false;
            } else {
                pressed = true;
            }
            // tracking is true only for a press that began in a step zone.
            tracking = ! pressed;
        }
        
        if (action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_UP) {
            // Pending step messages are cancelled and reset is sent only if the gesture was a drag
            // or an edge press.
            if (tracking | pressed) {
                handler.removeMessages(1);
                listener.reset();
            }
            pressed = tracking = false;
            invalidate();
        }
        
        // ACTION_DOWN also passes through here, so a press on the track moves the thumb to the
        // touch at once.
        if (action == MotionEvent.ACTION_MOVE ||
                action == MotionEvent.ACTION_DOWN) {
            if (pressed) {
                if (x < trackStart) x = trackStart;
                else if (x > trackEnd) x = trackEnd;
                
                // x is clamped to the track, so the value stays in range: x = 45 gives minValue
                // and x = 245 gives maxValue in the example above.
                position = x;
                value = x * scale + offset;
                listener.setProgress(value);
                invalidate();
            } else if (tracking) {
                // An edge press stops repeating once the finger moves above the view or into the
                // track area between the step zones.
                if (event.getY() < 0 ||
                        x >= leftEdge && x < rightEdge) {
                    tracking = false;
                }
                if (! tracking) {
                    handler.removeMessages(1);
                    listener.reset();
                }
            }
        }
        
        return true;
    }
    
    final Handler handler = new ProgressHandler(this);
}
