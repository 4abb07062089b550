/*
 * Reads a group member from JSON and writes it as an insert-or-replace statement for the
 * groupusers table, with the group id supplied by the caller.
 */
package com.leaf.app.obj;

import com.leaf.app.database.DB;

import org.json.JSONException;
import org.json.JSONObject;

public class DbGroupUser
{
    public String id_user;
    public String extra_info = "";
    public int chat_without_friend = 0;


    /**
     * Only id_user is required, and a missing one yields null. A missing extra_info becomes ""
     * through optString, and a missing chat_without_friend becomes 0.
     */
    public static DbGroupUser fromJsonObject(JSONObject jsonObject)
    {
        try
        {
            DbGroupUser dbGroupUser = new DbGroupUser();
            dbGroupUser.id_user = jsonObject.getString("id_user");
            dbGroupUser.extra_info = jsonObject.optString("extra_info");
            dbGroupUser.chat_without_friend = jsonObject.optInt("chat_without_friend", 0);

            return dbGroupUser;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }


    public String getInsertQuery(int id_group)
    {
        // The group id and chat_without_friend go in unquoted; the two strings pass through
        // DB.escapeSql and are quoted.
        return "INSERT OR REPLACE INTO groupusers (groupid, userid, extra_info, chat_without_friend) VALUES ("
                + id_group
                + ", '" + DB.escapeSql(this.id_user)
                + "', '" + DB.escapeSql(this.extra_info)
                + "', " + this.chat_without_friend
                + ")";
    }

}
