/*
 * Keeps a paint layer's canvas in step with the current version stamp by caching snapshots and
 * rebuilding content when it falls behind. initialize copies the source into a proxy canvas and a
 * separate BrushFilter target, then seeds snapshot 0. resetChanges starts or reuses a background
 * ApplyFilterTask whose completion calls didUpdateCanvasImageProxy, and refreshTask runs
 * resetChanges again later. rebuildCanvas inserts a snapshot for the current index, either a flat
 * IndexedItem after a fill or clear or a TileGroup of rendered and reused tiles;
 * purgeHistorySnapshots then merges older snapshots.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.CGRect;

import app.core.ErrorInfo;
import app.core.GenericArray;
import app.core.MutableArray;
import app.core.ReflectBase;
import app.core.StateStore;

import com.ixrerel.PicSay.Action.ClearCanvasAction;
import com.ixrerel.PicSay.Action.FillCanvasAction;
import com.ixrerel.PicSay.Action.FilterCanvasAction;
import com.ixrerel.PicSay.Action.InvertMaskAction;
import com.ixrerel.PicSay.Action.ProxyHolder;
import com.ixrerel.PicSay.Action.RectTransform;
import com.ixrerel.PicSay.Action.StrokeAction;
import com.ixrerel.PicSay.Action.TransformCanvasAction;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.Binding;
import com.ixrerel.Shared.Buffer;
import com.ixrerel.Shared.ChainNode;
import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.SCHistorySnapshot;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TileGroup;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;

/** History document for a paint canvas; every snapshot is a PEPaintHistorySnapshot.
 * @hide */
public class PaintHistoryController extends HistoryDocument implements ProxyHolder {
	/**
	 * Placeholder handed out by getCurrentCanvas while a task runs; didUpdateCanvasImageProxy
	 * gives it the finished image only if the version still matches.
	 */
	Binding pendingSnapshot;
	
	/**
	 * Set by resetChanges and cleared in didUpdateCanvasImageProxy; while set, resetChanges
	 * returns it instead of starting another task.
	 */
	ApplyFilterTask pendingTask;
	
	
	BrushFilter renderState; // internal rendering state
	/**
	 * The proxy canvas returned by getProxy; its stamp is the version the document currently
	 * stands at.
	 */
	LayoutItem canvas;
	
	/**
	 * Returns the BrushFilter's target layer, so copyCanvas must have run first to create
	 * renderState.
	 */
	LayoutItem getBaseCanvas() {
		if (pendingTask != null) {}
		return renderState.getTargetLayer();
	}
	
