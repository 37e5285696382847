/*
 * Sets up a photo animation between two controllers when both implement TransitionCondition.
 * prepare makes a PhotoAnimator, lets both tabs fill its state through checkState, and returns
 * itself only if both accept; startTransition, cleanup and getTaskList then work on that animator,
 * so prepare must succeed first.
 */
package com.ixrerel.PicSayUI;

import android.view.View;

import app.view.AbsoluteLayout;
import app.view.ViewController;

import com.ixrerel.widget.TaskList;
import com.ixrerel.widget.TaskOwner;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.RecentFiles;

public class ViewTransition extends RecentFiles implements TaskOwner
{
    public interface TransitionCondition
    {
        boolean checkState(PhotoAnimator.AnimationState state, boolean isIncoming);
    }
    
    //-----------------------------------------------------------------------------------

    PhotoAnimator animator;
    
    @Override
    public RecentFiles prepare(ViewController fromTab, ViewController toTab, boolean isIncoming)
    {
        boolean isValid = false;
        // Otherwise no animator is created and prepare returns null.
        if ((toTab instanceof TransitionCondition) && (fromTab instanceof TransitionCondition))
        {
            animator = new PhotoAnimator(toTab.getHostContext());
            PhotoAnimator.AnimationState state = animator.advance();
            
            if (isIncoming)
            {
                // Incoming: the from-tab is asked first, and && skips the to-tab once it refuses;
                // the from-tab's documents view is handed to the animator.
                isValid = ((TransitionCondition)fromTab).checkState(state, false) && 
                          ((TransitionCondition)toTab).checkState(state, true);
                
                animator.attach(fromTab.getDocuments());
            }
            else
            {
                View view = toTab.getDocuments();
                AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams) view.getLayoutParams();
                
                // The to-tab's view is measured and laid out at its exact layout size before the
                // tabs are asked, so it has real bounds then. With x 10.6, y 0 and a measured 320
                // by 480, it is laid out at 11, 0, 331, 480.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
                view.measure(widthSpec, heightSpec);
                
                lp.width = view.getMeasuredWidth();
                lp.height = view.getMeasuredHeight();
                
                int left = 0 + Math.round(lp.x);
                int top = 0 + Math.round(lp.y);
                int right = left + view.getMeasuredWidth();
                int bottom = top + view.getMeasuredHeight();
                view.layout(left, top, right, bottom);
                
                isValid = ((TransitionCondition)toTab).checkState(state, true) && 
                          ((TransitionCondition)fromTab).checkState(state, false);
                
                if (isValid)
                {
                    // Hidden while the animation runs; cleanup shows it again through the
                    // animator's show.
                    view.setVisibility(View.GONE);
                    animator.view = view;
                }
            }

            // Runs even when a tab refused, closing the change started by advance above.
            animator.endUpdate();
        }
        
        return (isValid) ? this : null;
    }

    @Override
    public void cleanup(boolean incoming)
    {
        // animator is null unless prepare ran with two TransitionCondition tabs.
        animator.show();
    }

    @Override
    public void startTransition(Runnable completion)
    {
        animator.toggle(completion);
    }

    @Override
    public TaskList<? extends AboutPanel> getTaskList()
    {
        return animator;
    }
}
