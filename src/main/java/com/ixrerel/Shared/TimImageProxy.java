/*
 * Holds the Java side of a natively stored image. nativeHandle names storage created by
 * nativeConstructor and freed by nativeDestructor in reset or finalize, and the static natives
 * take that handle as their id. createWithFlags packs the mode, page count and extra bits into
 * flags and allocates storage sized from width and height. load tries the native reader first and
 * then Android bitmap decoding; save goes through the native writer. The parent link holds a
 * scaled copy filled by a background draw task.
 */
package com.ixrerel.Shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.ErrorInfo;
import app.core.FileNames;
import app.view.PlatformCompat;
import app.view.Scale;

import com.ixrerel.Shared.Tasks.BitmapDrawTask;

import java.lang.reflect.Field;

public class TimImageProxy extends LayoutItem implements Contracts.ModelSource, Contracts.Savable {
	private static final String DEFAULT_NAME = null;

	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;

    public static TimImageProxy createWithMode3(float width, float height) {
        return create(width, height, 3);
    }

	public static TimImageProxy createWithMode1(float width, float height) {
		return create(width, height, 1);
	}

    /**
     * Builds a single-page proxy with no extra flag bits.
     */
    static public TimImageProxy create(float width, float height, int mode) {
    	return createWithFlags(width, height, mode, 1, 0);
    }

    /**
     * Example: flagsLow 3, pages 2 and flags 0 give (1 << 4) | 3 = 0x13. Returns null when native
     * allocation or default sizing fails.
     */
    static public TimImageProxy createWithFlags(float width, float height, int flagsLow, int pages, int flags) {
       TimImageProxy layer = (TimImageProxy)(new TimImageProxy().setSize(width, height));
       layer.flags = (pages - 1) << 4 | flagsLow | flags;
       // Only a flagsLow of exactly 4 adds bit 0x200.
       if (flagsLow == 4)
           layer.flags |= 0x200;
       if (!layer.allocateNative()) {
       		return null;
       }
       return layer;
    }

	/*
	 * Creates scaled copies of dst (and of src, if given) unless dst already
	 * has a parent of the requested size.
	 */
	private static void scheduleScaledCopy(float width, float height, float scale, TimImageProxy dst, TimImageProxy src) {
		TimImageProxy parent = dst.getParent();
		if (parent == null || !parent.sameSize(width, height)) {
			if (src != null) {
				// The copy made for src always uses mode 1, while the copy made for dst keeps
				// dst's low flags.
				TimImageProxy index = TimImageProxy.create(width, height, 1);
				index.setScale(scale);
				// Attaching the new parent before the task runs makes setParent reset any previous
				// parent of src first.
				src.setParent(index);
				BitmapDrawTask task = BitmapDrawTask.createScaled(index, src);
				TaskManager.getInstance().addTask(task);
				task.go();
			}
			parent = TimImageProxy.create(width, height, dst.getFlagsLow());
			parent.setScale(scale);
			dst.setParent(parent);
			BitmapDrawTask task = BitmapDrawTask.createScaled(parent, dst);
			TaskManager.getInstance().addTask(task);
			task.go();
		} else {
			// dst already has a parent of this size, so only src is checked, by a recursive call
			// that passes no further src.
			if (src != null) scheduleScaledCopy(width, height, scale, src, null);
		}
	}

	/*
	 * return true if scale it
	 */
	public static boolean scaleToFit(float size, TimImageProxy dst, TimImageProxy src) {
		float width = dst.width;
		float height = dst.height;
		// The target box is size*4/3 wide and size tall in scaled pixels, each rounded, and the
		// smaller ratio wins. Example: size 300, Scale.scale 1, image 800x600: box 400x300, both
		// ratios 0.5, else branch, dstW = 400, scale 0.5.
		float dstW = Math.round(size/3*4*Scale.scale);
		float dstH = Math.round(size*Scale.scale);
		float scale = dstW/width;
		float scale2 = dstH/height;
		if (scale < scale2) {
			dstH = (float)Math.floor(height*scale);
			if (dstH < 1) dstH = 1;//save at least 1 line
		} else {
			dstW = (float)Math.floor(width*scale2);
			if (dstW < 1) dstW = 1;//save at least 1 column
			scale = scale2;
		}
		// An image already inside the box (scale >= 1) is never enlarged, and nothing is
		// scheduled.
		if (scale < 1) {
            scheduleScaledCopy(dstW, dstH, scale, dst, src);
			return true;
		}
		return false;
	}

