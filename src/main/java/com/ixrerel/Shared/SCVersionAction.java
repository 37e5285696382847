/*
 * Records the owner's version timestamp so it can be undone. recordVersion pushes the current
 * stamp unless the top item is already a version action. Applying it calls setTimestamp while
 * undoing and setDuration otherwise.
 */
package com.ixrerel.Shared;

import java.io.IOException;

public class SCVersionAction extends BaseAction {
	long version;

	public static void recordVersion(HistoryDocument doc) {
		if (!doc.canSkip()) {
			return;
		}
		BaseAction action = doc.getTopItem();
		if (action == null || action.getClass() != SCVersionAction.class) {
			action = new SCVersionAction();
			Contracts.Versioned vers = (Contracts.Versioned)doc.getOwner();
			VersionStamp stamp = vers.getStamp();
			// An empty stamp is recorded as 0.
			long version = VersionStamp.isEmpty(stamp) ? 0 : stamp.getTimestamp();
			((SCVersionAction)action).setVersion(version);
		}
		doc.removeChange(action);
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	@Override
	public void onPrepare(HistoryDocument doc) {
		applyVersion(doc);
	}

	@Override
	public boolean canWrite(HistoryDocument doc, DataStream reader) {
		// Reads eight bytes; on a failure version is 0, and the record is still accepted.
		version = reader.readTimestamp();
		return true;
	}

	@Override
	public void write(HistoryDocument doc, DataStream writer) throws IOException {
		writer.writeStamp(version);
	}

	public void applyVersion(HistoryDocument doc) {
		Contracts.Versioned vers = (Contracts.Versioned)doc.getOwnerObject();
		long version = getVersion();
		// The same stored number goes to setTimestamp during undo and to setDuration in every
		// other case.
		if (doc.isUndoing()) {
			vers.setTimestamp(version);
		} else {
			vers.setDuration(version);
		}
	}
}
