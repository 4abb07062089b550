/*
 * Parses a store's delivery arrival options, each an id with start and end times kept as the
 * server's strings.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDeliveryArrivalOption {
    public int optionId;
    public String startTime, endTime;
    /**
     * optionid, starttime and endtime are all required; a missing one logs the error and returns
     * null.
     */
    public static StoreDeliveryArrivalOption fromJsonObject(JSONObject data){
        try{
            StoreDeliveryArrivalOption sdao = new StoreDeliveryArrivalOption();
            sdao.optionId = data.getInt("optionid");
            sdao.startTime = data.getString("starttime");
            sdao.endTime = data.getString("endtime");
            return sdao;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * A null or empty array gives an empty list, and entries that fail to parse are left out
     * rather than stopping the loop.
     */
    public static ArrayList<StoreDeliveryArrivalOption> fromJsonArray(JSONArray arr){
        ArrayList<StoreDeliveryArrivalOption> dates = new ArrayList<>();
        if(arr != null && arr.length()>0){
            for(int i=0;i<arr.length();i++){
                try{
                    StoreDeliveryArrivalOption option = fromJsonObject(arr.getJSONObject(i));
                    if(option != null){
                        dates.add(option);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return dates;
    }
}
