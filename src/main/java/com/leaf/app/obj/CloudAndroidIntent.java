/*
 * Holds a key, value and type triple parsed from JSON. fromJsonObject returns null on any failure,
 * and fromJsonArray keeps only the entries that parse.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudAndroidIntent {
	public String key;
	public String value;
	public String type;
	
	public static CloudAndroidIntent fromJsonObject(JSONObject jObj) {
		 try {
			CloudAndroidIntent o = new CloudAndroidIntent();
			
			o.key = jObj.getString("key");
			o.value = jObj.getString("value");
			o.type = jObj.getString("type");
			
			return o;
	     } catch (Exception e) {
	    	 e.printStackTrace();
	         return null;
	     }
	}
	
	public static ArrayList<CloudAndroidIntent> fromJsonArray(JSONArray jArr) {
		 ArrayList<CloudAndroidIntent> results = new ArrayList<CloudAndroidIntent>();
	     // An empty array gives an empty list; elements that are not objects are logged and
	     // skipped.
	     if (jArr.length() <= 0) {
	         return results;
	     }

	     for (int i = 0; i < jArr.length(); i++) {
	         try {
	        	 CloudAndroidIntent a = fromJsonObject(jArr.getJSONObject(i));
	             if (a != null) {
	                 results.add(a);
	             } 
	         } catch (Exception e) {
	             e.printStackTrace();
	         }
	     }
	     return results;
	}
}