	/**
	 * Must run before other calls: copyCanvas creates canvas and renderState, and the snapshot
	 * list restarts holding only the index-0 snapshot of src.
	 */
	public HistoryDocument initialize (LayoutItem src) {
		copyCanvas(src);
		
		snapshots = new MutableArray<>(8);
		FilterSettings params = new FilterSettings();
		// initialize (index==0, mask==src, params==params)
		final PEPaintHistorySnapshot initial = new PEPaintHistorySnapshot().initialize(0, src, params);
		
		((MutableArray) snapshots).add(initial);
		return this;
	}
	
	
	/**
	 * Returns null when the canvas is already current; otherwise returns the task producing it. An
	 * existing task is returned even if finished, and an unfinished one is cancelled only when it
	 * is building neither the current stamp nor any version the history contains.
	 */
	public ObjectTask resetChanges(boolean isFatal) {
		final VersionStamp stamp = getProxy().getStamp();
		final ApplyFilterTask existingTask1 = this.pendingTask;
		if (existingTask1 != null) {
			if (!existingTask1.isFinished()) {
				final VersionStamp current = existingTask1.getPictureSource();
				// don't cancel if target version found
				if (!VersionStamp.isSame(stamp, current) &&
					!containsVersion(current)) existingTask1.cancel();
			}

			return existingTask1;
		}
		
		final LayoutItem src = getBaseCanvas();
		// Groups as (ready and stamp matches) or (head snapshot stamp matches); either one means
		// there is nothing to rebuild.
		if (src.isReady() &&
			VersionStamp.isSame(stamp, src.getStamp()) ||
			VersionStamp.isSame(getSnapshots().get(0).getData(), stamp)
		) return null;
		
		// When the source has references, any task found for it is reused rather than starting a
		// new one: the refresh is hooked onto it, or runs at once if it has finished.
		if (src.hasRefs()) {
			final ObjectTask task = TaskManager.getInstance().findTaskFor(src);
			
			if (task != null) // add our current completion handler
				if (! task.isFinished()) task.addTarget(this, ReflectBase.findMethod(this, "updateCanvasImageProxyIfNeeded2"));
				else
					this.updateCanvasImageProxyIfNeeded2();
			
			return task;
		}
		
		// The task renders stamp into src from the snapshots and reports back through
		// didUpdateCanvasImageProxy.
		ApplyFilterTask task = ApplyFilterTask.startTaskFromSnapshot(this, stamp, src, renderState, isFatal,
			this, ReflectBase.findMethod(this, "didUpdateCanvasImageProxy", LayoutItem.class)
		);
		this.pendingTask = task;
		return task;
	}
	
	
	/**
	 * Makes the tile for grid cell (column, row) offset by the group's origin: with 256-wide tiles
	 * and origin x 10, column 2 starts at x 522. A flag value of 1 picks the msk suffix and any
	 * other the png suffix for its stamp-named backing file.
	 */
	void renderTile(LayoutItem src, VersionStamp stamp, TileGroup canvas, int column, int row) {
		final int flags = canvas.getFlagsLow();
		final int w = canvas.getTileWidth(), h = canvas.getTileHeight();
		final CGRect tt = canvas.bounds;
		final TimImageProxy m = TimImageProxy.create(w, h, flags);
		m.setFlagBit2(canvas.hasFlagBit2());
		m.bounds.set(column*w + tt.x, tt.y + row*h, w, h);
		
		final String suffix = (flags==1) ? "msk" : "png";
		m.setDependable(Dependable.createTarget(buildFileRef(stamp, "snapshot_" + row + "_" + column, suffix), m));
		// fill ...
		BitmapDrawTask.create(src, m, null, null, false);
		// set child
		canvas.setChild(m, column, row);
	}
	
	
	@Override
	public void requestHistoryLoad() {
		if (history != null) {
			final GenericArray<SCHistorySnapshot> snaps = getSnapshots();
			int count = snaps!=null ? snaps.size() : 0;
			
			if (count > 1) {
				PEPaintHistorySnapshot tail = null;
			
				while (count > 1) {
					--count;
					PEPaintHistorySnapshot curr = (PEPaintHistorySnapshot)snaps.get(count);
					// snapshots that can't start are dropped, their files move to the later one
					if (!curr.canStart(this)) {
						if (tail != null) curr.relocateFiles(this, tail);
						((MutableArray) snapshots).removeAt(count);
						markHistoryDirty();
						curr = tail;
					}
					
					tail = curr;
				}
			}
		}
		
		super.requestHistoryLoad();
	}

	@Override
	public void restoreState (StateStore state) {
		super.restoreState(state);

		final Contracts.Versioned v = getProxy();
		if (v != null) v.setStamp( VersionStamp.load(state, "version") );
	}
	
	@Override
	public void saveState (StateStore state) {
		super.saveState(state);
		final Contracts.Versioned v = getProxy();
		if (v != null) VersionStamp.store(v.getStamp(), state, "version");
	}

	public void copyCanvas (LayoutItem src) {
		final VersionStamp stamp = src.getStamp();
		// The proxy gets the source's size, flags and stamp but no pixels; a separate IndexedItem
		// at scale 1 over src's bounds, with the same stamp, becomes the render target.
		LayoutItem dst = this.canvas = new LayoutItem().setSize(src.width, src.height);
		dst.setFlags(src.getFlagsLow());
		dst.setFlagBit2(src.hasFlagBit2());
		dst.setStamp(stamp);
		dst.setOwner(new FilterSettings());
		this.flags &= ~0x10000;
		
		dst = new IndexedItem().init(src.width, src.height, src.getFlagsLow(), 0);
		dst.setFlagBit2(src.hasFlagBit2());
		dst.setScaleAndBounds(1, src.bounds);
		dst.setOwner(new FilterSettings());
		
		dst.setStamp(stamp);
		renderState = new BrushFilter();
		renderState.setOwner(dst);
	}
	
	
	
	

