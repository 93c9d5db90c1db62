/*
 * Application subclass that, on start, caches the app name, version and market name in static
 * fields and creates the analytics dispatcher and tracker. trackEvent, trackView and
 * dispatchAnalytics read those statics, so onCreate must have run before any of them is called.
 */
package com.melmerel.othello;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import logging.AppLog;

import tracking.Analytics;
import tracking.EventBuilder;
import tracking.ScreenBuilder;
import tracking.Tracker;

public class App extends Application {
	
	public static Tracker analyticsTracker;
	public static Analytics analyticsDispatcher;
	public static String appName;
	public static String appVersion;
	public static String marketName;

	public final String getVersionName() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns "?" when the package manager cannot find this package.
			return "?";
		}
	}

	public void trackEvent(String category, String action, String label, int value) {
		AppLog.info("track event "+category+","+action+","+label+","+value);
		EventBuilder builder = new EventBuilder();
		builder.setCategory(category).setAction(action).setLabel(label).setValue(value);
		// Every event is logged locally before it is sent, with its category, action, label and
		// value.
		analyticsTracker.send(builder.build());
	}
	
	public void trackView(String url) {
		AppLog.info("track view "+url);
		analyticsTracker.setScreenName(url);
		// Each screen hit carries custom dimension 1 as the app version and 2 as the market name,
		// and the screen name is set on the tracker before the hit is sent.
		ScreenBuilder builder = new ScreenBuilder().setCustomDimension(1, appVersion);
		builder = builder.setCustomDimension(2, marketName);
		analyticsTracker.send(builder.build());
	}
	
	public void dispatchAnalytics() {
		AppLog.info("tracker dispatch");
		analyticsDispatcher.dispatch();
	}
	
	public final void initTracker() {
		AppLog.info("tracker init");
		analyticsTracker = analyticsDispatcher.newTracker("UA-0000000-0");
		analyticsTracker.enableReporting(true);
		analyticsTracker.enableCollection(true);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		appName = getString(R.string.app_name);
		appVersion = getVersionName();
		marketName = getString(R.string.market_name);
		AppLog.info("onCreate " + appName + " " + appVersion + " " + marketName);
		// The dispatcher is created first because initTracker uses it to make the tracker.
		analyticsDispatcher = Analytics.getInstance(this);
		analyticsDispatcher.setDispatchPeriod(300);
		initTracker();
	}

}
