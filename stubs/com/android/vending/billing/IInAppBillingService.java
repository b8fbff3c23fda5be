package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the interface of the store's in-app billing service, which can't be had here:
 * the calls that IabHelper makes and the keys of their answers, with a local Binder
 * that a bound service hands to onServiceConnected as on a device
 */
public interface IInAppBillingService {

    String RESPONSE_CODE = "RESPONSE_CODE";
    String ITEM_ID_LIST = "ITEM_ID_LIST";
    String DETAILS_LIST = "DETAILS_LIST";
    String BUY_INTENT = "BUY_INTENT";
    String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String SIGNATURE = "INAPP_DATA_SIGNATURE";
    String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    int isBillingSupported(String packageName);

    Bundle getSkuDetails(String packageName, Bundle skus);

    Bundle getBuyIntent(String packageName, String sku, String developerPayload);

    Bundle getPurchases(String packageName);

    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder binder) {
            return (IInAppBillingService) binder;
        }
    }
}
