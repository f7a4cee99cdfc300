/*
 * Stand-in for the Google Analytics SDK's HitBuilders. Builds the parameter map of a screen-view
 * hit; the stand-in Tracker only logs (android.util.Log) the screen views it is sent.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
