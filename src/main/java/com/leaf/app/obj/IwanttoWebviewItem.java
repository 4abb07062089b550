/*
 * Models one entry that either opens a web page or hands off to another app by package name, built
 * from server JSON or from a stored database row. fromJsonObject and fromJsonArray parse the JSON
 * form and also start a background download of the entry's icon when no local copy exists.
 * fromCursor rebuilds the same fields from a row that keeps groups as a split string and titles as
 * JSON text. After building, valid filters unusable entries, getTitle picks a language-specific
 * label, getAddIndex picks an insertion index in a menu of a given size, and runAction carries the
 * entry out.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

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

public class IwanttoWebviewItem {
    public int id;
    public String webview_url = "";
    public String icon_url = "";
    public String app_package_name = "";
    /**
     * When 1, getUrl passes the URL through F.getCloudAppLoginUrl; fromJsonObject reads this with
     * optInt and no fallback, so an absent key gives 0 rather than this default.
     */
    public int use_app_session = 1;
    /**
     * -1 means unset for both positions; getAddIndex uses position_from_bottom whenever it is 0 or
     * more and only then falls back to position_from_top.
     */
    public int position_from_top = -1;
    public int position_from_bottom = -1;
    public int use_external_browser = 0;
    public int show_in_welcome_rightmenu = 0;
    public ArrayList<Integer> id_groups = new ArrayList<Integer>();
    /**
     * Keys are language ids turned into strings; insertion order is kept so getTitle can use the
     * first title added as its fallback.
     */
    public LinkedHashMap<String, String> titles;
    public JSONArray titleJsonArray;
    public String is_write_feedback_for_newstype = "";
    public int app_write_feedback_enabled = 1;

    /**
     * id, icon_url, id_groups and titles are read with get* and so are required, and a missing one
     * throws and yields null; the other fields use opt* defaults.
     */
    public static IwanttoWebviewItem fromJsonObject(Context context, JSONObject jobj) {
        try {
            IwanttoWebviewItem webviewItem = new IwanttoWebviewItem();
            webviewItem.id = jobj.getInt("id");
            webviewItem.position_from_top = jobj.optInt("position_from_top", -1);
            webviewItem.position_from_bottom = jobj.optInt("position_from_bottom", -1);
            webviewItem.use_app_session = jobj.optInt("use_app_session");
            webviewItem.webview_url = jobj.optString("webview_url");
            webviewItem.app_package_name = jobj.optString("app_package_name");
            webviewItem.icon_url = jobj.getString("icon_url");
            webviewItem.use_external_browser = jobj.optInt("use_external_browser", 0);
            webviewItem.show_in_welcome_rightmenu = jobj.optInt("show_in_welcome_rightmenu", 0);
            // group
            {
                webviewItem.id_groups = new ArrayList<Integer>();
                JSONArray groupJsonArray = jobj.getJSONArray("id_groups");
                if (groupJsonArray.length() > 0) {
                    for (int i = 0; i < groupJsonArray.length(); i++) {
                        webviewItem.id_groups.add(groupJsonArray.getInt(i));
                    }
                }
            }
            // titles
            webviewItem.titles = new LinkedHashMap<String, String>();
            webviewItem.titleJsonArray = jobj.getJSONArray("titles");
            if (webviewItem.titleJsonArray.length() > 0) {
                for (int i = 0; i < webviewItem.titleJsonArray.length(); i++) {
                    JSONObject titleJobj = webviewItem.titleJsonArray.getJSONObject(i);
                    int langid = titleJobj.getInt("langid");
                    String title = titleJobj.getString("title");
                    // A repeated langid replaces the earlier title but keeps that key's first
                    // position in the map.
                    webviewItem.titles.put(langid + "", title);
                }
            }
            webviewItem.is_write_feedback_for_newstype = jobj.optString("is_write_feedback_for_newstype");
            // optInt with no fallback gives 0 when the key is absent, not the field's default of
            // 1.
            webviewItem.app_write_feedback_enabled = jobj.optInt("app_write_feedback_enabled");
            {
                if (webviewItem.icon_url.length() > 0) {
                    // The local copy lives in F.IWANTTO_FOLDER_PATH under the name
                    // F.getFilenameFromPath gives for the icon URL; the download starts only if
                    // that file is missing, and the parse does not wait for it.
                    File localFileForUrl = new File(F.IWANTTO_FOLDER_PATH + F.getFilenameFromPath(webviewItem.icon_url));
                    if (!localFileForUrl.exists()) {
                        LeafHttp.downloadFileAsync(context, webviewItem.icon_url, localFileForUrl, null, null, null);
                    }
                }
            }
            return webviewItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * A null or empty array gives an empty list; entries that fail to parse or fail valid() are
     * skipped, so the result can be shorter than the input.
     */
    public static ArrayList<IwanttoWebviewItem> fromJsonArray(Context context, JSONArray webviewJsonArray) {
        ArrayList<IwanttoWebviewItem> items = new ArrayList<IwanttoWebviewItem>();
        if (webviewJsonArray != null && webviewJsonArray.length() > 0) {
            for (int i = 0; i < webviewJsonArray.length(); i++) {
                try {
                    IwanttoWebviewItem item = IwanttoWebviewItem.fromJsonObject(context, webviewJsonArray.getJSONObject(i));
                    if (item != null && item.valid()) {
                        items.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }
    /**
     * Expects the cursor on a row that has every named column; unlike the JSON path it starts no
     * icon download, and any failure, such as bad titles JSON, returns null.
     */
    public static IwanttoWebviewItem fromCursor(Cursor cur) {
        try {
            IwanttoWebviewItem webviewItem = new IwanttoWebviewItem();
            webviewItem.id = cur.getInt(cur.getColumnIndex("id"));
            webviewItem.position_from_top = cur.getInt(cur.getColumnIndex("position_from_top"));
            webviewItem.position_from_bottom = cur.getInt(cur.getColumnIndex("position_from_bottom"));
            webviewItem.use_app_session = cur.getInt(cur.getColumnIndex("use_app_session"));
            webviewItem.webview_url = cur.getString(cur.getColumnIndex("webview_url"));
            webviewItem.app_package_name = cur.getString(cur.getColumnIndex("app_package_name"));
            webviewItem.icon_url = cur.getString(cur.getColumnIndex("icon_url"));
            webviewItem.use_external_browser = cur.getInt(cur.getColumnIndex("use_external_browser"));
            webviewItem.show_in_welcome_rightmenu = cur.getInt(cur.getColumnIndex("show_in_welcome_rightmenu"));
            // group
            webviewItem.id_groups = new ArrayList<Integer>();
            ArrayList<String> splitStrings = F.splitStringToArrayList(cur.getString(cur.getColumnIndex("id_groups")));
            if (splitStrings.size() > 0) {
                for (int i = 0; i < splitStrings.size(); i++) {
                    // Each piece of the split id_groups string goes through F.parseIntOrZero, so
                    // one malformed piece adds an entry rather than aborting the row.
                    webviewItem.id_groups.add(F.parseIntOrZero(splitStrings.get(i)));
                }
            }
            // titles
            String titlesJsonString = cur.getString(cur.getColumnIndex("titles"));
            webviewItem.titleJsonArray = new JSONArray(titlesJsonString);
            webviewItem.titles = new LinkedHashMap<String, String>();
            if (webviewItem.titleJsonArray.length() > 0) {
                for (int i = 0; i < webviewItem.titleJsonArray.length(); i++) {
                    JSONObject titleJobj = webviewItem.titleJsonArray.getJSONObject(i);
                    int langid = titleJobj.getInt("langid");
                    String title = titleJobj.getString("title");
                    webviewItem.titles.put(langid + "", title);
                }
            }
            webviewItem.is_write_feedback_for_newstype = cur.getString(cur.getColumnIndex("is_write_feedback_for_newstype"));
            webviewItem.app_write_feedback_enabled = cur.getInt(cur.getColumnIndex("app_write_feedback_enabled"));
            return webviewItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public IwanttoWebviewItem() {
    }

    /**
     * An entry counts as usable when it has a URL or a package name; runAction prefers the package
     * name when both are set.
     */
    public boolean valid() {
        return webview_url.length() > 0 || app_package_name.length() > 0;
    }

    public String getUrl(Context context) {
        String webviewurl = webview_url;
        if (use_app_session == 1) {
            webviewurl = F.getCloudAppLoginUrl(context, webviewurl);
        }
        return webviewurl;
    }

    /**
     * Returns the title for the resource language id, else the first title inserted, else an empty
     * string; with titles {"1":"Pay","2":"Bayar"}, language "2" gives "Bayar" and language "3"
     * gives "Pay".
     */
    public String getTitle(Context context) {
        if (titles.size() == 0) {
            return "";
        }
        String result = titles.values().iterator().next();
        if (titles.containsKey(context.getString(R.string.languageid))) {
            result = titles.get(context.getString(R.string.languageid));
        }
        return result;
    }

    public void runAction(Context context) {
        if (app_package_name != null && app_package_name.length() > 0) {
            // If F.launchAnotherApp reports failure, the package name is passed on to
            // F.launchPlayStoreWithAppPackage instead.
            if (!F.launchAnotherApp(context, app_package_name)) {
                F.launchPlayStoreWithAppPackage(context, app_package_name);
            }
        } else {
            // url
            String urlToOpen = getUrl(context);
            if (use_external_browser == 1) {
                F.openExternalURL(context, urlToOpen);
            } else {
                // Opens the URL in the in-app WebBrowserActivity, passing it as the "theurl"
                // extra.
                Intent intent = new Intent(context, WebBrowserActivity.class);
                intent.putExtra("theurl", urlToOpen);
                intent.putExtra("no_action_bar_button", true);
                context.startActivity(intent);
            }
        }
    }
    /**
     * With position_from_bottom set, size 5 and bottom 0 give 4, and bottom 7 gives -3, clamped to
     * 0. Otherwise top counts from index 0, and a top above the size becomes size minus 1, so size
     * 5 and top 8 give 4, while top 5 stays 5.
     */
    public int getAddIndex(int rightsidemenuSize) {
        // position from top/bottom
        int addindex = 0;
        if (position_from_bottom >= 0) {
            addindex = rightsidemenuSize - 1 - position_from_bottom;
            addindex = Math.max(0, addindex);
            if (rightsidemenuSize < addindex) {
                addindex = 0;
            }
        } else {
            if (position_from_top == -1) {
                // This and the clamp below write back into position_from_top, so later calls see
                // the adjusted value instead of the parsed one.
                position_from_top = 0;
            }
            // make sure the addindex is not larger than the menu size
            if (rightsidemenuSize < position_from_top) {
                position_from_top = rightsidemenuSize - 1;
            }
            addindex = position_from_top;
        }
        return addindex;
    }
}
