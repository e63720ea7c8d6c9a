// Stand-in for Google Analytics (com.google.android.gms.analytics): sends nothing, keeps the hits it was given in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final String trackingId;
    /** Each sent hit with the tracker's app name (&an) and screen name (&cd) added, as GA sends them. */
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private final Map<String, String> params = new HashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void setAppName(String appName) {
        params.put("&an", appName);
    }

    public synchronized void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(params);
        sent.putAll(hit);
        hits.add(sent);
    }
}
