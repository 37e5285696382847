package com.ixrerel.PicSay.Operations;

import UIKit.BitmapHolder;
import UIKit.DeviceConfig;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ixrerel.FileUtils;
import com.ixrerel.MarkableStream;
import com.ixrerel.PicSay.ProjectFiles;
import com.ixrerel.Shared.BitmapImageProxy;
import com.ixrerel.Shared.ImageJob;
import com.ixrerel.Shared.Operations.ImageOperation;
import com.ixrerel.Shared.Orientation;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.exif.ExifData;
import com.ixrerel.exif.ExifDirectory;
import com.ixrerel.exif.ExifParser;
import com.ixrerel.exif.ExifUtils;
import com.ixrerel.exif.ExifValue;
import com.ixrerel.picsayfree.AppContext;

import core.Dispatcher;
import core.FileSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;

// A converter converts an image from one provided representation into another
public class ImageConverter extends ImageOperation
{
	// Properties
	final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
	/**
	 * This holds a Uri to decode or a Bitmap to wrap. It is cleared after process().
	 */
	Object source2;
	
	// Output - Metadata
	Bundle metadata;
	
	// Output - Exif to write
	ExifData exifData;
	
	boolean useExifOrientation = true;
	
	// EXIF tags that are kept
	static final int[] exifTagIds = new int[] {
		274,   // orientation
		271,   // make
		272,   // model
		
		34853, // GPS directory
		36867, // original date/time
		36864, // EXIF version
		315,   // artist
		33432, // copyright
		270,   // image description
		36868, // digitized date/time
	};
	
	private boolean nativeAllocEnabled;
	
	/**
	 * When downsampling, this is rescaled in place.
	 */
	Rect _sourceClipRect;
	float[] _transformValues;
	
	// Output - Orientation
	public int orientation;
	public boolean orientationOverride;
	
	public float scale = 1.0f;
	
	public boolean readMetadata;
	
	boolean waiting; // whether to wait for the maximum size request before importing
	boolean reserved;
	final Object lock2 = new Object();
	
	Bitmap cachedBitmap;
	boolean needsOrientation = true;
	
	@Override
	public void cancel()
	{
		super.cancel();
		decodeOptions.requestCancelDecode();
		// requestCancelDecode aborts a running BitmapFactory decode. The notify wakes a decodeUri
		// thread waiting for setMaxSize.
		if (waiting) {
			synchronized (lock2) {
				waiting=false;
				lock2.notify();
			}
		}
	}

	public void _recycleConvertedBitmap(Bitmap bitmap)
	{
		// If we own the return bitmap, release
		ImageProxyState proxyState = stateForKey(100);
		// The bitmap is recycled only when no key-100 proxy keeps it.
		if ((proxyState==null) || (!proxyState.proxy.keepsBitmap()))
			bitmap.recycle();
	}
	
	/**
	 * The larger argument becomes maximumWidth and the smaller becomes maximumHeight.
	 * maximumFlipIfPortrait lets readers swap them for portrait images. A non-positive value lifts
	 * the limit, and waiting=false releases a decodeUri thread blocked on lock2.
	 */
	public void setMaxSize(float maxWidth, float maxHeight, boolean waiting)
	{
		ImageProxyState proxyState = super.stateForKey(0);
		if (proxyState != null) {
			if (!(maxHeight > maxWidth)) {
				float t=maxHeight;
				maxHeight=maxWidth;
				maxWidth=t;
			}
			// the longer side becomes the maximum width
			proxyState.maximumWidth = maxHeight <=0 ? 0x0FFFFFFF : (int) maxHeight;
			proxyState.maximumHeight = maxWidth <=0 ? 0x0FFFFFFF : (int) maxWidth;
			proxyState.maximumFlipIfPortrait = true;
			
			// notify operation to start
			synchronized (lock2)
			{
				this.waiting=waiting;
				lock2.notify();
			}
		}
	}
	
	// Set a transform to apply to the scaled image
	public void setTransform(Matrix m, Rect clipRect)
	{
		if (m != null) {
			if (_transformValues == null)
				_transformValues = new float[9];
			m.getValues(_transformValues);
		}
		_sourceClipRect = clipRect;
	}
	
