/*
 * Standalone reference count: enter and exit adjust an atomic counter, and isReferenced is true
 * whenever the counter is not zero, positive or negative.
 */
package com.ixrerel.PicSay;

import com.ixrerel.Shared.Contracts;

import java.util.concurrent.atomic.AtomicInteger;

public class RefCounter implements Contracts.Scoped {

	final AtomicInteger count = new AtomicInteger();
	
	public boolean isReferenced() {
		return !count.compareAndSet(0, 0);
	}

	@Override
	public void enter() {
		count.incrementAndGet();
	}

	@Override
	public void exit() {
		count.decrementAndGet();
	}

}
