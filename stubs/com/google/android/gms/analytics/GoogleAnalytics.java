// Stand-in for the analytics service: the analytics library is not served here. Nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * The tracking id is ignored in this stub; the library's tracker reports its hits to that id.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