	/**
	 * pendingTask is cleared first so a later resetChanges can start anew. When inactive, the
	 * image goes to the waiting placeholder only if the version is unchanged; then a snapshot is
	 * rebuilt and a refresh is posted.
	 */
	public void didUpdateCanvasImageProxy (LayoutItem img) {
		pendingTask = null;
		
		if (isActive()) {
			ReflectBase.invoke(this, resumeStartMethod, false, new Object[0]);
		} else {
			final Binding pendingSnapshot = this.pendingSnapshot;
			
			if (pendingSnapshot != null && VersionStamp.isSame(getProxy().getStamp(), img.getStamp())) {
				this.pendingSnapshot = null;
				pendingSnapshot.setView(img);
			}
			
			rebuildCanvas();
			ReflectBase.post( refreshTask );
		}
	}
	
	@Override
	public boolean shouldResume() {
		boolean canResume = super.shouldResume();
		if (hasLoadedHistory() && !isHistoryLoaded()) {
			saveHistoryFile();
			canResume = false;
		}
		
		return canResume;
	}
	
	LayoutItem getStrokeCanvas() {
		return renderState.getTargetLayer();
	}
	
	
	/** Returns the canvas for the current version: the head snapshot's content if it matches,
		otherwise a pending copy sized by the latest canvas transform while a task is running,
		or the base canvas. */
	public LayoutItem getCurrentCanvas() {
		final VersionStamp stamp = getProxy().getStamp();
		PEPaintHistorySnapshot head = ((PEPaintHistorySnapshot) this.getSnapshots().get(0));

		if (VersionStamp.isSame(head.getData(), stamp))
			return head.getContent();
		else {
			// A null from resetChanges means the base canvas is already current.
			if (resetChanges(false) == null) return getBaseCanvas();
		}
		
		final LayoutItem img = head.getContent();
		final Binding proxy = pendingSnapshot = (Binding) new Binding().setSize(img.width, img.height);
		proxy.setFlags(img.getFlagsLow());
		proxy.setFlagBit2(img.hasFlagBit2());
		proxy.setScaleAndBounds(img.scale, img.bounds);
		
		// Walks back from the current index to the newest TransformCanvasAction; its right and
		// bottom set the placeholder's size and its left and top set the origin. With none found,
		// the head's size stays.
		int count = findVersionIndex(stamp); // index of current
		while (count > 0) {
			--count;
			final BaseAction tran = history.actions.get(count);
			if (!(tran instanceof TransformCanvasAction)) continue;
			final FloatRect bounds = ((TransformCanvasAction)tran).bounds;
			
			proxy.updateSize(bounds.right, bounds.bottom);
			proxy.bounds.x = bounds.left;
			proxy.bounds.y = bounds.top;
			break;
		}
		
		return proxy;
	}
	
	
	
	
	@Override
	protected void onReset() {
		int index;
		GenericArray<SCHistorySnapshot> snaps = getSnapshots();
		index = snaps!=null ? snaps.size() : 0;
		
		while (--index >= 0) {
			((PEPaintHistorySnapshot) snaps.get(index)).leave(this);
		}
		
	}
	
	@Override
	public void startHistory() {
		super.startHistory();
		// Builds a snapshot for the current version right after history starts.
		rebuildCanvas();
	}
	
