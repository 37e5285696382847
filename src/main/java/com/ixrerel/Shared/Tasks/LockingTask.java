package com.ixrerel.Shared.Tasks;

import app.core.ReflectBase;

import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.ObjectTask;

import java.lang.reflect.Method;

/**
 * Task that has to obtain a lock before it runs.
 */

public abstract class LockingTask extends ObjectTask {

/**
 * Locking object.
 */

    protected Dependable lock;
    boolean lockRequested;
    boolean lockObtained;

    /**
     * Reflective handle to didObtainLock, passed to addLink so the lock can call back once it is
     * free. Subclasses pass the same handle for other locks.
     */
    public static Method lockCallback = ReflectBase.findMethod(LockingTask.class, "didObtainLock", new Class[]{Dependable.class});

    public LockingTask withLock(Dependable lock) {
        this.lock = lock;
        return this;
    }

    @Override
    public void didFinish() {
        // The link to the lock is removed before the base class finishes the task.
        releaseLock();
        super.didFinish();
    }

/**
 * Callback when the lock is obtained.
 */

    public void didObtainLock(Dependable obj) {
        // The callback can come from another Dependable that shares lockCallback. Only the own
        // lock sets the flag, but tryRun always re-checks every condition.
        if (obj == lock) {
            lockObtained = true;
        }
        tryRun();
    }

/**
 * Checks if the lock was obtained, or requests it by linking this task to it.
 */

    public boolean tryObtainLock() {
        boolean result = true;
        // A null lock means no lock is needed, so the result stays true.
        if (lock != null) {
            if (!lockRequested) {
                // The link is requested only once. addLink returns true when the lock is granted
                // at once; otherwise didObtainLock is called later.
                lockRequested = true;
                boolean obtainedFromRequest = lock.addLink(this, lockCallback, 6);
                if (obtainedFromRequest) {
                    lockObtained = true;
                }
            }
            if (!lockObtained) {
                result = false;
            }
        }
        return result;
    }

/**
 * Removes the link to the lock if one was requested.
 */

    protected void releaseLock() {
        // Clearing lockRequested makes repeated calls, such as one from didFinish after an earlier
        // release, do nothing.
        if (lockRequested) {
            lockRequested = false;
            lock.removeLinkSynced(this);
        }
    }

    public void tryRun() {
        // tryObtainLock is checked last, so finished or cancelled tasks never request the lock.
        if (!isFinishScheduled() && !isCancelled() && tryObtainLock()) {
            scheduleRun();
        }
    }
}
