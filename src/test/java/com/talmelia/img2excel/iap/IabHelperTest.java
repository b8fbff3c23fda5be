/*
 * Tests IabHelper against the registered store with a fresh RSA key pair: the helper gets the
 * Base64 public key, and purchases are signed with the private key. setUp starts setup and runs
 * the main looper, so the connection callback has set the service before any test calls it.
 */
package com.talmelia.img2excel.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.talmelia.img2excel.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    private static final String LIFETIME = "{\"productId\":\"com.talmelia.img2excel.lifetime\"}";
    private static final String EXTENSION = "{\"productId\":\"com.talmelia.img2excel.businessextension\"}";

    private KeyPair keys;
    private StandInBillingService store;
    private IabHelper helper;

    @Before
    public void setUp() throws Exception {
        // A new key pair per test, so no signature carries over between tests.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        store = Store.register(new Properties());
        helper = new IabHelper(RuntimeEnvironment.getApplication(), Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
            }
        });
        // The connection callback is queued on the main looper, so without this idle the service
        // would still be null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Mirrors verify: SHA1withRSA over the UTF-8 bytes, encoded with Base64 DEFAULT.
     */
    private String sign(String json) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.DEFAULT);
    }

    @Test
    public void inventoryHoldsOnlyPurchasesSignedWithTheKey() throws Exception {
        store.addPurchase(LIFETIME, sign(LIFETIME));
        // A genuine signature, but over lifetime's bytes, so it cannot verify the extension JSON.
        store.addPurchase(EXTENSION, sign(LIFETIME));
        final Inventory[] found = new Inventory[1];
        // querySkuDetails is false, so the null SKU list is never copied.
        helper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                found[0] = inventory;
            }
        });
        // Waits for the worker thread's post and runs the listener.
        Store.answers();
        assertTrue(found[0].hasPurchase("com.talmelia.img2excel.lifetime"));
        assertFalse(found[0].hasPurchase("com.talmelia.img2excel.businessextension"));
    }

    @Test
    public void signedPurchaseResultReachesTheListenerOfItsRequestOnly() throws Exception {
        final IabResult[] finished = new IabResult[1];
        final Purchase[] bought = new Purchase[1];
        // The store must accept the buy intent, or the listener would be answered at once and 202
        // never stored.
        helper.launchPurchaseFlow(Robolectric.setupActivity(Activity.class), "com.talmelia.img2excel.lifetime", 202,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        finished[0] = result;
                        bought[0] = purchase;
                    }
                }, null);
        // The result data is built by hand in the form handleActivityResult reads: response code
        // 0, purchase JSON and signature.
        Intent data = new Intent().putExtra(IInAppBillingService.RESPONSE_CODE, 0)
                .putExtra(IInAppBillingService.PURCHASE_DATA, LIFETIME)
                .putExtra(IInAppBillingService.SIGNATURE, sign(LIFETIME));
        // 201 does not match the stored 202, so the result is ignored and the listener stays
        // unset.
        assertFalse(helper.handleActivityResult(201, Activity.RESULT_OK, data));
        assertNull(finished[0]);
        assertTrue(helper.handleActivityResult(202, Activity.RESULT_OK, data));
        assertTrue(finished[0].isSuccess());
        assertEquals("com.talmelia.img2excel.lifetime", bought[0].getSku());
    }
}
