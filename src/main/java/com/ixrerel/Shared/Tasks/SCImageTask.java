/*
 * Base for image tasks backed by a native decoder handle. The handle is written under a lock, and
 * cancel reads it under the same lock, so a cancel racing a decoder change passes the current
 * handle to the native cancel.
 */
package com.ixrerel.Shared.Tasks;

import app.core.ErrorInfo;

import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TimImageProxy;

public abstract class SCImageTask extends ObjectTask {
	final Object lock = new Object();

	int decoder;

	int _imageProxyForKey (int key) {
		final Object container = getSlotValue(key);
		// Returns 0 when the slot is empty or holds something other than an image proxy.
		return container instanceof TimImageProxy ? ((TimImageProxy)container).nativeHandle : 0;
	}

	void _setDecoder (int d) {
		if (d != decoder)
			synchronized (lock) {
				decoder = d;
			}
	}

	void _setError (int cls, int code) {
		setResult(new ErrorInfo(code, cls));
	}

	@Override
	public void cancel () {
		super.cancel();
		synchronized (lock) {
			if (0 != decoder)
				nativeCancel(decoder);
		}
	}

	// Cancels the native task
	private native void nativeCancel (int decoder);

	public void attachTo (LayoutItem target, int role) {
		loadSlot((Contracts.Ready)target, role);
	}

	@Override
	public boolean isAttachedTo (Object object) {
		// Objects in slots 2 and 3 also count as attached, besides the inherited check.
		return super.isAttachedTo(object) || getSlotValue(3) == object || getSlotValue(2) == object;
	}

	@Override
	public void go () {
		finishIfLoaded(null);
	}
}