	public void readExif(ExifData exif)
	{
		if (exif != null)
		{
			ExifDirectory root = exif.getRoot();
			
			// read gps
			ExifDirectory ifd = root.getDirectory(34853);
			if (ifd != null) {
				try {
					// latitude (2) with its reference (1), longitude (4) with its reference (3)
					double latitude = ExifUtils.toDegrees(ifd.getValue(2), ifd.getString(1));
					double longitude = ExifUtils.toDegrees(ifd.getValue(4), ifd.getString(3));
					// (0,0) is treated as no fix, and out-of-range coordinates are dropped.
					if (((latitude!=0)||(longitude!=0)) && (latitude >= -90) && (latitude <= 90) && (longitude >= -180) && (longitude <= 180))
					{
						Bundle b = metadata;
						if (b == null) {
							b = new Bundle();
							metadata = b;
						}
						b.putDouble("latitude", latitude);
						b.putDouble("longitude", longitude);
					}
				} catch (NumberFormatException e) {}
			}
			
			// read date/time from the EXIF directory
			ifd = root.getDirectory(34665);
			if (ifd != null) {
				Date captureDate;
				captureDate = ExifUtils.parseDate(ifd.getString(36867));
				if (captureDate != null) {
					Bundle b = metadata;
					if (b == null) {
						b = new Bundle();
						metadata = b;
					}
					b.putLong("dateTaken", captureDate.getTime());
				}
			}
		}
	}
	
	@Override // run the operation
	public boolean process()
	{
		boolean success;
		
		// validate source
		if (source2 instanceof Uri) {
			success = decodeUri((Uri) source2);
		} else if (source2 instanceof Bitmap) {
			BitmapHolder h = new BitmapHolder((Bitmap) source2);
			attachProxy(new BitmapImageProxy().initWithHolder(h), 100, true, false, null);
			success = true;
		} else {
			success = true;
		}
		source2 = null; // clear the source...it is no longer valid
		
		// validate our result is successful
		ImageProxyState proxyState = stateForKey(100);
		ImageJob proxy = proxyState != null ? proxyState.proxy : null;
		success = proxy != null && success && !isCancelled();
		if (success && proxyState.isReady(context))
		{
			// orientationOverride forces orientation 0, so no rotation is applied.
			int o = orientationOverride ? 0 : orientation;

			// add orientation matrix if needed
			ImageProxyState imageProxyState = stateForKey(0);
			if (imageProxyState != null) {
				// When upscaling, the inverse of the orientation-then-scale matrix becomes the
				// transform.
				if (scale > 1) {
					Matrix r = Orientation.createMatrix(o, null, proxy.width, proxy.height);
					r.postScale(scale, scale);
					Matrix inverse = new Matrix();
					r.invert(inverse);
					setTransform(inverse, null);
				}
			}
			
			if (proxy instanceof BitmapImageProxy) {
				BitmapImageProxy bproxy = (BitmapImageProxy) proxy;
				ImageProxyState previewState = stateForKey(65536);
				// With no key-0 output and no rotation, the decoded bitmap is reused directly as
				// the preview instead of being converted.
				if ((imageProxyState==null) && (previewState != null) && (orientationOverride || (o == 1) || (o == 0))) {
					// the bitmap can serve as the preview as it is
					previewState.preview = bproxy.holder;
					previewState.previewScale = proxy.scale;
					// create a new proxy, and commit to it
					ImageJob jproxy = previewState.proxy;
					if (jproxy == null) {
						jproxy = new BitmapImageProxy().initWithPreview(previewState.preview, previewState.previewScale, proxy.getFlags());
						attachProxy(jproxy, 65536, false, false, null);
					}
					jproxy.update();
				} else {
					Bitmap bitmap = bproxy.holder.getBitmap();
					
					// commit any state, and clear so we won't replicate
					proxyState.commit(true);
					
					// without native allocation, older platforms hand the pixels over to a native buffer
					boolean testNativeRoundTrip = !nativeAllocEnabled && !bproxy.keepsBitmap();
					if (testNativeRoundTrip)
					{
						// Below API 24, the pixels are copied into a native buffer and the Java
						// bitmap is recycled before conversion. The holder is cleared first so the
						// proxy never hands out the recycled bitmap.
						testNativeRoundTrip = DeviceConfig.sdkVersion() < 24;
						if (testNativeRoundTrip) {
							// we must release our ownership of the bitmap
							bproxy.holder = null;
						}
					}
					
					if (testNativeRoundTrip) {
						int createdBitmap = createNativeBufferForBitmap(bitmap);
						if (createdBitmap != 0) {
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							int rowBytes = bitmap.getRowBytes();
							bitmap.recycle();
							// hint the garbage collector
							System.gc();
							// The buffer is passed with takeOwnership set, and the recycled bitmap
							// is nulled so convertBitmap is skipped.
							success = convertNativeBuffer(createdBitmap, width, height, rowBytes, o, scale, true);
							bitmap = null; // recycled
						}
					}
					if (bitmap != null) {
						success = convertBitmap(bitmap, o, scale);
					}
				}
			} else if (proxy instanceof TimImageProxy) {
				TimImageProxy timProxy = (TimImageProxy) proxy;
				success = convertTimImageProxy(timProxy.handle, o, scale);
			}
		}
		
		// Mark the output region as uploaded
		if (proxyState!=null)
			proxyState.commit(true);
		
		// Mark preview as uploaded
		ImageProxyState pState = stateForKey(65536);
		if (pState!=null) {
			pState.commit(success);
		}
		
		return success;
	}
	
