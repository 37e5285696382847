/*
 * Backs a font picker list from a FrameSet whose sizes array maps each list position either to a
 * negative separator entry or to a packed entry, with the frame index in the high 16 bits and the
 * item index in the low 16 bits. Binding an unloaded font row starts one FontLoadTask at a time
 * through loadTask, always reusing the single holder Result. The task reports back through
 * didLoadFontItem, found by reflection, which caches the preview in the frame's values, puts the
 * typeface on the visible row, and binds the next unloaded visible row to keep the chain going.
 * resolveFontId turns a position into a file or content Uri and registers it with FontManager.
 */
package com.ixrerel.PicSayUI.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ErrorInfo;
import app.core.FileNames;
import app.core.ReflectBase;
import app.view.Graphics;
import app.view.Scale;

import com.ixrerel.PicSay.FontManager;
import com.ixrerel.PicSay.FrameSet;
import com.ixrerel.PicSayUI.Legacy.IntentTargetAdapter;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.picsayfree.R;

import java.io.File;
import java.lang.reflect.Method;

public class FontListAdapter extends BaseAdapter {

	protected final AdapterView<?> listView;
	protected final LayoutInflater inflater;
	
	/**
	 * Marker stored in a frame's values slot when loading produced no preview; the row then shows
	 * the file's display name, and since the slot is no longer null it is not loaded again.
	 */
	final Object lock = new Object();
	/**
	 * One Result shared by every load this adapter starts: its paint and cached AssetManager carry
	 * over between loads, and didLoadFontItem clears the per-font fields after each use.
	 */
	final FontLoadTask.Result holder = new FontLoadTask.Result();
	private FrameSet fontSet;
	/**
	 * Load in flight, or null; bindFontItem starts a new load only while this is null, and
	 * didLoadFontItem clears it.
	 */
	ObjectTask loadTask;
	private int count;
	
	/**
	 * The lookup needs didLoadFontItem's exact parameter list (Result, ErrorInfo, int); renaming
	 * it or changing the parameters breaks the callback.
	 */
	final Method didLoadMethod;
	
	public FontListAdapter(AdapterView<?> parent) {
		didLoadMethod = ReflectBase.findMethod(getClass(), "didLoadFontItem", new Class<?>[] {FontLoadTask.Result.class, ErrorInfo.class, Integer.TYPE});
		
		listView = parent;
		inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	// negative entries hold the string resource id of a separator title
	private boolean isSeparator(int position) {
		return fontSet.sizes[position] < 0;
	}
	
	public int resolveFontId(int position) {
		int index = fontSet.sizes[position];
		int subIndex = index & 0xffff;
		index >>>= 16;
		
		FrameSet.Frame frame = fontSet.frames[index];
		final String source = frame.name;
		final String fileName = frame.keys[subIndex*2];
		final String text = frame.keys[subIndex*2+1];
		
		final Uri uri;
		if (source.charAt(0) == FileNames.ROOT_CHAR) {
			uri = Uri.fromFile(new File(source, fileName));
		} else {
			Uri.Builder b = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT);
			b.authority(source);
			b.appendPath("assets");
			b.appendPath("fonts");
			b.appendPath(fileName);
			uri = b.build();
		}

		ListView lv = (ListView) listView;
		int first = lv.getFirstVisiblePosition();
		int count = lv.getChildCount();
		// Offset into the visible children; a typeface placed on that child by didLoadFontItem is
		// handed to FontManager with the caption.
		index = position - first;
		
		Typeface face = null;
		
		if (index < count) {
			final View v = lv.getChildAt(index);
			if (v != null)
				face = (Typeface) v.getTag();
		}

		return FontManager.getInstance().addFont(uri, face, text, null);
	}

	/**
	 * Types follow getItemViewType: 0 and 3 are plain font rows, 1 a separator, and 2 a row from
	 * an unnamed frame such as the one loadSystemFonts builds, styled with the subtitle paint. Any
	 * other type returns null.
	 */
	protected View createView(int type, ViewGroup parent) {
		View v = null;
		
		if (type == 0 || type == 3) {
			v = inflater.inflate(R.layout.font_item, parent, false);
		} else if (type == 2) {
			v = inflater.inflate(R.layout.font_item, parent, false);
			
			TextView tv = (TextView) v.findViewById(R.id.text1);
			tv.setTypeface(Graphics.subtitlePaint.getTypeface());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Graphics.subtitlePaint.getTextSize());
		} else if (type == 1) {
			v = inflater.inflate(R.layout.list_separator, parent, false);
		}
		
