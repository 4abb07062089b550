/*
 * Describes an icon entry that opens the feedback news list for one news type. Parsing fills
 * per-language titles and starts a background download of the icon when it is not on disk yet.
 * getTitle then picks the title for the app's language, and runAction opens the list.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.content.Intent;

import com.leaf.app.news.NewsListActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraFeedbackListIcon {
	public int id;
	public String newstype = "";
	public String icon_url = "";
	public JSONArray titleJsonArray;
	public LinkedHashMap<String, String> titles;
	
	public ExtraFeedbackListIcon() {
	
	}
	
	/**
	 * The titles map is keyed by the language id as a string and keeps the array's order, so its
	 * first entry serves as the fallback title. A repeated langid overwrites the earlier title but
	 * keeps its place.
	 */
	public static ExtraFeedbackListIcon fromJsonObject(Context context, JSONObject o) {
		try {
			ExtraFeedbackListIcon item = new ExtraFeedbackListIcon();
			item.id = o.getInt("id");
			item.newstype = o.getString("newstype");
			item.icon_url = o.getString("icon_url"); 
			
			//titles, keyed by language id
			item.titles = new LinkedHashMap<String, String>();
			item.titleJsonArray = o.getJSONArray("titles");
			if (item.titleJsonArray.length() > 0) {
				for (int i=0; i<item.titleJsonArray.length(); ++i) {
					JSONObject curObj = item.titleJsonArray.getJSONObject(i);
					int languageid = curObj.getInt("langid");
					String value = curObj.getString("title");
					item.titles.put(""+languageid, value);
				}
			}
			
			//preload icons
			if (item.icon_url.length() > 0) {
				// The cached file name comes from the icon URL. The download runs asynchronously,
				// so this method returns before the icon exists.
				File icon_file = new File(F.IWANTTO_FOLDER_PATH + F.getFilenameFromPath(item.icon_url));
				if (icon_file.exists() == false) {
					LeafHttp.downloadFileAsync(context, item.icon_url, icon_file, null, null, null);
				}
			}
			
			return item;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static ArrayList<ExtraFeedbackListIcon> fromJsonArray(Context context, JSONArray arr) {
		ArrayList<ExtraFeedbackListIcon> rv = new ArrayList<ExtraFeedbackListIcon>();
		if (arr != null && arr.length() > 0) {
			for (int i=0; i<arr.length(); ++i) {
				try {
					ExtraFeedbackListIcon item = ExtraFeedbackListIcon.fromJsonObject(context, arr.getJSONObject(i));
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
	
	/**
	 * Needs titles to be set, as fromJsonObject does. Example: with titles {"1":"A","2":"B"}, a
	 * languageid resource of "2" gives "B" and "3" gives "A". An empty map gives "".
	 */
	public String getTitle(Context context) {
		if (titles.size() == 0) {
			return "";
		}		
		String defaultTitle = titles.values().iterator().next();
		if (titles.containsKey(context.getString(R.string.languageid))) {
			return titles.get(context.getString(R.string.languageid));
		} else {
			return defaultTitle;
		}
	}
	
	public void runAction(Context context, int groupid) {
		Intent intent = new Intent(context, NewsListActivity.class);
		intent.putExtra("initialtab", "feedback");
		intent.putExtra("newstype", newstype);
		intent.putExtra("groupid", groupid);
		intent.putExtra("hidetabs", true);
		// REORDER_TO_FRONT brings an existing NewsListActivity to the front instead of starting a
		// new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
}
