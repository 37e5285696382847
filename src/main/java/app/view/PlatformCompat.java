/*
 * Wraps platform calls whose availability or behaviour differs by API level behind one abstract
 * class. createInstance picks the newest subclass whose level does not exceed sdkVersion. Each
 * subclass in the chain from BaseCompat to Api23Compat overrides only some methods and inherits or
 * calls super for the rest. Callers go through the single instance, while the static helpers
 * errorCodeOf and queryColumn do not depend on it.
 */
package app.view;

import app.core.FileNames;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class PlatformCompat
{
	public static abstract interface FrameListener
	{
		/**
		 * Returning true keeps the listener scheduled for another frame; false ends the chain.
		 */
		public abstract boolean onFrame(long frameTime);
	}
	
	public static class BaseCompat extends PlatformCompat
	{
		/**
		 * Set on the first successful reflective lookup; while the lookup fails it stays null, and
		 * the next call retries.
		 */
		Method cachedSetHasAlpha;

		public Intent createImagePickerIntent()
		{
			return new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE").setType("image/*");
		}

		/**
		 * iconFlags 1 gives the info icon, 3 the alert icon, and any other value no icon.
		 */
		public AlertDialog.Builder createDialogBuilder(Context context, int iconFlags)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (iconFlags == 1) { builder.setIcon(android.R.drawable.ic_dialog_info); }
			else if (iconFlags == 3) { builder.setIcon(android.R.drawable.ic_dialog_alert); }
			return builder;
		}

		/**
		 * Subclasses set their own fields and then call super, so settings accumulate: on API 10
		 * and up the options also get inScaled false and inPreferQualityOverSpeed true.
		 */
		public BitmapFactory.Options configureBitmapOptions(BitmapFactory.Options options)
		{
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = false;
			return options;
		}

		/**
		 * Before API 5 only one pointer is tracked: index 0 is reported as id 1, and
		 * findPointerIndex maps id 1 back to 0 and any other id to -1. getX and getY ignore the
		 * index passed to them.
		 */
		@Override
		public int getPointerId(MotionEvent event, int pointerIndex)
		{
			return ((pointerIndex == 0) ? 1 : 0);
		}

		@Override
		public int findPointerIndex(MotionEvent event, int pointerId)
		{
			return ((pointerId == 1) ? 0 : -1);
		}

		public float getX(MotionEvent event, int pointerIndex) { return event.getX(); }
		public float getY(MotionEvent event, int pointerIndex) { return event.getY(); }
		public int getToolType(MotionEvent event, int pointerIndex) { return 0; }

		/**
		 * Runs the listener every 33 ms on the main handler, first after 33 ms, and reposts itself
		 * while onFrame returns true, passing System.nanoTime as the frame time. The returned
		 * runnable is the token removeFrameCallback2 needs to stop it.
		 */
		@Override
		public Object postFrameCallback2(final FrameListener listener)
		{
			final Runnable runnable = new Runnable() {
				public void run()
				{
					if (listener.onFrame(System.nanoTime()))
					{
						AppSession.getInstance().mainHandler.postDelayed(this, 33);
					}
				}
			};
			AppSession.getInstance().mainHandler.postDelayed(runnable, 33);
			return runnable;
		}

		@Override
		public boolean removeFrameCallback2(Object listener)
		{
			// Accepts any Runnable, not only one from postFrameCallback2, and returns false for
			// other tokens.
			if (listener instanceof Runnable) {
				AppSession.getInstance().mainHandler.removeCallbacks((Runnable)listener);
				return true;
			}
			return false;
		}

		public int maxMemoryMb()
		{
			// Shifting by 20 converts bytes to whole mebibytes, so 268435456 becomes 256.
			return (int)(Runtime.getRuntime().maxMemory() >> 20);
		}

		public long availableBytes(String path)
		{
			try {
				StatFs stats = new StatFs(path);
				// The long cast makes the product 64-bit; 3,000,000 blocks of 4096 bytes is
				// 12,288,000,000, past the int range. Any exception yields -1.
				return stats.getAvailableBlocks() * (long)stats.getBlockSize();
			} catch (Exception ex) {}
			return -1L;
		}

		public boolean hasSystemFeature(PackageManager pm, String feature) { return false; }
		public int checkPermission(Context context, String permission) { return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()); }
		public void requestPermissions(Activity activity, String[] permissions, int requestCode) { }

		public File getExternalFilesDir(Context context) { return Environment.getExternalStorageDirectory(); }
		public File getPicturesDir() { return Environment.getExternalStorageDirectory(); }

		public BitmapDrawable createBitmapDrawable(Bitmap bitmap, Resources res) { return new BitmapDrawable(bitmap); }
		public Typeface loadTypeface(File file) { return null; }

		/**
		 * Before API 11 the view is only redrawn, not scaled.
		 */
		public void setViewScale(View view, float scale) { view.invalidate(); }
		public void setBitmapHasAlpha(Bitmap bitmap, boolean alpha)
		{
			if (bitmap != null)
			{
				Method setHasAlpha = cachedSetHasAlpha;
				try
				{
					if (setHasAlpha == null)
					{
						setHasAlpha = Bitmap.class.getDeclaredMethod("setHasAlpha", Boolean.TYPE);
						cachedSetHasAlpha = setHasAlpha;
					}
					if (setHasAlpha != null) {
						setHasAlpha.invoke(bitmap, alpha);
					}	
				}
				catch (Exception ex) {}
			}
		}

		public Context getDialogContext(AlertDialog.Builder builder, Context defContext) { return defContext; }
		/**
		 * content URIs are resolved by querying the _data column and file URIs return their path;
		 * any other scheme or any exception gives null.
		 */
		public String getFilePath(Context context, Uri uri)
		{
			try {
				String scheme = uri.getScheme();
				if ("content".equals(scheme))
				{
					String column = "_data";
					return queryColumn(context, uri, column, null, null);
				}
				else if ("file".equals(scheme))
				{
					return uri.getPath();
				}
			} catch (Exception ex) {}
			return null;
		}
		public void setMotionEventSplitting(ViewGroup view, boolean enabled) { }
		public boolean isHardwareAccelerated(Canvas canvas) { return false; }
		public boolean enableHardwareLayer(View view, boolean enable) { return false; }
	}

	@TargetApi(4) public static class Api4Compat extends BaseCompat
	{
		public BitmapFactory.Options configureBitmapOptions(BitmapFactory.Options options)
		{
			options.inScaled = false;
			return super.configureBitmapOptions(options);
		}
		public BitmapDrawable createBitmapDrawable(Bitmap bitmap, Resources res) { return new BitmapDrawable(res, bitmap); }
		public Typeface loadTypeface(File file) { return Typeface.createFromFile(file); }
	}
	
	@TargetApi(5) public static class Api5Compat extends Api4Compat
	{
		public boolean hasSystemFeature(PackageManager pm, String feature) { return pm.hasSystemFeature(feature); }
		public int getPointerId(MotionEvent event, int pointerIndex) { return event.getPointerId(pointerIndex); }
		public int findPointerIndex(MotionEvent event, int pointerId) { return event.findPointerIndex(pointerId); }
		public float getX(MotionEvent event, int pointerIndex) { return event.getX(pointerIndex); }
		public float getY(MotionEvent event, int pointerIndex) { return event.getY(pointerIndex); }
	}

	@TargetApi(8) public static class Api8Compat extends Api5Compat
	{
		public File getPicturesDir() { return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES); }
		public File getExternalFilesDir(Context context) { return context.getExternalFilesDir(null); }
	}

	@TargetApi(9) public static class Api9Compat extends Api8Compat
	{
	}

	@TargetApi(10) public static class Api10Compat extends Api9Compat
	{
		public BitmapFactory.Options configureBitmapOptions(BitmapFactory.Options options) {
			options.inPreferQualityOverSpeed = true;
			return super.configureBitmapOptions(options);
		}
	}
	
	@TargetApi(11) public static class Api11Compat extends Api10Compat
	{
		/**
		 * The theme argument depends only on whether iconFlags is 3 or more, and only flag 3 still
		 * sets an icon.
		 */
		public AlertDialog.Builder createDialogBuilder(Context context, int iconFlags)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context, (iconFlags >= 3 ? 2 : 3));
			if (iconFlags == 3) { builder.setIcon(android.R.drawable.ic_dialog_alert); }
			return builder;
		}

		public Intent createImagePickerIntent() { return super.createImagePickerIntent(); }
		public Context getDialogContext(AlertDialog.Builder builder, Context defContext) { return builder.getContext(); }
		public void setViewScale(View view, float scale)
		{
			view.setScaleX(scale);
			view.setScaleY(scale);
		}
		public void setMotionEventSplitting(ViewGroup view, boolean enabled) { view.setMotionEventSplittingEnabled(enabled); }
		public boolean isHardwareAccelerated(Canvas canvas) { return canvas.isHardwareAccelerated(); }

		/**
		 * Returns whether the view is hardware accelerated; with enable false nothing changes, and
		 * a layer set earlier is not removed.
		 */
		public boolean enableHardwareLayer(View view, boolean enable)
		{
			if (view.isHardwareAccelerated())
			{
				if (enable) { view.setLayerType(View.LAYER_TYPE_HARDWARE, null); }
				return true;
			}
			return false;
		}
	}
	
	@TargetApi(12) public static class Api12Compat extends Api11Compat
	{
		public void setBitmapHasAlpha(Bitmap bitmap, boolean alpha) { bitmap.setHasAlpha(alpha); }
	}

	@TargetApi(14) public static class Api14Compat extends Api12Compat
	{
		public int getToolType(MotionEvent event, int pointerIndex) { return event.getToolType(pointerIndex); }
	}
	
	@TargetApi(16) public static class Api16Compat extends Api14Compat
	{
		/**
		 * The first frame is posted 33 ms late, and each later one on the next Choreographer frame
		 * while onFrame returns true. The returned FrameCallback is the token, and
		 * removeFrameCallback2 here returns false for a Runnable.
		 */
		public Object postFrameCallback2(FrameListener listener)
		{
			Choreographer choreographer = Choreographer.getInstance();
			Choreographer.FrameCallback job;
			job = new Choreographer.FrameCallback() {
				public void doFrame(long frameTime)
				{
					if (listener.onFrame(frameTime)) {
						Choreographer.getInstance().postFrameCallback(this);
					}
				}
			};
			choreographer.postFrameCallbackDelayed(job, 33);
			return job;
		}
		public boolean removeFrameCallback2(Object listener)
		{
			if (listener instanceof Choreographer.FrameCallback)
			{
				Choreographer.getInstance().removeFrameCallback((Choreographer.FrameCallback)listener);
				return true;
			}
			return false;
		}
	}
	
	@TargetApi(19) public static class Api19Compat extends Api16Compat
	{
		/**
		 * Document URIs are mapped per provider, and other URIs fall back to the base scheme
		 * handling. Any exception, such as a downloads id that is not a number, gives null, as
		 * does an unrecognised provider.
		 */
		public String getFilePath(Context context, Uri uri)
		{
			try {
				if (DocumentsContract.isDocumentUri(context, uri))
				{
					// Document URI.
					String docId = DocumentsContract.getDocumentId(uri);
					String authority = uri.getAuthority();
					if ("com.android.providers.downloads.documents".equals(authority))
					{
					    // The document id is parsed as a numeric row id and appended to the public
					    // downloads content URI before querying _data.
					    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
					    String column = "_data";
					    return queryColumn(context, uri, column, null, null);
					}
					else if ("com.android.externalstorage.documents".equals(authority))
					{
						// For an id like primary:DCIM/a.jpg, type is primary and subPath is
						// DCIM/a.jpg, which is joined to the external storage root. The search
						// starts at index 1, so a leading colon is not taken as the separator. The
						// type is also accepted when the root path ends with it.
						int pos = docId.indexOf(':', 1);
					    if (pos != -1)
					    {
							String type = docId.substring(0, pos);
							String subPath = docId.substring(pos + 1);
							String rootPath = Environment.getExternalStorageDirectory().getPath();
							if ("primary".equalsIgnoreCase(type) || rootPath.endsWith(type))
							{
								return FileNames.joinPath(rootPath, subPath);
							}
					    }
					}
					else if ("com.android.providers.media.documents".equals(authority))
					{
						// Only image ids are handled: image:42 becomes a query on the external
						// images table with _id = 42, and other types give null.
						int pos = docId.indexOf(':');
						if (pos != -1)
						{
							String type = docId.substring(0, pos);
							String imageId = docId.substring(pos + 1);
							if ("image".equals(type))
							{
								uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
								String column = "_data";
								return queryColumn(context, uri, column, "_id=?", new String[] { imageId });
							}
						}
					}
				}
				else {
					return super.getFilePath(context, uri);
				}
			} catch (Exception ex) {}
			return null;
		}
	}
	
	@TargetApi(23) public static class Api23Compat extends Api19Compat
	{
		/**
		 * From API 23 the runtime self-permission check and request are used.
		 */
		public int checkPermission(Context context, String permission) { return context.checkSelfPermission(permission); }
		public void requestPermissions(Activity activity, String[] permissions, int requestId) { activity.requestPermissions(permissions, requestId); }
	}
	
	/**
	 * Must stay declared before instance because statics initialise in text order and
	 * createInstance reads this value. It is parsed at run time rather than being a constant, so
	 * moving it below would give 0 and BaseCompat.
	 */
	public static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	public static final PlatformCompat instance = createInstance();

	private static final PlatformCompat createInstance()
	{
		int version = sdkVersion;
		return (
			version >= 23 ? new Api23Compat() :
			version >= 19 ? new Api19Compat() :
			version >= 16 ? new Api16Compat() :
			version >= 14 ? new Api14Compat() :
			version >= 12 ? new Api12Compat() :
			version >= 11 ? new Api11Compat() :
			version >= 10 ? new Api10Compat() :
			version >= 9 ? new Api9Compat() :
			version >= 8 ? new Api8Compat() :
			version >= 5 ? new Api5Compat() :
			version >= 4 ? new Api4Compat() :
			new BaseCompat()
		);
	}

	/**
	 * Returns 8 when the cause carries a public errno field equal to 13, or when the message ends
	 * with Permission denied ignoring case, and 4 otherwise. A missing cause or field leaves errno
	 * 0, and a null message is caught. A message shorter than the phrase cannot match because the
	 * start offset is negative.
	 */
	public static int errorCodeOf(Throwable throwable)
	{
		int errno = 0;
		try {
			Throwable cause = throwable.getCause();
			Field f = cause.getClass().getField("errno");
			if (f != null) { errno = f.getInt(cause); }
		} catch (Exception ex) {}

		if (errno == 13) { return 8; }
		try {
			String match = "Permission denied";
			int length = match.length();
			String message = throwable.getMessage();
			if (message.regionMatches(true, message.length() - length, match, 0, length)) { return 8; }
		} catch (Exception ex) {}
		return 4;
	}

	/**
	 * Returns the named column of the first row as a string, or null when the query gives no
	 * cursor or no rows. The cursor is closed in every case, but exceptions from the query are not
	 * caught here; the getFilePath versions catch them.
	 */
	public static String queryColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs)
	{
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getString(0);
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public abstract void requestPermissions(Activity activity, String[] permissions, int requestId);

	public abstract Intent createImagePickerIntent();
	public abstract AlertDialog.Builder createDialogBuilder(Context context, int iconFlags);
	public abstract BitmapFactory.Options configureBitmapOptions(BitmapFactory.Options options);
	/**
	 * The returned token must go back to removeFrameCallback2 on the same instance, since its type
	 * depends on the implementation.
	 */
	public abstract Object postFrameCallback2(FrameListener listener);
	public abstract boolean removeFrameCallback2(Object frameCallback);
	public abstract File getPicturesDir();
	public abstract File getExternalFilesDir(Context context);
	public abstract BitmapDrawable createBitmapDrawable(Bitmap bitmap, Resources res);
	public abstract Typeface loadTypeface(File file);
	public abstract void setBitmapHasAlpha(Bitmap bitmap, boolean hasAlpha);
	public abstract void setViewScale(View view, float scale);
	public abstract Context getDialogContext(AlertDialog.Builder builder, Context defContext);
	public abstract String getFilePath(Context context, Uri uri);
	public abstract void setMotionEventSplitting(ViewGroup view, boolean enabled);
	public abstract boolean isHardwareAccelerated(Canvas canvas);
	public abstract boolean enableHardwareLayer(View view, boolean enable);

	public abstract int maxMemoryMb();
	public abstract long availableBytes(String path);
	public abstract boolean hasSystemFeature(PackageManager pm, String feature);
	public abstract int checkPermission(Context context, String permission);
	public abstract int getPointerId(MotionEvent event, int pointerIndex);
	public abstract int findPointerIndex(MotionEvent event, int pointerId);
	public abstract float getX(MotionEvent event, int pointerIndex);
	public abstract float getY(MotionEvent event, int pointerIndex);
	public abstract int getToolType(MotionEvent event, int pointerIndex);
}
