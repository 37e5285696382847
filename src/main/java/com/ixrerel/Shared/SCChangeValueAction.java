/*
 * Applies an undoable change to one keyed value on the history document's owner. onPrepare first
 * pushes an inverse action that holds the owner's current value, then writes value to the owner
 * object. Only the key is serialized.
 */
package com.ixrerel.Shared;

import app.core.CacheFiles;

import com.ixrerel.Shared.Contracts;

import java.io.IOException;

public class SCChangeValueAction extends BaseAction {
	Object value;
	String key;

	protected SCChangeValueAction(Object value, String key) {
		this.value = value;
		this.key = key;
	}

	public static SCChangeValueAction create(Object value, String key) {
		return new SCChangeValueAction(value, key);
	}

	/**
	 * Acts only when canSkip allows it. If the top item is already a change of this same key, that
	 * item is passed to removeChange; otherwise a new action captures the owner's current value.
	 */
	public static void recordValue(HistoryDocument doc, String key) {
		if (!doc.canSkip()) {
			return;
		}
		BaseAction action = doc.getTopItem();
		if (action == null || action.getClass() != SCChangeValueAction.class || !key.equals(((SCChangeValueAction)action).getKey())) {
			action = SCChangeValueAction.create(((CacheFiles.Accessor)doc.getOwner()).get(key), key);
		}
		doc.removeChange(action);
	}

	public String getKey() {
		return key;
	}

	@Override
	public void onPrepare(HistoryDocument doc) {
		CacheFiles.Accessor owner = (CacheFiles.Accessor)doc.getOwner();
		// Returns early when the document is not dirty and the stored value already equals the new
		// one; value must be non-null for this equals call.
		if (!doc.isDirty() && value.equals(owner.get(key))) {
			return;
		}
		recordValue(doc, key);
		// The old value is read from getOwner, and the new one is written to getOwnerObject.
		CacheFiles.Accessor oldValue = (CacheFiles.Accessor)doc.getOwnerObject();
		oldValue.set(value, key);
		doc.checkVersion(this);
	}

	@Override
	public boolean canWrite(HistoryDocument doc, DataStream reader) {
		key = reader.getName();
		if (key == null) {
			return false;
		}
		return true;
	}

	@Override
	public void write(HistoryDocument doc, DataStream writer) throws IOException {
		writer.writeString(key);
	}
}
