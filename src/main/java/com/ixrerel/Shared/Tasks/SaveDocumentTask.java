/*
 * Saves a document by moving files rather than rewriting them. saveDocument scans running save
 * tasks for the same saver, then reuses one, cancels stale ones or creates a new task through
 * init, which records the files involved and builds a list of pending renames or deletions.
 * Unversioned documents are first written to a temporary path through DestinationFileTask, whose
 * callback calls tryToStart; versioned documents call tryToStart directly. tryToStart links the
 * task to the source file and to each pending file and schedules the run once all are linked.
 * doInBackground moves the files, and didFinish stores the new version on the saver when no error
 * was recorded.
 */
package com.ixrerel.Shared.Tasks;

import app.core.ErrorInfo;
import app.core.FileUtils;
import app.core.GenericArray;
import app.core.ReflectBase;
import app.core.UriCallbackHolder;

import android.net.Uri;

import com.ixrerel.Shared.ContentLocation;
import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.Document;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.SaveHandler;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.VersionStamp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;

public class SaveDocumentTask extends ObjectTask {
	public static final Method tryToStartMethod = ReflectBase.findMethod(SaveDocumentTask.class,
			"tryToStart", new Class[]{Dependable.class});

	boolean isNewFile;
	boolean started;
	String savePath;
	boolean usesVersions;
	ContentLocation tempFile;

	Document document;
	Dependable sourceFile;
	Dependable newVersionFile;
	GenericArray<Dependable> versionSet;

	final ArrayList<PendingItem> pendingItems = new ArrayList<PendingItem>(8);

	/**
	 * Returns true when the document does not use cached models. Null sets count as empty, order
	 * is ignored, and each document model must appear in the current set of the same size.
	 */
	private static boolean sameVersionSet (GenericArray<Dependable> cur, Document doc) {
		if (!doc.usesCachedModel())
			return true;
		final GenericArray<Dependable> us = doc.getModels();
		if (cur == us)
			return true;
		final int n = null != us ? us.size() : 0;
		if (n != (null != cur ? cur.size() : 0))
			return false;
		if (n > 0)
			for (Dependable u : us)
				if (!cur.contains(u))
					return false;
		return true;
	}

	public static boolean saveDocument (Document document, SaveHandler saver) {
		final TaskManager taskManager = TaskManager.getInstance();
		final VersionStamp stamp = document.getStamp();
		final boolean v5 = document.usesCachedModel();

		// first, check for pending/outdated tasks, since they need to be stopped first
		SaveDocumentTask task, asyncTask = null, nextTask = null;
		VersionStamp curStamp = saver.getVersion();
		// Every live SaveDocumentTask for this saver is checked in turn, so a later match can
		// overwrite an earlier choice of asyncTask or nextTask.
		for (ObjectTask t : taskManager)
			if (!t.isCancelled() && !t.isFinished() && t.getFirstTarget() == saver && t instanceof SaveDocumentTask) {
				final VersionStamp taskStamp = (VersionStamp)t.getResult();
				// Same stamp: the save is already running, unless the version set has changed, in
				// which case that task is reused as the next one to finish.
				if (VersionStamp.isSame(taskStamp, stamp)) {
					task = (SaveDocumentTask)t;
					if (v5 && !sameVersionSet(task.versionSet, document)) {
						asyncTask = null;
						nextTask = task;
						curStamp = taskStamp;
					} else
						// already saving
						asyncTask = task;
				} else {
					// A different stamp is stale and is cancelled; if the cancel does not take,
					// the task may still write, so it is reused rather than racing a new one.
					t.cancel();
					if (!t.isCancelled()) {
						// if canceled right after starting, it may still write
						nextTask = (SaveDocumentTask)t;
						curStamp = taskStamp;
					}
				}
			}
		// start new task if don't have an async one pending
		if (null != asyncTask)
			return true;
		// The reused task also calls the saver's save method when it ends.
		if (null != nextTask)
			nextTask.addTarget(saver, saver.findMethod("save"));
		else {
			// This is the only path that returns false: same stamp and, for versioned documents,
			// an unchanged version set.
			if (VersionStamp.isSame(stamp, curStamp) &&
					(!v5 || sameVersionSet(saver.getVersions(), document)
			)) return false; // nothing to do
			task = new SaveDocumentTask().init(saver, document);
			task.addTarget(saver, saver.findMethod("didSaveVersion_toDocumentFile", VersionStamp.class, ErrorInfo.class));
			taskManager.addTask(task);

			if (v5) {
				document.refresh();

				// Versioned saves need no temporary copy, so the document hold from init is
				// released before the file linking starts.
				task.releaseDocument();
				task.tryToStart(null);
			} else if (document instanceof Contracts.Savable) {
				// save to a temp file
				DestinationFileTask.load(document, null, DestinationFileTask.destinationTag,
						task, task.findMethod("didSaveDocumentToPath", new Class[]{String.class, ErrorInfo.class}));
			}
		}

		return true;
	}

