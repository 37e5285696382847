/*
 * Describes an item's laid-out size and display geometry together with its version stamp, flags,
 * owner and readiness counters. width and height are the laid-out size, bounds is the source
 * rectangle, and scale relates the two: setSize and updateSize reset the scale to 1, setScale
 * derives bounds from the size, and fitToBounds picks a scale that fits a box. setTimestamp and
 * setDuration step a mutable VersionCounter, while isReady compares a success counter against
 * exactly one.
 */
package com.ixrerel.Shared;

import IxraRio.CGRect;

import java.util.concurrent.atomic.AtomicInteger;

import app.core.ErrorInfo;
import app.core.ReflectBase;

import com.ixrerel.Shared.Contracts.Ready;
import com.ixrerel.Shared.Contracts.Scoped;
import com.ixrerel.Shared.Contracts.Versioned;

public class LayoutItem extends ReflectBase implements Ready, Scoped, Versioned
{
    public float width;
    public float height;
    public float scale;
    public int flags;
    public final CGRect bounds;
    public VersionStamp version;
    Dependable dependable;
    private Object owner;
    /**
     * Counted up by enter and down by exit.
     */
    int refCount;
    /**
     * Raised by each successful onDone, lowered by releaseRef and zeroed by reset; isReady needs
     * it to be exactly 1.
     */
    final AtomicInteger pendingCount;

    public LayoutItem()
    {
        this.scale = 1.0f;
        this.bounds = new CGRect();
        this.pendingCount = new AtomicInteger();
    }

    @Override
    public VersionStamp getStamp()
    {
        return this.version;
    }

    public LayoutItem setSize(final float n, final float n2)
    {
        this.width = n;
        this.height = n2;
        this.scale = 1.0f;
        this.bounds.set(0.0f, 0.0f, n, n2);
        return this;
    }

    public void setScale(final float n)
    {
        this.setScaleAndBounds(n, null);
    }

    /**
     * n and n2 are the source size, n3 and n4 the box. Example: a 4000x2000 source with a
     * 1000x1500 box swaps the box to 1500x1000, takes scale min(0.375, 0.5) = 0.375, sizes to
     * 1500x750, and leaves bounds at 4000x2000.
     */
    public void fitToBounds(final float n, final float n2, float n3, float n4)
    {
        // A landscape source in a portrait box swaps the box sides so that the orientations match.
        if (n > n2 && n3 < n4)
        {
            final float n5 = n3;
            n3 = n4;
            n4 = n5;
        }
        float min = Math.min(n3 / n, n4 / n2);
        // Capped at 1, so a source smaller than the box is never enlarged.
        if (min > 1.0f) {
            min = 1.0f;
        }
        float n10;
        // Each side is floored but kept at least 1.
        if ((n10 = (float)Math.floor(n * min)) < 1.0f) {
            n10 = 1.0f;
        }
        float n11;
        if ((n11 = (float)Math.floor(n2 * min)) < 1.0f) {
            n11 = 1.0f;
        }
        this.updateSize(n10, n11);
        // Must follow updateSize, because setScale derives bounds from the new width and height.
        this.setScale(min);
    }

    public void setScaleAndBounds(final float scale, final CGRect cgRect)
    {
        this.scale = scale;
        if (cgRect != null)
        {
            if (this.bounds != cgRect) {
                this.bounds.copyFrom((Object) cgRect);
            }
        }
        else {
            // Without a rectangle, bounds covers the size divided by the scale; example: width
            // 1500 at scale 0.375 gives a bounds width of 4000.
            this.bounds.set(0.0f, 0.0f, this.width / scale, this.height / scale);
        }
    }

    public void setFlags(final int flags)
    {
        this.flags = flags;
        // Only the exact value 4 also sets 0x200, the bit that setFlagBit2 requires.
        if (flags == 4) {
            this.flags |= 0x200;
        }
    }

    @Override
    public void setTimestamp(final long n)
    {
        // Converts the stamp to a mutable VersionCounter, starting from 0 when there is none, then
        // lowers its number by one and records n.
        if (this.version == null) {
            this.version = new VersionCounter();
        }
        else if (!(this.version instanceof VersionCounter)) {
            this.version = (VersionCounter) this.version.toMutable();
        }
        ((VersionCounter)this.version).decrement(n);
    }

    public void onDone(final ErrorInfo errorInfo)
    {
        // Only successes count; a failure leaves the counter as it is.
        if (errorInfo == null) {
            this.pendingCount.incrementAndGet();
        }
    }

