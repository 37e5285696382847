/*
 * Builds a list dialog whose rows are labelled from string resource ids. A tap on a row reports
 * that row's id to the ItemListener, but only when the id is positive. The dialog's dim-behind
 * flag is cleared before it is returned.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.WindowManager.LayoutParams;

import app.view.PlatformCompat;

public class ChoiceDialogs {
	
	public static interface ItemListener {
		void onItemSelected( int id );
	}

	public static Dialog create( Context act, final CharSequence title, final Drawable icon, final int[] ids, final ItemListener handler ) {
		AlertDialog.Builder builder = PlatformCompat.instance.createDialogBuilder( act, 2 );
		if( title != null ) {
			builder.setTitle( title );
		}
		if( icon != null ) {
			builder.setIcon( icon );
		}
		int count = ids.length;
		CharSequence[] items = new CharSequence[ count ];
		for( int a = 0; a < count; a++ ) {
			int id = ids[a];
			// A negative id still labels its row, using the string for its absolute value (for
			// example, -5 shows string 5), but the click handler below never reports it.
			if( id < 0 ) {
				id = -id;
			}
			items[a] = act.getString( id );
		}
		builder.setItems( items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				if( which >= 0 && which < ids.length ) {
					int id = ids[ which ];
					// Zero and negative ids do nothing when tapped.
					if( id > 0 ) {
						handler.onItemSelected( id );
					}
				}
			} 
		} );
		AlertDialog dlg = builder.create();
		// Any exception from clearing the flag, such as one thrown when getWindow returns null, is
		// swallowed, and the dialog is returned anyway.
		try {
			dlg.getWindow().clearFlags( LayoutParams.FLAG_DIM_BEHIND );
		} catch( Exception e ) {}
		return dlg;
	}
	
}
