/*
 * Turns server JSON into fee invoice records, keeping the raw JSON text of each one in json and
 * handing its line items to ManagementFeeItem.fromJsonArray. Every key is read with get*, so a
 * missing or wrongly typed key makes fromJsonObject return null, and fromJsonArray then leaves
 * that invoice out of its list.
 */
package com.leaf.app.obj;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementFee {
    public int id_group;
    public String group_name;
    public int id_house;
    public String unitid;
    public String lot_number;
    public String invoice_number;
    public String invoice_name;
    public double total;
    public String invoice_date;
    public boolean due;
    public String paid_date;
    public String currency;
    public ArrayList<ManagementFeeItem> items;
    public String json;
    public static ManagementFee fromJsonObject(Context context, JSONObject jobj) {
        try {
            ManagementFee feeItem = new ManagementFee();
            // Captured before any field is read, so the full original object text stays available
            // even for keys not mapped to fields.
            feeItem.json = jobj.toString();
            feeItem.invoice_number = jobj.getString("invoice_number");
            feeItem.id_group = jobj.getInt("id_group");
            feeItem.group_name = jobj.getString("group_name");
            feeItem.id_house = jobj.getInt("id_house");
            feeItem.unitid = jobj.getString("unitid");
            feeItem.lot_number = jobj.getString("lot_number");
            feeItem.invoice_name = jobj.getString("invoice_name");
            feeItem.total = jobj.getDouble("total");
            feeItem.invoice_date = jobj.getString("invoice_date");
            feeItem.currency = jobj.getString("currency");
            // org.json getBoolean accepts a JSON boolean or the strings "true" and "false", and
            // throws otherwise.
            feeItem.due = jobj.getBoolean("due");
            feeItem.paid_date = jobj.getString("paid_date");
            feeItem.items = ManagementFeeItem.fromJsonArray(jobj.getJSONArray("items"));
            return feeItem;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * managementFees must not be null, since its length is read directly; output keeps input order
     * minus entries that failed to parse.
     */
    public static ArrayList<ManagementFee> fromJsonArray(Context context, JSONArray managementFees) {
        ArrayList<ManagementFee> feeItems = new ArrayList<ManagementFee>();
        for (int i = 0; i < managementFees.length(); i++) {
            try {
                ManagementFee feeItem = fromJsonObject(context, managementFees.getJSONObject(i));
                if (feeItem != null) {
                    feeItems.add(feeItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return feeItems;
    }
}
