/*
 * Edits a word-balloon text shape held in `editor`, which is drawn over the `preview` view while
 * the panel is open. Typing in the text field marks the text changed and restarts a delayed
 * handler message. The style grid draws one sample balloon per entry of the shared `balloonStyles`
 * list, using the painters built in refreshBalloons. Clicking the preview flips in a grid of
 * balloon shapes, and picking one flips back. The font, size and colour actions open dialogs, and
 * onEnter commits the shape. initViews must run before onResume, because onResume relies on
 * styleGrid, samplePath and sampleText.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixrerel.PicSayUI.Legacy.CustomGridView;
import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.PicObjectView;
import com.ixrerel.picsayfree.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The panel is its own listener for text edits, preview clicks and shape-grid item clicks, and it
 * draws the style grid's cells.
 */
public class BalloonEditorDialog extends EditorPanel implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener, CustomGridView.CellListener {
    EditText textField;
    CustomGridView styleGrid;
    GridView balloonGrid;
    /**
     * Kept when onBoundsChanged drops the shape grid, so onClick reuses the same adapter for the
     * rebuilt grid.
     */
    BalloonTypeAdapter balloonAdapter;
    public PicObjectView preview;
    
    public BalloonEditorDialog(Context ctx, int theme) {
        super(ctx, theme);
    }
    
    // drops the balloon picker; it is rebuilt on the next click on the preview
    @Override
    public void onBoundsChanged(int w, int h, int oldw, int oldh) {
        GridView grid = balloonGrid;
        if (grid != null) {
            // When the shape grid is on screen, the panel flips back to editorView before the grid
            // is taken out of its container.
            if (grid.getVisibility() == View.VISIBLE) {
                ((Editor) context).flipToView(editorView, false);
            }
            ((ViewGroup) findView(R.id.container)).removeView(grid);
            balloonGrid = null;
        }
    }
    
    @Override
    public void initViews(Bundle savedState) {
        
        inflateLayout(R.layout.dialog_wordballoon);
        super.initViews(savedState);
        
        // In modal mode the title becomes the edit title and the field is prefilled with the
        // shape's current text.
        boolean isAdd = isModal();
        if (isAdd) {
            TextView tv = (TextView) findView(R.id.title);
            tv.setText(R.string.wordballoon_edit);
        }
        
        preview = (PicObjectView) findView(R.id.preview);
        Drawable flipBitmap = context.getResources().getDrawable(R.drawable.btn_flip);
        preview.setDrawable(flipBitmap);
        preview.setOnClickListener(this);
        // While set, the preview draws the shape being edited. onEnter clears it once the shape is
        // handed back.
        preview.overlay = editor;
        
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Bit 2 of the shared pref_tip int decides this. If it is clear, message 2 goes to the
            // handler after 2000 ms. onClick sets the bit and removes message 2, so after the
            // first preview click it is never posted again.
            int tip = prefs.getInt("pref_tip", 0);
            if ((tip & 2) == 0) {
                handler.sendEmptyMessageDelayed(2, 2000);
            }
        }
        
        final EditText text = (EditText) findView(R.id.text);
        textField = text;
        if (isAdd) {
            text.setText(editor.text);
            // The caret is moved to the end only on a fresh start, not when state is being
            // restored.
            if (savedState == null)
                text.setSelection(editor.text.length());
        } else {
            text.setHint(R.string.hint);
        }
        // The watcher is added after setText, so the prefill does not set textChanged or post
        // message 1.
        text.addTextChangedListener(this);
        text.requestFocus();
        
        // onCellSizeChanged and drawItem use these for every style cell, so they must exist before
        // the style grid lays out.
        samplePath = new Path();
        sampleText = context.getString(R.string.sample_text);
        
