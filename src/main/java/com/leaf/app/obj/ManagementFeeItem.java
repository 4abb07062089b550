package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a management fee invoice.
 */
public class ManagementFeeItem {
    public String title;
    public double price;

    /**
     * Every entry needs "title" and "price"; one that lacks them fails the whole list, as the
     * invoice's other keys do.
     */
    public static ArrayList<ManagementFeeItem> fromJsonArray(JSONArray items) throws JSONException {
        ArrayList<ManagementFeeItem> list = new ArrayList<ManagementFeeItem>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject jobj = items.getJSONObject(i);
            ManagementFeeItem item = new ManagementFeeItem();
            item.title = jobj.getString("title");
            item.price = jobj.getDouble("price");
            list.add(item);
        }
        return list;
    }
}
