/*
 * Offers a brush and an eraser swatch for painting a filter's effect onto a picture, and applies
 * that filter as an undoable edit. onContainerAttached builds the FilterRenderer model; onAttached
 * then binds it to the document and installs a BrushStrokeTool as the only touch handler. The
 * selected swatch (selectedIndex, -1 for none) is what stepAt hands to strokes, while brushIndex
 * remembers the last choice across option pages. canAccept rolls back pending edits, records
 * image-replacing actions and starts a filter task that renders into a new destination image.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;

import app.core.BundleState;
import app.core.StateStore;
import app.view.Graphics;
import app.view.Insets;
import app.view.ProgressActivity;
import app.view.AbsoluteLayout;
import app.view.ViewController;

import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Action.ClearCanvasAction;
import com.ixrerel.PicSay.Action.ClearImageAction;
import com.ixrerel.PicSay.Action.DeleteSelectedObjectAction;
import com.ixrerel.PicSay.Action.ProxyHolder;
import com.ixrerel.PicSay.Action.SetImageAction;
import com.ixrerel.PicSay.Action.TransformDocumentAction;
import com.ixrerel.PicSay.Filters.BlendFilter;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.MatrixMapper;
import com.ixrerel.PicSay.Tasks.BlendLayerTask2;
import com.ixrerel.PicSay.Tasks.SCImageFilter;
import com.ixrerel.PicSayUI.SwatchButton;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.Contracts.Versioned;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.ImageRenderer.RenderState;
import com.ixrerel.widget.PageTransition;
import com.ixrerel.widget.PageTransition.PageLoader;
import com.ixrerel.widget.PageTransition.PageSlot;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.PanZoomListener.TouchHandler;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.widget.TaskList;
import com.ixrerel.widget.TaskOwner;
import com.ixrerel.picsayfree.R;
import IxraRio.CGSize;

import java.util.ArrayList;

public class BrushFilterTool
extends FilterPanel implements SnapshotSource, TaskOwner, PageLoader {
	/**
	 * Created in onContainerAttached, so that must run before onAttached, updateForFilter or
	 * layoutOptions use it.
	 */
	public FilterRenderer model;
	
	/**
	 * 0 for the brush, 1 for the eraser; kept while selectedIndex is -1 so applyOptionIndex can
	 * restore it.
	 */
	int brushIndex;
	/**
	 * Index 0 is the brush, starting opaque white; index 1 is the eraser, starting opaque black.
	 */
	SwatchButton[] brushes = new SwatchButton[2];
	protected int selectedIndex = -1;
	StateStore stateStore;
	/**
	 * When nonzero, an object id that canAccept selects and then deletes as part of the same
	 * change.
	 */
	int sticker;
	
	View.OnClickListener brushClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BrushFilterTool.this.onBrushSelected(view);
		}
	};
	
	/**
	 * Flags are not written here; saveBrushSettingsWithFlags adds them.
	 */
	static public void saveBrushSettings(BrushSettings brush, SharedPreferences.Editor edit, String prefix) {
		edit.putFloat(prefix+"Diameter", brush.size);
		edit.putFloat(prefix+"Hardness", brush.hardness);
	}
	
	/**
	 * Stored values replace the current ones only when valid: a diameter below 1 is ignored, and
	 * hardness is snapped, so 0.3 becomes 0 and 0.7 becomes 1.
	 */
	static public void loadBrushSettings(BrushSettings brush, SharedPreferences values, String prefix) {
		float size = values.getFloat(prefix+"Diameter", brush.size);
		if (size >= 1) brush.size = size;
		float hardness = values.getFloat(prefix+"Hardness", brush.hardness);
		if (hardness >= 0 && hardness <= 1) brush.hardness = hardness >= 0.5f ? 1 : 0;
		
		/// bit 0 holds the cap, the remaining masked bits the flags
		int aspect = values.getInt(prefix+"Flags", (brush.cap | brush.flags) & 0xffff);
		brush.cap = aspect & 0x1;
		// 0x4fffc keeps bits 2 to 15 and bit 18 and drops bit 1; a stored 0x40005 gives cap 1 and
		// flags 0x40004.
		brush.flags = aspect & 0x4fffc;
	}
	
	static public void saveBrushSettingsWithFlags(BrushSettings brush, SharedPreferences.Editor edit, String prefix) {
		saveBrushSettings(brush, edit, prefix);
		// Saves bits 0 to 15 and bit 18; loadBrushSettings then drops bit 1 on the way back.
		edit.putInt(prefix+"Flags", (brush.cap | brush.flags) & 0x4ffff);		
	}
	
	public BrushFilterTool(ProgressActivity root) {
		super(root);
		
		brushes[0] = new SwatchButton(root);
		brushes[1] = new SwatchButton(root);
		brushes[0].peekFilter().color = 0xffffffff;
		brushes[1].peekFilter().color = 0xff000000;
	}

	/**
	 * Always returns false, so onAttached always calls continueTransition.
	 */
	public boolean clearStateRef() {
		stateStore = null;
		return false;
	}
	
	@Override
	public int getDefaultId() {
		// On page 0, 6 is chosen when the filter can be applied (onSelect treats 6 as clearing the
		// canvas), else 3 with redo available, 2 with undo available, otherwise 0.
		if (optionsIndex != 0) return super.getDefaultId();
		
		HistoryDocument doc = getContent();
		return canApply(doc) ? 6 : (doc.canRedo() ? 3 : (doc.canUndo() ? 2 : 0));
	}

	@Override
	public void onDismissed(boolean forward, ViewController toNext) {
		// Both checks gate on the next controller being a PageLoader: the parent switches to a
		// page transition and the renderer drops its slots.
		if (toNext instanceof PageLoader) ((ScreenStack) getParent()).setTransition(PageTransition.class);
			
		if (toNext instanceof PageLoader) {
			model.detachSlots();
		}
	}
	
	public void setColor(int color) {
		// Only the brush changes colour; the eraser keeps its own.
		brushes[0].getFilter().color = color;
	}

	protected void onTaskEvent(SCImageFilter task) {
	}

	@Override
	public ImageRenderer<? extends RenderState> getOptions() {
		return model;
	}

	@Override
	public PanZoomListener getScroller() {
		return model.getZoomController();
	}
	
	@Override
	public BrushSettings stepAt(int inFinger) {
		// Returns null while no swatch is selected; a finger value of 4 picks the eraser whatever
		// is selected.
		if (selectedIndex < 0) return null;
		
		int index = inFinger == 4 ? 1 : selectedIndex;
		return brushes[index].peekFilter();
	}
	
	public int getColor() {
		return brushes[0].peekFilter().color;
	}
	
	@Override
	public void maybeAddHelpButton() {
		{
			// Both icons are sized to the panel's base height; the brush goes at row position 0
			// and the eraser at -1.
			float size = panelView.getBaseHeight(); 
			SwatchButton brush = brushes[0].setSwatchColor(R.raw.brush, size);
			host.placeInRow(brush, 0).setGravity(1);
			
			SwatchButton eraser = brushes[1].setSwatchColor(R.raw.eraser, size);
			host.placeInRow(eraser, -1).setGravity(1);
		}
		
		for (SwatchButton button : brushes) {
			if (button != null) button.setOnClickListener(brushClickListener);
		}
	}

	@Override
	public void saveState(StateStore store) {
		super.saveState(store);

		// The sticker key is written only when nonzero.
		if (sticker != 0) store.setInt(sticker, "sticker");
		
		store.setInt(brushIndex, "brushIndex");
		{
			BundleState settings = new BundleState();
			brushes[0].peekFilter().save(settings);
			store.setValue(settings, "brush");
		}

		{
			BundleState settings = new BundleState();
			brushes[1].peekFilter().save(settings);
			store.setValue(settings, "eraser");
		}
		
		// The child controller's state is nested in its own bundle under "subController".
		ViewController subcontroller = getChild();
		if (subcontroller != null) {
			BundleState state = new BundleState();
			subcontroller.saveState(state);
			store.setValue(state, "subController");
		}
	}

	@Override
	public void restoreState(StateStore store) {
		super.restoreState(store);

		sticker = store.getInt("sticker");
		int stored = store.getInt("brushIndex");
		// An out-of-range index leaves the current brushIndex.
		if (stored >= 0 && stored <= 1) brushIndex = stored;
		
		Object object = store.getValue("brush");
		// Swatch settings are restored only when the stored value is a Bundle.
		if (object instanceof Bundle) {
			BundleState settings = new BundleState((Bundle) object);
			brushes[0].peekFilter().restore(settings);
		}

		object = store.getValue("eraser");
		if (object instanceof Bundle) {
			BundleState settings = new BundleState((Bundle) object);
			brushes[1].peekFilter().restore(settings);
		}
		
		stateStore = store;
	}

	@Override
	public void onAttached(HistoryDocument view) {
		super.onAttached(view);
		getDocuments();

		// A finished tool completes at once and skips binding and touch setup.
		if (isFinished2()) {
			done(null);
			
		} else {
			model.bindSource(view, imageSource);
			
			PanZoomListener panner = model.getZoomController();
			ArrayList<TouchHandler> handlers = new ArrayList<>(2);
			
			handlers.add(new BrushStrokeTool().attach(this, view));
			
			panner.setTouchHandlers(handlers);

			// Runs after the touch handler is installed and before updateForFilter.
			boolean preStored = clearStateRef();
			updateForFilter(view);

			if (!preStored) {
				((ScreenStack)getParent()).continueTransition();
			}
		}
	}
	
	public void selectBrush(int index) {
		onBrushSelected(brushes[index]);
	}
	
	public void onBrushSelected(Object option) {
		// Anything other than the eraser button maps to the brush, index 0.
		int idx = brushes[1] == option ? 1 : 0;
		brushIndex = idx;
		setSelectedBrush(idx);
		
		// With option pages present, selecting a swatch switches back to page 0.
		if (optionCount > 0) {
			setOptionsIndex(0, -3.0f);
		}
	}
	
	@Override
	public boolean canApply(HistoryDocument doc) {
		PaintHistoryController item = (PaintHistoryController) doc;
		FilterBase filter = getFilter();
		// An inactive filter blocks applying even when the document is undoable.
		if (filter != null && !filter.isActive(item)) return false;

		return item.isUndoable();
	}
	
	@Override
	public boolean canAccept(HistoryDocument viewer) {
		// These early returns come before imageSource.begin, so no matching end is needed.
		if (!canApply(getContent())) return false;
		
		FilterBase filter = getFilter();
		if (filter == null) return false;
		imageSource.begin();
		
		PicDocument itemDocument = (PicDocument) viewer.getOwner();
		TimImageProxy srcProxy = itemDocument.sourceImageProxy();
		TimImageProxy alphaProxy = itemDocument.sourceAlphaProxy();
		
		// A document with a separate alpha image needs that alpha handled alongside the colour
		// image.
		boolean preserveAlpha = alphaProxy != null;

		boolean needsMask = (preserveAlpha || filter.supportsScale()) && filter.isInteractive();
		boolean renderOrphanedAlphaLayer = preserveAlpha && filter.needsRefresh();
		TimImageProxy maskProxy = null;
		TimImageProxy dstProxy = null;
		
		// A MatrixMapper filter maps the source size to the output size; other filters keep the
		// source size.
		float dstWidth = srcProxy.width, dstHeight = srcProxy.height;
		MatrixMapper xformer = null;
		if (filter instanceof MatrixMapper) {
			xformer = (MatrixMapper)filter;
			CGSize size = xformer.transformPoint(Graphics.tempSize, dstWidth, dstHeight);
			dstWidth = size.width; dstHeight = size.height;
		}
		
		LayoutItem r1 = null, r2 = null;
		FilterToolBase h = host;
		// On resizable hosts, handles 3 and 4 become extra task inputs and handle 3's position is
		// the blend offset.
		if (h.isResizable()) {
			LayoutItem[] handles = model.sourceImages;
			r1 = handles[3];
			r2 = handles[4];
		}

		SCImageFilter task;
		if (filter instanceof BlendFilter) {
			BlendLayerTask2 blend = new BlendLayerTask2();
			task = blend;
			if (r1 != null) {
				blend.offsetX = (int) r1.bounds.x;
				blend.offsetY = (int) r1.bounds.y;
			}
			blend.blendMode = ((BlendFilter)filter).blendMode;
			
		} else {
			task = new SCImageFilter();
		}
			
		LayoutItem currentCanvas = ((PaintHistoryController) getContent()).getCurrentCanvas();
		// A canvas whose low flags exceed 1 goes alone into slot 6; otherwise it takes slot 8 and
		// the handles take slots 6 and 7.
		if (currentCanvas.getFlagsLow() > 1) {
			task.addSlot(currentCanvas, 6);
			
		} else {
			task.addSlot(currentCanvas, 8);
			if (r1 != null) {
				task.addSlot(r1, 6);
				if (r2 != null) task.addSlot(r2, 7);
			}
		}
		
		// Pending edits are flushed and rolled back before the new changes are recorded between
		// resetAndStart and resetAndStop.
		viewer.flushPending();
		viewer.rollbackAll();
		
		// maskProxy is still null here, so a mask is created exactly when needsMask holds.
		if (needsMask != (maskProxy != null)) {
			if (!needsMask) {
				maskProxy = null;
				
			} else {
				maskProxy = TimImageProxy.createWithMode1(dstWidth, dstHeight);
				maskProxy.setDependable(Dependable.createTargetDummy("msk", maskProxy));
			}
			
		}

		// dstProxy is always null here, so every apply renders into a fresh destination.
		if (dstProxy == null) {
			dstProxy = TimImageProxy.createWithMode3(dstWidth, dstHeight);
			dstProxy.setDependable(Dependable.createTargetDummy("", dstProxy));
		}
		
		viewer.resetAndStart();
		
		// Selecting the sticker first lets the later DeleteSelectedObjectAction act on it.
		if (sticker != 0) ((ObjectSelectionController) viewer).selectObject(sticker);
		
		// The old alpha is cleared before the new mask is set as the alpha image.
		if (needsMask && preserveAlpha) {
			viewer.addChange(new ClearImageAction().setProxyName(PicDocument.sourceAlphaKey));
		}
		
		SetImageAction act;
		if (xformer != null) {
			Matrix matrix = Graphics.transform;
			act = new TransformDocumentAction().configure(dstProxy, matrix, xformer.getScale(matrix));
			
		} else {
			act = new SetImageAction().setImage(PicDocument.sourceImageKey, dstProxy);
		}
		
		act.label = h.getName();
		viewer.addChange(act);
		if (needsMask) {
			viewer.addChange(new SetImageAction().setImage(PicDocument.sourceAlphaKey, maskProxy));
		}
		
		if (sticker != 0) viewer.addChange(new DeleteSelectedObjectAction());
		
		// Inputs: source in slot 0, the alpha in slot 1 only when it needs refreshing, and the
		// mask in slot 3.
		task.attach(dstProxy);
		task.attachTo(srcProxy, 0);
		if (renderOrphanedAlphaLayer) task.attachTo(alphaProxy, 1);
		if (needsMask) task.ensureSlot(maskProxy, 3, true);

		task.filter = filter;

		// The task is registered with the manager, then onTaskEvent lets subclasses see it before
		// it starts.
		TaskManager.getInstance().addTask(task);
		
		onTaskEvent(task);
		task.go();
		
		TimImageProxy render;
		render = needsMask ? maskProxy : alphaProxy;
		// Scales the destination at 48 into the new mask, or into the existing alpha when no mask
		// is made.
		TimImageProxy.scaleToFit(48, dstProxy, render);
		
		viewer.resetAndStop();
		
		imageSource.end();
		return true;
	}

	@Override
	public void onSelect(int id) {
		// Only ids 6 and 1 are handled; any other id is ignored.
		if (id == 6) {
			getContent().applyAndRestart(new ClearCanvasAction());
			
		} else if (id == 1) {
			super.onSelect(id);
		}
	}

	@Override
	public void prepare(PageSlot frame, ViewController other, boolean last) {
		// The page frame shows the current view image over its full image, placed by the
		// renderer's page matrix.
		frame.setTransform(model.getPageMatrix());
		frame.setSecondaryBitmap(model.current().fullImage);
		frame.setPrimaryBitmap(model.current().viewImage);
	}

	@Override
	protected void applyOptionIndex(int optionIndex) {
		if (optionIndex == 0) {
			 // On page 0 the remembered brush is reselected only if nothing is selected; other
			 // pages clear the selection.
			 if (selectedIndex < 0) setSelectedBrush(brushIndex);
			
		} else {
			setSelectedBrush(-1);
		}
	}

	protected void setSelectedBrush(int index) {
		// Returns early on no change, so the host is notified only when the selection actually
		// moves.
		if (index == selectedIndex) return;
		
		if (selectedIndex >= 0) brushes[selectedIndex].setSelected(false);
		selectedIndex = index;
		if (index >= 0) brushes[index].setSelected(true);

		host.onIndexSelected(index);
	}
	
	@Override
	public void onContainerAttached() {
		// The renderer is sized to the layout before super runs, then the current options page
		// sets the swatch selection.
		CGSize size = ((AbsoluteLayout)getDocuments()).getLayoutSize();
		float width = size.width;
		float height = size.height;

		model = new FilterRenderer(getHostContext());
		model.renderSession = host;
		model.setSize(width, height);
		
		super.onContainerAttached();

		applyOptionIndex(optionsIndex);
	}
	
	@Override
	public TaskList<? extends AboutPanel> getTaskList() {
		return model;
	}

	@Override
	public void setUndoState(boolean commit) {
		HistoryDocument doc = getContent();
		// Without a current item there is nothing to commit or snapshot.
		if (doc.getCurrentItem() == null) return;

		if (commit) {
			doc.resetAndStop();
			
		} else {
			doc.snapshotPending();
			model.refreshFilter();
		}
	}

	@Override
	public void updateForFilter(HistoryDocument item) {
		// The view image is rendered only when the current state has no pending action.
		if (model.current().action == null) {
			model.renderViewImageIfNeeded();
		}

		boolean enabled = ((PaintHistoryController)getContent()).isUndoable();
		FilterBase filter = getFilter();
		if (filter != null && !filter.isActive(item)) enabled = false;
		
		// The next render state copies the item's history, takes its proxy stamp and has its
		// action and brush cleared before endUpdate.
		FilterRenderer.RenderState rendering = model.advance();
		updateDoneButton(item, enabled);
		host.onEnabledChanged(enabled);

		HistoryDocument ref = rendering.history;
		
		ref.copyFrom(item);
		Versioned v = (Versioned) ref.getOwner();
		v.setStamp(((ProxyHolder)item).getProxy().getStamp());
		
		rendering.action = null;
		rendering.setBrush((BrushSettings) null);
		
		model.endUpdate();
	}

	@Override
	void layoutOptions() {
		float inset;
		// The first and third insets are 48 on page 0, otherwise 16 on large screens or 8; the
		// other two stay 48.
		if (optionsIndex == 0) {
			inset = 48;
		} else {
			inset = Graphics.isLargeScreen ? 16 : 8;
		}
		model.setPageInsets(Insets.of(inset, 48, inset, 48));
		super.layoutOptions();
	}
}
