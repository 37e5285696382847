/*
 * Base for color filter tools that open in a DismissingFilterTool panel bound to this tool and the
 * editor. onAttach adds the title label and sets the default blend mode on the host
 * BrushFilterTool's model. createFilterSettings2 pairs a freshly created filter with an
 * IndexedItem sized to the source image.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;

import app.view.ProgressActivity;
import app.view.ViewController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.IndexedItem;

public abstract class ColorFilterBase extends FilterToolBase {

    @Override public ViewController createPanel (
            ProgressActivity context, PicDocument editor)
    {
        return (DismissingFilterTool) new DismissingFilterTool(context).bind(
                this, editor);
    }

    @Override public void onAttach (Context context) {
        // The host panel must be a BrushFilterTool, or the cast below fails.
        createLabel(this.getLocalizedString(this.getTitleResId()), 0);

        // set the layer's blend mode
        ((BrushFilterTool)getHostPanel()).model.defaultBlendMode = 1835628576;
    }

    @Override public HistoryDocument createFilterSettings2 () {
        // Width and height come from the host panel's current source image proxy, so the settings
        // match the image as it is when this is called.
        TimImageProxy proxy = getHostPanel().getImageSource().sourceImageProxy();

        IndexedItem element = new IndexedItem().init(
                proxy.width, proxy.height, 1, 0);

        return new FilterSession()
                .attach(createFilter(), element);
    }
}
