/*
 * Builds a color-picker panel with up to four sliders (hue, saturation, brightness, opacity) above
 * an optional swatch button. init splits the starting ARGB color into hue, saturation and
 * brightness, and creates only the sliders the option bits ask for, stacking each above the last
 * by view id. setHue turns the stored hue, saturation and brightness into the shared color fields
 * and sends the result to the swatch through setColor. onMeasure sizes a fixed-width panel and
 * places the buttons; onLayout moves the children into that panel and rebuilds the slider
 * gradients.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixrerel.picsayfree.R;

public class ColorPickerView extends DismissLayout {
	/**
	 * Swatch drawable for the color button; its color field holds the current ARGB result, so it
	 * must exist before setHue or setColor run.
	 */
	MaskedBitmapDrawable pattern;
	/**
	 * saturation runs 0–255 and brightnessScale is an 8.8 fixed-point multiplier where 256 means
	 * unchanged; hueRed/Green/Blue hold the fully saturated hue, hueColor that hue blended toward
	 * white, pureColor the saturated hue at the current brightness, alphaMask only the alpha byte.
	 */
	int pureColor, hueColor, alphaMask, hueRed, hueGreen, hueBlue, saturation, brightnessScale;
	SliderView brightnessSlider, hueSlider, saturationSlider, opacitySlider;
	Button alphaButton, colorButton;
	BitmapDrawable colorDrawable;
	/**
	 * Seven stops from red back to red, spaced evenly by the gradient, so each step spans 60
	 * degrees of hue.
	 */
	static final int[] hueColors = { 
		0xFFFF0000,0xFFFFFF00,0xFF00FF00,0xFF00FFFF,0xFF0000FF,0xFFFF00FF,0xFFFF0000
	};
	
	public ColorPickerView(Context context) {
		super(context);
		
        setFocusable(true);
        setFocusableInTouchMode(true);
        background = getResources().getDrawable(R.drawable.panel);
	}
	
	/**
	 * Option bits: 8 adds the opacity slider, any of 7 adds the hue slider,
	 * 2 also adds saturation and 4 also adds brightness.
	 */
	public void init(int options, int color, int buttonTitle, int buttonImage) {
		// Kept separately so setHue can rebuild the color from hue, saturation and brightness
		// without losing its alpha.
		alphaMask = color & 0xFF000000;

		float textSize = 12.0f;
		int titleId = 100;
		Context context = getContext();
		Resources resources = getResources();
		// A negative title means no button, and zero selects the default label; the button takes
		// id 100, which the sliders stack above.
		if (buttonTitle >= 0) {
			final Button button = new Button(context);
			button.setId(titleId);
			button.setOnClickListener(new SwatchClickListener(this));
			button.setText(resources.getString(buttonTitle > 0 ? buttonTitle : R.string.color_setcolor));
			addView(button);
			colorButton = button;
			button.requestFocus();
			
			textSize = button.getTextSize();
		}
		if (textSize > 16.0f) textSize = 16.0f;
		// Track height shrinks as text grows: 30 minus the rounded-up text size, so 12 gives 18
		// and the 16 cap gives 14.
		int height = (int)FloatMath.ceil(textSize) - 14;
		height = 16 - height;
		if (height < 10) height = 10;
		// stacked sliders overlap each other by the label height
		final int labelHeight = (int)FloatMath.ceil(textSize) + 2;
		// Bottom padding for a stacked slider is the label height plus 4, so text size 12 gives
		// label 14 and spacing 18.
		int vSpacing = (labelHeight + 2 + 2);
		if ((options & 8) != 0) {
			//opacity
			final SliderView slider = new SliderView(this, context);
			opacitySlider = slider;
			slider.textPaint.setTextSize(textSize);
			slider.label = resources.getString(R.string.color_opacity);
			slider.trackHeight = -1;
			slider.setPadding(25, 0, 25, 16);
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ABOVE, 100);
			// titleId holds the id of the view stacked most recently, so each later slider goes
			// above it; from the bottom up the order is opacity 106, brightness 105, saturation
			// 104, hue 103.
			slider.setId(titleId = 106);
			// Opacity in percent from the alpha byte: 0xFF gives 100 and 0x80 gives about 50.2;
			// the slider floor is 1.
			slider.setRange(1.0f, 100.0f, (color >> 24 & 0xFF) / 2.55f, 1.0f);
			slider.valueText = AppHelpers.floatToFixed(slider.value) + "%";
			slider.setListener(new AlphaListener(this));
			addView(slider, params);
		}
		if ((options & 7) != 0) {
			final boolean sat = (options & 2) != 0;
			final boolean brit = (options & 4) != 0;
			pattern = new MaskedBitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.btn_color_transparency_grid), BitmapFactory.decodeResource(resources, R.drawable.btn_color_multiply));
			// Standard RGB-to-HSV conversion. For 0xFF808040 the max is 128 and the min 64, so
			// saturation is 50; red wins its tie with green, giving hue (128-64)*60/64+360 = 420,
			// wrapped to 60.
			int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
			int maxRGB = g > r ? (g > b ? g : b) : (r > b ? r : b),
				minRGB = g < r ? (g < b ? g : b) : (r < b ? r : b);
			// Black (max 0) counts as fully saturated, which avoids a division by zero.
			float floatSat = (maxRGB == 0) ? 100.0f : (((maxRGB - minRGB) * 100.0f) / maxRGB);
			float floatHue; 
			// Grays have no hue and get 0.
			if ((maxRGB - minRGB) == 0) floatHue = 0.0f;
			else if (maxRGB == r) {
				floatHue = (g - b) * 60.0f / (maxRGB - minRGB) + 360.0f;
				if (floatHue >= 360) floatHue -= 360;
			} else if (maxRGB == g) floatHue = (b - r) * 60.0f / (maxRGB - minRGB) + 120.0f;
			else floatHue = (r - g) * 60.0f / (maxRGB - minRGB) + 240.0f;
			// Without a saturation slider the color stays fully saturated (255), and without a
			// brightness slider the scale is 256, so setHue leaves the channels unscaled; a max of
			// 128 gives (128<<8)/255 = 128.
			saturation = sat ? AppHelpers.floatToFixed(2.55f * floatSat) : 255;
			brightnessScale = brit ? (maxRGB << 8) / 255 : 256;
			// Reads saturation and brightnessScale, so those two must be assigned first.
			setHue(floatHue);
			// Restores the exact starting color over the one setHue rebuilt, so rounding in the
			// round trip does not change the initial swatch.
			pattern.color = color;
			
			if (brit) {
				final SliderView slider = new SliderView(this, context);
				brightnessSlider = slider;
				slider.trackHeight = height;
				slider.textPaint.setTextSize(textSize);
				slider.label = resources.getString(R.string.color_brightness);
				slider.setRange(0.0f, 100.0f, maxRGB / 2.55f, 1.0f);
				slider.valueText = AppHelpers.floatToFixed(slider.value) + "%";
				slider.setListener(new BrightnessListener(this));
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// With another slider below, pad by vSpacing and pull up by the label height so
				// the stack overlaps; directly above the button a fixed padding of 24 is used
				// instead.
				if (titleId != 100) {
					slider.setPadding(25, 0, 25, vSpacing);
					params.bottomMargin = -labelHeight;
				} else slider.setPadding(25, 0, 25, 24);
				params.addRule(RelativeLayout.ABOVE, titleId);
				slider.setId(titleId = 105);
				addView(slider, params);
			}
			
			if (sat) {
				final SliderView slider = new SliderView(this, context);
				saturationSlider = slider;
				slider.trackHeight = height;
				slider.textPaint.setTextSize(textSize);
				slider.label = resources.getString(R.string.color_saturation);
				slider.setRange(0, 100.0f, floatSat, 1.0f);
				slider.valueText = AppHelpers.floatToFixed(slider.value) + "%";
				slider.setListener(new OpacityListener(this));
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				if (titleId != 100) {
					slider.setPadding(25, 0, 25, vSpacing);
					params.bottomMargin = -labelHeight;
				} else slider.setPadding(25, 0, 25, 24);
				params.addRule(RelativeLayout.ABOVE, titleId);
				slider.setId(titleId = 104);
				addView(slider, params);
			}
			
			final SliderView slider = new SliderView(this, context);
			hueSlider = slider;
			slider.trackHeight = height;
			slider.textPaint.setTextSize(textSize);
			slider.label = resources.getString(R.string.color_hue);
			slider.setRange(0, 360.0f, floatHue, 1.0f);
			slider.valueText = AppHelpers.floatToFixed(slider.value) + "°";
			slider.setListener(new RotationListener(this));
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			if (titleId != 100) {
				slider.setPadding(25, 0, 25, vSpacing);
				params.bottomMargin = -labelHeight;
			} else slider.setPadding(25, 0, 25, 24);
			params.addRule(RelativeLayout.ABOVE, titleId);
			slider.setId(103);
			addView(slider, params);
		}
		
		if (colorButton != null) {
			// An explicit image takes the swatch's place; otherwise the color pattern is shown at
			// the right of the button when a hue option created it.
			if (buttonImage > 0) {
				final Drawable icon = new BitmapDrawable(BitmapFactory.decodeResource(resources, buttonImage));
				if (icon != null) {
					icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
					colorButton.setCompoundDrawables(null, null, icon, null);
				}
			} else if (pattern != null) {
				pattern.setBounds(0, 0, pattern.getIntrinsicWidth(), pattern.getIntrinsicHeight());
				colorButton.setCompoundDrawables(null, null, pattern, null);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// bounds is the centered panel rectangle set in onMeasure.
		background.setBounds(bounds);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// shift the children into the centered panel
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			// super laid the children out in a panel-width box starting at x 0 (see onMeasure), so
			// each visible child is moved right by the panel's left edge.
			if (child.getVisibility() != View.GONE) child.offsetLeftAndRight(bounds.left);
		}
		// Gradients need the slider bounds, which are only known after layout, so they are rebuilt
		// on every layout pass.
		final SliderView hue = hueSlider;
		if (hue != null) {
			if (hue.outlinePaint == null) hue.outlinePaint = new Paint(Paint.DITHER_FLAG);
			final Rect rect = hue.bounds;
			hue.outlinePaint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.top,
					hueColors, null, Shader.TileMode.CLAMP));
		}
		final SliderView sat = saturationSlider;
		if (sat != null) {
			if (sat.outlinePaint == null) sat.outlinePaint = new Paint(Paint.DITHER_FLAG);
			updateSaturationGradient();
		}
		final SliderView brit = brightnessSlider;
		if (brit != null) {
			if (brit.outlinePaint == null) brit.outlinePaint = new Paint(Paint.DITHER_FLAG);
			updateBrightnessGradient();
		}
	}
	
	void setColor(int color) {
		pattern.color = color;
		if (colorButton != null) colorButton.invalidate();
		if (alphaButton != null) {
			// color>>23 & 0x1FE is twice the alpha byte, so the button alpha is 64 plus two thirds
			// of it: alpha 0 gives 64 and 255 gives 234.
			int alpha = ((color >> 23 & 0x1FE) / 3) + 64;
			colorDrawable.setAlpha(alpha);
			alphaButton.invalidate();
		}
	}
	
	void updateBrightnessGradient() {
		final SliderView slider = brightnessSlider;
		if (slider != null) {
			final Rect rect = slider.bounds;
			// Runs from black to hueColor at full brightness, so the track previews every
			// brightness of the current hue and saturation.
			slider.outlinePaint.setShader(new LinearGradient(rect.left, rect.top + 0, rect.right, rect.top + 0,
					0xFF000000, hueColor | 0xFF000000, Shader.TileMode.CLAMP));
			slider.invalidate(rect);
		}
	}
	
	void updateSaturationGradient() {
		final SliderView slider = saturationSlider;
		if (slider != null) {
			final Rect rect = slider.bounds;
			// Runs from the gray whose level equals pureColor's largest channel to pureColor
			// itself, that is from zero to full saturation at the current brightness.
			int maxRGB = pureColor >> 16 & 0xFF, tempRGB = pureColor >> 8 & 0xFF;
			if (tempRGB > maxRGB) maxRGB = tempRGB;
			tempRGB = pureColor & 0xFF;
			if (tempRGB > maxRGB) maxRGB = tempRGB;
			slider.outlinePaint.setShader(new LinearGradient(rect.left, rect.top + 0, rect.right, rect.top + 0,
					0xFF000000 | (maxRGB << 16) | (maxRGB << 8) | maxRGB, 0xFF000000 | pureColor , Shader.TileMode.CLAMP));
			slider.invalidate(rect);
		}
	}
	
	void setHue(float hue) {
		int r, g, b;
		// Maps 0–360 degrees onto 0–1530 as six 255-wide ramps between primary and secondary
		// colors; 60 degrees gives 255, pure yellow, and anything past 1530 falls back to red.
		final int mangledHue = Math.round(hue * 4.25f); //0xFF / 60
		if (mangledHue <= 0xFF) { r = 0xFF; g = mangledHue; b = 0x00; }
		else if (mangledHue <= 0x1FE) { r = 0x1FE - mangledHue; g = 0xFF; b = 0x00; }
		else if (mangledHue <= 0x2FD) { r = 0x00; g = 0xFF; b = mangledHue - 0x1FE; }
		else if (mangledHue <= 0x3FC) { r = 0x00; g = 0x3FC - mangledHue; b = 0xFF; }
		else if (mangledHue <= 0x4FB) { r = mangledHue - 0x3FC; g = 0x00; b = 0xFF; 	}
		else if (mangledHue <= 0x5FA) { r = 0xFF; g = 0x00; b = 0x5FA - mangledHue; }
		else { r = 0xFF; g = 0x00; b = 0x00; }
		hueRed = r;
		hueGreen = g;
		hueBlue = b;
		final int saturation = this.saturation;
		final int compl = (0xFF - saturation);
		// Blends toward white by saturation: each channel becomes (255-s) + c*s/255, so s 0 yields
		// white and s 255 keeps the hue.
		r = compl + (r * saturation / 255);
		g = compl + (g * saturation / 255);
		b = compl + (b * saturation / 255);
		hueColor = (r << 16) | (g << 8) | b;
		final int brightness = brightnessScale;
		// fully saturated hue at the current brightness
		pureColor = ((hueRed * brightness & 0xFF00) << 8) | (hueGreen * brightness & 0xFF00) | (hueBlue * brightness >> 8);
		// Scales by brightnessScale in 8.8 fixed point: the mask keeps the high byte of each
		// product and the shifts place it in the red, green or blue byte, so 255*256 = 0xFF00
		// stays 0xFF.
		r = (r * brightness & 0xFF00) << 8;
		g = g * brightness & 0xFF00;
		b = b * brightness >> 8;
		setColor(r | g | b | alphaMask);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int realWidthSpec = MeasureSpec.getMode(widthMeasureSpec),
			realHeightSpec = MeasureSpec.getMode(heightMeasureSpec);
		int realWidth = MeasureSpec.getSize(widthMeasureSpec),
			realHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Panel height is 290 with every slider, minus 60 per missing color slider and 35 without
		// opacity, plus 9; hue and opacity alone give 290-120+9 = 179.
		int temp = 290;
		if (hueSlider == null) temp -= 60;
		if (saturationSlider == null) temp -= 60;
		if (brightnessSlider == null) temp -= 60;
		if (opacitySlider == null) temp -= 35;
		temp += 9;
		final Rect rect = bounds;
		// The panel is 318 wide and centered; in a view 480 wide its left edge falls at 81.
		rect.left = (realWidth - 318) / 2;
		rect.right = rect.left + 318;
		rect.top = 0;
		rect.bottom = rect.top + temp;
		LayoutParams params;
		// With a second button, both are 126 wide at the bottom, the color button on the left and
		// this one on the right (or centered when alone); otherwise the color button is centered
		// at its natural width.
		if (alphaButton != null) {
			params = new LayoutParams(126, LayoutParams.WRAP_CONTENT);

			if (colorButton == null) params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				else {
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.rightMargin = 25;
				}
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = 9;
			alphaButton.setLayoutParams(params);
			params = new LayoutParams(126, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.leftMargin = 25;
		} else {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		if (colorButton != null) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = 9;
			// Layout params are set before super.onMeasure so they take effect in this same pass.
			colorButton.setLayoutParams(params);
			colorButton.setMinWidth(126);
		}
			
		// Children are measured against the panel size using the parent's modes, while the view
		// itself claims the whole offered size so that the panel can be centered inside it.
		super.onMeasure(MeasureSpec.makeMeasureSpec(rect.width(), realWidthSpec), MeasureSpec.makeMeasureSpec(rect.height(), realHeightSpec));
		setMeasuredDimension(realWidth, realHeight);
	}
}
