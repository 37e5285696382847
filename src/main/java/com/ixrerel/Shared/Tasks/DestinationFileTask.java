package com.ixrerel.Shared.Tasks;

import android.os.SystemClock;

import app.core.CacheFiles;
import app.core.ErrorInfo;
import app.core.ReflectBase;
import app.view.PlatformCompat;

import com.ixrerel.Shared.ContentLocation;
import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.VersionedFile;
import com.ixrerel.Shared.TaskManager;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Saves the target into a file, either a temporary file or the given path,
 * and on success updates the source of the lock object.
 */

public class DestinationFileTask  extends LockingTask {

    /**
     * A null template, like one containing '?', makes the path a template for a temporary file.
     */
    public static final String destinationTag = null;
    boolean isTemplate;
    ContentLocation pathProvider;
    String path;
    Dependable pageLock;
    boolean pageLockRequested;
    boolean pageLockObtained;

/**
 * Finds the running task for page, or creates and starts a new one.
 * Returns null if a finished task exists or lock2 is not ready and nothing is loading it.
 */

    public static ObjectTask load(Contracts.Savable page, Contracts.Ready lock2, Dependable content, String pathTemplate, ReflectBase callback, Method callMethod) {
        ObjectTask t;
        ObjectTask t2 = null;

        TaskManager taskMgr = TaskManager.getInstance();
        // Only one task exists per page. An unfinished one gains the extra target; a finished one
        // makes load return null.
        t = taskMgr.findByClassAndOwner(DestinationFileTask.class, page);
        if (t != null) {
            if (!t.isFinished()) {
                t.addTarget(callback, callMethod);
            } else {
                t = null;
            }
        } else {
            // content serves as the lock whose source is updated after a successful save.
            t = new DestinationFileTask().initialize(page, pathTemplate, content);
            t.addTarget(callback, callMethod);

            if (lock2 != null) {
                boolean ready = lock2.isReady();

                if (!ready) {
                    // wait for the task that makes lock2 ready
                    t2 = taskMgr.findPendingFor(lock2);
                    if (t2 != null) {
                        t2.addTarget(t, ObjectTask.didLoadObjectMethod);
                    } else {
                        return null;
                    }
                }

                if (lock2 != page) {
                    // lock2 is held in slot 12 when it is not the page itself. tryObtainLock waits
                    // until that slot is started.
                    t.ensureSlot(lock2, 12, ready);
                }
            }

            taskMgr.addTask(t);

            // startFirst is deferred only while waiting on the page itself; didLoadObject starts
            // it later.
            if (t2 == null || lock2 != page) {
                t.startFirst();
            }

            ((DestinationFileTask) t).tryRun();
        }

        return t;
    }

    public static ObjectTask load(Contracts.Savable page, Dependable content, String pathTemplate, ReflectBase callback, Method callMethod) {
        // A page that is Contracts.Ready is its own readiness lock.
        return load(page, (page instanceof Contracts.Ready) ? (Contracts.Ready) page : null, content, pathTemplate, callback, callMethod);
    }

    public static ObjectTask load(Contracts.Savable page, Dependable content, ReflectBase callback, Method callMethod) {
        // Passing the "destination" literal makes the output path come from the lock's location.
        return load(page, content, "destination", callback, callMethod);
    }

/**
 * Sets up the task for the page, the output path and the lock.
 */

    public ObjectTask initialize(Contracts.Savable page, String pathTemplate, Dependable lock) {
        super.withLock(lock);

        attachTarget(page, false);

        path = pathTemplate;
        isTemplate = pathTemplate == destinationTag || pathTemplate.indexOf('?') >= 0;

        if (lock != null) {
            // Compared by reference, so only the interned literal matches, not an equal string
            // built at runtime.
            if (pathTemplate == "destination") {
                isTemplate = true;
                pathProvider = lock.getTarget();
                if (pathProvider instanceof VersionedFile) {
                    // The owner of a sub-location becomes a second lock, requested in
                    // tryObtainLock.
                    pageLock = ((VersionedFile) pathProvider).owner;
                }
            }
        } else {
            if (isTemplate) {
                setFinishWhenEmpty(true);
            }
        }
        return this;
    }

/**
 * Writes the page into the file at path.
 */

    protected boolean tryFetch(Contracts.Savable page, String path, ErrorInfo.ErrorHolder info) {
        return page.save(path, info);
    }

/**
 * Called when the object this task waits for has been loaded.
 */

