/*
 * Parses a bookable facility, with its booking limits, payment settings and group, from a JSON
 * object or array. A missing required key fails the whole item, while optional keys fall back to
 * defaults. After parsing, the booking limit is capped by the facility's quantity.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacilityItem {
	public int type;
	public int session_mins;
	public int quantity;
	public int maxguest;
	public String eqpname;
	public int itemid;
	public String desc;
	public int groupid;
	public int min_hours_ahead;
	public int max_hours_ahead;
	public int max_book_quantity;
	public String imageurl;
	public String groupname;
	public String custom_booking_url;
	public int is_booking_enabled = 1;
	public boolean is_pay_immediately = false;
	public String payment_info_text = "";
	public boolean can_view_confirmed_booking = false;
	public String prompt_name_ic_message = "";
	public boolean request_title = true;
	public int is_start_time_passed_allow_booking = 1;

	//payment fields
	public double fee;
	public String fee_per;
	public int fee_is_base_rate;
	public double deposit;
	public String deposit_per;
	public int deposit_is_base_rate;
	public double tax_percentage;
	public String tax_name;
	public String currency;

	public FacilityItem() {

	}

	/**
	 * Keys read with get are required, and any missing one returns null. Keys read with opt fall
	 * back: is_booking_enabled and is_start_time_passed_allow_booking to 1, and
	 * can_view_confirmed_booking to true even though the field itself starts false.
	 */
	public static FacilityItem fromJsonObject(JSONObject o) {
		try {
			FacilityItem item = new FacilityItem();
			item.imageurl = o.getString("imageurl");
			item.eqpname = o.getString("eqpname");
			item.desc = o.getString("eqpdesc");
			item.itemid = o.getInt("itemid");
			item.min_hours_ahead = o.getInt("min_hours_ahead");
			item.max_hours_ahead = o.getInt("max_hours_ahead");
			item.groupname = o.getString("groupname");
			item.groupid = o.getInt("id_group");

			item.fee = o.getDouble("fee");
			item.fee_per = o.getString("fee_per");
			item.fee_is_base_rate = o.optInt("fee_is_base_rate");

			item.deposit = o.getDouble("deposit");
			item.deposit_per = o.getString("deposit_per");
			item.deposit_is_base_rate = o.optInt("deposit_is_base_rate");
			// Unlike the other numbers, a missing tax_percentage gives NaN, since optDouble has no
			// fallback here.
			item.tax_percentage = o.optDouble("tax_percentage");
			item.tax_name = o.getString("tax_name");
			item.currency = o.getString("currency");
			
			item.maxguest = o.getInt("maxguest");
			item.type = o.getInt("type");
			item.max_book_quantity = o.getInt("max_book_quantity");
			item.quantity = o.getInt("quantity");
			item.session_mins = o.getInt("session_mins");
			item.custom_booking_url = o.optString("custom_booking_url");
			item.is_booking_enabled = o.optInt("is_booking_enabled", 1);
			item.is_start_time_passed_allow_booking = o.optInt("is_start_time_passed_allow_booking", 1);
			item.is_pay_immediately = o.optBoolean("is_pay_immediately");
			item.payment_info_text = o.optString("payment_info_text");
			item.can_view_confirmed_booking = o.optBoolean("can_view_confirmed_booking", true);
			
			
			
			// Caps the bookable count by the stock. With quantity 5, a max_book_quantity of 8
			// becomes 5, 3 stays 3, and 0 or less becomes 5. A quantity of 0 or less leaves
			// max_book_quantity as sent.
			if (item.quantity > 0) {
				if (item.max_book_quantity > 0) {
					item.max_book_quantity = Math.min(item.max_book_quantity, item.quantity);
				} else {
					item.max_book_quantity = item.quantity;
				}
			}

			item.prompt_name_ic_message = o.optString("prompt_name_ic_message");
			// A missing request_title counts as 1, so a title is requested unless the server sends
			// another value such as 0.
			item.request_title = (o.optInt("request_title", 1) == 1);
			
			return item;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Null or empty input gives an empty list, and entries that are not objects or fail to parse
	 * are skipped.
	 */
	public static ArrayList<FacilityItem> fromJsonArray(JSONArray arr) {
		ArrayList<FacilityItem> rv = new ArrayList<FacilityItem>();
		if (arr != null && arr.length() > 0) {
			for (int i = 0; i < arr.length(); ++i) {
				try {
					FacilityItem item = FacilityItem.fromJsonObject(arr.getJSONObject(i));
					if (item != null) {
						rv.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return rv;
	}
}
