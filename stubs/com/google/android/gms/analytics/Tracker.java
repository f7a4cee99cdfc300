/*
 * Stand-in for the Google Analytics SDK's Tracker. It sends nothing over the network: it only
 * logs (android.util.Log) each screen view it is sent, with its tracking id and screen name.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    static final String SCREEN_NAME = "screenName";
    static final String TRACKING_ID = "trackingId";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put(TRACKING_ID, trackingId);
        if (screenName != null && !hit.containsKey(SCREEN_NAME))
            hit.put(SCREEN_NAME, screenName);
        Log.i("Analytics", "hit " + hit);
    }
}
