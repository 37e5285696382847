/*
 * Auto-repeat handler for a SliderView2. Message 1 steps the slider up when arg1 is positive and
 * down otherwise, then re-posts itself with a delay 50 ms shorter.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler
{
    final SliderView2 owner;

    ProgressHandler(final SliderView2 owner)
    {
        this.owner = owner;
    }

    @Override
    public void handleMessage(final Message msg)
    {
        if (msg.what ==  1)
        {
            if (msg.arg1 > 0)
            {
                this.owner.increment();
            }
            else
            {
                this.owner.decrement();
            }
            
            // repeat with a shrinking delay while the message keeps coming
            int delay = msg.arg2;
            // A negative arg2 gives one step with no repeat. From 200 the delays run 150, 100, 50,
            // 0 and then stay 0, so stepping goes on until the messages are removed from
            // owner.handler.
            if (delay >= 0)
            {
                delay -= 50;
                if (delay < 0)
                    delay = 0;

                final Message m = this.owner.handler.obtainMessage(1, msg.arg1, delay); 
                this.owner.handler.sendMessageDelayed(m, delay);
            }
        }
    }
}
