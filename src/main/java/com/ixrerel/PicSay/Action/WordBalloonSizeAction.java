/*
 * Records a word balloon's position and size on the selected shape element, folding repeated
 * resizes into one history change. onPrepare returns early when nothing would change. Otherwise it
 * checks the version, hands removeChange a size action when skipping is allowed, and writes the
 * values into matrix slots 0, 1, 4 and 5 of the element copy. The stream holds just the four
 * floats.
 */
package com.ixrerel.PicSay.Action;

import app.view.Graphics;

import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;

import java.io.IOException;

public class WordBalloonSizeAction extends BaseAction
{
    public float left, top, width, height;

    public void configure(final float left, final float top, final float width, final float height, final HistoryDocument doc)
    {
        this.left   = left;
        this.top    = top;
        this.width  = width;
        this.height = height;
    }

    public @Override void onPrepare(final HistoryDocument doc)
    {
        final ObjectSelectionController cont = (ObjectSelectionController) doc;
        final PicDocument pic = (PicDocument) cont.getOwner();
        final int id = cont.getSelectedIndex();
        final ShapeElement elem = (ShapeElement) pic.getLayer(id);

        // check if we're skipping
        if (!cont.isDirty() && left == elem.centerX && top == elem.centerY
        &&  width == elem.width && height == elem.height)
            return;

        cont.checkVersion(this);
        if (cont.canSkip())
        {
            // remove matrix chain and issue only one change
            BaseAction cmd = cont.getTopItem();
            // Exact class match, so a subclass on top does not count; otherwise a new action
            // holding the element's current values is removed.
            if (cmd==null || cmd.getClass() != WordBalloonSizeAction.class)
            {
                cmd = new WordBalloonSizeAction();
                ((WordBalloonSizeAction) cmd).configure(elem.centerX, elem.centerY, elem.width, elem.height, cont);
            }
         
            cont.removeChange(cmd);
        }

        // apply matrix using auto location/size
        final ShapeElement elemCopy = (ShapeElement) ((PicDocument)cont.getOwnerObject()).getLayerCopy(id);
        elemCopy.onTick(this, cont);

        // The shared array gets six values from the copy, so slots 2 and 3 keep the element's
        // values when written back.
        final float[] set = Graphics.matrixValues;
        elemCopy.getValues(set, 6);
        set[0] = left;
        set[1] = top;
        set[4] = width;
        set[5] = height;
        elemCopy.setMatrixValues(set, 6);
    }
    
    @Override
    public boolean canWrite(final HistoryDocument doc, final DataStream in)
    {
        // Stream order is left, top, width, height, with no parent fields, matching write.
        left    = in.readFloat();
        top     = in.readFloat();
        width   = in.readFloat();
        height  = in.readFloat();
        return true;
    }

    @Override
	public void write(final HistoryDocument doc, final DataStream out) throws IOException
    {
        out.writeFloat(left);
        out.writeFloat(top);
        out.writeFloat(width);
        out.writeFloat(height);
    }

}
