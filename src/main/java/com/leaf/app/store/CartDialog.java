/*
 * Shows a full-screen shopping cart in three stages: a list of every store that has saved cart
 * items in the local cart table, then one store's cart with prices, stock warnings and delivery
 * methods, then a separate checkout dialog that moves through a list of steps. Store and product
 * data come from cacheStoreObjs, which is filled either from the store page already open in
 * ViewStoreActivity or from the store/get-stores.php endpoint, and getProductObj reads products
 * only from that cache. loadSingleStoreCart rebuilds the per-cart counters, totalPrice and
 * finalCartItems, which setupCheckoutDialog, buildReviewUI and submitOrder read later, so it must
 * run before checkout starts. Checkout moves forward through stepCheckoutDialog, and the Next
 * button runs whichever nextRunnable the current step installed. submitOrder posts to
 * store/order-product.php to get a review quote, a payment id or the final order, and
 * initPaymentFlow links the online payment screen back into that final post.
 */
package com.leaf.app.store;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.leaf.app.database.AddressDB;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.LeafDialog;
import com.leaf.app.obj.Store;
import com.leaf.app.obj.StoreCommunityPickupLocation;
import com.leaf.app.obj.StoreCustomerAddress;
import com.leaf.app.obj.StoreDeliveryArrivalOption;
import com.leaf.app.obj.StoreDeliveryLocation;
import com.leaf.app.obj.StoreProcessedCombinedOrder;
import com.leaf.app.obj.StoreProcessedOrder;
import com.leaf.app.obj.StoreProcessedOrderItem;
import com.leaf.app.obj.StoreProduct;
import com.leaf.app.obj.StoreProductAttribute;
import com.leaf.app.settings.PersonalInfoActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.EditTextDialog;
import com.leaf.common.uiobject.LoadingRetryView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen cart dialog whose mode is set by storeObj: null means the all-stores list is on
 * screen and non-null means one store's cart is on screen, which the back key handler and onResume
 * both rely on.
 */
public class CartDialog extends LeafDialog {
	/**
	 * Store whose cart is shown, always taken from cacheStoreObjs; loadAllStoresCart sets it back
	 * to null.
	 */
	private Store storeObj;
	/**
	 * When true, loadSingleStoreCart may copy the store open in ViewStoreActivity into the cache;
	 * the out-of-stock path sets it false for exactly one load, and each load sets it back to
	 * true.
	 */
	private boolean useCacheStoreObj = true;
	/**
	 * Stores keyed by store id; a store is rendered from here only when its loadedAllProducts flag
	 * is set, otherwise it is fetched first.
	 */
	private LinkedHashMap<Integer, Store> cacheStoreObjs;
	
	/**
	 * Largest non-negative readyMinutes among the cart's orderable products; -1 means no product
	 * gave a ready time, so the pickup step does not push the earliest pickup time forward.
	 */
	private int minutesRequiredToGetReady = -1;
	/**
	 * Cart total shown at the bottom: unit prices times quantities, plus attribute prices times
	 * quantities, minus leaf point discounts.
	 */
	private double totalPrice;
	/**
	 * Set when any cart line asks for more than the known stock; the submit button then refuses to
	 * start checkout.
	 */
	private boolean insufficientStock = false;
	/**
	 * Counts of orderable cart lines per delivery method; they decide which checkout steps exist,
	 * whether the split-order notice appears and which extra parameters submitOrder sends.
	 */
	private int cashOnDeliveryCnt, cashOnPickupCnt, pickupCnt, deliveryCnt, cashOnCommunityPickupCnt;
	/**
	 * The raw cart JSON objects of orderable products only, sent as the cart parameter on every
	 * order request.
	 */
	private JSONArray finalCartItems;
	/**
	 * Free-text remark for this store's cart, loaded from and saved to the cart table, sent with
	 * each order request and shown on the review screen.
	 */
	private String remark;
	
	/**
	 * String resource ids naming the checkout steps in order; setupCheckoutDialog always adds
	 * R.string.done last, so the last index is the done step.
	 */
	private ArrayList<Integer> checkoutSteps;
	private Dialog checkoutDialog;
	/**
	 * Set after the final order post succeeds; the checkout dialog's dismiss listener then returns
	 * to the all-stores list.
	 */
	private boolean completedOrder;
	/**
	 * Action of the checkout Next button for the current step; when null, Next simply advances one
	 * step.
	 */
	private Runnable nextRunnable;
	
	/**
	 * paid is set once the online payment is confirmed, after which submitOrder adds paid=1 and
	 * the payment id; notifiedSplitOrder makes the split-order notice appear only once per dialog
	 * instance.
	 */
	private boolean paid = false, notifiedSplitOrder = false;
	/**
	 * currentCheckoutStep indexes checkoutSteps; a paymentId above 0 lets a later pay-now tap
	 * reuse the id instead of asking the server again.
	 */
	private int currentCheckoutStep = 0, paymentId = 0;
	
	/**
	 * pickupTimeCalendar is the chosen pickup moment (null means no specific time),
	 * readyForPickupStartCalendar the earliest allowed pickup, and pickupDayCalendar the day
	 * picked in the day spinner.
	 */
	private Calendar pickupTimeCalendar, readyForPickupStartCalendar, pickupDayCalendar;
	/**
	 * Pickup time slots for the chosen day, keyed by an unpadded "H:m:00" string and holding the
	 * label shown in the time spinner, in the same order.
	 */
	private LinkedHashMap<String, String> timeArray;
	/**
	 * Delivery location picked through the country, state and city spinners; its country and state
	 * ids go into the customer address.
	 */
	private StoreDeliveryLocation deliveryLocation;
	
	/**
	 * -1 means no arrival window chosen yet and 0 means no specific time; other values are option
	 * ids from the store's delivery arrival options.
	 */
	private int deliveryArrivalOptionId = -1;
	private String deliveryArrivalOptionString;
	
	/**
	 * Community pickup choices: company id 0 means none picked yet, and the arrival option id
	 * follows the same -1 and 0 rules as the delivery one.
	 */
	private int communityPickupCompanyId = 0, communityPickupArrivalOptionId = -1;
	private String communityPickupCompanyName, communityPickupArrivalOptionString;
	
	/**
	 * Order id to document number for the orders created by the final post; the done step uses the
	 * numbers in insertion order.
	 */
	private LinkedHashMap<Integer, String> successfulOrders;
	/**
	 * Static, so it stays set for the rest of the process after any cart dialog completes an
	 * order.
	 */
	public static boolean thisSessionHasCompletedOrder = false;
	
	/**
	 * Builds the dialog and shows the all-stores list at once; if that list turns out empty the
	 * dialog toasts and dismisses itself straight away.
	 */
	public CartDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		cacheStoreObjs = new LinkedHashMap<Integer, Store>();
		
