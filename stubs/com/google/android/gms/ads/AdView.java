// Stand-in for the ad service's banner view: the ad library is not served here. It shows no ad;
// every request fails with "no fill", so the app falls back to its own label.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // This stub reports the failure at once, inside loadAd, whereas the ad library loads over
        // the network and calls the listener later.
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    /** Resumes the banner; nothing runs in the stand-in. */
    public void a() {
    }
}
