/*
 * Tests store orders, coupons and the web store through the app's screens against the fake server,
 * reusing StoreShopTest's static helpers to log in, open stores, click by visible text and read
 * screen text. Order and coupon tests open the store menu or purchase tab, follow a row and assert
 * on text gathered from visible views or on the server's rows after an action. Each test starts
 * its own server through the helpers, and the After method stops it.
 */
package com.leaf.app.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.leaf.app.AppHost;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leaf.app.AppRunner;
import org.robolectric.RuntimeEnvironment;

import static com.leaf.app.store.StoreShopTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class StoreOrdersTest {
    @After
    public void stop() { AppHost.stopServer(); }

    /**
     * Opens the store's top menu, clicks the item whose text contains the given string, waits 3000
     * ms and returns the visible text of the new screen's mainContent.
     */
    static String menu(Activity store, String item) {
        AppHost.tap(R.id.topImageBtn);
        click(store.getWindow().getDecorView(), item);
        AppHost.run(3000);
        return text(AppHost.current.findViewById(R.id.mainContent));
    }

    @Test
    public void orderHistoryAndOneOrder() throws Exception {
        String list = menu(store("ben@estate.test", "ben123"), "My order history");
        // Ben's history shows his seeded order with its total and item; the list text is the
        // failure message.
        assertTrue(list, AppHost.current instanceof CustomerOrdersActivity && list.contains("RM 26.80") && list.contains("Weekend Breakfast Set"));
        // Clicking the total opens that order, whose details are read from the whole window.
        click(AppHost.current.getWindow().getDecorView(), "RM 26.80");
        AppHost.run(1000);
        String order = text(AppHost.current.getWindow().getDecorView());
        assertTrue(order, order.contains("DFM-000001") && order.contains("Approved") && order.contains("Chen Resident") && order.contains("2:00 PM - 6:00 PM"));
    }

    @Test
    public void storeOwnerSeesCustomerOrders() throws Exception {
        String list = menu(store("chen@estate.test", "chen123"), "Customer orders");
        // The owner's list shows the customer and total but not the item name, which is only on
        // the order screen.
        assertTrue(list, list.contains("Ben Resident") && list.contains("RM 26.80") && !list.contains("Weekend Breakfast Set"));
        click(AppHost.current.getWindow().getDecorView(), "Ben Resident");
        AppHost.run(1000);
        String order = text(AppHost.current.getWindow().getDecorView());
        assertTrue(order, order.contains("Customer") && order.contains("Ben Resident") && order.contains("Cash on delivery"));
    }

    @Test
    public void viewCouponWithQrCodeAndRateItsUse() throws Exception {
        stores("ben@estate.test", "ben123");
        AppHost.tap(R.id.purchasetab);
        AppHost.run(2000);
        click(AppHost.current.findViewById(R.id.purchaseContent), "Weekend Breakfast Set");
        AppHost.run(1000);
        Activity coupon = AppHost.current;
        assertTrue(coupon instanceof ViewCouponActivity);
        assertNotNull(((ImageView) coupon.findViewById(R.id.couponimg)).getDrawable());
        assertTrue(text(coupon.findViewById(R.id.SV)).contains("4/5"));
        // The coupon screen shows a review dialog; the rating given there is stored in the
        // coupon's usedhistory.
        Dialog review = dialog();
        ((RatingBar) review.findViewById(R.id.ratingbar)).setRating(4);
        review.findViewById(R.id.submitbtn).performClick();
        AppHost.waitFor(() -> !review.isShowing(), 3000);
        JsonArray used = AppHost.server.find("gp_coupons", "id", "1").getAsJsonArray("usedhistory");
        assertEquals(4, used.get(0).getAsJsonObject().get("rating").getAsInt());
    }

    @Test
    public void storeOwnerUsesCoupon() throws Exception {
        stores("chen@estate.test", "chen123");
        // Opens the coupon check screen for coupon 1 as Chen, the store owner.
        Activity verify = AppHost.open(VerifyCouponActivity.class, new Intent(RuntimeEnvironment.getApplication(), VerifyCouponActivity.class).putExtra("couponid", 1));
        AppHost.run(2000);
        assertTrue(text(verify.findViewById(R.id.couponContent)).contains("Ben Resident"));
        ((EditText) verify.findViewById(R.id.usequantityET)).setText("9");
        // Typing 9 reads back as 4, so the field caps the quantity; minus then takes it to 3.
        assertEquals("4", ((EditText) verify.findViewById(R.id.usequantityET)).getText().toString());
        AppHost.tap(R.id.minusbtn);
        AppHost.tap(R.id.submitbtn);
        // Confirms the use; the second entry of usedhistory, index 1, is the one this test adds,
        // with quantity 3.
        ok();
        AppHost.run(1000);
        JsonArray used = AppHost.server.find("gp_coupons", "id", "1").getAsJsonArray("usedhistory");
        assertEquals(3, used.get(1).getAsJsonObject().get("quantity").getAsInt());
        // The second alert is acknowledged, after which the screen finishes.
        ok();
        assertTrue(verify.isFinishing());
    }

    @Test
    public void webStoreFromItsLauncherIconShowsTheCloudStorePages() throws Exception {
        stores("ben@estate.test", "ben123");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent web = null;
        // Finds the launcher entry whose activity is WebStoreActivity and builds its intent from
        // the launcher query, so the test starts it the way the home screen would.
        for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0))
            if (r.activityInfo.name.equals(WebStoreActivity.class.getName())) web = new Intent(launch).setClassName(r.activityInfo.packageName, r.activityInfo.name);
        Activity store = AppHost.open(WebStoreActivity.class, web);
        AppHost.run(500);
        // The WebView's pages are not rendered, so the test fetches its last loaded URL from the
        // server and checks the HTML.
        String home = fetch(shadowOf((WebView) store.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        assertTrue(home, home.contains("Kampung Eggs") && home.contains("Fruit Basket"));
        EditText search = store.findViewById(R.id.topSearchET);
        search.setText("milk");
        // A search in the top field loads results into searchWebView; the profile view also points
        // at a search-results page.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        String found = fetch(shadowOf((WebView) store.findViewById(R.id.searchWebView)).getLastLoadedUrl());
        assertTrue(found, found.contains("Fresh Milk") && !found.contains("Kampung Eggs"));
        assertTrue(fetch(shadowOf((WebView) store.findViewById(R.id.profileWebView)).getLastLoadedUrl()).contains("search-results"));
    }
}
