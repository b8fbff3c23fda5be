package com.talmelia.img2excel.models;

import android.content.Context;

import com.talmelia.img2excel.R;

/**
 * Store SKUs of the offer versions and the messages of their purchases
 */
public class SkuUtils {

    private static final String LIFETIME_SKU = "com.talmelia.img2excel.lifetime";
    private static final String EXTENSION_SKU = "com.talmelia.img2excel.businessextension";

    public static String getLifetimeSku(int offerVersion) {
        return getSku(LIFETIME_SKU, offerVersion);
    }

    public static String getExtensionSku(int offerVersion) {
        return getSku(EXTENSION_SKU, offerVersion);
    }

    /** Version 0 is the base SKU, version n the base SKU + "_n" */
    private static String getSku(String baseSku, int offerVersion) {
        return offerVersion == 0 ? baseSku : baseSku + "_" + offerVersion;
    }

    /** Thank-you text of the product that the SKU belongs to */
    public static String getPurchaseMessage(String sku, Context context) {
        return context.getString(sku.startsWith(EXTENSION_SKU) ? R.string.extension_purchased : R.string.lifetime_purchased);
    }
}
