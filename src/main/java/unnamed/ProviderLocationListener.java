/*
 * Tracks the latest fix from one location provider for TextLocation. Each update is copied into a
 * single reused Location, and getLocation returns it only while a fix is held. Disabling the
 * provider or an out-of-service status drops the fix.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.ixrerel.picsayfree.TextLocation;

public class ProviderLocationListener implements LocationListener {
	Location lastLocation;
	boolean hasFix;
	String provider;
	final TextLocation owner;
	
	public ProviderLocationListener(TextLocation parent, String provider) {
		owner = parent;
		hasFix = false;
		this.provider = provider;
		lastLocation = new Location(this.provider);
	}
	
	public Location getLocation() { return hasFix ? lastLocation : null; }
	
    public void onLocationChanged(Location location) {
    	// A reading at exactly 0,0 is treated as no fix and ignored.
    	if (location.getLatitude() != 0 || location.getLongitude() != 0) {
    		lastLocation.set(location);
			hasFix = true;
    	}
    }

    public void onProviderDisabled(String provider) {
		hasFix = false;
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    	if (status == LocationProvider.OUT_OF_SERVICE) hasFix = false;
    }
}
