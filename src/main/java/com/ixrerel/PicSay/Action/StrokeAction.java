/*
 * Records one brush stroke plus four float edges as a history action. onPrepare lets a BrushFilter
 * document apply the stroke, then checks the version and syncs it for ProxyHolder documents.
 * canWrite and write move the stroke as a byte blob followed by left, top, right and bottom, with
 * no parent fields.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import app.core.ByteBlob;

import com.ixrerel.PicSayUI.Filters.BrushFilter;
import com.ixrerel.PicSayUI.Filters.PEStroke;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;

import java.io.IOException;

public class StrokeAction extends BaseAction implements RectTransform, Transformable
{
    public PEStroke    stroke;
    public float       left, top, right, bottom;

    /**
     * Mutates the caller's rect in place, storing right and bottom as they are into width and
     * height.
     */
    @Override
    public CGRect transform(final CGRect in)
    {
        in.x = left;
        in.y = top;
        in.width = right;
        in.height = bottom;
        return in;
    }

    public StrokeAction setStroke(PEStroke value)
    {
        stroke = value;
        return this;
    }
    public PEStroke getStroke()
    {
        return stroke;
    }

    @Override
    public void onPrepare(final HistoryDocument doc)
    {
        // prevTop is the document itself, so both instanceof tests look at the same object.
        final HistoryDocument prevTop = doc;
        if (prevTop instanceof BrushFilter)
        {
            final BrushFilter bf = (BrushFilter) prevTop;
            bf.applyStroke(this, bf.getEffect(), bf.getStrength(), true);
        }
        doc.checkVersion(this);

        if (prevTop instanceof ProxyHolder)
            CanvasVersionAction.syncVersion(prevTop, this);
    }

    @Override
    public boolean canWrite(final HistoryDocument doc, final DataStream in) 
    {
        // A null blob or an unparseable stroke rejects the record before stroke or edges change.
        final ByteBlob blob = in.readBytes();
        if (blob == null)
            return false;

        final PEStroke s = PEStroke.load(blob);
        if (s == null)
            return false;
        stroke = s;

        left   = in.readFloat();
        top    = in.readFloat();
        right  = in.readFloat();
        bottom = in.readFloat();
        return true;
    }

    @Override
	public void write(final HistoryDocument doc, final DataStream out) throws IOException
    {
        final PEStroke s = stroke;
        final byte[] buf = out.getBuffer();
        // The stroke is serialized into the stream's own buffer, and the returned size becomes the
        // blob's length.
        final int bsize = PEStroke.writeToByteArray_withSize(s.handle, buf, buf.length);
        out.writeBytes(new ByteBlob(buf, bsize));

        out.writeFloat(left);
        out.writeFloat(top);
        out.writeFloat(right);
        out.writeFloat(bottom);
	}

}
