/*
 * Holds a frozen copy of a history document's version, state buffer, snapshot list and snapshot
 * class, made by copyOf and served back through the overridden getters.
 */
package com.ixrerel.Shared;

import app.core.GenericArray;
import app.core.ReflectBase;

public class HistoryEntry extends HistoryDocument
{
    Buffer snapshot;
    Class<? extends SCHistorySnapshot> snapshotClass;

    public static HistoryDocument copyOf(final HistoryDocument historyDocument)
    {
        // The cast needs attach(null) to return this entry itself.
        final HistoryEntry historyEntry = (HistoryEntry)new HistoryEntry().attach((ReflectBase)null);
        historyEntry.version = historyDocument.getVersion();
        final Buffer historyState = historyDocument.getHistoryState();
        // A null state or snapshot list in the source stays null here.
        if (historyState != null) {
            historyEntry.snapshot = (Buffer)historyState.copy();
        }
        final GenericArray snapshots = historyDocument.getSnapshots();
        if (snapshots != null) {
            historyEntry.snapshots = (GenericArray<SCHistorySnapshot>)snapshots.copy();
        }
        historyEntry.snapshotClass = (Class<? extends SCHistorySnapshot>)historyDocument.getSnapshotClass();
        return historyEntry;
    }

    @Override
    public Buffer getHistoryState()
    {
        return this.snapshot;
    }

    @Override
    public Class<? extends SCHistorySnapshot> getSnapshotClass()
    {
        return this.snapshotClass;
    }
}
