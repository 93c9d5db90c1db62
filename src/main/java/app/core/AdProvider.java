/*
 * Declares what an ad source must provide: setup with an activity and a GameCallback, loading and
 * showing, lifecycle calls, targeting and status queries.
 */
package app.core;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public interface AdProvider {

    List getAdViews();

    void init(Activity activity, GameCallback cb);

    void load();

    boolean isReady();

    void show();

    void start();

    void pause();

    void destroy();

    void setTargeting(String key, String value);

    boolean isAvailable(String ad);

    Map getInfo();
}
