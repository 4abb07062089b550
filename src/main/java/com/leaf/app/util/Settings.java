/*
 * Keeps the signed-in user's profile, sync times, last-seen notification ids and server-driven
 * feature and menu switches in static fields, loaded from row 1 of the mysettings table.
 * initVariables reads that row at most once per load unless forced. It checks the stored schema
 * version and probes every schema table, and if the row or version is wrong, or anything throws,
 * it rebuilds the database with DB.createOrModifyDatabase and loads again. clearVariables drops
 * the session and the loaded marker so the next initVariables call reads the row again. The two
 * role-permission helpers parse role_permissions as JSON on each call, and hasRolePermission falls
 * back to managedgroups when that JSON is empty or can't be read.
 */
package com.leaf.app.util;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.database.DB;
import com.leaf.common.LeafHttp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is public and static, so the whole app reads and writes one shared copy. The
 * initializer values below apply only until initVariables overwrites them from the database row.
 */
public class Settings {
    /**
     * Null means the row has not been read since start or since clearVariables. initVariables sets
     * it to "true" once all columns are read, and any non-null value makes a non-forced
     * initVariables return at once.
     */
    public static String isSettingsLoaded = null;
    /**
     * Empty means logged out; isLoggedIn treats any non-empty value as a live session.
     */
    public static String sessionid = "";
    public static String pushid = "";
    public static int pushid_outsync = 0;
    public static String sipcred = "";
    public static int userid = 0;
    /**
     * Read with getLong like the other time fields, so the column holds a 64-bit number rather
     * than text.
     */
    public static long lastversioncheck = 0;
    public static String email = "";
    public static String name = "";
    public static String legalname = "";
    public static String ic = "";
    public static String occupation = "";
    public static String dob = "";
    public static String phonenumber = "";
    public static String homephonenumber = "";
    public static String alarmphonenumber = "";
    public static String panicpushto = "";
    public static String panic_email_to = "";
    public static String locationpublicto = "";
    public static int introlesson_shown = 0;
    public static int panic_active_hours = 0;
    /**
     * Stays "email" only until a successful load replaces it with the stored column.
     */
    public static String loginvia = "email";
    public static String nfc_patrol_job_cache = "";
    public static String nfc_patrol_report_back_device_info = "";
    public static int nfc_patrol_enable_geotagging = 0;
    public static String nfc_patrol_person_name = "";
    public static int nfc_patrol_can_change_patrol_by_name = 0;
    public static String nfc_patrol_tag_problems = "";

    public static String address1 = "";
    public static String address2 = "";
    public static String postcode = "";
    public static int id_city = 0;
    public static int id_state = 0;
    public static int id_country = 0;

    public static String friends = "";
    /**
     * JSON text read by the helpers at the end of the class: an object keyed by permission name
     * whose values each hold a "main" array of group ids.
     */
    public static String role_permissions = "";
    public static String blocked = "";
    public static String friendrequests = "";
    public static String sentfriendrequests = "";
    public static String lastlocation = "";
    public static long last_location_date = 0;
    public static int leafpoints = 0;
    public static int isgroupreseller = 0;
    public static int lastgroupid = 0;
    // Last seen notification ids
    public static int notf_last_chatid = 0;
    public static int notf_last_announcementid = 0;
    public static int notf_last_eventchatid = 0;
    public static int notf_last_calendareventid = 0;
    public static int notf_last_announcementchatid = 0;
    // Feature switches
    public static int enable_stores = 1;
    public static int enable_map = 1;
    public static int enable_emergency = 1;
    public static int enable_emergency_receive = -1;                 // -1 = follow enable_emergency
    public static String emergency_button_explanation = "";
    public static int enable_ai = 0;
    public static int enable_verification_code = 1;
    public static int register_show_verification_code = 1;
    public static int register_show_nickname = 1;
    public static int maxpanicto = 0;

