/*
 * Drives a balloon editor dialog on its looper. Message 1 reapplies the typed text and redraws the
 * preview. Message 2 toggles the preview's selected state every 150 ms; after the third off phase
 * it pauses 3000 ms before blinking again, and it reschedules itself each time.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class BlinkHandler extends Handler
{
    final BalloonEditorDialog owner;
    
    BlinkHandler(BalloonEditorDialog owner)
    {
        super();
        this.owner = owner;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        if (msg.what == 1) {
            owner.editor.applyProperties(owner.textField.getText().toString(), 0.0f, -1, null, false);
            owner.preview.invalidate();
        }
        else if (msg.what == 2) {
            int delay = 150;
            if (owner.preview.isSelected()) {
                owner.preview.setSelected(false);
                if (++owner.tipFlags > 2) {
                    owner.tipFlags = 0;
                    delay = 3000;
                }
            }
            else owner.preview.setSelected(true);
            owner.handler.sendEmptyMessageDelayed(2, delay);
        }
    }
}