	boolean decodeUri(Uri uri)
	{
		ImageProxyState previewState = stateForKey(0);
		final boolean p = previewState != null;
		final ContentResolver resolver = AppContext.get().getContentResolver();
		InputStream stream=null;
		boolean ok=false, writePhotoData=false;
		int sourceWidth=0, sourceHeight=0;
		Bitmap outputBitmap=null;
		
		BitmapFactory.Options options;
		options = DeviceConfig.bitmapOptions.prepare(decodeOptions);
		options.inJustDecodeBounds = true;
		try {
			// inNativeAlloc is set through reflection. nativeAllocEnabled then makes process()
			// skip the native round trip.
			final Field f = BitmapFactory.Options.class.getDeclaredField("inNativeAlloc");
			if (f!=null)
			{
				f.setBoolean(options, true);
				nativeAllocEnabled=true;
			}
		}
		catch (Exception e) { // the field is missing on some platform versions
		}
		
		final boolean reading = readMetadata;
		
		// try to discover the size of this image
		try {
			stream = resolver.openInputStream(uri);
			// The 65536-byte mark buffer lets the bounds-only pass be undone with reset() instead
			// of reopening the URI.
			stream = new MarkableStream(stream, 65536);
			options.inTempStorage=new byte[8*1024];
			BitmapFactory.decodeStream(stream, null, options);
			int width = options.outWidth;
			int height = options.outHeight;
			writePhotoData = "image/jpeg".equalsIgnoreCase(options.outMimeType);
			
			// If we have something to decode, try it
			ok = (width > 0) && (height > 0) && !isCancelled();
			if (ok) {
				sourceWidth = width;
				sourceHeight = height;
				// reset the stream so we can re-read from the beginning
				try {
					stream.reset();
				} catch (IOException e) {
					ok=false;
					try {
						stream.close();
					} catch (IOException e2) {}
					// If rewinding fails, the URI is reopened, and the decode goes ahead only if
					// that succeeds.
					stream = resolver.openInputStream(uri);
					ok = stream != null;
				}
			}
		} catch (Throwable e) {
		}
		
		// The buffered start of the stream may already hold the EXIF block
		boolean exifDecoded=false;
		if (reading && (stream instanceof MarkableStream)) {
			MarkableStream ms=(MarkableStream) stream;
			// position()==0 means the buffer starts at the file's first byte. A stream reopened
			// after a failed reset is not a MarkableStream, so it is skipped here.
			if (ms.position()==0)
				exifDecoded=parseExifBytes(ms.buffer(), 0, ms.count());
		}
		
		if (ok) {
			// compute sampling rate
			int sample=1;
			options.inJustDecodeBounds=false;
			if (!p) {
				ImageProxyState pstate = stateForKey(65536);
				if (pstate != null)
				{
					int mw = pstate.maximumWidth;
					int mh = pstate.maximumHeight;
					if (sourceHeight > sourceWidth && pstate.maximumFlipIfPortrait) {
						int t = mw;
						mw = mh;
						mh = t;
					}
					mw = Math.min(sourceWidth, mw);
					mh = Math.min(sourceHeight, mh);
					if ((sourceWidth != mw) || (sourceHeight != mh)) {
						int f1, f2;
						// This compares mw/sourceWidth with mh/sourceHeight without division. The
						// tighter side decides the sample.
						if (mw * sourceHeight < mh * sourceWidth) { // test against aspect ratio
							f1 = mw;
							f2 = sourceWidth;
						} else {
							f1 = mh;
							f2 = sourceHeight;
						}
						// For example, 4000x3000 into 1000x1000 gives f1=1000 and f2=4000. The
						// sample doubles while 1000*sample<=4000 and stops at the cap of 8, so the
						// bitmap is 500x375.
						while ((sample < 8) && (f1 * sample <= f2)) { // hard maximum of sample==8
							sample *= 2;
						}
					}
				}
			} else {
				// try not to run out of memory
				int mw = previewState.maximumWidth;
				int mh = previewState.maximumHeight;
				if (waiting) {
					mw = DeviceConfig.importMaxWidth;
					mh = DeviceConfig.importMaxHeight;
				}
				if (sourceHeight > sourceWidth && previewState.maximumFlipIfPortrait) {
					int t = mw;
					mw = mh;
					mh = t;
				}
				// fit the source aspect ratio into the maximum size
				if (sourceWidth > sourceHeight) {
					// Ceiling division. For example, 4000x3000 into 2048x2048 gives
					// fitHeight=(2048*3000+3999)/4000=1536, so the limit becomes 2048x1536 and the
					// loop below keeps sample=1.
					int fitHeight = (mw * sourceHeight + (sourceWidth-1)) / sourceWidth;
					if (fitHeight < mh) mh = fitHeight;
				} else {
					int fitWidth = (mh * sourceWidth + (sourceHeight-1)) / sourceHeight;
					if (fitWidth < mw) mw = fitWidth;
				}
				if ((sourceWidth > mw) || (sourceHeight > mh)) {
					int k = 1;
					int sw, sh;
					// This picks the largest power of two, at most 8, whose decoded size still
					// reaches both limits. For example, 8000x6000 into 2048x1536: k=2 gives
					// 4000x3000, and k=4 gives 2000x1500, which falls below, so sample=2.
					do { 
						k *= 2;
						sw = (sourceWidth + (k-1)) / k;
						sh = (sourceHeight + (k-1)) / k;
					} while ((sw >= mw) && (sh >= mh) && (k <= 8));
					sample = k/2;
				}
			}
			
			System.gc();
			try { Thread.sleep(10); } catch (Exception e) {} // give it a moment to let gc run
			
			// Now, try to decode at the requested sizing
			ok = false;
			boolean needReset;
			do {
				needReset = false;
				options.inSampleSize = sample;
				try {
					outputBitmap = BitmapFactory.decodeStream(stream, null, options);
					ok = (outputBitmap != null) && !isCancelled();
					if (ok) {
						final int mw = outputBitmap.getWidth();
						final int mh = outputBitmap.getHeight();
						ok = (mw > 0) && (mh > 0);
						if (!ok) {
							outputBitmap = null;
						} else if (!Bitmap.Config.ARGB_8888.equals(outputBitmap.getConfig())) {
							Bitmap mb = outputBitmap.copy(Bitmap.Config.ARGB_8888, false);
							outputBitmap.recycle();
							outputBitmap = mb;
							ok = mb != null;
						}
						// A full-size result resets inSampleSize, so no original size is recorded
						// and no clip or transform rescaling happens later.
						if (ok && (mw == sourceWidth) && (mh == sourceHeight)) {
							// decoded at full size
							options.inSampleSize = 1;
							sample = 1;
						}
					}
				} catch (OutOfMemoryError e) {
					// retry at the next sample size
					ok = false;
					if (outputBitmap != null) {
						outputBitmap.recycle();
						outputBitmap = null;
					}
					// After an out-of-memory error, the decode is retried with the sample doubled,
					// up to a final attempt at 8. The stream must be rewound or reopened because
					// the failed decode consumed it.
					needReset = !isCancelled() && (sample < 8);
					sample *= 2;
					if (needReset)
					{
						try {
							stream.reset();
						} catch (IOException e2) {
							try {
								stream.close();
							} catch (IOException e3) {}
							try {
								stream = resolver.openInputStream(uri);
							} catch (FileNotFoundException e3) {
							}
							needReset = stream != null;
						}
					}
				} catch (Throwable e) {
				}
			} while (needReset);
		}
		
		if (stream != null) {
			try { stream.close(); } catch (Exception e) { } stream = null;
		}
		
		System.gc();
		
		if (useExifOrientation && (exifData != null)) {
			try
			{
				// EXIF orientation takes precedence. Clearing needsOrientation skips the
				// MediaStore orientation column below.
				orientation = ((ExifValue) exifData.getRoot().getEntry(274)).getInt(exifData.byteOrder);
				needsOrientation = false;
			}
			catch (Exception e) { }
		}
		
		// If decoding has succeeded, try to find media information
		boolean found = ok && !isCancelled();
		if (found) {
			int tempOrientation=0;
			String mime=options.outMimeType;
			String displayName=null;
			String locationPath=null;
			try
			{
				Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor == null) {
					// Without a MediaStore row, a file: URI still yields its path.
					if ("file".equalsIgnoreCase(uri.getScheme())) {
						locationPath=uri.getPath();
					}
				} else {
					if (cursor.moveToFirst()) {
						if (needsOrientation) { // only query if we need the orientation and don't already have it
							int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
							if (heightIndex >= 0) {
								tempOrientation = cursor.getInt(heightIndex);
								// Values that are not multiples of 90 become 0, and the rest are
								// brought into 0..359. For example, -90 becomes 270.
								if ((tempOrientation % 90) != 0)
									tempOrientation = 0;
								else {
									tempOrientation %= 360;
									if (tempOrientation < 0)
										tempOrientation += 360;
								}
							}
						}
						int widthIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						if (widthIndex >= 0) {
							displayName = cursor.getString(widthIndex);
						}
						widthIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
						if (widthIndex >= 0) {
							String filePath = cursor.getString(widthIndex);
							locationPath = filePath;
						}
					}
					cursor.close();
				}
			} catch (Exception e) { }
			if (needsOrientation)
				orientation = Orientation.fromDegrees(tempOrientation);
			
			// Write to meta-data parameters
			if (reading) {
				if ((mime != null) || (locationPath != null) || (displayName != null)) {
					Bundle b = metadata;
					if (b == null) {
						b = new Bundle();
						metadata = b;
					}
					if (displayName != null)
						b.putString("displayName", displayName);
					if (locationPath != null)
						b.putString("sourcePath", locationPath);
					if (mime != null)
						b.putString("sourceMime", mime);
				}
			}	
		}
		
