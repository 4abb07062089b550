/*
 * Shows a single store page. processIntent runs on every create and new intent: it resets the
 * visible state, then takes the store from the static storejson or fetches it from
 * store/get-stores.php by the "storeid" extra, and processJson parses it into storeObj and
 * productsList. setupPage then fills in the header, gallery, distance, owner row, opening hours,
 * map, side menu and cart button, and handles the one-time "productid", "addtocart" and "showcart"
 * extras. When the store has not loaded all its products, getAllProducts fetches it again and
 * merges products by id, and buildProductCategoriesSpinner rebuilds the category filter and prunes
 * the cart. The static instance and storejson fields are shared with other screens, and the static
 * storeLastView limits how often a store view is reported.
 */
package com.leaf.app.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.leaf.app.adapter.StoreProductArrayAdapter;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.obj.Store;
import com.leaf.app.obj.StoreProduct;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.app.wallet.WalletActivity;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.PhotoGalleryView;
import com.leaf.common.view.MyListView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewStoreActivity extends LeafActivity {

    /**
     * Current store. processJson replaces it, and getAllProducts replaces it again when a fresh
     * copy with the same id arrives; setupPage and the menu listeners read it when they run.
     */
    public Store storeObj;
    private PhotoGalleryView photoGalleryView;
    private MyListView productsListView;
    /**
     * Backing list of productsListAdapter. The list view has one header row, so list position p
     * maps to productsList index p-1.
     */
    private ArrayList<StoreProduct> productsList;
    private StoreProductArrayAdapter productsListAdapter;
    /**
     * Mirror of the badge count shown on top button 2, set only by updateCartItemCount.
     */
    private int cartItemsCnt;
    private CartDialog cartDialog;
    /**
     * Taken from the "productid" extra, which is -1 when absent. setupPage opens that product once
     * and then sets it to 0.
     */
    private int jumpToProductIdOnInit;
    /**
     * Taken from the "addtocart" extra. It stays true while showProduct runs so the product screen
     * receives it, and it is cleared after orderbtn has been clicked.
     */
    private boolean addToCartOnInit = false;
    /**
     * Keeps its previous value when the new intent has no "showcart" extra. It is cleared when the
     * cart opens in setupPage and when the cart dialog is dismissed.
     */
    public boolean showCartOnInit = false;
    /**
     * Set in setupPage from the advertise radius and the user's distance, then passed to the
     * product screen as "inadvertisedrange".
     */
    private boolean inAdvertiseRange = false;
    /**
     * Insertion-ordered map from category id to label. Spinner position i is the i-th key, so the
     * key and value orders must stay aligned.
     */
    private LinkedHashMap<Integer, String> productCategories;
    /**
     * Static, so it outlives single activities: maps store id to the time a view was last posted,
     * and stops repeat posts within 5 minutes.
     */
    private static LinkedHashMap<Integer, Long> storeLastView;
    public static ViewStoreActivity instance;
    public static String storejson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.layout_view_store);
        productsListView = (MyListView) findViewById(R.id.productsLV);
        // The header is inflated with the list as layout parent but not attached; addHeaderView
        // then makes it position 0, which is why item clicks subtract one.
        View storeheader = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.layout_view_store_header, productsListView, false);
        productsListView.addHeaderView(storeheader);

        productsList = new ArrayList<>();
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.stores);
        processIntent();
    }

    /**
     * setIntent must come first so that getIntent inside processIntent returns the new extras
     * rather than the ones from creation.
     */
    @Override public void onNewIntent(Intent intent) {
        setIntent(intent);
        processIntent();
    }

    /**
     * Clears the previous store's gallery, products, title, top buttons and cart dialog before
     * loading, because a new intent can switch the same activity to another store.
     */
    public void processIntent() {
        if (photoGalleryView != null) {
            photoGalleryView.setPhotoUrls(null, null);
        }
        __updateWindowTitle(getString(R.string.stores));
        findViewById(R.id.storeContent).setVisibility(View.GONE);
        if (productsList != null) {
            productsList.clear();
        }
        if (productsListAdapter != null) {
            productsListAdapter.notifyDataSetChanged();
        }
        // Buttons 2 (cart) and 1 (menu) stay hidden until setupPage sets them up again for the new
        // store.
        __showTopImageButton(2, false);     //cart btn
        __showTopImageButton(1, false);
        if (cartDialog != null) {
            cartDialog.dismiss();
        }

        // A missing "storeid" gives -1, which counts the same as any id of 0 or below.
        int storeid = getIntent().getIntExtra("storeid", -1);
        jumpToProductIdOnInit = getIntent().getIntExtra("productid", -1);
        addToCartOnInit = getIntent().getBooleanExtra("addtocart", false);
        showCartOnInit = getIntent().hasExtra("showcart") ? getIntent().getBooleanExtra("showcart", false) : showCartOnInit;
        // The static storejson is used only when no storeid extra is given, and then no request
        // is made.
        if (ViewStoreActivity.storejson != null && storeid <= 0) {
            processJson(storejson);
        }
        else {
            // No usable id and no static JSON leaves nothing to show, so the activity closes.
            if (storeid <= 0) {
                F.log("finish 1");
                finish();
                return;
            }
            processStoreId(storeid);
        }
    }

    /**
     * Shows the loading indicator and posts the id, then scans the "store" array of the response
     * for the entry whose "id" matches and hands it to processJson. If no entry matches or the
     * JSON is malformed, the activity finishes. On a failed request it shows the error and a
     * center retry button that repeats this same id.
     */
    private void processStoreId(final int storeid) {
        __showLoadingIndicator(true);
        String getvar = "storeid=" + storeid;

        API.postAsync(ctx, "store/get-stores.php", getvar, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                // A null ctx means the activity is gone by the time the response arrives, so
                // nothing is touched.
                if (ctx == null)
                    return;
                __hideLoadingIndicator();
                if (response.ok()) {
                    try {

                        JSONArray jgroups = response.obj.getJSONArray("store");
                        // -9999 is only the optInt default, so the saved leaf points change only
                        // when the response actually carries "myleafpoints".
                        int newleafpoints = response.obj.optInt("myleafpoints", -9999);
                        if (newleafpoints != -9999) {
                            Settings.leafpoints = newleafpoints;
                            DB.saveMySettings(ctx, "leafpoints", "" + Settings.leafpoints);
                        }
                        for (int i=0; i<jgroups.length(); i++) {
                            JSONObject jobj = jgroups.getJSONObject(i);
                            int jsonstoreid = jobj.getInt("id");
                            if (storeid == jsonstoreid) {
                                processJson(jobj.toString());
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached only when no entry matched or parsing threw; a successful match
                    // returns early above.
                    finish();
                }
                else {
                    response.toastError(ctx);
                    __showCenterButton(new Runnable() {
                        public void run() {
                            processStoreId(storeid);
                        }
                    });
                }
            }
        });

    }

    /**
     * storeObj is set here before setupPage can read it. mainContent stays invisible until the end
     * of setupPage, so a half-filled page is never shown. Any JSON error finishes the activity.
     */
    private void processJson(String json) {
        findViewById(R.id.storeContent).setVisibility(View.VISIBLE);

        try {
            JSONObject jobj = new JSONObject(json);
            storeObj = Store.fromJSONObject(jobj);
            __updateWindowTitle(storeObj.storeName);
            findViewById(R.id.mainContent).setVisibility(View.INVISIBLE);       //the whole page is displayed after setup page is called

            __delaySetupPage();

            addProductFromJsonNoDuplicate(jobj);
            // Does nothing useful until storeObj.loadedAllProducts is true; it then disables the
            // spinner and returns.
            buildProductCategoriesSpinner();
        } catch (JSONException e) {
            e.printStackTrace();
            F.log("finish 2");
            finish();
        }
    }

    /**
     * Updates optimistically: the icon and the local favorite flag change at once, then the server
     * is told, and both are reverted if the request fails. The listener is rebound on every call
     * with the shown state captured. Example: with faved false, a click draws the blue star,
     * stores true and posts fav=1; an error puts the empty star and false back.
     */
    private void updateFavoriteBtn(final boolean faved) {
        final int iconsize = LeafUI.convertDpToPx(ctx, 40);

        ImageButton favbtn = (ImageButton) findViewById(R.id.favbtn);
        favbtn.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(), faved ? R.drawable.icon_star_blue : R.drawable.icon_star_empty, iconsize, iconsize));
        favbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFavoriteBtn(!faved);              //update UI first
                Store.setFavoriteStore(storeObj.storeId, !faved);
                String getvar = "storeid=" + storeObj.storeId + "&productid=0&fav=" + (!faved ? 1 : 0);
                API.postAsync(ctx, "store/favorite.php", getvar, new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse response) {
                        if (ctx == null)
                            return;
                        if (response.ok()) {
                            // The toast is shown only when a favorite was added, not when one was
                            // removed.
                            if (!faved) {
                                LeafUtility.toast(ctx, R.string.added_fav);
                            }
                        }
                        else {
                            Store.setFavoriteStore(storeObj.storeId, faved);        //revert
                            try {
                                updateFavoriteBtn(faved);
                            } catch (Exception e) {
                                //view page might be finished
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Merges the "product" array into productsList by productId with a linear search. A match is
     * replaced in place, so the order stays the same, and new ids are appended. Example: the list
     * holds ids [5,7] and the JSON holds [7,9]; the result is [5, new 7, 9]. It throws
     * JSONException when "product" or an "id" is missing.
     */
    private void addProductFromJsonNoDuplicate(JSONObject jobj) throws JSONException {
        JSONArray prodarray = jobj.getJSONArray("product");

        if (prodarray.length() > 0) {
            for (int i=0; i<prodarray.length(); i++) {
                int productid = prodarray.getJSONObject(i).getInt("id");
                boolean found = false;
                int index = 0;
                if (productsList.size() > 0) {
                    for (int j=0; j<productsList.size(); j++) {
                        if (productsList.get(j).productId == productid) {
                            found = true;
                            index = j;
                            break;
                        }
                    }
                }
                // Each product is built against the current storeObj, so it links to the store
                // copy it came from.
                StoreProduct product = StoreProduct.fromJSONObject(storeObj, prodarray.getJSONObject(i));
                if (!found) {
                    productsList.add(product);
                }
                else {
                    productsList.set(index, product);
                }
            }
        }
    }

    /**
     * Shows the progress bar and loading footer, then posts the same store request as
     * processStoreId. On a matching entry it rebuilds storeObj, refreshes the title and
     * description, merges the products and rebuilds the spinner. It also passes the new JSON to
     * StoresActivity when that screen exists. On failure a retry footer calls this method again.
     */
    public void getAllProducts() {
        findViewById(R.id.productsProgressBar).setVisibility(View.VISIBLE);
        productsListView.showLoadingFooter(true);
        String getvar = "storeid=" + storeObj.storeId;

        API.postAsync(ctx, "store/get-stores.php", getvar, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {

                findViewById(R.id.productsProgressBar).setVisibility(View.GONE);
                // The footer is removed on any successful response, even one that holds no
                // matching store.
                if (response.ok()) {
                    productsListView.deleteFooter();
                    try {

                        JSONObject jobj = response.obj;
                        int newleafpoints = response.obj.optInt("myleafpoints", -9999);
                        if (newleafpoints != -9999) {
                            Settings.leafpoints = newleafpoints;
                            DB.saveMySettings(ctx, "leafpoints", "" + Settings.leafpoints);
                        }
                        JSONArray jgroups = jobj.getJSONArray("store");
                        for (int i=0; i<jgroups.length(); i++) {
                            JSONObject jstore = jgroups.getJSONObject(i);
                            int storeid = jstore.getInt("id");
                            if (storeObj.storeId == storeid) {
                                jobj = new JSONObject(jstore.toString());    //make a new copy
                                storeObj = Store.fromJSONObject(jobj);
                                ((TextView) findViewById(R.id.storetitle)).setText(storeObj.storeName);
                                __updateWindowTitle(storeObj.storeName);
                                ((TextView) findViewById(R.id.desc)).setText(storeObj.storeDesc);
                                addProductFromJsonNoDuplicate(jobj);
                                // setupPage creates productsListAdapter before it first calls this
                                // method, and the retry footer only exists after that, so the
                                // adapter is set here.
                                productsListAdapter.notifyDataSetChanged();
                                // With the fresh JSON, loadedAllProducts may now be true, which
                                // enables the spinner and triggers cart pruning.
                                buildProductCategoriesSpinner();
                                if (StoresActivity.instance != null) {
                                    StoresActivity.instance.replaceStoreObj(storeObj.storeId, jobj);
                                }
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    productsListView.showRetryFooter(new Runnable() {
                        public void run() {
                            getAllProducts();
                        }
                    });
                }
            }
        });

    }

    /**
     * Binds the parsed store to the views and runs the one-time intent actions. It is split into
     * the list and adapter setup, a try block for everything that reads store fields, then the
     * side menu, cart button, deferred actions and view reporting. A JSONException in the try
     * block skips its remaining steps, but the menu and cart setup below still run.
     */
    @Override
    protected void setupPage() {
        productsListAdapter = new StoreProductArrayAdapter(this, R.layout.infl_bigphoto_text_item, productsList);
        productsListAdapter.atSingleStorePage();
        productsListView.prepareFooter();
        productsListView.setAdapter(productsListAdapter);
        productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the store header added in onCreate, which has no product behind
                // it.
                if (position < 1) {
                    return;
                }
                showProduct(productsList.get(position-1).productId);
            }
        });

        if (!storeObj.loadedAllProducts) {          //only load the products if not yet loadedAllProducts
            getAllProducts();
        }
        else {
            // All products are already present, so the loading footer prepared above is removed
            // straight away.
            productsListView.deleteFooter();
        }

        try {
            updateFavoriteBtn(Store.isFavoriteStore(storeObj.storeId));
            // The gallery is created once per activity and reused across intents; processIntent
            // only clears its URLs.
            if (photoGalleryView == null) {
                photoGalleryView = new PhotoGalleryView(ctx, (ViewGroup) findViewById(R.id.mainContent), 0);
                photoGalleryView.customHeightPx = LeafUI.convertDpToPx(ctx, 240);
            }
            photoGalleryView.setPhotoUrls(storeObj.storePhotoUrls, "store-");
            // A latitude or longitude of exactly 0 is treated as unset, both for the distance and
            // for the map below.
            double lat = storeObj.lat;
            double lng = storeObj.lng;
            double serviceRadius = storeObj.serviceKm;
            double advertiseRadius = storeObj.advertiseKm;

            double distance = -1;
            TextView distanceTv = (TextView) findViewById(R.id.distance);
            // Distance is computed only with a saved location and both store coordinates set (not 0);
            // otherwise it stays -1 and the distance label is hidden.
            if (Settings.lastlocation.length() > 0 && lat != 0 && lng != 0) {
                LatLng userPosition = F.splitCoordinatesToLatLng(Settings.lastlocation);
                LatLng marker1Pos = new LatLng(lat, lng);
                distance = LeafUtility.getDistanceFromLatLonInKm(userPosition.latitude, userPosition.longitude, marker1Pos.latitude, marker1Pos.longitude);
                // One decimal at most, with no trailing zero: 3.456 km gives "3.5" and 2.0 km
                // gives "2".
                String distancestr = new DecimalFormat("#.#").format(distance);
                distanceTv.setVisibility(View.VISIBLE);
                distanceTv.setText(String.format(getString(R.string.x_km_from_you), distancestr));
            }
            else {
                distanceTv.setVisibility(View.GONE);
            }

            // With no advertise radius (0 or less) the user is always in range. Otherwise a known
            // distance above 0 and within the radius is needed. Example: a radius of 5 gives true
            // at 3.2 km, false at 7 km, and false when the distance is unknown (-1).
            inAdvertiseRange = true;
            if (advertiseRadius > 0) {
                if (distance > 0) {
                    if (distance > advertiseRadius) {
                        inAdvertiseRange = false;
                    }
                }
                else {
                    inAdvertiseRange = false;
                }
            }

            ((TextView) findViewById(R.id.storetitle)).setText(storeObj.storeName);
            final TextView desctv = (TextView) findViewById(R.id.desc);
            desctv.setText(storeObj.storeDesc);
            findViewById(R.id.seemoretv).setVisibility(View.GONE);
            // The line count is only valid after layout, hence the size callback. A description
            // over 11 lines is cut to 8 with a "see more" view, so 12 lines show 8 and 11 lines
            // show in full.
            LeafUI.onSizeReady(ctx, desctv, new LeafUI.SizeReadyCallback() {
                @Override
                public void sizeReady(View v) {
                    if (desctv.getLineCount() > 11) {
                        desctv.setMaxLines(8);
                        findViewById(R.id.seemoretv).setVisibility(View.VISIBLE);
                        findViewById(R.id.seemoretv).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView desctv = (TextView) findViewById(R.id.desc);
                                // Acts only while the text is still cut, then hides the view and
                                // drops its listener, so it expands once.
                                if (desctv.getMaxLines() == 8) {
                                    desctv.setMaxLines(Integer.MAX_VALUE);
                                    v.setVisibility(View.GONE);
                                    v.setOnClickListener(null);
                                }
                            }
                        });
                    }
                }
            });

            String catname;
            String catKey = storeObj.categoryNameTranslationKey;
            // Turns the translation key into a string resource id; 0 or less means no such
            // resource, and the server's categoryName is used instead.
            int categoryStringId = LeafUtility.getStringResourceIdByString(ctx, catKey);              //get stringid from string name
            if (categoryStringId > 0) {
                catname = getString(categoryStringId);
            } else {
                catname = storeObj.categoryName;
            }
            ((TextView) findViewById(R.id.category)).setText(catname.toUpperCase());

            final int uid;
            // The owner row needs the user inside the service radius when one is set. Example:
            // with serviceKm 10, 4 km shows it, while 12 km or an unknown distance (-1) hides it;
            // with serviceKm 0 it is always allowed.
            boolean ownerInService = !(serviceRadius > 0 && (!(distance > 0) || distance > serviceRadius));       //if service radius is > 0, the user must be within it to be in service
                if (storeObj.storeOwner != null && ownerInService) {
                    // getString and getInt throw when "name" or "userid" is missing, which jumps
                    // to the catch and skips the website, hours, map and address steps.
                    String name = storeObj.storeOwner.getString("name");
                    uid = storeObj.storeOwner.getInt("userid");
                    // Saves the owner's JSON in the local database, so the user options popup can
                    // rely on it.
                    DB.saveUserJSONObject(ctx, storeObj.storeOwner);
                    findViewById(R.id.ownerRL).setVisibility(View.VISIBLE);
                    MyImageView photo = (MyImageView) findViewById(R.id.storeContent).findViewById(R.id.ownerimg);
                    photo.setBackgroundColor(Color.parseColor("#f1f1f1"));      //gray bg
                    // The thumbnail URL is built from the app's cloud API base string plus the
                    // owner's user id.
                    String url = ctx.getString(R.string.appspecific_cloud_api_url) + "user/get-profile-photo.php?userid="+uid+"&thumbnail=1";
                    int photosizepx = LeafUI.convertDpToPx(ctx, 30);
                    photo.setupUrlPhoto_CacheOnly(url, R.drawable.no_profile_photo, "user-", photosizepx, photosizepx);
                    ((TextView) findViewById(R.id.storeContent).findViewById(R.id.ownername)).setText(name);
                    ((TextView) findViewById(R.id.storeContent).findViewById(R.id.ownerdesc)).setText(R.string.contact_owner);
                    findViewById(R.id.ownerRL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UI.showUserOptionsPopup(ctx, uid, 0, new UI.UserOptions.Feature[]{UI.UserOptions.Feature.Profile, UI.UserOptions.Feature.Chat}, true, false);
                        }
                    });
                }
                else {
                    findViewById(R.id.ownerRL).setVisibility(View.GONE);
                }

            if (storeObj.website != null && storeObj.website.length() > 0) {
                __show(R.id.websiteLL);
                findViewById(R.id.websiteLL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LeafUtility.openExternalURL(ctx, storeObj.website);
                    }
                });
            }
            else {
                __hide(R.id.websiteLL);
            }

            refreshOpeningHoursUI();

            // Requests a static map image as wide as the screen and 150dp tall, cached under a
            // prefix of the two coordinates joined together, e.g. lat 1.5 and lng 103.8 give
            // "1.5103.8-". A tap opens directions with only the destination set.
            if (lat != 0 && lng != 0) {
                int imgwidth = LeafUI.getScreenWidth(ctx);
                int imgheight = LeafUI.convertDpToPx(ctx, 150);
                String mapUrl = "http://maps.google.com/maps/api/staticmap?markers=color:red%7Clabel:%7C" + lat + "," + lng
                    + "&center=" + lat + "," + lng + "&zoom=16&size=" + imgwidth + "x" + imgheight + "&sensor=false";
                MyImageView mapimg = (MyImageView) findViewById(R.id.mapimg);
                mapimg.setupUrlPhoto_CacheOnly(mapUrl, 0, "" + lat + lng + "-", imgwidth, imgheight);
                final double finallat = lat;
                final double finallng = lng;
                mapimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LeafUtility.openExternalURL(ctx, "http://maps.google.com/maps?saddr=&daddr="+finallat+","+finallng);
                    }
                });
            }
            else {
                __hide(R.id.mapimg);
            }

            if (storeObj.address.length() > 0) {
                ((TextView) findViewById(R.id.address)).setText(storeObj.address);
            } else {
                __hide(R.id.address);
            }

            // Refreshes the rows once storeObj is complete, since the adapter was bound before
            // these fields were shown.
            productsListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Button 1 toggles rightmenu, which is assigned just below, before any click can reach it.
        __setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightmenu.toggle();
            }
        });

        // The menu is rebuilt on every setupPage, so its items always use the current storeObj.
        rightmenu = new RightSideMenu(1, this);
        rightmenu.addItem(new RightSideMenuItem(getString(R.string.my_order_history), R.drawable.clock, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, CustomerOrdersActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("storeid", storeObj.storeId);
                intent.putExtra("mode", "customer");
                startActivity(intent);
                rightmenu.hide(false);
            }
        }));
        rightmenu.addItem(new RightSideMenuItem(getString(R.string.wallet), R.drawable.icon_wallet_trans, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                F.openActivity(ctx, WalletActivity.class);
                rightmenu.hide(false);
            }
        }));
        // The shortcut reopens this screen for the store. It uses the first gallery photo when
        // that file is already cached as "store-" plus its file name, scaled to the app icon size;
        // otherwise it uses the default store drawable.
        rightmenu.addItem(new RightSideMenuItem(getString(R.string.create_shortcut), R.drawable.icon_shortcut, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shortcutIntent = new Intent(ctx, ViewStoreActivity.class);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                shortcutIntent.putExtra("storeid", storeObj.storeId);
                Bitmap icon = null;
                if (storeObj.storePhotoUrls != null && storeObj.storePhotoUrls.size() > 0 && storeObj.storePhotoUrls.get(0).length() > 0) {
                    String filename = LeafUtility.getFilenameFromPath(storeObj.storePhotoUrls.get(0));
                    File photofile = new File(getCacheDir(), ("store-"+filename));
                    if (photofile.exists()) {
                        final int iconsize_px = UI.getAppIconSize(ctx);
                        icon = LeafUI.decodeSampledBitmapFromFile(photofile.getAbsolutePath(), iconsize_px, iconsize_px);
                        LeafUtility.createShortcut(ctx, shortcutIntent, storeObj.storeName, icon);
                    }
                }
                // No bitmap means no photo URL, an uncached file or a failed decode, and the
                // drawable icon is used in each case.
                if (icon == null) {
                    LeafUtility.createShortcut(ctx, shortcutIntent, storeObj.storeName, R.drawable.w8_store);
                }
                rightmenu.hide();
            }
        }));
        // The store owner, matched by "userid" against the signed-in user, gets a customer orders
        // entry at the top. The optInt default of 0 keeps the match false when the id is missing.
        if (storeObj.storeOwner != null) {
            if (storeObj.storeOwner.optInt("userid", 0) == Settings.userid) {
                rightmenu.addItemToTop(new RightSideMenuItem(getString(R.string.customer_orders), R.drawable.icon_list, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, CustomerOrdersActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("storeid", storeObj.storeId);
                        startActivity(intent);
                        rightmenu.hide(false);
                    }
                }));
            }
        }
        rightmenu.updateMenu();

        __setupTopImageButton(2, R.drawable.icon_cart, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCart();
            }
        });
        updateCartItemCount();
        // Reveals the page that processJson hid, now that every section is filled in.
        findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
        findViewById(R.id.storeContent).setVisibility(View.VISIBLE);

        // showProduct runs before the flags are cleared, so the product screen still gets
        // "addtocart" and "showcart". The reset to 0 stops a later setupPage from opening the
        // product again.
        if (jumpToProductIdOnInit > 0) {
            showProduct(jumpToProductIdOnInit);
            jumpToProductIdOnInit = 0;
            if (addToCartOnInit) {
                findViewById(R.id.orderbtn).performClick();
                addToCartOnInit = false;
            }
        }

        // Opens the cart once, for instance when it was requested through the "showcart" extra.
        if (showCartOnInit) {
            openCart();
            showCartOnInit = false;
        }

        // Reports a view at most once per store every 5 minutes (300000 ms) in this process.
        // Example: a view at t posts, a view at t+2 min is skipped, and one at t+6 min posts and
        // resets the time. The time is stored only when a post is made.
        if (storeLastView == null) {
            storeLastView = new LinkedHashMap<>();
        }

        boolean post = true;
        if (storeLastView.containsKey(storeObj.storeId)) {
            long timediff = System.currentTimeMillis() - storeLastView.get(storeObj.storeId);
            if (timediff < 5*60*1000) {
                F.log("store last view within 5 mins");
                post = false;
            }
        }
        if (post) {
            storeLastView.put(storeObj.storeId, System.currentTimeMillis());
            // A null handler means the response to the view report is not handled.
            API.postAsync(ctx, "store/store-view.php", "storeid=" + storeObj.storeId, null);
        }

    }

    /**
     * Dismisses any open cart first, so the field refers to one dialog at a time. On dismissal the
     * show-cart request is cleared, the badge count is refreshed and the field is set to null.
     */
    private void openCart() {
        if (cartDialog != null) {
            cartDialog.dismiss();
        }
        cartDialog = new CartDialog(ctx);
        cartDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showCartOnInit = false;
                try {
                    updateCartItemCount();
                } catch (Exception e) {
                    //ViewStoreActivity may already be closed
                }
                cartDialog = null;
            }
        });
    }

    /**
     * openingHours holds one array per weekday, with index 0 as Monday, matching the
     * getDayOfWeek_Monday0 value. Each entry is a {"start","end"} pair in 24-hour time. The method
     * builds a today line and a text for the whole week, and sets the open-now indicator from
     * storeObj.isOpen. With no hours at all the section is hidden.
     */
    private void refreshOpeningHoursUI() {
        try {
            if (storeObj == null) {
                __hide(R.id.openinghoursLL);
                return;
            }

            JSONArray jhours = storeObj.openingHours;

            String todayhoursstr = "";
            String wholeweekhoursstr = "";
            if (jhours != null && jhours.length() > 0) {
                __show(R.id.openinghoursLL);
                todayhoursstr += getString(R.string.opening_hours_today) + ":";
                // The today index is on the same Monday-0 scale as the loop index j, so j == today
                // picks today's ranges.
                int today = LeafUtility.getDayOfWeek_Monday0(Calendar.getInstance());
                for (int j=0; j<7; j++) {

                    if (j > 0) {
                        wholeweekhoursstr += "\n\n";
                    }
                    wholeweekhoursstr += LeafUtility.getDayOfWeekName(ctx, j)+":";

                    // optJSONArray gives null for a missing or non-array index, and such a day
                    // counts as closed.
                    JSONArray dayhours = jhours.optJSONArray(j);
                    boolean showedClosed = false;
                    if (dayhours != null && dayhours.length() > 0) {
                        for (int k=0; k<dayhours.length(); k++) {
                            JSONObject myhours = dayhours.getJSONObject(k);
                            String starttime24 = myhours.getString("start");
                            String endtime24 = myhours.getString("end");
                            String str = "\n" + LeafUtility.convert24HourTimeToLocalTime(starttime24) + " - " + LeafUtility.convert24HourTimeToLocalTime(endtime24);
                            // A range from 00:00 to 23:59 or 00:00 is shown as 24 hours instead of
                            // two times.
                            if (starttime24.equals("00:00") && (endtime24.equals("23:59") || endtime24.equals("00:00"))) {
                                str = "\n"+getString(R.string.hours24);
                            }
                            if (j == today) {
                                todayhoursstr += str;
                            }
                            wholeweekhoursstr += str;
                            // showedClosed is set once any range has been appended for the day; if
                            // it stays false, the day is listed as closed.
                            showedClosed = true;
                        }
                    }
                    if (!showedClosed) {
                        if (j == today) {
                            // This replaces the whole today text, including the "today" label,
                            // with the closed-today string.
                            todayhoursstr = getString(R.string.closed_today);
                        }
                        wholeweekhoursstr += "\n" + getString(R.string.closed);
                    }
                }

                int openimgpx = LeafUI.convertDpToPx(ctx, 20);
                // Uses the current time each run, which is why onResume calls this method again.
                if (storeObj.isOpen(Calendar.getInstance())) {
                    __setText(R.id.opennowtv, R.string.open_now);
                    ((MyImageView)findViewById(R.id.openimg)).setupResourcePhoto(R.drawable.icon_green_ball, openimgpx, openimgpx);
                }
                else {
                    __setText(R.id.opennowtv, R.string.currently_closed);
                    ((MyImageView)findViewById(R.id.openimg)).setupResourcePhoto(R.drawable.icon_red_ball, openimgpx, openimgpx);
                }

                __setText(R.id.todayhourstv, todayhoursstr);
                // The week text is copied to a final local so the click listener shows the text
                // built on this run.
                final String popuptext_ = wholeweekhoursstr;

                findViewById(R.id.allhourstv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LeafUI.showMessageBox(ctx, getString(R.string.opening_hours), popuptext_, null);
                    }
                });

            }
            else {
                __hide(R.id.openinghoursLL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Until all products are loaded, the spinner stays disabled and neither the cart pruning nor
     * the count update below runs. Keys -98 (all) and -99 (favorites) go first, then named
     * categories in first-seen order, then 0 for uncategorized. Example: products only in A with
     * no favorite give {-98, A}; size 2 drops "all", leaving [A]. Products in A and B with one
     * favorite keep all four entries.
     */
    private void buildProductCategoriesSpinner() throws JSONException {
        final Spinner spinner = (Spinner) findViewById(R.id.catSpinner);
        if (!storeObj.loadedAllProducts) {
            spinner.setEnabled(false);
            return;
        }
        spinner.setEnabled(true);

        if (productsList.size() > 0) {
            final int allcatid = -98;
            final int favadcatid = -99;
            productCategories = new LinkedHashMap<>();
            productCategories.put(allcatid, getString(R.string.all_category));
            productCategories.put(favadcatid, getString(R.string.my_favorites));
            boolean foundItemNocat = false;
            boolean foundFavProduct = false;
            for (int i=0; i<productsList.size(); i++) {
                StoreProduct product = productsList.get(i);
                String catname = product.categoryName;
                int catid = product.categoryId;
                if (catname.length() > 0 && !productCategories.containsKey(catid)) {
                    productCategories.put(catid, catname);
                }
                else if (catname.length() == 0) {
                    foundItemNocat = true;
                }
                if (StoreProduct.isFavoriteProduct(product.productId)) {
                    foundFavProduct = true;
                }
            }
            if (foundItemNocat) {
                productCategories.put(0, getString(R.string.uncategorized));
            }
            // The favorites entry is dropped when no product in the list is a favorite.
            if (!foundFavProduct) {
                productCategories.remove(favadcatid);
            }
            // Two entries or fewer means one real choice besides "all", so "all" is removed. The
            // check runs after the favorites entry may have gone.
            if (productCategories.size() <= 2) {
                productCategories.remove(allcatid);
            }
            ArrayAdapter adapter = new ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, productCategories.values().toArray(new String[0]));
            spinner.setVisibility(View.VISIBLE);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // keySet and values of a LinkedHashMap iterate in the same order, so spinner
                    // position i maps to the i-th key.
                    int selectedCatId = productCategories.keySet().toArray(new Integer[0])[position];
                    productsListAdapter.changeProductCategory(selectedCatId);
                    productsListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        else {
            spinner.setVisibility(View.GONE);
        }

        // Checks the saved cart for this store against the full product list, then updates the
        // badge count.
        DB.cartRemoveObsoleteOrUnsupportedProducts(ctx, storeObj.storeId, productsList);
        updateCartItemCount();
    }

    /**
     * Reads this store's saved cart "items" JSON array and uses its length as the badge count. An
     * empty result or text that does not parse as JSON gives 0.
     */
    private void updateCartItemCount() {
        JSONArray ja;
        String query = "SELECT items FROM cart WHERE storeid = " + storeObj.storeId;
        String ret = DB.getInstance(ctx).queryDBFor1Item(query);
        int count = 0;
        if (ret.length() > 0) {
            try {
                ja = new JSONArray(ret);
                count = ja.length();
            }
            catch (Exception e) {
            }
        }
        cartItemsCnt = count;
        __setTopNotfCount(2, count);
    }

    /**
     * Looks the product up in storeObj; an unknown id does nothing. The store JSON goes to the
     * product screen through its static storejson field rather than as an extra.
     */
    private void showProduct(int productid) {
        StoreProduct product = this.storeObj.getStoreProductById(productid);
        if (product == null) {
            return;
        }
        ViewStoreProductActivity.storejson = product.storeObj.storeJson.toString();

        Intent intent = new Intent(ctx, ViewStoreProductActivity.class);
        intent.putExtra("productid", product.productId);
        intent.putExtra("inadvertisedrange", inAdvertiseRange);
        if (addToCartOnInit) {
            intent.putExtra("addtocart", true);
        }
        if (showCartOnInit) {
            intent.putExtra("showcart", true);
        }
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only runs when resumeCount is above 1, refreshing what may have changed while away:
        // gallery playback, product rows, an open cart dialog, the badge and the open-now status.
        if (resumeCount > 1) {
            if (photoGalleryView != null) {
                photoGalleryView.startGallery();
            }
            if (productsListAdapter != null) {
                productsListAdapter.notifyDataSetChanged();
            }
            if (cartDialog != null && cartDialog.isShowing()) {
                cartDialog.onResume();
            }
            updateCartItemCount();
            refreshOpeningHoursUI();
        }
    }

    /**
     * Stops the gallery while the screen is hidden; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (photoGalleryView != null) {
            photoGalleryView.stopGallery();
        }
    }

    @Override
    public void onBackPressed() {
        // When __onBackPressedBehaviors returns false the back press is handled there, and the
        // activity stays open.
        if (!__onBackPressedBehaviors()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Releases the gallery and the cart dialog and clears the static instance so other screens no
     * longer reach this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (photoGalleryView != null) {
            photoGalleryView.destroy();
        }
        if (cartDialog != null) {
            cartDialog.dismiss();
        }
        instance = null;
    }

}
