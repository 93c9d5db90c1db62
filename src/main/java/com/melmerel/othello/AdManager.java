package com.melmerel.othello;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.core.LocalAd;
import logging.AppLog;

/**
 * Shows an ad in the current screen's AdLayout while the user is not pro: the ad provider's view
 * or a house ad for one of the publisher's other apps (LocalAd), whichever type has the better
 * priority and something to show. A tap on a house ad opens that app or its market page.
 */
public class AdManager {

	/**
	 * Ad types; the number kept for each is its priority, lower first, negative for never.
	 */
	public enum AdType {
		PROVIDER, LOCAL
	}

	public final MainActivity activity;
	public final int[] priorities = { 1, 0 };
	public String appsAvailable;
	public ViewGroup layout;
	public boolean visible;
	public boolean adsVisible = true;

	public AdManager(MainActivity activity) {
		this.activity = activity;
	}

	public void setAdType(AdType type, int priority) {
		priorities[type.ordinal()] = priority;
	}

	public int getAdType(AdType type) {
		return priorities[type.ordinal()];
	}

	/**
	 * @param list the package names of the apps a house ad may show, comma separated
	 */
	public void setAppsAvailable(String list) {
		appsAvailable = list;
		LocalAd.filterLocal(list);
	}

	public String getAppsAvailable() {
		return appsAvailable;
	}

	/**
	 * @param list ad type names, best first; the types not named are never shown
	 */
	public void setAdTypePriority(String list) {
		for (AdType type : AdType.values()) {
			setAdType(type, -1);
		}
		String[] names = list.split(",");
		for (int i = 0; i < names.length; i++) {
			for (AdType type : AdType.values()) {
				if (type.name().equalsIgnoreCase(names[i].trim())) {
					setAdType(type, i);
				}
			}
		}
		update();
	}

	/**
	 * Shows or hides ads on every screen, as the pro state says.
	 */
	public void setAdsVisible(boolean visible) {
		adsVisible = visible;
		update();
	}

	/**
	 * Shows or hides the ad of the current screen.
	 */
	public void showAds(boolean show) {
		activity.uiHandler.post(() -> setVisible(show));
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		update();
	}

	public void attachLayout(ViewGroup layout) {
		this.layout = layout;
	}

	public void reset() {
		if (layout != null) {
			layout.removeAllViews();
		}
		layout = null;
		visible = false;
	}

	public void release() {
		reset();
	}

	/**
	 * True when an ad type can show something now.
	 */
	public boolean isAdReady() {
		return adsVisible && bestType() != null;
	}

	/**
	 * The type with the best priority that has something to show, or null.
	 */
	public final AdType bestType() {
		AdType best = null;
		for (AdType type : AdType.values()) {
			boolean ready = type == AdType.LOCAL
					|| (activity.getBilling() != null && !activity.getBilling().getAdViews().isEmpty());
			if (getAdType(type) >= 0 && ready && (best == null || getAdType(type) < getAdType(best))) {
				best = type;
			}
		}
		return best;
	}

	public final View nextAd(AdType type) {
		if (type == AdType.PROVIDER) {
			return (View) activity.getBilling().getAdViews().get(0);
		}
		final LocalAd ad = LocalAd.randomAd();
		ImageView view = new ImageView(activity);
		view.setImageResource(ad.iconRes);
		view.setTag(ad.getPackageName());
		view.setOnClickListener(v -> activity.openApp(ad.getPackageName(), ad.getActivityName()));
		return view;
	}

	public final void update() {
		if (layout == null) {
			return;
		}
		layout.removeAllViews();
		AdType type = (visible && adsVisible) ? bestType() : null;
		View ad = type == null ? null : nextAd(type);
		if (ad != null) {
			AppLog.debug("showing ad " + ad.getTag());
			layout.addView(ad);
		}
		layout.setVisibility(ad != null ? View.VISIBLE : View.GONE);
	}
}
