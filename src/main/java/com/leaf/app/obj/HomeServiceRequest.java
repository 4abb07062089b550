/*
 * Holds one home-service request made for a house, with its status and whether it can still be
 * cancelled. fromJsonArray converts a JSON array into a list by calling fromJsonObject for each
 * element.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeServiceRequest {
    public int id_home_service;
    public String service_name;
    public int id_home_service_request;
    public String service_date;
    public String remark;
    public String comment;
    public String status;
    public boolean is_cancelable;
    public int id_house;
    public String unitid;

    public HomeServiceRequest() {

    }

    /**
     * All ten keys are required, and any Exception makes the result null. service_date is kept as
     * the raw string without parsing.
     */
    public static HomeServiceRequest fromJsonObject(JSONObject jsonObject ) {
        HomeServiceRequest request = null;

        try {
            request = new HomeServiceRequest();
            request.id_home_service = jsonObject.getInt("id_home_service");
            request.service_name = jsonObject.getString("service_name");
            request.id_home_service_request = jsonObject.getInt("id_home_service_request");
            request.service_date = jsonObject.getString("service_date");
            request.remark = jsonObject.getString("remark");
            request.comment = jsonObject.getString("comment");
            request.status = jsonObject.getString("status");
            // getBoolean also accepts the strings "true" and "false", and throws for any other
            // value.
            request.is_cancelable = jsonObject.getBoolean("is_cancelable");
            request.id_house = jsonObject.getInt("id_house");
            request.unitid = jsonObject.getString("unitid");
        } catch (Exception e) {
            request = null;
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Requests that fail to parse are skipped, so the list holds only complete entries.
     */
    public static ArrayList<HomeServiceRequest> fromJsonArray(JSONArray array) {
        ArrayList<HomeServiceRequest> requests = new ArrayList<>();

        if (array!=null && array.length()>0) {
            for (int i=0;i<array.length();i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    HomeServiceRequest req = HomeServiceRequest.fromJsonObject(obj);
                    if (req!=null) {
                        requests.add(req);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return requests;
    }
}
