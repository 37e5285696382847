/*
 * Moves the document to a history snapshot. It pushes an inverse that targets the preceding
 * snapshot, then prepares the target snapshot. A record is the snapshot's VersionStamp, which
 * findSnapshot resolves back.
 */
package com.ixrerel.Shared;

import app.core.GenericArray;

import java.io.IOException;

public class SetHistorySnapshotAction extends BaseAction {
	SCHistorySnapshot snapshot;

	public SetHistorySnapshotAction setSnapshot(SCHistorySnapshot dest) {
		this.snapshot = dest;
		return this;
	}

	@Override
	public void onPrepare(HistoryDocument doc) {
		if (doc.canSkip()) {
			BaseAction prev = doc.getTopItem();
			if (prev == null || prev.getClass() != SetHistorySnapshotAction.class) {
				GenericArray<SCHistorySnapshot> snaps = doc.getSnapshots();
				int index = snaps.indexOf(snapshot);
				prev = null;
				// Example: a snapshot at index 3 gives an inverse to index 2; a snapshot at index
				// 0, or one not found, gives no inverse.
				if (index != -1 && index != 0) {
					SCHistorySnapshot first = snaps.get(index - 1);
					prev = new SetHistorySnapshotAction().setSnapshot(first);
				}
			}
			if (prev != null) {
				doc.removeChange(prev);
			}
		}
		snapshot.onPrepare(doc);
	}

	@Override
	public boolean canWrite(HistoryDocument doc, DataStream reader) {
		SCHistorySnapshot dest = doc.findSnapshot(VersionStamp.read(reader));
		// A stamp that matches no snapshot rejects the record.
		if (dest == null) {
			return false;
		}
		snapshot = dest;
		return true;
	}

	@Override
	public void write(HistoryDocument doc, DataStream writer) throws IOException {
		VersionStamp.write(snapshot.getData(), writer);
	}
}
