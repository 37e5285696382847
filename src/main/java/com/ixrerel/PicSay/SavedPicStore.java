/*
 * Keeps one shared list of saved picture files (names ending in .pxy) from a "recent" folder under
 * the app root, ordered newest first wherever insertSorted places them. Methods here replace the
 * list instead of editing it: they clone or rebuild it and pass it to setItems, which tells each
 * weakly held listener. A background FolderScanTask reconciles the list with the folder, deletes
 * stray files and old entries, and hands its list to didLoadTrashItems. Previews load through
 * UriLoadTask into didLoadPreviewImage, which sends onItemUpdated. Duplicating, moving and
 * deleting entries can cancel a running scan, and duplicates and deletes start file tasks through
 * TaskManager.
 */
package com.ixrerel.PicSay;

import android.net.Uri;

import app.core.ErrorInfo;
import app.core.FileNames;
import app.core.ReflectBase;
import app.view.AppSession;
import com.ixrerel.PicSay.Tasks.CleanupTask;
import com.ixrerel.PicSay.Tasks.SaveFilesTask;
import com.ixrerel.PicSayUI.MainController;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.Tasks.LockingTask;
import com.ixrerel.Shared.Tasks.UriLoadTask;
import com.ixrerel.Shared.UriDependable;
import com.ixrerel.Shared.VersionStamp;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

public class SavedPicStore extends ReflectBase {
    static final SavedPicStore INSTANCE = new SavedPicStore();
    /**
     * Reflective handle to didLoadPreviewImage, given to UriLoadTask so that a finished preview
     * load comes back here.
     */
    public static final Method previewCallback = findMethod(SavedPicStore.class, "didLoadPreviewImage", new Class[]{FileImageLoader.class});
    /**
     * The current entry list, null until first set; it is swapped rather than changed because
     * setItems only notifies when the reference differs.
     */
    ArrayList<CacheEntry> items;
    private ListenerSet listeners;
    /**
     * The running scan, if any; duplicate, removeImage and deleteItems cancel it when it is a
     * FolderScanTask, and didLoadTrashItems clears it.
     */
    ObjectTask loadTask;
    /**
     * True from the start of a scan until didLoadTrashItems runs, so only one scan runs at a time.
     */
    boolean loadingTrash;
    String recentDir;
    /**
     * Cleared after the first scan that ends without error; from then on startLoadingTrash starts
     * nothing and trimCache trims the list in memory.
     */
    boolean trashAvailable = true;
    boolean trashLoadStarted;
    /**
     * Set by trimCache and passed to the next scan as its removeStray flag, then cleared.
     */
    boolean reloadPending = false;

    /**
     * onItemsChanged receives each new list, and onItemUpdated receives the entry whose preview
     * load finished, which can be null.
     */
    public interface CacheListener {
        void onItemUpdated(CacheEntry item);

        void onItemsChanged(ArrayList<CacheEntry> items);
    }

    public static SavedPicStore getInstance() {
        return INSTANCE;
    }

    public static final class CacheEntry {
        public FileImageLoader data;
        public String fileName;
        public String folder;
        private long timestamp;

        /**
         * Builds the loader on first use, bound to a file URI made from folder and fileName;
         * getImage returns that loader's model, so it creates the loader too.
         */
        public FileImageLoader getData() {
            if (this.data == null) {
                this.data = new FileImageLoader();
                Uri uri = Uri.fromFile(new File(FileNames.joinPath(this.folder, this.fileName)));
                UriDependable p = new UriDependable(uri);
                this.data.setDependable(p);
            }
            return this.data;
        }

        public Dependable getImage() {
            return getData().getModel();
        }
    }

    public static class FolderScanTask extends ObjectTask {
        ArrayList<CacheEntry> files;
        String keepName;
        boolean removeStray;

        /**
         * The folder is the task's first target and the result goes to obs through cb; the recent
         * path is kept from deletion only when removeStray is set.
         */
        public static ObjectTask start(String folder, boolean removeStray, ArrayList<CacheEntry> files, ReflectBase obs, Method cb) {
            TaskManager mgr = TaskManager.getInstance();
            FolderScanTask task = new FolderScanTask();
            task.attachTarget(folder, false);
            task.files = files;
            task.removeStray = removeStray;
            if (removeStray) {
                task.keepName = MainController.getRecentPath();
            }
            task.addTarget(obs, cb);
            mgr.addTask(task);
            task.scheduleRun();
            return task;
        }

