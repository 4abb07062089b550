/*
 * Shows one store product, looked up by the "productid" intent extra inside a store parsed from
 * the static storejson string, and lets the user put it in the cart. onCreate parses the store and
 * product, and setupPage fills in the gallery, prices, leaf-point savings, owner, delivery,
 * specifications and refund sections; it also posts a view count at most once every five minutes
 * per product. The order button opens a quantity dialog built around a fresh currentCartItem. That
 * dialog can hand off to an attribute dialog and to a delivery-method dialog, and both bring it
 * back when they close. A second press of its submit button, once a delivery method is chosen,
 * adds the item to the cart and refreshes the cart badge. The dialogs and cart item live in
 * fields, so the listeners can reach one another and onDestroy can dismiss whatever is still open.
 */
package com.leaf.app.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.CartItem;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.Store;
import com.leaf.app.obj.StoreDeliveryCostRange;
import com.leaf.app.obj.StoreDeliveryLocation;
import com.leaf.app.obj.StoreProduct;
import com.leaf.app.obj.StoreProductAttribute;
import com.leaf.app.settings.PersonalInfoActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.app.wallet.WalletActivity;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.ExpandableView;
import com.leaf.common.uiobject.PhotoGalleryView;
import com.leaf.common.view.MyScrollView;
import com.leaf.common.view.WrapHeightWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the parsed store and product for the life of the screen. Each dialog is held in a field so
 * that dismiss listeners can reshow the quantity dialog and onDestroy can close whatever is still
 * open.
 */