		// Back from a single store's cart returns to the all-stores list and back from the list
		// closes the dialog; only the key-up event acts, and returning true consumes it.
		setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						if(storeObj != null) {
							loadAllStoresCart();
						}
						else {
							dismiss();
						}
						return true;
					}
				}
				return false;
			}
			
		});
		
		loadAllStoresCart();
	}
	
	//Immersive
	@Override
	public void show() {
		if(!isShowing()) {
			super.show();
		}
		LeafUI.makeDialogFullWidthHeight(getOwnerActivity(), this);
		LeafUI.makeDialogNoWindow(this);
	}
	
	@Override
	public void onResume() { //so that we see updated cart when back from another screen
		if(storeObj != null && (checkoutDialog == null || !checkoutDialog.isShowing())) { //if store selected and not at checkout popup
			// Re-renders from the cache so cart edits made on another screen appear; it is skipped
			// while checkout is showing because re-rendering resets the counters, totals and cart
			// items that checkout is using.
			loadSingleStoreCart(storeObj.storeId);
		}
	}
	
	//Immersive
	@Override
	public void dismiss() {
		super.dismiss();
		if(checkoutDialog != null) {
			checkoutDialog.dismiss();
		}
	}
	
	/**
	 * Lists each store with a non-empty saved cart as a row with its item count; tapping a row
	 * opens that store's cart, and an empty list ends with a toast and dismissal.
	 */
	private void loadAllStoresCart() {
		// Cleared first so the back key and onResume treat the dialog as being on the list.
		storeObj = null;
		
		setContentView(R.layout.dialog_title_scrollview);
		show();
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		ll.removeAllViews();
		((TextView)findViewById(R.id.title)).setText(R.string.shopping_cart);
		
		boolean cartEmpty = true;
		try {
			DB db = DB.getInstance(ctx);
			try {
				db.beginTransaction(false);
				// Rows with empty items, an empty JSON array or no store name are left out by the
				// query itself.
				Cursor result = db.rawQuery("SELECT * FROM cart WHERE items <> '' AND items <> '[]' AND storename <> ''");
				if(result.getCount() > 0) {
					result.moveToFirst();
					while(!result.isAfterLast()) {
						// Each row has its own try, so a row with bad JSON is skipped and the
						// remaining stores are still listed.
						try {
							final String storename = result.getString(result.getColumnIndex("storename"));
							final String storephotourl = result.getString(result.getColumnIndex("storephotourl"));
							final int storeid = result.getInt(result.getColumnIndex("storeid"));
							final String items = result.getString(result.getColumnIndex("items"));
							
							JSONArray ja = new JSONArray(items);
							// The row shows the sum of quantities, not the number of lines: items
							// [{quantity:2},{quantity:3}] is shown as 5 items.
							if(ja.length() != 0) {
								int quantity = 0;
								for(int i=0; i<ja.length(); i++) {
									JSONObject obj = ja.getJSONObject(i);
									quantity += obj.getInt("quantity");
								}
								
								TextAndThumbnailView tv = new TextAndThumbnailView(ctx, ll);
								tv.setText(storename, String.format(getString(R.string.x_items), "" + quantity), null);
								tv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										loadSingleStoreCart(storeid);
									}
								});
								// Without a store photo URL the default store drawable is used;
								// with one, the cached photo is loaded with the same drawable as
								// placeholder.
								if(storephotourl != null && storephotourl.length() > 0) {
									tv.getLeftImageView().setupUrlPhoto_CacheOnly(storephotourl, R.drawable.w8_store, "store-");
								}
								else {
									tv.getLeftImageView().setupResourcePhoto(R.drawable.w8_store);
								}
								ll.addView(tv.toView());
								cartEmpty = false;
							}
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
						result.moveToNext();
					}
				}
				result.close();
				
				// Marked successful only after all rows are read; endTransaction in the finally
				// block runs even when the query or a row throws.
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// The list was already shown, so an empty cart closes the dialog again after the toast.
		if(cartEmpty) {
			LeafUtility.toast(ctx, R.string.cart_is_empty);
			if(isShowing()) {
				dismiss();
			}
		}
	}
	
	/**
	 * Shows one store's cart, rendering straight from the local cart table when the store is
	 * cached with all products loaded, and otherwise fetching the store, caching it and calling
	 * itself again. Each render resets the counters, totals and finalCartItems used by checkout.
	 */
	private void loadSingleStoreCart(final int storeid) {
		if(cacheStoreObjs == null) {
			cacheStoreObjs = new LinkedHashMap<Integer, Store>();
		}
		
		boolean isAtThisStore = false;
		// A fully loaded store from the open store page is reused as a cache entry; the check is
		// on the requested storeid, while the entry is stored under that page's own store id.
		if(ViewStoreActivity.instance != null && ViewStoreActivity.instance.storeObj != null && ViewStoreActivity.instance.storeObj.loadedAllProducts) {
			if(useCacheStoreObj && !cacheStoreObjs.containsKey(storeid)) {
				cacheStoreObjs.put(ViewStoreActivity.instance.storeObj.storeId, ViewStoreActivity.instance.storeObj);
			}
			
			// When the cart belongs to the store page already open, the header's visit-store
			// action is left out.
			if(ViewStoreActivity.instance.storeObj.storeId == storeid) { //if store page was opened, check if at this store
				isAtThisStore = true;
			}
		}
		
		// The false value set by the out-of-stock path only affects the check above, so it is
		// reset here for later loads.
		useCacheStoreObj = true;
		
		// Prices, stock and attributes all come from cached products, so a store that is cached
		// but not fully loaded goes to the fetch branch instead.
		if(cacheStoreObjs.containsKey(storeid) && cacheStoreObjs.get(storeid).loadedAllProducts) {
			storeObj = cacheStoreObjs.get(storeid);
			
			String dbquery = "SELECT items FROM cart WHERE storeid = " + storeObj.storeId;
			String items = DB.getInstance(ctx).queryDBFor1Item(dbquery);
			// A cart that was emptied elsewhere returns to the store list with a toast.
			if(items.length() == 0) {
				LeafUtility.toast(ctx, R.string.cart_is_empty);
				loadAllStoresCart();
				return;
			}
			
			setContentView(R.layout.dialog_cart);
			show();
			
			//reset global cart vars
			
			totalPrice = 0;
			// All per-cart values start from zero on every render, so deleting an item or coming
			// back from another screen does not count lines twice.
			insufficientStock = false;
			cashOnDeliveryCnt = 0;
			cashOnPickupCnt = 0;
			cashOnCommunityPickupCnt = 0;
			pickupCnt = 0;
			deliveryCnt = 0;
			minutesRequiredToGetReady = -1;
			completedOrder = false;
			
			LinearLayout itemsLL = (LinearLayout) findViewById(R.id.itemsLL);
			itemsLL.removeAllViews();
			
			LinearLayout headerLL = (LinearLayout) findViewById(R.id.headerLL);
			headerLL.removeAllViews();
			
			finalCartItems = new JSONArray();
			
			// Loaded on each render so the remark button starts from the stored text.
			remark = DB.getInstance(ctx).queryDBFor1Item("SELECT remark FROM cart WHERE storeid = " + storeObj.storeId);

			try {
				JSONArray ja = new JSONArray(items);
				if(ja.length() > 0) {
					//add header
					if(headerLL.getChildCount() == 0) {
						// Header row showing the user's legal name, display name and phone number
						// from Settings, with an action button for editing the profile or visiting
						// the store.
						TextAndThumbnailView tv = new TextAndThumbnailView(ctx, headerLL);
						tv.setText(Settings.legalname + " (" + Settings.name + ")", Settings.phonenumber, null);
						tv.viewHolder.text.setTextColor(ctx.getResources().getColor(R.color.titleBarTextColor));
						tv.viewHolder.text2.setTextColor(ctx.getResources().getColor(R.color.titleBarTextColor));
						tv.getLeftImageView().setupProfilePhoto(Settings.userid);
						tv.getRightImageView().setupResourcePhoto(R.drawable.extra_button);
						final int padding = LeafUI.convertDpToPx(ctx, 9);
						tv.getRightImageView().setPadding(padding, padding, padding, padding);
						final boolean isAtThisSingleStore = isAtThisStore;
						tv.getRightImageView().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The visit-store entry is null when this store's page is already
								// open; the runnables and icons keep the same positions as these
								// labels.
								String[] available = new String[]{getString(R.string.edit_profile), isAtThisSingleStore ? null : getString(R.string.visit_store)};
								Runnable[] runnables = new Runnable[]{
										new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent(ctx, PersonalInfoActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
												ctx.startActivity(intent);
											}
										},
										new Runnable() {
											@Override
											public void run() {
												dismiss(); //hide cart dialog before popping up visit store
												F.openViewStoreActivity(ctx, storeObj.storeId, 0, false);
											}
										}
								};
								int[] iconRes = new int[]{R.drawable.icon_edit, R.drawable.icon_shopping_bag}; 
								UI.showSelectionDialog(getOwnerActivity(), getString(R.string.actions), available, runnables, iconRes);
							}
						});
						tv.setBorderBtm(true);
						
						View vv = tv.toView();
						vv.setBackgroundColor(ctx.getResources().getColor(R.color.appPrimaryColor));
						headerLL.addView(vv);
						
						//label for cart item variants
						View labelItemView = LayoutInflater.from(ctx).inflate(R.layout.infl_one_cart_item, itemsLL, false);
						((TextView)labelItemView.findViewById(R.id.nameTV)).setText(getString(R.string.cart_item));
						((TextView)labelItemView.findViewById(R.id.qtyTV)).setText(getString(R.string.quantity_short));
						((TextView)labelItemView.findViewById(R.id.subtotalTV)).setText(getString(R.string.subtotal) + " (" + storeObj.storeCurrency + ")");
						labelItemView.findViewById(R.id.descTV).setVisibility(View.GONE);
						labelItemView.findViewById(R.id.img).setVisibility(View.GONE);
						labelItemView.findViewById(R.id.deleteimg).setVisibility(View.INVISIBLE);
						labelItemView.findViewById(R.id.attrLL).setVisibility(View.GONE);
						labelItemView.findViewById(R.id.borderbtm).getLayoutParams().height = LeafUI.convertDpToPx(ctx, 3);
						headerLL.addView(labelItemView);
					}
					
					// Each cart line has its own try, so a line that throws is left out while the
					// rest of the cart still renders.
					for(int i=0; i<ja.length(); i++) {
						try {
							JSONObject obj = ja.getJSONObject(i);
							final int productid = obj.getInt("productid");
							// Looked up in the cached store; a product missing from the cache
							// gives null, the next access throws and the line is skipped by the
							// catch below.
							StoreProduct product = getProductObj(productid);
							
							// Keeps the longest preparation time: products with 10, -1 and 25
							// minutes give 25, and -1 never lowers it.
							if(product.readyMinutes >= 0) {
								minutesRequiredToGetReady = Math.max(minutesRequiredToGetReady, product.readyMinutes);
							}
							
							// Discounted price wins only when it is positive and below the normal
							// price: normal 12 with discounted 9 gives 9, discounted 0 or 15 gives
							// 12, and a normal price of 0 or less gives 0.
							double unitPrice = product.normalPrice; //normal price
							if(unitPrice > 0) {
								if(product.discountedPrice > 0 && product.discountedPrice < product.normalPrice) {
									unitPrice = product.discountedPrice;
								}
							}
							else {
								unitPrice = 0;
							}
							
							// Products that no longer allow ordering are neither shown, counted,
							// totalled nor added to finalCartItems.
							if(product.allowOrder) {
								final int quantity = obj.getInt("quantity");
								// The line subtotal covers only the product price; attribute
								// prices are added to totalPrice separately below.
								final double subTotalPrice = (double)quantity * unitPrice;
								totalPrice += subTotalPrice;
								
								//get attributes list
								ArrayList<StoreProductAttribute> attributeArray = new ArrayList<StoreProductAttribute>();
								ArrayList<StoreProductAttribute> productAttributeArray = product.attributes;
								JSONArray attrJA = obj.optJSONArray("attributes");
								// Each stored attribute id is matched against the product's
								// attributes; for quantity 2 and an attribute priced 1.50, 3.00 is
								// added. Ids with no match add nothing.
								if(attrJA.length() > 0) {
									for(int j=0; j<attrJA.length(); j++) {
										int attributeId = attrJA.getInt(j);
										for(int k=0; k<productAttributeArray.size(); k++) {
											StoreProductAttribute attrObj = productAttributeArray.get(k);
											if(attrObj.attributeId == attributeId) {
												totalPrice += (double)quantity * attrObj.attributePrice;
												attributeArray.add(attrObj);
											}
										}
									}
								}

								final String photoUrl;
								// Only the first product photo is used; an empty string hides the
								// thumbnail below.
								if(product.productPhotoUrls.size() > 0) {
									photoUrl = product.productPhotoUrls.get(0);
								}
								else {
									photoUrl = "";
								}

								// Leaf points spent on this line, 0 when the cart entry has none.
								int leafpoints = obj.optInt("leafpoints", 0);
								
								//build cart item
								View itemView = LayoutInflater.from(ctx).inflate(R.layout.infl_one_cart_item, itemsLL, false);
								String productName = product.productName;
								// Names longer than 70 characters are cut to 70 and followed by
								// "..".
								if(productName.length() > 70) {
									productName = productName.substring(0, 70) + "..";
								}
								((TextView)itemView.findViewById(R.id.nameTV)).setText(productName);
								((TextView)itemView.findViewById(R.id.qtyTV)).setText("" + quantity);
								((TextView)itemView.findViewById(R.id.subtotalTV)).setText(F.formatPrice2DecimalPoint(subTotalPrice));
								String desc = String.format(getString(R.string.x_each), storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(unitPrice));
								
								String warning = null;
								StoreProduct dbProduct = getProductObj(productid);
								if(dbProduct != null) {
									// A negative stockQuantity skips the check; with stock 3 and
									// quantity 5 the price line is replaced by a red "3 left"
									// warning and insufficientStock blocks submitting.
									if(dbProduct.stockQuantity >= 0 && quantity > dbProduct.stockQuantity) {
										desc = String.format(getString(R.string.insufficient_stock_quantity_x_left), "" + dbProduct.stockQuantity);
										insufficientStock = true;
										warning = desc;
									}
								}
								
								TextView descTV = ((TextView)itemView.findViewById(R.id.descTV));
								descTV.setText(desc);
								if(warning != null) {
									LeafUI.textviewSetColor(descTV, warning, 0xffff0000);
								}
								
								if(photoUrl != null && photoUrl.length() != 0) {
									MyImageView miv = (MyImageView)itemView.findViewById(R.id.img);
									int size = LeafUI.convertDpToPx(ctx, 45);
									miv.setupUrlPhoto_CacheOnly(photoUrl, 0, "sprod-", size, size);
									
									// The viewer opens only if the thumbnail was already cached,
									// at the cache path built from the same "sprod-" prefix passed
									// to setupUrlPhoto_CacheOnly.
									miv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String filename = LeafUtility.getFilenameFromPath(photoUrl);
											File targetFile = new File(ctx.getCacheDir(), "sprod-" + filename);
											if(targetFile.exists()) {
												F.openViewPhotoActivity_WebPhoto(ctx, photoUrl, targetFile);
											}
										}
									});
								}
								else {
									itemView.findViewById(R.id.img).setVisibility(View.GONE);
								}
								
								// The loop index and quantity are captured for the delete call,
								// and the cart is re-rendered afterwards from the updated table.
								final int index = i;
								itemView.findViewById(R.id.deleteimg).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										DB.cartRemoveItem(ctx, storeObj.storeId, productid, index, quantity);
										loadSingleStoreCart(storeObj.storeId);
									}
								});
								
								
								LinearLayout attrLL = (LinearLayout) itemView.findViewById(R.id.attrLL);
								// Holds the attribute lines, the leaf point discount line and the
								// delivery method line, in that order.
								attrLL.setVisibility(View.VISIBLE);
								attrLL.removeAllViews();
								if(attributeArray.size() > 0) {
									for(int j=0; j<attributeArray.size(); j++) {
										StoreProductAttribute attrObj = attributeArray.get(j);
										View attrItemView = LayoutInflater.from(ctx).inflate(R.layout.infl_one_cart_attr_item, attrLL, false);
										((TextView)attrItemView.findViewById(R.id.attrSubtotalTV)).setText("  " + F.formatPrice2DecimalPoint(attrObj.attributePrice * (double)quantity));
										((TextView)attrItemView.findViewById(R.id.attrNameTV)).setText("+  " + attrObj.attributeName + " (" + storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(attrObj.attributePrice) + ")");
										attrLL.addView(attrItemView);
									}
								}
								
								// Points convert to money by dividing by the store's
								// leafPointsValue: 500 points at a value of 100 subtract 5.00; a
								// value of 0 or less gives no discount.
								if(leafpoints > 0 && storeObj.leafPointsValue > 0) {
									View attrItemView = LayoutInflater.from(ctx).inflate(R.layout.infl_one_cart_attr_item, attrLL, false);
									double subtotal = (double)leafpoints / (double)storeObj.leafPointsValue;
									((TextView)attrItemView.findViewById(R.id.attrSubtotalTV)).setText("- " + F.formatPrice2DecimalPoint(subtotal));
									((TextView)attrItemView.findViewById(R.id.attrNameTV)).setText("-  " + leafpoints + " Leaf Points");
									attrLL.addView(attrItemView);
									totalPrice -= subtotal;
								}
								
								//delivery method
								String deliveryMethod = obj.optString("deliverymethod");
								int deliveryMethodRes = R.string.self_pickup_pay_online;
								if(deliveryMethod.equals("pickup")) {
									pickupCnt ++;
									deliveryMethodRes = R.string.self_pickup_pay_online;
								}
								else if(deliveryMethod.equals("cashondelivery")) {
									cashOnDeliveryCnt ++;
									deliveryMethodRes = R.string.cash_on_delivery;
								}
								else if(deliveryMethod.equals("cashonpickup")) {
									cashOnPickupCnt ++;
									deliveryMethodRes = R.string.cash_on_pickup;
								}
								else if(deliveryMethod.equals("cashoncommunitypickup")) {
									cashOnCommunityPickupCnt ++;
									deliveryMethodRes = R.string.cash_on_community_pickup;
								}
								else if(deliveryMethod.equals("delivery")) {
									deliveryCnt ++;
									deliveryMethodRes = R.string.delivery_pay_online;
								}
								
								View deliveryMethodView = LayoutInflater.from(ctx).inflate(R.layout.infl_one_cart_attr_item, attrLL, false);
								((TextView)deliveryMethodView.findViewById(R.id.attrSubtotalTV)).setText("");
								((TextView)deliveryMethodView.findViewById(R.id.attrNameTV)).setText(deliveryMethodRes);
								attrLL.addView(deliveryMethodView);
								
								itemsLL.addView(itemView);
								// The whole cart object goes into finalCartItems, including its
								// quantity, attributes, leaf points and delivery method.
								finalCartItems.put(obj);
							}
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					
					//remark
					findViewById(R.id.remarkBtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new EditTextDialog(ctx, getString(R.string.remark), remark, new EditTextDialog.OnSave() {
								@Override
								public void onSave(String text) {
									remark = text;
									DB.cartSaveRemark(ctx, storeObj.storeId, text);
								}
							});
						}
					});
					
					//set total
					TextView totalTV = (TextView) findViewById(R.id.totaltv);
					totalTV.setText(getString(R.string.total) + ": " + storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(totalPrice));
					
					//setup buttons
					findViewById(R.id.submitbtn).setEnabled(true);
					// Checkout opens only when stock is sufficient, the store is open or allows
					// orders when closed, and any mixed delivery methods were acknowledged.
					findViewById(R.id.submitbtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(insufficientStock) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.cart_has_insufficient_stock_quantity, null);
								return;
							}
							
							if(!storeObj.allowOrderWhenClosed) {
								if(!storeObj.isOpen(Calendar.getInstance())) {
									LeafUI.showMessageBox(ctx, R.string.sorry, R.string.store_closed_cannot_order, null);
									return;
								}
							}
							
							if(!notifiedSplitOrder) {
								// hasOtherTypes becomes true whenever two or more method counters
								// are above zero, for example 2 pickup lines and 1 delivery line,
								// meaning the server splits the cart into several orders.
								boolean hasOtherTypes = false;
								if(pickupCnt > 0) {
									if(deliveryCnt > 0 || cashOnDeliveryCnt > 0 || cashOnPickupCnt > 0 || cashOnCommunityPickupCnt > 0) {
										hasOtherTypes = true;
									}
								}
								if(cashOnDeliveryCnt > 0) {
									if(deliveryCnt > 0 || pickupCnt > 0 || cashOnPickupCnt > 0 || cashOnCommunityPickupCnt > 0) {
										hasOtherTypes = true;
									}
								}
								if(deliveryCnt > 0) {
									if(cashOnDeliveryCnt > 0 || pickupCnt > 0 || cashOnPickupCnt > 0 || cashOnCommunityPickupCnt > 0) {
										hasOtherTypes = true;
									}
								}
								if(cashOnPickupCnt > 0) {
									if(cashOnDeliveryCnt > 0 || pickupCnt > 0 || deliveryCnt > 0 || cashOnCommunityPickupCnt > 0) {
										hasOtherTypes = true;
									}
								}
								if(cashOnCommunityPickupCnt > 0) {
									if(cashOnDeliveryCnt > 0 || pickupCnt > 0 || deliveryCnt > 0 || cashOnPickupCnt > 0) {
										hasOtherTypes = true;
									}
								}
								
								if(hasOtherTypes) {
									// After the user acknowledges the notice it is not shown again
									// by this dialog, and checkout continues.
									LeafUI.showMessageBox(ctx, R.string.order, R.string.split_order_notice, new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											notifiedSplitOrder = true;
											setupCheckoutDialog();
										}
									});
									return;
								}
							}
							
							setupCheckoutDialog();
						}
					});
					// Returns after a successful render so the empty-cart fallback below does not
					// run.
					return;
				}
				else {
					LeafUtility.toast(ctx, R.string.cart_is_empty);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// Reached when the cart array is empty or parsing fails; the view goes back to the
			// store list.
			if(isShowing()) {
				loadAllStoresCart();
			}
		}
		else { //need to load first
			// Shows a loading view while the store is fetched, with a retry option if the request
			// fails.
			setContentView(R.layout.dialog_title_scrollview);
			((TextView)findViewById(R.id.title)).setText(R.string.shopping_cart);
			show();
			
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.removeAllViews();
			
			final LoadingRetryView pbi = new LoadingRetryView(ctx, ll);
			pbi.addToParent();
			
			String params = "storeid=" + storeid;
			API.postAsync(ctx, "store/get-stores.php", params, new API.APIResponseHandler() {
				@Override
				public void processResponse(API.APIResponse response) {
					// Checks both for a context still present and for a response that is still
					// wanted: if another store's cart was opened meanwhile, the answer is ignored.
					if(ctx == null) return;
					if(storeObj != null && storeid != storeObj.storeId) return;
					
					if(response.ok()) {
						try {
							JSONArray storeJA = response.obj.getJSONArray("store");
							
							//update leaf points
							int leafpoints = response.obj.optInt("myleafpoints", -9999);
							if(leafpoints != -9999) {
								Settings.leafpoints = leafpoints;
								DB.saveMySettings(ctx, "leafpoints", "" + Settings.leafpoints);
							}
							
							// Only the store whose id matches is cached; the recursive call then
							// renders from the cache if the parsed store reports all products
							// loaded.
							for(int i=0; i<storeJA.length(); i++) {
								JSONObject storeObj = storeJA.getJSONObject(i);
								if(storeid == storeObj.getInt("id")) {
									cacheStoreObjs.put(storeid, Store.fromJSONObject(storeObj));
									loadSingleStoreCart(storeid); //recursive
									return;
								}
							}
						}
						catch(JSONException ex) {
							ex.printStackTrace();
						}
						// No matching store or a JSON error falls back to the store list.
						loadAllStoresCart();
					}
					else {
						// On failure the error is toasted and the loading view offers retry, which
						// repeats the whole load.
						response.toastError(ctx);
						pbi.retry(new Runnable() {
							@Override
							public void run() {
								loadSingleStoreCart(storeid); //recursive
							}
						});
					}
				}
			});
		}
	}
	
	//===================================CHECKOUT FLOW============================================
	
	private void setupCheckoutDialog() {
		// Creates a fresh checkout dialog each time, dismissing an earlier one, and builds its
		// step list from the cart's counters and the store's settings.
		if(storeObj == null) return;
		if(checkoutDialog != null) {
			checkoutDialog.dismiss();
		}
		
		checkoutDialog = new Dialog(ctx);
		checkoutDialog.setCanceledOnTouchOutside(false);
		checkoutDialog.setCancelable(true);
		checkoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		checkoutDialog.setContentView(R.layout.dialog_checkout);
		
		checkoutSteps = new ArrayList<Integer>();
		ArrayList<Integer> iconArray = new ArrayList<Integer>();
		
		// Delivery address needs delivery lines and store delivery locations; community pickup
		// needs its lines and locations; pickup time needs pickup lines and opening hours.
		// Example: one delivery and one cash-on-pickup line in a store that takes online payment
		// gives delivery address, pickup time, payment, done.
		if((cashOnDeliveryCnt > 0 || deliveryCnt > 0) && storeObj.deliveryLocations != null && storeObj.deliveryLocations.size() > 0) {
			checkoutSteps.add(R.string.delivery_address);
			iconArray.add(R.drawable.icon_marker);
		}
		if(cashOnCommunityPickupCnt > 0 && storeObj.communityPickupLocations != null && storeObj.communityPickupLocations.size() > 0) {
			checkoutSteps.add(R.string.community_pickup);
			iconArray.add(R.drawable.icon_building);
		}
		if(cashOnPickupCnt > 0 || pickupCnt > 0) {
			if(storeObj.openingHours != null && storeObj.openingHours.length() > 0) {
				checkoutSteps.add(R.string.pickup_time);
				iconArray.add(R.drawable.clock);
			}
		}
		// The payment step appears only for online-paid methods in a store that accepts online
		// payment; otherwise a review step takes its place.
		if(storeObj.acceptOnlinePayment && (deliveryCnt > 0 || pickupCnt > 0)) {
			checkoutSteps.add(R.string.payment);
			iconArray.add(R.drawable.icon_mobilepay);
		}
		else {
			checkoutSteps.add(R.string.review);
			iconArray.add(R.drawable.icon_info_circle);
		}
		checkoutSteps.add(R.string.done);
		iconArray.add(R.drawable.icon_tick);

		LinearLayout bubblesLL = (LinearLayout) checkoutDialog.findViewById(R.id.bubblesLL);
		bubblesLL.setWeightSum(checkoutSteps.size() - 1);
		bubblesLL.removeAllViews();
		for(int i=0; i<checkoutSteps.size(); i++) {
			final int text = checkoutSteps.get(i);
			final int bubblesize = LeafUI.convertDpToPx(ctx, 25);
			
			View bubbleView = LayoutInflater.from(ctx).inflate(R.layout.infl_one_bubble_title, bubblesLL, false);
			((LinearLayout.LayoutParams)bubbleView.getLayoutParams()).weight = 1;
			
			final MyImageView iv = (MyImageView)bubbleView.findViewById(R.id.img);
			iv.setupResourcePhoto(iconArray.get(i), bubblesize, bubblesize);

			final TextView tv = (TextView)bubbleView.findViewById(R.id.text);
			tv.setText(text);
			LeafUI.onSizeReady(ctx, tv, new LeafUI.SizeReadyCallback() {
				@Override
				public void sizeReady(View view) {
					// When the text is wider than its minimum width the icon moves right by half
					// the difference to stay centred: width 120 and minimum 80 add 20 to the left
					// margin.
					int diff = view.getWidth() - ((TextView)view).getMinWidth(); //prevent width jump by using min width
					if(diff > 0) {
						((RelativeLayout.LayoutParams)iv.getLayoutParams()).leftMargin += diff / 2;
					}
				}
			});
			
			bubblesLL.addView(bubbleView);
		}
		
		checkoutDialog.findViewById(R.id.nextbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Next is disabled for half a second to absorb double taps; the re-enable is
				// wrapped in a try with nothing in its catch.
				v.setEnabled(false);
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							v.setEnabled(true);
						}
						catch(Exception ex) {
						}
					}
				}, 500);
				
				if(nextRunnable == null) {
					stepCheckoutDialog();
				}
				else {
					nextRunnable.run();
				}
			}
		});
		
		// Only after a completed order does closing checkout refresh the cart list; closing
		// earlier leaves the single-store cart as it was.
		checkoutDialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(completedOrder) {
					loadAllStoresCart();
				}
			} 
		});
		
		// Back is routed to checkoutDialogBackPressed, which decides per step whether to exit,
		// step back or ignore it.
		checkoutDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						checkoutDialogBackPressed();
						return true;
					}
				}
				return false;
			}
			
		});
		
		//reset settings
		
		pickupTimeCalendar = null;
		// Every choice from an earlier checkout attempt, including the pickup time, is cleared so
		// it cannot reach the new order.
		deliveryLocation = null;
		
		deliveryArrivalOptionId = -1;
		deliveryArrivalOptionString = null;
		
		communityPickupArrivalOptionId = -1;
		communityPickupArrivalOptionString = null;
		communityPickupCompanyId = 0;
		communityPickupCompanyName = null;
		
		checkoutDialog.show();
		LeafUI.makeDialogFullWidth(checkoutDialog);
		LeafUI.makeDialogNoWindow(checkoutDialog);
		
		// Starts at -1 because stepCheckoutDialog increments first, which lands on step 0.
		currentCheckoutStep = -1;
		stepCheckoutDialog();
	}
	
	/**
	 * At step 0 it asks before leaving; on a middle step it subtracts 2 because stepCheckoutDialog
	 * adds one, so step 2 goes to step 1. Nothing happens on the done step or once orders were
	 * posted.
	 */
	private void checkoutDialogBackPressed() { //complicated depending on where u are in checkout process
		if(currentCheckoutStep == 0) {
			LeafUI.showPrompt(ctx, R.string.confirmation, R.string.confirm_exit_order_not_complete, R.string.exit, R.string.no, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkoutDialog.dismiss();
				}
			}, null);
		}
		else if(currentCheckoutStep != checkoutSteps.size() - 1) { //not on done step
			if(successfulOrders == null || successfulOrders.size() <= 0) { //not yet done posting
				currentCheckoutStep -= 2;
				stepCheckoutDialog();
			}
		}
	}
	
	private void stepCheckoutDialog() {
		// Advances one step and rebuilds that step's view; stepping past the last step closes
		// checkout.
		if(storeObj == null) return;
		
		currentCheckoutStep ++;
		if(currentCheckoutStep >= checkoutSteps.size()) {
			checkoutDialog.dismiss();
			return;
		}
		
		((Button)checkoutDialog.findViewById(R.id.nextbtn)).setText(R.string.next);
		
		LinearLayout bubblesLL = (LinearLayout) checkoutDialog.findViewById(R.id.bubblesLL);
		// Bubbles up to and including the current step are tinted in the primary colour and their
		// text turned black, while later ones stay grey.
		for(int i=0; i<checkoutSteps.size(); i++) {
			MyImageView iv = (MyImageView) bubblesLL.getChildAt(i).findViewById(R.id.img);
			if(currentCheckoutStep >= i) {
				iv.filterColor = ctx.getResources().getColor(R.color.appPrimaryColor);
			}
			else {
				iv.filterColor = 0xffcccccc;
			}
			iv.isShowingImage = false;
			iv.regenerate();
			
			TextView tv = (TextView) bubblesLL.getChildAt(i).findViewById(R.id.text);
			if(currentCheckoutStep >= i) {
				tv.setTextColor(0xff000000);
			}
			else {
				tv.setTextColor(0xff888888);
			}
		}
		
		final LinearLayout uiLL = (LinearLayout) checkoutDialog.findViewById(R.id.uiLL);
		
		// The done step keeps the review view in place so its order rows can be relabelled with
		// document numbers.
		if(checkoutSteps.get(currentCheckoutStep) != R.string.done) { //done step, keep previous info, for posted orders, etc
			uiLL.removeAllViews();
		}
		
		if(checkoutSteps.get(currentCheckoutStep) == R.string.delivery_address) {
			final View stepView = LayoutInflater.from(ctx).inflate(R.layout.infl_delivery_address, uiLL, false);

			final Spinner countrySpinner = (Spinner) stepView.findViewById(R.id.countrySpinner);
			final Spinner stateSpinner = (Spinner) stepView.findViewById(R.id.stateSpinner);
			final Spinner citySpinner = (Spinner) stepView.findViewById(R.id.citySpinner);
			
			String country, state, city, address1, address2, postcode;
			// Prefills from the address given in an earlier checkout with this store, or else from
			// the user's profile settings.
			if(storeObj.customerAddress != null) { //previous address?
				country = storeObj.customerAddress.country;
				state = storeObj.customerAddress.state;
				city = storeObj.customerAddress.city;
				address1 = storeObj.customerAddress.address1;
				address2 = storeObj.customerAddress.address2;
				postcode = storeObj.customerAddress.postcode;
			}
			else {
				country = AddressDB.getCountryName(ctx, Settings.id_country);
				state = AddressDB.getStateName(ctx, Settings.id_state);
				city = AddressDB.getCityName(ctx, Settings.id_city);
				address1 = Settings.address1;
				address2 = Settings.address2;
				postcode = Settings.postcode;
			}
			
			// The callback stores the picked location and shows the free-text city field when the
			// city spinner has a tag and its last entry, the other-city choice, is selected.
			StoreUtils.buildDeliveryLocationSpinners(ctx, storeObj.deliveryLocations, country, state, city, countrySpinner, stateSpinner, citySpinner, 
					new StoreUtils.DeliveryLocationSelected() {
				@Override
				public void onSelected(StoreDeliveryLocation location) {
					deliveryLocation = location;
					
					final Spinner citySpinner = (Spinner) stepView.findViewById(R.id.citySpinner);
					
					boolean isOtherCity = false;
					if(citySpinner.getTag() != null && citySpinner.getSelectedItemPosition() == citySpinner.getAdapter().getCount() - 1) {
						isOtherCity = true;
					}
					stepView.findViewById(R.id.cityET).setVisibility(isOtherCity ? View.VISIBLE : View.GONE);
				}
			}, true);
			
			if(postcode != null) {
				((EditText)stepView.findViewById(R.id.postcodeET)).setText(postcode);
			}
			if(address1 != null) {
				((EditText)stepView.findViewById(R.id.address1ET)).setText(address1);
			}
			if(address2 != null) {
				((EditText)stepView.findViewById(R.id.address2ET)).setText(address2);
			}
			if(city != null) {
				((EditText)stepView.findViewById(R.id.cityET)).setText(city);
			}
			
			// Entry 0 is always no specific time, followed by the store's windows keyed by option
			// id; a window chosen earlier is reselected, so with options 7 and 9 and an earlier
			// choice of 9 the index is 2.
			if(storeObj.deliveryArrivalOptions != null && storeObj.deliveryArrivalOptions.size() != 0) { //delivery arrival options
				final LinkedHashMap<Integer, String> optionArray = new LinkedHashMap<Integer, String>();
				optionArray.put(0, getString(R.string.no_specific_time));
				int index = -1, spinnerIndex = 1;
				for(StoreDeliveryArrivalOption option : storeObj.deliveryArrivalOptions) {
					Date startTime = LeafUtility.convertStringToDate(option.startTime, "HH:mm");
					Date endTime = LeafUtility.convertStringToDate(option.endTime, "HH:mm");
					optionArray.put(option.optionId, LeafUtility.dateformatter_nicetime.format(startTime) + " - " + LeafUtility.dateformatter_nicetime.format(endTime));
					
					if(option.optionId == deliveryArrivalOptionId) {
						index = spinnerIndex;
					}

					spinnerIndex ++;
				}
				
				if(deliveryArrivalOptionId == 0) { //no specific time
					index = 0;
				}
				
				Spinner spinner = (Spinner) stepView.findViewById(R.id.timespinner);
				spinner.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, 
						optionArray.values().toArray(new String[0])));
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
						// The position maps back to the key through the map's insertion order, the
						// same order used to build the adapter's labels.
						deliveryArrivalOptionId = Integer.valueOf(optionArray.keySet().toArray()[position].toString());
						deliveryArrivalOptionString = optionArray.values().toArray()[position].toString();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
				
				if(index >= 0) {
					spinner.setSelection(index);
				}
			}
			else {
				// Without arrival windows the choice is fixed to no specific time and the time row
				// is hidden.
				deliveryArrivalOptionId = 0; //no specific time
				stepView.findViewById(R.id.timetv).setVisibility(View.GONE);
				stepView.findViewById(R.id.timespinner).setVisibility(View.GONE);
			}
			
			// Next advances only with a picked location, a first address line, selected country
			// and state, and a city that is either selected or typed for other; the result goes
			// into storeObj.customerAddress, which review and submit read.
			nextRunnable = new Runnable() {
				@Override
				public void run() {
					EditText address1ET = (EditText) stepView.findViewById(R.id.address1ET);
					EditText address2ET = (EditText) stepView.findViewById(R.id.address2ET);
					EditText postcodeET = (EditText) stepView.findViewById(R.id.postcodeET);
					EditText cityET = (EditText) stepView.findViewById(R.id.cityET);
					Spinner citySpinner = (Spinner) stepView.findViewById(R.id.citySpinner);
					Spinner stateSpinner = (Spinner) stepView.findViewById(R.id.stateSpinner);
					Spinner countrySpinner = (Spinner) stepView.findViewById(R.id.countrySpinner);
					
					if(deliveryLocation != null
						&& address1ET.getText().length() > 0
						&& countrySpinner.getSelectedItemPosition() >= 0
						&& stateSpinner.getSelectedItemPosition() >= 0
						&& (
							citySpinner.getTag() != null && citySpinner.getSelectedItemPosition() == citySpinner.getAdapter().getCount() - 1 ? cityET.getText().length() > 0 //other
							
							: citySpinner.getSelectedItemPosition() >= 0 //have city selected
						)
					) {
						if(storeObj.customerAddress == null) {
							storeObj.customerAddress = new StoreCustomerAddress();
						}
						
						storeObj.customerAddress.address1 = address1ET.getText().toString();
						storeObj.customerAddress.address2 = address2ET.getText().toString();
						storeObj.customerAddress.postcode = postcodeET.getText().toString();
						storeObj.customerAddress.country = countrySpinner.getSelectedItem().toString();
						// Ids come from the picked delivery location, while the country, state and
						// city names are the spinners' display text.
						storeObj.customerAddress.countryId = deliveryLocation.countryId;
						storeObj.customerAddress.state = stateSpinner.getSelectedItem().toString();
						storeObj.customerAddress.stateId = deliveryLocation.stateId;
						
						if(citySpinner.getTag() != null && citySpinner.getSelectedItemPosition() == citySpinner.getAdapter().getCount() - 1) { //other
							storeObj.customerAddress.city = cityET.getText().toString();
						}
						else {
							storeObj.customerAddress.city = citySpinner.getSelectedItem().toString();
						}
						
						stepCheckoutDialog();
					}
					else {
						LeafUI.showMessageBox(ctx, R.string.sorry, R.string.please_fill_in_delivery_address_required, null);
					}
				}
			};
			
			uiLL.addView(stepView);
		}
		else if(checkoutSteps.get(currentCheckoutStep) == R.string.community_pickup) {
			final View stepView = LayoutInflater.from(ctx).inflate(R.layout.infl_community_pickup, uiLL, false);

			final Spinner communitySpinner = (Spinner) stepView.findViewById(R.id.communitySpinner);
			final LinkedHashMap<Integer, String> communityArr = new LinkedHashMap<Integer, String>();
			for(StoreCommunityPickupLocation location : storeObj.communityPickupLocations) {
				communityArr.put(location.companyId, location.companyName);
			}
			communitySpinner.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, communityArr.values().toArray(new String[0])));
			communitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
					communityPickupCompanyId = Integer.valueOf(communityArr.keySet().toArray()[position].toString());
					communityPickupCompanyName = communityArr.values().toArray()[position].toString();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			
			//time
			if(storeObj.deliveryArrivalOptions != null && storeObj.deliveryArrivalOptions.size() != 0) { //delivery arrival options
				final LinkedHashMap<Integer, String> optionArray = new LinkedHashMap<Integer, String>();
				optionArray.put(0, getString(R.string.no_specific_time));
				int index = -1, spinnerIndex = 1;
				for(StoreDeliveryArrivalOption option : storeObj.deliveryArrivalOptions) {
					Date startTime = LeafUtility.convertStringToDate(option.startTime, "HH:mm");
					Date endTime = LeafUtility.convertStringToDate(option.endTime, "HH:mm");
					optionArray.put(option.optionId, LeafUtility.dateformatter_nicetime.format(startTime) + " - " + LeafUtility.dateformatter_nicetime.format(endTime));
					
					if(option.optionId == communityPickupArrivalOptionId) {
						index = spinnerIndex;
					}

					spinnerIndex ++;
				}
				
				if(communityPickupArrivalOptionId == 0) { //no specific time
					index = 0;
				}
				
				Spinner spinner = (Spinner) stepView.findViewById(R.id.timespinner);
				spinner.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, 
						optionArray.values().toArray(new String[0])));
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
						communityPickupArrivalOptionId = Integer.valueOf(optionArray.keySet().toArray()[position].toString());
						communityPickupArrivalOptionString = optionArray.values().toArray()[position].toString();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
				
				if(index >= 0) {
					spinner.setSelection(index);
				}
			}
			else {
				communityPickupArrivalOptionId = 0; //no specific time
				stepView.findViewById(R.id.timetv).setVisibility(View.GONE);
				stepView.findViewById(R.id.timespinner).setVisibility(View.GONE);
			}
			
			// Next requires a selected company; the message shown is the delivery address one.
			nextRunnable = new Runnable() {
				@Override
				public void run() {
					Spinner communitySpinner = (Spinner) stepView.findViewById(R.id.communitySpinner);
					if(communitySpinner.getSelectedItemPosition() < 0) {
						LeafUI.showMessageBox(ctx, R.string.sorry, R.string.please_fill_in_delivery_address_required, null);
					}
					else {
						stepCheckoutDialog();
					}
				}
			};
			
			uiLL.addView(stepView);
		}
		else if(checkoutSteps.get(currentCheckoutStep) == R.string.pickup_time) {
			final View stepView = LayoutInflater.from(ctx).inflate(R.layout.infl_select_day_time, uiLL, false);

			//today
			readyForPickupStartCalendar = Calendar.getInstance();
			String todayDayString = LeafUtility.dateformatter_nicedate_withday.format(readyForPickupStartCalendar.getTime());
			
			if(minutesRequiredToGetReady >= 0) {
				readyForPickupStartCalendar.add(Calendar.MINUTE, minutesRequiredToGetReady);
			}
			stepView.findViewById(R.id.orderReadyTV).setVisibility(View.GONE);
			
			int todayDayIndex_Monday0 = LeafUtility.getDayOfWeek_Monday0(readyForPickupStartCalendar);
			// If the store is closed at that moment the list starts one day later at the same
			// clock time; the day index wraps, so Sunday (6) becomes Monday (0).
			if(!storeObj.isOpen(readyForPickupStartCalendar)) { //store not open at ready time
				todayDayIndex_Monday0 = (todayDayIndex_Monday0 + 1 >= 7) ? (todayDayIndex_Monday0 + 1 - 7) : (todayDayIndex_Monday0 + 1);
				readyForPickupStartCalendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			
			//start whole week, but push today to top
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(readyForPickupStartCalendar.getTime());
			
			final LinkedHashMap<String, String> dayArray = new LinkedHashMap<String, String>();
			for(int i=0; i<7; i++) {
				int dayindex_Monday0 = todayDayIndex_Monday0 + i;
				if(dayindex_Monday0 >= 7) {
					dayindex_Monday0 -= 7;
				}
				JSONArray dayhoursJA = storeObj.openingHours.optJSONArray(dayindex_Monday0);
				if(dayhoursJA != null && dayhoursJA.length() > 0) {
					String dayString = LeafUtility.dateformatter_nicedate_withday.format(cal.getTime());
					// The label is compared with today's formatted date so only the current day
					// gets the today marker.
					if(dayString.equals(todayDayString)) {
						dayString += " (" + getString(R.string.today) + ")";
					}
					dayArray.put(cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH), dayString);
				}
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			Spinner dayspinner = (Spinner) stepView.findViewById(R.id.dayspinner);
			dayspinner.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, dayArray.values().toArray(new String[0])));
			// Choosing a day builds that day's 15-minute slots from its opening ranges and enables
			// the time spinner; a day without hours leaves the spinner as it was.
			dayspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
					String dayString = (String) dayArray.keySet().toArray()[position];
					
					pickupDayCalendar = Calendar.getInstance();
					pickupDayCalendar.setTime(LeafUtility.convertStringToDate(dayString, "yyyy-MM-dd"));
					
					int dayindex_Monday0 = LeafUtility.getDayOfWeek_Monday0(pickupDayCalendar);
					JSONArray dayhoursJA = storeObj.openingHours.optJSONArray(dayindex_Monday0);
					if(dayhoursJA != null && dayhoursJA.length() > 0) {
						Spinner spinner = (Spinner) stepView.findViewById(R.id.timespinner);
						spinner.setEnabled(true);
						
						timeArray = new LinkedHashMap<String, String>();
						
						for(int i=0; i<dayhoursJA.length(); i++) {
							try {
								JSONObject timeObj = dayhoursJA.getJSONObject(i);
								
								Calendar startCal = Calendar.getInstance();
								startCal.setTime(pickupDayCalendar.getTime());
								// Opening times are stored as hours and minutes, so seconds are
								// appended before parsing.
								Date startDate = LeafUtility.convertStringToDate(timeObj.getString("start") + ":00", "HH:mm:ss");
								startCal.set(Calendar.HOUR_OF_DAY, startDate.getHours());
								startCal.set(Calendar.MINUTE, startDate.getMinutes());
								startCal.set(Calendar.SECOND, 0);
								
								// Start times are rounded up to the next quarter hour: 09:05
								// becomes 09:15 while 09:30 stays.
								int mod = startCal.get(Calendar.MINUTE) % 15; //round up to next 15 mins
								if(mod > 0) {
									startCal.add(Calendar.MINUTE, 15 - mod);
								}
								
								Calendar endCal = Calendar.getInstance();
								endCal.setTime(pickupDayCalendar.getTime());
								Date endDate = LeafUtility.convertStringToDate(timeObj.getString("end") + ":00", "HH:mm:ss");
								endCal.set(Calendar.HOUR_OF_DAY, endDate.getHours());
								endCal.set(Calendar.MINUTE, endDate.getMinutes());
								endCal.set(Calendar.SECOND, 0);
								
								// An end time before the start means the range passes midnight, so
								// 18:00 to 02:00 ends at 02:00 on the next day.
								if(startCal.after(endCal)) { //end at next day
									endCal.add(Calendar.DAY_OF_YEAR, 1);
								}
								
								int startDayOfYear = startCal.get(Calendar.DAY_OF_YEAR);
								
								// Slots run every 15 minutes from start to end inclusive, and
								// those before the earliest pickup are dropped; slots after
								// midnight get the next-day label, which the time listener uses to
								// add a day.
								while(!startCal.after(endCal)) {
									if(!startCal.before(readyForPickupStartCalendar)) {
										String key = "" + startCal.get(Calendar.HOUR_OF_DAY) + ":" + startCal.get(Calendar.MINUTE) + ":00";
										String value = LeafUtility.dateformatter_nicetime.format(startCal.getTime());
										
										if(startDayOfYear != startCal.get(Calendar.DAY_OF_YEAR)) {
											value += " (" + getString(R.string.next_day) + ")";
										}
										
										timeArray.put(key, value);
									}
									startCal.add(Calendar.MINUTE, 15); //step 15 mins
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						spinner.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, timeArray.values().toArray(new String[0])));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			
			Spinner timeSpinner = (Spinner) stepView.findViewById(R.id.timespinner);
			// Disabled until a day with opening hours is chosen, and Next does nothing while it
			// stays disabled.
			timeSpinner.setEnabled(false);
			timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
					// Rebuilds the full pickup moment from the chosen day and slot time, adding
					// one day when the slot label carries the next-day marker.
					String timeString = (String) timeArray.keySet().toArray()[position];
					Date date = LeafUtility.convertStringToDate(timeString, "HH:mm:ss");
					
					pickupTimeCalendar = Calendar.getInstance();
					pickupTimeCalendar.setTime(pickupDayCalendar.getTime());
					pickupTimeCalendar.set(Calendar.HOUR_OF_DAY, date.getHours());
					pickupTimeCalendar.set(Calendar.MINUTE, date.getMinutes());
					pickupTimeCalendar.set(Calendar.SECOND, 0);

					String value = (String) timeArray.values().toArray()[position];
					if(value.contains(getString(R.string.next_day))) {
						pickupTimeCalendar.add(Calendar.DAY_OF_YEAR, 1);
					}
					
					F.log("final pickupTimeCalendar=" + LeafUtility.dateformatter_nicedatetime.format(pickupTimeCalendar.getTime()));
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			
			// Skipping clears the pickup time, so the order is sent with an empty pickuptime and
			// reviewed as no specific time.
			stepView.findViewById(R.id.skiptv).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickupTimeCalendar = null;
					stepCheckoutDialog();
				}
			});
			
			nextRunnable = new Runnable() {
				@Override
				public void run() {
					if(!stepView.findViewById(R.id.timespinner).isEnabled()) return;
					
					stepCheckoutDialog();
				}
			};
			
			// After half a second the ready-at label is filled from the chosen pickup time; if
			// formatting throws, the exception is printed and the label stays hidden.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(minutesRequiredToGetReady >= 0) {
						try {
							String textReadyTime = String.format(getString(R.string.order_ready_pickup_at_x), 
									LeafUtility.convertToSmartDateTime(ctx, LeafUtility.dateformatter_sqldatetime.format(pickupTimeCalendar.getTime())));
							((TextView)stepView.findViewById(R.id.orderReadyTV)).setText(textReadyTime);
							stepView.findViewById(R.id.orderReadyTV).setVisibility(View.VISIBLE);
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				} 
			}, 500);
			
			uiLL.addView(stepView);
		}
		else if(checkoutSteps.get(currentCheckoutStep) == R.string.payment || checkoutSteps.get(currentCheckoutStep) == R.string.review) { //submit order or payment
			submitOrder("review"); //review final total
		}
		else if(checkoutSteps.get(currentCheckoutStep) == R.string.done) {
			// Shows the success area and relabels each order row with its document number, taken
			// in the same order as successfulOrders; rows whose title has no colon are skipped.
			uiLL.findViewById(R.id.orderSuccessRL).setVisibility(View.VISIBLE);
			uiLL.findViewById(R.id.orderReviewTV).setVisibility(View.GONE);
			
			ArrayList<String> docnumArray = new ArrayList<String>(successfulOrders.values());
			LinearLayout ordersLL = (LinearLayout) uiLL.findViewById(R.id.ordersLL);
			for(int i=0; i<ordersLL.getChildCount(); i++) {
				TextView tv = (TextView) ordersLL.getChildAt(i).findViewById(R.id.orderTitleTV);
				String title = tv.getText().toString();
				if(!title.contains(":")) continue;
				String title1 = title.split(":")[1].trim();
				
				String title2 = "";
				if(docnumArray.size() > i) {
					title2 = docnumArray.get(i);
				}
				
				tv.setText(getString(R.string.order_number) + ": " + title2 + "\n" + title1);
			}
			
			((Button)checkoutDialog.findViewById(R.id.nextbtn)).setText(R.string.close);
			
			// On the done step Next becomes Close and simply dismisses checkout.
			nextRunnable = new Runnable() {
				@Override
				public void run() {
					checkoutDialog.dismiss();
				}
			};
		}
	}
	
	/**
	 * Rebuilds the step view from the server's combined order: one block per order with items,
	 * discounts, attributes and delivery cost, plus a combined total block when there are several
	 * orders. Next becomes pay now or confirm order depending on the step.
	 */
	private void buildReviewUI(JSONObject obj) {
		final StoreProcessedCombinedOrder order = StoreProcessedCombinedOrder.fromJsonObject(obj);
		
		LinearLayout uiLL = (LinearLayout) checkoutDialog.findViewById(R.id.uiLL);
		uiLL.removeAllViews();
		
		View infoView = LayoutInflater.from(ctx).inflate(R.layout.infl_review_checkout, uiLL, false);
		infoView.findViewById(R.id.orderSuccessRL).setVisibility(View.GONE);

		boolean isPaymentStep = checkoutSteps.get(currentCheckoutStep) == R.string.payment;
		// True when the online payment total differs from the overall total; it only affects the
		// combined total block's text.
		boolean needToPayOnline = (order.totalOnlinePayment != order.totalPrice);
		boolean hasDeliveryCost = (deliveryCnt > 0 || cashOnDeliveryCnt > 0);

		if(isPaymentStep) {
			((TextView)infoView.findViewById(R.id.orderReviewTV)).setVisibility(View.VISIBLE);
			((TextView)infoView.findViewById(R.id.orderReviewTV)).setText(hasDeliveryCost ? R.string.review_delivery_cost_paynow : R.string.review_final_total_paynow);

			((Button)checkoutDialog.findViewById(R.id.nextbtn)).setText(R.string.pay_now);
			// Pay now asks for a payment id, or reuses a saved one, before opening the payment
			// screen.
			nextRunnable = new Runnable() {
				@Override
				public void run() {
					submitOrder("getpaymentid");
				}
			};
		}
		else {
			((TextView)infoView.findViewById(R.id.orderReviewTV)).setVisibility(View.VISIBLE);
			((TextView)infoView.findViewById(R.id.orderReviewTV)).setText(hasDeliveryCost ? R.string.review_delivery_cost_confirm : R.string.review_final_total_confirm);
			
			((Button)checkoutDialog.findViewById(R.id.nextbtn)).setText(R.string.confirm_order);
			// Confirm posts the final order with no mode.
			nextRunnable = new Runnable() {
				@Override
				public void run() {
					submitOrder(null);
				}
			};
		}
		
		//freeDeliveryTV
		if(order.amountUntilFreeDelivery != -1) {
			((TextView)infoView.findViewById(R.id.freeDeliveryTV)).setVisibility(View.VISIBLE);
			((TextView)infoView.findViewById(R.id.freeDeliveryTV)).setText(
					order.amountUntilFreeDelivery == 0 ? getString(R.string.entitled_free_delivery) : String.format(getString(R.string.x_until_free_delivery), storeObj.storeCurrency + " " + F.formatPrice2DecimalPointOrNone(order.amountUntilFreeDelivery))
			);
		}
		else {
			((TextView)infoView.findViewById(R.id.freeDeliveryTV)).setVisibility(View.GONE);
		}
				
		//make orders
		LinearLayout ordersLL = (LinearLayout) infoView.findViewById(R.id.ordersLL);
		ordersLL.removeAllViews();
		// Orders without items are skipped, while the numbering still follows each order's
		// position in the server list.
		if(order.orders.size() > 0) {
			for(int i=0; i<order.orders.size(); i++) {
				final StoreProcessedOrder orderObj = order.orders.get(i);
				if(orderObj.items.size() > 0) {
					View orderView = LayoutInflater.from(ctx).inflate(R.layout.infl_one_review_order, ordersLL, false);
					// The default label covers self pickup paid online and any method not matched
					// below.
					int deliveryMethodRes = R.string.self_pickup_pay_online;
					if(orderObj.deliveryMethod.equals("cashonpickup")) {
						deliveryMethodRes = R.string.cash_on_pickup;
					}
					else if(orderObj.deliveryMethod.equals("cashondelivery")) {
						deliveryMethodRes = R.string.cash_on_delivery;
					}
					else if(orderObj.deliveryMethod.equals("delivery")) {
						deliveryMethodRes = R.string.delivery_pay_online;
					}
					else if(orderObj.deliveryMethod.equals("cashoncommunitypickup")) {
						deliveryMethodRes = R.string.cash_on_community_pickup;
					}
					((TextView)orderView.findViewById(R.id.orderTitleTV)).setText(getString(R.string.order) + " #" + (i+1) + ": " + getString(deliveryMethodRes));
					
					LinearLayout itemsLL = (LinearLayout) orderView.findViewById(R.id.itemsLL);
					for(StoreProcessedOrderItem item : orderObj.items) {
						View itemView = LayoutInflater.from(ctx).inflate(R.layout.infl_two_textview, itemsLL, false);
						
						// Item prices are recomputed from the cached product, with the same
						// discounted-price rule as the cart.
						StoreProduct product = getProductObj(item.productId);
						int quantity = item.quantity;
						
						((TextView)itemView.findViewById(R.id.text)).setText(product.productName + " x " + quantity);
						double unitPrice = product.normalPrice; //normal price
						if(product.discountedPrice > 0 && product.discountedPrice < product.normalPrice) {
							unitPrice = product.discountedPrice;
						}
						
						((TextView)itemView.findViewById(R.id.textright)).setText(storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(quantity * unitPrice));
						((TextView)itemView.findViewById(R.id.textright)).setVisibility(View.VISIBLE);
						((TextView)itemView.findViewById(R.id.text2)).setTextColor(0xff888888);
						((TextView)itemView.findViewById(R.id.text2)).setText(String.format(getString(R.string.x_each), storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(unitPrice)));
						
						itemsLL.addView(itemView);
						
						//leaf points discount
						
						int leafpoints = item.leafPoints;
						double discount = 0;
						if(leafpoints > 0 && storeObj.leafPointsValue > 0) {
							// Same conversion as the cart: points divided by the store's
							// leafPointsValue.
							discount = (double)leafpoints / storeObj.leafPointsValue;
						}
						
						if(discount > 0) {
							View discountView = LayoutInflater.from(ctx).inflate(R.layout.infl_two_textview, itemsLL, false);
							String discountTitle = getString(R.string.discount);
							if(leafpoints > 0) {
								discountTitle = String.format(getString(R.string.discount_using_x_leaf_points), "" + leafpoints);
							}
											
							((TextView)discountView.findViewById(R.id.text)).setText("  +  " + discountTitle);
							((TextView)discountView.findViewById(R.id.textright)).setVisibility(View.VISIBLE);
							((TextView)discountView.findViewById(R.id.textright)).setText("- " + storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(discount));
							discountView.findViewById(R.id.text2).setVisibility(View.GONE);
							
							itemsLL.addView(discountView);
						}
						
						//make attributes
						if(item.attributes.size() > 0) {
							for(StoreProductAttribute attr : item.attributes) {
								// Attribute name and price come from the cached product by id, not
								// from the server item.
								StoreProductAttribute attrObj = product.getAttributeById(attr.attributeId);
								
								View attrView = LayoutInflater.from(ctx).inflate(R.layout.infl_two_textview, itemsLL, false);
								((TextView)attrView.findViewById(R.id.text)).setText(" + " + attrObj.attributeName + " (" + storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(attrObj.attributePrice) + ") x " + quantity);
								((TextView)attrView.findViewById(R.id.textright)).setVisibility(View.VISIBLE);
								((TextView)attrView.findViewById(R.id.textright)).setText(storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(quantity * attrObj.attributePrice));
								((TextView)attrView.findViewById(R.id.text2)).setVisibility(View.GONE);
								
								itemsLL.addView(attrView);
							}
							
						}
					}

					boolean isDelivery = (deliveryMethodRes == R.string.cash_on_delivery || deliveryMethodRes == R.string.delivery_pay_online);
					boolean isCommunityPickup = (deliveryMethodRes == R.string.cash_on_community_pickup);
					if(isDelivery || isCommunityPickup) {
						View deliveryCostView = LayoutInflater.from(ctx).inflate(R.layout.infl_two_textview, itemsLL, false);
						// Delivery cost is the location cost plus the weight cost, shown as 0 and
						// labelled free when the whole order qualifies for free delivery.
						double deliveryCost = orderObj.deliveryLocationCost + orderObj.deliveryWeightCost;
						if(order.freeDelivery) {
							deliveryCost = 0;
						}
						
						((TextView)deliveryCostView.findViewById(R.id.text)).setText("  +  " + getString(order.freeDelivery || deliveryCost == 0 ? R.string.free_delivery : R.string.delivery_cost));
						((TextView)deliveryCostView.findViewById(R.id.textright)).setVisibility(View.VISIBLE);
						((TextView)deliveryCostView.findViewById(R.id.textright)).setText(storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(deliveryCost));
						((TextView)deliveryCostView.findViewById(R.id.text2)).setVisibility(View.GONE);
						
						itemsLL.addView(deliveryCostView);
					}
					
					// With one order its total is labelled the final total; with several, each is
					// a subtotal and the combined block carries the final total.
					String subtotalString = getString(order.orders.size() > 1 ? R.string.subtotal : R.string.final_total) + ": " + storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(orderObj.totalPrice);
					((TextView)orderView.findViewById(R.id.subtotalTV)).setText(subtotalString);
					orderView.findViewById(R.id.onlinepaymentTV).setVisibility(View.GONE); //individual orders no need to show payment proportion
					
					//delivery address and delivery arrival time
					if(isDelivery) {
						orderView.findViewById(R.id.deliveryLL).setVisibility(View.VISIBLE);
						((TextView)orderView.findViewById(R.id.deliveryAddressTV)).setText(storeObj.customerAddress.toString());
						((TextView)orderView.findViewById(R.id.deliveryArrivalTV)).setText(deliveryArrivalOptionId <= 0 ? getString(R.string.no_specific_time) : deliveryArrivalOptionString);
					}
					else {
						orderView.findViewById(R.id.deliveryLL).setVisibility(View.GONE);
					}
					
					//pickup time
					if(deliveryMethodRes == R.string.self_pickup_pay_online || deliveryMethodRes == R.string.cash_on_pickup) {
						orderView.findViewById(R.id.pickupLL).setVisibility(View.VISIBLE);
						((TextView)orderView.findViewById(R.id.pickupTimeTV)).setText(pickupTimeCalendar != null ? LeafUtility.dateformatter_nicedatetime_withday.format(pickupTimeCalendar.getTime()) : getString(R.string.no_specific_time));
					}
					else {
						orderView.findViewById(R.id.pickupLL).setVisibility(View.GONE);
					}
					
					if(isCommunityPickup) {
						orderView.findViewById(R.id.communityPickupLL).setVisibility(View.VISIBLE);
						((TextView)orderView.findViewById(R.id.communityPickupCompanyTV)).setText(communityPickupCompanyName);
						((TextView)orderView.findViewById(R.id.communityPickupArrivalTV)).setText(communityPickupArrivalOptionId <= 0 ? getString(R.string.no_specific_time) : communityPickupArrivalOptionString);
					}
					else {
						orderView.findViewById(R.id.communityPickupLL).setVisibility(View.GONE);
					}

					ordersLL.addView(orderView);
				}
			}
		}
		
		// Combined block for several orders, showing the overall total and, on the payment step,
		// the amount to be paid online.
		if(order.orders.size() > 1) { //add total price view
			View orderView = LayoutInflater.from(ctx).inflate(R.layout.infl_one_review_order, ordersLL, false);
			
			((TextView)orderView.findViewById(R.id.orderTitleTV)).setText(R.string.combined_orders);
			TextView subtotalTV = ((TextView)orderView.findViewById(R.id.subtotalTV));
			String subtotalString = getString(R.string.final_total) + ": " + storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(order.totalPrice);
			subtotalTV.setText(subtotalString);
			subtotalTV.setTextSize(18f);
			
			if(isPaymentStep && needToPayOnline) { //add payment gateway details
				TextView onlinepaymentTV = ((TextView)orderView.findViewById(R.id.onlinepaymentTV));
				onlinepaymentTV.setVisibility(View.VISIBLE);
				String onlineString = getString(R.string.online_payment_total) + ": " + storeObj.storeCurrency + " " + F.formatPrice2DecimalPoint(order.totalOnlinePayment);
				onlinepaymentTV.setText(getString(R.string.some_orders_needs_to_be_paid_online) + "\n\n" + onlineString);
				LeafUI.textviewMakeBold(onlinepaymentTV, onlineString);
				LeafUI.textviewSetRelativeSize(onlinepaymentTV, onlineString, 1.15f);
				LeafUI.textviewSetColor(onlinepaymentTV, onlineString, ctx.getResources().getColor(R.color.appPrimaryColor));
			}
			else {
				orderView.findViewById(R.id.onlinepaymentTV).setVisibility(View.GONE);
			}
			
			orderView.findViewById(R.id.pickupLL).setVisibility(View.GONE);
			orderView.findViewById(R.id.communityPickupLL).setVisibility(View.GONE);
			orderView.findViewById(R.id.deliveryLL).setVisibility(View.GONE);
			
			ordersLL.addView(orderView);
		}
		
		//remark
		if(remark != null && remark.length() > 0) {
			infoView.findViewById(R.id.remarkLL).setVisibility(View.VISIBLE);
			((TextView)infoView.findViewById(R.id.remarkTV)).setText(remark);
		}
		else {
			infoView.findViewById(R.id.remarkLL).setVisibility(View.GONE);
		}
		
		//add all to ui
		uiLL.addView(infoView);
	}
	
	/**
	 * Posts the cart in one of three modes: review returns a quote for buildReviewUI, getpaymentid
	 * returns a payment id for initPaymentFlow, and null places the order. A payment id saved
	 * earlier skips the getpaymentid request.
	 */
	private void submitOrder(final String mode) {
		if(mode != null && mode.equals("getpaymentid") && paymentId > 0) { //saved before
			initPaymentFlow();
			return;
		}
		
		((LeafActivity)getOwnerActivity()).__showLoadingIndicator(false);
		String params = "storeid=" + storeObj.storeId + "&cart=" + F.urlEncode(finalCartItems.toString()) + "&remark=" + F.urlEncode(remark);
		
		// Pickup orders always send a pickuptime, empty when no time was chosen.
		if(cashOnPickupCnt > 0 || pickupCnt > 0) {
			String pickuptime = "";
			if(pickupTimeCalendar != null) {
				pickuptime = LeafUtility.dateformatter_sqldatetime.format(pickupTimeCalendar.getTime());
			}
			params += "&pickuptime=" + F.urlEncode(pickuptime);
		}
		
		// storeObj.customerAddress is filled by the delivery address step. Without delivery
		// locations that step is left out, so the address may be missing and is sent empty.
		if(cashOnDeliveryCnt > 0 || deliveryCnt > 0) {
			params += "&deliveryarrivaloptionid=" + deliveryArrivalOptionId + "&deliveryaddress=" + (storeObj.customerAddress == null ? "" : F.urlEncode(storeObj.customerAddress.toJsonObject().toString()));
		}
		// Community pickup orders send the chosen arrival window and company id, which stay at
		// their reset values if the step was not shown.
		if(cashOnCommunityPickupCnt > 0) {
			params += "&communitypickuparrivaloptionid=" + communityPickupArrivalOptionId + "&communitypickupcompanyid=" + communityPickupCompanyId;
		}
		
		if(mode != null) {
			params += "&mode=" + mode;
		}
		
		// After a confirmed payment the final post carries the payment id so the server can link
		// it to the order.
		if(paid) {
			params += "&paid=1&paymentid=" + paymentId;
		}
		
		F.log("params=" + params);
		
		API.postAsync(ctx, "store/order-product.php", params, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				// Ignores the response when the owner activity is gone or finishing, since the
				// loading indicator and dialogs need it.
				LeafActivity activity = ((LeafActivity)getOwnerActivity());
				if(activity == null || activity.finished) return;
				activity.__hideLoadingIndicator();
				
				if(response.ok()) {
					if(mode != null && mode.equals("getpaymentid")) { //from online payment
						paymentId = response.obj.optInt("id_payment");
						
						initPaymentFlow();
					}
					else if(mode != null && mode.equals("review")) {
						buildReviewUI(response.obj);
					}
					else {
						// A placed order clears the store's local cart, marks completion so
						// closing checkout reloads the list, and moves to the done step only when
						// new orders come back.
						DB.cartClearAll(ctx, storeObj.storeId);
						
						completedOrder = true;
						thisSessionHasCompletedOrder = true;
						
						JSONArray ja = response.obj.optJSONArray("neworders");
						if(ja.length() > 0) {
							successfulOrders = new LinkedHashMap<Integer, String>();
							for(int i=0; i<ja.length(); i++) {
								try {
									JSONObject obj = ja.optJSONObject(i);
									successfulOrders.put(obj.getInt("orderid"), obj.getString("documentnumber"));
								}
								catch(JSONException ex) {
									ex.printStackTrace();
								}
							}
							
							stepCheckoutDialog(); //move to done
						}
					}
				}
				else {
					// Status -2 means the store is closed and steps back; -3 means stock ran out,
					// so checkout closes and the store is fetched fresh without reusing the store
					// page's copy; any other error pops up and steps back.
					if(response.statusCode(-2)) {
						LeafUI.showMessageBox(ctx, R.string.sorry, R.string.store_closed_cannot_order, new OnClickListener_ReviewData());
					}
					else if(response.statusCode(-3)) {
						LeafUI.showMessageBox(ctx, R.string.sorry, R.string.ran_out_of_stock_cannot_order, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//dismiss current dialog, reload page
								
								if(checkoutDialog != null) {
									checkoutDialog.dismiss();
								}
								
								if(cacheStoreObjs != null) {
									cacheStoreObjs.remove(storeObj.storeId);
								}
								
								useCacheStoreObj = false; //do not use the one loaded in viewstore
								loadSingleStoreCart(storeObj.storeId);
							}
						});
					}
					else {
						response.popupError(ctx);
						checkoutDialogBackPressed();
					}
				}
			}
		});
	}
	
	/**
	 * Steps checkout back after the store-closed message is acknowledged.
	 */
	private class OnClickListener_ReviewData implements OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			checkoutDialogBackPressed();
		}
	}
	
	/**
	 * Opens the payment page through a login URL; a reported payment sets paid and posts the final
	 * order, while closing without payment first asks the server whether the payment went through.
	 */
	private void initPaymentFlow() {
		String paymentUrl = "payment-prepare.php?type=onlineorder&storeid=" + storeObj.storeId + "&paymentid=" + F.sslGather("" + paymentId) + "&inapp=1";
		String loginUrl = F.getCloudAppLoginUrl(ctx, paymentUrl, true);
		
		Runnable onPaidRunnable = new Runnable() {
			@Override
			public void run() {
				paid = true;
				submitOrder(null);
			}
		};
		
		Runnable dismissRunnable = new Runnable() {
			@Override
			public void run() {
				if(!paid) {
					((LeafActivity)getOwnerActivity()).__showLoadingIndicator(false);
					String params = "storeid=" + storeObj.storeId + "&paymentid=" + paymentId;
					API.postAsync(ctx, "store/check-payment.php", params, new API.APIResponseHandler() {
						@Override
						public void processResponse(API.APIResponse response) {
							((LeafActivity)getOwnerActivity()).__hideLoadingIndicator();
							
							// The server's answer decides: a confirmed payment still places the
							// order, otherwise the user is told the payment was canceled.
							if(response.ok() && response.obj.optBoolean("paid", false)) {
								paid = true;
								submitOrder(null);
							}
							else {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.payment_canceled, null);
							}
						}
					});
				}
			}
		};

		F.openPaymentActivity(getOwnerActivity(), loginUrl, onPaidRunnable, dismissRunnable);
	}

	/**
	 * Finds a product in the cached entry for the current store; returns null when no store is
	 * selected or it is not cached.
	 */
	private StoreProduct getProductObj(int productid) {
		if(storeObj != null && cacheStoreObjs != null && cacheStoreObjs.containsKey(storeObj.storeId)) {
			return cacheStoreObjs.get(storeObj.storeId).getStoreProductById(productid);
		}
		return null;
	}
}
