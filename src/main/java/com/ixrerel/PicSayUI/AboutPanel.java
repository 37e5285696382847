/*
 * Builds an about screen inside this controller's documents container once that container is
 * attached. A dark toolbar with one item runs across the top, and the inflated about layout fills
 * the height left below it. The layout's text views get HTML footer text, the installed version
 * name and a support link that opens help, while the eula view is hidden. The toolbar item calls
 * done, which hands the sender to the parent controller's matches method.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.ViewController;

import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.PicSayUI.Legacy.IconToolbar;
import com.ixrerel.picsayfree.R;

import IxraRio.CGSize;

public class AboutPanel extends ViewController
{
    public AboutPanel(ProgressActivity activity)
    {
        super(activity);
    }

    //============================================================================================
    
    @Override
    public void onContainerAttached()
    {
        View documents = getDocuments();
        // The documents view must be an AbsoluteLayout; any other type makes this cast throw
        // ClassCastException.
        AbsoluteLayout container = (AbsoluteLayout)documents;
        
        CGSize size = container.getLayoutSize();
        float width = size.width;
        float height = size.height;
        
        Context context = container.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Add toolbar
        
        IconToolbar toolbar = new IconToolbar(getHostContext(), Graphics.isLargeScreen, true);
        // The item's action is the done(Object) method looked up by findMethod, so renaming done
        // or changing its parameter breaks the button. Large screens show the app icon, others the
        // previous image.
        toolbar.addItem(0, 0, 
                Graphics.isLargeScreen ? R.drawable.icon : R.raw.previous,
                this, findMethod("done", new Class[] { Object.class }), true);
        AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams) toolbar.getLayoutParams();
        lp.setGravity(34);
        
        // The bar height sets both the top and the height of the about view: with a container 800
        // high and a bar 48 high, the about view sits at y 48 and is 752 high.
        float toolbarHeight = toolbar.getBarHeight();
        toolbar.setBackgroundColor(0xFF222222);
        container.addView(toolbar);
        
        // Add about layout below
        
        ViewGroup aboutView = (ViewGroup)inflater.inflate(R.layout.about, container, false);
        AbsoluteLayout.AbsoluteLayoutParams alp = AbsoluteLayout.setFrameDp(aboutView, 0.0f, toolbarHeight, width, height - toolbarHeight);
        alp.setGravity(18);
        container.addView(aboutView);
        
        TextView bottom = (TextView) aboutView.findViewById(R.id.bottom);
        bottom.setText(Html.fromHtml(context.getString(R.string.about_bottom)));

        TextView version = (TextView) aboutView.findViewById(R.id.version);
        // Stays "?" when the package lookup throws NameNotFoundException, which is caught and
        // ignored.
        String versionName = "?";
        try { versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } 
        catch (PackageManager.NameNotFoundException e) { }
        
        version.setText(context.getString(R.string.about_version, versionName));
        
        TextView support = (TextView) aboutView.findViewById(R.id.support);
        support.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppPrefs.openHelp(v.getContext(), null);
            }
        });
        
        TextView eula = (TextView) aboutView.findViewById(R.id.eula);
        // GONE rather than INVISIBLE, so the eula view takes no room in the layout.
        eula.setVisibility(View.GONE);
    }
    
    public void done(Object sender)
    {
        ViewController parent = getParent();
        // With no parent the press does nothing.
        if (parent != null)
        {
            parent.matches(sender);
        }
    }
}