public class ViewStoreProductActivity extends LeafActivity{
    /**
     * Taken from storeObj by id in onCreate. The setup and dialog code reads it without a null
     * check.
     */
    public StoreProduct productObj;
    public Store storeObj;
    private PhotoGalleryView photoGalleryView; // null == not initialized
    /**
     * Replaced on every openCart and set back to null in its dismiss listener, so onResume only
     * forwards to a dialog that is still showing.
     */
    private CartDialog cartDialog;
    /**
     * Length of this store's stored cart items JSON array, or 0 when there are none or they fail
     * to parse. It drives the count on top button 2.
     */
    private int cartItemsCnt;
    private Dialog quantityDialog;
    /**
     * Created anew each time the quantity dialog opens. The attribute dialog appends attribute ids
     * to it, the delivery dialog sets its delivery method, and the final submit fills in quantity
     * and leaf points before it is added to the cart.
     */
    private CartItem currentCartItem;
    private Dialog deliveryOrPickupDialog;
    private Dialog attrDialog;
    /**
     * Static, so the caller must assign it before starting the activity and every instance shares
     * it. onCreate finishes at once when it is null.
     */
    public static String storejson;
    private ExpandableView deliveryExpandable, specsExpandable, refundExpandable;
    /**
     * Read from the "inadvertisedrange" extra with its own initial false as default, so the order
     * button stays hidden unless the caller passes true.
     */
    private boolean inAdvertiseRange;
    /**
     * Set to true each time the quantity dialog opens and cleared only when the delivery dialog's
     * submit finds a chosen option. The quantity submit button branches on it, and the delivery
     * dialog's dismiss listener checks it to decide whether to reshow the quantity dialog.
     */
    private boolean needToAskDeliveryMethod;
    /**
     * One-shot request from the "addtocart" extra to press the order button once the page is set
     * up. setupPage resets it after use.
     */
    private boolean addToCartOnInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_view_store_product);
        __setSideMenuAndBackBtn(false,true);
        __setupWindowTitle(R.string.products);
        findViewById(R.id.btmFloatLL).setVisibility(View.GONE);
        findViewById(R.id.mainContent).setVisibility(View.INVISIBLE);
        __showTopImageButton(2, false);
        __showTopImageButton(1, false);

        // A missing extra gives 0, which the check below treats as invalid and closes the screen.
        int productId = getIntent().getIntExtra("productid",0);
        addToCartOnInit = getIntent().getBooleanExtra("addtocart",false);
        inAdvertiseRange = getIntent().getBooleanExtra("inadvertisedrange", inAdvertiseRange);
        if(productId <= 0 || storejson == null) {
            finish();
            return;
        }
        // setupPage reads storeObj and productObj, so both are assigned before __delaySetupPage is
        // called. A parse failure closes the screen instead.
        try {
            storeObj = Store.fromJSONObject(new JSONObject(storejson));
            productObj = storeObj.getStoreProductById(productId);
            __updateWindowTitle(productObj.productName);
            __delaySetupPage();
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
    }


    /**
     * Maps product id to the last time a view was posted for it. Because it is static, the
     * throttle holds across instances of this screen within one process, and it gains one entry
     * per distinct product viewed.
     */
    private static LinkedHashMap<Integer,Long> productLastView;
    @Override
    protected void setupPage() {
        // Top button 2 opens the cart. updateCartItemCount then shows the number of items on the
        // same button.
        __setupTopImageButton(2, R.drawable.icon_cart, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCart();
            }
        });
        updateCartItemCount();

        // Created lazily on the first setup in the process and kept afterwards.
        if(productLastView==null){
            productLastView = new LinkedHashMap<>();
        }
        { // register product view count
            boolean recordView = true;
            // A repeat view is counted only after 5 * 60000 = 300000 ms. For example, reopening
            // after 3 minutes gives a difference of 180000, so nothing is posted; reopening after
            // 6 minutes posts again and resets the timestamp.
            if(productLastView.containsKey(productObj.productId) && System.currentTimeMillis()-productLastView.get(productObj.productId) < 5*60000){
                // less than 5 mins
                recordView = false;
                F.log("product last view within 5 mins");
            }
            if(recordView){
                productLastView.put(productObj.productId, System.currentTimeMillis());
                // No response handler is given, so the outcome of the view post is ignored.
                API.postAsync(ctx, "store/store-view.php", "productid="+ productObj.productId, null);
            }
        }

        // One try covers all the sections because the owner fields throw JSONException. A failure
        // skips the sections after it, but mainContent is still made visible at the end.
        try {
            ((TextView) findViewById(R.id.producttitle)).setText(productObj.productName);
            ((WrapHeightWebView)findViewById(R.id.productdescWebView)).setHtml(productObj.productDesc);

            // setup favorite button
            updateFavoriteBtn(StoreProduct.isFavoriteProduct(productObj.productId));

            // init picture gallery
            if(photoGalleryView==null){
                // The gallery is created once and added to mainContent with a fixed height of
                // 240dp. Later calls only replace its photo list.
                photoGalleryView = new PhotoGalleryView(ctx, (ViewGroup) findViewById(R.id.mainContent), 0);
                photoGalleryView.customHeightPx = LeafUI.convertDpToPx(ctx,240);
            }
            // "sprod-" is the same prefix showProductAttributeDialog uses when it looks up cached
            // attribute photos in the cache directory.
            photoGalleryView.setPhotoUrls(productObj.productPhotoUrls, "sprod-");

            // check for leaf points
            if (productObj.maxLeafPoints > 0 && storeObj.leafPointsValue > 0) {
                findViewById(R.id.leafPointsRL).setVisibility(View.VISIBLE);
                __setText(R.id.saveTV, String.format(getString(R.string.save_x_using),
                        storeObj.storeCurrency + " " + F.formatPrice2DecimalPointOrNone(((double) productObj.maxLeafPoints) / storeObj.leafPointsValue)));
                __setText(R.id.leafPointsNeededTV, "x " + productObj.maxLeafPoints);
                findViewById(R.id.leafPointsHelpImg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LeafUI.showPrompt(ctx, getString(R.string.help), getString(R.string.explain_leafpoints),
                                String.format(getString(R.string.goto_x),getString(R.string.wallet)), getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        F.openActivity(ctx, WalletActivity.class);
                                    }
                                }, null);
                    }
                });
            } else {
                findViewById(R.id.leafPointsRL).setVisibility(View.GONE);
            }

            // product price(s)
            {
                double normalPrice = productObj.normalPrice, discountedPrice = productObj.discountedPrice;
                // A non-positive normal price hides the whole price block, discount included.
                if (normalPrice > 0) {
                    findViewById(R.id.priceRL).setVisibility(View.VISIBLE);
                    TextView normalpricetv = findViewById(R.id.normalpricetv);
                    normalpricetv.setVisibility(View.VISIBLE);
                    normalpricetv.setText(storeObj.storeCurrency + " " + F.formatPrice2DecimalPointOrNone(normalPrice));
                    // A discount is shown only when it is positive and strictly below the normal
                    // price. Otherwise the else branch shows the normal price alone.
                    if (discountedPrice > 0 && discountedPrice < normalPrice) {
                        normalpricetv.setPaintFlags(normalpricetv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        normalpricetv.setTextColor(Color.GRAY);
                        TextView discpricetv = findViewById(R.id.discountedpricetv);
                        discpricetv.setVisibility(View.VISIBLE);
                        String discPriceStr = storeObj.storeCurrency + " " + F.formatPrice2DecimalPointOrNone(discountedPrice);
                        discpricetv.setText(discPriceStr);
                        LeafUI.textviewMakeBold(discpricetv,discPriceStr);
                        LeafUI.textviewSetColor(discpricetv,discPriceStr,getResources().getColor(R.color.leafblue));
                        TextView discountpercTV = findViewById(R.id.discountedperctv);
                        discountpercTV.setVisibility(View.VISIBLE);
                        // Rounding the paid ratio up rounds the percentage down, so the shown
                        // discount never exceeds the real one. For example, normal 20 and
                        // discounted 15 give ceil(75.0) = 75, so 25%. Normal 20 and discounted
                        // 13.37 give ceil(66.85) = 67, so 33%.
                        int discountPerc = 100-(int)Math.ceil(discountedPrice*100.0/normalPrice);
                        discountpercTV.setText(getString(R.string.discount)+"\n"+discountPerc+"%");
                    } else {
                        // Clears only the strike-through bit, keeping any other paint flags, so a
                        // plain price never shows the struck style.
                        normalpricetv.setPaintFlags(normalpricetv.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        normalpricetv.setTextColor(Color.DKGRAY);
                        findViewById(R.id.discountedpricetv).setVisibility(View.GONE);
                        findViewById(R.id.discountedperctv).setVisibility(View.GONE);
                    }
                    // The unit of measurement is read without a null check. An empty value hides
                    // the "per" label.
                    if (productObj.unitOfMeasurement.length() > 0) {
                        ((TextView) findViewById(R.id.uomtv)).setText(String.format(getString(R.string.per_x), productObj.unitOfMeasurement));
                        findViewById(R.id.uomtv).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.uomtv).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.priceRL).setVisibility(View.GONE);
                }
            }

            // product owner
            if (storeObj.storeOwner != null) {
                findViewById(R.id.productOwnerLL).setVisibility(View.VISIBLE);
                // The owner is a JSON object. A missing "userid" or "name" throws JSONException,
                // which skips the rest of setup through the catch below.
                final int uid = storeObj.storeOwner.getInt("userid");
                String name = storeObj.storeOwner.getString("name");
                MyImageView ownerimg = findViewById(R.id.ownerimg);
                ownerimg.setBackgroundColor(Color.parseColor("#f1f1f1"));
                String photourl = ctx.getString(R.string.appspecific_cloud_api_url) + "user/get-profile-photo.php?userid=" + uid + "&thumbnail=1";
                int dpsz = LeafUI.convertDpToPx(ctx,30);
                // The profile thumbnail is loaded with the cache-only photo call at 30dp square,
                // with a placeholder image as fallback.
                ownerimg.setupUrlPhoto_CacheOnly(photourl, R.drawable.no_profile_photo,"user-",dpsz,dpsz);
                ((TextView) findViewById(R.id.ownername)).setText(name);
                ((TextView) findViewById(R.id.ownerdesc)).setText(R.string.contact_owner);
                findViewById(R.id.product_owner).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the owner opens a user popup limited to the profile and chat
                        // features.
                        UI.showUserOptionsPopup(ctx,uid,0,
                                new UI.UserOptions.Feature[]{UI.UserOptions.Feature.Profile, UI.UserOptions.Feature.Chat},
                                true,false);
                    }
                });
            } else {
                findViewById(R.id.productOwnerLL).setVisibility(View.GONE);
            }

            // order btn ( if any )
            if (inAdvertiseRange && productObj.allowOrder && productObj.hasAtLeastOneDeliveryMethod()) {
                findViewById(R.id.btmFloatLL).setVisibility(View.VISIBLE);
                findViewById(R.id.orderbtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ordering requires a phone number, a name and a legal name. If any is
                        // empty, the user is offered the personal info screen instead of the
                        // quantity dialog. REORDER_TO_FRONT brings an existing instance of that
                        // screen forward.
                        if (Settings.phonenumber.length() == 0 || Settings.name.length() == 0 || Settings.legalname.length() == 0) {
                            LeafUI.showPrompt(ctx, R.string.edit_profile,
                                    R.string.need_userinfo_storeorder, R.string.edit, R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(ctx, PersonalInfoActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(intent);
                                        }
                                    }, null);
                        } else {
                            showQuantityDialog();
                        }
                    }
                });
            } else {
                findViewById(R.id.btmFloatLL).setVisibility(View.GONE);
            }
            if(addToCartOnInit){
                // If the order conditions above failed, no click listener was set on orderbtn, so
                // this programmatic click opens nothing. The flag is cleared so the click fires
                // only once.
                findViewById(R.id.orderbtn).performClick();
                addToCartOnInit = false;
            }

            // init delivery expandable
            deliveryExpandable = ExpandableView.initFromView(ctx, (ViewGroup) findViewById(R.id.delivery_expandable), getString(R.string.delivery_info));
            deliveryExpandable.hideBorderBtm();
            deliveryExpandable.clearChildViews();
            // Delivery details are shown only when delivery or cash on delivery is allowed and the
            // store lists at least one location. Otherwise the section shows "no information", or
            // an unexpandable "no" when neither method is allowed.
            if (productObj.allowDelivery || productObj.allowCashOnDelivery) {
                if (storeObj.deliveryLocations != null && storeObj.deliveryLocations.size() > 0) {
                    if (productObj.allowCashOnDelivery) {
                        TextView cashOnDeliveryTV = __addCenterTextView(null, R.string.support_cash_on_delivery, null, false);
                        cashOnDeliveryTV.setBackgroundColor(Color.TRANSPARENT);
                        cashOnDeliveryTV.setTextColor(Color.parseColor("#333333"));
                        deliveryExpandable.addExpandableChildView(cashOnDeliveryTV);
                    }
                    // The time and cost-range views of the inflated layout start hidden.
                    // showShippingCost reveals and fills them once a location is chosen.
                    View deliverychildview = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_3_location_spinners, deliveryExpandable.view, false);
                    deliverychildview.findViewById(R.id.timeTV).setVisibility(View.GONE);
                    deliverychildview.findViewById(R.id.rangeLL).setVisibility(View.GONE);
                    Spinner countrySpinner = deliverychildview.findViewById(R.id.countrySpinner), stateSpinner = deliverychildview.findViewById(R.id.stateSpinner), citySpinner = deliverychildview.findViewById(R.id.citySpinner);
                    // The country, state and city spinners are built from the store's delivery
                    // locations with no preselection. Each selection calls showShippingCost with
                    // the matching location.
                    StoreUtils.buildDeliveryLocationSpinners(ctx, storeObj.deliveryLocations, null, null, null,
                            countrySpinner, stateSpinner, citySpinner,
                            new StoreUtils.DeliveryLocationSelected() {
                                @Override
                                public void onSelected(StoreDeliveryLocation deliveryLocationObj) {
                                    showShippingCost(deliveryLocationObj);
                                }
                            }, false);
                    deliveryExpandable.addExpandableChildView(deliverychildview);

                    // A non-empty shipping policy is added below the spinners as left-aligned text
                    // with 15dp side and bottom padding.
                    if (storeObj.shippingPolicy != null && storeObj.shippingPolicy.length() > 0) {
                        TextView infoTV = __addCenterTextView(null, storeObj.shippingPolicy, null, false);
                        infoTV.setGravity(Gravity.LEFT);
                        infoTV.setTextColor(Color.parseColor("#333333"));
                        infoTV.setBackgroundColor(Color.TRANSPARENT);
                        int padding = LeafUI.convertDpToPx(ctx, 15);
                        infoTV.setPadding(padding, infoTV.getPaddingTop(), padding, padding);
                        deliveryExpandable.addExpandableChildView(infoTV);
                    }
                } else {
                    deliveryExpandable.setExpandableText(getString(R.string.no_information));
                }
            } else {
                deliveryExpandable.setUnexpandableRightText(getString(R.string.no));
            }

            // init specs expandable
            specsExpandable = ExpandableView.initFromView(ctx, (ViewGroup) findViewById(R.id.specs_expandable), getString(R.string.specifications));
            // The specifications text puts the weight line first, followed by the specification
            // text on a new line. When neither exists, it falls back to "no information".
            String content = "";
            if (productObj.weight > 0)
                content += getString(R.string.weight) + ": " + F.formatPrice2DecimalPoint(productObj.weight) + "KG";
            if (productObj.specifications != null && productObj.specifications.length() > 0) {
                if (content.length() > 0) content += "\n";
                content += productObj.specifications;
            }
            if (content.length() == 0) content = getString(R.string.no_information);
            specsExpandable.setExpandableText(content);

            // init refund expandable
            refundExpandable = ExpandableView.initFromView(ctx, (ViewGroup) findViewById(R.id.refund_expandable), getString(R.string.refund_policy));
            // When a refund policy exists, the specs section's bottom border is hidden, so the two
            // sections read as one block. Otherwise the refund section is hidden.
            if(storeObj.refundPolicy!=null && storeObj.refundPolicy.length()>0){
                specsExpandable.hideBorderBtm();
                refundExpandable.setExpandableText(storeObj.refundPolicy);
                refundExpandable.show();
            }else {
                refundExpandable.hide();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached whether or not the try above completed, so the page is revealed even after a
        // JSON error.
        findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the delivery time and cost views of the inflated location layout for the chosen
     * location. A null location or one without cost ranges hides both views instead.
     */
    private void showShippingCost(StoreDeliveryLocation deliveryLocationObj) {
        if (deliveryExpandable == null) return;
        if (deliveryLocationObj == null || deliveryLocationObj.costRanges == null || deliveryLocationObj.costRanges.size() == 0) {
            deliveryExpandable.view.findViewById(R.id.timeTV).setVisibility(View.GONE);
            deliveryExpandable.view.findViewById(R.id.rangeLL).setVisibility(View.GONE);
            return;
        }
        deliveryExpandable.view.findViewById(R.id.timeTV).setVisibility(View.VISIBLE);
        deliveryExpandable.view.findViewById(R.id.rangeLL).setVisibility(View.VISIBLE);
        String timestr = getString(R.string.delivery_time)+": ";
        // Integer division picks the unit. For example, 200 hours exceeds 168, so it shows
        // 200/24/7 = 1 week. 30 hours shows 30/24 = 1 day. 24 hours is not above 24, so it stays
        // "24 hours".
        if (deliveryLocationObj.hours > 24 * 7) {
            timestr += String.format(getString(R.string.x_weeks), "" + (deliveryLocationObj.hours / 24 / 7));
        } else if (deliveryLocationObj.hours > 24) {
            timestr += String.format(getString(R.string.x_days), "" + (deliveryLocationObj.hours / 24));
        } else {
            timestr += String.format(getString(R.string.x_hours), "" + deliveryLocationObj.hours);
        }
        ((TextView) deliveryExpandable.view.findViewById(R.id.timeTV)).setText(timestr);
        LinearLayout rangeLL = deliveryExpandable.view.findViewById(R.id.rangeLL);
        // A single range needs no table. Its cost is put in front of the time text, and the range
        // list stays hidden.
        if (deliveryLocationObj.costRanges.size() == 1) {
            rangeLL.setVisibility(View.GONE);
            double cost = deliveryLocationObj.costRanges.get(0).cost;
            ((TextView) deliveryExpandable.view.findViewById(R.id.timeTV)).setText(getString(R.string.delivery_cost)+": "+storeObj.storeCurrency+" "+F.formatPrice2DecimalPoint(cost)+"\n"+timestr);
        } else {
            // Two or more ranges produce a bold header row followed by one row per range, with the
            // order total threshold on the left and the cost on the right. The rows are rebuilt on
            // every selection.
            rangeLL.setVisibility(View.VISIBLE);
            rangeLL.removeAllViews();
            View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_two_textview, rangeLL, false);
            ((TextView) v.findViewById(R.id.text)).setText(Html.fromHtml("<b>" + getString(R.string.total_above) + "</b>"));
            ((TextView) v.findViewById(R.id.textright)).setText(Html.fromHtml("<b>" + getString(R.string.delivery_cost) + "</b>"));
            v.setClickable(false);
            v.setBackgroundColor(Color.WHITE);
            v.findViewById(R.id.textright).setVisibility(View.VISIBLE);
            v.findViewById(R.id.text2).setVisibility(View.GONE);
            rangeLL.addView(v);
            for (final StoreDeliveryCostRange rangeObj : deliveryLocationObj.costRanges) {
                View v2 = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_two_textview, rangeLL, false);
                ((TextView) v2.findViewById(R.id.text)).setText(storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(rangeObj.orderTotalMoreThan));
                ((TextView) v2.findViewById(R.id.textright)).setText((rangeObj.cost <= 0) ? getString(R.string.free) : (storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(rangeObj.cost)));
                v2.setClickable(false);
                v2.setBackgroundColor(Color.WHITE);
                v2.findViewById(R.id.textright).setVisibility(View.VISIBLE);
                v2.findViewById(R.id.text2).setVisibility(View.GONE);
                rangeLL.addView(v2);
            }
        }
    }

    /**
     * Draws the star for the given state and binds both favorite buttons to a listener that
     * captures that state. Each click therefore toggles relative to the state last drawn, and the
     * redraw rebinds the listener for the next click.
     */
    private void updateFavoriteBtn(final boolean isFav) {
        int dpsz = LeafUI.convertDpToPx(ctx,40);
        ImageButton favbtn = findViewById(R.id.product_favbtn);
        favbtn.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(),
                isFav ? R.drawable.icon_star_blue : R.drawable.icon_star_empty, dpsz, dpsz));
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button and the stored flag change at once, before the server replies. The
                // response handler puts both back if the request fails.
                updateFavoriteBtn(!isFav);
                StoreProduct.setFavoriteProduct(productObj.productId,!isFav);
                // fav is 1 when adding and 0 when removing. This is the opposite of the state
                // captured before the click.
                String params = "storeid="+storeObj.storeId+"&productid="+productObj.productId+"&fav="+(isFav?0:1);
                API.postAsync(ctx, "store/favorite.php", params, new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse response) {
                        // A null ctx means there is nothing left to update, so the response is
                        // dropped.
                        if(ctx==null) return;
                        if(response.ok()){
                            if(!isFav) {
                                LeafUtility.toast(ctx, R.string.added_fav);
                            }
                        } else {
                            // revert to the previous favorite state
                            StoreProduct.setFavoriteProduct(productObj.productId,isFav);
                            try {
                                updateFavoriteBtn(isFav);
                            } catch (Exception ignored){}
                        }
                    }
                });
            }
        };
        favbtn.setOnClickListener(onClickListener);
        // The bottom favorite button is offered only while the product is not yet a favorite.
        findViewById(R.id.btm_favbtn).setVisibility(isFav?View.GONE:View.VISIBLE);
        findViewById(R.id.btm_favbtn).setOnClickListener(onClickListener);
    }

    /**
     * Any cart dialog already open is dismissed before a new one is made. On dismiss the cart
     * count is re-read, since the cart may have changed inside the dialog, and the field is
     * cleared.
     */
    private void openCart() {
        if (cartDialog != null) {
            cartDialog.dismiss();
        }
        cartDialog = new CartDialog(ctx);
        cartDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    updateCartItemCount();
                } catch (Exception ignored) {
                }
                cartDialog = null;
            }
        });
    }

    private void showQuantityDialog(){
        // Stock 0 means out of stock. A negative stock value is treated as not tracked: it passes
        // this check and does not limit the order.
        if (productObj.stockQuantity == 0) {
            LeafUI.showMessageBox(ctx, R.string.sorry, R.string.product_out_of_stock, null);
            return;
        }
        currentCartItem = new CartItem();
        currentCartItem.productId = productObj.productId;
        // maxOrder 0 means no product limit, and tracked stock then caps it. For example, maxOrder
        // 0 with stock 8 gives 8. maxOrder 5 with stock 8 gives 5. Stock -1 with maxOrder 0 stays
        // 0, which means unlimited.
        final int minorder = Math.max(1, productObj.minOrder);
        int maxorder = productObj.maxOrder; // 0 = unlimited
        if (productObj.stockQuantity >= 0) {
            maxorder = (productObj.maxOrder == 0) ? productObj.stockQuantity : Math.min(productObj.maxOrder, productObj.stockQuantity);
        }
        final int maxOrderLimit = maxorder;
        currentCartItem.maxLeafPoints = productObj.maxLeafPoints;
        // The unit price is the discounted price when it is valid, the same rule as the page
        // display, and otherwise the normal price. With no positive normal price, the CartItem
        // default is kept.
        if (productObj.normalPrice > 0) {
            currentCartItem.unitPrice = productObj.normalPrice;
            if (productObj.discountedPrice > 0 && productObj.discountedPrice < productObj.normalPrice) {
                currentCartItem.unitPrice = productObj.discountedPrice;
            }
        }
        quantityDialog = new Dialog(ctx);
        quantityDialog.setCanceledOnTouchOutside(false);
        quantityDialog.setCancelable(true);
        quantityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        quantityDialog.setContentView(R.layout.dialog_quantity);
        quantityDialog.findViewById(R.id.lowstockTV).setVisibility(View.GONE);
        // The low-stock note needs tracked stock as well as the product's warning flag.
        if (productObj.stockQuantity >= 0 && productObj.lowStockWarning) {
            ((TextView) quantityDialog.findViewById(R.id.lowstockTV)).setText(String.format(getString(R.string.low_in_stock_x_left), "" + productObj.stockQuantity));
            quantityDialog.findViewById(R.id.lowstockTV).setVisibility(View.VISIBLE);
        }
        TextView unitpricetv = quantityDialog.findViewById(R.id.unitpricetv);
        String text = "x  " + storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(currentCartItem.unitPrice);
        if (productObj.unitOfMeasurement.length() > 0)
            text += " " + String.format(ctx.getString(R.string.per_x), productObj.unitOfMeasurement);
        unitpricetv.setText(text);
        final EditText quantityET = quantityDialog.findViewById(R.id.quantityET);
        // The field starts at the minimum order.
        quantityET.setText(""+Math.max(1,minorder));
        // The initial quantity is set above, before this watcher is attached, and set again once
        // it is attached, so that value is validated here as well as later edits.
        quantityET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An unparsable entry becomes -1 and is rejected along with out-of-range values.
                // For example, with min 2 and max 5, entering 6 shows a "within 2 and 5" error and
                // clears the total. A limit of 0 is shown as "unlimited".
                int quantity = LeafUtility.parseIntOrDefault(editable.toString(),-1);
                if (quantity == -1 || quantity < minorder || (maxOrderLimit>0&&quantity>maxOrderLimit)) {
                    String orderRangeStr = (maxOrderLimit==0)? getString(R.string.unlimited): (""+maxOrderLimit);
                    String errorText = String.format(getString(R.string.quantity_within_x_y), "" + minorder, "" + orderRangeStr);
                    // The visible error text also blocks the submit button, which returns early
                    // while it is shown.
                    quantityDialog.findViewById(R.id.errortv).setVisibility(View.VISIBLE);
                    ((TextView) quantityDialog.findViewById(R.id.errortv)).setText(errorText);
                    ((TextView) quantityDialog.findViewById(R.id.totaltv)).setText("");
                } else {
                    quantityDialog.findViewById(R.id.errortv).setVisibility(View.GONE);
                    // Leaf points are refreshed before the total because
                    // refreshQuantityDialogTotal subtracts leafPointsSavedTotal, which
                    // refreshLeafPoints computes for the new quantity.
                    refreshLeafPoints();
                    refreshSelectedAttributesUI();
                    refreshQuantityDialogTotal();
                }
            }
        });
        quantityET.setText(quantityET.getText().toString());

        // Minus stops at 1 and plus stops on an unparsable value. Anything outside the min and max
        // range is flagged by the watcher above rather than prevented here.
        quantityDialog.findViewById(R.id.minusbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = LeafUtility.parseIntOrDefault(((EditText) quantityDialog.findViewById(R.id.quantityET)).getText().toString(),-1);
                if (current <= 1) return;
                ((EditText) quantityDialog.findViewById(R.id.quantityET)).setText("" + (current - 1));
            }
        });
        quantityDialog.findViewById(R.id.plusbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = LeafUtility.parseIntOrDefault(((EditText) quantityDialog.findViewById(R.id.quantityET)).getText().toString(),-1);
                if (current == -1) return;
                ((EditText) quantityDialog.findViewById(R.id.quantityET)).setText("" + (current + 1));
            }
        });

        // product attributes
        final LinearLayout selectedAttrLL = quantityDialog.findViewById(R.id.selectedAttrLL);
        ArrayList<StoreProductAttribute> attributes = productObj.attributes;
        // The customize button only hides the quantity dialog, keeping its state, and opens the
        // attribute dialog. That dialog's dismiss listener shows the quantity dialog again.
        if (attributes.size() > 0) {
            TextView ctv = quantityDialog.findViewById(R.id.customizeTv);
            ctv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quantityDialog.hide();
                    showProductAttributeDialog();
                }
            });
            // The option count goes on a second line, drawn smaller and in white.
            String str = "(" + String.format(getString(R.string.x_options), "" + attributes.size()) + ")";
            ctv.setText(getString(R.string.customize) + "\n" + str);
            LeafUI.textviewSetRelativeSize(ctv, str, 0.7f);
            LeafUI.textviewSetColor(ctv, str, Color.WHITE);
            refreshSelectedAttributesUI();
        } else {
            selectedAttrLL.setVisibility(View.GONE);
            quantityDialog.findViewById(R.id.customizeTv).setVisibility(View.GONE);
        }

        // update price
        refreshLeafPoints();
        refreshQuantityDialogTotal();

        // Reset on every open, so each new order asks for its delivery method again.
        needToAskDeliveryMethod = true;
        quantityDialog.findViewById(R.id.submitbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(quantityDialog.findViewById(R.id.errortv).getVisibility()==View.VISIBLE) return;
                if(needToAskDeliveryMethod) {
                    // need to ask delivery method
                    deliveryOrPickupDialog = new Dialog(ctx);
                    deliveryOrPickupDialog.setCanceledOnTouchOutside(false);
                    deliveryOrPickupDialog.setCancelable(true);
                    deliveryOrPickupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deliveryOrPickupDialog.setContentView(R.layout.dialog_pickup_or_delivery);
                    deliveryOrPickupDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                    final LinearLayout childLL = deliveryOrPickupDialog.findViewById(R.id.childLL);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each row's tag names its delivery method. The chosen row is
                            // highlighted and shows its tick, and every other tagged row is
                            // cleared.
                            String t = view.getTag().toString();
                            if (t.equals("pickup")) {
                                currentCartItem.deliveryMethod = CartItem.DeliveryMethod.Pickup;
                            } else if (t.equals("cashonpickup")) {
                                currentCartItem.deliveryMethod = CartItem.DeliveryMethod.CashOnPickup;
                            } else if (t.equals("delivery")) {
                                currentCartItem.deliveryMethod = CartItem.DeliveryMethod.Delivery;
                            } else if (t.equals("cashondelivery")) {
                                currentCartItem.deliveryMethod = CartItem.DeliveryMethod.CashOnDelivery;
                            } else if (t.equals("cashoncommunitypickup")) {
                                currentCartItem.deliveryMethod = CartItem.DeliveryMethod.CashOnCommunityPickup;
                            }
                            // Children without a tag are left untouched, so only the option rows
                            // change.
                            if (childLL.getChildCount() > 0) {
                                for (int i = 0; i < childLL.getChildCount(); i++) {
                                    View v = childLL.getChildAt(i);
                                    if (v.getTag() != null) {
                                        if (t.equals(v.getTag().toString())) {
                                            v.setBackgroundColor(Color.parseColor("#eeeeee"));
                                            v.findViewById(R.id.imgright).setVisibility(View.VISIBLE);
                                        } else {
                                            v.setBackgroundColor(Color.WHITE);
                                            v.findViewById(R.id.imgright).setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                            // The submit button stays hidden until the first option is chosen.
                            deliveryOrPickupDialog.findViewById(R.id.submitbtn).setVisibility(View.VISIBLE);
                        }
                    };
                    // The "pay online" title is added only if at least one of its two options
                    // follows.
                    if (productObj.allowPickup || productObj.allowDelivery) {
                        __addDarkGrayTitleTextView(childLL, getString(R.string.pay_online));
                    }
                    if (productObj.allowPickup) {
                        TextAndThumbnailView v = new TextAndThumbnailView(ctx, childLL);
                        v.setText(getString(R.string.self_pickup), getString(R.string.pickup_desc), null);
                        v.getLeftImageView().filterColor = getResources().getColor(R.color.appPrimaryColor);
                        v.getLeftImageView().setPadding(10, 10, 10, 10);
                        v.getLeftImageView().setupResourcePhoto(R.drawable.icon_shopping_bag);
                        v.getRightImageView().setupResourcePhoto(R.drawable.icon_tick_green);
                        int p = LeafUI.convertDpToPx(ctx, 15);
                        v.getRightImageView().setPadding(p, p, p, p);
                        v.getRightImageView().setVisibility(View.GONE);
                        v.setTag("pickup");
                        v.setOnClickListener(onClickListener);
                        // The right-hand tick starts hidden. It shows only on the selected row,
                        // and the submit handler counts the visible ticks.
                        final View v2 = v.toView();
                        v2.findViewById(R.id.imgright).setVisibility(View.GONE);
                        childLL.addView(v2);
                    }
                    if (productObj.allowDelivery) {
                        TextAndThumbnailView v = new TextAndThumbnailView(ctx, childLL);
                        v.setText(getString(R.string.delivery), getString(R.string.delivery_desc), null);
                        v.getLeftImageView().filterColor = getResources().getColor(R.color.appPrimaryColor);
                        v.getLeftImageView().setPadding(10, 10, 10, 10);
                        v.getLeftImageView().setupResourcePhoto(R.drawable.icon_truck);
                        v.getRightImageView().setupResourcePhoto(R.drawable.icon_tick_green);
                        int p = LeafUI.convertDpToPx(ctx, 15);
                        v.getRightImageView().setPadding(p, p, p, p);
                        v.getRightImageView().setVisibility(View.GONE);
                        v.setTag("delivery");
                        v.setOnClickListener(onClickListener);
                        final View v2 = v.toView();
                        v2.findViewById(R.id.imgright).setVisibility(View.GONE);
                        childLL.addView(v2);
                    }
                    // The "cash deal" title is added only when at least one cash option follows.
                    if (productObj.allowCashOnPickup || productObj.allowCashOnDelivery || productObj.allowCashOnCommunityPickup) {
                        __addDarkGrayTitleTextView(childLL, getString(R.string.cash_deal));
                    }
                    if (productObj.allowCashOnPickup) {
                        TextAndThumbnailView v = new TextAndThumbnailView(ctx, childLL);
                        v.setText(getString(R.string.cash_on_pickup), getString(R.string.cash_on_pickup_desc), null);
                        v.getLeftImageView().filterColor = getResources().getColor(R.color.appPrimaryColor);
                        v.getLeftImageView().setPadding(10, 10, 10, 10);
                        v.getLeftImageView().setupResourcePhoto(R.drawable.icon_shopping_bag);
                        v.getRightImageView().setupResourcePhoto(R.drawable.icon_tick_green);
                        int p = LeafUI.convertDpToPx(ctx, 15);
                        v.getRightImageView().setPadding(p, p, p, p);
                        v.getRightImageView().setVisibility(View.GONE);
                        v.setTag("cashonpickup");
                        v.setOnClickListener(onClickListener);
                        final View v2 = v.toView();
                        v2.findViewById(R.id.imgright).setVisibility(View.GONE);
                        childLL.addView(v2);
                    }
                    if (productObj.allowCashOnDelivery) {
                        TextAndThumbnailView v = new TextAndThumbnailView(ctx, childLL);
                        v.setText(getString(R.string.cash_on_delivery), getString(R.string.cash_on_delivery_desc), null);
                        v.getLeftImageView().filterColor = getResources().getColor(R.color.appPrimaryColor);
                        v.getLeftImageView().setPadding(10, 10, 10, 10);
                        v.getLeftImageView().setupResourcePhoto(R.drawable.icon_truck);
                        v.getRightImageView().setupResourcePhoto(R.drawable.icon_tick_green);
                        int p = LeafUI.convertDpToPx(ctx, 15);
                        v.getRightImageView().setPadding(p, p, p, p);
                        v.getRightImageView().setVisibility(View.GONE);
                        v.setTag("cashondelivery");
                        v.setOnClickListener(onClickListener);
                        final View v2 = v.toView();
                        v2.findViewById(R.id.imgright).setVisibility(View.GONE);
                        childLL.addView(v2);
                    }
                    if (productObj.allowCashOnCommunityPickup) {
                        TextAndThumbnailView v = new TextAndThumbnailView(ctx, childLL);
                        v.setText(getString(R.string.cash_on_community_pickup), getString(R.string.cash_on_community_pickup_desc), null);
                        v.getLeftImageView().filterColor = getResources().getColor(R.color.appPrimaryColor);
                        v.getLeftImageView().setPadding(10, 10, 10, 10);
                        v.getLeftImageView().setupResourcePhoto(R.drawable.icon_building);
                        v.getRightImageView().setupResourcePhoto(R.drawable.icon_tick_green);
                        int p = LeafUI.convertDpToPx(ctx, 15);
                        v.getRightImageView().setPadding(p, p, p, p);
                        v.getRightImageView().setVisibility(View.GONE);
                        v.setTag("cashoncommunitypickup");
                        v.setOnClickListener(onClickListener);
                        final View v2 = v.toView();
                        v2.findViewById(R.id.imgright).setVisibility(View.GONE);
                        childLL.addView(v2);
                    }

                    deliveryOrPickupDialog.findViewById(R.id.submitbtn).setVisibility(View.GONE);
                    // Submit counts rows whose tick is visible and does nothing when none is.
                    // Otherwise it clears the flag before dismissing, so the dismiss listener does
                    // not reshow the quantity dialog. It then clicks the quantity submit again,
                    // which now takes the add-to-cart branch.
                    deliveryOrPickupDialog.findViewById(R.id.submitbtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LinearLayout childLL = deliveryOrPickupDialog.findViewById(R.id.childLL);
                            int cnt = 0;
                            for (int i = 0; i < childLL.getChildCount(); i++) {
                                if (childLL.getChildAt(i).getTag() != null && childLL.getChildAt(i).findViewById(R.id.imgright).getVisibility() == View.VISIBLE)
                                    cnt++;
                            }
                            if(cnt==0) return;
                            needToAskDeliveryMethod = false;
                            deliveryOrPickupDialog.dismiss();
                            quantityDialog.findViewById(R.id.submitbtn).performClick();
                        }
                    });
                    // Closing this dialog without submitting, including with back, brings the
                    // quantity dialog back.
                    deliveryOrPickupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            deliveryOrPickupDialog = null;
                            if(quantityDialog!=null && needToAskDeliveryMethod){
                                quantityDialog.show();
                            }
                        }
                    });
                    // hide keeps the quantity dialog's state, so it can be shown again if the user
                    // backs out.
                    quantityDialog.hide();
                    deliveryOrPickupDialog.show();
                    // The size is set after show, so the dialog wraps its content.
                    deliveryOrPickupDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    // Second pass: the delivery method is already on currentCartItem, so the
                    // quantity and leaf points are copied in and the item is added to this store's
                    // cart.
                    quantityDialog.dismiss();
                    // go with order
                    int quantity = LeafUtility.parseIntOrZero(((EditText) quantityDialog.findViewById(R.id.quantityET)).getText().toString());
                    currentCartItem.quantity = quantity;
                    final CheckBox checkbox = quantityDialog.findViewById(R.id.usePointsCB);
                    // Points used are per unit times quantity. For example, 3 units at 200 points
                    // each uses 600 points when the box is checked, and 0 otherwise.
                    currentCartItem.useLeafPoints = checkbox.isChecked() ? (quantity * currentCartItem.maxLeafPoints) : 0;
                    // Success shows a toast and refreshes the cart count. A false result shows an
                    // invalid-request error.
                    if (DB.cartAddItem(ctx, storeObj.storeId, storeObj, currentCartItem)) {
                        LeafUtility.toast(ctx, R.string.added);
                        updateCartItemCount();
                    } else {
                        LeafUI.showMessageBox(ctx, R.string.error, R.string.invalidrequest, null);
                    }
                }
            }
        });
        quantityDialog.show();
        LeafUI.makeDialogFullWidth(quantityDialog);
    }

    /**
     * Reads the stored items of this store's cart and uses the JSON array length as the count for
     * top button 2. An empty result or a parse error counts as 0.
     */
    private void updateCartItemCount(){
        // update cart button
        String cartItems = DB.getInstance(ctx).queryDBFor1Item("SELECT items FROM cart WHERE storeid = "+storeObj.storeId);
        if(cartItems.length()>0) {
            try {
                cartItemsCnt = (new JSONArray(cartItems)).length();
            }catch (Exception e){
                cartItemsCnt = 0;
            }
        } else {
            cartItemsCnt = 0;
        }
        __setTopNotfCount(2,cartItemsCnt);
    }

    /**
     * Reads the current quantity and, when it is positive, recomputes the leaf points row. For
     * example, 200 points per unit times 3 units gives 600 points, and a value of 100 gives a
     * saving of 6.0.
     */
    private void refreshLeafPoints() {
        int quantity = LeafUtility.parseIntOrZero(((EditText) quantityDialog.findViewById(R.id.quantityET)).getText().toString());
        if (quantity <= 0) return;
        final int maxleafpoints = currentCartItem.maxLeafPoints * quantity;
        final CheckBox checkbox = quantityDialog.findViewById(R.id.usePointsCB);
        if (maxleafpoints > 0 && storeObj.leafPointsValue > 0) {
            quantityDialog.findViewById(R.id.leafPointsRL).setVisibility(View.VISIBLE);
            currentCartItem.leafPointsSavedTotal = (double) maxleafpoints / storeObj.leafPointsValue;
            ((TextView) quantityDialog.findViewById(R.id.points_discounttv)).setText("– " + storeObj.storeCurrency + " " + F.formatPrice2DecimalPointOrNone(currentCartItem.leafPointsSavedTotal));
            ((TextView) quantityDialog.findViewById(R.id.points_neededtv)).setText("x " + maxleafpoints);
            // The checkbox ignores direct taps. Only the row's click listener below toggles it,
            // and only when the available points exceed those needed.
            checkbox.setClickable(false);
            checkbox.setText(String.format(getString(R.string.save_x_now), storeObj.storeCurrency + " " + F.formatPrice2DecimalPointOrNone(currentCartItem.leafPointsSavedTotal)));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checked and unchecked use the same color at alpha 0x99 and 0x33, and every
                    // change recomputes the total.
                    String alpha = b ? "99" : "33";
                    quantityDialog.findViewById(R.id.leafPointsRL).setBackgroundColor(Color.parseColor("#" + alpha + "0099b5"));
                    refreshQuantityDialogTotal();
                }
            });
            // Checking then unchecking makes sure the listener runs at least once, so the
            // background and total always match the final state even when the box was already
            // unchecked.
            if (DB.getLeafPointsAvailable(ctx) > maxleafpoints) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(true); // force refresh UI
                checkbox.setChecked(false);
            }
            quantityDialog.findViewById(R.id.leafPointsRL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DB.getLeafPointsAvailable(ctx) > maxleafpoints) {
                        checkbox.toggle();
                    } else {
                        LeafUtility.toast(ctx, R.string.insufficient_leafpoints);
                    }
                }
            });
        } else {
            quantityDialog.findViewById(R.id.leafPointsRL).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the selected-attribute rows from currentCartItem.attributes, which holds one id per
     * tap, so repeats show as separate rows. It then recomputes the total. Ids not found among the
     * product's attributes are skipped.
     */
    private void refreshSelectedAttributesUI(){
        int quantity = LeafUtility.parseIntOrZero(((EditText) quantityDialog.findViewById(R.id.quantityET)).getText().toString());
        if (quantity <= 0) return;
        if(quantityDialog==null) return;
        final LinearLayout selectedAttrLL = quantityDialog.findViewById(R.id.selectedAttrLL);
        selectedAttrLL.removeAllViews();
        final MyScrollView attrSV = quantityDialog.findViewById(R.id.attrSV);
        // Caps the attribute scroll view at half the screen height each time layout runs.
        attrSV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h = (int) (LeafUI.getScreenHeight(ctx)*0.5);
                if(attrSV.getHeight() > h){
                    attrSV.getLayoutParams().height = h;
                }
            }
        });
        ArrayList<StoreProductAttribute> attributes = productObj.attributes;
        if (attributes.size() > 0) {
            if(currentCartItem.attributes.size() > 0){
                for(int i=0;i<currentCartItem.attributes.size();i++){
                    int id = currentCartItem.attributes.get(i);
                    StoreProductAttribute attributeObj = null;
                    try{
                        for(int j=0;j<attributes.size();j++){
                            if(attributes.get(j).attributeId==id){
                                attributeObj = attributes.get(j);
                                break;
                            }
                        }
                        if(attributeObj==null) continue;
                        String attrname = attributeObj.attributeName;
                        double unitprice = attributeObj.attributePrice;
                        View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_one_product_attr_withdelete, selectedAttrLL, false);
                        // Each row shows quantity times the attribute's unit price. For example,
                        // quantity 2 at 1.5 gives a row total of 3.0, and a zero total shows
                        // "free".
                        String te = quantity+" x "+storeObj.storeCurrency+" "+F.formatPrice2DecimalPoint(unitprice);
                        TextView attrnametv = v.findViewById(R.id.attrnametv);
                        attrnametv.setText(attrname+"\n"+te);
                        LeafUI.textviewSetColor(attrnametv,te,Color.parseColor("#999999"));
                        LeafUI.textviewSetRelativeSize(attrnametv,te,0.8f);
                        double total = quantity * unitprice;
                        ((TextView) v.findViewById(R.id.attrpricetv)).setText(total > 0 ? storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(total) : getString(R.string.free));
                        final int index = i;
                        v.findViewById(R.id.deleteimg).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LeafUtility.vibrate(ctx,10);
                                // The delete removes the entry at the position the row was built
                                // from, and the list is then rebuilt, so the remaining rows get
                                // fresh positions.
                                currentCartItem.attributes.remove(index);
                                refreshSelectedAttributesUI();
                            }
                        });
                        selectedAttrLL.addView(v);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        refreshQuantityDialogTotal();
    }

    /**
     * Builds a fresh attribute picker on each open. Pressing a row's add icon appends that
     * attribute's id to currentCartItem.attributes and raises the row's counter. Closing the
     * picker reshows the quantity dialog and rebuilds its selected-attribute list.
     */
    private void showProductAttributeDialog(){
        final ArrayList<StoreProductAttribute> attributes = productObj.attributes;
        if (attributes.size() == 0) {
            return;
        }
        attrDialog = new Dialog(ctx);
        attrDialog.setCanceledOnTouchOutside(false);
        attrDialog.setCancelable(true);
        attrDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        attrDialog.setContentView(R.layout.dialog_select_product_attributes);
        attrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(quantityDialog!=null) {
                    quantityDialog.show();
                }
                refreshSelectedAttributesUI();
            }
        });
        attrDialog.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attrDialog.dismiss();
            }
        });
        final LinearLayout attrLL = attrDialog.findViewById(R.id.mainContent);
        for (int i = 0; i < attributes.size(); i++) {
            StoreProductAttribute attrObj = attributes.get(i);
            String attrname = attrObj.attributeName;
            final int attrid = attrObj.attributeId;
            double unitprice = attrObj.attributePrice;
            final String photo = attrObj.attributePhotoUrl;
            String priceStr = storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(unitprice);
            // A zero price is labelled "free" instead of showing an amount.
            if (unitprice == 0) {
                priceStr = getString(R.string.free);
            }
            TextAndThumbnailView textAndThumbnailView = new TextAndThumbnailView(ctx, attrLL);
            textAndThumbnailView.setText(attrname, priceStr, null);
            textAndThumbnailView.setBorderBtm(true);
            textAndThumbnailView.getRightImageView().setupResourcePhoto(R.drawable.icon_add);
            textAndThumbnailView.getRightImageView().setImageAlpha(200);
            int dp8 = LeafUI.convertDpToPx(ctx,8);
            textAndThumbnailView.getRightImageView().setPadding(dp8,dp8,dp8,dp8);
            // An attribute photo loads from cache only. Tapping it opens the photo viewer only
            // when the cached "sprod-" file exists.
            if (photo.length() > 0) {
                textAndThumbnailView.getLeftImageView().setupUrlPhoto_CacheOnly(photo, R.drawable.icon_sticker_grey,"sprod-");
                textAndThumbnailView.getLeftImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = new File(ctx.getCacheDir(), "sprod-" + LeafUtility.getFilenameFromPath(photo));
                        if (!f.exists())
                            return;
                        F.openViewPhotoActivity_WebPhoto(ctx, photo, f);
                    }
                });
            } else {
                textAndThumbnailView.getLeftImageView().setupResourcePhoto(R.drawable.icon_sticker_grey);
            }
            final View v = textAndThumbnailView.toView();
            v.findViewById(R.id.imgright).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LeafUtility.vibrate(ctx,10);
                    TextView tv = v.findViewById(R.id.boxleft);
                    String c = tv.getText().toString();
                    // The counter starts from whatever the badge shows, read as 0 when it is not a
                    // number. It counts only the taps made in this dialog instance.
                    int cn = LeafUtility.parseIntOrZero(c);
                    cn ++;
                    tv.setText(""+cn);
                    tv.setVisibility(View.VISIBLE);
                    currentCartItem.attributes.add(attrid);
                }
            });
            attrLL.addView(v);
        }
        attrDialog.show();
        LeafUI.makeDialogFullWidth(attrDialog);
    }

    /**
     * The subtotal shows the unit price times quantity alone. The total also adds each selected
     * attribute's price times quantity, subtracts the leaf point saving when checked and floors at
     * 0. For example, unit 10 and quantity 3 give 30, one attribute at 2 adds 6 for 36, and a
     * saving of 6 brings it to 30.
     */
    private void refreshQuantityDialogTotal(){
        int quantity = LeafUtility.parseIntOrZero(((EditText) quantityDialog.findViewById(R.id.quantityET)).getText().toString());
        if (quantity <= 0) return;
        ArrayList<StoreProductAttribute> attributes = productObj.attributes;
        double total = currentCartItem.unitPrice*quantity;
        ((TextView) quantityDialog.findViewById(R.id.subtotalpricetv)).setText(storeObj.storeCurrency+" "+F.formatPrice2DecimalPoint(total));
        if(currentCartItem.attributes.size()>0){
            for(int i=0;i<currentCartItem.attributes.size();i++){
                int id = currentCartItem.attributes.get(i);
                for(int j=0;j<attributes.size();j++){
                    if(attributes.get(j).attributeId==id){
                        double unitprice = attributes.get(j).attributePrice;
                        total += unitprice * quantity;
                        break;
                    }
                }
            }
        }
        final CheckBox checkbox2 = quantityDialog.findViewById(R.id.usePointsCB);
        if(checkbox2.isChecked()){
            total -= currentCartItem.leafPointsSavedTotal;
        }
        if(total < 0) total = 0;
        ((TextView) quantityDialog.findViewById(R.id.totaltv)).setText(getString(R.string.total_price)+": "+storeObj.storeCurrency+" "+F.formatPrice2DecimalPoint(total));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes, as counted by resumeCount, restart the gallery stopped in onPause, let a
        // showing cart dialog refresh itself, and re-read the cart count, since the cart may have
        // changed on another screen.
        if(resumeCount>1){
            if(photoGalleryView!=null){
                photoGalleryView.startGallery();
            }
            if(cartDialog!=null && cartDialog.isShowing()){
                cartDialog.onResume();
            }
            updateCartItemCount();
        }
    }

    @Override
    public void onPause() {
        // Stops the gallery while the screen is not in the foreground. onResume starts it again.
        super.onPause();
        if(photoGalleryView!=null){
            photoGalleryView.stopGallery();
        }
    }

    @Override
    public void onBackPressed() {
        // __onBackPressedBehaviors returning false means it has handled the back press, so the
        // default back action is skipped.
        if(!__onBackPressedBehaviors()) return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Both the delivery and attribute dialogs have their dismiss listeners removed before
        // dismissing, so their handlers do not reshow the quantity dialog or touch views while the
        // activity is being destroyed.
        super.onDestroy();
        if(photoGalleryView!=null) photoGalleryView.destroy();
        if(quantityDialog!=null){
            quantityDialog.dismiss();
        }
        if(deliveryOrPickupDialog!=null){
            deliveryOrPickupDialog.setOnDismissListener(null);
            deliveryOrPickupDialog.dismiss();
        }
        if(cartDialog!=null){
            cartDialog.dismiss();
        }
        if(attrDialog!=null){
            attrDialog.setOnDismissListener(null);
            attrDialog.dismiss();
        }
    }
}
