/*
 * Spotlight tool built on the engine GlowFilter. It adds a color popover and saves the color under
 * filter_spot_color. On the host's renderer it shows a SpreadRingFilter overlay whose touch tools
 * move the center and change radius and spread. onEnabledChanged syncs picker and overlay from the
 * filter on each call and shows or hides the overlay. onHide resets the filter's center and radius
 * to fit the source image.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.MutableArray;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.GlowFilter;
import com.ixrerel.PicSayUI.ColorPickerView;
import com.ixrerel.PicSayUI.ColorTarget;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.SCKeyIntAction;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.ImageRenderer.RenderState;
import com.ixrerel.widget.Element;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.PanZoomListener.TouchHandler;
import com.ixrerel.picsayfree.R;

import java.util.ArrayList;

public class SpotlightFilter extends AmountFilter implements ColorPickerView.ColorDragListener {
	/**
	 * Option keys; the color key is also the one loadPreferences sends in its action.
	 */
	final String []parameterNames = { "amount", "color" };
	public ColorTarget colorPicker;
	SpreadRingFilter effect;

	@Override
    public void onAttach(Context context) {
	    super.onAttach(context);
	    this.colorPicker = createPopover(1, 7);
    }

	@Override
	public float getAmount() {
		// Default strength is 0.75.
		return 0.75f;
	}

	@Override
	public FilterBase createFilter() {
		return new GlowFilter();
	}

	@Override
	public int getTitleResId() {
		return R.string.filter_spotlight;
	}
	
	@Override
	public String []getOptionNames() {
		return parameterNames;
	}
	
	@Override
	public void loadPreferences(SharedPreferences prefs) {
		GlowFilter glowFilter = (GlowFilter)getFilter();
		// The saved color falls back to the filter's current one, and an action is applied only
		// when the two differ, so an unchanged color causes no restart.
		int color = prefs.getInt("filter_spot_color", glowFilter.color);
		if (color != glowFilter.color) {
			SCKeyIntAction action = SCKeyIntAction.createWithValue(parameterNames[1], color);
			getHost().getContent().applyAndRestart(action);
		}
	}
	
	@Override
	public void savePreferences(SharedPreferences prefs) {
		GlowFilter glowFilter = (GlowFilter)getFilter();
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt("filter_spot_color", glowFilter.color);
		prefEditor.commit();
	}
	
	@Override
    public void onHide() {
		GlowFilter glppFilter = (GlowFilter)getFilter();
		LayoutItem host = getHostPanel().getSourceProxy();
		updateSpotlightGeometry(glppFilter, host);
        super.onHide();
    }

	@Override
	public Object createProxyEffect(BitmapSprite sprite, TimImageProxy proxy) {
		return super.createIconBitmap(R.drawable.filter_spotlight);
	}	
	
	/**
	 * Centers the spotlight on the item and sets the radius to 40% of its shorter side: 800x600
	 * gives center (400, 300) and radius 240.
	 */
	public void updateSpotlightGeometry(GlowFilter filter, LayoutItem proxy) {
		float hostWidth = proxy.width, hostHeight = proxy.height;
		float shortSide = hostWidth < hostHeight ? hostWidth : hostHeight;
		filter.center.set(hostWidth/2, hostHeight/2);
		filter.radius = shortSide*0.4f;
	}
	
	@Override
    public void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        GlowFilter glppFilter = (GlowFilter)getFilter();
        colorPicker.setColor(glppFilter.color);
        TransformedFilterTool host = (TransformedFilterTool)getHost();
        ImageRenderer<? extends RenderState> renderer = host.getOptions();
        RenderState state = renderer.advance();
        // The overlay, touch handlers and renderer elements are created on the first call only;
        // later calls just reposition the existing overlay.
        if (effect == null) {
        	effect = new SpreadRingFilter();
            PanZoomListener gestureListener = renderer.getZoomController();
            ArrayList<TouchHandler> touchHandlers = new ArrayList<TouchHandler>(1);
            touchHandlers.add(new RadialDragFilterTool(0f).bind(effect, host, host.getContent()));
            touchHandlers.add(new RadialHandleTool().bind(effect, host, host.getContent()));
            touchHandlers.add(new PointDragTool().bind(effect, host, host.getContent()));
            // The swipe listener is added last, after the three spotlight tools.
            touchHandlers.add(host.createSwipeListener());
            gestureListener.setTouchHandlers(touchHandlers);
            
            MutableArray<Element> overlays = new MutableArray<Element>(1);
            overlays.add(effect);
            renderer.setElements(overlays);
        }
        // Panning is off while the effect is enabled and on otherwise, and the overlay fades to
        // full or zero alpha.
        renderer.getZoomController().setPanningEnabled(!enabled);
        renderer.animateAlpha(enabled ? 1.0f : 0.0f, -3.0f);
        // Overlay geometry is written into the state returned by advance and committed by
        // endUpdate.
        effect.scaleAt(glppFilter.center.x, glppFilter.center.y, state);
        effect.setRadius(glppFilter.radius, state);
        effect.setSpread(glppFilter.falloffDistance, state);
        renderer.endUpdate();
    }
	
}