		// Size the output proxy to the decoded bitmap
		boolean converted = found && !isCancelled();
		if (converted && p) {
			int outWidth = outputBitmap.getWidth();
			int outHeight = outputBitmap.getHeight();
			// The source and the bitmap are swapped so the limits apply to the image as it will be
			// shown after rotation.
			if (!orientationOverride && Orientation.swapsAxes(orientation)) {
				// measure the source and the bitmap as they will be shown
				int t = sourceWidth;
				sourceWidth = sourceHeight;
				sourceHeight = t;
				t = outWidth;
				outWidth = outHeight;
				outHeight = t;
			}
			int limitWidth = previewState.maximumWidth;
			int limitHeight = previewState.maximumHeight;
			if (outHeight > outWidth && previewState.maximumFlipIfPortrait) {
				int t = limitWidth;
				limitWidth = limitHeight;
				limitHeight = t;
			}
			if ((_sourceClipRect == null) && ((sourceWidth > limitWidth) || (sourceHeight > limitHeight))) {
				if (waiting) {
					// ask the delegate for the size, then wait for it
					boolean truncated = (outWidth < sourceWidth) || (outHeight < sourceHeight);
					Dispatcher.perform(delegate, delegate.selector("importer_willImportImageWithSize", ImageConverter.class, int.class, int.class,
							boolean.class), false,
							new Object[]{this, Integer.valueOf(outWidth), Integer.valueOf(outHeight), Boolean.valueOf(truncated)});
					// This blocks until setMaxSize(..., false) or cancel() clears waiting. An
					// interrupt abandons the conversion. The limits are re-read afterwards because
					// setMaxSize rewrites them.
					synchronized (lock2) {
						try {
							while (!isCancelled() && waiting) {
								lock2.wait();
							}
						} catch (InterruptedException e) {
							converted = false;
						}
					}
					converted = converted && !isCancelled();
					if (converted) {
						limitWidth = previewState.maximumWidth;
						limitHeight = previewState.maximumHeight;
						if (outHeight > outWidth && previewState.maximumFlipIfPortrait) {
							int t = limitWidth;
							limitWidth = limitHeight;
							limitHeight = t;
						}
					}
				}
				if (converted) {
					int fitWidth = outWidth > limitWidth ? limitWidth : outWidth;
					int fitHeight = outHeight > limitHeight ? limitHeight : outHeight;
					if ((outWidth != fitWidth) || (outHeight != fitHeight)) {
						// keep the aspect ratio, rounding the other side
						if (fitWidth * outHeight < fitHeight * outWidth) {
							// This gives round(outHeight*fitWidth/outWidth). For example,
							// 4000x3000 into 2048x2048 gives (3000*4096+4000)/8000=1536 and a
							// scale of 0.512.
							limitHeight = (outHeight * (fitWidth << 1) + outWidth) / (outWidth << 1);
							scale = (float) ((double) fitWidth / outWidth);
						} else {
							limitWidth = (outWidth * (fitHeight << 1) + outHeight) / (outHeight << 1);
							scale = (float) ((double) fitHeight / outHeight);
						}
						outWidth = limitWidth;
						outHeight = limitHeight;
					}
					// The rounding above can reach 0, and a proxy is never created with a zero
					// side.
					if (outWidth == 0)
						outWidth = 1;
					if (outHeight == 0)
						outHeight = 1;
				}
			}
			// A key-0 proxy that is already attached is kept.
			if (converted && (previewState.proxy == null)) {
				TimImageProxy proxy = TimImageProxy.create(outWidth, outHeight);
				if (proxy == null) {
					converted = false;
				} else {
					attachProxy(proxy, 0, true, false, previewState.file);
				}
			}
		}
		
