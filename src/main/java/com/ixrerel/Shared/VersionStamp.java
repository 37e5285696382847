/*
 * A version number paired with a timestamp, with helpers that persist it in a StateStore under
 * "<category>Number" and "<category>Timestamp" keys or in a DataStream. A stamp with number 0 and
 * timestamp 0 counts as empty: store and write emit zeros for null, and isSame treats null and
 * empty alike. toMutable produces a VersionCounter, so changes go to a copy instead of this
 * object.
 */
package com.ixrerel.Shared;

import app.core.StateStore;

import java.io.IOException;

public class VersionStamp {
    protected int number;
    protected long timestamp;

    public VersionStamp(int vNumber, long timestamp) {
        this.number = vNumber;
        this.timestamp = timestamp;
    }

    public static VersionStamp load(final StateStore source, final String category) {
        final int num = source.getInt(category + "Number");
        final long time = source.getLong(category + "Timestamp");
        // A stamp is rebuilt only when the number is positive or the time is non-zero, so number 0
        // or -1 with time 0 gives null.
        return ((num > 0) || (time != 0)) ? new VersionStamp(num, time) : null;
    }
    
    public static VersionStamp read(final DataStream source) {
        final int num = source.getSize();
        final long time = source.readTimestamp();
        return ((num > 0) || (time != 0)) ? new VersionStamp(num, time) : null;
    }

    public static void store(final VersionStamp val, final StateStore dest, 
            final String category) {
        final int num = val != null ? val.getNumber() : 0;
        final long time = val != null ? val.getTimestamp() : 0;
        dest.setInt(num, category + "Number");
        dest.setLong(time, category + "Timestamp");
    }
    
    public static void write(final VersionStamp val, final DataStream dest) throws IOException {
        final int num = val != null ? val.getNumber() : 0;
        final long time = val != null ? val.getTimestamp() : 0;
        dest.writeInt(num);
        dest.writeStamp(time);
    }

    public static boolean isSame(final VersionStamp v1, final VersionStamp v2) {
        final boolean vd0 = VersionStamp.isEmpty(v2);
        // Two empty stamps are the same, an empty and a non-empty one never are, and otherwise
        // both fields must match; null and (0, 0) count as the same.
        return VersionStamp.isEmpty(v1) ?  vd0 : (!vd0 &&
                (v1.number == v2.number) && 
                (v1.timestamp == v2.timestamp));
    }

    public static boolean isEmpty(final VersionStamp v) {
        return (v == null) || ((v.number == 0) && 
                (v.timestamp == 0));
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public VersionStamp toStamp() {
        return this;
    }

    public int getNumber() {
        return number;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    public VersionStamp toMutable() {
        return new VersionCounter(number, timestamp);
    }
    
    @Override
    public boolean equals(final Object another) {
        if (this == another) {
            return true;
        } else if (!(another instanceof VersionStamp)) {
            return false;
        } else {
            final VersionStamp o1 = (VersionStamp) another;
            return ((this.number == o1.number) && 
                    (this.timestamp == o1.timestamp));
        }
    }
    
    @Override
    public int hashCode() {
        // Combines the number with the timestamp divided by 1000, so stamps that are equal also
        // hash alike.
        return number ^ ((int) (timestamp / 1000));
    }

    @Override
    public String toString() {
        return "v" + number + " " + timestamp;
    }
}
