/*
 * Wraps the store's in-app billing service for buying and restoring products. startSetup binds the
 * service and records in setupDone whether billing is supported; the query and purchase methods
 * then call the bound service field directly, so they need that connection first.
 * queryInventoryAsync reads purchases and, optionally, product details on a worker thread and
 * posts the outcome back through a main-looper Handler. launchPurchaseFlow stores the request code
 * and listener, which handleActivityResult later matches against the activity's result. Every
 * purchase, whether restored or new, must pass verify against the RSA public key given to the
 * constructor, and dispose unbinds and clears the connection state.
 */
package com.talmelia.img2excel.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Buys and restores in-app products through the store's billing service
 */
public class IabHelper {

    /**
     * Only 0 counts as success in IabResult.isSuccess; the negative codes are set by this helper
     * itself for a cancelled, unreadable or unverified answer.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** True while the store's service is connected and supports in-app billing */
    public boolean setupDone;

    /**
     * Supplies the package name sent with every service call, and the bind and unbind calls.
     */
    private Context context;
    /**
     * Decoded from Base64 as an X.509 RSA key on every verify call, not once.
     */
    private String base64PublicKey;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    /**
     * Kept so that dispose unbinds the same connection that startSetup bound.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set only when the store accepts a buy intent; one flow is tracked at a time, so a second
     * launch replaces the first's code and listener.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * The inventory is null whenever the result is not a success, so partial results never reach
     * the listener.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The purchase is non-null whenever the returned JSON parsed, even when verification then
     * failed, so check the result before using it.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Binds nothing: no service exists until startSetup connects.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds the store's billing service and reports whether it supports in-app billing
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Android delivers these connection callbacks on the main thread, so the listener
                // is called there too.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response = service.isBillingSupported(context.getPackageName());
                // Only response 0 enables billing; for example, a 3 leaves setupDone false, but
                // the listener still hears that code.
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect the other methods see no service until a new bind connects.
                service = null;
                setupDone = false;
            }
        };
        // The intent names the store's package explicitly; the test Store class registers its
        // service for this same intent.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService returns false, no connection callback follows, so the listener is
        // answered here, at once, with code 3.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    /**
     * Off the main thread, reads the owned purchases and, with querySkuDetails, the details of the SKUs;
     * hands the listener its result on the main thread, with no inventory when the query failed
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        // Built on the main looper, not on the caller's looper, so the listener always runs on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // If the purchase query fails, the details are not asked for, and the purchase
                    // query's code is reported.
                    response = queryPurchases(inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, skus);
                    }
                } catch (JSONException e) {
                    // One unparseable purchase or details entry fails the whole query, and every
                    // entry already read is dropped.
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Inventory query");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is handed over only on success.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /** Adds the owned purchases whose signature verifies; each is read before it is verified */
    private int queryPurchases(Inventory inventory) throws JSONException {
        Bundle owned = service.getPurchases(context.getPackageName());
        int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            // The two lists are parallel: the signature at index i belongs to the purchase at
            // index i.
            ArrayList<String> purchases = owned.getStringArrayList(IInAppBillingService.PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.SIGNATURE_LIST);
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = new Purchase(purchases.get(i), signatures.get(i));
                // An unverified purchase is left out silently, and the response stays 0; for
                // example, a store listing lifetime with a good signature and extension with
                // lifetime's signature yields an inventory holding only lifetime.
                if (verify(purchase)) {
                    inventory.addPurchase(purchase);
                }
            }
        }
        return response;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws JSONException {
        Bundle query = new Bundle();
        // skus must be non-null here, because the ArrayList copy constructor throws on null; it is
        // reached only when querySkuDetails is true.
        query.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(context.getPackageName(), query);
        int response = details.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            for (String json : details.getStringArrayList(IInAppBillingService.DETAILS_LIST)) {
                // Details are keyed by SKU, so a repeated SKU keeps the last entry.
                inventory.addSkuDetails(new ProductDetails(json));
            }
        }
        return response;
    }

    /**
     * Starts the store's buy intent for the SKU; a store that refuses it answers the listener at once
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IntentSender.SendIntentException {
        Bundle buy = service.getBuyIntent(context.getPackageName(), sku, extraData);
        int response = buy.getInt(IInAppBillingService.RESPONSE_CODE);
        // A refused intent stores neither the request code nor the listener, so the listener hears
        // only this synchronous answer.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Buy intent refused"), null);
            return;
        }
        // Stored before the intent starts, so the result can be matched however soon it arrives.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        PendingIntent buyIntent = buy.getParcelable(IInAppBillingService.BUY_INTENT);
        // The activity must forward its onActivityResult to handleActivityResult, or the listener
        // never hears the outcome.
        activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /**
     * Hands the store's answer to a purchase flow to its listener; false for another request
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, after a launch with 202, a result for 201 returns false and leaves the
        // listener untouched.
        if (requestCode != purchaseRequestCode) {
            return false;
        }
        // RESULT_CANCELED becomes -1005, and any other non-OK result code becomes -1002; RESULT_OK
        // replaces either with the store's own code.
        int response = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK) {
            // A missing response code extra counts as a bad response, not as success.
            response = data.getIntExtra(IInAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
            try {
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    purchase = new Purchase(data.getStringExtra(IInAppBillingService.PURCHASE_DATA),
                            data.getStringExtra(IInAppBillingService.SIGNATURE));
                    // The purchase object is still passed on with the failure code, so the
                    // listener can see which SKU failed.
                    if (!verify(purchase)) {
                        response = IABHELPER_VERIFICATION_FAILED;
                    }
                }
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        // The stored code and listener are not reset, so a later result with the same code reaches
        // this listener again.
        purchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase finished"), purchase);
        return true;
    }

    /** True when the store's signature of the purchase verifies against the public key */
    private boolean verify(Purchase purchase) {
        try {
            // Checks an SHA1withRSA signature over the UTF-8 bytes of the exact JSON text, so any
            // change to that text, even in whitespace, fails verification.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            signature.update(purchase.json.getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.signature, Base64.DEFAULT));
        } catch (Exception e) {
            // an unreadable key or signature verifies nothing
            return false;
        }
    }

    /**
     * Unbinds the store's service
     */
    public void dispose() {
        // The null check lets dispose run before startSetup, or a second time, without unbinding
        // twice.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        // Clearing all three fields returns the helper to its pre-setup state; calling startSetup
        // again binds anew.
        serviceConnection = null;
        service = null;
        setupDone = false;
    }
}
