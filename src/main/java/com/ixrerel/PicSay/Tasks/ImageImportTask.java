/*
 * Imports an image from a Uri into the PicDocument result in stages: go() loads a bitmap with
 * metadata, didImportImage notifies import listeners and prepares a converter, and scaleImage,
 * reached through setSizeLimits while that converter exists, sizes the output and starts
 * converting. Metadata may load alongside; didConvertSourceImageProxy and didLoadMetadata each
 * check whether the other has finished, so the later one schedules the background run, which
 * stores EXIF location and capture date and deletes cached files before didFinish loads sources
 * and saves.
 */
package com.ixrerel.PicSay.Tasks;

import android.net.Uri;
import android.os.Bundle;

import com.ixrerel.PicSay.ImageDocument;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSayUI.AppEventHandler;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.SaveHandler;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.ImageTransforms.Orientations;
import com.ixrerel.codec.ExifResult;
import com.ixrerel.codec.ExifUtils;
import com.ixrerel.codec.PropertyNode;

import app.core.ErrorInfo;
import app.core.FileNames;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

public class ImageImportTask extends ObjectTask
{
	public interface ImportListener
	{
		void onImageImported(ImageImportTask task, int origWidth, int origHeight, boolean scaled);
	}

	
	/**
	 * Set when the stored image differs from the source, through a non-upright orientation or any
	 * resize; together with hasAlpha it decides whether didFinish hands the original Uri to the
	 * document.
	 */
	boolean transformed;
	boolean resized;
	boolean hasAlpha;

	/**
	 * Non-null from didImportImage until the conversion callback; setSizeLimits checks it to
	 * decide whether to start converting, and didLoadMetadata checks it to see whether conversion
	 * is still running.
	 */
	ObjectTask converter;
	boolean loadingMetadata;
	
	/**
	 * Filled by setSizeLimits; until then both sides are zero and scaleImage keeps the natural
	 * size.
	 */
	boolean hasSizeLimits;
	float minSide, maxSide;
	
	/**
	 * Reads the EXIF directory of the mask layer stored by didLoadMetadata: the GPS IFD (0x8825)
	 * gives latitude and longitude from tags 2 and 4 with reference letters in 1 and 3, and the
	 * Exif IFD (0x8769) gives the original capture time from 0x9003.
	 */
	private void applyExifData()
	{
		PicDocument pic = (PicDocument) getResult();
		ImageDocument img = pic.getMaskLayer();
		
		if (img!=null && !isCancelled())
		{
            ExifResult exif = img.getDirectory();
            if (exif!=null)
            {
            	// get the exif information
                PropertyNode exifRoot = exif.getRootIfd();
                
            	PropertyNode gpsNode = exifRoot.getNode(0x8825);
                if (gpsNode!=null)
                {
                    try
                    {
                    	double latitude = ExifUtils.parseGpsCoordinate(gpsNode.getRationals(2), gpsNode.getString(1));
                    	double longitude = ExifUtils.parseGpsCoordinate(gpsNode.getRationals(4), gpsNode.getString(3));
                    	// A 0,0 pair is treated as absent and out-of-range values are dropped,
                    	// e.g. latitude 95 fails the -90..90 check and nothing is stored.
                    	if( (latitude!=0 || longitude!=0) && latitude>=-90 && latitude<=90 && longitude>=-180 && longitude<=180 )
                    	{
                            Bundle p = pic.getOrCreateBundle();
                    		p.putDouble("latitude", latitude);
                    		p.putDouble("longitude", longitude);
                    	}
                    }
                    catch( NumberFormatException e )
                    {
                    	//invalid GPS data - skip it
                    }
                }

            	PropertyNode exifNode = exifRoot.getNode(0x8769);
                if (exifNode!=null)
                {
                    Date date = ExifUtils.parseDateTime(exifNode.getString(0x9003));
                    if( date!=null )
                    {
                        Bundle p = pic.getOrCreateBundle();
                        p.putLong("dateTaken", date.getTime());
                    }
                }
            }
		}
	}

	/** Set limits for the final image size. */
	public void setSizeLimits(float min, float max)
	{
		// The limits are also swapped when they are equal or either is NaN; e.g. (2000, 1000)
		// becomes min 1000, max 2000.
		if( !(max>min) )
		{
			float swap = max;
			max = min;
			min = swap;
		}
		
		// Non-positive limits become the fixed constant; positive ones are truncated to whole
		// pixels.
		minSide = (min<=0)? 2.6843546E08F : (int) min;
		maxSide = (max<=0)? 2.6843546E08F : (int) max;
		hasSizeLimits = true;
		if( converter!=null )
			scaleImage();
	}

