/*
 * Edits a word-balloon ShapeElement in a popover, working on a copy held in textModel and reached
 * through dismissOnTouch. The style grid, the font and balloon pickers, the value dialogs, the
 * color picker and the text field each change that copy and then invalidate the preview. Only
 * commitText hands the copy to the layer through setSpeech. startEditing must run before any other
 * method, because they all cast and use textModel. didLoadStyles builds one StyledTextRenderer per
 * loaded style, and onCellSizeChanged then lays those renderers out around one shared bubble path
 * that drawItem paints.
 */
package com.ixrerel.PicSayUI.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.text.method.ReplacementTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.ProgressActivity;
import com.ixrerel.PicSay.FontManager;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.Drawable2.Persistable;
import com.ixrerel.PicSayUI.ColorPickerView;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.PicSayUI.Legacy.CustomGridView;
import com.ixrerel.PicSayUI.Legacy.OptionListAdapter;
import com.ixrerel.PicSayUI.Legacy.StyledTextRenderer;
import com.ixrerel.PicSayUI.Legacy.TextStyle;
import com.ixrerel.PicSayUI.Legacy.ValueDialog;
import com.ixrerel.PicSayUI.MainController;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.R;
import IxraRio.CGSize;

import java.text.NumberFormat;
import java.util.ArrayList;

