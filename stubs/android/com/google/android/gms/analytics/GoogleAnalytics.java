// Stand-in for Google Analytics (com.google.android.gms.analytics): sends nothing, keeps its trackers and their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public final List<Tracker> trackers = new ArrayList<Tracker>();
    public int localDispatchPeriod;
    public int dispatchCount;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /**
     * Only counts calls; Google Analytics itself dispatches the locally stored hits here.
     */
    public synchronized void dispatchLocalHits() {
        dispatchCount++;
    }
}
