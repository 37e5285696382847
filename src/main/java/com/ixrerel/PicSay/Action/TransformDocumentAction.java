/*
 * Records replacing the document's source image with a scale and a 3x3 matrix, then reapplying
 * them to the view and the main layer. onPrepare captures transforms, runs the parent's image
 * swap, sizes the viewport to the source image with the combined scale, and concatenates one
 * composed matrix onto each drawable of the main layer. The stream holds the parent's fields, then
 * scale, then the nine matrix values in index order.
 */
package com.ixrerel.PicSay.Action;

import android.graphics.Matrix;

import app.view.Graphics;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;

import java.io.IOException;

public class TransformDocumentAction extends SetImageAction
{
    public float scale;
    public final float[] matrixValues = new float[9];

    public TransformDocumentAction configure(final TimImageProxy proxy, final Matrix matrix, final float scale)
    {
        // Returns null when the parent rejects the source-image key; matrix and scale are stored
        // only on success.
        if (setImage(PicDocument.sourceImageKey, proxy) == null)
            return null;

        matrix.getValues(matrixValues);
        this.scale = scale;
        return this;
    }

    @Override
    public void onPrepare(final HistoryDocument doc)
    {
        DocumentTransfromAction.captureTransforms(doc);
        super.onPrepare(doc);
        final PicDocument pic = (PicDocument) doc.getOwnerObject();

        final float onScale = pic.getScale();
        final LayoutItem li = pic.sourceImageProxy();
        pic.setViewport(li.width, li.height);
        // E.g. document scale 2 and stored scale 0.5 give viewport scale 1.
        final float vpScale = onScale * scale;
        pic.getViewport().setScale(vpScale);

        // apply one composed matrix to every element of the main layer
        final IntList ids = (IntList)pic.getLayer(pic.getMainLayerId());
        final int len = ids.getSize();
        if (len > 0)
        {
            // Overwrites the shared Graphics.transform: scale by onScale first, then the stored
            // matrix, then scale by 1/vpScale; with onScale 2 and vpScale 1, point (1, 1) becomes
            // (2, 2) before the matrix.
            final Matrix mt = Graphics.transform;
            mt.setValues(matrixValues);
            mt.preScale(onScale, onScale);
            final float over = 1f / vpScale;
            mt.postScale(over, over);
            
            for (int i=0; i < len; ++i)
            {
                // Each element copy is ticked with this action before the matrix is concatenated.
                final Drawable2 dr = (Drawable2) pic.getLayerCopy(ids.get(i));
                dr.onTick(this, doc);
                dr.concatMatrix(mt);
            }
        }
    }

    @Override
    public boolean canWrite(final HistoryDocument doc, final DataStream in) 
    {
        if (!super.canWrite(doc, in))
            return false;

        scale = in.readFloat();
        final int len = matrixValues.length;
        for (int i=0; i < len; ++i) {
            matrixValues[i] = in.readFloat();
        }
        return true;
    }

    @Override
    public void write(final HistoryDocument doc, final DataStream out) throws IOException
    {
        super.write(doc, out);
        out.writeFloat(scale);

        final int len = matrixValues.length;
        for (int i=0; i < len; ++i) {
            out.writeFloat(matrixValues[i]);
        }
    }
}
