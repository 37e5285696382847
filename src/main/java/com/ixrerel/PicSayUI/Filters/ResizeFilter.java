/*
 * Lets the user pick new pixel dimensions for the document's source image in a dialog, then
 * resamples the image. setHostView reads the source size, builds the dialog and wires the two
 * EditText fields to ResizeTextWatcher and onFocusChange. Both route every edit through
 * clampDimension, which keeps targetSize within maxSize and, when proportions are constrained,
 * recomputes the other field and the shared scale. On OK, applyResize commits both fields and runs
 * an SCImageConverter into new image proxies. It then records the scale or transform action, plus
 * any alpha-mask swap, as one change on the selection.
 */
package com.ixrerel.PicSayUI.Filters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import app.view.AppSession;
import app.view.Graphics;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.PicSay.Action.ClearImageAction;
import com.ixrerel.PicSay.Action.ScaleDocumentAction;
import com.ixrerel.PicSay.Action.SetImageAction;
import com.ixrerel.PicSay.Action.TransformDocumentAction;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.Tasks.SCImageConverter;
import com.ixrerel.PicSayUI.AppEventHandler;
import com.ixrerel.PicSayUI.PhotoEditController;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.R;

public class ResizeFilter extends FilterToolBase implements View.OnFocusChangeListener {
	/**
	 * Width and height of the source image, indexed 0 and 1 like every size array here, and fixed
	 * for the life of the dialog.
	 */
	protected final int []originalSize = new int[2];
	/**
	 * Last value written to or parsed from each field. Comparing the typed text against it tells a
	 * new user edit from one already handled, and it can hold an unclamped typed number until the
	 * field loses focus.
	 */
	protected final int []displayedSize = new int[2];
	/**
	 * Clamped dimensions that applyResize will produce.
	 */
	protected final int []targetSize = new int[2];
	/**
	 * Per-axis upper limits, filled by updateScaleLimits and applied by clampDimension.
	 */
	protected final int []maxSize = new int[2];
	EditText []sizeInputs = new EditText[2];
	/**
	 * True while the code itself sets field text, so ResizeTextWatcher ignores those changes
	 * instead of clamping again.
	 */
	boolean updatingText;
	boolean constrainProportions;
	/**
	 * Uniform factor from the last constrained clampDimension call. It starts at 1 and is what
	 * computeAspectRatio returns while proportions are constrained.
	 */
	float scale;
	final int kind = 1;
	/**
	 * Field (0 or 1) that last gained focus; the checkbox handler re-clamps this one when
	 * constraining is switched on.
	 */
	int focusedIndex;
	
