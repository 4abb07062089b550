/*
 * Parses a server summary that combines processed orders under one company name into totals,
 * free-delivery status and the list of individual orders. It is built only through fromJsonObject.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreProcessedCombinedOrder {
    public String companyName,currencyName,currencyCode;
    public double totalPrice,totalDeliveryWeight,totalOnlinePayment,amountUntilFreeDelivery;
    public boolean freeDelivery;
    public ArrayList<StoreProcessedOrder> orders;
    public static StoreProcessedCombinedOrder fromJsonObject(JSONObject data){
        try{
            StoreProcessedCombinedOrder spco = new StoreProcessedCombinedOrder();
            spco.companyName = data.getString("company_name");
            spco.currencyName = data.getString("currency_name");
            spco.currencyCode = data.getString("currency_code");
            spco.totalPrice = data.getDouble("total_price");
            spco.totalDeliveryWeight = data.getDouble("total_delivery_weight");
            spco.totalOnlinePayment = data.getDouble("total_online_payment");
            // free_delivery is the only optional key and defaults to false; every other key,
            // including orders, is required, so any missing one makes the whole summary null.
            spco.freeDelivery = data.optBoolean("free_delivery");
            spco.amountUntilFreeDelivery = data.getDouble("amount_until_free_delivery");

            spco.orders = StoreProcessedOrder.fromJsonArray(data.getJSONArray("orders"));
            return spco;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
}
