/*
 * Describes one scheduled patrol route run for a group and date. It is loaded from JSON or from a
 * local table row and written back through an insert statement. The time checks rebuild today's
 * start and end from the _hi_with_tolerance strings rather than the stored epochs.
 * canStartPatrolNow combines the start flag, the starter id and that time window.
 * getPatrolJobStatus can first overwrite the status and starter fields in place from offline
 * start_patrol and end_patrol records, then maps the status string to display text, a color and an
 * icon.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import com.leaf.app.database.DB;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;

import java.util.Calendar;

import org.json.JSONObject;

public class DbNfcPatrolRouteLocal
{
    public String id_nfc_patrol_route_local;
    /**
     * Matched verbatim against for_date in the offline_nfc_touch_v2 lookups.
     */
    public String for_date;
    /**
     * Together with id_group, id_route and for_date, it picks out this run's rows in the
     * offline_nfc_touch_v2 lookups.
     */
    public int route_index;
    public int id_group;
    public int id_route;
    public String route_name;
    public long start_epoch;
    /**
     * Of the time fields, the methods below read only the two _hi_with_tolerance strings and
     * start_time_formatted; the epochs are stored and inserted but not used in the time checks.
     */
    public String start_time_hi;
    public String start_time_formatted;
    public long start_epoch_with_tolerance;
    /**
     * Gets ":00" appended after today's date string and a space, so 21:45 gives "<today> 21:45:00"
     * before F.convertSqlDateTimeToDate is called.
     */
    public String start_time_hi_with_tolerance;
    public String start_time_formatted_with_tolerance;
    public long end_epoch;
    public String end_time_hi;
    public String end_time_formatted;
    public long end_epoch_with_tolerance;
    public String end_time_hi_with_tolerance;
    public String end_time_formatted_with_tolerance;
    public int tolerance_minute;
    public int length_minute;
    public int max_late_start_minute;
    public String checkpoints;

    /**
     * Empty means no status yet. getPatrolJobStatus compares it against fixed English values such
     * as "Started" and "Skipped", and its offline lookup may overwrite it.
     */
    public String nfc_patrol_status = "";
    /**
     * Compared with 1 in canStartPatrolNow and in the start-at branch of getPatrolJobStatus; any
     * other value blocks starting.
     */
    public int nfc_patrol_can_start_patrol = 0;
    public int nfc_patrol_started = 0;
    /**
     * canStartPatrolNow requires 0 here, and the offline start_patrol check in getPatrolJobStatus
     * overwrites it with Settings.userid.
     */
    public int nfc_patrol_started_by_id_user = 0;
    public String nfc_patrol_started_by_name = "";
    public String nfc_patrol_skipped_by_name = "";


    /**
     * Constructor
     */
    public DbNfcPatrolRouteLocal()
    {

    }


    /**
     * Create a DbNfcPatrolRouteLocal object from JSONObject
     */
    public static DbNfcPatrolRouteLocal fromJsonObject(JSONObject jsonObject)
    {
        try
        {
            DbNfcPatrolRouteLocal obj = new DbNfcPatrolRouteLocal();
            // All 28 keys are required. One missing or mistyped key makes a getter throw; the
            // trace is printed and null is returned.
            obj.id_nfc_patrol_route_local = jsonObject.getString("id_nfc_patrol_route_local");
            obj.for_date = jsonObject.getString("for_date");
            obj.route_index = jsonObject.getInt("route_index");
            obj.id_group = jsonObject.getInt("id_group");
            obj.id_route = jsonObject.getInt("id_route");
            obj.route_name = jsonObject.getString("route_name");
            obj.start_epoch = jsonObject.getLong("start_epoch");
            obj.start_time_hi = jsonObject.getString("start_time_hi");
            obj.start_time_formatted = jsonObject.getString("start_time_formatted");
            obj.start_epoch_with_tolerance = jsonObject.getLong("start_epoch_with_tolerance");
            obj.start_time_hi_with_tolerance = jsonObject.getString("start_time_hi_with_tolerance");
            obj.start_time_formatted_with_tolerance = jsonObject.getString("start_time_formatted_with_tolerance");
            obj.end_epoch = jsonObject.getLong("end_epoch");
            obj.end_time_hi = jsonObject.getString("end_time_hi");
            obj.end_time_formatted = jsonObject.getString("end_time_formatted");
            obj.end_epoch_with_tolerance = jsonObject.getLong("end_epoch_with_tolerance");
            obj.end_time_hi_with_tolerance = jsonObject.getString("end_time_hi_with_tolerance");
            obj.end_time_formatted_with_tolerance = jsonObject.getString("end_time_formatted_with_tolerance");
            obj.tolerance_minute = jsonObject.getInt("tolerance_minute");
            obj.length_minute = jsonObject.getInt("length_minute");
            obj.max_late_start_minute = jsonObject.getInt("max_late_start_minute");
            obj.checkpoints = jsonObject.getString("checkpoints");
            obj.nfc_patrol_status = jsonObject.getString("nfc_patrol_status");
            obj.nfc_patrol_can_start_patrol = jsonObject.getInt("nfc_patrol_can_start_patrol");
            obj.nfc_patrol_started = jsonObject.getInt("nfc_patrol_started");
            obj.nfc_patrol_started_by_id_user = jsonObject.getInt("nfc_patrol_started_by_id_user");
            obj.nfc_patrol_started_by_name = jsonObject.getString("nfc_patrol_started_by_name");
            obj.nfc_patrol_skipped_by_name = jsonObject.getString("nfc_patrol_skipped_by_name");

            return obj;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }


    public static DbNfcPatrolRouteLocal fromCursor(Cursor cursor)
    {
        try
        {
            // Every column is read without an index check. Any exception raised while reading is
            // caught and printed and null is returned, so callers must handle null.
            DbNfcPatrolRouteLocal obj = new DbNfcPatrolRouteLocal();
            obj.id_nfc_patrol_route_local = cursor.getString(cursor.getColumnIndex("id_nfc_patrol_route_local"));
            obj.for_date = cursor.getString(cursor.getColumnIndex("for_date"));
            obj.route_index = cursor.getInt(cursor.getColumnIndex("route_index"));
            obj.id_group = cursor.getInt(cursor.getColumnIndex("id_group"));
            obj.id_route = cursor.getInt(cursor.getColumnIndex("id_route"));
            obj.route_name = cursor.getString(cursor.getColumnIndex("route_name"));
            obj.start_epoch = cursor.getLong(cursor.getColumnIndex("start_epoch"));
            obj.start_time_hi = cursor.getString(cursor.getColumnIndex("start_time_hi"));
            obj.start_time_formatted = cursor.getString(cursor.getColumnIndex("start_time_formatted"));
            obj.start_epoch_with_tolerance = cursor.getLong(cursor.getColumnIndex("start_epoch_with_tolerance"));
            obj.start_time_hi_with_tolerance = cursor.getString(cursor.getColumnIndex("start_time_hi_with_tolerance"));
            obj.start_time_formatted_with_tolerance = cursor.getString(cursor.getColumnIndex("start_time_formatted_with_tolerance"));
            obj.end_epoch = cursor.getLong(cursor.getColumnIndex("end_epoch"));
            obj.end_time_hi = cursor.getString(cursor.getColumnIndex("end_time_hi"));
            obj.end_time_formatted = cursor.getString(cursor.getColumnIndex("end_time_formatted"));
            obj.end_epoch_with_tolerance = cursor.getLong(cursor.getColumnIndex("end_epoch_with_tolerance"));
            obj.end_time_hi_with_tolerance = cursor.getString(cursor.getColumnIndex("end_time_hi_with_tolerance"));
            obj.end_time_formatted_with_tolerance = cursor.getString(cursor.getColumnIndex("end_time_formatted_with_tolerance"));
            obj.tolerance_minute = cursor.getInt(cursor.getColumnIndex("tolerance_minute"));
            obj.length_minute = cursor.getInt(cursor.getColumnIndex("length_minute"));
            obj.max_late_start_minute = cursor.getInt(cursor.getColumnIndex("max_late_start_minute"));
            obj.checkpoints = cursor.getString(cursor.getColumnIndex("checkpoints"));
            obj.nfc_patrol_status = cursor.getString(cursor.getColumnIndex("nfc_patrol_status"));
            obj.nfc_patrol_can_start_patrol = cursor.getInt(cursor.getColumnIndex("nfc_patrol_can_start_patrol"));
            obj.nfc_patrol_started = cursor.getInt(cursor.getColumnIndex("nfc_patrol_started"));
            obj.nfc_patrol_started_by_id_user = cursor.getInt(cursor.getColumnIndex("nfc_patrol_started_by_id_user"));
            obj.nfc_patrol_started_by_name = cursor.getString(cursor.getColumnIndex("nfc_patrol_started_by_name"));
            obj.nfc_patrol_skipped_by_name = cursor.getString(cursor.getColumnIndex("nfc_patrol_skipped_by_name"));

            return obj;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public String getInsertQueryString()
    {
        // Values follow the column list position by position, so a new column must be added at the
        // same place in both halves. The epoch longs skip DB.escapeSql, and
        // nfc_patrol_can_start_patrol is the only value not wrapped in quotes; every other value,
        // ints included, is quoted.
        return "INSERT INTO nfc_patrol_route_local (" +
                "id_nfc_patrol_route_local, " +
                "for_date, " +
                "route_index, " +
                "id_group, " +
                "id_route, " +
                "route_name, " +
                "start_epoch, " +
                "start_time_hi, " +
                "start_time_formatted, " +
                "start_epoch_with_tolerance, " +
                "start_time_hi_with_tolerance, " +
                "start_time_formatted_with_tolerance, " +
                "end_epoch, " +
                "end_time_hi, " +
                "end_time_formatted, " +
                "end_epoch_with_tolerance, " +
                "end_time_hi_with_tolerance, " +
                "end_time_formatted_with_tolerance, " +
                "tolerance_minute, " +
                "length_minute, " +
                "max_late_start_minute, " +
                "checkpoints, " +
                "nfc_patrol_status, " +
                "nfc_patrol_can_start_patrol, " +
                "nfc_patrol_started, " +
                "nfc_patrol_started_by_id_user, " +
                "nfc_patrol_started_by_name, " +
                "nfc_patrol_skipped_by_name" +
                ") VALUES (" +
                "'" + DB.escapeSql(this.id_nfc_patrol_route_local) + "', " +
                "'" + DB.escapeSql(this.for_date) + "', " +
                "'" + DB.escapeSql(this.route_index) + "', " +
                "'" + DB.escapeSql(this.id_group) + "', " +
                "'" + DB.escapeSql(this.id_route) + "', " +
                "'" + DB.escapeSql(this.route_name) + "', " +
                "'" + this.start_epoch + "', " +
                "'" + DB.escapeSql(this.start_time_hi) + "', " +
                "'" + DB.escapeSql(this.start_time_formatted) + "', " +
                "'" + this.start_epoch_with_tolerance + "', " +
                "'" + DB.escapeSql(this.start_time_hi_with_tolerance) + "', " +
                "'" + DB.escapeSql(this.start_time_formatted_with_tolerance) + "', " +
                "'" + this.end_epoch + "', " +
                "'" + DB.escapeSql(this.end_time_hi) + "', " +
                "'" + DB.escapeSql(this.end_time_formatted) + "', " +
                "'" + this.end_epoch_with_tolerance + "', " +
                "'" + DB.escapeSql(this.end_time_hi_with_tolerance) + "', " +
                "'" + DB.escapeSql(this.end_time_formatted_with_tolerance) + "', " +

                "'" + DB.escapeSql(this.tolerance_minute) + "', " +
                "'" + DB.escapeSql(this.length_minute) + "', " +
                "'" + DB.escapeSql(this.max_late_start_minute) + "', " +
                "'" + DB.escapeSql(this.checkpoints) + "', " +
                "'" + DB.escapeSql(this.nfc_patrol_status) + "', " +
                this.nfc_patrol_can_start_patrol + ", " +
                "'" + DB.escapeSql(this.nfc_patrol_started) + "', " +
                "'" + DB.escapeSql(this.nfc_patrol_started_by_id_user) + "', " +
                "'" + DB.escapeSql(this.nfc_patrol_started_by_name) + "', " +
                "'" + DB.escapeSql(this.nfc_patrol_skipped_by_name) + "')";
    }

    /**
     * Return the end date's time but in the date of today Epoch
     */
    public long getEndDateEpoch() {
        // Both times are built on today's date rather than for_date, so the result is today's end
        // time even for a row of another date.
        java.util.Date dateStartTime = F.convertSqlDateTimeToDate(F.getSqlDateString() + " " + this.start_time_hi_with_tolerance + ":00");
        long startTime = dateStartTime.getTime();
        java.util.Date dateEndTime = F.convertSqlDateTimeToDate(F.getSqlDateString() + " " + this.end_time_hi_with_tolerance + ":00");
        long endTime = dateEndTime.getTime();
        // Example: start 22:00 and end 02:00 give an end earlier than the start, so 86,400,000 ms
        // is added and the end becomes 02:00 tomorrow, four hours after the start.
        if (endTime < startTime) {
            endTime += (24 * 60 * 60 * 1000);  //for overnight patrol's endtime that might past 12am, ie. date will be next day
        }
        return endTime;
    }

    /**
     * This will return true if patrol job is finished (ie. Now has past endtime)
     */
    public boolean isPatrolOver() {
        Calendar calNow = Calendar.getInstance();
        // True only once now is strictly later than the end from getEndDateEpoch, including its
        // overnight shift.
        return (this.getEndDateEpoch() < calNow.getTime().getTime());
    }

    /**
     * This will return true if now is within [start time with tolerance] to [end time with tolerance].
     */
    public boolean isWithinToleranceStartTimeAndEndTime()
    {
        Calendar calNow = Calendar.getInstance();
        // The start is built as in getEndDateEpoch but gets no day shift, while the end comes from
        // getEndDateEpoch, so an overnight end is already pushed into tomorrow.
        java.util.Date dateStartTime = F.convertSqlDateTimeToDate(F.getSqlDateString() + " " + this.start_time_hi_with_tolerance + ":00");
        // The window is start-inclusive and end-exclusive: now equal to the start passes, now
        // equal to the end fails. Each outcome is logged with the time strings that were compared.
        if (dateStartTime.getTime() <= calNow.getTime().getTime())
        {
            if(this.getEndDateEpoch() > calNow.getTime().getTime())
            {
                F.log("DbNfcPatrolRouteLocal: in start_time_hi_with_tolerance " + this.start_time_hi_with_tolerance + " OK & in end_time_hi_with_tolerance " + this.end_time_hi_with_tolerance + " OK. return true");
                return true;
            }
            else
            {
                F.log("DbNfcPatrolRouteLocal: NOT in end_time_hi_with_tolerance " + this.end_time_hi_with_tolerance);
            }
        }
        else
        {
            F.log("DbNfcPatrolRouteLocal: NOT in start_time_hi_with_tolerance " + this.start_time_hi_with_tolerance);
        }
        return false;
    }


    /**
     * This will determine if can start patrol NOW
     */
    public boolean canStartPatrolNow()
    {
        // The flags are checked before the time window, so the date conversion and its logging run
        // only for routes that may start and have no starter. Example: flag 1, starter 0 and now
        // inside the window give true, while any nonzero starter id gives false.
        if(this.nfc_patrol_can_start_patrol == 1 && this.nfc_patrol_started_by_id_user == 0)
        {
            if(isWithinToleranceStartTimeAndEndTime())
                return true;
        }

        return false;
    }


    /**
     * Inner, non-static class, so each instance needs an enclosing DbNfcPatrolRouteLocal, which
     * getPatrolJobStatus supplies implicitly.
     */
    public class StatusColorIcon {
        public String status;
        public int color;
        /**
         * A drawable resource id; 0 is passed where the status gets no icon.
         */
        public int iconResId;
        public StatusColorIcon(String status, int color, int iconResId) {
            this.status = status;
            this.color = color;
            this.iconResId = iconResId;
        }
    }


    /**
     * Return the status text, color and icon
     */
    public StatusColorIcon getPatrolJobStatus(Context context, boolean showBy, boolean multiline, boolean ignoreCheckpointTotal, boolean queryDb, boolean surroundQueryWithTransaction)
    {
        // With queryDb false the stored status is mapped as it is. With true, offline records may
        // first change nfc_patrol_status and the starter fields on this object.
        if(queryDb) {
            DB db = DB.getInstance(context);
            try {
                // The transaction calls are made only when surroundQueryWithTransaction is true.
                // endTransaction sits in finally so it runs even when a query throws, and
                // setTransactionSuccessful is reached only if both lookups finish.
                if (surroundQueryWithTransaction) {
                    db.beginTransaction(false);
                }

                //Check if local db have start patrol record
                {
                    // Matches by group, date, route and route index; only the row count is used,
                    // and the columns are never read.
                    String sql = "SELECT * FROM offline_nfc_touch_v2 WHERE id_group = '" + this.id_group
                            + "' AND for_date = '" + DB.escapeSql(this.for_date)
                            + "' AND id_route = '" + this.id_route
                            + "' AND route_index = '" + this.route_index
                            + "' AND action = 'start_patrol' ";
                    Cursor cursor = db.rawQuery(sql);
                    int total = cursor.getCount();

                    if (total > 0) {
                        F.log("PatrolV2: found offline start_patrol record for this route");

                        this.nfc_patrol_status = "Started";

                        //by
                        if (Settings.nfc_patrol_can_change_patrol_by_name == 1 && Settings.nfc_patrol_person_name.length() > 0) {
                            this.nfc_patrol_started_by_name = Settings.nfc_patrol_person_name;
                        } else {
                            this.nfc_patrol_started_by_name = Settings.legalname;   //use the user's legal name
                        }
                        this.nfc_patrol_started_by_id_user = Settings.userid;
                    }
                    cursor.close();
                }



                //if completed. Check if local db have end patrol record
                {
                    // Runs after the start check, so an end_patrol record wins and both records
                    // together leave "Ended". The starter fields set above stay in place for the
                    // "by" text.
                    String sql = "SELECT * FROM offline_nfc_touch_v2 WHERE id_group = '" + this.id_group
                            + "' AND for_date = '" + DB.escapeSql(this.for_date)
                            + "' AND id_route = '" + this.id_route
                            + "' AND route_index = '" + this.route_index
                            + "' AND action = 'end_patrol' ";
                    Cursor cursor = db.rawQuery(sql);
                    int total = cursor.getCount();

                    if (total > 0) {
                        F.log("PatrolV2: found offline end_patrol record for this route");

                        this.nfc_patrol_status = "Ended";
                    }
                    cursor.close();
                }


                if (surroundQueryWithTransaction) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (surroundQueryWithTransaction) {
                    db.endTransaction();
                }
            }
        }

        // Each known status picks a string resource, a color and an icon. "Ended" from the offline
        // check and "Completed" share the completed display.
        if(this.nfc_patrol_status.equals("Not Attended")){
            return new StatusColorIcon(context.getString(R.string.not_attended), Color.RED, R.drawable.icon_cross2);
        }else if(this.nfc_patrol_status.equals("Skipped")){
            // multiline picks a newline or a space between the status and the by_x text. The
            // separator is appended even when showBy is false.
            return new StatusColorIcon(
                    context.getString(R.string.skipped)
                            + (!multiline ? " " : "\n")
                            + (showBy ? context.getString(R.string.by_x, this.nfc_patrol_skipped_by_name) : ""),
                    Color.RED, R.drawable.icon_cross2);
        }else if(this.nfc_patrol_status.equals("Ended") || this.nfc_patrol_status.equals("Completed")){
            return new StatusColorIcon(
                    context.getString(R.string.completed)
                            + (!multiline ? " " : "\n")
                            + (showBy ? context.getString(R.string.by_x, this.nfc_patrol_started_by_name) : ""),
                    context.getResources().getColor(R.color.darkgreen), R.drawable.icon_tick_green);
        }else if(this.nfc_patrol_status.equals("Ended (Incomplete)")){
            return new StatusColorIcon(
                    context.getString(R.string.ended_but_incomplete)
                            + (!multiline ? " " : "\n")
                            + (showBy ? context.getString(R.string.by_x, this.nfc_patrol_started_by_name) : ""),
                    context.getResources().getColor(R.color.darkgreen), R.drawable.icon_tick_green);
        }else if(this.nfc_patrol_status.equals("Not Finished")){
            return new StatusColorIcon(
                    context.getString(R.string.not_finished)
                            + (!multiline ? " " : "\n")
                            + (showBy ? context.getString(R.string.by_x, this.nfc_patrol_started_by_name) : ""),
                    Color.RED, R.drawable.icon_cross2);
        }else if(this.nfc_patrol_status.equals("Started")){
            return new StatusColorIcon(
                    context.getString(R.string.already_started)
                            + (!multiline ? " " : "\n")
                            + (showBy ? context.getString(R.string.by_x, this.nfc_patrol_started_by_name) : ""),
                    Color.BLUE, 0);
        }else if(this.nfc_patrol_status.length() == 0){
            // With no status and ignoreCheckpointTotal false the result is always not started.
            // With it true, the route shows start now when canStartPatrolNow passes, or start at
            // its formatted start time when only the start flag is 1.
            if(ignoreCheckpointTotal && canStartPatrolNow()){
                return new StatusColorIcon(context.getString(R.string.start_now), context.getResources().getColor(R.color.darkgreen), R.drawable.arrow_right);
            }else if(ignoreCheckpointTotal && this.nfc_patrol_can_start_patrol == 1){
                return new StatusColorIcon(
                        context.getString(R.string.start_at_x, (!multiline ? " " : "\n") + this.start_time_formatted),
                        Color.BLACK, R.drawable.clock);
            }else{
                return new StatusColorIcon(context.getString(R.string.not_started), Color.BLACK, 0);
            }
        }else{
            // Any other status string is shown verbatim in black with no icon.
            return new StatusColorIcon(this.nfc_patrol_status, Color.BLACK, 0);
        }
    }
}
