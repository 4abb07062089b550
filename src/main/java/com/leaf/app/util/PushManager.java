/*
 * Turns incoming push messages into local effects. Each receivedX handler first drops repeats,
 * either through the received_push table via isPushHandled (rows purged after 7 days) or through
 * its own static timestamp window of 2 to 5 seconds. It then refreshes data through API calls,
 * posts notifications through NotifyManager, or sets needToRefreshList-style flags that activities
 * read. Incoming SIP calls flow receivedSipCallFromFcm → receivedSipCall →
 * parseCallAttributesAndLaunchSipIn, which starts SIPInActivity or posts a full-screen
 * notification; a device already in a call rejects the new one instead. Panic events are written
 * to emergency_histories before a ring service starts. Outgoing pushes go through pushTo, which
 * calls a class looked up by reflection.
 */
package com.leaf.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.leaf.app.database.DB;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.iwantto.house.HouseAppointmentsActivity;
import com.leaf.app.iwantto.seasonpass.SeasonPassListActivity;
import com.leaf.app.obj.FacilityBooking;
import com.leaf.app.service.GetLocationService;
import com.leaf.app.service.SyncService;
import com.leaf.app.sip.SIPInActivity;
import com.leaf.app.sip.SIPOutActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members. The timestamp fields below live as long as the process, so every short
 * repeat window starts again at 0 after a restart.
 */
public class PushManager {
    /**
     * Message-type strings. Several handlers also build their isPushHandled keys from them; for
     * example, SipCall + cid gives "sipcall" followed by the call id.
     */
    public class PushKey {
        public static final String XmppHello = "hello";
        public static final String Chat = "chat";
        public static final String EmergencyChat = "emergency_chat";
        public static final String Announcement = "announcement";
        public static final String AnnouncementChat = "announcement_chat";
        public static final String CalendarEvent = "calendar-event";
        public static final String StoreReview = "review";
        public static final String TestPushResponse = "test-push";
        public static final String AppointmentRequest = "appointment";
        public static final String AppointmentChange = "appointment_change";
        public static final String GuestListReach = "guestlist_reach";
        public static final String GuestListInvite = "guestlist_invite";
        public static final String GuestListCancel = "guestlist_cancel";
        public static final String AccessCardUse = "access_card_use";
        public static final String VisitorIn = "visitor_in";
        public static final String VisitorOut = "visitor_out";
        public static final String FeedbackUpdate = "feedback_update";
        public static final String Friend = "friend";
        public static final String SipCall = "sipcall";
        public static final String SipResponse = "sipresp";
        public static final String GetLocation = "getlocation";
        public static final String SyncGroup = "syncgroup2";
        public static final String SyncGroup_Deprecated = "syncgroup";
        public static final String SyncBeacon = "syncbeacon";
        public static final String ShareEmergencyEvent = "share-event";
        public static final String NearbyPanic = "nearby-panic";
        public static final String Panic = "panic";
        public static final String LogCat = "logcat";
        public static final String LeafPoints = "leafpoints";
        public static final String SeasonPassBarcode = "season_pass_barcode";
        public static final String NewAccessCard = "new_access_card";
        public static final String SeasonPassStatus = "season_pass_status";
        public static final String SeasonPassRequest = "season_pass_request";
        public static final String BillingNotify = "billing_notify";
        public static final String RefreshSmartLock = "refresh_smartlock";

        public static final String NoeticAppointmentUpdate = "noetic_appointment_update";
        public static final String DigitalFormSubmissionUpdate = "digital_form_update";
        public static final String HomeServiceRequestUpdate = "home_service_request_update";
        public static final String ConfirmedFacilityBooking = "confirmed_facility_booking";
        public static final String InternalWebUrl = "internal_web_url";
        public static final String AppNewVersionUpdate = "app_new_version_update";
        public static final String OpenApp = "open_app";
        public static final String RefreshFacilityBooking = "refresh_facility_booking";
    }

