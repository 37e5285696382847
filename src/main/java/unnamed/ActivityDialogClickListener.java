/*
 * Dialog button listener that makes PicSay forget its recent picture on any button press, since
 * the which argument is never checked.
 */
package unnamed;

import android.content.DialogInterface;

import com.ixrerel.picsayfree.PicSay;

public class ActivityDialogClickListener implements DialogInterface.OnClickListener
{
    final PicSay activity;
    
    public ActivityDialogClickListener(final PicSay activity)
    {
        this.activity = activity;
    }
    
    public void onClick(final DialogInterface dialog, final int which)
    {
        PicSay.forgetRecentPicture(this.activity);
    }
}