	/*
	 * return true - sucess
	 */
	@Override
	public boolean load(String name, ErrorInfo.ErrorHolder error) {
		boolean result = false;
		// The extension picks the handling: imd adds bit 0x8000 to the flags given to native code,
		// msk selects mode 1 and turns off the bitmap fallback, and any other extension uses mode
		// 3.
		String ext = FileNames.getExtension(name);
		int flags = this.flags;
		int nativeMode = 3;
		boolean isMask = false;
		if (ext == null || ext.length() == 0) {
			// no extension: keep the defaults
		} else if ("imd".equalsIgnoreCase(ext)) {
			flags |= 0x8000;
			nativeMode = 3;
		} else if ("msk".equalsIgnoreCase(ext)) {
			nativeMode = 1;
			isMask = true;
		} else {
			nativeMode = 3;
		}
		// A proxy with no flags adopts the chosen mode for good; a proxy that already has flags
		// keeps them.
		if (this.flags == 0) {
			flags |= nativeMode;
			this.flags = nativeMode;
		}
		if (allocateNative()) {
			if (nativeLoadFromFile(nativeHandle, name, flags)) {
				result = true;
			} else {
				//try to decode file
				if (!isMask) {
					// The fallback decodes the file with BitmapFactory and then copies the pixels
					// into native storage.
					BitmapFactory.Options opts = PlatformCompat.instance.configureBitmapOptions(new BitmapFactory.Options());
		        	try {
		                // inNativeAlloc is set by reflection only when that field exists; any
		                // reflection error is ignored, and decoding goes on without it.
		                Field nativeAlloc = BitmapFactory.Options.class.getDeclaredField("inNativeAlloc");
		                if (nativeAlloc != null)
		                	nativeAlloc.setBoolean(opts, true);
		            } catch (Exception e) {
		            }
					Bitmap image = null;
					try {
						image = BitmapFactory.decodeFile(name.toString(), opts);
						if (image != null) {
							// A bitmap in any other config is converted, so copyFromBitmap is
							// given ARGB_8888 pixels; the decoded original is recycled after the
							// copy.
							if (!Bitmap.Config.ARGB_8888.equals(image.getConfig())) {
								Bitmap decoded = image;
								// stays null if the copy fails
								image = null;
								image = decoded.copy(Bitmap.Config.ARGB_8888, false);
								decoded.recycle();
							}
						}
					} catch (OutOfMemoryError e) {
						if (error != null) {
							error.error = new ErrorInfo(6, 2);
						}
					} catch (Throwable e) {
					}
					if (image != null) {
						if (!copyFromBitmap(nativeHandle, 0, image, this.flags)) {
							result = false;
						} else {
							result = true;
						}
						// The Java bitmap is recycled whether or not the native copy succeeded.
						image.recycle();
					}
				}
			}
		}
		ErrorInfo info = null;
		if (!result) {
			if (!result) {
				info = new ErrorInfo(7, -1);
			}
			if (error != null) error.error = info;
		}
		// onDone is called on both success and failure, with null info on success.
		onDone(info);
		return result;
	}

	/** True while no native storage is allocated. */
	public boolean isEmpty() {
		return nativeHandle == 0;
	}

