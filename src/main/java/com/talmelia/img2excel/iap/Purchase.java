package com.talmelia.img2excel.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON, the SKU read from it, and the store's signature of it
 */
public class Purchase {

    private String sku;
    String json;
    String signature;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        sku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
