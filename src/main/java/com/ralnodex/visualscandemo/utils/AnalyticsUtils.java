/*
 * Counts per-user app events in a Parse "Analytics" class, one row per username.
 * trackAppInitialize finds or creates the user's row in the background, keeps it in the static
 * analytics field and counts one app open. trackAppAction then increments any named numeric field
 * on that shared row and saves it. Increments happen only after initialization has finished and
 * while tracking is enabled.
 */
package com.ralnodex.visualscandemo.utils;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class AnalyticsUtils {

    protected static final String ANALYTICS_CLASS = "Analytics";
    protected static final String ANALYTICS_FIELD_OPENED = "openedApp";

    protected static final String ANALYTICS_USER_UNDEFINED = "(undefined)";
    protected static final String ANALYTICS_FIELD_USERNAME = "username";

    protected static final String ANALYTICS_FIELD_CREATED_AT = "createdAt";
    protected static final String ANALYTICS_FIELD_UPDATED_AT = "updatedAt";

    protected static ParseObject analytics = null;
    /**
     * Starts enabled and is changed only by trackAppEnabled; it gates increments, not the lookup
     * in trackAppInitialize.
     */
    protected static boolean tracking = true;

    public interface OnDoneCallback { void done(boolean bOk); }

    public static void trackAppInitialize(String username) {
        trackAppInitialize(username, null);
    }

    public static void trackAppInitialize(String username, final OnDoneCallback callback) {

        // A null or empty username maps to "(undefined)", so all anonymous launches share one row.
        final String usernameOrUndefined = (username == null || username.length() == 0) ? ANALYTICS_USER_UNDEFINED : username;

        ParseQuery query = new ParseQuery(ANALYTICS_CLASS);
        query.whereEqualTo(ANALYTICS_FIELD_USERNAME, usernameOrUndefined);
        // The query tries the network first and falls back to cached results if the network
        // request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        query.findInBackground(new FindCallback() {
            @Override
            public void done(List<ParseObject> analyticsList, ParseException e) {

                if (e == null) {
                    if (analyticsList.size() == 0) {
                        analytics = new ParseObject(ANALYTICS_CLASS);
                        analytics.put(ANALYTICS_FIELD_USERNAME, usernameOrUndefined);
                        // Seeds the counter at 0 so the increment below stores 1 for a new row.
                        analytics.put(ANALYTICS_FIELD_OPENED, 0);
                    }
                    else {
                        // If several rows share the username, only the first returned row is
                        // counted.
                        analytics = analyticsList.get(0);
                    }
                    trackAppAction(ANALYTICS_FIELD_OPENED);
                }

                // The callback runs on both success and failure; on failure analytics keeps its
                // previous value.
                if (callback != null) {
                    callback.done(e == null);
                }
            }
        });
    }

    public static void trackAppEnabled(boolean enabled) {
        tracking = enabled;
    }

    public static void trackAppAction(String activityField) {
        // Calls made before initialization finishes are dropped, not queued.
        if (analytics != null && tracking) {
            analytics.increment(activityField);
            analytics.saveInBackground();
        }
    }
}
