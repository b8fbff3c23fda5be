package com.talmelia.img2excel.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's product details and the user's verified purchases
 */
public class Inventory {

    private Map<String, ProductDetails> skuDetails = new HashMap<String, ProductDetails>();
    private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** Details of the SKU, null when the store did not list it */
    public ProductDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    void addSkuDetails(ProductDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
