package com.talmelia.img2excel.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it: its SKU and its price
 */
public class ProductDetails {

    private String sku;
    private String price;

    public ProductDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        sku = details.getString("productId");
        price = details.getString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
