/*
 * Stand-in for the analytics service the app reports to (not part of this project): it makes
 * trackers and keeps every hit they send on this device; dispatch moves the kept hits to the
 * dispatched list, as an upload would.
 */
package tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Analytics {
	public static Analytics instance;

	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> dispatched = new ArrayList<Map<String, String>>();
	public int dispatchPeriod;

	public static synchronized Analytics getInstance(Context context) {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	public void setDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	public synchronized void record(Map<String, String> hit) {
		hits.add(hit);
	}

	public synchronized void dispatch() {
		dispatched.addAll(hits);
		hits.clear();
	}

	/**
	 * Every hit recorded so far, dispatched or not.
	 */
	public synchronized List<Map<String, String>> getHits() {
		List<Map<String, String>> all = new ArrayList<Map<String, String>>(dispatched);
		all.addAll(hits);
		return all;
	}
}
