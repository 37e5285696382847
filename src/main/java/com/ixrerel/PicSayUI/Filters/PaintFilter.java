/*
 * Drives the paint tool through a BrushFilterTool panel. The panel's first brush paints in the
 * chosen colour and its second brush has its own stored settings. The filter is a BlendFilter with
 * amount 1 and blend mode 25. Preferences keep the colour and both brushes' settings under keys
 * starting with "filter_pntb_". Picking a colour also selects the first brush, and
 * createFilterSettings2 builds a fresh session on a canvas the size of the source image.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixrerel.PicSay.Filters.BlendFilter;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSayUI.ColorPickerView;
import com.ixrerel.PicSayUI.ColorSwatch;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;

import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.ViewController;

public class PaintFilter extends FilterToolBase
{
    /**
     * Created in onAttach and null before it; shows the panel's current colour.
     */
    public ColorSwatch paint;

    @Override
    public ViewController createPanel(
            ProgressActivity context,
            PicDocument source)
    {
        return (BrushFilterTool)new BrushFilterTool(context).bind(this, source);
    }

    @Override
    public int getTitleResId() {
        return R.string.filter_paint;
    }

    @Override
    public FilterBase createFilter() {
        BlendFilter blend = new BlendFilter();
        blend.amount = 1f;
        blend.blendMode = 25;
        return blend;
    }

    @Override
    public Object createProxyEffect(BitmapSprite source, TimImageProxy imageProxy) {

        return createIconDrawable(R.raw.marker);
    }

    @Override
    public void onAttach(Context context) {

        createLabel(getLocalizedString(getTitleResId()) + " ", 0);

        // Show the current brush color
        BrushFilterTool panel = (BrushFilterTool)getHostPanel();
        // Requires the host panel to be a BrushFilterTool, as do every method here that casts
        // getHostPanel().
        paint = createPopoverPanel(0, 1, true);
        paint.setColor(panel.getColor());
    }

    @Override
    public void onHide()
    {
        BrushFilterTool tool = (BrushFilterTool)getHostPanel();

        // Resets the first brush's size and cap and the second brush's color field each time the
        // tool is hidden.
        tool.brushes[0].getFilter().size = 30f;
        tool.brushes[1].getFilter().color = 255;

        tool.brushes[0].getFilter().cap = 1;
    }


    /**
     *   Preferences support is for the tool itself (maintaining the user's settings across usages,
     *   such as a different paint color, rather than for a specific event)
     */

    @Override
    public void loadPreferences(SharedPreferences preferences) {

        super.loadPreferences(preferences);

        // Filter specific: default paint color is opaque RED
        final int opaqueRed = 0xff000000 | (~0xff000000 & 0xffff0000);
        // Only the RGB bits are kept, so whatever alpha was saved is dropped.
        final int color = preferences.getInt("filter_pntb_color", opaqueRed) & 0x00ffffff;

        BrushFilterTool tool = (BrushFilterTool)getHostPanel();

        // Apply the color and loaded settings
        BrushSettings brush = tool.brushes[0].getFilter();

        // The alpha byte is forced to 0x80: red 0xff0000 becomes 0x80ff0000.
        brush.color = 0x80000000 | color;

        BrushFilterTool.loadBrushSettings(brush, preferences, "filter_pntb_brush");

        BrushFilterTool.loadBrushSettings(tool.brushes[1].getFilter(), preferences, "filter_pntb_eraser");
    }

    @Override
    public void savePreferences(SharedPreferences preferences) {

        SharedPreferences.Editor editor = preferences.edit();

        BrushFilterTool tool = (BrushFilterTool)getHostPanel();
        BrushSettings brush = tool.brushes[0].getFilter();

        // The color is saved with its 0x80 alpha; loading masks that alpha off again, so it never
        // builds up.
        editor.putInt("filter_pntb_color", brush.color);

        BrushFilterTool.saveBrushSettingsWithFlags(brush, editor, "filter_pntb_brush");
        BrushFilterTool.saveBrushSettingsWithFlags(tool.brushes[1].getFilter(), editor, "filter_pntb_eraser");

        editor.commit();
    }


    @Override
    public void onColorChanged(ColorPickerView picker, int color, int alpha) {
        picker.setListener((ColorPickerView.ColorListener) null);

        int c = color;
        // A color with a zero alpha byte gets alpha 1, so 0x00ff0000 becomes 0x01ff0000.
        if ((c & 0x00ff000000) == 0) {

            c |= 0x01000000;
        }

        // Select brush, set color
        BrushFilterTool tool = (BrushFilterTool)getHostPanel();
        tool.setColor(c);
        // The first brush is selected after its color is set, so a colour pick always switches
        // back to painting.
        tool.selectBrush(0);
    }


    @Override
    protected void drawGradientPath(Canvas canvas, Path path, int color) {

        // Always drawn in red.
        Paint paint = Graphics.shadowPaint;
        // The color argument is ignored, and the shared shadowPaint keeps red after this call.
        paint.setColor(0xffff0000);
        canvas.drawPath(path, paint);
    }

    @Override
    public HistoryDocument createFilterSettings2()
    {
        LayoutItem size = getHostPanel().getImageSource().sourceImageProxy();

        LayoutItem canvas = new IndexedItem().init(size.width, size.height, 4, 0);
        canvas.setFlagBit2(true);

        // Each call attaches a new filter from createFilter to a new canvas sized from the source
        // image proxy.
        FilterSession session = new FilterSession().attach(createFilter(), canvas);

        return session;
    }
}
