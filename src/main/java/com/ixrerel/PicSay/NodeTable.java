/*
 * Maps one-based node ids to slots in a growable array and reuses freed slots from the low mark
 * nextIndex. add assigns ids to nodes that have none, get and store address slots by id, and copy
 * makes a new array that shares the same Node objects. retainNodes and releaseNodes call enter or
 * exit on every stored node.
 */
package com.ixrerel.PicSay;

import app.core.ReflectBase;

import com.ixrerel.Shared.Contracts;

import java.util.concurrent.atomic.AtomicInteger;

public class NodeTable extends ReflectBase implements Contracts.Scoped {

	Node[] nodes;
	int    nextIndex;
	
	final AtomicInteger refCount = new AtomicInteger();
	
	
	public void clearSlot(int id) {
		// Ids are one-based, so id 1 lives in slot 0; moving nextIndex down lets the next search
		// for a free slot find this one.
		int i = id - 1;
		nodes[i] = null;
		if (i < nextIndex) {
			nextIndex = i;
		}
	}
	
	
	public void add(Node node) {
		Node[] nodes = this.nodes;
		int count = nodes != null ? nodes.length : 0;
		int i = node.id - 1;
		// A node with an id of 0 or less has no slot yet. For example, with slots 2 and 3 full and
		// nextIndex at 2, it gets slot 4 and id 5.
		if (i < 0) {
			// Find a free slot; the first two slots are never handed out here.
			for (i = Math.max(nextIndex, 2); i < count; i++) {
				if (nodes[i] != null) continue;
				break;
			}
		}
		// Growth rounds up to the next multiple of eight above i, so placing a node at slot 8 of
		// an 8-slot array gives 16 slots.
		if (i >= count) {
			int maxCount = i;
			Node[] nodes2 = new Node[(maxCount + 8) & ~7];
			if (nodes != null) {
				System.arraycopy(nodes, 0, nodes2, 0, count);
			}
			this.nodes = nodes = nodes2;
		}
		nodes[i] = node;
		nextIndex = i + 1;
		node.id = i + 1;
	}
    
    
	public Node get(int index) {
		index--;
		return (index >= 0 && nodes != null && index < nodes.length) ? nodes[index] : null;
	}
	
	
	/**
	 * Overwrites the slot for an existing id without growing the array, so the id must already
	 * fit.
	 */
	public void store(Node node) {
		int id = node.id - 1;
		nodes[id] = node;
	}
	
	
	public NodeTable copy() {
		NodeTable copy = (NodeTable)super.copy();
		if (nodes != null) {
			int n = nodes.length;
			Node[] nodes = new Node[n];
			// Both tables now refer to the same Node objects; retainNodes can record the extra
			// holder on each of them.
			System.arraycopy(this.nodes, 0, nodes, 0, n);
			copy.nodes = nodes;
		}
		copy.nextIndex = this.nextIndex;
		return copy;
	}
	
	
	public void retainNodes() {
		if (nodes == null) return;
		for (Node node : nodes) {
			if (node != null) {
				node.enter();
			}
		}
	}
	
	
	
	
	public void releaseNodes() {
		if (nodes == null) return;
		for (Node node : nodes) {
			if (node != null) {
				node.exit();
			}
		}
	}
	
	
	public boolean isReferenced() {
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
