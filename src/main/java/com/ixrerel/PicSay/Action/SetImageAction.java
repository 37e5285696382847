/*
 * Records placing an image proxy into the owner document under a proxy name, as an undoable step
 * built on the clear-image action. canWrite reads label, path, width, height and flags and wraps a
 * new proxy in a dummy Dependable, and write emits the same fields after the parent's. onPrepare
 * swaps the owner's proxy and points its Dependable at document file references. canStart checks
 * the source file, onStart reloads the proxy from the owner, onFinish cancels unfinished tasks,
 * and onCancel resets the proxy.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.ContentLocation;
import com.ixrerel.Shared.Contracts.Versioned;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.VersionedFile;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.Tasks.DestinationFileTask;

import java.io.File;
import java.io.IOException;

public class SetImageAction extends ClearImageAction
{
    /**
     * Set by setImage or canWrite and replaced by onStart; onPrepare, write, onFinish and onCancel
     * use it without a null check, and only canStart tests it.
     */
    public TimImageProxy imageProxy;
    public String  label;

    public SetImageAction setImage(final String name, final TimImageProxy proxy)
    {
        if (super.setProxyName(name) == null)
            return null;
        imageProxy = proxy;
        return this;
    }

    public String getLabel() {
        return label!=null? label : "";
    }

    @Override
    public void onPrepare(final HistoryDocument doc)
    {
        // clear is only needed when we replace something
        final TimImageProxy old = getProxy((Versioned) doc.getOwner());
        // Identity comparison, so preparing when the owner already holds this exact proxy does
        // nothing.
        if (old != imageProxy)
        {
            if (old != null)
                super.onPrepare(doc);

            doc.checkVersion(this);
            if (doc.canSkip())
                doc.removeChange(new ClearImageAction().setProxyName(proxyName));

            final Versioned owner = (Versioned) doc.getOwnerObject();
            setProxy(imageProxy, owner);

            final Dependable dep = imageProxy.getModel();
            final String path = dep.getPath();
            // Only dummy Dependables get a file reference: with no source the data is saved there
            // by a DestinationFileTask bound to the document's save method, otherwise the
            // reference becomes the source.
            if (dep.isDummy())
            {
                final boolean needUpload = dep.isSourceNull();
                final ContentLocation loc = doc.buildFileRef(owner.getStamp(), proxyName, path.length()==0 ? null : path);

                if (needUpload)
                {
                    dep.setTarget(loc);
                    DestinationFileTask.load(imageProxy, dep, doc, doc.findMethod("save", new Class[0]));
                }
                else
                    dep.setSource(loc);
            }

            final PicDocument minidoc = (PicDocument) owner;
            final Dependable loc = minidoc.getStore().getSource();
            // An empty path gives the suffix "#" and a path p gives "#.p", e.g. "x" gives "#.x",
            // under the owner's store source.
            final VersionedFile dloc = new VersionedFile(loc, path.length()==0 ? "#" : "#."+path);
            dep.setTarget(dloc);
        }
    }

	@Override
	public boolean canWrite(final HistoryDocument doc, final DataStream in)
	{
        if (!super.canWrite(doc, in))
            return false;

		// Stream order is label, path, width, height, flags, matching write.
		final String lab  = in.getName();
		label = (lab!=null && lab.length()>0) ? lab : null;

        final String path = in.getName();
        final int   width = in.getSize(),
                    height= in.getSize(),
                    flags = in.getSize();
        // A width or height of zero or less, or a negative flag value, rejects the record.
        if (width <= 0 || height <= 0 || flags < 0)
            return false;

        // A null path keeps any proxy already in the field, so the record then passes only if
        // setImage set one earlier.
        if (path != null)
        {
			imageProxy = (TimImageProxy) new TimImageProxy().setSize(width, height);
            imageProxy.setFlags(flags);
		}

        if (imageProxy == null)
            return false;

        final Dependable dep = Dependable.createDummy(path, imageProxy);
		imageProxy.setDependable(dep);
		return true;
	}

    @Override
    public void onStart(final HistoryDocument doc)
    {
        imageProxy = getProxy(doc.getOwner());
    }

	@Override
	public void write(final HistoryDocument doc, final DataStream out) throws IOException
    {
		super.write(doc, out);
		out.writeString(getLabel());

        final Dependable dep = imageProxy.getModel();
        final String path = dep.getPath();
		out.writeString(path);
        out.writeInt((int) imageProxy.width);
		out.writeInt((int) imageProxy.height);
        out.writeInt(imageProxy.getFlagsLow());
	}

    @Override
	public void onFinish(final HistoryDocument doc)
    {
        final Dependable dep = imageProxy.getModel();
        // Non-dummy Dependables get any pending task for an unready proxy cancelled and their
        // target cleared; dummies go straight to markLoadPending.
        if (!dep.isDummy())
        {
            if (!imageProxy.isReady())
            {
                final ObjectTask task = TaskManager.getInstance().findPendingFor(imageProxy);
                if (task != null)
                    task.cancel();
            }
            dep.clearTarget();
        }

        doc.markLoadPending(dep);
	}

    @Override
	public void onCancel(final HistoryDocument doc)
    {
		if (!imageProxy.getModel().isSourceNull())
            imageProxy.reset();
	}

    /**
     * False when no proxy is set, or when a non-dummy Dependable with a source has neither a
     * queued DestinationFileTask nor an existing source file; everything else, exceptions
     * included, passes.
     */
    @Override
	public boolean canStart(final HistoryDocument doc)
    {
        if (imageProxy == null)
            return false;

        try
        {
            final Dependable dep = imageProxy.getModel();
            if (!dep.isDummy() && !dep.isSourceNull())
            {
                // a pending save task means the file does not need to exist yet
                final TaskManager tm = TaskManager.getInstance();
                if (tm.findByClassAndOwner(DestinationFileTask.class, imageProxy) != null)
                    return true;

                final File f = new File(dep.getSourceName());
                return f.exists();
            }
        }
        catch (Exception e)
        {
            // failures do not block the action
        }
		return true;
	}

}
