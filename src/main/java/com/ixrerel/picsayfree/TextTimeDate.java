/*
 * Shows one time formatted with each pattern from the timeformats array and returns the tapped
 * string as the activity result. The time comes from saved state, the intent extra, or the clock.
 * The options menu can reset the time to now or open a date picker whose listener is built with
 * this activity. timeChanged decides whether the numeric time is returned alongside the text.
 */
package com.ixrerel.picsayfree;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import unnamed.DatePickerListener;

public class TextTimeDate extends ListActivity {
	
	private String[] timeFormats;
	private String[] formattedTimes;
	
	boolean timeChanged;
	public long time;
	
	/**
	 * Requires onCreate to have sized formattedTimes to match timeFormats; the adapter is rebuilt
	 * on every call so the list shows the new strings.
	 */
	public void displayTime( long t ) {
		time = t;
		Date now = new Date( t );
		String[] formattedTimes = this.formattedTimes;
		String[] timeFormats = this.timeFormats;
		final int count = timeFormats.length;
		for( int i=0; i<count; i++ ) {
			SimpleDateFormat f = new SimpleDateFormat( timeFormats[i] );
			formattedTimes[i] = f.format( now );
		}
		setListAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, this.formattedTimes ) );
	}
	

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		timeChanged = false;
		
		// A time of 0 or below counts as missing, both in saved state and in the intent extra.
		long t = 0;
		if( savedInstanceState != null ) {
			t = savedInstanceState.getLong( "time", 0 );
			timeChanged = savedInstanceState.getBoolean( "timeChanged", false );
		}
		if( t <= 0 ) {
			Intent i = getIntent();
			if( (t = i.getLongExtra( "time", 0 )) <= 0 ) {
				// Falling back to the clock marks the time as chosen here, so it is returned with
				// the text.
				t = System.currentTimeMillis();
				timeChanged = true;
			}
		}
		
		timeFormats = getResources().getStringArray( R.array.timeformats );
		formattedTimes = new String[timeFormats.length];
		displayTime( t );
	}

	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerListener( this );
	
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		switch( id ) {
		case 1:
			// The picker opens on the displayed date; Calendar.MONTH is zero-based, which is the
			// month form DatePickerDialog expects.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis( time );
			dialog = new DatePickerDialog(
					this, dateSetListener,
					c.get( Calendar.YEAR ),
					c.get( Calendar.MONTH ),
					c.get( Calendar.DAY_OF_MONTH ) );
			
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );
		
		menu.add( 0, 1, 0, R.string.inserttime_update )
			.setIcon( R.drawable.ic_menu_time );
		menu.add( 0, 2, 0, R.string.inserttime_setdate )
			.setIcon( android.R.drawable.ic_menu_today );
		
		return true;
	}
	
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id ) {
    	Intent i = new Intent();
    	i.setType( "text/plain" );
    	i.putExtra( Intent.EXTRA_TEXT, formattedTimes[position] );
    	// The numeric time is returned only when timeChanged is set, for example after the clock
    	// fallback or the update menu item.
    	if( timeChanged ) {
        	i.putExtra( "time", time );
    	}
    	setResult( RESULT_OK, i );
    	finish();
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean r = true;
		switch( item.getItemId() ) {
		// Item 1 resets the time to now and marks it as changed; item 2 opens the date picker
		// dialog 1.
		case 1:
			timeChanged = true;
			displayTime( System.currentTimeMillis() );
			break;
		case 2:
			showDialog( 1 );
			break;
		default:
			r = super.onOptionsItemSelected( item );
		}
		return r;
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		outState.putLong( "time", time );
		outState.putBoolean( "timeChanged", timeChanged );
	}
}