    /**
     * Returns whether uniqueKey already has a row in received_push. With markHandled true, a first
     * sighting also inserts the row, so one call both tests and records. Example: the first call
     * with "sipcall42" and true returns false and inserts; the next returns true. With markHandled
     * false it only reads, as receivedSipCall does for the hangup key.
     */
    public static boolean isPushHandled(Context ctx, String uniqueKey, boolean markHandled) {
        DB db = DB.getInstance(ctx);
        boolean handled = false;
        try {
            db.beginTransaction();

            // The key is quoted into the statement after DB.escapeSql. Any matching row counts as
            // handled.
            Cursor c = db.rawQuery("SELECT * FROM received_push WHERE uniquekey = '" + DB.escapeSql(uniqueKey) + "'");
            if (c.getCount() > 0) { //push already handled, skip
                handled = true;
            }
            c.close();

            // The insert is skipped for a key already present. This keeps one row per key with its
            // first date, so the 7-day purge counts from the first receipt.
            if (!handled && markHandled) {
                db.execute("INSERT INTO received_push (uniquekey, date) VALUES ('" + DB.escapeSql(uniqueKey) + "', '" + LeafUtility.getSqlDateTimeString() + "')");
            }

            //delete push keys older than 7 days
            db.execute("DELETE FROM received_push WHERE date < datetime('now', '-7 days');");
            // Reached only when the query, insert and purge all finished without throwing. The
            // finally block calls endTransaction on both paths.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A key counts as handled only while its row survives the purge, so the same key arriving
        // more than 7 days later is processed again.
        return handled;
    }

    /**
     * Copies the flat string map of an FCM data message into the JSONObject shape that
     * parseCallAttributesAndLaunchSipIn reads. The web, exe and ready entries default to "0", and
     * sipaddress defaults to "".
     */
    public static void receivedSipCallFromFcm(Context ctx, Map<String, String> data) {
        JSONObject userNameObj = new JSONObject();
        String cid = data.get("cid");
        String userid = data.get("fromuserid");
        try {
            userNameObj.put("cid", cid);
            userNameObj.put("name", data.get("name"));
            userNameObj.put("fromuserid", userid);
            String web = F.mapGetOrDefault(data, "web", "0");
            userNameObj.put("web", web);
            String exe = F.mapGetOrDefault(data, "exe", "0");
            userNameObj.put("exe", exe);
            userNameObj.put("sipaddress", F.mapGetOrDefault(data, "sipaddress", ""));
            userNameObj.put("ready", F.mapGetOrDefault(data, "ready", "0"));
            // Only web or exe calls carry guard, group, video and visitor fields. For other calls
            // those keys stay out of the object, and the parser keeps its own defaults.
            if (web.equals("1") || exe.equals("1")) {
                userNameObj.put("fromguardid", data.get("fromguardid"));
                userNameObj.put("groupid", data.get("groupid"));
                userNameObj.put("video", data.get("video"));
                userNameObj.put("allowvisitor", data.get("allowvisitor"));
                userNameObj.put("allowvisitor_comp", data.get("allowvisitor_comp"));
                userNameObj.put("xmppaddress", data.get("xmppaddress"));
                userNameObj.put("hangup_once_allowvisitor", F.mapGetOrDefault(data, "hangup_once_allowvisitor", "0"));

                // The four video fields are copied only when video is "1". This matches the
                // parser, which also reads them only for a video call.
                if (data.get("video").equals("1")) {
                    userNameObj.put("videourl", F.mapGetOrDefault(data, "videourl", ""));
                    userNameObj.put("videolocalurl", F.mapGetOrDefault(data, "videolocalurl", ""));
                    userNameObj.put("videoc", F.mapGetOrDefault(data, "videoc", ""));
                    userNameObj.put("videotype", F.mapGetOrDefault(data, "videotype", ""));
                }

                // Visitor name and vehicle number are added only when present. When absent, the
                // parser's optString default of null reaches the intent.
                String vName = data.get("v_name");
                if (vName != null) {
                    userNameObj.put("v_name", vName);
                }
                String vVehicleNo = data.get("v_vehicleno");
                if (vVehicleNo != null) {
                    userNameObj.put("v_vehicleno", vVehicleNo);
                }
            }
            receivedSipCall(ctx, cid, userNameObj);
        } catch (Exception e) {
            e.printStackTrace();
            receivedSipCall(ctx, cid, null);
        }
    }

    /**
     * process the received sip call.
     *
     * @param userNameObj call attributes, or null to fetch them from the server
     */
    public static void receivedSipCall(final Context ctx, final String cid, final JSONObject userNameObj) {
        // The call key is marked first, so a repeated delivery of the same cid stops here, even if
        // the first delivery later failed to launch anything.
        if (isPushHandled(ctx, PushKey.SipCall + cid, true)) { //mark the key handled. subsequence same push will be ignored.
            F.log(PushKey.SipCall + " " + cid + " handled");
            return;
        }
        // This only reads the key. receivedSipResponse records "siphangup" + cid when a hangup
        // arrives, so a hangup that arrived before its call suppresses the ring.
        if (isPushHandled(ctx, "siphangup" + cid, false)) { //hangup already received for this call
            F.log(PushKey.SipCall + " " + cid + " already hungup previously");
            return;
        }

        F.log("SIPInActivity.getInstance()=" + SIPInActivity.getInstance());
        if (SIPInActivity.getInstance() != null) {
            F.log("SIPInActivity.getInstance().onResumeEpochSeconds=" + SIPInActivity.getInstance().onResumeEpochSeconds);
        }
        F.log("SIPOutActivity.getInstance()=" + SIPOutActivity.getInstance());
        if (SIPOutActivity.getInstance() != null) {
            F.log("SIPOutActivity.getInstance().onResumeEpochSeconds=" + SIPOutActivity.getInstance().onResumeEpochSeconds);
        }

        //a call activity resumed more than 15 mins ago is assumed to be no longer alive.
        long dayLiveLimit = F.getEpochSeconds() - 15 * 60;
        // A call screen counts only if it resumed within the last 900 seconds. Example: at 10000 s
        // the limit is 9100, so an activity resumed at 9500 counts and one resumed at 9000 does
        // not. && binds tighter than ||, so each activity is paired with its own null test.
        boolean inSippingActivity = (SIPInActivity.getInstance() != null && SIPInActivity.getInstance().onResumeEpochSeconds >= dayLiveLimit || SIPOutActivity.getInstance() != null && SIPOutActivity.getInstance().onResumeEpochSeconds >= dayLiveLimit);
        if (!inSippingActivity) {
            // Attributes carried by the push launch the call directly. A false result from the
            // parser falls through to the server lookup instead.
            if (userNameObj != null && parseCallAttributesAndLaunchSipIn(ctx, userNameObj)) {
                return;
            }

            //get more info at server.
            API.postAsync(ctx, "sip/check.php", "cid=" + cid, new API.APIResponseHandler() {
                // Runs when the reply arrives. On ap.ok(), the server's object goes through the
                // same parser as push attributes, so it must contain cid, name and fromuserid.
                @Override
                public void processResponse(API.APIResponse ap) {
                    if(ctx == null) return;

                    if (ap.ok()) {
                        parseCallAttributesAndLaunchSipIn(ctx, ap.obj);
                    }
                }
            });
        } else { //already sipping. reject it.
            // Rejecting a call needs the caller's ids. A busy device given null attributes
            // therefore does nothing more, and the call key stays marked.
            if (userNameObj != null) {
                F.log("i am in a call. tell callee to hangup.");
                // Missing or non-numeric ids become -1, which the > 0 tests below treat as
                // unknown.
                int userid = userNameObj.optInt("fromuserid", -1);
                int guardid = userNameObj.optInt("fromguardid", -1);
                if (SIPInActivity.getInstance() != null) {  //currently i am in a incoming call activity. check if this incoming is from same callee.
                    SIPInActivity activity = SIPInActivity.getInstance();
                    F.log("SIPInActivity.getInstance().cid=" + activity.cid + " ; userid=" + activity.userid + " ; guardid=" + activity.guardid);
                    // The new call is not rejected when it matches the call on screen by cid, by a
                    // known caller user id, or by a known guard id; for example, the same guard
                    // ringing again.
                    if (activity.cid.equals(cid) || userid > 0 && activity.userid == userid || guardid > 0 && activity.guardid == guardid) {
                        F.log("same cid. dont hangup.");
                        return;
                    }
                } else if (SIPOutActivity.getInstance() != null) { //currently i am in a outgoing call activity. check if this incoming is from same callee.
                    SIPOutActivity activity = SIPOutActivity.getInstance();
                    F.log("SIPOutActivity.getInstance().cid=" + activity.cid + " ; userid=" + activity.userid + " ; guardid=" + activity.guardid);
                    if (activity.cid.equals(cid) || userid > 0 && activity.userid == userid || guardid > 0 && activity.guardid == guardid) {
                        F.log("same cid. dont hangup.");
                        return;
                    }
                }

                F.toast(ctx, R.string.ongoing_call);
                // The server is told about the rejection with the caller's user id, even when it
                // is -1, and reason=busy. The null handler means the reply is not read.
                API.postAsync(ctx, "sip/respond.php", "theuserid=" + userid + "&cid=" + cid + "&action=hangup&reason=busy", null);
                // A direct push goes only to a positive user id. It carries the sipresp message
                // with action hangup, which the caller's receivedSipResponse handles.
                if (userid > 0) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("msg", PushKey.SipResponse);
                        o.put("cid", cid);
                        o.put("action", "hangup");
                        PushManager.pushTo(ctx, userid, o, true); //send push to caller.
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * return false if wrong parameter pass in
     */
    public static boolean parseCallAttributesAndLaunchSipIn(Context ctx, JSONObject data) {
        try {
            String cid = data.getString("cid");
            String name = data.getString("name");
            String userid = data.getString("fromuserid");

            String guardid = "", groupid = "";
            boolean video = false, allowvisitor = false, allowvisitor_comp = false,
                    hangup_once_allowvisitor = false;
            // optInt accepts both the number 1 and the string "1". This lets string values from
            // the FCM map and numeric values from the server parse the same way.
            boolean isWeb2Sip = data.optInt("web", 0) == 1;
            boolean isExe2Sip = data.optInt("exe", 0) == 1;
            String videourl = "", videolocalurl = "", videoc = "", videotype = "", xmppaddress = "";
            String sipaddress = data.optString("sipaddress", ""); //can be empty
            if (isWeb2Sip || isExe2Sip) {
                xmppaddress = data.optString("xmppaddress", "");
                // For web or exe calls, guard and group ids default to "0". Otherwise they stay ""
                // before parseIntOrZero.
                guardid = data.optString("fromguardid", "0");
                groupid = data.optString("groupid", "0");
                video = data.optInt("video", 0) == 1;

                allowvisitor = data.optInt("allowvisitor", 0) == 1;
                allowvisitor_comp = data.optInt("allowvisitor_comp", 0) == 1;
                hangup_once_allowvisitor = data.optInt("hangup_once_allowvisitor", 0) == 1;
                if (video) {
                    videourl = data.optString("videourl", "");
                    videolocalurl = data.optString("videolocalurl", "");
                    videoc = data.optString("videoc", "");
                    videotype = data.optString("videotype", "");
                }
            }

            int ready = data.optInt("ready", 0);

            // With a null default, these extras are null when the key is absent rather than an
            // empty string.
            String vName = data.optString("v_name", null);
            String vVehicleNo = data.optString("v_vehicleno", null);

            Intent intent = new Intent(ctx, SIPInActivity.class);
            intent.putExtra("cid", cid);
            intent.putExtra("name", name);
            intent.putExtra("userid", LeafUtility.parseIntOrZero(userid));
            intent.putExtra("guardid", LeafUtility.parseIntOrZero(guardid));
            intent.putExtra("groupid", LeafUtility.parseIntOrZero(groupid));
            intent.putExtra("video", video);
            intent.putExtra("videourl", videourl);
            intent.putExtra("videolocalurl", videolocalurl);
            intent.putExtra("videoc", videoc);
            intent.putExtra("videotype", videotype);
            intent.putExtra("allowvisitor", allowvisitor);
            intent.putExtra("allowvisitor_comp", allowvisitor_comp);
            intent.putExtra("hangup_once_allowvisitor", hangup_once_allowvisitor);
            intent.putExtra("web", isWeb2Sip);
            intent.putExtra("exe", isExe2Sip);
            intent.putExtra("xmppaddress", xmppaddress);
            intent.putExtra("sipaddress", sipaddress);
            intent.putExtra("ready", ready);
            intent.putExtra("v_name", vName);
            intent.putExtra("v_vehicleno", vVehicleNo);
            // NEW_TASK lets startActivity work from a non-activity Context. EXCLUDE_FROM_RECENTS
            // keeps the call screen out of the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // Android 10 restricts starting activities from the background, so the direct launch
            // is limited to older versions or an app already in the foreground.
            if (!F.apiAtLeast(Build.VERSION_CODES.Q) || LeafAppSDKManager.isAppInForeground) { //launch it if android < 10 or android >= 10 and in foreground
                F.log("launch SipInActivity now");
                ctx.startActivity(intent);
            } else if (F.apiAtLeast(Build.VERSION_CODES.Q)) { //android 10 or above
                // Holding the draw-over-other-apps permission exempts the app from that
                // background-start restriction, so the activity can still start directly.
                if (android.provider.Settings.canDrawOverlays(ctx)) {
                    F.log("launch SipInActivity now (has draw overlay permission)");
                    ctx.startActivity(intent);
                } else { //android 10 but no draw overlay permission => show notification
                    F.log("android 10 or above, app in background, and Settings.canDrawOverlays = false, show notification");
                    // This branch only runs on API 29 and up, so the SDK check always picks
                    // FLAG_IMMUTABLE, which exists from API 23, together with FLAG_UPDATE_CURRENT.
                    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                    // The full-screen intent, together with high priority and the call category,
                    // asks the system to open SIPInActivity or show a heads-up alert. The 60 000
                    // ms timeout removes an unanswered ring.
                    NotificationCompat.Builder builder = NotifyManager.getDefaultNotificationBuilder(ctx,
                            ctx.getString(R.string.incoming_call_from_x, name), false, PushKey.SipCall);
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builder.setCategory(NotificationCompat.CATEGORY_CALL);
                    builder.setTimeoutAfter(60 * 1000); //force close after 1 min
                    builder.setFullScreenIntent(pendingIntent, true);

                    Notification notification = builder.build();
                    NotificationManager notificationManager = (NotificationManager) ctx
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // The notification id is the hash of "sipcall" + cid. receivedSipResponse
                    // cancels the same value, so a hangup removes this notification.
                    int notifyId = (PushKey.SipCall + cid).hashCode();
                    notificationManager.notify(notifyId, notification);
                }
            }
        } catch (Exception e) {
            // Any exception here, including a failed startActivity, returns false. receivedSipCall
            // then falls back to the server lookup, while the server-reply path ignores the
            // result.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * process the received sip response.
     *
     * @param action "callback" & "hangup"
     * @param reason null / "busy"
     * @return false if this callback was already handled, true otherwise.
     */
    public static boolean receivedSipResponse(Context ctx, String cid, String action, String reason) {
        // action must not be null. A value other than "callback" or "hangup" skips both branches,
        // notifies no activity, and still returns true.
        if (action.equals("callback")) {
            if (isPushHandled(ctx, "sipcallback" + cid, true)) //mark the key handled. subsequence same push will be ignored.
                return false;
        } else if (action.equals("hangup")) {
            // Cancels the incoming-call notification by the same hash id the parser used. It then
            // records the hangup key, so a call for this cid that arrives later is dropped in
            // receivedSipCall.
            NotifyManager.cancel(ctx, (PushKey.SipCall + cid).hashCode());
            // The result is ignored, so repeated hangups still notify the activity below each
            // time.
            isPushHandled(ctx, "siphangup" + cid, true);
        }

        try {
            JSONObject data = new JSONObject();
            data.put("cid", cid);
            if (action.equals("hangup")) {
                // The reason, such as "busy", is added only when one was given.
                data.put("event", "hangupcall");
                if (reason != null)
                    data.put("reason", reason);
                NotifyManager.notifyActivity(ctx, "hangupcall", data);
            } else if (action.equals("callback")) {
                data.put("event", "callback");
                NotifyManager.notifyActivity(ctx, "callback", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Holds the time in ms of the last handled review push, with 0 meaning none yet. A push within
     * 3000 ms of it is dropped, and drops don't move the time. Example: pushes at 1000, 3500 and
     * 4100 ms refresh settings at 1000 and 4100 only.
     */
    private static long lastRcvReview = 0;
    public static void receivedStoreReview(Context ctx) {
        if (lastRcvReview > 0 && System.currentTimeMillis() - lastRcvReview < 3000) {
            F.log("review handled");
            return;
        }
        lastRcvReview = System.currentTimeMillis();

        API.refreshSettingsAsync(ctx, null, null);
    }

    private static long lastRcvApptRequest = 0;
    /**
     * Uses the same 3 s window as review pushes. The flags below are set on every push outside the
     * window, whether or not anything is shown.
     */
    public static void receivedAppointmentRequest(Context ctx) {
        if (lastRcvApptRequest > 0 && System.currentTimeMillis() - lastRcvApptRequest < 3000) {
            return;
        }
        lastRcvApptRequest = System.currentTimeMillis();

        API.refreshSettingsAsync(ctx, null, null);

        //refresh the list if left opened unattended. no notification turns up here
        MyBookingAndAppointmentActivity.needToRefreshList = true;
        PreAppointmentActionActivity.needToRefreshList = true;
    }

    public static void receivedAppointmentChanges(Context ctx, int status, int appointmentid, String personName, String uniquekey) {
        // The key joins appointment, status and the sender's uniquekey, so a new change to the same
        // appointment with the same status needs a new uniquekey to get through.
        if (!PushManager.isPushHandled(ctx, "appt" + appointmentid + "-" + status + "-" + uniquekey, true)) {
            // The notification and both refresh flags happen only for a key not yet recorded.
            NotifyManager.notifyAppointmentChanges(ctx, status, appointmentid, personName); //push notification to notify UI as well
            MyBookingAndAppointmentActivity.needToRefreshList = true;
            PreAppointmentActionActivity.needToRefreshList = true;
        }
    }

    /**
     * Only uniquekey forms the key; the guest list id is not part of it. Each reach event
     * therefore needs its own uniquekey to be shown.
     */
    public static void receivedGuestlistReach(Context ctx, int glid, String guestName, String eventname, String uniquekey, String mode) {
        if (!PushManager.isPushHandled(ctx, "glreach" + uniquekey, true)) {
            NotifyManager.notifyGuestListReach(ctx, glid, guestName, eventname, mode); //push notification to notify UI as well
            PreAppointmentActionActivity.needToRefreshList = true;
        }
    }

    public static void receivedGuestlistInvite(Context ctx, int glid, String eventname, String changes) {
        // The changes are part of the key, so an invite for the same guest list with other changes
        // still notifies.
        if (!PushManager.isPushHandled(ctx, "glinvite" + glid + changes, true)) {
            NotifyManager.notifyGuestListInvite(ctx, glid, eventname, changes); //push notification to notify UI as well
            PreAppointmentActionActivity.needToRefreshList = true;
        }
    }

    public static void receivedGuestlistCancel(Context ctx, int glid, String eventname, String datetime, String venue) {
        // Only the guest list id is in the key, so a second cancel for the same guest list
        // within the retention period is dropped.
        if (!PushManager.isPushHandled(ctx, "glcancel" + glid, true)) {
            NotifyManager.notifyGuestListCancel(ctx, glid, eventname, datetime, venue); //push notification to notify UI as well
            PreAppointmentActionActivity.needToRefreshList = true;
        }
    }

    /**
     * Drops unparsable dates and any use time more than 86 400 000 ms (24 hours) before or after
     * now. Delayed or replayed pushes therefore show nothing.
     */
    public static void receivedAccessCardUse(Context ctx, String firstname, String lastname, String cardname, String usedate, String groupName, String direction) {
        Date entrydate = LeafUtility.convertSqlDateTimeToDate(usedate);
        if (entrydate == null)
            return;

        Date now = new Date();
        if (Math.abs(now.getTime() - entrydate.getTime()) > 24 * 60 * 60 * 1000) { //if entrydate difference from now over a day
            F.log("receivedAccessCardUse usedate was quite long ago. skip.");
            return;
        }

        // The key joins names, use time and group, but not cardname or direction. Two cards used
        // by the same person at the same time in the same group count as one push.
        if (!PushManager.isPushHandled(ctx, "carduse" + firstname + lastname + usedate + groupName, true)) {
            NotifyManager.notifyAccessCardUse(ctx, firstname, lastname, cardname, usedate, groupName, direction); //push notification to notify UI as well
        }
    }

    /**
     * randomId in the key lets each status change of the same pass notify. The list refresh flag
     * is set before the notification.
     */
    public static void receivedSeasonPassStatusChange(Context ctx, String groupName, int idSeasonPass, int isApproved, String randomId) {
        if (!PushManager.isPushHandled(ctx, "spstatus" + idSeasonPass + randomId, true)) {
            SeasonPassListActivity.needToRefreshList = true;
            NotifyManager.notifySeasonPassStatusChange(ctx, groupName, idSeasonPass, isApproved); //push notification to notify UI as well
        }
    }
    /**
     * Keyed by pass id alone, so each new pass notifies at most once while its key is kept.
     */
    public static void receivedNewSeasonPass(Context ctx, String groupName, int idSeasonPass) {
        if (!PushManager.isPushHandled(ctx, "sprequest" + idSeasonPass, true)) {
            SeasonPassListActivity.needToRefreshList = true;
            NotifyManager.notifyNewSeasonPass(ctx, groupName, idSeasonPass); //push notification to notify UI as well
        }
    }
    /**
     * Keyed by member id alone, so each member's barcode notifies at most once while its key is
     * kept.
     */
    public static void receivedNewSeasonPassBarcode(Context ctx, String groupName, int idSeasonPassMember) {
        if (!PushManager.isPushHandled(ctx, "spbarcode" + idSeasonPassMember, true)) {
            SeasonPassListActivity.needToRefreshList = true;
            NotifyManager.notifyNewSeasonPassBarcode(ctx, groupName, idSeasonPassMember); //push notification to notify UI as well
        }
    }

    /**
     * receiver of visitor out / in push message
     */
    public static void receivedVisitorInOut(Context ctx, boolean visitorIn, String visitorName, String entryDateTime, String groupName) {
        // Applies the same 24-hour window and null-date check as access-card use.
        Date entrydate = LeafUtility.convertSqlDateTimeToDate(entryDateTime);
        if (entrydate == null)
            return;

        Date now = new Date();
        if (Math.abs(now.getTime() - entrydate.getTime()) > 24 * 60 * 60 * 1000) { //if entrydate difference from now over a day
            F.log("receivedVisitorInOut entrydate was quite long ago. skip.");
            return;
        }

        // The key is entry time plus group, without visitorName or visitorIn. An in push and an
        // out push with the same time and group therefore count as one.
        if (!PushManager.isPushHandled(ctx, "visitor" + entryDateTime + groupName, true)) {
            NotifyManager.notifyVisitorInOut(ctx, visitorIn, visitorName, entryDateTime, groupName); //display notification to notify UI as well
        }
    }

    public static void receivedFeedbackUpdate(Context ctx, int idFeedback, String title, String groupName, String feedbackStatus, String feedbackStatusTranslated, String newstype, int reopenCount) {
        // reopenCount is part of the key, so the same status after the feedback is reopened is
        // notified again.
        if (!PushManager.isPushHandled(ctx, "feedback" + idFeedback + feedbackStatus + feedbackStatusTranslated + reopenCount, true)) {
            NotifyManager.notifyFeedbackUpdate(ctx, idFeedback, title, groupName, feedbackStatus, feedbackStatusTranslated, newstype); //display notification to notify UI as well
        }
    }

    /**
     * Friend pushes use a 3 s window; a push outside it syncs the whole friend list.
     */
    private static long lastRcvFriendPush = 0;
    public static void receivedFriendOrRequest(Context ctx) {
        if (lastRcvFriendPush > 0 && System.currentTimeMillis() - lastRcvFriendPush < 3000) {
            return;
        }

        lastRcvFriendPush = System.currentTimeMillis();

        //refresh friend list.
        API.syncFriendAsync(ctx, null, null);
    }

    /**
     * Chat uses a shorter 2 s window than most handlers here.
     */
    private static long lastRcvChat = 0;
    public static void receivedChat(Context ctx) {
        if (lastRcvChat > 0 && System.currentTimeMillis() - lastRcvChat < 2000) {
            return;
        }

        lastRcvChat = System.currentTimeMillis();

        API.refreshChatAsync(ctx, null);
    }

    public static void receivedLogCat(Context ctx, String randomId) {
    }

    /**
     * Test ids of zero or below return before the table is touched, so they are never recorded.
     */
    public static void receivedTestPush(Context ctx, int testid) {
        if (testid <= 0)
            return;

        //respond only once per test id
        if (isPushHandled(ctx, PushKey.TestPushResponse + testid, true))
            return;

        try {
            // The null handler means the server's reply is not read.
            API.postAsync(ctx, "user/respond-test-push.php", "testid=" + testid, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Location requests use a 3 s window, so a burst of requests starts the service once.
     */
    private static long lastRcvGetLocation = 0;
    public static void receivedGetLocation(Context ctx) {
        if (lastRcvGetLocation > 0 && System.currentTimeMillis() - lastRcvGetLocation < 3000) {
            return;
        }

        lastRcvGetLocation = System.currentTimeMillis();

        //start service to fetch GPS location.
        WakefulBroadcastReceiver.startWakefulService(ctx, new Intent(ctx, GetLocationService.class));
    }

    private static long lastRcvSyncGroup = 0;
    /**
     * Work is enqueued only when SyncService is not already running. JobIntentService needs 6701
     * to stay the same job id on every enqueue for this service.
     */
    public static void receivedSyncGroup(Context ctx) {
        if (lastRcvSyncGroup > 0 && System.currentTimeMillis() - lastRcvSyncGroup < 3000) {
            return;
        }

        lastRcvSyncGroup = System.currentTimeMillis();

        if (!LeafUtility.isServiceRunning(SyncService.class, ctx)) {
            JobIntentService.enqueueWork(ctx, SyncService.class, 6701, new Intent(ctx, SyncService.class));
        }
    }

    private static long lastRcvSyncBeacon = 0;
    public static void receivedSyncBeacon(Context ctx) {
        if (lastRcvSyncBeacon > 0 && System.currentTimeMillis() - lastRcvSyncBeacon < 3000) {
            return;
        }

        lastRcvSyncBeacon = System.currentTimeMillis();

        API.syncBeaconsAsync(ctx);
    }

    private static long lastRcvShareEvent = 0;
    public static void receivedShareEvent(Context ctx, String postedByName, int eventid) {
        // The emergency switch is checked before the window, so a push dropped by the switch does
        // not move lastRcvShareEvent.
        if (Settings.enable_emergency == 0)
            return;

        if (lastRcvShareEvent > 0 && System.currentTimeMillis() - lastRcvShareEvent < 3000) {
            return;
        }

        lastRcvShareEvent = System.currentTimeMillis();

        NotifyManager.shareEventNotification(ctx, postedByName, eventid);
    }

    /**
     * Both emergency switches must be on. key_timestamp in the key means each distinct timestamp
     * refreshes the popup once.
     */
    public static void receivedNearbyPanic(Context ctx, String key_timestamp) {
        if (Settings.enable_emergency == 0)
            return;

        if (Settings.enable_emergency_receive == 0)
            return;

        if (!isPushHandled(ctx, PushKey.NearbyPanic + key_timestamp, true))
        {
            API.refreshNearbyEventPopup(ctx); //call popup to display
        }
    }

    /**
     * Rebuilds the JSON shape receivedPanic reads from FCM strings. eventmsg and image_filename
     * are forced to strings with "" +, so they are always present in the object.
     */
    public static void receivedPanicFromFcm(Context ctx, Map<String, String> message) {
        if (Settings.enable_emergency_receive == 0)
            return;

        try {
            JSONObject object = new JSONObject();
            object.put("pushtouserids", message.get("pushtouserids"));
            object.put("fromuserid", message.get("fromuserid"));
            object.put("fromname", message.get("fromname"));
            object.put("fromemail", message.get("fromemail"));
            object.put("eventid", message.get("eventid"));
            object.put("time", message.get("time"));
            object.put("eventmsg", "" + message.get("eventmsg"));
            object.put("image_filename", "" + message.get("image_filename"));
            // Entries that were absent from the map are missing from the object, and they surface
            // as JSONException inside receivedPanic's own catch.
            receivedPanic(ctx, object);
        } catch (JSONException e) {
            e.printStackTrace();

            //just get the eventid only, ask server for details.
            String eventid = message.get("eventid");
            if (eventid != null && eventid.length() > 0) {
                getEventDetailsFromAPI(ctx, eventid);
            }
        }
    }

    /**
     * Runs in this order: the receive switch, the panic + eventid key, the recipient check, the
     * emergency_histories record, then the ring.
     */
    public static void receivedPanic(Context ctx, JSONObject data) {
        if (Settings.enable_emergency_receive == 0)
            return;

        try {
            String pushtouserids, fromuserid, fromname, fromemail, eventid, msg, time, use_image_filename;
            int isactive;

            // The key is marked before the recipient check, so a panic addressed to other users is
            // also recorded and not processed again.
            if (isPushHandled(ctx, PushKey.Panic + data.getString("eventid"), true)) {
                F.log("panic event handled");
                return;
            }

            DB db = DB.getInstance(ctx);
            pushtouserids = data.getString("pushtouserids");
            // The recipient list is split and compared as strings against Settings.userid; a panic
            // for other users stops here.
            if (!LeafUtility.splitStringToArrayList(pushtouserids).contains(Settings.userid + "")) {
                F.log("panic not for me, bye");
                return;
            }

            fromname = data.getString("fromname");
            fromuserid = data.getString("fromuserid");
            fromemail = data.getString("fromemail");
            eventid = data.getString("eventid");
            time = data.getString("time");
            msg = data.optString("eventmsg");
            use_image_filename = data.optString("image_filename");

            int eventIdNum = Integer.parseInt(eventid);
            int fromUserIdNum = Integer.parseInt(fromuserid);

            boolean isdbinserted = false;
            try {
                db.beginTransaction();
                // eventIdNum is the int parsed from eventid, so the query compares numbers.
                Cursor c = db.rawQuery("SELECT * FROM emergency_histories WHERE eventid = " + eventIdNum);
                // An existing history row means the event was already stored. The notification is
                // posted again under the same hash id, replacing any shown one, and no ring
                // starts.
                if (c.getCount() > 0) { //push already handled, skip
                    c.moveToFirst();
                    F.log("event alrd in db");
                    Notification notification = NotifyManager.getPanicNotification(ctx, fromname, Integer.parseInt(fromuserid), msg, Integer.parseInt(eventid), time);
                    int notifyId = (PushKey.Panic + eventid).hashCode();
                    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify(notifyId, notification); //replace existing panic notification
                    c.close();
                    isdbinserted = true;  //this key already in db and handled
                }
                c.close();

                //if event id not inside db, add
                if (!isdbinserted) {
                    // isactive is 1 only when the sender is this user.
                    isactive = fromuserid.equals(Settings.userid + "") ? 1 : 0;
                    db.execute("INSERT INTO emergency_histories (userid, eventid, msg, date, image_filename, lastupdate, isactive) " +
                            "VALUES (" + fromUserIdNum + ", " + eventIdNum + ", '" + DB.escapeSql(msg) + "', '" + DB.escapeSql(time) + "', '" + DB.escapeSql(use_image_filename) + "', '" + DB.escapeSql(time) + "', " + isactive + ")");

                    //save the sender so the event can be displayed.
                    DB.saveOneUser(ctx, LeafUtility.parseIntOrZero(fromuserid), fromname, null, fromemail, null, null, null, null, null, null, false);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Returning after the finally block means the already-stored path never rings, while
            // the newly stored event still has its row committed.
            if (isdbinserted)
                return; //wont need to start ring noti, if it is already inside db

            if (!fromuserid.equals(Settings.userid + "")) { //don't ring for my own panic
                NotifyManager.startPanicRingForegroundService(ctx, fromname, Integer.parseInt(fromuserid), msg, Integer.parseInt(eventid), time);
            }
        } catch (JSONException e) {
            // The fallback reads eventid with optString, which gives "" rather than throwing. A
            // payload without eventid therefore ends here with nothing fetched.
            e.printStackTrace();

            //just get the eventid only, ask server for details.
            String eventid = data.optString("eventid");
            if (eventid != null && eventid.length() > 0) {
                getEventDetailsFromAPI(ctx, eventid);
            }
        }
    }

    /**
     * Sends the event id to emergency/check-eventid.php. A successful reply object is passed to
     * receivedPanic, which runs the same switch, key and recipient checks as for a push.
     */
    public static void getEventDetailsFromAPI(Context ctx, String eventid) {
        API.postAsync(ctx, "emergency/check-eventid.php", "eventid=" + eventid, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse ap) {
                if(ctx == null) return;

                if (ap.ok()) {
                    PushManager.receivedPanic(ctx, ap.obj);
                }
            }
        });
    }

    private static long lastRcvEmergencyChat = 0;
    /**
     * Emergency chat needs the receive switch on and uses a 2 s window before refreshing.
     */
    public static void receivedEmergencyChat(Context ctx) {
        if (Settings.enable_emergency_receive == 0)
            return;

        if (lastRcvEmergencyChat > 0 && System.currentTimeMillis() - lastRcvEmergencyChat < 2000) {
            return;
        }

        lastRcvEmergencyChat = System.currentTimeMillis();

        API.refreshEmergencyChat(ctx);
    }

    private static long lastRcvAnnouncement = 0;
    /**
     * Announcements use a 3 s window; the handler refreshes the whole announcement list and does
     * not read the push content.
     */
    public static void receivedAnnouncement(Context ctx) {
        if (lastRcvAnnouncement > 0 && System.currentTimeMillis() - lastRcvAnnouncement < 3000) {
            return;
        }
        lastRcvAnnouncement = System.currentTimeMillis();

        API.refreshAnnouncementAsync(ctx, null);
    }

    private static long lastRcvCalendar = 0;
    /**
     * Calendar events use a 3 s window, then refresh events from the server.
     */
    public static void receivedCalendarEvent(Context ctx) {
        if (lastRcvCalendar > 0 && System.currentTimeMillis() - lastRcvCalendar < 3000) {
            return;
        }
        lastRcvCalendar = System.currentTimeMillis();

        API.refreshCalendarEventAsync(ctx, null);
    }

    private static long lastRcvLeafPointsReward = 0;
    /**
     * Uses a 5 s window. Example: rewards arriving at 0 and 4000 ms show only the first, and its
     * points alone.
     */
    public static void receivedLeafPointsReward(Context ctx, String eventname, int points) {
        if (lastRcvLeafPointsReward > 0 && System.currentTimeMillis() - lastRcvLeafPointsReward < 5000) { //ignore repeats within 5s
            return;
        }

        lastRcvLeafPointsReward = System.currentTimeMillis();

        NotifyManager.notifyLeafPointsReward(ctx, eventname, points);
    }

    private static long lastRcvRefreshSmartlocks = 0;
    /**
     * Uses a 5 s window; a push outside it syncs all smart locks.
     */
    public static void receivedRefreshSmartlock(Context ctx) {
        if (lastRcvRefreshSmartlocks > 0 && System.currentTimeMillis() - lastRcvRefreshSmartlocks < 5000) { //ignore repeats within 5s
            return;
        }

        lastRcvRefreshSmartlocks = System.currentTimeMillis();

        API.syncSmartLocks(ctx, null);
    }

    private static long lastRcvNewAccessCard = 0;
    /**
     * The window does not depend on the group, so a second group's new card within 5 s shows no
     * notification.
     */
    public static void receivedNewAccessCard(Context ctx, int groupId, String groupName) {
        if (lastRcvNewAccessCard > 0 && System.currentTimeMillis() - lastRcvNewAccessCard < 5000) { //ignore repeats within 5s
            return;
        }

        lastRcvNewAccessCard = System.currentTimeMillis();

        NotifyManager.notifyNewAccessCard(ctx, groupId, groupName);
    }

    /**
     * The key joins idHouse and randomId. The flag tells HouseAppointmentsActivity to reload its
     * appointments.
     */
    public static void receivedNoeticAppointmentUpdate(Context ctx, int idHouse, String unitid, String appointmentType, String changeType, String changeValue, String randomId, String typeKey, String dateTime) {
        if (isPushHandled(ctx, "noetic_appt_update" + idHouse + randomId, true))
            return;

        NotifyManager.notifyNoeticAppointmentUpdate(ctx, idHouse, unitid, appointmentType, changeType, changeValue, typeKey, dateTime);

        //refresh the list when its currently opened.
        HouseAppointmentsActivity.needToRefreshAppointment = true;
    }

    /**
     * The key joins form id and randomId, so each randomId for a form notifies once.
     */
    public static void receivedDigitalFormSubmissionUpdate(Context ctx, int idDigitalForm, String formName, String url, String status, String randomId) {
        if (isPushHandled(ctx, PushKey.DigitalFormSubmissionUpdate + idDigitalForm + randomId, true))
            return;

        NotifyManager.notifyDigitalFormSubmissionUpdate(ctx, idDigitalForm, formName, url, status);
    }

    public static void receivedHomeServiceRequestUpdate(Context ctx, int idHomeServiceRequest, int idGroup, String groupName, String serviceName, String status, String comment, String randomId) {
        // The key holds the request id and the randomId, so only a repeated update of the same
        // request counts as one.
        if (isPushHandled(ctx, PushKey.HomeServiceRequestUpdate + idHomeServiceRequest + "_" + randomId, true))
            return;

        NotifyManager.notifyHomeServiceRequestUpdate(ctx, idHomeServiceRequest, idGroup, groupName, serviceName, status, comment);
    }

    public static void receivedConfirmedFacilityBooking(Context ctx, int idBooking, String facilityName, String date, String groupName) {
        // The booking id, facility name and date decide whether the push is a repeat.
        if (isPushHandled(ctx, "confirmed_facility_booking_" + idBooking + "_" + facilityName + date, true))
            return;

        NotifyManager.notifyConfirmedFacilityBooking(ctx, idBooking, facilityName, date, groupName);
    }

    /**
     * Only randomId forms the key. The same randomId is also passed on to the notification.
     */
    public static void receivedInternalWebUrl(Context ctx, String title, String theurl, int useAppSession, int hideButton, int hideQuitButton, String randomId) {
        if (isPushHandled(ctx, PushKey.InternalWebUrl + randomId, true))
            return;

        NotifyManager.notifyInternalWebUrl(ctx, title, theurl, useAppSession, hideButton, hideQuitButton, randomId);
    }

    /**
     * Ignores a null or non-android platform. The version is checked before the key is marked, so
     * a push for an older version is not recorded.
     */
    public static void receivedAppNewVersionUpdate(Context ctx, String version, String platform, String randomId) {
        if (platform != null && platform.equals("android")) {
            if (!F.hasNewVersion(ctx, version)) { //if already latest or newer, ignore.
                F.log("this version (" + version + ") is older than current version");
                return;
            }

            if (isPushHandled(ctx, PushKey.AppNewVersionUpdate + randomId, true))
                return;

            NotifyManager.notifyAppNewVersionUpdate(ctx, version);
        }
    }

    /**
     * The key joins content and date, so the same content on another date notifies again.
     */
    public static void receivedOpenApp(Context ctx, String content, String date, JSONObject intentObject) {
        if (isPushHandled(ctx, "open_app_" + content + date, true))
            return;

        NotifyManager.notifyOpenApp(ctx, content, intentObject);
    }

    private static long lastRcvRefreshFacilityBooking = 0;
    /**
     * Uses a 5 s window. Calendar.MONTH starts at 0, hence the + 1, and no field is zero-padded,
     * so 9:05 is sent as time=9-5.
     */
    public static void receivedRefreshFacilityBooking(Context ctx) {
        if (lastRcvRefreshFacilityBooking > 0 && System.currentTimeMillis() - lastRcvRefreshFacilityBooking < 5000) { //ignore repeats within 5s
            return;
        }

        lastRcvRefreshFacilityBooking = System.currentTimeMillis();

        Calendar c = Calendar.getInstance();
        API.postAsync(ctx, "iwantto/get-booking.php", "date=" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + "&time=" + c.get(Calendar.HOUR_OF_DAY) + "-" + c.get(Calendar.MINUTE) + "&mixedsorted=1&facility_booking_only=1", new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse ap) {
                if(ctx == null) return;

                if (ap.ok()) {
                    // Existing facility_booking reminders are cleared before the loop, so the
                    // reply alone rebuilds them.
                    F.clearLocalNotificationReminderByType(ctx, "facility_booking");

                    // Each of today, future and past has its own try. A missing key or bad item
                    // skips the rest of that array only, and the other keys are still read.
                    for (String key : new String[]{"today", "future", "past"}) {
                        try {
                            JSONArray todayFacilityBookingArr = ap.obj.getJSONArray(key);
                            if (todayFacilityBookingArr.length() > 0) {
                                for (int i = 0; i < todayFacilityBookingArr.length(); i++) {
                                    JSONObject todayFacilityBookingObj = todayFacilityBookingArr.getJSONObject(i);
                                    // Only entries whose type is facility are converted; other
                                    // entries in the mixed list are skipped.
                                    if (todayFacilityBookingObj.getString("type").equals("facility")) {
                                        FacilityBooking.fromJsonObject(ctx, todayFacilityBookingObj); //saves the reminder
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * The int overloads turn the id into its decimal string, and the shorter forms pass null
     * callbacks. All of them reach the six-argument method.
     */
    public static void pushTo(Context ctx, int userid, JSONObject data, boolean dontPushViaHello) {
        pushTo(ctx, userid + "", data, dontPushViaHello, null, null);
    }
    public static void pushTo(Context ctx, int userid, JSONObject data, boolean dontPushViaHello, Runnable onSent, Runnable onFail) {
        pushTo(ctx, userid + "", data, dontPushViaHello, onSent, onFail);
    }
    public static void pushTo(Context ctx, String userids, JSONObject data, boolean dontPushViaHello) {
        pushTo(ctx, userids, data, dontPushViaHello, null, null);
    }
    /**
     * The target must be a static pushTo with exactly these six parameter types, since invoke is
     * given a null receiver. Any exception, including one thrown inside the target, ends silently
     * here, and neither callback is run by this method.
     */
    public static void pushTo(Context ctx, String userids, JSONObject data, boolean dontPushViaHello, Runnable onSent, Runnable onFail) {
        try { //looked up by reflection; does nothing if the class is absent
            Class<?> c = Class.forName("com.leaf.app.util.LeafPushManager");
            Method method = c.getMethod("pushTo", new Class[]{Context.class, String.class, JSONObject.class, boolean.class, Runnable.class, Runnable.class});
            method.invoke(null, new Object[]{ctx, userids, data, dontPushViaHello, onSent, onFail});
        } catch (Exception e) {
        }
    }
}
