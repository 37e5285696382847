/*
 * An AbsoluteLayout that forwards its touches to another view. On each ACTION_DOWN the PanelOpener
 * listener picks the target, and every event of the gesture is passed to it in the target's
 * coordinates; all events are consumed here.
 */
package com.ixrerel.PicSayUI;

import android.view.MotionEvent;
import android.view.View;

import app.view.AbsoluteLayout;

public class PanelTouchView extends AbsoluteLayout
{
    public interface PanelOpener
    {
        View getOpenerView(Object sender, int button);
    }
    
    //===========================================================================================
    
    PanelOpener panelOpener;
    View openerView;
    int offsetX;
    int offsetY;
    
    protected PanelTouchView()
    {
        super(null);
    }
    
    //==================================================================================================
    
    public void setPanelOpenerListener(PanelOpener opener)
    {
        panelOpener = opener;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if ((event.getAction() == MotionEvent.ACTION_DOWN) && (panelOpener != null))
        {
            openerView = panelOpener.getOpenerView(this, 0);
        }
        
        if (openerView != null)
        {
            int pos[] = new int[] { 0, 0 };
            
            // The shift is this view's window position minus the target's: at (0, 100) and (20,
            // 40) it is (-20, 60), so a touch at (50, 10) arrives at (30, 70).
            getLocationInWindow(pos);
            offsetX = pos[0];
            offsetY = pos[1];
            
            openerView.getLocationInWindow(pos);
            offsetX -= pos[0];
            offsetY -= pos[1];
            
            event.offsetLocation(offsetX, offsetY);

            openerView.dispatchTouchEvent(event);
    
            // The same event object is shifted back so later handling sees the original
            // coordinates.
            event.offsetLocation(-offsetX, -offsetY);
        }
        
        return true;
    }
}
