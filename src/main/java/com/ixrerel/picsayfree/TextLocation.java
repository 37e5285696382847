/*
 * Lets the user pick a line of text describing the current position and returns it as the activity
 * result, along with the coordinates when they were obtained here. Coordinates come from saved
 * state, the launching intent, a recent last-known fix, or live GPS and network updates that are
 * checked again later through the handler. Once coordinates exist, a LocationFinder thread is
 * started, and a non-null locationInfo is shown as the list. locationError holds a string resource
 * id, with 0 meaning none, and supplies the text of the alert in dialog 1. onPause stops updates,
 * pending messages and any running finder, and onResume restarts whichever stage was not finished.
 */
package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import unnamed.DismissFinisher;
import unnamed.LocationFinder;
import unnamed.LocationHandler;
import unnamed.ProviderLocationListener;

public class TextLocation extends ListActivity {
	public Handler handler = new LocationHandler( this );
	/**
	 * Index 0 listens to GPS and index 1 to the network provider; startLocationUpdates and
	 * findBestLocation rely on this order.
	 */
	ProviderLocationListener[] providerListeners = { new ProviderLocationListener( this, LocationManager.GPS_PROVIDER ), new ProviderLocationListener( this, LocationManager.NETWORK_PROVIDER ) };
	/**
	 * Fetched lazily in onResume; while it is null, starting and stopping updates do nothing.
	 */
	private LocationManager locationManager = null;
	
	/**
	 * Holds one entry per list row; onListItemClick returns the tapped entry, and onResume treats
	 * a non-null array as loading being finished.
	 */
	public String[] locationInfo;
	public LocationFinder locationFinder;
	
	public double latitude;
	public double longitude;
	/**
	 * String resource id of the error to show, or 0 for none.
	 */
	public int locationError;
	
	/**
	 * True once latitude and longitude hold coordinates that passed the range check or came from a
	 * fix.
	 */
	boolean hasLocation;
	/**
	 * True only when the coordinates were acquired in this activity; only then are they returned
	 * with the chosen text.
	 */
	boolean locationChanged;
	
