package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product line of an order as the server split the cart, in the cart's own keys: productid,
 * quantity, leafpoints and the chosen attribute ids.
 */
public class StoreProcessedOrderItem {
    public int productId, quantity, leafPoints;
    /**
     * Only attributeId is set; the rest of each attribute comes from the store's product.
     */
    public ArrayList<StoreProductAttribute> attributes = new ArrayList<>();

    /**
     * Never returns null; entries without productid or quantity are dropped and the rest keep
     * their order.
     */
    public static ArrayList<StoreProcessedOrderItem> fromJsonArray(JSONArray arr) {
        ArrayList<StoreProcessedOrderItem> items = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            try {
                JSONObject data = arr.getJSONObject(i);
                StoreProcessedOrderItem item = new StoreProcessedOrderItem();
                item.productId = data.getInt("productid");
                item.quantity = data.getInt("quantity");
                item.leafPoints = data.optInt("leafpoints", 0);
                JSONArray attrs = data.optJSONArray("attributes");
                for (int j = 0; attrs != null && j < attrs.length(); j++) {
                    StoreProductAttribute attr = new StoreProductAttribute();
                    attr.attributeId = attrs.getInt(j);
                    item.attributes.add(attr);
                }
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }
}
