/*
 * Records a canvas transform as a 3x3 FloatMatrix3 plus destination bounds. With an image proxy
 * owner, onPrepare feeds the old proxy through an SCImageConverter into a new proxy sized by the
 * bounds and makes that the document owner. Any other LayoutItem owner is only resized and moved.
 * canWrite and write carry the parent's fields, nine matrix values and four bound floats in one
 * fixed order.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

import android.graphics.Matrix;

import app.core.ErrorInfo;

import com.ixrerel.PicSay.FloatMatrix3;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSay.Tasks.SCImageConverter;
import com.ixrerel.PicSayUI.Filters.BrushFilter;
import com.ixrerel.PicSayUI.Filters.FilterSettings;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;

import java.io.IOException;

public class TransformCanvasAction extends BaseAction implements RectTransform, Transformable
{
    public final FloatMatrix3  matrix = new FloatMatrix3();
    public final FloatRect     bounds = new FloatRect();

    @Override
    public CGRect transform(final CGRect in)
    {
        return CGRect.INFINITE;
    }

    public @Override void onPrepare(final HistoryDocument doc)
    {
        final Object o = doc.getOwner();
        if (o instanceof LayoutItem)
        {
            if (o instanceof TimImageProxy)
            {
                final TimImageProxy proxy = (TimImageProxy) o;
                proxy.onDone((ErrorInfo) null);

                // right and bottom act as width and height and left and top as origin, e.g. bounds
                // (10, 20, 300, 200) give a 300x200 proxy at (10, 20).
                final float w = bounds.right;
                final float h = bounds.bottom;

                // reuse proxy if it is filter owned
                TimImageProxy target = null;
                if (doc instanceof BrushFilter)
                    target = ((BrushFilter)doc).reuseProxy(w, h);

                if (target == null)
                {
                    // Used when no filter proxy is reused; it copies the source's getFlagsLow
                    // value and flag bit 2.
                    target = TimImageProxy.create(w, h, proxy.getFlagsLow());
                    target.setFlagBit2(proxy.hasFlagBit2());
                }
                final CGRect r = target.bounds;
                target.setScale(proxy.scale);
                r.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
                target.setOwner(((FilterSettings)proxy.getOwner()).self());
                target.setStamp(proxy.getStamp());
                target.releaseRef();

                final SCImageConverter init = (SCImageConverter) new SCImageConverter().attach(target);
                // The old proxy feeds converter slot 0 as the source image.
                init.addSlotValue(proxy, 0);

                // translate to 0:0 source canvas
                // apply transformation matrix
                // translate to 0:0 destination canvas
                final float[] mv = matrix.values;
                final Matrix m = new Matrix();
                m.setValues(mv);
                // E.g. source at (5, 5), identity matrix and target at (10, 20) map point (0, 0)
                // to (-5, -15).
                m.preTranslate(proxy.bounds.x, proxy.bounds.y);
                m.postTranslate(-r.x, -r.y);

                final Matrix inv = new Matrix();
                m.invert(inv);
                // The converter gets the inverse, mapping target coordinates back to the source.
                init.setTransform(inv, (float[]) null);

                init.finish();

                doc.setOwner((Object) target);
            }
            else
            {
                final LayoutItem li = (LayoutItem)o;
                li.updateSize(bounds.right, bounds.bottom);
                li.bounds.x = bounds.left;
                li.bounds.y = bounds.top;
            }

            // Runs after either branch, so in the image case it copies the new proxy's bounds.
            if (doc instanceof BrushFilter)
                ((BrushFilter)doc).dirtyRect.copyFrom((Object) ((LayoutItem)doc.getOwner()).bounds);
        }

        doc.checkVersion(this);
        if (doc instanceof ProxyHolder)
            CanvasVersionAction.syncVersion(doc, this);
    }

    @Override
    public boolean canWrite(final HistoryDocument doc, final DataStream in) 
  	{
		if (!super.canWrite(doc, in))
			return false;

        // The first two rows are read column by column (0,3 / 1,4 / 2,5), then 6, 7, 8; write uses
        // the same order, so both must change together.
        final float[] r = matrix.values;
        r[0] = in.readFloat();
        r[3] = in.readFloat();
        r[1] = in.readFloat();
        r[4] = in.readFloat();
        r[2] = in.readFloat();
        r[5] = in.readFloat();
        r[6] = in.readFloat();
        r[7] = in.readFloat();
        r[8] = in.readFloat();

        bounds.left   = in.readFloat();
        bounds.top    = in.readFloat();
        bounds.right  = in.readFloat();
        bounds.bottom = in.readFloat();
        return true;
    }

	@Override
	public void write(final HistoryDocument doc, final DataStream out) throws IOException
    {
		super.write(doc, out);

        final float[] r = matrix.values;
        out.writeFloat(r[0]);
        out.writeFloat(r[3]);
        out.writeFloat(r[1]);
        out.writeFloat(r[4]);
        out.writeFloat(r[2]);
        out.writeFloat(r[5]);
        out.writeFloat(r[6]);
        out.writeFloat(r[7]);
        out.writeFloat(r[8]);

        out.writeFloat(bounds.left);
        out.writeFloat(bounds.top);
        out.writeFloat(bounds.right);
        out.writeFloat(bounds.bottom);
    }

}
