/*
 * Singleton that loads sticker data in the background and tells listeners when it is ready.
 * ensureIds and ensureCategories start the raw table loaders, and their callbacks didLoadIds and
 * didLoadCategories store the tables and notify ManagerListeners once both tables exist. Each
 * sticker request becomes a StickerEntry in a queue. A single StickerLoader task drains the queue
 * through takeNext, decodes each entry from assets and calls finishLoad, which passes the entry to
 * every EntryListener. The queue's lock guards both the queue and the loader field shared with
 * that task.
 */
package com.ixrerel.PicSay.sticker;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;

import app.core.GenericArray;
import app.core.MutableArray;
import app.core.ReflectBase;
import app.view.AppSession;
import app.view.Graphics;
import app.view.PlatformCompat;
import app.view.Scale;

import com.ixrerel.ExposedBufferedInputStream;
import com.ixrerel.PicSayUI.Legacy.DrawUtils;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picture.PictureDecoder;
import com.ixrerel.picture.StrokeStyle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

public class StickerManager extends ReflectBase {
	public static interface EntryListener {
		void onEntryLoaded(StickerEntry entry);
	}

	public static interface ManagerListener extends EntryListener {
		void onManagerLoaded(StickerManager manager);
	}

	final static StickerManager instance = new StickerManager();

	public static StickerManager getInstance() {
		return instance;
	}

	/**
	 * This is resolved once by name; finishLoad uses it to reach didLoadSticker through invoke.
	 */
	private final static Method didLoadMethod = StickerManager.findMethod(StickerManager.class, "didLoadSticker", new Class[] { StickerEntry.class });

	public static class StickerListeners implements Iterable<EntryListener> {

		/**
		 * Weak keys let a listener be collected without being removed; the values are unused.
		 */
		private final WeakHashMap<EntryListener, Object> entries = new WeakHashMap<EntryListener, Object>();

		public void add(EntryListener listener) {
			entries.put(listener, null);
		}

		public void remove(EntryListener listener) {
			entries.remove(listener);
		}

		@Override
		public Iterator<EntryListener> iterator() {
			// Iterating over a snapshot lets listeners add or remove themselves during a callback
			// without disturbing the loop.
			return new ArrayList<EntryListener>(entries.keySet()).iterator();
		}
	};

	public static class StickerLoader extends ObjectTask {

		@Override
		public void doInBackground() {
			StickerManager manager = StickerManager.getInstance();
			StickerEntry entry;
			InputStream is = null;
			PictureDecoder decoder = null;

			byte[] buf = null;
			BitmapFactory.Options opts = null;
			// The buffer, the options object and the decoder are each created at most once and
			// reused for every entry this task takes.
			AssetManager am = AppSession.getContext().getAssets();

			// Runs until takeNext finds the queue empty, which also clears the manager's loader
			// field so that a later startLoader creates a new task.
			while ((entry = manager.takeNext()) != null) {
				// This is the special entry set up by StickerEntry.resolve: a fixed 100-unit
				// horizontal line instead of file data.
				if (entry.index == 0x10000) {
					entry.loaded = true;
					StrokeStyle style = new StrokeStyle();
					Path p = new Path();
					p.moveTo(0, 0);
					p.lineTo(100, 0);
					style.path = p;
					style.right = 100;
					style.bottom = 0;
					style.maxWidth = 5;
					style.closed = true;
					entry.content = style;
				} else {
					// read sticker data
					is = null;
					try {
						String name = entry.getStringId();
						// load bundled sticker
						String fileName = String.valueOf(entry.getType())
								+ File.separator + 'p' + name;
						is = am.open(fileName);
					} catch (Throwable e) {
					}

					if (is != null) {
						try {
							if (buf == null)
								buf = new byte[4096];
							is = new ExposedBufferedInputStream(is, buf);

							// check sticker signature
							is.mark(4);
							byte[] sig = new byte[4];
							if (is.read(sig) == 4) {
								is.reset();

								boolean processed = false;
								// addSticker sets this flag for paint-style properties, and it
								// forces shape decoding whatever the signature.
								boolean isMask = (entry.flags & 0x1000000) != 0;
								if ((sig[0] == 's' && sig[1] == 'h'
										&& sig[2] == 'p' && sig[3] == ' ')
										|| isMask) {
									// shape data
									entry.loaded = true;
									if (decoder == null) {
										decoder = new PictureDecoder();
									}
									entry.content = decoder.decodeShape(is,
											isMask);
									processed = true;
								} else if (sig[0] == 'p' && sig[1] == 'r'
										&& sig[2] == 'o' && sig[3] == 'p') {
									entry.loaded = true;
									if (decoder == null) {
										decoder = new PictureDecoder();
									}

									// Entries with a positive refCount get a bitmap, with refCount
									// passed to the decoder; all other entries keep a Picture.
									if (entry.isReferenced()) {
										entry.image = decoder.decodeBitmap(is,
												entry.refCount,
												entry.colorMatrix, null);
									} else {
										entry.picture = decoder.decodePicture(
												is, entry.colorMatrix, null);
									}

									processed = true;
								}

								if (!processed) {
									// otherwise decode as bitmap image
									entry.loaded = false;

									if (opts == null)
										opts = new BitmapFactory.Options();

									PlatformCompat.instance
											.configureBitmapOptions(opts);
									opts.inJustDecodeBounds = false;
									opts.inSampleSize = 1;
									opts.mCancel = false;

									Bitmap bmp = BitmapFactory.decodeStream(is,
											null, opts);
									entry.image = new BitmapSprite()
											.withBitmap(bmp);
								}
							}
						} catch (Throwable t) {
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
								}
							}
						}
					} else {
						// If there is no asset, the entry still goes to finishLoad, so listeners
						// receive it with no content.
						entry.pending = false;
					}
				}

