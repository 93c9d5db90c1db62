/*
 * Builds Uri objects for the app's web pages, store listings and score pages. It formats string
 * resources with a given package name, the market name or a panel id.
 */
package app.core;

import android.content.Context;
import android.net.Uri;

import com.melmerel.othello.App;
import com.melmerel.othello.R;

public class UrlFactory {

    public final Context context;


    public UrlFactory(Context context) {
        this.context = context;
    }

    public Uri homepageUri() {
        return Uri.parse(this.context.getString(R.string.homepage_uri));
    }

    public Uri marketAppUri(String marketPackage) {
        // The resource is a format string, and marketPackage fills its first placeholder.
        String url = this.context.getString(R.string.market_app_uri_mf, marketPackage);
        if (url == null) {
            return null;
        }
        return Uri.parse(url);
    }

    public Uri marketDefaultAppUri(String marketPackage) {
        // App.marketName fills the second placeholder, after the package name.
        String url = this.context.getString(R.string.market_default_app_uri_mf, marketPackage, App.marketName);
        if (url == null) {
            return null;
        } else {
            return Uri.parse(url);
        }
    }

    public Uri marketMoreUri() {
        String url = this.context.getString(R.string.market_more_uri);
        if (url == null) {
            return null;
        } else {
            return Uri.parse(url);
        }
    }

    public Uri webpageUri() {
        return Uri.parse(this.context.getString(R.string.webpage_uri));
    }

    public Uri rankingUri(long panelId) {
        // Three placeholders are filled in order: a fixed base address, a fixed app id and the
        // panel id as decimal text, so panel 42 becomes "42".
        String url = this.context.getString(R.string.ranking_uri_mf, "https://games.example/", "YOUR_APP_ID", String.valueOf(panelId));
        return Uri.parse(url);
    }

    public Uri hiscoreUri(long panelId) {
        // Takes the same arguments as rankingUri, formatted into the hiscore template instead.
        String url = this.context.getString(R.string.hiscore_uri_mf, "https://games.example/", "YOUR_APP_ID", String.valueOf(panelId));
        return Uri.parse(url);
    }
}
