/*
 * Help screen that fills itself from MainActivity when inflated. It shows a recent-changes list
 * marked against the installed version, the help page in a WebView, link buttons resolved by
 * UrlFactory, purchase status from billing and a version line. Link buttons pass their URIs to
 * activity.openUri, and the back button returns to the intro screen.
 */
package com.melmerel.othello;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.UrlFactory;

import debug.DebugDialog;

public class HelpView extends LinearLayout {

	public MainActivity activity;
	/**
	 * Group 1 captures the digits and dots before the colon, e.g. "1.2" from "v1.2: new board".
	 */
	public final Pattern versionPattern = Pattern.compile("[v|V]?([\\d\\.]+):.*");

	/**
	 * Instantiates a new help view.
	 */
	public HelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a MainActivity; any other context makes this cast throw
		// ClassCastException.
		this.activity = (MainActivity) context;
	}

	public final void onWebPageClicked(UrlFactory linkResolver, View view) {
		activity.openUri("/webpage", linkResolver.webpageUri());
	}

	public final void onAppClicked(UrlFactory linkResolver, View view) {
		activity.openUri("/marketapp-" + activity.getPackageName(),
				linkResolver.marketAppUri(activity.getPackageName()));
	}

	public final void onDebugClicked(View view) {
		DebugDialog.show(activity);
	}

	public final void onBackClicked(View view) {
		activity.showIntro(2);
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		final UrlFactory uriResolver = activity.getLinkResolver();
		Button button;
		ImageView iv = (ImageView) findViewById(R.id.proImageView);
		if (activity.isPro() && iv != null) {
			iv.setVisibility(View.VISIBLE);
		}

		// recent changes
		TextView recentChangesView = (TextView) findViewById(R.id.helpRecentChanges);
		if (recentChangesView != null && !TextUtils.isEmpty(activity.getRecentChanges())) {
			// The text is cleared first because the heading and entries are appended piece by
			// piece.
			recentChangesView.setText(null);
			recentChangesView.append(Html.fromHtml("<b>Recent Changes:</b>"));
			// Entries are split on a literal "|". With appVersion "1.3", "v1.2: fix" gets a check
			// mark because "1.2" compares below "1.3", and "1.4: new" gets a cross. Entries that
			// do not match the pattern get no mark. String.compareTo compares character by
			// character.
			for (String e: activity.getRecentChanges().split("\\|")) {
				recentChangesView.append("\n");
				Matcher matcher = versionPattern.matcher(e);
				if (matcher.matches()) {
					if (matcher.group(1).compareTo(App.appVersion) <= 0) {
						recentChangesView.append("\u2713 ");
					} else {
						recentChangesView.append("\u2717 ");
					}
				}
				recentChangesView.append(e);
			}
			recentChangesView.setVisibility(View.VISIBLE);
		}

		// help file
		WebView webView = (WebView) findViewById(R.id.helpWebView);
		webView.loadUrl(activity.getResources().getString(R.string.help_file));

		//view rules online
		button = (Button) findViewById(R.id.buttonShowWebPage);
		button.setOnClickListener(view -> onWebPageClicked(uriResolver, view));

		//view this app on market
		button = (Button) findViewById(R.id.buttonShowThisApp);
		// Without a market URI the market button and the rating text are hidden, though the
		// listener is still attached.
		if(uriResolver.marketAppUri(activity.getPackageName()) == null) {
			button.setVisibility(View.GONE);
			findViewById(R.id.helpRating).setVisibility(View.GONE);
		}
		button.setOnClickListener(view -> onAppClicked(uriResolver, view));

		// purchased
		TextView textView = (TextView) findViewById(R.id.helpPurchased);
		// If billing is not ready the line is hidden; if it is ready and "pro" is available the
		// purchased text is shown; otherwise the layout's text stays.
		if (!activity.getBilling().isReady()) {
			textView.setVisibility(View.GONE);
		} else if (activity.getBilling().isAvailable("pro")) {
			textView.setText(R.string.purchased_pro);
		}

		// copyright
		textView = (TextView) findViewById(R.id.helpCopyright);
		textView.setText(App.appName + " v" + App.appVersion + "-" + App.marketName + "\n\u00a91999-2015 Acme Studio");

		// debug button
		textView = (TextView) findViewById(R.id.helpDebug);
		textView.setOnClickListener(view -> onDebugClicked(view));
		
		// "Ok" button
		button = (Button) findViewById(R.id.button_back);
		button.setOnClickListener(view -> onBackClicked(view));
	}
	
}
