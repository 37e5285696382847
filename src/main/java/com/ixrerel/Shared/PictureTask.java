/*
 * Adapts the history document to a picture: the owner is a Document, saving goes through that
 * document's SaveHandler, and getOwnerObject hands out a batching document, either the current one
 * or a fresh copy that replaces it. stopAll ends that batch, and shouldResume waits for the
 * document to load by starting a UriLoadTask. With flag 0x1000 the store is moved to a replacing
 * copy; without it, the replaced document is kept in pendingOwner.
 */
package com.ixrerel.Shared;

import android.net.Uri;

import app.core.FileNames;
import app.core.ReflectBase;

import com.ixrerel.Shared.Tasks.UriLoadTask;

public class PictureTask extends HistoryDocument
{
    public PictureTask(final boolean b)
    {
        this.flags |= 0x1000;
        if (!b) {
            // 0x400000 is set only when the argument is false.
            this.flags |= 0x400000;
        }
    }

    @Override
    public HistoryDocument attach(final ReflectBase reflectBase)
    {
        HistoryDocument handleRe = null;
        if (super.attach(reflectBase) != null)
        {
            final Document document = this.getDocument();
            // supportsHistory is false in this class, so by default the session id comes from the
            // last segment of the document URI, without its extension.
            if (!this.supportsHistory())
            {
                final Uri uri = document.getUri();
                if (uri != null) {
                    this.setSessionId(FileNames.stripExtension(uri.getLastPathSegment()));
                }
            }
            handleRe = this;
        }
        return handleRe;
    }
    @Override
    public boolean supportsHistory() {
        return false;
    }
    public void setDocument(final Document owner)
    {
        this.setOwner(owner);
    }

    @Override
    public void cancelSave() {
        // The version is refreshed from the owner before the base cancel runs, and the history
        // file is written after it.
        this.updateVersionFromOwner();
        super.cancelSave();
        this.saveHistoryFile();
    }

    @Override
    public boolean save()
    {
        // Without 0x1000 or without a store there is nothing to save, which counts as success.
        if ((this.flags & 0x1000) != 0) {
            final Document document = this.getDocument();
            final SaveHandler store = document.getStore();
            if (store != null) {
                if (!store.save()) {
                    return false;
                }
                // Prepared only after the store reports a successful save.
                this.prepareHistoryFile();
            }
        }
        return true;
    }

    @Override
    public Object getOwnerObject()
    {
        final Document document = this.getDocument();
        Object document2 = document;
        // A document that is already batching is returned as it is, without another begin.
        if (!document.isBatching())
        {
            final boolean b = (this.flags & 0x1000) != 0x0;
            Document resolveDocument;
            // The current document is reused only when it is out of scope and either 0x1000 is set
            // or an earlier original is already kept; otherwise a copy takes its place.
            if (!document.isInScope() && (b || this.pendingOwner != null)) {
                resolveDocument = document;
            } else {
                final Document copy = document.createCopy();
                this.setDocument(copy);
                if (b)
                {
                    final SaveHandler store = document.getStore();
                    if (store != null) {
                        store.setDocument(copy);
                    }
                }
                else if (this.pendingOwner == null) {
                    // Only the first replaced document is remembered.
                    this.pendingOwner = document;
                }
                resolveDocument = copy;
            }
            // Starts a batch on whichever document is returned; stopAll ends it.
            resolveDocument.begin();
            document2 = resolveDocument;
        }
        return document2;
    }

    @Override
    public void stopAll()
    {
        final Document document = this.getDocument();
        if (document.isBatching()) {
            document.end();
        }
        super.stopAll();
    }

    public Document getDocument()
    {
        return (Document) this.owner;
    }

    @Override
    public boolean shouldResume()
    {
        final boolean b = super.shouldResume();
        boolean b2 = true;
        final Document document = this.getDocument();
        if (!document.isReady())
        {
            // When loading starts, false defers resuming until the load finishes; if the document
            // has an error or no task starts, true is returned instead of the base answer.
            if (document.getError() == null && UriLoadTask.start(document, document.resolveModel(), this, resumeStartMethod) != null) {
                b2 = false;
            }
        }
        else { b2 = b; }
        return b2;
    }
}
