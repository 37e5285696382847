/*
 * Keeps the selected object index of a picture document as an undoable task, and getOrCreate
 * reuses the controller it finds for an image. findForImage looks for one among task targets and
 * then among sticker listeners. getOrCreate builds and attaches a new controller to the image's
 * document and registers it as a sticker listener, which lets the second lookup find it later.
 * When a sticker entry finishes loading, it is applied to matching unresolved sticker layers,
 * starting the task for the edit if needed. After history loads, the index is recovered from the
 * last countable action before the current version and copied into the first selection action.
 */
package com.ixrerel.PicSay;

import app.core.ErrorInfo;
import app.core.GenericArray;
import app.core.ReflectBase;
import com.ixrerel.PicSay.Action.Countable;
import com.ixrerel.PicSay.Action.SelectObjectAction;
import com.ixrerel.PicSay.sticker.StickerEntry;
import com.ixrerel.PicSay.sticker.StickerManager;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.Buffer;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.Document;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.PictureTask;
import com.ixrerel.Shared.SaveHandler;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.VersionStamp;

import java.util.Iterator;

public class ObjectSelectionController extends PictureTask implements StickerManager.EntryListener {
    int selectedIndex;

    /**
     * Matches by identity: a controller counts only if its document's store source is the very
     * same image object.
     */
    public static ObjectSelectionController findForImage(Dependable image) {
        ObjectSelectionController mgr;
        ObjectSelectionController mgr2;
        TaskManager tmgr = TaskManager.getInstance();
        Iterator taskIt = tmgr.iterator();
        while (taskIt.hasNext()) {
            ObjectTask task = (ObjectTask) taskIt.next();
            if (task.targets != null) {
                Iterator<Object> targetIt = task.targets.iterator();
                while (targetIt.hasNext()) {
                    Object obj = targetIt.next();
                    if ((obj instanceof ObjectSelectionController) && (mgr2 = (ObjectSelectionController) obj) != null && mgr2.getDocument().getStore().getSource() == image) {
                        return mgr2;
                    }
                    targetIt.next();
                }
            }
        }
        StickerManager smgr = StickerManager.getInstance();
        StickerManager.StickerListeners listeners = smgr.listeners;
        if (listeners != null) {
            Iterator<StickerManager.EntryListener> listenerIt = listeners.iterator();
            while (listenerIt.hasNext()) {
                StickerManager.EntryListener listener = listenerIt.next();
                if ((listener instanceof ObjectSelectionController) && (mgr = (ObjectSelectionController) listener) != null && mgr.getDocument().getStore().getSource() == image) {
                    return mgr;
                }
            }
            return null;
        }
        return null;
    }

    public static ObjectSelectionController getOrCreate(Dependable image, boolean undo) {
        Document doc;
        ObjectSelectionController mgr = findForImage(image);
        if (mgr == null) {
            // A parent handler is cast to SaveHandler and its document is reused; otherwise the
            // image is wrapped in a new PicDocument.
            if (image.getParentHandler() != null) {
                doc = ((SaveHandler) image.getParentHandler()).getDocument();
            } else {
                doc = new PicDocument().withModel(image);
            }
            ObjectSelectionController newMgr = new ObjectSelectionController(undo);
            mgr = (ObjectSelectionController) newMgr.attach((ReflectBase) doc);
            StickerManager.getInstance().addListener(mgr);
        }
        return mgr;
    }

    public ObjectSelectionController(boolean canUndo) {
        super(canUndo);
    }

    public void setSelectedIndex(int idx) {
        this.selectedIndex = idx;
    }

