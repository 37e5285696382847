/*
 * Builds an HSB-plus-opacity color picker that is hosted in a popover and reports the chosen color
 * to a weakly held listener. The `controls` bits set in `setup` decide which sliders and the
 * button row `onContainerAttached` creates. Slider drags go through `onDrag` to the
 * `setSaturation`, `setBrightness` or `setAlpha` step, and each of these funnels into
 * `updateColor`, which repaints thumbs, swatches and track gradients. The hue, saturation,
 * brightness and alpha fields are shared state that each step reads back. `setColor` runs the
 * reverse path, from an ARGB value to HSB slider positions.
 */
package com.ixrerel.PicSayUI;

import IxraRio.CGRect;
import IxraRio.CGSize;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import app.view.AbsoluteLayout;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.widget.CheckerDrawable;
import com.ixrerel.widget.FramedView;
import com.ixrerel.widget.LabelView;
import com.ixrerel.widget.LabeledButton;
import com.ixrerel.widget.Popover;
import app.view.RootLayout;
import com.ixrerel.widget.Slider;
import com.ixrerel.picsayfree.R;

import java.lang.ref.WeakReference;

public class ColorPickerView extends ViewController implements ColorTarget, Popover.PopoverDelegate, Slider.SliderListener {

	public interface ColorListener {
		public void onColorChanged(ColorPickerView picker, int color, int tag);
	}

	public interface ColorDragListener extends ColorListener {
		public void onColorDragged(ColorPickerView picker, int color, int tag, boolean dragging);
	}

	/**
	 * Held weakly, so the caller must keep its own strong reference or notifications silently
	 * stop.
	 */
	private WeakReference<ColorListener> listener;
	/**
	 * `currentColor` is full ARGB. Setting it to the bitwise complement of a target is the idiom
	 * used to make `setColor` skip its equality shortcut.
	 */
	int initialColor, currentColor;
	int tag;
	/**
	 * Bitmask: 0x1 hue, 0x4 saturation, 0x2 brightness, 0x8 opacity, and 0x40 suppresses the
	 * button and swatch row.
	 */
	int controls;
	ColorSlider hueSlider, saturationSlider, brightnessSlider, opacitySlider;
	/**
	 * Set when a drag changed the color, so `onRelease` sends one final non-dragging notification.
	 */
	boolean notifyPending;
	ColorView oldSwatch, newSwatch;
	/**
	 * The hue fields hold the pure hue at full saturation and brightness. `shadeColor` is that hue
	 * blended with the saturation at full brightness, used as the bright end of the brightness
	 * track. `shadedHue` is the pure hue scaled by brightness, used as the saturated end of the
	 * saturation track.
	 */
	int hueRed, hueGreen, hueBlue, shadeColor, shadedHue;
	/**
	 * Both range from 0 to 1.
	 */
	float brightness, saturation;
	/**
	 * Stored already shifted into the top byte, so it can be OR-ed straight into a color.
	 */
	int alpha;
	/**
	 * True once `updateColor` has accepted a change; `onDismissed` only reports the color when
	 * this is set.
	 */
	boolean colorDirty;
	/**
	 * Checkerboard backdrop for the opacity track, created on first use.
	 */
	public BitmapShader shader;
	/**
	 * Six hue stops ending back at red, so a gradient spread evenly across the track covers 0 to
	 * 360 degrees in 60-degree steps.
	 */
	final static int[] hueColors = {
		0xffff0000, 0xffffff00, 0xff00ff00,
		0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000
	};

	public ColorPickerView(ProgressActivity context) {
		super(context);
	}

	/**
	 * Must run before the container is attached. The 300 by 160 offset is replaced with the real
	 * content size at the end of `onContainerAttached`.
	 */
	public ColorPickerView setup(int color, int tag, int controls) {
		this.controls = controls;
		this.tag = tag;
		initialColor = color;
		// The complement never equals `color`, so `setColor` cannot take its early return.
		currentColor = ~color;
		setColor(color);
		setOffset(300, 160);
		// `setColor` marks the color dirty, but an initial value is not a user change.
		colorDirty = false;
		return this;
	}

