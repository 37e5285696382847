package com.ixrerel.Shared;

import com.ixrerel.Shared.Contracts;

public abstract class SCKeyValueSetterAction extends SCKeyValueAction {
	/**
	 * The Callback is both the value stored on the owner and the target that setValue forwards
	 * into.
	 */
	public abstract Contracts.Callback getValue();

	@Override
	public void onPrepare(HistoryDocument doc) {
		Contracts.Accessor owner = (Contracts.Accessor)doc.getOwner();
		Contracts.Callback value = getValue();
		// The callback's own equals decides whether a clean document skips the change.
		if (!doc.isDirty() && value.equals(owner.read(key))) {
			return;
		}
		applyTo(doc, getClass(), key);
		Contracts.Accessor oldValue = (Contracts.Accessor)doc.getOwnerObject();
		oldValue.store(value, key);
		doc.checkVersion(this);
	}

	@Override
	public void setValue(Object obj) {
		getValue().apply(obj);
	}
}
