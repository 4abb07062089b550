/*
 * Holds one announcement or feedback item as a record of public fields. It is filled either from a
 * database cursor row or from a JSON object, and written back as REPLACE or UPDATE SQL text for
 * the announcements table. The cursor constructor reads only the columns the row has and derives
 * the feedback flag, overdue flag and unread chat count. The JSON constructor requires some keys
 * and defaults the rest. Display helpers turn stored codes into localized labels, priority colour
 * strings and template-filled list lines; delete and undelete remove attached files and flip the
 * deleted column. The nested FlexibleUIItem parses and renders a JSON list of title and content
 * rows.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.database.DB;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The declared field defaults matter: they are the values that remain when a cursor lacks a column
 * or an optional JSON key is absent.
 */
public class DbAnnouncement {
    /**
     * One row of a flexible list built by fromJsonArray. io and type are stored as given and are
     * not read anywhere in this class.
     */
    public static class FlexibleUIItem {
        public String io;
        public String type;
        public String title;
        /**
         * When present and non-empty, titles takes precedence over title in getTitle.
         */
        public JSONArray titles;
        public String content;
        /**
         * Names a date formatter that getContent applies to the content text. An empty or
         * unrecognized name leaves the content unchanged.
         */
        public String special_format;
        /**
         * Set to true only when the JSON auto_link value is exactly 1; a missing key gives 0
         * through optInt, so false.
         */
        public boolean auto_link = false;

        /**
         * Uses titles first, passing its JSON text to DbGroup.getIconTitle with an empty third
         * argument. Otherwise it uses title, and an empty title yields the empty string.
         */
        public String getTitle(Context context) {
            String r = "";
            if (titles != null && titles.length() > 0) {
                r = DbGroup.getIconTitle(context, titles.toString(), "");
            }
            else if (title.length() > 0) {
                r = title;
            }

            return r;
        }