	/**
	 * Maps degrees (0 to 360) onto a 0–1530 ramp through six 255-step segments. For example, 90
	 * gives round(90 × 4.25) = 383, which falls in the second segment: red = 510 − 383 = 127,
	 * green = 255, blue = 0.
	 */
	void setHue(float value) {
		int hue = Math.round(value * (255/60f));
		int red, green, blue;
		if (hue <= 255) {
			red = 255;
			green = hue;
			blue = 0;
		} else if (hue <= 510) {
			red = 510 - hue;
			green = 255;
			blue = 0;
		} else if (hue <= 765) {
			red = 0;
			green = 255;
			blue = hue - 510;
		} else if (hue <= 1020) {
			red = 0;
			green = 1020 - hue;
			blue = 255;
		} else if (hue <= 1275) {
			red = hue - 1020;
			green = 0;
			blue = 255;
		} else if (hue <= 1530) {
			red = 255;
			green = 0;
			blue = 1530 - hue;
		} else {
			red = 255;
			green = 0;
			blue = 0;
		}
		this.hueRed = red;
		this.hueGreen = green;
		this.hueBlue = blue;

		// The hue thumb always shows the opaque pure hue.
		if (hueSlider != null)
			hueSlider.setColor((red << 16) | (green << 8) | blue | 0xff000000);
	}

	/**
	 * Routes a slider move to the matching setter and sends a dragging notification only when the
	 * color actually changed.
	 */
	@Override
	public void onDrag(View slider, float value) {
		boolean applied;
		if (slider == hueSlider) {
			// Moving hue while saturation, brightness or opacity is zero would leave the result
			// grey, black or invisible, so each of these is raised to full before the new hue is
			// applied.
			if (saturation == 0f) {
				saturation = 1f;
				if (saturationSlider != null)
					saturationSlider.setValue(saturation);
			}
			if (brightness == 0f) {
				brightness = 1f;
				if (brightnessSlider != null)
					brightnessSlider.setValue(brightness);
			}
			if (alpha == 0) {
				alpha = 0xff << 24;
				if (opacitySlider != null)
					opacitySlider.setValue(255f);
			}
			setHue(value);
			// Saturation is reapplied with `finishing` set, so the color and both dependent track
			// gradients are rebuilt from the new hue.
			applied = setSaturation(saturation, true);
		} else if (slider == saturationSlider) {
			applied = setSaturation(value, false);
		} else if (slider == brightnessSlider) {
			applied = setBrightness(value);
		} else if (slider == opacitySlider) {
			applied = setAlpha(value);
		} else {
			applied = false;
		}

		if (applied) {
			notifyPending = true;
			notifyListener(true);
		}
	}

	/**
	 * Keeps an existing reference if the same listener is set again; null clears it.
	 */
	public void setListener(ColorListener listener) {
		if (getListener() != listener)
			this.listener = listener != null ? new WeakReference<ColorListener>(listener) : null;
	}

	public ColorListener getListener() {
		return (listener != null) ? listener.get() : null;
	}

	/**
	 * Sends the final `dragging == false` callback once per drag, and only if that drag changed
	 * the color.
	 */
	@Override
	public void onRelease(View slider, float value) {
		if (notifyPending) {
			notifyPending = false;
			notifyListener(false);
		}
	}

	/**
	 * Fires `onColorChanged` once on dismissal, only when some change was accepted since `setup`.
	 */
	@Override
	public void onDismissed(Popover popover) {
		if (colorDirty) {
			ColorListener listener = getListener();
			if (listener != null)
				listener.onColorChanged(this, currentColor, tag);
		}
	}