		return v;
	}
	
	/**
	 * Fills a row for a font-provider app: title, optional subtitle and icon, plus a gray chevron
	 * drawn into a 9 by 14 bitmap scaled by Scale.scale as the trailing drawable. The path is in
	 * unscaled units and canvas.scale maps it to pixels; e.g. at scale 2 the bitmap is 18 by 28
	 * and the stroke runs (4,4) to (14,14) to (4,24). Any failure just leaves the chevron off.
	 */
	protected void bindItem(View v, int position, IntentTargetAdapter.TargetEntry target) {
		TextView tv = (TextView)v.findViewById(R.id.text1);
		TextView tv2 = (TextView)v.findViewById(R.id.text2);
		
		tv.setText(target.title);
		
		float scale = Scale.scale;
		float ww = 9 * scale, wh = 14 * scale;
		
		try {
			Bitmap bitmap = Bitmap.createBitmap(Math.round(ww), Math.round(wh), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			
			bitmap.eraseColor(0);
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xff808080);
			paint.setStrokeWidth(2);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			
			Path path = new Path();
			path.moveTo(2, 2);
			path.lineTo(7, 7);
			path.lineTo(2, 12);
			
			canvas.scale(scale, scale);
			canvas.drawPath(path, paint);
			
			BitmapDrawable d = new BitmapDrawable(v.getContext().getResources(), bitmap);
			d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			
			tv.setCompoundDrawables(null, null, d, null);
		} catch (Throwable t) {}

		if (tv2 != null) {
			if (target.subtitle != null) {
				tv2.setVisibility(View.VISIBLE);
				tv2.setText(target.subtitle);
			} else {
				tv2.setVisibility(View.GONE);
			}
		}
		
		ImageView av = (ImageView)v.findViewById(R.id.icon);
		if (av != null) {
			if (target.icon != null) {
				av.setVisibility(View.VISIBLE);
				av.setImageDrawable(target.icon);
			} else {
				av.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Binds a non-separator row from its cached value: a TargetEntry goes to bindItem, the lock
	 * marker shows the file's display name, a Path or Bitmap shows the preview image, and anything
	 * else shows the caption in gray. Returns false only when it started a load, which is what
	 * stops the scan in didLoadFontItem.
	 */
	public boolean bindFontItem(View v, int position) {
		boolean done = true;
		int index = fontSet.sizes[position];
		int subIndex = index & 0xffff;
		index >>>= 16;
		
		FrameSet.Frame frame = fontSet.frames[index];
		Object tsp = frame.values[subIndex];
		
		if (tsp instanceof IntentTargetAdapter.TargetEntry) {
			bindItem(v, position, (IntentTargetAdapter.TargetEntry)tsp);
		} else {
			TextView tv = (TextView)v.findViewById(R.id.text1);
			ImageView av = (ImageView)v.findViewById(R.id.preview);
			
			if (tsp == lock) {
		 		tv.setText(FileNames.displayName(frame.keys[subIndex*2]));
		 		tv.setTypeface(Typeface.DEFAULT);
		 		tv.setTextColor(0xff808080);
		 		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		 		av.setVisibility(View.GONE);
		 		av.setImageDrawable(null);
				tv.setVisibility(View.VISIBLE);
			} else if (tsp instanceof Path) {
				Path path = (Path)tsp;
				Drawable d = av.getDrawable();
				// Setting null first makes the ImageView take up the new path's size, because
				// setting the same drawable again is ignored.
				if (d instanceof PathDrawable) {
					((PathDrawable)d).setPath(path);
					av.setImageDrawable(null);
					av.setImageDrawable(d);
				} else {
					av.setImageDrawable(new PathDrawable(path));
				}
				tv.setVisibility(View.GONE);
				av.setVisibility(View.VISIBLE);
			} else if (tsp instanceof Bitmap) {
				av.setImageBitmap((Bitmap)tsp);
				tv.setVisibility(View.GONE);
				av.setVisibility(View.VISIBLE);
			} else {
				String fontName, fontCaption;
				
		 		fontName = frame.keys[subIndex*2];
		 		
		 		if (fontName != null) {
		 			fontCaption = frame.keys[subIndex*2+1];
		 			
		 			ObjectTask task = loadTask;
		 			
			 		// While another load runs, this row keeps its gray caption until
			 		// didLoadFontItem's scan reaches it.
			 		if (task == null) {
			 			loadTask = task = new FontLoadTask(frame.name, fontName, fontCaption);
			 			
			 			done = false;
			 			task.attach(holder);
			 			task.attachTarget(Integer.valueOf(position), false);
			 			task.addTarget(this, didLoadMethod);
		 				
			 			TaskManager.getInstance().addTask(task);
			 			task.go();
			 		}
			 		
			 		tv.setText(fontCaption);
			 		tv.setTypeface(Typeface.DEFAULT);
			 		tv.setTextColor(0xff808080);
			 		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
			 		av.setVisibility(View.GONE);
			 		av.setImageDrawable(null);
					tv.setVisibility(View.VISIBLE);
		 		}
			}
		}
		
		return done;
	}
	
	/**
	 * Clears the row's typeface object first, since a recycled view may still carry one from
	 * another position. A separator entry of -n shows string resource n.
	 */
	protected void bindView(View v, int position) {
		v.setTag(null);
		
		if (isSeparator(position)) {
			TextView tv = (TextView)v.findViewById(R.id.text1);
			tv.setTextColor(0xff000000);
			tv.setText(-fontSet.sizes[position]);
			tv.setBackgroundResource(R.drawable.list_fonts_separator_background);
		} else {
			bindFontItem(v, position);
		}
	}
	
	/**
	 * An identical instance passed again is ignored, so edits inside a set already shown need
	 * their own notifyDataSetChanged. Returns whether the set was replaced.
	 */
	public boolean setFontSet(FrameSet list) {
		boolean changed = false;
		if (fontSet != list) {
			changed = true;
			fontSet = list;
			count = list.getSize();
			notifyDataSetChanged();
		}
		return changed;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * Clears loadTask so a new load may start, stores the preview, or lock when there is none, so
	 * the row is not loaded again, and fills a missing caption from the label. If the row is still
	 * visible it gets the typeface and is rebound. Visible rows are then scanned in order, and the
	 * first one still holding null is bound, which starts the next load and ends the scan.
	 */
	public void didLoadFontItem(FontLoadTask.Result result, ErrorInfo error, int position) {
		ListView listView = (ListView)this.listView;
		int count, firstVisible, index;
		View itemView;
		
		loadTask = null;
		
		index = fontSet.sizes[position];
		int subIndex = index & 0xffff;
		index >>>= 16;
		
		FrameSet.Frame frame = fontSet.frames[index];
		
		frame.values[subIndex] = result.content != null? result.content : lock;		
		if (frame.keys[subIndex*2+1] == null)
			frame.keys[subIndex*2+1] = result.label;
		
		firstVisible = listView.getFirstVisiblePosition();
		count = listView.getChildCount();
		
		index = position - firstVisible;
		
		// A row that scrolled away is not rebound now; its cached value is used when it next
		// appears.
		if (index >= 0 && index < count) {
			itemView = listView.getChildAt(index);			
			itemView.setTag(result.typeface);
			
			bindFontItem(itemView, position);
		}
		
		// Reset before the scan, because the next load started there writes into this same Result.
		result.reset();
		// start loading the next visible item that has not been loaded yet
		for (int i = 0; i < count; i++) {
			int pos = i + firstVisible;
			int sz = fontSet.sizes[pos];
			
			// Separators have negative entries and are skipped.
			if (sz >= 0 && fontSet.frames[sz >>> 16].values[sz & 0xffff] == null) {
				itemView = listView.getChildAt(i);
				if (!bindFontItem(itemView, pos))
					break;
			}
		}
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= count)
			return null;
		
		int index = fontSet.sizes[position];
		int subIndex = index & 0xffff;
		index >>>= 16;

		return fontSet.frames[index].values[subIndex];
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, matching hasStableIds.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < 0 || position >= count)
			return -1;
		
		if (isSeparator(position))
			return 1;
		
		int index = fontSet.sizes[position];
		FrameSet.Frame frame = fontSet.frames[index >>> 16];
		
		// E.g. entry 0x00010003 in a named frame whose keys[6] is null gives type 3.
		return frame.name == null? 2 : (frame.keys[(index & 0xffff)*2] == null? 3 : 0);
	}
	
	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isEnabled(int position) {
		if (position < 0 || position >= count || isSeparator(position))
			return false;
		
		int index = fontSet.sizes[position];
		FrameSet.Frame frame = fontSet.frames[index >>> 16];
		
		// Every row of an unnamed frame is enabled; in a named frame only rows with a file name,
		// so type 3 rows are disabled.
		return frame.name == null || frame.keys[(index & 0xffff)*2] != null;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View convertView = v;
		int type = getItemViewType(position);
		
		// Type 3 rows are inflated fresh and never bound, so they show the layout exactly as
		// inflated.
		if (type == 3) {
			convertView = createView(type, parent);
		} else {
			if (convertView == null)
				convertView = createView(type, parent);
			if (convertView != null)
				bindView(convertView, position);
		}
		
		return convertView;
	}
}
