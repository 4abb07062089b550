/*
 * Receives Firebase Cloud Messaging registration tokens and data messages for the app. Tokens come
 * from two places: startFcmRegistration asks Firebase for the current token, and onNewToken is
 * called by Firebase when a token is issued. Both hand the token to reportTokenToServer, which
 * always stores it locally and posts it to the server only when a user is logged in.
 * onMessageReceived reads the "type" key of the data payload. It drops messages for logged-out
 * users, for a missing or "dummy" type, and for messages past their "expiry"; otherwise it
 * validates the fields that type needs and hands them to the matching PushManager handler. Each
 * entry point calls Settings.initVariables before it reads Settings, so a process started only for
 * this service still sees the stored login state.
 */
package com.leaf.app.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.leaf.app.database.DB;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.PushManager;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.common.LeafUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Firebase creates and calls this service for token and message events, while the two static
 * methods can be called directly from app code without an instance.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Saves the token to Settings.pushid and to the DB before any login check, so a token received
     * while logged out is kept and is there for a later sync. An empty token is stored but never
     * posted. When the server answers ok, "pushid_outsync" is set to "0"; a failed request leaves
     * that flag as it was.
     */
    public static void reportTokenToServer(final Context ctx, String pushid) {
        Settings.initVariables(ctx);

        Settings.pushid = pushid;
        DB.saveMySettings(ctx, "pushid", Settings.pushid);

        if (Settings.isLoggedIn() && pushid.length() > 0) {
            // The request body is a form-encoded string: devicetype is fixed to "android", while
            // the device model and the token are URL-encoded because either may contain characters
            // such as spaces or colons.
            API.postAsync(ctx, "user/set-pushid.php", "devicetype=android&phonemodel=" + F.urlEncode(F.getDeviceModelAndVersion()) + "&pushid=" + F.urlEncode(pushid), new API.APIResponseHandler() {
                @Override
                public void processResponse(API.APIResponse r) {
                    if (r.ok()) {
                        DB.saveMySettings(ctx, "pushid_outsync", "0");
                    }
                }
            });
        }
    }

    /**
     * Returns without doing anything in SDK mode or when Google Play services are unavailable,
     * because the token request needs them. The token arrives asynchronously, so this method
     * returns before reportTokenToServer runs.
     */
    public static void startFcmRegistration(final Activity ctx) {
        if (LeafAppSDKManager.getIsSdkMode()) return;

        if (!F.isGooglePlayAvailable(ctx)) {
            return;
        }

        F.log("MyFirebaseMessagingService: startFcmRegistration()");

        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        fcm.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failed task is dropped without retrying, so the token reaches the server only
                // through a later call here or through onNewToken.
                if (!task.isSuccessful()) return; // sometimes this fails, so we should skip

                String token = task.getResult();
                F.log("MyFirebaseMessagingService: Got FCM Token from OnCompleteListener! = " + token);

                // The Activity passed in is captured by the listener and used as the Context for
                // saving and posting the token.
                reportTokenToServer(ctx, token);
            }
        });
    }

    // == Triggered when a new token (registration ID) arrives
    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);

        F.log("MyFirebaseMessagingService: FCM Registration ID arrived = " + s);
        // Uses the application context rather than the service itself, because the async API
        // callback in reportTokenToServer can run after the service has stopped.
        reportTokenToServer(getApplicationContext(), s);
    }

    // == Triggered when an incoming message arrives
    @Override
    public void onMessageReceived(@NonNull final RemoteMessage message) {
        super.onMessageReceived(message);

        F.log("MyFirebaseMessagingService: onMessageReceived!");

        final Context ctx = getApplicationContext();
        // Bound to the main looper. It is used only to post the delayed "sipcall" handling, so
        // that work runs on the UI thread whatever thread delivered the message.
        Handler handler = new Handler(Looper.getMainLooper());

        // Must come before isLoggedIn and the later read of Settings.userid, which depend on the
        // values loaded here.
        Settings.initVariables(ctx);

        if (!Settings.isLoggedIn()) {
            F.log("Received FCM msg but not logged in. exiting service.");
            // Only the logged-out path and the null or "dummy" type path call stopSelf; every
            // other early return just leaves the method.
            stopSelf();
            return;
        }

        try {
            final Map<String, String> data = message.getData();

            if (data == null) {
                return;
            }

            String type = data.get("type");

            F.log("FCM Push Message type=" + type);

            // A "dummy" message carries nothing to act on, so it is ended the same way as a
            // message with no type.
            if (type == null || type.equals("dummy")) {
                stopSelf();
                return;
            }

            // check if this push message is expired
            String strExpiry = data.get("expiry");
            // A missing or empty "expiry" means the message never expires. If the text cannot be
            // parsed into a date (null result), the message is also processed. Example: an expiry
            // one minute before the current time gives expiry.getTime() < now, so the message is
            // logged and skipped.
            if (strExpiry != null && strExpiry.length() > 0) {
                Date expiry = F.convertSqlDateTimeToDate(strExpiry);
                if (expiry != null && expiry.getTime() < (new Date()).getTime()) {
                    F.log("expired on " + strExpiry + ". skip.");
                    return;
                }
            }

            // Each type is handled by its own if-block that ends in return, so at most one block
            // runs. A type matching no block reaches the "unknown" log at the end, which means a
            // new block must also return.
            if (type.equals("panic")) {
                PushManager.receivedPanicFromFcm(ctx, data);
                return;
            }
            if (type.equals("nearby-panic")) {
                PushManager.receivedNearbyPanic(ctx, F.mapGetOrDefault(data, "randomid", ""));
                return;
            }
            if (type.equals("share-event")) {
                try {
                    // The inner try keeps a failure in this handler local to this type; the outer
                    // catch would log it the same way.
                    PushManager.receivedShareEvent(ctx, data.get("name"), LeafUtility.parseIntOrZero(data.get("eventid")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("review")) {
                PushManager.receivedStoreReview(ctx);
                return;
            }
            if (type.equals("test-push")) {
                try {
                    int testid = LeafUtility.parseIntOrZero(data.get("testid"));
                    PushManager.receivedTestPush(ctx, testid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("chat")) {
                PushManager.receivedChat(ctx);
                return;
            }
            if (type.equals("friend")) {
                PushManager.receivedFriendOrRequest(ctx);
                return;
            }
            if (type.equals("syncgroup2") || type.equals("syncgroup")) {
                PushManager.receivedSyncGroup(ctx);
                return;
            }
            if (type.equals("syncbeacon")) {
                PushManager.receivedSyncBeacon(ctx);
                return;
            }
            if (type.equals("announcement") || type.equals("announcement_chat")) {
                PushManager.receivedAnnouncement(ctx);
                return;
            }
            if (type.equals("calendar-event")) {
                PushManager.receivedCalendarEvent(ctx);
                return;
            }
            if (type.equals("emergency_chat")) {
                PushManager.receivedEmergencyChat(ctx);
                return;
            }
            if (type.equals("sipcall")) {
                // Handled only when "touserid" equals the logged-in user's id, compared as text.
                // For example, userid 42 matches only the string "42". A message without
                // "touserid" makes equals throw, and the outer catch logs it.
                if (data.get("touserid").equals(""+Settings.userid)) {
                    // The call is delayed by 300 ms on the main thread. The data map is final so
                    // the Runnable can read it after this method has returned.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            PushManager.receivedSipCallFromFcm(ctx, data);
                        }
                    }, 300);

                }
                return;
            }

            if (type.equals("sipresp")) {
                PushManager.receivedSipResponse(ctx, data.get("cid"), data.get("action"), data.get("reason"));
                return;
            }

            if (type.equals("appointment")) {
                PushManager.receivedAppointmentRequest(ctx);
                return;
            }
            if (type.equals("appointment_change")) {
                try {
                    int appointmentId = LeafUtility.parseIntOrZero(data.get("appointmentid"));
                    int userId = LeafUtility.parseIntOrZero(data.get("touserid"));
                    int status = LeafUtility.parseIntOrZero(data.get("status"));

                    // userId is an int, so only digits enter the SQL string. The query picks
                    // contact_name when it is not empty and otherwise falls back to name for that
                    // user.
                    PushManager.receivedAppointmentChanges(ctx, status, appointmentId, DB.getInstance(ctx).queryDBFor1Item("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid=" + userId), data.get("randomid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("guestlist_invite")) {
                try {
                    int glid = LeafUtility.parseIntOrZero(data.get("glid"));

                    // A glid of 0 or less, which includes a missing or non-numeric value, skips
                    // the invite without notifying anyone.
                    if (glid > 0) {
                        PushManager.receivedGuestlistInvite(ctx, glid, data.get("eventname"), F.mapGetOrDefault(data, "changes", ""));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("guestlist_reach")) {
                try {
                    int glid = LeafUtility.parseIntOrZero(data.get("glid"));

                    if (glid > 0) {
                        // "mode" defaults to "guest" when absent; name, eventname and randomid are
                        // passed as read, even if null.
                        PushManager.receivedGuestlistReach(ctx, glid, data.get("name"), data.get("eventname"), data.get("randomid"), F.mapGetOrDefault(data, "mode", "guest"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("guestlist_cancel")) {
                try {
                    int glid = LeafUtility.parseIntOrZero(data.get("glid"));
                    String eventname = data.get("eventname");
                    String datetime = data.get("datetime");
                    String venue = data.get("venue");

                    // The cancel notice needs all four values, so it is dropped if any one of them
                    // is missing.
                    if (glid > 0 && eventname != null && datetime != null && venue != null) {
                        PushManager.receivedGuestlistCancel(ctx, glid, eventname, datetime, venue);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("getlocation")) {
                PushManager.receivedGetLocation(ctx);
                return;
            }
            if (type.equals("leafpoints")) {
                try {
                    int points = LeafUtility.parseIntOrZero(data.get("points"));
                    if (points > 0) {
                        PushManager.receivedLeafPointsReward(ctx, data.get("eventname"), points);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("access_card_use")) {
                try {
                    String number1 = data.get("num1");
                    String number2 = data.get("num2");
                    String name = F.mapGetOrDefault(data, "cardname", "");
                    String useDate = data.get("usedate");
                    String groupName = data.get("groupname");
                    String direction = data.get("direction");

                    if (number1 != null && number2 != null && useDate != null && groupName != null && direction != null) {
                        PushManager.receivedAccessCardUse(ctx, number1, number2, name, useDate, groupName, direction);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("season_pass_status")) {
                try {
                    String groupName = data.get("group_name");
                    int idSeasonPass = LeafUtility.parseIntOrZero(data.get("id_season_pass"));
                    int isApproved = LeafUtility.parseIntOrZero(data.get("is_approved"));
                    String randomId = data.get("randomid");

                    // Only 1 or -1 count as a status change. Any other value, such as 0 from a
                    // missing field, is ignored.
                    if (groupName != null && randomId != null && idSeasonPass > 0 && (isApproved == 1 || isApproved == -1)) {
                        PushManager.receivedSeasonPassStatusChange(ctx, groupName, idSeasonPass, isApproved, randomId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("season_pass_request")) {
                try {
                    String groupName = data.get("group_name");
                    int id = LeafUtility.parseIntOrZero(data.get("id_season_pass"));

                    if (groupName != null && id > 0) {
                        PushManager.receivedNewSeasonPass(ctx, groupName, id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("season_pass_barcode")) {
                try {
                    String groupName = data.get("group_name");
                    int id = LeafUtility.parseIntOrZero(data.get("id_season_pass_member"));

                    if (groupName != null && id > 0) {
                        PushManager.receivedNewSeasonPassBarcode(ctx, groupName, id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("visitor_in") || type.equals("visitor_out")) {
                try {
                    String visitorName = data.get("visitor_name");
                    String groupName = data.get("group_name");
                    String entryDate = data.get("entry_date");

                    if (visitorName != null && entryDate != null && groupName != null) {
                        // One handler serves both types; the boolean is true for "visitor_in" and
                        // false for "visitor_out".
                        PushManager.receivedVisitorInOut(ctx, type.equals("visitor_in"), visitorName, entryDate, groupName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("feedback_update")) {
                // Called before the fields are checked, so the announcement refresh happens even
                // when the feedback details below are incomplete and receivedFeedbackUpdate is
                // skipped.
                PushManager.receivedAnnouncement(ctx);

                try {
                    int idFeedback = LeafUtility.parseIntOrZero(data.get("id_feedback"));
                    int reopen_count = LeafUtility.parseIntOrZero(data.get("reopen_count"));
                    String feedbackStatus = data.get("feedback_status2");
                    String feedbackStatusTranslated = F.mapGetOrDefault(data, "feedback_status_translated", "");
                    String newsType = F.mapGetOrDefault(data, "newstype", "feedback");
                    String title = data.get("title");

                    String groupName = F.mapGetOrDefault(data, "group_name", "");

                    // feedback_status_translated, newstype and group_name have defaults. Only the
                    // id, the raw status and the title are required.
                    if (idFeedback > 0 && feedbackStatus != null && title != null) {
                        PushManager.receivedFeedbackUpdate(ctx, idFeedback, title, groupName, feedbackStatus, feedbackStatusTranslated, newsType, reopen_count);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (type.equals("refresh_smartlock")) {
                PushManager.receivedRefreshSmartlock(ctx);

                return;
            }
            if (type.equals("new_access_card")) {
                // This block and the ones after it have no inner try, so an exception here goes to
                // the outer catch.
                String groupName = data.get("group_name");
                int idGroup = LeafUtility.parseIntOrZero(data.get("id_group"));

                if (idGroup > 0 && groupName != null && groupName.length() > 0) {
                    PushManager.receivedNewAccessCard(ctx, idGroup, groupName);
                }

                return;
            }

            if (type.equals("noetic_appointment_update")) {
                int idHouse = LeafUtility.parseIntOrZero(data.get("id_house"));
                String unitid = data.get("unitid");
                String appointmentType = data.get("appointment_type");
                String changeType = data.get("change_type");
                String changeValue = data.get("change_value");
                String randomId = data.get("randomid");
                String typeKey = data.get("type_key");
                String dateTime = data.get("date_time");

                // dateTime is not among the required values, so it may reach the handler as null.
                if (idHouse > 0 && unitid != null && appointmentType != null && changeType != null && changeValue != null && randomId != null && typeKey != null) {
                    PushManager.receivedNoeticAppointmentUpdate(ctx, idHouse, unitid, appointmentType, changeType, changeValue, randomId, typeKey, dateTime);
                }

                return;
            }

            if (type.equals("digital_form_update")) {
                int idDigitalForm = F.parseIntOrZero(data.get("id_digital_form"));
                String formName = data.get("form_name");
                String randomId = data.get("randomid");
                String shortURL = data.get("url");
                String status = data.get("status");

                if (idDigitalForm > 0 && formName != null && randomId != null && shortURL != null && status != null) {
                    PushManager.receivedDigitalFormSubmissionUpdate(ctx, idDigitalForm, formName, shortURL, status, randomId);
                }

                return;
            }

            if (type.equals("home_service_request_update")) {
                int idHSR = F.parseIntOrZero(data.get("id_home_service_request"));
                int idGroup = F.parseIntOrZero(data.get("id_group"));
                String groupName = data.get("group_name");
                String serviceName = data.get("service_name");
                String status = data.get("status");
                String comment = data.get("comment");
                String randomId = data.get("randomid");

                // idHSR is passed through without a positive check; only idGroup must be greater
                // than 0.
                if (idGroup > 0 && serviceName != null && groupName != null && randomId != null && comment != null && status != null) {
                    PushManager.receivedHomeServiceRequestUpdate(ctx, idHSR, idGroup, groupName, serviceName, status, comment, randomId);
                }

                return;
            }

            if (type.equals("refresh_facility_booking")) {
                PushManager.receivedRefreshFacilityBooking(ctx);
                return;
            }

            if (type.equals("confirmed_facility_booking")) {
                int id = LeafUtility.parseIntOrZero(data.get("id_booking"));
                String facility = data.get("facility_name");
                String date = data.get("date");
                String groupName = data.get("group_name");

                if (id > 0 && facility != null && date != null && groupName != null) {
                    PushManager.receivedConfirmedFacilityBooking(ctx, id, facility, date, groupName);
                }
                return;
            }

            if (type.equals("internal_web_url")) {
                String title = data.get("title");
                String theurl = data.get("theurl");
                String randomId = data.get("randomid");
                // The defaults are 1 for use_app_session and 0 for both hide flags. These keys
                // only tune how the page is shown and are not required.
                int useAppSession = LeafUtility.parseIntOrZero(F.mapGetOrDefault(data, "use_app_session", "1"));
                int hideButton = LeafUtility.parseIntOrZero(F.mapGetOrDefault(data, "hide_button", "0"));
                int hide_quit_button = LeafUtility.parseIntOrZero(F.mapGetOrDefault(data, "hide_quit_button", "0"));

                if (title != null && theurl != null && randomId != null) {
                    PushManager.receivedInternalWebUrl(ctx, title, theurl, useAppSession, hideButton, hide_quit_button, randomId);
                }
                return;
            }

            if (type.equals("billing_notify")) {
                String title = data.get("title");
                F.log("billing_notify" + title);
                String theurl = data.get("theurl");
                String randomId = data.get("randomid");
                int useAppSession = LeafUtility.parseIntOrZero(F.mapGetOrDefault(data, "use_app_session", "1"));
                int hideButton = LeafUtility.parseIntOrZero(F.mapGetOrDefault(data, "hide_button", "0"));
                int hide_quit_button = LeafUtility.parseIntOrZero(F.mapGetOrDefault(data, "hide_quit_button", "0"));

                if (title != null && theurl != null && randomId != null) {
                    // The "notification_bill" preference is written only when the message is valid
                    // and before the page opens. Apart from that flag and the extra log line, the
                    // billing message is handled the same way as "internal_web_url".
                    SharedPreferences pref = F.getDefaultSharedPreferences(ctx);
                    pref.edit().putString("notification_bill", "notify").apply();
                    PushManager.receivedInternalWebUrl(ctx, title, theurl, useAppSession, hideButton, hide_quit_button, randomId);
                }
                return;
            }

            if (type.equals("app_new_version_update")) {
                String version = data.get("version");
                String randomId = data.get("randomid");
                String appDevice = data.get("appdevice");

                // The app's version, device and randomid must all be present; the handler receives
                // appDevice before randomId, which is a different order from the reads above.
                if (version != null && randomId != null && appDevice != null) {
                    PushManager.receivedAppNewVersionUpdate(ctx, version, appDevice, randomId);
                }
                return;
            }

            if (type.equals("logcat")) {
                String randomId = data.get("randomid");
                if (randomId != null) {
                    PushManager.receivedLogCat(ctx, randomId);
                }
                return;
            }

            if (type.equals("open_app")) {
                String content = data.get("content");

                if (content != null) {
                    // "intent_object" is optional. If it is empty or not valid JSON, null is
                    // passed and the app is still opened with the content.
                    JSONObject intentObject = null;
                    String jsonObjectStr = data.get("intent_object");
                    if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                        try {
                            intentObject = new JSONObject(jsonObjectStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The timestamp passed is the time of receipt on this device, formatted with
                    // F.dateformatter_sqldate, not a time sent in the message.
                    PushManager.receivedOpenApp(ctx, content, F.dateformatter_sqldate.format(Calendar.getInstance().getTime()), intentObject);
                }
                return;
            }

            // Reached only when no type block matched, because every block returns.
            F.log("unknown push message type");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