	/**
	 * Persists the checkbox state that setHostView reads back. Only applyResize calls it, so a
	 * toggle followed by Cancel is not saved.
	 */
	private void saveConstrainPreference() {
		SharedPreferences prefs = AppSession.getPreferences();
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean("filter_size_constrain", constrainProportions);
		prefEditor.commit();		
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void setHostView(final Controller controller) {		
		final ProgressActivity progress = controller.getHostContext();
		// Nothing opens without a host activity, and a second dialog is not stacked on one already
		// showing.
		if ((progress == null) || progress.isDialogShowing()) {
			return;
		}
		
		final SharedPreferences prefs = AppSession.getPreferences();
		((ScreenStack)controller.getParent()).removeScreen(controller, true);

		@SuppressWarnings("unchecked")
		final ObjectSelectionController selection = (ObjectSelectionController)controller.getContent();
		final PicDocument document = (PicDocument)selection.getDocument();
		final TimImageProxy sourceImageProxy = document.sourceImageProxy();
		final int originalWidth = (int)sourceImageProxy.width;
		final int originalHeight = (int)sourceImageProxy.height;

		originalSize[0] = originalWidth;
		originalSize[1] = originalHeight;
		
		// Proportions are constrained unless a saved preference says otherwise. The target starts
		// equal to the source, so pressing OK without changes only shows the equal-size message.
		constrainProportions = prefs.getBoolean("filter_size_constrain", true);
		targetSize[0] = originalWidth;
		targetSize[1] = originalHeight;
		scale = 1.0f;
		updateScaleLimits(originalWidth, originalHeight);
		
		AlertDialog.Builder alert = PlatformCompat.instance.createDialogBuilder(progress, 5);
		View textEntryView =
			LayoutInflater.from(PlatformCompat.instance.getDialogContext(alert, progress)).inflate(R.layout.dialog_resize, null);

		// width and height inputs
		EditText widthInput = (EditText)textEntryView.findViewById(R.id.width);
		sizeInputs[0] = widthInput;
		displayedSize[0] = originalWidth;
		widthInput.setText(String.valueOf(originalWidth));
		widthInput.setOnFocusChangeListener(this);

		EditText heightInput = (EditText)textEntryView.findViewById(R.id.height);
		sizeInputs[1] = heightInput;
		displayedSize[1] = originalHeight;
		heightInput.setText(String.valueOf(originalHeight));
		heightInput.setOnFocusChangeListener(this);
		
		// listen for changes in the text
		updatingText = true;
		// Watchers are added after the initial setText calls, and updatingText stays true until
		// the dialog is laid out, so setup never runs clampDimension.
		sizeInputs[0].addTextChangedListener(new ResizeTextWatcher(0));
		sizeInputs[1].addTextChangedListener(new ResizeTextWatcher(1));

		final CompoundButton constrainButton = (CompoundButton)textEntryView.findViewById(R.id.constrain_proportions);
		constrainButton.setChecked(constrainProportions);
		
		// build the dialog and show
		alert.setView(textEntryView);
		alert.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	if (whichButton==DialogInterface.BUTTON_POSITIVE) {		    		
		    		applyResize(controller, R.string.resize_scale);
		    	}
	    	}
		});
		
		alert.setNegativeButton(R.string.cancel, null);
		
		AlertDialog dialog = alert.create();
		
		// Tapping the label toggles the checkbox through performClick, so the checked-change
		// listener below runs just as for a direct tap.
		textEntryView.findViewById(R.id.constrain_proportions_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				constrainButton.performClick();
			}			
		});
		
		constrainButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ignores notifications that do not change the state. Limits are recomputed
				// because updateScaleLimits depends on constrainProportions.
				if (constrainProportions != isChecked) {
					constrainProportions = isChecked;
					updateScaleLimits(ResizeFilter.this.originalSize[0], ResizeFilter.this.originalSize[1]);
					// clampDimension recomputes the other field from the focused one with the
					// source ratio and refreshes scale; the focused field is rewritten only if
					// clamping changed it. Example: source 400x300 with width 200 focused gives
					// height 150.
					if (isChecked) {
						int fi = focusedIndex;
						int sz = displayedSize[fi];
						int cz = clampDimension(fi, sz);
						if (sz != cz) {
							targetSize[fi] = cz;
							updatingText = true;
							displayedSize[fi] = cz;
							String txt = String.valueOf(cz);
							sizeInputs[fi].setText(txt);
							sizeInputs[fi].setSelection(txt.length());
							updatingText = false;
						}
					}
					onValuesChanged();
				}
			}
		});
		
		// The window is sized after showDialog, with the soft keyboard forced visible for typing
		// numbers.
		progress.showDialog(dialog);
		Window wnd = dialog.getWindow();
		WindowManager.LayoutParams params = wnd.getAttributes();
		wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);   	
		// Dialog width is 324 times Scale.scale on large screens and 304 times it otherwise, never
		// wider than the host's bounds.
		int desiredWidth = Math.round(324*Scale.scale);
		if (!Graphics.isLargeScreen) {
			desiredWidth = Math.round(304*Scale.scale);
		}				
		int maxWidth = progress.bounds.width();
		wnd.setLayout(desiredWidth <= maxWidth ? desiredWidth : maxWidth,
				params.height);
		updatingText = false;
	}

	/**
	 * Builds and queues the resampling work and records the undoable changes. Returns false
	 * without changing anything when the size is unchanged or actionType is neither resize_scale
	 * nor resize_stretch.
	 */
	public boolean applyResize(Controller controller, int actionType) {
		ProgressActivity progress = controller.getHostContext();
		// Treats both fields as having lost focus, so text still being typed is parsed, clamped
		// and stored in targetSize before it is read below.
		onFocusChange(sizeInputs[0], false);
		onFocusChange(sizeInputs[1], false);

		final int originalWidth = originalSize[0];
		final int originalHeight = originalSize[1];
		final int targetWidth = targetSize[0];
		final int targetHeight = targetSize[1];

		boolean needsScale = targetWidth != originalWidth || targetHeight != originalHeight;
		if (!needsScale) {
			Toast.makeText(progress, R.string.msg_resize_equal, Toast.LENGTH_LONG).show();
			return false;
		}
		
		switch (actionType) {
		case R.string.resize_scale:
		case R.string.resize_stretch:
			break;
		default:
			return false;
		}
		
		// From here on the resize goes ahead, so the checkbox state is saved and the progress
		// indicator is requested.
		saveConstrainPreference();		
		progress.showProgressAfter(R.string.progress_working, 0.001f);
		
		@SuppressWarnings("unchecked")
		final ObjectSelectionController selection = (ObjectSelectionController)controller.getContent();
		final PicDocument document = (PicDocument)selection.getDocument();
		final TimImageProxy sourceImageProxy = document.sourceImageProxy();
		TimImageProxy maskImageProxy = null;
		SCImageConverter converter;
		boolean needsAlphaMask = false;
		final TimImageProxy alphaProxy = document.sourceAlphaProxy(); 
		
		// When the document has an alpha image, a mask of the target size is produced alongside
		// the picture and later swapped in for the old alpha.
		if (alphaProxy != null) {
			maskImageProxy = TimImageProxy.createWithMode1(targetWidth, targetHeight);
			maskImageProxy.setDependable(Dependable.createTargetDummy("msk", maskImageProxy));
			needsAlphaMask = true;
		}
		
		final TimImageProxy resultImageProxy = TimImageProxy.createWithMode3(targetWidth, targetHeight);
		resultImageProxy.setDependable(Dependable.createTargetDummy("", resultImageProxy));
		
		converter = (SCImageConverter)(new SCImageConverter()).attach(resultImageProxy);
		// The source goes in slot 0, the alpha in slot 1 and the mask output in slot 3.
		converter.attachTo(sourceImageProxy, 0);
		
		if (needsAlphaMask) {
			converter.attachTo(alphaProxy, 1);
			converter.ensureSlot(maskImageProxy, 3, true);
		}
		
		boolean uniformScale;
		
		final Matrix transform = Graphics.transform;
		// A nonzero factor means width and height scale alike, so a ScaleDocumentAction can be
		// used. Zero means a stretch, which needs separate factors and the shared
		// Graphics.transform matrix.
		float scale = computeAspectRatio();
		if (scale != 0) {
			uniformScale = true;
			converter.setScale(scale);
		} else {
			uniformScale = false;			
			float scaleH = (float)targetWidth/originalWidth,
				  scaleV = (float)targetHeight/originalHeight;
			
			converter.setScale(scaleH, scaleV);
			transform.setScale(scaleH, scaleV);
			// The action still receives one factor, the smaller of the two: 400x300 to 200x300
			// gives 0.5 and 1.0, so 0.5.
			if (!(scaleH < scaleV)) {
				scaleH = scaleV;
			}			
			scale = scaleH;
		}		
		
		final SetImageAction action;
		TaskManager.getInstance().addTask(converter);
		converter.go();		
		// resetAndStart and resetAndStop bracket the changes so they are recorded together. The
		// alpha image is cleared before the scale action and the new mask is set after it.
		selection.resetAndStart();
		if (needsAlphaMask) {
			selection.addChange((new ClearImageAction()).setProxyName(PicDocument.sourceAlphaKey));
		}
		if (uniformScale) {
			action = (new ScaleDocumentAction()).setScale(resultImageProxy, scale);
		} else {
			action = (new TransformDocumentAction()).configure(resultImageProxy, transform, scale);
		}
		action.label = getName();
		selection.addChange(action);
		if (needsAlphaMask) {
			selection.addChange((new SetImageAction()).setImage(PicDocument.sourceAlphaKey, maskImageProxy));
		}
		selection.resetAndStop();
		
		PhotoEditController host = (PhotoEditController)controller; 
		host.setSelectedIndex(0);
		((ScreenStack)controller.getParent()).removeScreen(controller, true);
		return true;
	}
	
	public ResizeFilter() {
	}

	@Override
	public Object createProxyEffect(BitmapSprite sprite, TimImageProxy proxy) {
		return super.createIconDrawable(R.raw.resize);
	}
	
	@Override
	public ViewController createPanel(ProgressActivity progress,
			PicDocument document) {
		return null;
	}

	@Override
	public int getTitleResId() {
		return R.string.filter_resize;
	}

	/**
	 * Returns the uniform factor between source and target, or 0 when none fits. When constrained,
	 * it is the scale kept by clampDimension. Otherwise the width factor is tried, then the height
	 * factor, and each is accepted only if it reproduces the other target side after rounding.
	 */
	float computeAspectRatio() {
		float scale;
		if (constrainProportions) {
			scale = this.scale;
		} else {
			int ow = this.originalSize[0];
			int oh = this.originalSize[1];
			int tw = this.targetSize[0];
			int th = this.targetSize[1];
			scale = (float)tw/ow;
			// Rounds oh*tw/ow half up using integers. For 400x300 to 200x150, (600*200+400)/800 =
			// 150 matches, giving 0.5. For 200x100 neither test matches and the result is 0.
			if ((((oh << 1)*tw) + ow)/(ow << 1) == th) {
			} else {
				scale = (float)th/oh;
				if ((((ow << 1)*th) + oh)/(oh << 1) == tw) {
				} else {
					scale = 0;
				}
			}
		}			
		return scale;
	}
	
	/**
	 * Fills maxSize from the texture limits; the arguments are used only to tell portrait from
	 * landscape.
	 */
	void updateScaleLimits(int originalWidth, int originalHeight) {
		final int maxWidthLimit = AppEventHandler.maxTextureWidth;
		final int maxHeightLimit = AppEventHandler.maxTextureHeight;
		int maxPictureWidth = maxWidthLimit;
		int maxPictureHeight = maxHeightLimit;
		
		// Width gets the width limit and height the height limit, except for a constrained
		// portrait image, where the two limits are exchanged.
		if (!constrainProportions || originalHeight <= originalWidth) {
			int t = maxPictureHeight;
			maxPictureHeight = maxPictureWidth;
			maxPictureWidth = t;
		}
		maxSize[0] = maxPictureHeight;
		maxSize[1] = maxPictureWidth;
	}
	
	/**
	 * Raises a value typed for axis (0 width, 1 height) to at least 1 and caps it at the limits.
	 * Writes the resulting other dimension into targetSize and its field, and returns the clamped
	 * value for the caller to store.
	 */
	int clampDimension(int axis, int value) {
		int companion = 1 - axis;
		if (value < 1) {
			value = 1;
		}
		int companionValue;
		if (constrainProportions) {
			if (value > maxSize[axis]) {
				value = maxSize[axis];
			}
			float scale = (float)value/(float)originalSize[axis];
			// The other side is value times its source length over this axis's source length,
			// rounded half up. For 400x300 with width 200: (200*600+400)/800 = 150, and scale is
			// 0.5.
			companionValue = (value*(originalSize[companion] << 1) + originalSize[axis])/(originalSize[axis] << 1);
			if (companionValue < 1) {
				companionValue = 1;
			} else {
				// When the other side would exceed its limit, it is capped and this side is
				// derived back from it so the pair keeps the source ratio; scale then follows the
				// capped side.
				if (companionValue > maxSize[companion]) {
					companionValue = maxSize[companion];
					scale = (float)companionValue/(float)originalSize[companion];
					value = (companionValue*(originalSize[axis] << 1) + originalSize[companion])/(originalSize[companion] << 1);
					if (value < 1) {
						value = 1;
					}
				}
			}
			this.scale = scale;
		} else {
			// Without constraint, the other side keeps its target, and caps apply only when value
			// exceeds maxSize[1]. The other side is then capped to maxSize[1] and value to
			// maxSize[0].
			companionValue = targetSize[companion];
			if (value > maxSize[1]) {
				if (companionValue > maxSize[1]) {
					companionValue = maxSize[1];
				}
				if (value > maxSize[0]) {
					value = maxSize[0];
				}			
			}
		}
		// The guard keeps the watcher on the other field from reacting to this programmatic text.
		targetSize[companion] = companionValue;
		updatingText = true;
		displayedSize[companion] = companionValue;
		sizeInputs[companion].setText(String.valueOf(companionValue));
		updatingText = false;
		return value;
	}
	
	@Override
	public void onFocusChange(View view, boolean gainFocus) {
		// Any view other than the width field is treated as the height field.
		int index = view.equals(this.sizeInputs[0]) ? 0 : 1; 
		if (!gainFocus) {
			String input = this.sizeInputs[index].getText().toString();
			boolean dirty = true;
			// Empty or non-numeric text leaves dirty true, so the field is rewritten with the
			// current target.
			if (input != null && input.length() > 0) {
				try {
					int value = Integer.valueOf(input);
					if (value != displayedSize[index]) {
						targetSize[index] = clampDimension(index, value);
					} else {
						// The text still equals the last displayed value, but the watcher may have
						// clamped it to a different target. A typed value above the limit stays on
						// screen until focus leaves, then is replaced by the clamped target.
						dirty = value != targetSize[index];
					}
				} catch (NumberFormatException e) { }
			}
			if (dirty) {
				int value = targetSize[index];
				updatingText = true;
				displayedSize[index] = value;
				sizeInputs[index].setText(String.valueOf(value));
				updatingText = false;
			}
		} else {
			// Remembered for the checkbox handler.
			this.focusedIndex = index;
		}
	}
	
	/**
	 * Hook called after each field edit and each checkbox change; empty here.
	 */
	void onValuesChanged() {
		
	}
	
    /**
     * Per-field watcher that clamps while the user types without rewriting that field. The typed
     * number goes into displayedSize and the clamped one into targetSize; onFocusChange later
     * shows the clamped value.
     */
    public class ResizeTextWatcher implements TextWatcher {
    	final int index;
    	public ResizeTextWatcher(int predicate) {
    		index = predicate;
    	}

		@Override
		public void afterTextChanged(Editable editable) {
			// Skips changes made by the code itself.
			if (index < 0 || updatingText) {
				return;
			}
			String input = editable.toString();
			if (input != null && input.length() > 0) {
				try {
					int value = Integer.valueOf(input);
					if (value != displayedSize[index]) {
						displayedSize[index] = value;
						targetSize[index] = clampDimension(index, value);
					}
				} catch (NumberFormatException e) { }
			}
			onValuesChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	
    }
}
