/*
 * Pulls the signed-in user's groups, members and related settings from the server and mirrors them
 * into the local database. startSynchronous counts pending join requests from the stored groups
 * and then calls get_groups_and_users. That method posts the local table digests and permission
 * flags, upserts the returned groups, deletes stored groups the server no longer lists, applies
 * member differences and writes the new digests and sync time into mysettings, all inside one
 * transaction. The static fields are reset at the start of each run and read after it; a newly
 * inserted group triggers a background fetch of its calendar events, announcements and smart
 * locks.
 */
package com.leaf.app.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.leaf.app.database.DB;
import com.leaf.app.main.LoginSyncActivity;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.DbGroupUser;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.Settings;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncGroupAPI {

    /**
     * Sum, over every stored group, of the comma-separated entries in requestedtojoin. For
     * example, rows "5,9" and "12" give 3. It is reset to 0 at the start of each run.
     */
    static int totalJoinRequests = 0;
    /**
     * The last group in server order that had no stored row and was inserted during this run. It
     * is null when no group was new, or when a JSONException rolled the sync back.
     */
    static DbGroup newJoinedGroup = null;

    /**
     * Runs blocking on the caller's thread, except for the background task it may start. The order
     * is: count join requests, sync groups and users, sync states and cities, send the pending
     * report, react to a new group, then flag the group data for rebuild.
     */
    public static void startSynchronous(final Context context) {
        if (!Settings.isLoggedIn()) {
            F.log("SyncGroupAPI: startSynchronous() return not logged in");
            return;
        }

        F.log("SyncGroupAPI: startSynchronous() started");

        totalJoinRequests = 0;

        newJoinedGroup = null;

        DB db = DB.getInstance(context);
        try {
            db.beginTransaction(false);

            Cursor cursor = db.rawQuery("SELECT requestedtojoin FROM groups");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String requestedtojoin = cursor.getString(cursor.getColumnIndex("requestedtojoin"));
                    // An empty string is skipped because "".split(",") yields one empty element
                    // and would add 1 to the count.
                    if (requestedtojoin.length() != 0) {
                        String[] temp = requestedtojoin.split(",");
                        totalJoinRequests = totalJoinRequests + temp.length;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        //get my groups
        get_groups_and_users(context);

        //get state and city
        API.syncAllStateCityDB(context, Settings.id_country, true, null, null);

        API.sendPendingReport(context);

        //a new group joined, get its calendar events, announcements and smart locks
        if (newJoinedGroup != null) {
            F.log("SyncGroupAPI: Has new Group. Groupname="+newJoinedGroup.groupname);

            AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    F.log("SyncGroupAPI: refreshCalendarEvent, refreshAnnouncement, syncSmartLocks");
                    API.refreshCalendarEventAsync(context, null);
                    API.refreshAnnouncementAsync(context, null);
                    API.syncSmartLocks(context, null);
                    return null;
                }
            };
            // When F.api11above() is true, the task goes to the thread-pool executor so it does
            // not wait behind tasks queued on the default executor; otherwise plain execute() is
            // used.
            if (F.api11above()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }

            // The notification and the lastgroupid change happen only when
            // LoginSyncActivity.instance is null. lastgroupid is set in memory and also persisted
            // through saveMySettings.
            if (LoginSyncActivity.instance == null ) {
                NotifyManager.notifyJoinedNewGroup(context, newJoinedGroup.groupname);
                Settings.lastgroupid = newJoinedGroup.groupid;
                DB.saveMySettings(context, "lastgroupid", ""+newJoinedGroup.groupid);
            }
        }

        // Set after every logged-in run, including runs where the server call failed or the
        // transaction was rolled back.
        DB.needRebuildGroupData = true;

    }

    /**
     * Does nothing to the database when the response is not ok. On an ok response, settings are
     * refreshed first, outside the transaction. Every later write is committed only if no
     * JSONException reaches the outer catch; otherwise all writes are rolled back and
     * newJoinedGroup is cleared.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void get_groups_and_users(final Context context) {
            newJoinedGroup = null;

            SharedPreferences settings = F.getDefaultSharedPreferences(context);
            // Each permission is sent as 1 or 0. last_app_sync and the two table digests are sent
            // too, and replacements for them are read back from the response near the end.
            String postdata = "&allow_contact_access=" + (F.hasContactPermission(context) ? 1 : 0)
                    + "&allow_location_access=" + (F.hasLocationPermission(context) ? 1 : 0)
                    + "&allow_log_report=" + (settings.getBoolean("allow_report_logs", false) ? 1 : 0)

                    + "&last_app_sync=" + Settings.last_app_sync;

            API.APIResponse response = API.post(context, "groups/get-my-groups-and-users-v6.php", "user_db_md5=" + DB.getUserDbMd5(context) + "&group_user_db_md5=" + DB.getGroupUserDbMd5(context) + postdata);
            F.log("SyncGroupAPI: sync response = " + response.rawData);
            if (response.ok()) {
                DB db = DB.getInstance(context);
                try {
                    try {
                        JSONObject obj = response.obj;

                        // Field assignments for a single UPDATE of mysettings row 1, which is run
                        // only after all table writes.
                        ArrayList<String> mysettingsUpdateSQLFields = new ArrayList<String>();
                        ArrayList<String> pendingUserdDbArray = new ArrayList<String>();

                        // Refresh Settings
                        API.refreshSettingsProcessResponse(context, obj.getJSONObject("self"));

                        // The transaction starts after refreshSettingsProcessResponse, so whatever
                        // that call stores is not undone by a later rollback.
                        db.beginTransaction();

                        // Keyed by groupid as a string, in server order. Entries that are null or
                        // have groupid <= 0 are skipped, and for duplicate ids the first entry
                        // wins.
                        LinkedHashMap<String, DbGroup> groupSet = new LinkedHashMap<String, DbGroup>();

                        JSONArray groupArray = obj.getJSONArray("groups");
                        F.log("SyncGroupAPI: save groups count = " + groupArray.length());
                        for(int i = 0; i < groupArray.length(); i++) {
                            JSONObject groupObj = groupArray.getJSONObject(i);
                            DbGroup dbgroup = DbGroup.fromJsonObject(groupObj);
                            if (dbgroup != null && dbgroup.groupid >0) {
                                if (!groupSet.containsKey(""+dbgroup.groupid))
                                    groupSet.put(""+dbgroup.groupid, dbgroup);
                            }
                        }

                        // getString throws when the key is missing, which aborts the whole sync.
                        // Non-numeric ids are dropped: "4, x,7" becomes "4,7". When no ids remain,
                        // no delete runs.
                        String deleted_conversations = obj.getString("deleted_conversations");
                        if (deleted_conversations.length() > 0) {
                            String deletedUserIds = joinNumericIds(deleted_conversations.split(","));
                            if (deletedUserIds.length() > 0) {
                                db.execute("DELETE FROM conversations WHERE withuserid IN (" + deletedUserIds + ")");
                                db.execute("DELETE FROM chats WHERE single_withuserid IN (" + deletedUserIds + ")");
                            }
                        }


                        for(Map.Entry<String, DbGroup> entry : groupSet.entrySet()) {
                            DbGroup group = entry.getValue();

                            // A group with an existing row is updated while keeping its photo
                            // state. A group without a row is inserted and remembered as
                            // newJoinedGroup.
                            Cursor cursor = db.rawQuery("SELECT groupid, group_photo_md5, group_photo_pending FROM groups WHERE groupid = " + group.groupid);
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                String cachegroup_photo_md5 = cursor.getString(cursor.getColumnIndex("group_photo_md5"));
                                int group_photo_pending = cursor.getInt(cursor.getColumnIndex("group_photo_pending"));

                                // auto detect md5 change, trigger re-download photo even server has not set group need sync!
                                boolean md5Match = cachegroup_photo_md5.equals(group.group_photo_md5);
                                // The photo is marked pending when the server md5 differs from the
                                // stored one, or when it is not "0" and the file g<groupid>.jpg is
                                // missing. Otherwise the stored pending flag is kept: stored "ab",
                                // server "ab", file present and stored pending 0 stays 0.
                                if (!md5Match || (!group.group_photo_md5.equals("0") && !new File(F.PROFILEPHOTO_FOLDER_PATH + "g" + group.groupid + ".jpg").exists())) {
                                    group_photo_pending = 1;
                                }

                                // When the server md5 is "0", the local photo file is deleted.
                                if (group.group_photo_md5.equals("0"))
                                    new File(F.PROFILEPHOTO_FOLDER_PATH+  "g"+group.groupid +".jpg").delete();

                                if (group_photo_pending == 1) {
                                    // Drops the cached entry under key "g" plus groupid whenever
                                    // the photo is pending.
                                    GetPhotoIntentService.removeCache("g" +group.groupid);
                                }

                                group.group_photo_pending = group_photo_pending;

                                db.execute(group.getUpdateQuery());
                            } else {
                                // A new group's photo is pending only when its md5 is non-empty
                                // and not "0".
                                group.group_photo_pending = (group.group_photo_md5.length() > 0 && !group.group_photo_md5.equals("0")) ? 1 : 0;
                                db.execute(group.getInsertQuery());
                                newJoinedGroup = group;
                            }
                            cursor.close();
                        }

                        // remove the stored groups the server no longer returns
                        if (groupSet.size() > 0) {
                            // Runs only when the server returned at least one valid group, so an
                            // empty group list leaves stored groups untouched. Each stored group
                            // not returned loses both its groups row and its groupusers rows.
                            Cursor cursor = db.rawQuery("SELECT groupid FROM groups WHERE NOT groupid IN (" + LeafUtility.joinList(Arrays.asList(groupSet.keySet().toArray(new String[0]))) + ")");
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                while (!cursor.isAfterLast()) {
                                    int removedGroupid = cursor.getInt(cursor.getColumnIndex("groupid"));
                                    F.log("SyncGroupAPI: groupid " + removedGroupid + " removed");
                                    db.execute("DELETE FROM groups WHERE groupid = " + removedGroupid);
                                    db.execute("DELETE FROM groupusers WHERE groupid = " + removedGroupid);
                                    cursor.moveToNext();
                                }
                            }
                            cursor.close();
                        }

                        // The assignment inside the expression updates Settings.managedgroups and
                        // also builds the SQL field from the same value.
                        mysettingsUpdateSQLFields.add("managedgroups = '" + DB.escapeSql(Settings.managedgroups = obj.getString("mymanagedgroups")) + "'");

                        // role_permissions is updated only when the key is present in the
                        // response.
                        if (obj.opt("role_permissions") != null) {
                            Settings.role_permissions = obj.getString("role_permissions");
                            mysettingsUpdateSQLFields.add("role_permissions = '" + DB.escapeSql(Settings.role_permissions) + "'");
                        }

                        // Users are imported when hasnewusers is absent or true.
                        boolean hasNewUsers = obj.optBoolean("hasnewusers", true);
                        if (hasNewUsers) {
                            try {
                                JSONObject userArray = obj.getJSONObject("users");
                                F.log("SyncGroupAPI: has new users. save users count = "+userArray.length());
                                Iterator<?> userIterator = userArray.keys();
                                while(userIterator.hasNext()){
                                    String key = userIterator.next().toString();
                                    Object obj2 = userArray.get(key);
                                    if (obj2 instanceof JSONObject) {
                                        JSONObject user = userArray.getJSONObject(key);
                                        // e, n, p5, f5 and ph are required, and getString throws
                                        // if any is missing. The c*-keys and request_date use
                                        // optString, which gives "" when absent. An empty email is
                                        // stored as null, and the user id key goes through
                                        // parseIntOrZero.
                                        String useremail = user.getString("e");
                                        String username = user.getString("n");
                                        String profilePhotoMd5 = user.getString("p5");
                                        String user_photo_md5 = user.getString("f5");
                                        String userphone = user.getString("ph");
                                        String contactName = user.optString("cn");
                                        String contactPhonenumber = user.optString("cp");
                                        String contactEmail = user.optString("ce");
                                        String requestdate = user.optString("request_date");

                                        if (useremail.length() == 0) useremail = null;
                                        DB.saveOneUser(context, LeafUtility.parseIntOrZero(key), username, profilePhotoMd5, useremail, userphone, contactName, contactPhonenumber, contactEmail, user_photo_md5, requestdate, false);
                                    }
                                }
                            } catch (JSONException e) {
                                // a malformed user entry ends the user import, the rest of the sync goes on
                                obj.remove("user_db_md5");
                            }
                        }

                        boolean hasNewGroupUsers = obj.optBoolean("hasnewgroupusers", true);
                        if (hasNewGroupUsers) {
                            try {
                                // An empty member list compared as the string "[]" skips the whole
                                // member step; an object keyed by groupid is expected otherwise.
                                if (!obj.getString("groupusers").equals("[]")) {
                                    JSONObject groupUsersArrays = obj.getJSONObject("groupusers");
                                    F.log("SyncGroupAPI: has new groupusers. save groupusers count = "+groupUsersArrays.length());
                                    Iterator<?> groupUsersIterator = groupUsersArrays.keys();

                                    while(groupUsersIterator.hasNext()){
                                        String groupid = groupUsersIterator.next().toString();
                                        JSONArray groupUsersArray = groupUsersArrays.getJSONArray(groupid);

                                        for(int i = 0; i < groupUsersArray.length(); i++) {
                                            JSONObject groupUser = groupUsersArray.getJSONObject(i);

                                            // Members listed under a groupid that is not in
                                            // groupSet are ignored.
                                            DbGroup dbgroup = groupSet.get(groupid);
                                            if (dbgroup != null)
                                                dbgroup.addGroupUser(DbGroupUser.fromJsonObject(groupUser));
                                        }
                                    }

                                    // compare the stored members of each group with the received ones and apply only the differences
                                    Cursor cursor = db.rawQuery("SELECT g.groupid AS groupid, GROUP_CONCAT(gu.userid, ',') AS uids FROM groups AS g, groupusers AS gu WHERE gu.groupid = g.groupid GROUP BY g.groupid");
                                    if (cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        while (!cursor.isAfterLast()) {
                                            int storedGroupid = cursor.getInt(cursor.getColumnIndex("groupid"));
                                            String uids = cursor.getString(cursor.getColumnIndex("uids"));
                                            if (groupSet.containsKey("" + storedGroupid)) {
                                                // Each stored id that is also received is dropped
                                                // from both lists; what is left is deleted or
                                                // inserted. For example, stored "3,5,8" and received
                                                // {5,8,9} delete 3 and insert 9. The clones keep the
                                                // loop list and the group's own member map
                                                // unchanged.
                                                ArrayList<String> removedUserIds = new ArrayList<String>(Arrays.asList(uids.split(",")));
                                                ArrayList<String> storedUserIds = (ArrayList<String>) removedUserIds.clone();
                                                LinkedHashMap<String, DbGroupUser> addedUsers = (LinkedHashMap<String, DbGroupUser>) groupSet.get("" + storedGroupid).groupusers.clone();
                                                for (String userid : storedUserIds) {
                                                    if (addedUsers.containsKey(userid)) {
                                                        removedUserIds.remove(userid);
                                                        addedUsers.remove(userid);
                                                    }
                                                }
                                                if (removedUserIds.size() > 0 || addedUsers.size() > 0) {
                                                    for (String userid : removedUserIds) {
                                                        db.execute("DELETE FROM groupusers WHERE groupid = " + storedGroupid + " AND userid = '" + userid + "'");
                                                    }
                                                    for (DbGroupUser user : addedUsers.values()) {
                                                        db.execute(user.getInsertQuery(storedGroupid));
                                                    }
                                                }
                                            }
                                            // Every handled groupid is removed from groupSet, so
                                            // after the loop only groups with no stored members
                                            // remain in it.
                                            groupSet.remove("" + storedGroupid);
                                            cursor.moveToNext();
                                        }
                                    }
                                    cursor.close();

                                    // groups without stored members get all received members inserted
                                    if (groupSet.size() > 0) {
                                        for (Map.Entry<String, DbGroup> entry : groupSet.entrySet()) {
                                            DbGroup group = entry.getValue();
                                            for (DbGroupUser user : group.groupusers.values()) {
                                                db.execute(user.getInsertQuery(group.groupid));
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // Members written before the failure stay in the transaction.
                                // Removing group_user_db_md5 keeps the old member digest in
                                // mysettings.
                                e.printStackTrace();
                                obj.remove("group_user_db_md5");
                            }
                        }

                        // optString gives "" when a key is absent or was removed above, and an
                        // empty value is not written.
                        String groupUserDbMd5 = obj.optString("group_user_db_md5");
                        if (groupUserDbMd5.length() > 0) {
                            pendingUserdDbArray.add("group_user_db_md5 = '" + DB.escapeSql(groupUserDbMd5) + "'");
                        }

                        String userDbMd5 = obj.optString("user_db_md5");
                        if (userDbMd5.length() > 0) {
                            pendingUserdDbArray.add("user_db_md5 = '" + DB.escapeSql(userDbMd5) + "'");
                        }

                        // A value of 0 or a missing key leaves last_app_sync unchanged.
                        long last_app_sync = obj.optLong("last_app_sync");
                        if (last_app_sync> 0) {
                            F.log("SyncGroupAPI: set new last_app_sync="+ last_app_sync);
                            Settings.last_app_sync = last_app_sync;
                            pendingUserdDbArray.add("last_app_sync = '" + last_app_sync + "'");
                        }

                        mysettingsUpdateSQLFields.addAll(pendingUserdDbArray);
                        if (mysettingsUpdateSQLFields.size() > 0) {
                            F.log("SyncGroupAPI: ### UPDATE mysettings SET " + F.joinList(mysettingsUpdateSQLFields, ", ") + " WHERE rowid = 1");
                            //we only save mysetting in the end
                            db.execute("UPDATE mysettings SET " + F.joinList(mysettingsUpdateSQLFields, ", ") + " WHERE rowid = 1");
                        }


                        // Beacons are optional; saving is skipped when the key is absent or not an
                        // array.
                        JSONArray allBeacons = obj.optJSONArray("beacons");
                        if (allBeacons != null)
                            DB.saveBeaconsArray(context, allBeacons, false);

                        // has_taman is required. Every user is reset to 0 first, then only the
                        // listed numeric ids are set to 1, so an empty array leaves every user at
                        // 0.
                        JSONArray hasTamanArray = obj.getJSONArray("has_taman");
                        db.execute("UPDATE users SET has_taman = 0");
                        if (hasTamanArray.length() > 0) {
                            String[] hasTamanValues = new String[hasTamanArray.length()];
                            for (int i = 0; i < hasTamanArray.length(); i++) {
                                hasTamanValues[i] = hasTamanArray.optString(i);
                            }
                            String hasTamanUserIds = joinNumericIds(hasTamanValues);
                            if (hasTamanUserIds.length() > 0) {
                                db.execute("UPDATE users SET has_taman = 1 WHERE userid IN (" + hasTamanUserIds + ")");
                            }
                        }



                        F.log("SyncGroupAPI: Done SyncService get_groups_and_users()");
                        // This point is reached only when no JSONException was thrown. The outer
                        // catch clears newJoinedGroup so startSynchronous does not act on a
                        // rolled-back insert.
                        db.setTransactionSuccessful();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        newJoinedGroup = null;
                    }
                }  finally {
                    db.endTransaction();
                }
            }
    }

    /**
     * Builds a comma-separated list of ids for SQL IN clauses. Each value is trimmed and parsed as
     * a long; nulls and values that do not parse are skipped. Output uses the parsed digits, so "
     * 007" becomes "7". Returns "" when no value parses, and the callers then skip their query.
     */
    private static String joinNumericIds(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (value == null) continue;
            try {
                long id = Long.parseLong(value.trim());
                if (sb.length() > 0) sb.append(',');
                sb.append(id);
            } catch (NumberFormatException e) {
                // not an id, left out of the list
            }
        }
        return sb.toString();
    }

}
