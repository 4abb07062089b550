/*
 * Parses a purchaser's name, IC number, phones, address and email from JSON into
 * HousePurchaserProfile objects. House.fromJsonObject calls fromJsonArray on
 * purchaser_profile_array, and every field is optional.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HousePurchaserProfile {

	public String name;
	public String ic_number;
	public String home_phone_number;
	public String mobile_phone_number;
	public String address;
	public String email_address;
	
	/**
	 * Each absent key leaves its field null rather than failing, since every read uses optString
	 * with a null fallback.
	 */
	public static HousePurchaserProfile fromJsonObject(JSONObject obj) {
		try {
			HousePurchaserProfile profile = new HousePurchaserProfile();

			profile.name = obj.optString("name", null);
			profile.ic_number = obj.optString("ic_number", null);
			profile.home_phone_number = obj.optString("home_phone_number", null);
			profile.mobile_phone_number = obj.optString("mobile_phone_number", null);
			profile.address = obj.optString("address", null);
			profile.email_address = obj.optString("email_address", null);
			
			return profile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A null or empty array gives an empty list; a non-object element is logged and skipped while
	 * the rest are read.
	 */
	public static ArrayList<HousePurchaserProfile> fromJsonArray(
			JSONArray arr) {
		ArrayList<HousePurchaserProfile> profiles = new ArrayList<HousePurchaserProfile>();

		if (arr != null && arr.length() > 0) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject houseJSONObject;
				try {
					houseJSONObject = arr.getJSONObject(i);
					HousePurchaserProfile h = HousePurchaserProfile
							.fromJsonObject(houseJSONObject);
					if (h != null) {
						profiles.add(h);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return profiles;
	}
	
}
