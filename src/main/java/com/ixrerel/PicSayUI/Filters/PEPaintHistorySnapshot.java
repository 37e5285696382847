/*
 * Stores one paint history step: the painted content and the filter settings that produced it. The
 * content is either a tile group whose tiles are backed by files or a single indexed item.
 * canWrite reads a step from the stream and fills any tile it did not read from the previous
 * snapshot in the document's list. write stores only the grid positions of tiles that differ from
 * that previous snapshot. relocateFiles, hasAllFiles, leave, canStart and onFinish walk those same
 * unshared tiles to rename, check, queue, wait on, or mark their files.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.CGRect;

import app.core.GenericArray;
import com.ixrerel.PicSay.Action.RectTransform;
import com.ixrerel.Shared.ChainNode;
import com.ixrerel.Shared.ContentLocation;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.SCHistorySnapshot;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TileGroup;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.Tasks.DestinationFileTask;
import com.ixrerel.Shared.Contracts.Savable;

import java.io.IOException;

public class PEPaintHistorySnapshot extends SCHistorySnapshot implements RectTransform {

	/**
	 * Painted content of this step: canWrite sets it to a TileGroup when tiles are stored,
	 * otherwise to an IndexedItem; getData reads the version stamp from it.
	 */
	LayoutItem content;
	/**
	 * Fallback settings for getContext; canWrite replaces them with freshly read settings, and
	 * write saves their effect and strength.
	 */
	private FilterSettings state;

	/* (non-Javadoc)
	 * @see com.ixrerel.PicSay.Action.RectTransform#transform(IxraRio.CGRect)
	 */
	@Override
	public CGRect transform(CGRect rc) {
		// Any input rectangle maps to the infinite rectangle, so the affected area always covers
		// everything.
		return CGRect.INFINITE;
	}

	/**
	 * Returns null without storing content or settings when setIndex rejects the index, otherwise
	 * this snapshot for chaining.
	 */
	public PEPaintHistorySnapshot initialize(int index, LayoutItem content, FilterSettings state) {
		if (setIndex(index) == null) return null;

		this.content = content;
		this.state = state;

		return this;
	}

	public FilterSettings getContext() {
		// canWrite makes the settings it reads the content's owner, so that owner wins; any other
		// owner falls back to the stored state.
		Object owner = content.getOwner();
		if (owner instanceof FilterSettings) return (FilterSettings)owner;

		return state;
	}

	public void relocateFiles(HistoryDocument doc, PEPaintHistorySnapshot previous) {
		// Nothing happens unless both this content and the given snapshot's content are tile
		// groups with the same tile count.
		if (content instanceof TileGroup) {
			TileGroup tileGroup = (TileGroup)content;
			int capacity = tileGroup.getCount();

			// only when the given snapshot is tiled with the same tile count
			TileGroup sourceGroup = null;
			LayoutItem childContent = previous.getContent();
			if (childContent instanceof TileGroup) {
				TileGroup p = (TileGroup)childContent;
				if (p.getCount() == capacity) sourceGroup = p;
			}

			if (sourceGroup != null) {
				VersionStamp stamp = previous.getData();
				int columns = sourceGroup.getColumns();
				GenericArray<SCHistorySnapshot> items = doc.getSnapshots();
				// Sharing is judged against the snapshot just before this one in the list; at
				// index 0 or when absent there is none, and a ChainNode tile then counts as shared
				// with itself.
				int history_index = items.indexOf(this);

				TileGroup lastValid = null;
				if (history_index > 0) {
					--history_index;
					childContent = ((PEPaintHistorySnapshot)items.get(history_index)).getContent();
					if (childContent instanceof TileGroup) {
						TileGroup p = (TileGroup)childContent;
						if (p.getCount() == capacity) lastValid = p;
					}
				}
				
				for (int n = 0; n < capacity; ++n) {
					LayoutItem item = tileGroup.getChild(n);

					// dont need to move if shared with previous
					LayoutItem lastItem = (lastValid != null) ? lastValid.getChild(n) : (item instanceof ChainNode) ? item : null;
					if (lastItem == item) continue;

					// dont move if the tile differs from the given snapshot's tile
					if (item != sourceGroup.getChild(n)) continue;

					Dependable dependable = item.getModel();
					if (dependable != null) {
						String oldName = dependable.getPath();

						// Files are named by row then column: with 4 columns, slot 6 becomes
						// snapshot_1_2.
						String fileName = "snapshot_"+(n/columns)+"_"+(n%columns);
						ContentLocation destContentLoc = doc.buildFileRef(stamp, fileName, oldName);
						dependable.setTarget(destContentLoc);
						// Only a tile that still has a source file is renamed; when renameTo
						// returns false the source is left unchanged, and when it throws the
						// source is cleared to null.
						if (!dependable.isSourceNull()) {
							try {
								java.io.File src = new java.io.File(dependable.getSourceName());
								java.io.File dest = new java.io.File(destContentLoc.getPath());
								if (!src.renameTo(dest)) continue;
							} catch(Exception e) {
								destContentLoc = null;
							}
							dependable.updateSource(destContentLoc);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads this step's body after the base check, in the order write emits it: stamp, brush
	 * effect, strength, bounds, format and tile count. Returns false on a non-positive width or
	 * height, a format outside 1 to 4, or a negative count.
	 */
	@Override
	public boolean canWrite(HistoryDocument doc, DataStream stream) {
		if (super.canWrite(doc, stream) == false) return false;

		LayoutItem childContent = null;
		GenericArray<SCHistorySnapshot> items = doc.getSnapshots();
		int history_index = items.indexOf(this);
		if (history_index > 0) {
			--history_index;
			childContent = ((PEPaintHistorySnapshot)items.get(history_index)).getContent();
		}
		
		// The new settings become the owner of the built content, so getContext returns them
		// afterwards.
		FilterSettings settings = state = new FilterSettings();
		VersionStamp stamp = VersionStamp.read(stream);
		BrushSettings effect = BrushSettings.read(doc, stream);
		if (effect != null) effect.enter();
		settings.effect = effect;
		settings.strength = stream.readFloat();

		int x = stream.getSize();
		int y = stream.getSize();
		int w = stream.getSize();
		int h = stream.getSize();
		if (w <= 0 || h <= 0) return false;

		int format = stream.getSize();
		if (format <= 0 || format > 4) return false;

		// Format 4 sets flag bit 2 on the group and on each tile read from the stream.
		boolean double_p = format == 4;
		int capacity = stream.getSize();
		if (capacity < 0) return false;

		LayoutItem node = null;
		if (capacity > 0) {
			// Tiles not stored here come from the previous snapshot's content, so a tiled step
			// with no predecessor fails to read.
			if (childContent == null) return false;

			String preferredExt = (format == 1) ? "msk" : "png";

			TileGroup tileGroup = (TileGroup)new TileGroup().setSize(w, h);
			node = tileGroup;
			tileGroup.setFlags(format);
			tileGroup.setFlagBit2(double_p);
			tileGroup.bounds.x = x;
			tileGroup.bounds.y = y;

			CGRect bounds = tileGroup.bounds;

			int columns = tileGroup.getColumns();
			int rows = tileGroup.getRows();
			int tilesTotal = columns * rows;

			int tileWidth = tileGroup.getTileWidth();
			int tileHeight = tileGroup.getTileHeight();

			// tiles stored with this snapshot
			for (int n = 0; n < capacity; ++n) {
				int column = stream.getSize();
				int row = stream.getSize();

				TimImageProxy tile = TimImageProxy.create(tileWidth, tileHeight, format);
				tile.setFlagBit2(double_p);

				CGRect rc = tile.bounds;
				// Tile bounds are offset by the group origin: with 64-pixel tiles and origin x 10,
				// column 2 starts at x 138.
				rc.set(column * tileWidth + bounds.x, row * tileHeight + bounds.y, tileWidth, tileHeight);
				tile.setScaleAndBounds(1.f, rc);
				tileGroup.setChild(tile, column, row);

				String fileName = "snapshot_"+row+"_"+column;
				// Each stored tile gets a file reference named by row then column, the same scheme
				// relocateFiles uses.
				tile.setDependable(Dependable.create(doc.buildFileRef(stamp, fileName, preferredExt), tile));
			}

			// remaining tiles come from the previous snapshot's content
			if (childContent instanceof TileGroup && ((TileGroup)childContent).getCount() == tilesTotal) {
				// Empty slots reuse the previous group's tile objects by identity, which is what
				// the sharing tests in write, leave and onFinish compare against.
				TileGroup psrc = (TileGroup)childContent;
				for (int n = 0; n < tilesTotal; ++n) {
					if (tileGroup.getChild(n) != null) continue;
					LayoutItem child = psrc.getChild(n);
					tileGroup.setChild(child, n);
				}
			} else {
				// Without a matching previous group, each empty slot gets a ChainNode attached to
				// the previous content over that tile's area.
				for (int row = 0; row < rows; ++row) {
					for (int column = 0; column < columns; ++column) {
						if (tileGroup.getChild((row * columns) + column) != null) continue;

						ChainNode lazy = (ChainNode)new ChainNode().attachAt(tileWidth, tileHeight, childContent);

						CGRect rc = lazy.bounds;
						rc.set(column * tileWidth + bounds.x, row * tileHeight + bounds.y, tileWidth, tileHeight);
						lazy.setScaleAndBounds(1.f, rc);
						tileGroup.setChild(lazy, column, row);
					}
				}
			}

			tileGroup.onDone(null);
			tileGroup.setOwner(settings);
			tileGroup.setStamp(stamp);
		} else {
			// Untiled content reads one more integer, the IndexedItem state, which write emits
			// after the zero tile count.
			int state = stream.getSize();
			node = new IndexedItem().init(w, h, format, state);
			node.setFlagBit2(double_p);
			node.bounds.x = x;
			node.bounds.y = y;
			node.setOwner(settings);
			node.setStamp(stamp);
		}

		content = node;
		return true;
	}

	@Override
	public VersionStamp getData() {
		// The stamp lives on the content, so content must be set before this is called.
		return content.getStamp();
	}

	@Override
	public void write(HistoryDocument doc, DataStream stream) throws IOException {
		super.write(doc, stream);

		VersionStamp.write(getData(), stream);
		BrushSettings.write(state.getEffect(), doc, stream);
		stream.writeFloat(state.getStrength());
		// Bounds and size are cast to int, so fractional values are truncated on save.
		stream.writeInt((int)content.bounds.x);
		stream.writeInt((int)content.bounds.y);
		stream.writeInt((int)content.width);
		stream.writeInt((int)content.height);
		stream.writeInt(content.getFlagsLow());

		if (content instanceof TileGroup) {
			TileGroup tileGroup = (TileGroup)content;
			int capacity = tileGroup.getCount();
			int columns = tileGroup.getColumns();

			// only tiles not shared with the previous snapshot are saved
			TileGroup sourceGroup = null;
			GenericArray<SCHistorySnapshot> items = doc.getSnapshots();
			int history_index = items.indexOf(this);
			if (history_index > 0) {
				--history_index;
				LayoutItem childContent = ((PEPaintHistorySnapshot)items.get(history_index)).getContent();
				if (childContent instanceof TileGroup) {
					TileGroup p = (TileGroup)childContent;
					if (p.getCount() == capacity) sourceGroup = p;
				}				
			}

			// Both passes use the same sharing test; the first pass counts the changes so the
			// count can precede the column and row pairs the second pass writes.
			int tileChanges = 0;
			for (int n = 0; n < capacity; ++n) {
				LayoutItem item = tileGroup.getChild(n);
				LayoutItem lastItem = (sourceGroup != null) ? sourceGroup.getChild(n) : (item instanceof ChainNode) ? item : null;
				if (lastItem == item) continue;

				++tileChanges;
			}
			stream.writeInt(tileChanges);
			for (int n = 0; n < capacity; ++n) {
				LayoutItem item = tileGroup.getChild(n);
				LayoutItem lastItem = (sourceGroup != null) ? sourceGroup.getChild(n) : (item instanceof ChainNode) ? item : null;
				if (lastItem == item) continue;

				// Slots are row-major: with 4 columns, slot 6 is column 2, row 1.
				int column = n % columns;
				int row = n / columns;
				stream.writeInt(column);
				stream.writeInt(row);
			}
		} else {
			// State defaults to 0 when the content is not an IndexedItem.
			Object state = 0;
			if (content instanceof IndexedItem) state = ((IndexedItem)content).state;
			
			stream.writeInt(0); // no tiles
			stream.writeInt((Integer)state);
		}
	}

	/**
	 * Returns true only when the given snapshot holds a tile group with the same count and every
	 * unshared tile has a model with no source; untiled content yields false. An unshared tile
	 * that still has a source is reset if it is ready.
	 */
	public boolean hasAllFiles(HistoryDocument doc, PEPaintHistorySnapshot previous) {
		if (content instanceof TileGroup) {
			TileGroup tileGroup = (TileGroup)content;
			int capacity = tileGroup.getCount();

			TileGroup sourceGroup = null;
			LayoutItem childContent = previous.getContent();
			if (childContent instanceof TileGroup) {
				TileGroup p = (TileGroup)childContent;
				if (p.getCount() == capacity) sourceGroup = p;
			}
			boolean result = sourceGroup != null;

			GenericArray<SCHistorySnapshot> items = doc.getSnapshots();
			int history_index = items.indexOf(this);

			TileGroup lastValid = null;
			if (history_index > 0) {
				--history_index;
				childContent = ((PEPaintHistorySnapshot)items.get(history_index)).getContent();
				if (childContent instanceof TileGroup) {
					TileGroup p = (TileGroup)childContent;
					if (p.getCount() == capacity) lastValid = p;
				}				
			}

			for (int n = 0; n < capacity; ++n) {
				LayoutItem item = tileGroup.getChild(n);
				LayoutItem lastItem = (lastValid != null) ? lastValid.getChild(n) : (item instanceof ChainNode) ? item : null;

				// tiles shared with the previous snapshot need no files of their own
				if (lastItem == item) continue;

				Dependable dependable = item.getModel();
				if (dependable == null) result = false;
				else if (!dependable.isSourceNull()) {
					if (item.isReady()) item.reset();
					result = false;
				}
			}
			return result;
		}
		return false;
	}

	public LayoutItem getContent() {
		return content;
	}

	@Override
	public void onFinish(HistoryDocument doc) {
		if (content instanceof TileGroup) {
			GenericArray<SCHistorySnapshot> items = doc.getSnapshots();
			int history_index = items.indexOf(this);
			// Reads the previous entry without a range check, so this snapshot is expected at
			// index 1 or later.
			LayoutItem parentContent = ((PEPaintHistorySnapshot)items.get(history_index-1)).getContent();

			TileGroup tileGroup = (TileGroup)content;
			int capacity = tileGroup.getCount();

			TileGroup sourceGroup = null;
			if (parentContent instanceof TileGroup) {
				TileGroup p = (TileGroup)parentContent;
				if (p.getCount() == capacity) sourceGroup = p;
			}

			for (int n = 0; n < capacity; ++n) {
				LayoutItem item = tileGroup.getChild(n);

				// skip tiles shared with previous
				LayoutItem lastItem = (sourceGroup != null) ? sourceGroup.getChild(n) : (item instanceof ChainNode) ? item : null;
				if (lastItem == item) continue;

				Dependable dependable = item.getModel();
				if (dependable != null) {
					// cancel a pending load of a tile that is not ready yet
					if (!item.isReady()) {
						ObjectTask task = TaskManager.getInstance().findPendingFor(item);
						if (task != null) task.cancel();
					}

					// Every unshared tile with a model is marked pending, whether or not a load
					// task was found and cancelled.
					doc.markLoadPending(dependable);
				}
			}
		}
	}

	/**
	 * Returns false while a non-ChainNode tile is unavailable. That is a tile without a source
	 * that has no destination task and is not ready, or a tile whose source file is missing and
	 * that is not ready. A ready tile whose file is missing drops its source and marks the history
	 * dirty.
	 */
	@Override
	public boolean canStart(HistoryDocument doc) {
		if (content instanceof TileGroup) {
			TileGroup tileGroup = (TileGroup)content;
			int capacity = tileGroup.getCount();
			for (int n = 0; n < capacity; ++n) {
				LayoutItem item = tileGroup.getChild(n);
				// ChainNode tiles have no files of their own and never block starting.
				if (item instanceof ChainNode) continue;

				Dependable dependable = item.getModel();
				if (dependable == null) {
					continue;
				} else if (dependable.isSourceNull()) {
					// dont start while a tile without source is neither being moved nor ready
					if (TaskManager.getInstance().findByClassAndOwner(DestinationFileTask.class, (Savable)item) == null) {
						if (item.isReady()) continue;

						return false;
					}
				} else {
					try {
						java.io.File src = new java.io.File(dependable.getSourceName());
						if (src.exists()) continue;

						// source file is gone: a ready tile drops its source
						if (item.isReady()) {
							dependable.updateSource(null);
							doc.markHistoryDirty();
							continue;
						}

						return false;
					} catch(Exception e) {
						// file check failures are ignored
					}
				}
			}
		}
		return true;
	}

	/**
	 * Uses the same sharing test as write, so the tiles it queues are the ones write lists;
	 * canStart looks these tasks up by class and tile.
	 */
	@Override
	public void leave(HistoryDocument doc) {
		if (content instanceof TileGroup) {
			TileGroup tileGroup = (TileGroup)content;
			int capacity = tileGroup.getCount();
			GenericArray<SCHistorySnapshot> items = doc.getSnapshots();
			int history_index = items.indexOf(this);

			TileGroup lastValid = null;
			if (history_index > 0) {
				--history_index;
				LayoutItem childContent = ((PEPaintHistorySnapshot)items.get(history_index)).getContent();
				if (childContent instanceof TileGroup) {
					TileGroup p = (TileGroup)childContent;
					if (p.getCount() == capacity) lastValid = p;
				}				
			}
			for (int n = 0; n < capacity; ++n) {
				LayoutItem item = tileGroup.getChild(n);
				LayoutItem lastItem = (lastValid != null) ? lastValid.getChild(n) : (item instanceof ChainNode) ? item : null;
				if (lastItem == item) continue; // dont move if shared with previous

				// queue a move to the destination for tiles without a source
				Dependable dependable = item.getModel();
				if (dependable == null) continue;
				else if (dependable.isSourceNull()) {
					DestinationFileTask.load((Savable)item, dependable, "destination", null, null) ;
					continue;
				}
			}
		}
	}
}
