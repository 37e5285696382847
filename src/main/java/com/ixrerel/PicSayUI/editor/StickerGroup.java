/*
 * Screen stack that hosts the sticker picking and editing screens for one piece of content and
 * reports results to a weakly held Listener. setContent chooses the first screen from the
 * content's type and selection. popToIndex swaps in a word balloon editor, a text style editor or
 * a category's StickerGrid. saveState and restoreState record which of these sits below the
 * category panel as a numeric code. setClip keeps the picked sticker's values and cell rectangle,
 * which checkState draws into the animation overlay.
 */
package com.ixrerel.PicSayUI.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.ixrerel.PicSay.ArcTextSticker;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.sticker.StickerCategory;
import com.ixrerel.PicSay.sticker.StickerManager;
import com.ixrerel.PicSayUI.MainController;
import com.ixrerel.PicSayUI.PhotoAnimator;
import com.ixrerel.PicSayUI.ViewTransition;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.widget.LabeledButton;
import com.ixrerel.widget.Popover;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.R;

import app.core.GenericArray;
import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import IxraRio.AffineMatrix;

import java.lang.ref.WeakReference;

public class StickerGroup extends ScreenStack implements ViewTransition.TransitionCondition {
	public interface Listener {
		public void onActivated(StickerGroup sender);

		public void onContentChanged(StickerGroup sender, Drawable2 newContent);
	}

	private Drawable2 content;
	boolean selected;

	/**
	 * Values copied from the last drawable passed to setClip and handed to the animation state.
	 */
	public float[] points;
	float scale;
	Rect clipRect;
	int color;

	/**
	 * The weak reference does not keep the listener from being garbage collected, so getListener
	 * may return null.
	 */
	private WeakReference<Listener> listener;

	public StickerGroup(ProgressActivity context) {super(context);}

	/**
	 * -2 opens the word balloon editor, -1 the text style editor, and 0 or more the category at
	 * that index. Any other value, or an index past the categories, returns null and leaves the
	 * stack unchanged.
	 */
	public ViewController popToIndex(int index, boolean animate) {
		ViewController targetScreen = null;
		ProgressActivity context = getHostContext();

		if (index == -2) {
			targetScreen = new WordBalloonEditor(context).startEditing((content instanceof ShapeElement) ? (ShapeElement) content : null, false);
		}
		else if (index == -1) {
			targetScreen = new TextStyleEditor(context).startEditing((content instanceof ArcTextSticker) ? (ArcTextSticker) content : null, false);
		}
		else {
			StickerCategory[] packs = StickerManager.getInstance().getCategories();
			if (packs != null && index >= 0 && index <  packs.length) {
				StickerCategory pack = packs[index];
				int count = pack.getCount();
				// Packs of at least 75 items in a multiple of 5 use the computed column width; for
				// example, 80 qualifies, but 72 and 77 do not.
				boolean twoRow = count >=  75 && (count % 5 == 0);
				StickerDrawable oldEntry = (content instanceof StickerDrawable ? (StickerDrawable) content : null);
				StickerGrid sg = new StickerGrid(context);
				// The group's selected flag becomes the grid's reversed flag.
				sg.setPack(pack, oldEntry, selected, false).scaled = twoRow;

				targetScreen = sg;
			}
		}
		if (targetScreen != null) replaceScreen(targetScreen, animate);
		return targetScreen;
	}