	public void dismissPopover(Object sender) {
		ViewController parent = getParent();
		if (parent instanceof Popover)
			((Popover)parent).dismissPopoverAnimated(true);
	}

	@Override
	public void onDetached(Popover popover) {
	}

	/**
	 * Marks the swatch stored as the host popover's tag as selected. This happens whatever the
	 * `appearing` value is.
	 */
	@Override
	public void setAppearing(boolean appearing) {
		super.setAppearing(appearing);
		ViewController parent = getParent();
		if (parent instanceof Popover) {
			Object tag = ((Popover)parent).getTag();
			if (tag instanceof ColorSwatch)
				((ColorSwatch)tag).setSelected(true);
		}
	}

	/**
	 * Clears that swatch's selection, whatever the `presenting` value is.
	 */
	@Override
	public void setPresenting(boolean presenting) {
		super.setPresenting(presenting);
		ViewController parent = getParent();
		if (parent instanceof Popover) {
			Object tag = ((Popover)parent).getTag();
			if (tag instanceof ColorSwatch)
				((ColorSwatch)tag).setSelected(false);
		}
	}

	/**
	 * Blends the pure hue toward white, then scales by brightness. At saturation 0.5 with red hue
	 * (255, 0, 0): base = 127.5, so red = 255 and green = blue = round(127.5) = 128. With
	 * brightness 0.5 the multiplier is 128, and red becomes (255 × 128) & 0xff00 = 0x7F00, shifted
	 * to 0x7F0000.
	 */
	boolean setSaturation(float value, boolean finishing) {
		int red = hueRed, green = hueGreen, blue = hueBlue;
		saturation = value;
		value *= 255f;
		float base = 255f - value;
		red = Math.round(base + value * red / 255f);
		green = Math.round(base + value * green / 255f);
		blue = Math.round(base + value * blue / 255f);

		// Brightness is an integer out of 256, so multiplying and then taking the high byte
		// divides by 256 without floating point. The blue term needs no mask, because at most 255
		// × 256 >> 8 = 255.
		int brightness = Math.round(this.brightness * 256f);
		int color = (((red * brightness) & 0xff00) << 8)
			| (((green * brightness) & 0xff00))
			| (((blue * brightness) >> 8))
			| alpha;
		boolean updated = updateColor(color);
		if (finishing) {
			// the saturation track shows the pure hue at the current brightness
			shadedHue = (((hueRed * brightness) & 0xff00) << 8)
				| ((hueGreen * brightness) & 0xff00) 
				| (hueBlue * brightness) >> 8;
			updateSaturationShader();
		}
		// Rebuilds the brightness track when the color changed. On a finishing call it also does
		// so for nonzero saturation even if the color is unchanged, because a new hue can produce
		// the same color at zero brightness.
		if (updated || (finishing && saturation != 0f)) {
			shadeColor = (red << 16) | (green << 8) | blue;
			updateBrightnessShader();
		}
		return updated;
	}

	/**
	 * Rescales the stored `shadeColor` rather than recomputing from hue, so hue and saturation are
	 * untouched. The saturation track follows only when the color changed.
	 */
	boolean setBrightness(float value) {
		int red = (shadeColor >> 16) & 0xff;
		int green = (shadeColor >> 8) & 0xff;
		int blue = shadeColor & 0xff;
		int brightness = Math.round(value * 256f);
		this.brightness = value;
		int color = (((red * brightness) & 0xff00) << 8)
			| (((green * brightness) & 0xff00))
			| (((blue * brightness) >> 8))
			| alpha;
		boolean updated = updateColor(color);
		if (updated) {
			shadedHue = (((hueRed * brightness) & 0xff00) << 8) |
				((hueGreen * brightness) & 0xff00) | (hueBlue * brightness) >> 8;
			updateSaturationShader();
		}
		return updated;
	}

	/**
	 * `value` comes from the opacity slider's 0–255 range. RGB is kept and only the top byte is
	 * replaced.
	 */
	boolean setAlpha(float value) {
		int alpha = Math.round(value) << 24;
		this.alpha = alpha;
		return updateColor((this.currentColor & 0xffffff) | alpha);
	}

