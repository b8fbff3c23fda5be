/*
 * Tests the purchases screen against a store registered with two priced SKUs. Each test launches
 * the activity through its full lifecycle, waits for the billing thread's answer, and then checks
 * views, toasts, started intents, the analytics log line or service bindings. Purchases are added
 * with the text "unsigned" as their signature, which can never verify against the helper's key.
 */
package com.talmelia.img2excel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.analytics.events.tracking.AnalyticsManager;

import com.android.vending.billing.StandInBillingService;
import com.talmelia.img2excel.R;
import com.talmelia.img2excel.Store;
import com.talmelia.img2excel.models.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PurchasesActivityTest {

    /**
     * Base SKUs, which SkuUtils picks for the default offer version "0".
     */
    private static final String LIFETIME = "com.talmelia.img2excel.lifetime";
    private static final String EXTENSION = "com.talmelia.img2excel.businessextension";

    private Application application = RuntimeEnvironment.getApplication();
    private StandInBillingService store;
    private ActivityController<PurchasesActivity> controller;
    private PurchasesActivity activity;

    @Before
    public void setUp() {
        Properties catalogue = new Properties();
        // Catalogue maps each SKU to its price text; the lifetime price is expected on
        // pdf_to_word_offer_price.
        catalogue.setProperty(LIFETIME, "$4.99");
        catalogue.setProperty(EXTENSION, "$2.99");
        store = Store.register(catalogue);
    }

    private void launch() throws InterruptedException {
        // Each call builds a new activity, and with it a new bind; earlier activities are not
        // destroyed.
        controller = Robolectric.buildActivity(PurchasesActivity.class).setup();
        activity = controller.get();
        Store.answers();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /**
     * The smallest JSON Purchase can read: only productId.
     */
    private static String purchase(String sku) {
        return "{\"productId\":\"" + sku + "\"}";
    }

    @Test
    public void opensWithTheOfferVersionsPriceAndNoPurchases() throws Exception {
        launch();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        assertTrue(shown(R.id.pdf_to_word_offer_price));
        assertEquals("$4.99", ((TextView) activity.findViewById(R.id.pdf_to_word_offer_price)).getText().toString());
        assertTrue(shown(R.id.no_purchases_found));
    }

    @Test
    public void restoreLeavesUnverifiedPurchasesOutAndFailsOnUnreadableOnes() throws Exception {
        UserPreferences preferences = new UserPreferences(application);
        // Set before launch, so the assertion after it shows that a restore without a verified
        // lifetime purchase clears the flag.
        preferences.setLifetimePurchased(true);
        store.addPurchase(purchase(LIFETIME), "unsigned");
        launch();
        assertFalse(preferences.isLifetimePurchased());
        // Text that is not JSON makes the helper's inventory query fail as a bad response, which
        // the second launch reports with the restore failure toast.
        store.addPurchase("unreadable", "unsigned");
        launch();
        assertEquals(application.getString(R.string.restore_purchase_fail), getTextOfLatestToast());
    }

    @Test
    public void lifetimeTapStartsTheBuyIntentAndLogsACancelledPurchase() throws Exception {
        launch();
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        // The buy intent went out with request code 202.
        assertEquals(202, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The started intent's sku extra shows the buy was for lifetime at offer version 0.
        assertEquals(LIFETIME, shadowOf(application).getNextStartedActivity().getStringExtra("sku"));
        // A cancelled result becomes -1005 in handleActivityResult, and the screen still logs the
        // attempt.
        shadowOf(activity).callOnActivityResult(202, Activity.RESULT_CANCELED, null);
        // Fields in logPurchase order: app name, empty user id, install date 0, open count 0,
        // product, empty campaign, source, then 0 and 0 for the cancelled purchase, the offer
        // versions 0 and 0, and an empty country code.
        assertEquals("ImagetoExcel_PC,,0,0,lifetime,,optionsMenuOffer,0,0,0,0,",
                ShadowLog.getLogsForTag(AnalyticsManager.TAG).get(0).msg);
    }

    @Test
    public void ownedProductsTakeTheAlreadyOwnedPath() throws Exception {
        // The unsigned purchases are left out of the inventory, yet each tap below still ends with
        // its product's thank-you toast and purchase row.
        store.addPurchase(purchase(LIFETIME), "unsigned");
        store.addPurchase(purchase(EXTENSION), "unsigned");
        launch();
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        assertEquals(application.getString(R.string.lifetime_purchased), getTextOfLatestToast());
        assertTrue(shown(R.id.pdf_to_word_purchase));
        assertTrue(shown(R.id.all_conversinos_pack_offer));

        activity.findViewById(R.id.all_conversinos_pack_offer).performClick();
        assertEquals(application.getString(R.string.extension_purchased), getTextOfLatestToast());
        assertTrue(shown(R.id.pdf_to_word_purchase));
        assertTrue(shown(R.id.all_conversinos_purchase));
        assertFalse(shown(R.id.pdf_to_word_offer));
        assertFalse(shown(R.id.all_conversinos_pack_offer));
        assertFalse(shown(R.id.estore_textview));
    }

    @Test
    public void aTapAfterTheStoreDisconnectsSaysUnavailableAndBindsAgain() throws Exception {
        launch();
        // Drops the store by calling the first recorded connection's onServiceDisconnected
        // directly, which clears the helper's service and setupDone.
        shadowOf(application).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        assertEquals(application.getString(R.string.service_unavailable), getTextOfLatestToast());
        // Two connections: the one from launch and the fresh bind made after the tap.
        assertEquals(2, shadowOf(application).getBoundServiceConnections().size());
    }

    @Test
    public void homeFinishesTheScreen() throws Exception {
        launch();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationIsCancelledOnlyWhileTheScreenIsStarted() throws Exception {
        // The broadcast is limited to holders of this permission, so the app's own receiver needs
        // it.
        shadowOf(application).grantPermissions("com.talmelia.img2excel.PRIVATE");
        launch();
        // While the screen is started, its receiver changes the ordered result to RESULT_CANCELED;
        // once stopped, the initial RESULT_OK comes through unchanged.
        assertEquals(Activity.RESULT_CANCELED, sendNotification());
        controller.pause().stop();
        assertEquals(Activity.RESULT_OK, sendNotification());
    }

    private int sendNotification() {
        // A one-element array so that the anonymous receiver can hand its code back.
        final int[] resultCode = new int[1];
        application.sendOrderedBroadcast(new Intent("com.talmelia.img2excel.ACTION_SHOW_NOTIFICATION"),
                "com.talmelia.img2excel.PRIVATE", new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        resultCode[0] = getResultCode();
                    }
                }, null, Activity.RESULT_OK, null, null);
        // Ordered broadcasts are delivered through the main looper, so it must be run before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return resultCode[0];
    }

    @Test
    public void destroyUnbindsTheStore() throws Exception {
        launch();
        controller.pause().stop().destroy();
        // Destroying the screen unbinds exactly one connection.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }
}
