package com.ixrerel.Shared;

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
		if (ownerObj instanceof Contracts.Accessor) {
			Contracts.Accessor owner = (Contracts.Accessor)ownerObj;
			// A dirty document always writes; otherwise the stored value must be a non-null Number
			// to compare.
			if (doc.isDirty() || value != ((Number)owner.read(key)).intValue()) {
				// Captures the old value before store replaces it.
				applyTo(doc, getClass(), key);
				Contracts.Accessor oldValue = (Contracts.Accessor)doc.getOwnerObject();
				oldValue.store(value, key);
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
		// getSize reads the int written by writeInt. A failed read gives 0 but still returns true.
		value = reader.getSize();
		return true;
	}

	@Override
	public void write(HistoryDocument doc, DataStream writer) throws IOException {
		super.write(doc, writer);
		writer.writeInt(value);
	}
}
