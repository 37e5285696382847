/*
 * A vertical pair of zoom-in and zoom-out buttons inflated from a layout. It offers wrappers for
 * listeners, enabled state and repeat speed, shows or hides with a fade, and consumes touches on
 * the bar.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ZoomButton;

import com.ixrerel.picsayfree.R;

public class VerticalZoomControls extends LinearLayout {
  
  private final ZoomButton mZoomIn;
  private final ZoomButton mZoomOut;

  public VerticalZoomControls(final Context context) {
    this(context, null);
  }

  public VerticalZoomControls(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    setFocusable(false);
    setOrientation(VERTICAL);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Attaching to this layout lets findViewById find both buttons right afterwards.
    inflater.inflate(R.layout.zoom_controls_vertical, this, // attach
        true);
    mZoomIn = (ZoomButton) findViewById(R.id.zoomIn);
    mZoomOut = (ZoomButton) findViewById(R.id.zoomOut);

  }

  /**
   * Starts a 250 ms alpha animation and sets the final visibility at once, without waiting for the
   * animation to finish.
   */
  private void fadeTo(final int visibility, final float from, final float to) {
    AlphaAnimation anim = new AlphaAnimation(from, to);
    anim.setDuration(250);
    startAnimation(anim);
    setVisibility(visibility);
  }

  public void show() {
    // 0 is View.VISIBLE.
    fadeTo(0, 0.0f, 1.0f);
  }

  public void setZoomSpeed(long speed) {
    mZoomIn.setZoomSpeed(speed);
    mZoomOut.setZoomSpeed(speed);
  }

  public void setZoomInListener(OnClickListener listener) {
    mZoomIn.setOnClickListener(listener);
  }

  public void setZoomInEnabled(boolean enabled) {
    mZoomIn.setEnabled(enabled);
  }

  public void hide() {
    fadeTo(View.GONE, 1.0f, 0.0f);
  }

  public void setZoomOutListener(OnClickListener listener) {
    mZoomOut.setOnClickListener(listener);
  }

  public void setZoomOutEnabled(boolean enabled) {
    mZoomOut.setEnabled(enabled);
  }
  
  public boolean onTouchEvent(MotionEvent event) {
    // Touches the buttons do not take stop here instead of reaching views beneath.
    return true; // consume all touch events
  } 

}
