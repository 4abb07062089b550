/*
 * Parses community pickup points, each a company id and name, from server JSON for
 * Store.fromJSONObject.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreCommunityPickupLocation {
    public int companyId;
    public String companyName;
    /**
     * Both keys are required; a missing one is logged and gives null instead of a partial object.
     */
    public static StoreCommunityPickupLocation fromJsonObject(JSONObject data){
        try{
            StoreCommunityPickupLocation pl = new StoreCommunityPickupLocation();
            pl.companyId = data.getInt("companyid");
            pl.companyName = data.getString("companyname");
            return pl;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Never returns null: a null or empty array gives an empty list, and elements that are not
     * objects or fail to parse are skipped, so the list can be shorter than the array.
     */
    public static ArrayList<StoreCommunityPickupLocation> fromJsonArray(JSONArray arr){
        ArrayList<StoreCommunityPickupLocation> pickupLocations = new ArrayList<>();
        if(arr != null && arr.length()>0) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    StoreCommunityPickupLocation pl = StoreCommunityPickupLocation.fromJsonObject(arr.getJSONObject(i));
                    if (pl != null) {
                        pickupLocations.add(pl);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return pickupLocations;
    }
}
