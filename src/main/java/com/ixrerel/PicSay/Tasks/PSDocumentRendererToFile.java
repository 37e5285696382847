/*
 * Exports a document's main layer list to a JPEG file (quality above 0) or a PNG file through
 * native rendering, optionally carrying over EXIF metadata. start() launches loads of the metadata
 * source, the source alpha and the main source image, and each load reports to a didLoad callback.
 * renderAll() proceeds only once idle is cleared and no load is pending. doInBackground() picks a
 * temp or export file and calls nativeRender with the base, alpha and mask handles. It may then
 * rename the file, and it delivers a path or URI according to useExportDir and shareMode.
 */
package com.ixrerel.PicSay.Tasks;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.Toast;

import app.core.CacheFiles;
import app.core.ErrorInfo;
import app.core.FileNames;
import app.view.AppSession;
import app.view.PlatformCompat;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.MediaScanHelper;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.ImageDocument;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.RefCounter;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.Tasks.UriLoadTask;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.codec.ExifResult;
import com.ixrerel.codec.ExifWriter;
import com.ixrerel.codec.PropertyNode;
import com.ixrerel.picsayfree.PictureProvider;

import unnamed.ImageSession;
import com.ixrerel.picsayfree.R;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;

/** Renders the layers of the main layer list of a document to an image file using native code. */
public class PSDocumentRendererToFile extends RenderLayersTask {
	/**
	 * With shareMode 0 only the file path is delivered; 1 delivers the path and adds the file to
	 * the media store; 2 delivers only the media store URI. shareMode is ignored when useExportDir
	 * is set.
	 */
	public int shareMode;
	public int errorMessageId;
	public int quality;
	public boolean useExportDir;
	public boolean overwrite, useMetadata;
	public String fileName;
	public String displayName;
	LayoutItem layout;
	/**
	 * Each flag is set before its load starts and is cleared by the matching callback; while any
	 * flag is true, renderAll does nothing.
	 */
	boolean sourcePending, metadataPending, alphaPending;
	/**
	 * Stays true until start() has queued the layer tasks, so the didLoad callbacks that start()
	 * calls directly for already-ready images cannot begin rendering early.
	 */
	boolean idle = true;
	
	/** Metadata previously obtained from src media. */
	private ExifResult exifResult;
	
