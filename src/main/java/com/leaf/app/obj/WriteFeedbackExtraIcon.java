/*
 * Describes extra entries shown on the feedback screen, each opening a web page. Each entry has a
 * title for each language id and an icon file that is downloaded on first sight. Parsing an entry
 * starts the icon download when the local file is missing. The list parser keeps only entries that
 * have a web page URL. getTitle picks the title for the app's current language. runAction opens
 * the page in an external browser or in WebBrowserActivity.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.content.Intent;

import com.leaf.app.WebBrowserActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteFeedbackExtraIcon {
	public String webview_url = "";
	public String icon_url = "";
	/**
	 * optInt gives 0 when the key is missing, so objects built by fromJsonObject only keep 1 when
	 * the JSON says so.
	 */
	public int use_app_session = 1;
	public int use_external_browser = 0;
	/**
	 * Keys are language ids as strings, so they can be compared with the languageid string
	 * resource. Insertion order follows the JSON array.
	 */
	public LinkedHashMap<String, String> titles;
	public JSONArray titleJsonArray;


	public static WriteFeedbackExtraIcon fromJsonObject(Context ctx, JSONObject obj) {
		try {
			WriteFeedbackExtraIcon res = new WriteFeedbackExtraIcon();
			res.use_app_session = obj.optInt("use_app_session");
			res.webview_url = obj.optString("webview_url");
			// "icon_url" and "titles" are required, and each title object needs "langid" and
			// "title"; any missing one makes the method return null.
			res.icon_url = obj.getString("icon_url");
			res.use_external_browser = obj.optInt("use_external_browser", 0);
			res.titles = new LinkedHashMap<>();
			res.titleJsonArray = obj.getJSONArray("titles");
			if(res.titleJsonArray.length() > 0) {
				for(int i=0; i<res.titleJsonArray.length(); i++) {
					JSONObject t = res.titleJsonArray.getJSONObject(i);
					int langId = t.getInt("langid");
					String title = t.getString("title");
					res.titles.put(langId + "", title);
				}
			}
			if (res.icon_url.length() > 0) {
				// The local name is the configured folder path joined with the file name taken
				// from the icon URL. An existing file is not downloaded again.
				File iconFile = new File(F.IWANTTO_FOLDER_PATH + F.getFilenameFromPath(res.icon_url));
				if (iconFile.exists() == false) {
					LeafHttp.downloadFileAsync(ctx, res.icon_url, iconFile, null, null, null);
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	public static ArrayList<WriteFeedbackExtraIcon> fromJsonArray(Context ctx, JSONArray objlist) {
		ArrayList<WriteFeedbackExtraIcon> res = new ArrayList<>();
		if(objlist == null || objlist.length() == 0) {
			return res;
		}
		for(int i=0; i<objlist.length(); i++) {
			try {
				WriteFeedbackExtraIcon weIcon = WriteFeedbackExtraIcon.fromJsonObject(ctx, objlist.getJSONObject(i));
				// Entries with an empty webview_url are dropped, because valid() requires a
				// non-empty URL.
				if(weIcon != null && weIcon.valid()) {
					res.add(weIcon);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public boolean valid() {
		if(webview_url.length() > 0) {
			return true;
		} else {
			return false;
		}
	}


	public String getUrl(Context ctx) {
		String url = this.webview_url;
		// Only a value of exactly 1 routes the URL through the app login URL; any other value uses
		// it as given.
		if (use_app_session == 1) {
			url = F.getCloudAppLoginUrl(ctx, url);
		}
		return url;
	}


	public String getTitle(Context ctx) {
		String t = "";
		if(titles.size() == 0) {
			return t;
		}
		// fall back to the first title when the current language has none
		t = titles.values().iterator().next();
		// With titles keyed 1 and 2 in that order and a current language id of 3, the first title,
		// the one for 1, is returned.
		String currentLangId = ctx.getString(R.string.languageid);
		if(titles.containsKey(currentLangId)) {
			t = titles.get(currentLangId);
		}
		return t;
	}


	public void runAction(Context ctx) {
		String url = getUrl(ctx);
		if(use_external_browser == 1) {
			F.openExternalURL(ctx, url);
		} else {
			Intent i = new Intent(ctx, WebBrowserActivity.class);
			// The final URL goes under "theurl"; the flag "no_action_bar_button" is passed as
			// true.
			i.putExtra("theurl", url);
			i.putExtra("no_action_bar_button", true);
			ctx.startActivity(i);
		}
	}
}
