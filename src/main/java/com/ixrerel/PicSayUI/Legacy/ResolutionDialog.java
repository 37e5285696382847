/*
 * Offers output sizes for a picture of w by h. chooseResolution fills presetSizes with
 * width/height limit pairs that depend on the device's maximum bitmap height. For each preset it
 * computes the picture scaled to fit, stopping at the first preset that holds the picture
 * unscaled. With two or more entries it shows a list; otherwise it reports the last preset
 * directly. A tap reports the chosen preset's limits (not the fitted size) and clears the
 * listener. A dismissal while the listener is still set reports 0 by 0. Rows from the third on
 * report the second preset and then open an upgrade prompt.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.view.PlatformCompat;
import app.view.ProgressActivity;
import com.ixrerel.PicSayUI.AppEventHandler;
import com.ixrerel.picsayfree.R;

public class ResolutionDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	public interface ResolutionListener {
		public void onResolutionChosen( ResolutionDialog dialog, int width, int height );
	}

	protected ResolutionListener listener;
	/**
	 * fitSizes holds up to three width/height pairs, one for each listed row. presetSizes holds
	 * the matching limit pairs, with the longer side first.
	 */
	private final int[] fitSizes = new int[6];
	private final int[] presetSizes = new int[6];
	private ProgressActivity activity;

	public final Object target;
	
	public ResolutionDialog( ProgressActivity act, Object target ) {
		this.activity = act;
		this.target = target;
	}
	
	private void showProUpgrade( final ProgressActivity act ) {
		AlertDialog.Builder builder = PlatformCompat.instance.createDialogBuilder( act, 1 );
		builder.setTitle( R.string.picsaypro );
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick( DialogInterface dialog, int which ) {
				switch( which ) {
				case DialogInterface.BUTTON_POSITIVE:
					AppPrefs.openUpgradePage( act, 9 );
					break;
				default:
					break;
				}
			}
		};
		builder.setIcon( R.drawable.icon_pro );
		builder.setMessage( R.string.pro_resolution_description );
		builder.setPositiveButton( R.string.upgrade, listener );
		builder.setNegativeButton( R.string.ok, null );
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	public AlertDialog chooseResolution( int w, int h, boolean allowCancel, boolean allowGenerator, final ResolutionListener listener ) {
		ProgressActivity act = activity;
		AlertDialog dialog = null;
		// After the swap below, h is always the longer side and w the shorter. The flag remembers
		// whether the original height was the longer side, so the results can be stored back in
		// the original orientation.
		boolean landscape = h > w;
		if( !landscape ) {
			int t = w;
			w = h;
			h = t;
		}
		int[] dp = presetSizes;
		// searchEnd is the index of the last preset pair: 4 means three presets, 2 means two.
		int searchEnd = 4;
		int mw = AppEventHandler.maxBitmapWidth;
		int mh = AppEventHandler.maxBitmapHeight;
		// Above 2048 the presets are 1280x768, then the maximum texture size, then the maximum
		// bitmap size. Above 1024 they are 640x480, 1024x1024, then the maximum bitmap size.
		// Otherwise they are only 640x480 and the maximum bitmap size.
		if( mh > 2048 ) {
			dp[0] = 1280;
			dp[1] = 768;
			dp[2] = AppEventHandler.maxTextureWidth;
			dp[3] = AppEventHandler.maxTextureHeight;
		} else {
			dp[0] = 640;
			dp[1] = 480;
			if( mh > 1024 ) {
				dp[2] = dp[3] = 1024;
			} else {
				searchEnd = 2;
			}
		}
		// The last pair is always the device's maximum bitmap size.
		dp[searchEnd] = mw;
		dp[searchEnd+1] = mh;
		int sizeCount = 0;
		int[] fitSizes = this.fitSizes;
		boolean done;
		// list presets up to the first one the picture fits into unscaled
		for( int l = 0; l <= searchEnd; l += 2 ) {
			done = true;
			int ww = dp[l];
			int hh = dp[l+1];
			int rw, rh;
			// The preset's first value is compared with the picture's longer side. If both sides
			// fit, the picture is kept at its own size and the loop ends.
			if( h <= ww && w <= hh ) {
				rw = h; rh = w;
			} else {
				int dw = h > ww ? ww : h;
				int dh = w > hh ? hh : w;
				if( h == dw && w == dh ) {
					rw = h; rh = w;
				} else if( dw * w < dh * h ) {
					// Adding h before dividing by 2h rounds to the nearest pixel. In the example,
					// (2560000+3000)/6000 gives 427, so the result is 640x427.
					rh = 2 * dw * w + h; rh /= h * 2;
					rw = ww;
				} else {
					rw = 2 * dh * h + w; rw /= w * 2;
					rh = hh;
				}
				done = false;
				
			}
			sizeCount++;
			// The pair is stored in the original orientation: the example stores 640 then 427
			// because the original picture was wider.
			fitSizes[landscape ? l + 1 : l] = rw;
			fitSizes[landscape ? l : l + 1] = rh;
			// Larger presets after the first one that fits are not listed. The fitting entry
			// itself is still counted.
			if( done ) {
				break;
			}
		}
		int sizes[] = presetSizes;
		// With a single entry the picture already fits the smallest preset. In that case the
		// listener receives the last preset (the maximum bitmap size) with no dialog, and null is
		// returned.
		if( sizeCount >= 2 ) {
			act.clearProgress();
			// The listener is stored only when the dialog is shown. onClick and onDismiss both
			// test it.
			this.listener = listener;
			AlertDialog.Builder builder = PlatformCompat.instance.createDialogBuilder( act, 0 );
			builder.setTitle( R.string.resolution_title );
			ResolutionAdapter adapter = new ResolutionAdapter( act, sizeCount );
			builder.setAdapter( adapter, this );
			dialog = builder.create();
			dialog.setOnDismissListener( this );
			dialog.show();
		} else {
			listener.onResolutionChosen( this, sizes[searchEnd], sizes[searchEnd+1] );
		}
		return dialog;
	}

	@Override
	public void onClick( DialogInterface dialog, int which ) {
		ResolutionListener listener = this.listener;
		if( listener != null ) {
			// The listener is cleared before calling it, so the dismiss that follows does not also
			// report 0 by 0, and any later click is ignored.
			this.listener = null;
			// Rows from the third on are capped to the second preset pair.
			boolean trialLimited = which >= 2;
			which = which >= 2 ? 1 : which;
			which *= 2;
			listener.onResolutionChosen( this, presetSizes[ which ], presetSizes[ which+1 ] );
			if( trialLimited ) {
				showProUpgrade( activity );
			}
		}
	}
	
	@Override
	public void onDismiss( DialogInterface dialog ) {
		if( listener != null ) {
			// This is reached only when no row was chosen, so closing without a choice reports 0
			// by 0.
			listener.onResolutionChosen( this, 0, 0 );
		}
	}

	/**
	 * Lists count rows. Each row reads its fitted pair from the enclosing dialog's fitSizes at
	 * position*2.
	 */
	private final class ResolutionAdapter extends BaseAdapter {
		private final String[] presetNames;
		private final String[] presetDescriptions;
		private final Resources resources;
		private final int count;
		private LayoutInflater inflater;
		
		public ResolutionAdapter( Context context, int count ) {
			this.count = count;
			Resources r = context.getResources();
			this.presetNames = r.getStringArray( R.array.resolution_presets );
			this.presetDescriptions = r.getStringArray( R.array.resolution_presets_explain );
			this.resources = r;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem( int position ) {
			return position;
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}

		@Override
		public View getView( int position, View reuse, ViewGroup parent ) {
			View view = reuse;
			if( view == null ) {
				LayoutInflater inflater = this.inflater;
				if( inflater == null ) {
					this.inflater = inflater = LayoutInflater.from( parent.getContext() );
				}
				view = inflater.inflate( R.layout.resolution_list_item, parent, false );
			}
			ImageView presetIcon = (ImageView) view.findViewById( R.id.icon );
			presetIcon.setVisibility( View.GONE );
			int textIndex = count <= 2 && position > 2 ? 2 : position;
			{
				TextView textName = (TextView) view.findViewById( R.id.text1 );
				textName.setText( presetNames[ textIndex ] );
				position *= 2;
				TextView textRes = (TextView) view.findViewById( R.id.resolution );
				textRes.setText( resources.getString( R.string.resolution_format, fitSizes[position], fitSizes[position+1] ) );
				TextView explainText = (TextView) view.findViewById( R.id.text2 );
				// For the second row, when there are more than two rows and the device's maximum
				// bitmap height is above 2048, the fourth description is used. That row then holds
				// the texture-size preset.
				int effIndex = 
						count > 2 && textIndex == 1 && AppEventHandler.maxBitmapHeight > 2048
						? 3 : textIndex; 
				explainText.setText( presetDescriptions[ effIndex ] );
				// This keeps only the RGB part of the default color, so each branch can set its
				// own alpha.
				int color = textName.getTextColors().getDefaultColor() & 0xffffff;
				// items from the third on are shown dimmed
				if( position >= 4 ) {
					textName.setTextColor( ( color ) | 0x60000000 );
					// The resolution text is hidden when this row's fitted width equals the
					// previous row's. Only the width is compared.
					if( fitSizes[position] == fitSizes[position-2] ) {
						textRes.setVisibility( View.INVISIBLE );
					} else {
						textRes.setTextColor( ( color ) | 0x60000000 );
					}
					explainText.setTextColor( ( color ) | 0x60000000 );
				} else {
					textName.setTextColor( ( color ) | 0xff000000 );
					textRes.setVisibility( View.VISIBLE );
					textRes.setTextColor( ( color ) | 0xff000000 );
					explainText.setTextColor( 0xff333333 );
				}
			}
			return view;
		}
		
	}
}
