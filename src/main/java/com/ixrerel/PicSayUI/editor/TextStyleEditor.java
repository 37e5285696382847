/*
 * Lets the user pick a ready-made look, font, size, alignment and colors for an ArcTextSticker and
 * shows the result live. A working copy of the sticker is edited through preview.refreshBounds and
 * preview.invalidate, and it is handed to MainController on commit. Style previews for the grid
 * are built one at a time on background PreviewTasks: loadNextPreview starts a task,
 * didCreatePreviewStyle stores the TextPainter and starts the next, so only one task runs at once.
 * styleViews is indexed like the styles list, while grid positions are mapped to style indices in
 * groups of four columns.
 */
package com.ixrerel.PicSayUI.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.core.ErrorInfo;
import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.ProgressActivity;
import com.ixrerel.PicSay.ArcTextSticker;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.PicSayUI.Legacy.CustomGridView;
import com.ixrerel.PicSayUI.Legacy.OptionListAdapter;
import com.ixrerel.PicSayUI.Legacy.TextPainter;
import com.ixrerel.PicSayUI.Legacy.TextStyle;
import com.ixrerel.PicSayUI.Legacy.ValueDialog;
import com.ixrerel.PicSayUI.ColorPickerView;
import com.ixrerel.PicSayUI.MainController;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.R;
import IxraRio.CGSize;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TextStyleEditor
        extends TextEditPopover
        implements
            TextWatcher,
            CustomGridView.CellListener,
            ValueDialog.OnValueChangeListener,
            OptionPicker.OptionSelectionListener,
            ColorPickerView.ColorDragListener {
    
    /**
     * Text drawn in every style cell, set to "ABC" once styles load.
     */
    String sampleText;
    /**
     * One painter per loaded style, at the same index as in the styles list; a null entry means
     * that preview is not built yet and its cell stays blank.
     */
    TextPainter[] styleViews;
    /**
     * Center of a grid cell in pixels, recomputed in onCellSizeChanged and used to place the
     * sample text.
     */
    float centerX;
    float centerY;
    
    public TextStyleEditor(ProgressActivity context)
    {
        super(context);
    }
    
    /**
     * Returns this so the call can be chained. An existing sticker is edited as a copy only when
     * it may also be deleted; otherwise a new sticker is made, either cloned from withModel or
     * built with defaults.
     */
    public TextStyleEditor startEditing(ArcTextSticker withModel, boolean canDelete)
    {
        int res_title;
        
        if (withModel != null && canDelete)
        {
            editingExisting = true;
            textModel = (ArcTextSticker) withModel.copy();
            res_title = R.string.title_edit;
        }
        else
        {
            ArcTextSticker newModel;
            
            if (withModel != null)
            {
                // copy the model object and clear the id
                newModel = (ArcTextSticker) withModel.copy();
                // Clearing the id makes the clone count as a new sticker rather than the one it
                // came from.
                newModel.id = 0;
            }
            else
            {
                newModel = new ArcTextSticker();
                newModel.setFontIndex(4);
                newModel.setFontSize(30f);
                
                // Only a default-built model asks onDismissRequest to take its look from the
                // controller's current caption.
                needsRefresh = true;
            }
            
            // Both new-sticker paths start with the preview hint string as their text.
            newModel.setTag(AppSession.getContext().getString(R.string.title_preview_hint));
            textModel = newModel;
            res_title = R.string.title_new;
        }
        
        getTransition().text = AppSession.getContext().getString(res_title);
        
        getCloseButton();
        
        panEnabled = true;
        return this;               
    }
    
    /**
     * Every model access goes through this cast of the inherited textModel field.
     */
    ArcTextSticker dismissOnTouch()
    {
        return (ArcTextSticker) textModel;
    }
    
    @Override
    int getDefaultStyle()
    {
        return R.raw.title_styles;
    }
    
    @Override
    void applyText(String newText)
    {
        ArcTextSticker model = dismissOnTouch();
        // Surrounding whitespace is dropped before the text reaches the model, and bounds are
        // refreshed because the text size changes the preview frame.
        model.setTag(newText.trim());

        preview.refreshBounds();
        preview.invalidate();     
    }
    
    // Sets the text alignment of the model
    @Override
    public void onFontSizeChanged(int alignment)
    {
        ArcTextSticker model = dismissOnTouch();

        // Skips the refresh when the alignment is already set.
        if (model.getAlignment() != alignment)
        {
            model.setAlignment(alignment);

            preview.refreshBounds();
            preview.invalidate();           
        }
    }
    
    @Override
    public void onDismissRequest(MainController controller)
    {
        // The flag is cleared before anything else, so a controller without a caption still uses
        // up the one-time refresh.
        if (needsRefresh)
        {
            needsRefresh = false; // just refresh once
            if (controller != null)
            {
                final ArcTextSticker sourceModel = controller.getCaption();
                if (sourceModel != null)
                {
                    final ArcTextSticker model = dismissOnTouch();

                    // Copies style, size and alignment from the caption so a fresh sticker matches
                    // the current one.
                    model.setPersistable(sourceModel.getPersistable((Drawable2.Persistable) null));
                    model.setFontSize(sourceModel.getFontSize());
                    model.setAlignment(sourceModel.getAlignment());

                    preview.invalidate();                    
                }
            }
        }
        
        super.onDismissRequest(controller);
    }

    @Override
    public void onDismiss2()
    {
        ArcTextSticker model = dismissOnTouch();
        
        // Both arrays hold ten slots; options holds option keys and options_category the value
        // shown with each key, at the same index.
        final int[] options = new int[10];
        final int[] options_category = new int[10];
        
        int result = model.applyInts(options, options_category, 4);
        
        // the first three entries are font, text size and alignment
        options[0] = 9;
        options_category[0] = model.getFontIndex();
        options[1] = 10;
        options_category[1] = Float.floatToRawIntBits(model.getFontSize());
        options[2] = 11;
        options_category[2] = model.getAlignment();
        
        // Three fixed entries follow the ones filled by applyInts, so index is the total entry
        // count and the slot where the -1 sentinel goes.
        int index = result + 1 + 1 + 1;
        options[index] = -1; // sentinel
        
        // Keys 9, 10 and 11 open the font picker, the size dialog and the alignment change; every
        // other key opens a color picker for that key's value.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int key = options[which];
                
                if (key == 9)
                {
                    ScreenStack context = (ScreenStack) TextStyleEditor.this.getParent();

                    // Opens the font picker only while this editor is the top screen, so a
                    // repeated tap does not stack pickers.
                    if (context.getTopScreen() == TextStyleEditor.this)
                    {
                        FontPicker history = new FontPicker(context.getHostContext());
                        history.setListener((OptionPicker.OptionSelectionListener) TextStyleEditor.this);
                        context.replaceScreen(history, true);
                    }
                }
                else if (key == 10)
                {
                    // Posts the dialog to the main handler and builds it only if the host activity
                    // exists and no other dialog is showing. The slider runs from 4 to 96 in steps
                    // of 1, labels show up to two decimals, and results come back through
                    // onValueChanged.
                    AppSession.getInstance().mainHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            ProgressActivity act = TextStyleEditor.this.getHostContext();
                            
                            if (act != null && !act.isDialogShowing())
                            {
                                NumberFormat formatter = NumberFormat.getNumberInstance();
                                formatter.setMinimumFractionDigits(0);
                                formatter.setMaximumFractionDigits(2);
                                
                                Dialog dialog2;
                                dialog2 = ValueDialog.createValueDialog(act, R.string.textsize,
                                        TextStyleEditor.this.dismissOnTouch().getFontSize(), 4f, 96f, 1f, formatter, TextStyleEditor.this);
                                
                                positionDialog(dialog2);
                                act.showDialog(dialog2);
                            }
                        }
                    });
                }
                else if (key != 11)
                {
                    int colorMode = 15;
                    
                    // Walks up to the -1 sentinel; the color mode is 7 if any entry is key 2, 3 or
                    // 5, and 15 otherwise.
                    for (int i = 0; options[i] != -1; ++i)
                        if (options[i] == 2 ||
                            options[i] == 3 ||
                            options[i] == 5)
                        {
                            colorMode = 7;
                            break;
                        }
                    
                    showColorPicker(options_category[which], key, colorMode);
                }
                else
                {
                    // The alignment entry always sets alignment 1 through onFontSizeChanged.
                    onFontSizeChanged(1);
                }
            }
        };
        
        // With a single entry the dialog is skipped and that entry is chosen as if tapped at row
        // 0.
        if (index > 1)
        {
            showListDialog(new OptionListAdapter(this, options, options_category, index), listener);
        }
        else if (index == 1)
        {
            // There is only one option, bypass the dialog
            listener.onClick(null, 0);
        }
    }
    

    @Override
    public void onLayoutChanged(int width, int height, int pxWidth, int pxHeight)
    {
        final AbsoluteLayout parent = (AbsoluteLayout) getDocuments();
        int flags = AppSession.getPreferences().getInt("pref_tip", 0);

        // Bit 0x100 of pref_tip hides the upgrade tip for good once the user has tapped it.
        if ((flags & 0x100) == 0)
        {
            View proView = parent.findViewById(R.id.pro);

            // The tip shows only when the layout is taller than it is wide, and gets the longer
            // text at a layout width of 360 or more.
            proView.setVisibility(height <= width ? View.GONE : View.VISIBLE);

            TextView text = (TextView) proView.findViewById(R.id.text2);
            if (parent.getLayoutSize().width >= 360f)
            {
                String msg = parent.getContext().getString(R.string.pro_titles_description);
                text.setText(msg + " Tap here\u2026");
            }
        }

        super.onLayoutChanged(width, height, pxWidth, pxHeight);
    }
    
    @Override
    public void saveState(StateStore state)
    {
        // Only the text size is saved here, under the key "textSize"; other state is left to the
        // superclass.
        state.setFloat(dismissOnTouch().getFontSize(), "textSize");
        super.saveState(state);
    }
    
    @Override
    public void restoreState(StateStore state)
    {
        ArcTextSticker model = dismissOnTouch();
        
        float textSize = state.getFloat("textSize");
        // A zero or negative stored size is ignored, so the model keeps its current size.
        if (textSize > 0)
            model.setFontSize(textSize);
        
        super.restoreState(state);
    }
    
    
    @Override
    public void drawItem(Canvas c, int position) {
        // Grid positions run row by row while styles fill groups of four columns, so the position
        // is mapped before the lookup.
        int index = toStyleIndex(position);

        TextPainter view = styleViews[index];

        if (view != null)
            view.drawText(c, sampleText, centerX, centerY);
    }
    
    @Override
    public void commitText(Object drawOnView_)
    {
        // The edited model is given to MainController.getLayerType() before the superclass commit.
        MainController.getLayerType().withModel(dismissOnTouch());
        super.commitText(drawOnView_);
    }
    
    @Override
    public void onContainerAttached() {
        AbsoluteLayout parent = (AbsoluteLayout) getDocuments();
        CGSize parentSize = parent.getLayoutSize();
        
        float parentWidth  = parentSize.width;
        float parentHeight = parentSize.height;        
     
        LayoutInflater in = (LayoutInflater) parent.getContext().getSystemService("layout_inflater");
        final ViewGroup vg = (ViewGroup) in.inflate(R.layout.dialog_title, parent, false);

        // The inflated title layout fills the whole parent area.
        AbsoluteLayout.setFrameDp(vg, 0f, 0f, parentWidth, parentHeight).setGravity(18);
        parent.addView(vg);

        int flags = AppSession.getPreferences().getInt("pref_tip", 0);

        if ((flags & 0x100) == 0)
        {
            final View proView = parent.findViewById(R.id.pro);
            View.OnClickListener click = new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    proView.setVisibility(View.GONE);

                    // Preferences are read again on click, and written only if bit 0x100 was not
                    // yet set, so earlier tip flags are kept.
                    int hintFlags = AppSession.getPreferences().getInt("pref_tip", 0);
                    int newFlags = hintFlags | 0x100;

                    if (hintFlags != newFlags)
                    {
                        SharedPreferences.Editor p = AppSession.getPreferences().edit();
                        p.putInt("pref_tip", newFlags);
                        p.commit();
                    }

                    AppPrefs.openUpgradePage(getHostContext(), 10);
                }
            };

            proView.setOnClickListener(click);
        }


        super.onContainerAttached();
        
        // Caps the style grid at five rows; set after the superclass attach.
        stylesView.maxRows = 5;
    }
    
    @Override
    public void didLoadStyles(ArrayList<Drawable2.Persistable> styles)
    {
        // A null list leaves sampleText, styleViews and the grid listeners unset, and
        // loadNextPreview then returns at once.
        if (styles != null)
        {
            sampleText = "ABC";
            
            int cells = styles.size();
            
            // A new array of nulls means every preview is built again for the new list.
            styleViews = new TextPainter[cells];
            
            stylesView.itemCount = cells;
            stylesView.setCustomGridViewListener(this);
            
            stylesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Converts the tapped grid position into the matching entry of the styles
                    // list.
                    int index = toStyleIndex(position);
                    
                    TextStyleEditor.this.hideKeyboard();

                    {
                        // apply style, and preserve the selected font
                        TextStyle style = (TextStyle) TextStyleEditor.this.styles.get(index);
                        
                        // The font is swapped on the shared style only for the call to setPersistable
                        // and restored afterwards, so the loaded style list keeps its own fonts. A
                        // negative fontOverride keeps the style's font.
                        int oldFont = style.fontId;
                        if (TextStyleEditor.this.fontOverride >= 0)
                            style.fontId = TextStyleEditor.this.fontOverride;
                        
                        TextStyleEditor.this.textModel.setPersistable(style);
                        
                        style.fontId = oldFont;
                    }
                    
                    TextStyleEditor.this.preview.refreshBounds();
                    TextStyleEditor.this.preview.invalidate();
                }
            });
        }
        
        super.didLoadStyles(styles);
        
        // Starts the preview chain; each finished preview starts the next one.
        loadNextPreview();
    }

    @Override
    public void onItemSelected(OptionPicker picker, int index)
    {
        // -2 opens the upgrade page and returns early, leaving the picker's listener set and this
        // screen in place.
        if (index == -2)
        {
            AppPrefs.openUpgradePage(getHostContext(), 5);
            return;
        }
        
        if (picker != null)
            picker.setListener((OptionPicker.OptionSelectionListener) null);
                
        // A negative index other than -2 changes no font, but this screen is still removed from
        // the ScreenStack at the end, with the second argument true only when a picker was given.
        if (index >= 0)
        {
            dismissOnTouch().setFontIndex(index);
            
            preview.refreshBounds();
            preview.invalidate();
            
            // fontOverride is the font later applied by style taps and by previews that are not
            // built yet.
            fontOverride = index;            
            
            ArrayList<Drawable2.Persistable> styles_ = styles;
            if (styles_ != null)
            {
                float density = stylesView.density;
                
                // Margin is 5dp; at density 2 it is 10px, so a 100x120 cell leaves 80x80 for the
                // text, with a 40px starting size from 20dp.
                final int margin = (int) (5f * density);
                
                final int width_pt  = stylesView.columnWidth  - (margin * 2);
                final int height_pt = stylesView.rowHeight    - (margin * 4);
                
                this.fontOverride = index;

                TextStyle style;
                int i = 0;
                
                // i runs alongside the loop so each painter is refit with the style at the same
                // index.
                for (final TextPainter t : styleViews)
                {
                    // re-apply the selected font to every loaded preview
                    if (t != null)
                    {
                        t.setFont(index);                                
                        style = (TextStyle) styles_.get(i);
                        t.fitText(style, sampleText, 20f * density, centerX, centerY, width_pt, height_pt);
                    }
                    ++i;
                }

                stylesView.invalidate();
            }
        }
        
        ((ScreenStack) getParent()).removeScreen(this, picker != null);
    }
    
    /**
     * selection and density must be set before the task starts; the built painter goes to the
     * target method given in loadNextPreview.
     */
    static class PreviewTask extends ObjectTask {
        public int selection;
        public float density;

        @Override
        public void doInBackground() {
            TextStyle opts = (TextStyle) getFirstTarget();

            TextPainter styler = new TextPainter();
            styler.applyStyle(opts, selection, density);

            deliverResult(styler);
        }
    }
    
    /**
     * Builds at most one missing preview per call; the chain ends once no null entries remain.
     */
    void loadNextPreview() {
        TextPainter[] textViews = styleViews;    
        if (textViews == null)
            return;

        TextStyle fallback = null;
        TextStyle opts = null;

        // prefer a missing preview in a visible cell, otherwise the first missing one
        for (int i = 0, count = textViews.length; i < count; ++i) {
            if (textViews[i] == null) {
                TextStyle style = (TextStyle) styles.get(i);

                // Before the grid has columns, the style index is used as the grid position
                // directly.
                int gridPosition = stylesView.columnCount == 0 ? i : toGridIndex(i);

                if (stylesView.isPositionVisible(gridPosition)) {
                    opts = style;
                    break;
                }

                // Remembers the first missing preview so off-screen cells still get built when no
                // visible cell needs one.
                if (fallback == null)
                    fallback = style;
            }
        }

        if (opts == null)
            opts = fallback;
        
        if (opts != null) {
            PreviewTask task = new PreviewTask();

            task.attachTarget(opts, false);
            task.density = stylesView.density;
            task.selection = fontOverride;

            // The result comes back through reflection, so didCreatePreviewStyle must keep this
            // exact name and parameter list.
            task.addTarget(this, findMethod("didCreatePreviewStyle",
                    new Class[]{TextPainter.class, ErrorInfo.class, TextStyle.class}));
            // The task is registered with TaskManager before go() starts it.
            TaskManager.getInstance().addTask(task);
            task.go();
        }
    }
    
    public void didCreatePreviewStyle(TextPainter target_, ErrorInfo error_, TextStyle style_) {
        // A style missing from the current list, such as one from an older list, gives -1, and the
        // chain stops without starting another task.
        int index = styles.indexOf(style_);
        
        if (index >= 0) {
            {
                styleViews[index] = target_;

                float density = stylesView.density;

                // account for the selection edges
                final int margin = (int) (5f * density);
                final int width_pt  = stylesView.columnWidth  - (margin * 2);
                final int height_pt = stylesView.rowHeight    - (margin * 4);

                // Uses the same margins as onCellSizeChanged, so new and refit previews are sized
                // the same way.
                target_.fitText(style_, sampleText, 20f * density, centerX, centerY, width_pt, height_pt);
            }
        
            stylesView.invalidate();                
        
            loadNextPreview();
        }
    }

    /**
     * Turns a row-major grid position into a style index when styles fill each group of four
     * columns top to bottom by group. With 6 columns and 5 rows, position 9 (row 1, column 3)
     * gives 0 + 4 + 3 = 7; position 10 (row 1, column 4) lies in a two-column group, so 5*4 + 2*1
     * + 0 = 22.
     */
    private int toStyleIndex(int index)
    {
        int columnCount = stylesView.columnCount;
        int sourceRow = index / columnCount;
        int sourceCol = index % columnCount;
        int dsColG4 = sourceCol & ~3;
        int numColWas4 = columnCount - dsColG4;
        
        // columns are grouped by 4; the last group may have fewer columns
        int rowOffset = (numColWas4 < 4 ? numColWas4*sourceRow : sourceRow*4);
        int index2 = (stylesView.rowCount * dsColG4 + rowOffset) + (sourceCol - dsColG4);
        return index2;
    }
    
    /**
     * Maps a style index back to a grid position. With 6 columns and 5 rows, index 7 gives group
     * start 0, then 6*(7/4) + 7%4 = 9, the position toStyleIndex maps to 7.
     */
    private int toGridIndex(int index)
    {
        int len2 = stylesView.columnCount;
        int dsTerm2 = (index / (stylesView.rowCount * 4)) * 4;
        int dsTerm1 = index - dsTerm2;
        int len4 = len2 - dsTerm2;
        
        // normally the columns are grouped by 4. but the last set might not have enough items to complete a group
        return (len4 < 4 ? len2*(dsTerm1/len4)+dsTerm1%len4+dsTerm2 : len2*(dsTerm1/4)+dsTerm1%4+dsTerm2);
    }
    
    @Override
    public void onValueChanged(int titleId, float value)
    {
        // Only the text size and alignment dialogs change the model; any other title id is
        // ignored.
        if (titleId == R.string.textsize)
        {
            {
                ArcTextSticker sticker = dismissOnTouch();
                sticker.setFontSize(value);
            }

            preview.refreshBounds();
            preview.invalidate();
        }
        else if (titleId == R.string.alignment)
        {
            {
                ArcTextSticker sticker = dismissOnTouch();
                sticker.setAlignment((int) value);
            }

            preview.refreshBounds();
            preview.invalidate();
        }
    }
    
    @Override
    public void onCellSizeChanged(int cellWidth, int cellHeight, int actualWidth, int actualHeight)
    {
        // With a 120x100 cell the text is centered at (60, 50).
        centerX = (float) cellWidth * 0.5f;
        centerY = (float) cellHeight * 0.5f;
                        
        final int width_pt;
        final int height_pt;
        
        float density = stylesView.density;
        
        // account for the selection edges
        final int margin = (int) (5f * density);
        // Five-dp margins are taken twice from the width and four times from the height.
        width_pt  = cellWidth  - (margin * 2);
        height_pt = cellHeight - (margin * 4);

        TextStyle style;
        int i = 0;
        
        ArrayList<Drawable2.Persistable> styles_ = styles;
        
        // Refits only the built previews; missing ones are fit when they arrive in
        // didCreatePreviewStyle.
        for (final TextPainter t : styleViews)
        {
            if (t != null)
            {
                style = (TextStyle) styles_.get(i);
                t.fitText(style, sampleText, 20f * density, centerX, centerY, width_pt, height_pt);
            }
            i++;
        }
    }

    @Override
    public void onColorChanged(ColorPickerView view, int color, int tag) {}

    @Override
    public void onColorDragged(ColorPickerView view, int color, int tag, boolean dragging)
    {
        // Calls in mid-drag are ignored; a settled color is applied to the model.
        if (!dragging)
        {
            // The picker's tag and the chosen color are passed to setSize as they stand.
            final ArcTextSticker model = dismissOnTouch();
            
            model.setSize(tag, color);
            
            preview.invalidate();                        
        }
    }
}
