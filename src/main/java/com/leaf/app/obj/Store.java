/*
 * Models a shop parsed from server JSON, with its products, delivery rules, pickup points and
 * opening hours, and answers whether it is open at a given moment. fromJSONObject fills every
 * field, computing distance from Settings.lastlocation and handing nested arrays to the matching
 * Store parsers; fromJsonArray applies it to each element. Favorite store ids live in one static
 * list shared by all instances, which parsing adds to and the favorite helpers read and change.
 */
package com.leaf.app.obj;

import com.google.android.gms.maps.model.LatLng;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store{
    public int storeId,categoryId,leafPointsValue,customerId;
    public double lat, lng,advertiseKm,serviceKm;
    public String categoryName;
    public String categoryNameTranslationKey;
    public String storeName,storeDesc,storeCurrency,address,website;
    public double distanceKm;
    public ArrayList<StoreProduct> products = new ArrayList<>();
    public boolean loadedAllProducts = false;
    public ArrayList<String> storePhotoUrls = new ArrayList<>();
    public ArrayList<StoreDeliveryLocation> deliveryLocations = new ArrayList<>();
    public ArrayList<StoreWeightCost> weightCosts;
    public ArrayList<StoreDeliveryArrivalOption> deliveryArrivalOptions;
    public String refundPolicy,shippingPolicy;
    public boolean allowOrderWhenClosed,allowOrderLocalOnly, acceptOnlinePayment;
    public ArrayList<StoreCommunityPickupLocation> communityPickupLocations;
    public JSONArray openingHours;
    public JSONObject storeOwner;
    public StoreCustomerAddress customerAddress;
    /**
     * Shared across every Store and created on the first setFavoriteStore call; until then
     * isFavoriteStore answers false for any id.
     */
    private static ArrayList<Integer> favoriteStoreId;
    public JSONObject storeJson;

    /**
     * Linear search returning the first product with a matching productId, or null when none
     * matches or products is null or empty.
     */
    public StoreProduct getStoreProductById(int product_id){
        if(products != null && products.size()>0){
            for(int i=0;i<products.size();i++){
                if(products.get(i).productId == product_id){
                    return products.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns false when openingHours is null or malformed, since the resulting exception is
     * caught and open is still false.
     */
    public boolean isOpen(Calendar order_time){
        boolean open = false;
        try {
            JSONArray arr = openingHours;
            // openingHours is read as seven arrays indexed Monday 0 to Sunday 6; only windows
            // under the order's own weekday are compared, and each window object holds HH:mm start
            // and end strings.
            int order_weekday = LeafUtility.getDayOfWeek_Monday0(order_time);
            for(int week_day = 0;week_day<7;week_day++){
                JSONArray opening_times = arr.optJSONArray(week_day);
                if(opening_times != null && opening_times.length()>0) {
                    for (int i = 0; i < opening_times.length(); i++) {
                        JSONObject opening_time = opening_times.getJSONObject(i);
                        if(week_day == order_weekday){
                            Calendar opening = Calendar.getInstance();
                            opening.setTime(order_time.getTime());
                            // Start gets :00 and end gets :59 to fit the HH:mm:ss pattern; only
                            // hour and minute are copied onto a copy of the order time, so the
                            // window sits on the order's date and keeps its seconds.
                            Date opening_start = LeafUtility.convertStringToDate(opening_time.getString("start")+":00","HH:mm:ss");
                            opening.set(Calendar.HOUR_OF_DAY,opening_start.getHours());
                            opening.set(Calendar.MINUTE,opening_start.getMinutes());
                            Date opening_start_date = opening.getTime();

                            Calendar closing = Calendar.getInstance();
                            closing.setTime(order_time.getTime());
                            Date opening_end = LeafUtility.convertStringToDate(opening_time.getString("end")+":59","HH:mm:ss");
                            closing.set(Calendar.HOUR_OF_DAY,opening_end.getHours());
                            closing.set(Calendar.MINUTE,opening_end.getMinutes());
                            Date opening_end_date = closing.getTime();

                            // closing time at or before opening time means it closes after midnight
                            if(opening_end_date.equals(opening_start_date) || opening_end_date.before(opening_start_date)){
                                // Example: start 22:00 and end 02:00 on the same date put the end
                                // before the start, so 24 hours are added and an order at 23:30
                                // falls inside.
                                closing.add(Calendar.HOUR,24);
                                opening_end_date = closing.getTime();
                            }
                            Date order_date = order_time.getTime();
                            // Both bounds are strict, so an order exactly at the computed start or
                            // end instant counts as closed.
                            if(order_date.after(opening_start_date) && order_date.before(opening_end_date)){
                                open = true;
                                // break leaves only the window loop; the weekday loop continues
                                // but does nothing for other days.
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return open;
    }

    public static boolean isFavoriteStore(int store_id){
        if(favoriteStoreId == null){
            return false;
        } else {
            return favoriteStoreId.contains(store_id);
        }
    }
    public static void setFavoriteStore(int store_id, boolean favorite_status){
        if(favoriteStoreId == null){
            favoriteStoreId = new ArrayList<>();
        }
        if(favorite_status){
            if(!favoriteStoreId.contains(store_id)){
                favoriteStoreId.add(store_id);
            }
        } else {
            // Integer.valueOf makes this remove by value; passing the int would call remove(int
            // index) instead.
            favoriteStoreId.remove(Integer.valueOf(store_id));
        }
    }

    public static Store fromJSONObject(JSONObject data){
        // Settings.lastlocation is read once at parse time as a coordinate string for
        // F.splitCoordinatesToLatLng.
        String companyCity = Settings.lastlocation;
        try {
            Store store = new Store();
            store.storeJson = data;
            // Keys read with get methods are required: any missing one throws JSONException and
            // the whole store parses to null, while opt keys fall back to the given defaults.
            store.storeId = data.getInt("id");
            store.storeName = data.getString("name");
            store.storeDesc = data.getString("desc");
            store.storeCurrency = data.getString("currency");
            store.address = data.getString("address");
            store.website = data.getString("website");
            store.categoryId = data.getInt("catid");
            store.categoryName = data.getString("catname");
            store.categoryNameTranslationKey = data.getString("catname_transkey");
            store.advertiseKm = data.getDouble("advertisekm");
            store.serviceKm = data.getDouble("servicekm");
            boolean favorite_store = data.optBoolean("favorite",false);
            // Only a true flag touches the shared favorites; a false or absent flag leaves an
            // earlier favorite in place.
            if(favorite_store){
                Store.setFavoriteStore(store.storeId,true);
            }
            store.lat = data.getDouble("lat");
            store.lng = data.getDouble("lng");
            store.leafPointsValue = data.optInt("leafpointsvalue",0);
            store.allowOrderWhenClosed = data.optBoolean("alloworder_whenclosed",true);
            store.allowOrderLocalOnly = data.optBoolean("alloworder_localonly",false);
            store.acceptOnlinePayment = data.optBoolean("acceptonlinepayment",false);

            // Stays Double.MAX_VALUE when there is no last location or a store coordinate is 0,
            // so such stores compare as farther than any real distance.
            double distance = Double.MAX_VALUE;
            if(companyCity != null && companyCity.length()>0 && store.lat !=0 && store.lng !=0){
                LatLng companyLatLng = F.splitCoordinatesToLatLng(companyCity);
                LatLng storeLatLng = new LatLng(store.lat,store.lng);
                distance = LeafUtility.getDistanceFromLatLonInKm(companyLatLng.latitude,companyLatLng.longitude,storeLatLng.latitude,storeLatLng.longitude);
            }
            store.distanceKm = distance;
            store.storeOwner = F.getSingleJsonObjectByKey(data,"owner");
            store.openingHours = data.optJSONArray("openinghours");
            store.deliveryLocations = StoreDeliveryLocation.fromJsonArray(data.optJSONArray("deliverylocations"));
            store.weightCosts = StoreWeightCost.fromJsonArray(data.optJSONArray("weightcosts"));
            store.deliveryArrivalOptions = StoreDeliveryArrivalOption.fromJsonArray(data.optJSONArray("deliveryarrivaloptions"));
            store.refundPolicy = data.optString("refundpolicy");
            store.shippingPolicy = data.optString("shippingpolicy");
            store.communityPickupLocations = StoreCommunityPickupLocation.fromJsonArray(data.optJSONArray("communitypickuplocations"));
            store.loadedAllProducts = data.optBoolean("loaded_all_products",false);
            // The product key is required, and StoreProduct.fromJsonArray receives this store as
            // an argument.
            store.products = StoreProduct.fromJsonArray(store,data.getJSONArray("product"));
            store.customerAddress = StoreCustomerAddress.fromJsonObject(F.getSingleJsonObjectByKey(data,"customer_address"));
            store.customerId = data.optInt("id_customer",0);

            String photos = data.getString("photos");
            // The length check matters because splitting an empty string yields one empty element;
            // e.g. a,b gives two entries.
            if(photos.length()>0){
                String[] photo_ids = photos.split(",");
                store.storePhotoUrls.addAll(Arrays.asList(photo_ids));
            }
            return store;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null or empty array gives an empty list; elements that fail to parse are skipped.
     */
    public static ArrayList<Store> fromJsonArray(JSONArray storesJson){
        ArrayList<Store> stores = new ArrayList<>();
        if(storesJson != null && storesJson.length()>0){
            for(int i=0;i<storesJson.length();i++) {
                try {
                    Store store = Store.fromJSONObject(storesJson.getJSONObject(i));
                    if (store != null) {
                        stores.add(store);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return stores;
    }
}
