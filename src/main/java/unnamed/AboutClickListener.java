/*
 * Starts the About activity whenever the attached view is clicked. The PicSay activity passed in
 * serves as the Intent's context and performs the launch.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.ixrerel.picsayfree.About;
import com.ixrerel.picsayfree.PicSay;

public class AboutClickListener implements View.OnClickListener
{
    final PicSay activity;
    
    public AboutClickListener(final PicSay activity)
    {
        this.activity = activity;
    }
    
    public void onClick(final View view)
    {
        final Intent intent = new Intent().setClass(this.activity, About.class);
        
        this.activity.startActivity(intent);
    }
}
