/*
 * Base class for image filters: it holds the drawing objects and flag bits a filter uses and
 * supplies do-nothing defaults for editor callbacks, leaving drawing and undo/redo to subclasses.
 * Drawing into the image goes through ImageSession. beginDraw opens an edit and exposes its
 * working bitmap and canvas. Then releaseBitmaps commits the pending edit or releaseScratch
 * discards it, and both drop the scratch reference.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Menu;
import android.view.View;

import com.ixrerel.picsayfree.FilterTopBar;

public abstract class Filter {
	
	/**
	 * Flag bits kept in flags; each has-method tests one bit, and only setDirty sets HAS_CREATED.
	 */
	public static final int HAS_SLIDER = 0x01;
	public static final int HAS_CREATED = 0x04;
	public static final int HAS_PREVIEW = 0x10;
	public static final int HAS_OVERLAY = 0x20;
	
	public Bitmap bitmap;
	public float offsetY;
	public float offsetX;
	public Paint bitmapPaint;
	public Paint paint;
	public Matrix matrix;
	public android.view.View view;
	public Rect srcRect;
	public Rect dstRect;
	protected Bitmap scratchBitmap;
	protected int type;
	protected int flags;
	
	Filter(int type, int flags) {
		this.type = type;
		this.flags = flags;
	}
	
	public void onStop() {}
	
	public boolean supportsPreview() {
		return true;
	}
	
	public boolean showsValueLabel() {
		return true;
	}
	
	public boolean isCommitOnRelease() {
		return true;
	}
	
	public void applyFilter() {
		// Copies the filter's bitmap onto the working canvas at the origin through bitmapPaint,
		// then commits.
		Canvas canvas = beginDraw(true, false, true);
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		releaseBitmaps();
	}
	
	public int getLevelCount() {
		return 0;
	}
	
	protected Canvas beginDraw(boolean copyBase, boolean clear, boolean commit) {
		ImageSession.beginEdit(copyBase, clear, commit);
		// The scratch reference stays valid only until releaseBitmaps or releaseScratch clears it.
		scratchBitmap = ImageSession.workingBitmap;
		return ImageSession.workingCanvas;
	}
	
	public void onTouchDrag(float x, float y) {}
	
	public void onSelectIndex(int index) {}
	
	public void loadSettings(SharedPreferences preferences) {}
	
	public abstract void drawFilter(Canvas canvas);
	
	public void onPrepareMenu(Menu menu, int pageCount, boolean fullScreen) {}
	
	public void onAttachTopBar(FilterTopBar topBar) {
	}
	
	public void onVisibilityChanged(boolean visibility) {}
	
	public void onStateChanged(boolean selected, boolean animating) {}
	
	public boolean setLevel(float level) {
		return false;
	}
	
	public boolean onTouch(boolean down, float x, float y) {
		return true;
	}
	
	public Context getContext() {
		// Needs view to be set; with a null view this throws NullPointerException.
		return view.getContext();
	}
	
	public void saveSettings(SharedPreferences preferences) {}
	
	public void onActivated(boolean activated) {}
	
	public boolean onKey(int keyCode) {
		return false;
	}
	
	public void restart() {
		onRestart(false);
	}
	
	public void onRestart(boolean full) {}
	
	public void releaseBitmaps() {
		ImageSession.applyPending();
		scratchBitmap = null;
	}
	
	public void setDirty(boolean dirty) {
		// Passing false leaves the flag unchanged; nothing in this class clears it.
		if (dirty)
			flags |= HAS_CREATED;
	}
	
	public void releaseScratch() {
		ImageSession.discardPending();
		scratchBitmap = null;
	}
	
	public abstract boolean canUndo();
	public abstract boolean canRedo();
	public abstract void undo();
	public abstract void redo();
	public abstract void resetToOriginal();
	public abstract boolean isChanged();
	public abstract boolean hasSavedValue();
	
	/**
	 * Unless overridden, a filter counts as active exactly when it reports a change.
	 */
	public boolean isActive() {
		return isChanged();
	}
	
	public boolean hasSlider() {
		return (flags & HAS_SLIDER) != 0;
	}
	
	/**
	 * The defaults describe no slider range: minimum and maximum are 0, and the scale is 1.
	 */
	public float getMaxValue() {
		return 0;
	}
	
	public float getMinValue() {
		return 0;
	}
	
	public float getScale() {
		return 1;
	}
	
	public float getValue() {
		return 0;
	}
	
	public boolean commitValue() {
		return false;
	}
	
	public String getLabel() {
		return "";
	}
	
	public int getLabelColor() {
		return 0;
	}
	
	public int getTitleRes() {
		return 0;
	}
	
	public int getIconRes() {
		return 0;
	}
	
	public boolean hasPreview() {
		return (flags & HAS_PREVIEW) != 0;
	}
	
	public boolean hasOverlay() {
		return (flags & HAS_OVERLAY) != 0;
	}
	
	public ColorMatrix getColorMatrix() {
		return null;
	}
}