	void scaleImage()
	{
		SCImageConverter converter = (SCImageConverter) this.converter;
		BitmapSprite image = (BitmapSprite) converter.getFirstTarget();
		PicDocument pic = (PicDocument) getResult();
		TaskManager manager = TaskManager.getInstance();
		
		int srcOrientation = converter.orientation;
		int srcW, srcH;
		// Transposed orientations swap the stored width and height so the limits apply to the
		// upright image.
		if( Orientations.isTransposed(srcOrientation) )
		{
			srcW = (int) image.height;
			srcH = (int) image.width;
		}
		else
		{
			srcW = (int) image.width;
			srcH = (int) image.height;
		}
		if( srcOrientation!=1 &&
			srcOrientation!=0 )
		{
			transformed = true;
		}
		
		int minSide = (int) this.minSide;
		int maxSide = (int) this.maxSide;
		int dstW, dstH;
		
		if( minSide>0 && maxSide>0 )
		{
			//portrait images get the smaller limit on their width
			int maxW = srcH > srcW && hasSizeLimits? minSide: maxSide;
			int maxH = srcH > srcW && hasSizeLimits? maxSide: minSide;

			// Example: a 4000x3000 landscape with limits 1000 and 2000 gets maxW 2000 and maxH
			// 1000, so dst starts at 2000x1000.
			dstW = srcW > maxW? maxW : srcW;
			dstH = srcH > maxH? maxH : srcH;

			if( srcW!=dstW || srcH!=dstH )
			{
				//scale, keeping aspect ratio
				float scale;
				// Compares dstW/srcW with dstH/srcH without division, and the smaller ratio wins;
				// in the example 2000*3000 is not below 1000*4000, so the height is kept, dstW =
				// (2000*4000 + 3000) / 6000 = 1333 (rounded to nearest), and scale is 1/3.
				if( (dstW*srcH) < (dstH*srcW) )
				{
					//keep width, recalc height
					dstH = ( (dstW<<1)*srcH + srcW ) / (srcW<<1);
					scale = (float) ((double) dstW / srcW);
				}
				else
				{
					//keep height, recalc width
					dstW = ( (dstH<<1)*srcW + srcH ) / (srcH<<1);
					scale = (float) ((double) dstH / srcH);
				}
				
				converter.setScale(scale);
				this.resized = true;
				this.transformed = true;
			}
			
			//fix rounding errors
			if( dstW==0 )
				dstW = 1;
			if( dstH==0 )
				dstH = 1;
		}
		else
		{
			//no size constraints - natural size
			dstW = srcW;
			dstH = srcH;
		}
		
		// The proxy is made at the final size, set on the document and attached to the converter,
		// which reports it back to didConvertSourceImageProxy.
		TimImageProxy img = TimImageProxy.createWithMode3(dstW, dstH);
		pic.setSourceImageProxy(img);
		converter.attach(img);
		
		if( image.hasFlagBit() )
			hasAlpha = true;
		
		converter.addTarget(this, findMethod("didConvertSourceImageProxy", new Class[] { TimImageProxy.class, ErrorInfo.class }));
		manager.addTask(converter);
		converter.go();
	}

	public void didConvertSourceImageProxy(TimImageProxy proxy, ErrorInfo error)
	{
		if( !(proxy!=null && proxy.isReady()) || isCancelled() )
		{
			//some error - fail immediately
			setResult(error);
			finish();
			return;
		}
			
		PicDocument pic = (PicDocument) getResult();
		if( pic.getStamp()==null )
			pic.setStamp(new VersionStamp(1, VersionStamp.now()));
		pic.fitToScreen(proxy.width, proxy.height);
		// Clearing the converter tells a later didLoadMetadata that conversion is done, so that
		// method schedules the run itself.
		this.converter = null;
		
		//schedule last run if we're done loading metadata
		if( !loadingMetadata )
			scheduleRun();
	}
	
	@Override
	public void didFinish()
	{
		PicDocument pic = (PicDocument) getResult();
		if( pic.isReady() && !isCancelled() )
		{
			// The original Uri is passed only when the image was neither transformed nor marked
			// hasAlpha; otherwise loadSources gets null.
			Uri attachment = !transformed && !hasAlpha
					? (Uri) getFirstTarget()
					: null;
			if( hasAlpha )
			{
				setResult( new ErrorInfo(0, 9) );
			}
			pic.loadSources(attachment);
			SaveHandler swapper = pic.getStore();
			if( swapper!=null )
			{
				swapper.save();
			}
		}
		super.didFinish();
	}
	
