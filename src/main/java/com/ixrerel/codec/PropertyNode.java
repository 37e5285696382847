/*
 * Tree node that maps int keys to either nested PropertyNode children or arbitrary values, all
 * held in one SparseArray. The typed getters fetch by key and return null when the key is absent
 * or holds another type. A parent link is kept separately through setParent and is not set by
 * putChild.
 */
package com.ixrerel.codec;

import android.util.SparseArray;

public class PropertyNode {

	PropertyNode parent;
	
	SparseArray<Object> children = new SparseArray<Object>();
	
	public final int keyAt(int idx) {
		// SparseArray keeps keys sorted, so idx runs over keys in ascending order from 0 to size()
		// - 1.
		return children.keyAt(idx);
	}

	public final PropertyNode getParent() {
		return parent;
	}

	public void putChild(int p,PropertyNode node) {
		// A null node is ignored here, whereas putValue stores whatever it is given; either call
		// replaces an existing entry under the same key.
		if (node != null)
			children.put(p, node);
	}

	public void putValue(int p, Object v) {
		children.put(p, v);
	}

	public final void setParent(PropertyNode parent) {
		this.parent = parent;
	}

	public final int size() {
		return children.size();
	}

	public Rational[] getRationals(int p) {
		Object v = children.get(p);
		return (v instanceof Rational[]) ? (Rational[]) v : null;
	}

	public String getString(int p) {
		Object v = children.get(p);
		return (v instanceof String) ? (String) v : null;
	}

	public PropertyNode getNode(int p) {
		Object v = children.get(p);
		return (v instanceof PropertyNode) ? (PropertyNode) v : null;
	}

	public final Object get(int p) {
		return children.get(p);
	}

	public final void remove(int p) {
		children.remove(p);
	}

	static final class SizeTable {

		/**
		 * Thirteen entries, looked up by index 0 to 12.
		 */
		static final int[] sizes = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, };
	}

}
