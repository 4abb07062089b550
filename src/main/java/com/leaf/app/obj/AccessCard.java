/*
 * Holds one access card as received in JSON, with parsers for a single object or an array and a
 * display status text. fromJsonObject reads most keys with get methods, so any missing or mistyped
 * one makes it return null. fromJsonArray drops those entries. getStatusdesc chooses among three
 * messages using unlocked and lockuntil, and adds a last-update line for locked cards.
 */
package com.leaf.app.obj;

import android.content.Context;

import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessCard {
	public String type = "";
	public String guardname = "";
	public String lockuntil = "";
	public String last_update = "";
	public String card_number = "";
	public String groupname = "";
	public String identifier = "";
	public String identifiername = "";
	public int groupid = 0;
	public int guardid = 0;
	public int id_smart_lock = 0;
	/**
	 * Defaults to true; fromJsonObject sets it from the status field.
	 */
	public boolean unlocked = true;
	public boolean online = false;
	public boolean locked_by_management = false;
	public int id_access_card = 0;
	public String vehicle_number = "";
	public String vehicle_model = "";
	public boolean can_edit_vehicle = false;
	public boolean can_view_in_out_record = false;
	
	/**
	 * Joins three values without separators; for example, identifier "A1", guardid 2 and
	 * id_smart_lock 34 give "A1234".
	 */
	public String getTag(){
		return identifier + guardid + id_smart_lock;
	}
	
	public String getStatusdesc(Context ctx){
		// An unlocked card reads "can enter". A locked card with a real lockuntil (non-empty and
		// not the text "null" in any case) reads "cannot enter until" with a smart date. Any other
		// locked card reads a plain "cannot enter".
		String t = unlocked ? 
				String.format(ctx.getString(R.string.card_can_enter_x), guardname)  
				: 
					lockuntil != null && lockuntil.length() > 0 && !lockuntil.toLowerCase().equals("null") ? 
					String.format(ctx.getString(R.string.card_cannot_enter_x_until_x), guardname, LeafUtility.convertToSmartDateTime(ctx, lockuntil, true, false))  
					: 
						String.format(ctx.getString(R.string.card_cannot_enter_x), guardname);
			
		// The last-update line is skipped for an empty value and for the all-zero SQL datetime.
		// The "<br />" joiner means the result is meant for HTML rendering.
		if(!unlocked && last_update.length() > 0 && !last_update.equals("0000-00-00 00:00:00")) 
			t += "<br />" 
			+ ctx.getString(R.string.last_update_x,  LeafUtility.convertToSmartDateTime(ctx, last_update) );
		
		return t;
	}
	
	public static AccessCard fromJsonObject(JSONObject jObj) {
		 try {
				AccessCard o = new AccessCard();
				
				o.type = jObj.getString("type");
				o.card_number = jObj.getString("card_number");
				o.groupname = jObj.getString("groupname");
				o.groupid = jObj.getInt("groupid");
				o.guardid = jObj.getInt("guardid");
				// This key and can_view_in_out_record are optional: when missing they give 0 and
				// true respectively.
				o.id_smart_lock = jObj.optInt("id_smart_lock");
				o.identifier = jObj.getString("identifier");
				o.identifiername = jObj.getString("identifiername");
				// Unlocked only when status is exactly "active"; any other value means locked.
				o.unlocked = jObj.getString("status").equals("active");
				o.online = jObj.getInt("online") == 1;
				o.locked_by_management = jObj.getInt("locked_by_management") == 1;
				o.last_update = jObj.getString("last_update");
				o.guardname = jObj.getString("guardname");
				o.lockuntil = jObj.getString("lockuntil");
				o.id_access_card = jObj.getInt("id_access_card");
				o.vehicle_number = jObj.getString("vehicle_number");
				o.vehicle_model = jObj.getString("vehicle_model");
				o.can_edit_vehicle = jObj.getInt("can_edit_vehicle") == 1;
				o.can_view_in_out_record = jObj.optInt("can_view_in_out_record", 1) == 1;
				
				return o;
	        } catch (JSONException e) {
	            return null;
	        }
	}
	
	/**
	 * A null or empty array gives an empty list. Entries that are not objects are logged and
	 * skipped, and objects that fail parsing are dropped.
	 */
	public static ArrayList<AccessCard> fromJsonArray(JSONArray jArr) {
		 ArrayList<AccessCard> results = new ArrayList<AccessCard>();
	     if (jArr == null || jArr.length() <= 0) {
	         return results;
	     }

	     for (int i = 0; i < jArr.length(); i++) {
	         try {
	             AccessCard a = fromJsonObject(jArr.getJSONObject(i));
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
