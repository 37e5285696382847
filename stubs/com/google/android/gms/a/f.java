// Stand-in for the analytics service's tracker base: the analytics library is not served here.
// It sends nothing.
package com.google.android.gms.a;

import java.util.Map;

public class f {
    /** Sets the screen name of later hits. */
    public void a(String screenName) {
    }

    /** Sends a hit; the stand-in drops it. */
    public void a(Map<String, String> hit) {
    }
}
