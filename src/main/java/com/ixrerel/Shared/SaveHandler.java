/*
 * Connects a document to the UriDependable it is saved through and reports failed saves to the
 * user. attach registers this handler on that source, so the source's getParentHandler returns it.
 * save either starts a SaveDocumentTask or, while the document is batching, only marks a pending
 * save, and the save callback shows a toast once for each failing version.
 */
package com.ixrerel.Shared;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import app.core.CacheFiles;
import app.core.ErrorInfo;
import app.core.GenericArray;
import app.core.Owner;
import app.core.ReflectBase;
import app.view.AppSession;

import com.ixrerel.Shared.Tasks.SaveDocumentTask;

public class SaveHandler extends ReflectBase implements app.core.Owner
{
    UriDependable source;
    VersionStamp savedVersion;
    Dependable parent;
    GenericArray<Dependable> versions;
    Document document;
    /**
     * Last version a failure was shown for; a success clears it so that a repeated failure is
     * shown again.
     */
    private VersionStamp lastSavedVersion;

    public SaveHandler attach(final UriDependable paramVoidEventLink, final Document paramDocument)
    {
        this.source = paramVoidEventLink;
        this.document = paramDocument;
        paramVoidEventLink.setHandler(this);
        return this;
    }

    public Dependable getSource()
    {
        return this.source;
    }

    public void setVersions(final GenericArray<Dependable> paramGenericArray)
    {
        this.versions = paramGenericArray.copy();
    }

    public void setVersion(final VersionStamp paramVersion)
    {
        // Keeps the immutable form produced by toStamp.
        this.savedVersion = paramVersion.toStamp();
    }

    public void setDocument(final Document paramDocument)
    {
        if (this.document != paramDocument) {
            this.document = paramDocument;
        }
    }

    public void setParent(final Dependable paramVoidEventLink)
    {
        this.parent = paramVoidEventLink;
    }

    public Dependable getParent()
    {
        return this.parent;
    }

    public GenericArray<Dependable> getVersions()
    {
        return this.versions;
    }

    public Uri getUri()
    {
        return this.source.getSourceUri();
    }

    /**
     * A null error means success. Example: version 7 failing twice shows one toast, but a success
     * in between lets the next failure of version 7 be shown.
     */
    public void didSaveVersion_toDocumentFile(final VersionStamp paramVersion, final ErrorInfo item)
    {
        if (item != null)
        {
            if (VersionStamp.isSame(paramVersion, this.lastSavedVersion)) {
                return;
            }
            VersionStamp local = paramVersion;
            if (paramVersion != null) {
                local = paramVersion.toStamp();
            }
            this.lastSavedVersion = local;
            final Context activityContext = AppSession.getActivityContext();
            // With no activity there is nowhere to show the toast, but the version is still
            // recorded.
            if (activityContext == null) {
                return;
            }
            String message = item.toString();
            // Probe the cache directory and append the outcome to the message
            File cacheDir = null;
            try
            {
                cacheDir = new File(CacheFiles.getCacheDir());
                // mkdirs returns true only when it had to create the directory, which adds " T";
                // an exception adds " TE", and the file probe runs only if the File object was
                // made.
                if (cacheDir.mkdirs()) {
                    message += " T";
                }
            }
            catch (Exception ex2)
            {
                message += " TE";
            }
            if (cacheDir != null) {
                try
                {
                    // A stale marker is deleted first so that createNewFile tests whether a file
                    // can be written here; " F" means it could not be created and " FE" that the
                    // attempt threw.
                    final File object = new File(cacheDir, "delete_this.chk");
                    object.delete();
                    if (!object.createNewFile()) {
                        message += " F";
                    }
                }
                catch (Exception ex)
                {
                    message += " FE";
                }
            }
            String string = message + " cannot save picture ";
            if (paramVersion != null) {
                string = string + " v" + paramVersion.getNumber();
            }
            // Example: version 3 with a freshly created directory gives the error text followed by
            // " T cannot save picture  v3 to storage."; duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(activityContext, string + " to storage.", 1).show();
        }
        else
        {
            this.lastSavedVersion = null;
        }
    }

    public VersionStamp getVersion()
    {
        return this.savedVersion;
    }

    public Document getDocument()
    {
        return this.document;
    }

    /**
     * Returns true when a save was started or deferred: while batching it only marks pendingSave,
     * otherwise it starts a SaveDocumentTask if the document is ready; no document, or one that is
     * not ready, gives false.
     */
    public boolean save()
    {
        boolean b = false;
        Document document = this.document;
        if ( document != null) {
            if (document.isBatching()) {
                this.document.pendingSave = true;
                b = true;
            } else {
                if (this.document.isReady()) {
                    b = true;
                    SaveDocumentTask.saveDocument(document, this);
                }
            }
        }
        return b;
    }
}
