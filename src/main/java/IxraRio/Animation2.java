/*
 * Runs a timed, delayed animation of one slot in a shared values array. Each frame the caller
 * passes a millisecond clock to step, which turns elapsed time into a fraction and hands it to the
 * subclass's interpolate. index picks the slot in values, which holds the current state, and in
 * finalValues, which holds the target. It must be set through setIndex before the first step.
 */
package IxraRio;

import app.core.ReflectBase;
import app.view.AppSession;

public abstract class Animation2 extends ReflectBase
{
    float               duration;
    float               delay;
    public float        progress;

    long                startTime = -1;

    Runnable            completion;

    public int          index     =  -1;

    boolean             captureAtStart;
    boolean             captureAtEnd;
    boolean             finished;

    public float getDuration()
    {
        return duration;
    }

    public void setDuration(float duration)
    {
        this.duration = duration;
    }

    public void interpolate(float p, final Object[] values, final Object[] finalValues)
    {
    }

    public void setIndex(final int index)
    {
        this.index = index;
    }

    public void captureStart(final Object[] values)
    {
    }

    public boolean step(final long time, final Object[] values, final Object[] finalValues)
    {
        if(startTime < 0)
        {
            // A negative startTime marks the first call; delay and duration are in seconds and are
            // scaled by 1e3 to match time.
            startTime = (long) (delay * 1e3f) + time;

            if(captureAtStart && !captureAtEnd)
                captureStart(values);
        }
        
        // Check for transition start
        if(startTime > time)
            return false;

        boolean isCompleted = false;

        // With captureAtEnd, the current value is read again every frame, and value becomes the
        // share of the remaining distance to cover: going from progress 0.5 to p 0.75 gives 0.25 /
        // 0.5 = 0.5.
        if(captureAtEnd)
            captureStart(values);

        float p = (time - startTime) / (duration * 1e3f);

        if(p >= 1.0f)
            isCompleted = true;

        float value;

        // Once p reaches 1 the subclass gets exactly 1, and every later call also returns true.
        if(isCompleted)
        {
            finished = true;
            progress = 1.0f;
            value = 1.0f;
        }
        else if(captureAtEnd)
        {
            value = (p - progress) / (1.0f - progress);
            progress = p;
        }
        else
        {
            value = progress = p;
        }

        interpolate(value, values, finalValues);

        return isCompleted;
    }

    public float getDelay()
    {
        return delay;
    }

    public void setDelay(float delay)
    {
        this.delay = delay;
    }

    public void setCompletion(final Runnable completion)
    {
        this.completion = completion;
    }

    public void runCompletion()
    {
        if(completion == null)
            return;

        // Taking and clearing completion under the lock posts it at most once, and a FlagRunnable
        // has its flag set to true before it is posted.
        synchronized(this)
        {
            final Runnable runnable = completion;
            completion = null;

            if(runnable != null)
            {
                if(runnable instanceof FlagRunnable)
                    ((FlagRunnable) runnable).flag = true;

                AppSession.getInstance().mainHandler.post(runnable);
            }
        }
    }
}
