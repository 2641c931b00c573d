package com.selvirex.fun_call.utiles;

import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.g;

import org.welrivel.sdk.AbtoApplication;

public class MyApp extends AbtoApplication{
	/**
	 * Both fields stay null until onCreate has run initAnalytics.
	 */
	public static c_2 analytics;
	public static g tracker;
	@Override
	public void onCreate() {
		super.onCreate();
		initAnalytics();
	}
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    // This must follow super.attachBaseContext, since the base context exists only after that
	    // call.
	    android.support.c.a_2.a(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	private void initAnalytics() {
		MyApp.analytics = c_2.a(this);
		MyApp.analytics.a(1800);
		tracker = analytics.a("UA-XXXXXXXX-X");
		tracker.a(true);
		tracker.c(true);
		tracker.b(true);
	}
}
