// Stand-in for the ad service's listener: the ad library is not served here.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** An ad was loaded; the stand-in never loads one. */
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