	public SaveDocumentTask init (SaveHandler saver, Document doc) {
		final Dependable parent;
		// Enters the document; releaseDocument leaves it, and both didSaveDocumentToPath and abort
		// call that.
		doc.tryEnter();
		final VersionStamp docStamp = doc.getStamp();
		super.attach(docStamp.toStamp());
		onPrepare();
		setActive(false);
		setCancellable(true);
		attachTarget(saver, false);
		document = doc;
		parent = saver.getSource();
		sourceFile = parent;

		final VersionStamp saverStamp = saver.getVersion();

		// The saver has no version yet, so the file is new and is written to the parent's target
		// location.
		if (isNewFile = (saverStamp == null))
			tempFile = parent.getTarget();

		if (usesVersions = doc.usesCachedModel()) {
			final Dependable curFile = doc.getModel();
			newVersionFile = curFile;

			// Pending items run in this order: detach the saver's old parent (keepSource false),
			// keep the current model, drop old versions missing from the new set, then keep each
			// current version.
			if (!VersionStamp.isSame(docStamp, saverStamp)) {
				final Dependable oldFile = saver.getParent();
				if (oldFile != null)
					pendingItems.add(new PendingItem(oldFile, false));

				if (curFile != null)
					pendingItems.add(new PendingItem(curFile, true));
			}

			final GenericArray<Dependable> versions = doc.getModels();
			versionSet = versions;

			// old versions that are no longer in the set
			final GenericArray<Dependable> oldVersionSet = saver.getVersions();
			// Example: old versions {a, b} and new versions {b, c} give a drop item for a and keep
			// items for b and c.
			if (null != oldVersionSet)
				for (Dependable f : oldVersionSet)
					if (null == versions || !versions.contains(f))
						pendingItems.add(new PendingItem(f, false));

			// add current files as new versions set when successful
			if (null != versions)
				for (Dependable f : versions)
					pendingItems.add(new PendingItem(f, true));
		}
		return this;
	}

	@Override
	public void didFinish () {
		final VersionStamp vs = (VersionStamp)getResultValue();
		// on success
		if (getStoredResult() == null && !isCancelled()) {
			final SaveHandler owner = getOwner();
			owner.setVersion(vs);

			if (usesVersions) {
				owner.setParent(newVersionFile);
				owner.setVersions(versionSet);
			}
		}
		super.didFinish();
	}

	public void didSaveDocumentToPath (String path, ErrorInfo error) {
		// The document is released before either outcome, so a failed temporary write does not
		// keep it held.
		releaseDocument();
		if (path == null) {
			// A null path with no error still fails with a default ErrorInfo.
			setResult(null != error ? error : new ErrorInfo());
			finish();
		} else {
			savePath = path;
			tryToStart(null);
		}
	}

