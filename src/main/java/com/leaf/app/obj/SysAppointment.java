/*
 * Builds an appointment from JSON, turning its start time into a friendly date and its status into
 * a localized label taken from the Context's string resources. A missing required key or a wrong
 * type returns null without logging anything.
 */
package com.leaf.app.obj;

import android.content.Context;

import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SysAppointment {
    public int id_house;
    public int id_group;
    public String type_name;
    public String type_key;
    public String start_time;            // yyyy-MM-dd'T'HH:mm:ss
    public String formatted_date;        // friendly date
    public String statusstr;             // friendly status (translated)
    public String status;                // technical status (eg: completed,pending,confirmed..)
    public String book_key;
    public boolean is_cancelable;

    /**
     * The context is used only when the status is one of the three known values.
     */
    public static SysAppointment fromJsonObject(Context context, JSONObject jsonObject) {
        try {
            SysAppointment obj = new SysAppointment();
            obj.id_house = jsonObject.getInt("id_house");
            obj.id_group = jsonObject.getInt("id_group");
            obj.start_time = jsonObject.getString("start_time");

            // Falls back to the raw start_time when convertStringToDate gives null, so an
            // unparsable time is shown as received instead of failing the parse.
            obj.formatted_date = obj.start_time;
            Date appointmentDate = LeafUtility.convertStringToDate(obj.start_time, "yyyy-MM-dd'T'HH:mm:ss");
            if(appointmentDate != null) {
                obj.formatted_date = LeafUtility.dateformatter_nicedatetime_withday.format(appointmentDate);
            }

            obj.type_key = jsonObject.getString("type_key");
            obj.type_name = jsonObject.getString("type_name");
            obj.status = jsonObject.getString("status");
            obj.book_key = jsonObject.getString("book_key");
            obj.is_cancelable = jsonObject.getBoolean("is_cancelable");

            // Only completed, pending and confirmed get a translated label; any other status,
            // including a different case such as Completed, leaves statusstr empty.
            obj.statusstr = "";
            if(obj.status.equals("completed")) {
                obj.statusstr = context.getString(R.string.completed);
            }
            else if(obj.status.equals("pending")) {
                obj.statusstr = context.getString(R.string.pending);
            }
            else if(obj.status.equals("confirmed")) {
                obj.statusstr = context.getString(R.string.confirmed);
            }

            return obj;
        } catch (JSONException e) {
            return null;
        }
    }
}
