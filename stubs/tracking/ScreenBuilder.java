/*
 * Stand-in for the analytics service's screen view hit builder (see Analytics).
 */
package tracking;

import java.util.HashMap;
import java.util.Map;

public class ScreenBuilder {
	public final Map<String, String> params = new HashMap<String, String>();

	public ScreenBuilder() {
		params.put("type", "screenview");
	}

	public ScreenBuilder setCustomDimension(int index, String value) {
		params.put("cd" + index, value);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
