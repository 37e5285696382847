/*
 * Worker loop that takes entries from the cache until none remain or the task is cancelled. Each
 * entry's label is read as a path: its parent names a raw resource holding a zip archive, and its
 * file name names the archive entry, matched ignoring case. A "prp" entry is decoded as a vector
 * picture using the entry's color matrix; any other entry is decoded to an ARGB_8888 bitmap and
 * its color matrix is cleared. Each entry, loaded or not, then goes through removeDuplicates and,
 * unless the task is cancelled, is posted to the cache's handler.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class BitmapLoadTask2 extends BackgroundTask {
    final BitmapCache cache;
    /**
     * Kept as a field so cancel can abort a decode in progress; it is reused across entries.
     */
    BitmapFactory.Options decodeOptions;
    
	BitmapLoadTask2(BitmapCache target) {
		cache = target;
	}
	
    public Void loadInBackground(Void... params) {
        FilterState raw;
        while (!isCancelled() &&
               (raw = cache.takeExpired()) != null) {
            InputStream file;

            file = null;
            File zipFile = new File(raw.label);
            String zipName = zipFile.getParent();
            
            // the parent folder names a raw zip resource, the file name an entry in it
            if (zipName != null) {
            	Resources resources = cache.context.getResources();
            	// getIdentifier returns 0 when no raw resource has that name, which leaves file
            	// null and the entry unloaded.
            	int resourceId = resources.getIdentifier(zipName, "raw", "com.ixrerel.picsayfree");
            	
            	if (resourceId != 0) {
            		file = resources.openRawResource(resourceId);
            	}
            }
            
            if (file != null) {
            	ZipInputStream reader = null;
            	String itemName = (new File(raw.label)).getName();
            	
            	try {
	            	reader = new ZipInputStream(file);
	            	
	            	while (!isCancelled()) {
	            		ZipEntry ze = reader.getNextEntry();
	            		if (ze == null) { break; }
	            		if (!ze.isDirectory() && itemName.equalsIgnoreCase(ze.getName())) {
	            			InputStream packFile = null;
	            			// Any exception while decoding is swallowed, so the entry is still
	            			// posted with whatever fields were set before the failure.
	            			try {
		            			packFile = new BufferedInputStream(reader, 4096);
		            	    	String ext = AppHelpers.getFileExtension(itemName);

		            	    	if ("prp".equalsIgnoreCase(ext)) {
		            	    		// Bit value 2 is set for a vector entry and 1 for a bitmap
		            	    		// entry.
		            	    		raw.index |= 2;
		            	    		raw.picture = (new VectorPictureDecoder()).decodePicture(reader, raw.colorMatrix);
		            	    	} else {
		            	    		raw.colorMatrix = null;
		            	    		raw.index |= 1;
		            	    		
		            	            BitmapFactory.Options opt = decodeOptions;
		            	            if (opt == null) { opt = decodeOptions = new BitmapFactory.Options(); }
		            	            opt.inJustDecodeBounds = false;
		            	            opt.inSampleSize = 1;
		            	            // Clears any earlier cancel request, which requestCancelDecode
		            	            // sets, before this decode.
		            	            opt.mCancel = false;
		            	            opt.inDither = false;
		            	            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		            	            
		            				if (!isCancelled()) {
		            					raw.bitmap = BitmapFactory.decodeStream(packFile, null, opt);
		            				}
		            	    	}
	            			} catch(Exception ex) {
	            			
	            			} finally {
	            				if (packFile != null) {
		            				try {
		            					packFile.close();
		            				} catch(IOException ex2) { }
		            			}
	            			}
	            			// Closing the buffer also closed the zip stream, so only the first
	            			// matching entry is read.
	            			break;
	            		}
	            		reader.closeEntry();
	            	}
            	} catch(IOException ex) {
            	
            	} finally {	
            		if (reader != null) {
            			try {
            				reader.close();
            			} catch(IOException ex2) { }
            		}
            	}
            }
            
            cache.removeDuplicates(raw);
            
            Handler h;
            // send the result unless cancelled
            if (!isCancelled() &&
            	(h = cache.handler) != null) { 
	            // The entry travels as the message object; sending at the front places it ahead of
	            // other pending messages.
	            Message msg = h.obtainMessage(57843, raw);
	            if (msg != null) {
	                h.sendMessageAtFrontOfQueue(msg);
	            }
            }
        }
        return null;
    }

    /**
     * When interruption is allowed, this also asks BitmapFactory to abort the decode that uses
     * decodeOptions.
     */
    @Override public boolean cancel(boolean mayInterruptIfRunning) {
    	if (mayInterruptIfRunning &&
    		decodeOptions != null) {
    		decodeOptions.requestCancelDecode();
    	}
    	
    	return super.cancel(mayInterruptIfRunning);
    }
    
    @Override public Object doInBackground(Object[] params) {
        return loadInBackground();
    }
}
