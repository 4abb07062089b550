/*
 * Models a home service offered by a group and the houses it applies to, parsed from JSON.
 * fromJsonArray drives fromJsonObject for each element and keeps only the services that parse
 * fully.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeService {
    public String name;
    public String description;
    public String group_name;
    /**
     * These defaults only appear on instances built with the constructor, because fromJsonObject
     * requires all three keys.
     */
    public String action = "request";
    public int go_to_id_store = 0;
    public String go_to_url = "";
    public int id_home_service;
    public int id_group;
    public ArrayList<House> houses = new ArrayList<>();

    public HomeService() {

    }

    /**
     * Every scalar key and the houses array are required. Any failure, including a house without
     * unitid or id_house, prints the exception and returns null instead of a partial service.
     */
    public static HomeService fromJsonObject(JSONObject jsonObject ) {
        HomeService homeService = null;

        try {
            homeService = new HomeService();
            homeService.name = jsonObject.getString("name");
            homeService.description = jsonObject.getString("description");
            homeService.group_name = jsonObject.getString("group_name");
            homeService.go_to_id_store = jsonObject.getInt("go_to_id_store");
            homeService.go_to_url = jsonObject.getString("go_to_url");
            homeService.action = jsonObject.getString("action");
            homeService.id_home_service = jsonObject.getInt("id_home_service");
            homeService.id_group = jsonObject.getInt("id_group");

            JSONArray houseArr = jsonObject.getJSONArray("houses");

            if (houseArr.length()>0) {
                for (int i=0;i<houseArr.length();i++) {
                    JSONObject houseJsonObject = houseArr.getJSONObject(i);
                    House house = new House();
                    // Only unitid and houseId are set on each House built here.
                    house.unitid = houseJsonObject.getString("unitid");
                    house.houseId = houseJsonObject.getInt("id_house");
                    homeService.houses.add(house);
                }
            }


        } catch (Exception e) {
            homeService = null;
            e.printStackTrace();
        }

        return homeService;
    }

    /**
     * Services that fail to parse are dropped; a null or empty array gives an empty list.
     */
    public static ArrayList<HomeService> fromJsonArray(JSONArray array) {
        ArrayList<HomeService> services = new ArrayList<>();

        if (array!=null && array.length()>0) {
            for (int i=0;i<array.length();i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    HomeService home = HomeService.fromJsonObject(obj);
                    if (home!=null) {
                        services.add(home);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return services;
    }
}
