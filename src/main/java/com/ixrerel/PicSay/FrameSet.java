/*
 * Groups named frames with a separate size array. isDirty reports true as soon as any frame has
 * its dirty flag set. clearValues nulls every value in every frame but leaves keys, names and
 * dirty flags as they are.
 */
package com.ixrerel.PicSay;

public class FrameSet {

	public final Frame[] frames;
	public final int[]   sizes;
	
	public FrameSet(Frame[] frames, int[] sizes) {
		this.frames = frames;
		this.sizes  = sizes;
	}
	
	public int getSize() {
		return sizes.length;
	}
	
	public boolean isDirty() {
		boolean dirty = false;
		for (Frame frame : frames) {
			if (frame.dirty) {
				dirty = true;
				break;
			}
		}
		return dirty;
	}
	
	public void clearValues() {
		for (Frame frame : frames) {
			frame.clearValues();
		}
	}
	
	public static final class Frame {
		
		public final String   name;
		public final int      id;
		
		public final String[] keys;
		public final Object[] values;
		
		public boolean dirty = false;
		
		public Frame(String name, int id, int pairCount) {
			this.name   = name;
			this.id     = id;
			
			// Keys take two slots per pair, so three pairs give six key slots and three value
			// slots, and getPairCount divides back to three.
			this.keys   = new String[pairCount * 2];
			this.values = new Object[pairCount];
		}
		
		public int getPairCount() {
			return keys.length / 2;
		}
		
		public void clearValues() {
			Object[] values = this.values;
			for (int i = 0, n = values.length; i < n; i++) {
				values[i] = null;
			}
		}
		
	}
}
