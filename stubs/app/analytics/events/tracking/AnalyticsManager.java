package app.analytics.events.tracking;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the app's analytics library, which no reachable registry serves:
 * writes each purchase event to Android's log as one line of its values
 */
public class AnalyticsManager {

    public static final String TAG = "AnalyticsManager";

    public AnalyticsManager(Context context) {
    }

    public void logPurchase(String appName, String userId, long installDate, int appOpenCount, String product,
                            String campaign, String source, String transactionId, String purchased,
                            String lifetimeOfferVersion, String extensionOfferVersion, String countryCode) {
        Log.i(TAG, TextUtils.join(",", Arrays.asList(appName, userId, installDate, appOpenCount, product, campaign,
                source, transactionId, purchased, lifetimeOfferVersion, extensionOfferVersion, countryCode)));
    }
}
