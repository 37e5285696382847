/*
 * Deletes files from the directory whose path is the HistoryDocument's source name, choosing them
 * by a name prefix and by a mode carried in version. Each create method registers the task with
 * TaskManager and links it to HistoryDocument through goMethod. doInBackground then lists that
 * directory, drops the link through detach, and deletes the matching entries. didFinish also calls
 * detach, so the link is removed whether or not the work ran.
 */
package com.ixrerel.Shared.Tasks;

import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;

import java.io.File;

/**
 * Removes files by name prefix from the directory named by the HistoryDocument's source.
 * One shot object task.
 */

public class StaleFileRemover extends ObjectTask {

    String path;
    int version;
    Dependable owner2;

    public static ObjectTask create(String path) {
        return createWithVersion(path, -2);
    }

    public static ObjectTask createWithVersion(String path, int version) {
        TaskManager taskMgr = TaskManager.getInstance();
        StaleFileRemover task = new StaleFileRemover();
        taskMgr.addTask(task);
        task.path = path;
        task.version = version;
        task.owner2 = HistoryDocument.getInstance();
        // The task waits on this link to HistoryDocument; the owner2 reference is also read in
        // doInBackground to get the directory.
        task.owner2.addLink(task, goMethod, 2);
        return task;
    }

    public static ObjectTask createPruning(String path) {
        return createWithVersion(path, -1);
    }

    @Override
    public void didFinish() {
        detach();
        super.didFinish();
    }

    @Override
    public void doInBackground() {
        String path = this.path;
        int version = this.version;
        boolean dropAll = (path == null);
        boolean pruneOldVersion = (version == -1);
        boolean degradeSource = (version == -2);

        // A real version number needs the "_" separator, so "doc" with version 3 becomes the
        // prefix "doc_"; the -1 and -2 modes match on the bare prefix.
        if (!pruneOldVersion && !degradeSource) path += '_';
        int l = dropAll ? 0 : path.length();

        File baseDir = new File(owner2.getSourceName());
        String[] list = baseDir.list();
        // The directory has already been read, so the link is no longer needed.
        detach();

        if (list != null) {
            for (String s: list) {
                boolean delete = false;
                if (!dropAll) {
                    if (!s.startsWith(path)) {
                        // with -2 only files outside the prefix are removed
                        delete = degradeSource;
                    } else if (!degradeSource) {
                        if (!pruneOldVersion) {
                            // The number lies between the prefix and the next "_": for "doc_5_a",
                            // l is 4, pos is 6 and "5" is parsed.
                            int pos = s.indexOf('_', l) + 1;
                            int n = -1;
                            if (pos > 0) {
                                try {
                                    n = Integer.parseInt(s.substring(l, pos - 1));
                                } catch (Exception ignored) {}
                            }
                            // A name with no later "_" or no number keeps n at -1, so that file is
                            // kept.
                            if (n > version) delete = true;
                        } else {
                            delete = true;
                        }
                    }
                } else {
                    delete = true;
                }

                if (delete) {
                    try {
                        File f = new File(baseDir, s);
                        f.delete();
                    } catch (Exception ignored) {};
                }
            }
        }
    }

    protected void detach() {
        if (owner2 != null) {
            owner2.removeLinkSynced(this);
            owner2 = null;
        }
    }
}
