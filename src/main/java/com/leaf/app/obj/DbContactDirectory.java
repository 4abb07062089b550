/*
 * Holds one contact-directory entry and moves it between a database cursor row, a JSON payload and
 * an SQL insert statement for the contact_directory table. Server data enters through
 * fromJsonArray, which hands each element to fromJsonObject. Local rows enter through the cursor
 * constructor. group_name is filled only from a cursor that carries a groupname column, and
 * neither the JSON path nor getInsertQuery touches it.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.database.DB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbContactDirectory {
    public int id_contact_directory;
    public int id_group;
    public String contact_type;
    public String contact_name;
    public String phone_number;
    public String email_address;
    public String address;
    public int is_police_bantuan;

    /**
     * Set only by the cursor constructor, from a column named groupname rather than group_name, so
     * it stays null on objects built from JSON.
     */
    public String group_name; // from join


    /**
     * Default constructor
     */
    public DbContactDirectory() {
    }

    /**
     * Each column is looked up by name and copied only when getColumnIndex finds it, so a query
     * that selects a subset of columns leaves the other fields at 0 or null instead of failing;
     * the context argument is not read.
     */
    public DbContactDirectory(Context context, Cursor cursor) {
        int index = cursor.getColumnIndex("id_contact_directory");
        if (index >= 0) {
            id_contact_directory = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("id_group");
        if (index >= 0) {
            id_group = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("contact_type");
        if (index >= 0) {
            contact_type = cursor.getString(index);
        }
        index = cursor.getColumnIndex("contact_name");
        if (index >= 0) {
            contact_name = cursor.getString(index);
        }
        index = cursor.getColumnIndex("phone_number");
        if (index >= 0) {
            phone_number = cursor.getString(index);
        }
        index = cursor.getColumnIndex("email_address");
        if (index >= 0) {
            email_address = cursor.getString(index);
        }
        index = cursor.getColumnIndex("address");
        if (index >= 0) {
            address = cursor.getString(index);
        }
        index = cursor.getColumnIndex("is_police_bantuan");
        if (index >= 0) {
            is_police_bantuan = cursor.getInt(index);
        }
        // From joins etc
        index = cursor.getColumnIndex("groupname");  // Group Name
        if (index >= 0) {
            group_name = cursor.getString(index);
        }
    }

    /**
     * Every key must be present with a usable type; one missing key makes a getter throw, the
     * trace is printed and null is returned instead of a partly filled object.
     */
    public static DbContactDirectory fromJsonObject(JSONObject object) {
        try {
            DbContactDirectory dto = new DbContactDirectory();
            dto.id_contact_directory = object.getInt("id_contact_directory");
            dto.id_group = object.getInt("id_group");
            dto.contact_type = object.getString("contact_type");
            dto.contact_name = object.getString("contact_name");
            dto.phone_number = object.getString("phone_number");
            dto.email_address = object.getString("email_address");
            dto.address = object.getString("address");
            dto.is_police_bantuan = object.getInt("is_police_bantuan");
            return dto;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null or empty input gives an empty list, never null. Failed elements are skipped, so 3
     * elements with one lacking contact_name give a list of 2.
     */
    public static ArrayList<DbContactDirectory> fromJsonArray(JSONArray objects) {
        ArrayList<DbContactDirectory> objectList = new ArrayList<DbContactDirectory>();
        if (objects != null && objects.length() > 0) {
            for (int i = 0; i < objects.length(); i++) {
                try {
                    DbContactDirectory dbObj = DbContactDirectory.fromJsonObject(objects.getJSONObject(i));
                    if (dbObj != null) {
                        objectList.add(dbObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return objectList;
    }

    public String getInsertQuery() {
        // Integers are quoted like the text values, so id 5 is written as '5', and the value order
        // must match the column list.
        return "INSERT INTO contact_directory (" +
                "id_contact_directory, " +
                "id_group, " +
                "contact_type, " +
                "contact_name, " +
                "phone_number, " +
                "email_address, " +
                "address, " +
                "is_police_bantuan" +
                ") VALUES ('" +
                id_contact_directory
                + "', '" + id_group
                + "', '" + DB.escapeSql(contact_type)
                + "', '" + DB.escapeSql(contact_name)
                + "', '" + DB.escapeSql(phone_number)
                + "', '" + DB.escapeSql(email_address)
                + "', '" + DB.escapeSql(address)
                + "', '" + is_police_bantuan
                + "')";
    }

}
