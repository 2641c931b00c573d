// Stand-in for Google Analytics (play-services-analytics), which no registry serves: the app-wide
// instance that hands out trackers and is told when activities start and stop. Hits stay in memory.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Tracker> trackers = new ArrayList<Tracker>();
    private int dispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** Seconds between dispatches; hits are only held here, so it is just kept. */
    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /** Sends a screen view of the activity to every tracker with automatic activity tracking. */
    public synchronized void reportActivityStart(Activity activity) {
        for (Tracker tracker : trackers) tracker.activityStarted(activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
    }
}
