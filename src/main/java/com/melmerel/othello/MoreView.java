/*
 * Links screen that, once inflated, points each button at a URI from MainActivity's UrlFactory and
 * opens it with activity.openUri together with a short path string. The high-score and ranking
 * links use the user id of the PlayerInfo read at inflate time, and the back button returns to the
 * intro screen.
 */
package com.melmerel.othello;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hiscore.PlayerInfo;

import app.core.UrlFactory;

public class MoreView extends LinearLayout {
	
	public MainActivity activity;
	
	public MoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a MainActivity, or this cast throws ClassCastException.
		activity = (MainActivity) context;
	}

	public final void onHomepageClicked(UrlFactory linkResolver, View view) {
		activity.openUri("/homepage", linkResolver.homepageUri());
	}

	public final void onWebPageClicked(UrlFactory linkResolver, View view) {
		activity.openUri("/webpage", linkResolver.webpageUri());
	}

	public final void onWebScoresClicked(UrlFactory linkResolver, PlayerInfo pi, View view) {
		// The user id is read only when the button is tapped, from the PlayerInfo captured in
		// onFinishInflate.
		activity.openUri("/webscores", linkResolver.hiscoreUri(pi.getUserId()));
	}

	public final void onWebRankingsClicked(UrlFactory linkResolver, PlayerInfo pi, View view) {
		activity.openUri("/webrankings", linkResolver.rankingUri(pi.getUserId()));
	}

	public final void onMoreAppsClicked(UrlFactory linkResolver, View view) {
		activity.openUri("/marketapps", linkResolver.marketMoreUri());
	}

	public final void onBackClicked(View view) {
		activity.showIntro(2);
	}	
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		final UrlFactory uriResolver = activity.getLinkResolver();
		ImageView iv = (ImageView) findViewById(R.id.proImageView);
		if (activity.isPro() && iv != null) {
			iv.setVisibility(View.VISIBLE);
		}
		// Read once here; both the score and ranking listeners keep this same object.
		final PlayerInfo pi = activity.getUserProfile();
		Button button;

		findViewById(R.id.view_melmerel).setOnClickListener(view -> onHomepageClicked(uriResolver, view));

		//view games online
		button = (Button) findViewById(R.id.button_view_web);
		button.setOnClickListener(view -> onWebPageClicked(uriResolver, view));

		//view high scores online
		button = (Button) findViewById(R.id.button_web_highs);
		button.setOnClickListener(view -> onWebScoresClicked(uriResolver, pi, view));

		//view rankings online
		button = (Button) findViewById(R.id.button_web_rankings);
		button.setOnClickListener(view -> onWebRankingsClicked(uriResolver, pi, view));

		//view more apps from publisher
		button = (Button) findViewById(R.id.button_more_apps);
		// With no more-apps URI the button is hidden, though its listener is still attached.
		if(uriResolver.marketMoreUri() == null) {
			button.setVisibility(View.GONE);
		}
		button.setOnClickListener(view -> onMoreAppsClicked(uriResolver, view));

		// "Ok" button
		button = (Button) findViewById(R.id.button_back);
		button.setOnClickListener(view -> onBackClicked(view));
	}
	
}
