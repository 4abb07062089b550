/*
 * Shows a three-tab store screen of nearby stores, their products, and the user's own purchases.
 * Saved settings in onCreate can instead open one store or a web page and finish at once.
 * Otherwise setupPage wires the two list views and the purchase scroll view. load_stores then
 * finds a location (a cached one under a day old, a last known GPS or network fix, or a one-shot
 * update) before posting a paged request. Each stores page fills both storesList and productsList,
 * and page 1 also installs the category, cart and points buttons through initUIFromJson. The
 * purchase tab loads lazily through refreshMyPurchase, which pages by a server-returned timestamp.
 */
package com.leaf.app.store;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.adapter.StoreArrayAdapter;
import com.leaf.app.adapter.StoreProductArrayAdapter;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.Store;
import com.leaf.app.obj.StoreProduct;
import com.leaf.app.settings.PersonalInfoActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.wallet.LeafPointsActivity;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.LoadingRetryView;
import com.leaf.common.view.MyListView;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store: A page for user to browse & buy stores near their area
 * 
 */
public class StoresActivity extends LeafActivity implements View.OnClickListener{

	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy, so code
	 * outside the class can reach it, for example to call replaceStoreObj.
	 */
	public static StoresActivity instance = null;

	/**
	 * Grows by one stores page per successful load_stores response and is never cleared. The
	 * stores adapter is built on this same list, so any change here needs notifyDataSetChanged.
	 */
	public ArrayList<Store> storesList;
	/**
	 * Products gathered from every store's "product" array, each tied to its Store. They are
	 * appended page by page in the same order as the stores.
	 */
	private ArrayList<StoreProduct> productsList;

	private StoreArrayAdapter storesListAdapter;
	private StoreProductArrayAdapter productsListAdapter;
	
	private MyListView storesListView;
	private MyListView productsListView;
	
	private MyScrollView purchaseSV;

	public static final int CATEGORY_UNCATEGORIZED_ID = 0;
	
	// below are virtual categories (ie. hardcoded)
	public static final int CATEGORY_ALL_ID = -98;
	/**
	 * Negative ids sit beside server category ids in categoryId. A server category with an equal
	 * id would be highlighted and skipped as if it were the same choice.
	 */
	public static final int CATEGORY_FAV_ID = -99;
	/**
	 * currentTab starts null, so the first performClick in setupPage always takes the full switch
	 * branch of onClick.
	 */
	private enum Tab {
		Store,
		Product,
		Purchase
	}
	private Tab currentTab;
	/**
	 * Makes the Purchase tab request its first page only on the first switch to that tab.
	 */
	private boolean initedMyPurchase;
	/**
	 * Taken from the "pendingreview" extra. It opens the Purchase tab first and then auto-clicks
	 * the first coupon row that still has a pending review.
	 */
	private boolean goPendingReviewOnLoad;
	
	/**
	 * Current category filter. It is passed to both adapters and highlighted in the category
	 * dialog, and changing it sends no new request.
	 */
	private int categoryId = CATEGORY_ALL_ID;
	/**
	 * Stays null until a location is resolved. Once set, every later page reuses it and the lookup
	 * block in load_stores is skipped.
	 */
	private Location myLocation;
	/**
	 * Snapshot of Settings.lastlocation taken at each load. onResume measures how far the user
	 * moved against it.
	 */
	private String myLastLocation;
	private LocationManager mLocationManager;
	/**
	 * Set when the location prompt sends the user to system settings or the address screen.
	 * onResume then retries load_stores, and the prompt's dismiss listener does not finish the
	 * activity.
	 */
	private boolean checkLocationSettingsOnResume = false;
	/**
	 * 1-based page sent to the server and increased only after a parsed response, so a value above
	 * 1 means page 1 and its top buttons exist.
	 */
	private int currentPage = 1;
	private int itemsPerPage;
	/**
	 * Cleared before each next-page request so repeated scroll triggers send only one request,
	 * then reset from "hasnextpage".
	 */
	private boolean storesHasNextPage;
	
