/*
 * Represents one in/out history entry with two text lines, a type label and a photo URL, parsed
 * from JSON. When the server sends a translation key that matches a string resource, the type text
 * is replaced with the localized string.
 */
package com.leaf.app.obj;

import android.content.Context;

import com.leaf.app.util.F;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericInOutRecord {
	public String line1;
	public String line2;
	public String type;
	public String type_translation_key;
	public String photo_url;

	/**
	 * All five string fields are required; a missing one prints the JSONException and returns
	 * null. Only JSONException is caught here.
	 */
	public static GenericInOutRecord fromJsonObject (Context context,JSONObject obj) {
		GenericInOutRecord detail;

		try {
			detail = new GenericInOutRecord();
			detail.line1 = obj.getString("line1");
			detail.line2 = obj.getString("line2");
			detail.type = obj.getString("type");
			detail.type_translation_key = obj.getString("type_translation_key");
			// The type is replaced only when the resource lookup returns a positive id; otherwise
			// the server's own type text stays.
			if (detail.type_translation_key!=null && detail.type_translation_key.length()>0) {
				int resId = F.getStringResourceIdByString(context,detail.type_translation_key);
				if (resId>0)
					detail.type = context.getString(resId);
			}
			// Read after the translation step, so a missing photo_url still discards the whole
			// record.
			detail.photo_url = obj.getString("photo_url");
		} catch (JSONException e) {
			detail = null;
			e.printStackTrace();
		}

		return detail;
	}

	/**
	 * Invalid entries are skipped, and a null or empty input gives an empty list.
	 */
	public static ArrayList<GenericInOutRecord> fromJsonArray (Context context,JSONArray arr) {
		ArrayList<GenericInOutRecord> arr_list = new ArrayList<GenericInOutRecord>();

		if (arr!=null && arr.length()>0) {
			for (int i=0;i<arr.length();i++) {
				try {
					JSONObject obj = arr.getJSONObject(i);
					GenericInOutRecord obj2 = GenericInOutRecord.fromJsonObject(context, obj);
					if (obj2!=null) {
						arr_list.add(obj2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return arr_list;
	}
}