	/** Inserts a snapshot for the current version, built from the nearest earlier snapshot
		and the actions recorded after it, when that is worthwhile. */
	public void rebuildCanvas() {
		final LayoutItem canvas = this.getProxy();
		final VersionStamp stamp = canvas.getStamp();
		final int destIndex = findVersionIndex(stamp); // index of current
		// A current index of zero or less needs no new snapshot.
		if (destIndex <= 0) return;
		
		final GenericArray<SCHistorySnapshot> snaps = getSnapshots();
		int count = snaps.size();
		PEPaintHistorySnapshot back;
		int tailIndex;
		
		// Scans from the last snapshot back for one with a valid index no greater than destIndex;
		// count ends at its position, used later for insertion.
		for (;;) {
			if (count <= 0) {
				count = -1;
				back = null;
				tailIndex = -1;
				break;
			}
			
			back = (PEPaintHistorySnapshot)snaps.get(--count);
			tailIndex = back.getIndex();
			if (tailIndex != -1 && tailIndex <= destIndex) {
				break;
			}
		}
		
		// A snapshot already at destIndex leaves nothing to build.
		if (!(destIndex > tailIndex)) return;
		
		Buffer hist = this.history;
		LayoutItem fill = back.getContent();
		int fillFlags = fill.getFlagsLow();
		boolean isInvert = fill.hasFlagBit2();
		
		float fillW = fill.width, fillH = fill.height;
		
		float fillScale = fill.scale;
		CGRect fillTransform = fill.bounds;
		
		BaseAction act = null;
		
		int fillMagic = 0; // number of strokes
		int tileMagic = 0; // set once a canvas transform was found
		
		// Walks backward over the actions, so the kept transform and act are the newest ones; with
		// tailIndex 2 and destIndex 6 it inspects actions 5, 4, 3 and 2.
		for (int index = destIndex; index > tailIndex;) {
			final BaseAction tran = hist.actions.get(--index);
			
			if (tran instanceof TransformCanvasAction) {
				if (tileMagic == 0) {
					final FloatRect bb = ((TransformCanvasAction)tran).bounds;
					fillW = bb.right;
					fillH = bb.bottom;
					fillTransform = new CGRect();
					fillTransform.set(bb.left, bb.top, bb.right, bb.bottom);
					
					tileMagic = 1;
				}
			} else if (tran instanceof RectTransform) {
				if (act == null) act = tran;
				if (tran instanceof StrokeAction) {
					++fillMagic;
				}
			}
		}

		// When the newest rect action is a fill or clear, the result is a flat canvas of that
		// color, with 0 for clear.
		int baseOfs;
		int fillColor;
		if (act instanceof FillCanvasAction) {
			fillColor = ((FillCanvasAction)act).color;
			baseOfs = 1;
		} else if (act instanceof ClearCanvasAction) {
			baseOfs = 1;
			fillColor = 0;
		} else {
			baseOfs = 0;
			fillColor = 0;
		}
		
		LayoutItem replace;
		if (baseOfs!=0) {
			// an unchanged indexed canvas needs no new snapshot
			if (!(fill instanceof IndexedItem && tileMagic == 0 && fillMagic == 0)) {
				replace = new IndexedItem().init(fillW, fillH, fillFlags, fillColor);
				replace.setScaleAndBounds(fillScale, fillTransform);
				replace.setFlagBit2(isInvert);
			} else {
				replace = null;
			}
		} else {
			// Tiles are built only when the stroke canvas is ready at this exact version and there
			// was a transform, at least 8 strokes, or the newest action is a filter.
			final LayoutItem snapshot = getStrokeCanvas();
			if (snapshot.isReady() &&
					VersionStamp.isSame(snapshot.getStamp(), stamp) &&
					// don't create *one* tile only
					(tileMagic!=0 || fillMagic>=8 || act instanceof FilterCanvasAction)
			) {
				final TileGroup prefab = (TileGroup) new TileGroup().setSize(snapshot.width, snapshot.height);
				replace = prefab;
				prefab.setScaleAndBounds( snapshot.scale, snapshot.bounds );
				
				prefab.setFlags(fillFlags);
				prefab.setFlagBit2(isInvert);
				
				final int cols = prefab.getColumns(),
					rows = prefab.getRows(),
					count1 = prefab.getCount(),
					width = prefab.getTileWidth(),
					height = prefab.getTileHeight();
				
				final CGRect bgc = prefab.bounds;
				
				// After a transform, no old tile lines up, so every cell is rendered fresh.
				if (tileMagic!=0) {
					int n,m;
					
					for (n=0; n<rows; ++n) {
						for (m=0; m<cols; ++m)
							renderTile(snapshot, stamp, prefab, m,n);
					}
					
				} else {
					final CGRect scratch = new CGRect();
					
					// render the tiles touched by the actions since the back snapshot
					for (; tailIndex<destIndex; ++tailIndex) {
						final BaseAction action = hist.actions.get(tailIndex);
						if (!(action instanceof RectTransform)) continue;
						
						CGRect bound = ((RectTransform) action).transform(scratch);
						if (CGRect.isEmpty(bound)) continue;
						
						CGRect dirtyRect = CGRect.intersectInto(scratch, bound, bgc);
						if (CGRect.isNull(dirtyRect)) continue;

						// Converts the dirty rect to a tile span, rounding the end up: with width
						// 256, x1 300 and dirty width 100, firstCol is 1 and endCol is
						// (300+100+255)/256 = 2, so only column 1 is touched.
						float x1 = dirtyRect.x - bgc.x;
						float y1 = dirtyRect.y - bgc.y;
						int firstCol = (int) (x1 / width);
						int endCol = (int) ((x1 + dirtyRect.width + (width - 1)) / width);
						int endRow = (int) ((dirtyRect.height + y1 + (height - 1)) / height);
						
						for (int tileRow = (int) (y1 / height); tileRow<endRow; ++tileRow) {
							int n = tileRow * cols + firstCol;
							for (int m=firstCol; m<endCol; ++m,++n) {
								LayoutItem tile = prefab.getChild(n);
								// A cell already filled by an earlier action is not rendered
								// twice.
								if (tile == null) {
									renderTile(snapshot, stamp, prefab, m, tileRow);
								}
							}
						}
					}

					// Untouched cells reuse the back snapshot's tiles by reference, matched by
					// index.
					if (fill instanceof TileGroup) {
						TileGroup fill1 = (TileGroup) fill;
						int k;
						
						// copy references from back buffer
						for (k=0; k < count1; ++k) {
							if (prefab.getChild(k) == null) prefab.setChild( fill1.getChild(k), k);
						}
					} else {
						
						// Otherwise each empty cell gets a ChainNode over the back content,
						// covering that cell's rectangle.
						int n,k;
						for (n=0; n<rows; ++n) {
							for (k=0; k<cols; ++k) {
								if (prefab.getChild(n * cols +k) == null) {
									ChainNode baseTile = (ChainNode) new ChainNode().attachAt(width, height, fill);
									
									baseTile.bounds.set(k*width + bgc.x, n*height + bgc.y, width, height);
									prefab.setChild(baseTile, k,n);
								}
							}
						}
					}
				}
				
				// Marks the tile group complete with no error.
				prefab.onDone((ErrorInfo) null);
				
			} else {
				replace = null;
			}
		}
		
		if (replace != null) { // after the back snapshot, insert new snapshot
			// The new snapshot owns a copy of the proxy canvas's FilterSettings, made by self.
			final FilterSettings params = ((FilterSettings)canvas.getOwner()).self();
			replace.setOwner(params);
			replace.setStamp(stamp);
			PEPaintHistorySnapshot front = new PEPaintHistorySnapshot().initialize( destIndex, replace, params);
			((MutableArray) snapshots).insert(front, count + 1);
			purgeHistorySnapshots(null);
		}
	}
	
