package com.leaf.app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.leaf.app.CalendarListActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.chat.ChatActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.database.DB;
import com.leaf.app.emergency.EmergencyEventActivity;
import com.leaf.app.emergency.EventListActivity;
import com.leaf.app.iwantto.InOutRecordActivity;
import com.leaf.app.iwantto.MyAccessCardActivity;
import com.leaf.app.iwantto.SmartLockActivity;
import com.leaf.app.iwantto.appointment.AppointmentRequestActivity;
import com.leaf.app.iwantto.appointment.GuestListActivity;
import com.leaf.app.iwantto.appointment.GuestListInvitedActivity;
import com.leaf.app.iwantto.facility.ViewFacilityBookingActivity;
import com.leaf.app.iwantto.house.ApplicationFormActivity;
import com.leaf.app.iwantto.house.HouseAppointmentsActivity;
import com.leaf.app.iwantto.house.RequestForHomeServiceActivity;
import com.leaf.app.iwantto.seasonpass.RequestSeasonPassActivity;
import com.leaf.app.iwantto.seasonpass.ViewSeasonPassActivity;
import com.leaf.app.main.LeafApplication;
import com.leaf.app.news.NewsActivity;
import com.leaf.app.news.NewsChatActivity;
import com.leaf.app.obj.CloudAndroidIntent;
import com.leaf.app.obj.DbAnnouncement;
import com.leaf.app.obj.DbChat;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.NotificationCountResult;
import com.leaf.app.search.AddFriendActivity;
import com.leaf.app.service.PanicRingService;
import com.leaf.app.settings.JoinGroupRequestActivity;
import com.leaf.app.store.StoresActivity;
import com.leaf.app.wallet.LeafPointsActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyManager {

    public class NotifyActivityKey {
        public static final String DoneRefreshChat = "newchat";
        public static final String DoneRefreshAnnouncementAndChat = "newannouncement";
        public static final String DoneRefreshCalendarEvent = "newcalendarevent";
        public static final String DoneRefreshEmergencyEvent = "newemergencyevent";
        public static final String DoneRefreshEmergencyChat = "newemergencychat";
        public static final String DoneModifyFriend = "modifyfriend";
        public static final String SipCallback = "callback";
        public static final String SipHangupCall = "hangupcall";
    }

    private static int pendingAppointments = 0;
    private static int pendingReviews = 0;
    private static int numFriends = 0;
    private static int numFriendRequests = 0;

    public final static String PREFKEY_NOTF_CHANNEL_ID = "notification_channel_id";

    public static void cancel(Context context, String tag) {
        cancel(context, tag.hashCode());
    }

    public static void cancel(Context context, int id) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(id);
    }

    public static void preRefreshSettings() {
        pendingAppointments = Settings.pending_appointment_count;
        pendingReviews = Settings.pending_review_count;
        numFriends = LeafUtility.splitStringToArrayList(Settings.friends).size();
        numFriendRequests = LeafUtility.splitStringToArrayList(Settings.friendrequests).size();
    }

    public static void postRefreshSettings(Context context) {
        if(Settings.pending_appointment_count > pendingAppointments) {
            notifyPendingAppointments(context);
        }
        if(Settings.pending_review_count > pendingReviews) {
            notifyPendingReviews(context);
        }

        int newfriends = LeafUtility.splitStringToArrayList(Settings.friends).size() - numFriends;
        if(newfriends > 0) {
            notifyNewFriends(context, newfriends);
        }

        int newfriendrequests = LeafUtility.splitStringToArrayList(Settings.friendrequests).size() - numFriendRequests;
        if(newfriendrequests > 0) {
            notifyNewFriendRequests(context, newfriendrequests);
        }
    }

    public static void notifyActivity(Context context, String key) {
        notifyActivity(context, key, null);
    }

    public static void notifyActivity(Context context, String key, JSONObject json) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        LeafApplication leafapp = (LeafApplication)context.getApplicationContext();
        if(leafapp == null) {
            return;
        }
        LeafActivity a = leafapp.peepLastActivity();
        if(a == null) {
            return;
        }
        a.onNotified(key, json);
    }

    // Creates the default, silent and incoming-call notification channels on Android 8+
    public static void initDefaultNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        try {
            SharedPreferences prefs = F.getDefaultSharedPreferences(context);

            String channelId = prefs.getString(PREFKEY_NOTF_CHANNEL_ID, "default");

            F.log("initDefaultNotificationChannel() channelId=" + channelId);

            // Create an AudioAttributes object.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            NotificationManager mgr = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.other),
                    NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            notificationChannel.setDescription(F.getSqlDateTimeString());

            if(prefs.getBoolean("notification_play_sound", true)) {
                int storedSound = prefs.getInt("notification_ringtone", -1);
                if (storedSound >= 0) {
                    RingtoneManager mgrtone = new RingtoneManager(context);
                    mgrtone.setType(RingtoneManager.TYPE_NOTIFICATION);
                    Cursor cursor = mgrtone.getCursor();
                    if(cursor.getCount() > storedSound) {
                        Uri sound = mgrtone.getRingtoneUri(storedSound);
                        if (sound != null) {
                            notificationChannel.setSound(sound, audioAttributes);
                        }
                    }
                }
            } else {
                notificationChannel.setSound(null, audioAttributes);
            }

            String vibratePattern = prefs.getString("notification_vibrate_pattern", "short");
            if(vibratePattern.equals("off")) {
                notificationChannel.setVibrationPattern(new long[]{0});
            }
            else if(vibratePattern.equals("long")) {
                notificationChannel.setVibrationPattern(new long[]{0, 500});
            }
            else if(vibratePattern.equals("short")) {
                notificationChannel.setVibrationPattern(new long[]{0, 200});
            }

            mgr.createNotificationChannel(notificationChannel);

            // add the "silent" channel
            NotificationChannel nc = new NotificationChannel("silent", "Silent Type",
                    NotificationManager.IMPORTANCE_HIGH);
            nc.setDescription(F.getSqlDateTimeString());
            nc.setVibrationPattern(null);
            nc.setSound(null, audioAttributes);
            mgr.createNotificationChannel(nc);

            // add incoming call channel
            nc = new NotificationChannel("sipcall", context.getString(R.string.incoming_call),
                    NotificationManager.IMPORTANCE_HIGH);
            nc.setDescription(F.getSqlDateTimeString());

            if(!prefs.getBoolean("incomingcall_vibrate", true)) {
                nc.setVibrationPattern(new long[]{0});
            } else {
                if(vibratePattern.equals("long")) {
                    nc.setVibrationPattern(new long[]{0, 500});
                } else if(vibratePattern.equals("short")) {
                    nc.setVibrationPattern(new long[]{0, 200});
                }
            }

            nc.setSound(Uri.parse("android.resource://"+ context.getApplicationContext().getPackageName() +"/raw/call_ringing_long"), audioAttributes);
            mgr.createNotificationChannel(nc);

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void startPanicRingForegroundService(Context context, String name, int userid, String msg, int eventid, final String etimestamp) {
        if(! F.isServiceRunning(PanicRingService.class, context)) {
            Intent svcintent = new Intent(context, PanicRingService.class);
            svcintent.putExtra("key", 0);
            svcintent.putExtra("name", name);
            svcintent.putExtra("userid", userid);
            svcintent.putExtra("msg", msg);
            svcintent.putExtra("eventid", eventid);
            svcintent.putExtra("time", etimestamp);
            ContextCompat.startForegroundService(context, svcintent);
        }
    }

    public static Notification getPanicNotification(Context context, String name, int userid, String msg, int eventid, final String etimestamp) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return null;
        }

        if(Settings.enable_emergency_receive == 0) {
            return null;
        }
        String ticker = context.getString(R.string.x_is_panic, name);
        ticker += " " + context.getString(R.string.press_to_acknowledge);

        final String panictag = "panic" + eventid;

        int notifyID = panictag.hashCode();

        Intent intent = new Intent(context, EmergencyEventActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("eventid", eventid);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = F.getDefaultSharedPreferences(context).getString(PREFKEY_NOTF_CHANNEL_ID, "default");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.emergency))
                .setContentText(ticker)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(ticker))
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.panic_notficon_big))
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT > 10) {
            builder.setSmallIcon(R.drawable.panic_notficon);
        } else {
            builder.setSmallIcon(R.drawable.panic_notficon);
        }

        notifyActivity(context, NotifyActivityKey.DoneRefreshEmergencyEvent);

        return builder.build();
    }

    public static void ongoingEventNotification(Context context, int eventid) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        Intent intent;
        if(eventid == 0) {
            intent = new Intent(context, EventListActivity.class);
        }
        else {
            intent = new Intent(context, EmergencyEventActivity.class);
            intent.putExtra("eventid", eventid);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        int requestID = -279535617;

        PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        String ticker = context.getString(R.string.repeatedly_send_location);

        String channelId = F.getDefaultSharedPreferences(context).getString(PREFKEY_NOTF_CHANNEL_ID, "default");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.ongoing_emergency_event))
                .setContentText(ticker)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(ticker))
                .setAutoCancel(false)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.panic_notficon_big))
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setVibrate(null)
                .setSound(null)
                .setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT > 10) {
            builder.setSmallIcon(R.drawable.panic_notficon);
        } else {
            builder.setSmallIcon(R.drawable.panic_notficon);
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(requestID, builder.build());
    }

    public static NotificationCompat.Builder getDefaultNotificationBuilder(Context context, String message) {
        return getDefaultNotificationBuilder(context, message, false, null);
    }

    public static NotificationCompat.Builder getDefaultNotificationBuilder(Context context, String message, boolean silent, String dontPlayChannel) {
        String channelId = F.getDefaultSharedPreferences(context).getString(PREFKEY_NOTF_CHANNEL_ID, "default");

        if(silent) {
            channelId = "silent";
        } else if(dontPlayChannel != null) {
            channelId = dontPlayChannel;
        }

        initDefaultNotificationChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        SharedPreferences prefs = F.getDefaultSharedPreferences(context);

        if(silent) {
            builder.setVibrate(null);
            builder.setSound(null);
        } else {

            int defaultFlags = 0;

            if(dontPlayChannel == null) {
                if (prefs.getBoolean("notification_play_sound", true)) {
                    int storedSound = prefs.getInt("notification_ringtone", -1);
                    if (storedSound < 0) {
                        defaultFlags |= Notification.DEFAULT_SOUND;
                    } else {
                        RingtoneManager mgrtone = new RingtoneManager(context);
                        mgrtone.setType(RingtoneManager.TYPE_NOTIFICATION);
                        Cursor cursor = mgrtone.getCursor();
                        if(cursor.getCount() > storedSound) {
                            Uri sound = mgrtone.getRingtoneUri(storedSound);
                            if (sound != null) {
                                builder.setSound(sound);
                            } else {
                                defaultFlags |= Notification.DEFAULT_SOUND;
                            }
                        } else {
                            defaultFlags |= Notification.DEFAULT_SOUND;
                        }
                    }
                } else {
                    builder.setSound(null);
                }
            }

            String vibratePattern = prefs.getString("notification_vibrate_pattern", "short");
            if(vibratePattern.equals("off")) {
                builder.setVibrate(new long[]{0});
            }
            else if(vibratePattern.equals("long")) {
                builder.setVibrate(new long[]{0, 500});
            }
            else if(vibratePattern.equals("short")) {
                builder.setVibrate(new long[]{0, 200});
            }
            else {
                defaultFlags |= Notification.DEFAULT_VIBRATE;
            }

            if (defaultFlags != 0) {
                builder.setDefaults(defaultFlags);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.notficon_v21);

            builder.setColor(context.getResources().getColor(R.color.appPrimaryColor2));
        } else if (Build.VERSION.SDK_INT >= 11) {
            builder.setSmallIcon(R.drawable.notficon_v11);
        } else {
            builder.setSmallIcon(R.drawable.notficon);
        }
        return builder;
    }

    public static void notifyLeafPointsReward(Context context, String msg, int points) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        Intent intent = new Intent(context, LeafPointsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        int notifyID = -1400522704;

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentTitle(String.format(context.getString(R.string.rewarded_x_leafpoints), points + ""))
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyJoinedNewGroup(Context context, String newgroupname) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String msg = String.format(context.getString(R.string.you_have_been_added_to_x), newgroupname);

        Intent intent = new Intent(context, ChatListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("showallgroup", true);

        int notifyID = 1384665311;
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyPendingAppointments(Context context) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String msg = String.format(context.getString(R.string.you_have_x_pending_appointment), "" + Settings.pending_appointment_count);

        Intent intent = new Intent(context, AppointmentRequestActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        int notifyID = -1474995297;
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notifyID, builder.build());

        // update app icon badge notification count
        updateAppIconBadgeNotificationCount(context);
    }

    public static void notifyAppointmentChanges(Context context, int code, int appointmentid, String personname) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String featag = "appointment" + appointmentid;
        int notifyID = featag.hashCode();
        String msg = "" ;
        if(code == 1) {
            msg = String.format(context.getString(R.string.x_accepted_appointment), "" + personname);
        } else if (code == 2) {
            msg = String.format(context.getString(R.string.x_updated_appt_time), "" + personname);
        } else if (code == -1) {
            msg = String.format(context.getString(R.string.x_canceled_appointment), "" + personname);
        }

        Intent intent = new Intent(context, AppointmentRequestActivity.class);
        intent.putExtra("appointmentid", appointmentid);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyGuestListReach(Context context, int guestlist_id, String guest_name, String eventname, String mode) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String featag = "guestlist" + guestlist_id + guest_name;
        int notifyID = featag.hashCode();
        String msg = String.format(context.getString(R.string.guest_x_reached), guest_name);

        Intent intent = new Intent(context, GuestListActivity.class);
        intent.putExtra("glid", guestlist_id);
        intent.putExtra("guestreach", true);
        intent.putExtra("mode", mode==null?"guest":mode);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentTitle(eventname + " - " + context.getText(R.string.app_name))
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyGuestListInvite(Context context, int guestlist_id, String eventname, String datetime) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String featag = "guestlist_invite" + guestlist_id ;
        int notifyID = featag.hashCode();

        String msg;
        if(datetime.length() == 0) {
            if(eventname.length() > 0) {
                msg = context.getString(R.string.you_are_invited_to_x, eventname);
            }
            else {
                msg = context.getString(R.string.you_are_invited_to_an_event);
            }
        } else {
            if(eventname.length() > 0) {
                msg = context.getString(R.string.event_invitation_updated_x, eventname);
            }
            else {
                msg = context.getString(R.string.event_invitation_updated);
            }
        }

        Intent intent = new Intent(context, GuestListInvitedActivity.class);
        intent.putExtra("glid", guestlist_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);
        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyGuestListCancel(Context context, int guestlist_id, String eventname, String datetime, String venue) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String featag = "guestlist_invite" + guestlist_id ;
        int notifyID = featag.hashCode();

        String msg;
        if(eventname.length() > 0) {
            msg = context.getString(R.string.event_invitation_canceled_x, eventname);
        }
        else {
            msg = context.getString(R.string.event_invitation_canceled_x, venue);
        }

        Intent intent = new Intent(context, GuestListInvitedActivity.class);
        intent.putExtra("glid", guestlist_id);
        intent.putExtra("cancel", true);
        intent.putExtra("eventname", eventname);
        intent.putExtra("datetime", datetime);
        intent.putExtra("venue", venue);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);
        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyNewAccessCard(Context context, int groupid, String groupname) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String featag = "new_access_card" + groupid ;
        int notifyID = featag.hashCode();

        String msg = context.getString(R.string.you_have_new_access_card) + " - " + groupname;

        Intent intent = new Intent(context, MyAccessCardActivity.class);
        intent.putExtra("groupid", groupid);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
            .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);
        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyNoeticAppointmentUpdate(Context context, int id_house, String unitid, String type_name, String action, String newvalue, String mode, String date_time) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        int notifyID = ("noetic_appt_update" + id_house).hashCode();

        String newbannertitle = type_name;
        if(date_time != null && date_time.length() > 0) {
            newbannertitle = context.getString(R.string.x_on_y, type_name, date_time);
        }

        String msg = "";

        if(action.equals("status")) {
            if(newvalue.equals("confirmed")) {
                msg = context.getString(R.string.your_x_is_y, newbannertitle, context.getString(R.string.confirmed));
            } else if(newvalue.equals("pending")) {
                msg = context.getString(R.string.your_x_is_y, newbannertitle, context.getString(R.string.pending));
                return;
            } else if(newvalue.equals("completed")) {
                msg = context.getString(R.string.your_x_is_y, newbannertitle, context.getString(R.string.completed));
            } else {
                msg = context.getString(R.string.your_x_status_updated, newbannertitle);
            }
        } else if(action.equals("datetime")) {
            msg = context.getString(R.string.your_x_time_changed_to_y, type_name, newvalue);
        } else if(action.equals("canceled")) {
            msg = context.getString(R.string.your_x_is_y, newbannertitle, context.getString(R.string.canceled));
        } else {
            return;
        }

        Intent intent = new Intent(context, HouseAppointmentsActivity.class);
        intent.putExtra("id_house", id_house);
        intent.putExtra("type", mode);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);
        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyHomeServiceRequestUpdate(Context context, int id_home_service_request, int id_group, String group_name, String request_subject, String status, String comment) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        int notifyID = ("home_service_request_update" + id_home_service_request).hashCode();

        int s = 0;
        int id = F.getStringResourceIdByString(context, status);
        if(id > 0) {
            s = id;
        }

        String msg;
        if(s > 0) {
            msg = "[" + context.getString(s) + "] ";
        } else {
            msg = "[" + status + "] ";
        }

        msg += request_subject;

        if(comment != null && comment.length() > 0) {
            msg += " - " + comment;
        }

        Intent intent = new Intent(context, RequestForHomeServiceActivity.class);
        intent.putExtra("id_home_service_request", id_home_service_request);
        intent.putExtra("go_to_my_request", 1);
        intent.putExtra("groupid", id_group);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);
        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyDigitalFormSubmissionUpdate(Context context, int id_digital_form, String digital_form_title, String redirect_url, String status) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        int notifyID = ("digital_form_update" + id_digital_form).hashCode();

        String msg = "";
        if(status.equals("approved")) {
            msg = "[" + context.getString(R.string.approved) + "] ";
        }
        else if(status.equals("rejected")) {
            msg = "[" + context.getString(R.string.rejected) + "] ";
        }

        msg += digital_form_title;

        Intent intent = new Intent(context, ApplicationFormActivity.class);
        intent.putExtra("id_digital_form", id_digital_form);
        intent.putExtra("theurl", redirect_url);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);
        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyPendingReviews(Context context) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        if(Settings.enable_stores == 0) {
            return;
        }
        String msg = String.format(context.getString(R.string.you_have_x_trans_pending_review), "" + Settings.pending_review_count);

        Intent intent = new Intent(context, StoresActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("pendingreview", true);

        int notifyID = -934348968;
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notifyID, builder.build());

        // update app icon badge notification count
        updateAppIconBadgeNotificationCount(context);
    }

    public static void shareEventNotification(Context context, String postedby_name, int id_emergency_event) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String msg = context.getString(R.string.x_shared_event, postedby_name);

        // check if had the event
        String hasevent = DB.getInstance(context).queryDBFor1Item("SELECT eventid FROM emergency_histories WHERE eventid = " + id_emergency_event);
        F.log("hasevent=" + hasevent);

        Intent intent;
        if(hasevent.length() > 0) {
            intent = new Intent(context, EmergencyEventActivity.class);
            intent.putExtra("eventid", id_emergency_event);
        }
        else {
            intent = new Intent(context, WelcomeActivity.class);
            intent.putExtra("type", "share_event");
            intent.putExtra("eventid", id_emergency_event);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        int notifyID = 394166842;
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentTitle(context.getString(R.string.emergency_event))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.panic_notficon_big))
                .setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT > 10) {
            builder.setSmallIcon(R.drawable.panic_notficon);
        } else {
            builder.setSmallIcon(R.drawable.panic_notficon);
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notifyID, builder.build());
    }


    public static void helloNotification(Context context, String msg) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        int notifyID = (("notifytest" + Math.random())).hashCode();
        Intent intent = new Intent();

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pintent = PendingIntent.getActivity(context, notifyID, intent, flags);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentTitle("XMPP Push Received")
                .setContentIntent(pintent);

        NotificationManager mgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        mgr.notify(notifyID, builder.build());
    }

    public static void xmppDisconnectNotification(Context context) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        int notifyID = -755357964;
        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, "XMPP Connection Disconnected", true, null)
                .setContentIntent(PendingIntent.getActivity(context, notifyID, new Intent(), flags));

        NotificationManager mgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        mgr.cancel(notifyID);
        mgr.notify(notifyID, builder.build());
    }

    public static void notifyUnreadChats(Context context) {
        notifyUnreadChats(context, true);
    }

    public static void notifyUnreadChats(Context context, boolean newChatAlert) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        DB db = DB.getInstance(context);

        int withuserid = ChatActivity.instance == null ? 0 : ((ChatActivity.instance != null && ChatActivity.instance.windowActive) ? ChatActivity.instance.userid : 0);

        String msg = "";
        int lastchatid = 0;
        int unreadchats = 0;
        String lastfrom = "";
        int lastfromuserid = 0;
        boolean popnotificontentwithsound = false;

        int newmessagesfound = 1;
        if(newChatAlert) {
            newmessagesfound = 0;
            db.beginTransaction(false);
            try {
                String newchatsquery = "SELECT single_withuserid, chatid FROM chats WHERE isincoming = 1 AND read = 0 AND type <> 'call' AND chatid > " + Settings.notf_last_chatid + " ORDER BY chatid DESC";
                Cursor newchatscursor = db.rawQuery(newchatsquery);
                if (newchatscursor.getCount() > 0) {
                    newmessagesfound = 1;
                    int fg_cnt = newchatscursor.getCount();
                    newchatscursor.moveToFirst();
                    while (!newchatscursor.isAfterLast()) {
                        int swithuserid = newchatscursor.getInt(newchatscursor.getColumnIndex("single_withuserid"));
                        if (withuserid == swithuserid) {
                            fg_cnt--;
                        }
                        newchatscursor.moveToNext();
                    }
                    popnotificontentwithsound = fg_cnt <= 0;
                }
                newchatscursor.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if(newmessagesfound == 0) {
            F.log("no new chat since last notf");
            return;
        }

        db.beginTransaction(false);
        try {
            Cursor countcursor = db.rawQuery("SELECT COUNT(*) FROM chats WHERE isincoming = 1 AND type <> 'call' AND read = 0");
            if(countcursor.getCount() > 0) {
                countcursor.moveToFirst();
                unreadchats = countcursor.getInt(0);
            }
            countcursor.close();

            Cursor cursor = db.rawQuery("SELECT * FROM chats WHERE isincoming = 1 AND type <> 'call' AND read = 0 ORDER BY date DESC LIMIT 1");

            if(cursor.getCount() <= 0) {
                cursor.close();
                return;
            }
            cursor.moveToFirst();
            DbChat c = new DbChat(context, cursor);
            if(c.type.equals("text")) {
                msg = c.message;
            }
            else if(c.type.equals("image")) {
                msg = context.getString(R.string.photo);
            }
            else if(c.type.equals("audio")) {
                msg = context.getString(R.string.audio);
            }
            else if(c.type.equals("missedcall")) {
                if(c.getCallButtonPressed().length() <= 0) {
                    msg = context.getString(R.string.missed_call);
                } else {
                    msg = "";
                }
            }
            else if(c.type.equals("sticker")) {
                msg = context.getString(R.string.sticker);
            }
            else {
                msg = "";
            }
            int withuserid2 = c.single_withuserid;
            int fromuserid = c.group_fromuserid;
            if(withuserid2 == 0) {
                withuserid2 = fromuserid;
            }
            lastfromuserid = withuserid2;
            cursor.close();

            Cursor cursor2 = db.rawQuery("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + lastfromuserid);

            cursor2.moveToFirst();
            if(cursor2.getCount() > 0) {
                lastfrom = cursor2.getString(0);
            }
            cursor2.close();

            // nothing to show for this chat type
            if(msg.length() == 0) {
                return;
            }

            if (popnotificontentwithsound) {
                LeafUtility.playSoundEffect(context, R.raw.pop);
                LeafUtility.vibrate(context, 20);
            } else {

                String ticker = lastfrom + ": " + msg;
                cursor = db.rawQuery("SELECT chatid FROM chats WHERE isincoming = 1 AND type <> 'call' AND NOT read = 1 AND single_withuserid IS NOT NULL GROUP BY single_withuserid ORDER BY chatid DESC");

                int numdistinctfrom = 0 + cursor.getCount();
                cursor.close();

                Intent intent;

                if (numdistinctfrom == 1) {
                    intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("userid", lastfromuserid);
                } else {
                    intent = new Intent(context, ChatListActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                int notifyID = 914076576;

                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

                PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent, flags);

                NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, ticker, !newChatAlert, null)
                        .setContentIntent(contentIntent)
                        .setNumber(unreadchats);

                if(!newChatAlert) {
                    builder.setTicker(null);
                } else {
                    builder.setTicker(ticker);
                }

                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotifyMgr.notify(notifyID, builder.build());

            }

            if(newChatAlert) {
                cursor = db.rawQuery("SELECT chatid FROM chats WHERE isincoming = 1 AND read = 0 ORDER BY chatid DESC LIMIT 1");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    lastchatid = cursor.getInt(0);
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if(newChatAlert && lastchatid != 0) {
            Settings.notf_last_chatid = lastchatid;
            DB.saveMySettings(context, "notf_last_chatid", "" + Settings.notf_last_chatid);
        }

        // update app icon badge notification count
        updateAppIconBadgeNotificationCount(context);
    }

    public static void notifyUnreadAnnouncements(Context context) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        DB db = DB.getInstance(context);

        int lastid = 0;

        db.beginTransaction(false);
        try {

            Cursor cursor = db.rawQuery("SELECT a.*, g.groupname, g.news_list_display_format, g.notice_list_display_format, g.feedback_list_display_format, g.feedback_list_display_formats FROM announcements a, groups g WHERE a.togroupid = g.groupid AND a.read = 0 AND a.deleted = 0 AND a.announcementid > " + Settings.notf_last_announcementid + " AND a.notification_enabled = 1 ORDER BY a.announcementid DESC");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                DbAnnouncement a = new DbAnnouncement(context, cursor);

                int notifyID = -1593276697;
                if(a.is_feedback_module == 1) {
                    // feedback-module items share one notification id whatever their news type
                    notifyID = 1000600869;
                } else if(a.newstype.equals("notice")) {
                    notifyID = 172722296;
                }

                Intent intent = new Intent(context, NewsActivity.class);
                intent.putExtra("announcementid", a.announcementid);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                String info = "";
                String contextinfo = "";
                String displayformat = "";
                if(a.newstype.equals("news")) {
                    displayformat = cursor.getString(cursor.getColumnIndex("news_list_display_format"));
                }
                else if(a.newstype.equals("notice")) {
                    displayformat = cursor.getString(cursor.getColumnIndex("notice_list_display_format"));
                }
                else if(a.newstype.equals("feedback") || a.is_feedback_module == 1) {
                    String formatsstr = cursor.getString(cursor.getColumnIndex("feedback_list_display_formats"));
                    try {
                        JSONObject formats = new JSONObject(formatsstr);
                        displayformat = formats.optString(a.newstype);
                        if(displayformat.length() <= 0) {
                            displayformat = "";
                        }
                    } catch (JSONException e) {
                        displayformat = "";
                        e.printStackTrace();
                        F.log("formatsStr=" + formatsstr);
                    }
                    if(displayformat.length() == 0) {
                        displayformat = cursor.getString(cursor.getColumnIndex("feedback_list_display_format"));
                    }
                }

                if (displayformat.length() > 0) {
                    try {
                        JSONArray formatarr = new JSONArray(displayformat);
                        String[] custominfo = a.getCustomDisplayLines(context, formatarr.length() == 0 ? null : formatarr);
                        if(custominfo[1] != null) {
                            info = custominfo[1];
                        }
                        if(custominfo[2] != null) {
                            contextinfo = custominfo[2] + " ";
                        }
                        if(custominfo[3] != null) {
                            contextinfo += custominfo[3];
                        }
                        contextinfo = contextinfo.trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (contextinfo.length() == 0) {
                    contextinfo = a.getNewstype_translated(context) + ": " + a.title;
                }
                if (info.length() == 0) {
                    info = DB.getGroupName(context, a.togroupid, false);
                }

                NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, contextinfo)
                        .setContentTitle(info)
                        .setContentIntent(contentIntent);

                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(notifyID);
                mNotifyMgr.notify(notifyID, builder.build());
            }
            cursor.close();
            cursor = db.rawQuery("SELECT announcementid FROM announcements WHERE read = 0 AND notification_enabled = 1 ORDER BY announcementid DESC LIMIT 1");
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastid = cursor.getInt(0);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if(lastid != 0) {
            Settings.notf_last_announcementid = lastid;
            DB.saveMySettings(context, "notf_last_announcementid", "" + Settings.notf_last_announcementid);
        }

        // update app icon badge notification count
        updateAppIconBadgeNotificationCount(context);
    }

    public static void notifyUnreadCalendarEvents(Context context) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        int lastid = 0;

        DB db = DB.getInstance(context);

        final boolean activeCalendarList = CalendarListActivity.instance != null && CalendarListActivity.instance.windowActive;    // check if the calendar list is active or not

        db.beginTransaction();
        try {

            Cursor cursor = db.rawQuery("SELECT c.*, g.groupname FROM calendar_event c, groups g WHERE c.togroupid = g.groupid AND c.read = 0 AND c.notification_enabled = 1 AND c.start_date >= date('now') AND c.calendareventid > " + Settings.notf_last_calendareventid + " ORDER BY c.calendareventid DESC");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String actitle = cursor.getString(cursor.getColumnIndex("title"));
                String acgroupname = cursor.getString(cursor.getColumnIndex("groupname"));

                int calendareventid = cursor.getInt(cursor.getColumnIndex("calendareventid"));

                String title = context.getString(R.string.calendar) + ": " + actitle + " - " + acgroupname;

                if(!activeCalendarList) {

                    int notifyID = -743454596;

                    Intent intent;
                    if(cursor.getCount() == 1) {
                        intent = new Intent(context, NewsActivity.class);
                        intent.putExtra("calendareventid", calendareventid);
                    } else {
                        intent = new Intent(context, CalendarListActivity.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, title)
                            .setContentIntent(contentIntent);

                    NotificationManager mNotifyMgr =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Builds the notification and issues it.
                    mNotifyMgr.cancel(notifyID);
                    mNotifyMgr.notify(notifyID, builder.build());
                }
            }
            cursor.close();

            cursor = db.rawQuery("SELECT calendareventid FROM calendar_event WHERE NOT read = 1 ORDER BY calendareventid DESC LIMIT 1");
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastid = cursor.getInt(0);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if(lastid != 0) {
            F.log("new lastceid = " + lastid);
            Settings.notf_last_calendareventid = lastid;
            DB.saveMySettings(context, "notf_last_calendareventid", "" + Settings.notf_last_calendareventid);
        }

    }


    public static void notifyUnreadAnnouncementChats(Context context) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        final boolean activeNewsAndNoticeChat = NewsChatActivity.instance != null && NewsChatActivity.instance.windowActive;	// check if the news chat screen is active or not
        int announcementid = 0;
        if(activeNewsAndNoticeChat) {
            announcementid = NewsChatActivity.instance.announcementId;
        }

        DB db = DB.getInstance(context);
        int lastid = 0;

        db.beginTransaction(false);
        boolean popnotificontentwithsound = false;
        int unreadmsgcount = 0;
        try {

            Cursor cursor = db.rawQuery("SELECT c.announcementid FROM announcement_chats c, announcements a WHERE c.announcementid = a.announcementid AND c.read = 0 AND a.deleted = 0 AND c.announcement_chatid > '" + Settings.notf_last_announcementchatid + "'");
            unreadmsgcount = cursor.getCount();
            int min = cursor.getCount();
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                int thisanncchat = cursor.getInt(cursor.getColumnIndex("announcementid"));
                if(announcementid == thisanncchat) {
                    min--;
                }
                cursor.moveToNext();
            }
            popnotificontentwithsound = min <= 0;
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if(unreadmsgcount <= 0) {
            return;
        }

        db.beginTransaction(false);
        try {
            Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcement_chats c, announcements a WHERE c.announcementid = a.announcementid AND c.read = 0 AND a.deleted = 0");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                cursor.getInt(0);
            }
            cursor.close();

            cursor = db.rawQuery("SELECT c.*, a.title FROM announcement_chats c, announcements a WHERE c.announcementid = a.announcementid AND c.read = 0 AND a.deleted = 0 ORDER BY c.date DESC LIMIT 1");

            String msg = "";
            int fromuserid = 0;
            int annid = 0;
            String atitle = "";
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                annid = cursor.getInt(cursor.getColumnIndex("announcementid"));
                atitle = cursor.getString(cursor.getColumnIndex("title"));
                fromuserid = cursor.getInt(cursor.getColumnIndex("fromuserid"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                if (type.equals("text")) {
                    msg = cursor.getString(cursor.getColumnIndex("message"));
                } else if (type.equals("image")) {
                    msg = context.getString(R.string.photo);
                } else if (type.equals("audio")) {
                    msg = context.getString(R.string.audio);
                }

                else if (type.equals("sticker")) {
                    msg = context.getString(R.string.sticker);
                }
            }
            cursor.close();

            String name = "";
            cursor = db.rawQuery("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = '" + fromuserid + "'");
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(0);
            }
            cursor.close();

            if (popnotificontentwithsound) {
                LeafUtility.playSoundEffect(context, R.raw.pop);
                LeafUtility.vibrate(context, 20);
            } else {

                String m = name + ": " + msg;

                int notifyID = -561978081;

                Intent intent = new Intent(context, NewsChatActivity.class);
                intent.putExtra("announcementid", annid);
                intent.putExtra("back_to_news_when_finish", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, m)
                        .setContentTitle(atitle)
                        .setContentIntent(contentIntent)
                        .setNumber(unreadmsgcount);

                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotifyMgr.cancel(notifyID);
                mNotifyMgr.notify(notifyID, builder.build());
            }
            cursor = db.rawQuery("SELECT announcement_chatid FROM announcement_chats WHERE read = 0 ORDER BY announcement_chatid DESC LIMIT 1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastid = cursor.getInt(0);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if(lastid != 0) {
            Settings.notf_last_announcementchatid = lastid;
            DB.saveMySettings(context, "notf_last_announcementchatid", "" + Settings.notf_last_announcementchatid);
        }
    }


    public static void notifyUnreadEmergencyChats(Context context) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        if(Settings.enable_emergency_receive == 0) {
            return;
        }

        int lastid = 0;

        DB db = DB.getInstance(context);

        String msg = "";
        int unreadevents = 0;

        String u = "";

        String title;

        int eventid = 0;
        boolean popnotificontentwithsound = false;

        db.beginTransaction(false);
        try {

            Cursor cursor = db.rawQuery("SELECT * FROM emergency_chats AS c, emergency_histories AS e WHERE e.eventid = c.eventid AND NOT c.read = 1 AND c.emergency_chatid > " + Settings.notf_last_eventchatid + " ORDER BY c.date DESC LIMIT 1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String type = cursor.getString(cursor.getColumnIndex("type"));
                int withuserid = cursor.getInt(cursor.getColumnIndex("fromuserid"));
                if (type.equals("text")) {
                    msg = cursor.getString(cursor.getColumnIndex("message"));
                } else if (type.equals("image")) {
                    msg = context.getString(R.string.image);
                } else if (type.equals("audio")) {
                    msg = context.getString(R.string.audio);
                } else {
                    msg = "";
                }
                u = DB.getUserName(context, withuserid, false);
                popnotificontentwithsound = true;
            }
            cursor.close();


            if (popnotificontentwithsound) {

                Cursor cursor2 = db.rawQuery("SELECT DISTINCT e.eventid FROM emergency_chats AS c, emergency_histories AS e WHERE e.eventid = c.eventid AND NOT c.read = 1 ORDER BY e.eventid DESC");
                if(cursor2.getCount() > 0) {
                    cursor2.moveToFirst();
                    unreadevents = cursor2.getCount();
                    eventid = cursor2.getInt(0);
                }
                cursor2.close();

                cursor = db.rawQuery("SELECT emergency_chatid FROM emergency_chats WHERE NOT read = 1 AND emergency_chatid > " + Settings.notf_last_eventchatid + " ORDER BY emergency_chatid DESC LIMIT 1");
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    lastid = cursor.getInt(0);
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if(unreadevents != 0 && lastid != 0) {
            title = u + ": " + msg;

            Intent intent;
            if(unreadevents > 1) {
                intent = new Intent(context, EventListActivity.class);
            }
            else {
                intent = new Intent(context, EmergencyEventActivity.class);
                intent.putExtra("eventid", eventid);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            int notifyID = -178771863;

            PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, title)
                    .setContentTitle(context.getText(R.string.emergency_event))
                    .setContentIntent(contentIntent);

            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(notifyID);
            mNotifyMgr.notify(notifyID, builder.build());

            if(lastid != 0) {
                Settings.notf_last_eventchatid = lastid;
                DB.saveMySettings(context, "notf_last_eventchatid", "" + lastid);
            }

            // update app icon badge notification count
            updateAppIconBadgeNotificationCount(context);
        }

    }

    public static void notifyNewFriends(Context context, int numofnew) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String msg = String.format(context.getString(R.string.x_new_friend), "" + numofnew);

        int notifyID = -53871554;

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, ChatListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("showgroupmember", -1);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifyNewFriendRequests(Context context, int numofnew) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String msg = String.format(context.getString(R.string.x_new_friend_request), "" + numofnew);

        int notifyID = -786803567;

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, AddFriendActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifyNewJoinGroupRequests(Context context, int numofnew) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String msg = String.format(context.getString(R.string.x_new_joingroup_request), "" + numofnew);

        int notifyID = 20833413;

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, JoinGroupRequestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifyAccessCardUse(Context context, String firstname, String lastname, String cardname, String datetime, String doorname, String direction) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        if(!F.getDefaultSharedPreferences(context).getBoolean("notification_enable_accesscard_use", true)) {
            return;
        }
        String n = LeafUtility.convertToSmartDateTime(context, datetime, true, false);

        if(cardname.trim().length()==0) {
            cardname = context.getString(R.string.your_access_card_x, firstname + " " + lastname);
        }

        String msg = "";
        if(direction.equals("in")) {
            msg = String.format(context.getString(R.string.x_entered_via_x_on_x), cardname, doorname, n);
        } else if(direction.equals("out")) {
            msg = String.format(context.getString(R.string.x_exited_via_x_on_x), cardname, doorname, n);
        } else {
            msg = String.format(context.getString(R.string.x_used_at_x_on_x), cardname, doorname, n);
        }

        int notifyID = -1263738221;

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, InOutRecordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentTitle(context.getString(R.string.access_card_use))
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifyNewSmartLocksAdded(Context context) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        if(! F.isSmartLockReady(context)) {
            return;
        }
        if(SmartLockActivity.instance != null && SmartLockActivity.instance.windowActive) {
            return;
        }
        String msg = context.getString(R.string.you_have_new_smart_lock);

        int notifyID = -1443344780;

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, SmartLockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifySeasonPassStatusChange(Context context, String prodname, int id_season_pass, int status) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        if(status != 1 && status != -1) {
            return;
        }

        String msg = String.format(context.getString(R.string.season_pass_is_x), context.getString(status == 1 ? R.string.approved : R.string.rejected)) + " - " + prodname;

        final String tag = "seasonpass" + id_season_pass;
        int notifyID = tag.hashCode();

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, RequestSeasonPassActivity.class);
        intent.putExtra("id_season_pass", id_season_pass);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifyNewSeasonPass(Context context, String prodname, int id_season_pass) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String msg = context.getString(R.string.you_have_a_new_season_pass_request) + " - " + prodname;

        final String tag = "seasonpass" + id_season_pass;
        int notifyID = tag.hashCode();

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, RequestSeasonPassActivity.class);
        intent.putExtra("id_season_pass", id_season_pass);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifyNewSeasonPassBarcode(Context context, String prodname, int id_season_pass_member) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String msg = context.getString(R.string.you_have_a_new_season_pass) + " - " + prodname;

        final String tag = "seasonpass_barcode" + id_season_pass_member;
        int notifyID = tag.hashCode();

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, ViewSeasonPassActivity.class);
        intent.putExtra("id_season_pass_member", id_season_pass_member);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifyVisitorInOut(Context context, boolean in, String firstname, String entry_date, String doorname) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        if(!F.getDefaultSharedPreferences(context).getBoolean("notification_enable_visitor_inout", true)) {
            return;
        }
        String msg = "";
        if(in) {
            msg += context.getString(R.string.x_checked_in, firstname);
        } else {
            msg += context.getString(R.string.x_has_left, firstname);
        }
        msg += " - " + doorname;

        int notifyID = -1654628104;

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, InOutRecordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentTitle(context.getText(R.string.visitor))
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifyFeedbackUpdate(Context context, int id_announcement, String title, String deptname, String feedback_status, String feedback_status_translated, String newstype) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        DB db = DB.getInstance(context);

        DbAnnouncement a = null;
        String info = "";
        String contextinfo = "";
        String displayformat = "";

        db.beginTransaction(false);
        try {

            Cursor cursor = db.rawQuery("SELECT a.*, g.groupname, g.feedback_list_display_format FROM announcements a, groups g WHERE a.togroupid = g.groupid AND a.deleted = 0 AND a.announcementid = " + id_announcement + " AND a.notification_enabled = 1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                a = new DbAnnouncement(context, cursor);
                a.feedback_status = feedback_status;
                a.feedback_status_translated = feedback_status_translated;

                displayformat = cursor.getString(cursor.getColumnIndex("feedback_list_display_format"));

                if (displayformat.length() > 0) {
                    try {
                        JSONArray formatarr = new JSONArray(displayformat);
                        String[] custominfo = a.getCustomDisplayLines(context, formatarr.length() == 0 ? null : formatarr);
                        if(custominfo[1] != null) {
                            info = custominfo[1];
                        }
                        if(custominfo[2] != null) {
                            contextinfo = custominfo[2] + " ";
                        }
                        if(custominfo[3] != null) {
                            contextinfo += custominfo[3];
                        }
                        contextinfo = contextinfo.trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if(a == null) {
            return;
        }

        if (contextinfo.length() == 0) {

            a.feedback_status = feedback_status;

            if(newstype == null || newstype.length() == 0) {
                newstype = "feedback";
            }
            a.newstype = newstype;

            if(feedback_status_translated != null && feedback_status_translated.length() > 0) {
                a.feedback_status_translated = feedback_status_translated;
            }

            contextinfo = a.getNewstype_translated(context) + ": " + title + " (" + a.getFeedback_status_translated(context) + ")";
        }
        if (info.length() == 0) {
            info = deptname;
        }

        final String featag = "feedback" + id_announcement;
        int notifyID = featag.hashCode();


        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("announcementid", id_announcement);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, contextinfo)
                .setContentTitle(info)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        mNotifyMgr.cancel(notifyID);
        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyConfirmedFacilityBooking(Context context, int id_facility_booking, String facility_name, String date, String group_name) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String dateString = date;
        {
            long ts = F.convertSqlDateTimeToEpochSeconds(date);
            if(ts != 0) {
                dateString = F.dateformatter_nicedatetime_withday.format(F.convertSqlDateTimeToDate(date));
            }
        }

        String msg = context.getString(R.string.facility_booking_confirmed) + " - " + facility_name + " @ " + dateString + " - " + group_name;

        final String tag = "confirmed_facility_booking"+msg ;

        int notifyID = tag.hashCode();

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, ViewFacilityBookingActivity.class);
        intent.putExtra("bookingid", id_facility_booking);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);


        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyInternalWebUrl(Context context, String title, String url, int islogin, int noActionBarButton, int noQuitActionBarButton, String randomid) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        if(islogin == 1) {
            url = F.getCloudAppLoginUrl(context, url);
        }


        final String featag = "internal_web_url"+title ;
        int notifyID = featag.hashCode();

        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("theurl", url);
        if(noActionBarButton == 1) {
            intent.putExtra("no_action_bar_button", true);
        }
        if(noQuitActionBarButton == 1) {
            intent.putExtra("no_action_bar_quit_button", true);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, title)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);
        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyAppNewVersionUpdate(Context context, String url) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        String msg = context.getString(R.string.new_version_out);

        int notifyID = -1253116563;

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = LeafUtility.openExternalURL(context, F.getPlayUrlMarket(context), true);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static void notifyOpenApp(Context context, String pushbody, JSONObject custom) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }

        String msg = pushbody;

        final String tag = "open_app" + pushbody;
        int notifyID = tag.hashCode();



        Class activity = WelcomeActivity.class;
        if(custom != null) {
            String c = custom.optString("android_activity");
            if(c.length() > 0) {
                try {
                    activity = Class.forName(c);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        Intent intent = new Intent(context, activity);
        if(custom != null) {
            try {
                JSONArray android_intent = custom.optJSONArray("android_intent");
                if (android_intent != null && android_intent.length() > 0) {
                    ArrayList<CloudAndroidIntent> intents = CloudAndroidIntent.fromJsonArray(android_intent);
                    if (intents != null && intents.size() > 0) {
                        for (CloudAndroidIntent i : intents) {
                            if (i.type.equals("int")) {
                                intent.putExtra(i.key, F.parseIntOrZero(i.value));
                            } else if (i.type.equals("string")) {
                                intent.putExtra(i.key, i.value);
                            } else if (i.type.equals("boolean")) {
                                intent.putExtra(i.key, i.value.toLowerCase().equals("true"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }


        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);
        mNotifyMgr.notify(notifyID, builder.build());
    }

    public static void notifyFacilityBooking(Context context, int id_facility_booking, String msg) {
        if(LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        if(!F.getDefaultSharedPreferences(context).getBoolean("notification_enable_facility_booking", true)) {
            return;
        }
        final String tag = "facility_booking" + id_facility_booking ;

        int notifyID = tag.hashCode();

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notifyID);

        Intent intent = new Intent(context, ViewFacilityBookingActivity.class);
        intent.putExtra("bookingid", id_facility_booking);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, msg)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr2 =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr2.notify(notifyID, builder.build());
    }

    public static NotificationCountResult getNotificationCountResult(Context context, int currentgroupid) {
        NotificationCountResult result = new NotificationCountResult();
        if(!Settings.isLoggedIn()) {
            return result;
        }

        DB db = DB.getInstance(context);

        db.beginTransaction(false);
        try {
            if (Settings.pending_appointment_count > 0) {
                result.totalCount++;
                result.totalAppIconBadgeCount += Settings.pending_appointment_count;
                result.totalPendingAppointmentCount = Settings.pending_appointment_count;
            }

            if (Settings.pending_review_count > 0 && Settings.enable_stores == 1) {
                result.totalCount++;
                result.totalAppIconBadgeCount += Settings.pending_review_count;
                result.totalPendingReviewCount = Settings.pending_review_count;
            }

            int eventcnt = 0;
            Cursor eventcursor2 = db.rawQuery("SELECT COUNT(*) AS cnt FROM emergency_histories WHERE isactive = 1");
            if (eventcursor2.getCount() > 0) {
                eventcursor2.moveToFirst();
                eventcnt = eventcursor2.getInt(0);
                if(eventcnt > 0) {
                    result.totalCount++;
                    result.totalOngoingEventCount = eventcnt;
                }
            }
            eventcursor2.close();

            eventcnt = 0;
            Cursor eventcursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM emergency_chats AS c, emergency_histories AS e WHERE e.eventid = c.eventid AND NOT c.read = 1 AND NOT c.deleted = 1");
            if (eventcursor.getCount() > 0) {
                eventcursor.moveToFirst();
                eventcnt = eventcursor.getInt(0);
                if(eventcnt > 0) {
                    result.totalCount++;
                    result.totalAppIconBadgeCount += eventcnt;
                    result.totalUnreadEventRepliesCount = eventcnt;
                }
            }
            eventcursor.close();

            Cursor chatcursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM chats AS c, conversations AS cv WHERE cv.withuserid = c.single_withuserid AND NOT c.deleted = 1 AND c.isincoming = 1 AND c.read = 0");
            if (chatcursor.getCount() > 0) {
                chatcursor.moveToFirst();
                eventcnt = chatcursor.getInt(0);
                if(eventcnt > 0) {
                    result.totalCount++;
                    result.totalChatCount += eventcnt;
                    result.totalAppIconBadgeCount += eventcnt;
                }
            }
            chatcursor.close();

            if (!Settings.friendrequests.equals("")) {
                result.totalCount++;
                result.totalFriendRequestCount = Settings.friendrequests.split(",").length;
            }

            eventcnt = 0;
            Cursor cursor = db.rawQuery("SELECT requestedtojoin FROM groups WHERE requestedtojoin <> ''");
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    String s = cursor.getString(0);
                    eventcnt += s.split(",").length;
                    cursor.moveToNext();
                }
                result.totalCount++;
                result.totalJoinGroupRequestCount = eventcnt;
            }
            cursor.close();


            int cnt = 0;
            cursor = db.rawQuery("SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'news' AND a.deleted = 0 AND a.sent = 1 AND a.read = 0");
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                cnt = cursor.getInt(0);

                if(cnt > 0) {
                    result.totalCount++;
                    result.totalNewsCount_AllGroup = cnt;
                }
            }
            cursor.close();

            if(currentgroupid > 0) {
                cnt = 0;
                cursor = db.rawQuery("SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'news' AND a.deleted = 0 AND a.sent = 1 AND a.read = 0 AND a.togroupid = '" + currentgroupid + "'");
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cnt = cursor.getInt(0);
                    result.totalNewsCount_CurrentGroup = cnt;
                }
                cursor.close();
            }

            cnt = 0;
            cursor = db.rawQuery("SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'news' AND a.deleted = 0 AND a.sent = 1 AND a.read = 0 AND (a.is_pinned = 1 OR DATE(a.date) >= DATE('now', 'weekday 0', '-" + Settings.appicon_badge_notf_news_days + " days'))");
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                cnt = cursor.getInt(0);
                result.totalNewsCount_AllGroup_XDays = cnt;
                result.totalAppIconBadgeCount += cnt;
            }
            cursor.close();


            String condition = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'notice' AND a.sent = 1 AND a.deleted = 0 AND a.read = 0 AND a.notice_touserid = '" + Settings.userid + "'";
            int notice = 0;
            cursor = db.rawQuery(condition);
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                notice = cursor.getInt(0);

                if (notice > 0) {
                    result.totalCount++;
                    result.totalNoticeCount_AllGroup = notice;
                    result.totalAppIconBadgeCount += notice;
                }
            }
            cursor.close();

            if(currentgroupid > 0) {
                notice = 0;
                cursor = db.rawQuery(condition + " AND a.togroupid = '" + currentgroupid + "'");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    notice = cursor.getInt(0);
                    result.totalNoticeCount_CurrentGroup = notice;
                }
                cursor.close();
            }


            condition = "SELECT COUNT(*) as cnt FROM announcements a INNER JOIN announcement_chats c ON a.announcementid = c.announcementid WHERE ( a.newstype IN ('feedback', 'complain', 'report_submission', 'inspection', 'violation') ) AND a.sent = 1 AND a.deleted = 0 AND (a.read = 0 OR c.read = 0) UNION SELECT COUNT(*) as cnt FROM announcements a INNER JOIN announcement_chats c ON a.announcementid = c.announcementid WHERE ( a.is_feedback_module = 1 ) AND a.sent = 1 AND a.deleted = 0 AND (a.read = 0 OR c.read = 0)";

            cnt = 0;
            cursor = db.rawQuery(condition);
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                cnt = cursor.getInt(0);

                if(cnt > 0) {
                    result.totalCount++;
                    result.totalFeedbackCount_AllGroup = cnt;
                }
            }
            cursor.close();

            if(currentgroupid > 0) {
                cnt = 0;
                cursor = db.rawQuery(condition.replace(" UNION ", " AND a.togroupid = '" + currentgroupid + "' UNION ") + " AND a.togroupid = '" + currentgroupid + "'");
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cnt = cursor.getInt(0);
                    result.totalFeedbackCount_CurrentGroup = cnt;
                }
                cursor.close();
            }



            condition = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'work_order' AND a.deleted = 0 AND a.sent = 1 AND a.read = 0";

            cnt = 0;
            cursor = db.rawQuery(condition);
F.log("samlee" + condition);
F.log("samlee" + cursor.getCount());
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                cnt = cursor.getInt(0);

                if(cnt > 0) {
                    result.totalCount++;
                    result.totalWorkOrderCount_AllGroup = cnt;
                }
            }
            cursor.close();

            if(currentgroupid > 0) {
                cnt = 0;
                cursor = db.rawQuery(condition + " AND a.togroupid = '" + currentgroupid + "'");
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cnt = cursor.getInt(0);
                    result.totalWorkOrderCount_CurrentGroup = cnt;
                }
                cursor.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public static void updateAppIconBadgeNotificationCount(Context context) {
        // the badge updater is looked up by name and may be missing
        try {

            Class clazz = Class.forName("com.leaf.app.util.LeafNotifyManager");
            Method m = clazz.getMethod("updateAppIconBadgeNotificationCount", new Class[]{Context.class});
            m.invoke(null, context);

        } catch (Exception ignored) {

        }
    }
}
