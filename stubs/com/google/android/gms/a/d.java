// Stand-in for the analytics service's hit builders: the analytics library is not served here.
package com.google.android.gms.a;

import java.util.HashMap;
import java.util.Map;

public final class d {
    /** Builds an event hit from its category, action and label. */
    public static final class a_2 {
        private final Map<String, String> hit = new HashMap<String, String>();

        public a_2(String category, String action) {
            hit.put("category", category);
            hit.put("action", action);
        }

        public a_2 c(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> a() {
            return hit;
        }
    }
}
