package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The delivery cost that applies when the order total is more than orderTotalMoreThan.
 */
public class StoreDeliveryCostRange {
    public double orderTotalMoreThan, cost;

    /**
     * Never returns null; entries without both keys are dropped and the rest keep their order.
     */
    public static ArrayList<StoreDeliveryCostRange> fromJsonArray(JSONArray arr) {
        ArrayList<StoreDeliveryCostRange> ranges = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            try {
                JSONObject data = arr.getJSONObject(i);
                StoreDeliveryCostRange range = new StoreDeliveryCostRange();
                range.orderTotalMoreThan = data.getDouble("order_total_more_than");
                range.cost = data.getDouble("cost");
                ranges.add(range);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ranges;
    }
}
