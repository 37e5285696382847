/*
 * A RelativeLayout that shows the image being edited with its stack of overlay objects. It turns
 * touches into panning, selecting and dragging those objects, and hosts a filter tool with its top
 * bar, optional slider and zoom controls. The view transform is kept as zoom and offset fields
 * mirrored in transformMatrix; zoom and resize methods only compute targetX/targetY inside the
 * bounds set by layoutImage, and animateToTarget or the animation branch of onDraw moves the
 * offset onto them. To keep redraws cheap, objects below the active one are cached in the session
 * slot displayLayer and those above it in nextLayer, while activeObject is drawn live between
 * them; each method that rearranges these slots first releases the old ones. Slide transitions and
 * snapshot animations run frame by frame in dispatchDraw from the editor's matrixValues and timing
 * fields, and onTouchEvent turns raw events into onTouchDown, onDrag, onTapUp, onDoubleTap and
 * snapToBounds calls.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.util.FloatMath;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.FilterTopBar;
import com.ixrerel.picsayfree.R;
import com.ixrerel.ui.BarButton;

import java.util.ArrayList;

/**
 * Serves as the slider's ProgressCallback (setProgress and reset are its callbacks) and as its own
 * context menu listener.
 */
public class EditorCanvas extends RelativeLayout implements View.OnCreateContextMenuListener, ProgressCallback
{
	/**
	 * Owns the object list, preferences, message handler and the animation state this view reads
	 * and writes: pendingFlags, matrixValues, lastAnimationTime and lastY.
	 */
	final Editor editor;

	/**
	 * Maps image bitmap pixels to view pixels: scale by prevZoom, then translate by
	 * offsetX/offsetY. It is rebuilt in that order whenever an animation ends or an instant move
	 * is applied, and the tool gets the same instance as its matrix.
	 */
	public Matrix transformMatrix = new Matrix();

	/**
	 * Copy of transformMatrix taken in startAnimation; onDraw concatenates the animation's matrix
	 * onto it each frame, so the animation acts relative to where the image stood when it began.
	 */
	Matrix savedMatrix = new Matrix();

	/**
	 * Down times of the current and previous touch; a release within 350 ms of prevDownTime counts
	 * as a double tap, and one within 200 ms of downTime as a quick single tap.
	 */
	private long downTime;
	private long prevDownTime;
	/**
	 * True from ACTION_DOWN until the finger moves farther than Editor.touchSlopSquared; while it
	 * holds, moves are not treated as drags.
	 */
	private boolean tapCandidate;

	boolean multiTouch;
	int padLeft;
	int padTop;
	int viewWidth;
	int viewHeight;

	/**
	 * Zoom limits from computeZoomLimits: fitZoom fits the image with no margin, minZoom with a
	 * margin of at least 30 px, zoomBase is the double-tap zoom, and maxZoom is twice zoomBase but
	 * never below 1.
	 */
	public float fitZoom;
	public float zoomBase;
	float maxZoom;
	public float minZoom;
	/**
	 * Zoom the view is heading for; prevZoom is the zoom actually on screen, and the two differ
	 * from a zoom call until its animation ends or animateToTarget applies it at once.
	 */
	public float zoom;
	/** Set while the editor saves; nothing reads it yet. */
	public boolean locked;
	public float prevZoom;
	/**
	 * On-screen position of the image's top-left corner in view pixels. targetX/targetY are where
	 * zoom, resize and snap logic want it, clamped into [minX, maxX] and [minY, maxY].
	 */
	public float offsetX;
	float targetX;
	public float offsetY;
	float targetY;
	/**
	 * View pixels to object units: invBaseScaleX / (imageScaleX * zoom) reduces to
	 * editor.viewWidth / (imageWidth * zoom). For example, object width 480, image 1200 px and
	 * zoom 0.5 give 480 / 600 = 0.8.
	 */
	public float touchScale;

	/**
	 * Image bitmap pixels per session-scaled pixel (imageWidth / ImageSession.scaledWidth); onDraw
	 * scales by it before drawing slot bitmaps into imageRect.
	 */
	public float imageScaleX;
	public float imageScaleY;

	/**
	 * Session-scaled pixels per object unit (scaledWidth / editor.viewWidth) and its inverse;
	 * onDraw scales by it to draw activeObject in object coordinates and then scales back.
	 */
	float baseScaleX;
	float baseScaleY;
	float invBaseScaleX;
	float invBaseScaleY;

	/**
	 * Allowed offset range from layoutImage; when the zoomed image is smaller than the view, min
	 * and max are equal and the image is centred.
	 */
	float minX;
	float maxX;
	float minY;
	float maxY;

	public float downX;
	public float downY;
	private float lastX;
	private float lastY;
	/**
	 * Copied from hitPart when a drag begins. Above 0 drags that part of the selected object, 0
	 * pans, and -1 (zoom overlay shown) pans without passing touches to the tool.
	 */
	int gestureMode;
	/**
	 * True from ACTION_DOWN until the first drag call, which it marks as the drag's beginning; if
	 * it is still true at release, no drag happened and snapToBounds is skipped.
	 */
	private boolean touchPending;

	/**
	 * Slot faded out during a transition, drawn by dispatchDraw with alpha falling as the
	 * container slides; -1 for none.
	 */
	public int outgoingLayer;
	public PicElement transitionObject;
	/**
	 * While set, dispatchDraw runs the slide transition instead of normal drawing and keeps
	 * invalidating until it ends.
	 */
	boolean transitioning;

	public int inset;

	/**
	 * Image-space point (view point minus offset, divided by zoom) tied to the zoom overlay; set
	 * by zoomAt with inView, showOverlay and snapToBounds.
	 */
	float[] focusPoint = new float[2];

	/**
	 * Low 16 bits of the last hitTest result, or -1 while the zoom overlay is shown. onDrag takes
	 * it as gestureMode, and onTapUp uses it to tell a tap on a handle (above 1) from one on the
	 * body.
	 */
	int hitPart;
	public int selectedIndex;
	public PicElement selected;
	PicElement hovered;
	int hoverIndex;

	public PicElement activeObject;
	public boolean showSelection;

	/**
	 * Slot drawn below activeObject. 0 means only the base bitmap layerBitmaps[0] is drawn, above
	 * 0 means a cached composite, and -1 is the state before the first loadImage. Slots above 0
	 * are handed back with setLayerState(slot, -1) before being replaced.
	 */
	int displayLayer;
	/**
	 * Slot drawn above activeObject with bitmapPaint, so it follows that paint's animated alpha;
	 * -1 for none, released with setLayerState(slot, 0).
	 */
	public int nextLayer;
	/**
	 * Temp bitmap slot from ImageSession.ensureTempBitmap, drawn over the content during panel and
	 * transition animations; -1 when unused.
	 */
	public int snapshotIndex;
	public boolean drawContent;

	/**
	 * The open filter. toolActive is set only by activateTool. isDirect means the tool draws the
	 * whole committed image itself instead of recolouring the selected object.
	 */
	public Filter tool;
	boolean toolActive;
	boolean isDirect;

	Paint bgPaint;
	Paint textPaint;
	RectF captionBounds;
	String caption;

//-----------------------------------------------------------------------------

	Rect imageRect = new Rect(0, 0, 0, 0);
	/**
	 * Passed to the tool as dstRect: the image's on-screen bounds when idle, and the whole view
	 * while animating, panning or showing the zoom overlay.
	 */
	Rect clipRect = new Rect();

	/**
	 * bitmapPaint draws nextLayer and outgoingLayer and carries the animated alpha; layerPaint
	 * draws the base and display layers.
	 */
	final Paint bitmapPaint = new Paint();
	final Paint layerPaint = new Paint();

	private Animation animation = null;
	private final Transformation animTransform = new Transformation();

	private int tapCount = 0;

	public FilterSelectionListener itemSelectListener = new FilterSelectionListener(this);

	public View topBar;
	public View bottomBar;
	public VerticalZoomControls overlay;
	ViewGroup toastView;

	/**
	 * One-pixel target for hitTest; objects are drawn into it around the touch point, and
	 * drawMasked reports whether they cover it.
	 */
	final Bitmap probeBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	final Canvas probeCanvas = new Canvas(probeBitmap);
	final Paint labelPaint;

//==============================================================================

	public EditorCanvas(Editor context, Context appContext)
	{
		super(appContext);

		editor = context;
		// Registering lets editor.openContextMenu(this) build the menu through onCreateContextMenu
		// below.
		context.registerForContextMenu(this);

		setOnCreateContextMenuListener(this);
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Field state must be at its starting values before the first size change calls loadImage,
		// which tests displayLayer < 0.
		reset2();

		labelPaint = new Paint();
		labelPaint.setTypeface(Typeface.DEFAULT);
		labelPaint.setTextSize(18f);
		labelPaint.setColor(Color.BLUE);
		labelPaint.setStyle(Paint.Style.FILL);
	}

//==============================================================================

	private int hitTest(float x, float y)
	{
		ArrayList<PicElement> objects = editor.objects;
		int count = objects.size();

		// An empty list returns 0xffff << 16; the arithmetic >> 16 in onTouchDown turns that into
		// index -1 with part 0, the same as a miss.
		if (count <= 0) {
			return 0xffff << 16;
		}

		final float s = touchScale;

		int hitMode;
		int index = selectedIndex;

		// Touch point in object units; x and y already have offsetX/offsetY removed by
		// onTouchDown.
		float px = x * s;
		float py = y * s;

		// The selected object's handles are tested first, so a touch on a handle that overlaps
		// another object still grabs the selection.
		if (index >= 0) {
			hitMode = selected.hitTest(px, py, true);
		} else {
			hitMode = 0;
		}

		// No handle hit, so each object is probed at the touch point, frontmost (last in the list)
		// first. With scale 1/(4s) and the translation below, px maps to (x·s − (x−2)·s)/(4s) =
		// 0.5, the centre of the single pixel, which is erased before the pass.
		if (hitMode <= 0) {
			Bitmap bitmap = probeBitmap;
			Canvas canvas = probeCanvas;

			canvas.save();
			float ms = 1 / (4 * s);
			canvas.scale(ms, ms);
			canvas.translate(-(x - 2) * s, -(y - 2) * s);

			bitmap.eraseColor(0);
			index = -1;

			for (int i = count - 1; i >= 0; --i)
			{
				PicElement img = objects.get(i);

				if (img.drawMasked(px, py, 0, canvas, bitmap)) {
					index = i;
					hitMode = 1;
					break;
				}
			}

			canvas.restore();

			// Still nothing, so a looser pass passes a pad of 2·s to drawMasked and shrinks the
			// canvas six times further; the touch point then maps to 2s/(24s) = 1/12 px.
			if (hitMode <= 0) {
				canvas.save();
				ms = 1 / (6 * 4 * s);
				float pad = 2 * s;
				canvas.scale(ms, ms);
				canvas.translate(-(px - pad), -(py - pad));

				bitmap.eraseColor(0);
				index = -1;

				for (int i = count - 1; i >= 0; --i)
				{
					PicElement img = objects.get(i);

					if (img.drawMasked(px, py, pad, canvas, bitmap)) {
						index = i;
						hitMode = 1;
						break;
					}
				}

				canvas.restore();
			}
		}

		// object index in the upper 16 bits, hit part in the lower ones
		return (index << 16) | hitMode;
	}

