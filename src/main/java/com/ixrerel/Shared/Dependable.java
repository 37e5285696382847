/*
 * Ties a document to its source and target locations and to a lock chain: when the source is a
 * VersionedFile with an owning Dependable, lockParent enrolls this object in that parent's weakly
 * held links list. The parent's addLink either grants the request at once or parks it with a
 * callback under bit 0x40. removeLink prunes holders and calls unlockParent, which grants parked
 * requests from the head of the list, runs their stored callbacks, and releases this object's own
 * hold on its parent once its list is empty. The reflective callback in addLink runs after the
 * monitor is released.
 */
package com.ixrerel.Shared;

import android.net.Uri;

import app.core.ErrorInfo;
import app.core.Owner;
import app.core.ReflectBase;
import app.core.UriCallbackHolder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class Dependable
{
    /**
     * Resolved once, so unlockParent can recognise this callback and call it directly instead of
     * by reflection.
     */
    public static final Method unlockCallback = ReflectBase.findMethod(Dependable.class, "_didUnlockParent", new Class[] { Dependable.class });
    protected ContentLocation source;
    protected ContentLocation target;
    /**
     * True while this object holds, or waits for, a link in its parent's list.
     */
    boolean locked;
    /**
     * Head of a singly linked list of requests in grant order; entries whose referent was
     * collected are pruned during each walk.
     */
    Link links;

    protected Dependable()
    {
    }

    public static Dependable create(final ContentLocation file, final Object o)
    {
        final Dependable dependable = new Dependable();
        dependable.source = file;
        dependable.target = file;
        return dependable;
    }

    public static Dependable createDummy(final String s, final Object o)
    {
        final Dependable dependable = new Dependable();
        // Source and target share one DummySource named "dummy." plus the given suffix, which
        // isDummy detects.
        dependable.source = new DummySource("dummy." + s);
        dependable.target = dependable.source;
        return dependable;
    }

    /**
     * Walks only the leading run of parked links: the first live one is granted only if this
     * object can in turn lock its own parent for it, later ones join it unless they carry bit 0x2,
     * and a granted link with bit 0x2 ends the pass.
     */
    private void unlockParent(final Dependable dependable)
    {
        boolean b = true;
        Link link = null;
        Link next;
        for (Link links = this.links; links != null; links = next)
        {
            next = links.next;
            // Stops at the first link that is already granted, so parked links behind it wait
            // until it is removed.
            if ((links.flags & 0x40) == 0x0) {
                break;
            }
            final Object value = links.ref.get();
            if (value == null)
            {
                if (link != null)
                {
                    link.next = next;
                }
                else
                {
                    this.links = next;
                }
            }
            else
            {
                if (b)
                {
                    // A refusal means lockParent has parked this object in its parent's list, and
                    // the pass waits until that parent calls back.
                    if (!this.lockParent(value)) {
                        break;
                    }
                    b = false;
                }
                else
                {
                    if ((links.flags & 0x2) != 0x0) {
                        break;
                    }
                }
                // Clearing 0x40 marks the link granted; the stored method is taken and cleared so
                // that it fires only once.
                final int n = links.flags & 0xFFFFFFBF;
                links.flags = n;
                final Method method = links.method;
                links.method = null;
                if (method != null) {
                    // The child then runs its own unlock pass under its own monitor.
                    if (method == Dependable.unlockCallback) {
                        final Dependable dependable2 = (Dependable)value;
                        dependable2._didUnlockParent(this);
                    }
                    else {
                        ReflectBase.invoke(value, method, false, new Object[] { this });
                    }
                }
                if ((n & 0x2) != 0x0) {
                    break;
                }
                link = links;
            }
        }
        // Once nothing depends on this object, it gives up its own link in its parent's list.
        if (this.links == null && this.locked) {
            this.locked = false;
            if (this.source instanceof VersionedFile) {
                final Dependable b2 = ((VersionedFile) this.source).owner;
                if (b2 != null)
                {
                    // When the parent's own unlock pass led here, the unsynchronized removal is
                    // used; other callers take the parent's monitor through removeLinkSynced.
                    if (dependable == b2) {
                        b2.removeLink(this);
                    }
                    else {
                        b2.removeLinkSynced(this);
                    }
                }
            }
        }
    }

    public static Dependable createTarget(final ContentLocation localFile, final Object o)
    {
        final Dependable dependable = new Dependable();
        // Only the target is set; the source stays null, so no parent lock is taken until a source
        // is assigned.
        dependable.target = localFile;
        return dependable;
    }

    public static Dependable createTargetDummy(final String s, final Object o)
    {
        final Dependable dependable = new Dependable();
        dependable.target = new DummySource("dummy." + s);
        return dependable;
    }

    /**
     * Removes every link to o and every collected link in one walk, then reruns the unlock pass so
     * that parked links behind them can be granted.
     */
    private void removeLink(final Object o)
    {
        boolean b = false;
        Link link = null;
        Link next;
        for (Link links = this.links; links != null; links = next)
        {
            next = links.next;
            final Object value = links.ref.get();
            if (value == o || value == null)
            {
                if (link != null)
                {
                    link.next = next;
                }
                else
                {
                    this.links = next;
                }
                b = true;
                // Stepping back to the previous link keeps it as the predecessor for the next
                // entry.
                links = link;
            }
            link = links;
        }
        if (b) {
            this.unlockParent(null);
        }
    }

    /**
     * Entry point for a parent granting this object's parked lock request; runs the unlock pass
     * under this object's monitor.
     */
    public void _didUnlockParent(final Dependable dependable)
    {
        synchronized (this)
        {
            this.unlockParent(dependable);
        }
    }

    private static final class Link
    {
        /**
         * Weak, so a holder that is garbage collected drops out the next time the list is walked.
         */
        final WeakReference<Object> ref;
        Link next;
        /**
         * Callback saved for a parked link and invoked with the granting Dependable as its
         * argument.
         */
        Method method;
        /**
         * Bits 0x1 and 0x2 come from the requester; 0x40 marks a parked link that is still waiting
         * for its callback.
         */
        int flags;

        public Link(final Object value)
        {
            this.ref = new WeakReference<Object>(value);
        }
    }

    public ContentLocation getTarget() {
        return target;
    }

    public void fillInfo(final UriCallbackHolder.UriCallback uriCallback, final ErrorInfo.ErrorHolder errorHolder) {
        if (this.source != null) {
            // With no source, only the error holder is given a result; with neither a source nor a
            // holder, nothing is reported.
            uriCallback.onUri(this.source.getUri());
        } else if (errorHolder != null) {
            errorHolder.error=(new ErrorInfo());
        }
    }

    public void setTarget(final ContentLocation target) {
        this.target = target ;
    }
    public void setSourceName(String name) {
        // Replaces only the source; the target is kept.
        this.source = new FileLocation(name);
    }
    /**
     * Returns false only when the parent parks the request; a source that is not a VersionedFile,
     * a missing owner, an existing hold or an already granted link for o all count as success.
     */
    public boolean lockParent(final Object o) {
        if (!this.locked && this.source instanceof VersionedFile) {
            final Dependable b2 = ((VersionedFile) this.source).owner;
            if (b2 != null) {
                // Already linked to the parent without a pending callback
                boolean b = false;
                for (Link next = b2.links; next != null; next = next.next) {
                    if (next.ref.get() == o) {
                        b = (next.flags & 0x40) == 0x0;
                        break;
                    }
                }
                if (b) {
                    return true;
                }
                // Set before the request is made, so a parked request also counts as held and is
                // not sent a second time.
                this.locked = true;
                // Bit 0x4 keeps addLink from calling back on an immediate grant; the callback
                // fires only if the request is parked and later granted by unlockParent.
                if (!b2.addLink(this, unlockCallback, 0x5)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns whether o holds a granted link; n bits 0x1 and 0x2 are stored on the link, 0x4
     * suppresses the immediate callback and 0x8 selects the boolean passed to ReflectBase.invoke.
     * Example: behind one granted link with flags 0x1, a request with n 0x1 is granted at once,
     * while one with n 0x2 is parked until the first link goes.
     */
    public boolean addLink(final Object o, final Method method, final int n)
    {
        Link found = null;
        boolean b = false;
        synchronized (this)
        {
            Link link = this.links;
            Link link2 = null;
            while (true)
            {
                if (link == null)
                {
                    b = false;
                    break;
                }
                final Link next = link.next;
                final Object o2 = link.ref.get();
                if (o2 == null)
                {
                    if (link2 != null)
                    {
                        link2.next = next;
                    }
                    else
                    {
                        this.links = next;
                    }
                }
                else if (o2 == o)
                {
                    found = link;
                    if ((link.flags & 0x40) == 0x0)
                    {
                        b = true;
                        break;
                    }
                    // A parked link with no live link before it may be grantable now, so the
                    // unlock pass is rerun and the link's state read back.
                    if (link2 == null)
                    {
                        this.unlockParent(null);
                        b = (link.flags & 0x40) == 0x0;
                        break;
                    }
                    b = false;
                    break;
                }
                else
                {
                    link2 = link;
                }
                link = next;
            }
            if (found == null)
            {
                final Link next2 = new Link(o);
                next2.flags = (n & 0x3);
                // The first live link becomes the holder only if this object can lock its own
                // parent for it, so locks propagate up the owner chain.
                if (link2 == null)
                {
                    this.links = next2;
                    b = this.lockParent(o);
                }
                else
                {
                    link2.next = next2;
                    // A later request shares the grant only if the link before it is neither
                    // parked nor marked 0x2, and it does not ask for 0x2 itself.
                    if ((link2.flags & 0x42) == 0x0 && (n & 0x2) == 0x0) {
                        b = true;
                    }
                }
                if (!b)
                {
                    next2.method = method;
                    next2.flags |= 0x40;
                }
            }
        }
        // Runs after the monitor is released.
        if (b && method != null && (n & 0x4) == 0x0) {
            ReflectBase.invoke(o, method, (n & 0x8) == 0x0, new Object[] { this });
        }
        return b;
    }

    public void clearTarget() {
        this.target = null;
    }

    public void setSource(final ContentLocation target) {
        this.source = target;
        this.target = target;
    }

    public void removeLinkSynced(final Object o) {
        synchronized (this) {
            this.removeLink(o);
        }
    }

    /**
     * Returns the target's file name, not a path, or null when there is no target.
     */
    public String getPath() {
        String s = null;
        if (this.target != null) {
            s = this.target.getName();
        }
        return s;
    }
    public boolean hasSource(final ContentLocation contentLocation) {
        // Checks identity first, so two null references match.
        return this.source == contentLocation || (this.source != null && this.source.equals(contentLocation));
    }

    /**
     * Climbs the chain of VersionedFile owners; a UriDependable at the top answers with its own
     * handler, and a chain ending anywhere else gives null.
     */
    public Owner getParentHandler() {
        Owner handler;
        if (this.source instanceof VersionedFile && ((VersionedFile) this.source).owner != null) {
            handler = ((VersionedFile) this.source).owner.getParentHandler();
        } else {
            handler = null;
        }
        return handler;
    }

    /**
     * When the new source has a different owner, the hold on the old owner is released and a new
     * one is requested for the head link's holder; with the same owner the hold stays valid and
     * only the reference is swapped.
     */
    public void updateSource(ContentLocation target) {
        if (this.source != target) {
            Dependable link = null;
            if (this.source instanceof VersionedFile) {
                link = ((VersionedFile) this.source).owner;
            }
            Dependable link2 = null;
            if (target instanceof VersionedFile) {
                link2 = ((VersionedFile) target).owner;
            }
            if (link2 != link) {
                if (this.locked) {
                    this.locked = false;
                    if (link != null) {
                        link.removeLinkSynced(this);
                    }
                }
                this.source = target;
                if (this.links != null) {
                    this.lockParent(this.links.ref.get());
                }
            } else {
                this.source = target;
            }
        }
    }

    public boolean isDummy() {
        return this.target instanceof DummySource;
    }

    public boolean isSourceNull() {
        if (this.source == null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the source's path, whereas getPath returns the target's name.
     */
    public String getSourceName() {
        String p;
        if (this.source != null) {
            p = this.source.getPath();
        } else {
            p = null;
        }
        return p;
    }

    public Uri getSourceUri() {
        Uri u;
        if (this.source != null) {
            u = this.source.getUri();
        } else {
            u = null;
        }
        return u;
    }

    @Override
    public String toString() {
        // Prefers the source's text, then the target's, then the default object text.
        String s;
        if (this.source != null) {
            s = this.source.toString();
        } else if (this.target != null) {
            s = this.target.toString();
        } else {
            s = super.toString();
        }
        return s;
    }

}
