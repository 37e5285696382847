/*
 * Parallel lists of actions and their timestamps, with count as the logical size. indexOf searches
 * the timestamps, while subList and copy build new lists from a range or from the whole.
 */
package com.ixrerel.Shared;

import app.core.GenericArray;
import app.core.ReflectBase;

public class TimestampList extends ReflectBase {
    public final int size() {
        return count;
    }
    
    public int indexOf(final long timestamp) {
        return indexOf(timestamp, 0, size());
    }
    
    public int indexOf(final long timestamp, int startPos, int endPos) {
        int res = -1;
        final long ts[] = this.timestamps;
        for(int indexCurrent = startPos; indexCurrent < endPos; indexCurrent++) {
            if (ts[indexCurrent] == timestamp) {
                // Returns the position just after the run of equal timestamps that starts at the
                // first match, not the match itself; searching [5, 7, 7, 9] for 7 gives 3, and no
                // match gives -1.
                res = indexCurrent + 1;
                while((res < endPos) && (ts[res] == timestamp))
                    res++; 
                break;
            }
        }
        return res;
    }
    
    public TimestampList subList(final int index, final int len) {
        final TimestampList sub = new TimestampList();
        // A length of zero or less returns an empty list with null arrays and count 0.
        if (len > 0) {
            sub.actions = actions.copyRange(index, len);
            sub.count = len;
            if (this.timestamps != null) {
                final long timestamps[] = new long[len];
                System.arraycopy(this.timestamps, index, timestamps, 0, len);
                sub.timestamps = timestamps;
            }
        }
        return sub;
    }
    
    public TimestampList copy() {
        TimestampList copy = null;
        try {
            copy = (TimestampList) this.getClass().newInstance();
            copy.count = count;
            if (actions != null) {
                copy.actions = actions.copy();
                if (this.timestamps != null) {
                    // Needs a public no-argument constructor, and failure returns null; timestamps
                    // are copied up to the action list's size.
                    final long timestamps[] = new long[actions.size()];
                    System.arraycopy(this.timestamps, 0, timestamps, 0, timestamps.length);
                    copy.timestamps = timestamps;
                }
            }
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        }
        return copy;
    }
    
    int                           count;
    public GenericArray<BaseAction> actions;    
    public long                   timestamps[];
}