        @Override // com.ixrerel.Shared.ObjectTask
        public void doInBackground() {
            ArrayList<CacheEntry> files = this.files;
            int size = files != null ? files.size() : 0;
            ArrayList<CacheEntry> result = null;
            String folder = null;
            try {
                String folder2 = (String) getFirstTarget();
                folder = folder2;
                File folderFile = new File(folder);
                if (isCancelled()) {
                    deliverResult(result == null ? files : result);
                    return;
                }
                String[] fileNames = folderFile.list();
                if (fileNames == null || isCancelled()) {
                    deliverResult(result == null ? files : result);
                    return;
                }
                int fileCount = fileNames.length;
                if (size > 0) {
                    int k = 0;
                    Iterator<CacheEntry> it = files.iterator();
                    while (it.hasNext()) {
                        CacheEntry item = it.next();
                        // Compared by reference: only entries whose folder is this same string
                        // object are checked against the listing.
                        if (item.folder == folder) {
                            String name = item.fileName;
                            boolean remove = true;
                            int remain = fileCount;
                            if (remain > 0) {
                                int i = 0;
                                String[] names = fileNames;
                                int nameCount = names.length;
                                int j = 0;
                                while (true) {
                                    if (j >= nameCount) {
                                        break;
                                    }
                                    String fn = names[j];
                                    if (fn == null || !name.equals(fn)) {
                                        i++;
                                        j++;
                                    } else {
                                        // A matched name is nulled in the listing so the add step
                                        // below passes over it, and fileCount tracks how many
                                        // names are still unmatched.
                                        fileNames[i] = null;
                                        remove = false;
                                        fileCount = remain - 1;
                                        break;
                                    }
                                }
                            }
                            // Example: files [a, b, c] and listing [a, c, x.pxy]. b has no file,
                            // so result starts as a copy of [a] and b is left out, c is appended,
                            // and fileCount ends at 1 for x.pxy.
                            if (remove) {
                                if (result == null) {
                                    result = new ArrayList<>(size);
                                    for (int i2 = 0; i2 < k; i2++) {
                                        result.add(files.get(i2));
                                    }
                                }
                            } else if (result != null) {
                                result.add(item);
                            }
                        }
                        k++;
                    }
                }
                if (fileCount > 0) {
                    for (String name2 : fileNames) {
                        // Names that parse as .pxy entries become new items placed by
                        // insertSorted; nulled names give null and are passed over.
                        CacheEntry item2 = SavedPicStore.fromFileName(name2, folder, true);
                        if (item2 != null) {
                            if (result == null) {
                                result = new ArrayList<>(size + fileCount);
                                if (size > 0) {
                                    result.addAll(files);
                                }
                            }
                            SavedPicStore.insertSorted(item2, result);
                        } else if (name2 != null && this.removeStray) {
                            try {
                                // A leftover name that is not .pxy is deleted only when
                                // removeStray is set and no .pxy with its base name exists, so
                                // "picsay-5.png" stays beside "picsay-5.pxy".
                                String candidate = FileNames.stripExtension(name2) + ".pxy";
                                if (!new File(folder, candidate).exists()) {
                                    new File(folderFile, name2).delete();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // Keep at most 7 entries of this folder, removing up to 2 of the oldest per scan.
                if (this.removeStray && result != null) {
                    int count = 0;
                    Iterator<CacheEntry> it2 = result.iterator();
                    while (it2.hasNext()) {
                        CacheEntry item3 = it2.next();
                        if (item3.folder == folder) {
                            count++;
                        }
                    }
                    int i3 = 0;
                    int i4 = result.size();
                    // The walk starts from the end, where the oldest entries sit, and skips the
                    // keepName file. For each victim it also deletes the image, mask and data
                    // files that PicDocument finds for the base path, so ten entries here drop to
                    // eight in one scan.
                    while (count > 7 && i4 > 0 && i3 < 2) {
                        i4--;
                        CacheEntry item4 = result.get(i4);
                        if (item4.folder == folder) {
                            String n2 = this.keepName;
                            if (n2 == null || !n2.equalsIgnoreCase(item4.fileName)) {
                                File victim = new File(folder, item4.fileName);
                                String n3 = FileNames.stripExtension(victim.getPath());
                                if (victim != null) {
                                    victim.delete();
                                }
                                File victim_image = PicDocument.findImageFile(n3);
                                if (victim_image != null) {
                                    victim_image.delete();
                                }
                                File victim_mask = PicDocument.findMaskFile(n3);
                                if (victim_mask != null) {
                                    victim_mask.delete();
                                }
                                File victim_data = PicDocument.findDataFile(n3);
                                if (victim_data != null) {
                                    victim_data.delete();
                                }
                                result.remove(i4);
                                count--;
                                i3++;
                            }
                        }
                    }
                }
            } catch (Exception e2) {
            }
            // An exception inside the try ends the work early and delivers what was built so far.
            deliverResult(result == null ? files : result);
        }
    }

    /**
     * Returns null unless the name ends in a three-letter extension equal to "pxy" in any case,
     * with at least one character before the dot. With accurateTime set, the file's modified time
     * is used when the file exists.
     */
    public static CacheEntry fromFileName(String name, String dir, boolean accurateTime) {
        long t;
        int dot;
        if (name == null || (dot = name.lastIndexOf(46) + 1) < 2 || name.length() - dot != 3 || !"pxy".equalsIgnoreCase(name.substring(dot, name.length()))) {
            return null;
        }
        long timestamp = 0;
        try {
            File f = new File(dir, name);
            if (accurateTime && f.exists()) {
                timestamp = f.lastModified();
            }
        } catch (Exception e) {
        }
        // Without a file time, take the number after the last '-' (or 'y') of the name.
        if (timestamp == 0) {
            // Example: "picsay-1700.pxy" gives s = "picsay-1700", and the digits after the '-'
            // parse to 1700; a name without a parsable positive number keeps timestamp 0.
            String s = name.substring(0, dot - 1);
            int i = s.lastIndexOf(45) + 1;
            if (i <= 0) {
                i = s.lastIndexOf(121) + 1;
            }
            if (i > 0) {
                try {
                    t = Long.parseLong(name.substring(i, dot - 1));
                } catch (Exception e2) {
                    t = 0;
                }
                if (t > 0) {
                    timestamp = t;
                }
            }
        }
        CacheEntry item = new CacheEntry();
        item.fileName = name;
        item.timestamp = timestamp;
        item.folder = dir;
        return item;
    }

    /**
     * Produces names that fromFileName parses back: 42 gives "picsay-42.pxy", which reads back as
     * timestamp 42.
     */
    public static String fileNameFor(long ts) {
        return "picsay-" + ts + ".pxy";
    }

    /**
     * Inserts the item before the first entry it should precede, found by a linear walk. When both
     * timestamps are positive and differ, the newer one goes first; equal or unknown timestamps
     * fall back to a case-insensitive name comparison, larger name first. Example: timestamps [30,
     * 10] with 20 inserted give [30, 20, 10].
     */
    public static void insertSorted(CacheEntry item, ArrayList<CacheEntry> items) {
        long othertimestamp;
        String fileName = item.fileName;
        long ts = item.timestamp;
        int pos = 0;
        Iterator<CacheEntry> it = items.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            CacheEntry other = it.next();
            boolean sameTimeStamp = ts == other.timestamp;
            if (!sameTimeStamp && (othertimestamp = other.timestamp) > 0 && ts > 0) {
                if (ts > othertimestamp) {
                    break;
                }
            } else if (fileName.compareToIgnoreCase(other.fileName) > 0) {
                break;
            }
            pos++;
        }
        items.add(pos, item);
    }

    public static class ListenerSet implements Iterable<CacheListener> {
        /**
         * Weak keys let a listener drop out once nothing else holds it; the map values are unused.
         */
        private final WeakHashMap<CacheListener, Object> listeners = new WeakHashMap<>();

        @Override // java.lang.Iterable
        public Iterator<CacheListener> iterator() {
            // Callbacks run over a copy of the keys, so a listener can add or remove listeners
            // while being notified.
            ArrayList<CacheListener> iterable = new ArrayList<>(this.listeners.keySet());
            return iterable.iterator();
        }

        public void addListener(CacheListener listener) {
            this.listeners.put(listener, null);
        }

        public void removeListener(CacheListener listener) {
            this.listeners.remove(listener);
        }

        public boolean contains(CacheListener listener) {
            return this.listeners.containsKey(listener);
        }
    }

    public static class RecentFileCheckTask extends ObjectTask {
        /**
         * Captured when the task is built, on the creating thread, so the background run only
         * reads this field.
         */
        final String recentDir;
        final SavedPicStore store;

        public static ObjectTask start(String name, ReflectBase obs, Method cb) {
            TaskManager mgr = TaskManager.getInstance();
            RecentFileCheckTask task = new RecentFileCheckTask();
            task.attachTarget(name, false);
            task.addTarget(obs, cb);
            mgr.addTask(task);
            task.scheduleRun();
            return task;
        }

        public RecentFileCheckTask() {
            SavedPicStore store = SavedPicStore.getInstance();
            this.store = store;
            this.recentDir = store.getRecentDir();
        }

        @Override // com.ixrerel.Shared.ObjectTask
        public void doInBackground() {
            String name = (String) getFirstTarget();
            deliverResult(existingRecentDir(name));
        }

        /**
         * Returns the recent folder when the name is an existing regular file in it, else null;
         * that value becomes the task's result.
         */
        public String existingRecentDir(String fileName) {
            File file = new File(this.recentDir, fileName);
            boolean found = file.isFile();
            if (found) {
                return this.recentDir;
            }
            return null;
        }
    }

    /**
     * Looks up the URI's last path segment in the list. If it is absent and the URI's
     * canonicalized directory equals the recent folder (ignoring case), the file is added to the
     * list and that entry is returned; otherwise the result is null.
     */
    public CacheEntry findByUri(Uri uri) {
        String recentDir;
        String fileName = uri.getLastPathSegment();
        if (fileName == null) {
            return null;
        }
        CacheEntry item = findByName(fileName);
        if (item == null) {
            String srcDir = FileNames.canonicalize(FileNames.getDirectory(uri.getPath()));
            String recentDir2 = getRecentDir();
            if (srcDir.equalsIgnoreCase(recentDir2)) {
                recentDir = recentDir2;
            } else {
                recentDir = null;
            }
            if (recentDir != null) {
                return addFile(fileName, recentDir);
            }
            return null;
        }
        return item;
    }

    /**
     * A linear, case-insensitive name match; the first match wins.
     */
    public CacheEntry findByName(String fileName) {
        if (fileName == null || this.items == null) {
            return null;
        }
        Iterator<CacheEntry> it = this.items.iterator();
        while (it.hasNext()) {
            CacheEntry item = it.next();
            if (item.fileName.equalsIgnoreCase(fileName)) {
                return item;
            }
        }
        return null;
    }

    public CacheEntry addFile(String name, String dir) {
        CacheEntry item = fromFileName(name, dir, true);
        ArrayList<CacheEntry> newItems = null;
        if (this.items == null) {
            newItems = new ArrayList<>(1);
            newItems.add(item);
        } else {
            // The clone gives setItems a new reference, so listeners are told about the added
            // entry.
            ArrayList<CacheEntry> newItems2 = (ArrayList) this.items.clone();
            newItems = newItems2;
            insertSorted(item, newItems);
        }
        setItems(newItems);
        return item;
    }

    /**
     * Creates the loader when it is missing, as CacheEntry.getData does, then starts a load only
     * if the loader is not ready; returns that task, or null when nothing was started.
     */
    public ObjectTask loadPreview(CacheEntry item) {
        FileImageLoader data = item.data;
        if (data == null) {
            FileImageLoader data2 = new FileImageLoader();
            String path = FileNames.joinPath(item.folder, item.fileName);
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            data2.setDependable(new UriDependable(uri));
            data = data2;
            item.data = data;
        }
        if (!data.isReady()) {
            return UriLoadTask.start(data, data.getModel(), this, previewCallback);
        }
        return null;
    }

    /**
     * A listener that is already present is ignored. A new one gets the current list at once when
     * there is one, and scanTrash asks for a scan over the current items.
     */
    public void addListener(CacheListener listener, boolean scanTrash) {
        if (this.listeners != null) {
            if (this.listeners.contains(listener)) {
                return;
            }
        } else {
            this.listeners = new ListenerSet();
        }
        this.listeners.addListener(listener);
        if (this.items != null) {
            listener.onItemsChanged(this.items);
        }
        if (scanTrash) {
            startLoadingTrash(this.items);
        }
    }

    /**
     * The timestamp comes from the name only, since no file time is read. The entry goes to the
     * front of the list rather than through insertSorted, with its loader bound to the given
     * image.
     */
    public void addFromImage(Dependable image) {
        String recentDir = getRecentDir();
        String name = image.getTarget().getName();
        CacheEntry item = fromFileName(name, recentDir, false);
        FileImageLoader data = new FileImageLoader();
        data.setDependable(image);
        item.data = data;
        ArrayList<CacheEntry> newItems = null;
        if (this.items == null) {
            newItems = new ArrayList<>(1);
            newItems.add(item);
        } else {
            ArrayList<CacheEntry> newItems2 = (ArrayList) this.items.clone();
            newItems = newItems2;
            newItems.add(0, item);
        }
        setItems(newItems);
    }

    public boolean hasListener(CacheListener listener) {
        ListenerSet listeners = this.listeners;
        return listeners != null && listeners.contains(listener);
    }

    /**
     * Starts a scan only when none is running and trashAvailable is still set; reloadPending
     * becomes the scan's removeStray flag and is then cleared. Returns whether a scan is now in
     * progress.
     */
    public boolean startLoadingTrash(ArrayList<CacheEntry> existingItems) {
        if (!this.loadingTrash && this.trashAvailable) {
            this.trashLoadStarted = true;
            this.loadingTrash = true;
            Method cb = findMethod("didLoadTrashItems", ArrayList.class, ErrorInfo.class);
            String recentDir = getRecentDir();
            this.loadTask = FolderScanTask.start(recentDir, this.reloadPending, existingItems, this, cb);
            this.reloadPending = false;
        }
        return this.loadingTrash;
    }

    /**
     * Matches by identity of the loader's model; entries without a loader are skipped.
     */
    public CacheEntry findByImage(Dependable image) {
        if (this.items == null) {
            return null;
        }
        Iterator<CacheEntry> it = this.items.iterator();
        while (it.hasNext()) {
            CacheEntry item = it.next();
            FileImageLoader loader = item.data;
            if (loader != null && loader.getModel() == image) {
                return item;
            }
        }
        return null;
    }

    public ArrayList<CacheEntry> getItems() {
        return this.items;
    }

    /**
     * Needs a non-null list, since the list is cloned first.
     */
    public void duplicate(CacheEntry item) {
        FileImageLoader data = item.data;
        Dependable p = item.getImage();
        String folder = item.folder;
        ArrayList<CacheEntry> tmp = (ArrayList) this.items.clone();
        CacheEntry newItem = new CacheEntry();
        newItem.folder = folder;
        int pos = -1;
        long timestamp;
        String name;
        // Retry with a fresh timestamp until the new name has a place and clashes with no existing one.
        do {
            timestamp = VersionStamp.now();
            name = fileNameFor(timestamp);
            int index = 0;
            pos = tmp.size();
            for (CacheEntry existingEntry : tmp) {
                long existingTimestamp = existingEntry.timestamp;
                if (timestamp != existingTimestamp && existingTimestamp > 0 && timestamp > 0) {
                    if (timestamp > existingTimestamp) {
                        pos = index;
                        break;
                    }
                } else {
                    int comp = name.compareToIgnoreCase(existingEntry.fileName);
                    if (comp > 0) {
                        pos = index;
                        break;
                    }
                    // A name equal to an existing one sets pos to -1 and forces another timestamp;
                    // with an empty list pos is 0 and the loop ends at once. The ordering test is
                    // the same as in insertSorted.
                    if (comp == 0) {
                        pos = -1;
                        break;
                    }
                }
                index++;
            }
        } while (pos == -1);
        newItem.fileName = name;
        newItem.timestamp = timestamp;
        FileImageLoader newData = new FileImageLoader();
        // The new loader takes the source bitmap only when the source is ready, and takes the
        // owner and stamp only when an owner is set.
        if (data != null) {
            if (data.isReady()) {
                newData.setBitmap(data.getBitmap());
            }
            LayoutItem srcVp = (LayoutItem) data.getOwner();
            if (srcVp != null) {
                newData.setOwner(srcVp);
                newData.setStamp(data.getStamp());
            }
        }
        File file = new File(FileNames.joinPath(newItem.folder, newItem.fileName));
        Uri uri = Uri.fromFile(file);
        UriDependable np = UriDependable.create(uri);
        newData.setDependable(np);
        newItem.data = newData;
        tmp.add(pos, newItem);
        setItems(tmp);
        // The list now holds an entry that a running scan did not see, so that scan is cancelled
        // before the save task is started with the source image and the new dependable.
        if (this.loadTask instanceof FolderScanTask) {
            this.loadTask.cancel();
        }
        LockingTask task = new SaveFilesTask().start(p, np);
        TaskManager.getInstance().addTask(task);
        task.tryRun();
    }

    public void removeListener(CacheListener listener) {
        ListenerSet listeners = this.listeners;
        if (listeners != null) {
            listeners.removeListener(listener);
        }
    }

    /**
     * Listeners hear only about a new reference; passing the current list again does nothing.
     */
    public void setItems(ArrayList<CacheEntry> items) {
        if (this.items != items) {
            this.items = items;
            ListenerSet listeners = this.listeners;
            if (listeners != null) {
                Iterator<CacheListener> listenerIt = listeners.iterator();
                while (listenerIt.hasNext()) {
                    CacheListener listener = listenerIt.next();
                    if (listener != null) {
                        listener.onItemsChanged(items);
                    }
                }
            }
        }
    }

    /**
     * Built once as "recent" under the session root path, then cached.
     */
    public String getRecentDir() {
        if (this.recentDir == null) {
            this.recentDir = FileNames.joinPath(AppSession.getInstance().getRootPath(), "recent");
        }
        return this.recentDir;
    }

    /**
     * Moves the entry whose loader model is the image to the front: [a, b, c] with the image in c
     * becomes [c, a, b]. If no entry matches, refI is reset to 0, which, like a match already at
     * index 0, leaves the list alone.
     */
    public void removeImage(Dependable image) {
        ArrayList<CacheEntry> tempItems = this.items;
        if (tempItems == null) {
            return;
        }
        int cnt = tempItems.size();
        CacheEntry reference = null;
        int refI = 0;
        while (true) {
            if (refI >= cnt) {
                refI = 0;
                break;
            }
            CacheEntry item = tempItems.get(refI);
            FileImageLoader loader = item.data;
            if (loader == null || loader.getModel() != image) {
                refI++;
            } else {
                reference = item;
                break;
            }
        }
        if (refI > 0) {
            ArrayList<CacheEntry> newItems = new ArrayList<>(cnt);
            newItems.add(reference);
            for (int i = 0; i < cnt; i++) {
                if (i != refI) {
                    newItems.add(tempItems.get(i));
                }
            }
            setItems(newItems);
            if (this.loadTask instanceof FolderScanTask) {
                this.loadTask.cancel();
            }
        }
    }

    /**
     * Entries are matched with contains, and since CacheEntry does not override equals, matching
     * is by identity. The fallback capacity of 8 covers deleting as many entries as the list
     * holds.
     */
    public void deleteItems(ArrayList<CacheEntry> deleted) {
        int deletedN = deleted != null ? deleted.size() : 0;
        ArrayList<CacheEntry> tempItems = this.items;
        if (deletedN > 0 && tempItems != null) {
            int cnt = tempItems.size();
            int retainedN = cnt - deletedN;
            if (retainedN <= 0) {
                retainedN = 8;
            }
            ArrayList<CacheEntry> retainedItems = new ArrayList<>(retainedN);
            for (int i = 0; i < cnt; i++) {
                CacheEntry item = tempItems.get(i);
                boolean retain = !deleted.contains(item);
                if (retain) {
                    retainedItems.add(item);
                }
            }
            // Listeners are told, the scan is cancelled and files are touched only when something
            // was actually removed.
            if (retainedItems.size() < cnt) {
                setItems(retainedItems);
                if (this.loadTask instanceof FolderScanTask) {
                    this.loadTask.cancel();
                }
                // The recent path is cleared at most once, when a deleted entry carries its name.
                // Each deleted entry then gets a CleanupTask locked on its image, which getImage
                // creates if missing.
                String recentName = MainController.getRecentPath();
                Iterator<CacheEntry> it = deleted.iterator();
                while (it.hasNext()) {
                    CacheEntry item2 = it.next();
                    if (recentName != null && recentName.equalsIgnoreCase(item2.fileName)) {
                        MainController.clearRecent();
                        recentName = null;
                    }
                    Dependable image = item2.getImage();
                    LockingTask cleanup = new CleanupTask().withLock(image);
                    TaskManager.getInstance().addTask(cleanup);
                    cleanup.tryRun();
                }
            }
        }
    }

    /**
     * While scans are available and none is running, reloadPending makes the next scan a
     * removeStray scan that deletes strays and trims on disk. Once scans are disabled, trimming
     * happens here: when more than 7 entries are not pinned, up to 2 are taken from the end,
     * skipping the recent file, and passed to deleteItems. Example: 9 entries lose the last two
     * and keep 7.
     */
    public void trimCache() {
        if (this.trashAvailable && !this.loadingTrash) {
            this.reloadPending = true;
            startLoadingTrash(this.items);
        } else if (!this.trashAvailable && this.items != null) {
            String recentName = MainController.getRecentPath();
            int n = 0;
            Iterator<CacheEntry> it = this.items.iterator();
            while (it.hasNext()) {
                CacheEntry item = it.next();
                boolean keep = isPinned(item);
                if (!keep) {
                    n++;
                }
            }
            int cnt = this.items.size();
            ArrayList<CacheEntry> removed = null;
            int i = 0;
            while (n > 7 && cnt > 0 && i < 2) {
                cnt--;
                CacheEntry item2 = this.items.get(cnt);
                boolean keep2 = isPinned(item2);
                if (!keep2) {
                    boolean same = recentName != null && recentName.equalsIgnoreCase(item2.fileName);
                    if (!same) {
                        if (removed == null) {
                            removed = new ArrayList<>(2);
                        }
                        removed.add(item2);
                        i++;
                        n--;
                    }
                }
            }
            if (removed != null) {
                deleteItems(removed);
            }
        }
    }

    /**
     * Returns false, so every entry counts toward the limit in trimCache.
     */
    private boolean isPinned(CacheEntry item) {
        return false;
    }

    /**
     * The entry is found by loader identity; if the loader is no longer in the list, listeners
     * receive null.
     */
    public void didLoadPreviewImage(FileImageLoader data) {
        CacheEntry entry = null;
        if (this.items != null) {
            Iterator<CacheEntry> it = this.items.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                CacheEntry item = it.next();
                if (item.data == data) {
                    entry = item;
                    break;
                }
            }
        }
        ListenerSet listeners = this.listeners;
        if (listeners != null) {
            Iterator<CacheListener> listenerIt = listeners.iterator();
            while (listenerIt.hasNext()) {
                CacheListener listener = listenerIt.next();
                if (listener != null) {
                    listener.onItemUpdated(entry);
                }
            }
        }
    }

    /**
     * On success, trashAvailable is cleared first, so the startLoadingTrash call below cannot
     * start a scan and returns false, and the scanned list becomes the current one. On error,
     * trashAvailable stays set and a new scan starts over the current list.
     */
    public void didLoadTrashItems(ArrayList<CacheEntry> trashItems, ErrorInfo error) {
        this.trashLoadStarted = false;
        this.loadTask = null;
        this.loadingTrash = false;
        if (error == null) {
            this.trashAvailable = false;
            if (this.reloadPending) {
                this.reloadPending = false;
            }
            if (!startLoadingTrash(trashItems)) {
                setItems(trashItems);
                return;
            }
            return;
        }
        startLoadingTrash(this.items);
    }
}
