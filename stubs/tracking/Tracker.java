/*
 * Stand-in for the analytics service's tracker (see Analytics): each hit it sends is recorded
 * with the tracker's id and current screen name, while reporting and collection are on.
 */
package tracking;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	public final Analytics analytics;
	public final String trackingId;
	public String screenName;
	public boolean reporting;
	public boolean collection;

	public Tracker(Analytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void enableReporting(boolean enabled) {
		reporting = enabled;
	}

	public void enableCollection(boolean enabled) {
		collection = enabled;
	}

	public void send(Map<String, String> params) {
		if (reporting && collection) {
			Map<String, String> hit = new HashMap<String, String>(params);
			hit.put("tid", trackingId);
			if (screenName != null) {
				hit.put("screen", screenName);
			}
			analytics.record(hit);
		}
	}
}
