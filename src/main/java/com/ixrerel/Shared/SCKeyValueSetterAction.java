/*
 * Handles a keyed action whose value is a mutable CacheFiles.Callback from getValue. onPrepare
 * stores that object itself, and setValue copies the owner's value into it rather than replacing
 * it.
 */
package com.ixrerel.Shared;

import app.core.CacheFiles;

import com.ixrerel.Shared.Contracts;

public abstract class SCKeyValueSetterAction extends SCKeyValueAction {
	public abstract CacheFiles.Callback getValue();

	@Override
	public void onPrepare(HistoryDocument doc) {
		CacheFiles.Accessor owner = (CacheFiles.Accessor)doc.getOwner();
		CacheFiles.Callback value = getValue();
		// Equality is decided by the Callback's own equals against the stored object.
		if (!doc.isDirty() && value.equals(owner.get(key))) {
			return;
		}
		applyTo(doc, getClass(), key);
		CacheFiles.Accessor oldValue = (CacheFiles.Accessor)doc.getOwnerObject();
		oldValue.set(value, key);
		doc.checkVersion(this);
	}

	@Override
	public void setValue(Object obj) {
		getValue().copyFrom(obj);
	}
}
