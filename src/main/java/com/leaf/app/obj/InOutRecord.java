/*
 * Wraps one entry of an in/out log as exactly one of three record kinds, chosen by the row_type
 * key. Rows with an unknown or missing row_type yield null and are left out by fromJsonArray.
 */
package com.leaf.app.obj;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * After parsing, only the field matching row_type is set; the other two stay null.
 */
public class InOutRecord {
	public AccessCardRecord accessCardRecord;
	public VisitorRecord visitorRecord;
	public GenericInOutRecord genericInOutRecord;
	
	public static InOutRecord fromJsonObject(Context context,JSONObject obj) {
		try {
			InOutRecord record = new InOutRecord();
			
			// Required: a missing row_type throws JSONException, and the method returns null.
			String row_type = obj.getString("row_type");
			if(row_type.equals("card")) {
				record.accessCardRecord = AccessCardRecord.fromJsonObject(obj);
			}
			else if(row_type.equals("visitor")) {
				record.visitorRecord = VisitorRecord.fromJsonObject(obj);
			}
			else if(row_type.equals("generic")) {
				// Only generic rows need the Context.
				record.genericInOutRecord = GenericInOutRecord.fromJsonObject(context,obj);
			}
			else {
				return null;
			}
			
			return record;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A null or empty array gives an empty list; dropped rows and non-object elements make the
	 * list shorter than the array.
	 */
	public static ArrayList<InOutRecord> fromJsonArray(Context context,JSONArray arr) {
		ArrayList<InOutRecord> records = new ArrayList<InOutRecord>();
		
		if(arr != null && arr.length() > 0) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jsonObject;
				try {
					jsonObject = arr.getJSONObject(i);
					InOutRecord e = fromJsonObject(context,jsonObject);
					if(e != null) {
						records.add(e);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}
		
		return records;
	}
}
