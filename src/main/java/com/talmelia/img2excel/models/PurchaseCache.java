/*
 * Holds one process-wide cache of purchases and store prices in memory only, so nothing survives
 * the process. getInstance is synchronized so that concurrent first calls create a single
 * instance.
 */
package com.talmelia.img2excel.models;

import android.content.Context;

import com.talmelia.img2excel.iap.Purchase;

import java.util.ArrayList;

/**
 * Holds the user's purchases and the store's prices while the app runs
 */
public class PurchaseCache {

    /**
     * Created lazily on the first getInstance call.
     */
    private static PurchaseCache instance;

    private ArrayList<Purchase> purchases = new ArrayList<Purchase>();
    /** The store's prices: null until the store answered */
    private String lifetimePrice, extensionPrice;

    public static synchronized PurchaseCache getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseCache();
        }
        return instance;
    }

    public ArrayList<Purchase> getPurchases() {
        // Returns the live list itself, so every caller that adds to it or clears it changes the
        // one shared cache.
        return purchases;
    }

    public String getLifetimePrice() {
        return lifetimePrice;
    }

    public void setLifetimePrice(String lifetimePrice) {
        this.lifetimePrice = lifetimePrice;
    }

    public String getExtensionPrice() {
        return extensionPrice;
    }

    public void setExtensionPrice(String extensionPrice) {
        this.extensionPrice = extensionPrice;
    }
}
