/*
 * Records installing an ImageDocument as the owner PicDocument's mask layer as an undoable step.
 * onPrepare replaces the layer when it differs, points the metadata's Dependable at document file
 * references and queues a save task for a dummy with no source. canWrite reads only the parent's
 * fields and builds a fresh empty ImageDocument behind a dummy Dependable with path "dat". onStart
 * reloads the layer from the owner, and onFinish cancels unfinished work and marks the load
 * pending.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.ImageDocument;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.ContentLocation;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.VersionedFile;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.Tasks.DestinationFileTask;

public class SetMetadataAction extends ClearMetadataAction
{
    public ImageDocument metadata;

    public SetMetadataAction setMetadata(ImageDocument d) {
        metadata = d;
        return this;
    }

    @Override
    public void onPrepare(final HistoryDocument doc)
    {
        final PicDocument minidoc = (PicDocument) doc.getOwner();
        final ImageDocument old = minidoc.getMaskLayer();
        // Identity comparison; an unchanged layer makes prepare a no-op.
        if (old != metadata)
        {
            if (old != null)
                super.onPrepare(doc);
            if (doc.canSkip())
                doc.removeChange(new ClearMetadataAction());

            final PicDocument owner = (PicDocument) doc.getOwnerObject();
            // Here the layer is set on the owner before checkVersion runs.
            owner.setMaskLayer(metadata);

            doc.checkVersion(this);
            final Dependable dep = metadata.getModel();
            final String path = dep.getPath();
            if (dep.isDummy())
            {
                final boolean needUpload = dep.isSourceNull();
                // The reference is built under the fixed name "metadata".
                final ContentLocation loc = doc.buildFileRef(owner.getStamp(), "metadata", path);
                if (needUpload)
                {
                    dep.setTarget(loc);
                    DestinationFileTask.load(metadata, dep, doc, doc.findMethod("save", new Class[0]));
                }
                else
                    dep.setSource(loc);
            }

            final Dependable loc = owner.getStore().getSource();
            // There is no empty-path case here, e.g. a record read by canWrite gets the suffix
            // "#.dat".
            final VersionedFile dloc = new VersionedFile(loc, "#."+path);
            dep.setTarget(dloc);
        }
    }

	@Override
	public boolean canWrite(final HistoryDocument doc, final DataStream in)
	{
        if (!super.canWrite(doc, in))
            return false;
		metadata = new ImageDocument();
		if (metadata == null)
			return false;

		final Dependable dep = Dependable.createDummy("dat", metadata);
		metadata.setMetadata(dep);
		return true;
	}

    @Override
	public void onFinish(final HistoryDocument doc)
    {
        final Dependable dep = metadata.getModel();
        // A dummy skips task cancellation and target clearing but is still marked load pending.
        if (!dep.isDummy())
        {
            if (!metadata.isReady())
            {
                final ObjectTask task = TaskManager.getInstance().findPendingFor(metadata);
                if (task != null)
                    task.cancel();
            }
            dep.clearTarget();
        }

        doc.markLoadPending(dep);
	}

    @Override
    public void onStart(final HistoryDocument doc)
    {
        metadata = ((PicDocument) doc.getOwner()).getMaskLayer();
    }

}
