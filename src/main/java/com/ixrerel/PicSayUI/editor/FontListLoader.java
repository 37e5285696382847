/*
 * Background task that builds the font list's FrameSet from apps answering ACTION_PICK for
 * application/x-font, storing each target with its icon in one unnamed frame and packing each item
 * into the sizes array. A set already given is reused unless its first frame is marked dirty.
 * notifyTargets registers the delivered set with FontManager as the primary source before passing
 * it on.
 */
package com.ixrerel.PicSayUI.editor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.core.ErrorInfo;
import app.view.AppSession;

import com.ixrerel.PicSay.FontManager;
import com.ixrerel.PicSay.FrameSet;
import com.ixrerel.PicSayUI.Legacy.IntentTargetAdapter;
import com.ixrerel.Shared.ObjectTask;

import java.util.ArrayList;

public class FontListLoader extends ObjectTask {
	private final ArrayList<FrameSet.Frame> list = new ArrayList<FrameSet.Frame>(8);
	
	final Context context;
	
	public FontListLoader() {
		context = AppSession.getContext();
	}
	
	// each entry packs the frame index into the high 16 bits and the item index into the low 16 bits
	private int fillIndices(FrameSet.Frame frame, int index, int n, int[] sizes) {
		int flags = index << 16;
		
		int i = n;
		// E.g. frame 1 with 3 pairs writes 0x10000, 0x10001, 0x10002 from sizes[n] on; the return
		// value is the next free slot.
		for (int j=0, count  = frame.getPairCount(); j < count; j++) {
			sizes[i++] = flags | j;
		}
		
		return i;
	}
	
	private int fillIndicesRange(FrameSet.Frame frame, int index, int n, int[] sizes) {
		return fillIndices(frame, index, n, sizes);
	}

	private FrameSet.Frame loadSystemFonts(FrameSet.Frame h) {
		Context context = this.context;
		PackageManager pm = context.getPackageManager();

		IntentTargetAdapter adapter = new IntentTargetAdapter(context);

		Intent intent = new Intent();
		intent.setType("application/x-font");
		intent.setAction(Intent.ACTION_PICK);
		adapter.addIntentTargets(null, "com.ixrerel.", intent, 1, 0);
		
		int count = adapter.getCount();
		h = new FrameSet.Frame(null, 0, count);
			
		for (int i = 0; i < count; i++) {
			IntentTargetAdapter.TargetEntry te = (IntentTargetAdapter.TargetEntry) adapter.getItem(i);
				
			// Missing icons are loaded from the resolve info here, off the main thread.
			if (te.icon == null && te.info != null) {
				te.icon = te.info.loadIcon(pm);
			}
				
			h.values[i] = te;
		}
		
		return h;
	}
	
	@Override
	public void notifyTargets(Object parent, Object object, ErrorInfo error) {
		FontManager.getInstance().setPrimarySource((FrameSet) object);
		super.notifyTargets(parent, object, error);
	}
	
	@Override
	public void doInBackground() {
		FrameSet result = (FrameSet) getResult();
		FrameSet.Frame h;
		boolean scan;

		// A set whose first frame cannot be read is delivered unchanged.
		if (result != null) {
			try {
				h = result.frames[0];
				scan = h.dirty;
			} catch (Throwable t) {
				deliverResult(result);
				return;
			}
		} else {
			h = null;
			scan = true;
		}

		try {
			if (scan) {
				h = loadSystemFonts(h);
			}
			
			list.add(h);

			int n = 0;
			n += h.getPairCount();
			
			// A new set is built when none was given or the first frame was rescanned, and it is
			// sent to targets before delivery.
			if (result == null || scan) {
				int[] sizes = new int[n];
				
				fillIndicesRange(h, 0, 0, sizes);
				
				result = new FrameSet(list.toArray(new FrameSet.Frame[list.size()]), sizes);
				sendToTargets(result);
			}
		} catch (Throwable t) {
			// we've tried our best
		}
		
		// If building fails, the set that was given, or null, is still delivered.
		deliverResult(result);
	}
}
