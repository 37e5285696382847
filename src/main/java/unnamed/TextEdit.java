/*
 * Text-entry panel that edits a TextLayer, shows it in a preview view and offers a grid of title
 * styles, each drawn on a sample string by its own TextRenderer. Styles are read once from a raw
 * resource into a static list shared by all instances, and onResume loads them and builds the
 * renderers. Typing is debounced through the handler: each change cancels and re-posts message 1
 * for 500 ms, and onEnter flushes that message before committing. The text style and the changed
 * flag are kept across recreation by saveState and restoreState.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.EditText;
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

public class TextEdit extends EditorPanel implements TextWatcher, CustomGridView.CellListener
{
	TextRenderer[] renderers;
	String sampleText;
	float previewX, previewY;
	public TextLayer textLayer;
	CustomGridView styleGrid;
	EditText textField;
	public PicObjectView preview;
	/**
	 * Static, so the resource is parsed once per process and shared by every instance.
	 */
	public static ArrayList styles = null;

	Handler handler = new PickerMessageHandler(this);
	boolean textChanged;
	
	public TextEdit(Context context, int editMode) {
		super(context, editMode);
	}
	
	private void loadStyles()
	{
		if (styles != null)
			return; 

		styles = new ArrayList();
		InputStream styleStream = null;
		try {
			styleStream = context.getResources().openRawResource(R.raw.title_styles);
			if (styleStream != null)
			{
				// The stream is read in a single call sized by available(). Any exception is
				// swallowed, and styles stays non-null, so loading is never retried.
				int length = styleStream.available();
				if (length > 0)
				{
					byte[] buffer = new byte[length];
					styleStream.read(buffer);
					TextStyle.readList(styles, new ByteArrayInputStream(buffer));
				}
			}
		} catch (Exception e) {
		} finally {
			if (styleStream != null)
				try {styleStream.close();} catch (IOException e) {}
		}
	}
    
	@Override
	public void drawItem(Canvas canvas, int position) {
		renderers[position].drawText(canvas, sampleText, previewX, previewY);
	}

	@Override
	public void initViews(Bundle bundle) {
		inflateLayout(R.layout.dialog_title);
		super.initViews(bundle);
		boolean createMode = isModal();
		
		if (createMode)
			((TextView)findView(R.id.title)).setText(R.string.title_edit);

		preview = (PicObjectView)findView(R.id.preview);
		preview.overlay = textLayer;

		EditText textField = (EditText)findView(R.id.text);
		this.textField = textField;
		if (createMode) {
            textField.setText(textLayer.text);
            // The caret is moved to the end only on a fresh start, not when restoring from a
            // bundle.
            if (bundle == null)
                textField.setSelection(textLayer.text.length());
		} else
            textField.setHint(R.string.hint);
		textField.addTextChangedListener(this);
		textField.requestFocus();
		
		sampleText = context.getString(R.string.sample_text);
		styleGrid = (CustomGridView)findView(R.id.styles);
		styleGrid.setCustomGridViewListener(this);
		styleGrid.setOnItemClickListener(new PickerItemClickListener(this));
		// Bit 0x4 of pref_tip records that the tip was seen; until it is set, message 2 is posted
		// after 2 seconds. onPrepareMenu sets the bit and cancels the message.
		if ((PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_tip", 0) & 0x4) == 0)
			handler.sendEmptyMessageDelayed(2, 2000L);
	}
	
	@Override
	public void onResume() {
		loadStyles();
		populateStyles();
	}
	
	public void populateStyles() {
        // The renderer array always matches the style count, which onCellSizeChanged relies on
        // when it indexes both.
        renderers = new TextRenderer[styles.size()];
        for (int i = 0, j = renderers.length; i < j; i++)
            renderers[i] = new TextRenderer();
        styleGrid.itemCount = styles.size();
        int width = styleGrid.getWidth();
        int height = styleGrid.getHeight();
        // If the grid is already laid out, its size handling is rerun so the new item count takes
        // effect without waiting for another layout pass.
        if (width > 0 && height > 0)
            styleGrid.onSizeChanged(width, height, width, height);
	}
	
	@Override
	public void restoreState(Bundle bundle)
	{
		super.restoreState(bundle);
		
		byte[] styleBytes = bundle.getByteArray("editorStyle");
        if (styleBytes != null) {
        		try {
        			TextStyle style = new TextStyle();
        			// Defaults are set first, so fields the stream does not supply keep their
        			// default values.
        			style.resetDefaults();
        			style.readFrom(new DataInputStream(new ByteArrayInputStream(styleBytes)));
        			textLayer.applyStyle(style);
        		} catch (IOException e) {}
        }
		
        textChanged = bundle.getBoolean("editorTextChanged", textChanged);
        // Any pending debounced update is dropped; if the text had changed, the handler runs at
        // once with a null message instead.
        handler.removeMessages(1);
        if (textChanged)
        		handler.handleMessage(null);
	}
	
	@Override
	public boolean onPrepareMenu(Menu menu, int group)
	{
		menu.add(group, 801, 0, R.string.font).setIcon(R.drawable.ic_menu_font);
		menu.add(group, 802, 0, R.string.color).setIcon(R.drawable.ic_menu_color);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int flags = settings.getInt("pref_tip", 0);
        if ((flags & 0x4) == 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("pref_tip", flags | 0x4);
            editor.commit();
            handler.removeMessages(2);
        }
        
		return true;
	}
	
	@Override
	public boolean onAction(int actionId)
	{
		boolean processed = true;
		switch (actionId)
		{
			case 1:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.font); 
				builder.setAdapter(new SearchDropdownAdapter(context, false), new PickerDialogClickListener(this));
				AlertDialog dialog = builder.create();
				((Editor)context).canvas.trackDialog(dialog);
				dialog.show();
				break;
			}
			
			case 2:
			{
				int[] titles = new int[6];
				int[] values = new int[6];
				// fillStyleArrays fills up to six title/value pairs and returns how many it
				// filled. With exactly one, the choice is applied directly as index 0; with none,
				// nothing happens.
				int count = textLayer.fillStyleArrays(titles, values);
				DialogInterface.OnClickListener cancelAction = new OptionClickListener2(this, titles, values);
				if (count > 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.color);
					IconMenuAdapter adapter = new IconMenuAdapter(context, titles, values, count);
					builder.setAdapter(adapter, cancelAction);
					AlertDialog dialog = builder.create();
					((Editor)context).canvas.trackDialog(dialog);
					dialog.show();
				} else if (count == 1)
					cancelAction.onClick(null, 0);
				break;
			}
			
			default:
				processed = super.onAction(actionId);
				break;
		}
		return processed;
	}
	
	@Override
	public void onEnter()
	{
		// Runs a pending debounced update now, so the layer has the latest text before it is
		// committed.
		if (handler.hasMessages(1)) {
			handler.removeMessages(1);
			handler.handleMessage(handler.obtainMessage(1));
		}
		if (isModal() || textChanged)
		{
			if (textLayer.text.length() > 0)
			{
				// The preview's position is adjusted by computeOffset, and only its vertical part
				// is applied to the layer.
				int[] offsets = {preview.getLeft(), preview.getTop()}; 
				computeOffset(offsets, preview);
				textLayer.translate2(0.0f, offsets[1]);
				preview.overlay = null;
				preview.invalidate();
				// The text is committed only when the layer has text; an empty layer, or an
				// unchanged one outside modal mode, just dismisses the panel.
				notifyEditor(-1, textLayer);
				return;
			}
		}
		dismiss();
	}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
		handler.removeMessages(1);
		// Each keystroke pushes the update back by 500 ms, so it runs only after typing pauses.
		handler.sendEmptyMessageDelayed(1, 500L);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int after, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
		textChanged = true;
    }

	@Override
	public void onCellSizeChanged(int width, int height, int columns, int rows)
	{
        // Each style is applied at size 30, centred in a cell; for example, a 120x80 cell puts the
        // sample at (60,40).
        previewX = width * 0.5f;
        previewY = height * 0.5f;
		ArrayList styles = TextEdit.styles;
		TextRenderer[] renderers = this.renderers;
		for (int i = 0, j = renderers.length; i < j; i++)
			renderers[i].applyStyle((TextStyle)styles.get(i), sampleText, 30.0f, previewX, previewY);
	}

	@Override
	public void saveState(Bundle bundle) {
        super.saveState(bundle);
        try {
        	TextStyle style = new TextStyle();
        	textLayer.exportStyle(style);
	    		// The style is serialized to bytes so restoreState can read it back into a fresh
	    		// TextStyle.
	    		SharedByteStream stream = new SharedByteStream(64);
	    		style.writeTo(new DataOutputStream(stream));
        	bundle.putByteArray("editorStyle", stream.toByteArray());
        } catch (IOException e) {}
        bundle.putBoolean("editorTextChanged", textChanged);
	}
}
