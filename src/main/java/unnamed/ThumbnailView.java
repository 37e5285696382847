/*
 * Image view that draws a placeholder drawable over its image on a fixed background color; the
 * placeholder is sized to the view and follows the view's drawable state.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixrerel.picsayfree.R;

public class ThumbnailView extends ImageView {
	
	Drawable placeholder;

	public ThumbnailView(Context context) {
		super(context);
		setBackgroundResource(R.color.gallery_thumb);
		placeholder = getResources().getDrawable(R.drawable.gallery_thumb);
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// placeholder is assigned only after super() and setBackgroundResource return, so calls
		// made before then find it null.
		if (placeholder != null) {
			placeholder.setState(getDrawableState());
			invalidate();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		placeholder.draw(canvas);
	}
	
	@Override 
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		placeholder.setBounds(new Rect(0, 0, w, h));
	}

}