	@Override
	public void doInBackground () {
		final ErrorInfo.ErrorHolder holder = new ErrorInfo.ErrorHolder();

		// The file work runs only when tryCancel returns true; the result is set and the pending
		// links are cleaned up in either case.
		if (tryCancel())
			new UriCallbackHolder.UriCallback() {
				@Override
				public void onUri (Uri uri) {
					boolean passed = true;
					if (usesVersions) {
						if (isNewFile) {
							File f = new File(tempFile.getPath());
							// create save directory if needed
							final File saveDir = f.getParentFile();
							// Failing to create the directory gives error 12/4 and skips every
							// pending item.
							if (!saveDir.isDirectory() && !saveDir.mkdirs())
								passed = false;

							// Any existing file at the temporary path is deleted before the source
							// is pointed at it.
							f.delete();

							if (passed)
								sourceFile.updateSource(tempFile);
							else
								holder.error = new ErrorInfo(12, 4);
						}

						// stop at the first item that can't be applied
						if (passed)
							for (PendingItem item : pendingItems)
								if (!item.apply(null, holder)) {
									// Items applied before the failing one stay applied.
									passed = false;
									break;
								}
					} else {
						File f = new File(savePath);
						try {
							final File f2;
							if (isNewFile) {
								f2 = new File(tempFile.getPath());
								final File saveDir = f2.getParentFile();
								// create save directory if needed
								if (!saveDir.isDirectory())
									saveDir.mkdirs();
							} else {
								// An existing file is overwritten at its current source name.
								f2 = new File(sourceFile.getSourceName());
							}
							// The temp file is renamed onto the destination. If the rename fails,
							// the temp file is copied over the destination instead.
							passed = f.renameTo(f2) || PendingItem.copy(f, f2);
						} catch (Exception e) {
							holder.error = new ErrorInfo(11, 4);
							passed = false;
						}
						if (passed) {
							if (isNewFile)
								sourceFile.updateSource(tempFile);
						} else if (isNewFile) try {
							f.delete();
						} catch (Exception e) {
						}
					}

					// A failure with no specific error is reported as 13/4.
					if (!passed && holder.error == null)
						holder.error = new ErrorInfo(13, 4);
				}
			}.onUri(isNewFile ? tempFile.getUri() : sourceFile.getSourceUri());

		// A null error here means success for didFinish.
		setResult(holder.error);

		cleanupPending();
	}

	protected SaveHandler getOwner () {
		return (SaveHandler)getFirstTarget();
	}

	protected void releaseDocument () {
		if (null != document) {
			document.leave();
			document.isIdle();
			document = null;
		}
	}

	public void tryToStart (Dependable file) {
		if (isCancelled()) {
			abort();
			finish();
		} else {
			final Method cbMethod;

			cbMethod = tryToStartMethod;

			// Versioned saves to an existing file use flags 1, all others use 3; bit 4 is added
			// when linking the source file.
			int saveFlags = 3;
			if (!usesVersions || isNewFile)
				saveFlags = 3;
			else
				saveFlags = 1;

			// This proceeds when the task has already started, when the source file itself called
			// back, or when the link is granted at once; otherwise the source file calls
			// tryToStartMethod later.
			if (started || file == sourceFile || sourceFile.addLink(this, cbMethod, saveFlags | 4)) {
				started = true;

				boolean allDone = true;

				// add to dependency list
				if (usesVersions) {
					final Iterator<PendingItem> it = pendingItems.iterator();
					while (it.hasNext()) {
						final PendingItem p = it.next();
						if (!p.inProgress) {
							final Dependable f = p.file;
							// An item is handled when this call comes from its file, or when the
							// call has no file and its link is granted at once; otherwise it waits
							// for its file's callback.
							if (file != f && (file != null || !f.addLink(this, cbMethod, 0x07))) {
								allDone = false;
								continue;
							}
							final ContentLocation source0 = p.target;
							boolean isTarget = f.hasSource(source0);
							// A file already at its target that is not meant to be kept loses its
							// target, so apply will delete it.
							if (isTarget && source0 != null && !p.keepSource) {
								p.target = null;
								isTarget = false;
							}
							// A kept file already in place needs no work and leaves the list.
							if (isTarget) {
								f.removeLinkSynced(this);
								it.remove();
							} else {
								p.inProgress = true;
								if (f.isSourceNull()) {
									// A file without a source stops the save with error 10/4,
									// except a file whose path is dat, which is simply dropped.
									if (!"dat".equalsIgnoreCase(f.getPath())) {
										// there is no source - can't save
										setResult(new ErrorInfo(10, 4));
										abort();
										finish();
										return;
									}
									p.inProgress = false;
									f.removeLinkSynced(this);
									it.remove();
								}
							}
						}
					}
				}

				// The run is scheduled only when every item not yet in progress was handled in
				// this same call.
				if (allDone)
					scheduleRun();
			}
		}
	}

