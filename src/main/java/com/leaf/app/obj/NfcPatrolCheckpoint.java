/*
 * Holds one checkpoint of a patrol route parsed from JSON and works out how it should be displayed
 * as a status text, a colour and an icon. getStatus can first overwrite the touch date, status and
 * extra status with an unsynced row from the local offline_nfc_touch_v2 table. Those fields stay
 * changed on the object after the call. It then chooses a display case from nfc_touch_status,
 * canPatrol and the checkpoint and route time windows. The window checks join today's date string
 * with the start and end tolerance times plus ":00", and push the end forward one day when it
 * falls before the start.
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

public class NfcPatrolCheckpoint {

    /**
     * Position of this checkpoint in its route, supplied by the caller; getStatus uses it to match
     * local offline rows.
     */
    public int checkpoint_index;
    public boolean is_last_checkpoint = false;
    public int id_tag;
    public String tag_name;
    public String uid;
    public int is_faulty;
    public String faulty_date;
    public int is_possible_faulty;
    public String possible_faulty_date;
    public long epoch;
    public String time_hi, time_formatted;
    public long start_epoch_with_tolerance;
    public String start_time_hi_with_tolerance, start_time_formatted_with_tolerance;
    public long end_epoch_with_tolerance;
    public String end_time_hi_with_tolerance, end_time_formatted_with_tolerance;
    /**
     * The value "0000-00-00 00:00:00" in nfc_touch_date is what canPatrol treats as not yet
     * touched.
     */
    public String nfc_touch_date, nfc_touch_lat, nfc_touch_lng;
    public int nfc_touch_by_id_user;
    public int nfc_touch_can_skip = 1;
    /**
     * Both default to 1; nfc_touch_can_skip is always overwritten by fromJsonObject, while
     * nfc_touch_can_late_patrol keeps 1 when the key is absent.
     */
    public int nfc_touch_can_late_patrol = 1;
    public boolean is_late_patrol = false;
    /**
     * getStatus branches on "Completed" and "Not Touched"; any other non-empty value, such as
     * "Skipped", is shown verbatim.
     */
    public String nfc_touch_status = "";
    public String nfc_touch_extra_status = "";

    public NfcPatrolCheckpoint(){}

    /**
     * Every key except nfc_touch_can_late_patrol is read with a getter that throws when the key is
     * missing or has the wrong type; the exception is printed and null is returned, so callers
     * must check for null. The index and the last flag are not in the JSON and come from the
     * caller.
     */
    public static NfcPatrolCheckpoint fromJsonObject(JSONObject json, int checkpoint_index, boolean is_last_checkpoint) {
        try {
            NfcPatrolCheckpoint obj = new NfcPatrolCheckpoint();
            obj.checkpoint_index = checkpoint_index;
            obj.is_last_checkpoint = is_last_checkpoint;
            obj.id_tag = json.getInt("id_tag");
            obj.tag_name = json.getString("tag_name");
            obj.uid = json.getString("uid");
            obj.is_faulty = json.getInt("is_faulty");
            obj.faulty_date = json.getString("faulty_date");
            obj.is_possible_faulty = json.getInt("is_faulty");
            obj.possible_faulty_date = json.getString("possible_faulty_date");
            obj.epoch = json.getLong("epoch");
            obj.time_hi = json.getString("time_hi");
            obj.time_formatted = json.getString("time_formatted");
            obj.start_epoch_with_tolerance = json.getLong("start_epoch_with_tolerance");
            obj.start_time_hi_with_tolerance = json.getString("start_time_hi_with_tolerance");
            obj.start_time_formatted_with_tolerance = json.getString("start_time_formatted_with_tolerance");
            obj.end_epoch_with_tolerance = json.getLong("end_epoch_with_tolerance");
            obj.end_time_hi_with_tolerance = json.getString("end_time_hi_with_tolerance");
            obj.end_time_formatted_with_tolerance = json.getString("end_time_formatted_with_tolerance");
            obj.nfc_touch_date = json.getString("nfc_touch_date");
            obj.nfc_touch_by_id_user = json.getInt("nfc_touch_by_id_user");
            obj.nfc_touch_can_skip = json.getInt("nfc_touch_can_skip");
            // Optional key: a missing value means late patrol is allowed.
            obj.nfc_touch_can_late_patrol = json.optInt("nfc_touch_can_late_patrol", 1);
            obj.nfc_touch_status = json.getString("nfc_touch_status");
            obj.nfc_touch_extra_status = json.getString("nfc_touch_extra_status");
            obj.nfc_touch_lat = json.getString("nfc_touch_lat");
            obj.nfc_touch_lng = json.getString("nfc_touch_lng");
            return obj;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Non-static inner class, so it can only be created through a checkpoint instance; an
     * iconResId of 0 means no icon.
     */
    public class StatusColorIcon {
        public String status;
        public int color;
        public int iconResId;
        public StatusColorIcon(String status, int color, int iconResId){
            this.status = status;
            this.color = color;
            this.iconResId = iconResId;
        }
    }
    /**
     * With includeLocalRecord false no database access happens and the fields from JSON are used
     * as they are. useTransaction only controls whether this method opens and ends its own
     * transaction around the read.
     */
    public StatusColorIcon getStatus(Context context, DbNfcPatrolRouteLocal route, boolean includeLocalRecord, boolean useTransaction){
        F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). original nfc_touch_status="+nfc_touch_status);
        boolean has_local_record = false;
        if (includeLocalRecord){
            DB db = DB.getInstance(context);
            try {
                if (useTransaction) db.beginTransaction(false);
                // Matches the route's group, date, route id and route index plus this checkpoint's
                // index, limited to touch and skip actions.
                String sql = "SELECT * FROM offline_nfc_touch_v2 WHERE id_group = '"+route.id_group+"' " +
                        "AND for_date = '"+ DB.escapeSql(route.for_date) +"' " +
                        "AND id_route = '"+route.id_route+"' " +
                        "AND route_index = '"+route.route_index+"' " +
                        "AND checkpoint_index = "+ checkpoint_index +" " +
                        "AND (action = 'patrol_touch' OR action = 'skip_patrol_touch')";
                Cursor cursor = db.rawQuery(sql);
                F.log("PatrolV2: found offline patrol_touch record for this checkpoint");
                // When several rows match, only the first one is read.
                if (cursor.getCount() > 0){ // has offline record here (means not synced yet)
                    cursor.moveToFirst();

                    has_local_record = true;
                    // Overwrites the fields in place, so later code in this method and any later
                    // caller sees the local result instead of the server one.
                    nfc_touch_date = cursor.getString(cursor.getColumnIndex("datetime"));

                    String action = cursor.getString(cursor.getColumnIndex("action"));
                    if (action.equals("skip_patrol_touch")){
                        F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). found offline skip_patrol_touch record");
                        nfc_touch_status = "Skipped";
                        nfc_touch_extra_status = cursor.getString(cursor.getColumnIndex("skip_reason"));
                        // A skip reason is treated as a key into the JSON text in
                        // Settings.nfc_patrol_tag_problems. A non-empty mapped value replaces the
                        // reason; otherwise, or if parsing fails, the raw reason stays.
                        if (nfc_touch_extra_status != null && nfc_touch_extra_status.length() > 0) {
                            try {
                                JSONObject obj = new JSONObject(Settings.nfc_patrol_tag_problems);
                                if (obj.optString(nfc_touch_extra_status).length() > 0) {
                                    nfc_touch_extra_status = obj.optString(nfc_touch_extra_status);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). found offline patrol_touch record");
                        nfc_touch_status = "Completed";
                        // late_reason may be null; the check before building the suffix handles
                        // that.
                        nfc_touch_extra_status = cursor.getString(cursor.getColumnIndex("late_reason"));
                    }
                }
                cursor.close();

                if (useTransaction) db.setTransactionSuccessful();
            } finally {
                // The finally block ends the transaction even when the query throws.
                if (useTransaction) db.endTransaction();
            }
        }

        // Example: an extra status of "  Tag broken " gives "\nTag broken". With a local record
        // the bracketed unreported label is added, even to an empty suffix, and then lands on the
        // status line itself.
        String final_nfc_touch_extra_status_append = "";
        if (nfc_touch_extra_status != null && nfc_touch_extra_status.length() > 0){
            final_nfc_touch_extra_status_append = "\n"+ nfc_touch_extra_status.trim();
        }

        if (has_local_record) final_nfc_touch_extra_status_append += " ("+context.getString(R.string.unreported)+")";
        if (nfc_touch_status.equals("Completed")){
            F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). final Status = Completed");
            // Completed shows the label, then "@ " and the touch time converted from
            // nfc_touch_date, in dark green with a tick.
            return new StatusColorIcon(
                    context.getString(R.string.completed)+
                            "\n@ " + F.convertSqlDateTimeToTimeString(context, nfc_touch_date)
                            + final_nfc_touch_extra_status_append,
                    context.getResources().getColor(R.color.darkgreen),
                    R.drawable.icon_tick_green);
        } else if (nfc_touch_status.equals("Not Touched")){

            // The branches are tried in order. Waiting needs the patrol started, canPatrol true
            // and now inside this checkpoint's window. Waiting (Late) needs the same, but past
            // this checkpoint's end, with late patrol allowed and the route window still open.
            // Otherwise the result is red Not Touched or a blank status.
            boolean can_patrol = canPatrol(route);
            boolean within_tolerance_range_time = isWithinToleranceStartTimeAndEndTime();

            boolean over_tolerance_end_time = isOverToleranceEndTime();

            F.log("route.nfc_patrol_started_by_id_user="+route.nfc_patrol_started_by_id_user+" ; cp.canPatrol()="+can_patrol + " ; cp.withinToleranceRange="+within_tolerance_range_time);
            // A started-by user id above 0 is the only test of whether the route patrol has been
            // started.
            if (route.nfc_patrol_started_by_id_user > 0 && can_patrol && within_tolerance_range_time){
                F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). final Status = Waiting");


                return new StatusColorIcon(
                        context.getString(R.string.waiting)+
                                        "\n"+ context.getString(R.string.before_x, end_time_formatted_with_tolerance) +
                                        final_nfc_touch_extra_status_append,
                        Color.BLUE,
                        R.drawable.clock);

            } else if (route.nfc_patrol_started_by_id_user > 0 && nfc_touch_can_late_patrol == 1 && can_patrol && over_tolerance_end_time && route.isWithinToleranceStartTimeAndEndTime()){
                // Example: checkpoint window 08:00–08:15, now 08:20, route window open until
                // 10:00, late patrol 1, patrol started: the first branch fails because the window
                // has passed, so this one returns Waiting (Late) with the checkpoint's end time.
                F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). final Status = Waiting (Late)");
                return new StatusColorIcon(
                        context.getString(R.string.waiting)+
                                " (" +context.getString(R.string.late) + ")" +
                                "\n"+ context.getString(R.string.before_x, end_time_formatted_with_tolerance) +
                                final_nfc_touch_extra_status_append,
                        Color.BLUE,
                        R.drawable.clock);
            } else if (isOverToleranceEndTime() || route.nfc_patrol_status.startsWith("Not Attended") || route.nfc_patrol_status.startsWith("Ended") || route.nfc_patrol_status.startsWith("Completed") ){
                // Reached when this checkpoint's end has passed, or when the route status starts
                // with Not Attended, Ended or Completed.
                F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). final Status = Not Touched");


                return new StatusColorIcon(
                    context.getString(R.string.not_touched)+
                    final_nfc_touch_extra_status_append,
                    Color.RED,
                    0
                );

            } else {
                F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). final Status = (blank)");
            }
            // Only the blank branch above falls through to here; every other branch returns
            // earlier.
            return new StatusColorIcon(
                    ""+final_nfc_touch_extra_status_append,
                    Color.BLACK,
                    0);
        } else {
            // other cause e.g. Tag Problems
            if (nfc_touch_status.length() > 0){
                // A skipped touch shows "Skipped" followed by its skip reason on the next line.
                F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). final Status = "+nfc_touch_status+" (follow string)");
                return new StatusColorIcon(
                        nfc_touch_status +
                                final_nfc_touch_extra_status_append,
                        Color.BLACK,
                        0
                );
            }
        }
        // Reached only when nfc_touch_status is empty.
        F.log("NfcPatrolCheckpoint: checkpoint_index="+checkpoint_index + ( is_last_checkpoint ? " (Last)":"" )+" getStatus(). final Status = (blank) default");
        return new StatusColorIcon(
                ""+final_nfc_touch_extra_status_append,
                Color.BLACK,
                0
        );
    }

    /**
     * True only when the touch is neither Completed nor Skipped, the date is the zero datetime,
     * the route status starts with neither Ended nor Completed, and now is inside the route's
     * window. This checkpoint's own window is not checked here.
     */
    public boolean canPatrol(DbNfcPatrolRouteLocal route){
        if (!nfc_touch_status.equals("Completed") && !nfc_touch_status.equals("Skipped") && nfc_touch_date.equals("0000-00-00 00:00:00")){	// empty nfc_touch_date means available
            if ( !route.nfc_patrol_status.startsWith("Ended") && !route.nfc_patrol_status.startsWith("Completed") ){ // can patrol
                if (!route.isWithinToleranceStartTimeAndEndTime()) {
                    F.log("canPatrol false due to out of start & end time range");
                    return false;
                }
                F.log("canPatrol true");
                return true;
            } else {
                F.log("canPatrol false due to patrol job ended");
            }
        } else {
            F.log("canPatrol false due to status");
        }
        return false;
    }

    /**
     * Example: start 23:50 and end 00:10 both fall on today's date, so end comes first and gains
     * 86,400,000 ms, moving it to 00:10 tomorrow.
     */
    public long getEndDateEpoch() {
        long start_epoch = F.convertSqlDateTimeToDate(F.getSqlDateString() + " " + start_time_hi_with_tolerance + ":00").getTime();
        long end_epoch = F.convertSqlDateTimeToDate(F.getSqlDateString() + " " + end_time_hi_with_tolerance + ":00").getTime();
        if (end_epoch < start_epoch) {
            end_epoch += 24 * 60 * 60 * 1000;
        }
        return end_epoch;
    }

    /**
     * Strictly after the end: at exactly the end millisecond this returns false.
     */
    public boolean isOverToleranceEndTime(){
        Calendar now = Calendar.getInstance();
        long end_epoch = getEndDateEpoch();
        if (end_epoch < now.getTime().getTime()){
            return true;
        }
        return false;
    }

    /**
     * The start is inclusive and the end exclusive. For a window of 08:00–08:15, a check at
     * 08:00:00 is true and a check at 08:15:00 is false.
     */
    public boolean isWithinToleranceStartTimeAndEndTime(){
        Calendar now = Calendar.getInstance();

        long start_epoch = F.convertSqlDateTimeToDate(F.getSqlDateString()+" "+ start_time_hi_with_tolerance +":00").getTime();
        long end_epoch = getEndDateEpoch();


        if ( start_epoch <= now.getTime().getTime() ) {	// within start time
            if (end_epoch > now.getTime().getTime()){
                // within end time
                F.log("DbNfcPatrolRouteLocal: in start_time_hi_with_tolerance "+ start_time_hi_with_tolerance+" OK & in end_time_hi_with_tolerance "+ end_time_hi_with_tolerance +" OK. return true");
                return true;
            } else {
                F.log("DbNfcPatrolRouteLocal: NOT in end_time_hi_with_tolerance "+ end_time_hi_with_tolerance);
            }
        } else {
            F.log("DbNfcPatrolRouteLocal: NOT in start_time_hi_with_tolerance "+ start_time_hi_with_tolerance);
        }

        return false;
    }

}
