/*
 * Works out the pixel size an image should be decoded at, sets a matching power-of-two
 * inSampleSize on the request's BitmapFactory.Options, and hands the size to a SelectionListener.
 * showResolutionDialog either picks one size itself or shows a list of three candidate sizes. When
 * it shows the list, it keeps the listener, request, target and sizes in fields so onClick can
 * report the chosen pair. The listener is cleared once a choice is reported, and onDismiss checks
 * it before sending zeros and nulls for a dialog closed without a choice.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.ixrerel.picsayfree.R;

public class ResolutionDialogHelper implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	protected SelectionListener listener;
	private ImageRequest imageInfo;
	private Object target;
	private Context context;
	public CheckBox defaultCheckBox;
	/**
	 * Three width/height pairs offered in the dialog; item position times two indexes a pair. Set
	 * only when the dialog is shown.
	 */
	int[] scaledSizes;

	public ResolutionDialogHelper(Context context) {
		this.context = context;
	}

	/**
	 * Returns the shown dialog, or null when a size went straight to the listener; the source size
	 * comes from the options' outWidth and outHeight.
	 */
	public AlertDialog showResolutionDialog(final ImageRequest imageInfo, boolean forceDialog, SelectionListener listener, Object target) {
		int xMul;

		BitmapFactory.Options options = imageInfo.options;
		int width = options.outWidth;
		int height = options.outHeight;
		Context context = this.context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlertDialog dialog = null;
		// Direct path: when MenuListAdapter.enabled is set, the pref_help key exists or the
		// current time exceeds the fixed constant, no dialog is shown and the image is fitted
		// inside 480 by 320 in its own orientation. The flag is set so later calls take this path
		// at once.
		if(MenuListAdapter.enabled || prefs.contains("pref_help") || System.currentTimeMillis() > 1246792874157L) {
			MenuListAdapter.enabled = true;
			int tw;
			int th;
			if(width > height) {
				// Landscape example: 2048x1536 gives min(480/2048, 320/1536) = 0.2083, so the
				// target is 427x320; an image already inside the box keeps its size.
				float factor = 480f/width;
				float w = 320f/height;
				if(!(factor < w)) {
					factor = w;
				}
				if(factor < 1.00f) {
					tw = Math.round(factor * (float) width);
					if(tw <= 0) {
						tw = 1;
					}
					th = Math.round(factor * height);
					if(th <= 0) {
						th = 1;
					}
					// Picks the largest of 16, 8, 4, 2 and 1 whose reciprocal is still at or above
					// the factor; 0.2083 lies between 0.125 and 0.25, so the sample size is 4.
					if(factor <= 0.0625f) {
						options.inSampleSize = 16;
					} else if(factor <= 0.125f) {
						options.inSampleSize = 8;
					} else if(factor <= 0.25f) {
						options.inSampleSize = 4;
					} else if(factor <= 0.5f) {
						options.inSampleSize = 2;
					} else {
						options.inSampleSize = 1;
					}
					// Divides the target by the sample size with rounding, e.g. (2+427)/4 = 107
					// and (2+320)/4 = 80. If the product times four passes 10485760, the sample
					// size doubles and the target shrinks by its reciprocal.
					int zs = ((options.inSampleSize >> 1) + tw) / options.inSampleSize;
					int w2 = ((options.inSampleSize >> 1) + th) / options.inSampleSize;
					if(zs * w2 * 4 > 10485760) {
						options.inSampleSize *= 2;
						factor = 1f / options.inSampleSize;
						tw = Math.round(factor * (float) tw);
						if(tw <= 0) {
							tw = 1;
						}
						th = Math.round(factor * th);
						if(th <= 0) {
							th = 1;
						}
					}
				} else {
					tw = width;
					th = height;
				}
			} else {
				float factor = 480f/height;
				float h2 = 320f/width;
				if(!(factor < h2)) {
					factor = h2;
				}
				if(factor < 1.00f) {
					tw = Math.round(factor * (float) width);
					if(tw <= 0) {
						tw = 1;
					}
					th = Math.round(factor * height);
					if(th <= 0) {
						th = 1;
					}
					if(factor <= 0.0625f) {
						options.inSampleSize = 16;
					} else if(factor <= 0.125f) {
						options.inSampleSize = 8;
					} else if(factor <= 0.25f) {
						options.inSampleSize = 4;
					} else if(factor <= 0.5f) {
						options.inSampleSize = 2;
					} else {
						options.inSampleSize = 1;
					}
					int zs = ((options.inSampleSize >> 1) + th) / options.inSampleSize;
					int w2 = ((options.inSampleSize >> 1) + tw) / options.inSampleSize;
					if(zs * w2 * 4 > 10485760) {
						options.inSampleSize *= 2;
						factor = 1f / options.inSampleSize;
						tw = Math.round(factor * (float) tw);
						if(tw <= 0) {
							tw = 1;
						}
						th = Math.round(factor * th);
						if(th <= 0) {
							th = 1;
						}
					}
				} else {
					tw = width;
					th = height;
				}
			}
			listener.onSelect(tw, th, imageInfo, target);
		} else {
			int appMax = 0;
			// Three width/height pairs, in the order 480x320 fit, 640x480 fit, pixel cap; appMax
			// counts the pairs that actually shrink the image.
			int[] sizeList = new int[6];
			if(height > width) {
				xMul = 1;
			} else {
				xMul = 0;
			}
			// From here on "height" is the longer side; xMul keeps each
			// width/height pair in sizeList in the image's own orientation.
			if(xMul <= 0) {
				int tmp = height;
				height = width;
				width = tmp;
			}

			// 480 applies to the longer side; the larger rules are only tried when this first fit
			// shrinks the image.
			float factor = 480f / height;
			float h = 320f / width;
			if(!(factor < h)) {
				factor = h;
			}
			int tw;
			int th;
			if(factor < 1.00f) {
				th = Math.round(factor * height);
				if(th <= 0) {
					th = 1;
				}
				tw = Math.round(factor * (float) width);
				if(tw <= 0) {
					tw = 1;
				}
				sizeList[xMul + 0] = th;
				sizeList[1 - xMul] = tw;
				++appMax;
				factor = 640f/height;
				h = 480f/width;
				if(!(factor < h)) {
					factor = h;
				}
				if(factor < 1.00f) {
					th = Math.round(factor * (float) height);
					if(th <= 0) {
						th = 1;
					}
					tw = Math.round(factor * (float) width);
					if(tw <= 0) {
						tw = 1;
					}
					sizeList[xMul + 2] = th;
					sizeList[3 - xMul] = tw;
					++appMax;
					// Scales both sides by the square root of 786432 over the pixel count, so the
					// area lands near 786432; 3264x2448 gives factor 0.3137 and 1024x768.
					int pixels = height * width;
					int k = 786432;
					if(pixels > k) {
						factor = FloatMath.sqrt((float) k / pixels);
						th = Math.round(factor * (float) height);
						if(th <= 0) {
							th = 1;
						}
						tw = Math.round(factor * (float) width);
						if(tw <= 0) {
							tw = 1;
						}
						sizeList[xMul + 4] = th;
						sizeList[5 - xMul] = tw;
						++appMax;
					}
				}
			}
			boolean showDialog = forceDialog;
			// A missing third pair falls back to full size; with fewer than two shrinking pairs
			// there is nothing to choose, so even a forced dialog is dropped.
			if(appMax < 3) {
				sizeList[xMul+4] = height;
				sizeList[5 - xMul] = width;
				if(appMax < 2) {
					showDialog = false;
				}
			}
			// Without a forced dialog, a saved default fills the third pair; if no default is
			// stored, the dialog is shown instead.
			if(!showDialog && appMax >= 2) {
				int dx = prefs.getInt("pref_resolution_maxWidth", 0);
				int dy = prefs.getInt("pref_resolution_maxHeight", 0);
				if(dx != 0 && dy > 0) {
					// A negative width means the stored height is a pixel count limit
					if(dx < 0) {
						int pixels = height * width;
						if(pixels > dy) {
							factor = FloatMath.sqrt((float) dy / pixels);
							th = Math.round(factor * (float) height);
							if(th <= 0) {
								th = 1;
							}
							tw = Math.round(factor * (float) width);
							if(tw <= 0) {
								tw = 1;
							}
							sizeList[xMul + 4] = th;
							sizeList[5 - xMul] = tw;
						}
					} else {
						// Fits within the saved pair, first value on the longer side, as the
						// offered pairs were built; if the image already fits, the third pair
						// keeps its earlier value.
						factor = (float)dx / height;
						h = (float)dy / width;
						if(!(factor < h)) {
							factor = h;
						}
						if(factor < 1) {
							th = Math.round(factor * (float) height);
							if(th <= 0) {
								th = 1;
							}
							tw = Math.round(factor * (float) width);
							if(tw <= 0) {
								tw = 1;
							}
							sizeList[xMul + 4] = th;
							sizeList[5 - xMul] = tw;
						}
					}
				} else {
					showDialog = true;
				}
			}
			// The sample size follows the third pair's scale on the longer side, in the same
			// power-of-two steps.
			float sampleScale = (float) sizeList[xMul+4] / height;
			if(sampleScale <= 0.0625f) {
				options.inSampleSize = 16;
			} else if(sampleScale <= 0.125f) {
				options.inSampleSize = 8;
			} else if(sampleScale <= 0.25f) {
				options.inSampleSize = 4;
			} else if(sampleScale <= 0.5f) {
				options.inSampleSize = 2;
			} else {
				options.inSampleSize = 1;
			}
			// Same rounded-division check as the direct path, but on the full source size; when it
			// trips, the third pair becomes the source divided by the doubled sample size.
			int zs = ((options.inSampleSize >> 1) + height) / options.inSampleSize;
			int w2 = ((options.inSampleSize >> 1) + width) / options.inSampleSize;
			if(zs * w2 * 4 > 10485760) {
				options.inSampleSize *= 2;
				float firstSampleScale = 1f / options.inSampleSize;
				th = Math.round(firstSampleScale * (float) height);
				if(th <= 0) {
					th = 1;
				}
				tw = Math.round(firstSampleScale * (float) width);
				if(tw <= 0) {
					tw = 1;
				}
				sizeList[xMul + 4] = th;
				sizeList[5 - xMul] = tw;
			}
			if(!showDialog) {
				// Index 4 is always the width and 5 the height, because xMul placed the longer
				// side to match the image's orientation.
				int tw2 = sizeList[4];
				int th2 = sizeList[5];
				listener.onSelect(tw2, th2, imageInfo, target);
			} else {
				this.listener = listener;
				this.imageInfo = imageInfo;
				this.target = target;
				this.scaledSizes = sizeList;
				AlertDialog.Builder alertCreator = new AlertDialog.Builder(context);
				LayoutInflater inflater = LayoutInflater.from(context);
				View layout = inflater.inflate(R.layout.dialog_res_checkbox, null);
				CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
				this.defaultCheckBox = checkBox;
				checkBox.setText(R.string.resolution_setDefault);
				// In landscape the checkbox is hidden, so a choice made there cannot be saved as
				// the default.
				int orientation = this.context.getResources().getConfiguration().orientation;
				if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
					checkBox.setVisibility(View.GONE);
				}
				alertCreator.setView(layout);
				alertCreator.setTitle(R.string.resolution_title);
				alertCreator.setAdapter(new ResolutionAdapter(this, context), this);
				AlertDialog alertDialog = alertCreator.create();
				alertDialog.setOnDismissListener(this);
				alertDialog.show();
				dialog = alertDialog;
			}
		}
		return dialog;
	}

	/**
	 * Values saved as the default for each dialog item, two per item; a negative first value marks
	 * the second as a pixel-count limit, as read back above.
	 */
	static final int[] RESOLUTION_LIMITS = new int[] {
		480, 320,
		640, 480,
		-1, 786432,
	};

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SelectionListener listener = this.listener;
		if(listener != null) {
			// Cleared before reporting, so the dismiss that follows a pick does not send a second,
			// empty result.
			this.listener = null;
			int i = which * 2;
			int[] sizeList = this.scaledSizes;
			int limitW = sizeList[i];
			int limitH = sizeList[i+1];
			CheckBox checkBox = this.defaultCheckBox;
			if(checkBox != null && checkBox.isChecked()) {
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
				prefs.putInt("pref_resolution_maxWidth", RESOLUTION_LIMITS[i]);
				prefs.putInt("pref_resolution_maxHeight", RESOLUTION_LIMITS[i+1]);
				prefs.commit();
			}
			listener.onSelect(limitW, limitH, this.imageInfo, this.target);
		}
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(listener != null) {
			// A dialog closed without a pick reports zero sizes with a null request and target.
			listener.onSelect(0, 0, null, null);
		}
	}
}
