/*
 * A plus or minus button that moves a Slider by a fixed step. Pressing applies one step at once
 * and then repeats while the button is held. The delay between repeats starts at 300 ms and drops
 * by 50 ms each step until it reaches zero. Repeating stops on release or cancel, or when the
 * value can no longer change, for example at a limit. The listener gets onRelease only if the
 * press moved the value.
 */
package com.ixrerel.PicSayUI;

import android.view.MotionEvent;

import com.ixrerel.widget.LabeledButton;
import com.ixrerel.widget.Slider;
import com.ixrerel.picsayfree.R;

public class StepButton extends LabeledButton
{
    final Slider slider;
    public float step;
    /**
     * Tells whether any step during the current press changed the value; onRelease fires only if
     * it did.
     */
    boolean changed;
    boolean pressed;
    int delay;
    
    final Runnable repeater = new Runnable()
    {
        @Override
        public void run()
        {
            applyStep();
        }      
    };
    
    public StepButton(Slider slider, float step)
    {
        // The sign of step chooses the plus or minus icon; the frame is 44 by 44.
        super(slider.getContext(), false, step > 0 ? R.raw.plus : R.raw.minus, (step > 0 ? 5 : 3) | 0x10, 0, 44.0f, 44.0f);
        this.step = step;
        this.slider = slider;
        this.setClickable(true);
    }
    
    private void applyStep()
    {
        float value = slider.value;
        float newValue = value + step;

        // Clamps to the slider's range, and snaps results of magnitude below 0.001953125 to
        // exactly zero so float error from repeated steps cannot leave a tiny nonzero value.
        if (newValue > slider.maximum)
            newValue = slider.maximum;
        else if (newValue < slider.minimum)
            newValue = slider.minimum;
        else if (Math.abs(newValue) < 0.001953125f)
            newValue = 0;
        
        // At a limit the value does not change, so no repeat is posted and auto-repeat stops
        // there.
        if (newValue != value)
        {
            changed = true;
            slider.setValue(newValue);
            // Continuous sliders report each step at once through onDrag.
            if (slider.continuous)
            {
                Slider.SliderListener listener = slider.getListener();
                if (listener != null)
                    listener.onDrag(slider, newValue);
            }
            // auto-repeat while held, speeding up each step
            if (delay >= 0)
            {
                // Trace: 350 becomes 300 for the first repost, then 250, and so on down to 0,
                // after which steps repost with no delay.
                delay -= 50;
                if (delay < 0)
                    delay = 0;
                postDelayed(repeater, delay);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            {
                pressed = true;
                changed = false;
                // Resets the state for each new press.
                delay = 350;
                
                applyStep();
                break;
            }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            {
                pressed = false;
                // Cancels any repeat that is still pending.
                removeCallbacks(repeater);
                if (changed)
                {
                    Slider.SliderListener listener = slider.getListener();
                    if (listener != null)
                        listener.onRelease(slider, slider.value);
                }
                break;
            }
        case MotionEvent.ACTION_MOVE:
                break;
        }
        // Consuming every event keeps the later MOVE and UP events coming to this view.
        return true;
    }
}
