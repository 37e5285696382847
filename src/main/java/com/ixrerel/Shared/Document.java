/*
 * Abstract document state that tracks a version stamp, readiness, and two nesting counters: one
 * for begin/end batches and one for enter/exit scopes. withModel attaches a SaveHandler when the
 * model is a UriDependable, and end calls store.save once the batch depth returns to zero with a
 * save pending. setTimestamp and setDuration turn the stamp into a mutable VersionCounter before
 * changing it, and each stamp change drops the cached model. onResult records readiness and, on
 * the first successful result, copies the stamp and models into the store.
 */
package com.ixrerel.Shared;

import android.net.Uri;

import app.core.Attachable;
import app.core.ErrorInfo;
import app.core.GenericArray;
import app.core.ReflectBase;

import com.ixrerel.Shared.Contracts.Batchable;
import com.ixrerel.Shared.Contracts.Loader;
import com.ixrerel.Shared.Contracts.Savable;
import com.ixrerel.Shared.Contracts.Scoped;
import com.ixrerel.Shared.Contracts.Versioned;
import com.ixrerel.Shared.Tasks.DestinationFileTask;

public abstract class Document extends ReflectBase implements Attachable, Loader, Savable, Scoped, Versioned, Batchable {    
    @Override
    public VersionStamp getStamp() {
        return stamp;
    }

    @Override
    public void begin() {
        batchDepth += 1;
    }

    @Override
    public void end() {
        batchDepth -= 1;
        // Save self on zero
        if ((batchDepth == 0) && pendingSave) {
            pendingSave = false;
            store.save();
        }
    }
    
    protected void invalidateCache() {
        // The cached model is dropped only when a stamp exists; with a null stamp the cache stays.
        if (stamp != null) {
            cachedModel = null;
        }
    }
    
    public SaveHandler getStore() {
        return store;
    }
    
    public boolean isBatching() {
        return batchDepth > 0;
    }
    
    public boolean isInScope() {
        return scopeDepth > 0;
    }
    
    public boolean isIdle() {
        // Idle means not inside any scope, not batching, and ready.
        return !this.isInScope() && 
               !this.isBatching() && 
               this.isReady();
    }
    
    public Document withModel(final Dependable baseSource) {
        if (baseSource instanceof UriDependable) {
            final UriDependable source = (UriDependable) baseSource;
            // Other Dependable types leave the current store as it is.
            store = (new SaveHandler()).attach(source, this);
        }
        return this;
    }
    
    @Override
    public void onAttach() {
    }
        
    @Override
    public void setTimestamp(final long value) {
        invalidateCache();
        // The stamp is replaced by a mutable copy first, so the VersionStamp object previously
        // held is not changed.
        if (!(stamp instanceof VersionCounter))
            stamp = stamp.toMutable();
        ((VersionCounter) stamp).decrement(value);
    }
    
    public void onResult(final ErrorInfo errors) {
        final boolean done = errors == null;
        if (done) {
            final SaveHandler store = getStore();
            // The store's version is set only while it is still null; later successful results
            // leave it alone.
            if ((store != null) && (store.getVersion() == null)) {
                store.setVersion(stamp);
                // Parent and version list are copied only for documents that use a cached model,
                // which is the default.
                if (this.usesCachedModel()) {
                    store.setParent(this.getModel());
                    store.setVersions(this.getModels());
                }
            }
        }
        // Any error marks the document not ready.
        ready = done;
    }
    
    @Override()
    public void setStamp(final VersionStamp value) {
        // Equal stamps, or two empty stamps, are a no-op, so the cached model is kept.
        final boolean isSame = VersionStamp.isSame(value, stamp);
        if (!isSame) {
            invalidateCache();
            if (value == null) {
                stamp = null;
            } else if (stamp instanceof VersionCounter) {
                // Copy
                ((VersionCounter) stamp).assign(value);
            } else {
                stamp = value.toStamp();
            }
        }
    }
    
    @Override
    public void onDetach() {
    }
    
    public void checkResult(final ErrorInfo errors) {
        ready = errors == null;
    }

    @Override
    public void setDuration(final long value) {
        invalidateCache();
        if (!(stamp instanceof VersionCounter))
            stamp = stamp.toMutable();
        ((VersionCounter) stamp).increment(value);
    }
    
    public ErrorInfo getError() {
        return null;
    }
    
    public Dependable getModel() {
        return null;
    }
    
    public ReflectBase copy() {
        return this.createCopy();
    }
    
    @Override()
    public boolean isReady() {
        return ready;
    }
    
    public GenericArray<Dependable> getModels() {
        return null;
    }    
    
    public void refresh() {
        final Dependable p = getModel();
        if ((p != null) && p.isSourceNull()) {
            // A load is started only when a model exists and its source is null.
            DestinationFileTask.load(this, p, 
                    DestinationFileTask.destinationTag, null, null);
        }
    }    

    @Override
    public void enter() {
        scopeDepth += 1;
    }

    @Override
    public void exit() {
        scopeDepth -= 1;
    }
    
    public Document createCopy() {
        Document copy = null;
        try {
            // Needs a public no-argument constructor, and failure yields a null copy. The stamp
            // and store references are shared with the original.
            copy = (Document) this.getClass().newInstance();
            copy.stamp = stamp;
            copy.store = store;
            copy.ready = ready;
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        }
        return copy;
    }
    
    public boolean tryEnter() {
        this.enter();
        // Entering always succeeds here.
        return true;
    }

    public void leave() {
        this.exit();
    }
    
    public Dependable resolveModel() {
        Dependable rv;
        // Falls back to the store's source when cached models are off or getModel returns null, so
        // store must then be set.
        if (this.usesCachedModel() && 
                (rv = this.getModel()) != null) {
            return rv;
        }
        return store.getSource();
    }
    
    public boolean usesCachedModel() {
        return true;
    }
    
    public Uri getUri() {
        return store != null ? store.getUri() : null;
    }
    
    protected VersionStamp       stamp;
    SaveHandler                  store;
    /**
     * volatile so that readiness written by onResult or checkResult is visible across threads.
     */
    protected volatile boolean   ready;
    boolean                      pendingSave;
    protected Dependable         cachedModel;
    protected GenericArray<Dependable> models;
           
    /**
     * Nesting depths for begin/end and enter/exit; the calls must be paired, or the document never
     * becomes idle.
     */
    int batchDepth;
    int scopeDepth;
}
