/*
 * Writes a bitmap as a PNG: the signature, a header chunk, one IDAT chunk of uncompressed zlib
 * data, and IEND. Pixels are sent in four-row strips as RGB, so alpha is dropped. With a crop, the
 * whole bitmap is scaled into the crop Rect strip by strip, and the caller's Rect has its top and
 * bottom changed. The IDAT length is patched by seeking back, so the output must be seekable.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;

public class PngWriter {
	private static final byte[] PNG_SIGNATURE = {
		(byte)137, 80, 78, 71, 13, 10, 26, 10
	};

	public static void writePng(Bitmap b, Rect crop, RandomAccessFile out) throws IOException {
		int outWidth = b.getWidth(), outHeight = b.getHeight();
		boolean doCrop = (crop != null);
		Rect cropFull = null;
		if (doCrop) {
			cropFull = new Rect(0, 0, outWidth, outHeight);
			outWidth = crop.width();
			outHeight = crop.height();
		}

		// scratch buffer shared by all chunks
		byte[] buf = new byte[4096];
		Checksum crc = new CRC32();

		out.write(PNG_SIGNATURE);

		DataOutputStream dout = new DataOutputStream(new SharedByteStream(buf));
		dout.writeInt(0x49484452);
		dout.writeInt(outWidth);
		dout.writeInt(outHeight);
		// Bit depth 8 and colour type 2 (RGB, no alpha), then compression, filter and interlace
		// methods 0.
		dout.writeByte(8);
		dout.writeByte(2);
		dout.writeByte(0);
		dout.writeByte(0);
		dout.writeByte(0);
		dout.flush();

		// 17 staged bytes: a 4-byte chunk type plus 13 data bytes. The length counts the 13, and
		// the CRC covers all 17.
		int len = dout.size();
		out.writeInt(len-4);
		out.write(buf, 0, len);

		crc.update(buf, 0, len);
		out.writeInt((int)crc.getValue());

		long chunkLengthAt = out.getFilePointer();
		// filler, size is written when size is known
		out.writeInt(0);

		crc.reset();
		buf[0] = 'I';
		buf[1] = 'D';
		buf[2] = 'A';
		buf[3] = 'T';
		out.write(buf, 0, 4);
		crc.update(buf, 0, 4);

		Paint paint = ImageSession.antialiasPaint;
		Bitmap cropBitmap = null;
		Canvas ownCanvas = null;
		if (doCrop) {
			cropBitmap = Bitmap.createBitmap(outWidth, 4, Bitmap.Config.ARGB_8888);
			ownCanvas = new Canvas(cropBitmap);
		}

		Deflater z = new Deflater(Deflater.NO_COMPRESSION);
		int[] tile = new int[outWidth*4];
		byte[] scanbuf = new byte[(outWidth*3+1)*4]; // temp buffer to mirror what will later go to zlib

		scanbuf[0] = 0;
		scanbuf[outWidth] = 0;
		scanbuf[outWidth*2] = 0;
		scanbuf[outWidth*3] = 0;

		for (int y = 0; y < outHeight; y += 4) {
			int thisTile = outHeight-y;
			if (thisTile > 4) {
				thisTile = 4;
			}

			if(doCrop) {
				// Shifting the destination up by y places source rows y to y+3 at rows 0 to 3 of
				// cropBitmap.
				crop.top = -y;
				crop.bottom = -y+outHeight;
				ownCanvas.drawBitmap(b, cropFull, crop, paint);
				cropBitmap.getPixels(tile, 0, outWidth, 0, 0, outWidth, thisTile);
			} else {
				b.getPixels(tile, 0, outWidth, 0, y, outWidth, thisTile);
			}

			int srcIndex = 0, dstIndex = 0;
			for (int yi = 0; yi < 4; yi++) {
				// The skipped byte is the row's filter type; it is never written, so it stays zero
				// (filter None).
				dstIndex++; // skip type
				for (int xi = 0; xi < outWidth; xi++) {
					int x = tile[srcIndex++];
					scanbuf[dstIndex++] = (byte)(x >> 16);
					scanbuf[dstIndex++] = (byte)(x >> 8);
					scanbuf[dstIndex++] = (byte)(x);
				}
			}

			// Only thisTile rows are fed: outHeight 10 gives strips of 4, 4 and 2, and stale rows
			// in the last strip are ignored.
			z.setInput(scanbuf, 0, (outWidth*3+1)*thisTile);
			do {
				int amt = z.deflate(buf);
				out.write(buf, 0, amt);
				crc.update(buf, 0, amt);
			} while (!z.needsInput());
		}

		z.finish();
		while (!z.finished()) {
			if (z.needsInput()) {
				z.setInput(buf, 0, 0);
			}
			int amt = z.deflate(buf);
			out.write(buf, 0, amt);
			crc.update(buf, 0, amt);
		}

		z.end();
		out.writeInt((int)crc.getValue());

		long idatEndsAt = out.getFilePointer();
		// seek back to write size
		out.seek(chunkLengthAt);
		// The span includes the length, type and CRC words, hence the minus 12.
		out.writeInt((int)(idatEndsAt-chunkLengthAt)-4-4-4);
		// return to the end of the IDAT chunk
		out.seek(idatEndsAt);
		out.writeInt(0);

		crc.reset();
		buf[0] = 'I';
		buf[1] = 'E';
		buf[2] = 'N';
		buf[3] = 'D';
		out.write(buf, 0, 4);
		crc.update(buf, 0, 4);
		out.writeInt((int)crc.getValue());
	}
}
