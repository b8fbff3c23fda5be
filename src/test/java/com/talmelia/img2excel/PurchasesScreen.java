/*
 * Runs the purchases screen under Robolectric with native graphics, so drawing produces real
 * pixels. It loads the catalogue, registers it with Store before the activity is created, starts
 * the activity, and waits for the billing answer. It then prints each bound view's resource name,
 * visibility and text, lays out the window at 480 by 800, and writes that picture to a PNG file.
 */
package com.talmelia.img2excel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.talmelia.img2excel.activities.PurchasesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Properties;

/**
 * The start, not a test: opens the screen with the store selling stubs/catalogue.properties (or -Dcatalogue),
 * prints the bound views and draws the screen into target/purchases-screen.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchasesScreen {

    /**
     * Printed in this order, one line per view.
     */
    private static final int[] BOUND_VIEWS = {R.id.no_purchases_found, R.id.pdf_to_word_purchase,
            R.id.all_conversinos_purchase, R.id.all_conversinos_pack_offer, R.id.pdf_to_word_offer, R.id.estore_textview,
            R.id.all_conversinos_pack_offer_shopping_icon, R.id.pdf_to_word_offer_shopping_icon,
            R.id.all_conversinos_pack_offer_price, R.id.pdf_to_word_offer_price};

    @Test
    public void start() throws Exception {
        Properties catalogue = new Properties();
        // A missing catalogue file throws FileNotFoundException and ends the run before any screen
        // is opened.
        try (FileReader reader = new FileReader(System.getProperty("catalogue", "stubs/catalogue.properties"))) {
            catalogue.load(reader);
        }
        // Must precede setupActivity, so that the bind made while the activity starts finds the
        // registered service.
        Store.register(catalogue);
        PurchasesActivity activity = Robolectric.setupActivity(PurchasesActivity.class);
        // Without this wait, the printed views and the picture would show the screen before the
        // store's answer reached it.
        Store.answers();

        for (int id : BOUND_VIEWS) {
            View view = activity.findViewById(id);
            // Anything not VISIBLE, whether INVISIBLE or GONE, prints as "gone".
            System.out.println(activity.getResources().getResourceEntryName(id) + " "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "gone")
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
        View screen = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to 480 by 800 whatever its content asks for; layout must
        // follow measure before draw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream creates no directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/purchases-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
