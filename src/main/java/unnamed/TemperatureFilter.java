/*
 * Shifts an image warmer or cooler by remapping red and blue through two curves built in
 * buildTables. onActivated renders fully warm and fully cool versions into two ImageSession layer
 * slots. While editing, drawFilter draws the base bitmap and overlays one of those layers at an
 * alpha set by the level. applyFilter blends the bitmap into scratchBitmap instead, and restart
 * hands the slots back.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixrerel.picsayfree.R;

// warm/cool color temperature filter driven by a single signed level
public class TemperatureFilter extends HistoryFilter {
    /**
     * Positive means warm, negative means cool, and zero leaves the image unchanged.
     */
    int tintLevel;
    /**
     * -1 means no layer slot is held.
     */
    int posIndex = -1;
    int negIndex = -1;

    final int[] warmTable = new int[256];
    final int[] coolTable = new int[256];

    public TemperatureFilter() {
        super(0x74656d70, 0);
        buildTables();
    }
    
    /**
     * Both tables stay all zero, since buildTables is not run here.
     */
    TemperatureFilter(int id, int flags) {
        super(id, flags);
    }

    @Override
	public void applyFilter() {
    	beginDraw(true, false, false);
		
		if (tintLevel > 0) {
			applyTint(bitmap, scratchBitmap, warmTable, coolTable, tintLevel);
		} else {
			applyTint(bitmap, scratchBitmap, coolTable, warmTable, -tintLevel);
		}
		
		releaseBitmaps();
    }
	
    @Override
    public void onValueChanged() {
        // The sign picks warm or cool, and the magnitude becomes the overlay alpha.
        int mul = AppHelpers.floatToFixed(value * 2.55f);
        if (mul >= 0) { bitmapPaint.setAlpha(mul); }
        else { bitmapPaint.setAlpha(-mul); }
        tintLevel = mul;
    }

    /**
     * Both curves keep 0 and 255 fixed; warm lifts mid values and cool lowers them, e.g. 128 maps
     * to 177 warm and 78 cool.
     */
    protected void buildTables() {
        for (int n = 0 ; n < 256 ; n++ ) {
            float c = (float) n / 255;
            float c2 = c*c;

            float tmp0 = 0.6f * c * (1-c2) * 0.25f; // 0.25f = bias
            float tmp1 = tmp0 + c2;
            float tmp2 = 1.0f - (1-c)*(1-c) - tmp0;

            warmTable[n] = (int)(tmp2 * 255.0f);
            coolTable[n] = (int)(tmp1 * 255.0f);
        }
    }
    
    @Override
    public int getLevelCount() {
    	return R.string.filter_temperature;
    }

    // blends the red and blue channels toward the lookup tables, in 32x32 blocks
    void applyTint(Bitmap bmp, Bitmap tmp, int[] table0, int[] table1, int alpha) {
		int sw = bmp.getWidth();
		int sh = bmp.getHeight();

		final int shift = 16;
		final int mul = 1 << shift;
		
		// 1024 holds one full 32x32 block; edge blocks use their own width as stride.
		final int PIXEL_COUNT = 1024;
		int[] mapCache = new int[PIXEL_COUNT];
		
		// Converts the level to 16.16 fixed point, e.g. 128 becomes 32896, which leaves 32640 as
		// the weight of the original value.
		alpha <<= shift; // multiply
		alpha /= 255; // divide
		
		final int iAlpha0 = mul - alpha;
		
		int blockSize = 32;

		// Cloned so the stored tables stay unscaled for splitTint.
		table0 = table0.clone();
		table1 = table1.clone();
		for (int n = 0 ; n < 256 ; n++) {
			table0[n] *= alpha;
			table1[n] *= alpha;
		}

		for (int y = 0 ; y < sh ; y += blockSize) {
			int bh = (y + blockSize > sh) ? sh - y : blockSize;

			for (int x = 0 ; x < sw ; x += blockSize) {
				int bw = (x + blockSize > sw) ? sw - x : blockSize;

				bmp.getPixels(mapCache, 0, bw, x, y, bw, bh);

				for (int n = 0, e = bw * bh; n < e; n++) {
					int color = mapCache[n];
					int r = (color >> 16) & 0xFF;
					int b = color & 0xFF;

					// The red sum's integer part already sits in bits 16 to 23, so masking places
					// it without a shift, while blue is shifted down; e.g. red 128 at level 128 on
					// the warm table gives 32640*128 + 177*32896, which yields 152.
					int rCol = iAlpha0 * r + table0[r];
					int bCol = iAlpha0 * b + table1[b];

				    mapCache[n] = (0xFF00FF00 & color) | (0xFF0000 & rCol) | (bCol >> shift);
				}

				tmp.setPixels(mapCache, 0, bw, x, y, bw, bh);
			}
		}
	}
    
	/**
	 * Writes two remapped copies of r0 in src: p1 maps red through red and blue through blue, and
	 * p2 swaps the tables. The caller passes warm as red, so p1 is the warm layer and p2 the cool
	 * one.
	 */
	void splitTint(Bitmap src, Rect r0, Bitmap p1, Rect r1, Bitmap p2, Rect r2, int[] red, int[] blue) {
		int w = r0.width();
		int h = r0.height();
		
		final int PIXEL_COUNT = 1024;
		int[] r = new int[PIXEL_COUNT];
		int[] b = new int[PIXEL_COUNT];
		int blockSize = 32;

		for (int sy = 0 ; sy < h ; sy += blockSize) {
			int bh = (sy + blockSize > h) ? h - sy : blockSize;

			for (int sx = 0 ; sx < w ; sx += blockSize) {
				int bw = (sx + blockSize > w) ? w - sx : blockSize;

				src.getPixels(r, 0, bw, r0.left + sx, r0.top + sy, bw, bh);

				for (int dy = 0, e = bw * bh; dy < e; dy++) {
					int clr = r[dy];
					int src_r = (clr >> 16) & 0xFF;
					int src_b = clr & 0xFF;

					int dst_r = red[src_r];
					int dst_b = blue[src_b];

					r[dy] = (clr & 0xFF00FF00) | (dst_r << 16) | (dst_b);
					b[dy] = (clr & 0xFF00FF00) | (blue[src_r] << 16) | (red[src_b]);
				}

				p1.setPixels(r, 0, bw, r1.left + sx, r1.top + sy, bw, bh);
				p2.setPixels(b, 0, bw, r2.left + sx, r2.top + sy, bw, bh);
			}
		}
	}
    
    @Override
    public void drawFilter(Canvas canvas) {
    	canvas.save();
    	canvas.concat(matrix);
    	canvas.drawBitmap(bitmap, 0, 0, paint);
    	
        canvas.scale(offsetX, offsetY);
        if (tintLevel > 0) {
        	canvas.drawBitmap(ImageSession.layerBitmaps[posIndex], ImageSession.layerRects[posIndex], srcRect, bitmapPaint);
        } else if (tintLevel < 0) {
        	canvas.drawBitmap(ImageSession.layerBitmaps[negIndex], ImageSession.layerRects[negIndex], srcRect, bitmapPaint);
        }
        canvas.restore();
    }

	@Override
	public void onActivated(boolean restored) {
    	posIndex = ImageSession.chooseFreeSlot(true);
    	negIndex = ImageSession.chooseFreeSlot(false);
    	splitTint(ImageSession.layerBitmaps[posIndex], ImageSession.layerRects[posIndex],
    			  ImageSession.layerBitmaps[posIndex], ImageSession.layerRects[posIndex],
    			  ImageSession.layerBitmaps[negIndex], ImageSession.layerRects[negIndex],
    			  warmTable, coolTable);
    	
		onValueChanged();
	}
	
	@Override
	public void restart() {
		if (posIndex >= 0) {
			ImageSession.invalidateLayer(posIndex);
			posIndex = -1;
		}
		if (negIndex >= 0) {
			ImageSession.invalidateLayer(negIndex);
			negIndex = -1;
		}
	}
	
	@Override
	public void onRestart(boolean restored) {
		restart();
	}
}
