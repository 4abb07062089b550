/*
 * Parses digital form entries, each a named form with a URL and its owning group, from a JSON
 * object or array.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalForm {
	public int id_digital_form;
	public String name;
	public String description;
	public String form_url;
	public int id_group;
	public String group_name;
	public String app_action;
	
	public DigitalForm() {
		
	}
	
	/**
	 * All seven keys are required, and any missing or mistyped one makes this return null.
	 */
	public static DigitalForm fromJsonObject(JSONObject o) {
		try {
			DigitalForm d = new DigitalForm();
			d.name = o.getString("name");
			d.description = o.getString("description");
			d.form_url = o.getString("form_url");
			d.group_name = o.getString("group_name");
			d.app_action = o.getString("app_action");
			d.id_digital_form = o.getInt("id_digital_form");
			d.id_group = o.getInt("id_group");
			return d;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null or empty array gives an empty list. Entries that are not objects or fail to parse are
	 * skipped, so the result can be shorter than the input.
	 */
	public static ArrayList<DigitalForm> fromJsonArray(JSONArray arr) {
		ArrayList<DigitalForm> rv = new ArrayList<DigitalForm>();
		if (arr != null && arr.length() > 0) {
			for (int i=0; i<arr.length(); ++i) {
				try {
					DigitalForm item = DigitalForm.fromJsonObject(arr.getJSONObject(i));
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
