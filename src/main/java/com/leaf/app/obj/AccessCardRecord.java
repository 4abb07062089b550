/*
 * Holds one card entry or exit record parsed from JSON, with a list parser that drops entries
 * which fail to parse. Required keys use get methods, so a missing one makes fromJsonObject log
 * the error and return null.
 */
package com.leaf.app.obj;

import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessCardRecord {
	public String num1;
	public String num2;
	public String group_name;
	public String card_name;
	public String entry_date;
	public String guardhouse_name;
	public String lane_name;
	public int status;
	public String direction;
	public String blocked_date;
	public int blocked_by_id_user;
	
	public static AccessCardRecord fromJsonObject(JSONObject jObj) {
		 try {
				AccessCardRecord o = new AccessCardRecord();
				
				o.num1 = jObj.getString("num1");
				o.num2 = jObj.getString("num2");
				o.group_name = jObj.getString("group_name");
				// card_name, direction, blocked_date and blocked_by_id_user are optional: missing
				// strings become "" and the missing id becomes 0.
				o.card_name = jObj.optString("card_name");
				// Stored already formatted for display: the SQL datetime string is converted to a
				// Date and then formatted with the day.
				o.entry_date = LeafUtility.dateformatter_nicedatetimesecond_withday.format(LeafUtility.convertSqlDateTimeToDate(jObj.getString("entry_date")));
				o.guardhouse_name = jObj.getString("guardhouse_name");
				o.lane_name = jObj.getString("lane_name");
				o.status = jObj.getInt("status");
				// Lowercased here, so code comparing direction should use lowercase values.
				o.direction = jObj.optString("direction", "").toLowerCase();
				o.blocked_date = jObj.optString("blocked_date");
				o.blocked_by_id_user = jObj.optInt("blocked_by_id_user");
				
				return o;
	        } catch (JSONException e) {
	        	e.printStackTrace();
	            return null;
	        }
	}
	
	public static ArrayList<AccessCardRecord> fromJsonArray(JSONArray jArr) {
		 ArrayList<AccessCardRecord> results = new ArrayList<AccessCardRecord>();
	     // A null or empty array gives an empty list rather than null.
	     if (jArr == null || jArr.length() <= 0) {
	         return results;
	     }

	     for (int i = 0; i < jArr.length(); i++) {
	         try {
	        	 AccessCardRecord a = fromJsonObject(jArr.getJSONObject(i));
	             if (a != null) {
	                 results.add(a);
	             } 
	         } catch (JSONException e) {
	             e.printStackTrace();
	         }
	     }
	     return results;
	}
	
}
