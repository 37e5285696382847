/*
 * Removes the document's mask layer and pushes a SetMetadataAction that restores it. The layer's
 * model is retargeted to a file ref named metadata; without a mask layer nothing happens.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.ImageDocument;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.Dependable;

public class ClearMetadataAction extends BaseAction
{
	@Override
	public void onPrepare(HistoryDocument owner)
	{
		PicDocument doc = (PicDocument)owner.getOwner();
		ImageDocument i = doc.getMaskLayer();
		if(i != null)
		{
			if(owner.canSkip())
				owner.removeChange(new SetMetadataAction().setMetadata(i));
			Dependable model = i.getModel();

			String oldRef = model.getPath();
			// An empty current path is passed as null.
			model.setTarget(owner.buildFileRef(doc.getStamp(), "metadata", (oldRef.length() == 0) ? null : oldRef));

			((PicDocument)owner.getOwnerObject()).setMaskLayer((ImageDocument)null);
		}
	}
}
