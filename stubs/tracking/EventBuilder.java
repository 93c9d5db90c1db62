/*
 * Stand-in for the analytics service's event hit builder (see Analytics).
 */
package tracking;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects event fields in a map; build returns a copy that later setter calls leave unchanged.
 */
public class EventBuilder {
	public final Map<String, String> params = new HashMap<String, String>();

	public EventBuilder() {
		params.put("type", "event");
	}

	public EventBuilder setCategory(String category) {
		params.put("category", category);
		return this;
	}

	public EventBuilder setAction(String action) {
		params.put("action", action);
		return this;
	}

	public EventBuilder setLabel(String label) {
		params.put("label", label);
		return this;
	}

	public EventBuilder setValue(long value) {
		params.put("value", String.valueOf(value));
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
