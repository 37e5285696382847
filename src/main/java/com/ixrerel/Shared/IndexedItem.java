/*
 * Layout item set up in one call with size, flags and an integer state; init returns null without
 * touching flags or state when setSize rejects the size.
 */
package com.ixrerel.Shared;

public class IndexedItem extends LayoutItem {
    public IndexedItem() {
        super();
    }
    
    public IndexedItem init(float width, float height, int bitmapFlags, int state) {
        if (super.setSize(width, height) == null)
            return null;
        this.setFlags(bitmapFlags);
        this.state = state;
        this.onDone(null);
        return this;
    }
    
    public int state = 0;
}