	/**
	 * Lets code outside the class replace the animation that onDraw and dispatchDraw step each
	 * frame.
	 */
	public static Animation setAnimation(EditorCanvas view, Animation anim)
	{
		view.animation = anim;
		return anim;
	}

	public static Transformation getAnimTransform(EditorCanvas view)
	{
		return view.animTransform;
	}

	/**
	 * Does nothing when index is already selected, so a caller that needs a rebuild must clear
	 * selectedIndex first, as loadImage does. -1 clears the selection but leaves the layer slots
	 * as they are.
	 */
	private void selectIndex(int index)
	{
		if (selectedIndex != index)
		{
			selectedIndex = index;

			if (index < 0) {
				selected = null;
			} else {
				PicElement obj = editor.objects.get(index);
				selected = obj;
				obj.translate(editor.viewWidth, editor.viewHeight);
				selectObject(obj, index);
			}

			invalidate();
		}
	}

	public void openEditorForSelected()
	{
		if (selectedIndex >= 0)
		{
			// Compares exact classes, so a subclass of these types opens no editor.
			Class<?> clazz = selected.getClass();

			if (clazz.equals(TextShape.class)) {
				editor.startBalloonEdit(3, true);
			} else if (clazz.equals(TextLayer.class)) {
				editor.startTextEdit(5, true);
			} else if (clazz.equals(CurveLayer.class)) {
				editor.startMaskEdit(7, true);
			}
		}
	}

	/**
	 * Returns the largest scale at which the whole image fits in the view minus margins and, when
	 * asked, the visible bars.
	 */
	public float computeFitScale(
		float imageWidth, float imageHeight,
		int viewWidth, int viewHeight,
		int pad, boolean topBarVisible)
	{
		if (topBarVisible)
		{
			View v = topBar;

			if (v != null && v.getVisibility() == View.VISIBLE) {
				// The top bar's bottom padding is left out of the reserved height, so that strip
				// may lie over the image.
				viewHeight -= v.getHeight() - v.getPaddingBottom();
			}

			v = bottomBar;

			if (v != null && v.getVisibility() == View.VISIBLE) {
				viewHeight -= v.getHeight();
			}
		}

		// pad is a margin on each side, so it is doubled. Sizes are floored at 1 so a tiny view
		// never gives a zero or negative scale.
		pad <<= 1;
		float scaleX = (viewWidth - pad);
		float scaleY = (viewHeight - pad);

		if (scaleX < 1) scaleX = 1;
		if (scaleY < 1) scaleY = 1;

		scaleX /= imageWidth;
		scaleY /= imageHeight;

		// For example, a 480x800 view with pad 30 and a 1000x500 image gives min(420/1000,
		// 740/500) = 0.42.
		return scaleX < scaleY ? scaleX : scaleY;
	}

	/**
	 * Puts selection, layer slots, transition and zoom state back to their starting values;
	 * fitZoom, zoomBase, maxZoom and the image scale factors keep their values.
	 */
	public void reset2()
	{
		selected = null;
		hovered = null;
		displayLayer = -1;
		nextLayer = -1;

		activeObject = null;
		transitionObject = null;
		minZoom = 0;
		zoom = prevZoom = touchScale = 1;
		offsetX = targetX = offsetY = targetY = 0;
		outgoingLayer = -1;
		showSelection = true;
		selectedIndex = snapshotIndex = -1;
		transitioning = false;
		drawContent = true;
	}

	@Override
	public void setProgress(float progress)
	{
		// Slider callback: when setLevel reports a change, the top bar's right-hand label is
		// refreshed and the view redrawn; otherwise nothing happens.
		Filter tool = this.tool;

		if (tool.setLevel(progress))
		{
			FilterTopBar view = (FilterTopBar) this.topBar;
			view.setRightText(tool.getLabel(), tool.getLabelColor());
			invalidate();
		}
	}

	public void zoomToRect(float left, float top, float right, float bottom, int pad)
	{
		// The new zoom and target are only stored here; they take effect through animateToTarget
		// or the next animation.
		animation = null;

		float ox = (left + right) * 0.5f;
		float oy = (top + bottom) * 0.5f;

		int viewWidth = this.viewWidth;
		int viewHeight = this.viewHeight;

		viewWidth -= pad << 1;
		viewHeight -= pad << 1;

		float width = Math.abs(right - left);
		float height = Math.abs(bottom - top);

		if (width < 1) width = 1;
		if (height < 1) height = 1;

		// right and bottom are reused, first as the two fit ratios and then as the target offset.
		// For example, a rect 200 wide in a 480 view with pad 20 gives 440 / 200 = 2.2 before
		// clamping.
		right = (viewWidth) / width;
		bottom = (viewHeight) / height;

		if (right < bottom) bottom = right;
		if (bottom > maxZoom) bottom = maxZoom;
		else if (bottom < minZoom) bottom = minZoom;

		zoom = bottom;

		touchScale = invBaseScaleX / (imageScaleX * bottom);
		PicElement.scale = 30 * touchScale;

		// Offset that puts the rect's centre (ox, oy, in image pixels at the new zoom) at the
		// centre of the view area below padTop.
		right = -(ox * bottom - this.viewWidth * 0.5f) + padLeft;
		bottom = -(oy * bottom - this.viewHeight * 0.5f) + padTop;

		// The bounds depend on the new zoom, so they are recomputed before the target is clamped
		// to them.
		layoutImage(padLeft, padTop, this.viewWidth, this.viewHeight, pad);

		if (right < minX) right = minX;
		else if (right > maxX) right = maxX;

		if (bottom < minY) bottom = minY;
		else if (bottom > maxY) bottom = maxY;

		targetX = right;
		targetY = bottom;

		VerticalZoomControls overlay = this.overlay;

		if (overlay != null)
		{
			overlay.setZoomInEnabled(zoom < maxZoom);
			overlay.setZoomOutEnabled(zoom > minZoom);
		}
	}

	public void zoomAt(
		float toScale,
		float focusX, float focusY,
		boolean inView, int maxZoomOut)
	{
		animation = null;

		if (toScale > maxZoom) toScale = maxZoom;
		else if (toScale < minZoom) toScale = minZoom;

		zoom = toScale;

		touchScale = invBaseScaleX / (imageScaleX * toScale);
		PicElement.scale = 30 * touchScale;

		float ox;
		float oy;

		// inView means the focus is in view pixels. It is turned into image pixels with the
		// current offset and prevZoom, the zoom that offset was laid out for, and kept in
		// focusPoint.
		if (inView)
		{
			ox = (focusX - offsetX) / prevZoom;
			oy = (focusY - offsetY) / prevZoom;

			ox = focusPoint[0] = ox;
			oy = focusPoint[1] = oy;
		}
		else
		{
			ox = focusX;
			oy = focusY;
		}

		// For example, a 480-wide view, toScale 2 and ox 100 give x = -(200 − 240) + 0 = 40 before
		// clamping.
		float x = -(ox * toScale - viewWidth * 0.5f) + padLeft;
		float y = -(oy * toScale - viewHeight * 0.5f) + padTop;

		layoutImage(padLeft, padTop, this.viewWidth, this.viewHeight, maxZoomOut);

		if (x < minX) x = minX;
		else if (x > maxX) x = maxX;

		if (y < minY) y = minY;
		else if (y > maxY) y = maxY;

		targetX = x;
		targetY = y;

		VerticalZoomControls overlay = this.overlay;

		if (overlay != null)
		{
			overlay.setZoomInEnabled(toScale < maxZoom);
			overlay.setZoomOutEnabled(toScale > minZoom);
		}
	}

	public void showMessage(int resId)
	{
		setCaption(editor.getString(resId));
	}

	void loadImage(int width, int height)
	{
		Filter tool = this.tool;

		// Loads only when no tool is open or the tool has an overlay, and only when
		// ImageSession.fitToSize succeeds for this size.
		if ((tool == null || tool.hasOverlay()) && ImageSession.fitToSize(width, height))
		{
			Editor editor = this.editor;
			editor.objects = ImageSession.getLayers();

			Bitmap bitmap = ImageSession.layerBitmaps[0];

			editor.imageWidth = bitmap.getWidth();
			editor.imageHeight = bitmap.getHeight();
			// Derives the three scale factors that link image pixels, session-scaled pixels and
			// object units; touchScale and onDraw depend on them.
			imageScaleX = (float) editor.imageWidth / ImageSession.scaledWidth;
			imageScaleY = (float) editor.imageHeight / ImageSession.scaledHeight;

			editor.viewWidth = ImageSession.viewWidth;
			editor.viewHeight = ImageSession.viewHeight;
			baseScaleX = ImageSession.scaledWidth / editor.viewWidth;
			invBaseScaleX = 1 / baseScaleX;
			baseScaleY = ImageSession.scaledHeight / editor.viewHeight;
			invBaseScaleY = 1 / baseScaleY;

			imageRect.right = ImageSession.scaledWidth;
			imageRect.bottom = ImageSession.scaledHeight;

			// Cached slots were built at the old size, so they are dropped before any
			// rearrangement below.
			ImageSession.clearLayerSlots();

			// First load: the base layer becomes the display layer and the earlier selection is
			// restored, or the last (frontmost) object is made active without being selected.
			if (displayLayer < 0)
			{
				displayLayer = 0;

				if (editor.editMode != null)
				{
					prepareTransition();
				}
				else
				{
					int count = editor.objects.size();
					int index = this.selectedIndex;

					// Clearing selectedIndex first makes selectIndex see a change, because it
					// returns early when the index is unchanged.
					selected = null;
					selectedIndex = -1;

					if (index >= 0 && index < count) {
						this.selectIndex(index);
					} else if (count > 0) {
						PicElement obj = editor.objects.get(count - 1);
						selectObject(obj, count - 1);
					}
				}

				// Runs only on the first load.
				editor.saveRecentObjects();
			}
			else if (tool != null)
			{
				tool.offsetX = imageScaleX;
				tool.offsetY = imageScaleY;

				if (!isDirect)
				{
					setNextLayerAt(this.selectedIndex);
					showSelection = false;
				}
			}
			else if (editor.editMode != null)
			{
				prepareTransition();
			}
			else
			{
				// No tool and no edit mode: the slots are rebuilt around the still-active object.
				reselectObject();
			}
		}
	}

