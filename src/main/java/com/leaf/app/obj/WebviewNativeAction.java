/*
 * Turns JSON rules into actions that open a native Android screen when a web view reaches a
 * matching URL. The parse methods build each rule, and isMatch tests a URL against its host list,
 * path text and query rules. While testing, isMatch writes each query value it finds into the
 * shared query-rule objects. runNativeAction then reads those saved values, so it must run after a
 * successful isMatch on the same rule. It builds the Intent from the named activity class and the
 * configured extras.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.leaf.app.util.F;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewNativeAction {
	/**
	 * Hosts the URL must match exactly; a parsed rule never has an empty list, because an empty
	 * "match_domain" array rejects the whole entry.
	 */
	public ArrayList<String> match_domain;
	/**
	 * Null when "match_path" is missing or empty; when set, it is searched as a substring of the
	 * whole URL text.
	 */
	public String match_path;
	/**
	 * Null when the "match_query" array is empty; entries whose own parsing fails are dropped from
	 * it.
	 */
	public ArrayList<WebviewNativeActionMatchQuery> match_query;
	public String android_activity;
	/**
	 * Extras for the started activity; a value of the form "query:<key>" stands for the query
	 * value carried from the matched URL.
	 */
	public ArrayList<CloudAndroidIntent> android_intent;

	public static WebviewNativeAction fromJsonObject(JSONObject obj) {
		try {
			WebviewNativeAction res = new WebviewNativeAction();

			res.match_domain = new ArrayList<>();
			// getJSONArray throws when the key is missing or is not an array, and the catch below
			// turns that into null. The same holds for "match_query" and "android_intent", so all
			// three arrays must be present.
			JSONArray matchDomain = obj.getJSONArray("match_domain");
			if(matchDomain.length() == 0) {
				return null;
			}
			for(int i=0; i<matchDomain.length(); i++) {
				res.match_domain.add(matchDomain.getString(i));
			}

			String matchPath = obj.optString("match_path");
			if (matchPath.length() > 0) {
				res.match_path = matchPath;
			}

			JSONArray matchQuery = obj.getJSONArray("match_query");
			if (matchQuery.length() > 0) {
				res.match_query = new ArrayList<>();
				for(int i=0; i<matchQuery.length(); i++) {
					WebviewNativeActionMatchQuery query = WebviewNativeActionMatchQuery.fromJsonObject(matchQuery.getJSONObject(i));
					if(query != null) {
						res.match_query.add(query);
					}
				}
			}

			// An entry without a non-empty activity name cannot start anything, so it is rejected.
			String androidActivity = obj.optString("android_activity");
			if(androidActivity.length() > 0) {
				res.android_activity = androidActivity;
			} else {
				return null;
			}
			JSONArray androidIntent = obj.getJSONArray("android_intent");
			res.android_intent = CloudAndroidIntent.fromJsonArray(androidIntent);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Never returns null; entries that fail to parse or are rejected are left out, so the list can
	 * be shorter than the input.
	 */
	public static ArrayList<WebviewNativeAction> fromJsonArray(JSONArray objlist) {
		ArrayList<WebviewNativeAction> res = new ArrayList<>();
		if(objlist == null || objlist.length() == 0) {
			return res;
		}
		for(int i=0; i<objlist.length(); i++) {
			try {
				WebviewNativeAction nativeAction = WebviewNativeAction.fromJsonObject(objlist.getJSONObject(i));
				if(nativeAction != null) {
					res.add(nativeAction);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Every condition that is set must pass, and unset ones are skipped. For example, with host
	 * a.b and a required rule for key id, the URL text for a.b/x?id=5 matches and stores "5" in
	 * that rule's carry_value.
	 */
	public boolean isMatch (String url) {
		Uri u = Uri.parse(url);
		if (match_domain != null && match_domain.size() > 0) {
			String domain = u.getHost();
			// A URL with no host gives null from getHost, which is not in the list, so it does not
			// match.
			if(! match_domain.contains(domain)) {
				return false;
			}
		}
		if(match_path != null) {
			if(!url.contains(match_path)) {
				return false;
			}
		}
		if(match_query != null && match_query.size() > 0) {
			for(WebviewNativeActionMatchQuery q : this.match_query) {
				// getQueryParameter gives the decoded first value for the key, or null when the
				// key is absent.
				String queryValue = u.getQueryParameter(q.key);
				if(queryValue == null && q.required) {
					return false;
				}
				if(queryValue != null) {
					// An absent optional parameter passes. A present one must equal match_value
					// exactly when match_value is set.
					if (q.match_value != null && !q.match_value.equals(queryValue)) {
						return false;
					}
				}
				// Stored even when null, so a value from an earlier URL is not reused. Rules after
				// a failing one keep their previous values, because the loop returns early.
				q.carry_value = queryValue;
			}
		}
		return true;

	}

	public boolean runNativeAction(Context ctx) {
		// Uses the carry_value fields written by the most recent isMatch call on this rule.
		return staticRunNativeAction(ctx, this.android_activity, this.android_intent, this.match_query);
	}

	public static boolean staticRunNativeAction(Context ctx, String androidActivity, ArrayList<CloudAndroidIntent> androidIntent, ArrayList<WebviewNativeActionMatchQuery> matchQueries) {
		try {
			// The activity is looked up by its full class name; an unknown name throws and the
			// method returns false.
			Class<?> actionClass = Class.forName(androidActivity);
			Intent intent = new Intent(ctx, actionClass);
			String matchQueryKeyPrefix = "query:";
			if(androidIntent != null && androidIntent.size() > 0) {
				for(CloudAndroidIntent i : androidIntent) {
					// "query:<key>" values are replaced by the value carried from the matched URL query
					String value = i.value;
					// Only values with the "query:" prefix are replaced. If no rule key matches,
					// the literal text such as "query:other" is sent as the value.
					if (i.value.startsWith(matchQueryKeyPrefix) && matchQueries != null && matchQueries.size() > 0) {
						for(WebviewNativeActionMatchQuery q : matchQueries) {
							String keyToMatch = matchQueryKeyPrefix + q.key;
							String v = i.value;
							if (keyToMatch.equals(v)) {
								// The substituted value is kept locally, so the entry keeps its
								// "query:<key>" text for later runs with the same list.
								value = q.carry_value;
								break;
							}
						}
					}
					// A replaced value that is null, from an optional parameter absent in the URL,
					// leaves that extra out.
					if (value == null) {
						continue;
					}
					// Types other than int, string and boolean are skipped. For boolean, "TRUE"
					// gives true and "yes" gives false.
					if(i.type.equals("int")) {
						intent.putExtra(i.key, F.parseIntOrZero(value));
					} else if (i.type.equals("string")) {
						intent.putExtra(i.key, value);
					} else if (i.type.equals("boolean")) {
						intent.putExtra(i.key, value.toLowerCase().equals("true"));
					}
				}
			}
			F.log("runNativeAction() startActivity " + actionClass.toString());
			ctx.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
