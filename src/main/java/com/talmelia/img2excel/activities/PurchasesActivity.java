/*
 * Shows which of two one-time products the user owns and offers to sell the ones still missing.
 * onCreate binds the views, loads the stored payment state and starts the billing helper. When
 * setup succeeds, an inventory query reads the prices of the current offer variants and the
 * ownership flags, and updateOfferViews redraws the screen from those flags. Tapping an offer card
 * starts a purchase flow, and its result comes back through onActivityResult to one of the two
 * purchase listeners. Those listeners log the outcome, update the flags and redraw the screen.
 */
package com.talmelia.img2excel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.analytics.events.tracking.AnalyticsManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.img2excel.R;
import com.talmelia.img2excel.iap.IabHelper;
import com.talmelia.img2excel.iap.IabResult;
import com.talmelia.img2excel.iap.Inventory;
import com.talmelia.img2excel.iap.ProductDetails;
import com.talmelia.img2excel.iap.Purchase;
import com.talmelia.img2excel.models.PurchaseCache;
import com.talmelia.img2excel.models.SkuUtils;
import com.talmelia.img2excel.models.UserPreferences;

import java.util.ArrayList;

/**
 * Shows the user's in-app purchases and the offers still available
 */
public class PurchasesActivity extends AppCompatActivity {

    /**
     * Base product ID for the lifetime purchase; variants add the suffixes "_1" to "_15", and
     * every ownership check below tests the base ID plus all fifteen of them.
     */
    private static final String LIFETIME_SKU = "com.talmelia.img2excel.lifetime";
    /**
     * Base product ID for the extension purchase; variants add the suffixes "_1" to "_10", and the
     * checks below test the base ID plus those ten.
     */
    private static final String EXTENSION_SKU = "com.talmelia.img2excel.businessextension";
    /**
     * Broadcast action that resultReceiver listens for while the screen is started.
     */
    private static final String NOTIFICATION_SHOW_ACTION = "com.talmelia.img2excel.ACTION_SHOW_NOTIFICATION";
    /**
     * Permission a sender must hold for its broadcast to reach resultReceiver, as passed to
     * registerReceiver in onStart.
     */
    private static final String NOTIFICATION_PERMISSION = "com.talmelia.img2excel.PRIVATE";
    /** Billing response code: the item is already owned */
    private static final int ITEM_ALREADY_OWNED = 7;
    /** Billing helper result code: the user cancelled the purchase */
    private static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Views found once in bindViews; updateOfferViews only toggles their visibility, text and
     * click listeners.
     */
    private LinearLayout noPurchasesLayout;
    private LinearLayout pdfToWordPurchaseLayout;
    private LinearLayout allConversionsPurchaseLayout;
    private CardView allConversionsOfferCard;
    private CardView pdfToWordOfferCard;
    private TextView estoreTextView;
    private ImageView allConversionsShoppingIcon;
    private ImageView pdfToWordShoppingIcon;
    private TextView allConversionsPriceText;
    private TextView pdfToWordPriceText;

    /** Helper for in-app billing */
    private IabHelper iabHelper;
    /**
     * Runs after each inventory query. It caches prices, refreshes the views and sets both
     * ownership flags from the store's result.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryListener;
    /**
     * Used when a tapped offer finds billing not ready; it restarts setup and then queries the
     * inventory as the first setup does.
     */
    private IabHelper.OnIabSetupFinishedListener setupListener;
    /**
     * Receives the result of the extension purchase flow started from allConversionsOfferCard.
     */
    private IabHelper.OnIabPurchaseFinishedListener premiumPurchaseListener;
    /**
     * Receives the result of the lifetime purchase flow started from pdfToWordOfferCard.
     */
    private IabHelper.OnIabPurchaseFinishedListener lifetimePurchaseListener;
    /** Different products available for purchase */
    private ProductDetails lifetimeProduct, premiumProduct;
    /**
     * IDs of all products queried from the store.
     */
    ArrayList<String> productIds = new ArrayList<String>();
    /** Stores user payment state */
    private UserPreferences purchaseState;

