/*
 * Shows a popup list of place descriptions for a latitude and longitude, which are looked up by a
 * background reverse-geocoding task. setLocation stores the coordinates only when they are in
 * range. onContainerAttached adds a full-size progress or message view over the list. With a
 * location, it starts ReverseGeocodeTask, whose result reaches didLoadStrings by reflection.
 * didLoadStrings stores the strings and builds the list adapter. The loaded flag is set once
 * results arrive or when there is no location, and after that a new attach starts no new task.
 */
package com.ixrerel.PicSayUI.dialogs;

import IxraRio.CGSize;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.core.ErrorInfo;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.ProgressActivity;

import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationListPanel extends PopupListController implements View.OnClickListener {

    /**
     * Written only by setLocation, and only for in-range values, so hasLocation means these
     * coordinates are valid.
     */
    double latitude, longitude;
    String[] addresses;
    boolean loaded;
    boolean hasLocation;

    public LocationListPanel(ProgressActivity activity) {
        super(activity);
        getTransition().text = activity.getString(R.string.location_title);
    }

    /**
     * Converts decimal degrees into truncated degrees, minutes and seconds, with a hemisphere
     * letter. For example, -12.5 with isLon true becomes 12.5 with 'W', then 12°, then 0.5*60 =
     * 30′, then 0″, giving "12°30′0″W".
     */
    public static String formatCoordinate(double value, boolean isLon) {
        StringBuilder sb = new StringBuilder();
        // Stays 0 for exactly zero, so a coordinate on the equator or prime meridian gets no
        // letter.
        int tag = 0;
        if (value < 0) {
            tag = isLon ? 'W' : 'S';
            value = -value;
        } else if (value > 0) {
            tag = isLon ? 'E' : 'N';
        }

        int fh = (int)Math.floor(value); sb.append(fh); sb.append('\u00B0');

        // Each step multiplies the leftover fraction by 60 and floors it, so seconds are cut off
        // rather than rounded.
        double fm = (value - fh)*60;
        int im = (int)Math.floor(fm); sb.append(im); sb.append('\u2032');

        double fs = (fm - im)*60;
        int is = (int)Math.floor(fs); sb.append(is); sb.append('\u2033');

        if (tag != 0) {
            sb.append((char)tag);
        }

        return sb.toString();
    }

    public LocationListPanel setLocation(double latitude, double longitude) {
        // Out-of-range input is ignored silently, which keeps any earlier location and hasLocation
        // as they were; returning this allows chained calls.
        if (latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180) {
            this.latitude = latitude;
            this.longitude = longitude;
            hasLocation = true;
        }
        return this;
    }

    @Override
    public void setDisappearing(boolean disappearing) {
        super.setDisappearing(disappearing);
        // While results are pending, this makes the progress spinner inside the view with the
        // platform empty id visible and makes that view the list's empty view, so it shows instead
        // of a blank list.
        if (!loaded) {
            // -- show the progress indicator while the addresses load --
            View emptyView = getDocuments().findViewById(android.R.id.empty);
            emptyView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            getListView().setEmptyView(emptyView);
        }
    }

    @Override
    public void setPresenting(boolean presenting) {
        super.setPresenting(presenting);
        if (!loaded) {
        }
    }

    @Override
    public void onContainerAttached() {
        super.onContainerAttached();
        // The progress view fills the same frame as the list that the superclass just added.
        AbsoluteLayout view = (AbsoluteLayout)getDocuments();
        CGSize cgSize = view.getLayoutSize();
        float w = cgSize.width, h = cgSize.height;
        LayoutInflater layoutInflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup progressView = (ViewGroup)layoutInflater.inflate(R.layout.list_empty, view, false);
        AbsoluteLayout.setFrameDp(progressView, 0, 0, w, h)
                .setGravity(18);
        view.addView(progressView);
        if (hasLocation) {
            if (!loaded) {
                // The target method is found by name and exact parameter types, so changing
                // didLoadStrings's signature breaks the callback.
                ObjectTask job = new ReverseGeocodeTask(latitude, longitude);
                job.addTarget(this, findMethod("didLoadStrings", new Class<?>[] { String[].class, ErrorInfo.class }));
                TaskManager.getInstance().addTask(job);
                job.scheduleRun();
            }
        } else {
            // With no location there is nothing to load, so the panel is marked loaded and shows a
            // message; tapping it closes the panel through onClick.
            loaded = true;
            progressView.setOnClickListener(this);
            TextView text1 = (TextView)progressView.findViewById(R.id.message);
            text1.setText(R.string.location_nolocation);
            text1.setVisibility(View.VISIBLE);
            getListView().setEmptyView(progressView);
        }
    }

    public void didLoadStrings(String[] strings, ErrorInfo error) {
        // loaded is set even when the panel is already detached, so attaching again later does not
        // start a second lookup; in that case the strings are dropped.
        loaded = true;
        if (getParent() == null) {
            return;
        }
        addresses = strings;
        // The error argument is not looked at, because the task always delivers at least the
        // coordinate line.
        if (updateAdapter()) {
        }
    }

    @Override
    public void onClick(View view) {
        ScreenStack scrollView = (ScreenStack)getParent();
        // Pops only when this panel is the top screen, so a late tap cannot pop a different
        // screen.
        if (scrollView.getTopScreen() == this) {
            scrollView.popTop(true);
        }
    }

    boolean updateAdapter() {
        // When addresses is still null, the list keeps its empty view and false is returned.
        if (addresses != null) {
            ListAdapter adapter = new ArrayAdapter<String>(getDocuments().getContext(),
                    R.layout.list_textitem, addresses);
            setListAdapter(adapter);
            return true;
        }
        return false;
    }

    /**
     * Runs the Geocoder lookup in the background for a single address and delivers a String array
     * through deliverResult.
     */
    static class ReverseGeocodeTask extends ObjectTask {

        public ReverseGeocodeTask(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        final double latitude, longitude;

        @Override public void doInBackground() {
            // Entries are added in this order: locality, country, "locality, country", the address
            // lines, admin area, feature name, sub-admin area and thoroughfare, and any text
            // already in the list is skipped.
            ArrayList<String> result = new ArrayList<String>();
            Geocoder geocoder = new Geocoder(AppSession.getContext());
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !isCancelled()) {
                    for (Address a : addresses) {
                        String locality = a.getLocality();
                        if (locality != null) {
                            result.add(locality);
                        }
                        String country = a.getCountryName();
                        if (country != null) {
                            if (!result.contains(country)) {
                                result.add(country);
                            } else {
                                // A country already in the list is nulled, so no combined
                                // "locality, country" entry is built from it; for example,
                                // locality "Monaco" with country "Monaco" yields only "Monaco".
                                country = null;
                            }
                        }
                        if (locality != null && country != null) {
                            result.add(locality + ", " + country);
                        }
                        int lines = a.getMaxAddressLineIndex();
                        // getMaxAddressLineIndex is an inclusive index, hence the <=.
                        for (int i = 0; i <= lines; i++) {
                            String addressLine = a.getAddressLine(i);
                            if (!result.contains(addressLine)) {
                                result.add(addressLine);
                            }
                        }
                        String adminArea = a.getAdminArea();
                        if (adminArea != null && !result.contains(adminArea)) {
                            result.add(adminArea);
                        }
                        String feature = a.getFeatureName();
                        if (feature != null && !result.contains(feature)) {
                            result.add(feature);
                        }
                        String admin = a.getSubAdminArea();
                        if (admin != null && !result.contains(admin)) {
                            result.add(admin);
                        }
                        String road = a.getThoroughfare();
                        if (road != null && !result.contains(road)) {
                            result.add(road);
                        }
                    }
                }
            } catch (IOException e) {
            } catch (Exception e) {
            }
            // Always appended, so size is at least one and the delivered array is never empty.
            result.add(formatCoordinate(latitude, false) + ' ' + formatCoordinate(longitude, true));
            final int size = result.size();
            deliverResult(size > 0 ? result.toArray(new String[size]) : null);
        }
    }
}
