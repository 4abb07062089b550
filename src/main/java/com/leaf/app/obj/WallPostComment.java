/*
 * Builds a wall post reply from JSON: it reads the ids, message, image URLs and author, and turns
 * the date into a display string with LeafUtility.convertToSmartDateTime using the Context.
 * deletable is set only when its key equals 1. A missing key or a wrong type logs the trace and
 * returns null.
 */
package com.leaf.app.obj;

import android.content.Context;

import com.leaf.common.LeafUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class WallPostComment {
    public int replyid;
    public int wallpostid;
    public String message;
    public String imageurl;
    public String thumburl;
    public int height;
    public String date;
    public int userid;
    public String name;
    public boolean deletable = false;

    public static WallPostComment fromJsonObject(Context context, JSONObject jsonObject) {
        try {
            WallPostComment obj = new WallPostComment();
            obj.replyid = jsonObject.getInt("replyid");
            obj.wallpostid = jsonObject.getInt("wallpostid");
            obj.message = jsonObject.getString("message");
            obj.imageurl = jsonObject.getString("imageurl");
            obj.thumburl = jsonObject.getString("thumburl");
            obj.userid = jsonObject.getInt("userid");
            obj.name = jsonObject.getString("name");
            obj.date = LeafUtility.convertToSmartDateTime(context, jsonObject.getString("date"), true, false);
            // Any integer other than 1, such as 0 or 2, gives false.
            obj.deletable = (jsonObject.getInt("deletable") == 1);

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
