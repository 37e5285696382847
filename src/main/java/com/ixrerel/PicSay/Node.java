/*
 * Base node that carries an id and a thread-safe reference count. copy relies on ReflectBase to
 * create the instance, then calls copyFrom to carry the id, which subclasses extend. enter and
 * exit adjust the count.
 */
package com.ixrerel.PicSay;

import app.core.CacheFiles;
import app.core.ReflectBase;

import com.ixrerel.Shared.Contracts;

import java.util.concurrent.atomic.AtomicInteger;

public class Node extends ReflectBase implements CacheFiles.Callback, Contracts.Scoped {

	public int id;

	final AtomicInteger refCount = new AtomicInteger();
	
	
	@Override
	public void copyFrom(Object obj) {
		id = ((Node)obj).id;
	}
	
	
	public Node copy() {
		Node copy = (Node)super.copy();
		if (copy != null) {
			copy.copyFrom(this);
		}
		return copy;
	}
	
	
	// ReflectBase 
	
	
	
	public boolean isReferenced() {
		// compareAndSet(0, 0) succeeds only when the count is zero, so this is true for any
		// non-zero count, including a negative one.
		return !refCount.compareAndSet(0, 0);
	}

	@Override
	public void enter() {
		refCount.incrementAndGet();
	}

	@Override
	public void exit() {
		refCount.decrementAndGet();
	}
	

}