				// Reached for every taken entry, whether it was decoded or not.
				manager.finishLoad(entry);
			}

			deliverResult(null);
		}
	}

	ObjectTask loader;
	/**
	 * Guarded by its own lock, which also guards the loader field.
	 */
	final MutableArray<StickerEntry> queue = new MutableArray<StickerEntry>(32);

	int[] ids;
	long[] offsets;
	StickerCategory[] categories;

	public StickerListeners listeners;

	/**
	 * Returns true only when the entry has a usable index, either given already or resolved now.
	 * Unresolved entries are still queued so that didLoadIds can enqueue them again. Once ids are
	 * loaded the queue is kept sorted by index; before that, entries are appended.
	 */
	private boolean enqueue(StickerEntry pe) {
		boolean wasLoaded = false;

		if (pe.index < 0) {
			// unresolved id, must wait for ids (if not previously loaded)
			if (ids != null) {
				if (pe.resolve(ids, offsets))
					wasLoaded = true;
			}
		} else {
			wasLoaded = true;
		}

		// insert item sorted by index
		synchronized (queue) {
			if (ids != null) {
				int left = 0;
				for (StickerEntry entry : queue) {
					// Example: with queued indexes 2, 5 and 9, a new index 5 with a different
					// matrix or flags stops at the existing 5 and is inserted at position 1. With
					// the same matrix and flags it is not queued, and false is returned.
					int diff = pe.index - entry.index;
					if (diff == 0) {
						if (DrawUtils.matricesEqual(pe.colorMatrix,
								entry.colorMatrix)) {
							if (pe.flags == entry.flags) {
								// same sticker already queued
								return false;
							}
						}
						break; // insert
					} else if (diff < 0)
						break; // less than -- insert

					left++;
				}

				queue.insert(pe, left);
			} else {
				queue.add(pe);
			}
		}

		return wasLoaded;
	}

	private void submit(StickerEntry pe) {
		// The loader is only started for entries that have an index; the others wait in the queue
		// for the id table.
		if (enqueue(pe)) {
			startLoader();
		}
	}

	public String getName(short id) {
		// Maps a slot index to the decimal string of its code, or to null when the ids are not
		// loaded or the slot is out of range.
		return (ids != null && id >= 0 && id < ids.length) ? String
				.valueOf(ids[id]) : null;
	}

	public void addSticker(int key, Object prop, int flag, int refCount) {
		// Paint-style properties set the mask flag, which makes the loader decode the data as a
		// shape.
		if (prop instanceof StrokeStyle.PaintStyle) {
			flag |= 0x1000000;
		}

		// load named sticker
		if (ids != null && key >= 0 && key < ids.length) {
			int type = ids[key];
			long offset = offsets[key];
			StickerEntry pe = new StickerEntry(type, offset, key, prop, flag);
			pe.refCount = refCount;
			submit(pe);
		} else {
			// ids not loaded or key out of range
		}
	}

	public void clearPending(StickerEntry entry) {
		if (entry.pending)
			entry.pending = false;
	}

	public void requestLoad(ManagerListener listener) {
		System.gc();

		addListener(listener);

		// ensureCategories returns false only when both tables are already present, so the
		// listener is called directly here; otherwise the load callbacks notify it.
		if (!ensureCategories()) {
			// data already loaded; notify listener now
			listener.onManagerLoaded(this);
		}

	}

	public void addListener(EntryListener listener) {
		if (listeners == null)
			listeners = new StickerListeners();
		listeners.add(listener);
	}

	public void loadSticker(String id, Object prop, int flags) {
		// Starting the id load first lets an entry that is queued unresolved be enqueued again,
		// and resolved, when the table arrives.
		ensureIds();

		StickerEntry pe = new StickerEntry(id, prop, flags);

		// enqueue and execute
		submit(pe);
	}

	void finishLoad(StickerEntry entry) {
		synchronized (queue) {
			queue.remove(entry);
			// A raster result replaces every other queued request for the same slot; those
			// requests are removed without being decoded or reported.
			if (entry.image != null && !entry.loaded) {
				// drop queued entries with the same index
				int index = entry.index;
				int i = queue.size();
				while (i-- > 0) {
					StickerEntry test = queue.get(i);
					if (index == test.index) {
						queue.removeAt(i);
					}
				}
			}
		}

		invoke(didLoadMethod, entry, false);
	}

	public void removeListener(EntryListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}

	public StickerCategory[] getCategories() {
		return categories;
	}

	public boolean isLoaded() {
		return (ids != null && categories != null);
	}

	public boolean ensureCategories() {
		boolean wasStarted = false;
		// Returns true if either table load had to be started.
		if (ensureIds())
			wasStarted = true;

		if (categories == null) {
			wasStarted = true;
			// getOrCreate joins a running load of the same resource instead of starting a second
			// one.
			StickerTableLoader.load(R.raw.propscat,
					this,
					findMethod("didLoadCategories",
							StickerCategory[].class));
		}
		return wasStarted;
	}

	public void didLoadCategories(StickerCategory[] entries) {
		// drop the category at index 3
		this.categories = entries;
		if (entries != null) {
			int length = entries.length;
			if (length > 3) {
				this.categories = new StickerCategory[length - 1];
				this.categories[0] = entries[0];
				this.categories[1] = entries[1];
				this.categories[2] = entries[2];

				for (int i = 4; i < length; i++) {
					this.categories[i - 1] = entries[i];
				}
			}
		}

		// Listeners are notified only when the ids are also present; otherwise didLoadIds notifies
		// them.
		notifyListeners();
	}

	public void didLoadIds(StickerIdTableLoader ids) {
		if (ids != null) {
			this.ids = ids.ids;
			this.offsets = ids.offsets;
		}
		notifyListeners();

		// re-queue entries added before the ids were loaded
		if (this.ids != null && queue.size() > 0) {
			GenericArray<StickerEntry> cc = queue.copy();
			queue.clear();
			for (StickerEntry entry : cc) {
				enqueue(entry);
			}
		}

		// Starts a task only if none is running and the queue holds entries.
		startLoader();
	}

	public void didLoadSticker(StickerEntry entry) {
		if (listeners != null) {
			for (EntryListener listener : listeners) {
				listener.onEntryLoaded(entry);
			}
		}
	}

	public boolean ensureIds() {
		boolean wasStarted = false;

		if (ids == null) {
			wasStarted = true;
			StickerIdTableLoader.load(R.raw.propsids,
					this,
					findMethod("didLoadIds", StickerIdTableLoader.class));
		}
		return wasStarted;
	}

	void notifyListeners() {
		if (isLoaded() && listeners != null) {
			for (EntryListener listener : listeners) {
				if (listener instanceof ManagerListener)
					((ManagerListener) listener).onManagerLoaded(this);
			}
		}
	}

	public int getSize() {
		// Example: on a screen that is not large and is wider than 320 dp, the base size becomes
		// 108 before scaling, so a scale of 2 gives 216; otherwise the base is 90 and gives 180.
		int rawSize = 90;
		if (!Graphics.isLargeScreen) {
			if (Graphics.screenDp > 320) {
				rawSize = 90 * 120 / 100;
			}
		}

		float defaultSize = rawSize * Scale.scale;
		return Math.round(defaultSize);
	}

	void startLoader() {
		synchronized (queue) {
			// A finished or cleared loader is replaced, while a running loader picks up new
			// entries through takeNext.
			if (loader == null || loader.isFinished()) {
				int index = queue.size();
				if (index > 0) {
					TaskManager manager = TaskManager.getInstance();
					loader = new StickerLoader();
					manager.addTask(loader);
					loader.scheduleRun();
				}
			}
		}
	}

	StickerEntry takeNext() {
		StickerEntry result = null;
		synchronized (queue) {
			// Clearing loader under the same lock that startLoader uses means an entry queued
			// after this point starts a new task instead of being missed.
			result = queue.poll();

			if (result == null)
				loader = null;
		}

		return result;
	}
}
