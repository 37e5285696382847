/*
 * Growable list of ints stored as a node, with a backing array whose capacity grows in steps of
 * eight and a separate count of used slots. copy duplicates the array so the copy can change
 * independently.
 */
package com.ixrerel.PicSay;

import app.core.ReflectBase;

public class IntList extends Node {
	
	private int[]  values;
	private int    size;
	
	public void add(int value) {
		insert(value, size);
	}
	
    /**
     * index must lie between 0 and size; it is not checked here.
     */
    public void insert(int value, int index) {
    	final int[] values0 = values;
    	final int   size0   = size;
    	
    	int[] values1 = values0;
    	// Capacity grows to the next multiple of eight above the current length: 0 becomes 8, and
    	// 8 becomes 16.
    	int   capacity = values0 != null ? values0.length : 0;
    	
		if (size0 >= capacity) {
    		capacity += 8;
    		capacity &= ~7;
    		values1 = new int [capacity];
    		// Only the part before index is copied here; the shift loop below moves the rest from
    		// the old array.
    		if (index > 0) {
	    		System.arraycopy(values0, 0, values1, 0, index);
    		}
    		values = values1;
    	}
    	// Walks down from the end so each element moves one slot right before its source slot is
    	// overwritten; for example, inserting x at 1 in [4,5,6] yields [4,x,5,6].
    	for (int i = size0; i > index; i--) {
    		values1[i] = values0[i - 1];
    	}
		values1[index] = value;
    	size++;
    }
    
    public void removeAt(int index) {
    	final int[] values = this.values;
    	final int   size   = this.size;
    	// Shifts later elements left by one; the old last slot keeps its value but now lies beyond
    	// size.
    	for (int j = index + 1, i = j; i < size; i++) {
    		values[i - 1] = values[i];
    	}
    	this.size--;
    }
    
    public int getSize() {
    	return this.size;
    }
    
    public int get(int index) {
    	return values[index];
    }
    
    public int indexOf(int value) {
    	int[] values = this.values;
    	for (int i = 0, n = this.size; i < n; i++) {
    		if (values[i] == value) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    
    @Override
    public Node copy() {
    	IntList copy = (IntList)super.copy();
    	if (values != null) {
    		int n = values.length;
    		int[] values = new int[n];
    		System.arraycopy(this.values, 0, values, 0, n);
    		copy.values = values;
    		copy.size   = this.size;
    	}
    	return copy;
    }
    
    
}
