/*
 * Holds an image's EXIF data as raw bytes, as a parsed ExifResult directory, or as both, and
 * persists it as one tagged chunk in a file. save prefers the raw bytes and otherwise serialises
 * the directory with ExifWriter. load scans the chunks for the EXIF tag, keeps its bytes and
 * parses them. isReady reports whether either form is held.
 */
package com.ixrerel.PicSay;

import app.core.ErrorInfo.ErrorHolder;
import app.core.ReflectBase;

import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.codec.ExifReader;
import com.ixrerel.codec.ExifResult;
import com.ixrerel.codec.ExifWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageDocument extends ReflectBase implements Contracts.ModelSource, Contracts.Savable {
	
	// EXIF tags to extract when parsing image data.
	static final int [] exifTags = new int[] {
		0x0112,
		0x010f,
		0x0110,
		0x8825,
		0x9003,
		0x9000,
		0x013B,
		0x829A,
		0x010E,
		0x9004
	};
	/**
	 * Raw EXIF bytes; when they are set, save writes them unchanged and ignores the directory.
	 */
	byte[] data;
	
	Dependable metadata;

	private ExifResult directory;
	
	
	public static ImageDocument fromBytes(byte[] data, int offset, int length) {
		ImageDocument doc = new ImageDocument();
		
		// A null parse result leaves the directory null, so the returned document reports not
		// ready.
		ExifResult directoryRoot = new ExifReader().parse(data, offset, length, exifTags);
		if (directoryRoot != null) {
			doc.directory = directoryRoot;
		}
		return doc;
	}


	public ExifResult getDirectory() {
		return directory;
	}


	public void setMetadata(Dependable metadata) {
		this.metadata = metadata;
	}


	@Override
	public boolean save(String path, ErrorHolder errOut) {
		FileOutputStream         fos = null;
        DataOutputStream         dos;
        byte[] data   = this.data;
        int    length = 0;
        
        boolean success = false;
        
        if (data != null) {
        	length = data.length;
        }
        else if (directory != null) {
        	// This is reached only without raw bytes; any failure while serialising leaves length
        	// at zero, so nothing is written and save returns false.
        	try {
        		ExifWriter writer = new ExifWriter();
        		length = writer.write(directory);
        		data   = writer.data;
        	} catch (Throwable t) {
        	}
        }
        if (length > 0) {
	        try {
	        	fos = new FileOutputStream(path);
		        dos = new DataOutputStream(fos);
	        	dos.writeInt(0x65786966); // "exif"
	        	// The length follows the tag so that load can read exactly this chunk or skip past
	        	// it.
	        	dos.writeInt(length);
				dos.write(data, 0, length);
				// Syncing before success is set means true is returned only after the bytes have
				// been forced to the storage device.
				fos.getFD().sync();
				success = true;
	        }
	        catch (Exception e) {
	        }
	        finally {
	        	if (fos != null) try { fos.close(); } catch (Exception e) {} // ignore
	        }
        }
		
		return success;
	}
	
	
	/**
	 * Hands the parsed directory to the caller and clears it, so afterwards isReady depends only
	 * on the raw bytes.
	 */
	public ExifResult takeDirectory() {
		ExifResult result = directory;
		directory = null;
		return result;
	}
	
	
	@Override
	public boolean load(String path, ErrorHolder errOut) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(path));
			// Each chunk is a 4-byte tag and a 4-byte length; other chunks are skipped. The loop
			// ends at the first EXIF chunk, or when readInt hits end of file and throws.
			while (true) {
				int id      = dis.readInt();
				int length  = dis.readInt();
				
				if (id == 0x65786966) { // "exif"
					// A chunk over 1 MiB is not read, but the loop still stops there.
					if (length <= 1048576) {
						byte[] data = new byte[length];
						// The bytes are kept only when a single read returns the whole chunk.
						if (dis.read(data) == length) {
							this.data = data;
							// Parses with a null tag list, unlike fromBytes and parseDirectory,
							// which pass exifTags.
							this.directory = new ExifReader().parse(data, 0, length, null);
						}
					}
					break;
				}
				dis.skip(length);
			}
	    } catch (Throwable t) {
	    }
		if (dis != null) {
			try { dis.close(); } catch (Exception e) {}
		}
		
		// Reflects the state after loading, so a document that already held data still reports
		// ready even if this file failed.
		return isReady();
	}
	
	
	/**
	 * Reparses the stored bytes with exifTags on every call without changing directory; returns
	 * null when no raw bytes are held.
	 */
	public ExifResult parseDirectory() {
		byte[] data = this.data;
		if (data != null) {
			return new ExifReader().parse(data, 0, data.length, exifTags);
		}
		return null;
	}
	
	
	@Override
	public Dependable getModel() {
		return metadata;
	}
	
	
	@Override
	public boolean isReady() {
		return directory != null || data != null;
	}
	
}
