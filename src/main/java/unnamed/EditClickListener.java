/*
 * Opens the current image session in the Editor activity with an explicit ACTION_EDIT intent; a
 * click does nothing while the session has no Uri.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.PicSay;

public class EditClickListener implements View.OnClickListener
{
    final PicSay activity;
    
    public EditClickListener(final PicSay activity)
    {
        this.activity = activity;
    }
    
    public void onClick(final View view)
    {
        final Uri data = ImageSession.getSessionUri();
        
        if (data != null)
        {
            // The session Uri travels as the intent's data, while the class argument fixes the
            // target.
            final Intent intent = new Intent(Intent.ACTION_EDIT, data,
                    this.activity, Editor.class);
    
            this.activity.startActivity(intent);
        }
    }
}