    @Override // com.ixrerel.PicSay.sticker.StickerManager.EntryListener
    public void onEntryLoaded(StickerEntry entry) {
        boolean starting = false;
        PicDocument doc = (PicDocument) getDocument();
        int mainLayerId = doc.getMainLayerId();
        IntList ids2 = (IntList) doc.getLayer(mainLayerId);
        int cnt2 = ids2.getSize();
        if (entry.isReferenced()) {
            return;
        }
        int i = cnt2 - 1;
        while (i >= 0) {
            int id = ids2.get(i);
            Node n = doc.getLayer(id);
            if (n instanceof StickerDrawable) {
                StickerDrawable sticker = (StickerDrawable) n;
                boolean unresolved = !sticker.hasContent() || sticker.isPending();
                if (unresolved && sticker.matchesEntry(entry)) {
                    if (entry.pending) {
                        StickerManager.getInstance().clearPending(entry);
                    }
                    // Bit 1 of flags is read as "already started"; only when it is clear does this
                    // call start the task, and the same call stops it after the loop, so a start
                    // made elsewhere is left alone.
                    if ((this.flags & 1) == 0) {
                        ensureStarted();
                        starting = true;
                    }
                    // The entry goes into the layer copy taken from the owner object, not into the
                    // sticker read from getDocument.
                    doc = (PicDocument) getOwnerObject();
                    StickerDrawable s1 = (StickerDrawable) doc.getLayerCopy(id);
                    s1.applyEntry(entry);
                }
            }
            i--;
        }
        if (starting) {
            ensureStopped();
        }
    }

    @Override // com.ixrerel.Shared.PictureTask
    public void requestHistoryLoad() {
        // History is rolled back before the base class loads it.
        rollbackAll();
        super.requestHistoryLoad();
    }

    /**
     * Adds a SelectObjectAction only for a different index and reports whether it did;
     * selectedIndex itself is not changed here.
     */
    public boolean selectObject(int index) {
        if (this.selectedIndex != index) {
            BaseAction action = new SelectObjectAction().setObjectIndex(index);
            addChange(action);
            return true;
        }
        return false;
    }

    @Override // com.ixrerel.Shared.PictureTask
    public void didLoadHistory(HistoryDocument doc, ErrorInfo err) {
        Buffer hState;
        int detectedIdx = -1;
        SelectObjectAction foundAction = null;
        if (doc != null && (hState = doc.getHistoryState()) != null) {
            if (!isConsistent(hState)) {
                super.didLoadHistory(null, null);
                return;
            }
            // The first SelectObjectAction of the current history is kept so its index can be set
            // after the base class runs.
            if (this.history != null && this.history.actions != null) {
                Iterator<BaseAction> it = this.history.actions.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    BaseAction a2 = it.next();
                    if (a2 instanceof SelectObjectAction) {
                        foundAction = (SelectObjectAction) a2;
                        break;
                    }
                }
            }
            VersionStamp selectVersion = getVersion();
            if (selectVersion != null) {
                GenericArray<BaseAction> actions = hState.actions;
                int h_offset = doc.findVersionIndex(selectVersion);
                if (h_offset != -1) {
                    // Walk back from the selected version to the last action that carries an object index.
                    int i = h_offset;
                    // Example: with h_offset 5, if actions[4] is not Countable and actions[3] is
                    // Countable with count 2, detectedIdx becomes 2; selectedIndex takes it only
                    // when the document stamp matches that version.
                    while (i > 0) {
                        int i2 = i - 1;
                        BaseAction action = actions.get(i2);
                        if (action instanceof Countable) {
                            detectedIdx = ((Countable) action).getCount();
                            if (VersionStamp.isSame(getDocument().getStamp(), selectVersion)) {
                                setSelectedIndex(detectedIdx);
                            }
                            break;
                        }
                        i = i2;
                    }
                }
            }
        }
        super.didLoadHistory(doc, err);
        // This runs after the base call, so the recovered index is what the action holds
        // afterwards.
        if (detectedIdx >= 0 && foundAction != null) {
            foundAction.objectIndex = detectedIdx;
        }
    }

    /**
     * True for an empty state; otherwise timestamps and shortValues need at least one slot per
     * entry and pixelBuffer must exist, so a size of 3 needs both arrays to have length 3 or more.
     */
    static boolean isConsistent(Buffer hState) {
        int lcount = hState.size();
        return lcount <= 0 || ((hState.timestamps != null && hState.timestamps.length >= lcount) && (hState.shortValues != null && hState.shortValues.length >= lcount) && hState.pixelBuffer != null);
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }
}
