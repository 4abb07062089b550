/*
 * Shows a paged list of one store's orders, either as the orders the store received (store owner
 * view) or as a customer's own order history with coupons, chosen by the "mode" intent extra.
 * onCreate reads the store id and mode, then loadOrders posts to the store API using the oldest
 * order timestamp seen so far as a cursor. processJson appends date-group headers and one row per
 * order, and records whether more pages exist. When the scroll view nears its bottom, the runnable
 * from setupPage clears that flag and calls loadOrders again. lastloadedtimestamp,
 * titleShownForXDays and hasnextpage persist across pages, so rows and headers accumulate in one
 * list.
 */
package com.leaf.app.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.LoadingRetryView;
import com.leaf.common.view.MyScrollView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerOrdersActivity extends LeafActivity
{
    /**
     * The lowercased constant name is sent as the API mode parameter, giving "storeowner" or
     * "customer".
     */
    private enum Mode {StoreOwner, Customer}

    private Mode mode;
    private int storeid;
    /**
     * Paging cursor holding the smallest "lastloadedtimestamp" the server has returned; 0 means no
     * page has loaded yet.
     */
    private long lastloadedtimestamp = 0;
    /**
     * Widest date group whose header has already been added: 0 for none, then 1, 7, 30, or 99 for
     * much older. A header is added only when an order falls in a group wider than this value, so
     * each title appears at most once across all pages.
     */
    private int titleShownForXDays = 0;
    /**
     * Set from "hasmore" after each non-empty page and cleared by the scroll callback before it
     * loads, so repeated near-bottom scroll events request the next page only once.
     */
    private boolean hasnextpage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Main
        setContentView(R.layout.layout_customerorders);
        __setSideMenuAndBackBtn(false, true);

        // Windows title
        storeid = getIntent().getIntExtra("storeid", 0);
        // A missing or non-positive store id closes the screen before any request is made.
        if(storeid <= 0) { finish(); return; }
        String modestr = getIntent().getStringExtra("mode");
        // Any other value, including a missing extra, selects the store owner view.
        if(modestr != null && modestr.equals("customer"))
        {
            mode = Mode.Customer;
            __setupWindowTitle(R.string.my_order_history);
        }
        else
        {
            mode = Mode.StoreOwner;
            __setupWindowTitle(R.string.customer_orders);
        }

        // Delay to setup page
        __delaySetupPage();

        // Load data
        loadOrders();
    }

    /**
     * Adds a loading view and removes the load-more text, then posts the request. On success the
     * loading view is removed and the page is handed to processJson. On failure the loading view
     * becomes a retry button that calls this method again with the same cursor, and an error toast
     * is shown.
     */
    private void loadOrders()
    {
        LinearLayout mainContent = findViewById(R.id.mainContent);
        final LoadingRetryView progressView = new LoadingRetryView(ctx, mainContent);
        progressView.addToParent();

        // Remove load more text view
        __removeLoadMoreTextView(mainContent);

        // On the first page this gives, for example,
        // "storeid=5&lastloadedtimestamp=0&itemsperpage=30&mode=customer".
        String params = "storeid=" + storeid + "&lastloadedtimestamp=" + lastloadedtimestamp + "&itemsperpage=30&mode=" + mode.toString().toLowerCase();
        API.postAsync(ctx, "store/customer-orders.php", params, new API.APIResponseHandler()
        {
            @Override
            public void processResponse(API.APIResponse resp)
            {
                // Cancel operation
                if(ctx == null) { return; }

                // Progress view
                if(resp.ok())
                {
                    if(progressView != null) { progressView.remove(); }
                    // Any exception while reading the response, such as a missing "storename" or
                    // "orders" key, finishes the activity.
                    try
                    {
                        JSONObject jobj = resp.obj;
                        // The title is set again here so the store name from the response can be
                        // shown as the subtitle.
                        __setWindowTitleAndSubtitle(getString(mode == Mode.StoreOwner ? R.string.customer_orders : R.string.my_order_history),
                                jobj.getString("storename"));
                        processJson(jobj);
                    }
                    catch(Exception ex) { ex.printStackTrace(); finish(); }
                }
                else
                {
                    if(progressView != null) { progressView.retry(new Runnable() { @Override public void run() { loadOrders(); }}); }
                    resp.toastError(ctx);
                    return;
                }
            }
        });
    }

    @Override
    protected void setupPage()
    {
        // Capture scroll
        MyScrollView sv = findViewById(R.id.SV);
        sv.setAlmostScrolledBottomRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                // The check and clear of hasnextpage happen together under the ctx lock, so only
                // one of several scroll callbacks starts a load.
                synchronized (ctx)
                {
                    if(!hasnextpage) { return; }
                    hasnextpage = false;
                    loadOrders();
                }
            }
        });
    }

    /**
     * Appends one page of results to mainContent. The server's timestamp updates the cursor, each
     * order may add a date-group header before its row, and the "hasmore" flag decides whether a
     * load-more marker is added. Rows from earlier pages are never removed.
     */
    private void processJson(final JSONObject jobj) throws JSONException
    {
        LinearLayout mainContent = findViewById(R.id.mainContent);

        // Update last loaded timestamp
        long jlastloadedtimestamp = jobj.getLong("lastloadedtimestamp");
        // Keeps the smaller timestamp: with a cursor of 1600, a response of 1500 moves it to 1500,
        // while 1700 leaves it at 1600.
        if(lastloadedtimestamp == 0 || jlastloadedtimestamp < lastloadedtimestamp)
        { lastloadedtimestamp = jlastloadedtimestamp; }

        // Currency
        String currency = jobj.getString("currency");

        // Orders
        JSONArray jorders = jobj.getJSONArray("orders");
        // An empty "orders" array shows the none-at-the-moment text and leaves hasnextpage
        // unchanged, so no further page is requested.
        if(jorders.length() > 0)
        {
            __removeNoneAtTheMomentTextView(mainContent);
            for(int ix = 0; ix < jorders.length(); ix++)
            {
                final JSONObject jorder = jorders.getJSONObject(ix);
                long jordertimestamp = LeafUtility.convertSqlDateTimeToEpochSeconds(jorder.getString("date"));

                // Now calculate orders by 24 hours, 7 days, 30 days, older ...
                long nowepochseconds = Calendar.getInstance().getTime().getTime() / 1000;
                long onedayseconds = 24 * 60 * 60;
                long sevendaysseconds = 7 * onedayseconds;
                long thirtydaysseconds = 30 * onedayseconds;
                // Groups by age in seconds against the current time. An order 3 days old fails the
                // 86400-second test but passes the 604800-second test, so it gets the "last 7
                // days" header if no header of 7 or wider was added before.
                if(jordertimestamp > nowepochseconds - onedayseconds) // is last 24hours
                {
                    if(titleShownForXDays < 1)
                    {
                        titleShownForXDays = 1;
                        __addDarkGrayTitleTextView(mainContent, String.format(getString(R.string.last_x_hours), "24"));
                    }
                }
                else if(jordertimestamp > nowepochseconds - sevendaysseconds) // is last 7 days
                {
                    if(titleShownForXDays < 7)
                    {
                        titleShownForXDays = 7;
                        __addDarkGrayTitleTextView(mainContent, String.format(getString(R.string.last_x_days), "7"));
                    }
                }
                else if(jordertimestamp > nowepochseconds - thirtydaysseconds) // is last 30 days
                {
                    if(titleShownForXDays < 30)
                    {
                        titleShownForXDays = 30;
                        __addDarkGrayTitleTextView(mainContent, String.format(getString(R.string.last_x_days), "30"));
                    }
                }
                else if(titleShownForXDays > 0 && titleShownForXDays < 99)
                {
                    titleShownForXDays = 99;
                    __addDarkGrayTitleTextView(mainContent, R.string.much_older);
                }

                String ordertype = jorder.getString("type");
                // Coupon entries are skipped entirely in the store owner view. Any type other than
                // "gpcoupon" or "storeorder" adds a header but no row.
                if(ordertype.equals("gpcoupon"))
                {
                    // Coupons are only listed for the customer
                    if(mode != Mode.StoreOwner)
                    {
                        String couponname = jorder.getString("couponname");
                        TextAndThumbnailView order = new TextAndThumbnailView(ctx, mainContent);
                        order.setTopRightMiniText(R.string.coupon);
                        order.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The whole coupon JSON is passed to the coupon screen as a
                                // string.
                                F.openViewCouponActivity(ctx, jorder.toString());
                            }
                        });
                        order.getRightImageView().setupResourcePhoto(R.drawable.qrcode);
                        int padding = LeafUI.convertDpToPx(ctx, 2);
                        order.getRightImageView().setPadding(padding, padding, padding, padding);
                        order.setText(LeafUtility.convertToSmartDateTime(ctx, jorder.getString("date")), couponname, null);
                        mainContent.addView(order.toView());
                    }
                }
                else if(ordertype.equals("storeorder"))
                {
                    TextAndThumbnailView order = new TextAndThumbnailView(ctx, mainContent);
                    int orderuserid = 0; String orderusername = null;
                    // "orderuser" is optional. Without it the row uses user id 0 and a null name,
                    // and nothing is saved to the local database.
                    JSONObject orderuser = jorder.optJSONObject("orderuser");
                    if(orderuser != null)
                    {
                        orderuserid = orderuser.getInt("userid");
                        orderusername = orderuser.getString("name");
                        DB.saveOneUser(ctx, orderuserid, orderusername, orderuser.getString("md5"), orderuser.getString("email"), null);
                    }
                    // Total price and total items
                    int totalitems = jorder.getJSONArray("items").length();
                    double totalprice = jorder.getDouble("totalprice");
                    JSONArray splittedorders = jorder.optJSONArray("splittedorders");
                    // Totals include split orders. For example, a main order with 2 items at 10.00
                    // plus one split order with 1 item at 5.50 shows 3 items and 15.50.
                    if(splittedorders != null && splittedorders.length() > 0)
                    {
                        for(int iy = 0; iy < splittedorders.length(); iy++)
                        {
                            JSONObject splittedorder = splittedorders.getJSONObject(iy);
                            totalprice += splittedorder.getDouble("totalprice");
                            totalitems += splittedorder.getJSONArray("items").length();
                        }
                    }
                    if(mode == Mode.StoreOwner)
                    {
                        order.getLeftImageView().setupProfilePhoto(orderuserid);
                        // The store owner view puts the buyer's photo and name first. The customer
                        // view below starts with the date and has no third line.
                        order.setText(orderusername, LeafUtility.convertToSmartDateTime(ctx, jorder.getString("date")), String.format(getString(R.string.x_items), totalitems + "") + "  \u00b7  " + currency + " " + F.formatPrice2DecimalPoint(totalprice));
                    }
                    else
                    {
                        order.setText(LeafUtility.convertToSmartDateTime(ctx, jorder.getString("date")), String.format(getString(R.string.x_items), totalitems + "") + "  \u00b7  " + currency + " " + F.formatPrice2DecimalPoint(totalprice), null);
                    }
                    order.setTopRightMiniText(R.string.order);
                    order.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent intent = new Intent(ctx, ViewOrderActivity.class);
                            intent.putExtra("orderjson", jorder.toString());
                            // REORDER_TO_FRONT brings an existing ViewOrderActivity forward
                            // instead of stacking another one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            ctx.startActivity(intent);
                        }
                    });
                    // If paid for this order
                    if(jorder.optBoolean("paid"))
                    {
                        // A missing "paid" key counts as unpaid through optBoolean, so no paid box
                        // is shown.
                        order.setRightBoxText(R.string.paid);
                        order.viewHolder.boxright.setBackgroundColor(getResources().getColor(R.color.darkergreen));
                    }
                    mainContent.addView(order.toView());
                }
            }

            // Next page
            hasnextpage = jobj.getBoolean("hasmore");
            // The marker is removed again at the start of the next loadOrders call.
            if(hasnextpage) { __addLoadMoreTextView(mainContent); }
        }
        else
        {
            __addNoneAtTheMomentTextView(mainContent);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resume count
        int resumecount = resumeCount;
    }

    /**
     * When __onBackPressedBehaviors returns false, the press is consumed and the activity stays
     * open.
     */
    @Override
    public void onBackPressed()
    {
        // Back press integrations
        if(!__onBackPressedBehaviors()) { return; }

        // Back pressed
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
