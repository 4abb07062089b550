/*
 * Parses a solicitor contact with its type from JSON. House.fromJsonObject reads
 * solicitor_contact_info_array with fromJsonArray and sorts the results into loan, developer and
 * buyer lists by type.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseSolicitorContactInfo {

	public String name;
	public String contact_number;
	public String fax_number;
	public String reference_number;
	public String address;
	/**
	 * Compared by House against loan, developer and buyer; contacts of other types are not kept by
	 * House.
	 */
	public String type;
	/**
	 * All fields use optString with a null fallback, so an absent key leaves that field null.
	 */
	public static HouseSolicitorContactInfo fromJsonObject(JSONObject obj) {
		try {
			HouseSolicitorContactInfo contactInfo = new HouseSolicitorContactInfo();

			contactInfo.name = obj.optString("name", null);
			contactInfo.contact_number = obj.optString("contact_number", null);
			contactInfo.fax_number = obj.optString("home_phone_number", null);
			contactInfo.reference_number = obj.optString("reference_number", null);
			contactInfo.address = obj.optString("address", null);
			contactInfo.type = obj.optString("type", null);
			
			return contactInfo;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A null or empty array gives an empty list; a non-object element is logged and skipped.
	 */
	public static ArrayList<HouseSolicitorContactInfo> fromJsonArray(
			JSONArray arr) {
		ArrayList<HouseSolicitorContactInfo> contactInfos = new ArrayList<HouseSolicitorContactInfo>();

		if (arr != null && arr.length() > 0) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject houseJSONObject;
				try {
					houseJSONObject = arr.getJSONObject(i);
					HouseSolicitorContactInfo h = HouseSolicitorContactInfo
							.fromJsonObject(houseJSONObject);
					if (h != null) {
						contactInfos.add(h);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return contactInfos;
	}
	
}