	public void didImportImage(ImageLoadTask task, ErrorInfo error)
	{
		BitmapSprite image = (BitmapSprite) task.getSlotValue(2);
		
		if( !(image!=null && image.isReady()) || isCancelled() )
		{
			//some error - fail immediately
			setResult(error);
			finish();
			return;
		}
		
		int srcOrientation = task.exifOrientation;
		int srcW, srcH;
		if( Orientations.isTransposed(srcOrientation) )
		{
			srcW = (int) image.height;
			srcH = (int) image.width;
		}
		else
		{
			srcW = (int) image.width;
			srcH = (int) image.height;
		}
		
		// A loader scale other than 1 means the decoded bitmap is not at source size, so the
		// import counts as resized.
		boolean scaled = image.scale != 1f;
		if( scaled )
		{
			resized = true;
			transformed = true;
		}
		
		//start image conversion
		SCImageConverter converter = new SCImageConverter();
		converter.addSlotValue(image, 0);
		// Transposed orientations swap width and height, so targets receive the upright size.
		converter.orientation = srcOrientation; //set this before calling scaleImage
		// The converter is assigned before listeners run so that a listener calling setSizeLimits
		// from onImageImported starts the conversion at once.
		this.converter = converter;
		
		if( targets!=null )
		{
			Iterator<Object> it = targets.iterator();
			while(it.hasNext())
			{
				Object listener = it.next();
				if( listener instanceof ImportListener )
					((ImportListener)listener).onImageImported(this, srcW, srcH, scaled);
				//skip the entry stored after each listener
				it.next();
			}
		}
			
		//transfer metadata
		PicDocument pic = (PicDocument) getResult();
		
		//copy bundled metadata
		Bundle metadata = task.metadata;
		if( metadata!=null )
		{
			pic.setBundle(metadata);
		}
		
		//copy advanced metadata
		ImageDocument imgDoc = task.sourceImage;
		// Metadata already parsed by the loader is applied synchronously; because the converter is
		// still set, didLoadMetadata does not schedule the run from here.
		if( imgDoc!=null )
		{
			didLoadMetadata(imgDoc, null);
		}
		else if( task.collectMetadata && task.isJpeg )
		{
			//attempt to read the metadata 
			Uri location = (Uri) getFirstTarget();
			TaskManager atm = TaskManager.getInstance();
			ObjectTask task$ = new UriStreamLoadTask()
					.loadUri(location);
			task$.addTarget(this, findMethod("didLoadMetadata", new Class[] { ImageDocument.class, ErrorInfo.class }));
			atm.addTask(task$);
			// Marks the separate JPEG metadata load so that didConvertSourceImageProxy leaves
			// scheduling to didLoadMetadata; it is set before go() so the flag is in place even if
			// the load reports back at once.
			loadingMetadata = true;
			task$.go();
		}
	}
	
	public void didLoadMetadata(ImageDocument imgDoc, ErrorInfo error)
	{
		// A missing or unready document still clears the flag, so a failed metadata load does not
		// hold back the run.
		if( imgDoc!=null && imgDoc.isReady() )
		{
			PicDocument pic = (PicDocument) getResult();
			pic.setMaskLayer(imgDoc);
		}
		loadingMetadata = false;
		if( this.converter==null )
		{
			//metadata has finished loading after the conversion
			scheduleRun();
		}
	}
	
	public boolean isResized()
	{
		return resized;
	}
	
	@Override
	public void doInBackground()
	{
		applyExifData();
		
		//clean up cached files (if any)
		if( !isCancelled() )
		{
			PicDocument pic = (PicDocument) getResult();
			// Cached files share the store source's base name: the bare name plus its .dat, .imd
			// and .msk variants; failed deletes are ignored.
			String filename = FileNames.stripExtension(pic.getStore().getSource().getPath());
			
			try
			{
				(new File(FileNames.withExtension(filename,"dat"))).delete();
				(new File(FileNames.withExtension(filename,"imd"))).delete();
				(new File(filename)).delete();
				(new File(FileNames.withExtension(filename,"msk"))).delete();
			}
			catch( Exception e ) {}
			
			pic.checkResult((ErrorInfo) null);
		}
	}
	
	@Override
	public void go()
	{
		//load the incoming image
		Uri location = (Uri) getFirstTarget();
		
		BitmapSprite image = new BitmapSprite();
		ImageLoadTask task = new ImageLoadTask();
		task.ensureSlot(image, 2, true);
		task.attachTarget(location, false);
		task.collectMetadata = true;
        task.setLimits(AppEventHandler.maxBitmapWidth, AppEventHandler.maxBitmapHeight);
		task.addTarget(this, findMethod("didImportImage", new Class[] { ImageLoadTask.class, ErrorInfo.class }));
		
		TaskManager.getInstance().addTask(task);
		task.go();
	}
	
}
