/*
 * Parses a financier contact, with its loan sequence, dates and amount, from JSON.
 * House.fromJsonObject calls fromJsonArray on financier_contact_info_array, and every field is
 * optional.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseFinancierContactInfo {

	public String name;
	public String contact_number;
	public String fax_number;
	public String reference_number;
	public String address;
    
    /**
     * -1 when the loan_sequence key is absent, so it can be told apart from any sequence the
     * server sends.
     */
    public int loan_sequence;
    /**
     * Dates and amount are kept as the strings the server sent; nothing here parses or formats
     * them.
     */
    public String loan_loo_date;
    public String loan_agreement_date;
    public String loan_approved_date;
    public String loan_amount;
	
	/**
	 * Each field uses opt with a fallback, so an absent key leaves that field null (or -1 for
	 * loan_sequence) instead of failing the contact.
	 */
	public static HouseFinancierContactInfo fromJsonObject(JSONObject obj) {
		try {
			HouseFinancierContactInfo contactInfo = new HouseFinancierContactInfo();

			contactInfo.name = obj.optString("name", null);
			contactInfo.contact_number = obj.optString("contact_number", null);
			contactInfo.fax_number = obj.optString("home_phone_number", null);
			contactInfo.reference_number = obj.optString("reference_number", null);
			contactInfo.address = obj.optString("address", null);
			
			contactInfo.loan_sequence = obj.optInt("loan_sequence", -1);
			contactInfo.loan_loo_date = obj.optString("loan_loo_date", null);
			contactInfo.loan_agreement_date = obj.optString("loan_agreement_date", null);
			contactInfo.loan_approved_date = obj.optString("loan_approved_date", null);
			contactInfo.loan_amount = obj.optString("loan_amount", null);
			
			return contactInfo;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A null or empty array gives an empty list. An element that is not an object throws, is
	 * logged and skipped, and the rest are still read.
	 */
	public static ArrayList<HouseFinancierContactInfo> fromJsonArray(
			JSONArray arr) {
		ArrayList<HouseFinancierContactInfo> contactInfos = new ArrayList<HouseFinancierContactInfo>();

		if (arr != null && arr.length() > 0) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject houseJSONObject;
				try {
					houseJSONObject = arr.getJSONObject(i);
					HouseFinancierContactInfo h = HouseFinancierContactInfo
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
