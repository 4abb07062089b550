/*
 * Opens the store screens after logging in and tests browsing, store pages, the cart and checkout,
 * and also holds the static helpers that StoreOrdersTest imports. stores() and store() start the
 * server and open the store list or first store; click(), find(), text() and rows() act on or read
 * views by their visible text; addToCart() walks the quantity and delivery-method dialogs; fetch()
 * reads a page from a URL. Tests check what the screens show and the rows the server or local DB
 * holds after each step.
 */
package com.leaf.app.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.HandleLeafDomainUrlActivity;
import com.leaf.app.chat.ChatActivity;
import com.leaf.app.database.DB;
import com.leaf.app.iwantto.PaymentActivity;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leaf.app.AppRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class StoreShopTest {
    @After
    public void stop() { AppHost.stopServer(); }

    /** Logs in through the login page and opens the store from the home tab bar. */
    static Activity stores(String email, String pwd) throws Exception {
        // Each call starts a new server, so a test calls stores() or store() once, and the After
        // method stops it.
        AppHost.startServer();
        // The store entry on the home tab bar is found by its tag onclick_store.
        AppHost.login(email, pwd).getWindow().getDecorView().findViewWithTag("onclick_store").performClick();
        AppHost.run(4000);
        return AppHost.current;
    }

    /** The first store of the list (Daun Fresh Mart). */
    static Activity store(String email, String pwd) throws Exception {
        // Clicks position 0 of the store list, taking the first store.
        ListView list = stores(email, pwd).findViewById(R.id.storesLV);
        list.performItemClick(null, 0, 0);
        AppHost.run(3000);
        return AppHost.current;
    }

    /**
     * Matches the first view whose text contains the given string, not equal to it.
     */
    static View find(View v, String text) { return AppHost.find(v, t -> t.contains(text)); }

    static String text(View v) {
        StringBuilder b = new StringBuilder();
        // Only visible views add text, one line each; a hidden ViewGroup adds nothing, its
        // children included. A visible layout with TextViews A and a hidden B yields "A\n".
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static String rows(Activity a, int id) {
        ListView list = a.findViewById(id);
        StringBuilder b = new StringBuilder();
        // Each row is built from the adapter with no view to reuse, so rows off screen count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(text(list.getAdapter().getView(i, null, list)));
        return b.toString();
    }

    static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        AppHost.run(300);
    }

    static void ok() {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** From a store page: opens product #index, orders qty with one extra option (if any) and the delivery method. */
    static void addToCart(Activity store, int index, int qty, boolean option, String method) {
        ((ListView) store.findViewById(R.id.productsLV)).performItemClick(null, index, 0);
        AppHost.run(2000);
        AppHost.tap(R.id.orderbtn);
        // The quantity dialog is kept before the option dialogs open, so the quantity and submit
        // below still go to it.
        Dialog q = dialog();
        if (option) {
            q.findViewById(R.id.customizeTv).performClick();
            // With option set, the customise dialog's right arrow picks one option, then done
            // closes it.
            dialog().findViewById(R.id.imgright).performClick();
            dialog().findViewById(R.id.done_button).performClick();
        }
        ((EditText) q.findViewById(R.id.quantityET)).setText("" + qty);
        q.findViewById(R.id.submitbtn).performClick();
        Dialog how = dialog();
        // The method string is the tag of the delivery choice, such as delivery or cashonpickup.
        how.getWindow().getDecorView().findViewWithTag(method).performClick();
        how.findViewById(R.id.submitbtn).performClick();
        AppHost.run(500);
    }

    static String fetch(String url) throws Exception {
        // The \A delimiter makes the whole stream one token, so next() returns the full page.
        try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) { return s.useDelimiter("\\A").next(); }
    }

    @Test
    public void browseStoresCategoriesProductsAndPurchasesFromTabBarAndNotificationMenu() throws Exception {
        Activity st = stores("ben@estate.test", "ben123");
        assertTrue(st instanceof StoresActivity);
        assertTrue(rows(st, R.id.storesLV).contains("Daun Fresh Mart"));
        AppHost.tap(R.id.topImageBtn);
        // Filtering by Bakery leaves Seri Daun Bakery and drops Daun Fresh Mart from the list.
        click(dialog().getWindow().getDecorView(), "Bakery");
        String shown = rows(st, R.id.storesLV);
        assertTrue(shown, shown.contains("Seri Daun Bakery") && !shown.contains("Fresh Mart"));
        AppHost.tap(R.id.producttab);
        String products = rows(st, R.id.productsLV);
        assertTrue(products, products.contains("Pandan Chiffon Cake") && !products.contains("Kampung Eggs"));
        AppHost.tap(R.id.purchasetab);
        AppHost.run(2000);
        String purchases = text(st.findViewById(R.id.purchaseContent));
        assertTrue(purchases, purchases.contains("Weekend Breakfast Set") && purchases.contains("Pending review") && purchases.contains("RM 26.80"));

        // A new home screen opens, and its notification menu's pending-review entry leads to the
        // coupon screen.
        Activity home = AppHost.start(3000);
        home.findViewById(R.id.topImageBtn2).performClick();
        click(home.getWindow().getDecorView(), "Pending review (1)");
        AppHost.run(3000);
        assertTrue(AppHost.current instanceof ViewCouponActivity);
    }

    @Test
    public void viewStoreInfoHoursFavouriteShortcutAndContactOwner() throws Exception {
        Activity vs = store("ben@estate.test", "ben123");
        String page = AppHost.screen(vs);
        assertTrue(page, page.contains("Daun Fresh Mart") && page.contains("Open now") && page.contains("Chen Resident"));
        AppHost.tap(R.id.favbtn);
        assertTrue(AppHost.waitFor(() -> AppHost.server.table("store_favorites").size() == 1, 3000));
        AppHost.tap(R.id.topImageBtn);
        click(vs.getWindow().getDecorView(), "Create shortcut");
        // Creating a shortcut must pin one whose intent carries storeid 1.
        assertTrue(vs.getSystemService(ShortcutManager.class).getPinnedShortcuts().stream().anyMatch(sc -> sc.getIntent() != null && sc.getIntent().getIntExtra("storeid", 0) == 1));
        vs.findViewById(R.id.ownerRL).performClick();
        click(dialog().getWindow().getDecorView(), "Chat");
        AppHost.run(1000);
        assertTrue(AppHost.current instanceof ChatActivity);
    }

    @Test
    public void tappingTheStoreHeaderKeepsTheStoreOpen() throws Exception {
        Activity vs = store("ben@estate.test", "ben123");
        ((ListView) vs.findViewById(R.id.productsLV)).performItemClick(null, 0, 0);
        AppHost.run(1000);
        assertTrue(AppHost.current == vs && !vs.isFinishing());
    }

    @Test
    public void linkToAStoresWebAddressOpensTheStore() throws Exception {
        AppHost.startServer();
        AppHost.login("ben@estate.test", "ben123");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://seri-daun-bakery.store.vendor.example")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The store's web link resolves to the domain URL handler, which then opens the matching
        // store.
        ActivityInfo to = AppHost.current.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(HandleLeafDomainUrlActivity.class.getName(), to.name);
        AppHost.open(HandleLeafDomainUrlActivity.class, link.setClassName(to.packageName, to.name));
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof ViewStoreActivity && AppHost.screen(AppHost.current).contains("Seri Daun Bakery"), 10000));
    }

    @Test
    public void addProductWithQuantityOptionAndDeliveryMethodToCart() throws Exception {
        Activity vs = store("ben@estate.test", "ben123");
        ((ListView) vs.findViewById(R.id.productsLV)).performItemClick(null, 1, 0);
        AppHost.run(2000);
        AppHost.tap(R.id.orderbtn);
        Dialog q = dialog();
        ((EditText) q.findViewById(R.id.quantityET)).setText("11");
        // Quantity 11 shows an error mentioning 10, and submit then leaves the same dialog on top.
        assertTrue(((TextView) q.findViewById(R.id.errortv)).getText().toString().contains("10"));
        q.findViewById(R.id.submitbtn).performClick();
        assertTrue(q == dialog());
        // Closes the product screen so addToCart can open it again from the store.
        AppHost.current.finish();
        addToCart(vs, 1, 2, true, "delivery");
        String items = DB.getInstance(vs).queryDBFor1Item("SELECT items FROM cart WHERE storeid = 1");
        // The cart row for store 1 holds product 101, quantity 2, option 1 and the delivery
        // method, as JSON.
        assertEquals("[{\"productid\":101,\"quantity\":2,\"attributes\":[1],\"deliverymethod\":\"delivery\",\"leafpoints\":100}]", items);
    }

    @Test
    public void checkoutRefusesEmptyAddressThenPaysOnlineAndPlacesOrder() throws Exception {
        Activity vs = store("ben@estate.test", "ben123");
        addToCart(vs, 1, 2, true, "delivery");
        AppHost.tap(R.id.topImageBtn2);
        Dialog cart = dialog();
        click(cart.getWindow().getDecorView(), "Daun Fresh Mart");
        cart.findViewById(R.id.submitbtn).performClick();
        AppHost.run(1000);
        Dialog co = dialog();
        ((EditText) co.findViewById(R.id.address1ET)).setText("");
        // An empty address line makes next show the required-address alert.
        co.findViewById(R.id.nextbtn).performClick();
        assertTrue(text(dialog().getWindow().getDecorView()).contains("fill in the required delivery address"));
        ok();
        ((EditText) co.findViewById(R.id.address1ET)).setText("A-01-01, Seri Daun Residences");
        Spinner city = co.findViewById(R.id.citySpinner);
        // The last city entry needs a typed city; leaving it empty is refused with the same alert.
        city.setSelection(city.getCount() - 1); // "Other cities", its text left empty
        ((EditText) co.findViewById(R.id.cityET)).setText("");
        co.findViewById(R.id.nextbtn).performClick();
        assertTrue(dialog().isShowing() && text(dialog().getWindow().getDecorView()).contains("fill in the required delivery address"));
        ok();
        city.setSelection(0);
        ((EditText) co.findViewById(R.id.postcodeET)).setText("47400");
        co.findViewById(R.id.nextbtn).performClick();
        AppHost.run(1500);
        // Once the address passes, the review shows RM 28.80.
        assertTrue(text(co.getWindow().getDecorView()).contains("Final total: RM 28.80"));
        co.findViewById(R.id.nextbtn).performClick();
        AppHost.run(1500);
        Activity pay = AppHost.current;
        assertTrue(pay instanceof PaymentActivity);
        // The payment screen's URL carries a redirect parameter, whose page shows the amount and
        // that the order stays unpaid.
        String page = fetch(android.net.Uri.parse(pay.getIntent().getStringExtra("theurl")).getQueryParameter("redirect"));
        assertTrue(page, page.contains("RM 28.80") && page.contains("stays unpaid"));
        JsonObject payment = AppHost.server.find("store_payments", "id", "1");
        // The payment is marked paid on the server before the payment screen is destroyed, so
        // checkout finds it paid when it goes on.
        payment.addProperty("paid", true);
        payment.addProperty("paiddate", "2026-12-17 10:00:00");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(pay);
        AppHost.run(3000);
        assertTrue(text(co.getWindow().getDecorView()).contains("DFM-000002"));
        JsonObject order = AppHost.server.find("store_orders", "id", "2");
        assertEquals("delivery", order.get("deliverymethod").getAsString());
        assertTrue(order.get("paid").getAsBoolean());
        assertEquals("A-01-01, Seri Daun Residences, Petaling Jaya, 47400, Selangor, Malaysia", order.get("deliveryaddress").getAsString());
        // Placing the order lowers product 101's stock quantity on the server to 28.
        assertEquals(28, AppHost.server.find("store_products", "id", "101").get("stockquantity").getAsInt());
    }

    @Test
    public void deliveryCheckoutAtAStoreWithNoDeliveryPlacesShowsTheRefusal() throws Exception {
        Activity st = stores("ben@estate.test", "ben123");
        ((ListView) st.findViewById(R.id.storesLV)).performItemClick(null, 0, 0);
        AppHost.run(3000);
        Activity vs = AppHost.current;
        addToCart(vs, 1, 1, false, "cashondelivery");
        // The store's delivery places are emptied after the item is in the cart, so checkout meets
        // a store with none.
        AppHost.server.find("stores", "id", "1").add("deliverylocations", new com.google.gson.JsonArray());
        AppHost.current.finish();
        vs.finish();
        // The store screen is finished and destroyed so the cart is opened from the store list
        // instead.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(vs);
        AppHost.run(1000);
        st.findViewById(R.id.topImageBtn2).performClick();
        AppHost.run(1000);
        Dialog cart = dialog();
        click(cart.getWindow().getDecorView(), "Daun Fresh Mart");
        cart.findViewById(R.id.submitbtn).performClick();
        AppHost.run(1500);
        // Every dialog shown is searched, as the refusal may not be the latest one; the order
        // count stays at the one seeded order.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> text(d.getWindow().getDecorView()).contains("Please fill in the delivery address")));
        assertEquals(1, AppHost.server.table("store_orders").size());
    }

    @Test
    public void checkoutWithCommunityPickupAndPickupTime() throws Exception {
        Activity vs = store("ben@estate.test", "ben123");
        addToCart(vs, 1, 1, false, "cashoncommunitypickup");
        AppHost.current.finish();
        // Two items with different methods are added, so checkout has a community pickup and a
        // store pickup.
        addToCart(vs, 3, 1, false, "cashonpickup");
        AppHost.tap(R.id.topImageBtn2);
        Dialog cart = dialog();
        click(cart.getWindow().getDecorView(), "Daun Fresh Mart");
        cart.findViewById(R.id.submitbtn).performClick();
        // Checkout first shows an alert, which is confirmed before the checkout dialog is read.
        ok();
        AppHost.run(1000);
        Dialog co = dialog();
        assertTrue(text(co.getWindow().getDecorView()).contains("Seri Daun Management Office"));
        co.findViewById(R.id.nextbtn).performClick();
        AppHost.run(1000);
        Spinner day = co.findViewById(R.id.dayspinner);
        day.setSelection(day.getCount() - 1); // the first day has no slots left once its hours have passed
        AppHost.run(1000);
        co.findViewById(R.id.nextbtn).performClick();
        AppHost.run(1500);
        String review = text(co.getWindow().getDecorView());
        assertTrue(review, review.contains("Seri Daun Management Office") && review.contains("Final total: RM 75.40"));
        co.findViewById(R.id.nextbtn).performClick();
        AppHost.run(2000);
        assertTrue(text(co.getWindow().getDecorView()).contains("DFM-000003"));
        JsonObject pickup = AppHost.server.find("store_orders", "deliverymethod", "cashonpickup");
        // The chosen pickup time is stored on the order, and its h:mm a form must appear in the
        // review.
        assertTrue(review.contains(new java.text.SimpleDateFormat("h:mm a").format(java.sql.Timestamp.valueOf(pickup.get("pickuptime").getAsString()))));
        // The community pickup order is tied to pickup company 1.
        assertEquals(1, AppHost.server.find("store_orders", "deliverymethod", "cashoncommunitypickup").get("communitypickupcompanyid").getAsInt());
    }
}
