/*
 * Models the extra filters shown above a feedback list, each with per-language titles and a set of
 * selectable options that carry an SQL where-clause. JSON arrays are read into LinkedHashMaps
 * keyed by language id as a string, so insertion order is kept. The title getters pick the entry
 * matching the app's languageid resource and otherwise fall back to the first one inserted.
 * fromJsonArray keeps only filters for one newstype and renumbers them from zero.
 */
package com.leaf.app.obj;

import android.content.Context;

import com.leaf.appsdk.R;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackListExtraFilter {
	/**
	 * Keys are consecutive positions 0, 1, 2 among the selections that parsed, not their original
	 * array indices.
	 */
	public LinkedHashMap<Integer,FeedbackListExtraFilterSelection> selections = 
			new LinkedHashMap<Integer, FeedbackListExtraFilter.FeedbackListExtraFilterSelection>();
	public String newstype;
	
	/**
	 * Null until fromJsonObject fills it, so getTitle must only be called on parsed instances.
	 */
	public LinkedHashMap<String, String> titles;
	public JSONArray titlesJsonArray;
	/**
	 * Example: titles {"1":"Status","2":"Estado"} with languageid "2" gives "Estado". With
	 * languageid "3" it gives "Status", the first inserted.
	 */
	public String getTitle (Context context) {
		if (titles.size()==0)
			return "";
		// Fall back to the first title when the current language has none
		String title = titles.values().iterator().next();
		if (titles.containsKey(context.getString(R.string.languageid))) {
			title = titles.get(context.getString(R.string.languageid));
		}
		return title;
	}
	
	public LinkedHashMap<String, String> default_selection_titles;
	public JSONArray default_selection_titlesJsonArray;
	/**
	 * Same lookup as getTitle, applied to the label shown when no selection is chosen.
	 */
	public String getDefaultSelectionTitle (Context context) {
		if (default_selection_titles.size()==0)
			return "";
		String title = default_selection_titles.values().iterator().next();
		if (default_selection_titles.containsKey(context.getString(R.string.languageid))) {
			title = default_selection_titles.get(context.getString(R.string.languageid));
		}
		return title;
	}
	
	/**
	 * The selections, titles and default_selection_titles arrays are all required. Because any
	 * Exception is caught, a missing one or a bad entry makes the whole filter null rather than
	 * partly filled.
	 */
	public static FeedbackListExtraFilter fromJsonObject (Context context,JSONObject obj) {
		FeedbackListExtraFilter filter;
		try {
			filter = new FeedbackListExtraFilter();
			filter.selections = FeedbackListExtraFilterSelection.fromJsonArray(context,obj.getJSONArray("selections"));
			
			filter.titles = new LinkedHashMap<String, String>();
			filter.titlesJsonArray = obj.getJSONArray("titles");
			if (filter.titlesJsonArray.length()>0) {
				for (int i=0;i<filter.titlesJsonArray.length();i++) {
					JSONObject title = filter.titlesJsonArray.getJSONObject(i);
					int langid = title.getInt("langid");
					String lang_title = title.getString("title");
					// A repeated langid overwrites the earlier title but keeps its original
					// position, which matters for the first-entry fallback.
					filter.titles.put(langid+"", lang_title);
				}
			}
			
			filter.default_selection_titles = new LinkedHashMap<String, String>();
			filter.default_selection_titlesJsonArray = obj.getJSONArray("default_selection_titles");
			if (filter.default_selection_titlesJsonArray.length()>0) {
				for (int i=0;i<filter.default_selection_titlesJsonArray.length();i++) {
					JSONObject title = filter.default_selection_titlesJsonArray.getJSONObject(i);
					int langid = title.getInt("langid");
					String lang_title = title.getString("title");
					filter.default_selection_titles.put(langid+"", lang_title);
				}
			}
			
			return filter;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * newstype must be non-null, since equals is called on it. Entries of other types are skipped
	 * without using a key, so k counts only accepted filters. Example: types [x, y, x] with
	 * newstype x gives {0: first, 1: third}.
	 */
	public static LinkedHashMap<Integer,FeedbackListExtraFilter> fromJsonArray (Context context, String newstype,JSONArray arr) {
		LinkedHashMap<Integer,FeedbackListExtraFilter> filters = new LinkedHashMap<Integer, FeedbackListExtraFilter>();
		
		if (arr!=null && arr.length()>0) {
			for (int i=0,k=0;i<arr.length();i++) {
				try {
					JSONObject filter = arr.getJSONObject(i);
					if (!newstype.equals(filter.optString("newstype")))
						continue;
					
					FeedbackListExtraFilter ocObj = FeedbackListExtraFilter.fromJsonObject(context, filter);
					if (ocObj!=null) {
						filters.put(k++, ocObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return filters;
	}
	
	
	/**
	 * One choosable option of a filter; sql_where is the condition it contributes.
	 */
	public static class FeedbackListExtraFilterSelection {
		public String sql_where;
		public LinkedHashMap<String, String> titles;
		public JSONArray titleJsonArray;
		/**
		 * Defaults to 0 when absent; a non-zero value comes straight from the JSON field
		 * is_init_default.
		 */
		public int is_init_default = 0;
		
		public String getTitle (Context context) {
			if (titles.size()==0)
				return "";
			String title = titles.values().iterator().next();
			if (titles.containsKey(context.getString(R.string.languageid))) {
				title = titles.get(context.getString(R.string.languageid));
			}
			return title;
		}
		
		/**
		 * sql_where and titles are required; a failure anywhere returns null, and the parent
		 * fromJsonArray then drops the entry.
		 */
		public static FeedbackListExtraFilterSelection fromJsonObject (Context context, JSONObject obj) {
			FeedbackListExtraFilterSelection sel;
			try {
				sel = new FeedbackListExtraFilterSelection();
				sel.sql_where = obj.getString("sql_where");
				sel.is_init_default = obj.optInt("is_init_default");
				sel.titles = new LinkedHashMap<String, String>();
				sel.titleJsonArray = obj.getJSONArray("titles");
				if (sel.titleJsonArray.length()>0) {
					for (int i=0;i<sel.titleJsonArray.length();i++) {
						JSONObject title = sel.titleJsonArray.getJSONObject(i);
						int langid = title.getInt("langid");
						String lang_title = title.getString("title");
						sel.titles.put(langid+"", lang_title);
					}
				}
				
				return sel;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		public static LinkedHashMap<Integer,FeedbackListExtraFilterSelection> fromJsonArray (Context context, JSONArray arr) {
			LinkedHashMap<Integer,FeedbackListExtraFilterSelection> arr_sel = new LinkedHashMap<Integer, FeedbackListExtraFilterSelection>();
			
			if (arr!=null && arr.length()>0) {
				for (int i=0,k=0;i<arr.length();i++) {
					try {
						JSONObject sel = arr.getJSONObject(i);
						FeedbackListExtraFilterSelection ocObj = FeedbackListExtraFilterSelection.fromJsonObject(context, sel);
						if (ocObj!=null) {
							arr_sel.put(k++, ocObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			return arr_sel;
		}
		
	}
}