	/**
	 * Reports whether the current content is non-empty. A matching snapshot decides directly:
	 * anything but an IndexedItem counts, and an IndexedItem counts only with nonzero state.
	 * Otherwise the loop below walks back through actions: each InvertMaskAction toggles invert,
	 * and the first other rect action decides. Clear is non-empty only when inverted, a fill goes
	 * by its color, complemented when inverted (fill 0 under one invert gives ~0, so true), and
	 * any other action gives true.
	 */
	public boolean isUndoable () {
		final VersionStamp stamp = getProxy().getStamp();
		
		final GenericArray<SCHistorySnapshot> snapshots = getSnapshots();
		int count = snapshots.size();
		
		while (count > 0) {
			final PEPaintHistorySnapshot head = (PEPaintHistorySnapshot) snapshots.get(--count);
			if (VersionStamp.isSame(head.getData(), stamp)) {
				
				final LayoutItem img = head.getContent();
				return (!(img instanceof IndexedItem) || ((IndexedItem)img).state!=0);
			}
		}
		
		int index = findVersionIndex(stamp);
		
		// A version missing from the history counts as undoable.
		if (index == -1) return true;
		int color, invert = color = 0;

		while (index > 0) {
			final BaseAction action = history.actions.get(--index);
			final boolean alt;
			if (!(action instanceof RectTransform)) continue;

			alt=(action instanceof InvertMaskAction);
			
			if (!alt) {
				if (action instanceof ClearCanvasAction) return invert!=0;
				else if (action instanceof FillCanvasAction) {
					color = ((FillCanvasAction)action).color;
					return ((invert!=0) ? ~color : color)!=0;
				}
				else return true;
			}
			
			invert=~invert&1;
		}
		
		
		// With no deciding action, the base snapshot's IndexedItem state decides, complemented
		// when inverted.
		LayoutItem t1 = ((PEPaintHistorySnapshot) snapshots.get(0)).getContent();
		if (t1 instanceof IndexedItem) {
			int ft = ((IndexedItem)t1).state;
			if (invert!=0) ft = ~ft;
			return ft!=0;
		} else return true;
	}
	
	
	@Override
	public void notifyDetached () {
		// Runs resetChanges after detaching, so a pending task can be cancelled or a rebuild
		// started.
		super.notifyDetached();
		resetChanges(false);
	}
	
