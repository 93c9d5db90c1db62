/*
 * Describes cross-promotion entries, each an icon resource plus a package and activity name, and
 * picks one at random. allAds is a fixed catalogue. filterLocal narrows it into the shared static
 * localAds list from a comma-separated string of package names. randomAd draws from localAds when
 * that list has entries and from the full catalogue otherwise.
 */
package app.core;

import logging.AppLog;

import com.melmerel.othello.R;

import java.util.ArrayList;
import java.util.List;

public class LocalAd {
    public static final LocalAd[] allAds = {
            new LocalAd(R.drawable.ad_blocks,"com.melmerel.blocks","com.melmerel.blocks.MainActivity"),
            new LocalAd(R.drawable.ad_bunny,"com.melmerel.bunny","com.melmerel.bunny.MainActivity"),
            new LocalAd(R.drawable.ad_daylight,"com.melmerel.daylight","com.melmerel.daylight.MainActivity"),
            new LocalAd(R.drawable.ad_ghostmunch,"com.melmerel.ghostmunch","com.melmerel.ghostmunch.MainActivity"),
            new LocalAd(R.drawable.ad_quiz,"com.melmerel.quiz","com.melmerel.quiz.MainActivity"),
            new LocalAd(R.drawable.ad_snooker,"com.melmerel.snooker","com.melmerel.snooker.MainActivity"),
            new LocalAd(R.drawable.ad_tiltsquish,"com.melmerel.tiltsquish","com.melmerel.tiltsquish.MainActivity"),
            new LocalAd(R.drawable.ad_twins,"com.melmerel.twins","com.melmerel.twins.MainActivity"),
            new LocalAd(R.drawable.ad_word,"com.melmerel.word","com.melmerel.word.MainActivity"),
            new LocalAd(R.drawable.ad_yahtzee,"com.melmerel.yahtzee","com.melmerel.yahtzee.MainActivity")
    };

    /**
     * Static state shared by every caller. It is empty until filterLocal runs with a non-null
     * argument, and its entries then follow the order of the allowed names, not the catalogue
     * order.
     */
    public static List<LocalAd> localAds = new ArrayList<LocalAd>();

    public int iconRes;
    public String packageName;
    public String activityName;


    public LocalAd(int iconRes,String packageName,String activityName) {
        this.iconRes = iconRes;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getActivityName() {
        return this.activityName;
    }

    // Keeps only the ads whose package names appear in the comma-separated list.
    public static void filterLocal(String ads) {
        // A null argument leaves localAds untouched. Any other argument replaces its contents, so
        // "" or a string matching no package empties it, and randomAd falls back to allAds.
        if (ads != null) {
            AppLog.log("Filtering local ads...");
            localAds.clear();
            // Names are compared exactly and split does not trim, so a space after a comma makes
            // that name match nothing.
            String[] allowedAds = ads.split(",");
            for (String allowedAd : allowedAds) {
                for (LocalAd ad : allAds) {
                    if (allowedAd.equals(ad.getPackageName())) {
                        localAds.add(ad);
                        AppLog.log("Local ad " + ad.getPackageName() + " is available");
                        // The inner loop stops at the first catalogue match. A package listed
                        // twice in the input is still added twice, which doubles its chance in
                        // randomAd.
                        break;
                    }
                }
            }
            AppLog.log("There are " + localAds.size() + " local ads available");
        }
    }

    public static LocalAd randomAd() {
        if (localAds.size() > 0) {
            // Math.random is in [0,1), so the index runs from 0 to size-1. With 3 entries, a draw
            // of 0.7 gives index 2.
            return localAds.get((int)(Math.random()*localAds.size()));
        }
        return allAds[(int)(Math.random()*allAds.length)];
    }
}
