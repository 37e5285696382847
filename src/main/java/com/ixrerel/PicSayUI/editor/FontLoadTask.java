/*
 * Loads one font in the background and renders its caption as a list preview. A null source or one
 * starting with the root char is a directory on disk; any other source is a package whose
 * assets/fonts folder holds the file, and that package's AssetManager is cached in the shared
 * Result for the next load from the same package. The caption becomes a Path moved to the origin
 * when the font gives outlines, or a Bitmap otherwise; label, typeface and preview go into the
 * Result, which is then delivered.
 */
package com.ixrerel.PicSayUI.editor;

import app.core.CacheFiles;
import app.core.FileNames;
import app.view.AppSession;
import app.view.PlatformCompat;
import app.view.Scale;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.PicSay.FontManager;
import com.ixrerel.Shared.ObjectTask;

import java.io.File;

public class FontLoadTask extends ObjectTask {

	/**
	 * Output plus scratch space reused across loads: paint and bounds are allocated once, assets
	 * and packageName persist as a cache, and reset clears only the per-font fields.
	 */
	public static class Result {
		private final TextPaint paint;
		private final Rect textBounds;
		private final RectF pathBounds;
		public AssetManager assets;
		public String packageName;
		public Typeface typeface;
		public Object content;
		public String label;
	
		public Result() {
			paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);;
			textBounds = new Rect();
			pathBounds = new RectF();
			// Same 26 units as the placeholder caption in the list, times Scale.scale.
			paint.setTextSize(26 * Scale.scale);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff000000);
		}
		
		public void reset() {
			typeface = null;
			content = null;
			label = null;
		}
	}
	
	final String fontSource, fontName;
	final String text;
	
	public FontLoadTask(String source, String name, String text) {
		this.fontSource = source;
		this.fontName = name;
		this.text = text;
	}
	
	@Override
	public void doInBackground() {
		String text = this.text;
		Typeface typeface = null;
		boolean assign = true;
		
		Result result = (Result) getResult();
		
		if (fontSource == null || fontSource.charAt(0) == FileNames.ROOT_CHAR) {
			String path = FileNames.joinPath(fontSource, fontName);
			
			// On SDK 21 the font is read from a same-named copy in the cache dir; without a
			// non-empty copy the preview is still built from the original path but the typeface is
			// not handed back.
			if (PlatformCompat.sdkVersion == 21) {
				File file = new File(CacheFiles.getCacheDir(), fontName);
				if (file.isFile() && file.length() > 0)
					path = file.getPath();
				else
					assign = false;
			}
			
			// A null caption is read from the font file through FontManager.
			if (text == null) text = FontManager.copyFontAndReadName(path, null);
			
			try {
				typeface = Typeface.createFromFile(path);
				if (typeface == null)
					Log.e("FONT Typeface null", path);
			} catch (Throwable t) {
				Log.e("FONT error", path, t);
			}
		} else {
			AssetManager assets = null;
			
			if (fontSource.equals(result.packageName)) {
				assets = result.assets;
			}
			
			// Cleared before the lookup so a failed lookup leaves no stale package cached.
			if (assets == null) {
				result.packageName = null;
				result.assets = null;
				
				try {
					Context context = AppSession.getContext();
					Resources res = context.getPackageManager().getResourcesForApplication(fontSource);
					
					assets = res.getAssets();
					
					result.packageName = fontSource;
					result.assets = assets;
				} catch (Exception e) {
				}
			}
			
			if (assets != null) {
				try {
					String path = FileNames.joinPath("fonts", fontName);
					typeface = Typeface.createFromAsset(assets, path);
				} catch (Throwable t) {
				}
			}
		}
		
		// Falls back to the file name without its extension, e.g. Serif.ttf gives Serif.
		if (text == null) {
			text = FileNames.stripExtension(fontName);
		}
		
		if (typeface != null) {
			try {
				TextPaint paint = result.paint;
				paint.setLinearText(true);
				paint.setSubpixelText(true);
				paint.setTypeface(typeface);
				
				Path path = new Path();
				// Glyphs sit on a baseline at y 0, so their tops have negative y.
				paint.getTextPath(text, 0, text.length(), 0, 0, path);
				
				if (!path.isEmpty()) {
					RectF bounds = result.pathBounds;
					path.computeBounds(bounds, true);
					Rect rect = result.textBounds;
					// Rounding out and shifting by -left, -top puts the top-left at (0,0); e.g.
					// bounds (-1.2,-20.5) to (80,5) round to (-2,-21) and the path moves by
					// (2,21), which suits PathDrawable sizing itself from right and bottom.
					bounds.roundOut(rect);
					
					if (PlatformCompat.sdkVersion >= 24) {
						Matrix matrix = new Matrix();
						matrix.setTranslate(-rect.left, -rect.top);
						path.transform(matrix);
					} else {
						path.offset(-rect.left, -rect.top);
					}
					
					result.content = path;
				} else {
					// An empty outline falls back to drawing the text into a bitmap sized to its
					// bounds.
					paint.setLinearText(false);
					paint.setSubpixelText(false);
					
					Rect bounds = result.textBounds;
					paint.getTextBounds(text, 0, text.length(), bounds);
					
					// A null from createBitmap skips the bitmap and leaves content null.
					if (BitmapAllocator.createBitmap(bounds.width(), bounds.height(), false) != null) {
						Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
					
						bitmap.eraseColor(0);
						
						Canvas canvas = new Canvas(bitmap);
						// Drawing at -left, -top lands the text bounds at the bitmap's origin.
						canvas.drawText(text, -bounds.left, -bounds.top, paint);
						
						result.content = bitmap;
					}
				}
			} catch (Throwable t) {}
		}

		if (assign)
			result.typeface = typeface;
		
		// The label is set even when no typeface loaded, so the list always gets a caption.
		result.label = text;
		
		deliverResult(result);
	}
	
}
