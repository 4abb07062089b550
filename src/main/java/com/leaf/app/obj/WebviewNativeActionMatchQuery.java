/*
 * Holds one query-parameter condition for a native-action rule. The parse method needs "key" and
 * "required" and returns null if either is missing, treating an empty "match_value" as no value
 * check. carry_value is filled in later by isMatch.
 */
package com.leaf.app.obj;

import org.json.JSONObject;

public class WebviewNativeActionMatchQuery {
	public String key;
	public boolean required;
	public String match_value;
	public String carry_value;

	public static WebviewNativeActionMatchQuery fromJsonObject(JSONObject obj) {
		try {
			WebviewNativeActionMatchQuery res = new WebviewNativeActionMatchQuery();
			res.key = obj.getString("key");
			res.required = obj.getBoolean("required");
			String matchValue = obj.optString("match_value");
			if (matchValue.length() > 0) {
				res.match_value = matchValue;
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