	/**
	 * Purchase paging state: purchase_hasmore allows the next page, the timestamp is the server
	 * cursor (0 asks for the first page), and titleShownForXDays records the widest date heading
	 * already added (0, 1, 7, 30 or 99).
	 */
	private boolean purchase_hasmore = false;
	private long purchase_lastloadedtimestamp = 0;
	private int titleShownForXDays = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		// A positive saved store id opens that store directly. Otherwise a non-empty saved URL
		// opens the web browser. Both paths finish this activity and return before any layout is
		// set.
		int intent_default_store_id = F.parseIntOrZero(DB.getSettings(ctx, "store_default_id_store"));
		if(intent_default_store_id>0) {
			// just open a particular store
			F.openViewStoreActivity(ctx, intent_default_store_id, 0, false);
			this.finish();
			return;
		} else {
			String intent_open_custom_url = DB.getSettings(ctx, "store_open_url");
			if(intent_open_custom_url.length()>0) {
				String js_to_inject_onload = DB.getSettings(ctx, "store_open_url_inject_js_onload").trim();
				Intent i = new Intent(ctx, WebBrowserActivity.class);
				i.putExtra("theurl", intent_open_custom_url);
				i.putExtra("no_action_bar_button", true);
				// The onload script is trimmed and passed only when something remains.
				if(js_to_inject_onload.length()>0) {
					i.putExtra("inject_js_onload", js_to_inject_onload);
				}
				this.startActivity(i);
				this.finish();
				return;
			}
		}
		
		setContentView(R.layout.layout_stores);
		
