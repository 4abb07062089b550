/*
 * Parses the regions a store delivers to, each with a delivery time in hours and a list of cost
 * ranges parsed by StoreDeliveryCostRange.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDeliveryLocation {
    public int countryId,stateId,hours;
    public String countryName,stateName,cityName;
    /**
     * Starts empty so a location built without parsing has no cost ranges rather than null.
     */
    public ArrayList<StoreDeliveryCostRange> costRanges = new ArrayList<>();
    public static StoreDeliveryLocation fromJsonObject(JSONObject data){
        try{
            StoreDeliveryLocation dl = new StoreDeliveryLocation();
            dl.countryId = data.getInt("countryid");
            dl.countryName = data.getString("country");
            dl.stateId = data.getInt("stateid");
            dl.stateName = data.getString("state");
            // city is the only optional key and defaults to an empty string; costrange is
            // required, so a location without it parses to null.
            dl.cityName = data.optString("city","");
            dl.hours = data.getInt("hours");
            dl.costRanges = StoreDeliveryCostRange.fromJsonArray(data.getJSONArray("costrange"));
            return dl;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Failed or non-object entries are skipped; a null array gives an empty list.
     */
    public static ArrayList<StoreDeliveryLocation> fromJsonArray(JSONArray arr){
        ArrayList<StoreDeliveryLocation> locations = new ArrayList<>();
        if(arr != null && arr.length()>0){
            for(int i=0;i<arr.length();i++){
                try{
                    StoreDeliveryLocation dl = fromJsonObject(arr.getJSONObject(i));
                    if(dl != null){
                        locations.add(dl);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return locations;
    }
}
