/*
 * Background thread that reverse-geocodes the TextLocation's latitude and longitude, asking for at
 * most one address, and posts the outcome to that object's handler as message 1. On success, obj
 * is a String array of distinct place names and arg1 is 0. An IOException sends arg1 set to the
 * no-connection string, and a null or empty result sends arg1 set to the no-address-info string,
 * both without an array.
 */
package unnamed;

import android.location.Address;
import android.location.Geocoder;

import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.TextLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationFinder extends Thread {
    final TextLocation location;
    
    public LocationFinder(TextLocation location) {
        this.location = location;
    }
    
    @Override
    public void run() {
        Geocoder geocoder = new Geocoder(location);
        List<Address> addressList;
        try {
            addressList = geocoder.getFromLocation(location.latitude, location.longitude, 1);
            if (addressList != null) {
                // Candidates are collected without duplicates, in order from broad names to
                // street-level detail.
                ArrayList list = new ArrayList();
                for (Address address : addressList) {
                    String startPart = address.getLocality();
                    if (startPart != null)
                        list.add(startPart);
                    String endPart = address.getCountryName();
                    // A country equal to the locality is not added again and also suppresses the
                    // combined form. For example, "Paris" and "France" yield "Paris", "France" and
                    // "Paris, France".
                    if (endPart != null) {
                        if (!list.contains(endPart))
                            list.add(endPart);
                        else
                            endPart = null;
                    }
                    if (startPart != null && endPart != null)
                        list.add(startPart + ", " + endPart);
                    // getMaxAddressLineIndex returns -1 when the address has no lines, so the loop
                    // is skipped.
                    for (int i = 0, j = address.getMaxAddressLineIndex(); i <= j; i++) {
                        String part = address.getAddressLine(i);
                        if (!list.contains(part))
                            list.add(part);
                    }
                    String part = address.getAdminArea();
                    if (part != null && !list.contains(part))
                        list.add(part);
                    part = address.getFeatureName();
                    if (part != null && !list.contains(part))
                        list.add(part);
                    part = address.getSubAdminArea();
                    if (part != null && !list.contains(part))
                        list.add(part);
                    part = address.getThoroughfare();
                    if (part != null && !list.contains(part))
                        list.add(part);
                }
                int size = list.size();
                if (size > 0) {
                    String[] result = new String[size];
                    for (int i = 0; i < size; i++)
                        result[i] = (String)list.get(i);
                    location.handler.sendMessage(location.handler.obtainMessage(1, 0, 0, result));
                    return;
                }
            }
        } catch (IOException e) {
            location.handler.sendMessage(location.handler.obtainMessage(
                1, R.string.location_noconnection, 0, null));
            return;
        }
        location.handler.sendMessage(location.handler.obtainMessage(
            1, R.string.location_noaddressinfo, 0, null));
    }
}
