/*
 * Stand-in for the ad and billing provider (an app store's billing service, not part of this
 * project). Billing is there but nothing is bought: a purchase request is answered unpaid, and
 * no item is available unless a test's own call to setAvailable makes it so. It shows no ads.
 */
package ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.AdProvider;
import app.core.GameCallback;

public class BillingStandIn implements AdProvider {
	public final Set<String> available = new HashSet<String>();

	public GameCallback callback;
	public final Map<String, String> targeting = new HashMap<String, String>();

	/**
	 * For tests only: makes an item bought (or not) and tells the app, as a purchase would.
	 */
	public void setAvailable(String item, boolean isAvailable) {
		if (isAvailable) {
			available.add(item);
		} else {
			available.remove(item);
		}
		if (callback != null) {
			callback.onUpdate();
		}
	}

	@Override
	public List getAdViews() {
		return new ArrayList();
	}

	@Override
	public void init(Activity activity, GameCallback cb) {
		callback = cb;
	}

	@Override
	public void load() {
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void show() {
	}

	@Override
	public void start() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void destroy() {
	}

	/**
	 * A purchase request: answered unpaid, so the app is told and nothing becomes available.
	 */
	@Override
	public void setTargeting(String key, String value) {
		targeting.put(key, value);
		if (callback != null) {
			callback.onUpdate();
		}
	}

	@Override
	public boolean isAvailable(String item) {
		return available.contains(item);
	}

	@Override
	public Map getInfo() {
		return new HashMap(targeting);
	}
}
