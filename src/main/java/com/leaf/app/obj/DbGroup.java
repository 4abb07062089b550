/*
 * Holds one group's settings as public fields and converts them between a row of the local groups
 * table, a server JSON object and SQL text that writes the row back. An instance comes from a
 * Cursor row, where each column is read only if present, or from fromJsonObject, which starts from
 * field defaults and applies JSON keys that sometimes differ from column names. getInsertQuery and
 * getUpdateQuery render the fields as SQL strings for the caller to run. The other methods parse
 * JSON-array text fields into icon lists or titles, and fold icon-related fields plus global
 * Settings flags into one comparison string.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.database.DB;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder with no synchronization; callers read and write the public fields directly, so
 * each field's initializer is the value it keeps when neither the Cursor constructor nor
 * fromJsonObject supplies one.
 */
public class DbGroup {
	/**
	 * Row key: getUpdateQuery uses it only in the WHERE clause, getInsertQuery writes it as the
	 * first value, and getAllIconsCacheString puts it at the head of the extra-icon part of the
	 * result.
	 */
	public int groupid;
    public String groupname;
    public String groupdesc;
    public int owneruserid;
    public String datecreated;
    public int issystemcreated;
    public String group_photo_md5;
    public int group_photo_pending;
    public int iscp;
    public String requestedtojoin;
    /**
     * Starts as the empty string rather than null, so a DbGroup built with the no-arg constructor
     * can still be passed to getUpdateQuery or getInsertQuery with a non-null value here.
     */
    public String grouptype = "";
    public String group_developer = "";
    /**
     * Keyed by the member's id_user rendered as a String; the LinkedHashMap keeps members in the
     * order they were first added through addGroupUser.
     */
    public LinkedHashMap<String, DbGroupUser> groupusers = new LinkedHashMap<>();
    public String private_uids;
    public String guardhouse_uids;
    public String managementoffice_uids;
    public String last_nfc_patrol_sync_date_time;
    public String news_list_display_format = "";
    public String notice_list_display_format = "";
    /**
     * Read from and written to the column and JSON key named feedback_list_display_format, without
     * the _old suffix; feedback_list_display_formats next to it is a separate column.
     */
    public String feedback_list_display_format_old = "";
    public String feedback_list_display_formats = "";
    public String feedback_list_select_newstype_first = "";
    public String feedback_list_extra_icons = "";
    public String feedback_list_extra_filters = "";
    /**
     * Filled only by the Cursor constructor; fromJsonObject leaves it at the empty string, and
     * neither getUpdateQuery nor getInsertQuery includes this column.
     */
    public String feedback_categories_api_cache = "";

    /**
     * Feature switches stored as ints; the comparisons in getAllIconsCacheString treat exactly 1
     * as on, so any other value counts as off there. The initializers act as defaults when a
     * cursor lacks the column.
     */
    public int write_news_enabled = 1;
    public int write_notice_enabled = 1;
    public int write_feedback_enabled = 1;
    public int wall_enabled = 1;
    public int member_invite_enabled = 0;
    /**
     * Defaults to -1 rather than 0, in both the initializer and fromJsonObject's optInt fallback;
     * getAllIconsCacheString only tests for 1, so -1 and 0 give the same false there.
     */
    public int intercom_enabled = -1;
    public int panic_enabled = 1;

    public int pre_appointment_enabled = 1;
    public int season_pass_enabled = 1;
    public int visit_friend_enabled = 1;
    public int guestlist_enabled = 1;
    public int guestlist_event_pass_enabled = 0;
    public int guestlist_delivery_enabled = 0;
    public int home_service_enabled = 1;
    public int application_form_enabled = 1;
    public int access_card_enabled = 1;
    public int in_out_records_enabled = 1;
    public int shared_files_enabled = 1;
    public int vp_appointment_enabled = 1;
    public int inspection_appointment_enabled = 1;
    public int cctv_enabled = 1;
    public int book_facility_enabled = 1;
    public int smart_lock_enabled = 1;
    public int my_property_enabled = 1;
    public int my_booking_appointment_enabled = 1;

    /**
     * These two default to off, and fromJsonObject uses the same fallback of 0 when the key is
     * absent.
     */
    public int location_check_in_enabled = 0;
    public int power_meter_enabled = 0;

    public int id_card_enabled = 1;
    public int scanner_enabled = 1;
    public int calendar_enabled = 1;
    public int sunway_pals_enabled = 1;
    public int member_list_enabled = 1;
    public int about_group_enabled = 1;
    public int nfc_check_in_enabled = 1;
    public int nfc_patrol_v2_enabled = 0;
    public int nfc_patrol_enable_end_route_option = 0;

    public int news_list_enabled = 1;
    public int feedback_list_enabled = 1;
    public int notice_list_enabled = 1;

    public int hide_bottom_icon_if_disabled = 0;
    public int memberlist_chat_without_friend = 0;

    /**
     * fromJsonObject reads this with optInt and no explicit fallback, which gives 0 for a missing
     * key and so matches the initializer.
     */
    public int wallet_enabled = 0;

    public int map_enabled = 0;

    /**
     * Title strings kept as raw text; getAllIconsCacheString appends several of them unparsed, and
     * the static getIconTitle can resolve a JSON array of langid and title entries to one string.
     */
    public String pre_appointment_icon_title = "";
    public String guestlist_delivery_title = "";
    public String season_pass_icon_title = "";
    public String id_card_icon_title = "";
    public String my_booking_appointment_icon_title = "";
    public String my_property_icon_title = "";
    public String intercom_icon_title = "";
    public String wall_icon_title = "";
    public String calendar_icon_title = "";
    public String news_icon_title = "";
    public String feedback_icon_title = "";
    public String notice_icon_title = "";
    public String write_feedback_icon_title = "";
    public String access_card_icon_title = "";
    public String guestlist_event_pass_title = "";

