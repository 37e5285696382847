/*
 * Loads the source of a holder through a loader, sharing one pending task for each loader. start
 * adds the caller as a target to a task already pending for that loader. Otherwise, when a holder
 * is given, it attaches a new task and links it to the holder through goMethod with 1.
 * doInBackground asks the holder for a Uri callback, and inside it the loader loads the holder's
 * source name. Any error is stored with setResult.
 */
package com.ixrerel.Shared.Tasks;

import android.net.Uri;

import app.core.ErrorInfo;
import app.core.UriCallbackHolder;

import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;

import java.lang.reflect.Method;

public class UriLoadTask extends ReleasableTask {

    public static ObjectTask start(Contracts.Loader loader, Dependable holder, Object target, Method callback) {
        TaskManager taskMgr = TaskManager.getInstance();
        ObjectTask t2 = taskMgr.findPendingFor(loader);

        ObjectTask t;
        // Without a pending task or a holder, start returns null, and it also returns null when
        // attach fails.
        if (t2 != null) {
            t = t2;
            t.addTarget(target, callback);
        } else if (holder != null) {
            t2 = new UriLoadTask();
            t = ((UriLoadTask) t2).attach(loader, holder);
            if (t == null) return null;
            t.addTarget(target, callback);
            taskMgr.addTask(t);
            holder.addLink(t, ObjectTask.goMethod, 1);
        } else {
            t = null;
        }
        return t;
    }

    public UriLoadTask attach(Contracts.Loader loader, Dependable holder) {
        UriLoadTask task = this;
        if (attach(loader) == null) {
            task = null;
        } else {
            attachTarget(holder, false);
            this.holder = holder;
        }
        return task;
    }

    @Override
    public void doInBackground() {
        if (!holder.isSourceNull()) {
            if (!isCancelled()) {
                ErrorInfo.ErrorHolder info2 = new ErrorInfo.ErrorHolder();

                UriCallbackHolder.UriCallback callback = new UriCallbackHolder.UriCallback() {
                    @Override
                    public void onUri(Uri info) {
                        String fn = UriLoadTask.this.holder.getSourceName();
                        if (fn != null && !UriLoadTask.this.isCancelled()) {
                            ErrorInfo.ErrorHolder info3 = new ErrorInfo.ErrorHolder();
                            try {
                                // The loader is read back through getResult because attach stored
                                // it there. A false return stores the loader's error, and any
                                // Throwable becomes a plain ErrorInfo.
                                if (!((Contracts.Loader) UriLoadTask.this.getResult()).load(fn, info3)) {
                                    UriLoadTask.this.setResult(info3.error);
                                }
                            } catch (Throwable e1) {
                                info3.error = new ErrorInfo();
                                UriLoadTask.this.setResult(info3.error);
                            }
                        }
                    }
                };

                holder.fillInfo(callback, info2);
                if (info2.error != null) {
                    setResult(info2.error);
                }
            }
        }
        // release runs on every path, even when the source is null or the task is cancelled.
        release();
    }

}