	/** Updates orientation, software, size and date tags before the metadata is written. */
	static void applyExifTags(ExifResult tiff, int width, int height) {
		if(tiff != null) {
			PropertyNode ifd = tiff.getRootIfd();
			ifd.remove(274); // orientation
			PropertyNode sibling = ifd.getParent(); // remove thumbnail orientation
			if(sibling != null) sibling.remove(274); 
			// set software tag
			Context context = AppSession.getContext();
			String name = context.getString(R.string.app_name);
			if(name != null) {
				// add version to name
				try {
					name = name + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				}
				catch(PackageManager.NameNotFoundException e) {}
				catch(Exception e) {}
				ifd.putValue(305, name);
			}
			// width, height
			ifd.putValue(40962, Integer.valueOf(width));
			ifd.putValue(40963, Integer.valueOf(height));
			// add modify date
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// Formats the time as YYYY:MM:DD hh:mm:ss in local time; Calendar.MONTH is zero-based,
			// hence the +1.
			name = String.format("%04d:%02d:%02d %02d:%02d:%02d",
					Integer.valueOf(cal.get(Calendar.YEAR)),
					Integer.valueOf(cal.get(Calendar.MONTH) + 1),
					Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)),
					Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)),
					Integer.valueOf(cal.get(Calendar.MINUTE)),
					Integer.valueOf(cal.get(Calendar.SECOND)));
			ifd.putValue(306, name);
		}
	}
	
	/**
	 * Draws each layer whose bounds overlap a rectangle given in output pixels into renderBitmap,
	 * and returns whether any layer did. The rectangle is mapped to document units by dividing by
	 * scale times layout.scale: with a combined scale of 2, x0 100, y0 0, width 200 and height 128
	 * become 50,0 to 150,64. The bitmap is cleared only on the first overlap, so when no layer
	 * overlaps it keeps its old pixels.
	 */
	public boolean _renderObjectsForRect(int x0, int y0, int width, int height) {
		Canvas cvs = renderCanvas;
		boolean any = false;
		cvs.save();
		
		float scale = this.scale * layout.scale;
		
		float r = x0/scale;
		float t = y0/scale;
		float rx = width/scale + r;
		float ry = height/scale + t;

		cvs.translate(-x0, -y0);
		cvs.scale(scale, scale);
		{
			int cnt = layerCount;
			Drawable2[] layers = this.layers;
			RefCounter[] tasks = layerTasks;

			for(int i=0;i<cnt;i++) {
				Drawable2 d = layers[i];
				if(d.getBounds().intersects(r, t, rx, ry)) {
					if(!any) {
						any = true;
						renderBitmap.eraseColor(0);
					}
					d.drawContent(cvs, tasks[i]);
				}
			}
		}
		
		cvs.restore();
		
		return any;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void start(PicDocument doc) {
		if(layout == null) {
			LayoutItem vp = doc.getViewport();
			layout = new LayoutItem().setSize(vp.width, vp.height);
		}
		
		// Metadata is gathered only for JPEG output; a PNG export (quality 0 or less) skips it.
		boolean getMetadata = useMetadata && quality > 0;
		if(getMetadata) {
			ImageDocument metaSrc = doc.getMaskLayer();
			if(metaSrc != null) {
				// A directory the document already holds is used as is; only without one is the
				// document itself loaded.
				exifResult = metaSrc.takeDirectory();
				// get metadata
				if(exifResult == null) {
					if(metaSrc.isReady()) {
						// already loaded
						didLoadMetadata(metaSrc, null);
					}
					else {
						metadataPending = true;
						UriLoadTask.start(metaSrc, metaSrc.getModel(), this, 
								findMethod("didLoadMetadata", new Class[]{ImageDocument.class, ErrorInfo.class}));
					}
				}
			}
		}
		
		{
			// get alpha
			TimImageProxy img = doc.sourceAlphaProxy();
			if(img != null) {
				if(img.isReady()) {
					didLoadSourceAlpha(img, null);
				}
				else {
					alphaPending = true;
					UriLoadTask.start(img, img.getModel(), this, 
							findMethod("didLoadSourceAlpha", new Class[]{TimImageProxy.class, ErrorInfo.class}));
				}
			}
		}
		{
			// get main src
			TimImageProxy img = doc.sourceImageProxy();
			// The main source image is required: its proxy is used without a null check, and a
			// failed load ends the task with error 22.
			if(img.isReady()) {
				didLoadSourceImage(img, null);
			}
			else {
				sourcePending = true;
				UriLoadTask.start(img, img.getModel(), this, 
						findMethod("didLoadSourceImage", new Class[]{TimImageProxy.class, ErrorInfo.class}));
			}
		}
		
		// layer tasks
		int layerId = doc.getMainLayerId();
		IntList layer = (IntList) doc.getLayer(layerId);
		int cnt = layer.getSize();
		idle = false; // enable deferred rendering
		createOrReuse(this, doc, layout, 0, cnt, true, mode, null, null);
	}
	
	@Override
	public void didFinish() {
		// show error for errorMessageId
		if(errorMessageId != 0) {
			// A String result is substituted as argument {0} of the message resource and shown as
			// a long toast; other result types show nothing.
			Object value = getResultValue();
			if(value instanceof String) {
				Context context = AppSession.getActivityContext();
				if(context != null) {
					Toast.makeText(context, MessageFormat.format(context.getString(errorMessageId), (String) value), Toast.LENGTH_LONG).show();
				}
			}
		}
		
		super.didFinish();
	}

	public void didLoadMetadata(ImageDocument src, ErrorInfo error) {
		if(src != null && src.isReady()) {
			// Slot 5435 holds the metadata document, which doInBackground parses when start() took
			// no directory.
			ensureSlot(src, 5435, true);
		}
		metadataPending = false;
		renderAll();
	}

	public void didLoadSourceAlpha(TimImageProxy src, ErrorInfo error) {
		// A failed alpha load ends the whole task with error 21, unless the loader supplied its
		// own error.
		if(src == null || !src.isReady()) {
			setResult(error != null ? error : new ErrorInfo(21, -1));
			finish();
		}
		else {
			ensureSlot(src, 1, true);
			alphaPending = false;
			renderAll();
		}
	}

	public void didLoadSourceImage(TimImageProxy src, ErrorInfo error) {
		if(src == null || !src.isReady()) {
			setResult(error != null ? error : new ErrorInfo(22, -1));
			finish();
		}
		else {
			attachTarget(src, true);
			sourcePending = false;
			renderAll();
		}
	}

	Bitmap renderBitmap;
	Canvas renderCanvas;
	
	@Override
	public void doInBackground() {
		String fileName = this.fileName;
		File outputFile = null;
		boolean fileNameHasTrailer;
		
		// A '?' in fileName marks a pattern whose '?' is later replaced by a unique number. A name
		// without '?' is an exact path that must not exist yet (error 1,3) unless overwrite is
		// set.
		if(fileName != null) {
			fileNameHasTrailer = fileName.indexOf('?') >= 0;
			if(!fileNameHasTrailer) {
				outputFile = new File(fileName);
				if(!overwrite) {
					boolean exists = false;
					try {
						if((exists = outputFile.exists())) {
							setResult(new ErrorInfo(1, 3));
						}
					}
					catch(Exception ex) {}
					if(exists) {
						return; // file exists
					}
				}
			}
		}
		else {
			fileNameHasTrailer = false;
		}
		
		Bitmap bmp = null;
		int width = (int) layout.width;
		int height = (int) layout.height;
		// With no layers, bmp stays null and nativeRender receives null as the background bitmap;
		// otherwise the bitmap spans the full width but only 128 rows.
		if(layerCount > 0) {
			// create output bitmap
			bmp = BitmapAllocator.createBitmap(width, 128, true, Bitmap.Config.ARGB_8888);
			if(bmp == null) {
				setResult(new ErrorInfo(2, 2));
				return;
			}
			renderBitmap = bmp;
			renderCanvas = new Canvas(bmp);
		}

		// create file
		int quality = this.quality;
		File file;
		String fileExt;
		Uri exportUri;
		
		try {
			if(quality > 0) {
				fileExt = "jpg";
			}
			else {
				fileExt = "png";
			}

			if(this.fileName != null) {
				file = CacheFiles.createTempFile(this.fileName);
				exportUri = null;
			}
			else {
				String outName = "?." + fileExt;
				// The public export directory is tried first and the private one second; each is
				// trimmed of old files and paired with its provider URI. If neither yields a file,
				// the IOException becomes error 3.
				if(useExportDir) {
					// public media folder
					Context context = AppSession.getContext();
					File f = ImageSession.getExportDir(context, true);
					if(f != null) {
						PictureProvider.trimOldFiles(f);
						exportUri = PictureProvider.EXTERNAL_URI;
						file = CacheFiles.createTempFile(FileNames.joinPath(f.getPath(), outName));
					}
					else {
						file = null;
						exportUri = null;
					}
					if(file == null) {
						// public media folder unavailable
						f = ImageSession.getExportDir(context, false);
						if(f != null) {
							PictureProvider.trimOldFiles(f);
							exportUri = PictureProvider.INTERNAL_URI;
							file = CacheFiles.createTempFile(FileNames.joinPath(f.getPath(), outName));
						}
						if(file == null) throw new IOException();
					}
				}
				else {
					// cache media folder
					file = CacheFiles.createTempFile(outName);
					exportUri = null;
				}
			}
		}
		catch(Exception e) {
			setResult(new ErrorInfo(3, PlatformCompat.errorCodeOf(e)));
			return;
		}

		TimImageProxy base = (TimImageProxy) getFirstTarget();
		TimImageProxy alpha;
		int nativeAlphaHandle;
		
		// Separate alpha from slot 1 is used only when the base has no embedded alpha (flag bit
		// clear); otherwise handle 0 is passed.
		if(!base.hasFlagBit()) {
			alpha = (TimImageProxy) getSlotValue(1);
			nativeAlphaHandle = alpha != null ? alpha.nativeHandle : 0;
		}
		else {
			// embedded alpha
			nativeAlphaHandle = 0;
			alpha = null;
		}
		
		{
			// apply exif tags
			ExifResult tiff = null;
			byte[] exifData = null;
			int exifSize = 0;
			// The directory taken in start() is preferred; otherwise the document in slot 5435 is
			// parsed. Without either, no EXIF data is written (exifData null, size 0).
			if((tiff = exifResult) == null) {
				ImageDocument src = (ImageDocument) getSlotValue(5435);
				if(src != null) {
					tiff = src.parseDirectory();
				}
			}

			if(tiff != null) {
				applyExifTags(tiff, width, height);
				ExifWriter writer = new ExifWriter();
				exifSize = writer.write(tiff);
				exifData = writer.data;
			}

			TimImageProxy mask = (TimImageProxy) getSlotValue(8);

			boolean result = nativeRender(base.nativeHandle, nativeAlphaHandle, 
				mask != null ? mask.nativeHandle : 0,
				mode, 
				exifData, exifSize,
				width, height, 
				layout.scale,
				quality,
				file.getPath(),
				bmp);
			if(!result) {
				// report encoder error
				setResult(new ErrorInfo(4, -1));
			}

			renderCanvas = null;
			renderBitmap = null;

			if(result) {
				long timestamp = 0;
				// Export files are named timestamp_name in the export directory, and the same
				// timestamp is appended to the provider URI as its id; for example, displayName
				// null and timestamp T give T_picsay-T.jpg.
				if(useExportDir) {
					// create timestamped filename
					String baseDir = FileNames.getDirectory(file.getPath());
					timestamp = PictureProvider.uniqueTimestamp(baseDir);
					String strTimestamp = String.valueOf(timestamp);
					String name = displayName != null ? displayName :
						"picsay-" + strTimestamp + "." + fileExt;
					outputFile = new File(baseDir, strTimestamp + "_" + name);
					exportUri = ContentUris.withAppendedId(exportUri, timestamp);
				}
				else if(fileNameHasTrailer && fileName.indexOf('?') > 0) {
					// try to generate new unique number
					int idx = fileName.indexOf('?');
					String strLeft = fileName.substring(0, idx);
					String strRight = fileName.substring(idx + 1);
					timestamp = System.currentTimeMillis() / 1000;
					do {
						// search for unused name
						outputFile = new File(strLeft + timestamp + strRight);
						timestamp++;
					}
					while(outputFile.exists());
				}
			
				if(outputFile != null) {
					// move to output file
					result = false;
					if(overwrite) {
						try {
							outputFile.delete();
						}
						catch(Exception ex) {}
					}
					try {
						result = file.renameTo(outputFile);
						if(result) {
							file = outputFile;
						}
					}
					catch(Exception idx) {}
					
					// A failed rename reports error 5,4, and through result false it also causes
					// the temp file to be deleted below.
					if(!result) {
						// report file error
						setResult(new ErrorInfo(5, 4));		
					}
				}
			}

			// send result
			if(result) {
				if(useExportDir) {
					deliverResult(exportUri);
				}
				else {
					if(shareMode != 2) {
						// return name of temp file
						deliverResult(file.getPath());
					}
					if(shareMode != 0) {
						// add to MediaStore
						MediaScanHelper scan = null;
						try {
							scan = new MediaScanHelper(AppSession.getContext(), 
									file.getPath(), null);
							scan.run();
							// In mode 2 the URI is delivered only if the scan produced one; scan
							// errors are swallowed, leaving any path that was already delivered.
							if(shareMode == 2) {
								Uri uri = scan.getUri();
								if(uri != null) {
									deliverResult(uri);
								}
							}
						}
						catch(Throwable idx) {}
					}
				}
			}

			// release resources
			if(bmp != null) {
				bmp.recycle();
			}

			// On failure, file still refers to the temp file, because it is replaced by outputFile
			// only after a successful rename, so the temp file is what gets deleted.
			if(!result && file != null) {
				// destroy file on error
				try {
					file.delete();
				}
				catch(Exception ex) {}
			}
		}
	}
	
	@Override
	public void renderAll() {
		if(!idle && !metadataPending && !alphaPending && !sourcePending) {
			super.renderAll();
		}
	}
	
	public native boolean nativeRender(int handle1, int handle2, int handle3,
			int blendMask, 
			byte[] exifData, int exifSize,
			int width,int height, 
			float scale,
			int jpgQuality,
			String fileName, Bitmap backgroundBitmap
			);
}