	/**
	 * Unlinks every in-progress item and the started source file, then clears sourceFile, so a
	 * second call does nothing; the list itself is kept.
	 */
	protected void cleanupPending () {
		for (PendingItem pfi : pendingItems)
			if (pfi.inProgress) {
				pfi.file.removeLinkSynced(this);
				pfi.inProgress = false;
			}
		if (null != sourceFile) {
			if (started) {
				started = false;
				sourceFile.removeLinkSynced(this);
			}
			sourceFile = null;
		}
	}

	protected void abort () {
		releaseDocument();
		cleanupPending();
	}


	///////////////////////////////////////////////////////////////////////////////////////
	// Nested types
	///////////////////////////////////////////////////////////////////////////////////////

	public final static class PendingItem {
		public final Dependable file;
		public ContentLocation target;
		boolean inProgress;
		/**
		 * When false, a file already at its target is deleted rather than left in place.
		 */
		boolean keepSource;

		private PendingItem (Dependable file, ContentLocation target, boolean keepSource) {
			this.file = file;
			this.target = target;
			this.keepSource = keepSource;
		}

		public PendingItem (Dependable file, boolean keepSource) {
			// The target is captured from the file when the item is created.
			this(file, file.getTarget(), keepSource);
		}

		/**
		 * Succeeds when the source is gone or moved; on success the file's source becomes the
		 * target, which is null after a delete.
		 */
		public boolean apply (FileUtils copyBuf, ErrorInfo.ErrorHolder error) {
			final File f2 = new File(file.getSourceName());
			boolean applied;
			if (null == target) {
				// no target: delete the source
				applied = f2.delete();
				if (!applied && !f2.exists())
					applied = true;
			} else {
				final File f = new File(target.getPath());
				applied = f2.renameTo(f);
				// rename failed: copy the file, then delete the source
				if (!applied && !f.exists())
					applied = copy(f2, f);
			}
			if (applied)
				file.updateSource(target);
			return applied;
		}

		/**
		 * Moves the contents of src into dst: it copies them, syncs them to disk, then deletes src
		 * only when the copy succeeded. An empty source still creates an empty dst and counts as
		 * success.
		 */
		static boolean copy (File src, File dst) {
			boolean success = false;
			FileInputStream fin = null;
			FileOutputStream fout = null;
			FileChannel ch = null, ch2 = null;

			try {
				fin = new FileInputStream(src);
				fout = new FileOutputStream(dst);
				ch = fin.getChannel();
				final long size = ch.size();
				if (size > 0L) {
					ch2 = fout.getChannel();
					long transferred = 0L;
					long remaining = size;
					// transferTo may move fewer bytes than asked, so the loop continues from the
					// running offset until size bytes are written.
					while (transferred < size) {
						transferred += ch.transferTo(transferred, remaining, ch2);
						remaining = size - transferred;
					}
					fout.getFD().sync();
				}
				success = true;
			} catch (FileNotFoundException ignored) {
			} catch (IOException ignored) {
			}
			// The stream is closed directly only when no channel was opened from it.
			if (null != ch) {
				try {
					ch.close();
				} catch (Exception ignored) {
				}
			} else if (null != fin) {
				try {
					fin.close();
				} catch (Exception ignored) {
				}
			}
			if (null != ch2) {
				try {
					ch2.close();
				} catch (Exception ignored) {
				}
			} else if (null != fout) {
				try {
					fout.close();
				} catch (Exception ignored) {
				}
			}
			if (success)
				src.delete();
			return success;
		}
	}
}