    @Override
    public void didLoadObject(Contracts.Ready obj, ErrorInfo info) {
        // On a failed, unready or cancelled load, the lock is released and a null result is
        // delivered with the error.
        if (obj == null || obj.isReady() == false || isCancelled()) {
            releaseLock();
            setResult(info);
            deliverResult(null);
        } else {
            // If slot 12 holds obj, that slot is started; otherwise obj is the page, so the first
            // target starts.
            if (getSlotValue(12) == obj) {
                startSlot(12);
            } else {
                startFirst();
            }

            tryRun();
        }
    }

/**
 * Callback when a lock is obtained.
 */

    @Override
    public void didObtainLock(Dependable obj) {
        // The page lock shares lockCallback with the main lock. The base class handles the main
        // lock and calls tryRun.
        if (obj == pageLock) {
            pageLockObtained = true;
        }
        super.didObtainLock(obj);
    }

/**
 * Writes the page into the file and hands the result to the targets.
 */

    @Override
    public void doInBackground() {
        String dhref = null;

        boolean named = false;
        ErrorInfo.ErrorHolder info = new ErrorInfo.ErrorHolder();
        Contracts.Savable self = (Contracts.Savable) getFirstTarget();
        Dependable page = lock;

        String pathTemplate = (pathProvider != null) ? pathProvider.getPath() : this.path;

        // true unless an existing file is written in place
        boolean scheduleCompletion = true;
        SystemClock.uptimeMillis();
        boolean scheduleOnFailure = false;

        File cacheFile = null;

        if (!isCancelled()) {
            try {
                if (isTemplate) {
                    // A template writes to a new temporary file. With a pathProvider, that file is
                    // renamed to the provider path only after a successful save.
                    cacheFile = CacheFiles.createTempFile(pathTemplate);
                    dhref = cacheFile.getPath();
                } else {
                    cacheFile = new File(pathTemplate);
                    // An existing file is written in place and is not deleted on failure. A new
                    // file gets its parent directories created first.
                    scheduleCompletion = !cacheFile.exists();
                    if (scheduleCompletion) {
                        cacheFile.getParentFile().mkdirs();
                        cacheFile.createNewFile();
                    }
                    dhref = pathTemplate;
                }
                // Set only after the file exists, so an exception before this point skips the
                // cleanup below.
                scheduleOnFailure = scheduleCompletion;

                if (!isCancelled()) {
                    named = tryFetch(self, dhref, info);
                    if (named && pathProvider != null) {
                        File f = new File(pathTemplate);
                        // The rename replaces the old file; across storages the content is copied instead.
                        named = cacheFile.renameTo(f) || SaveDocumentTask.PendingItem.copy(cacheFile, f);
                    }
                }

            } catch (Throwable e1) {
                setResult(new ErrorInfo(-1, PlatformCompat.errorCodeOf(e1)));
            }
        }

        if (page != null) {
            if (named) {
                if (pathProvider != null) {
                    // The source is updated only after a successful save.
                    page.updateSource(pathProvider);
                } else {
                    page.setSourceName(dhref);
                }
            }

            // Released before delivery, so targets run without these links held.
            releaseLock();

            // Targets get the content on success, or null on failure. Without a lock they get the
            // path string instead.
            deliverResult(named ? page : null);
        } else {
            deliverResult(named ? dhref : null);
        }

        // Only files this task created, temporary or new, are removed after a failure.
        if (!named && cacheFile != null && scheduleOnFailure == true) {
            try {
                cacheFile.delete();
            } catch (Exception ignored) {};
        }
    }

/**
 * Requests the lock and the page lock, then checks that the slot is started and this task runs first.
 */

    @Override
    public boolean tryObtainLock() {
        // Unlike the base version, this one returns false at the first lock not yet held.
        boolean result = false;

        if (lock != null) {
            if (!lockRequested) {
                lockRequested = true;
                boolean obtainedFromRequest = lock.addLink(this, lockCallback, 6);
                if (obtainedFromRequest) {
                    lockObtained = true;
                }
            }
            if (!lockObtained) {
                return result;
            }
        }

        if (pageLock != null) {
            if (!pageLockRequested) {
                pageLockRequested = true;
                boolean obtainedFromRequest = pageLock.addLink(this, lockCallback, 5);
                if (obtainedFromRequest) {
                    pageLockObtained = true;
                }
            }
            if (!pageLockObtained) {
                return result;
            }
        }

        ObjectTask.TaskSlot slot = findSlot(12);
        // slot is null when there is no lock2 or lock2 is the page.
        if ((slot == null || slot.isStarted()) && isFirstRunning()) {
            result = true;
        }

        return result;
    }

/**
 * Removes the links to the lock and the page lock.
 */

    @Override
    protected void releaseLock() {
        super.releaseLock();
        if (pageLockRequested) {
            pageLockRequested = false;
            pageLock.removeLinkSynced(this);
        }
    }

}