	/**
	 * Pushes the color into the host popover's swatch first, then tells a drag-aware listener. A
	 * plain `ColorListener` only hears about changes at dismissal.
	 */
	void notifyListener(boolean animating) {
		syncToPicker();

		Object listener = getListener();
		if (listener instanceof ColorDragListener)
			((ColorDragListener)listener).onColorDragged(this, currentColor, tag, animating);
	}

	/**
	 * Has the side effect of dismissing the hosting popover; it returns false when not hosted in
	 * one.
	 */
	@Override
	public boolean isCancellable() {
		ViewController controller = getParent();
		if (controller instanceof Popover) {
			((Popover)controller).dismissPopoverAnimated(true);
			return true;
		}
		return false;
	}

	/**
	 * Returns true and marks the color dirty only on a change to the full ARGB value. A change
	 * that touches only alpha skips the saturation and brightness thumbs and the opacity track.
	 */
	boolean updateColor(int color) {
		if (color != this.currentColor) {
			// Forcing both alphas opaque means this comparison detects RGB changes only.
			int olda = this.currentColor | 0xff000000, newa = color | 0xff000000;
			this.currentColor = color;
			colorDirty = true;
			if (olda != newa) {
				if (saturationSlider != null)
					saturationSlider.setColor(newa);
				if (brightnessSlider != null)
					brightnessSlider.setColor(newa);
				updateOpacityShader();
			}
			// The opacity thumb and new swatch show the translucent color, so they update on every
			// change, including alpha-only changes.
			if (opacitySlider != null)
				opacitySlider.setColor(color);
			if (newSwatch != null)
				newSwatch.setColor(color);
			return true;
		}
		return false;
	}

	/**
	 * The left end is the grey that zero saturation gives at the current brightness, which is the
	 * largest channel of `shadedHue`. For example, (0x80, 0x40, 0x00) gives left 0x808080 and
	 * right 0x804000.
	 */
	void updateSaturationShader() {
		if (saturationSlider == null)
			return;

		int red = (shadedHue >> 16) & 0xff;
		int green = (shadedHue >> 8) & 0xff;
		if (green > red)
			red = green;
		int blue = (shadedHue & 0xff);
		if (blue > red)
			red = blue;

		Rect bounds = saturationSlider.getBounds();
		saturationSlider.setContentShader(new LinearGradient(
			bounds.left, 0, bounds.right, 0,
			(red << 16) | 0xff000000 | (red << 8) | red,
			shadedHue | 0xff000000, Shader.TileMode.CLAMP));
	}