	public StickerGroup setContent(Drawable2 content, boolean selected) {
		ProgressActivity context = getHostContext();
		this.content = content;
		this.selected = selected;

		ViewController targetScreen;
		// Selected content opens the editor for its type, or the category panel in edit mode;
		// otherwise the layer type lock is tried and the panel opens in new mode.
		if (content != null && selected) {
			if (content instanceof ShapeElement) {
				targetScreen = new WordBalloonEditor(context).startEditing((ShapeElement) content, true);
			}
			else if (content instanceof ArcTextSticker) {
				targetScreen = new TextStyleEditor(context).startEditing((ArcTextSticker) content, true);
			}
			else {
				targetScreen = new StickerCategoryPanel(context).setNewMode(false);
			}
		}
		else {
			MainController.getLayerType().tryLock();
			targetScreen = new StickerCategoryPanel(context).setNewMode(true);
		}

		LabeledButton done = new LabeledButton(context, false, R.raw.close, 0, Graphics.defaultTextSize);
		// The close button goes through matches, which activates the listener when the stack
		// itself does not match.
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				matches(v);
			}
		});
		targetScreen.getTransition().tertiaryView = done;

		return (StickerGroup) super.pushScreen(targetScreen);
	}

	@Override
	public void saveState(StateStore state) {
		super.saveState(state);

		// When selected, content must be non-null; otherwise -1 is stored.
		int entry = (selected ? content.id : -1);
		state.setInt(entry, "sticker");

		ViewController secondary = null;
		GenericArray<ViewController> s = getScreens();
		if (s.size() >= 2) secondary = s.get(1);
		ViewController top = s.get(0);
		top.saveState(state);

		// The screen code is 998 for a word balloon editor, 999 for a text style editor, and 1000
		// plus the index for a category grid. The default 0 means nothing is saved, for example
		// when the grid's pack is no longer among the categories.
		if (top instanceof StickerCategoryPanel && secondary != null) {
			// save current group
			int index = 0;

			if (secondary instanceof WordBalloonEditor) {
				index = 998;
			}
			else if (secondary instanceof TextStyleEditor)
			{
				index = 999;
			}
			else {
				StickerCategory pack = ((StickerGrid) secondary).pack;
				StickerManager manager = StickerManager.getInstance();
				StickerCategory[] groups = manager.getCategories();
				if (groups != null) {
					int count = groups.length;
					for (int i = 0; i < count; i++) {
						if (groups[i] == pack) {
							// found the index
							index = i + 1000;
							break;
						}
					}
				}
			}

			if (index > 0) {
				state.setInt(index, "category");
				secondary.saveState(state);
			}
		}
	}

	/**
	 * getValues is called first with null to get the count, then again to fill an array of that
	 * size.
	 */
	public void setClip(Drawable2 d, float scale, Rect clipRect, int color) {
		this.clipRect = clipRect;
		this.color = color;
		int pointCount = d.getValues(null, 0);
		float[] points = new float[pointCount];
		d.getValues(points, points.length);
		this.points = points;
		this.scale = scale;
	}

	public void setListener(Listener listener) {
		if (getListener() == listener) return;
		this.listener = (listener == null ? null : new WeakReference<Listener>(listener));
	}

	@Override
	public boolean checkState(PhotoAnimator.AnimationState state, boolean resolve) {
		View documents = getDocuments();
		float scale = Scale.scale;
		float originX = 0;
		float originY = 0;

		AbsoluteLayout.AbsoluteLayoutParams cflp = (AbsoluteLayout.AbsoluteLayoutParams) documents.getLayoutParams();
		// Converts the layout position from pixels to units; for example, x = 200 at a scale of 2
		// gives 100.
		float px = Math.round(cflp.x) / scale;
		float py = Math.round(cflp.y) / scale;

		BitmapSprite bitmap = state.overlayImage;
		boolean add = (bitmap == null);
		if (add) {
			ViewGroup.LayoutParams size = documents.getLayoutParams();
			int w = size.width;
			int h = size.height;
			for (CanvasSprite s : CanvasSprite.registry) {
				if (s != null && !s.hasRefs() && s.sameSize(w, h)) {
					bitmap = s;
					break;
				}
			}
			if (bitmap == null) bitmap = new CanvasSprite();
			bitmap.setSize(w, h);
			bitmap.setScale(scale);
			bitmap.setHasAlpha(false);
		}

		Bitmap b = bitmap.ensureBitmap();
		if (b == null) return false;

		Canvas c = new Canvas(b);
		if (add) {
			documents.draw(c);
		}
		else {
			AffineMatrix m = state.getTransform();
			originX = (float) (m.tx * scale);
			originY = (float) (m.ty * scale);
			c.translate((float) ((px - m.tx) * scale), (float) ((py - m.ty) * scale));
		}
		if (clipRect != null) {
			Paint p = Graphics.shadowPaint;
			// SRC mode replaces the cell's pixels, alpha included, with the stored colour. The
			// mode is cleared afterwards because shadowPaint is shared.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			p.setColor(color);
			c.drawRect(originX + clipRect.left, originY + clipRect.top, originX + clipRect.right, originY + clipRect.bottom, p);
			p.setXfermode(null);
		}

		if (add) {
			state.setOverlayImage(bitmap);
			state.setTransform(AffineMatrix.translation(px, py));
		}
		state.setPoints(points);
		state.scale = this.scale;

		if (getParent() instanceof Popover) state.resetAlpha();

		return true;
	}

	@Override
	public boolean matches(Object contentItem) {
		if (!super.matches(contentItem)) {
			Listener listener = getListener();
			if (listener != null) listener.onActivated(this);
			else return false;
		}
		return true;
	}

	@Override
	public void restoreState(StateStore state) {
		super.restoreState(state);

		ViewController top = getScreens().get(0);
		top.restoreState(state);
		if (top instanceof StickerCategoryPanel) {
			// restore current group
			int stored = state.getInt("category");
			if (stored > 0) {
				// Maps 998 to -2, 999 to -1 and 1000 plus i to category i. Codes below 998 give
				// values under -2 and are ignored.
				stored -= 1000;
				if (stored >= -2) {
					ViewController topVc = popToIndex(stored, false);
					if (topVc != null) topVc.restoreState(state);
				}
			}
		}
	}

	public void notifyChanged(ViewController sender, Drawable2 newContent) {
		Listener listener = getListener();
		if (listener != null) listener.onContentChanged(this, newContent);
	}

	public boolean isSelected() {
		return selected;
	}

	public Listener getListener() {
		return (listener == null ? null : listener.get());
	}
}