    /**
     * Text split by F.splitStringToArrayList and used by hasRolePermission only when
     * role_permissions gives no answer.
     */
    public static String managedgroups = "";
    public static int has_ongoing_event = 0;
    public static long lastsynccontact = 0;
    public static long last_app_sync = 0;
    public static long last_nfc_tag_sync = 0;
    public static long lastremind_no_em_contact = 0;
    public static int chat_voice_popup = 0;

    // Appointments
    public static int pending_appointment_count = 0;
    public static int pending_review_count = 0;

    // Other Services
    public static int rcv_nearby_event = 0;

    // Visible On Profile
    public static String phonenumber_visible_to = "";
    public static String email_visible_to = "";
    public static String website_url = "";
    public static String about_me = "";

    // Appointment Tolerance
    public static int appointment_tolerance_min = 30;
    /**
     * These four defaults (30, 120, 15 and 30) hold only before the first load; the row then
     * supplies all four.
     */
    public static int appointment_tolerance_max = 120;
    public static int appointment_tolerance_step = 15;
    public static int appointment_tolerance_default = 30;

    // For Birthday notification
    public static String birthday_wish_image_url = "";
    public static String birthday_last_wish_date = "";

    public static String autostart_guide_brand = "";
    public static String webview_user_agent = "";
    public static int force_allow_log_report = 0;
    public static int auto_report_location = 0;
    /**
     * 900 seconds is 15 minutes.
     */
    public static int auto_report_location_interval_secs = 900;
    public static int smart_lock_debug = 0;
    public static String smart_lock_control_parameters = "";
    public static String user_manual_pdf_url = "";
    public static String menu_user_manual_pdf_url = "";
    public static String webview_native_actions = "";
    public static int appicon_badge_notf_news_days = 14;
    // Menu showing
    public static int iwantto_show_vp_appointment = 0;
    public static int iwantto_show_inspection_appointment = 0;
    public static int iwantto_show_my_property = 1;
    public static int iwantto_show_my_company = 0;
    public static int iwantto_show_season_pass = 1;
    public static int iwantto_show_guestlist = 1;
    public static int iwantto_show_guestlist_delivery = 0;
    public static int iwantto_show_pre_appointment = 1;
    public static int iwantto_show_visit_friend = 1;
    public static int iwantto_show_home_service = 0;
    public static int iwantto_show_application_form = 0;
    public static int iwantto_show_book_facility = 1;
    public static int iwantto_show_smart_lock = 1;
    public static int iwantto_show_access_card = 1;
    public static int iwantto_show_in_out_records = 1;
    public static int iwantto_show_shared_files = 0;
    public static int iwantto_show_wallet = 0;
    public static int iwantto_show_leaf_accounting = 0;
    public static int iwantto_show_nfc_check_in = 0;
    public static int iwantto_show_sunway_pals = 0;
    public static int iwantto_show_pay_management_fee = 0;
    public static int iwantto_show_id_card = 1;
    public static int iwantto_show_cctv = 0;
    public static int iwantto_show_scanner = 1;
    public static int iwantto_show_my_booking_appointment = 1;
    public static int iwantto_show_location_check_in = 0;
    public static int iwantto_show_power_meter = 0;
    public static int iwantto_show_wall = 0;
    public static int iwantto_show_calendar = 1;
    public static int iwantto_show_add_friend = 1;
    public static int settings_show_upload_face_photo = 0;

    /**
     * Non-forced load: does nothing when isSettingsLoaded is already set.
     */
    public static void initVariables(Context context) {
        initVariables(context, false);
    }