	void layoutImage(int x, int y, int width, int height, int pad)
	{
		x += pad;
		y += pad;
		height -= pad << 1;
		width -= pad << 1;

		float size = editor.imageWidth * zoom;
		float pan;

		// For example, with width 400 and x 0, a 600 px wide image may pan from minX -200 to maxX
		// 0, while a 300 px one is pinned at 50.
		if (size > width)
		{
			this.minX = width - size + x;
			this.maxX = x;
		}
		else
		{
			pan = x + (width - size) * 0.5f;

			this.minX = pan;
			this.maxX = pan;
		}

		size = editor.imageHeight * zoom;

		if (size > height)
		{
			this.minY = height - size + y;
			this.maxY = y;
		}
		else
		{
			pan = (height - size) * 0.5f + y;

			this.minY = pan;
			this.maxY = pan;
		}
	}

	public void resizeView(
		int width, int height,
		int pad, boolean topBarVisible,
		boolean keepCenter)
	{
		float px = 0;
		float py = 0;

		// Remembers the old view centre in view pixels so that the same image point can be centred
		// again after the resize.
		if (keepCenter)
		{
			px = this.viewWidth * 0.5f + padLeft;
			py = this.viewHeight * 0.5f + padTop;
		}

		int top;

		// The visible-bar case reserves the top bar's height minus its bottom padding at the top,
		// and the bottom bar's height at the bottom.
		if (topBarVisible)
		{
			View v = this.topBar;

			if (v != null) {
				top = v.getHeight() - v.getPaddingBottom();
				height -= top;
			} else {
				top = 0;
			}

			v = this.bottomBar;

			if (v != null) {
				height -= v.getHeight();
			}
		}
		else
		{
			top = 0;
		}

		this.padLeft = 0;
		this.padTop = top;
		this.viewWidth = width;
		this.viewHeight = height;

		layoutImage(0, top, width, height, pad);

		if (keepCenter)
		{
			float ox = px - this.offsetX;
			float oy = py - this.offsetY;

			// ox is the image point under the old centre, in zoomed pixels. For example, an old
			// centre at 240 with offsetX -100 gives ox 340; a new width of 800 then gives x =
			// -(340 − 400) = 60.
			float x = -(ox - this.viewWidth * 0.5f) + padLeft;
			float y = -(oy - this.viewHeight * 0.5f) + padTop;

			if (x < minX) x = minX;
			else if (x > maxX) x = maxX;

			if (y < minY) y = minY;
			else if (y > maxY) y = maxY;

			targetX = x;
			targetY = y;
		}
		else
		{
			// Without keepCenter, the image goes to the middle of its allowed range.
			targetX = (minX + maxX) * 0.5f;
			targetY = (minY + maxY) * 0.5f;
		}
	}

	public void closeTool(int arg, boolean animate)
	{
		Filter tool = this.tool;

		// restart runs before the field is cleared.
		if (tool != null)
		{
			tool.restart();
			this.tool = null;
		}

		toolActive = false;
		editor.menuEnabled = true;
		showSelection = true;
		dismissOverlay();
		this.inset = 0;

		if (animate)
		{
			int width = this.getWidth();
			int height = this.getHeight();

			// With animate, the view is laid out again using its full height (bars ignored), the
			// image is reloaded, and a view zoomed below fitZoom is zoomed back to fitZoom.
			resizeView(width, height, inset, false, true);
			loadImage(width, height);
			computeZoomLimits(
				editor.imageWidth, editor.imageHeight,
				width, height, inset, false);

			if (zoom < fitZoom)
			{
				zoomAt(fitZoom,
					0.5f * editor.imageWidth,
					0.5f * editor.imageWidth,
					false, inset);
			}
		}

		// Undoes any colour filter, shader or transfer mode the tool put on the shared paint.
		Paint paint = bitmapPaint;

		paint.setColorFilter(null);
		paint.setShader(null);
		paint.setXfermode(null);
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);

		// A non-zero arg is the extra duration of the closing animation; with 0 the alphas are
		// restored to 255 at once.
		if (arg != 0)
		{
			if (animate)
			{
				if (isDirect)
					showCompositeLayer();
				else
					showLayerAt(this.selectedIndex);
			}

			animateSwitch(false, arg);
		}
		else
		{
			PicElement.borderPaint.setAlpha(255);
			paint.setAlpha(255);
		}

		// Bars are removed only after animateSwitch, whose setTopBarVisible call uses topBar.
		View v = this.bottomBar;

		if (v != null) {
			removeView(v);
			this.bottomBar = null;
		}

		v = this.topBar;

