/*
 * Gathers native image handles from numbered slots, with 0 standing for an absent image, and hands
 * them to the native blend_layer call together with the blend mode, an alpha, the offsets and a
 * flags value. Only when that call returns true are the mask and then the output told they are
 * done.
 */
package com.ixrerel.PicSay.Tasks;

import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;

public class BlendLayerTask2 extends SCImageFilter {

    public int blendMode;
    public int defaultValue;
    public int offsetX, offsetY;
    
    @Override
    public void doInBackground() {
        if (isCancelled()) return;
        
        TimImageProxy background = (TimImageProxy)getFirstTarget();
        int backgroundHandle = background.nativeHandle;
        // The selection in slot 1 is read only when the background is non-empty, and the mask in
        // slot 3 only when the output is non-empty.
        TimImageProxy selection = background.isEmpty() ? null : (TimImageProxy)getSlotValue(1);
        int selectionHandle = selection != null ? selection.nativeHandle : 0;
        TimImageProxy output = (TimImageProxy)getResult();
        int outputHandle = output.nativeHandle;
        TimImageProxy mask = output.isEmpty() ? null : (TimImageProxy)getSlotValue(3);
        int maskHandle = mask != null ? mask.nativeHandle : 0;
        
        TimImageProxy paint = (TimImageProxy)getSlotValue(6);
        boolean paintEmpty = false;
        int pflags = 0;
        
        int paintHandle;
        if (paint != null) {
            paintHandle = paint.nativeHandle;
            paintEmpty = paint.isEmpty();
        }
        else {
            paintHandle = 0;
            // With no paint in slot 6, the flags start from defaultValue. An image in slot 8 can
            // still replace them with its handle.
            pflags = defaultValue;
        }
        
        TimImageProxy paintMask = null;
        int paintMaskHandle = 0;
        // A null paint leaves paintEmpty false, so slot 7 is still read; only a present but empty
        // paint skips it.
        if (!paintEmpty) {
            paintMask = (TimImageProxy)getSlotValue(7);
            if (paintMask != null)
                paintMaskHandle = paintMask.nativeHandle;
        }

        float alpha = 1f;
        if (filter != null) {
            alpha = filter.getEffectiveAmount();
        }

        LayoutItem offset = (LayoutItem)getSlotValue(8);
        if (offset instanceof TimImageProxy)
            pflags = ((TimImageProxy)offset).nativeHandle;
        else if (offset instanceof IndexedItem) {
            // The low byte of the item's state scales alpha. For example, state 0x80 gives 128/255
            // ≈ 0.502 of the filter amount.
            alpha *= ((((IndexedItem)offset).state & 0xff) / 255f);
        }

        if (blend_layer(blendMode, alpha, backgroundHandle, selectionHandle, outputHandle, maskHandle, offsetX, offsetY, paintHandle, paintMaskHandle, pflags)) {
            if (mask != null)
                mask.onDone(null);
            output.onDone(null);
        }
    }

}
