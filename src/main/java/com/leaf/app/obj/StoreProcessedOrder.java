/*
 * Builds a processed store order from a JSON object. fromJsonObject reads the delivery method,
 * status, points used, delivery cost flags and amounts, total price and item list. fromJsonArray
 * applies it to each array element. A missing required key or a wrong type makes fromJsonObject
 * print the stack trace and return null, and the array parser drops that element, so the returned
 * list can be shorter than the input but is never null.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreProcessedOrder {
    public ArrayList<StoreProcessedOrderItem> items;
    public double totalPrice;
    public int leafPointsUsed;
    public String deliveryMethod;
    public int documentStatusId;

    public boolean deliveryCostByWeight;
    public double deliveryWeight;
    public double deliveryWeightCost;

    public boolean deliveryCostByLocation;
    public double deliveryLocationCost;

    public static StoreProcessedOrder fromJsonObject(JSONObject jsonObject) {
        try {
            StoreProcessedOrder obj = new StoreProcessedOrder();

            obj.deliveryMethod = jsonObject.getString("delivery_method");
            obj.documentStatusId = jsonObject.getInt("document_status");
            obj.leafPointsUsed = jsonObject.getInt("leaf_points_used");
            // optBoolean gives false when either flag is absent, but the three cost amounts below
            // use getDouble, so they are still required even when their flag is false.
            obj.deliveryCostByLocation = jsonObject.optBoolean("delivery_cost_by_location");
            obj.deliveryCostByWeight = jsonObject.optBoolean("delivery_cost_by_weight");
            obj.deliveryWeight = jsonObject.getDouble("delivery_weight");
            obj.deliveryWeightCost = jsonObject.getDouble("delivery_weight_cost");
            obj.deliveryLocationCost = jsonObject.getDouble("delivery_location_cost");
            obj.totalPrice = jsonObject.getDouble("total_price");
            obj.items = StoreProcessedOrderItem.fromJsonArray(jsonObject.getJSONArray("items"));

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<StoreProcessedOrder> fromJsonArray(JSONArray jsonArray) {
        ArrayList<StoreProcessedOrder> output = new ArrayList<>();

        // A null or empty array returns an empty list, and an element that is not a JSON object is
        // logged and skipped.
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    StoreProcessedOrder obj = StoreProcessedOrder.fromJsonObject(jsonArray.getJSONObject(i));
                    if (obj != null) {
                        output.add(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return output;
    }
}
