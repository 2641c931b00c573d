package com.selvirex.fun_call.utiles;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.welrivel.sdk.AbtoApplication;

/**
 * Application class that installs MultiDex and sets up a shared analytics tracker when the app is
 * created.
 */
public class MyApp extends AbtoApplication{
	public static GoogleAnalytics analytics;
	/**
	 * Static, so any class can reach the tracker; it stays null until onCreate has run.
	 */
	public static Tracker tracker;
	@Override
	public void onCreate() {
		super.onCreate();
		initAnalytics();
	}
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    // Installed in attachBaseContext so that secondary dex files are loaded before onCreate
	    // runs.
	    MultiDex.install(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	private void initAnalytics() {
		MyApp.analytics = GoogleAnalytics.getInstance(this);
		// The value is in seconds, so hits are batched and sent every 30 minutes.
		MyApp.analytics.setLocalDispatchPeriod(1800);
		tracker = analytics.newTracker("UA-XXXXXXXX-X");
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	}
}
