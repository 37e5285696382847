/*
 * Builds the list of effects a filter panel offers, together with the small image each entry
 * previews. setImages passes the two proxies to the superclass and keeps the source page, and
 * createAdapter later reads that page and the inherited proxy fields, so setImages must come
 * first. createAdapter builds a flat list of filter and tool objects with category heading strings
 * between them. It then blends one thumbnail sprite from the proxies and gives the list and
 * thumbnail to a FilterListAdapter.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.widget.ListAdapter;

import app.view.AppSession;
import app.view.ProgressActivity;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSayUI.Filters.BrightnessFilter;
import com.ixrerel.PicSayUI.Filters.ColorizeFilter;
import com.ixrerel.PicSayUI.Filters.DistortFilter;
import com.ixrerel.PicSayUI.Filters.ExposureContrastFilter;
import com.ixrerel.PicSayUI.Filters.HueFilter;
import com.ixrerel.PicSayUI.Filters.IconThumbnailFilter;
import com.ixrerel.PicSayUI.Filters.InvertFilter;
import com.ixrerel.PicSayUI.Filters.OutOfFocusFilter;
import com.ixrerel.PicSayUI.Filters.PaintFilter;
import com.ixrerel.PicSayUI.Filters.PixelizeFilter;
import com.ixrerel.PicSayUI.Filters.ProEffectsFilter;
import com.ixrerel.PicSayUI.Filters.RainbowFilter;
import com.ixrerel.PicSayUI.Filters.ResizeFilter;
import com.ixrerel.PicSayUI.Filters.RotateFlipFilter;
import com.ixrerel.PicSayUI.Filters.SaturationFilter;
import com.ixrerel.PicSayUI.Filters.SepiaFilter;
import com.ixrerel.PicSayUI.Filters.SpotlightFilter;
import com.ixrerel.PicSayUI.Filters.TemperatureFilter;
import com.ixrerel.PicSayUI.crop.CropStraightenTool;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;

import java.util.ArrayList;

public class FilterMenu extends FilterListPanel {
	/**
	 * Set only by setImages; when it is non-null, createAdapter puts an IconThumbnailFilter built
	 * from it at the top of the list.
	 */
	Drawable2 sourcePage;

	public FilterMenu(ProgressActivity a) {
		super(a);
		getTransition().text = a.getString(R.string.effect);
	}

	public FilterListPanel setImages(TimImageProxy thumbProxy, TimImageProxy previewProxy,
			Drawable2 sourcePage) {
		// If the superclass rejects the proxies and returns null, sourcePage keeps its old value
		// and null is passed on; otherwise this panel is returned for chaining.
		FilterListPanel panel = super.setProxies(thumbProxy, previewProxy);

		if (panel == null)
			return null;

		this.sourcePage = sourcePage;
		return this;
	}

	@Override
	public ListAdapter createAdapter() {
		final boolean hasIconFilter = sourcePage != null;
		Context context = AppSession.getContext();
		// The list holds both filter objects and plain String headings; 56 is only the starting
		// capacity, not a limit.
		ArrayList<Object> filters = new ArrayList<Object>(56);

		if (hasIconFilter)
			filters.add(new IconThumbnailFilter(sourcePage));
		filters.add(new DistortFilter());
		filters.add(new SpotlightFilter());
		filters.add(new PaintFilter());
		filters.add(new PixelizeFilter());

		// Each String added here marks the start of a category, and the filters that follow belong
		// to it until the next String.
		filters.add(context.getString(R.string.filter_cat_adjustments));
		filters.add(new ExposureContrastFilter());

		// A second ExposureContrastFilter entry, switched to selection 1 before it is listed, so
		// the same filter type appears twice with different selections.
		ExposureContrastFilter c = new ExposureContrastFilter();
		c.onSelectionChanged(1);
		filters.add(c);

		filters.add(new TemperatureFilter());

		TemperatureFilter f;
		// The TemperatureFilter is added before onSelectionChanged is called, which still works
		// because the list holds the same object reference.
		filters.add(f = new TemperatureFilter());
		f.onSelectionChanged(1);

		filters.add(new SaturationFilter());
		filters.add(new BrightnessFilter());

		filters.add(context.getString(R.string.filter_cat_effects));
		filters.add(new ColorizeFilter());
		filters.add(new HueFilter());
		filters.add(new RainbowFilter());
		filters.add(new SepiaFilter());
		filters.add(new InvertFilter());
		filters.add(new OutOfFocusFilter());

		filters.add(context.getString(R.string.filter_cat_transform));
		filters.add(new CropStraightenTool());
		filters.add(new ResizeFilter());
		filters.add(new RotateFlipFilter());

		filters.add(context.getString(R.string.filter_cat_more));
		filters.add(new ProEffectsFilter());

		// By default the thumbnail is made from the proxies as given.
		TimImageProxy proxy = thumbProxy;
		TimImageProxy parent = previewProxy;

		// thumbnails are built from the parent proxies when these fit in 48
		if (TimImageProxy.scaleToFit(48, thumbProxy, previewProxy)) {
			// Only thumbProxy's parent is required; previewProxy may be null, and then parent
			// stays null.
			proxy = thumbProxy.getParent();
			if (previewProxy != null)
				parent = previewProxy.getParent();
		}

		// The thumbnail takes the chosen proxy's pixel size, scale and bounds, so the blend below
		// lines up with it.
		BitmapSprite thumbnail = (BitmapSprite) new BitmapSprite().setSize(proxy.width,
				proxy.height);

		thumbnail.setScaleAndBounds(proxy.scale, proxy.bounds);
		// Alpha is enabled only when there is a second proxy to blend in.
		if (parent != null)
			thumbnail.setHasAlpha(true);
		BitmapDrawTask.createBlendedCopy(proxy, parent, thumbnail, 0, null, null);
		// Every entry shares this one thumbnail sprite as its preview source.
		return new FilterListAdapter(getListView(), filters.toArray(), 0, true, 0, thumbnail, null);
	}
}
