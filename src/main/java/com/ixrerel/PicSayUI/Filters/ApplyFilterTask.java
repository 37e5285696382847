/*
 * Rebuilds a layer at a given history version in the background. Both start methods pick a
 * starting image: the newest usable snapshot after the result's own version, or for startTask the
 * base canvas if that is closer. A draw or sampling task copies that image into the result and
 * then calls didLoadFromSnapshot, and the actions from the start up to the end version are kept
 * for replay. didLoadFromSnapshot stamps the loaded layer and either delivers it or schedules
 * doInBackground, which replays the Transformable actions through a BrushFilter. A filter passed
 * in is started by the start method and stopped in didFinish.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.CGRect;

import app.core.ErrorInfo;
import app.core.GenericArray;
import app.core.ReflectBase;

import com.ixrerel.PicSay.Action.RectTransform;
import com.ixrerel.PicSay.Action.StrokeAction;
import com.ixrerel.PicSay.Action.TransformCanvasAction;
import com.ixrerel.PicSay.Action.Transformable;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.ArrayAccumulator;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.SCHistorySnapshot;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TileGroup;
import com.ixrerel.Shared.TimestampList;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;
import com.ixrerel.Shared.Tasks.SCImageTask;
import com.ixrerel.Shared.Tasks.TileSampleTask;

import java.lang.reflect.Method;

public class ApplyFilterTask extends SCImageTask {
	
	/**
	 * Reflected callback handed to the draw and sampling tasks; its parameter types must match
	 * didLoadFromSnapshot exactly.
	 */
	static Method didLoadMethod = ReflectBase.findMethod(ApplyFilterTask.class, "didLoadFromSnapshot",
			new Class[] {LayoutItem.class, ErrorInfo.class, LayoutItem.class});

	BrushFilter filter;

	/**
	 * Supplies the owner and version stamp for the loaded layer; it is cleared once used.
	 */
	PEPaintHistorySnapshot snapshot;
	
	VersionStamp pictureSource;
	
	/**
	 * Actions still to replay after the start image; null or empty means the loaded image is
	 * already final.
	 */
	private TimestampList history;
	
	/**
	 * Returns null without scheduling anything when a full render is needed. That happens when the
	 * start image is a TileGroup, or when a TransformCanvasAction lies in the pending range.
	 */
	static ApplyFilterTask startTask(HistoryDocument history, VersionStamp endTime, 
			LayoutItem result, 
			BrushFilter filter, Object target, Method callback) {
		boolean needsFullRender = false;
		ApplyFilterTask precursorTask = null;
		
		VersionStamp baseline = result.isReady() ? result.getStamp() : history.getVersion();
		GenericArray<SCHistorySnapshot> cache = history.getSnapshots();
		
		int endIndex = history.findVersionIndex(endTime);
		
		int snapStart;
		if (result.isReady())
			snapStart = history.findVersionIndex(baseline);
		else
			snapStart = -1;
		
		// Find best one: the newest snapshot between the result's version and the end version
		int snapshotCount = cache.size();
		LayoutItem microSnap;
		int microSnapIndex;
		PEPaintHistorySnapshot snapshot;
		while (true) {
			if (snapshotCount <= 0) {
				microSnapIndex = snapStart;
				microSnap = null;
				snapshot = null;
				break;
			}
			snapshotCount--;
			snapshot = (PEPaintHistorySnapshot) cache.get(snapshotCount);
			if (snapshot.getContent() != result) {
				microSnapIndex = snapshot.getIndex();
				// A snapshot qualifies only at or before the end version and, when the result
				// already holds a version, strictly after it; if none qualifies, the result's own
				// index becomes the start.
				if (microSnapIndex <= endIndex && (snapStart == -1 || microSnapIndex > snapStart)) {
					microSnap = snapshot.getContent();
					break;
				}
			}
		}
		
		// -1 (no ready result and no snapshot) means replay from the first action.
		if (microSnapIndex == -1)
			microSnapIndex = 0;
		
		// use whatever the current layer is if its closer
		LayoutItem layer;
		int layerIndex;
		if (history instanceof PaintHistoryController
				&& (layer = ((PaintHistoryController) history).getBaseCanvas()) != result
				&& layer.isReady()
				&& (layerIndex = history.findVersionIndex(layer.getStamp())) <= endIndex
				&& (microSnapIndex == -1 || layerIndex >= microSnapIndex)) {
			microSnapIndex = layerIndex;
			snapshot = null;
		}
		else
			layer = microSnap;
		
		// a canvas transform in the pending actions needs a full render
		if (!(layer instanceof TileGroup)) {
			ArrayAccumulator actions = history.history;
			// Scans only the pending range from the start index up to, not including, the end
			// index.
			for (int i = microSnapIndex; i < endIndex; i++) {
				if (actions.actions.get(i) instanceof TransformCanvasAction) {
					needsFullRender = true;
					break;
				}
			}
		}
		else
			needsFullRender = true;
		
		if (!needsFullRender) {
			// clear the buffer
			result.reset2();
			
			TimestampList addedActions = null;
			// For example, start 3 and end 7 pass 4 as the count; 0 or less leaves no actions, so
			// the loaded image is delivered as is.
			int addedCount = endIndex - microSnapIndex;
			if (addedCount > 0)
				addedActions = history.history.subList(microSnapIndex, addedCount);
			
			precursorTask = (ApplyFilterTask) new ApplyFilterTask().attach(result);
			precursorTask.history = addedActions;
			
			if (filter!= null) {
				precursorTask.filter = filter;
				filter.setOwner(result);
				filter.ensureStarted();
			}
			
			TaskManager manager = TaskManager.getInstance();
			precursorTask.addTarget(target, callback);
			manager.addTask(precursorTask);
			
			// With a start image, the draw task copies it into result and then calls
			// didLoadFromSnapshot; without one, replay runs directly on the cleared result.
			if (layer != null) {
				result.releaseRef();
				precursorTask.snapshot = snapshot;
				BitmapDrawTask.create(layer, result, precursorTask, didLoadMethod, true);
			}
			else
				precursorTask.scheduleRun();
		}
		
		return precursorTask;
	}

	/**
	 * creates an apply task for a given point in time for a canvas
	 * @param history owner of actions to preform
	 * @param endTime version to stop processing
	 * @param result container of the end result version
	 * @param effect
	 * @param useSnapshotVersion
	 * @param target
	 * @param callback
	 * @return
	 */
	static ApplyFilterTask startTaskFromSnapshot(HistoryDocument history, 
			VersionStamp endTime, 
			LayoutItem result, BrushFilter effect, 
			boolean useSnapshotVersion, 
			Object target, Method callback) {
		
		// The strict index marks the result's exact version; changed tiles are masked below only
		// when it is found.
		int resultIndex;
		if (result.isReady())
			resultIndex = history.findVersionIndexStrict(result.getStamp());
		else
			resultIndex = -1;
		
		int snapStart;
		if (result.isReady())
			snapStart = history.findVersionIndex(result.getStamp());
		else
			snapStart = -1;
		
		int endIndex = history.findVersionIndex(endTime);
		
		GenericArray<SCHistorySnapshot> snapshots = history.getSnapshots();
		
		PEPaintHistorySnapshot snapshot;
		int baseIndex;
		int snapshotCount = snapshots.size();
		while (true) {
			if (snapshotCount <= 0) {
				snapshot = null;
				baseIndex = snapStart;
				break;
			}
			snapshotCount--;
			snapshot = (PEPaintHistorySnapshot) snapshots.get(snapshotCount);
			LayoutItem bufferPtr = snapshot.getContent();
			
			// TileGroup snapshots are used only when the result is at scale 1.
			if (bufferPtr != result && (result.scale == 1 || !(bufferPtr instanceof TileGroup))) {
				baseIndex = snapshot.getIndex();
				if (baseIndex <= endIndex && (snapStart == -1 || baseIndex > snapStart)) {
					break;
				}
			}
		}
		
		if (baseIndex == -1)
			baseIndex = 0;
		
		// Stops at the snapshot's own version, so the count below becomes 0 and nothing is
		// replayed after it.
		if (useSnapshotVersion && snapshot != null) {
			endTime = snapshot.getData();
			endIndex = baseIndex;
		}
		
		result.reset2();
		
		TimestampList addedActions = null;
		int addedCount = endIndex - baseIndex;
		if (addedCount > 0) {
			addedActions = history.history.subList(baseIndex, addedCount);
		}
		ApplyFilterTask newTask = (ApplyFilterTask) new ApplyFilterTask().attach(result);
		newTask.history = addedActions;
		newTask.pictureSource = endTime != null ? endTime.toStamp() : null;
		
		newTask.filter = effect;
		// listen for the completed result
		TaskManager manager = TaskManager.getInstance();
		newTask.addTarget(target, callback);
		manager.addTask(newTask);
		
		if (snapshot != null) {
			newTask.snapshot = snapshot;
			
			LayoutItem content = snapshot.getContent();
			float w = content.width,h = content.height;
			
			// Indexed content needs no draw task. The result, or a new IndexedItem that becomes
			// the task target, takes its size, state and bounds, and didLoadFromSnapshot runs at
			// once.
			if (content instanceof IndexedItem) {
				int state = ((IndexedItem) content).state;
				
				IndexedItem resultImage;
				if (result instanceof IndexedItem) {
					resultImage = (IndexedItem) result;
					resultImage.updateSize(w, h);
					resultImage.state = ((IndexedItem)content).state;
					resultImage.onDone(null);
				}
				else {
					resultImage = new IndexedItem().init(w, h, content.getFlagsLow(), state);
					resultImage.setFlagBit2(content.hasFlagBit2());
					newTask.setTarget(resultImage, true);
					
					if(effect != null)
						effect.setOwner(resultImage);
				}
				
				resultImage.bounds.copyFrom(content.bounds);
				resultImage.releaseRef();
				
				if (effect!= null) {
					effect.setOwner(resultImage);
					effect.ensureStarted();
				}
				// immediately trigger the content
				newTask.didLoadFromSnapshot(resultImage, null, content);
			}
			else {
				TimImageProxy activeCopy = null;
				
				// The result is reused only when it is a TimImageProxy of exactly the snapshot's
				// size; otherwise the filter's saved proxy, or else a new one, becomes the task
				// target.
				if (result instanceof TimImageProxy) {
					activeCopy = (TimImageProxy) result;
					if (w != activeCopy.width || h != activeCopy.height) {
						activeCopy = null;
					}
				}
				
				if (activeCopy == null) {
					if (effect != null)
						activeCopy = effect.reuseProxy(w, h);
					if (activeCopy == null) {
						activeCopy = TimImageProxy.create(w, h, content.getFlagsLow());
						activeCopy.setFlagBit2(content.hasFlagBit2());
					}
					newTask.setTarget(activeCopy,true);
				}
				
				activeCopy.bounds.copyFrom(content.bounds);
				activeCopy.releaseRef();
				
				if (effect!= null) {
					effect.setOwner(activeCopy);
					effect.ensureStarted();
				}
				
				if (content instanceof TileGroup) {
					boolean[] mask = null;
					// Builds one flag per tile, set for tiles touched by actions between the
					// snapshot and the result's exact version; the mask stays null when that
					// version is unknown.
					if (resultIndex != -1) {
						TileGroup tiles = (TileGroup) content;
						int columns = tiles.getColumns();
						tiles.getRows();
						int tileCount = tiles.getCount();
						int tileWidth = tiles.getTileWidth();
						int tileHeight = tiles.getTileHeight();
						mask = new boolean[tileCount];
						CGRect bounds = tiles.bounds;
						
						// mark the tiles touched by the actions between the snapshot and the result version
						CGRect transform = new CGRect();
						int startLoop = baseIndex, endLoop = resultIndex;
						
						// The two indices may come in either order; swapping makes the loop run
						// from the lower one to the higher one.
						if (startLoop >= endLoop) {
							int t = startLoop;startLoop = endLoop;endLoop = t;
						}
						
						ArrayAccumulator actions = history.history;
						for ( ; startLoop < endLoop; startLoop++) {
							BaseAction actionPtr = actions.actions.get(startLoop);
							
							if (actionPtr instanceof RectTransform) {
								CGRect changed = ((RectTransform)actionPtr).transform(transform);
								
								if (!CGRect.isEmpty(changed)) {
									CGRect clippedT = CGRect.intersectInto(transform, changed, bounds);
									
									if (!CGRect.isNull(clippedT)) {
										float x = clippedT.x - bounds.x;
										float y = clippedT.y - bounds.y;
										// Tile index is row × columns + column. With 256-pixel
										// tiles, a change at x offset 300 and width 100 gives tx 1
										// and txend (300 + 100 + 255) / 256 = 2, so only column 1
										// is marked.
										int tx = (int) (x / tileWidth);
										int ty = (int) (y / tileHeight);
										
										int txend = (int) ((x+clippedT.width+(tileWidth-1))/tileWidth);
										int tyend = (int) ((y+clippedT.height+(tileHeight-1))/tileHeight);
										
										if (tx == 0 && ty == 0 && txend == tileWidth && tyend == tileHeight) {
											for (int i = tileCount; i-->0; ) {
												mask[i] = true;
											}
											break;
										}
										
										for ( ; ty < tyend; ty++) {
											int rollover = ty * columns;
											for (int _tx = tx ; _tx < txend; _tx++)
												mask[rollover+_tx] = true;
										}
									}
								}
							}
						}
					}
					TileSampleTask.startSampling(content, activeCopy, mask, newTask, didLoadMethod, true);
				}
				else {
					BitmapDrawTask.create(content, activeCopy, newTask, didLoadMethod, true);
				}
			}
		}
		else {
			// Without a snapshot, the filter draws on result directly and replay is scheduled at
			// once.
			if (effect!= null) {
				effect.setOwner(result);
				effect.ensureStarted();
			}
			
			newTask.scheduleRun();
		}
		
		return newTask;
	}
		
	/**
	 * Stops the filter given by a start method; a filter made inside doInBackground is stopped
	 * there instead.
	 */
	@Override
	public void didFinish() {
		if (filter != null) {
			filter.ensureStopped();
		}
		
		super.didFinish();
	}

	/**
	 * A null layer from the draw or sampling task delivers a null result.
	 */
	public void didLoadFromSnapshot(LayoutItem proxy, ErrorInfo error,LayoutItem snapshotContent) {
		if (proxy == null) {
			deliverResult(null);
		}
		else {
			if ( this.snapshot != null) {
				proxy.setOwner(this.snapshot.getContext().self());
				proxy.setStamp(snapshot.getData());
				this.snapshot = null;
			}
			else {
				// Without a snapshot, the loaded content came from the base canvas, so owner and
				// stamp are copied from it; its owner must be a FilterSettings.
				proxy.setOwner(((FilterSettings) snapshotContent.getOwner()).self());
				proxy.setStamp(snapshotContent.getStamp());
			}
			
			if (this.history == null || this.history.size() == 0)
			{
				proxy.onDone(null);
				deliverResult(proxy);
			}
			else
				this.scheduleRun();
		}
	}
	
	@Override
	public void doInBackground() {
		LayoutItem _result = (LayoutItem) getResult();
		
		BrushFilter newFilter = this.filter;
		
		// Without a filter from the start method, a temporary one owned by the result is made here
		// and stopped after the loop.
		boolean ownsFilter = newFilter == null;
		if (ownsFilter) {
			newFilter = new BrushFilter();
			newFilter.setOwner(_result);
			newFilter.ensureStarted();
		}
		
		TimestampList history = this.history;
		int actionCount = history != null ? history.size() : 0;
		for (int i = 0; i < actionCount; i++) {
			// Cancelling stops the replay, but the partly replayed layer is still finished and
			// delivered below.
			if (isCancelled())
				break;
			
			BaseAction action = history.actions.get(i);
			if (action instanceof Transformable) {
				// Each replayed action sees its own timestamp through the filter.
				newFilter.currentStamp = history.timestamps[i];
				if (action instanceof StrokeAction && _result instanceof IndexedItem) {
					// strokes need a full image, so convert the indexed result into a proxy
					_result.onDone(null);
					
					float w = _result.width, h = _result.height;
					TimImageProxy proxy = newFilter.reuseProxy(w, h);
					
					if (proxy == null) {
						proxy = TimImageProxy.create(w, h,_result.getFlagsLow());
						proxy.setFlagBit2(_result.hasFlagBit2());
					}
					
					proxy.setScaleAndBounds(1, _result.bounds);
					proxy.setOwner(((FilterSettings)_result.getOwner()).self());
					proxy.setStamp(_result.getStamp());
					
					newFilter.setOwner(proxy);
					
					_result = proxy;
				}
				
				newFilter.applyChange(action);
			}
		}
		
		// The filter's owner is delivered rather than _result, because a stroke may have moved the
		// filter onto a new proxy.
		LayoutItem outLayer = (LayoutItem) newFilter.getOwner();
		
		outLayer.onDone(null);
		
		if (ownsFilter)
			newFilter.ensureStopped();
		
		deliverResult(outLayer);
	}
	
	public VersionStamp getPictureSource() {
		return this.pictureSource;
	}

}
