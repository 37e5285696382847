package com.ixrerel.PicSay.Tasks;

import android.content.ContentResolver;
import android.net.Uri;

import app.view.AppSession;

import com.ixrerel.PicSay.ImageDocument;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.jpeg.JpegSegmentReader;

import java.io.InputStream;

/** Reads a media URI into an ImageDocument. */
public class UriStreamLoadTask extends ObjectTask implements JpegSegmentReader.SegmentCallback {
	/**
	 * Sets uri to read.
	 */
	UriStreamLoadTask loadUri(Uri uri) {
		attachTarget(uri, false);
		return this;
	}

	/** 
	 * Receives a segment and delivers it as an ImageDocument.
	 */
	@Override
	public void onSegment(int jpegMarker, byte[] data, int pos, int len) {
		// Data spans pos to pos+len in the buffer.
		ImageDocument doc = ImageDocument.fromBytes(data, pos, len);
		deliverResult(doc);// return ImageDocument with image data
	}
	
	@Override public void doInBackground() {
		Uri uri = (Uri) getFirstTarget();
		ContentResolver cr = AppSession.getContext().getContentResolver();
		
		InputStream input = null;
		
		try {
			input = cr.openInputStream(uri);
			// -31 is 0xE1 as a signed byte.
			JpegSegmentReader.readSegment(-31, input, this); // APP1 marker (0xE1)
		}
		catch(OutOfMemoryError _e) {
		}
		catch(Throwable _e) {}
		
		if(input != null) {
			try {
				input.close();
			}
			catch(Exception e) {}
		}
	}
}
