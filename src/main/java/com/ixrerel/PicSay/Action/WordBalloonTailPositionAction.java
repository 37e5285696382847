/*
 * Records moving the tail point of the selected word balloon, merging consecutive moves into one
 * history change. onPrepare skips when the controller is clean and the tail is unchanged.
 * Otherwise it checks the version, hands removeChange either the top tail action or one holding
 * the current tail, and sets the tail on the element copy. The stream carries tailX then tailY.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;

import java.io.IOException;

public class WordBalloonTailPositionAction extends BaseAction
{
    public float tailX, tailY;

    public void configure(final float tailX, final float tailY, final HistoryDocument doc)
    {
        this.tailX = tailX;
        this.tailY = tailY;
    }

    public @Override void onPrepare(final HistoryDocument doc)
    {
        final ObjectSelectionController cont = (ObjectSelectionController) doc;
        final PicDocument pic = (PicDocument) cont.getOwner();
        final int id = cont.getSelectedIndex();
        final ShapeElement elem = (ShapeElement) pic.getLayer(id);

        // check if we're skipping
        if (!cont.isDirty() && tailX == elem.tailX && tailY == elem.tailY)
            return;

        cont.checkVersion(this);
        if (cont.canSkip())
        {
            // remove matrix chain and
            // issue only one change
            BaseAction cmd = cont.getTopItem();
            // Exact class match, so a subclass on top is not reused.
            if (cmd==null || cmd.getClass() != WordBalloonTailPositionAction.class)
            {
                cmd = new WordBalloonTailPositionAction();
                ((WordBalloonTailPositionAction) cmd).configure(elem.tailX, elem.tailY, cont);
            }

            cont.removeChange(cmd);
        }

        // The skip test read the layer from getOwner, but the change goes to the copy from
        // getOwnerObject.
        final ShapeElement me = (ShapeElement) ((PicDocument)cont.getOwnerObject()).getLayerCopy(id);
        me.onTick(this, cont);
        me.setTail(tailX, tailY);
    }
    
    @Override
    public boolean canWrite(final HistoryDocument doc, final DataStream in)
    {
        // No parent fields are read, so the record is just these two floats, matching write.
        tailX = in.readFloat();
        tailY = in.readFloat();
        return true;
    }

    @Override
	public void write(final HistoryDocument doc, final DataStream out) throws IOException
    {
        out.writeFloat(tailX);
        out.writeFloat(tailY);
    }

}
