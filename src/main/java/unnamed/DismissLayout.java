/*
 * Layout that draws an optional background drawable beneath its children and reports a dismissal
 * to its OptionListener as onResult(0, null). A dismissal comes from the first Back press or from
 * a tap that both starts and ends outside bounds. createSlideAnimation attaches a vertical slide
 * of the view's own height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class DismissLayout extends RelativeLayout {

    protected OptionListener listener;

    Drawable background;
    /**
     * Region that counts as inside: a tap that starts or ends here does not dismiss.
     */
    Rect bounds = new Rect();
    int downX, downY;

    public DismissLayout(Context context) {
        super(context);
    }

    Animation createSlideAnimation(boolean state, long duration) {
        // When state is true the view slides from one own height above down into place (fromY -1
        // to 0); when false it slides from place up by its own height (0 to -1).
        float begin = state ? 0 : 1;
        float end = state ? 1 : 0;
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -end,
                Animation.RELATIVE_TO_SELF, -begin);
        anim.setDuration(duration);
        anim.setStartTime(Animation.START_ON_FIRST_FRAME);

        setAnimation(anim);
        return anim;
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The background is painted first so the children draw over it.
        onDraw(canvas);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (background != null)
            background.draw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                listener.onResult(0, null);
            }
        }
        // Every key is consumed, not only Back. The listener must be set before any Back press.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int op = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (op == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
        }
        // A drag that begins inside bounds and ends outside does not dismiss, and neither does one
        // that ends inside.
        if (!bounds.contains(x, y) && op == MotionEvent.ACTION_UP && !bounds.contains(downX, downY)) {
            listener.onResult(0, null);
        }
        return true;
    }

}
