/*
 * A filter list panel for effects on one drawing object. bindSource points the panel's proxies at
 * the document's source image and alpha, then keeps the drawable, whose id getObjectId reports;
 * createAdapter supplies the fixed list of filters shown.
 */
package com.ixrerel.PicSayUI;

import android.widget.ListAdapter;

import app.view.ProgressActivity;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSayUI.Filters.BrightnessFilter;
import com.ixrerel.PicSayUI.Filters.ExposureContrastFilter;
import com.ixrerel.PicSayUI.Filters.HueFilter;
import com.ixrerel.PicSayUI.Filters.InvertFilter;
import com.ixrerel.PicSayUI.Filters.SaturationFilter;
import com.ixrerel.PicSayUI.Filters.SepiaFilter;
import com.ixrerel.picsayfree.R;

public class ObjectEffectsPanel extends FilterListPanel
{
    Drawable2 image;
    
    //-------------------------------------------------------------------------------------------
    
    public ObjectEffectsPanel(ProgressActivity activity)
    {
        super(activity);
        getTransition().text = activity.getString(R.string.object_effects);
    }

    public FilterListPanel bindSource(PicDocument doc, Drawable2 drawable)
    {
        // On a null result the panel is not bound: null is returned and the stored drawable stays
        // as it was.
        if (super.setProxies(doc.sourceImageProxy(), doc.sourceAlphaProxy()) == null)
            return null;

        image = drawable;
        return this;
    }

    //----------------------------------------------------------------------------------------

    @Override
    public ListAdapter createAdapter()
    {
        ExposureContrastFilter f = new ExposureContrastFilter();
        // This second exposure-contrast filter is set to selection 1 before listing, so the list
        // holds the filter once as created and once with that selection.
        f.onSelectionChanged(1);
        
        Object[] list = new Object[] {
                new HueFilter(),
                new InvertFilter(),
                new ExposureContrastFilter(),
                f,
                new SaturationFilter(),
                new BrightnessFilter(),
                new SepiaFilter()
        };
        
        
        FilterListAdapter filterList = new FilterListAdapter(getListView(), list, 0, false, Integer.MAX_VALUE, null, null);
        return filterList;
    }

    public int getObjectId()
    {
        // image is null until a bindSource call succeeds, so calling this earlier throws
        // NullPointerException.
        return image.id;
    }    
}
