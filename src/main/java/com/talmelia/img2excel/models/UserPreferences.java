/*
 * Thin wrapper over the private SharedPreferences file "user_preferences": each getter reads one
 * key with a fallback default, and each setter writes one key. Separate instances read the same
 * file, so a value set through one is seen by another, as the activity test relies on.
 */
package com.talmelia.img2excel.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the user's payment state and the profile values read by the purchase analytics
 */
public class UserPreferences {

    private SharedPreferences preferences;

    public UserPreferences(Context context) {
        preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    public boolean isLifetimePurchased() {
        // false when the key was never written.
        return preferences.getBoolean("lifetime_purchased", false);
    }

    public void setLifetimePurchased(boolean purchased) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read straight after sees the new value.
        preferences.edit().putBoolean("lifetime_purchased", purchased).apply();
    }

    public boolean isExtensionPurchased() {
        return preferences.getBoolean("extension_purchased", false);
    }

    public void setExtensionPurchased(boolean purchased) {
        preferences.edit().putBoolean("extension_purchased", purchased).apply();
    }

    public void setExtensionNewlyPurchased(boolean newlyPurchased) {
        preferences.edit().putBoolean("extension_newly_purchased", newlyPurchased).apply();
    }

    public String getUserId() {
        // Absent strings read as "", which the analytics line shows as an empty field.
        return preferences.getString("user_id", "");
    }

    public long getInstallDate() {
        // 0 when never stored, as is the open count below.
        return preferences.getLong("install_date", 0);
    }

    public int getAppOpenCount() {
        return preferences.getInt("app_open_count", 0);
    }

    public String getCampaign() {
        return preferences.getString("campaign", "");
    }

    public String getCountryCode() {
        return preferences.getString("country_code", "");
    }

    /** Offer version of the lifetime licence: 0 is the base offer */
    public String getLifetimeOfferVersion() {
        // Stored as a string while SkuUtils takes an int, so it needs parsing first; for example,
        // "3" selects lifetime_3, and the default "0" selects the base SKU.
        return preferences.getString("lifetime_offer_version", "0");
    }

    /** Offer version of the business extension: 0 is the base offer */
    public String getExtensionOfferVersion() {
        return preferences.getString("extension_offer_version", "0");
    }
}