		storesList = new ArrayList<>();
		productsList = new ArrayList<>();

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.stores, R.string.all_category);
		__delaySetupPage();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.finish();
		this.startActivity(intent);
	}
	
	@Override
	protected void setupPage() {
				
		// The same page size goes with every stores request, so pages stay equal in size.
		itemsPerPage = UI.getItemsPerPage(ctx, 140) *2;
		
		// init stores listview
		storesListView = (MyListView) findViewById(R.id.storesLV);
		// The footer must exist before load_stores shows loading or retry footers or deletes it.
		storesListView.prepareFooter();
				
		storesListAdapter = new StoreArrayAdapter(this, R.layout.infl_bigphoto_text_item, storesList);
		storesListView.setAdapter(storesListAdapter);

		storesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Opens the store from its JSON with product id 0, using the row position as an
				// index into storesList.
				F.openViewStoreActivity(ctx, storesList.get(arg2).storeJson.toString(), 0, false);
			}

		});
		
		// Loads the next stores page near the bottom. The flag is cleared first so another trigger
		// before the response sends nothing.
		storesListView.setAlmostScrolledBottomRunnable(4, new Runnable() {
			@Override
			public void run() {
				if(storesHasNextPage) {
					storesHasNextPage = false;
					load_stores();
				}
			}
		});
		
		
		
		productsListView = (MyListView) findViewById(R.id.productsLV);
		productsListView.prepareFooter();
		
		productsListAdapter = new StoreProductArrayAdapter(this, R.layout.infl_bigphoto_text_item, productsList);
		productsListView.setAdapter(productsListAdapter);
		
		productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Opens the product's store at that product, passing the store JSON and the
				// product id.
				F.openViewStoreActivity(ctx, productsList.get(arg2).storeObj.storeJson.toString(), productsList.get(arg2).productId, false);
			}
		});
		
		// Products come inside each store, so scrolling this list also loads the next stores page
		// and fills both lists.
		productsListView.setAlmostScrolledBottomRunnable(4, new Runnable() {
			@Override
			public void run() {
				if(storesHasNextPage) {
					storesHasNextPage = false;
					load_stores();
				}
			}
		});

		
		purchaseSV = (MyScrollView) findViewById(R.id.purchaseSV);
		
		// Loads the next purchase page near the bottom. The flag is cleared first so only one
		// request goes out until the response sets it again.
		purchaseSV.setAlmostScrolledBottomRunnable(new Runnable() {
			@Override
			public void run() {
				if(purchase_hasmore) {
					purchase_hasmore = false;
					refreshMyPurchase(false);
				}
			}
		});

		
		// Requests the first stores page before a tab is chosen, so it loads even when the
		// Purchase tab opens first.
		load_stores();

		this.findViewById(R.id.storetab).setOnClickListener(this);
		this.findViewById(R.id.producttab).setOnClickListener(this);
		this.findViewById(R.id.purchasetab).setOnClickListener(this);
		
		// performClick goes through onClick, so tab highlight and view visibility are set the same
		// way as a user tap.
		goPendingReviewOnLoad = this.getIntent().getBooleanExtra("pendingreview", false);
		if(goPendingReviewOnLoad) {
			this.findViewById(R.id.purchasetab).performClick();
		} else {
			this.findViewById(R.id.storetab).performClick();
		}
		
	}

	/**
	 * Finds a location and then posts page currentPage. Settings.lastlocation is used while
	 * recorded within the last 86400000 ms (24 hours). Failing that, with permission and location
	 * service on, the last GPS fix wins over the network fix. If neither exists, updates are
	 * requested and the method returns without a request, and locationChangeListener calls it
	 * again. Without permission or service the request goes out with no coordinates.
	 */
	private void load_stores() {
		
		myLastLocation = Settings.lastlocation;
	    if (Settings.last_location_date > 0 && Settings.last_location_date + 86400000L > System.currentTimeMillis() &&
	    		myLastLocation != null && myLastLocation.length() > 0) {
	    	// can still use last location
	    	F.log("lastlocation still fresh");
			LatLng l = F.splitCoordinatesToLatLng(this.myLastLocation);
			// Only latitude and longitude are set on this Location, so getAccuracy reports 0 and
			// "acc=0.0" is sent.
			myLocation = new Location("dummyprovider");
        	myLocation.setLatitude(l.latitude);
        	myLocation.setLongitude(l.longitude);
	    }
	    if (myLocation==null && F.hasLocationPermission(ctx) && F.locationServiceEnabled(ctx)) {
	    	if(mLocationManager==null) {
				mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			}
			Location gps_loc=null, network_loc=null;
			// Each provider is read in its own try, so an exception from one (such as a security
			// error) leaves only that fix null.
			try {
				gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
			}
		    try {
		    	network_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    } catch (Exception e) { 			    	
		    }
		    if(gps_loc != null){
		        myLocation = gps_loc;
		    } else if(network_loc != null){
		        myLocation = network_loc;
		    } else {
				LeafUtility.toast(ctx, R.string.getting_location);
				try {
					// Zero time and distance thresholds take the first fix from either provider.
					// The listener then removes all updates.
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (long) 0, (float) 0, locationChangeListener);
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (long) 0, (float) 0, locationChangeListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return; //return first, wait for callback function
		    }
	    }
		   
		
		// One response fills both lists, so both show the loading footer.
		storesListView.showLoadingFooter(true);
		productsListView.showLoadingFooter(true);
		
		String myLocationParam = "";
		if(myLocation!=null){
			// Example: "&lat=1.5&lng=2.25&acc=10.0". Without a location only page and itemsperpage
			// are sent.
			myLocationParam = "&lat="+myLocation.getLatitude()+"&lng="+myLocation.getLongitude() + "&acc="+myLocation.getAccuracy();
		}
		
		String postdata = "page="+currentPage;
		postdata += "&itemsperpage="+itemsPerPage;
		postdata += myLocationParam;
		API.postAsync(ctx, "store/get-stores.php", postdata, new API.APIResponseHandler() {
			
			@Override
			public void processResponse(API.APIResponse response) {
				// Drops the response once ctx is null, before any view is touched.
				if(ctx==null) return;
								
				storesListView.showLoadingFooter(false);
				productsListView.showLoadingFooter(false);

				
				if (response.ok()) {
					
					try {
						JSONArray arr = response.obj.getJSONArray("store");
						
						storesList.addAll(Store.fromJsonArray(arr));
						storesListAdapter.notifyDataSetChanged();

						// -9999 marks a missing field. Only a present value updates the in-memory
						// points and the saved setting.
						int myleafpoints = response.obj.optInt("myleafpoints", -9999);
						if(myleafpoints != -9999) {
							Settings.leafpoints = myleafpoints;
							DB.saveMySettings(ctx, "leafpoints", Settings.leafpoints+"");
						}

						
						// Each store's products are linked to a new Store parsed from the same
						// JSON, not to the object added to storesList.
						if(arr.length()>0) {
							for(int i=0; i<arr.length(); i++){
								JSONObject o = arr.getJSONObject(i);
								JSONArray parr = o.getJSONArray("product");
								Store storeObj = Store.fromJSONObject(o);
								productsList.addAll(StoreProduct.fromJsonArray(storeObj, parr));
								productsListAdapter.notifyDataSetChanged();
							}
						}
						
						// The category list and top buttons are built from the first page's
						// response only.
						if(currentPage==1) {
							//init page after rendering items for page 1
							initUIFromJson(response.obj);
						}
						
						// A missing "hasnextpage" counts as the last page. Footers go away and
						// both scroll runnables are set to null, so no further loads start. If
						// parsing throws earlier, currentPage does not advance and, with the flag
						// already cleared, scrolling loads nothing more.
						storesHasNextPage = response.obj.optBoolean("hasnextpage", false);
							
						if(!storesHasNextPage) {
							storesListView.deleteFooter();
							storesListView.setAlmostScrolledBottomRunnable(4, null);
							productsListView.deleteFooter();
							productsListView.setAlmostScrolledBottomRunnable(4, null);
						}
						
						currentPage++;
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if(response.statusCode(-2) ) {
					AlertDialog a = LeafUI.showPrompt(ctx, getString(R.string.stores), getString(R.string.store_needs_your_location), getString(R.string.allow_location_access), getString(R.string.edit_my_address),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									F.getDefaultSharedPreferences(ctx).edit().putBoolean("allow_get_location", true).apply();
									__requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, null, 0, false);
									
									checkLocationSettingsOnResume = true;
									Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								    ctx.startActivity(intent);
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									checkLocationSettingsOnResume = true;
									Intent i = new Intent(ctx, PersonalInfoActivity.class);
									i.putExtra("address", true);
									ctx.startActivity(i);
								}
							});
					a.setCancelable(true);
					a.setCanceledOnTouchOutside(false);
					a.setOnDismissListener( new DialogInterface.OnDismissListener() {	
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(!checkLocationSettingsOnResume) {
								finish();								
							}
						}
					});	
				} else {
					// Other failures put a retry footer on both lists. Each footer reruns
					// load_stores with the unchanged currentPage.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							load_stores();
						}
					};
					storesListView.showRetryFooter(r);
					productsListView.showRetryFooter(r);
				}
			}
		});
	}
	

	
	/**
	 * With firstpage true, it clears the purchase content and resets the cursor, more-flag and
	 * heading tracker, so date headings start over. Otherwise it removes the load-more view and
	 * adds a spinner at the end. Each request asks for 30 items after the saved timestamp. On
	 * success the server's cursor and "hasmore" are stored and the rows rendered. On failure the
	 * spinner becomes a retry that repeats the call with the same firstpage value.
	 */
	private void refreshMyPurchase(boolean firstpage) {
		final LinearLayout ll = (LinearLayout) findViewById(R.id.purchaseContent);
		final LoadingRetryView purchaseLoadingProgressBarItem = new LoadingRetryView(ctx, ll);
		if(firstpage) {
			ll.removeAllViews();
			purchaseLoadingProgressBarItem.addToParent(0);
			
			purchase_lastloadedtimestamp = 0;
			purchase_hasmore = false;
			titleShownForXDays = 0;
		} else {
			__removeLoadMoreTextView(ll);
			purchaseLoadingProgressBarItem.addToParent();			
		}
		
		String postdata = "lastloadedtimestamp="+purchase_lastloadedtimestamp+"&itemsperpage=30";
		API.postAsync(ctx, "store/my-purchase.php", postdata, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				if(ctx==null) return;
				
				if (response.ok()) {
					purchaseLoadingProgressBarItem.remove();
					try {
						JSONObject obj = response.obj;
						purchase_lastloadedtimestamp = obj.getLong("lastloadedtimestamp");
						purchase_hasmore = obj.getBoolean("hasmore");
						processPurchaseJsonArray(obj.getJSONArray("purchase"));
						if(purchase_hasmore) {
							__addLoadMoreTextView(ll);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				else {
					purchaseLoadingProgressBarItem.retry(new Runnable() {
						@Override
						public void run() {
							refreshMyPurchase(firstpage);
						}
					});
					response.toastError(ctx);
				}
			}
		});
	}
	
	/**
	 * Appends one row per purchase to the purchase content under date headings. Ages come from the
	 * item date against now, in seconds: under 86400 (24 hours), 604800 (7 days), 2592000 (30
	 * days), or older. Because titleShownForXDays only grows and persists across pages, each
	 * heading appears at most once. A newer item after an older one gets no heading. Example:
	 * items 2 hours, 3 days, 3 days and 40 days old give the 24-hour, 7-day and older headings
	 * once each. The older heading appears only if a newer one was shown.
	 */
	private void processPurchaseJsonArray(JSONArray transactions) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.purchaseContent);
		// Removes any "none at the moment" placeholder left by an earlier call before rows are
		// added.
		__removeNoneAtTheMomentTextView(ll);
		try {
			if (transactions.length() > 0) {
				View pendingReviewView = null;
				int pendingReviewCount = 0;
				for (int i=0; i< transactions.length(); i++) {
					final JSONObject item = transactions.getJSONObject(i);
					String type = item.getString("type");
					
					long unixdate = LeafUtility.convertSqlDateTimeToEpochSeconds(item.getString("date"));
					long todaydate = Calendar.getInstance().getTime().getTime() / 1000;
					if (unixdate > todaydate - 86400L) {
						if (titleShownForXDays < 1) {
							titleShownForXDays = 1;
							__addDarkGrayTitleTextView(ll, String.format(getString(R.string.last_x_hours), "24"));
						}
					} else if (unixdate > todaydate - 604800L) {
						if (titleShownForXDays < 7) {
							titleShownForXDays = 7;
							__addDarkGrayTitleTextView(ll, String.format(getString(R.string.last_x_days), "7"));
						}
					} else if (unixdate > todaydate - 2592000L) {
						if (titleShownForXDays < 30) {
							titleShownForXDays = 30;
							__addDarkGrayTitleTextView(ll, String.format(getString(R.string.last_x_days), "30"));
						}
					} else {
						if (titleShownForXDays>0 && titleShownForXDays<99) {
							titleShownForXDays = 99;
							__addDarkGrayTitleTextView(ll, R.string.much_older);
						}
					}
					
					// Remaining quantity is the obtained quantity minus each used entry. For
					// example 5 obtained with uses of 2 and 1 shows "3/5". Each use with rating 0
					// adds to pendingReviewCount and marks the row as pending.
					if (type.equals("gpcoupon")) {
						String couponname = item.getString("couponname");
						int obtainedquant = item.getInt("quantity");
						int quant = obtainedquant;
						boolean rating_pending = false;
						JSONArray arr = item.getJSONArray("usedhistory");
						if (arr.length() > 0) {
							for (int j=0; j<arr.length(); j++) {
								JSONObject oo = arr.getJSONObject(j);
								int q = oo.getInt("quantity");
								quant = quant - q;
								int rating = oo.getInt("rating");
								if (rating == 0) {
									pendingReviewCount++;
									rating_pending = true;
								}
							}
						}
						
						TextAndThumbnailView t = new TextAndThumbnailView(ctx, ll);
						t.setText(couponname.trim(), LeafUtility.convertToSmartDateTime(ctx, item.getString("date")), getString(R.string.quantity_avail)+": "+quant+"/"+obtainedquant);
						t.getRightImageView().setupResourcePhoto(R.drawable.qrcode);
						int offset = LeafUI.convertDpToPx(ctx, 2);
						t.getRightImageView().setPadding(offset, offset, offset, offset);
						
						t.setTopRightMiniText(R.string.coupon);
						t.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										F.openViewCouponActivity(ctx, item.toString());
									}
								}, 100);
							}
						});
						t.setBorderBtm(true);
						
						String storephotos = item.getString("storephotos");
						if (storephotos.length() > 0) {
							// Only the first of the comma-separated store photos is shown, from
							// cache only.
							String [] storephotosarray = storephotos.split(",");
							t.getLeftImageView().setupUrlPhoto_CacheOnly(storephotosarray[0], 0, "store-");
						}
						
						View tv = t.toView();
						// Pending rows get a red pending-review label after the date text. With
						// goPendingReviewOnLoad, the first such row is kept for the auto-click
						// below.
						if (rating_pending) {
							TextView t2 = (TextView) tv.findViewById(R.id.text2);
							t2.setText(t2.getText().toString()+" · "+getString(R.string.transaction_pending_review));
							LeafUI.textviewSetColor(t2, getString(R.string.transaction_pending_review), Color.RED);
							if (goPendingReviewOnLoad) {
								
								if (pendingReviewView == null) { //render the first pending
									pendingReviewView = tv;
								}
							}
						}
						ll.addView(tv);
					} else if (type.equals("storeorder")) {
						JSONArray items = item.getJSONArray("items");
						int quantity = items.length();
						double price = item.getDouble("totalprice");
						JSONArray splittedOrders = item.optJSONArray("splittedorders");
						if(splittedOrders!=null && splittedOrders.length()>0) {
							for(int j=0; j<splittedOrders.length(); j++) {
								JSONObject oo = splittedOrders.getJSONObject(j);
								price += oo.getDouble("totalprice");
								JSONArray items2 = oo.getJSONArray("items");
								quantity += items2.length();
							}
						}
						
						TextAndThumbnailView t = new TextAndThumbnailView(ctx, ll);
						t.setTopRightMiniText(R.string.order);
						t.setText(item.getString("storename"), LeafUtility.convertToSmartDateTime(ctx, item.getString("date")), String.format(getString(R.string.x_items), ""+quantity)+"  ·  "+item.getString("currency")+" "+F.formatPrice2DecimalPoint(price)
								);
						t.setBorderBtm(true);
						t.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Intent i = new Intent(ctx, ViewOrderActivity.class);
										i.putExtra("orderjson", item.toString());
										i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										ctx.startActivity(i);
									}
								}, 100);
							}
						});
						
						String storephotos = item.getString("storephotos");
						if (storephotos.length() > 0) {
							String [] storephotosarray = storephotos.split(",");
							t.getLeftImageView().setupUrlPhoto_CacheOnly(storephotosarray[0], 0, "store-");
						}
						ll.addView(t.toView());
						
					}
					
					
				}
				
				//update pending review count
				if(Settings.pending_review_count != pendingReviewCount){
					DB.saveMySettings(ctx, "pending_review", pendingReviewCount+"");
					Settings.pending_review_count = pendingReviewCount;
				}
				
				// Opens the first pending coupon right after its row is rendered.
				if (goPendingReviewOnLoad && pendingReviewView!=null) {
					pendingReviewView.performClick();
				}
				
			} else {
				// An empty array shows the placeholder instead of rows.
				__addNoneAtTheMomentTextView(ll);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the tabs and installs three top buttons: categories (1), cart (2) and points (3). The
	 * category dialog is rebuilt on every tap from this page-1 JSON, so its highlight follows the
	 * current categoryId. Choosing the current category does nothing. Any other choice changes
	 * both adapters' filters, sets the subtitle and scrolls both lists to the top.
	 */
	private void initUIFromJson(JSONObject wholeobj) {
		(findViewById(R.id.tabs)).setVisibility(View.VISIBLE);
		(findViewById(R.id.mainContent)).setBackgroundColor(Color.parseColor("#e3e3e3"));

		
		__setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				
				final Dialog dialog = new Dialog(ctx);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_title_scrollview);
				
				LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.ll);
				
				View sv = dialog.findViewById(R.id.sv);
				sv.setPadding(0, 0, 0, 0);
				
				TextView title = (TextView) dialog.findViewById(R.id.title);
				title.setText(R.string.category);
				
				// All category
				View theview = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_side_menu_item, ll, false);
				TextView text = (TextView) theview.findViewById(R.id.text);
				text.setText(R.string.all_category);
				if(categoryId == CATEGORY_ALL_ID) {
					theview.setBackgroundColor(Color.parseColor("#181818")); //dark overlay
				}
				theview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(categoryId == CATEGORY_ALL_ID) return; //the same category, skip
						categoryId = CATEGORY_ALL_ID;
						StoresActivity.this.__updateWindowSubtitle(getString(R.string.all_category));
						storesListAdapter.changeCategory(categoryId);
						productsListAdapter.changeStoreCategory(categoryId);
						storesListView.setSelection(0);
						productsListView.setSelection(0);
						dialog.dismiss();
					}
				});
				ll.addView(theview);
				
				// Favorites
				theview = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_side_menu_item, ll, false);
				text = (TextView) theview.findViewById(R.id.text);
				text.setText(R.string.my_favorites);
				if(categoryId == CATEGORY_FAV_ID) {
					theview.setBackgroundColor(Color.parseColor("#181818")); //dark overlay
				}
				theview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(categoryId == CATEGORY_FAV_ID) return; //the same category, skip
						categoryId = CATEGORY_FAV_ID;
						StoresActivity.this.__updateWindowSubtitle(getString(R.string.my_favorites));
						storesListAdapter.changeCategory(categoryId);
						productsListAdapter.changeStoreCategory(categoryId);
						storesListView.setSelection(0);
						productsListView.setSelection(0);
						dialog.dismiss();
					}
				});
				ll.addView(theview);

				// user defined categories
				try {
					JSONArray arr = wholeobj.getJSONArray("category");
					if(arr.length()>0) {
						for(int i=0; i<arr.length(); i++) {
							theview = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_side_menu_item, ll, false);
							JSONObject o = arr.getJSONObject(i);
							String catname = o.getString("name");
							final int catid = o.getInt("id");
							
							if(categoryId == catid) {
								theview.setBackgroundColor(Color.parseColor("#181818")); //dark overlay
							}
							
							// If "transkey" names an app string resource, its localized text
							// replaces the server's name.
							String transkey = o.getString("transkey");
							int stringresid = LeafUtility.getStringResourceIdByString(ctx, transkey);
							if(stringresid>0) {
								catname = getString(stringresid);
							}
							
							text = (TextView) theview.findViewById(R.id.text);
							text.setText(catname);
							
							final String catname2 = catname;
							theview.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if(categoryId == catid) return; //the same category, skip
									categoryId = catid;
									StoresActivity.this.__updateWindowSubtitle(catname2);
									storesListAdapter.changeCategory(categoryId);
									productsListAdapter.changeStoreCategory(categoryId);
									storesListView.setSelection(0);
									productsListView.setSelection(0);
									dialog.dismiss();
								}
							});
							ll.addView(theview);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				dialog.show();
			}
		});
		
		__setupTopImageButton(2, R.drawable.icon_cart, new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// cartDialog stays set while the dialog is open so onResume can forward to it. On
				// dismiss the badge is recounted (errors ignored), both adapters are refreshed,
				// the stores adapter's cart cache is cleared, and the field is nulled.
				cartDialog = new CartDialog(ctx);
				cartDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						try {
							updateCartItemCount();
						} catch (Exception e) {
						}
						if (storesListAdapter != null) {
							storesListAdapter.notifyDataSetChanged();
							storesListAdapter.clearStoreCartItemsCache();
						}
						
						if (productsListAdapter != null) {
							productsListAdapter.notifyDataSetChanged();
						}
						
						cartDialog = null;
					}
				});
			}
		});
		
		// leafpoints
		__setupTopImageButton(3, R.drawable.icon_coin, new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				F.openActivity(ctx, LeafPointsActivity.class);
			}
		}, false);
		
		// Sets the cart badge as soon as the button exists.
		updateCartItemCount();
		
	}
	
	/**
	 * Counts cart rows that have a store name and whose "items" JSON array has at least one
	 * element, then shows the count on top button 2. The SQL drops '' and '[]', and the length
	 * check and parse catch other empty values. A JSON error on any row stops the scan, and the
	 * count so far is still shown.
	 */
	private void updateCartItemCount() {
		int count = 0;
		DB db = DB.getInstance(ctx);
		try {
			db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT * FROM cart WHERE items <> '' AND items <> '[]' AND storename <> ''");
			if(c.getCount()>0){
				c.moveToFirst();
				while(!c.isAfterLast()) {
					String items = c.getString(c.getColumnIndex("items"));
					if(items.length()>2) {
						JSONArray iarr = new JSONArray(items);
						if(iarr.length()>0) {
							count++;
						}
					}
					c.moveToNext();
				}
			}
			c.close();
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		
		__setTopNotfCount(2, count);
	}

	/**
	 * Replaces only the first store with a matching id by one freshly parsed from storeJson.
	 * productsList keeps its old Store objects. When the window is inactive, the adapter is
	 * refreshed later by onResume.
	 */
	public void replaceStoreObj(int storeId, JSONObject storeJson) {
		if(storesList.size()>0) {
			for(int i=0; i<storesList.size(); i++) {
				if(storesList.get(i).storeId == storeId) {
					storesList.set(i, Store.fromJSONObject(storeJson));
					break;
				}
			}
		}
		if(windowActive) {
			storesListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The refresh block runs only when resumeCount exceeds 1. A move of 5 km or more since the
	 * last load restarts the activity. For example 6.2 km reloads and 4.9 km does not.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(resumeCount>1) {
			if(this.myLastLocation !=null && this.myLastLocation.length()>0) {
				LatLng oldLocation = F.splitCoordinatesToLatLng(this.myLastLocation);
				LatLng newLocation = F.splitCoordinatesToLatLng(Settings.lastlocation);
				double d = LeafUtility.getDistanceFromLatLonInKm(newLocation.latitude, newLocation.longitude, oldLocation.latitude, oldLocation.longitude);
				F.log("stores lastlocation difference = "+d+"km");
				if(d>=5) { // moved 5km or more, reload the page
					this.onNewIntent(this.getIntent());
					return;
				}
			}
			
			// A completed coupon review or order reloads purchases from the first page. The early
			// return above skips the flag reset at the end.
			if(ViewCouponActivity.completedReview || CartDialog.thisSessionHasCompletedOrder) {
				refreshMyPurchase(true);
			}
			
			if (storesListAdapter!=null){
				storesListAdapter.notifyDataSetChanged();
				storesListAdapter.clearStoreCartItemsCache();
			}
			
			if (productsListAdapter!=null) {
				productsListAdapter.notifyDataSetChanged();
			}
			
			updateCartItemCount();
			
			// Retries the stores request after the user comes back from the location prompt's
			// settings or address screen.
			if(checkLocationSettingsOnResume) {
				checkLocationSettingsOnResume = false;
				load_stores();
			}
			
			if(cartDialog!=null && cartDialog.isShowing()) {
				cartDialog.onResume();
			}

		}
		
		ViewCouponActivity.completedReview = false;
		CartDialog.thisSessionHasCompletedOrder = false;
	}
	
	
	//location listener
    private LocationListener locationChangeListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        	F.log("onLocationChanged "+location);

        	myLocation = location;
        	
        	mLocationManager.removeUpdates(locationChangeListener); //remove location callback
        	
        	load_stores();
        }


        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }


		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
			
		}
    };
	
    
	@Override
	public void onBackPressed() {
		// A false result from __onBackPressedBehaviors means the back press was handled, so the
		// activity stays open.
		if(__onBackPressedBehaviors()==false) return;
		
		//close activity
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static handle so nothing keeps a destroyed activity.
		instance = null;
	}

	private CartDialog cartDialog;

	/**
	 * Switches between the three views and keeps the tab highlight in step. Tapping the current
	 * tab only scrolls it to the top. The category button is shown on the store and product tabs
	 * only after page 1 has loaded (currentPage above 1), and hidden on Purchase. The Purchase tab
	 * requests its first page only on its first visit.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.storetab) {
			if (currentTab != Tab.Store) {
				currentTab = Tab.Store;
				UI.setTabSelected(ctx, R.id.storetab, true);
				UI.setTabSelected(ctx, R.id.producttab, false);
				UI.setTabSelected(ctx, R.id.purchasetab, false);
				
				if (currentPage>1) {
					this.__showTopImageButton(1, true);
				}
				
				storesListView.setSelection(0);
				this.findViewById(R.id.storesLV).setVisibility(View.VISIBLE);
				this.findViewById(R.id.productsLV).setVisibility(View.GONE);
				this.findViewById(R.id.purchaseSV).setVisibility(View.GONE);
			} else {
				storesListView.setSelection(0);
			}
		} else if (v.getId() == R.id.producttab) {
			if (currentTab != Tab.Product) {
				currentTab = Tab.Product;
				UI.setTabSelected(ctx, R.id.producttab, true);
				UI.setTabSelected(ctx, R.id.storetab, false);
				UI.setTabSelected(ctx, R.id.purchasetab, false);
				
				if (currentPage>1) {
					this.__showTopImageButton(1, true);
				}
				
				productsListView.setSelection(0);
				this.findViewById(R.id.storesLV).setVisibility(View.GONE);
				this.findViewById(R.id.productsLV).setVisibility(View.VISIBLE);
				this.findViewById(R.id.purchaseSV).setVisibility(View.GONE);
			} else {
				productsListView.setSelection(0);
			}
		} else if (v.getId() == R.id.purchasetab) {
			if (currentTab != Tab.Purchase) {
				currentTab = Tab.Purchase;
				if(!initedMyPurchase) {
					initedMyPurchase = true;
					refreshMyPurchase(true);
				}
				UI.setTabSelected(ctx, R.id.purchasetab, true);
				UI.setTabSelected(ctx, R.id.storetab, false);
				UI.setTabSelected(ctx, R.id.producttab, false);
				
				this.__showTopImageButton(1, false);
				
				this.findViewById(R.id.storesLV).setVisibility(View.GONE);
				this.findViewById(R.id.productsLV).setVisibility(View.GONE);
				this.findViewById(R.id.purchaseSV).setVisibility(View.VISIBLE);
				
				
				purchaseSV.scrollToTop(true);
			} else {
				purchaseSV.scrollToTop(true);
			}
		}
	}

}