		boolean success = converted && !isCancelled();
		if (success) {
			BitmapImageProxy bitmapProxy = new BitmapImageProxy().initWithHolder(new BitmapHolder(outputBitmap));
			attachProxy(bitmapProxy, 100, false, true, null);
			int inSampleSize = options.inSampleSize;
			if (inSampleSize > 1) {
				// the bitmap was downsampled from the full source size
				bitmapProxy.setOriginal(new ImageJob().setSize(sourceWidth, sourceHeight), 1.0f / inSampleSize);
				Rect rect = _sourceClipRect;
				if (rect != null) {
					int width = outputBitmap.getWidth();
					int height = outputBitmap.getHeight();
					rect.left /= inSampleSize;
					rect.top /= inSampleSize;
					rect.right /= inSampleSize;
					if (rect.right > width)
						rect.right = width;
					rect.bottom /= inSampleSize;
					if (rect.bottom > height)
						rect.bottom = height;
				}
				// The stored transform is post-scaled by the proxy scale so it applies to the
				// downsampled bitmap.
				if (_transformValues != null) {
					float m = bitmapProxy.scale;
					Matrix matrix = new Matrix();
					matrix.setValues(_transformValues);
					matrix.postScale(m, m);
					matrix.getValues(_transformValues);
				}
			}
			// Only an image needing no downsampling, scaling or rotation has its source copied
			// byte for byte to become key 0's file.
			if (p && (previewState.file != null) && (inSampleSize <= 1) && (scale == 1.0f) && (orientationOverride || (orientation == 1) || (orientation == 0))) {
				// the image is used unchanged: keep a copy of the original file
				File file = null;
				FileOutputStream out = null;
				try {
					byte[] buffer = options.inTempStorage;
					if (buffer == null)
						buffer = new byte[4096];
					file = FileUtils.createUniqueFile(new File(previewState.file.getPath()), "image", null);
					if (file != null) {
						stream = resolver.openInputStream(uri);
						out = new FileOutputStream(file);
						int read;
						while ((read = stream.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
						out.getFD().sync();
						out.close();
						out = null;
						_setFilePathForKey(file.getPath(), 0);
						file = null;
					}
				} catch (Throwable e) {
				} finally {
					if (stream != null) {
						try { stream.close(); } catch (Exception e) { } stream = null;
					}
					if (out != null) {
						try { out.close(); } catch (Exception e) { }
					}
				}
				// file is still set only if copying failed after the file was created, so the
				// partial copy is removed.
				if (file != null) {
					try { file.delete(); } catch (Exception e) { }
				}
			}
		}
		
		options.inTempStorage = null;
		// On success, outputBitmap belongs to the key-100 proxy. Otherwise it is recycled here.
		if (!success && (outputBitmap != null) && !outputBitmap.isRecycled())
			outputBitmap.recycle();
		
		// Read the EXIF block from the stream if the buffered start did not contain it
		if (success && reading && !exifDecoded && writePhotoData) {
			InputStream mstream=null;
			try
			{
				mstream = resolver.openInputStream(uri);
				findExifInStream(mstream);
			}
			catch (Exception e) { }
			finally {
				if (mstream != null) {
					try {
						mstream.close();
					} catch (Exception e) { }
				}
			}
		}
			
		if (exifData != null) {
			success = success && !isCancelled();
			if (success)
			{
				readExif(exifData);
				
				// save the exif data next to the target file
				FileSource targetFile = previewState != null ? previewState.file : null;
				if (targetFile != null) {
					// outExifFile is set only when the write succeeds.
					File destFile = FileUtils.createUniqueFile(new File(targetFile.getPath()), "import", "dat");
					if (destFile != null) {
						String path = destFile.getPath();
						if (ProjectFiles.writeExif(exifData, path)) {
							outExifFile = new FileSource(path);
						}
					}
				}
			}
			exifData = null;
		}

		return success;
	}
	
	public boolean findExifInStream(InputStream source)
	{
		boolean ok=false;
		try
		{
			// Read APP markers for the exif code
			final byte[] magic = new byte[6];
			int rsize = source.read(magic, 0, 6);
			if ((rsize >= 2) && ((magic[0] == (byte) 0xFF) && (magic[1] == (byte) 0xD8))) {
				// marker sizes are stored BIG-ENDIAN
				for (int mm = 2; 4 <= rsize - mm; rsize = source.read(magic, 0, 4), mm = 0)
				{
					if (magic[mm++] != (byte) 0xFF)
						return ok;
					// stop at the end of the image or the start of the scan
					byte mc = magic[mm++];
					if ((mc == (byte) 0xD9) || (mc == (byte) 0xDA))
						return ok;
					
					// Read marker block size (big-endian)
					int markerlen = ((magic[mm++] << 8) & 0x0000FF00) | (magic[mm++] & 0x000000FF);
					// The stored length counts its own two bytes.
					markerlen -= 2; // remove self from block size
					if (markerlen < 0)
						return ok;
					
					if (mc == (byte) 0xE1) {
						if (markerlen <= 1048576) { // sanity: 1MB exif limit
							final byte[] exifApp = new byte[markerlen];
							if (source.read(exifApp) == markerlen) {
								try {
									ExifParser parser = new ExifParser();
									exifData = parser.parse(exifApp, 0, markerlen, ImageConverter.exifTagIds);
								} catch (Throwable t) {
								}
								// This returns true once APP1 is read in full, even if parsing
								// threw and exifData was left unchanged.
								return true;
							}
						}
						return ok;
					}
					source.skip(markerlen);
				}
			}
		}
		catch (Throwable t)
		{
		}
		return ok;
	}

	public boolean parseExifBytes(byte[] buf, int offset, int size)
	{
		boolean ok=false;
		try
		{
			// Read APP markers for the exif code
			if ((size >= 2) && ((buf[offset] == (byte) 0xFF) && (buf[offset + 1] == (byte) 0xD8))) {
				// marker sizes are stored BIG-ENDIAN
				int mm = offset + 2; // marker
				// At least a marker and its length (4 bytes) must remain.
				while (4 <= size - mm)
				{
					if (buf[mm++] != (byte) 0xFF)
						return ok;
					// stop at the end of the image or the start of the scan
					byte mc = buf[mm++];
					if ((mc == (byte) 0xD9) || (mc == (byte) 0xDA))
						return ok;
					
					// Read marker block size (big-endian)
					int mi = ((buf[mm++] << 8) & 0x0000FF00) | (buf[mm++] & 0x000000FF);
					int markerlen = mi - 2; // remove self from block size
					if (markerlen < 0)
						return ok;
					
					if (mc == (byte) 0xE1) {
						// An APP1 block running past the buffer returns false, so the stream-based
						// reader can try instead.
						if (markerlen <= size - mm) {
							ok=true;
							ExifParser parser = new ExifParser();
							exifData = parser.parse(buf, mm, markerlen, ImageConverter.exifTagIds);
						}
						return ok;
					}
					mm+=markerlen;
				}
			}
		}
		catch (Throwable t)
		{
		}
		return ok;
	}
	
	
	native boolean convertBitmap(Bitmap bitmap, int orientation, float scale);
	native boolean convertTimImageProxy(int hImage, int orientation, float scale);
	native int createNativeBufferForBitmap(Bitmap bitmap);
	native boolean convertNativeBuffer(int hBuffer, int width, int height, int rowBytes, int orientation, float scale, boolean takeOwnership);

}
