package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Stand-in for the store's billing service, which can't be had here: supports in-app billing, lists the asked
 * SKUs of its catalogue (SKU = price), owns only the purchases that a test adds, and answers a buy request
 * with 7 (already owned) for an owned SKU, else with a buy intent to its purchase screen
 */
public class StandInBillingService extends IInAppBillingService.Stub {

    private Context context;
    private Properties catalogue;
    private ArrayList<String> purchases = new ArrayList<String>();
    private ArrayList<String> signatures = new ArrayList<String>();

    public StandInBillingService(Context context, Properties catalogue) {
        this.context = context;
        this.catalogue = catalogue;
    }

    /** Makes the store own a purchase: its JSON and the signature of it */
    public void addPurchase(String json, String signature) {
        purchases.add(json);
        signatures.add(signature);
    }

    @Override
    public int isBillingSupported(String packageName) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(String packageName, Bundle skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus.getStringArrayList(ITEM_ID_LIST)) {
            if (catalogue.containsKey(sku)) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(catalogue.getProperty(sku)) + "}");
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
        for (String purchase : purchases) {
            try {
                if (sku.equals(new JSONObject(purchase).getString("productId"))) {
                    return answer(7);
                }
            } catch (JSONException e) {
                // an unreadable purchase owns no SKU
            }
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        Bundle answer = answer(0);
        answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(String packageName) {
        Bundle answer = answer(0);
        answer.putStringArrayList(PURCHASE_DATA_LIST, purchases);
        answer.putStringArrayList(SIGNATURE_LIST, signatures);
        return answer;
    }

    private Bundle answer(int response) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, response);
        return answer;
    }
}
