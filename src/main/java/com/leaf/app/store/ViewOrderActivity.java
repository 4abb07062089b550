/*
 * Shows the details of one store order, with an extra card for each order it was split into. The
 * order comes either as JSON in the "orderjson" intent extra or from a request to
 * "store/customer-orders.php" keyed by storeid and orderid; setupPage picks the source, and both
 * paths end in showOrder. showOrder fills the header, owner and payment parts from the orderobj
 * field, and calls addOrder once for the main order and once per "splittedorders" entry. Each
 * addOrder call inflates a card and appends it to ordersLL. The storeid, orderid and orderobj
 * fields are the state shared between these steps.
 */
package com.leaf.app.store;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.CartItem;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both sources of order data end in showOrder, which reveals the scroll view SV once its own steps
 * succeed.
 */
public class ViewOrderActivity extends LeafActivity {

    //temporary data
    private JSONObject orderobj;
    /**
     * Set from the order's "paid" flag, and only when the JSON carries a "storeowner" object.
     */
    private boolean paid;
    /**
     * Starts from the intent extra and is overwritten by showOrder with the value in the order
     * JSON, so reload_order builds its request from the order on screen.
     */
    private int storeid;
    private int orderid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SV is hidden at the end of onCreate, so nothing is visible until showOrder sets it
        // VISIBLE.
        setContentView(R.layout.layout_view_order);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.order);

        __delaySetupPage();

        findViewById(R.id.SV).setVisibility(View.GONE);
    }

    /**
     * Hides the content and posts the store and order ids with mode=customer. It then looks
     * through the returned "orders" array for the entry whose "orderid" equals the field and shows
     * it. If the response is not ok, has no match, or fails to parse, nothing is shown and SV
     * stays hidden. The showPaymentSuccess argument is not read here.
     */
    private void reload_order(boolean showPaymentSuccess) {
        findViewById(R.id.SV).setVisibility(View.GONE);

        final String url = "store/customer-orders.php";
        final String urlparam = "storeid=" + storeid
                + "&orderid=" + orderid
                + "&mode=customer";
        API.postAsyncWithRetryButton(ctx, url, urlparam,
                new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse apiresponse) {
                        // The handler runs after the request finishes, so it stops if ctx is null
                        // rather than touching views.
                        if (ctx == null) {
                            return;
                        }

                        if (apiresponse.ok()) {
                            try {
                                JSONArray orders = apiresponse.obj.getJSONArray("orders");
                                if (orders.length() > 0) {
                                    for (int i = 0; i < orders.length(); i++) {
                                        JSONObject json = orders.getJSONObject(i);
                                        // For example, with orderid 42 and returned ids 40 and 42,
                                        // the second entry is stored and shown.
                                        if (json.getInt("orderid") == orderid) {
                                            //Found it!
                                            orderobj = orders.getJSONObject(i);
                                            showOrder();
                                            // Returns at the first match, so later duplicates of
                                            // the same id are ignored.
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
    }

    @Override
    protected void setupPage() {
        // The JSON extra takes priority over the ids. The ids default to 0 when absent, which
        // fails the "> 0" test below.
        String orderjsonstr = getIntent().getStringExtra("orderjson");
        orderid = getIntent().getIntExtra("orderid", 0);
        storeid = getIntent().getIntExtra("storeid", 0);

        if (orderjsonstr != null) {
            try {
                orderobj = new JSONObject(orderjsonstr);
                showOrder();
            } catch (JSONException e) {
                e.printStackTrace();
                // JSON that can't be parsed closes the screen instead of leaving it blank.
                finish();
            }

        } else if (storeid > 0 && orderid > 0) {
            reload_order(false);

        } else {
            // With no JSON and no usable pair of ids there is nothing to load, so the activity
            // closes.
            finish();
        }
    }

    /**
     * Everything runs in one try that catches any Exception. A missing required key such as
     * "storename", "date", "totalprice" or "remark" stops the rest of the filling. If that happens
     * before SV is made visible, the screen stays empty.
     */
    private void showOrder() {
        try {
            storeid = orderobj.getInt("storeid");
            orderid = orderobj.getInt("orderid");
            __setText(R.id.nameTV, orderobj.getString("storename"));

            Date date = LeafUtility.convertSqlDateTimeToDate(orderobj.getString("date"));
            __setText(R.id.dateTV, LeafUtility.dateformatter_nicedatetime_withday.format(date));

            LinearLayout ordersLL = (LinearLayout) findViewById(R.id.ordersLL);
            // Cleared first so that showing the order again after a reload doesn't stack duplicate
            // cards.
            ordersLL.removeAllViews();

            // The combined total starts from the main order and adds each split order's
            // "totalprice". For example, 10.00 + 5.50 + 4.50 gives 20.00, labelled with the main
            // order's currency.
            double finaltotal = orderobj.getDouble("totalprice");
            addOrder(orderobj);

            JSONArray splittedorders = orderobj.optJSONArray("splittedorders");

            // The combined-total row and the split notice appear only when at least one split
            // order exists. Otherwise both are hidden.
            if (splittedorders != null && splittedorders.length() > 0) {

                for (int i = 0; i < splittedorders.length(); i++) {
                    JSONObject json = splittedorders.getJSONObject(i);
                    addOrder(json);
                    finaltotal += json.getDouble("totalprice");
                }

                __show(R.id.ordersSplittedTV);
                __setText(R.id.ordersSplittedTV, R.string.this_order_is_splitted);

                String currency = orderobj.getString("currency");
                __show(R.id.finalTotalLL);
                View title = findViewById(R.id.finalTotalTitleLL);
                ((TextView) title.findViewById(R.id.text)).setText(R.string.combined_orders);
                __setText(R.id.finalTotalTV, getString(R.string.order_total) + ": "
                        + currency + " " + F.formatPrice2DecimalPoint(finaltotal));

            } else {
                __hide(R.id.finalTotalLL);
                __hide(R.id.ordersSplittedTV);
            }

            String remark = orderobj.getString("remark");
            // "remark" is a required key. An empty remark hides the whole remark block.
            if (remark.length() > 0) {
                __show(R.id.remarkLL);
                __setText(R.id.remarkTV, remark);
            } else {
                __hide(R.id.remarkLL);
            }


            //MERCHANT OR CUSTOMER
            JSONObject storeowner = orderobj.optJSONObject("storeowner");
            JSONObject customer = orderobj.optJSONObject("orderuser");
            // A store owner is preferred over the ordering user. The label says which one is
            // shown, and u can only be null when both are absent, a case the next check handles.
            JSONObject u = storeowner;
            if (u == null) u = customer;
            if (storeowner != null || customer != null) {
                ((TextView)findViewById(R.id.ownerdesc)).setText(storeowner != null ? R.string.store_owner : R.string.customer);

                // A missing or zero userid hides the owner row, so no profile photo or popup is
                // set up without a real id.
                final int uid = u.optInt("userid", 0);

                if(uid > 0) {
                    final String name = u.getString("name");
                    // Caches the user's name, md5 and email locally before the row is filled with
                    // name and photo.
                    DB.saveOneUser(ctx,
                            uid,
                            name,
                            u.getString("md5"),
                            u.getString("email"),
                            null);

                    ((TextView) findViewById(R.id.ownername)).setText(name);
                    ((MyImageView) findViewById(R.id.ownerimg)).setupProfilePhoto(uid, LeafUI.convertDpToPx(ctx, 35));

                    findViewById(R.id.ownerRL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the row opens the user popup limited to the Profile and Chat
                            // options.
                            UI.showUserOptionsPopup(
                                    ctx,
                                    uid,
                                    0,
                                    new UI.UserOptions.Feature[]{
                                            UI.UserOptions.Feature.Profile,
                                            UI.UserOptions.Feature.Chat},
                                    true,
                                    false);
                        }
                    });

                }else {
                    findViewById(R.id.ownerRL).setVisibility(View.GONE);
                }
            }else{
                findViewById(R.id.ownerRL).setVisibility(View.GONE);
            }

            // Reached only if every earlier step succeeded. Failures in the payment part below
            // still leave the content visible.
            View SV = findViewById(R.id.SV);
            SV.setVisibility(View.VISIBLE);

            // A "storeowner" object means the viewer is the customer, and only then is the payment
            // state shown. Merchants never see the paid label.
            if (storeowner != null) {//customer
                paid = orderobj.optBoolean("paid", false);
                if (paid) {
                    __show(R.id.paidtv);

                    // "paiddate" must be present once paid is true. A date that doesn't convert
                    // falls back to the plain "paid" text.
                    Date paiddate = LeafUtility.convertSqlDateTimeToDate(orderobj.getString("paiddate"));
                    if (paiddate != null) {
                        __setText(R.id.paidtv, String.format(getString(R.string.paid_on_x),
                                LeafUtility.dateformatter_nicedatetime_withday.format(paiddate)));
                    } else {
                        __setText(R.id.paidtv, R.string.paid);
                    }
                } else {
                    __hide(R.id.paidtv);
                }

            } else {//merchant
                __hide(R.id.paidtv);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one order card from an order JSON, either the main order or one split order. It fills
     * the delivery-method heading and icon, the status, the price lines, one row per item with its
     * discount and attribute rows, a delivery-cost row and the collection details. The card is
     * added to ordersLL only at the end. A JSONException skips that card, while other exceptions
     * reach showOrder's catch.
     */
    private void addOrder(JSONObject json) {
        try {
            LinearLayout ordersLL = (LinearLayout) findViewById(R.id.ordersLL);
            View view = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_one_view_order, ordersLL, false);

            final String currency = json.getString("currency");
            CartItem.DeliveryMethod deliverymethod = null;
            String f = json.getString("deliverymethod");

            int deliveryMethodStringId = 0;
            int deliveryMethodImgResId = 0;
            // Maps the server's method string to the enum, a label and an icon. An unknown string
            // leaves the enum null and both ids 0. The heading then has no method line, and the
            // collection section is hidden further down.
            if (f.equals("pickup")) {
                deliverymethod = CartItem.DeliveryMethod.Pickup;
                deliveryMethodStringId = R.string.self_pickup_pay_online;
                deliveryMethodImgResId = R.drawable.icon_shopping_bag;

            } else if (f.equals("cashonpickup")) {
                deliverymethod = CartItem.DeliveryMethod.CashOnPickup;
                deliveryMethodStringId = R.string.cash_on_pickup;
                deliveryMethodImgResId = R.drawable.icon_shopping_bag;

            } else if (f.equals("delivery")) {
                deliverymethod = CartItem.DeliveryMethod.Delivery;
                deliveryMethodStringId = R.string.delivery_pay_online;
                deliveryMethodImgResId = R.drawable.icon_truck;

            } else if (f.equals("cashondelivery")) {
                deliverymethod = CartItem.DeliveryMethod.CashOnDelivery;
                deliveryMethodStringId = R.string.cash_on_delivery;
                deliveryMethodImgResId = R.drawable.icon_truck;

            } else if (f.equals("cashoncommunitypickup")) {
                deliverymethod = CartItem.DeliveryMethod.CashOnCommunityPickup;
                deliveryMethodStringId = R.string.cash_on_community_pickup;
                deliveryMethodImgResId = R.drawable.icon_building;
            }

            TextView title = ((TextView) view.findViewById(R.id.titleLL).findViewById(R.id.text));
            // The method label gets a trailing newline so the order number sits on the line below,
            // and only that label is enlarged to 1.1 times its size.
            String deliverytext = deliveryMethodStringId > 0
                    ? getString(deliveryMethodStringId) + "\n"
                    : "";
            title.setText(deliverytext
                    + getString(R.string.order_number) + ": " + json.getString("documentnumber"));
            if (deliverytext.length() > 0) {
                LeafUI.textviewSetRelativeSize(title, deliverytext, (float) 1.1);
            }

            int imgsize_px = LeafUI.convertDpToPx(ctx, 30);
            MyImageView iconimg = (MyImageView) view.findViewById(R.id.imgright);
            // Tints the method icon with the app's secondary colour before it is loaded at 30dp
            // square.
            iconimg.filterColor = getResources().getColor(R.color.appSecondaryColor);
            iconimg.setupResourcePhoto(deliveryMethodImgResId, imgsize_px, imgsize_px);


            //STATUS
            String orderstatus = json.optString("orderstatus", "");
            // Known statuses are matched without regard to case and replaced by localized text.
            // Any other value is shown as sent, and a missing one shows as empty after the label.
            if (orderstatus.toLowerCase().equals("in process")) {
                orderstatus = getString(R.string.in_process);

            } else if (orderstatus.toLowerCase().equals("approved")) {
                orderstatus = getString(R.string.approved);

            } else if (orderstatus.toLowerCase().equals("rejected")) {
                orderstatus = getString(R.string.rejected);

            } else if (orderstatus.toLowerCase().equals("canceled")) {
                orderstatus = getString(R.string.canceled);
            }

            __setText(view, R.id.statusTV,
                    getString(R.string.status) + ": " + orderstatus);




            double subtotal = json.optDouble("subtotal", 0);
            double totaltax = json.optDouble("totaltax", 0);
            double totalprice = json.getDouble("totalprice");

            // Subtotal and tax rows appear only when there is positive tax. With zero or missing
            // tax all four views are hidden and only the total line remains.
            if(totaltax > 0) {
                __setText(view, R.id.subtotaltv, currency + " " + F.formatPrice2DecimalPoint(subtotal));
                __setText(view, R.id.subtotallabeltv, getString(R.string.subtotal) + ":");
                __show(view, R.id.subtotallabeltv);

                __setText(view, R.id.totaltaxtv, currency + " " + F.formatPrice2DecimalPoint(totaltax));
                __setText(view, R.id.totaltaxlabeltv, getString(R.string.tax) + ":");
                __show(view, R.id.totaltaxlabeltv);

            }else{
                __hide(view, R.id.subtotaltv);
                __hide(view, R.id.subtotallabeltv);
                __hide(view, R.id.totaltaxtv);
                __hide(view, R.id.totaltaxlabeltv);
            }

            __setText(view, R.id.totallabeltv, getString(R.string.total) + ":");
            __setText(view, R.id.totaltv, currency + " " + F.formatPrice2DecimalPoint(totalprice));

            LinearLayout itemsLL = (LinearLayout) view.findViewById(R.id.itemsLL);
            itemsLL.removeAllViews();

            // "items" is required. An order without it throws, and its card is not added.
            JSONArray items = json.getJSONArray("items");
            if (items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    View itemview = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_two_textview, itemsLL, false);
                    if (true) {
                        String photourl = item.getString("photo");
                        // The thumbnail loads only from the cache under the "sprod-" prefix.
                        // Tapping opens the full photo only if the cached file exists. For
                        // example, a URL ending in "abc.jpg" is looked up as "sprod-abc.jpg" in
                        // the cache directory.
                        if (photourl.length() > 0) {
                            int imgsize = LeafUI.convertDpToPx(ctx, 33);
                            MyImageView iv = (MyImageView)itemview.findViewById(R.id.img);
                            iv.setVisibility(View.VISIBLE);
                            iv.setupUrlPhoto_CacheOnly(photourl, 0, "sprod-", imgsize, imgsize);
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String BASEFILENAME = LeafUtility.getFilenameFromPath(photourl);
                                    File file = new File(ctx.getCacheDir(), "sprod-" + BASEFILENAME);
                                    if(file.exists()){
                                        F.openViewPhotoActivity_WebPhoto(ctx, photourl, file);
                                    }
                                }
                            });
                        }
                    }
                    int quantity = item.getInt("quantity");
                    ((TextView) itemview.findViewById(R.id.text)).setText(item.getString("name") + " x " + quantity);
                    // The right-hand amount uses the price before discount times quantity. For
                    // example, 3 × 2.50 shows 7.50 beside "2.50 each", and any discount gets its
                    // own negative row below.
                    final double unitprice = item.getDouble("unitprice_beforediscount");
                    ((TextView) itemview.findViewById(R.id.textright)).setText(currency
                            + F.formatPrice2DecimalPoint(item.getInt("quantity") * unitprice));
                    ((TextView) itemview.findViewById(R.id.textright)).setVisibility(View.VISIBLE);
                    ((TextView) itemview.findViewById(R.id.text2)).setTextColor(Color.GRAY);
                    ((TextView) (itemview.findViewById(R.id.text2))).setText(
                            String.format(getString(R.string.x_each), currency + " " + F.formatPrice2DecimalPoint(unitprice)));
                    itemsLL.addView(itemview);


                    //DISCOUNT
                    int leafpointsused = item.optInt("leafpoints");

                    double totalDiscount = item.optDouble("totaldiscount", 0);
                    // A discount row is added only for a positive "totaldiscount". Its label names
                    // the points used when "leafpoints" is above 0.
                    if (totalDiscount > 0) {
                        itemview = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_two_textview, itemsLL, false);

                        String discountDesc = getString(R.string.discount);
                        if (leafpointsused > 0) {
                            discountDesc = String.format(getString(R.string.discount_using_x_leaf_points), leafpointsused + "");
                        }
                        ((TextView) itemview.findViewById(R.id.text)).setText("  +  " + discountDesc);

                        ((TextView) itemview.findViewById(R.id.textright)).setVisibility(View.VISIBLE);
                        ((TextView) itemview.findViewById(R.id.textright)).setText("- " + currency + " " + F.formatPrice2DecimalPoint(totalDiscount));

                        itemview.findViewById(R.id.text2).setVisibility(View.GONE);

                        itemsLL.addView(itemview);
                    }


                    //ATTRIBUTES
                    JSONArray attributes = item.optJSONArray("attributes");
                    if (attributes != null && attributes.length() > 0) {

                        // Each attribute row repeats the item quantity in its text but shows the
                        // attribute's "price" as sent, without multiplying it.
                        for (int j = 0; j < attributes.length(); j++) {
                            JSONObject attr = attributes.getJSONObject(j);
                            double attr_linetotal = attr.getDouble("price");

                            itemview = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_two_textview, itemsLL, false);
                            ((TextView) itemview.findViewById(R.id.text)).setText("  +  " + attr.getString("name") + " x " + quantity);

                            ((TextView) itemview.findViewById(R.id.textright)).setVisibility(View.VISIBLE);
                            ((TextView) itemview.findViewById(R.id.textright)).setText(currency + " "
                                    + F.formatPrice2DecimalPoint(attr_linetotal));

                            itemview.findViewById(R.id.text2).setVisibility(View.GONE);

                            itemsLL.addView(itemview);
                        }
                    }
                }

                // The delivery-cost row is added for home delivery and community pickup. Because
                // this block sits inside the items check, an order with no items gets no such row.
                if (deliverymethod == CartItem.DeliveryMethod.CashOnDelivery
                        || deliverymethod == CartItem.DeliveryMethod.Delivery
                        || deliverymethod == CartItem.DeliveryMethod.CashOnCommunityPickup) {

                    double deliverylocationcost = json.getDouble("deliverylocationcost");
                    double deliveryweightcost = json.getDouble("deliveryweightcost");
                    double delivery_total = deliverylocationcost + deliveryweightcost;
                    // A negative sum is clamped to zero, which switches the label to free
                    // delivery. For example, 3.00 + (-5.00) = -2.00 becomes 0.00.
                    if (delivery_total < 0) delivery_total = 0;

                    View itemview = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_two_textview, itemsLL, false);
                    ((TextView) itemview.findViewById(R.id.text)).setText("  +  " + getString(
                            (delivery_total > 0) ? R.string.delivery_cost : R.string.free_delivery));

                    ((TextView) itemview.findViewById(R.id.textright)).setVisibility(View.VISIBLE);
                    ((TextView) itemview.findViewById(R.id.textright)).setText(
                            currency + " " + F.formatPrice2DecimalPoint(delivery_total));

                    itemview.findViewById(R.id.text2).setVisibility(View.GONE);

                    itemsLL.addView(itemview);
                }
            }

            if (deliverymethod == CartItem.DeliveryMethod.Delivery
                    || deliverymethod == CartItem.DeliveryMethod.CashOnDelivery) {
                //the order is a "delivery"
                __setText(view, R.id.collectionTitleTV, getString(R.string.delivery));

                String deliveryaddr = json.optString("deliveryaddress");
                // The arrival window is appended only when this lookup returns an object. Its
                // "HH:mm" times are reformatted as a start–end range.
                JSONObject deliveryarrivaltime = F.getSingleJsonObjectByKey(json, "deliveryarrivaltime");
                if (deliveryarrivaltime != null) {
                    Date start = LeafUtility.convertStringToDate(deliveryarrivaltime.getString("starttime"), "HH:mm");
                    Date end = LeafUtility.convertStringToDate(deliveryarrivaltime.getString("endtime"), "HH:mm");
                    deliveryaddr += "\n\n"
                            + getString(R.string.desired_delivery_arrival_time)
                            + "\n" + LeafUtility.dateformatter_nicetime.format(start)
                            + " - " + LeafUtility.dateformatter_nicetime.format(end);
                }

                // "deliverytrackingurl" is required for delivery orders. An empty value just
                // leaves the tracking lines out.
                String deliveryTrackingUrl = json.getString("deliverytrackingurl");
                if (deliveryTrackingUrl.length() > 0) {
                    deliveryaddr += "\n\n" + getString(R.string.shipment_tracking_url)
                            + "\n" + deliveryTrackingUrl;
                }

                __setText(view, R.id.collectionTV, deliveryaddr);

                TextView tv = (TextView)view.findViewById(R.id.collectionTV);
                // Bolds the two heading strings wherever they occur in the composed text.
                LeafUI.textviewMakeBold(tv, getString(R.string.desired_delivery_arrival_time));
                LeafUI.textviewMakeBold(tv, getString(R.string.shipment_tracking_url));

            } else if (deliverymethod == CartItem.DeliveryMethod.CashOnCommunityPickup) {
                __setText(view, R.id.collectionTitleTV, getString(R.string.community_pickup_location));

                String addr = json.optString("communitypickupcompany");
                JSONObject pickuparrivaltime2 = F.getSingleJsonObjectByKey(json, "communitypickuparrivaltime");
                if (pickuparrivaltime2 != null) {
                    Date start = LeafUtility.convertStringToDate(pickuparrivaltime2.getString("starttime"), "HH:mm");
                    Date end = LeafUtility.convertStringToDate(pickuparrivaltime2.getString("endtime"), "HH:mm");
                    addr += "\n\n"
                            + getString(R.string.desired_community_pickup_arrival_time)
                            + "\n" + LeafUtility.dateformatter_nicetime.format(start)
                            + " - " + LeafUtility.dateformatter_nicetime.format(end);
                }

                __setText(view, R.id.collectionTV, addr);

                LeafUI.textviewMakeBold((TextView)view.findViewById(R.id.collectionTV),
                        "" + getString(R.string.desired_community_pickup_arrival_time));

            } else if (deliverymethod == CartItem.DeliveryMethod.CashOnPickup
                    || deliverymethod == CartItem.DeliveryMethod.Pickup) {
                //the order is "self pick up"
                __setText(view, R.id.collectionTitleTV, getString(R.string.self_pickup));

                // The pickup time is converted to a Date and back to SQL datetime text for
                // convertToSmartDateTime. If conversion gives null, the no-specific-time text is
                // shown.
                Date pickuptime = LeafUtility.convertSqlDateTimeToDate(json.getString("pickuptime"));
                if (pickuptime != null) {
                    String selectedTime = LeafUtility.convertToSmartDateTime(ctx, LeafUtility.dateformatter_sqldatetime.format(pickuptime));
                    __setText(view, R.id.collectionTV, String.format(getString(R.string.selected_pickup_at_x), selectedTime));
                } else {
                    __setText(view, R.id.collectionTV, getString(R.string.no_specific_time));
                }

            } else {
                // With an unrecognised delivery method, neither a heading nor collection text is
                // shown.
                __hide(view, R.id.collectionTitleTV);
                __hide(view, R.id.collectionTV);
            }
            // Added last, so a card whose JSON failed earlier never appears half-filled.
            ordersLL.addView(view);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // When __onBackPressedBehaviors returns false, the press is consumed and the activity
        // stays open.
        if(!__onBackPressedBehaviors()){
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
