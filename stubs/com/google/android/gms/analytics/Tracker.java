// Stand-in for the analytics service's tracker: the analytics library is not served here.
package com.google.android.gms.analytics;

public class Tracker extends com.google.android.gms.a.f {
}
