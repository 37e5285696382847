/*
 * Keeps the action list and its parallel timestamp and short arrays in step while actions are
 * appended, replaced or dropped from the front, and treats the second list as an index with a
 * cursor, count2: addToIndex inserts at the cursor or steps over an equal action, and currentItem
 * reads the entry under it. count tracks how many parallel slots are in use, and the arrays may be
 * longer than count.
 */
package com.ixrerel.Shared;

import app.core.MutableArray;

public class IndexedBuffer extends Buffer
{
    /**
     * Sizes both arrays to exactly count + n when they are shorter, copying the first count
     * entries; example: count 10 and n 1 give arrays of length 11. It also creates the action list
     * if needed, which the casts in callers rely on.
     */
    public void ensureCapacity(final int n)
    {
        final int n2 = this.count + n;
        if (this.actions == null) {
            this.actions = new MutableArray<>(48);
        }
        final int n3 = (this.timestamps != null) ? this.timestamps.length : 0;
        if (n3 < n2)
        {
            final long[] timestamps = new long[n2];
            if (this.timestamps != null && this.count > 0) {
                System.arraycopy(this.timestamps, 0, timestamps, 0, this.count);
            }
            this.timestamps = timestamps;
        }
        final int n4 = (this.shortValues != null) ? this.shortValues.length : 0;
        if (n4 < n2)
        {
            final short[] shortValues = new short[n2];
            if (this.shortValues != null && this.count > 0) {
                System.arraycopy(this.shortValues, 0, shortValues, 0, this.count);
            }
            this.shortValues = shortValues;
        }
    }

    public void addItem(final BaseAction baseAction)
    {
        // Only the action is stored; its timestamp and short slots at the old count are left as
        // they are.
        this.ensureCapacity(1);
        ((MutableArray<BaseAction>)this.actions).add(baseAction);
        ++this.count;
    }

    public void addAll(final TimestampList list)
    {
        // Replaces rather than appends: the buffer is cleared first, and only timestamps and
        // actions are copied, not short values.
        this.clear();
        final int size = list.size();
        this.ensureCapacity(size);
        for (int i = 0; i < size; ++i)
        {
            this.timestamps[this.count + i] = list.timestamps[i];
            ((MutableArray<BaseAction>)this.actions).add(list.actions.get(i));
        }
        this.count += size;
    }

    /**
     * Drops n actions and n2 index entries from the front, shifting both arrays left across their
     * full length; example: timestamps [a,b,c,d] with n 2 become [c,d,c,d] and count falls by 2.
     * Both arrays must already exist.
     */
    public void removeRange(final int n, final int n2)
    {
        this.count -= n;
        if (this.actions != null) {
            ((MutableArray<BaseAction>)this.actions).removeFirst(n);
        }
        final long[] timestamps = this.timestamps;
        for (int length = timestamps.length, i = n; i < length; ++i) {
            timestamps[i - n] = timestamps[i];
        }
        final short[] shortValues = this.shortValues;
        for (int length2 = shortValues.length, j = n; j < length2; ++j) {
            shortValues[j - n] = shortValues[j];
        }
        this.count2 -= n2;
        if (this.pixelBuffer != null) {
            ((MutableArray<BaseAction>)this.pixelBuffer).removeFirst(n2);
        }
    }

    public void addToIndex(final BaseAction baseAction)
    {
        // Identity test: when the action already stands at the cursor, as on a redo, the cursor
        // just moves past it. Example: index [A,B] with count2 1; adding B leaves the list as it
        // is and sets count2 to 2, while adding C inserts it at position 1 and also sets count2 to
        // 2.
        if (this.currentItem() != baseAction) {
            if (this.pixelBuffer == null) {
                this.pixelBuffer = new MutableArray<>(8);
            }
            ((MutableArray<BaseAction>)this.pixelBuffer).insert(baseAction, this.count2);
        }
        ++this.count2;
    }

    /**
     * Undoes addToIndex: the cursor steps back over the action, which leaves the index when it
     * stands just before the cursor.
     */
    public void removeFromIndex(final BaseAction baseAction)
    {
        // Nothing changes unless the entry just before the cursor is this very action; pixelBuffer
        // is read only when count2 is positive.
        if (this.count2 > 0 && this.pixelBuffer.get(this.count2 - 1) == baseAction) {
            ((MutableArray<BaseAction>)this.pixelBuffer).removeAt(--this.count2);
        }
    }

    /**
     * Keeps the allocated arrays for reuse; only the counts and the lists are emptied.
     */
    public void clear()
    {
        this.count2 = 0;
        if (this.pixelBuffer != null) {
            ((MutableArray)this.pixelBuffer).clear();
        }
        this.count = 0;
        if (this.actions != null) {
            ((MutableArray)this.actions).clear();
        }
    }

    /**
     * Removes list entries from the end until at most n actions and n2 index entries remain; the
     * counts and the arrays are not touched.
     */
    public void trimTo(final int n, final int n2)
    {
        if (this.actions != null)
        {
            MutableArray<BaseAction> mutableArray = (MutableArray<BaseAction>)this.actions;
            int n3 = mutableArray.size();
            while (n3 > n)
            {
                --n3;
                mutableArray.removeLast();
            }
        }
        if (this.pixelBuffer != null)
        {
            MutableArray<BaseAction> mutableArray2 = (MutableArray<BaseAction>)this.pixelBuffer;
            int n4 = mutableArray2.size();
            while (n4 > n2)
            {
                --n4;
                mutableArray2.removeLast();
            }
        }
    }

    /**
     * Null when there is no index or when the cursor is at or past its end.
     */
    BaseAction currentItem()
    {
        BaseAction baseAction = null;
        if (this.pixelBuffer != null && this.count2 < this.pixelBuffer.size()) {
            baseAction = (BaseAction)this.pixelBuffer.get(this.count2);
        }
        return baseAction;
    }
}
