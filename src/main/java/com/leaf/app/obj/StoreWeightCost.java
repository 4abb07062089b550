/*
 * Builds weight-to-cost entries from JSON. fromJsonObject reads the id, cost and weight, all of
 * them required, and returns null if any is missing or has the wrong type. fromJsonArray collects
 * the entries that parse, skips the rest, and returns an empty list for a null or empty array.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreWeightCost {
    public int weightCostId;
    public double weight;
    public double cost;

    public static StoreWeightCost fromJsonObject(JSONObject jsonObject) {
        try {
            StoreWeightCost obj = new StoreWeightCost();

            obj.weightCostId = jsonObject.getInt("weightcostid");
            obj.cost = jsonObject.getDouble("cost");
            obj.weight = jsonObject.getDouble("weight");

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<StoreWeightCost> fromJsonArray(JSONArray jsonArray) {
        ArrayList<StoreWeightCost> output = new ArrayList<>();

        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // getJSONObject throws for an element that is not an object, and the catch
                    // below turns that into a skip instead of aborting the loop.
                    StoreWeightCost obj = StoreWeightCost.fromJsonObject(jsonArray.getJSONObject(i));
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