		if (v != null) {
			removeView(v);
			this.topBar = null;
		}
	}

	public void animateToTarget(long duration)
	{
		Animation a = null;

		if (duration != 0)
		{
			if (prevZoom != zoom)
			{
				// Scaling about a pivot p maps offset to scale·offset + p·(1 − scale), so p =
				// (scale·offset − target) / (scale − 1). Because prevZoom != zoom, scale is never
				// 1. For example, offset 0, target -100 and scale 2 give p = 100.
				float scale = zoom / prevZoom;
				float tx = (offsetX * scale - targetX) / (scale - 1);
				float ty = (offsetY * scale - targetY) / (scale - 1);
				a = new ScaleAnimation(1, scale, 1, scale, tx, ty);
			}
			else
			{
				float dx = targetX - offsetX;
				float dy = targetY - offsetY;

				// With no zoom or position change, no animation is started and nothing is redrawn.
				if (dx != 0 || dy != 0) {
					a = new TranslateAnimation(0, dx, 0, dy);
				}
			}

			if (a != null)
			{
				a.setDuration(duration);
				startAnimation(a, 0x6001);
			}
		}
		else
		{
			this.offsetX = targetX;
			this.offsetY = targetY;
			prevZoom = zoom;
			transformMatrix.setScale(prevZoom, prevZoom);
			transformMatrix.postTranslate(offsetX, offsetY);

			invalidate();
		}
	}

	public void openTool(Filter tool, boolean commitEdits, int flags, boolean animate)
	{
		// A tool with no colour matrix cannot work on a single object, so it always runs direct on
		// the committed image.
		if (!commitEdits && tool.getColorMatrix() == null) {
			commitEdits = true;
		}

		if (commitEdits) {
			ImageSession.commitSession(true);
		}

		Context context = getContext();
		Resources res = context.getResources();

		toolActive = false;
		editor.menuEnabled = false;

		this.tool = tool;
		isDirect = commitEdits;

		// Wires the tool to this view's shared matrix, rects and paints, so its drawing follows
		// every pan and zoom.
		if (tool.bitmap == null) {
			tool.bitmap = ImageSession.layerBitmaps[0];
		}

		tool.matrix = transformMatrix;
		tool.offsetX = imageScaleX;
		tool.offsetY = imageScaleY;
		tool.srcRect = this.imageRect;
		tool.dstRect = this.clipRect;
		tool.paint = layerPaint;
		tool.bitmapPaint = this.bitmapPaint;
		tool.view = editor.canvas;
		tool.loadSettings(editor.prefs);

		if (tool.hasSlider())
		{
			SliderView2 slider = new SliderView2(context);
			slider.setId(R.id.slider);

			slider.setRange(
				tool.getMinValue(), tool.getMaxValue(),
				tool.getValue(), tool.getScale());

			slider.setListener(this);

			slider.setBackgroundResource(R.drawable.slider_bar);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(slider, params);

			slider.requestFocus();
			this.bottomBar = slider;
		}

		// The layout is inflated into editor.canvas, and the bar is looked up there.
		editor.getLayoutInflater().inflate(R.layout.topbar, editor.canvas);

		View v = editor.canvas.findViewById(R.id.topbar);
		this.topBar = v;

		FilterTopBar topBar = (FilterTopBar) v;

		int levelCount = tool.getLevelCount();

		if (levelCount > 0) {
			topBar.setTitle(getResources().getString(tool.getLevelCount()));
		} else if (levelCount == -1) {
			topBar.setTitle("");
		}

		if (tool.hasSlider())
		{
			topBar.createRightPaint();
			topBar.setRightText(tool.getLabel(), tool.getLabelColor());
		}

		int titleRes = tool.getTitleRes();

		if (titleRes > 0) {
			topBar.setDropdown(titleRes, tool.getIconRes(), itemSelectListener);
		}

		tool.onAttachTopBar(topBar);

		topBar.addButton(
			new BarButton(context),
			R.id.reset,
			res.getDrawable(R.drawable.btn_revert_small),
			3).setOnClickListener(new ResetClickListener(this));

		View button2 = topBar.findViewById(R.id.done);

		// Tools without a preview get the cancel drawable as the done button's alternate.
		if (!tool.hasPreview()) {
			((BarButton) button2).setAlternate(1, res.getDrawable(R.drawable.btn_cancel_small));
		}

		button2.setOnClickListener(new ActionClickListener(this));

		if (bottomBar == null) {
			button2.requestFocus();
		}

		int width = getWidth();
		int height = getHeight();

		// Forces a measure and layout so that the new bars report real heights to
		// computeZoomLimits and resizeView, which subtract them.
		measure(
			MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		layout(getLeft(), getTop(), getRight(), getBottom());

		computeZoomLimits(
			editor.imageWidth, editor.imageHeight,
			width, height, inset, true);

		resizeView(width, height, inset, true, true);
		tool.onVisibilityChanged(false);

		// Non-zero flags animate the entry. The top bar is made invisible first because
		// setTopBarVisible only acts when the visibility differs from the requested one.
		if (flags != 0)
		{
			if (animate)
			{
				if (isDirect)
					showCompositeLayer();
				else
					showLayerAt(this.selectedIndex);
			}

			topBar.setVisibility(View.INVISIBLE);
			topBar.updateButtons(false, tool.hasSavedValue());
			animateSwitch(true, flags);
		}
		else
		{
			// Without animation the tool is activated at once.
			activateTool();
			topBar.updateButtons(tool.isChanged(), tool.hasSavedValue());
		}
	}

	public void trackDialog(Dialog dialog)
	{
		// The editor receives the dismiss callback and keeps a reference to the dialog.
		dialog.setOnDismissListener(editor);
		editor.dialog = dialog;
	}

	public void restoreState(Bundle outState)
	{
		// A bundle written by saveState always carries the origin, so restoring one sets
		// editor.menuOpen. editor.objects must already hold the saved index, or get throws.
		float[] origin = outState.getFloatArray("createOrigin");

		if (origin != null)
		{
			editor.menuOpen = true;
			this.downX = origin[0];
			this.downY = origin[1];
		}

		selected = null;
		selectedIndex = outState.getInt("selectedObject", -1);

		if (selectedIndex >= 0) {
			selected = editor.objects.get(selectedIndex);
		}
	}

	public void startAnimation(Animation animation, int flags)
	{
		// An active tool is told about the change unless the zoom overlay is shown.
		if (toolActive && overlay == null) {
			tool.onStateChanged(true, true);
		}

		int width = getWidth();
		int height = getHeight();

		animation.initialize(width, height, width, height);
		animTransform.clear();

		// The snapshot of the current matrix becomes the base that onDraw applies each frame of
		// the animation to.
		savedMatrix.set(transformMatrix);
		// These flags steer onDraw: any bit in 0xf000 makes the animation drive the matrix, and
		// 0x1000 also fades bitmapPaint and the border paint.
		editor.pendingFlags = flags;
		this.animation = animation;
		animation.start();

		// The image moves during the animation, so drawing is clipped to the whole view instead of
		// its old bounds.
		updateClipToView();
		invalidate();
		editor.onAnimationStart(null);
	}

	public void showPanel(DismissLayout panel, boolean animate)
	{
		dismissOverlay();

		addView(panel, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// The panel becomes the editor's input handler until removePanel.
		editor.inputHandler = panel;

		if (animate)
		{
			Animation a = panel.createSlideAnimation(true, 500);

			// In edit mode, the container is drawn into a temp bitmap and hidden, and dispatchDraw
			// paints that snapshot while the panel slides.
			if (editor.editMode != null)
			{
				snapshotIndex = ImageSession.ensureTempBitmap(getWidth(), getHeight());
				editor.container.draw(ImageSession.layerCanvases[editor.canvas.snapshotIndex]);
				editor.container.setVisibility(INVISIBLE);
				editor.pendingFlags = 9;
				a.setAnimationListener(editor);
			}
		}
	}

	public void setCaption(String text)
	{
		if (text != null)
		{
			// Paints and bounds are created on first use and reused after that.
			if (bgPaint == null)
			{
				bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				bgPaint.setColor(0xb0000000);
			}

			Paint textPaint = this.textPaint;

			if (textPaint == null) {
				textPaint = this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setColor(0xffffffff);
				textPaint.setTextAlign(Paint.Align.CENTER);
				textPaint.setTextSize(18f);
			}

			if (captionBounds == null) {
				captionBounds = new RectF();
			}

			RectF bounds = captionBounds;

			float width = textPaint.measureText(text);
			bounds.left = 0;
			bounds.right = width;
			bounds.top = 0;
			// The box is the text size grown by 10 px on each side and centred in editor.canvas; a
			// 100 px wide text gives a 120 px wide box.
			bounds.bottom = -textPaint.ascent() + textPaint.descent();

			bounds.inset(-10, -10);
			bounds.offsetTo(
				(editor.canvas.getWidth() - bounds.width()) / 2,
				(editor.canvas.getHeight() - bounds.height()) / 2);
			invalidate();
		}

		// A null text clears the caption without a redraw; clearCaption is the call that also
		// invalidates.
		this.caption = text;
	}

	public void showToast(String text, int mode, int length, int delay)
	{
		if (toastView == null)
		{
			ViewGroup view = null;

			// A delayed toast posts message 9 with mode, length and text and drops any earlier one
			// still queued, so only the latest waits. toastView stays null until the toast is
			// inflated.
			if (delay > 0)
			{
				editor.handler.removeMessages(9);

				Message msg = editor.handler.obtainMessage(9, mode, length, text);
				editor.handler.sendMessageDelayed(msg, delay);
			}
			else
			{
				editor.handler.removeMessages(9);

				editor.getLayoutInflater().inflate(R.layout.toast, editor.canvas);
				view = (ViewGroup) findViewById(R.id.toast);
				toastView = view;

				if (view != null)
				{
					LayoutParams params = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.topMargin = 10;
					params.bottomMargin = 10;
					params.rightMargin = 6;
					params.leftMargin = 6;
					view.setLayoutParams(params);

					// A positive length fades the toast in over that many milliseconds.
					if (length > 0) {
						Animation anim = new AlphaAnimation(0, 1);
						anim.setDuration(length);
						anim.setStartTime(-1);
						view.setAnimation(anim);
					}
				}
			}
		}

		// Runs for a new or an already shown toast. mode selects which of the progress spinner or
		// the icon is visible by matching their view ids; any other value hides both.
		if (toastView != null)
		{
			TextView textView = (TextView) toastView.findViewById(R.id.message);
			textView.setText(text);

			View v = toastView.findViewById(R.id.progress);
			v.setVisibility(mode == R.id.progress ? View.VISIBLE : View.GONE);

			ImageView img = (ImageView) toastView.findViewById(R.id.icon);

			img.setVisibility(mode == R.id.icon ? View.VISIBLE : View.GONE);
		}
	}

	public void addObject(PicElement obj)
	{
		if (editor.objects.add(obj))
		{
			int index = editor.objects.size() - 1;

			// In touch mode the new object becomes the live active layer without being selected;
			// otherwise it is selected as well.
			if (isInTouchMode())
			{
				selectIndex(-1);
				selectObject(obj, index);
			}
			else
			{
				selectIndex(index);
			}

			// Marks the session dirty as well as invalidating.
			requestRedraw();
		}
	}

	void selectObject(PicElement obj, int index)
	{
		// Does nothing when obj is already active; callers that need a rebuild null activeObject
		// first.
		if (activeObject != obj)
		{
			activeObject = obj;

			if (displayLayer > 0)
			{
				ImageSession.setLayerState(displayLayer, -1);
				displayLayer = 0;
			}

			if (nextLayer > 0)
			{
				ImageSession.setLayerState(nextLayer, 0);
				nextLayer = -1;
			}

			// For example, with 5 objects and index 2, objects 3 to 4 are cached in nextLayer and
			// the range -1 to 1 in displayLayer; index 0 places no lower slot.
			int size = editor.objects.size() - 1;

			if (index < size) {
				nextLayer = ImageSession.placeLayer(index + 1, size);
			}

			if (index > 0) {
				displayLayer = ImageSession.placeLayer(-1, index - 1);
			}
		}
	}

	public void startTransition(PicElement from, PicElement to)
	{
		transitionObject = to;
		// The layer above the object is handed to outgoingLayer, so dispatchDraw fades it instead
		// of drawing it normally.
		outgoingLayer = nextLayer;
		nextLayer = -1;

		activeObject = null;
		showSelection = false;

		float[] fromValues = editor.matrixValues;

		// Entries 12 to 19 are written after connectTo, so these values replace anything it stored
		// there.
		to.connectTo(from, 1, 1, fromValues);

		to.setStyle(-1);
		// Start/end pairs that dispatchDraw interpolates: 12/13 horizontal shift from 0 to -width,
		// 14/15 scale from 1/touchScale (zoom·imageScaleX·baseScaleX) to 1, 16/17 and 18/19
		// translation from the image offset to 0.
		fromValues[12] = 0;
		fromValues[13] = -getWidth();
		fromValues[14] = zoom * imageScaleX * baseScaleX;
		fromValues[15] = 1;
		fromValues[16] = offsetX;
		fromValues[17] = 0;
		fromValues[18] = offsetY;
		fromValues[19] = 0;

		snapshotIndex = ImageSession.ensureTempBitmap(getWidth(), getHeight());

		transitioning = true;
		editor.lastAnimationTime = -1;

		// Progress per millisecond, so the transition lasts 500 ms.
		editor.lastY = 1 / 500f;
		invalidate();
	}

	public void removePanel(boolean animate)
	{
		DismissLayout panel = editor.inputHandler;

		if (animate)
		{
			Animation a = panel.createSlideAnimation(false, 500);

			// In edit mode a temp bitmap is reserved and the editor handles the end of the slide
			// animation.
			if (editor.editMode != null)
			{
				snapshotIndex = ImageSession.ensureTempBitmap(getWidth(), getHeight());
				editor.pendingFlags = 10;
				a.setAnimationListener(editor);
			}
		}

		removeView(panel);
		editor.inputHandler = null;
	}

	void onDragUpdate(boolean begin, float x, float y)
	{
		onDrag(begin, x, y);
	}

	public void setTopBarVisible(boolean show, long duration)
	{
		// Does nothing when the bars already have the requested visibility.
		if ((topBar.getVisibility() == VISIBLE) != show)
		{
			float size = 1;
			float end = 0;

			if (show) {
				end = 1;
				size = 0;
			}

			if (duration != 0)
			{
				// The top bar slides in from one bar height above, or out upward. The bottom bar
				// mirrors it from below.
				Animation a = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -end, TranslateAnimation.RELATIVE_TO_SELF, -size);
				a.setDuration(duration);
				topBar.startAnimation(a);
			}

			topBar.setVisibility(show ? VISIBLE : GONE);

			if (bottomBar != null)
			{
				if (duration != 0)
				{
					Animation a = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, end, TranslateAnimation.RELATIVE_TO_SELF, size);
					a.setDuration(duration);
					bottomBar.startAnimation(a);
				}

				bottomBar.setVisibility(show ? VISIBLE : GONE);
			}
		}
	}

	public void applyTool(boolean commit, boolean animate)
	{
		Filter tool = this.tool;

		// Committing requires an active tool, so an inactive one is always treated as cancelled.
		commit = commit && tool.isActive();
		tool.onRestart(commit);

		if (commit)
		{
			tool.saveSettings(editor.prefs);

			// The direct filter is applied between commitSession(false) and commitSession(true),
			// with bitmap filtering off.
			if (isDirect)
			{
				ImageSession.commitSession(false);

				bitmapPaint.setFilterBitmap(false);
				tool.applyFilter();

				ImageSession.commitSession(true);
			}
			else
			{
				// Otherwise the colour matrix goes onto the selected object only, and its cached
				// slot is redrawn through onObjectChanged.
				ColorMatrix colorMatrix = tool.getColorMatrix();

				if (colorMatrix != null)
				{
					PicElement obj = this.selected;
					obj.applyFilter(colorMatrix);

					if (obj instanceof CurveLayer && (((CurveLayer)obj).picture != null || ((CurveLayer)obj).bitmap != null)) {
						editor.saveRecentObjects();
					}

					onObjectChanged(selectedIndex);
				}
			}
		}
		else
		{
			tool.releaseScratch();
		}

		tool.bitmap = null;
		// With animate true the tool closes with arg 0 and no relayout. With false, closeTool
		// relays out and runs the switch animation with arg 500.
		closeTool(animate ? 0 : 500, !animate);
	}

	public void updateClipRect()
	{
		if (overlay == null)
		{
			clipRect.left = (int) this.offsetX;
			clipRect.top = (int) this.offsetY;
			// Right and bottom are rounded up so that a partly covered edge pixel stays inside the
			// clip.
			clipRect.right = (int) FloatMath.ceil(editor.imageWidth * zoom + offsetX);
			clipRect.bottom = (int) FloatMath.ceil(editor.imageHeight * zoom + offsetY);
		}
		else
		{
			updateClipToView();
		}
	}

	public void computeZoomLimits(
		float param1, float param2, int viewWidth, int viewHeight,
		int pad, boolean param5)
	{
		// minZoom keeps a margin of at least 30 px; fitZoom uses none.
		float x = computeFitScale(param1, param2, viewWidth, viewHeight,
			pad > 30 ? pad : 30, param5);

		this.minZoom = x;
		this.fitZoom = computeFitScale(param1, param2, viewWidth, viewHeight, 0, param5);

		// For example, a 480x800 view and a 1200x900 image give a fit of 480/1200 = 0.4 into a 480
		// square, so zoomBase is 1.2 and maxZoom 2.4.
		int size = viewHeight < viewWidth ? viewHeight : viewWidth;
		float newZoom = computeFitScale(editor.imageWidth, editor.imageHeight,
			size, size, 0, false) * 3;

		this.zoomBase = newZoom;

		newZoom *= 2;
		this.maxZoom = newZoom;

		if (newZoom < 1) {
			this.maxZoom = 1;
		}
	}

	void showLayerAt(int index)
	{
		// Unlike selectObject, no object is drawn live: objects up to and including index go into
		// displayLayer, and those above into nextLayer.
		activeObject = null;

		if (displayLayer > 0)
		{
			ImageSession.setLayerState(displayLayer, -1);
			displayLayer = 0;
		}

		if (nextLayer > 0)
		{
			ImageSession.setLayerState(nextLayer, 0);
			nextLayer = -1;
		}

		int size = editor.objects.size() - 1;

		if (index < size) {
			nextLayer = ImageSession.placeLayer(index + 1, size);
		}

		displayLayer = ImageSession.placeLayer(-1, index);
	}

	void updateLayer(int start, int end)
	{
		ImageSession.redrawRange(start, end);
		invalidate();
	}

	public void saveState(Bundle outState)
	{
		// downX/downY may hold object coordinates here, as onTapUp stores them before opening the
		// options menu.
		float[] v = new float[2];
		v[0] = this.downX;
		v[1] = this.downY;
		outState.putFloatArray("createOrigin", v);
		outState.putInt("selectedObject", selectedIndex);
	}

	public void startReverseTransition(PicElement from, PicElement to)
	{
		transitionObject = to;

		float[] fromValues = editor.matrixValues;

		to.connectTo(from, 1, 1, fromValues);

		to.setStyle(-1);
		// Mirror of startTransition: the shift runs from -width to 0 and the scale from 1 to
		// 1/touchScale.
		fromValues[12] = -getWidth();
		fromValues[13] = 0;
		fromValues[14] = 1;
		fromValues[15] = zoom * imageScaleX * baseScaleX;
		fromValues[16] = 0;
		fromValues[17] = offsetX;
		fromValues[18] = 0;
		fromValues[19] = offsetY;

		snapshotIndex = ImageSession.ensureTempBitmap(getWidth(), getHeight());

		transitioning = true;
		editor.lastAnimationTime = -1;
		editor.lastY = 1 / 500f;
		invalidate();
	}

	void onDrag(boolean begin, float x, float y)
	{
		// A drag begins at the last reported point, not the down point, since the slop was crossed
		// there.
		if (begin)
		{
			downX = lastX;
			downY = lastY;
			gestureMode = hitPart;

			// A drag on a part selects the hovered object, which may differ from the current
			// selection.
			if (gestureMode > 0) {
				selectIndex(hoverIndex);
				selected.setStyle(gestureMode);
			}
		}

		// An active tool gets the touch first, relative to the image corner, unless the overlay is
		// shown; if it consumes the touch, nothing else moves.
		if (!toolActive || gestureMode < 0 || !tool.onTouch(begin, x - this.offsetX, y - this.offsetY))
		{
			if (gestureMode > 0)
			{
				// Part drags use the step since the previous move, converted to object units.
				float dx = (x - lastX) * touchScale;
				float dy = (y - lastY) * touchScale;
				selected.applyAdjust(gestureMode, dx, dy);
			}
			else if (animation == null)
			{
				float dx = (x - downX);
				float dy = (y - downY);

				x = (dx + this.targetX);
				y = (dy + this.targetY);

				float newX = (x - this.offsetX);
				float newY = (y - this.offsetY);

				float excess;

				// past the bounds the image follows the finger at half speed
				dx = (excess = x - this.maxX) > 0 ? (newX - excess + excess * 0.5f) :
				((excess = x - this.minX) < 0 ? (excess * 0.5f + (newX - excess)) : newX);

				dy = (excess = y - this.maxY) > 0 ? (newY - excess + excess * 0.5f) :
				((excess = y - this.minY) < 0 ? (excess * 0.5f + (newY - excess)) : newY);

				this.offsetX += dx;
				this.offsetY += dy;

				transformMatrix.postTranslate(dx, dy);

				// At the start of a pan, drawing is clipped to the whole view.
				if (begin) {
					updateClipToView();
				}
			}

			invalidate();
		}
	}

	void animateSwitch(boolean appear, long duration)
	{
		float size = 1;
		float end = 0;

		if (appear) {
			end = 1;
			size = 0;
		}

		Animation a;
		int flags;

		setTopBarVisible(appear, duration);

		// Bit 0x1000 in the final flags makes onDraw fade bitmapPaint with this animation's alpha,
		// which runs from 1 to 0 when appearing and from 0 to 1 when not.
		int mask = appear ? 0x0006 : 0x0007;

		if (prevZoom != zoom)
		{
			float scale = zoom / prevZoom;
			// Same pivot formula as animateToTarget.
			float tx = (offsetX * scale - targetX) / (scale - 1);
			float ty = (offsetY * scale - targetY) / (scale - 1);

			a = new FadeScaleAnimation(end, size, 1, scale, 1, scale, tx, ty);
			flags = mask | 0x6000;
		}
		else
		{
			float dx = targetX - offsetX;
			float dy = targetY - offsetY;

			if (dx != 0 || dy != 0)
			{
				a = new FadeTranslateAnimation(end, size, 0, dx, 0, dy);
				flags = mask | 0x2000;
			}
			else
			{
				a = new AlphaAnimation(end, size);
				flags = mask;
			}
		}

		// The animation always runs at least 200 ms.
		a.setDuration(200 + duration);
		startAnimation(a, flags | 0x101000);
	}

	public void updateClipToView()
	{
		// Clip to the whole view.
		clipRect.left = 0;
		clipRect.top = 0;
		clipRect.right = getWidth();
		clipRect.bottom = getHeight();
	}

	void setNextLayerAt(int index)
	{
		activeObject = null;

		if (displayLayer > 0)
		{
			ImageSession.setLayerState(displayLayer, -1);
			displayLayer = 0;
		}

		if (nextLayer > 0)
		{
			ImageSession.setLayerState(nextLayer, 0);
			nextLayer = -1;
		}

		// nextLayer holds only the object at index, and displayLayer holds the range -1 to index −
		// 1.
		nextLayer = ImageSession.placeLayer(index, index);

		if (selectedIndex > 0) {
			displayLayer = ImageSession.placeLayer(-1, index - 1);
		}
	}

	public void clearCaption()
	{
		if (caption != null)
		{
			caption = null;
			invalidate();
		}
	}

	public void onObjectChanged(int index)
	{
		// Only the selected object is translated again; every changed index has its slot redrawn.
		if (index == selectedIndex) {
			selected.translate(editor.viewWidth, editor.viewHeight);
		}

		requestRedraw();
		ImageSession.redrawRange(index, index);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (transitioning)
		{
			float prev;
			float f;

			// The first frame records the start time and calls onAnimationStart. Later frames
			// compute f = elapsed × lastY, and the transition ends once f reaches 1.
			if (editor.lastAnimationTime < 0)
			{
				editor.onAnimationStart(null);

				editor.lastAnimationTime = AnimationUtils.currentAnimationTimeMillis();
				prev = 1;
				f = 0;
			}
			else
			{
				f = (AnimationUtils.currentAnimationTimeMillis() - editor.lastAnimationTime) * editor.lastY;

				if (f >= 1)
				{
					transitioning = false;
					prev = 0;
					f = 1;
				}
				else prev = 1 - f;
			}

			float[] mv = editor.matrixValues;
			PicElement obj = this.transitionObject;

			if (obj != null) {
				obj.mapPoint(prev, f, mv);
			}

			int width = getWidth();
			// The container is placed one view width to the side of the interpolated shift, on the
			// side given by the sign of mv[12].
			float shift = mv[12] * prev + mv[13] * f;
			int x = (int) shift;

			if (mv[12] > 0) {
				x -= width;
			} else {
				x += width;
			}

			editor.container.offsetLeftAndRight(x - editor.container.getLeft());

			if (transitioning)
			{
				if (drawContent) {
					onDraw(canvas);
				}

				canvas.drawBitmap(ImageSession.layerBitmaps[snapshotIndex], x, 0, null);

				if (obj != null)
				{
					canvas.save(Canvas.MATRIX_SAVE_FLAG);

					canvas.translate(mv[16] * prev + mv[17] * f, mv[18] * prev + mv[19] * f);

					float scale = prev * mv[14] + f * mv[15];
					canvas.scale(scale, scale);

					obj.draw(canvas);
					canvas.restore();
				}

				if (outgoingLayer >= 0)
				{
					canvas.save();
					canvas.concat(transformMatrix);
					canvas.scale(imageScaleX, imageScaleY);
					// The cast to int comes before the multiply. For example, width 480 and shift
					// -240 give -240·255/480 + 255 = -127 + 255 = 128.
					bitmapPaint.setAlpha((int) shift * 255 / width + 255);
					canvas.drawBitmap(ImageSession.layerBitmaps[outgoingLayer],
						ImageSession.layerRects[outgoingLayer],
						imageRect, bitmapPaint);
					canvas.restore();
				}
			}
			else
			{
				// On the finishing frame, alpha and the snapshot slot are reset and the editor is
				// told the animation ended before a normal draw.
				if (obj != null)
					obj.setIndex(-1);

				bitmapPaint.setAlpha(255);
				snapshotIndex = -1;

				editor.onAnimationEnd(null);

				if (drawContent) {
					onDraw(canvas);
				}

				super.dispatchDraw(canvas);
			}

			// One more frame is always requested, so the finishing pass runs after f reaches 1.
			invalidate();
		}
		else if (snapshotIndex >= 0)
		{
			// Snapshot animation: the temp bitmap is drawn through the animation's matrix until it
			// ends, then the slot and flags are cleared.
			Animation animation = this.animation;

			if (animation != null)
			{
				long millis = 0;

				if (editor.lastAnimationTime < 0)
				{
					editor.onAnimationStart(null);
					editor.lastAnimationTime = millis = AnimationUtils.currentAnimationTimeMillis();
				}
				else
				{
					millis = AnimationUtils.currentAnimationTimeMillis();
				}

				Transformation trans = this.animTransform;
				animation.getTransformation(millis, trans);

				if (drawContent) {
					onDraw(canvas);
				}

				canvas.drawBitmap(
					ImageSession.layerBitmaps[snapshotIndex],
					trans.getMatrix(), null);

				if (animation.hasEnded())
				{
					editor.onAnimationEnd(animation);
					this.animation = null;
					editor.pendingFlags = 0;

					snapshotIndex = -1;
				}

				invalidate();
			}
			else
			{
				if (drawContent) {
					onDraw(canvas);
				}

				// With no animation, the snapshot is drawn in place over the content.
				canvas.drawBitmap(ImageSession.layerBitmaps[snapshotIndex], 0, 0, null);

				super.dispatchDraw(canvas);
			}
		}
		else
		{
			if (drawContent) {
				onDraw(canvas);
			}

			super.dispatchDraw(canvas);
		}

		String str = this.caption;

		if (str != null)
		{
			RectF rect = captionBounds;
			canvas.drawRoundRect(rect, 10, 10, bgPaint);
			// The baseline sits 10 px above the box bottom, less the descent, inside the box
			// setCaption sized.
			canvas.drawText(str, rect.centerX(), rect.bottom - 10 - textPaint.descent(), textPaint);
		}
	}

	void onTouchDown()
	{
		hoverIndex = -1;

		// With the zoom overlay shown, drags only pan.
		if (overlay != null)
		{
			hitPart = -1;
		}
		else
		{
			hitPart = 0;

			if (toolActive) {
				tool.onTouchDrag(downX - offsetX, downY - offsetY);
			} else if (editor.menuEnabled) {
				int n = hitTest(downX - this.offsetX, downY - this.offsetY);

				// Low 16 bits give the part; the arithmetic shift gives the index, so -1 survives
				// the packing.
				hitPart = n & 0xffff;
				n = n >> 16;

				hovered = selected;
				hoverIndex = selectedIndex;

				if (hoverIndex != n)
				{
					hoverIndex = n;

					if (n >= 0)
						hovered = editor.objects.get(n);
					else
						hovered = null;
				}

				// A hit object becomes the live layer; a miss caches everything in displayLayer.
				if (hoverIndex >= 0) {
					selectObject(hovered, hoverIndex);
				} else {
					resetLayers();
				}
			}
		}
	}

	public void changeZOrder(int flags)
	{
		int index = selectedIndex;

		if (index >= 0)
		{
			ArrayList<PicElement> objects = editor.objects;
			int size = objects.size();

			// flags is a signed step, clamped to the list. For example, with 4 objects, index 1
			// and +2 gives 3, and +5 also gives 3.
			index += flags;

			if (index < 0) index = 0;
			else if (index >= size) index = size - 1;

			if (index != selectedIndex)
			{
				objects.remove(selectedIndex);
				objects.add(index, selected);
				selectedIndex = index;
				// activeObject is cleared so that refreshSelection's selectObject does not skip
				// the rebuild for an unchanged object.
				activeObject = null;

				ImageSession.clearLayerSlots();

				refreshSelection();
				requestRedraw();
			}
		}
	}

	void onTapUp()
	{
		if (overlay != null) {
			dismissOverlay();
		} else if (toolActive && tool.supportsPreview()) {
			updateUndoRedo();
		} else if (editor.menuEnabled) {
			// A tap on another object, or on empty space, changes the selection; a tap on the
			// selected object opens its context menu.
			if (selectedIndex != hoverIndex) {
				selectIndex(hoverIndex);
			} else if (selectedIndex >= 0) {
				PicElement obj = selected;

				if (hitPart <= 1 || !(obj instanceof TransformLayer))
				{
					editor.openContextMenu(this);
				}
				else
				{
					// cycles the transform mode, skipping 1
					TransformLayer layer = (TransformLayer) obj;
					// Starting from 0 this gives 2, and from 2 it gives 0.
					int m = layer.mode2 + 1;
					layer.mode2 = m;

					if (m == 1) {
						layer.mode2 = m + 1;
					}

					if (m >= 3) {
						layer.mode2 = m - 3;
					}

					layer.translate(editor.viewWidth, editor.viewHeight);
					invalidate();
				}
			} else {
				// A tap on empty space with no selection stores the point in object units for the
				// options menu and saveState.
				float x = downX;
				float y = downY;
				x -= this.offsetX;
				y -= this.offsetY;
				x *= this.touchScale;
				y *= this.touchScale;
				downX = x;
				downY = y;
				editor.menuOpen = true;
				editor.openOptionsMenu();
				invalidate();
			}
		}
	}

	void onDoubleTap()
	{
		if (!toolActive || !tool.showsValueLabel())
		{
			// Double taps are ignored while a tool that shows a value label is active.
			if (hoverIndex < 0)
			{
				// On empty space, the zoom toggles between fitZoom (centred) and zoomBase at the
				// tapped point over 250 ms.
				float scale = this.zoom;

				if (scale != fitZoom)
				{
					zoomAt(fitZoom, editor.imageWidth * 0.5f, 0.5f * editor.imageHeight, false, this.inset);
				}
				else
				{
					zoomAt(zoomBase, downX, downY, true, this.inset);
				}

				animateToTarget(250);
			}
			else if (editor.menuEnabled)
			{
				if (selectedIndex != hoverIndex) {
					selectIndex(hoverIndex);
				}

				editor.openContextMenu(this);
			}
		}
	}

	public void showOverlay()
	{
		// The focus is computed with zoom, the target zoom.
		float tx = (this.downX - this.offsetX) / this.zoom;
		float ty = (this.downY - this.offsetY) / this.zoom;

		focusPoint[0] = tx;
		focusPoint[1] = ty;

		if (this.overlay == null)
		{
			// hitPart -1 makes any drag already in progress pan, and the clip widens to the view
			// while the overlay is up.
			hitPart = -1;
			updateClipToView();
			showSelection = false;

			if (this.toolActive) {
				tool.onStateChanged(true, false);
			}else {
				resetLayers();
			}

			VerticalZoomControls overlay = new VerticalZoomControls(getContext());
			this.overlay = overlay;

			overlay.setZoomSpeed(0);
			float zoom = this.zoom;
			overlay.setZoomInEnabled(zoom < this.maxZoom);
			overlay.setZoomOutEnabled(zoom > this.minZoom);
			overlay.setZoomInListener(new ZoomInClickListener(this));
			overlay.setZoomOutListener(new OverlayActionListener(this));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(overlay, params);

			overlay.show();
		}
	}

	void onDragEnd()
	{
		snapToBounds();
	}

	void snapToBounds()
	{
		// Order matters: a tool that commits takes the release, then a part drag is finished, and
		// otherwise the image springs back inside its bounds.
		if (toolActive && gestureMode >= 0 && tool.commitValue()) {
			updateUndoRedo();
		} else if (gestureMode > 0) {
			selected.setIndex(gestureMode);
			onObjectChanged(selectedIndex);
			gestureMode = 0;
		} else {
			float vx;
			float vy;

			// Overshoot back into range. For example, offsetX 30 with maxX 0 gives vx = -30,
			// animated over 200 ms.
			if (offsetX < minX) vx = minX - offsetX;
			else if (offsetX > maxX) vx = maxX - offsetX;
			else vx = 0;

			if (offsetY < minY) vy = minY - offsetY;
			else if (offsetY > maxY) vy = maxY - offsetY;
			else vy = 0;

			targetX = offsetX;
			targetY = offsetY;

			if (vx == 0 && vy == 0) {
				updateClipRect();
			}else {
				targetX += vx;
				targetY += vy;
				Animation a = new TranslateAnimation(0, vx, 0, vy);
				a.setDuration(200);
				startAnimation(a, 0x2002);
			}

			// The overlay's focus follows the view centre after the snap.
			if (overlay != null)
			{
				focusPoint[0] = ((viewWidth * 0.5f + padLeft) - targetX) / zoom;
				focusPoint[1] = ((viewHeight * 0.5f + padTop) - targetY) / zoom;
			}
		}
	}

	public void reselectObject()
	{
		if (displayLayer > 0)
		{
			ImageSession.setLayerState(displayLayer, -1);
			displayLayer = 0;
		}

		if (nextLayer > 0)
		{
			ImageSession.setLayerState(nextLayer, 0);
			nextLayer = -1;
		}

		PicElement obj = activeObject;
		int i = editor.objects.indexOf(obj);

		if (i >= 0)
		{
			// activeObject is cleared so that selectObject does not skip the rebuild. An object no
			// longer in the list falls back to the composite view.
			activeObject = null;
			selectObject(obj, i);

			if (i == selectedIndex) {
				selected.translate(editor.viewWidth, editor.viewHeight);
			}
		}
		else
		{
			showCompositeLayer();
		}
	}

	public void resetLayers()
	{
		activeObject = null;

		if (displayLayer > 0)
		{
			ImageSession.setLayerState(displayLayer, -1);
			displayLayer = 0;
		}

		if (nextLayer > 0)
		{
			ImageSession.setLayerState(nextLayer, 0);
			nextLayer = -1;
		}

		// All objects go into displayLayer, drawn with layerPaint.
		int size = editor.objects.size() - 1;

		if (size >= 0) {
			displayLayer = ImageSession.placeLayer(-1, size);
		}
	}

	public void refreshSelection()
	{
		selectObject(selected, selectedIndex);
	}

	public void showCompositeLayer()
	{
		if (displayLayer > 0)
		{
			ImageSession.setLayerState(displayLayer, -1);
			displayLayer = 0;
		}

		if (nextLayer > 0)
		{
			ImageSession.setLayerState(nextLayer, 0);
			nextLayer = -1;
		}

		// All objects go into nextLayer, drawn with the fading bitmapPaint over the base bitmap.
		int size = editor.objects.size() - 1;

		if (size >= 0) {
			nextLayer = ImageSession.placeLayer(0, size);
		}

		activeObject = null;
	}

	public void dismissOverlay()
	{
		VerticalZoomControls overlay = this.overlay;

		if (overlay != null)
		{
			// The field is cleared first so that updateClipRect takes the image-bounds branch.
			this.overlay = null;
			updateClipRect();

			if (toolActive) {
				tool.onStateChanged(false, false);
			} else {
				showSelection = true;

				if (selected != null) {
					selected.translate(editor.viewWidth, editor.viewHeight);
				}
			}

			overlay.hide();
			removeView(overlay);
		}
	}

	/**
	 * With editor.contextItemId set, a follow-up menu is built: ids group by 900, 400 or 200, and
	 * item 12 or 13 in the group means flip or rotate. Otherwise the object menu is built; arrange
	 * items are disabled at the list ends, the last index being the front.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (editor.contextItemId > 0)
		{
			int id = editor.contextItemId;
			int group;

			// For example, id 412 gives group 400 and item 12, so the flip menu gets ids 403 and
			// 404; id 913 gives a rotate menu with 906, 908 and 907.
			if (id >= 900) {
				group = 900;
			} else if (id >= 400) {
				group = 400;
			} else {
				group = 200;
			}

			int item = id - group;

			if (item == 12)
			{
				menu.setHeaderTitle(R.string.flip);
				menu.add(group, group + 3, 0, R.string.flip_horz);
				menu.add(group, group + 4, 0, R.string.flip_vert);
			}
			else if (item == 13)
			{
				menu.setHeaderTitle(R.string.rotate);
				menu.add(group, group + 6, 0, R.string.rotate_left);
				menu.add(group, group + 8, 0, R.string.rotate_right);
				menu.add(group, group + 7, 0, R.string.rotate_180);
			}
		}
		else if (selectedIndex >= 0 && editor.menuEnabled)
		{
			Class<?> clazz = selected.getClass();

			if (clazz.equals(CurveLayer.class))
			{
				CurveLayer layer = (CurveLayer) selected;
				ThumbnailDrawable icon = new ThumbnailDrawable(layer, 42, 42);
				icon.setFilterBitmap(true);
				menu.setHeaderIcon(icon);
				menu.setHeaderTitle(R.string.prop);
				menu.add(200, 201, 0, R.string.replace);
			}
			else
			{
				menu.add(200, 201, 0, R.string.edit);

				if (clazz.equals(TextShape.class)) {
					menu.setHeaderTitle(R.string.wordballoon);
					menu.setHeaderIcon(R.drawable.wordballoon);
				} else if (clazz.equals(TextLayer.class)) {
					menu.setHeaderTitle(((TextLayer) selected).text);
				}
			}

			menu.add(200, 203, 0, R.string.object_effects);

			if (!isInTouchMode()) {}

			if (selected instanceof TransformLayer)
			{
				SubMenu transformMenu = menu.addSubMenu(200, 204, 0, R.string.transform);
				// The first transform item offers the mode the object is not in: scale and rotate
				// label when mode2 is 0, stretch otherwise.
				transformMenu.add(400, 401, 0,
					((TransformLayer) selected).mode2 == 0 ? R.string.transform_scale_rotate
					: R.string.transform_stretch);
				transformMenu.add(400, 412, 0, R.string.flip);
				transformMenu.add(400, 413, 0, R.string.rotate);
				transformMenu.add(400, 409, 0, R.string.transform_reset);
			}

			SubMenu arrangeMenu = menu.addSubMenu(200, 205, 0, R.string.arrange);
			int last = editor.objects.size() - 1;

			MenuItem toFront = arrangeMenu.add(300, 301, 0, R.string.bring_tofront);

			if (selectedIndex >= last) {
				toFront.setEnabled(false);
			}

			MenuItem forward = arrangeMenu.add(300, 302, 0, R.string.bring_forward);

			if (selectedIndex >= last) {
				forward.setEnabled(false);
			}

			MenuItem backward = arrangeMenu.add(300, 303, 0, R.string.send_backward);

			if (selectedIndex <= 0) {
				backward.setEnabled(false);
			}

			MenuItem toBack = arrangeMenu.add(300, 304, 0, R.string.send_toback);

			if (selectedIndex <= 0) {
				toBack.setEnabled(false);
			}

			menu.add(200, 202, 0, R.string.delete);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Matrix matrix = this.transformMatrix;

		// These bits are set only with an animation by startAnimation. Each frame sets the matrix
		// to the animation's transform times savedMatrix.
		if ((editor.pendingFlags & 0xf000) != 0)
		{
			long millis = AnimationUtils.currentAnimationTimeMillis();
			Animation animation = this.animation;
			Transformation trans = this.animTransform;

			animation.getTransformation(millis, trans);
			matrix.setConcat(trans.getMatrix(), savedMatrix);

			if ((editor.pendingFlags & 0x1000) != 0)
			{
				int alpha = (int) (trans.getAlpha() * 255);
				bitmapPaint.setAlpha(alpha);
				PicElement.borderPaint.setAlpha(alpha);
			}

			// At the end the offset and zoom jump to their targets, so any drift of the animated
			// matrix is removed.
			if (animation.hasEnded())
			{
				offsetX = targetX;
				offsetY = targetY;
				prevZoom = zoom;
				matrix.setScale(prevZoom, prevZoom);
				matrix.postTranslate(offsetX, offsetY);

				editor.onAnimationEnd(animation);
				this.animation = null;
				editor.pendingFlags = 0;

				if (toolActive && overlay == null) {
					tool.onStateChanged(false, true);
				}

				if (Editor.getLoadTask() instanceof RunOnEditorTask) {
					showMessage(R.string.progress_working);
				}
			}
			else
			{
				// Mid-animation, offset and zoom are read back from the matrix (translate x at
				// index 2, translate y at 5, scale x at 0) so that touches map correctly.
				matrix.getValues(editor.matrixValues);
				offsetX = editor.matrixValues[2];
				offsetY = editor.matrixValues[5];
				prevZoom = editor.matrixValues[0];
				invalidate();
			}

			// Uses the displayed zoom, not the target.
			touchScale = invBaseScaleX / (prevZoom * imageScaleX);
			PicElement.scale = 30 * touchScale;
		}

		if (toolActive && isDirect)
		{
			// A direct tool draws the whole image itself.
			tool.drawFilter(canvas);
		}
		else
		{
			canvas.save();
			canvas.concat(matrix);

			// The base bitmap is in image pixels and is drawn before scaling; slots are in
			// session-scaled pixels and are drawn after scaling into imageRect.
			if (displayLayer == 0)
			{
				canvas.drawBitmap(ImageSession.layerBitmaps[0], 0, 0, layerPaint);
				canvas.scale(imageScaleX, imageScaleY);
				canvas.clipRect(imageRect);
			}
			else if (displayLayer > 0)
			{
				canvas.scale(imageScaleX, imageScaleY);
				canvas.drawBitmap(ImageSession.layerBitmaps[displayLayer],
					ImageSession.layerRects[displayLayer], imageRect, layerPaint);
				canvas.clipRect(imageRect);
			}

			if (activeObject != null)
			{
				canvas.scale(baseScaleX, baseScaleY);
				activeObject.draw(canvas);
				canvas.scale(invBaseScaleX, invBaseScaleY);
			}

			if (nextLayer >= 0)
			{
				canvas.drawBitmap(ImageSession.layerBitmaps[nextLayer],
					ImageSession.layerRects[nextLayer], imageRect, bitmapPaint);
			}

			canvas.restore();

			// Selection marks are drawn after restore, in view pixels, with 1/touchScale mapping
			// object units to the screen.
			if (selectedIndex >= 0 && showSelection)
			{
				selected.drawAt(1 / touchScale, offsetX, offsetY, canvas, gestureMode > 0);
			}
		}
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		// The edit mode is told about the new size before the layout handles it.
		if (editor.editMode != null) {
			editor.editMode.onBoundsChanged(width, height, oldWidth, oldHeight);
		}

		super.onSizeChanged(width, height, oldWidth, oldHeight);

		editor.updateBounds();


		if (width != oldWidth || height != oldHeight)
		{
			// The temp bitmap's size belongs to the old view, so it is dropped and any running
			// animation is ended.
			ImageSession.recycleTempBitmap();
			snapshotIndex = -1;

			if (editor.pendingFlags != 0)
			{
				transitioning = false;
				editor.onAnimationEnd(animation);
				animation = null;
				editor.pendingFlags = 0;
			}

			if (editor.container != null && editor.inputHandler != null) {
				editor.container.setVisibility(VISIBLE);
			}
		}

		if (editor.hasObjects())
		{
			loadImage(width, height);

			// A view that was at minZoom stays at minZoom; any other zoom resets to fitZoom.
			boolean atMinZoom = this.zoom == minZoom;

			computeZoomLimits(editor.imageWidth, editor.imageHeight, width, height, inset, true);

			this.zoom = atMinZoom ? minZoom : fitZoom;
			touchScale = invBaseScaleX / (this.zoom * imageScaleX);
			PicElement.scale = 30 * touchScale;

			resizeView(width, height, inset, true, false);

			// The new layout is applied at once, with no animation.
			offsetX = targetX;
			offsetY = targetY;
			prevZoom = this.zoom;
			transformMatrix.setScale(prevZoom, prevZoom);
			transformMatrix.postTranslate(offsetX, offsetY);

			updateClipRect();

			if (tool != null) {
				tool.onStop();
			}
		}
		else
		{
			BackgroundTask task = Editor.getLoadTask();

			if (task instanceof BitmapDecodeTask && task.getStatus() == TaskState.RUNNING) {
				showMessage(R.string.progress_loading);
			}
		}

		// Re-centres the caption box for the new size.
		setCaption(caption);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled;

		if (editor.editMode != null)
		{
			handled = false;
		}
		else
		{
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();

			if (action == MotionEvent.ACTION_DOWN)
			{
				// A new touch cancels a pending single tap (message 1), and message 2 is scheduled
				// 1250 ms after the down.
				editor.handler.removeMessages(1);

				touchPending = true;
				prevDownTime = downTime;
				downTime = event.getDownTime();
				tapCandidate = true;
				multiTouch = false;

				editor.handler.removeMessages(2);
				editor.handler.sendEmptyMessageAtTime(2, downTime + 1250);

				downX = x;
				downY = y;
				lastX = x;
				lastY = y;

				onTouchDown();
			}
			else if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
			{
				if (action == MotionEvent.ACTION_MOVE)
				{
					if (!multiTouch)
					{
						if (tapCandidate)
						{
							int dx = (int) (x - downX);
							int dy = (int) (y - downY);

							// Moving beyond the slop ends tap detection and cancels message 2.
							if (dx * dx + dy * dy > Editor.touchSlopSquared)
							{
								tapCandidate = false;
								editor.handler.removeMessages(2);
							}
						}

						if (!tapCandidate)
						{
							onDrag(touchPending, x, y);
							touchPending = false;
						}
					}
					else
					{
						onDragUpdate(touchPending, x, y);
						touchPending = false;
					}

					lastX = x;
					lastY = y;
				}
			}
			else if (multiTouch)
			{
				if (!touchPending) {
					onDragEnd();
				}

				multiTouch = false;
			}
			else
			{
				if (action == MotionEvent.ACTION_UP && tapCandidate)
				{
					long eventTime = event.getEventTime();

					// For example, downs 300 ms apart make the second release a double tap.
					// tapCount stops further rapid taps from repeating it until a slower quick tap
					// resets the count.
					if (eventTime - prevDownTime < 350)
					{
						tapCount++;

						if (tapCount == 1) {
							onDoubleTap();
						}
					}
					else if (eventTime - downTime < 200)
					{
						// The single tap is posted for 350 ms after the down, so the next down can
						// cancel it with removeMessages(1).
						tapCount = 0;
						editor.handler.removeMessages(1);
						editor.handler.sendEmptyMessageAtTime(1, downTime + 350);
					}
				}

				editor.handler.removeMessages(2);

				if (!touchPending) {
					snapToBounds();
				}
			}

			handled = true;
		}

		return handled;
	}

	/**
	 * Builds the slots, then moves the upper one to outgoingLayer and the selected object to
	 * transitionObject so that dispatchDraw animates them instead.
	 */
	public void prepareTransition()
	{
		if (selected == null) {
			resetLayers();
		} else {
			selectObject(selected, selectedIndex);
		}

		outgoingLayer = nextLayer;
		nextLayer = -1;
		transitionObject = selected;
		activeObject = null;
		showSelection = false;
	}

	public void beginTransitionOut()
	{
		PicElement obj = this.transitionObject;

		if (obj != null)
		{
			// The object being transitioned is drawn live again with style -1.
			activeObject = selected;
			activeObject.setStyle(-1);
		}
		else
		{
			activeObject = null;
		}

		transitionObject = null;
		showSelection = true;

		float[] fromValues = editor.matrixValues;
		fromValues[12] = -getWidth();
		fromValues[13] = 0;

		snapshotIndex = ImageSession.ensureTempBitmap(getWidth(), getHeight());

		transitioning = true;
		editor.lastAnimationTime = -1;
		// Shift from -width to 0 over 250 ms.
		editor.lastY = 1 / 250f;
		invalidate();
	}

	public void beginTransitionIn()
	{
		Context context = getContext();
		SharedPreferences prefs = editor.prefs;

		// Shows the dialog unless bit value 16 of the pref_tip preference is set.
		if ((prefs.getInt("pref_tip", 0) & 16) == 0)
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

			dialogBuilder.setTitle(R.string.title_dialog_pro);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
			dialogBuilder.setMessage(R.string.msg_pro_warning);
			dialogBuilder.setPositiveButton(R.string.ok, null);
			dialogBuilder.setNegativeButton(R.string.moreinfo, new MoreInfoClickListener(this));

			LayoutInflater inflater = LayoutInflater.from(context);
			View root = inflater.inflate(R.layout.dialog_checkbox, null);

			CheckBox cb = (CheckBox) root.findViewById(R.id.checkbox);
			cb.setText(R.string.msg_nomessage);
			cb.setOnCheckedChangeListener(new TipCheckListener2(this));

			dialogBuilder.setView(root);

			AlertDialog dialog = dialogBuilder.create();
			trackDialog(dialog);
			dialog.show();
		}
	}

	public void showTipDialog()
	{
		Context context = getContext();

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setTitle(R.string.title_dialog_pro);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		dialogBuilder.setMessage(R.string.msg_pro_upgrade);
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		dialogBuilder.setPositiveButton(R.string.moreinfo2, new UpgradeClickListener(this));

		AlertDialog dialog = dialogBuilder.create();
		trackDialog(dialog);
		dialog.show();

		dialog.setOnDismissListener(new DismissListener(this));
		editor.dialog = dialog;
	}

	void activateTool()
	{
		Filter tool = this.tool;

		// A non-direct tool sees its object isolated in nextLayer with the selection hidden; a
		// direct tool draws everything itself, so nextLayer is released.
		if (!isDirect)
		{
			setNextLayerAt(this.selectedIndex);
			showSelection = false;
		}
		else if (nextLayer > 0)
		{
			ImageSession.setLayerState(nextLayer, 0);
			nextLayer = -1;
		}

		tool.onActivated(false);
		tool.onStop();

		toolActive = true;
		invalidate();
	}

	public void refreshTopBar()
	{
		Filter tool = this.tool;
		FilterTopBar topBar = (FilterTopBar) this.topBar;

		if (tool.hasSlider())
		{
			topBar.setRightText(tool.getLabel(), tool.getLabelColor());

			if (bottomBar != null) {
				((SliderView2)bottomBar).setValue(tool.getValue());
			}
		}

		updateUndoRedo();
		invalidate();
	}

	public void updateUndoRedo()
	{
		Filter tool = this.tool;
		FilterTopBar topBar = (FilterTopBar) this.topBar;

		// The reset button follows isChanged only for tools with a saved value; undo and redo
		// buttons may be absent from the bar.
		if (tool.hasSavedValue()) {
			topBar.setResetButton(tool.isChanged());
		}

		View v = topBar.findViewById(R.id.undo);

		if (v != null) {
			v.setEnabled(tool.canUndo());
		}

		v = topBar.findViewById(R.id.redo);

		if (v != null) {
			v.setEnabled(tool.canRedo());
		}
	}

	@Override
	public void reset()
	{
		// The undo/redo buttons are always refreshed; a redraw happens only for tools that commit
		// on release.
		if (tool.isCommitOnRelease()) {
			invalidate();
		}

		updateUndoRedo();
	}

	public void requestRedraw()
	{
		invalidate();
		ImageSession.markDirty(4);
	}

	public void deleteSelected()
	{
		if (selectedIndex >= 0)
		{
			// The list and the session layers are removed at the same index so that they stay
			// aligned.
			editor.objects.remove(selectedIndex);
			ImageSession.removeLayer(selectedIndex);

			selected = null;
			selectedIndex = -1;
			activeObject = null;

			requestRedraw();
		}
	}

	public void clearObjects()
	{
		editor.objects.clear();

		selected = null;
		selectedIndex = -1;
		activeObject = null;

		// Only the base bitmap remains to draw.
		displayLayer = 0;
		nextLayer = -1;

		requestRedraw();
		ImageSession.clearLayerSlots();
	}

	/**
	 * Redraws after a share or a colour pick, taking down the open picker panel first.
	 */
	public void refresh(boolean animate)
	{
		if (editor.inputHandler != null) {
			removePanel(animate);
		}
		invalidate();
	}

	/**
	 * A finishing editor drops the session's temporary bitmap.
	 */
	public void release()
	{
		// The temp bitmap that snapshots and transitions use is recycled.
		ImageSession.recycleTempBitmap();
	}
}
