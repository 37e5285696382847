/*
 * Renders the document target at its viewport size, reduced to fit the size limits, into a file in
 * the export directory, and reports back by delivering this task with outputUri set, or null on
 * failure or cancellation.
 */
package com.ixrerel.PicSay.Tasks;

import android.content.Intent;
import android.net.Uri;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;

import app.core.ErrorInfo;

public class RenderToFileTask extends ObjectTask
{
	float maxSide;
	float minSide;
	boolean hasSizeLimits;
	
	public Uri outputUri;
	public String fileName;
	public Intent intent; 
	public int outputFormat;
	public boolean useAlpha;
	public int quality;

	private int renderMode;
	
	public RenderToFileTask configure(Intent intent, int outputFormat, int quality)
	{
		this.intent = intent;
		this.outputFormat = outputFormat;
		this.quality = quality;
		return this;
	}

	/** Set limits for the final image size. */
	public void setSizeLimits(float min, float max)
	{
		if( !(max>min) )
		{
			float swap = max;
			max = min;
			min = swap;
		}
		
		// Non-positive limits become the fixed constant and positive ones are truncated; without a
		// call both stay zero, and go() renders at viewport size with scale 1.
		maxSide = (max<=0)? 2.6843546E08F : (int) max;
		minSide = (min<=0)? 2.6843546E08F : (int) min;
		hasSizeLimits = true;
	}
	
	public void setRenderMode (int mode)
	{
		renderMode = mode;
	}
	
	public void setFileName (String filename)
	{
		fileName = filename;
	}

	public void didSaveImageToUri(Uri outputUri, ErrorInfo error)
	{
		if( isCancelled() || outputUri==null )
		{
			// The renderer's error replaces the result only when one was given; either way the
			// target receives null.
			if( error != null )
				setResult(error);
			deliverResult(null);
			return;
		}
		
		this.outputUri = outputUri;
		deliverResult(this);
	}
	
	@Override
	public void go()
	{
		//the document to render
		PicDocument pic = (PicDocument) getFirstTarget();
		
		LayoutItem sprite = pic.getViewport();
		int srcW = (int) sprite.width;
		int srcH = (int) sprite.height;
		
		float scale = 1;
		int dstW = srcW;
		int dstH = srcH;

		int maxSide = (int) this.maxSide;
		int minSide = (int) this.minSide;
		
		// Example: a 1500x3000 portrait viewport with limits 1000 and 2000 gets maxW 1000 and maxH
		// 2000, so dst is 1000x2000; 1000*3000 equals 2000*1500, so the height is kept, dstW =
		// (4000*1500 + 3000) / 6000 = 1000, and scale is 2/3.
		if( maxSide>0 && minSide>0 )
		{
			//portrait images get the smaller limit on their width
			int maxW = srcH > srcW && hasSizeLimits? minSide: maxSide;
			int maxH = srcH > srcW && hasSizeLimits? maxSide: minSide;

			dstW = srcW > maxW? maxW : srcW;
			dstH = srcH > maxH? maxH : srcH;

			if( srcW!=dstW || srcH!=dstH )
			{
				//scale, keeping aspect ratio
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
			}
			
			//fix rounding errors
			if( dstW==0 )
				dstW = 1;
			if( dstH==0 )
				dstH = 1;
		}
		
		// The preview layout carries the output size and the scale computed above.
		LayoutItem preview = new LayoutItem()
				.setSize (dstW, dstH);
		preview.setScale(scale);
		
		PSDocumentRendererToFile task = new PSDocumentRendererToFile();
		task.layout = preview;
		task.setMode(renderMode);
		task.quality = this.quality;
		task.useMetadata = this.useAlpha;
		// The file goes to the export folder under this name, and is handed out as a provider Uri.
		task.useExportDir = true;
		task.displayName = fileName;
		
		task.addTarget(this, findMethod("didSaveImageToUri", new Class[] { Uri.class, ErrorInfo.class }));
		task.start(pic);
	}
}
