/*
 * Merges undo-history buffers: addAll appends another accumulator's index entries, actions and
 * per-action short and timestamp slots after this one's, and addIndexed does the same from a plain
 * IndexedBuffer while counting the actions that report themselves not undoable. extraCount and
 * extraTotal ride alongside the inherited counts; setBounds shrinks the lists from the front and
 * setBoundsAndExtra from the back, each overwriting one of the two counters, and clear zeroes both
 * along with the lists.
 */
package com.ixrerel.Shared;

import app.core.GenericArray;
import app.core.MutableArray;

public class ArrayAccumulator extends IndexedBuffer
{
    int extraCount;
    public int extraTotal;

    public void setBounds(final int n, final int n2, final int extraCount)
    {
        // Drops the first n actions and the first n2 index entries, then the count is replaced
        // outright rather than adjusted.
        super.removeRange(n, n2);
        this.extraCount = extraCount;
    }

    public void addAll(final ArrayAccumulator arrayAccumulator)
    {
        final GenericArray<BaseAction> pixelBuffer = arrayAccumulator.pixelBuffer;
        if (pixelBuffer != null)
        {
            if (this.pixelBuffer == null) {
                this.pixelBuffer = new MutableArray<>(pixelBuffer.size());
            }
            ((MutableArray<BaseAction>)this.pixelBuffer).addAll((GenericArray)pixelBuffer);
            // count2 grows by the other buffer's count2, not by the number of entries copied, so
            // the two must agree for the cursor to stay in range.
            this.count2 += arrayAccumulator.count2;
        }
        final GenericArray<BaseAction> actions = arrayAccumulator.actions;
        if (actions != null)
        {
            final int b = actions.size();
            if (this.actions == null) {
                this.actions = new MutableArray<>(b);
            }
            ((MutableArray<BaseAction>)this.actions).addAll((GenericArray)actions);
            // Grows the parallel arrays to count + b; actions already holds the new entries, but
            // count is still the old value here, so the copy loop lands each slot beside its
            // appended action.
            this.ensureCapacity(b);
            for ( int i = 0; i < b; ++i)
            {
                this.shortValues[this.count + i] = arrayAccumulator.shortValues[i];
                this.timestamps[this.count + i] = arrayAccumulator.timestamps[i];
            }
            // Example: 3 local actions plus 2 merged ones give count 5, with the merged short and
            // timestamp values at slots 3 and 4.
            this.count += arrayAccumulator.count;
        }
        this.extraCount += arrayAccumulator.extraCount;
        this.extraTotal += arrayAccumulator.extraTotal;
    }

    public void addIndexed(final IndexedBuffer indexedBuffer)
    {
        final int count2 = indexedBuffer.count2;
        if (count2 > 0)
        {
            MutableArray array = (MutableArray)this.pixelBuffer;
            if (array == null)
            {
                array = new MutableArray<>(48);
                this.pixelBuffer = (GenericArray)array;
            }
            for (int i = 0; i < count2; ++i) {
                array.add(indexedBuffer.pixelBuffer.get(i));
            }
            this.count2 += count2;
        }
        final int count3 = indexedBuffer.count;
        this.ensureCapacity(count3);
        for (int j = 0; j < count3; ++j)
        {
            this.shortValues[this.count + j] = indexedBuffer.shortValues[j];
            this.timestamps[this.count + j] = indexedBuffer.timestamps[j];
            final BaseAction baseAction = (BaseAction)indexedBuffer.actions.get(j);
            // An action that answers false to isUndoable(null) is still appended, but is also
            // counted in extraCount.
            if (!baseAction.isUndoable(null)) {
                ++this.extraCount;
            }
            ((MutableArray<BaseAction>)this.actions).add(baseAction);
        }
        this.count += count3;
    }

    public void setBoundsAndExtra(final int c, final int n, final int extraTotal)
    {
        // Only the list tails are trimmed; the counts and the parallel arrays are not touched
        // here.
        super.trimTo(c, n);
        this.extraTotal = extraTotal;
    }

    @Override
    public void clear()
    {
        super.clear();
        this.extraCount = 0;
        this.extraTotal = 0;
    }
}
