/*
 * A mutable VersionStamp whose number and timestamp change in place, with toStamp giving an
 * immutable snapshot of the current values.
 */
package com.ixrerel.Shared;

public class VersionCounter extends VersionStamp
{
    public VersionCounter()
    {
        this(0, 0L);
    }

    public VersionCounter(final int n, final long n2)
    {
        super(n, n2);
    }

    @Override
    public VersionStamp toStamp()
    {
        return new VersionStamp(this.number, this.timestamp);
    }

    public void set(final int number, final long timestamp)
    {
        this.number = number;
        this.timestamp = timestamp;
    }

    /**
     * Each step records the given timestamp; example: number 5 after decrement(t) becomes 4 with
     * timestamp t.
     */
    public void decrement(final long timestamp)
    {
        --this.number;
        this.timestamp = timestamp;
    }

    public void assign(final VersionStamp versionStamp)
    {
        this.number = versionStamp.number;
        this.timestamp = versionStamp.timestamp;
    }

    public void increment(final long timestamp)
    {
        ++this.number;
        this.timestamp = timestamp;
    }

    public void setLong(final long timestamp)
    {
        this.timestamp = timestamp;
    }
}