    /**
     * JSON array text: extra_project_icons is parsed by getExtraProjectIconsArray, while
     * all_icon_arrangement is only stored, written back and appended as-is to the cache string.
     */
    public String extra_project_icons = "";
    public String all_icon_arrangement = "";

	/**
	 * Leaves every field at its initializer; fromJsonObject uses this and then assigns fields one
	 * by one.
	 */
	public DbGroup()
	{
	}
	
	/**
	 * The cursor must already sit on a row, since getInt and getString read the current row.
	 * getColumnIndex returns -1 for an absent column, so each guarded read is skipped and the
	 * field keeps its default; for example, a projection without map_enabled leaves map_enabled at
	 * 0, one without wall_enabled leaves it at 1.
	 */
	public DbGroup(Cursor cur)
	{
		int ci;
		if ((ci = cur.getColumnIndex("groupid")) >= 0) groupid = cur.getInt(ci);
		if ((ci = cur.getColumnIndex("groupname")) >= 0) groupname = cur.getString(ci);
		if ((ci = cur.getColumnIndex("groupdesc")) >= 0) groupdesc = cur.getString(ci);
		// The database column is spelled owner1userid; getUpdateQuery and getInsertQuery use the
		// same column name, so the three must change together.
		if ((ci = cur.getColumnIndex("owner1userid")) >= 0) owneruserid = cur.getInt(ci);
		if ((ci = cur.getColumnIndex("datecreated")) >= 0) datecreated = cur.getString(ci);
		if ((ci = cur.getColumnIndex("issystemcreated")) >= 0) issystemcreated = cur.getInt(ci);
		if ((ci = cur.getColumnIndex("group_photo_md5")) >= 0) group_photo_md5 = cur.getString(ci);
		if ((ci = cur.getColumnIndex("group_photo_pending")) >= 0) group_photo_pending = cur.getInt(ci);
		if ((ci = cur.getColumnIndex("iscp")) >= 0) iscp = cur.getInt(ci);
		if ((ci = cur.getColumnIndex("requestedtojoin")) >= 0) requestedtojoin = cur.getString(ci);
		if ((ci = cur.getColumnIndex("grouptype")) >= 0) grouptype = cur.getString(ci);
		if ((ci = cur.getColumnIndex("group_developer")) >= 0) group_developer = cur.getString(ci);
		if ((ci = cur.getColumnIndex("private_uids")) >= 0) private_uids = cur.getString(ci);
		if ((ci = cur.getColumnIndex("guardhouse_uids")) >= 0) guardhouse_uids = cur.getString(ci);
		if ((ci = cur.getColumnIndex("managementoffice_uids")) >= 0) managementoffice_uids = cur.getString(ci);
		if ((ci = cur.getColumnIndex("last_nfc_patrol_sync_date_time")) >= 0) last_nfc_patrol_sync_date_time = cur.getString(ci);
		if ((ci = cur.getColumnIndex("wall_enabled")) >= 0) wall_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("member_invite_enabled")) >= 0) member_invite_enabled = cur.getInt(ci);
		if ((ci = cur.getColumnIndex("intercom_enabled")) >= 0) intercom_enabled = cur.getInt(ci);
		if ((ci = cur.getColumnIndex("panic_enabled")) >= 0) panic_enabled = cur.getInt(ci);

        if ((ci = cur.getColumnIndex("write_news_enabled")) >= 0) write_news_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("write_feedback_enabled")) >= 0) write_feedback_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("write_notice_enabled")) >= 0) write_notice_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("panic_enabled")) >= 0) panic_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("pre_appointment_enabled")) >= 0) pre_appointment_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("season_pass_enabled")) >= 0) season_pass_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("visit_friend_enabled")) >= 0) visit_friend_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("guestlist_enabled")) >= 0) guestlist_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("guestlist_event_pass_enabled")) >= 0) guestlist_event_pass_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("guestlist_delivery_enabled")) >= 0) guestlist_delivery_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("home_service_enabled")) >= 0) home_service_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("application_form_enabled")) >= 0) application_form_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("access_card_enabled")) >= 0) access_card_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("in_out_records_enabled")) >= 0) in_out_records_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("shared_files_enabled")) >= 0) shared_files_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("vp_appointment_enabled")) >= 0) vp_appointment_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("inspection_appointment_enabled")) >= 0) inspection_appointment_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("cctv_enabled")) >= 0) cctv_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("book_facility_enabled")) >= 0) book_facility_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("smart_lock_enabled")) >= 0) smart_lock_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("my_property_enabled")) >= 0) my_property_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("my_booking_appointment_enabled")) >= 0) my_booking_appointment_enabled = cur.getInt(ci);

        if ((ci = cur.getColumnIndex("location_check_in_enabled")) >= 0) location_check_in_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("power_meter_enabled")) >= 0) power_meter_enabled = cur.getInt(ci);

        if ((ci = cur.getColumnIndex("news_list_enabled")) >= 0) news_list_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("feedback_list_enabled")) >= 0) feedback_list_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("notice_list_enabled")) >= 0) notice_list_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("hide_bottom_icon_if_disabled")) >= 0) hide_bottom_icon_if_disabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("memberlist_chat_without_friend")) >= 0) memberlist_chat_without_friend = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("wallet_enabled")) >= 0) wallet_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("map_enabled")) >= 0) map_enabled = cur.getInt(ci);

        if ((ci = cur.getColumnIndex("news_list_display_format")) >= 0) news_list_display_format = cur.getString(ci);
        if ((ci = cur.getColumnIndex("notice_list_display_format")) >= 0) notice_list_display_format = cur.getString(ci);
        // Column feedback_list_display_format fills the field with the _old suffix; getUpdateQuery
        // and getInsertQuery map it back to the same column.
        if ((ci = cur.getColumnIndex("feedback_list_display_format")) >= 0) feedback_list_display_format_old = cur.getString(ci);
        if ((ci = cur.getColumnIndex("feedback_list_display_formats")) >= 0) feedback_list_display_formats = cur.getString(ci);
        if ((ci = cur.getColumnIndex("feedback_list_select_newstype_first")) >= 0) feedback_list_select_newstype_first = cur.getString(ci);
        if ((ci = cur.getColumnIndex("feedback_list_extra_icons")) >= 0) feedback_list_extra_icons = cur.getString(ci);
        if ((ci = cur.getColumnIndex("feedback_list_extra_filters")) >= 0) feedback_list_extra_filters = cur.getString(ci);
        if ((ci = cur.getColumnIndex("feedback_categories_api_cache")) >= 0) feedback_categories_api_cache = cur.getString(ci);

        if ((ci = cur.getColumnIndex("id_card_enabled")) >= 0) id_card_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("scanner_enabled")) >= 0) scanner_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("calendar_enabled")) >= 0) calendar_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("sunway_pals_enabled")) >= 0) sunway_pals_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("member_list_enabled")) >= 0) member_list_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("about_group_enabled")) >= 0) about_group_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("nfc_check_in_enabled")) >= 0) nfc_check_in_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("nfc_patrol_v2_enabled")) >= 0) nfc_patrol_v2_enabled = cur.getInt(ci);
        if ((ci = cur.getColumnIndex("nfc_patrol_enable_end_route_option")) >= 0) nfc_patrol_enable_end_route_option = cur.getInt(ci);

        if ((ci = cur.getColumnIndex("pre_appointment_icon_title")) >= 0) pre_appointment_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("guestlist_delivery_title")) >= 0)guestlist_delivery_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("season_pass_icon_title")) >= 0)season_pass_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("id_card_icon_title")) >= 0)id_card_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("my_booking_appointment_icon_title")) >= 0)my_booking_appointment_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("intercom_icon_title")) >= 0)intercom_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("wall_icon_title")) >= 0)wall_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("calendar_icon_title")) >= 0)calendar_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("news_icon_title")) >= 0)news_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("feedback_icon_title")) >= 0)feedback_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("notice_icon_title")) >= 0)notice_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("write_feedback_icon_title")) >= 0)write_feedback_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("access_card_icon_title")) >= 0)access_card_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("my_property_icon_title")) >= 0)my_property_icon_title = cur.getString(ci);
        if ((ci = cur.getColumnIndex("guestlist_event_pass_title")) >= 0)guestlist_event_pass_title = cur.getString(ci);

        if ((ci = cur.getColumnIndex("extra_project_icons")) >= 0)extra_project_icons = cur.getString(ci);
        if ((ci = cur.getColumnIndex("all_icon_arrangement")) >= 0) all_icon_arrangement = cur.getString(ci);
	}

    /**
     * Returns null instead of throwing when any required key is missing or has the wrong type,
     * because getInt and getString raise JSONException, which is caught here. The required keys
     * are gid, gname, gdesc, owneruid, date, issystemcreated, gmd5, iscp, requestedtojoin, gtype,
     * privateuids, guardhouseuids and managementofficeuids; everything read with optInt or
     * optString falls back to its default. group_photo_pending, last_nfc_patrol_sync_date_time and
     * feedback_categories_api_cache are never assigned here, so they keep their initializers.
     */
    public static DbGroup fromJsonObject(JSONObject obj)
    {
        DbGroup objnew = null;
        try
        {
            objnew = new DbGroup();
            // Server keys are short forms of the column names (gid, gname, gdesc, owneruid, date,
            // gmd5, gtype), so the mapping has to be kept in step with the Cursor constructor by
            // hand.
            objnew.groupid = obj.getInt("gid");

            objnew.groupname = obj.getString("gname");
            objnew.groupdesc = obj.getString("gdesc");
            objnew.owneruserid = obj.getInt("owneruid");

            objnew.datecreated = obj.getString("date");
            objnew.issystemcreated = obj.getInt("issystemcreated");
            objnew.group_photo_md5 = obj.getString("gmd5");

            objnew.iscp = obj.getInt("iscp");
            objnew.requestedtojoin = obj.getString("requestedtojoin");
            objnew.grouptype = obj.getString("gtype");
            // optString returns the empty string when the key is absent, so this key is optional
            // while the neighbouring getString calls are not.
            objnew.group_developer = obj.optString("group_developer");
            objnew.private_uids = obj.getString("privateuids");
            objnew.guardhouse_uids = obj.getString("guardhouseuids");
            objnew.managementoffice_uids = obj.getString("managementofficeuids");
            objnew.wall_enabled = obj.optInt("wall_enabled", 1);
            // The server key is memberinvite, not member_invite_enabled as in the table; a missing
            // key leaves the feature off.
            objnew.member_invite_enabled = obj.optInt("memberinvite", 0);
            objnew.intercom_enabled = obj.optInt("intercom_enabled", -1);
            objnew.panic_enabled = obj.optInt("panic_enabled", 1);
            objnew.news_list_display_format = obj.optString("news_list_display_format", "");
            objnew.notice_list_display_format = obj.optString("notice_list_display_format", "");
            // JSON key without the _old suffix, matching the column name used by the constructor
            // and the query builders.
            objnew.feedback_list_display_format_old = obj.optString("feedback_list_display_format", "");
            objnew.feedback_list_display_formats = obj.optString("feedback_list_display_formats", "");
            objnew.feedback_list_select_newstype_first = obj.optString("feedback_list_select_newstype_first", "");
            objnew.feedback_list_extra_icons = obj.optString("feedback_list_extra_icons", "");
            objnew.feedback_list_extra_filters = obj.optString("feedback_list_extra_filters", "");

            objnew.write_feedback_enabled = obj.optInt("write_feedback_enabled", 1);
            objnew.write_news_enabled = obj.optInt("write_news_enabled", 1);
            objnew.write_notice_enabled = obj.optInt("write_notice_enabled", 1);
            objnew.pre_appointment_enabled = obj.optInt("pre_appointment_enabled", 1);
            objnew.season_pass_enabled = obj.optInt("season_pass_enabled", 1);
            objnew.visit_friend_enabled = obj.optInt("visit_friend_enabled", 1);
            objnew.guestlist_enabled = obj.optInt("guestlist_enabled", 1);
            objnew.guestlist_event_pass_enabled = obj.optInt("guestlist_event_pass_enabled", 0);
            objnew.guestlist_delivery_enabled = obj.optInt("guestlist_delivery_enabled", 0);
            objnew.home_service_enabled = obj.optInt("home_service_enabled", 1);
            objnew.application_form_enabled = obj.optInt("application_form_enabled", 1);
            objnew.access_card_enabled = obj.optInt("access_card_enabled", 1);
            objnew.in_out_records_enabled = obj.optInt("in_out_records_enabled", 1);
            objnew.shared_files_enabled = obj.optInt("shared_files_enabled", 1);
            objnew.vp_appointment_enabled = obj.optInt("vp_appointment_enabled", 1);
            objnew.inspection_appointment_enabled = obj.optInt("inspection_appointment_enabled", 1);
            objnew.cctv_enabled = obj.optInt("cctv_enabled", 1);
            objnew.book_facility_enabled = obj.optInt("book_facility_enabled", 1);
            objnew.smart_lock_enabled = obj.optInt("smart_lock_enabled", 1);
            objnew.my_property_enabled = obj.optInt("my_property_enabled", 1);
            objnew.my_booking_appointment_enabled = obj.optInt("my_booking_appointment_enabled", 1);

            objnew.location_check_in_enabled = obj.optInt("location_check_in_enabled", 0);
            objnew.power_meter_enabled = obj.optInt("power_meter_enabled", 0);

            objnew.id_card_enabled = obj.optInt("id_card_enabled", 1);
            objnew.scanner_enabled = obj.optInt("scanner_enabled", 1);
            objnew.calendar_enabled = obj.optInt("calendar_enabled", 1);
            objnew.sunway_pals_enabled = obj.optInt("sunway_pals_enabled", 1);
            objnew.member_list_enabled = obj.optInt("member_list_enabled", 1);
            objnew.about_group_enabled = obj.optInt("about_group_enabled", 1);
            objnew.nfc_check_in_enabled = obj.optInt("nfc_check_in_enabled", 1);
            objnew.nfc_patrol_v2_enabled = obj.optInt("nfc_patrol_v2_enabled", 0);
            objnew.nfc_patrol_enable_end_route_option = obj.optInt("nfc_patrol_enable_end_route_option", 0);
            objnew.memberlist_chat_without_friend = obj.optInt("memberlist_chat_without_friend", 0);
            // Like map_enabled below, read without an explicit fallback; org.json's optInt then
            // yields 0, the same as the initializer.
            objnew.wallet_enabled = obj.optInt("wallet_enabled");
            objnew.map_enabled = obj.optInt("map_enabled");

            objnew.news_list_enabled = obj.optInt("news_list_enabled", 1);
            objnew.feedback_list_enabled = obj.optInt("feedback_list_enabled", 1);
            objnew.notice_list_enabled = obj.optInt("notice_list_enabled", 1);
            objnew.hide_bottom_icon_if_disabled = obj.optInt("hide_bottom_icon_if_disabled", 0);

            objnew.pre_appointment_icon_title = obj.optString("pre_appointment_icon_title", "");
            objnew.guestlist_delivery_title = obj.optString("guestlist_delivery_title", "");
            objnew.season_pass_icon_title = obj.optString("season_pass_icon_title", "");
            objnew.id_card_icon_title = obj.optString("id_card_icon_title", "");
            objnew.my_booking_appointment_icon_title = obj.optString("my_booking_appointment_icon_title", "");
            objnew.my_property_icon_title = obj.optString("my_property_icon_title", "");
            objnew.intercom_icon_title = obj.optString("intercom_icon_title", "");
            objnew.wall_icon_title = obj.optString("wall_icon_title", "");
            objnew.calendar_icon_title = obj.optString("calendar_icon_title", "");
            objnew.news_icon_title = obj.optString("news_icon_title", "");
            objnew.feedback_icon_title = obj.optString("feedback_icon_title", "");
            objnew.notice_icon_title = obj.optString("notice_icon_title", "");
            objnew.write_feedback_icon_title = obj.optString("write_feedback_icon_title", "");
            objnew.access_card_icon_title = obj.optString("access_card_icon_title", "");
            objnew.guestlist_event_pass_title = obj.optString("guestlist_event_pass_title", "");
            // optString without a fallback gives the empty string for a missing key, which
            // getExtraProjectIconsArray treats as no extra icons.
            objnew.extra_project_icons = obj.optString("extra_project_icons");
            objnew.all_icon_arrangement = obj.optString("all_icon_arrangement");

        } catch(JSONException e)
        {
            // The stack trace is only logged; the caller learns of the failure solely through the
            // null return.
            e.printStackTrace();
            return null;
        }
        return objnew;
    }

    /**
     * Creates the map on demand because groupusers is public and may have been set to null. A
     * second user with the same id_user replaces the first but keeps the original position in
     * iteration order; passing null throws before the map is touched.
     */
    public void addGroupUser(DbGroupUser u)
    {
        if (groupusers == null) groupusers = new LinkedHashMap<>();
        // Concatenating with the empty string turns the numeric id into the String key the map
        // uses.
        groupusers.put(u.id_user + "", u);
    }

    /**
     * Builds one UPDATE statement covering the stored columns except groupid and
     * feedback_categories_api_cache. Text fields pass through DB.escapeSql before being wrapped in
     * single quotes, while int fields are inserted directly, most of them also in quotes and
     * group_photo_pending bare. If no row has this groupid, the statement changes nothing; for
     * groupid 42 it ends with WHERE groupid = 42.
     */
    public String getUpdateQuery()
    {
        String query = "UPDATE groups SET "
                + "group_photo_pending = " + group_photo_pending
                + ", group_photo_md5 = '" + DB.escapeSql(group_photo_md5)
                + "', member_invite_enabled = '" + member_invite_enabled + "'"
                + ", wall_enabled = '" + wall_enabled + "'"
                + ", intercom_enabled = '" + intercom_enabled + "'"
                + ", private_uids = '" + DB.escapeSql(private_uids) + "'"
                + ", guardhouse_uids = '" + DB.escapeSql(guardhouse_uids) + "'"
                + ", managementoffice_uids = '" + DB.escapeSql(managementoffice_uids) + "'"
                + ", last_nfc_patrol_sync_date_time = '" + DB.escapeSql(last_nfc_patrol_sync_date_time) + "'"
                + ", grouptype = '" + DB.escapeSql(grouptype) + "'"
                + ", groupname = '" + DB.escapeSql(groupname) + "'"
                + ", groupdesc = '" + DB.escapeSql(groupdesc) + "'"
                + ", owner1userid = '" + owneruserid + "'"
                + ", datecreated = '" + DB.escapeSql(datecreated) + "' "
                + ", issystemcreated = '" + issystemcreated + "'"
                + ", iscp = '" + iscp + "'"
                + ", requestedtojoin = '" + DB.escapeSql(requestedtojoin) + "'"
                + ", group_developer = '" + DB.escapeSql(group_developer) + "'"
                + ", panic_enabled = '" + panic_enabled + "'"
                + ", write_news_enabled = '" + write_news_enabled + "'"
                + ", write_feedback_enabled = '" + write_feedback_enabled + "'"
                + ", write_notice_enabled = '" + write_notice_enabled + "'"
                + ", pre_appointment_enabled = '" + pre_appointment_enabled + "'"
                + ", season_pass_enabled = '" + season_pass_enabled + "'"
                + ", visit_friend_enabled = '" + visit_friend_enabled + "'"
                + ", guestlist_enabled = '" + guestlist_enabled + "'"
                + ", guestlist_event_pass_enabled = '" + guestlist_event_pass_enabled + "'"
                + ", guestlist_delivery_enabled = '" + guestlist_delivery_enabled + "'"
                + ", home_service_enabled = '" + home_service_enabled + "' "
                + ", application_form_enabled = '" + application_form_enabled + "' "
                + ", access_card_enabled = '" + access_card_enabled + "' "
                + ", in_out_records_enabled = '" + in_out_records_enabled + "' "
                + ", shared_files_enabled = '" + shared_files_enabled + "' "
                + ", vp_appointment_enabled = '" + vp_appointment_enabled + "' "
                + ", inspection_appointment_enabled = '" + inspection_appointment_enabled + "' "
                + ", cctv_enabled = '" + cctv_enabled + "' "
                + ", book_facility_enabled = '" + book_facility_enabled + "' "
                + ", smart_lock_enabled = '" + smart_lock_enabled + "' "
                + ", my_property_enabled = '" + my_property_enabled + "' "
                + ", my_booking_appointment_enabled = '" + my_booking_appointment_enabled + "'"
                + ", location_check_in_enabled = '" + location_check_in_enabled + "'"
                + ", power_meter_enabled = '" + power_meter_enabled + "'"
                + ", news_list_enabled = '" + news_list_enabled + "'"
                + ", feedback_list_enabled = '" + feedback_list_enabled + "'"
                + ", notice_list_enabled = '" + notice_list_enabled + "'"
                + ", feedback_list_display_format = '" + DB.escapeSql(feedback_list_display_format_old) + "'"
                + ", feedback_list_display_formats = '" + DB.escapeSql(feedback_list_display_formats) + "'"
                + ", news_list_display_format = '" + DB.escapeSql(news_list_display_format) + "'"
                + ", notice_list_display_format = '" + DB.escapeSql(notice_list_display_format) + "'"
                + ", feedback_list_select_newstype_first = '" + DB.escapeSql(feedback_list_select_newstype_first) + "'"
                + ", feedback_list_extra_icons = '" + DB.escapeSql(feedback_list_extra_icons) + "'"
                + ", feedback_list_extra_filters = '" + DB.escapeSql(feedback_list_extra_filters) + "'"

                + ", id_card_enabled = '" + id_card_enabled + "'"
                + ", scanner_enabled = '" + scanner_enabled + "'"
                + ", calendar_enabled = '" + calendar_enabled + "'"
                + ", sunway_pals_enabled = '" + sunway_pals_enabled + "'"
                + ", member_list_enabled = '" + member_list_enabled + "'"
                + ", about_group_enabled = '" + about_group_enabled + "'"
                + ", nfc_check_in_enabled = '" + nfc_check_in_enabled + "'"
                + ", nfc_patrol_v2_enabled = '" + nfc_patrol_v2_enabled + "'"
                + ", nfc_patrol_enable_end_route_option = '" + nfc_patrol_enable_end_route_option + "'"

                + ", pre_appointment_icon_title = '" + DB.escapeSql(pre_appointment_icon_title) + "'"
                + ", guestlist_delivery_title = '" + DB.escapeSql(guestlist_delivery_title) + "'"
                + ", season_pass_icon_title = '" + DB.escapeSql(season_pass_icon_title) + "'"
                + ", id_card_icon_title = '" + DB.escapeSql(id_card_icon_title) + "'"
                + ", my_booking_appointment_icon_title = '" + DB.escapeSql(my_booking_appointment_icon_title) + "'"
                + ", my_property_icon_title = '" + DB.escapeSql(my_property_icon_title) + "'"
                + ", intercom_icon_title = '" + DB.escapeSql(intercom_icon_title) + "'"
                + ", wall_icon_title = '" + DB.escapeSql(wall_icon_title) + "'"
                + ", calendar_icon_title = '" + DB.escapeSql(calendar_icon_title) + "'"
                + ", news_icon_title = '" + DB.escapeSql(news_icon_title) + "'"
                + ", feedback_icon_title = '" + DB.escapeSql(feedback_icon_title) + "'"
                + ", notice_icon_title = '" + DB.escapeSql(notice_icon_title) + "'"
                + ", write_feedback_icon_title = '" + DB.escapeSql(write_feedback_icon_title) + "'"
                + ", access_card_icon_title = '" + DB.escapeSql(access_card_icon_title) + "'"
                + ", guestlist_event_pass_title = '" + DB.escapeSql(guestlist_event_pass_title) +  "'"
                + ", hide_bottom_icon_if_disabled = '" + hide_bottom_icon_if_disabled + "'"
                + ", memberlist_chat_without_friend = '" + memberlist_chat_without_friend + "'"
                + ", extra_project_icons = '" + DB.escapeSql(extra_project_icons) + "'"
                + ", all_icon_arrangement = '" + DB.escapeSql(all_icon_arrangement) + "'"
                + ", wallet_enabled = '" + wallet_enabled + "'"
                + ", map_enabled = '" + map_enabled + "'"
                + " WHERE groupid = " + groupid;
        // Only the SQL text is returned; running it and handling errors is left to the caller.
        return query;
    }

    /**
     * The column list and the VALUES list are matched purely by position, so a new field must be
     * added at the same index in both, or every value after it lands in the wrong column. Text
     * values go through DB.escapeSql and single quotes; int values appear either bare or quoted,
     * as each one is written.
     */
    public String getInsertQuery()
    {
        String query = "INSERT INTO groups (groupid, grouptype, groupname, groupdesc, owner1userid, datecreated," +
                " issystemcreated, iscp, requestedtojoin," +
                " private_uids, guardhouse_uids, managementoffice_uids, last_nfc_patrol_sync_date_time, wall_enabled, member_invite_enabled, intercom_enabled, " +
                "group_photo_pending, group_photo_md5, group_developer, panic_enabled, write_news_enabled, write_feedback_enabled, write_notice_enabled, " +
                "pre_appointment_enabled, season_pass_enabled, visit_friend_enabled, guestlist_enabled, guestlist_event_pass_enabled, guestlist_delivery_enabled, home_service_enabled, application_form_enabled, access_card_enabled, in_out_records_enabled, shared_files_enabled, vp_appointment_enabled, inspection_appointment_enabled, cctv_enabled, book_facility_enabled, smart_lock_enabled, my_property_enabled, my_booking_appointment_enabled, location_check_in_enabled, power_meter_enabled," +
                " news_list_enabled, feedback_list_enabled, notice_list_enabled, feedback_list_display_format, feedback_list_display_formats, news_list_display_format, notice_list_display_format, feedback_list_select_newstype_first, feedback_list_extra_icons, feedback_list_extra_filters, " +
                "id_card_enabled, scanner_enabled, calendar_enabled, sunway_pals_enabled, member_list_enabled, about_group_enabled, nfc_check_in_enabled, nfc_patrol_v2_enabled, nfc_patrol_enable_end_route_option, " +
                "pre_appointment_icon_title, guestlist_delivery_title, season_pass_icon_title, id_card_icon_title, my_booking_appointment_icon_title, my_property_icon_title, intercom_icon_title, wall_icon_title, calendar_icon_title, news_icon_title, feedback_icon_title, notice_icon_title, write_feedback_icon_title, access_card_icon_title, guestlist_event_pass_title, hide_bottom_icon_if_disabled, memberlist_chat_without_friend, extra_project_icons, all_icon_arrangement, wallet_enabled, map_enabled)" +
                " VALUES (" + groupid
                + ", '" + DB.escapeSql(grouptype) + "'"
                + ", '" + DB.escapeSql(groupname) + "'"
                + ", '" + DB.escapeSql(groupdesc) + "'"
                + ", " + owneruserid
                + ", '" + DB.escapeSql(datecreated) + "'"
                + ", " + issystemcreated
                + ", " + iscp
                + ", '" + DB.escapeSql(requestedtojoin) + "'"
                + ", '" + DB.escapeSql(private_uids) + "'"
                + ", '" + DB.escapeSql(guardhouse_uids) + "'"
                + ", '" + DB.escapeSql(managementoffice_uids) + "'"
                + ", '" + DB.escapeSql(last_nfc_patrol_sync_date_time) + "'"
                + ", '" + wall_enabled + "'"
                + ", '" + member_invite_enabled + "'"
                + ", '" + intercom_enabled + "'"
                + ", " + group_photo_pending
                + ", '" + DB.escapeSql(group_photo_md5) + "'"
                + ", '" + DB.escapeSql(group_developer) + "'"
                + ", '" + panic_enabled + "'"
                + ", " + write_news_enabled
                + ", " + write_feedback_enabled
                + ", " + write_notice_enabled
                + ", " + pre_appointment_enabled
                + ", " + season_pass_enabled
                + ", " + visit_friend_enabled
                + ", " + guestlist_enabled
                + ", " + guestlist_event_pass_enabled
                + ", " + guestlist_delivery_enabled
                + ", " + home_service_enabled
                + ", " + application_form_enabled
                + ", " + access_card_enabled
                + ", " + in_out_records_enabled
                + ", " + shared_files_enabled
                + ", " + vp_appointment_enabled
                + ", " + inspection_appointment_enabled
                + ", " + cctv_enabled
                + ", " + book_facility_enabled
                + ", " + smart_lock_enabled
                + ", " + my_property_enabled
                + ", " + my_booking_appointment_enabled
                + ", " + location_check_in_enabled
                + ", " + power_meter_enabled
                + ", '" + news_list_enabled + "'"
                + ", '" + feedback_list_enabled + "'"
                + ", '" + notice_list_enabled + "'"
                + ", '" + DB.escapeSql(feedback_list_display_format_old) + "'"
                + ", '" + DB.escapeSql(feedback_list_display_formats) + "'"
                + ", '" + DB.escapeSql(news_list_display_format) + "'"
                + ", '" + DB.escapeSql(notice_list_display_format) + "'"
                + ", '" + DB.escapeSql(feedback_list_select_newstype_first) + "'"
                + ", '" + DB.escapeSql(feedback_list_extra_icons) + "'"
                + ", '" + DB.escapeSql(feedback_list_extra_filters) + "'"
                + ", " + id_card_enabled
                + ", " + scanner_enabled
                + ", " + calendar_enabled
                + ", " + sunway_pals_enabled
                + ", " + member_list_enabled
                + ", '" + about_group_enabled + "'"
                + ", '" + nfc_check_in_enabled + "'"
                + ", '" + nfc_patrol_v2_enabled + "'"
                + ", '" + nfc_patrol_enable_end_route_option + "'"

                + ",'" + DB.escapeSql(pre_appointment_icon_title) + "'"
                + ", '" + DB.escapeSql(guestlist_delivery_title) + "'"
                + ", '" + DB.escapeSql(season_pass_icon_title) + "'"
                + ", '" + DB.escapeSql(id_card_icon_title) + "'"
                + ", '" + DB.escapeSql(my_booking_appointment_icon_title) + "'"
                + ", '" + DB.escapeSql(my_property_icon_title) + "'"
                + ", '" + DB.escapeSql(intercom_icon_title) + "'"
                + ", '" + DB.escapeSql(wall_icon_title) + "'"
                + ", '" + DB.escapeSql(calendar_icon_title) + "'"
                + ", '" + DB.escapeSql(news_icon_title) + "'"
                + ", '" + DB.escapeSql(feedback_icon_title) + "'"
                + ", '" + DB.escapeSql(notice_icon_title) + "'"
                + ", '" + DB.escapeSql(write_feedback_icon_title) + "'"
                + ", '" + DB.escapeSql(access_card_icon_title) + "'"
                + ", '" + DB.escapeSql(guestlist_event_pass_title) +  "'"
                + ", '" + hide_bottom_icon_if_disabled +  "'"
                + ", '" + memberlist_chat_without_friend +  "'"

                + ", '" + DB.escapeSql(extra_project_icons) + "'"
                + ", '" + DB.escapeSql(all_icon_arrangement) + "'"

                + ", " + wallet_enabled
                + ", " + map_enabled
                + ")";
        // As with the update builder, this only produces the statement text and runs nothing.
        return query;
    }

    /**
     * Expects a JSON array of objects with langid and title keys and returns the first non-empty
     * title whose langid equals the app's R.string.languageid resource. For input
     * [{"langid":"en","title":""},{"langid":"en","title":"Visitors"}] with languageid "en", the
     * first entry is skipped for its empty title and Visitors is returned. Null or empty input, no
     * match, or a parse error all return default_title.
     */
    public static String getIconTitle(Context context, String jsonArray_string, String default_title)
    {
        String title = default_title;
        try
        {
            if (jsonArray_string != null && jsonArray_string.length() > 0)
            {
                JSONArray Array = new JSONArray(jsonArray_string);
                for (int i = 0; i < Array.length(); i++)
                {
                    JSONObject obj = Array.getJSONObject(i);
                    String title_lang_id = obj.optString("langid");
                    String title_title = obj.optString("title");
                    // Checking the title length first means an entry for the right language with
                    // an empty title is passed over, so a later entry or the default is used
                    // instead.
                    if (title_title.length() != 0 && title_lang_id.equals(context.getString(R.string.languageid)))
                    {
                        title = title_title;
                        // Stops at the first match, so when several entries share the language,
                        // the earliest one in the array wins.
                        break;
                    }
                }
            }
        }catch(Exception err){err.printStackTrace();}
        return title;
    }

    /**
     * Parses extra_project_icons into IwanttoWebviewItem objects via
     * IwanttoWebviewItem.fromJsonArray. An empty string gives an empty list, and an exception
     * before the assignment below, including from a null field, also gives the empty list created
     * at the start. With forFeesShow true, icons that name a news type for writing feedback but
     * whose app_write_feedback_enabled is not 1 are removed.
     */
    public ArrayList<IwanttoWebviewItem> getExtraProjectIconsArray(Context context, boolean forFeesShow)
    {
        ArrayList<IwanttoWebviewItem> extra_list_temp = new ArrayList<>();
        try
        {
            if(extra_project_icons.length() > 0)
            {
                JSONArray jsonArray = new JSONArray(extra_project_icons);
                ArrayList<IwanttoWebviewItem> extra_list = IwanttoWebviewItem.fromJsonArray(context, jsonArray);
                // The parsed list itself is what gets filtered and returned; after this point
                // later exceptions still return whatever this list holds.
                extra_list_temp = extra_list;
                if(forFeesShow)
                {
                    // drop write-feedback icons whose in-app write feedback is not enabled
                    ArrayList<IwanttoWebviewItem> to_remove_icon = new ArrayList<>();
                    // Collects first and removes afterwards because removing from an ArrayList
                    // while a for-each loop iterates it throws ConcurrentModificationException.
                    for(IwanttoWebviewItem icon : extra_list_temp)
                        if(!(icon.is_write_feedback_for_newstype == null || icon.is_write_feedback_for_newstype.length() <= 0) && icon.app_write_feedback_enabled != 1)
                            to_remove_icon.add(icon);
                    // remove(Object) drops the first element equal to each collected icon.
                    if(to_remove_icon.size() > 0)
                        for(IwanttoWebviewItem icon : to_remove_icon)
                            extra_list_temp.remove(icon);
                }
            }
        }catch (Exception e){e.printStackTrace();}
        return extra_list_temp;
    }

    /**
     * Parses feedback_list_extra_icons into ExtraFeedbackListIcon objects; an empty string, a null
     * field or any parse exception yields an empty list instead of throwing.
     */
    public ArrayList<ExtraFeedbackListIcon> getExtraFeedbackListingIconsArray(Context context)
    {
        ArrayList<ExtraFeedbackListIcon> extra_list_temp = new ArrayList<>();
        try
        {
            if(feedback_list_extra_icons.length() > 0)
            {
                JSONArray jsonArray = new JSONArray(feedback_list_extra_icons);
                ArrayList<ExtraFeedbackListIcon> extra_list = ExtraFeedbackListIcon.fromJsonArray(context, jsonArray);
                extra_list_temp = extra_list;
            }
        }catch (Exception e){e.printStackTrace();}
        return extra_list_temp;
    }


    /**
     * Concatenates everything that decides which icons show and how they are titled, so a caller
     * can compare two results to see whether any of these inputs changed. Booleans become true or
     * false and ints their decimal digits; the gated parts depend on the global Settings flags as
     * well as this group's fields. The result is the feature part followed by the extra-icon part,
     * which starts with groupid.
     */
    public String getAllIconsCacheString(Context context)
    {
        String extra_cache = groupid + "";

        // Passes true, so the write-feedback icons removed by that filter do not contribute to the
        // string.
        ArrayList<IwanttoWebviewItem> extra_icon_list = getExtraProjectIconsArray(context, true);
        for(IwanttoWebviewItem item : extra_icon_list)
        {
            // Each extra icon adds its title array text, or nothing when titleJsonArray is null,
            // followed by its webview URL, icon URL and package name.
            extra_cache = extra_cache +
                    (item.titleJsonArray != null ? item.titleJsonArray.toString() : "") +
                    item.webview_url + item.icon_url + item.app_package_name;
        }

        ArrayList<ExtraFeedbackListIcon> extra_listing_icon_list = getExtraFeedbackListingIconsArray(context);
        for(ExtraFeedbackListIcon item : extra_listing_icon_list)
        {
            // Extra listing icons contribute their title array text, news type and icon URL in
            // that order.
            extra_cache = extra_cache +
                    (item.titleJsonArray != null ? item.titleJsonArray.toString() : "") +
                    item.newstype + item.icon_url;
        }

        // Prefixing the empty string keeps a null all_icon_arrangement from failing; it is
        // rendered as the text null instead.
        String cache = "" + all_icon_arrangement;
        // Each feature counts as shown only when both the app-wide Settings switch and this
        // group's flag equal 1. With both at 1 this appends true, otherwise false, followed by the
        // feature's title where one exists.
        cache = cache + (Settings.iwantto_show_smart_lock == 1 && smart_lock_enabled == 1) + "";
        cache = cache + (Settings.iwantto_show_my_property == 1 && my_property_enabled == 1) + my_property_icon_title;
        cache = cache + (Settings.iwantto_show_pre_appointment == 1 && pre_appointment_enabled == 1) + pre_appointment_icon_title;
        cache = cache + (Settings.iwantto_show_my_booking_appointment == 1 && my_booking_appointment_enabled == 1) + my_booking_appointment_icon_title;
        cache = cache + (Settings.iwantto_show_home_service == 1 && home_service_enabled == 1) + "";
        cache = cache + (Settings.iwantto_show_application_form == 1 && application_form_enabled == 1) + "";
        cache = cache + (Settings.iwantto_show_book_facility == 1 && book_facility_enabled == 1) + "";
        cache = cache + (Settings.iwantto_show_access_card == 1 && access_card_enabled == 1) + access_card_icon_title;
        cache = cache + (Settings.iwantto_show_in_out_records == 1 && in_out_records_enabled == 1) + "";
        cache = cache + (Settings.iwantto_show_shared_files == 1 && shared_files_enabled == 1) + "";
        cache = cache + (Settings.iwantto_show_id_card == 1 && id_card_enabled == 1) + id_card_icon_title;
        cache = cache + (Settings.iwantto_show_scanner == 1 && scanner_enabled == 1) + "";
        cache = cache + (Settings.iwantto_show_calendar == 1 && calendar_enabled == 1) + calendar_icon_title;
        cache = cache + (Settings.iwantto_show_cctv == 1 && cctv_enabled == 1) + "";
        cache = cache + (Settings.iwantto_show_nfc_check_in == 1 && nfc_check_in_enabled == 1) + "";
        // Appended as the raw int, with no Settings check, so 0 and 1 add different digits.
        cache = cache + nfc_patrol_v2_enabled;
        cache = cache + (Settings.iwantto_show_power_meter == 1 && power_meter_enabled == 1) + "";
        cache = cache + (Settings.iwantto_show_location_check_in == 1 && location_check_in_enabled == 1) + "";
        // The emergency icon is gated by Settings.enable_emergency together with this group's
        // panic_enabled flag.
        cache = cache + (Settings.enable_emergency == 1 && panic_enabled == 1) + "";

        // These features use only the group's own flag with no Settings check; intercom_enabled
        // values of 0 and the -1 default both append false.
        cache = cache + (intercom_enabled == 1) + intercom_icon_title;
        cache = cache + (wall_enabled == 1) + wall_icon_title;
        cache = cache + (write_feedback_enabled == 1) + "";
        cache = cache + (about_group_enabled == 1) + "";
        // Appended as the raw int, so a change between 0 and 1 alters the string even though no
        // icon is shown or hidden by it directly here.
        cache = cache + hide_bottom_icon_if_disabled + "";
        cache = cache + news_icon_title + notice_icon_title + feedback_icon_title + write_feedback_icon_title;

        // Three flags run together with no separator; with all three at 1 this appends 111.
        cache = cache + news_list_enabled + feedback_list_enabled + notice_list_enabled;

        // The raw JSON text is included as well as the parsed fields added earlier, so a change to
        // any part of that text alters the result.
        cache = cache + feedback_list_extra_icons;
        // Joins the feature part and the extra-icon part, which begins with groupid, so two groups
        // with identical settings still produce different strings.
        return cache + extra_cache;
    }
}
