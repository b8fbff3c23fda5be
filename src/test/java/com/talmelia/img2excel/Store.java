package com.talmelia.img2excel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

/**
 * The host's part for the store: registers the stand-in billing service with Robolectric
 * for the store's bind intent, and lets the billing thread's answers reach the main thread
 */
public class Store {

    public static StandInBillingService register(Properties catalogue) {
        Application application = RuntimeEnvironment.getApplication();
        StandInBillingService store = new StandInBillingService(application, catalogue);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Waits until the billing thread hands its answer to the main thread, and runs it there */
    public static void answers() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
