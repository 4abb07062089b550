package com.leaf.app.obj;

import android.content.Context;

import com.leaf.app.database.DB;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPost {
    public int wallpostid;              // Wall Post Id
    public String date;                 // Date of the Current Wall Post
    public String message;              // Message of the Current Wall Post
    public int userid;                  // User ID of the post owner
    public String name;                 // Real Name of the post owner
    public int groupid;                 // Group ID of the post owner
    public String group_name;           // Group Name of the post owner
    public boolean liked;               // Mean whether this wall post had been liked by self?
    public boolean deletable;           // Whether this wall post can be deleted
    public int likecount;               // Total Like Count
    public boolean replyable = true;    // Can User Reply to this Post? Default to: TRUE
    public boolean approvable = false;  // Is UserAdmin can approve this post to go live! // Default to: FALSE (NO)
    public int is_approved = 1;         // 0 for not approved yet, 1 = approved,  ... default is 1)
    public ArrayList<String> thumburls = new ArrayList<String>();
    public ArrayList<Integer> like_id_user = new ArrayList<>();
    /**
     * fromJsonObject never fills this list, so it stays empty.
     */
    public ArrayList<WallPostComment> commentsArray = new ArrayList<>();

    /**
     * Returns null if any required key is missing or mistyped.
     */
    public static WallPost fromJsonObject(Context context, JSONObject jsonObject) {
        try {
            WallPost obj = new WallPost();
            obj.wallpostid = jsonObject.getInt("wallpostid");
            obj.message = jsonObject.getString("message");

            JSONArray tempJsonArrayPhotoUrl = jsonObject.getJSONArray("thumburls");
            for (int j = 0; j < tempJsonArrayPhotoUrl.length(); j++) {
                obj.thumburls.add(tempJsonArrayPhotoUrl.getString(j));
            }

            JSONArray tempJsonArrayLike = jsonObject.getJSONArray("liked_users");

            if (tempJsonArrayLike.length() > 0) {
                // Liker records are saved to the local database before the rest of the post is
                // parsed. A post that fails later still leaves them saved.
                DB.saveUserArray(context, tempJsonArrayLike);

                // Collect ids of users who liked this post
                for (int j = 0; j < tempJsonArrayLike.length(); j++) {
                    DbUser tempUser = DbUser.fromJSONObject(tempJsonArrayLike.getJSONObject(j));
                    obj.like_id_user.add(tempUser.userid);
                }
            }

            obj.userid = jsonObject.getInt("userid");
            obj.name = jsonObject.getString("name");
            obj.groupid = jsonObject.getInt("groupid");
            obj.group_name = jsonObject.getString("group_name");
            // date holds display text only; the raw server value is not kept.
            obj.date = LeafUtility.dateformatter_nicedatetime.format(LeafUtility.convertSqlDateTimeToDate(jsonObject.getString("date")));
            obj.likecount = jsonObject.getInt("likecount");
            obj.liked = jsonObject.getBoolean("liked");
            // The server sends these flags as integers; only 1 counts as true.
            obj.deletable = (jsonObject.getInt("deletable") == 1);
            obj.replyable = (jsonObject.getInt("replyable") == 1);

            obj.approvable = (jsonObject.getInt("approvable") == 1);
            obj.is_approved = jsonObject.getInt("is_approved");

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<WallPost> fromJsonArray(Context context, JSONArray jsonArray) {
        ArrayList<WallPost> output = new ArrayList<>();

        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    WallPost obj = WallPost.fromJsonObject(context, jsonArray.getJSONObject(i));
                    if (obj != null) {
                        output.add(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return output;
    }
}