	/**
	 * Static wrapper so other classes can read the fix the listeners have collected.
	 */
	public static Location fetchLocation( TextLocation context ) {
		return context.findBestLocation();
	}

	
	// registers for updates from both providers; true if at least one accepted
	private boolean startLocationUpdates() {
		// The network provider is registered first and GPS second, each with a 1000 ms minimum
		// interval and no minimum distance; a failure in one does not prevent the other.
		boolean locatedLocation = false;
		// backup settings (coarse location)
		if( locationManager != null ) {
			try {
				locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000, 0, providerListeners[1] );
				locatedLocation = true;
			} catch( SecurityException e ) {
				// forgot to get permission? - ignore
			} catch( Exception e ) {
				// doesn't exist? - ignore
			}
			try {
				// primary settings (fine location)
				locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, providerListeners[0] );	
				locatedLocation = true;
			} catch( SecurityException e ) {
				// forgot to get permission? - ignore
			} catch( Exception e ) {
				// doesn't exist? - ignore
			}
		}
		return locatedLocation;
	}
	private void stopLocationUpdates() {
		if( locationManager != null ) {
			// Both listeners are removed, and exceptions are swallowed so one failing removal does
			// not skip the other.
			for( int i = 0; i < providerListeners.length; i++ ) {
				try {
					locationManager.removeUpdates( providerListeners[i] );
				} catch( Exception e ) { }
			}
		}
	}
	public static void stopUpdates( TextLocation context ) {
		context.stopLocationUpdates();
	}
	
	// returns the first location any of the listeners has received
	private Location findBestLocation() {
		Location l = null;
		// Because GPS is at index 0, a GPS fix wins over a network fix; the result is null when
		// neither listener has one.
		for( int i = 0; i < providerListeners.length; i++ ) {
			l = providerListeners[i].getLocation();
			if( l != null ) {
				break;
			}
		}
		return l;
	}
	
	
	/**
	 * Records the fix, marks it as acquired here, switches the message to the loading text and
	 * starts a fresh LocationFinder thread.
	 */
	public void onLocationFound( Location l ) {
		hasLocation = true;
		latitude = l.getLatitude();
		longitude = l.getLongitude();
		locationChanged = true;
				
		TextView message = (TextView) findViewById( R.id.message );
		if( message != null ) {
			message.setText( R.string.progress_loading );
			message.requestLayout();
		}
		
		setLoadingIndicator( true );
		locationFinder = new LocationFinder( this );
		locationFinder.start();
	}
	
	public void setLoadingIndicator( boolean loading ) {
		// Turning the indicator on only works once locationInfo exists, while turning it off
		// always works, so a call with true has no visible effect while locationInfo is null.
		if( (locationInfo != null) || !loading ) {
			setProgressBarIndeterminateVisibility( loading );
		}
	}
	
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// Window features must be requested before setContentView, or the request fails.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		getListView();
		setContentView( R.layout.list_loading );
		getListView().setEmptyView( findViewById( R.id.empty ) );

		double lat, lng;
		if( savedInstanceState != null ) {
			locationInfo = savedInstanceState.getStringArray( "locationInfo" );
			// 256 lies outside both coordinate ranges, so a missing value fails the range check
			// below and leaves hasLocation false.
			lat = savedInstanceState.getDouble( "latitude", 256 );
			lng = savedInstanceState.getDouble( "longitude", 256 );

			locationChanged = savedInstanceState.getBoolean( "locationChanged", false );
			locationError = savedInstanceState.getInt( "locationError", 0 );
			
		} else {
			Intent initialize = getIntent();
			lat = initialize.getDoubleExtra( "latitude", 256 );
			lng = initialize.getDoubleExtra( "longitude", 256 );
			
			locationError = 0;
			hasLocation = false;
			locationChanged = false;
		}
		
		// if our location is valid then we want to use it as the location ourself
		if( (lat >= -90) && (lat <= 90) && (lng >= -180) && (lng <= 180) ) {
			latitude = lat;
			longitude = lng;
			hasLocation = true;
		}
	}
	
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		switch( id ) {
		case 1:
	    	String failString = getString( locationError );
	        if( failString != null ) {
	        		AlertDialog.Builder alertbox = new AlertDialog.Builder( this );
			    	alertbox.setIcon( android.R.drawable.ic_dialog_alert )
			    		.setTitle( R.string.title_dialog_alert )
			    		.setMessage( failString )
			    		.setPositiveButton( R.string.ok, null );
			    	AlertDialog alert = alertbox.create();
			    	alert.setOnDismissListener( new DismissFinisher( this ) );
			    	dialog = alert;
	        }
			break;
		}
		return dialog;
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id ) {
    	Intent i = new Intent();
    	i.setType( "text/plain" );
    	i.putExtra( Intent.EXTRA_TEXT, locationInfo[position] );
    	// Coordinates that were passed in are not echoed back; only ones acquired here are
    	// returned.
    	if( locationChanged ) {
        	i.putExtra( "latitude", latitude );
        	i.putExtra( "longitude", longitude );
    	}
    	setResult( RESULT_OK, i );
    	finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopLocationUpdates();
		
		// Pending message 2, the delayed location check, is always dropped; message 1 is dropped
		// only when a finder was running, and the field is cleared before the thread is
		// interrupted.
		handler.removeMessages( 2 );
		LocationFinder now = locationFinder;
		if( now != null ) {
			locationFinder = null;
			now.interrupt();
			handler.removeMessages( 1 );
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		// An adapter that is already set means the list is showing, so nothing is restarted.
		if( getListAdapter() == null ) {
			// done loading
			if( locationInfo != null ) {
				setListAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, locationInfo ) );

				
				// we already have coordinates; look up their information
			} else if( hasLocation || (locationError != 0) ) {
				
				// When an error is already recorded, no lookup is started here.
				if( locationError == 0 ) {
					setLoadingIndicator( true );
				    locationFinder = new LocationFinder( this );
				    locationFinder.start();
				} 

				
				// determine if we need to acquire our location
			} else {
				// Failure is assumed until a recent fix or a successful update registration clears
				// it.
				locationError = R.string.location_nolocation;
				
				LocationManager lm = locationManager;
				if( lm == null ) {
					lm = locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );
				}
				if( lm != null ) {
					
					Location l = null;
					try {
						l = lm.getLastKnownLocation( LocationManager.GPS_PROVIDER );
					} catch( SecurityException e ) {
						// forgot to get permission? - ignore
					} catch( Exception e ) {
						// doesn't exist? - ignore
					}
					if( l == null ) {
						try {
							l = lm.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
						} catch( SecurityException e ) {
							// forgot to get permission? - ignore
						} catch( Exception e ) {
							// doesn't exist? - ignore
						}
					}
					// A last-known fix counts only if it is under five minutes old (5*60*1000 =
					// 300000 ms); for example, a fix from 4 minutes ago is used at once, while one
					// from 6 minutes ago falls through to live updates.
					if( (l != null) && ((System.currentTimeMillis() - l.getTime()) < (5 * 60 * 1000)) ) {
						onLocationFound( l );
						return;
					} else if( startLocationUpdates() ) {
						locationError = 0;
					}
				}
				
				// A nonzero value here means there was no manager or no provider accepted
				// registration, so the alert is shown.
				if( locationError != 0 ) {
					showDialog( 1 );
				} else {
					TextView message = (TextView) findViewById( R.id.message );
					if( message != null ) {
						message.setText( R.string.location_determining );
						message.requestLayout();
					}

					// check back for a location in a bit
					Message getLoc = handler.obtainMessage( 2, 0, 0 );
					// onPause removes this message if the activity leaves before the 500 ms delay
					// ends.
					handler.sendMessageDelayed( getLoc, 500 );
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if( locationInfo != null ) {
			outState.putStringArray( "locationInfo", locationInfo );
		}
		
		// Coordinates are saved only when valid, so otherwise onCreate reads the 256 default and
		// rejects it.
		if( hasLocation ) {
			outState.putDouble( "latitude", latitude );
			outState.putDouble( "longitude", longitude );
		}
		
		outState.putBoolean( "locationChanged", locationChanged );
		outState.putInt( "locationError", locationError );
	}
	
}