    @Override
    public void setStamp(final VersionStamp version)
    {
        // A stamp that isSame reports as equal leaves the current one in place.
        if (version == null)
        {
            this.version = null;
        }
        else if (!VersionStamp.isSame(version, this.version))
        {
            // A mutable counter is updated in place; any other stamp is replaced by the immutable
            // copy from toStamp.
            if (this.version instanceof VersionCounter) {
                ((VersionCounter)this.version).assign(version);
            }
            else {
                this.version = version.toStamp();
            }
        }
    }

    public void setDependable(final Dependable dependable)
    {
        this.dependable = dependable;
    }

    public void setOwner(final Object o)
    {
        this.owner = o;
    }

    public void setFlagBit2(final boolean b)
    {
        if ((this.flags & 0x200) != 0x0) {
            // Takes effect only while 0x200 is set; it then sets or clears 0x100 and keeps all
            // other bits.
            this.flags = (b ? 256 : 0) | this.flags & ~0x100;
        }
    }

    public boolean canHandle(final Object o, final Object o2)
    {
        // True when o2 is null and o is this item or its owner, or when the owner is a
        // BinaryPredicate other than this item and its test passes for the pair.
        return (o2 == null && (o == this || this.owner == o)) || this.owner instanceof BinaryPredicate && this.owner != this && ((BinaryPredicate)this.owner).test(o, o2);
    }

    public void updateSize(final float n, final float n2)
    {
        // Does nothing when the size is unchanged, so scale and bounds survive an equal update.
        if (this.width != n || this.height != n2)
        {
            this.width = n;
            this.height = n2;
            this.scale = 1.0f;
            this.bounds.set(0.0f, 0.0f, n, n2);
        }
    }

    @Override
    public void setDuration(long save)
    {
        // Same conversion as setTimestamp, but the number goes up by one.
        if (this.version == null) {
            this.version = new VersionCounter();
        }
        else if (!(this.version instanceof VersionCounter)) {
            this.version = (VersionCounter) this.version.toMutable();
        }
        ((VersionCounter)this.version).increment(save);
    }

    public boolean sameScaleAndBounds(final float n, final CGRect cgRect)
    {
        return this.scale == n && CGRect.equalTo(this.bounds, cgRect);
    }

    public int getPageCount()
    {
        // Bits 4 to 7 plus one; example: flags 0x30 give 4.
        return ((this.flags & 0xF0) >>> 4) + 1;
    }

    public boolean fitsBoundsAt(final float n, final float n2)
    {
        return fitsBounds(this.bounds, this.scale, n, n2);
    }

    public Dependable getModel()
    {
        return this.dependable;
    }

    public boolean sameSize(final float n, final float n2)
    {
        return this.width == n && this.height == n2;
    }

    @Override
    public boolean isReady()
    {
        // True only at exactly 1, so a second success before a releaseRef makes it false again.
        return this.pendingCount.get() == 1;
    }

    public int getFlagsLow()
    {
        return this.flags & 0xF;
    }

    public boolean hasFlagBit()
    {
        return (this.flags & 0x200) != 0x0;
    }

    public boolean hasFlagBit2()
    {
        return (this.flags & 0x100) != 0x0;
    }

    public boolean hasRefs()
    {
        return this.refCount > 0;
    }

    public void releaseRef()
    {
        this.pendingCount.decrementAndGet();
    }

    @Override
    public void enter()
    {
        ++this.refCount;
    }

    public void reset()
    {
        this.clearPending();
    }

    @Override
    public void exit()
    {
        --this.refCount;
    }

    public float getScaledWidth()
    {
        // After fitToBounds this gives back the laid-out width, for example 4000 x 0.375 = 1500.
        return this.bounds.width * this.scale;
    }
    public float getScaledHeight()
    {
        return this.bounds.height * this.scale;
    }
    public final void reset2()
    {
        this.clearPending();
    }
    protected final void clearPending()
    {
        this.pendingCount.set(0);
    }
    public static boolean fitsBounds(final CGRect cgRect, final float n, final float n2, final float n3)
    {
        // Fits when the rectangle starts at the origin and each side is at least the floored
        // scaled size, itself at least 1, divided back by the scale; example: scale 0.5 and width
        // 1001 need a rectangle width of 500 / 0.5 = 1000.
        final boolean b = cgRect.x == 0.0f && cgRect.y == 0.0f && (cgRect.width >= (n2 * n < 1.0f ? 1.0f : ((float)Math.floor(n2 * n))) / n && cgRect.height >= (n3 * n < 1.0f ? 1.0f : ((float)Math.floor(n3 * n))) / n);
        return b;
    }
    public Object getOwner() {
        return this.owner;
    }
}
