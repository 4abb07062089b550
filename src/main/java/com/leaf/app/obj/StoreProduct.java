/*
 * Holds one store product and builds it from JSON, combining the product's keys with the owning
 * Store's settings. fromJSONObject reads identity, prices and order limits, then enables each
 * delivery option only if both the JSON flag and the store allow it. It also splits the
 * comma-separated photo list and reads the attributes, while fromJsonArray runs it over an array
 * and skips elements that fail. A static list of favorite product ids is shared by all instances:
 * parsing adds to it when the JSON marks a product as favorite, and isFavoriteProduct and
 * setFavoriteProduct read and change it.
 */
package com.leaf.app.obj;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreProduct {
    public int productId;                            // To uniquely identify a product
    public String productName;                       // Product Name
    public String productDesc;                       // Product Description / Details
    public int categoryId;                           // To identify which category this product belongs to
    public String categoryName;                      // Product Category Name

    public double normalPrice;                       // Normal Price in Currency
    public double discountedPrice;                   // Discounted Price in Currency
    public String unitOfMeasurement;                 // UOM
    public ArrayList<StoreProductAttribute> attributes = new ArrayList<StoreProductAttribute>();
    public ArrayList<String> productPhotoUrls = new ArrayList<String>();

    public boolean allowOrder;                       // Allow order to be placed
    public int stockQuantity = -1;                   // Stock quantity, -1 if not provided
    public int readyMinutes = -1;                    // Ready in minutes ... if negative (<0) means none

    public int minOrder;                             // How much buyer must buy to create the order
    public int maxOrder;                             // Maximum order can be placed

    public boolean allowCashOnPickup;                // Customer can choose to cash on pickup at store
    public boolean allowPickup;                      // Customer can choose pickup at store (requires online payment)
    public boolean allowCashOnDelivery;              // Customer can choose to cash to delivery boy
    public boolean allowDelivery;                    // Customer can choose delivery (requires online payment and delivery locations)
    public boolean allowCashOnCommunityPickup;       // Customer can choose to cash on pickup at one of the community pickup locations
    public boolean lowStockWarning;                  // Notify user about LOW STOCK

    public int maxLeafPoints;                        // DISCOUNT E-POINTS

    public String specifications;                    // Product Specification eg: Dimensional Characteristics, Features.. etc
    public double weight;                            // Weight of the product

    public Store storeObj;

    /**
     * Created lazily by setFavoriteProduct; while it is null, every product counts as not
     * favorite. Each id is held at most once because adds are guarded by contains.
     */
    private static ArrayList<Integer> favoriteProductId;

    public static boolean isFavoriteProduct(int productId) {
        if(favoriteProductId == null) return false;

        if(favoriteProductId.contains(productId)) return true;
        return false;
    }

    public static void setFavoriteProduct(int productId, boolean status) {
        if(favoriteProductId == null) {
            favoriteProductId = new ArrayList<>();
        }

        if(status) {
            if(favoriteProductId.contains(productId) == false) {
                favoriteProductId.add(productId);
            }
        }
        else {
            // The Integer cast selects remove(Object) instead of remove(int index); without it an
            // id of 5 would remove the sixth element or throw IndexOutOfBoundsException.
            favoriteProductId.remove((Integer)productId);
        }
    }

    /**
     * Linear scan that returns the first attribute with a matching id, or null when none matches
     * or the list is empty.
     */
    public StoreProductAttribute getAttributeById(int attributeId) {
        ArrayList<StoreProductAttribute> list = this.attributes;

        if(list.size() > 0) {
            for(int i=0; i<list.size(); i++) {
                StoreProductAttribute value = list.get(i);
                if(value.attributeId == attributeId) return value;
            }
        }

        return null;
    }

    /**
     * True when any of the five pickup or delivery options is enabled; these flags are already
     * gated by store settings in fromJSONObject.
     */
    public boolean hasAtLeastOneDeliveryMethod() {
        if(this.allowPickup || this.allowCashOnPickup ||
                this.allowDelivery || this.allowCashOnDelivery ||
                this.allowCashOnCommunityPickup) {
            return true;
        }
        return false;
    }

    public static StoreProduct fromJSONObject(Store store, JSONObject jsonObject) {
        try {
            StoreProduct obj = new StoreProduct();

            obj.storeObj = store;
            obj.productId = jsonObject.getInt("id");
            obj.productName = jsonObject.getString("name");
            obj.productDesc = jsonObject.getString("desc");
            obj.categoryId = jsonObject.getInt("catid");
            obj.categoryName = jsonObject.getString("catname");

            // Favorite status is not kept on the instance but recorded in the shared static list;
            // a false or missing flag never removes an id that is already there.
            boolean isFavorite = jsonObject.optBoolean("favorite", false);
            if(isFavorite) setFavoriteProduct(obj.productId, true);

            obj.allowOrder = jsonObject.optBoolean("alloworder", false);
            obj.minOrder = jsonObject.optInt("minorder", 1);
            obj.maxOrder = jsonObject.optInt("maxorder", 1);
            obj.maxLeafPoints = jsonObject.optInt("maxleafpoints", 0);
            obj.normalPrice = jsonObject.getDouble("normalprice");
            obj.discountedPrice = jsonObject.getDouble("discountedprice");
            obj.unitOfMeasurement = jsonObject.optString("uom");

            // Online-payment options need the store to accept online payment, and delivery options
            // need at least one store delivery location; a null or empty location list counts as
            // none.
            boolean canOnline = store.acceptOnlinePayment;
            boolean canDelivery = store.deliveryLocations != null && store.deliveryLocations.size() > 0 ? true : false;

            obj.allowPickup = canOnline && jsonObject.optBoolean("allowpickup", false);
            obj.allowCashOnPickup = jsonObject.optBoolean("allowcashonpickup", false);
            // Example: allowdelivery true with acceptOnlinePayment true but no delivery locations
            // gives false; cash on delivery skips the online check but still needs locations.
            obj.allowDelivery = canOnline && jsonObject.optBoolean("allowdelivery", false) && canDelivery;
            obj.allowCashOnDelivery = jsonObject.optBoolean("allowcashondelivery", false) && canDelivery;
            // Enabled only when the store has at least one community pickup location and the JSON
            // flag is true.
            obj.allowCashOnCommunityPickup = store.communityPickupLocations != null && store.communityPickupLocations.size() > 0 && jsonObject.optBoolean("allowcashoncommunitypickup", false);

            // -1 marks a missing stock quantity or ready time, matching the field defaults.
            obj.stockQuantity = jsonObject.optInt("stockquantity", -1);
            obj.lowStockWarning = jsonObject.optBoolean("lowstockwarning", false);
            obj.readyMinutes = jsonObject.optInt("readyminutes", -1);

            obj.weight = jsonObject.getDouble("weight");
            obj.specifications = jsonObject.optString("specifications");

            // photos is required and holds comma-separated URLs: an empty string adds nothing, and
            // "a,b" adds two entries. split drops trailing empty strings, so a trailing comma adds
            // no blank URL.
            String attributePhotos = jsonObject.getString("photos");
            if(attributePhotos.length() > 0) {
                String[] photoUrls = attributePhotos.split(",");
                obj.productPhotoUrls.addAll(Arrays.asList(photoUrls));
            }

            // attributes is optional, but attrid, name, price and photo are required in each
            // element; one bad element throws and discards the whole product.
            JSONArray attrArray = jsonObject.optJSONArray("attributes");
            if(attrArray != null && attrArray.length() > 0) {
                for(int i=0; i<attrArray.length(); i++) {
                    JSONObject jsonObj = attrArray.getJSONObject(i);

                    StoreProductAttribute attObj = new StoreProductAttribute();
                    attObj.attributeId = jsonObj.getInt("attrid");
                    attObj.attributeName = jsonObj.getString("name");
                    attObj.attributePrice = jsonObj.getDouble("price");
                    attObj.attributePhotoUrl = jsonObj.getString("photo");

                    obj.attributes.add(attObj);
                }
            }

            return obj;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses every element with the same store and skips elements that are not objects or fail to
     * parse; a null or empty array gives an empty list.
     */
    public static ArrayList<StoreProduct> fromJsonArray(Store store, JSONArray jsonArray) {
        ArrayList<StoreProduct> output = new ArrayList<>();

        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    StoreProduct obj = StoreProduct.fromJSONObject(store, jsonArray.getJSONObject(i));
                    if(obj != null) {
                        output.add(obj);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return output;
    }
}