	@Override
	public Class<? extends SCHistorySnapshot> getSnapshotClass () {
		return PEPaintHistorySnapshot.class;
	}
	
	/** Keeps the three most recent snapshots and merges older ones into their successor
		where possible; nothing is purged while redo is possible. */
	public void purgeHistorySnapshots(LayoutItem pict) {
		int preserve = 3;
		if (canRedo()) return;
		
		GenericArray<SCHistorySnapshot> snaps = getSnapshots();
		int index = (snaps != null ? snaps.size() : 0);
		
		// Runs only with more than four snapshots; index 0 is never visited.
		if (index > 4) {
			PEPaintHistorySnapshot last = null;
			
			// With 6 snapshots, 5, 4 and 3 are kept; 2 is merged into 3 if hasAllFiles allows, and
			// last stays 3 so snapshot 1 is checked against it.
			while (index > 1) {
				--index;
				PEPaintHistorySnapshot curr = (PEPaintHistorySnapshot) snaps.get(index);
				
				boolean dont;
				if (preserve != 0) {
					dont = true;
					preserve--;
				} else if (last == null || !curr.hasAllFiles(this, last)) {
					dont = true;
				} else { // process
					curr.relocateFiles(this, last);
					// disconnect
					((MutableArray) snapshots).removeAt(index);
					this.markHistoryDirty();
					dont = false;
				}
				
				if (!dont) curr = last;
				last = curr;
			}
		}
		
	}
	
	@Override
	public LayoutItem getProxy() {
		return canvas;
	}
	
	/**
	 * True only when there is no history buffer yet the proxy stamp is non-empty.
	 */
	public boolean isEmptyHistory() {
		return (this.history == null && !VersionStamp.isEmpty(getProxy().getStamp()));
	}
	
	
	/**
	 * Found by name through reflection in resetChanges as a completion target; it only posts
	 * refreshTask.
	 */
	public void updateCanvasImageProxyIfNeeded2 () {
		ReflectBase.post( refreshTask );
	}
	
	/**
	 * Posted so resetChanges runs again after the current call returns, re-checking whether the
	 * canvas is current.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			resetChanges(false);
		}
	};
	
}
