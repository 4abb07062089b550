/*
 * Groups shared files under the group they belong to. fromJsonArray turns each JSON object into a
 * GroupSharedFile, and the file list inside each one is delegated to SharedFile.fromJsonArray.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSharedFile {
    public String groupName;
    public int idGroup;
    public ArrayList<SharedFile> sharedFiles = new ArrayList<>();

    public GroupSharedFile() {

    }

    /**
     * group_name and id_group are required. Any Exception, including one raised while parsing the
     * files, yields null instead of a partly built group.
     */
    public static GroupSharedFile fromJsonObject(JSONObject jsonObject ) {
        GroupSharedFile sharedFileDir = null;

        try {
            sharedFileDir = new GroupSharedFile();
            sharedFileDir.groupName = jsonObject.getString("group_name");
            sharedFileDir.idGroup = jsonObject.getInt("id_group");

            // "files" is optional, so this may pass null on to SharedFile.fromJsonArray.
            JSONArray sharedFileArr = jsonObject.optJSONArray("files");
            sharedFileDir.sharedFiles = SharedFile.fromJsonArray(sharedFileArr);

        } catch (Exception e) {
            sharedFileDir = null;
            e.printStackTrace();
        }

        return sharedFileDir;
    }

    /**
     * Groups that fail to parse are left out, so the result can be shorter than the input array.
     */
    public static ArrayList<GroupSharedFile> fromJsonArray(JSONArray array) {
        ArrayList<GroupSharedFile> groupSharedFiles = new ArrayList<>();

        if (array!=null && array.length()>0) {
            for (int i=0;i<array.length();i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    GroupSharedFile home = GroupSharedFile.fromJsonObject(obj);
                    if (home!=null) {
                        groupSharedFiles.add(home);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return groupSharedFiles;
    }
}