    /**
     * Cancels the ordered notification broadcast while this screen is shown
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        // Runs for each matching ordered broadcast while this activity is between onStart and
        // onStop.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets the ordered broadcast's result to cancelled, so any later receiver or result
            // handler that checks the code can skip its notification.
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    /**
     * Purchase flows are launched with request code 202 through the helper, so their results
     * arrive here first.
     */
    @Override  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Let iap helper handle purchase result, etc
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // The helper returned false, so this result was not its own; hand it to the default
            // handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before setUpBilling, because billing callbacks call updateOfferViews,
        // which dereferences the view fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases_sales);
        bindViews();
        // The payment state must exist before billing starts, since every listener reads and
        // writes it.
        purchaseState = new UserPreferences(this);
        setUpBilling();

        // The toolbar acts as the action bar with an up arrow and no title; tapping the arrow is
        // handled in onOptionsItemSelected.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Releases the billing helper when the screen goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from dispose is recorded and not rethrown, so the rest of destruction
        // still runs.
        try {
            if (iabHelper != null) iabHelper.dispose();
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Clearing the field makes the offer click handlers take their iabHelper != null branch
        // and show the unavailable message instead of using a released helper.
        iabHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button; the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(NOTIFICATION_SHOW_ACTION);
        // Registered with NOTIFICATION_PERMISSION, so only senders holding that permission reach
        // the receiver; it must be paired with the unregister in onStop.
        this.registerReceiver(resultReceiver, filter, NOTIFICATION_PERMISSION, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here keeps the register and unregister calls paired; a second unregister
        // of the same receiver would throw.
        this.unregisterReceiver(resultReceiver);
    }

    /**
     * Sets up billing and the setup, purchase and inventory listeners
     */
    private void setUpBilling() {
        // Builds the list of IDs to query: the two base IDs, then lifetime "_1" to "_15" (the loop
        // stops before 16), then extension "_1" to "_10" (it stops before 11), 27 IDs in all.
        productIds = new ArrayList<String>();
        productIds.add(LIFETIME_SKU);
        productIds.add(EXTENSION_SKU);


        for (int i = 1; i < 16; i++) {
            productIds.add(LIFETIME_SKU + "_" + i);
        }

        for (int i = 1; i < 11; i++) {
            productIds.add(EXTENSION_SKU + "_" + i);
        }

        // The helper is created with the application context, so it is tied to the app rather than
        // to this activity.
        iabHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        try {
            // Setup finishes asynchronously; only on success does it query inventory and prices
            // for all IDs in productIds.
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        try {
                            // The first argument asks the query to include product details, which
                            // the inventory listener needs for prices.
                            iabHelper.queryInventoryAsync(true, productIds, queryInventoryListener);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            // A failure to start setup is recorded only; the screen stays up, and a later tap on
            // an offer retries setup through setupListener.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Handles the outcome of a lifetime purchase flow.
        lifetimePurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // A new analytics manager is built for each result; every branch below logs the
                // same fields except the final success flag, "1" or "0".
                AnalyticsManager googleAnalyticsManager = new AnalyticsManager(PurchasesActivity.this);
                // The transaction ID is the count of purchases in the cache, turned into a string;
                // for example, three cached purchases give "3".
                String transactionID = String.valueOf(PurchaseCache.getInstance(PurchasesActivity.this).getPurchases().size());
                if (result.isFailure()) {
                    // An already-owned response is handled like a success for the user: the
                    // ownership message shows, the flag is set and the views are redrawn, but
                    // nothing is logged.
                    if (result.getResponse() == ITEM_ALREADY_OWNED) {
                        Toast.makeText(PurchasesActivity.this, SkuUtils.getPurchaseMessage(LIFETIME_SKU, PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        purchaseState.setLifetimePurchased(true);
                        updateOfferViews();
                    }
                    else if (result.getResponse() == IABHELPER_USER_CANCELLED) {
                        // A cancelled flow is logged with success flag "0" and leaves the state
                        // unchanged.
                        googleAnalyticsManager.logPurchase("ImagetoExcel_PC", purchaseState.getUserId(), purchaseState.getInstallDate(),
                                purchaseState.getAppOpenCount(), "lifetime", purchaseState.getCampaign(), "optionsMenuOffer", transactionID, "0",
                                purchaseState.getLifetimeOfferVersion(), purchaseState.getExtensionOfferVersion(), purchaseState.getCountryCode());
                    }
                    else {
                        // Any other failure is logged the same way as a cancel, with flag "0".
                        googleAnalyticsManager.logPurchase("ImagetoExcel_PC", purchaseState.getUserId(), purchaseState.getInstallDate(),
                                purchaseState.getAppOpenCount(), "lifetime", purchaseState.getCampaign(), "optionsMenuOffer", transactionID, "0",
                                purchaseState.getLifetimeOfferVersion(), purchaseState.getExtensionOfferVersion(), purchaseState.getCountryCode());
                    }
                }
                else {
                    // Success counts only if the bought ID is the base lifetime ID or one of its
                    // "_1" to "_15" variants, the same set that setUpBilling queries.
                    if (purchase.getSku().equals(LIFETIME_SKU) || purchase.getSku().equals(LIFETIME_SKU + "_1") ||
                        purchase.getSku().equals(LIFETIME_SKU + "_2") || purchase.getSku().equals(LIFETIME_SKU + "_3") ||
                        purchase.getSku().equals(LIFETIME_SKU + "_4") || purchase.getSku().equals(LIFETIME_SKU + "_5") ||
                        purchase.getSku().equals(LIFETIME_SKU + "_6") || purchase.getSku().equals(LIFETIME_SKU + "_7") ||
                        purchase.getSku().equals(LIFETIME_SKU + "_8") || purchase.getSku().equals(LIFETIME_SKU + "_9") ||
                        purchase.getSku().equals(LIFETIME_SKU + "_10") || purchase.getSku().equals(LIFETIME_SKU + "_11") ||
                        purchase.getSku().equals(LIFETIME_SKU + "_12") || purchase.getSku().equals(LIFETIME_SKU + "_13") ||
                        purchase.getSku().equals(LIFETIME_SKU + "_14") || purchase.getSku().equals(LIFETIME_SKU + "_15"))  {
                        // A matching lifetime purchase is logged with success flag "1".
                        googleAnalyticsManager.logPurchase("ImagetoExcel_PC", purchaseState.getUserId(), purchaseState.getInstallDate(),
                                purchaseState.getAppOpenCount(), "lifetime", purchaseState.getCampaign(), "optionsMenuOffer", transactionID, "1",
                                purchaseState.getLifetimeOfferVersion(), purchaseState.getExtensionOfferVersion(), purchaseState.getCountryCode());
                        Toast.makeText(PurchasesActivity.this, SkuUtils.getPurchaseMessage(LIFETIME_SKU, PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        // Persisting the flag before updateOfferViews lets the redraw hide the
                        // lifetime offer and show the extension offer.
                        purchaseState.setLifetimePurchased(true);
                        updateOfferViews();
                    }
                    else {
                        // A successful purchase of an ID outside the lifetime set is logged as
                        // "0", and the state is left alone.
                        googleAnalyticsManager.logPurchase("ImagetoExcel_PC", purchaseState.getUserId(), purchaseState.getInstallDate(),
                                purchaseState.getAppOpenCount(), "lifetime", purchaseState.getCampaign(), "optionsMenuOffer", transactionID, "0",
                                purchaseState.getLifetimeOfferVersion(), purchaseState.getExtensionOfferVersion(), purchaseState.getCountryCode());
                    }
                }
            }
        };
        // Handles the outcome of an extension purchase flow, in the same way as the lifetime
        // listener.
        premiumPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                AnalyticsManager googleAnalyticsManager = new AnalyticsManager(PurchasesActivity.this);
                String transactionID = String.valueOf(PurchaseCache.getInstance(PurchasesActivity.this).getPurchases().size());
                if (result.isFailure()) {
                    // Already owned shows the ownership message and sets both the purchased flag
                    // and the newly purchased flag before redrawing.
                    if (result.getResponse() == ITEM_ALREADY_OWNED) {
                        Toast.makeText(PurchasesActivity.this, SkuUtils.getPurchaseMessage(EXTENSION_SKU,
                                PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        purchaseState.setExtensionPurchased(true);
                        purchaseState.setExtensionNewlyPurchased(true);
                        updateOfferViews();
                    }
                    else if (result.getResponse() == IABHELPER_USER_CANCELLED) {
                        // A cancel is logged under "extension" with flag "0"; the state is
                        // unchanged.
                        googleAnalyticsManager.logPurchase("ImagetoExcel_PC", purchaseState.getUserId(), purchaseState.getInstallDate(),
                                purchaseState.getAppOpenCount(), "extension", purchaseState.getCampaign(), "optionsMenuOffer",
                                transactionID, "0", purchaseState.getLifetimeOfferVersion(), purchaseState.getExtensionOfferVersion(),
                                purchaseState.getCountryCode());
                    }
                    else {
                        googleAnalyticsManager.logPurchase("ImagetoExcel_PC", purchaseState.getUserId(), purchaseState.getInstallDate(),
                                purchaseState.getAppOpenCount(), "extension", purchaseState.getCampaign(), "optionsMenuOffer",
                                transactionID, "0", purchaseState.getLifetimeOfferVersion(), purchaseState.getExtensionOfferVersion(),
                                purchaseState.getCountryCode());
                    }
                }
                else {
                    // Success counts only for the base extension ID or its "_1" to "_10" variants.
                    if (purchase.getSku().equals(EXTENSION_SKU) || purchase.getSku().equals(EXTENSION_SKU + "_1") ||
                            purchase.getSku().equals(EXTENSION_SKU + "_2") || purchase.getSku().equals(EXTENSION_SKU + "_3") ||
                            purchase.getSku().equals(EXTENSION_SKU + "_4") || purchase.getSku().equals(EXTENSION_SKU + "_5") ||
                            purchase.getSku().equals(EXTENSION_SKU + "_6") || purchase.getSku().equals(EXTENSION_SKU + "_7") ||
                            purchase.getSku().equals(EXTENSION_SKU + "_8") || purchase.getSku().equals(EXTENSION_SKU + "_9") ||
                            purchase.getSku().equals(EXTENSION_SKU + "_10")) {
                        googleAnalyticsManager.logPurchase("ImagetoExcel_PC", purchaseState.getUserId(), purchaseState.getInstallDate(),
                                purchaseState.getAppOpenCount(), "extension", purchaseState.getCampaign(), "optionsMenuOffer",
                                transactionID, "1", purchaseState.getLifetimeOfferVersion(), purchaseState.getExtensionOfferVersion(),
                                purchaseState.getCountryCode());
                        Toast.makeText(PurchasesActivity.this, SkuUtils.getPurchaseMessage(EXTENSION_SKU,
                                PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        // Both extension flags are stored, as in the already-owned branch, so the
                        // rest of the app sees the same state whichever way ownership was found.
                        purchaseState.setExtensionPurchased(true);
                        purchaseState.setExtensionNewlyPurchased(true);
                        updateOfferViews();
                    }
                    else {
                        // A successful purchase of an ID outside the extension set is logged as
                        // "0".
                        googleAnalyticsManager.logPurchase("ImagetoExcel_PC", purchaseState.getUserId(), purchaseState.getInstallDate(),
                                purchaseState.getAppOpenCount(), "extension", purchaseState.getCampaign(), "optionsMenuOffer",
                                transactionID, "0", purchaseState.getLifetimeOfferVersion(), purchaseState.getExtensionOfferVersion(),
                                purchaseState.getCountryCode());
                    }
                }
            }
        };

        // Built for the retry path in the offer click handlers; on success it queries inventory
        // exactly as the first setup does.
        setupListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        iabHelper.queryInventoryAsync(true, productIds, queryInventoryListener);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        };

        // Receives inventory and product details from the store.
        queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                // Prices are read whenever an inventory object arrives, even if the result is also
                // marked a failure.
                if (inventory != null) {
                    try {
                        // The stored offer version is a string parsed to an int; SkuUtils maps it
                        // to the lifetime ID shown in this offer, whose details and price are then
                        // cached.
                        String lifetimeSku = SkuUtils.getLifetimeSku(Integer.parseInt(purchaseState.getLifetimeOfferVersion()));
                        lifetimeProduct = inventory.getSkuDetails(lifetimeSku);
                        // If the version does not parse or the store has no details for the ID,
                        // the exception jumps to the catch, and the extension price and view
                        // refresh below are skipped.
                        PurchaseCache.getInstance(PurchasesActivity.this).setLifetimePrice(lifetimeProduct.getPrice());
                        String extensionSku = SkuUtils.getExtensionSku(Integer.parseInt(purchaseState.getExtensionOfferVersion()));
                        premiumProduct = inventory.getSkuDetails(extensionSku);
                        // Cached prices outlive this activity, so updateOfferViews can show a
                        // price at once on later visits.
                        PurchaseCache.getInstance(PurchasesActivity.this).setExtensionPrice(premiumProduct.getPrice());
                        updateOfferViews();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // A failed query shows a message and leaves the stored ownership flags as they
                // were.
                if (result.isFailure()) {
                    // Querying the inventory failed
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PurchasesActivity.this, getString(R.string.restore_purchase_fail),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Any lifetime ID from the queried set marks the product as owned. When none
                    // is found the flag is written false, so the store's answer replaces what was
                    // stored before.
                    if (inventory.hasPurchase(LIFETIME_SKU) || inventory.hasPurchase(LIFETIME_SKU + "_1")
                            || inventory.hasPurchase(LIFETIME_SKU + "_2") || inventory.hasPurchase(LIFETIME_SKU + "_3")
                            || inventory.hasPurchase(LIFETIME_SKU + "_4") || inventory.hasPurchase(LIFETIME_SKU + "_5")
                            || inventory.hasPurchase(LIFETIME_SKU + "_6") || inventory.hasPurchase(LIFETIME_SKU + "_7")
                            || inventory.hasPurchase(LIFETIME_SKU + "_8") || inventory.hasPurchase(LIFETIME_SKU + "_9")
                            || inventory.hasPurchase(LIFETIME_SKU + "_10") || inventory.hasPurchase(LIFETIME_SKU + "_11")
                            || inventory.hasPurchase(LIFETIME_SKU + "_12") || inventory.hasPurchase(LIFETIME_SKU + "_13")
                            || inventory.hasPurchase(LIFETIME_SKU + "_14") || inventory.hasPurchase(LIFETIME_SKU + "_15"))
                    {
                        purchaseState.setLifetimePurchased(true);
                    }
                    else {
                        purchaseState.setLifetimePurchased(false);
                    }

                    // The extension flag is recomputed from the base ID and its ten variants, and
                    // is cleared when none is owned.
                    if (inventory.hasPurchase(EXTENSION_SKU) || inventory.hasPurchase(EXTENSION_SKU
                            + "_1") || inventory.hasPurchase(EXTENSION_SKU + "_2")
                            || inventory.hasPurchase(EXTENSION_SKU + "_3")
                            || inventory.hasPurchase(EXTENSION_SKU + "_4")
                            || inventory.hasPurchase(EXTENSION_SKU + "_5")
                            || inventory.hasPurchase(EXTENSION_SKU + "_6")
                            || inventory.hasPurchase(EXTENSION_SKU + "_7")
                            || inventory.hasPurchase(EXTENSION_SKU + "_8")
                            || inventory.hasPurchase(EXTENSION_SKU + "_9")
                            || inventory.hasPurchase(EXTENSION_SKU + "_10")) {
                        // Only the purchased flag is set here, not the newly purchased flag that
                        // the purchase listener sets.
                        purchaseState.setExtensionPurchased(true);
                    } else {
                        purchaseState.setExtensionPurchased(false);
                    }
                }
            }
        };
    }

    /** View initialisation */
    private void bindViews() {
        // Each view is looked up once here; the IDs must exist in activity_purchases_sales, or the
        // field is null and updateOfferViews will fail.
        noPurchasesLayout = findViewById(R.id.no_purchases_found);
        pdfToWordPurchaseLayout = findViewById(R.id.pdf_to_word_purchase);
        allConversionsPurchaseLayout = findViewById(R.id.all_conversinos_purchase);
        allConversionsOfferCard = findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOfferCard = findViewById(R.id.pdf_to_word_offer);
        allConversionsShoppingIcon = findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        pdfToWordShoppingIcon = findViewById(R.id.pdf_to_word_offer_shopping_icon);
        allConversionsPriceText = findViewById(R.id.all_conversinos_pack_offer_price);
        pdfToWordPriceText = findViewById(R.id.pdf_to_word_offer_price);
        estoreTextView = findViewById(R.id.estore_textview);
    }

    /**
     * Updates the views after the inventory query finishes or a purchase completes
     */
    public void updateOfferViews() {
        // The upper section lists owned items, or a "no purchases" layout when neither flag is
        // set.
        if (purchaseState.isExtensionPurchased() || purchaseState.isLifetimePurchased()) {
            noPurchasesLayout.setVisibility(View.GONE);
            if (purchaseState.isLifetimePurchased()) {
                pdfToWordPurchaseLayout.setVisibility(View.VISIBLE);
            }
            else {
                pdfToWordPurchaseLayout.setVisibility(View.GONE);
            }
            if (purchaseState.isExtensionPurchased()) {
                allConversionsPurchaseLayout.setVisibility(View.VISIBLE);
            }
            else {
                allConversionsPurchaseLayout.setVisibility(View.GONE);
            }
        }
        else {
            // When nothing is owned, the two purchase rows are left in whatever visibility they
            // already had.
            noPurchasesLayout.setVisibility(View.VISIBLE);
        }

        // The lifetime offer is shown first while lifetime is not owned, whatever the extension
        // state.
        if (!purchaseState.isLifetimePurchased()) {
            pdfToWordOfferCard.setVisibility(View.VISIBLE);
            // A cached price replaces the shopping icon; with no price yet, only the icon is made
            // visible.
            if (PurchaseCache.getInstance(this).getLifetimePrice() != null) {
                pdfToWordPriceText.setVisibility(View.VISIBLE);
                pdfToWordPriceText.setText(PurchaseCache.getInstance(this).getLifetimePrice());
            }
            else {
                pdfToWordShoppingIcon.setVisibility(View.VISIBLE);
            }
            // PDF to Word offer card
            pdfToWordOfferCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A purchase only starts once setup has finished; the product's ID comes
                        // from the last inventory query.
                        if (iabHelper != null && iabHelper.setupDone) {
                            // If no inventory query has filled lifetimeProduct yet, getSku throws,
                            // and the catch below shows the unavailable message.
                            iabHelper.launchPurchaseFlow(PurchasesActivity.this, lifetimeProduct.getSku(), 202,
                                    lifetimePurchaseListener, null);
                        }
                        else {
                            // When billing is not ready, setup is retried in the background and
                            // the user is told the service is unavailable for now.
                            if (iabHelper != null) iabHelper.startSetup(setupListener);
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            pdfToWordOfferCard.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);
        }

        // All conversions Offer card
        if (!purchaseState.isExtensionPurchased() && purchaseState.isLifetimePurchased()) {
            // For example, lifetime owned and extension not owned: the lifetime card is hidden and
            // its listener cleared, the extension card shows with its cached price, and the store
            // text stays visible.
            pdfToWordOfferCard.setVisibility(View.GONE);
            pdfToWordOfferCard.setOnClickListener(null);
            allConversionsOfferCard.setVisibility(View.VISIBLE);
            estoreTextView.setVisibility(View.VISIBLE);

            if (PurchaseCache.getInstance(this).getExtensionPrice() != null) {
                allConversionsPriceText.setVisibility(View.VISIBLE);
                allConversionsPriceText.setText(PurchaseCache.getInstance(this).getExtensionPrice());
            }
            else {
                allConversionsShoppingIcon.setVisibility(View.VISIBLE);
            }

            allConversionsOfferCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Same guard as the lifetime card, but it buys the extension ID found in
                        // the last query.
                        if (iabHelper != null && iabHelper.setupDone) {
                            iabHelper.launchPurchaseFlow(PurchasesActivity.this, premiumProduct.getSku(), 202,
                                    premiumPurchaseListener, null);
                        }
                        else {
                            if (iabHelper != null) iabHelper.startSetup(setupListener);
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Once the extension is owned, its offer card is hidden.
        if (purchaseState.isExtensionPurchased()) {
            allConversionsOfferCard.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);
        }
        // Owning both hides every offer and the store text. In any other case the store text is
        // forced visible, so this last block decides its final state.
        if (purchaseState.isExtensionPurchased() && purchaseState.isLifetimePurchased()) {
            estoreTextView.setVisibility(View.GONE);
            allConversionsOfferCard.setVisibility(View.GONE);
            pdfToWordOfferCard.setVisibility(View.GONE);
        }
        else {
            estoreTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returning true with no items added gives an empty options menu; the toolbar's up arrow is
     * still handled by onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
