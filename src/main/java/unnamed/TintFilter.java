/*
 * Colour filter that moves red and blue one way and green the other, according to tintLevel.
 * buildTables fills four 256-entry curves. applyTint blends a bitmap toward one pair of them: the
 * warm/cool pair for positive levels, the tint pair for negative ones. onActivated precomputes two
 * full-strength layers with blendTiles.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ixrerel.picsayfree.R;

public class TintFilter extends TemperatureFilter {
	final int[] tintLutHigh = new int[256];
	final int[] tintLutLow = new int[256];

	public TintFilter() {
		super(0x74696E74, 0);
		buildTables();
	}

	@Override
	public void applyFilter() {
		beginDraw(true, false, false);
		if (tintLevel > 0) {
			applyTint(bitmap, scratchBitmap, warmTable, coolTable, tintLevel);
		} else {
			applyTint(bitmap, scratchBitmap, tintLutHigh, tintLutLow, -tintLevel);
		}
		releaseBitmaps();
	}

	@Override
	protected void buildTables() {
		float a;
		float b;
		float c;
		float s;
		// Example i=128 gives low 78, high 152, warm 103 and cool 177, so positive levels lower
		// red and blue and raise green, and negative levels do the reverse.
		for (int i = 0; i < 256; i++) {
			float f = i / 255.0f;
			s = 0.6f;

			c = f*f;
			b = s*f*(1 - c)*0.25f;
			a = 1-(1 - f)*(1 - f)-b;

			tintLutLow[i] = (int) ((c+b)*255);

			tintLutHigh[i] = (int)(0.5f*(a+f)*255);

			warmTable[i] = (int)(0.5f*(c+b+f)*255);
			coolTable[i] = (int)(a*255);
		}
	}

	@Override
	public int getLevelCount() {
		return R.string.filter_tint;
	}

	@Override
	void applyTint(Bitmap src, Bitmap dst, int[] lutHigh, int[] lutLow, int tintLevel) {
		final int srcW = src.getWidth(), srcH = src.getHeight();
		final int[] row = new int[32*32];

		// Fixed-point weights: 256 scale for green and 65536 for red and blue. Level 0 leaves
		// pixels unchanged, and 255 applies the tables fully.
		final int coolVal = (tintLevel<<8)/0xff;
		final int coolValInv = 0x100-coolVal;
		final int tintVal = (tintLevel<<16)/0xff;
		final int tintValInv = 0x10000-tintVal;

		// Cloned because the entries are scaled in place next, which would otherwise alter the
		// shared tables.
		lutHigh = lutHigh.clone();
		lutLow = lutLow.clone();
		for (int i = 0; i < 256; i++) {
			lutHigh[i] *= tintVal;
			lutLow[i] *= coolVal;
		}

		// Works in 32×32 tiles clipped at the edges; a width of 70 gives tiles 32, 32 and 6 wide.
		for (int y = 0; y < srcH; y += 32) {
			int h = y+32;
			if (h > srcH) {
				h = srcH;
			}
			h -= y;

			for (int x = 0; x < srcW; x += 32) {
				int w = x+32;
				if (w > srcW) {
					w = srcW;
				}
				w -= x;

				src.getPixels(row, 0, w, x, y, w, h);

				int len = w*h;
				for (int i = 0; i < len; i++) {
					int px = row[i];

					int pxR = (px >> 16) & 0xff;
					int pxG = (px >> 8) & 0xff;
					int pxB = px & 0xff;

					// Example: level 128 with the warm table gives tintVal 32896, so red 128
					// becomes (103·32896 + 128·32640) >> 16 = 115.
					pxR = lutHigh[pxR]+pxR*tintValInv;
					pxB = lutHigh[pxB]+pxB*tintValInv;
					pxG = lutLow[pxG]+pxG*coolValInv;

					row[i] = (px & 0xff000000)
						| (pxR & 0xff0000)
						| (pxG & 0x00ff00)
						| (pxB>>16);
				}
				dst.setPixels(row, 0, w, x, y, w, h);
			}
		}
	}

	void blendTiles(Bitmap srcLow, Rect rectSrcLow,
			Bitmap dstLow, Rect rectDstLow,
			Bitmap dstHigh, Rect rectDstHigh,
			int[] tintLutHigh, int[] tintLutLow,
			int[] warmTable, int[] coolTable) {

		final int srcW = rectSrcLow.width(), srcH = rectSrcLow.height();
		final int[] pxLow = new int[32*32];
		final int[] pxHigh = new int[32*32];

		for (int y = 0; y < srcH; y += 32) {
			int h = y+32;
			if (h > srcH) {
				h = srcH;
			}
			h -= y;

			for (int x = 0; x < srcW; x += 32) {
				int w = x+32;
				if (w > srcW) {
					w = srcW;
				}
				w -= x;

				srcLow.getPixels(pxLow, 0, w,
						rectSrcLow.left+x, rectSrcLow.top+y, w, h);

				int len = w*h;
				for (int i = 0; i < len; i++) {
					int px = pxLow[i];

					// Channels are read before pxLow[i] is overwritten, so pxHigh uses the
					// original pixel even when source and low destination share a bitmap.
					int pxR = (px >> 16) & 0xff;
					int pxG = (px >> 8) & 0xff;
					int pxB = px & 0xff;

					int pxAlpha = px & 0xff000000;

					pxLow[i] = pxAlpha
						| (warmTable[pxR] << 16)
						| (coolTable[pxG] << 8)
						| warmTable[pxB];

					pxHigh[i] = pxAlpha
						| (tintLutHigh[pxR] << 16)
						| (tintLutLow[pxG] << 8)
						| tintLutHigh[pxB];
				}
				dstLow.setPixels(pxLow, 0, w, rectDstLow.left+x, rectDstLow.top+y, w, h);
				dstHigh.setPixels(pxHigh, 0, w, rectDstHigh.left+x, rectDstHigh.top+y, w, h);
			}
		}
	}

	@Override
	public void onActivated(boolean firstTime) {
		this.posIndex = ImageSession.chooseFreeSlot(true);
		this.negIndex = ImageSession.chooseFreeSlot(false);

		// generate both bitmaps
		blendTiles(
			ImageSession.layerBitmaps[this.posIndex],
			ImageSession.layerRects[this.posIndex],
			ImageSession.layerBitmaps[this.posIndex],
			ImageSession.layerRects[this.posIndex],
			ImageSession.layerBitmaps[this.negIndex],
			ImageSession.layerRects[this.negIndex],
			this.tintLutHigh, this.tintLutLow,
			this.warmTable, this.coolTable);

		onValueChanged();
	}
}