public class WordBalloonEditor 
	extends TextEditPopover 
	implements TextWatcher, CustomGridView.CellListener, ValueDialog.OnValueChangeListener, BalloonPicker.BalloonSelectionListener, OptionPicker.OptionSelectionListener, ColorPickerView.ColorDragListener {
	
    static public class LineBreakTransformation 
        extends ReplacementTransformationMethod {
        /**
         * Created lazily on the first getInstance call and shared by every caller after that.
         */
        private static LineBreakTransformation instance;
        
        @Override
        protected char[] getOriginal() { return originals; }
        
        @Override
        protected char[] getReplacement() { return replacements; }
        
        public static LineBreakTransformation getInstance() {
            if (instance != null)
                return instance;
            instance = new LineBreakTransformation();
            return instance;
        }
        
        private static char[] originals = { '\n', '\r' };
        private static char[] replacements = { '\u21b5', '\uFEFF' };
    }
	
	/**
	 * Set on small screens when an existing element is opened, when state is restored, or when the
	 * portrait or landscape orientation flips; once true, onLayoutChanged leaves it unchanged.
	 */
	boolean dirty;
	
	public WordBalloonEditor(ProgressActivity activity) {
		super(activity);
	}
	/**
	 * When created is true and an element is given, the element itself is edited through a copy.
	 * Otherwise the new balloon starts either as a copy of the element with its id cleared, or as
	 * a fresh element with font 2 at size 16. Returns this so calls can be chained.
	 */
	public WordBalloonEditor startEditing(ShapeElement element, boolean created) {
		int title;
		if (element != null && created) {
			this.editingExisting = true;
			this.textModel = (ShapeElement)element.copy();
			this.dirty = !Graphics.isLargeScreen;
			title = R.string.wordballoon_edit;
		}
		else {
			ShapeElement se;
			if (element != null) {
				se = (ShapeElement)element.copy();
				se.id = 0;
			}
			else {
				se = new ShapeElement();
				se.setFontId(2);
				se.setTextSize(16.0f);
				// Marks the fresh element so that onDismissRequest later copies the shape, the
				// persistable and the size from the controller's current speech element.
				needsRefresh = true;
			}
			
			// New balloons start with the preview hint string as their text.
			se.setTag(AppSession.getContext().getString(R.string.balloon_preview_hint));
			this.textModel = se;
			title = R.string.wordballoon_new;
		}
		this.getTransition().text = AppSession.getContext().getString(title);
		this.getCloseButton();
		return this;
	}

	@Override
	public void onValueChanged(int id, float value) {
		// The ids are the title string resources that onDismiss2 passes to ValueDialog, so each
		// dialog's result is routed back to its own property.
		if (id == R.string.textsize) {
			dismissOnTouch().setTextSize(value);
			preview.invalidate();
		}
		else if (id == R.string.lineheight) {
			dismissOnTouch().textScale = value;
			preview.invalidate();
		}
	}

	@Override
	public void onLayoutChanged(int w, int h, int oldw, int oldh) {
		// the orientation changed
		if (!dirty && !Graphics.isLargeScreen && (oldh > oldw) != (h > w)) {
			dirty = true;
		}
		super.onLayoutChanged(w, h, oldw, oldh);
	}
	@Override
	public void saveState(StateStore state) {
		ShapeElement element = dismissOnTouch();
		// Stored as shape type plus one; restoreState only accepts stored values 1 through 8, so
		// shape types 0 to 7 round-trip and any other value leaves the shape unchanged.
		state.setInt(element.getShapeType() + 1, "frame");
		state.setFloat(element.getTextSizePx(), "textSize");
		super.saveState(state);
	}
	
	@Override
	public void drawItem(Canvas canvas, int flags) {
		// flags is used as the grid cell index, so every cell draws the same bubble path and
		// sample text with the renderer of its own style.
		balloonViews[flags].drawPathAndText(canvas, path, sampleText, textX, textY);
	}
	@Override
	public void onDismissRequest(MainController controller) {
		// Runs at most once, pulling the controller's current speech settings into a balloon that
		// started fresh.
		if (needsRefresh) {
			needsRefresh = false;
			if (controller != null) {
				ShapeElement se = controller.getSpeech();
				if (se != null) {
					ShapeElement sticker = dismissOnTouch();
					sticker.setShapeType(se.getShapeType());
					sticker.setPersistable(se.getPersistable((Persistable) null));
					sticker.setTextSize(se.getTextSizePx());
					preview.invalidate();
				}
			}
		}
		super.onDismissRequest(controller);
	}

	@Override
	public void onColorChanged(ColorPickerView picker, int color, int key) {
	}

	@Override
	public void onColorDragged(ColorPickerView picker, int color, int key, boolean dragging) {
		// The color is applied only once dragging ends; key chooses which color slot setSize
		// writes.
		if (!dragging) {
			dismissOnTouch().setSize(key, color);
			preview.invalidate();
		}
	}

	@Override
	void applyText(String text) {
		dismissOnTouch().setTag(text);
		preview.invalidate();
	}
	
	Path path;
	float textX, textY;
	StyledTextRenderer[] balloonViews;
	String sampleText;
    /**
     * Computes one bubble path for the new cell size with a padding of 5 times the density, then
     * restyles every renderer with the style at the same index. The path field is reused and
     * changed in place. This relies on didLoadStyles having created the path and a renderer array
     * as long as the style list.
     */
    @Override
	public void onCellSizeChanged(int cellw, int cellh, int oldw, int oldh) {
			Path tempPath = path;
			float dpi = stylesView.density;
			float[] offsets = new float[4];
			StyledTextRenderer.computeBubblePath(cellw, cellh, tempPath, offsets, dpi * 5.f);
			// offsets[0] and offsets[1] are the text origin that drawItem reuses; offsets[2] and
			// offsets[3] only feed applyStyle.
			textX = offsets[0];
			textY = offsets[1];

			final ArrayList<Persistable> styles = this.styles;
			StyledTextRenderer[] renderers = this.balloonViews;
			
			for (int i = 0, n = renderers.length; i < n; ++i) {
				renderers[i].applyStyle((TextStyle)styles.get(i), fontOverride, 14.f, textX, textY, offsets[2], offsets[3], dpi);
			}
	}

	@Override
	public void restoreState(StateStore state) {
		ShapeElement element = dismissOnTouch();
		int frame = state.getInt("frame");
		if (frame > 0 && frame <= 8) {
			element.setShapeType(frame - 1);
		}
		float textSize = state.getFloat("textSize");
		if (textSize > 0.f) {
			element.setTextSize(textSize);
		}
		// On small screens a restored editor counts as dirty at once, as it does when startEditing
		// opens an existing element.
		this.dirty = !Graphics.isLargeScreen;
		super.restoreState(state);
	}
	
	@Override
	public void commitText(Object event) {
		// The edited copy replaces the layer's speech element here, and only here, before the base
		// class finishes the commit.
		MainController.getLayerType().setSpeech(dismissOnTouch());
		super.commitText(event);
	}

	@Override
	public void onContainerAttached() {
		// Inflates the balloon dialog across the whole container and installs the line-break
		// display on the text field. It wires the frames button only after the base class has
		// attached.
		AbsoluteLayout layout = (AbsoluteLayout)getDocuments();
		
		CGSize size = layout.getLayoutSize();
		float w = size.width;
		float h = size.height;
		
		ViewGroup view = (ViewGroup)((LayoutInflater)layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_wordballoon, layout, false);

		AbsoluteLayout.setFrameDp(view, 0, 0, w, h).setGravity(18);
		layout.addView(view);
		
		EditText editor = (EditText)layout.findViewById(R.id.text);
		if (editor != null)
			editor.setTransformationMethod(LineBreakTransformation.getInstance());

		super.onContainerAttached();
		View button = layout.findViewById(R.id.frames_btn);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ScreenStack stack = (ScreenStack)getParent();
					// The tap is ignored unless this editor is the top screen, so a second tap
					// cannot open another picker over an existing one.
					if (stack.getTopScreen() == WordBalloonEditor.this) {
						ShapeElement element = dismissOnTouch();
						BalloonPicker picker = new BalloonPicker(stack.getHostContext()).setStyle(element.getShapeType(), element.getFontId());
						picker.setListener(WordBalloonEditor.this);
						picker.setIndex(7);
						stack.replaceScreen(picker, true);
					}
				}
			});
		}
	    // Caps the style grid at four rows.
	    stylesView.maxRows = 4;
	}

	@Override
	public void didLoadStyles(ArrayList<Persistable> styles) {
		// With a null list, only the base class is notified, and the path, the renderers and the
		// grid listeners stay unset.
		if (styles != null) {
			path = new Path();
			sampleText = "ABC";
			balloonViews = new StyledTextRenderer[styles.size()];
			for (int i = 0, n = balloonViews.length; i < n; ++i) {
				balloonViews[i] = new StyledTextRenderer();
			}
			stylesView.itemCount = styles.size();
			stylesView.setCustomGridViewListener(this);
			stylesView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					hideKeyboard();
					ArrayList<Persistable> styles = WordBalloonEditor.this.styles;
					TextStyle style = (TextStyle)styles.get(position);
					
					// apply the font override while the style is copied
					int fontId = style.fontId;
					// A negative fontOverride means no font has been picked, so the style keeps
					// its own font.
					if (WordBalloonEditor.this.fontOverride >= 0)
						style.fontId = WordBalloonEditor.this.fontOverride;
					WordBalloonEditor.this.textModel.setPersistable(style);
					// Restoring the font keeps the shared list entry unchanged for later clicks
					// and for the grid's own drawing.
					style.fontId = fontId;
					preview.invalidate();
				}});
		}

		super.didLoadStyles(styles);
	}
	@Override
	int getDefaultStyle() {
		return R.raw.balloon_styles;
	}
	
	@Override
	public void onSelected(BalloonPicker picker) {
		{
			ShapeElement se = dismissOnTouch();
			int style = picker.getSelected();
			// The bounds are refreshed only when the shape type actually changes, since a new
			// frame shape can change the preview's size.
			if (style != se.getShapeType()) {
				se.setShapeType(style);
				preview.refreshBounds();
	            preview.invalidate();
			}
			
		}
		// Detaches the listener before the screen is removed, so the picker no longer calls back
		// into this editor.
		picker.setListener(null);
		((ScreenStack)getParent()).removeScreen(this, true);
	}

	/**
	 * The single access point for the edited model; every edit in this class goes through it.
	 */
	ShapeElement dismissOnTouch() { return (ShapeElement)textModel; }

	/**
	 * Builds the option list and opens it. Entries 0 to 2 are font, size and line height,
	 * applyInts fills element-specific entries from index 3 on, and keys[type] = -1 ends the list.
	 * For example, a count of 2 fills indices 0 to 4, puts -1 at index 5 and makes type 5. With 9
	 * slots, a count of 5 is the most that still leaves room for the terminator.
	 */
	@Override
	public void onDismiss2() {
		ShapeElement element = dismissOnTouch();
		final int[] keys = new int[9];
		final int[] values = new int[9];
		int count = element.applyInts(keys, values, 3);
		
		// the first three entries are our own features: font, size, line height
		keys[0] = 9;
		values[0] = element.getFontId();
		float f = element.getTextSizePx();
		keys[1] = 10;
		// The float size is stored as raw int bits so that it fits the int values array alongside
		// the colors.
		values[1] = Float.floatToRawIntBits(f);
		keys[2] = 12;
		values[2] = Float.floatToRawIntBits(element.textScale);
		
		int type = count + 1 + 1 + 1;
		keys[type] = -1;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// which is the tapped row, and it indexes the same arrays that built the list.
				int key = keys[which];
				switch (key) {
				case 9:
					ScreenStack stack = (ScreenStack)getParent();
					if (stack.getTopScreen() == WordBalloonEditor.this) {
						FontPicker picker = new FontPicker(stack.getHostContext());
						picker.hideExtras = true;
						picker.setListener(WordBalloonEditor.this);
						stack.replaceScreen(picker, true);
					}
					break;
				case 10:
					AppSession session = AppSession.getInstance();
					// Opening the dialog is posted to the main handler; it is skipped when there
					// is no host activity or when that activity already shows a dialog.
					session.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							ProgressActivity activity = getHostContext();
							if (activity != null && !activity.isDialogShowing()) {
								NumberFormat nf = NumberFormat.getNumberInstance();
								nf.setMinimumFractionDigits(0);
								nf.setMaximumFractionDigits(1);
								// Text size runs from 4 to 96 in steps of 1 and is shown with at
								// most one decimal.
								Dialog dialog = ValueDialog.createValueDialog(activity, R.string.textsize, 
										WordBalloonEditor.this.dismissOnTouch().getTextSizePx(), 
										4.f, 96.f, 1.f, 
										nf, WordBalloonEditor.this);
								positionDialog(dialog);
								activity.showDialog(dialog);
							}
						}});
					break;
				case 12:
					session = AppSession.getInstance();
					session.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							ProgressActivity activity = getHostContext();
							if (activity != null && !activity.isDialogShowing()) {
								NumberFormat nf = NumberFormat.getPercentInstance();
								nf.setMinimumFractionDigits(0);
								nf.setMaximumFractionDigits(2);
								// Line height runs from 0.01 to 2 in steps of 0.01 and is shown as
								// a percent, so 1.25 appears as 125%.
								Dialog dialog = ValueDialog.createValueDialog(activity, R.string.lineheight, 
										WordBalloonEditor.this.dismissOnTouch().textScale, 
										0.01f, 2.f, 0.01f, 
										nf, WordBalloonEditor.this);
								positionDialog(dialog);
								activity.showDialog(dialog);
							}
						}});
					break;
				default:
					int mode;
					// Key 4 always gets mode 7. Any other key gets mode 15, unless the list holds
					// a key 2, 3 or 5 anywhere before the -1 terminator, in which case it gets
					// mode 7. For example, with keys {9,10,12,1,3,-1}, choosing key 1 gives mode
					// 7.
					if (key != 4) {
						mode = 15;
						for (int i = 0; keys[i] != -1; ++i) {
							int c = keys[i];
							if (c == 2 || c == 3 || c == 5) {
								mode = 7;
								break;
							}
						}
					}
					else {
						mode = 7;
					}
					// The color picker opens at the row's current value.
					WordBalloonEditor.this.showColorPicker(values[which], key, mode);
				}
			}};
			
			// Several entries go to a list dialog, while a single entry runs its action at once
			// with a null dialog and index 0.
			if (type > 1) {
				showListDialog(new OptionListAdapter(this, keys, values, type), listener);
			}
			else if (type == 1) {
				listener.onClick(null, 0);
			}
	}
	@Override
	public void onItemSelected(OptionPicker picker, int theIndex) {
		// -2 opens the upgrade page and leaves the picker and this screen as they are.
		if (theIndex == -2) {
			AppPrefs.openUpgradePage(getHostContext(), 4);
		}
		else {
			if (picker != null) {
                picker.setListener(null);
			}
			if (theIndex >= 0) {
				ShapeElement item = dismissOnTouch();
				item.setFontId(theIndex);
				preview.invalidate();
				
				final FontManager fm = FontManager.getInstance();
				// Remembering the font makes the grid previews and later style clicks use it in
				// place of each style's own font.
				fontOverride = theIndex;
				Typeface face = fm.getTypeface(theIndex);
				float scale = fm.getScale(theIndex);
				// The renderers only exist once styles have loaded, so the grid is restyled only
				// in that case.
				if (styles != null) {
					for (StyledTextRenderer r : balloonViews)
						r.setTypeface(face, scale);
					stylesView.invalidate();
				}
			}
			final ScreenStack stack = (ScreenStack)getParent();
			// The removal is animated only when a picker made the selection.
			stack.removeScreen(this, picker != null);
		}
	}

}
