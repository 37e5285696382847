/*
 * Extends the size record with every main-layer object's matrix values, so a crop can be undone.
 * captureTransforms packs each object's values into one flat array in main-layer order. onPrepare
 * restores the size first and then slices the array back out object by object, using each object's
 * current value count. The array is serialized as a count followed by that many floats.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;

import app.view.Graphics;

import java.io.IOException;

public class DocumentTransfromAction extends DocumentSizeAction
{
	public static void captureTransforms(HistoryDocument owner)
	{
		ObjectSelectionController controller = (ObjectSelectionController)owner;
		if(controller.canSkip())
		{
			BaseAction item = controller.getTopItem();
			if((item == null) || (item.getClass() != DocumentTransfromAction.class))
			{
				PicDocument doc = (PicDocument)controller.getOwner();
				IntList mainLayerIds = (IntList)doc.getLayer(doc.getMainLayerId());
				final int count = mainLayerIds.getSize();

				float[] transforms = null;
				if(count > 0)
				{
					int total = 0;
					for(int i = 0; i < count; i++)
					{
						Drawable2 c = (Drawable2)doc.getLayer(mainLayerIds.get(i));
						// A call with a null array is used here as each object's value count; the
						// first pass sums these counts to size the array.
						total += c.getValues(null, -1);
					}
					if(total > 0)
					{
						transforms = new float[total];

						int pos = 0;
						for(int i = 0; i < count; i++)
						{
							Drawable2 c = (Drawable2)doc.getLayer(mainLayerIds.get(i));
							// Graphics.matrixValues is shared scratch space, so each object's
							// values are copied out at once.
							float[] mvalues = Graphics.matrixValues;
							int mpos = c.getValues(mvalues, -1);
							System.arraycopy(mvalues, 0, transforms, pos, mpos);
							// Values are packed back to back, e.g. counts of 9 and 9 put the
							// second object's values at positions 9..17.
							pos += mpos;
						}
					}
				}

				CGRect rc = doc.getViewport().bounds;

				DocumentTransfromAction action = new DocumentTransfromAction();
				action.transforms = transforms;
				action.width = rc.width;
				action.height = rc.height;
				action.zoom = doc.getScale();
				item = action;
			}

			controller.removeChange(item);
		}
	}

	@Override
	public void onPrepare(HistoryDocument owner)
	{
		super.onPrepare(owner);

		PicDocument doc = (PicDocument)owner.getOwnerObject();
		IntList mainLayerIds = (IntList)doc.getLayer(doc.getMainLayerId());
		final int count = mainLayerIds.getSize();
		if(count > 0)
		{
			int pos = 0;
			for(int i = 0; i < count; i++)
			{
				Drawable2 c = (Drawable2)doc.getLayerCopy(mainLayerIds.get(i));
				c.onTick(this, owner);

				// write chunk of original matrix into any editable values
				int size = c.getValues(null, -1);
				float[] mvalues = Graphics.matrixValues;
				// With no saved transforms, objects are still ticked but their matrices stay as
				// they are.
				if(transforms != null)
				{
					System.arraycopy(transforms, pos, mvalues, 0, size);
					c.setMatrixValues(mvalues, -1);
				}

				pos += size;
			}
		}
	}

	@Override
	public boolean canWrite(HistoryDocument owner, DataStream stream)
	{
		if(!super.canWrite(owner, stream))
			return false;

		int size = stream.getSize();
		// A negative count rejects the record; a count of 0 leaves transforms null.
		if(size < 0)
			return false;

		if(size > 0)
		{
			transforms = new float[size];
			for(int i = 0; i < size; i++)
				transforms[i] = stream.readFloat();
		}

		return true;
	}

	@Override
	public void write(HistoryDocument owner, DataStream stream) throws IOException
	{
		super.write(owner, stream);

		int count = (transforms != null) ? transforms.length : 0;
		stream.writeInt(count);
		for(int i = 0; i < count; i++)
			stream.writeFloat(transforms[i]);
	}

	public float[] transforms;
}
