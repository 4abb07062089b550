/*
 * Parses the sale details of a property unit from JSON, with photos and persons in charge, for
 * House.propertyInfo. Text fields are optional, while each photo needs url, name and date. Any
 * exception during parsing makes the whole result null.
 */
package com.leaf.app.obj;

import android.content.Context;

import com.leaf.app.database.DB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HousePropertyInfo {
	public String project_name;
	public String phase_name;
	public String unit_number;
	public String reference_number;
	public String property_type;
	public String design;
	public String sale_date;
	public String spa_date;
	public String sales_person;
	public String spa_price;
	public String build_up_area;
	public String land_area;
	public ArrayList<HousePropertyInfoPhoto> photos = new ArrayList<HousePropertyInfoPhoto>();
	/**
	 * Each entry is built by DbUser.fromJSONObject from one element of person_in_charge_array.
	 */
	public ArrayList<DbUser> person_in_charges = new ArrayList<DbUser>();
	
	/**
	 * One property photo; all three fields are required strings in the JSON.
	 */
	public static class HousePropertyInfoPhoto {
		public String url;
		public String name;
		public String date;
	}
	/**
	 * Catches any Exception and returns null, so a bad photo or person entry loses all property
	 * info, and House then keeps propertyInfo as null.
	 */
	public  static HousePropertyInfo fromJSONObject(Context context,JSONObject obj) {
		try {
			HousePropertyInfo propertyInfo = new HousePropertyInfo();
			// Text fields are null when their keys are absent.
			propertyInfo.project_name = obj.optString("project_name", null);
			propertyInfo.phase_name = obj.optString("phase_name", null);
			propertyInfo.unit_number = obj.optString("unit_number", null);
			propertyInfo.reference_number = obj.optString("reference_number", null);
			propertyInfo.property_type = obj.optString("property_type", null);
			propertyInfo.design = obj.optString("design", null);
			propertyInfo.sale_date = obj.optString("sale_date", null);
			propertyInfo.spa_date = obj.optString("spa_date", null);
			propertyInfo.sales_person = obj.optString("sales_person", null);
			propertyInfo.spa_price = obj.optString("spa_price", null);
			propertyInfo.build_up_area = obj.optString("build_up_area", null);
			propertyInfo.land_area = obj.optString("land_area", null);
			JSONArray person_in_charge_array = obj.optJSONArray("person_in_charge_array");
			if(person_in_charge_array != null && person_in_charge_array.length() > 0) {
				for (int i = 0; i < person_in_charge_array.length(); i++) {
					JSONObject person_in_charge_obj = person_in_charge_array.getJSONObject(i);
					propertyInfo.person_in_charges.add(DbUser.fromJSONObject(person_in_charge_obj));
					// Each person object is also passed to DB.saveUserJSONObject with the context.
					// This happens before the photos are read, so those calls have already run
					// even if a later photo fails and null is returned.
					DB.saveUserJSONObject(context, person_in_charge_obj);
				}
			}			
			
			JSONArray photos = obj.optJSONArray("photos");
			if(photos != null && photos.length() > 0) {
				for (int i = 0; i < photos.length(); i++) {
					JSONObject photoObj = photos.getJSONObject(i);  

					HousePropertyInfoPhoto photo = new HousePropertyInfoPhoto();
					// getString throws when a photo lacks url, name or date; the catch below then
					// returns null for the whole property info.
					photo.url = photoObj.getString("url");
					photo.name = photoObj.getString("name");
					photo.date = photoObj.getString("date");
					
					propertyInfo.photos.add(photo);
				}
			}
			
			return propertyInfo;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
