/*
 * Marker tool whose stroke is a square-capped, half-transparent paint of width 30. Its color is
 * kept in shared preferences and edited through a color button on the top bar that opens the color
 * panel.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.Gravity;

import com.ixrerel.picsayfree.FilterTopBar;
import com.ixrerel.picsayfree.R;
import com.ixrerel.ui.ColorButton;

public class ColorMarkFilter extends ColorPanel {
	ColorMarkFilter() {
		super(0x6d61726b,0) ;
		
		flags &= ~8;
	}

	/**
	 * Alpha is forced to full, e.g. a stroke of 0x80FF0000 reads as 0xFFFF0000.
	 */
	public int getMarkerColor() {
		return strokePaint.getColor() | 0xFF000000;
	}
	
	@Override
	public int getLevelCount() {
		return R.string.filter_marker;
	}

	@Override
	public void loadSettings(SharedPreferences prefs) {
		super.loadSettings(prefs);
		
		Paint p= strokePaint;
		int col = prefs.getInt("filter_mark_color", 0xFFFF0000); // red
		p.setColor(col);
		p.setAlpha(128);
		p.setStrokeCap(Paint.Cap.SQUARE);
		
		strokeSize = 30;
	}
	
	@Override
	public void onAttachTopBar(FilterTopBar topBar) {
		Context ctx = getContext();
		Resources resources = ctx.getResources();
		
		ColorButton btnColor = new ColorButton(ctx);
		btnColor.setColor(getMarkerColor());
		topBar.addButton(btnColor, R.id.color, resources.getDrawable(R.drawable.btn_color_small), Gravity.CENTER)
				.setOnClickListener(new PanelOpenListener(this));
	}
	
	@Override
	public void saveSettings(SharedPreferences prefs) {
		SharedPreferences.Editor e = prefs.edit();
		
		e.putInt("filter_mark_color", getMarkerColor());
		e.commit();
	}
	
	/**
	 * Alpha is forced to 0x80, matching the 128 set in loadSettings; an unchanged color keeps the
	 * current paint, otherwise a fresh paint from obtainPaint replaces it.
	 */
	@Override
	public void setColor(int value) {
        value = 0x80000000 | (value & 0x00FFFFFF);
        if (value != strokePaint.getColor()) {
            Paint p = obtainPaint();
            p.setColor(value);
            strokePaint = p;
        }
	}
}
