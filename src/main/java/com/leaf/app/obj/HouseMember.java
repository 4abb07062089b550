/*
 * Parses one occupant of a house, with role flags, identity, tenancy, emergency contact and
 * vehicle details, from JSON. House.fromJsonObject passes its under array to fromJSONArray.
 * fromJSONObject needs a fixed set of core keys and returns null when any of them is missing, and
 * fromJSONArray leaves such members out of the list.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseMember {
	public int housememberid;
	public int userid;
	/**
	 * Role and status flags, each read from a required boolean key.
	 */
	public boolean pending;
	public boolean owner;
	public boolean tenant;
	public boolean dontstayhere;
	/**
	 * These empty-string initializers only hold for a member built with new; parsing overwrites
	 * every field.
	 */
	public String email = "";
	public String name = "";
	public String md5 = "";
	public String ic = "";
	public String gender = "";
	public String phone = "";
	public String dob = "";
	public String tenant_rent_start = "";
	public String tenant_rent_end = "";
	/**
	 * Read with getDouble, so a missing or non-numeric rental fails the whole member.
	 */
	public double rental;
	public String pendingcode = "";
	public String relationship = "";
	public String occupation = "";
	public String nationality = "";
	public String icPhotoUrl = "";
	public String emergency_contact_name = "";
	public String emergency_contact_phonenumber = "";
	public String emergency_contact_relationship = "";
	public String vehicle_number = "";
	public String vehicle_model = "";
	public String vehicle_color = "";
	
	/**
	 * The keys from housememberid to rental are required: any missing one throws JSONException,
	 * and the method returns null.
	 */
	public static HouseMember fromJSONObject(
			JSONObject obj) {
		try {
			HouseMember obj1 = new HouseMember();
			obj1.housememberid = obj.getInt("housememberid");
			obj1.userid = obj.getInt("userid");
			obj1.pending = obj.getBoolean("pending");
			obj1.owner = obj.getBoolean("owner");
			obj1.tenant = obj.getBoolean("tenant");
			obj1.dontstayhere = obj.getBoolean("dontstayhere");
			obj1.email = obj.getString("email");
			obj1.name = obj.getString("name");
			obj1.md5 = obj.getString("md5");
			obj1.pendingcode = obj.getString("pendingcode");
			obj1.ic = obj.getString("ic");
			obj1.gender = obj.getString("gender");
			obj1.relationship = obj.getString("relationship");
			obj1.phone = obj.getString("phone");
			obj1.dob = obj.getString("dob");
			obj1.tenant_rent_end = obj.getString("tenant_rent_end");
			obj1.tenant_rent_start = obj.getString("tenant_rent_start");
			obj1.rental = obj.getDouble("rental");
			// Unlike the other optional fields, icPhotoUrl becomes null rather than an empty
			// string when ic_photo_url is absent, so callers must check it for null.
			obj1.icPhotoUrl = obj.optString("ic_photo_url",null);
			// Optional keys: optString gives an empty string when they are absent.
			obj1.occupation = obj.optString("occupation");
			obj1.nationality = obj.optString("nationality");
			obj1.emergency_contact_name = obj.optString("emergency_contact_name");
			obj1.emergency_contact_phonenumber = obj.optString("emergency_contact_phonenumber");
			obj1.emergency_contact_relationship = obj.optString("emergency_contact_relationship");
			obj1.vehicle_number = obj.optString("vehicle_number");
			obj1.vehicle_model = obj.optString("vehicle_model");
			obj1.vehicle_color = obj.optString("vehicle_color");
			
			return obj1;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		
	}

	/**
	 * A null or empty array gives an empty list. Non-object elements and members that fail to
	 * parse are skipped, so the list can be shorter than the array.
	 */
	public static ArrayList<HouseMember> fromJSONArray(JSONArray arr) {
		ArrayList<HouseMember> objs = new ArrayList<HouseMember>();
		
		if(arr != null && arr.length() > 0) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj;
				try {
					obj = arr.getJSONObject(i);
					HouseMember n = HouseMember.fromJSONObject(obj);
					if(n != null) {
						objs.add(n);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}
		
		return objs;
	}
}