	/**
	 * Runs from black at zero brightness to the saturated hue at full brightness.
	 */
	void updateBrightnessShader() {
		if (brightnessSlider == null)
			return;

		Rect bounds = brightnessSlider.getBounds();
		brightnessSlider.setContentShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
			0xff000000, shadeColor | 0xff000000, Shader.TileMode.CLAMP));
	}

	/**
	 * Lays a gradient from fully transparent to fully opaque current RGB over a checkerboard, so
	 * the transparency is visible.
	 */
	void updateOpacityShader() {
		if (opacitySlider == null)
			return;
		Rect bounds = opacitySlider.getBounds();
		// The checker is aligned to the slider bounds at first creation and reused afterward.
		if (shader == null) {
			shader = CheckerDrawable.createCheckerShader();
			Matrix m = new Matrix();
			m.postTranslate(bounds.left, bounds.top);
			shader.setLocalMatrix(m);
		}

		opacitySlider.setContentShader(new ComposeShader(shader, 
			new LinearGradient(bounds.left, 0, bounds.right, 0,
				currentColor & 0x00ffffff, 0xff000000 | this.currentColor, 
				Shader.TileMode.CLAMP), PorterDuff.Mode.SRC_OVER));
	}

	/**
	 * Converts ARGB to hue (degrees), saturation and brightness, moves the sliders, then applies
	 * the exact color. It ignores a value equal to the current one.
	 */
	@Override
	public void setColor(int color) {
		if (currentColor == color)
			return;
		int red = (color >> 16) & 0xff, green = (color >> 8) & 0xff, blue = color & 0xff;
		int min, max, delta;
		if (green > red) {
			min = red;
			max = green;
		} else if (green < red) {
			min = green;
			max = red;
		} else {
			min = max = red;
		}
		// `blue` adjusts only one bound. When it exceeds `max` it cannot also be below `min`,
		// because `min` ≤ `max`.
		if (blue > max) max = blue; else if (blue < min) min = blue;
		delta = max - min;
		// Black (max 0) and greys (delta 0) get saturation 0 and hue 0.
		float hue, saturation = (max != 0) ? (delta / (float)max) : 0;
		if (delta == 0)
			hue = 0f;
		else if (max == red) {
			// Example: 0xff8040 has max 255 (red) and delta 191, so hue = 360 + 64 × 60 / 191 ≈
			// 380.1, wrapped to about 20.1. The 360 offset keeps negative results in range.
			hue = 360f + ((green - blue) * 60f / delta);
			if (hue >= 360f) hue -= 360f;
		} else if (max == green) {
			hue = 120f + ((blue - red) * 60f / delta);
		} else {
			hue = 240f + ((red - green) * 60f / delta);
		}

		brightness = max / 255f;
		this.saturation = saturation;

		if (hueSlider != null)
			hueSlider.setValue(hue);
		if (brightnessSlider != null)
			brightnessSlider.setValue(brightness);
		if (saturationSlider != null)
			saturationSlider.setValue(saturation);
		alpha = color & 0xff000000;
		// The unsigned shift gives 0–255 for the top byte; a signed shift would go negative for
		// alphas of 0x80 and above.
		if (opacitySlider != null)
			opacitySlider.setValue(alpha >>> 24);

		// The hue fields must be set first, because `applyColor` derives the track colors from
		// them.
		setHue(hue);
		applyColor(color, true);
	}

	/**
	 * Like `setSaturation`, except it stores the given color exactly instead of rebuilding it from
	 * HSB, so rounding cannot alter a color chosen directly. It still derives the track colors
	 * from the hue and saturation fields.
	 */
	boolean applyColor(int color, boolean finishing) {
		int red = hueRed, green = hueGreen, blue = hueBlue;
		boolean updated = updateColor(color);
		if (finishing) {
			int brightness = Math.round(this.brightness * 256f);
			shadedHue = (((red * brightness) & 0xff00) << 8) |
				((green * brightness) & 0xff00) | (blue * brightness) >> 8;
			updateSaturationShader();
		}
		if (updated || (finishing && saturation != 0f)) {
			float value = this.saturation * 255f;
			float base = 255f - value;
			red = Math.round(base + value * red / 255f);
			green = Math.round(base + value * green / 255f);
			blue = Math.round(base + value * blue / 255f);
			this.shadeColor = (red << 16) | (green << 8) | blue;
			updateBrightnessShader();
		}
		return updated;
	}

	/**
	 * Only acts when the host popover's tag is a `ColorSwatch`.
	 */
	public void syncToPicker() {
		ViewController parent = getParent();
		if (parent instanceof Popover) {
			Object tag = ((Popover)parent).getTag();
			if (tag instanceof ColorSwatch)
				((ColorSwatch)tag).setColor(currentColor);
		}
	}

	@Override
	public void createContainer() {
		CGSize size = getTranslation();
		AbsoluteLayout layout = new RootLayout(getHostContext());
		AbsoluteLayout.setFrame(layout, 0, 0, size.width, size.height).setGravity(18);
		setContainer(layout);
	}

	@Override
	public void onChildRemoved(ViewController controller) {
		if (controller instanceof Popover)
			((Popover)controller).setListener(this);
		super.onChildRemoved(controller);
	}

	public void notifyChanged() {
		notifyListener(false);
	}

	/**
	 * A tapped swatch contributes its RGB while the current alpha is kept. For example, current
	 * 0x80… with swatch 0xff112233 gives 0x80112233. If the current alpha is 0, the swatch's own
	 * alpha is used.
	 */
	final View.OnClickListener swatchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ColorView swatch = (ColorView)v;
			int color = swatch.getValue(), targetAlpha = currentColor & ~0xffffff;
			if (targetAlpha != 0)
				color = (color & 0xffffff) | targetAlpha;

			if (currentColor != color) {
				setColor(color);
				notifyChanged();
			}
		}
	};

	/**
	 * Lays out the optional button row, then one row per enabled slider, and finally re-applies
	 * the current color so the new sliders and tracks reflect it.
	 */
	@Override
	public void onContainerAttached() {
		final AbsoluteLayout layout = (AbsoluteLayout)getDocuments();
		final CGSize size = layout.getLayoutSize();
		final float width = size.width;
		final float height = size.height;
		final Context context = layout.getContext();
		
		// Top margin used when the button row is suppressed.
		float y = 16f;

		// 0x40: no button row
		if ((controls & 0x40) == 0) {
			final float buttonHeight = 60f;
			y = buttonHeight + 4f;

			View exitButton = null;
			ViewController parent = getParent();
			// A popover at index 8 gets a done-style button; all others get the up-style button.
			if (parent instanceof Popover && parent.getIndex() == 8) {
				exitButton = new FramedView(context,
					R.raw.done, 0, buttonHeight);
			}
			if (exitButton == null) {
				exitButton = new LabeledButton(context, false,
					R.raw.up, 0, buttonHeight);
			}
			if (exitButton != null) {
				CGRect r = AbsoluteLayout.getLayoutRect(exitButton);
				AbsoluteLayout.setFrame(exitButton,
					width - r.width - 4f, 0f, r.width, r.height).setGravity(36);
				layout.addView(exitButton);

				exitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismissPopover(view);
					}
				});
			}

			// Centres two 72-wide swatches in the 60-high row. For example, a width of 300 gives a
			// left edge of 78 and a top of 12.
			float swatchTop = (buttonHeight - 36f) / 2f;
			float swatchWidth = 72f;
			float swatchLeft = (width - swatchWidth * 2f) / 2f;

			oldSwatch = new ColorView(context);
			AbsoluteLayout.setFrame(oldSwatch, swatchLeft, swatchTop, swatchWidth, 36f);
			// The old swatch shows the color from `setup`. Tapping it goes through `swatchClick`
			// and restores that color's RGB.
			oldSwatch.setColor(initialColor);
			oldSwatch.setOnClickListener(swatchClick);
			layout.addView(oldSwatch);

			newSwatch = new ColorView(context);
			AbsoluteLayout.setFrame(newSwatch, swatchLeft + swatchWidth, swatchTop, 
				swatchWidth, 36f);
			newSwatch.setColor(currentColor);
			// Tapping the new swatch accepts the current color by dismissing the picker.
			newSwatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismissPopover(view);
				}
			});
			layout.addView(newSwatch);
		}

		final float labelSpace = 16f;
		final float labelHeight = 12f, valueHeight = 20f;
		final float labelSpread = 4f;
		final float rowHeight = 44f;
		// Each enabled slider adds `rowHeight`, in the order hue, saturation, brightness, opacity,
		// whatever the bit order.
		float top = y + labelSpread;
		final Rect padding;

		TextPaint textPaint = new TextPaint(
			Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG|Paint.DEV_KERN_TEXT_FLAG);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
		textPaint.setTextSize(13f * Scale.scale);
		textPaint.setColor(0x99ffffff);
		TextPaint alignedPaint = new TextPaint(textPaint);
		alignedPaint.setTextAlign(Paint.Align.RIGHT);
		alignedPaint.setColor(0xffdddddd);

		Drawable shadow = null;
		if (shadow != null) {
			padding = new Rect();
			shadow.getPadding(padding);
		} else {
			padding = null;
		}

		String string;
		LabelView label;
		SignedValueLabel text;
		ColorSlider slider;
		Rect bounds;

		// 0x1: hue slider
		if ((controls & 0x1) != 0) {
			slider = new ColorSlider(context);
			slider.layoutSlider(0f, top, width, valueHeight, labelSpace);
			hueSlider = slider;
			// Slider values here are degrees, matching `setHue` and `setColor`.
			slider.setMaximumValue(360f);
			bounds = slider.getBounds();
			slider.setContentShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
				hueColors, null, Shader.TileMode.CLAMP));

			if (padding != null) {
				AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams)slider.getLayoutParams();
				View shadowOverlay = new View(context);
				AbsoluteLayout.setFrame(shadowOverlay,
					lp.x + bounds.left - padding.left, lp.y + bounds.top - padding.top,
					bounds.width() + padding.left + padding.right,
					bounds.height() + padding.top + padding.bottom);
				shadowOverlay.setBackgroundDrawable(null);
				layout.addView(shadowOverlay);
			}

			string = context.getString(R.string.color_hue);
			label = new LabelView(context);
			label.setText(string);
			label.layoutText(textPaint, 0f);
			CGRect r = AbsoluteLayout.getLayoutRect((View)label);
			float right1 = labelSpace + r.width;
			AbsoluteLayout.setFrame(label, labelSpace, labelHeight + top - r.height - 6f, r.width, r.height);
			layout.addView(label);
			// Shows the raw degree value with a degree sign.
			text = new SignedValueLabel(context, false, true, (char)0x00b0, 1f);
			text.layoutText(alignedPaint, 0f);
			AbsoluteLayout.setFrame(text, width - labelSpace - 50f, labelHeight + top - r.height - 6f, 50f, AbsoluteLayout.getLayoutRect((View)text).height);
			layout.addView(text);
			slider.setValueLink(text);
			
			layout.addView(slider);
			slider.setDelegate(this);

			top += rowHeight;
		}

		// 0x4: saturation slider
		if ((controls & 0x4) != 0) {
			slider = new ColorSlider(context);
			slider.layoutSlider(0f, top, width, valueHeight, labelSpace);
			saturationSlider = slider;

			if (padding != null) {
				bounds = slider.getBounds();
				AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams)slider.getLayoutParams();
				View shadowOverlay = new View(context);
				AbsoluteLayout.setFrame(shadowOverlay,
					lp.x + bounds.left - padding.left, lp.y + bounds.top - padding.top,
					bounds.width() + padding.left + padding.right,
					bounds.height() + padding.top + padding.bottom);
				shadowOverlay.setBackgroundDrawable(null);
				layout.addView(shadowOverlay);
			}

			string = context.getString(R.string.color_saturation);
			label = new LabelView(context);
			label.setText(string);
			label.layoutText(textPaint, 0f);
			CGRect r = AbsoluteLayout.getLayoutRect((View)label);
			float right1 = labelSpace + r.width;
			AbsoluteLayout.setFrame(label, labelSpace, labelHeight + top - r.height - 6f, r.width, r.height);
			layout.addView(label);
			// Saturation 0–1 is displayed times 100 as a percentage.
			text = new SignedValueLabel(context, false, true, '%', 100f);
			text.layoutText(alignedPaint, 0f);
			AbsoluteLayout.setFrame(text, width - labelSpace - 50f, labelHeight + top - r.height - 6f, 50f, AbsoluteLayout.getLayoutRect((View)text).height);
			layout.addView(text);
			slider.setValueLink(text);
			
			layout.addView(slider);
			slider.setDelegate(this);

			top += rowHeight;
		}

		// 0x2: brightness slider
		if ((controls & 0x2) != 0) {
			slider = new ColorSlider(context);
			slider.layoutSlider(0f, top, width, valueHeight, labelSpace);
			brightnessSlider = slider;

			if (padding != null) {
				bounds = slider.getBounds();
				AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams)slider.getLayoutParams();
				View shadowOverlay = new View(context);
				AbsoluteLayout.setFrame(shadowOverlay,
					lp.x + bounds.left - padding.left, lp.y + bounds.top - padding.top,
					bounds.width() + padding.left + padding.right,
					bounds.height() + padding.top + padding.bottom);
				shadowOverlay.setBackgroundDrawable(null);
				layout.addView(shadowOverlay);
			}

			string = context.getString(R.string.color_brightness);
			label = new LabelView(context);
			label.setText(string);
			label.layoutText(textPaint, 0f);
			CGRect r = AbsoluteLayout.getLayoutRect((View)label);
			float right1 = labelSpace + r.width;
			AbsoluteLayout.setFrame(label, labelSpace, labelHeight + top - r.height - 6f, r.width, r.height);
			layout.addView(label);
			text = new SignedValueLabel(context, false, true, '%', 100f);
			text.layoutText(alignedPaint, 0f);
			AbsoluteLayout.setFrame(text, width - labelSpace - 50f, labelHeight + top - r.height - 6f, 50f, AbsoluteLayout.getLayoutRect((View)text).height);
			layout.addView(text);
			slider.setValueLink(text);
			
			layout.addView(slider);
			slider.setDelegate(this);

			top += rowHeight;
		}

		// 0x8: opacity slider
		if ((controls & 0x8) != 0) {
			slider = new ColorSlider(context);
			slider.layoutSlider(0f, top, width, valueHeight, labelSpace);
			opacitySlider = slider;
			// Uses the byte range directly, so `setAlpha` can shift the value into the top byte.
			slider.setMaximumValue(255f);

			if (padding != null) {
				bounds = slider.getBounds();
				AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams)slider.getLayoutParams();
				View shadowOverlay = new View(context);

				AbsoluteLayout.setFrame(shadowOverlay,
					lp.x + bounds.left - padding.left, lp.y + bounds.top - padding.top,
					bounds.width() + padding.left + padding.right,
					bounds.height() + padding.top + padding.bottom);				
				shadowOverlay.setBackgroundDrawable(null);
				layout.addView(shadowOverlay);
			}

			string = context.getString(R.string.color_opacity);
			label = new LabelView(context);
			label.setText(string);
			label.layoutText(textPaint, 0f);
			CGRect r = AbsoluteLayout.getLayoutRect((View)label);
			float right1 = labelSpace + r.width;
			AbsoluteLayout.setFrame(label, labelSpace, labelHeight + top - r.height - 6f, r.width, r.height);
			layout.addView(label);
			// Scales 0–255 to a percentage, so 255 shows 100.
			text = new SignedValueLabel(context, false, true, '%', 100f / 255f);
			text.layoutText(alignedPaint, 0f);
			AbsoluteLayout.setFrame(text, width - labelSpace - 50f, labelHeight + top - r.height - 6f, 50f, AbsoluteLayout.getLayoutRect((View)text).height);
			layout.addView(text);
			slider.setValueLink(text);

			layout.addView(slider);
			slider.setDelegate(this);
			top += rowHeight;
		}

		y = top - labelSpread;

		// Passing the complement defeats `setColor`'s equality check, pushing the current state
		// into the sliders just created. The saved dirty flag is restored so that layout does not
		// count as a user change.
		boolean savedDirty = colorDirty;
		int color = currentColor;
		currentColor = ~color;
		setColor(color);
		colorDirty = savedDirty;

		// Reports the full width and the height actually used by the rows.
		setOffset(width, y);
	}

}
