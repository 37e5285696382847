/*
 * Runs the crop panel. It drives a CropView2 for zoom and aspect display, installs touch handlers
 * on the view's zoom controller, and turns user choices into document actions applied through
 * applyAndRestart. createOptionView builds a popover of aspect ratios: freeform, original, golden,
 * square, fixed ratios, wallpaper, and a custom one kept in preferences. A pick goes to
 * applyConstrain, or to showCustomDialog for the custom entry. onAttached wires the editor, config
 * and handlers, then shows the document state before letting the screen stack continue its
 * transition.
 */
package com.ixrerel.PicSayUI.crop;

import IxraRio.CGRect;
import IxraRio.CGSize;

import app.core.MutableArray;
import app.core.Numbers;
import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Insets;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import app.view.Scale;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.graphics.RectF;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixrerel.PicSay.Filters.SetCropConstrainAction;
import com.ixrerel.PicSay.Filters.SetCropRectAction;
import com.ixrerel.PicSay.Filters.CropParams;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSayUI.Filters.FilterPanel;
import com.ixrerel.PicSayUI.crop.AspectRatioAdapter.RatioItem;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.widget.AdapterLayout;
import com.ixrerel.widget.Popover;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.widget.TaskList;
import com.ixrerel.widget.TaskOwner;
import com.ixrerel.picsayfree.R;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