        /**
         * The result comes from two stages. First the raw content is chosen or rendered. Then
         * special_format may rewrite it as a formatted date.
         */
        public String getContent(Context context) {
            String r = "";
            if (content != null && content.length() > 0) {
                // Content starting with '[' is treated as a JSON array. Parsing it with new
                // JSONArray rejects malformed text before DbGroup.getIconTitle sees it. If parsing
                // fails, the exception is printed and r stays empty rather than falling back to
                // the raw text.
                if (content.startsWith("[")) {
                    try {
                        r = DbGroup.getIconTitle(context, new JSONArray(content).toString(), "");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else r = content;
            }

            // Items from fromJsonArray always pass this check, because optString returns an empty
            // string rather than null for a missing key. An empty name then matches no branch and
            // r passes through unchanged.
            if (special_format != null) {
                // Each branch converts r with F.convertSqlDateTimeToDate and formats it with the
                // matching F formatter. Because r is assigned only after the whole expression
                // succeeds, a failure anywhere leaves r as it was.
                try {
                    if (special_format.equals("nicedatetime")) {
                        r = F.dateformatter_nicedatetime.format(F.convertSqlDateTimeToDate(r));
                    } else if (special_format.equals("nicedatetime_withday")) {
                        r = F.dateformatter_nicedatetime_withday.format(F.convertSqlDateTimeToDate(r));
                    } else if (special_format.equals("nicedate")) {
                        r = F.dateformatter_nicedate.format(F.convertSqlDateTimeToDate(r));
                    } else if (special_format.equals("nicedate_withday")) {
                        r = F.dateformatter_nicedate_withday.format(F.convertSqlDateTimeToDate(r));
                    } else if (special_format.equals("nicedatetimesecond_withday")) {
                        r = F.dateformatter_nicedatetimesecond_withday.format(F.convertSqlDateTimeToDate(r));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return r;
        }

        /**
         * Builds items in array order. A null or empty array gives an empty list, never null. Each
         * element must be an object with io, type and content keys. Otherwise the JSONException
         * skips only that element and the loop carries on with the next.
         */
        public static ArrayList<FlexibleUIItem> fromJsonArray(JSONArray arr) {
            ArrayList<FlexibleUIItem> arrayList = new ArrayList<>();
            if (arr != null && arr.length() > 0) {
                for (int x=0; x<arr.length(); x++) {
                    try {
                        JSONObject line = arr.getJSONObject(x);
                        FlexibleUIItem item = new FlexibleUIItem();
                        // io and type are read with getString, so a missing key throws here and
                        // the whole element is dropped, even if it has a valid title.
                        item.io = line.getString("io");
                        item.type = line.getString("type");
                        item.titles = line.optJSONArray("titles");
                        // optString gives an empty string for a missing title, so the length check
                        // below cannot see null.
                        item.title = line.optString("title");
                        // An element with neither a non-empty title nor a non-empty titles array
                        // is skipped before content is read. For example,
                        // {"io":"a","type":"t","title":""} yields no item even though content is
                        // missing.
                        if (item.title.length() == 0 && (item.titles == null || item.titles.length() == 0)) {
                            continue;
                        }
                        // content is required once the element has a title, so a titled element
                        // without content is dropped by the catch below.
                        item.content = line.getString("content");
                        item.special_format = line.optString("special_format");
                        item.auto_link = line.optInt("auto_link") == 1;

                        arrayList.add(item);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return arrayList;
        }
    }


    /**
     * Key used by every SQL statement this class builds and by the unread chat count query.
     */
    public int announcementid;
    /**
     * The value -1 marks an author with no user row: the cursor constructor then builds a
     * placeholder DbUser instead of reading user columns.
     */
    public int byuserid;
    public int togroupid;
    /**
     * Stored without a leading "[label] " prefix, which both constructors strip. getTitlePlusLabel
     * puts the label back in front for display.
     */
    public String title;
    public String content;
    /**
     * The empty default lets the prefix check in the cursor constructor call length() when the row
     * has no label column.
     */
    public String label = "";
    public String label_color = "";
    /**
     * May name several files in one string; delete splits it with
     * LeafUtility.splitStringToArrayList and removes each file.
     */
    public String images_filename;
    public String pdf_filename;
    /**
     * date_Smart is derived from this value once, at construction, so assigning date later leaves
     * date_Smart unchanged.
     */
    public String date;
    public String lastupdate;
    public String newstype;
    public String list_icon_url = "";
    public DbUser user;
    public DbGroup group;
    /**
     * Defaults to 0 for cursor rows without the column, while the JSON constructor defaults it to
     * 1 when the key is absent.
     */
    public int read = 0;
    /**
     * getTitlePlusLabel adds a draft marker when this is 0. getInsertQuery writes the literal 1
     * for the sent column, whatever this field holds.
     */
    public int sent = 1;
    public ArrayList<Integer> like_id_user = new ArrayList<>();
    public int likecount;
    public int chat_enabled = 1;
    public int group_chat_enabled = 0;
    public int group_chat_user_options_popup_enabled = 1;
    public String group_chat_with_role = "";
    public String group_chat_button_text = "";
    public int deleted = 0;
    /**
     * Set once by the cursor constructor from getUnreadChatCount. The JSON constructor leaves it
     * at 0, so it reflects the chat table only at cursor-construction time.
     */
    public int unreadChatCountCache = 0;
    public String date_Smart;
    public int is_sticky = 0;
    public int is_pinned = 0;
    public int notification_enabled = 1;
    /**
     * -1 means not yet known. The cursor constructor replaces -1 with 0 or 1 based on newstype;
     * the JSON constructor takes the value as given.
     */
    public int is_feedback_module = -1;
    public String feedback_ticket_number = "";
    public int feedback_rating = 0;
    public String feedback_rating_comment = "";
    public int feedback_ask_resolved = 0;
    public int feedback_can_mark_resolved = 0;
    /**
     * Declared default, kept by cursor rows lacking the column. The JSON constructor requires the
     * key, so it always overwrites this there.
     */
    public String feedback_ask_rating_if_status = "resolved";
    /**
     * null unless the JSON constructor finds a non-empty feedback_categories_change array. Keys
     * are category ids and values are names, both as strings.
     */
    public LinkedHashMap<String, String> feedback_categories_change;
    /**
     * The default 48 is kept by cursor rows without the column. The JSON constructor requires the
     * key.
     */
    public int feedback_auto_resolved_hours = 48;
    public String feedback_summary = "";
    public String feedback_summary_filename = "";
    /**
     * -99 is the value kept when neither a cursor column nor a JSON key supplies one; the JSON
     * constructor uses the same default in optInt.
     */
    public int feedback_can_change_summary = -99;
    public int feedback_can_upload_summary_photo = 0;
    /**
     * Only cursor-built objects can keep this default. The JSON constructor reads the key with
     * optString, which replaces it with an empty string when absent.
     */
    public String feedback_can_upload_summary_file_extension = "jpg,jpeg,gif,png";
    public boolean feedback_summary_required_if_completed = false;
    public String feedback_job_scope_title = "";
    public String feedback_job_scope_text = "";
    public String feedback_job_scope_button_text = "";
    public String feedback_job_scope_button_url = "";
    public String feedback_assigned_to_id_user = "";
    public String feedback_severity = "";
    public int feedback_can_change_severity = 0;
    /**
     * null, never a zero-length array, when the JSON array is missing or empty. It is not stored
     * by the SQL builders, so cursor-built objects always have null.
     */
    public String[] feedback_severity_available = null;
    /**
     * Either 1 or 0. The cursor constructor computes it from the due date and status, and the JSON
     * constructor copies the feedback_is_overdue key.
     */
    public int feedback_is_overdue = 0;
    /**
     * This and the next two fields come only from JSON. They have no column in getInsertQuery or
     * getUpdateQuery, so they do not survive a round trip through the table.
     */
    public String feedback_can_accept_job_text = "";
    public String feedback_can_accept_job_arrival_mins = "";
    public String feedback_can_unassign_job_text = "";
    public String inner_webview_url = "";
    public int inner_webview_height = 0;
    public String button_url = "";
    public String button_title = "";
    /**
     * Kept as raw text and stored and reloaded unchanged; it is empty when absent from the cursor
     * or the JSON.
     */
    public String flexible_ui_items = "";
    public int id_feedback_category;
    public String feedback_category_name;
    /**
     * When positive, notice_tousername is filled from DB.getUserName. Otherwise the name becomes
     * an empty string, never null.
     */
    public int notice_touserid;
    public String notice_tousername;
    public String feedback_status;
    public String feedback_status_translated;
    public String feedback_status_date;
    /**
     * Same -99 default as feedback_can_change_summary, used by both constructors when no value is
     * supplied.
     */
    public int feedback_can_change_status = -99;
    /**
     * Filled only from JSON and absent from the SQL builders, so objects loaded from a cursor
     * always have null here.
     */
    public String feedback_status_available[] = null;  // available values for current user to change status into
    public String feedback_house_unitid;
    public String feedback_priority;
    public String feedback_due_date;
    public int feedback_id_asset;
    public String feedback_asset_name;
    public int feedback_id_maintenance_plan;
    public String feedback_maintenance_plan_name;


    /**
     * Leaves every field at its declared default. user and group, along with other fields without
     * an initializer, stay null.
     */
    public DbAnnouncement() {
    }

    /**
     * Reads whichever columns the cursor's current row holds. A missing column, with
     * getColumnIndex below 0, leaves that field at its default, so the same code serves queries
     * that select different column sets. The cursor must already be positioned on a row.
     */
    public DbAnnouncement(Context context, Cursor cursor) {
        // group is built from the same row and is later read by getNewstype_translated for its
        // icon titles.
        group = new DbGroup(cursor);

        int temp_announcementid = cursor.getColumnIndex("announcementid");
        if (temp_announcementid >= 0) {
            announcementid = cursor.getInt(temp_announcementid);
        }

        int temp_byuserid = cursor.getColumnIndex("byuserid");
        if (temp_byuserid >= 0) {
            byuserid = cursor.getInt(temp_byuserid);
        }

        // byuserid must be read before this check. If the row has no byuserid column it stays 0,
        // and a DbUser is built from the cursor as for any normal author.
        if (byuserid == -1) {
            user = new DbUser();
            user.userid = -1;
            user.name = "System";
            user.email = "system@system";
        }
        else user = new DbUser(cursor);

        int temp_togroupid = cursor.getColumnIndex("togroupid");
        if (temp_togroupid >= 0) {
            togroupid = cursor.getInt(temp_togroupid);
        }

        int temp_notice_touserid = cursor.getColumnIndex("notice_touserid");
        if (temp_notice_touserid >= 0) {
            notice_touserid = cursor.getInt(temp_notice_touserid);
        }
        // notice_touserid of 0 or less gives an empty name instead of null.
        if (notice_touserid > 0) {
            // Passes false as the third argument. The JSON constructor passes !skipcache there
            // instead.
            notice_tousername = DB.getUserName(context, notice_touserid, false);
        }
        else notice_tousername = "";

        int temp_chat_enabled = cursor.getColumnIndex("chat_enabled");
        if (temp_chat_enabled >= 0) {
            chat_enabled = cursor.getInt(temp_chat_enabled);
        }

        int temp_group_chat_enabled = cursor.getColumnIndex("group_chat_enabled");
        if (temp_group_chat_enabled >= 0) {
            group_chat_enabled = cursor.getInt(temp_group_chat_enabled);
        }

        int temp_group_chat_user_options_popup_enabled = cursor.getColumnIndex("group_chat_user_options_popup_enabled");
        if (temp_group_chat_user_options_popup_enabled >= 0) {
            group_chat_user_options_popup_enabled = cursor.getInt(temp_group_chat_user_options_popup_enabled);
        }

        int temp_group_chat_with_role = cursor.getColumnIndex("group_chat_with_role");
        if (temp_group_chat_with_role >= 0) {
            group_chat_with_role = cursor.getString(temp_group_chat_with_role);
        }

        int temp_group_chat_button_text = cursor.getColumnIndex("group_chat_button_text");
        if (temp_group_chat_button_text >= 0) {
            group_chat_button_text = cursor.getString(temp_group_chat_button_text);
        }

        int temp_read = cursor.getColumnIndex("read");
        if (temp_read >= 0) {
            read = cursor.getInt(temp_read);
        }

        int temp_sent = cursor.getColumnIndex("sent");
        if (temp_sent >= 0) {
            sent = cursor.getInt(temp_sent);
        }

        int temp_label = cursor.getColumnIndex("label");
        if (temp_label >= 0) {
            label = cursor.getString(temp_label);
        }

        int temp_label_color = cursor.getColumnIndex("label_color");
        if (temp_label_color >= 0) {
            label_color = cursor.getString(temp_label_color);
        }

        int temp_title = cursor.getColumnIndex("title");
        if (temp_title >= 0) {
            title = cursor.getString(temp_title);

            // Runs after label is read, which this check depends on. Example: label "Urgent" with
            // title "[Urgent] Water cut" becomes "Water cut". String.replace removes every
            // occurrence of the prefix, not only the leading one.
            if (label.length() > 0 && title.startsWith("[" + label + "] ")) {
                title = title.replace("[" + label + "] ", "");
            }
        }

        int temp_content = cursor.getColumnIndex("content");
        if (temp_content >= 0) {
            content = cursor.getString(temp_content);
        }

        int temp_images_filename = cursor.getColumnIndex("images_filename");
        if (temp_images_filename >= 0) {
            images_filename = cursor.getString(temp_images_filename);
        }

        int temp_pdf_filename = cursor.getColumnIndex("pdf_filename");
        if (temp_pdf_filename >= 0) {
            pdf_filename = cursor.getString(temp_pdf_filename);
        }

        int temp_date = cursor.getColumnIndex("date");
        if (temp_date >= 0) {
            date = cursor.getString(temp_date);
            // date_Smart is set only when the date column exists; otherwise it stays null.
            date_Smart = F.convertToSmartDateTime(context, date, true, true);
        }

        int temp_lastupdate = cursor.getColumnIndex("lastupdate");
        if (temp_lastupdate >= 0) {
            lastupdate = cursor.getString(temp_lastupdate);
        }

        int temp_newstype = cursor.getColumnIndex("newstype");
        if (temp_newstype >= 0) {
            newstype = cursor.getString(temp_newstype);
        }

        int temp_list_icon_url = cursor.getColumnIndex("list_icon_url");
        if (temp_list_icon_url >= 0) {
            list_icon_url = cursor.getString(temp_list_icon_url);
        }

        int temp_is_feedback_module = cursor.getColumnIndex("is_feedback_module");
        if (temp_is_feedback_module >= 0) {
            is_feedback_module = cursor.getInt(temp_is_feedback_module);
        }

        // newstype must be non-null by this point. A row that reaches here without a stored
        // is_feedback_module therefore also needs a newstype value. Example: "inspection" gives 1
        // and "news" gives 0.
        if (is_feedback_module == -1) {
            // no stored value: derive it from the newstype
            if (newstype.equals("feedback") ||
                    newstype.equals("violation") ||
                    newstype.equals("complain") ||
                    newstype.equals("inspection") ||
                    newstype.equals("report_submission")) {
                is_feedback_module = 1;
            } else {
                is_feedback_module = 0;
            }
        }

        int temp_id_feedback_category = cursor.getColumnIndex("id_feedback_category");
        if (temp_id_feedback_category >= 0) {
            id_feedback_category = cursor.getInt(temp_id_feedback_category);
        }

        int temp_feedback_category_name = cursor.getColumnIndex("feedback_category_name");
        if (temp_feedback_category_name >= 0) {
            feedback_category_name = cursor.getString(temp_feedback_category_name);
        }

        int temp_feedback_status = cursor.getColumnIndex("feedback_status");
        if (temp_feedback_status >= 0) {
            feedback_status = cursor.getString(temp_feedback_status);
        }

        int temp_feedback_status_translated = cursor.getColumnIndex("feedback_status_translated");
        if (temp_feedback_status_translated >= 0) {
            feedback_status_translated = cursor.getString(temp_feedback_status_translated);
        }

        int temp_feedback_status_date = cursor.getColumnIndex("feedback_status_date");
        if (temp_feedback_status_date >= 0) {
            feedback_status_date = cursor.getString(temp_feedback_status_date);
        }

        int temp_feedback_can_change_status = cursor.getColumnIndex("feedback_can_change_status");
        if (temp_feedback_can_change_status >= 0) {
            feedback_can_change_status = cursor.getInt(temp_feedback_can_change_status);
        }

        int temp_feedback_house_unitid = cursor.getColumnIndex("feedback_house_unitid");
        if (temp_feedback_house_unitid >= 0) {
            feedback_house_unitid = cursor.getString(temp_feedback_house_unitid);
        }

        int temp_deleted = cursor.getColumnIndex("deleted");
        if (temp_deleted > 0) {
            deleted = cursor.getInt(temp_deleted);
        }

        int temp_feedback_ticket_number = cursor.getColumnIndex("feedback_ticket_number");
        if (temp_feedback_ticket_number >= 0) {
            feedback_ticket_number = cursor.getString(temp_feedback_ticket_number);
        }

        int temp_feedback_rating = cursor.getColumnIndex("feedback_rating");
        if (temp_feedback_rating > 0) {
            feedback_rating = cursor.getInt(temp_feedback_rating);
        }

        int temp_feedback_rating_comment = cursor.getColumnIndex("feedback_rating_comment");
        if (temp_feedback_rating_comment >= 0) {
            feedback_rating_comment = cursor.getString(temp_feedback_rating_comment);
        }

        int temp_feedback_ask_resolved = cursor.getColumnIndex("feedback_ask_resolved");
        if (temp_feedback_ask_resolved > 0) {
            feedback_ask_resolved = cursor.getInt(temp_feedback_ask_resolved);
        }

        int temp_feedback_ask_rating_if_status = cursor.getColumnIndex("feedback_ask_rating_if_status");
        if (temp_feedback_ask_rating_if_status >= 0) {
            feedback_ask_rating_if_status = cursor.getString(temp_feedback_ask_rating_if_status);
        }

        int temp_feedback_auto_resolved_hours = cursor.getColumnIndex("feedback_auto_resolved_hours");
        if (temp_feedback_auto_resolved_hours > 0) {
            feedback_auto_resolved_hours = cursor.getInt(temp_feedback_auto_resolved_hours);
        }

        int temp_feedback_summary = cursor.getColumnIndex("feedback_summary");
        if (temp_feedback_summary >= 0) {
            feedback_summary = cursor.getString(temp_feedback_summary);
        }

        int temp_feedback_summary_filename = cursor.getColumnIndex("feedback_summary_filename");
        if (temp_feedback_summary_filename >= 0) {
            feedback_summary_filename = cursor.getString(temp_feedback_summary_filename);
        }

        int temp_feedback_can_change_summary = cursor.getColumnIndex("feedback_can_change_summary");
        if (temp_feedback_can_change_summary >= 0) {
            feedback_can_change_summary = cursor.getInt(temp_feedback_can_change_summary);
        }

        int temp_feedback_can_upload_summary_photo = cursor.getColumnIndex("feedback_can_upload_summary_photo");
        if (temp_feedback_can_upload_summary_photo >= 0) {
            feedback_can_upload_summary_photo = cursor.getInt(temp_feedback_can_upload_summary_photo);
        }

        int temp_feedback_can_upload_summary_file_extension = cursor.getColumnIndex("feedback_can_upload_summary_file_extension");
        if (temp_feedback_can_upload_summary_file_extension >= 0) {
            feedback_can_upload_summary_file_extension = cursor.getString(temp_feedback_can_upload_summary_file_extension);
        }

        int temp_feedback_job_scope_title = cursor.getColumnIndex("feedback_job_scope_title");
        if (temp_feedback_job_scope_title >= 0) {
            feedback_job_scope_title = cursor.getString(temp_feedback_job_scope_title);
        }

        int temp_feedback_job_scope_text = cursor.getColumnIndex("feedback_job_scope_text");
        if (temp_feedback_job_scope_text >= 0) {
            feedback_job_scope_text = cursor.getString(temp_feedback_job_scope_text);
        }

        int temp_feedback_job_scope_button_text = cursor.getColumnIndex("feedback_job_scope_button_text");
        if (temp_feedback_job_scope_button_text >= 0) {
            feedback_job_scope_button_text = cursor.getString(temp_feedback_job_scope_button_text);
        }

        int temp_feedback_job_scope_button_url = cursor.getColumnIndex("feedback_job_scope_button_url");
        if (temp_feedback_job_scope_button_url >= 0) {
            feedback_job_scope_button_url = cursor.getString(temp_feedback_job_scope_button_url);
        }

        int temp_feedback_severity = cursor.getColumnIndex("feedback_severity");
        if (temp_feedback_severity >= 0) {
            feedback_severity = cursor.getString(temp_feedback_severity);
        }

        int temp_feedback_can_change_severity = cursor.getColumnIndex("feedback_can_change_severity");
        if (temp_feedback_can_change_severity >= 0) {
            feedback_can_change_severity = cursor.getInt(temp_feedback_can_change_severity);
        }

        int temp_feedback_priority = cursor.getColumnIndex("feedback_priority");
        if (temp_feedback_priority >= 0) {
            feedback_priority = cursor.getString(temp_feedback_priority);
        }

        int temp_feedback_due_date = cursor.getColumnIndex("feedback_due_date");
        if (temp_feedback_due_date >= 0) {
            feedback_due_date = cursor.getString(temp_feedback_due_date);
            // The overdue flag is computed only when a due date column exists and the status is
            // known. Statuses that are "resolved" or that begin with "completed", such as
            // "completed_awaiting_confirmation", leave it at 0.
            if (feedback_status != null && !feedback_status.equals("completed") && !feedback_status.startsWith("completed") && !feedback_status.equals("resolved")) {
                // Sets 1 when the value from F.convertSqlDateToEpochSeconds for the due date is
                // less than F.getEpochSeconds(), else 0. Example: status "inprogress" with a due
                // value below the current one gives 1.
                feedback_is_overdue = F.convertSqlDateToEpochSeconds(feedback_due_date) < F.getEpochSeconds() ? 1 : 0;
            }
        }

        int temp_feedback_id_asset = cursor.getColumnIndex("feedback_id_asset");
        if (temp_feedback_id_asset >= 0) {
            feedback_id_asset = cursor.getInt(temp_feedback_id_asset);
        }

        int temp_feedback_asset_name = cursor.getColumnIndex("feedback_asset_name");
        if (temp_feedback_asset_name >= 0) {
            feedback_asset_name = cursor.getString(temp_feedback_asset_name);
        }

        int temp_feedback_id_maintenance_plan = cursor.getColumnIndex("feedback_id_maintenance_plan");
        if (temp_feedback_id_maintenance_plan >= 0) {
            feedback_id_maintenance_plan = cursor.getInt(temp_feedback_id_maintenance_plan);
        }

        int temp_feedback_maintenance_plan_name = cursor.getColumnIndex("feedback_maintenance_plan_name");
        if (temp_feedback_maintenance_plan_name >= 0) {
            feedback_maintenance_plan_name = cursor.getString(temp_feedback_maintenance_plan_name);
        }

        int temp_is_sticky = cursor.getColumnIndex("is_sticky");
        if (temp_is_sticky > 0) {
            is_sticky = cursor.getInt(temp_is_sticky);
        }

        int temp_is_pinned = cursor.getColumnIndex("is_pinned");
        if (temp_is_pinned > 0) {
            is_pinned = cursor.getInt(temp_is_pinned);
        }

        int temp_notification_enabled = cursor.getColumnIndex("notification_enabled");
        if (temp_notification_enabled > 0) {
            notification_enabled = cursor.getInt(temp_notification_enabled);
        }

        int temp_inner_webview_url = cursor.getColumnIndex("inner_webview_url");
        if (temp_inner_webview_url > 0) {
            inner_webview_url = cursor.getString(temp_inner_webview_url);
        }

        int temp_inner_webview_height = cursor.getColumnIndex("inner_webview_height");
        if (temp_inner_webview_height > 0) {
            inner_webview_height = cursor.getInt(temp_inner_webview_height);
        }

        int temp_button_url = cursor.getColumnIndex("button_url");
        if (temp_button_url > 0) {
            button_url = cursor.getString(temp_button_url);
        }

        int temp_button_title = cursor.getColumnIndex("button_title");
        if (temp_button_title > 0) {
            button_title = cursor.getString(temp_button_title);
        }

        int temp_flexible_ui_items = cursor.getColumnIndex("flexible_ui_items");
        if (temp_flexible_ui_items > 0) {
            flexible_ui_items = cursor.getString(temp_flexible_ui_items);
        }

        int temp_feedback_assigned_to_id_user = cursor.getColumnIndex("feedback_assigned_to_id_user");
        if (temp_feedback_assigned_to_id_user > 0) {
            feedback_assigned_to_id_user = cursor.getString(temp_feedback_assigned_to_id_user);
        }

        // Passes false, so the count query runs without the beginTransaction,
        // setTransactionSuccessful and endTransaction calls that the one-argument overload adds.
        unreadChatCountCache = getUnreadChatCount(context, false);
    }

    /**
     * Keys read with getInt or getString are required. The first missing one throws a
     * JSONException, which is printed and stops parsing, so fields assigned before it keep their
     * new values and the rest keep their defaults. Keys read with opt methods may be absent.
     */
    public DbAnnouncement(Context context, JSONObject jsonobj, boolean skipcache) {
        try {
            announcementid = jsonobj.getInt("announcementid");
            togroupid = jsonobj.getInt("togroupid");
            byuserid = jsonobj.getInt("byuserid");
            title = jsonobj.getString("title");
            label = jsonobj.getString("label");
            label_color = jsonobj.getString("label_color");
            // Same prefix stripping as the cursor constructor. It needs label, which is read just
            // above, before the title is used.
            if (label.length() > 0 && title.startsWith("[" + label + "] ")) {
                title = title.replace("[" + label + "] ", "");
            }
            content = jsonobj.getString("content");
            images_filename = jsonobj.getString("images_filename");
            pdf_filename = jsonobj.getString("pdf_filename");
            date = jsonobj.getString("date");
            date_Smart = F.convertToSmartDateTime(context, date, true, true);
            lastupdate = jsonobj.getString("lastupdate");
            newstype = jsonobj.getString("newstype");
            notice_touserid = jsonobj.getInt("notice_touserid");
            if (notice_touserid > 0) {
                // skipcache decides the third argument, which is negated before it is passed to
                // DB.getUserName.
                notice_tousername = DB.getUserName(context, notice_touserid, !skipcache);
            }
            else notice_tousername = "";
            chat_enabled = jsonobj.getInt("chat_enabled");
            group_chat_enabled = jsonobj.getInt("group_chat_enabled");
            // Missing key defaults to 1, matching the field's declared default.
            group_chat_user_options_popup_enabled = jsonobj.optInt("group_chat_user_options_popup_enabled", 1);
            group_chat_with_role = jsonobj.optString("group_chat_with_role");
            group_chat_button_text = jsonobj.optString("group_chat_button_text");
            read = jsonobj.optInt("read", 1);  // set as read by default
            notification_enabled = jsonobj.optInt("notification_enabled", 1);
            list_icon_url = jsonobj.optString("list_icon_url");
            is_feedback_module = jsonobj.getInt("is_feedback_module");
            id_feedback_category = jsonobj.getInt("id_feedback_category");
            feedback_category_name = jsonobj.getString("feedback_category_name");
            feedback_status = jsonobj.getString("feedback_status");
            feedback_status_translated = jsonobj.optString("feedback_status_translated");
            feedback_status_date = jsonobj.getString("feedback_status_date");
            // Missing key keeps -99, the same value the cursor path leaves when the column is
            // absent.
            feedback_can_change_status = jsonobj.optInt("feedback_can_change_status", -99);
            feedback_house_unitid = jsonobj.getString("feedback_house_unitid");
            feedback_ticket_number = jsonobj.getString("feedback_ticket_number");
            feedback_rating = jsonobj.getInt("feedback_rating");
            feedback_rating_comment = jsonobj.getString("feedback_rating_comment");
            feedback_ask_resolved = jsonobj.getInt("feedback_ask_resolved");
            feedback_ask_rating_if_status = jsonobj.getString("feedback_ask_rating_if_status");
            feedback_auto_resolved_hours = jsonobj.getInt("feedback_auto_resolved_hours");
            feedback_summary = jsonobj.optString("feedback_summary");
            feedback_summary_filename = jsonobj.optString("feedback_summary_filename");
            feedback_can_change_summary = jsonobj.optInt("feedback_can_change_summary", -99);
            feedback_can_upload_summary_photo = jsonobj.optInt("feedback_can_upload_summary_photo");
            // optString returns an empty string for a missing key, replacing the declared default
            // extension list rather than keeping it.
            feedback_can_upload_summary_file_extension = jsonobj.optString("feedback_can_upload_summary_file_extension");
            feedback_job_scope_title = jsonobj.optString("feedback_job_scope_title");
            feedback_job_scope_text = jsonobj.optString("feedback_job_scope_text");
            feedback_job_scope_button_text = jsonobj.optString("feedback_job_scope_button_text");
            feedback_job_scope_button_url = jsonobj.optString("feedback_job_scope_button_url");
            feedback_severity = jsonobj.optString("feedback_severity");
            feedback_can_change_severity = jsonobj.optInt("feedback_can_change_severity");
            is_pinned = jsonobj.getInt("is_pinned");
            is_sticky = jsonobj.getInt("is_sticky");
            inner_webview_url = jsonobj.getString("inner_webview_url");
            inner_webview_height = jsonobj.getInt("inner_webview_height");
            button_url = jsonobj.getString("button_url");
            button_title = jsonobj.getString("button_title");
            feedback_assigned_to_id_user = jsonobj.optString("feedback_assigned_to_id_user");
            flexible_ui_items = jsonobj.optString("flexible_ui_items");
            feedback_priority = jsonobj.optString("feedback_priority");
            feedback_due_date = jsonobj.optString("feedback_due_date");
            feedback_id_asset = jsonobj.optInt("feedback_id_asset");
            feedback_asset_name = jsonobj.optString("feedback_asset_name");
            feedback_id_maintenance_plan = jsonobj.optInt("feedback_id_maintenance_plan");
            feedback_maintenance_plan_name = jsonobj.optString("feedback_maintenance_plan_name");
            // Copied from the JSON rather than computed from the due date as the cursor
            // constructor does.
            feedback_is_overdue = jsonobj.optInt("feedback_is_overdue");
            feedback_can_accept_job_text = jsonobj.optString("feedback_can_accept_job_text");
            feedback_can_accept_job_arrival_mins = jsonobj.optString("feedback_can_accept_job_arrival_mins");
            feedback_can_unassign_job_text = jsonobj.optString("feedback_can_unassign_job_text");
            feedback_can_mark_resolved = jsonobj.optInt("feedback_can_mark_resolved");

            // The same null-for-empty rule applies to both available-value arrays. A missing or
            // zero-length array stores null, so callers test for null, not length.
            JSONArray arr = jsonobj.optJSONArray("feedback_status_available");
            if (arr != null && arr.length() > 0) {
                feedback_status_available = new String[arr.length()];

                for (int i=0; i<arr.length(); i++) {
                    // A failing getString throws out of the whole constructor's try. Everything
                    // after it, including the severity list and categories, then keeps its
                    // default.
                    feedback_status_available[i] = arr.getString(i);
                }
            }
            else feedback_status_available = null;

            arr = jsonobj.optJSONArray("feedback_severity_available");
            if (arr != null && arr.length() > 0) {
                feedback_severity_available = new String[arr.length()];

                for (int i=0; i<arr.length(); i++) {
                    feedback_severity_available[i] = arr.getString(i);
                }
            }
            else feedback_severity_available = null;

            // True only when the value is exactly 1; a missing key gives 0 and so false.
            int feedback_summary_required_if_completed_int = jsonobj.optInt("feedback_summary_required_if_completed");
            feedback_summary_required_if_completed = feedback_summary_required_if_completed_int == 1;

            arr = jsonobj.optJSONArray("feedback_categories_change");
            if (arr != null && arr.length() > 0) {
                // LinkedHashMap keeps the JSON order for display. A repeated id_feedback_category
                // overwrites the earlier name but keeps its first position.
                feedback_categories_change = new LinkedHashMap<>();
                for (int i=0; i<arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    // Each element needs both keys. A missing one throws, leaving the map partly
                    // filled with the entries read so far.
                    feedback_categories_change.put(jsonObject.getString("id_feedback_category"), jsonObject.getString("feedback_category_name"));
                }
            }
            else feedback_categories_change = null;

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain status text without the deleted suffix.
     */
    public String getFeedback_status_translated(Context context) {
        return getFeedback_status_translated(context, false);
    }

    /**
     * Prefers the supplied translation. Otherwise it maps known status codes to string resources
     * and an empty status to the pending string. Any other code has underscores turned into spaces
     * and is passed to LeafUtility.capitalizeAllWords; for example, "on_hold" becomes the result
     * for "on hold". A null status with no translation gives an empty string.
     */
    public String getFeedback_status_translated(Context context, boolean include_deleted) {
        String temp_feedback_status = "";
        if (feedback_status_translated != null && feedback_status_translated.length() > 0) {
            temp_feedback_status = feedback_status_translated;
        }
        else if (feedback_status != null) {
            if (feedback_status.length() == 0) {
                temp_feedback_status = context.getString(R.string.pending);
            } else if (feedback_status.equals("draft")) {
                temp_feedback_status = context.getString(R.string.draft);
            } else if (feedback_status.equals("reminder")) {
                temp_feedback_status = context.getString(R.string.reminder);
            } else if (feedback_status.equals("completed")) {
                temp_feedback_status = context.getString(R.string.completed);
            } else if (feedback_status.equals("completed_awaiting_confirmation")) {
                temp_feedback_status = context.getString(R.string.completed_awaiting_confirmation);
            } else if (feedback_status.equals("inprogress")) {
                temp_feedback_status = context.getString(R.string.in_progress);
            } else if (feedback_status.equals("resolved")) {
                temp_feedback_status = context.getString(R.string.resolved);
            } else {
                temp_feedback_status = LeafUtility.capitalizeAllWords(feedback_status.replace("_", " "));
            }
        }

        if (include_deleted) {
            // Only deleted == 1 adds the suffix. It is a space followed by the removed string in
            // parentheses, appended after whatever text was chosen above.
            return temp_feedback_status + (deleted == 1 ? " (" + context.getString(R.string.removed) + ")" : "");
        }
        return temp_feedback_status;
    }

    /**
     * Case-sensitive match for "major" and "minor". Any other value goes to F.capitalizeFirstChar.
     * feedback_severity must be non-null; cursor rows without the column keep the empty default.
     */
    public String getFeedback_severity_translated(Context context) {
        if (feedback_severity.equals("major")) {
            return context.getString(R.string.major);
        } else if (feedback_severity.equals("minor")) {
            return context.getString(R.string.minor);
        }
        return F.capitalizeFirstChar(feedback_severity);
    }

    public String getNewstype_translated(Context context) {
        return getNewstype_translated(context, null);
    }

    /**
     * newstype must be non-null. For notice, feedback and news, a group with a non-empty icon
     * title goes through DbGroup.getIconTitle, with the plain resource string as the third
     * argument. The fallback applies only to types not listed here, and when non-null it bypasses
     * both the resource lookup and the capitalization.
     */
    public String getNewstype_translated(Context context, String fallback) {
        if (newstype.equals("notice")) {
            if (group != null && group.notice_icon_title.length() > 0) {
                return DbGroup.getIconTitle(context, group.notice_icon_title, context.getString(R.string.personal_notice));
            }
            else return context.getString(R.string.personal_notice);
        }
        else if (newstype.equals("feedback")) {
            if (group != null && group.feedback_icon_title.length() > 0) {
                return DbGroup.getIconTitle(context, group.feedback_icon_title, context.getString(R.string.feedback));
            }
            else return context.getString(R.string.feedback);
        }
        else if (newstype.equals("violation")) {
            return context.getString(R.string.violation);
        }
        else if (newstype.equals("complain")) {
            return context.getString(R.string.tenant_complaint);
        }
        else if (newstype.equals("inspection")) {
            return context.getString(R.string.inspection);
        }
        else if (newstype.equals("report_submission")) {
            return context.getString(R.string.report_submission);
        }
        else if (newstype.equals("news")) {
            if (group != null && group.news_icon_title.length() > 0) {
                return DbGroup.getIconTitle(context, group.news_icon_title, context.getString(R.string.news));
            }
            else return context.getString(R.string.news);
        }
        else {
            if (fallback != null) {
                return fallback;
            }

            // look for a string resource named after the newstype
            int resource_id = F.getStringResourceIdByString(context, newstype);
            // Only a positive id is passed to getString. Any other value falls through to the
            // capitalized newstype, for example "work_order" as "work order".
            if (resource_id > 0) {
                return context.getString(resource_id);
            }

            return F.capitalizeAllWords(newstype.replace("_", " "));
        }
    }

    /**
     * Case-insensitive comparison, so "HIGH" returns "#ff0000". Any other or empty priority
     * returns the fixed "#aaaaaa". feedback_priority must be non-null.
     */
    public String getFeedbackPriorityBackgroundColorRGB() {
        if (feedback_priority.equalsIgnoreCase("high")) {
            return "#ff0000";
        }
        else if (feedback_priority.equalsIgnoreCase("medium")) {
            return "#fca311";
        }
        else if (feedback_priority.equalsIgnoreCase("low")) {
            return "#d1c736";
        }
        return "#aaaaaa";
    }


    /**
     * Wraps the count in the DB transaction calls. The constructor uses the two-argument form with
     * false instead.
     */
    public int getUnreadChatCount(Context context) {
        return getUnreadChatCount(context, true);
    }

    /**
     * Counts rows in announement_chats with read = 0 for this announcement. The three DB
     * transaction calls run only when begin_tran is true.
     */
    public int getUnreadChatCount(Context context, boolean begin_tran) {
        int unreadCount = 0;

        DB db = DB.getInstance(context);
        try {
            if (begin_tran) {
                db.beginTransaction(false);
            }

            Cursor cursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM announcement_chats WHERE read = 0 AND announcementid = '" + announcementid + "'");
            cursor.moveToFirst();
            // COUNT(*) returns a single row even when nothing matches, so this guard only protects
            // the getInt call; no matches gives 0.
            if (cursor.getCount() > 0) {
                unreadCount = cursor.getInt(0);
            }
            cursor.close();

            if (begin_tran) {
                // Reached only when the query and cursor handling did not throw, so an exception
                // skips it before endTransaction runs.
                db.setTransactionSuccessful();
            }

        }
        finally {
            // finally makes endTransaction run on both success and exception whenever
            // beginTransaction was called.
            if (begin_tran) {
                db.endTransaction();
            }
        }

        return unreadCount;
    }


    /**
     * Removes the local files named in images_filename and pdf_filename, then sets deleted = 1 on
     * the row and on this object. The table row itself stays, so undelete can restore it.
     */
    public void delete(Context context) {
        if (images_filename != null && images_filename.length() > 0) {
            ArrayList<String> filenames = LeafUtility.splitStringToArrayList(images_filename);
            if (filenames.size() > 0) {
                for (int i=0; i<filenames.size(); i++) {
                    // Each name is appended directly to F.ANNOUNCEMENTPHOTO_FOLDER_PATH, and only
                    // existing files are deleted. Names with no file on disk are skipped silently.
                    File tempFile = new File(F.ANNOUNCEMENTPHOTO_FOLDER_PATH + filenames.get(i));
                    if (tempFile.exists()) {
                        F.log("Delete announcement photo " + tempFile.getAbsolutePath());
                        tempFile.delete();
                    }
                }
            }
        }

        if (pdf_filename != null && pdf_filename.length() > 0) {
            ArrayList<String> filenames = LeafUtility.splitStringToArrayList(pdf_filename);
            if (filenames.size() > 0) {
                for (int i=0; i<filenames.size(); i++) {
                    // PDF names are resolved against the same F.ANNOUNCEMENTPHOTO_FOLDER_PATH
                    // folder as the photos.
                    File tempFile = new File(F.ANNOUNCEMENTPHOTO_FOLDER_PATH + filenames.get(i));
                    if (tempFile.exists()) {
                        F.log("Delete announcement pdf " + tempFile.getAbsolutePath());
                        tempFile.delete();
                    }
                }
            }
        }

        DB db = DB.getInstance(context);
        // The deleted = 0 condition means a repeated call changes nothing in the table. The field
        // below is set to 1 regardless.
        db.executeWithTransaction("UPDATE announcements SET deleted = 1 WHERE deleted = 0 AND announcementid = '"+announcementid+"'");
        deleted = 1;
    }

    /**
     * Only the row flag and field go back to 0. Files removed by delete stay removed.
     */
    public void undelete(Context context) {
        DB db = DB.getInstance(context);
        db.executeWithTransaction("UPDATE announcements SET deleted = 0 WHERE deleted = 1 AND announcementid = '"+announcementid+"'");
        deleted = 0;
    }

    /**
     * Builds one REPLACE statement from the current fields. String values pass through
     * DB.escapeSql inside single quotes. The column list and VALUES list must stay in the same
     * order, and a new field needs edits here, in getUpdateQuery and in the cursor constructor.
     * sent is written as the literal 1. JSON-only fields such as feedback_status_available,
     * feedback_categories_change, feedback_is_overdue and feedback_can_mark_resolved have no
     * column.
     */
    public String getInsertQuery() {
        String sql = "REPLACE INTO announcements (announcementid, byuserid, togroupid, title, label, label_color, content, images_filename, pdf_filename, date, lastupdate, read, sent, newstype, notice_touserid, chat_enabled, id_feedback_category, feedback_category_name, feedback_status, feedback_status_translated, feedback_status_date, feedback_can_change_status, feedback_house_unitid, feedback_ticket_number, feedback_rating, feedback_rating_comment,feedback_ask_resolved, feedback_ask_rating_if_status, feedback_auto_resolved_hours, feedback_summary, feedback_summary_filename, feedback_can_change_summary, feedback_can_upload_summary_photo, feedback_can_upload_summary_file_extension, feedback_job_scope_title, feedback_job_scope_text, feedback_job_scope_button_text, feedback_job_scope_button_url, group_chat_enabled, group_chat_user_options_popup_enabled, group_chat_with_role, group_chat_button_text, notification_enabled, is_pinned, is_sticky, inner_webview_url, inner_webview_height, list_icon_url, is_feedback_module, button_url, button_title, feedback_severity, feedback_can_change_severity, flexible_ui_items, feedback_assigned_to_id_user, feedback_priority, feedback_due_date, feedback_id_asset, feedback_asset_name, feedback_id_maintenance_plan, feedback_maintenance_plan_name) VALUES ("+announcementid+", " + byuserid + ", " + togroupid + ", '" + DB.escapeSql(title) + "', '" + DB.escapeSql(label) + "', '" + DB.escapeSql(label_color) + "', '" + DB.escapeSql(content) + "', '" + DB.escapeSql(images_filename) + "', '" + DB.escapeSql(pdf_filename) + "', '" + DB.escapeSql(date) + "', '" + DB.escapeSql(lastupdate) + "', '" + read + "', 1, '" + DB.escapeSql(newstype) + "', " + notice_touserid + ", " + chat_enabled + ", " + id_feedback_category + ", '" + DB.escapeSql(feedback_category_name) + "', '" + DB.escapeSql(feedback_status) + "', '" + DB.escapeSql(feedback_status_translated) + "', '" + DB.escapeSql(feedback_status_date) + "', '" + feedback_can_change_status + "', '" + DB.escapeSql(feedback_house_unitid) + "', '" + DB.escapeSql(feedback_ticket_number) + "', '" + feedback_rating + "', '" + DB.escapeSql(feedback_rating_comment) + "', '" + feedback_ask_resolved + "', '" + DB.escapeSql(feedback_ask_rating_if_status) + "', '" + feedback_auto_resolved_hours + "', '" + DB.escapeSql(feedback_summary) + "', '" + DB.escapeSql(feedback_summary_filename) + "', '" + feedback_can_change_summary + "', '" + feedback_can_upload_summary_photo + "', '" + DB.escapeSql(feedback_can_upload_summary_file_extension) + "', '" + DB.escapeSql(feedback_job_scope_title) + "', '" + DB.escapeSql(feedback_job_scope_text) + "', '" + DB.escapeSql(feedback_job_scope_button_text) + "', '" + DB.escapeSql(feedback_job_scope_button_url) + "', '" + group_chat_enabled + "', '" + group_chat_user_options_popup_enabled + "', '" + DB.escapeSql(group_chat_with_role) + "', '" + DB.escapeSql(group_chat_button_text) + "','" + notification_enabled + "', '" + is_pinned + "', '" + is_sticky + "', '" + DB.escapeSql(inner_webview_url) + "', '" + inner_webview_height + "', '" + DB.escapeSql(list_icon_url) + "', '" + is_feedback_module + "', '" + DB.escapeSql(button_url) + "', '" + DB.escapeSql(button_title) + "', '" + DB.escapeSql(feedback_severity) + "', '" + feedback_can_change_severity + "', '" + DB.escapeSql(flexible_ui_items) + "', '" + DB.escapeSql(feedback_assigned_to_id_user) + "', '" + DB.escapeSql(feedback_priority) + "', '" + DB.escapeSql(feedback_due_date) + "', '" + DB.escapeSql(feedback_id_asset) + "', '" + DB.escapeSql(feedback_asset_name) + "', '" + DB.escapeSql(feedback_id_maintenance_plan) + "', '" + DB.escapeSql(feedback_maintenance_plan_name) + "')";
        return sql;
    }

    /**
     * Sets the same columns as getInsertQuery, except announcementid, which is used only in the
     * WHERE clause, and read and sent, which this statement leaves as they are.
     */
    public String getUpdateQuery() {
        String sql = "UPDATE announcements SET byuserid = '" + byuserid + "', togroupid = '" + togroupid + "', title = '" + DB.escapeSql(title) + "', label = '" + DB.escapeSql(label) + "', label_color = '" + DB.escapeSql(label_color) + "', content = '" + DB.escapeSql(content) + "', images_filename = '" + DB.escapeSql(images_filename) + "', pdf_filename = '" + DB.escapeSql(pdf_filename) + "', date = '" + DB.escapeSql(date) + "', lastupdate = '" + DB.escapeSql(lastupdate) + "', newstype = '" + DB.escapeSql(newstype) + "', notice_touserid = '" + notice_touserid + "', chat_enabled = '" + chat_enabled + "', id_feedback_category = '" + id_feedback_category + "', feedback_category_name = '" + DB.escapeSql(feedback_category_name) + "', feedback_status = '" + DB.escapeSql(feedback_status) + "', feedback_status_translated = '" + DB.escapeSql(feedback_status_translated) + "', feedback_status_date = '" + DB.escapeSql(feedback_status_date) + "',feedback_can_change_status = '" + feedback_can_change_status + "', feedback_house_unitid = '" + DB.escapeSql(feedback_house_unitid) + "', feedback_ticket_number = '" + DB.escapeSql(feedback_ticket_number) + "', feedback_rating = '" + feedback_rating + "', feedback_rating_comment = '" + DB.escapeSql(feedback_rating_comment) + "', feedback_ask_resolved = '" + feedback_ask_resolved + "', feedback_ask_rating_if_status = '" + DB.escapeSql(feedback_ask_rating_if_status) + "', feedback_auto_resolved_hours = '" + feedback_auto_resolved_hours + "', feedback_summary = '" + DB.escapeSql(feedback_summary) + "', feedback_summary_filename = '" + DB.escapeSql(feedback_summary_filename) + "', feedback_can_change_summary = '" + feedback_can_change_summary + "', feedback_can_upload_summary_photo = '" + feedback_can_upload_summary_photo + "', feedback_can_upload_summary_file_extension = '" + DB.escapeSql(feedback_can_upload_summary_file_extension) + "', feedback_job_scope_title = '" + DB.escapeSql(feedback_job_scope_title) + "', feedback_job_scope_text = '" + DB.escapeSql(feedback_job_scope_text) + "', feedback_job_scope_button_text = '" + DB.escapeSql(feedback_job_scope_button_text) + "', feedback_job_scope_button_url = '" + DB.escapeSql(feedback_job_scope_button_url) + "', group_chat_enabled = '" + group_chat_enabled + "', group_chat_user_options_popup_enabled = '" + group_chat_user_options_popup_enabled + "', group_chat_with_role = '" + DB.escapeSql(group_chat_with_role) + "', group_chat_button_text = '" + DB.escapeSql(group_chat_button_text) + "',  notification_enabled = '" + notification_enabled + "', is_pinned = '" + is_pinned + "', is_sticky = '" + is_sticky + "', inner_webview_url = '" + DB.escapeSql(inner_webview_url) + "', inner_webview_height = '" + inner_webview_height + "', list_icon_url = '" + DB.escapeSql(list_icon_url) + "', is_feedback_module = '" + is_feedback_module + "', button_url = '" + DB.escapeSql(button_url) + "', button_title = '" + DB.escapeSql(button_title) + "', feedback_severity = '" + DB.escapeSql(feedback_severity) + "', feedback_can_change_severity = '" + feedback_can_change_severity + "', flexible_ui_items = '" + DB.escapeSql(flexible_ui_items) + "', feedback_assigned_to_id_user = '" + DB.escapeSql(feedback_assigned_to_id_user) + "', feedback_priority = '" + DB.escapeSql(feedback_priority) + "', feedback_due_date = '" + DB.escapeSql(feedback_due_date) + "', feedback_id_asset = '" + DB.escapeSql(feedback_id_asset) + "', feedback_asset_name = '" + DB.escapeSql(feedback_asset_name) + "', feedback_id_maintenance_plan = '" + DB.escapeSql(feedback_id_maintenance_plan) + "', feedback_maintenance_plan_name = '" + DB.escapeSql(feedback_maintenance_plan_name) + "' WHERE announcementid = '" + announcementid + "'";
        return sql;
    }

    /**
     * The label is prepended with no separator. The draft marker goes between the label and the
     * title only when sent is 0. Example: label "X", sent 0, title "Y" gives "X[" plus the draft
     * string plus "] Y".
     */
    public String getTitlePlusLabel(Context context) {
        String temp = (sent == 0 ? "["+context.getString(R.string.draft)+"] " : "") + title;
        if (label != null && label.length() > 0) {
            temp = label + temp;
        }
        return temp;
    }

    /**
     * Fills line templates from jsonArray by replacing %name% placeholders with this
     * announcement's values. It always returns a six-element array, with null for positions that
     * have no template or whose template failed. Templates past the sixth are still processed but
     * not stored.
     */
    public String[] getCustomDisplayLines(Context context, JSONArray jsonArray) {
        String listitem_line1 = null;
        String listitem_line2 = null;
        String listitem_line4 = null;
        String listitem_line5 = null;
        String listitem_line6 = null;
        String listitem_line7 = null;

        if (jsonArray != null && jsonArray.length() > 0) {

            for (int l=0; l< jsonArray.length(); l++) {
                try {
                    String temp = jsonArray.getString(l);

                    String nicedate = "";
                    // The date string conversions run only when the template uses them, so
                    // templates without these placeholders skip that work.
                    if (temp.contains("%nicedate%")) {
                        nicedate = F.convertSqlDateTimeToDateString(context, date);
                    }

                    String time = "";
                    if (temp.contains("%time%")) {
                        time = F.convertSqlDateTimeToTimeString(context, date);
                    }

                    // Each replace is literal and applied in sequence to the result of the
                    // previous one. String.replace throws when a replacement value is null, for
                    // example feedback_asset_name on a cursor row without that column; the catch
                    // then leaves this line null.
                    temp = temp.replace("%title%", getTitlePlusLabel(context))
                            .replace("%feedback_ticket_number%", feedback_ticket_number)
                            .replace("%feedback_house_unitid%", feedback_house_unitid)
                            .replace("%feedback_priority%", feedback_priority)
                            .replace("%priority_translated%", context.getString(R.string.priority))
                            .replace("%feedback_due_date%", feedback_due_date)
                            .replace("%feedback_overdue%", (feedback_is_overdue == 1 ? context.getString(R.string.overdue) : ""))
                            .replace("%feedback_overdue_braces%", (feedback_is_overdue == 1 ? " (" + context.getString(R.string.overdue) + ")" : ""))
                            .replace("%feedback_asset_name%", feedback_asset_name)
                            .replace("%feedback_maintenance_plan_name%", feedback_maintenance_plan_name)
                            .replace("%feedback_category_name%", feedback_category_name)
                            .replace("%feedback_status_translated%", getFeedback_status_translated(context, true))
                            .replace("%feedback_status_translated_include_label%", context.getString(R.string.status) + ": " + getFeedback_status_translated(context, true))
                            .replace("%feedback_severity%", getFeedback_severity_translated(context))
                            .replace("%label%", label)
                            .replace("%newstype%", newstype)
                            .replace("%announcementid%", "" + announcementid)
                            .replace("%images_filename%", images_filename)
                            .replace("%date%", date)
                            .replace("%nicedate%", nicedate)
                            .replace("%time%", time)
                            .replace("%smartdate%", date_Smart)
                            .replace("%group_name%", (group != null && group.groupname != null ? group.groupname : ""));

                    // Template index maps to output position: 0 and 1 go to the first two lines,
                    // and indexes 2 to 5 fill listitem_line4 through listitem_line7.
                    if (l == 0) {
                        listitem_line1 = temp;
                    }
                    else if (l == 1) {
                        listitem_line2 = temp;
                    }
                    else if (l == 2) {
                        listitem_line4 = temp;
                    }
                    else if (l == 3) {
                        listitem_line5 = temp;
                    }
                    else if (l == 4) {
                        listitem_line6 = temp;
                    }
                    else if (l == 5) {
                        listitem_line7 = temp;
                    }
                }
                catch (Exception e) {
                    // A failing template is printed and skipped. Earlier and later templates are
                    // unaffected, since each iteration has its own try.
                    e.printStackTrace();
                }
            }
        }

        // The order here fixes the positions callers index into: line1, line2, then line4 to
        // line7.
        return new String[] {
                listitem_line1,
                listitem_line2,
                listitem_line4,
                listitem_line5,
                listitem_line6,
                listitem_line7

        };
    }

}