        styleGrid = (CustomGridView) findView(R.id.styles);
        styleGrid.setCustomGridViewListener(this);
        styleGrid.setOnItemClickListener(new ShapeItemClickListener(this));
    }

    Path samplePath;
    String sampleText;
    /**
     * The text origin inside each sample cell, taken from entries 0 and 1 of the flow rectangle in
     * onCellSizeChanged.
     */
    float offsetX, offsetY;

    @Override
    public boolean onCreateMenu(Menu menu, int group) {

        menu.add(group, 801, 0, R.string.font).setIcon(
                R.drawable.ic_menu_font);
        menu.add(group, 802, 0, R.string.textsize).setIcon(
                R.drawable.ic_menu_textsize);
        menu.add(group, 803, 0, R.string.color).setIcon(
                R.drawable.ic_menu_color);
        return true;
    }

    @Override
    public boolean onPrepareMenu(Menu menu, int group) {
        // The menu is offered only while the editor view shows, not while the shape grid is
        // flipped in.
        return editorView.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Parallel to balloonStyles: painter i draws style i.
     */
    BubblePainter balloons[]; 

    /**
     * Set by any edit. It is saved and restored with the panel, and onEnter uses it to decide
     * whether a new balloon keeps its text.
     */
    boolean textChanged;

    @Override
    public void afterTextChanged(Editable s) {
        textChanged = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    /**
     * Message 1 is the text update, restarted 500 ms after each change. Message 2 is the delayed
     * pref_tip message posted in initViews.
     */
    Handler handler = new BlinkHandler(this);
    int tipFlags = 0;
    
    @Override
    public void onEnter() {
        // A pending message 1 is removed and handled at once, so the last typed text reaches the
        // shape before it is committed.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
            handler.handleMessage(handler.obtainMessage(1));
        }
        // A new, non-modal balloon whose text was never edited is committed with empty text.
        if (! isModal() && ! textChanged) {
            editor.text = "";
        }
        
        // The array starts at the preview's left and top. After computeOffset, only the vertical
        // part is added to the shape's centerY and tipY, so x is unchanged.
        int[] something = { preview.getLeft(), preview.getTop() };
        computeOffset(something, preview);
        editor.centerY += something[1];
        editor.tipY += something[1];
        preview.overlay = null;
        preview.invalidate();
        
        notifyEditor(-1, editor);
    }
    
    private void loadStyles() {
        // Loaded once per process into the static list. If reading fails, an empty list stays
        // assigned and is never reloaded. The stream is read with a single read of available()
        // bytes, and the buffer is then parsed by TextStyle.readList.
        if (balloonStyles == null) {
            balloonStyles = new ArrayList();
            
            InputStream in = null;
            try {
                Resources res = context.getResources();
                in = res.openRawResource(R.raw.balloon_styles);
                if (in != null) {
                    int available = in.available();
                    if (available > 0) {
                        byte[] data = new byte[available];
                        in.read(data);
                        TextStyle.readList(balloonStyles, new ByteArrayInputStream(data));
                    }
                }
            } catch (Exception ex) {
                // ignore
            } finally {
                if (in != null)
                    try { in.close(); } catch (IOException ex) {}
            }
        }
    }
    
    public void refreshBalloons() {
        // One painter per style; onCellSizeChanged indexes styles by painter, so both must have the
        // same length.
        balloons = new BubblePainter[balloonStyles.size()];
        for (int i = 0, count = balloons.length; i < count; ++i) {
            balloons[i] = new BubblePainter();
        }
        
        // Before the first layout the width and height are 0 and this is skipped. Once laid out,
        // onSizeChanged is called again with the same size so the grid handles the new item count.
        styleGrid.itemCount = balloonStyles.size();
        int width = styleGrid.getWidth(), height = styleGrid.getHeight();
        if (width > 0 && height > 0) {
            styleGrid.onSizeChanged(width, height, width, height);
        }
    }

    @Override
    public void onCellSizeChanged(int gw, int gh, int w, int h) {
        // Entries 0 and 1 become the text offset shared by all cells. Entries 2 and 3 go to each
        // painter along with a 14f size.
        float[] flowRect = new float[4];
        BubblePainter.buildBubblePath(gw, gh, samplePath, flowRect);
        offsetX = flowRect[0];
        offsetY = flowRect[1];
        
        ArrayList styles = balloonStyles;
        
        int i = 0;
        // i walks balloonStyles in step with balloons. refreshBalloons built both with the same
        // length.
        for (BubblePainter b : balloons) {
            b.applyStyle((TextStyle) styles.get(i), 14f,
                    offsetX, offsetY, flowRect[2], flowRect[3]);
            ++i;
        }
    }
    
    @Override
    public void drawItem(Canvas canvas, int i) {
        // i is the cell index and must stay below balloons.length, which equals the grid's
        // itemCount.
        balloons[i].drawBubble(canvas, samplePath, sampleText,
                offsetX, offsetY);
    }
    
    @Override
    public void onResume() {
        // The order matters: the styles must be loaded before refreshBalloons sizes the painter
        // array from them.
        loadStyles();
        refreshBalloons();
    }

    @Override
    public void onClick(View v) {
        GridView grid = balloonGrid;
        int fontId = editor.getFontId();
        
        // The shape grid is inflated into the container on the first click, then reused until
        // onBoundsChanged removes it.
        if (grid == null) {
            ViewGroup container = (ViewGroup) findView(R.id.container);
            Activity activity = (Activity) context;
            LayoutInflater li = activity.getLayoutInflater();
            li.inflate(R.layout.balloons, container);
            
            grid = (GridView) findView(R.id.balloons);
            balloonGrid = grid;
            
            BalloonTypeAdapter adapter = balloonAdapter;
            if (adapter == null) {
                balloonAdapter = new BalloonTypeAdapter(this, context, fontId);
                adapter = balloonAdapter;
            }
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(this);
            grid.setFocusableInTouchMode(true);
        }
        
        // if the font family has changed since last time
        if (fontId != balloonAdapter.balloonType) {
            // need to reset font of existing balloons
            int childCount = grid.getChildCount();
            for (int index = 0; index < childCount; ++index) {
                ((TextShape) ((PicObjectView) grid.getChildAt(index))
                        .overlay).setTypeface(fontId);
            }
        }
        
        int shapeId = editor.getShapeType();
        // The grid position of the shape's current type is preselected. onItemClick relies on
        // positions equalling shape types.
        grid.setSelection(shapeId);
        
        Editor activity = (Editor) context;
        activity.flipToView(grid, true);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int tip = prefs.getInt("pref_tip", 0);
        if ((tip & 2) == 0) {
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("pref_tip", tip | 2);
            // The bit is written with commit and never cleared here, so message 2 is not posted
            // again by later initViews calls.
            e.commit();
            handler.removeMessages(2);
        }
        
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        // The clicked position is used as the shape type. The rectangle spans the preview, inset 3
        // px at top and bottom; for a 200x100 preview it is (0, 3, 200, 97).
        editor.setShapeType(pos);
        editor.setRect(0, 3, preview.getWidth(),
                preview.getHeight() - 3);
        preview.invalidate();
        Editor activity = (Editor) context;
        activity.flipToView(editorView, true);
    }
    
    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        try {
            // The style is serialized with TextStyle.writeTo into bytes. On IOException no
            // editorStyle key is stored, and restoreState checks for null.
            TextStyle style = new TextStyle();
            editor.saveStyle(style);
            
            SharedByteStream data = new SharedByteStream(64);
            DataOutputStream out = new DataOutputStream(data);
            style.writeTo(out);
            bundle.putByteArray("editorStyle", data.toByteArray());
        } catch (IOException ex) {
            // ignore
        }
        bundle.putInt("editorFrame", editor.getShapeType());
        bundle.putFloat("editorTextSize", editor.fontSize());
        bundle.putBoolean("editorTextChanged", textChanged);
    }
    
    @Override
    public void restoreState(Bundle savedState) {
        super.restoreState(savedState);
        editor.setFontSize(savedState.getFloat("editorTextSize", editor.getShapeType()));
        byte[] rawStyle = savedState.getByteArray("editorStyle");
        if (rawStyle != null) {
            try {
                TextStyle style = new TextStyle();
                // Defaults are reset before readFrom fills in the stored fields.
                style.resetDefaults();
                style.readFrom(new DataInputStream(
                        new ByteArrayInputStream(rawStyle)));
                editor.applyStyle(style);
            } catch (IOException ex) {
                // ignore
            }
        }
        editor.setShapeType(savedState.getInt("editorFrame", editor.getShapeType()));
        textChanged = savedState.getBoolean("editorTextChanged", textChanged);

        // After textChanged is restored, any queued message 1 is dropped. The handler is then
        // called directly when the text had changed.
        handler.removeMessages(1);
        if (textChanged) 
            handler.handleMessage(null);
    }
    
    /**
     * Static, so every panel shares one list. It is filled only by loadStyles.
     */
    public static ArrayList balloonStyles = null;
    
    @Override
    public boolean onAction(int actionId) {
        // Action 1 lists fonts, 2 lists text sizes drawn in the current typeface, and 3 picks
        // among the shape's colours. Each dialog is registered with the activity's canvas through
        // trackDialog before it is shown.
        switch (actionId) {
        case 1:
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setTitle(R.string.font);
            SearchDropdownAdapter adapter = new SearchDropdownAdapter(context, true);
            ab.setAdapter(adapter, new SizeChoiceListener(this));
            AlertDialog dialog = ab.create();
            Editor activity = (Editor) context;
            activity.canvas.trackDialog(dialog);
            dialog.show();
            return true;
        case 2:
            ab = new AlertDialog.Builder(context);
            ab.setTitle(R.string.textsize);
            TextSizeAdapter sizeAdapter = new TextSizeAdapter(this, context,
                    PicElement.fontManager.getTypeface(editor.getFontId()));
            ab.setAdapter(sizeAdapter, new FilterChoiceListener(this));
            dialog = ab.create();
            activity = (Editor) context;
            activity.canvas.trackDialog(dialog);
            dialog.show();
            return true;
        case 3:
            // collectStyleColors fills up to 6 slots and returns how many it used. With two or
            // more a chooser opens. With exactly one, the listener runs as if row 0 were picked.
            // With zero nothing happens, but the action still counts as handled.
            int[] indices = new int[6];
            int[] labels = new int[6];
            int count = editor.collectStyleColors(indices, labels);
            DialogInterface.OnClickListener listener = new ApplyChoiceListener(this, indices, labels);
            if (count > 1) {
                ab = new AlertDialog.Builder(context);
                ab.setTitle(R.string.color);
                IconMenuAdapter iconAdapter = new IconMenuAdapter(
                        context, indices, labels, count);
                ab.setAdapter(iconAdapter, listener);
                dialog = ab.create();
                activity = (Editor) context;
                activity.canvas.trackDialog(dialog);
                dialog.show();
            } else if (count == 1) {
                listener.onClick(null, 0);
            }
            return true;
        }        
        
        return super.onAction(actionId);
    }
    
    public static float[] textSizes = { 13, 16, 22, 28 };
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change restarts the 500 ms delay, so message 1 fires once after typing pauses.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }
    
    /**
     * The shape being edited. It is never assigned in this class and must be set before initViews,
     * which reads its text.
     */
    public TextShape editor;
}