	public native static boolean copyToBitmap(int id, int mode, Bitmap image, int rgbFlags);
	public native static boolean copyFromBitmap(int id, int mode, Bitmap image, int overrideSize);
	public native static void blend_withColor_maskImageProxy(int id, int color, int mode_a, int mode_b);
	public native static void invert(int id);
	public native static void premultiplyWithAlpha(int id, int mode, int pages);
	public native static void fillWithColor(int id, int color, int x, int y, int width, int height);
	
	public native static boolean setDefaultTimForSize(int id, int w, int h, int flags, int pageCount, int max);
	public native static void blendBitmap_withBackgroundColor_rect(Bitmap image, int color, int x, int y, int width, int height);

	public native static boolean sample(int id, int pageNo, float x,float y, float sx,float sy, float scale, float angle, float a);
	public native static boolean sampleToBitmap(int id, int pageNo, float x,float y, float sx,float sy, float alpha, Bitmap image,float bgA,float bgG,int bgColor);

	private native static boolean nativeSaveToFile(int id, String fileName, int flags);
	private native static boolean nativeLoadFromFile(int id, String fileName, int sizes);

	private static native int nativeConstructor();
	private static native void nativeDestructor(int nativeDocument);

	/**
	 * Zero means no native storage: allocateNative sets this handle, and reset frees the storage
	 * and sets it back to 0.
	 */
	public int nativeHandle;
	/**
	 * The scaled copy attached by scheduleScaledCopy.
	 */
	TimImageProxy parent;

	public TimImageProxy() {
		super();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (nativeHandle != 0) {
				nativeDestructor(nativeHandle);
			}
		} finally {
			super.finalize();
		}
	}

	private boolean applyDefaultSize() {
		// The last argument keeps the flag bits within 0xff4000 and adds 0x1000 whenever bit
		// 0x2000 is clear.
		int mode = flags & 0xff4000;
		if ((flags & 0x2000) == 0) mode |= 0x1000;
		if (!setDefaultTimForSize(nativeHandle, (int)width, (int)height, getFlagsLow(), getPageCount(), mode)) {
			return false;
		}
		return true;
	}

	private boolean allocateNative() {
		// Returns true at once when storage already exists; a zero handle from nativeConstructor
		// means failure.
		if (nativeHandle == 0) {
			int handle = nativeConstructor();
			if (handle == 0)
				return false;
			nativeHandle = handle;
			// sets size with default pages
			if (!applyDefaultSize()) {
				return false;
			}
		}
		return true;
	}

	public void setParent(TimImageProxy parent) {
		// Replacing the parent resets the old one; setting the same parent again does nothing.
		if (this.parent != parent) {
			if (this.parent != null) {
				this.parent.reset();
			}
			this.parent = parent;
		}
	}

	@Override
	public boolean save(String name, ErrorInfo.ErrorHolder error) {
		boolean result = false;
		ErrorInfo info = null;
		// A proxy that is not ready fails with its own error code, and native code is not called.
		if (isReady()) {
			String ext = FileNames.getExtension(name);
			int flags = this.flags;
			if ("imd".equalsIgnoreCase(ext)) {
				flags |= 0x8000;
			}
			if (nativeSaveToFile(nativeHandle, name, flags)) {
				result = true;
			} else {
				info = new ErrorInfo(8, -1);
			}
		}else {
			info = new ErrorInfo(9, -1);
		}
		// The caller's holder is written only on failure.
		if (!result && error != null) error.error = info;
		return result;
	}

	public void fill(int white){
		// Fills the whole width by height area with the given color.
		fillWithColor(nativeHandle, white, 0, 0, (int)width, (int)height);
	}

	@Override
	public void reset() {
		// Native storage is freed only when the proxy is ready and has no references, but the
		// parent is reset in every case, so the whole chain of scaled copies is walked.
		if (isReady() && !hasRefs()) {
			if (nativeHandle != 0) {
				nativeDestructor(nativeHandle);
				nativeHandle = 0;
			}
			clearPending();
		}
		if (parent != null) {
			parent.reset();
		}
	}

	public TimImageProxy getParent() {
		return parent;
	}
}
