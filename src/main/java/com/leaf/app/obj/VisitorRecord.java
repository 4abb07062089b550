/*
 * Builds one visitor gate record from JSON. fromJsonObject keeps the raw JSON text, formats the
 * entry, exit and reach times for display, maps the visitor type to a string resource id, and
 * copies the visitor, guard, call and photo fields. fromJsonArray applies it to every array
 * element and keeps the records that parse. A missing required key or a wrong type makes
 * fromJsonObject log the stack trace and return null, and the array parser skips that record.
 */
package com.leaf.app.obj;

import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorRecord {
    /**
     * Kept as an int flag; fromJsonObject also uses 1 when has_in_out_time is absent.
     */
    public int has_in_out_time = 1; // default is Yes

    public String entry_date;
    public String left_date;
    public String reach_date;
    public String verified_by_name;
    public String in_guardhouse_name;
    public int in_id_guard;
    public String out_guardhouse_name;
    public int out_id_guard;

    public String visitor_type;             // English (OnScreen)
    /**
     * Holds an Android string resource id, not text; it stays 0 for visitor types outside the
     * mapped set.
     */
    public int visitor_type_translated;     // Translated (OnScreen)
    public String visitor_subtype;          //Study, Rider, Delivery, etc
    public String visitor_subtype_title;    //Title version of Study, Rider, etc
    public String visitor_name;
    public String manual_button_type_name;
    public String visitor_ic;
    public String visitor_remark;
    public String visitor_pax;
    public String visitor_gender;
    public String visitor_vehicleno;
    public String visitor_companyname;

    public String face_photo;
    public String numplate_photo;
    public String ic_photo;

    public String visit_house;
    public String group_name;

    public int id_group;

    public int id_visit;
    public int id_guestlist;
    public int guestlist_is_delivery;
    public int intercom_id_user;

    public int id_call;
    public int id_phone_call;
    public int phone_call_id_user;
    public int can_call_guard;
    public String custom_button_title;
    public String custom_button_url;
    public String original_json;

    public static VisitorRecord fromJsonObject(JSONObject jsonObject) {
        try {
            VisitorRecord obj = new VisitorRecord();

            obj.id_visit = jsonObject.getInt("id_visit");

            // Keeps the whole input object as JSON text, including keys that are not copied into
            // fields.
            obj.original_json = jsonObject.toString();

            obj.id_group = jsonObject.getInt("id_group");
            obj.group_name = jsonObject.getString("group_name");

            // entry_date is required and is formatted without the zero-date check that left_date
            // and reach_date get.
            obj.entry_date = LeafUtility.dateformatter_nicedatetimesecond_withday.format(LeafUtility.convertSqlDateTimeToDate(jsonObject.getString("entry_date")));
            String date_left = jsonObject.getString("left_date");

            // An empty left_date or the zero SQL datetime 0000-00-00 00:00:00 is shown as "-"; any
            // other value is reformatted.
            if (date_left.length() > 0 && date_left.equals("0000-00-00 00:00:00") == false) {
                obj.left_date = LeafUtility.dateformatter_nicedatetimesecond_withday.format(LeafUtility.convertSqlDateTimeToDate(date_left));
            } else {
                obj.left_date = "-";
            }

            obj.has_in_out_time = jsonObject.optInt("has_in_out_time", 1); // Default
            // reach_date is optional, and an empty or zero value is kept as it is rather than
            // replaced by "-", so an absent key leaves an empty string.
            obj.reach_date = jsonObject.optString("reach_date");
            if (obj.reach_date.length() > 0 && obj.reach_date.equals("0000-00-00 00:00:00") == false) {
                obj.reach_date = LeafUtility.dateformatter_nicedatetimesecond_withday.format(LeafUtility.convertSqlDateTimeToDate(obj.reach_date));
            }
            obj.verified_by_name = jsonObject.optString("verified_by_name");

            obj.in_guardhouse_name = jsonObject.getString("in_guardhouse_name");
            obj.in_id_guard = jsonObject.getInt("in_id_guard");
            obj.out_guardhouse_name = jsonObject.getString("out_guardhouse_name");
            obj.out_id_guard = jsonObject.getInt("out_id_guard");

            // Lowercased so the matching below ignores case; for example, VISITOR maps to
            // R.string.visitor.
            obj.visitor_type = jsonObject.getString("visitor_type").toLowerCase(); // Always English (for OnScreen)
            obj.visitor_subtype = jsonObject.optString("visitor_subtype"); // always English (for OnScreen)
            obj.visitor_subtype_title = jsonObject.optString("visitor_subtype_title");
            obj.manual_button_type_name = "";

            // manual_button_type_name is required only for manual visitors; for other types it
            // stays empty.
            if (obj.visitor_type.equals("manual")) {
                obj.visitor_type_translated = R.string.manual_button;
                obj.manual_button_type_name = jsonObject.getString("manual_button_type_name");
            } else if (obj.visitor_type.equals("resident")) {
                obj.visitor_type_translated = R.string.id_card;
            } else if (obj.visitor_type.equals("contractor") || obj.visitor_type.equals("vendor") || obj.visitor_type.equals("transporter")) {
                obj.visitor_type_translated = R.string.contractor;
            } else if (obj.visitor_type.equals("seasonpass")) {
                obj.visitor_type_translated = R.string.season_pass;
            } else if (obj.visitor_type.equals("visitor")) {
                obj.visitor_type_translated = R.string.visitor;
            } else {
                // An unmapped type reverts to its original casing from the JSON, while every
                // mapped type stays lowercased; visitor_type_translated remains 0 here.
                obj.visitor_type = jsonObject.getString("visitor_type");
            }

            obj.visitor_name = jsonObject.getString("visitor_name");
            obj.visitor_ic = jsonObject.getString("visitor_ic");
            obj.visitor_companyname = jsonObject.getString("visitor_companyname");
            obj.visitor_remark = jsonObject.getString("visitor_remark");
            obj.visitor_vehicleno = jsonObject.getString("visitor_vehicleno");
            obj.visitor_pax = jsonObject.getString("visitor_pax");
            obj.visitor_gender = jsonObject.getString("visitor_gender");

            // From here on, required keys use getInt or getString, while optional ones use optInt
            // or optString, which give 0 or an empty string when absent.
            obj.id_guestlist = jsonObject.getInt("id_guestlist");
            obj.guestlist_is_delivery = jsonObject.optInt("guestlist_is_delivery");
            obj.face_photo = jsonObject.getString("face_photo");
            obj.numplate_photo = jsonObject.getString("numplate_photo");
            obj.ic_photo = jsonObject.optString("ic_photo"); // Optional field

            obj.visit_house = jsonObject.getString("visit_house");
            obj.intercom_id_user = jsonObject.getInt("intercom_id_user");

            obj.id_call = jsonObject.getInt("id_call");
            obj.id_phone_call = jsonObject.optInt("id_phone_call");
            obj.phone_call_id_user = jsonObject.optInt("phone_call_id_user");

            obj.can_call_guard = jsonObject.optInt("can_call_guard");

            obj.custom_button_title = jsonObject.optString("custom_button_title");
            obj.custom_button_url = jsonObject.optString("custom_button_url");

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty list for a null or empty array; elements that are not objects or fail to
     * parse are logged and skipped.
     */
    public static ArrayList<VisitorRecord> fromJsonArray(JSONArray jsonArray) {
        ArrayList<VisitorRecord> output = new ArrayList<>();

        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    VisitorRecord obj = VisitorRecord.fromJsonObject(jsonArray.getJSONObject(i));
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
