/*
 * Applies an undoable int assignment to one keyed value on the document's owner. It works like the
 * float variant: the inverse goes through applyTo, then the value is stored and checkVersion runs.
 */
package com.ixrerel.Shared;

import app.core.CacheFiles;

import com.ixrerel.Shared.Contracts;

import java.io.IOException;

public class SCKeyIntAction extends SCKeyValueAction {
	int value;

	public static SCKeyIntAction createWithValue(String key, int value) {
		SCKeyIntAction action = (SCKeyIntAction)(new SCKeyIntAction().setKey(key));
		action.value = value;
		return action;
	}

	public static SCKeyIntAction create(String key) {
		return (SCKeyIntAction)(new SCKeyIntAction().setKey(key));
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public void onPrepare(HistoryDocument doc) {
		Object ownerObj = doc.getOwner();
		if (ownerObj instanceof CacheFiles.Accessor) {
			CacheFiles.Accessor owner = (CacheFiles.Accessor)ownerObj;
			// The stored Number is truncated by intValue before comparing, so a stored 2.7
			// compares as 2.
			if (doc.isDirty() || value != ((Number)owner.get(key)).intValue()) {
				applyTo(doc, getClass(), key);
				CacheFiles.Accessor oldValue = (CacheFiles.Accessor)doc.getOwnerObject();
				oldValue.set(value, key);
				doc.checkVersion(this);
			}
		}
	}

	@Override
	public void setValue(Object obj) {
		this.value = ((Number)obj).intValue();
	}

	@Override
	public boolean canWrite(HistoryDocument doc, DataStream reader) {
		if (!super.canWrite(doc, reader)) {
			return false;
		}
		// getSize reads the four-byte int; on a read failure it yields 0, and the record is still
		// accepted.
		value = reader.getSize();
		return true;
	}

	@Override
	public void write(HistoryDocument doc, DataStream writer) throws IOException {
		super.write(doc, writer);
		writer.writeInt(value);
	}
}