public class CropConstrainController extends FilterPanel
	implements TaskOwner
{
	/**
	 * Crop view returned by both getTaskList and getOptions, so it serves as this panel's task
	 * list and renderer.
	 */
	protected final CropView2 controller;

	@Override
	public LayoutItem getSourceProxy() {
		return sharedState;
	}
	
	@Override
	public PanZoomListener getScroller() {
		return controller.getZoomController();
	}
	
	/**
	 * The crop settings are the owner object of the current content, cast to CropParams.
	 */
	public CropParams getCropFilter() {
		return (CropParams) getContent().getOwnerObject();
	}

	@Override
	public TaskList<? extends AboutPanel> getTaskList() {
		return controller;
	}

	@Override
	public com.ixrerel.widget.ImageRenderer<? extends com.ixrerel.widget.ImageRenderer.RenderState> getOptions() {
		return controller;
	}

	@Override
	public void maybeAddHelpButton() {
	}
	
	/**
	 * Passed to the view as its config in onAttached when imageSource is null, and returned by
	 * getSourceProxy.
	 */
	LayoutItem sharedState = null;

	public CropConstrainController(ProgressActivity activity, CropView2 imageView) {
		super(activity);
		controller = imageView;
		// Sets bit 0x10000 in the inherited flags and keeps any bits already set.
		this.flags |= 0x10000;
	}
	
	@Override
	public void saveState(StateStore store)
	{
		super.saveState(store);
	}

	@Override
	public void restoreState(StateStore store)
	{
		super.restoreState(store);
	}
	
	/**
	 * Rebuilds the view from the document. Done and the panel follow canApply.
	 */
	@Override
	public void updateForFilter(HistoryDocument doc) {
		// Passes to the view's update whether the document is idle.
		controller.update(!doc.isBusy());
		// Resets aspect mode to 0 and scale to .6, the same state the gesture listener restores
		// after a drag.
		controller.setAspectMode(0, -3);
		controller.animateScale(.6f, -3);
		
		boolean applied = canApply(doc);
		
		updateDoneButton(doc, applied);
		panelView.setEnabled(applied);
	}
	
	/**
	 * Last touch handler, placed after the resize and move tools. Touch start switches the aspect
	 * mode to 2. Touch end restores mode 0 and, after a horizontal or vertical move, animates back
	 * to scale .6.
	 */
	PanZoomListener.NoOpTouchHandler gestureListener = new PanZoomListener.NoOpTouchHandler() {

		@Override
		public boolean onTouchEnd(PanZoomListener controller, boolean horizontal, boolean vertical) {
			CropConstrainController.this.controller.setAspectMode(0, -3);
			if (horizontal || vertical) {
				CropConstrainController.this.controller.animateScale(.6f, -3);
			}
			return true;
		}
		
		@Override
		public boolean onTouchStart(PanZoomListener controller) {
			CropConstrainController.this.controller.setAspectMode(2, -3);
			return true;
		}
		
		@Override
		public boolean onSingleTap(PanZoomListener controller) {
			float scale = CropConstrainController.this.controller.getScale();
			// Toggles the scale: any value other than .6 goes to .6, and exactly .6 goes to .9.
			// For example, .75 becomes .6, and a second tap gives .9.
			CropConstrainController.this.controller.animateScale(scale != .6f ? .6f : .9f, -3);
			return true;
		}
		
		@Override
		public boolean onDoubleTap(PanZoomListener controller) {
			// rect.right and rect.bottom serve as the crop's width and height here, as they do in
			// CropTool.
			FloatRect rect = getCropFilter().rect;
			CGRect crop = controller.toViewRect(rect.left, rect.top, rect.right, rect.bottom);
			CGRect bounds = controller.getViewRect();
			
			float minScale = Math.min(bounds.width / rect.right, bounds.height / rect.bottom);
			float zoomSize = minScale * rect.right;
			float thresh = 4 * Scale.scale;
			// For bounds 1000x800 and a 500x400 crop, minScale is min(2, 2) = 2 and zoomSize is
			// 1000. If the crop's view width is within 4*Scale.scale of 1000 the view zooms to
			// fit; otherwise it zooms to the crop area.
			if (Math.abs(zoomSize - crop.width) <= thresh) {
				controller.zoomToFit(true);
			} else {
				controller.zoomToArea(rect.left, rect.top, rect.right, rect.bottom, true);
			}
			return true;
		}
	};
	
	@Override
	public void onContainerAttached() {
		// The view is sized to the panel's layout size and has panning turned on before the
		// superclass attach. The 44-unit insets on every side are set after it.
		CGSize size = ((AbsoluteLayout) getDocuments()).getLayoutSize();
		float width = size.width;
		float height = size.height;
		
		getHostContext();
		
		controller.setSize(width, height);
		controller.getZoomController().setPanningEnabled(true);
		
		super.onContainerAttached();
		
		controller.setPageInsets(Insets.of(44, 44, 44, 44));
	}

	@Override
	public void onAttached(HistoryDocument document)
	{
		super.onAttached(document);
		
		getDocuments();
		controller.setEditor(document);
		// imageSource, an inherited field, takes priority over sharedState as the view's config.
		// It is cast to ImageRenderer for that call.
		if (imageSource != null) {
			((ImageRenderer) controller).setConfig(imageSource);
		} else {
			controller.setConfig(sharedState);
		}
		
		PanZoomListener zoom = controller.getZoomController();

		// Handlers run as resize tool, move tool, then gesture listener. When noShadow is set, the
		// zoom controller gets an empty list and no touch handler.
		ArrayList<PanZoomListener.TouchHandler> handlers = new ArrayList<PanZoomListener.TouchHandler>(3);
		if(!controller.noShadow) {
			handlers.add(new CropRectResizeTool().bind(controller, this, document));
			handlers.add(new CropRectMoveTool().bind(controller, document));
			handlers.add(gestureListener);
		}
		zoom.setTouchHandlers(handlers);
		
		ScreenStack slider = (ScreenStack) getParent();
		// The document state is shown and the zoom clamped before the stack continues its
		// transition.
		updateForFilter(document);
		controller.clampZoom();
		slider.continueTransition();
	}
	
	/**
	 * Does nothing when the document has no current item. true ends the pending edit through
	 * resetAndStop; false snapshots it and refreshes the view.
	 */
	public void setConfirmed(boolean done) {
		HistoryDocument doc = getContent();
		Object current = doc.getCurrentItem();
		if (current == null) {
			return;
		}
		
		if (done) {
			doc.resetAndStop();
		} else {
			doc.snapshotPending();
			controller.refresh();
		}
	}
	
	/**
	 * Packs the rect as x, y, width and height into one action applied with applyAndRestart.
	 */
	public void setCropRect(CGRect rect) {
		SetCropRectAction action = new SetCropRectAction();
		action.setRect(rect.x, rect.y, rect.width, rect.height);
		getContent().applyAndRestart(action);
	}
	
	/**
	 * Same as applyConstrain; the custom dialog calls it with the parsed values.
	 */
	public void setConstrainAspect(float width, float height) {
		applyConstrain(width, height);
	}
	
	public void applyConstrain(float aspectWidth, float aspectHeight) {
		// Constrain codes: 0 (free) when either side is zero, 3 for equal sides, 1 otherwise. The
		// larger side is stored first, so 2x3 becomes 3x2.
		int constrain = 0;
		if (aspectWidth != 0 && aspectHeight != 0) {
			if (aspectWidth == aspectHeight) {
				constrain = 3;
			} else {
				constrain = 1;
			}
			
			if (aspectHeight > aspectWidth) {
				float swap = aspectWidth;
				aspectWidth = aspectHeight;
				aspectHeight = swap;
			}
		}
		
		// An unchanged constrain code and ratio adds no action, so picking the current entry again
		// changes nothing.
		CropParams crop = getCropFilter();
		if (crop.constrain == constrain
			&& crop.constrainAspectRatio.x == aspectWidth
			&& crop.constrainAspectRatio.y == aspectHeight) {
			return;
		}
		
		SetCropConstrainAction action = new SetCropConstrainAction().setConstrain(constrain, aspectWidth, aspectHeight);
		getContent().applyAndRestart(action);
	}

	@Override
	@SuppressLint("ServiceCast") public View createOptionView(Object tag, int action) {
		Context c = getDocuments().getContext();
		Resources resources = c.getResources();
		ScreenStack slider = (ScreenStack) getParent();
		// If this panel is not the top screen it is removed from the stack first, because the
		// popover replaces the top screen below.
		if (slider.getTopScreen() != this) {
			slider.removeScreen(this, false);
		}
		
		CropParams crop = getCropFilter();
		FloatRect options = getCropFilter().rect;
		
		MutableArray<RatioItem> items = new MutableArray<RatioItem>(16);
		
		// Icons are 32 units square times Scale.scale, with a 1-unit border width. bc goes with bw
		// into every shape call.
		float iw = Math.round(32 * Scale.scale);
		float ih = Math.round(32 * Scale.scale);
		int bw = Math.round(1 * Scale.scale);
		int bc = -3355444;
		
        CGSize size = this.getScroller().getContentSize();
        float dw = size.width;
        float dh = size.height;
		// Portrait follows the crop rect's bottom versus right. For a square rect it falls back to
		// the content size, so 600x800 content gives true.
		boolean portrait = options.right == options.bottom ? dh > dw : options.bottom > options.right;
		
		items.add(new RatioItem(0, 0, resources.getString(R.string.crop_constrain_freeform), 
				CropShapes.createCornerShape(bw, bc, iw, ih)));
		// The original ratio stores the larger content side first, so 600x800 and 800x600 content
		// both give 800x600.
		items.add(new RatioItem(Math.max(dw, dh), Math.min(dw, dh),
				resources.getString(R.string.crop_constrain_original), 
				CropShapes.createLineShape(dw, dh, bw, bc, iw, ih)));
		items.add(new RatioItem(CropShapes.goldenRatio, 1, 
				resources.getString(R.string.crop_constrain_golden), 
				CropShapes.createSpiralShape(bw, bc, iw, ih)));
		items.add(new RatioItem(1, 1, resources.getString(R.string.crop_constrain_square), null));
		items.add(new RatioItem(3, 2));
		items.add(new RatioItem(4, 3));
		items.add(new RatioItem(5, 4));
		items.add(new RatioItem(7, 5));
		items.add(new RatioItem(7, 6));
		items.add(new RatioItem(16, 9));
		
		// Both sides stay -1 if the lookup throws; the wallpaper entry is added either way.
		int wpw = -1, wph = -1;
		try {
			Context app = AppSession.getContext();
			WallpaperManager wallpaper = (WallpaperManager) app.getSystemService(Context.WALLPAPER_SERVICE);
			if (wallpaper != null) {
				wpw = wallpaper.getDesiredMinimumWidth();
				wph = wallpaper.getDesiredMinimumHeight();
			} else {
				wpw = app.getWallpaperDesiredMinimumWidth();
				wph = app.getWallpaperDesiredMinimumHeight();
			}
		} catch (Throwable e) {
		}
		items.add(new RatioItem(wpw, wph,
				resources.getString(R.string.crop_constrain_wallpaper), null));
		
		// The custom ratio comes from the values the dialog saves. Missing, zero or negative
		// values fall back to 16x10.
		float customWidth = 0;
		float customHeight = 0;
		try {
			SharedPreferences prefs = AppSession.getPreferences();
			 customWidth = prefs.getFloat("crop_aspectX", 0);
			 customHeight = prefs.getFloat("crop_aspectY", 0);
		} catch (Throwable e) {
		}
		if (customWidth <= 0 || customHeight <= 0) {
			customWidth = 16;
			customHeight = 10;
		}
		items.add(new RatioItem(customWidth, customHeight,
				resources.getString(R.string.crop_constrain_custom), null));
		
		// The custom entry is added last, so its index is count - 1.
		final int count = items.size();
		final int customIndex = count - 1;
		
		int initIndex = 0;
		// With constrain 0 the freeform entry at index 0 is chosen. Otherwise the first entry
		// whose stored size equals the document ratio wins, or else the custom entry. Matching
		// runs before the loop below swaps any sides.
		if (crop.constrain != 0) {
			float aw = crop.constrainAspectRatio.x;
			float ah = crop.constrainAspectRatio.y;
			// no matching entry selects the custom one
			initIndex = customIndex;
			for (int i = 0; i < count; i++) {
				RatioItem item = items.get(i);
				if (item.width == aw && item.height == ah) {
					initIndex = i;
					break;
				}
			}
		}
		
		// Entries without an icon get a plain rectangle icon. In portrait, non-custom entries also
		// swap their stored sides, so a pick returns 2x3 for 3x2, and applyConstrain reorders it
		// larger first. The custom entry swaps only its drawing: flipped when its height exceeds
		// its width and portrait is false, or when portrait is true otherwise.
		for (int i = 0; i < count; i++) {
			RatioItem item = items.get(i);
			if (item.icon != null) {
				continue;
			}
			float width = item.width, height = item.height;
			boolean custom = i == count - 1;
			boolean flip = custom && height > width ? !portrait : portrait;
			if (flip) {
				if (!custom) {
					item.width = height;
					item.height = width;
				}
				float swap = width;
				width = height;
				height = swap;
			}
			
			RectF rect = CropShapes.computeCropRect(width, height, bw, iw, ih); 
			item.icon = CropShapes.createPlainShape(rect, bw, bc, iw, ih);
		}
		
		final ProgressActivity context = slider.getHostContext();
		// The popover wraps the ratio grid and replaces the top screen. When the tag is a View,
		// the popover is anchored to that view's rect converted into panelView coordinates.
		final ConstrainPopover popupView = new ConstrainPopover(context).setOptions(items, initIndex);
		final Popover popover = new Popover(context).setParentPopover(popupView);
		popover.setTag(tag);
		if (tag instanceof View) {
			View from = (View) tag;
			CGRect forFrom = AbsoluteLayout.getLayoutRect(from);
			CGRect forTo = panelView.convertRect(forFrom, from);
			popover.setAnchor(forTo, panelView, 2);
		}
		popover.setIndex(15);
		slider.replaceScreen(popover, true);

		final AdapterLayout list = popupView.getListView();
		// A pick dismisses the popover. The custom entry then opens the dialog prefilled with its
		// stored size; any other entry is applied at once.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				popover.dismissPopoverAnimated(true);
				RatioItem item = items.get(position);
				float width = item.width;
				float height = item.height;
				if (position == customIndex) {
					showCustomDialog(width, height);
				} else {
					applyConstrain(width, height);
				}
			}
		});
		
		return list;
	}

	/**
	 * Does nothing without a host activity. The dialog's dim-behind flag is cleared before it is
	 * shown.
	 */
	public void showCustomDialog(final float width, final float height) {
		ProgressActivity activity = getHostContext();
		if (activity == null) {
			return;
		}
		
		AlertDialog.Builder dialog = PlatformCompat.instance.createDialogBuilder(activity, 0);
		dialog.setTitle(R.string.dialog_crop_constrain_custom_title);
		
		Context ctx = PlatformCompat.instance.getDialogContext(dialog, activity);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		final View view = inflater.inflate(R.layout.dialog_crop_constrain_custom, null);
		dialog.setView(view);
		
		StringBuilder sb = new StringBuilder(16);
		Formatter formatter = new Formatter(sb, Locale.getDefault());
		
		sb.setLength(0);
		// Five decimals in the default locale: 16 gives 16.00000, or 16,00000 where the locale
		// uses a comma.
		formatter.format("%1.5f", width);
		Numbers.localizeDecimal(sb);
		((TextView) view.findViewById(R.id.width)).setText(sb.toString());
		
		sb.setLength(0);
		formatter.format("%1.5f", height);
		Numbers.localizeDecimal(sb);
		((TextView) view.findViewById(R.id.height)).setText(sb.toString());
		
		dialog.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The locale's decimal separator is replaced by '.' before parsing, so 1,5 reads
				// as 1.5 in such locales. Empty or unparsable text leaves 0.
				final char separator = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
				String value = ((TextView) view.findViewById(R.id.width)).getText().toString();
				float nw = 0;
				if (value != null && value.length() > 0) {
					try {
						nw = Float.valueOf(value.replace(separator, '.'));
					} catch (NumberFormatException e) {
					}
				}
				
				value = ((TextView) view.findViewById(R.id.height)).getText().toString();
				float nh = 0;
				if (value != null && value.length() > 0) {
					try {
						nh = Float.valueOf(value.replace(separator, '.'));
					} catch (NumberFormatException e) {
					}
				}
				
				// Zero or negative values close the dialog with no change. Preferences are written
				// only when a value differs from the prefill, and a failed write still applies the
				// ratio.
				if (nw > 0 && nh > 0) {
					if (nw != width || nh != height) {
						try {
							SharedPreferences prefs = AppSession.getPreferences();
							SharedPreferences.Editor edit = prefs.edit();
							edit.putFloat("crop_aspectX", nw);
							edit.putFloat("crop_aspectY", nh);
							edit.commit();
						} catch (Exception e) {
						}
					}
					
					setConstrainAspect(nw, nh);
				}
			}
		});
		
		dialog.setNegativeButton(R.string.cancel, null);
		
		Dialog dlg = dialog.create();
		try {
			// A failure while clearing the flag is ignored and the dialog is still shown.
			dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} catch (Exception e) {
		}
		activity.showDialog(dlg);
	}
}