    // Loads settings from the mysettings table; recreates the database when the schema has changed
    public static void initVariables(Context context, boolean force_load) {
        F.log("initVariables()");
        // A forced call skips this check and rereads the row even when it is already loaded.
        if (isSettingsLoaded != null && force_load == false) {
            return;
        }

        // DB.getInstance gives the shared database object, so the rebuild at the end acts on the
        // same connection.
        DB db = DB.getInstance(context);
        boolean table_changed = false;
        Cursor cursor = null;
        try {
            // The row read and the table probes share one transaction. The finally block always
            // ends it, and setTransactionSuccessful is reached only when nothing threw.
            db.beginTransaction(false);
            // Only row 1 is ever read; the table is treated as holding a single settings row.
            cursor = db.rawQuery("SELECT * FROM mysettings WHERE rowid=1");
            int num_rows = cursor.getCount();
            if (num_rows > 0) {
                int dbversion_colidx = 0;
                cursor.moveToFirst();

                // getColumnIndex returns -1 for a missing column, which is how an old table
                // without dbversion is detected.
                dbversion_colidx = cursor.getColumnIndex("dbversion");
                if (dbversion_colidx == -1) {
                    F.log("no dbversion column, needcreate");
                    table_changed = true;
                } else {
                    int dbversion = cursor.getInt(dbversion_colidx);
                    // The stored dbversion has to equal DB.DBSchema.DbVersion exactly. A missing dbversion column,
                    // any other number or a missing row 1 all mark the table as changed, and the
                    // database is then recreated rather than read.
                    if (dbversion == DB.DBSchema.DbVersion) {
                        F.log("dbversion not changed, ignore");
                    } else {
                        F.log("dbversion changed, needcreate");
                        table_changed = true;
                    }
                }

                if (table_changed == false) {
                    // Keeps the previous URL so a change can be detected after the row overwrites
                    // it. On the first load in a process this is the empty initializer value.
                    String old_birthday_wish_image_url = birthday_wish_image_url;

                    // Each read needs its column to exist; a missing column makes getString or
                    // getInt fail with index -1, and the catch below then turns that into a
                    // rebuild.
                    sessionid = cursor.getString(cursor.getColumnIndex("sessionid"));
                    userid = cursor.getInt(cursor.getColumnIndex("userid"));
                    pushid = cursor.getString(cursor.getColumnIndex("pushid"));
                    email = cursor.getString(cursor.getColumnIndex("email"));
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    legalname = cursor.getString(cursor.getColumnIndex("legalname"));
                    ic = cursor.getString(cursor.getColumnIndex("ic"));
                    occupation = cursor.getString(cursor.getColumnIndex("occupation"));
                    dob = cursor.getString(cursor.getColumnIndex("dob"));
                    phonenumber = cursor.getString(cursor.getColumnIndex("phonenumber"));
                    // Column names don't always match field names: home_phonenumber feeds
                    // homephonenumber here, and pending_appointment and pending_review feed the
                    // *_count fields further down.
                    homephonenumber = cursor.getString(cursor.getColumnIndex("home_phonenumber"));
                    alarmphonenumber = cursor.getString(cursor.getColumnIndex("alarm_phonenumber"));
                    panicpushto = cursor.getString(cursor.getColumnIndex("panicpushto"));
                    panic_email_to = cursor.getString(cursor.getColumnIndex("panic_email_to"));
                    locationpublicto = cursor.getString(cursor.getColumnIndex("locationpublicto"));
                    loginvia = cursor.getString(cursor.getColumnIndex("loginvia"));
                    nfc_patrol_job_cache = cursor.getString(cursor.getColumnIndex("nfc_patrol_job_cache"));
                    nfc_patrol_report_back_device_info = cursor.getString(cursor.getColumnIndex("nfc_patrol_report_back_device_info"));
                    nfc_patrol_enable_geotagging = cursor.getInt(cursor.getColumnIndex("nfc_patrol_enable_geotagging"));
                    nfc_patrol_person_name = cursor.getString(cursor.getColumnIndex("nfc_patrol_person_name"));
                    nfc_patrol_can_change_patrol_by_name = cursor.getInt(cursor.getColumnIndex("nfc_patrol_can_change_patrol_by_name"));
                    nfc_patrol_tag_problems = cursor.getString(cursor.getColumnIndex("nfc_patrol_tag_problems"));

                    address1 = cursor.getString(cursor.getColumnIndex("address1"));
                    address2 = cursor.getString(cursor.getColumnIndex("address2"));
                    postcode = cursor.getString(cursor.getColumnIndex("postcode"));
                    id_city = cursor.getInt(cursor.getColumnIndex("id_city"));
                    id_state = cursor.getInt(cursor.getColumnIndex("id_state"));
                    id_country = cursor.getInt(cursor.getColumnIndex("id_country"));

                    blocked = cursor.getString(cursor.getColumnIndex("blocked"));
                    friends = cursor.getString(cursor.getColumnIndex("friends"));
                    friendrequests = cursor.getString(cursor.getColumnIndex("friendrequests"));
                    sentfriendrequests = cursor.getString(cursor.getColumnIndex("sentfriendrequests"));
                    lastversioncheck = cursor.getLong(cursor.getColumnIndex("lastversioncheck"));
                    pushid_outsync = cursor.getInt(cursor.getColumnIndex("pushid_outsync"));
                    introlesson_shown = cursor.getInt(cursor.getColumnIndex("introlesson_shown"));
                    maxpanicto = cursor.getInt(cursor.getColumnIndex("maxpanicto"));
                    managedgroups = cursor.getString(cursor.getColumnIndex("managedgroups"));
                    role_permissions = cursor.getString(cursor.getColumnIndex("role_permissions"));
                    lastlocation = cursor.getString(cursor.getColumnIndex("lastlocation"));
                    last_location_date = cursor.getLong(cursor.getColumnIndex("last_location_date"));
                    lastgroupid = cursor.getInt(cursor.getColumnIndex("lastgroupid"));
                    panic_active_hours = cursor.getInt(cursor.getColumnIndex("panic_active_hours"));
                    has_ongoing_event = cursor.getInt(cursor.getColumnIndex("has_ongoing_event"));
                    lastsynccontact = cursor.getLong(cursor.getColumnIndex("lastsynccontact"));
                    last_app_sync = cursor.getLong(cursor.getColumnIndex("last_app_sync"));
                    last_nfc_tag_sync = cursor.getLong(cursor.getColumnIndex("last_nfc_tag_sync"));
                    lastremind_no_em_contact = cursor.getLong(cursor.getColumnIndex("lastremind_no_em_contact"));
                    chat_voice_popup = cursor.getInt(cursor.getColumnIndex("chat_voice_popup"));
                    notf_last_chatid = cursor.getInt(cursor.getColumnIndex("notf_last_chatid"));
                    notf_last_announcementid = cursor.getInt(cursor.getColumnIndex("notf_last_announcementid"));
                    notf_last_eventchatid = cursor.getInt(cursor.getColumnIndex("notf_last_eventchatid"));
                    notf_last_calendareventid = cursor.getInt(cursor.getColumnIndex("notf_last_calendareventid"));
                    notf_last_announcementchatid = cursor.getInt(cursor.getColumnIndex("notf_last_announcementchatid"));
                    sipcred = cursor.getString(cursor.getColumnIndex("sipcred"));
                    pending_appointment_count = cursor.getInt(cursor.getColumnIndex("pending_appointment"));
                    pending_review_count = cursor.getInt(cursor.getColumnIndex("pending_review"));
                    rcv_nearby_event = cursor.getInt(cursor.getColumnIndex("rcv_nearby_event"));
                    leafpoints = cursor.getInt(cursor.getColumnIndex("leafpoints"));
                    isgroupreseller = cursor.getInt(cursor.getColumnIndex("isgroupreseller"));
                    enable_stores = cursor.getInt(cursor.getColumnIndex("enable_stores"));
                    enable_map = cursor.getInt(cursor.getColumnIndex("enable_map"));
                    enable_emergency = cursor.getInt(cursor.getColumnIndex("enable_emergency"));
                    enable_emergency_receive = cursor.getInt(cursor.getColumnIndex("enable_emergency_receive"));
                    // Must come after enable_emergency is read, since a stored -1 copies that
                    // value. For example, enable_emergency 0 with a stored -1 gives
                    // enable_emergency_receive 0.
                    if (enable_emergency_receive == -1) {
                        enable_emergency_receive = enable_emergency;
                    }
                    emergency_button_explanation = cursor.getString(cursor.getColumnIndex("emergency_button_explanation"));
                    enable_ai = cursor.getInt(cursor.getColumnIndex("enable_ai"));
                    enable_verification_code = cursor.getInt(cursor.getColumnIndex("enable_verification_code"));
                    register_show_verification_code = cursor.getInt(cursor.getColumnIndex("register_show_verification_code"));
                    register_show_nickname = cursor.getInt(cursor.getColumnIndex("register_show_nickname"));
                    appointment_tolerance_min = cursor.getInt(cursor.getColumnIndex("appointment_tolerance_min"));
                    appointment_tolerance_max = cursor.getInt(cursor.getColumnIndex("appointment_tolerance_max"));
                    appointment_tolerance_step = cursor.getInt(cursor.getColumnIndex("appointment_tolerance_step"));
                    appointment_tolerance_default = cursor.getInt(cursor.getColumnIndex("appointment_tolerance_default"));
                    about_me = cursor.getString(cursor.getColumnIndex("about_me"));
                    website_url = cursor.getString(cursor.getColumnIndex("website_url"));
                    email_visible_to = cursor.getString(cursor.getColumnIndex("email_visible_to"));
                    phonenumber_visible_to = cursor.getString(cursor.getColumnIndex("phonenumber_visible_to"));
                    birthday_wish_image_url = cursor.getString(cursor.getColumnIndex("birthday_wish_image_url"));
                    birthday_last_wish_date = cursor.getString(cursor.getColumnIndex("birthday_last_wish_date"));
                    autostart_guide_brand = cursor.getString(cursor.getColumnIndex("autostart_guide_brand"));
                    webview_user_agent = cursor.getString(cursor.getColumnIndex("webview_user_agent"));
                    force_allow_log_report = cursor.getInt(cursor.getColumnIndex("force_allow_log_report"));
                    auto_report_location = cursor.getInt(cursor.getColumnIndex("auto_report_location"));
                    auto_report_location_interval_secs = cursor.getInt(cursor.getColumnIndex("auto_report_location_interval_secs"));
                    smart_lock_debug = cursor.getInt(cursor.getColumnIndex("smart_lock_debug"));
                    smart_lock_control_parameters = cursor.getString(cursor.getColumnIndex("smart_lock_control_parameters"));
                    user_manual_pdf_url = cursor.getString(cursor.getColumnIndex("user_manual_pdf_url"));
                    menu_user_manual_pdf_url = cursor.getString(cursor.getColumnIndex("menu_user_manual_pdf_url"));
                    webview_native_actions = cursor.getString(cursor.getColumnIndex("webview_native_actions"));
                    appicon_badge_notf_news_days = cursor.getInt(cursor.getColumnIndex("appicon_badge_notf_news_days"));
                    iwantto_show_vp_appointment = cursor.getInt(cursor.getColumnIndex("iwantto_show_vp_appointment"));
                    iwantto_show_inspection_appointment = cursor.getInt(cursor.getColumnIndex("iwantto_show_inspection_appointment"));
                    iwantto_show_my_property = cursor.getInt(cursor.getColumnIndex("iwantto_show_my_property"));
                    iwantto_show_my_company = cursor.getInt(cursor.getColumnIndex("iwantto_show_my_company"));
                    iwantto_show_season_pass = cursor.getInt(cursor.getColumnIndex("iwantto_show_season_pass"));
                    iwantto_show_guestlist = cursor.getInt(cursor.getColumnIndex("iwantto_show_guestlist"));
                    iwantto_show_guestlist_delivery = cursor.getInt(cursor.getColumnIndex("iwantto_show_guestlist_delivery"));
                    iwantto_show_pre_appointment = cursor.getInt(cursor.getColumnIndex("iwantto_show_pre_appointment"));
                    iwantto_show_visit_friend = cursor.getInt(cursor.getColumnIndex("iwantto_show_visit_friend"));
                    iwantto_show_home_service = cursor.getInt(cursor.getColumnIndex("iwantto_show_home_service"));
                    iwantto_show_application_form = cursor.getInt(cursor.getColumnIndex("iwantto_show_application_form"));
                    iwantto_show_book_facility = cursor.getInt(cursor.getColumnIndex("iwantto_show_book_facility"));
                    iwantto_show_smart_lock = cursor.getInt(cursor.getColumnIndex("iwantto_show_smart_lock"));
                    iwantto_show_access_card = cursor.getInt(cursor.getColumnIndex("iwantto_show_access_card"));
                    iwantto_show_in_out_records = cursor.getInt(cursor.getColumnIndex("iwantto_show_in_out_records"));
                    iwantto_show_shared_files = cursor.getInt(cursor.getColumnIndex("iwantto_show_shared_files"));
                    iwantto_show_wallet = cursor.getInt(cursor.getColumnIndex("iwantto_show_wallet"));
                    iwantto_show_leaf_accounting = cursor.getInt(cursor.getColumnIndex("iwantto_show_leaf_accounting"));
                    iwantto_show_nfc_check_in = cursor.getInt(cursor.getColumnIndex("iwantto_show_nfc_check_in"));
                    iwantto_show_sunway_pals = cursor.getInt(cursor.getColumnIndex("iwantto_show_sunway_pals"));
                    iwantto_show_pay_management_fee = cursor.getInt(cursor.getColumnIndex("iwantto_show_pay_management_fee"));
                    iwantto_show_id_card = cursor.getInt(cursor.getColumnIndex("iwantto_show_id_card"));
                    iwantto_show_cctv = cursor.getInt(cursor.getColumnIndex("iwantto_show_cctv"));
                    iwantto_show_scanner = cursor.getInt(cursor.getColumnIndex("iwantto_show_scanner"));
                    iwantto_show_my_booking_appointment = cursor.getInt(cursor.getColumnIndex("iwantto_show_my_booking_appointment"));
                    iwantto_show_location_check_in = cursor.getInt(cursor.getColumnIndex("iwantto_show_location_check_in"));
                    iwantto_show_power_meter = cursor.getInt(cursor.getColumnIndex("iwantto_show_power_meter"));
                    iwantto_show_wall = cursor.getInt(cursor.getColumnIndex("iwantto_show_wall"));
                    iwantto_show_calendar = cursor.getInt(cursor.getColumnIndex("iwantto_show_calendar"));
                    iwantto_show_add_friend = cursor.getInt(cursor.getColumnIndex("iwantto_show_add_friend"));
                    settings_show_upload_face_photo = cursor.getInt(cursor.getColumnIndex("settings_show_upload_face_photo"));

                    // Set only after every column has been read, so a read that throws leaves it
                    // null.
                    Settings.isSettingsLoaded = "true";

                    // Download the birthday image if one is set
                    if (birthday_wish_image_url.length() > 0) {
                        File birthday_wish_image_file = new File(F.PROFILEPHOTO_FOLDER_PATH + "birthday.jpg");
                        // The cached file is deleted only when a previous URL was known in memory
                        // and differs from the new one. On the first load in a process the old
                        // value is empty, so an existing file is kept.
                        if (old_birthday_wish_image_url.length() > 0 && !old_birthday_wish_image_url.equals(birthday_wish_image_url)) {
                            F.log("birthday_wish_image_url changed. deleting..");
                            birthday_wish_image_file.delete();
                        }
                        // The download runs asynchronously with null callbacks, so initVariables
                        // never waits for it, and a file already present is not fetched again.
                        if (!birthday_wish_image_file.exists()) {
                            LeafHttp.downloadFileAsync(context, birthday_wish_image_url, birthday_wish_image_file, null, null, null);
                        }
                    }
                }

            } else {
                table_changed = true;
            }
            // Closed here because the probe loop below reuses the same cursor variable.
            cursor.close();

            if (table_changed == false) {
                // Test for column change
                for (String table : DB.getInstance(context).new DBSchema().tables) {
                    // Each cursor is closed straight after the query; only whether the query
                    // succeeds matters.
                    cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1");
                    cursor.close();
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            table_changed = true;
        } finally {
            // Closes a cursor left open when an exception struck mid-read or mid-probe.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }

        // Runs after the transaction whatever the outcome, using whichever value is in memory: the
        // freshly read one, or the previous one if the row was not read.
        if (force_allow_log_report == 1) {
            F.log("Reload settings - force_allow_log_report enabled");
            F.initACRA(context, true);
        }

        // After the rebuild the nested call is not forced, so it reads the row only when
        // isSettingsLoaded is still null. The rebuild is skipped when the version matched and
        // every probe succeeded.
        if (table_changed) {
            F.log("Settings.initVariables() createOrModifyDatabase!");
            db.createOrModifyDatabase(context);
            initVariables(context);
        }
    }

    /**
     * Only the session, the user id and the loaded marker are reset; every other field keeps its
     * value until the next load overwrites it.
     */
    public static void clearVariables() {
        sessionid = "";
        userid = 0;

        // Resetting this makes the next non-forced initVariables read the row again.
        isSettingsLoaded = null;
    }

    /**
     * True for any non-empty sessionid; the value itself is not checked.
     */
    public static boolean isLoggedIn() {
        // Check if user already logged in
        return (sessionid.length() > 0);
    }

    /**
     * Parses role_permissions afresh on each call and returns group ids listed under
     * permission_string's "main" array. For example, with role_permissions
     * {"x":{"main":["12","7"]}} and permission "x", the result is [12, 7]. Entries that don't
     * parse as numbers become 0.
     */
    public static ArrayList<Integer> getIdGroupsWithRolePermission(String permission_string) {
        ArrayList<Integer> id_groups = new ArrayList<>();
        // An empty role_permissions skips parsing and returns an empty list.
        if (Settings.role_permissions.length() > 0) {
            try {
                JSONObject json = new JSONObject(Settings.role_permissions);
                JSONObject permission_obj = json.getJSONObject(permission_string);
                JSONArray allowed_groups_arr = permission_obj.getJSONArray("main");
                for (int i = 0; i < allowed_groups_arr.length(); i++) {
                    id_groups.add(F.parseIntOrZero(allowed_groups_arr.getString(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        F.log("getIdGroupsWithRolePermission() permission_string=" + permission_string + " ; id_groups=" + F.joinList(id_groups));
        return id_groups;
    }

    /**
     * Answers from role_permissions when it parses and holds the permission; otherwise it checks
     * membership in managedgroups. With {"x":{"main":["12","7"]}}, permission "x" and id_group 7,
     * the element "7" equals "" + 7, so the result is true.
     */
    public static boolean hasRolePermission(String permission_string, int id_group) {
        if (Settings.role_permissions.length() > 0) {
            try {
                JSONObject json = new JSONObject(Settings.role_permissions);
                JSONObject permission_obj = json.getJSONObject(permission_string);
                JSONArray allowed_groups_arr = permission_obj.getJSONArray("main");
                // An empty "main" array skips the loop and returns false below; it does not fall
                // back to managedgroups.
                if (allowed_groups_arr.length() > 0) {
                    for (int i = 0; i < allowed_groups_arr.length(); i++) {
                        // The group id is turned into a string before comparing, so matching
                        // depends on how each array element compares with that string.
                        if (allowed_groups_arr.get(i).equals("" + id_group)) {
                            F.log("hasRolePermission() permission=" + permission_string + " ; id_group=" + id_group + " ? YES");
                            return true;
                        }
                    }
                }
                // Once the JSON has yielded the permission's array, a non-match is final and the
                // managedgroups fallback is not used.
                F.log("hasRolePermission() permission=" + permission_string + " ; id_group=" + id_group + " ? NO");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when role_permissions is empty or parsing or lookup threw, such as a
        // permission key absent from the JSON.
        F.log("hasRolePermission() permission=" + permission_string + " ; id_group=" + id_group + " ? fallback old method");

        // The fallback compares the group id as text with each split entry. For example, entries
        // "3" and "7" with id_group 7 give true.
        ArrayList<String> managedgroupslist = F.splitStringToArrayList(Settings.managedgroups);
        return managedgroupslist.contains("" + id_group);
    }

}
