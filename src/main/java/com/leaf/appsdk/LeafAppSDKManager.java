/*
 * Static entry point for an embedding SDK. init runs once: it records the context and storage
 * path, prepares folders, empties the temp folders and loads Settings unless the mode is
 * "internal_use". shownotification filters incoming FCM data messages by type and expiry. For
 * billing_notify it forwards the URL to PushManager and posts a heads-up notification.
 * checkAccountAsync posts identity fields to the verify endpoint and maps the reply onto
 * CheckAccountResultEnum for the caller's callback. setUserIdSessionId stores the ids in Settings
 * and the local database and starts a group sync.
 */
package com.leaf.appsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.leaf.app.database.DB;
import com.leaf.app.service.SyncGroupAPI;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.PushManager;
import com.leaf.app.util.Settings;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class LeafAppSDKManager {

    public static boolean isAppInForeground = true;

    public static Context context;
    public static String storageFolderPath = "";
    private static boolean isInited = false;
    private static boolean isSdkMode = true; // false only when init is called with mode "internal_use"

    public static void init(Context context, String mode, String storageFolderPath) {
        // Only the first call takes effect; later calls, even with a different context, mode or
        // path, are ignored.
        if (!isInited) {
            isInited = true;
            LeafAppSDKManager.context = context;

            // A null mode also counts as SDK mode, e.g. init(ctx, null, path) leaves isSdkMode
            // true.
            isSdkMode = (mode == null || !mode.equals("internal_use"));

            // The path is stored before the folder setup below runs.
            LeafAppSDKManager.storageFolderPath = storageFolderPath;

            // Folder errors are printed and swallowed, so init still marks itself done and still
            // loads Settings.
            try {
                F.createRequiredFolders();

                LeafUtility.deleteAllFilesInDir(new File(F.TEMP_FOLDER_PATH));
                LeafUtility.deleteAllFilesInDir(new File(F.SEASONPASS_TEMP_FOLDER_PATH));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (isSdkMode) {
                Settings.initVariables(context);
            }
        }
    }

    /**
     * Returns the message data only for a billing_notify message that reaches the notify call.
     * Every other case returns null: no data, a null or "dummy" type, an expired message, another
     * type, or any exception.
     */
    public static Map<String, String> shownotification (Context context, RemoteMessage remoteMessage)
    {
        try
        {

            Map<String, String> data = remoteMessage.getData();
            String type = null;
            if (data != null)
            {
                type = data.get("type");
                // The toast is shown for every message that has data, dummy ones included, before
                // any filtering.
                F.toast(context, "FCM Push Message type=" + type);
                if (type == null || type.equals("dummy"))
                {
                    // ignore dummy messages
                    return null;
                }
            }
            else
            {
                return null;
            }

            // skip expired messages
            String expiry = data.get("expiry");
            // An expiry that is empty or fails to parse to a Date is treated as no expiry, so the
            // message is kept; only a parsed time earlier than now drops it.
            if (expiry != null && expiry.length() > 0)
            {
                Date expiryDate = F.convertSqlDateTimeToDate(expiry);
                if (expiryDate != null)
                {
                    Date now = new Date();
                    if (expiryDate.getTime() < now.getTime())
                    {
                        // expired. ignore this.
                        F.log("expired on " + expiry + ". skip.");
                        return null;
                    }
                }
            }
            // type is non-null here because the null case already returned above.
            if (type.equals("billing_notify")) {
                final String title = data.get("title");
                F.log("billing_notify"+title);
                final String theurl = data.get("theurl");
                final String randomId = data.get("randomid");
                // Missing flags default to "1" for use_app_session and "0" for the two hide flags
                // before parsing.
                final int use_app_session = LeafUtility.parseIntOrZero(F.mapGetOrDefault(data, "use_app_session", "1"));
                final int hide_button = LeafUtility.parseIntOrZero(F.mapGetOrDefault(data, "hide_button", "0"));
                final int hide_quit_button = LeafUtility.parseIntOrZero(F.mapGetOrDefault(data, "hide_quit_button", "0"));
                // The preference flag and the PushManager forwarding need all three fields, but
                // the notification below is posted even when one is missing.
                if (title != null && theurl != null && randomId != null) {
                    SharedPreferences preferences = F.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("notification_bill","notify").apply();
                    PushManager.receivedInternalWebUrl(context, title, theurl, use_app_session, hide_button, hide_quit_button, randomId);
                }
                // The channel is created on every such message; creating a channel whose id
                // already exists does not create a second channel.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel("HEADS_UP_NOTIFICATION",
                            "Heads Up Notification", importance);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                }

                Notification.Builder notification;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification = new Notification.Builder(context, "HEADS_UP_NOTIFICATION")
                            .setContentTitle(title)
                            .setContentText(theurl)
                            .setSmallIcon(R.drawable.ic_launcher_background)
                            .setAutoCancel(true);
                }
                else{
                    notification = null;
                }
                // The fixed id 1 means each new billing notice replaces the previous one in the
                // shade.
                NotificationManagerCompat
                        .from(context)
                        .notify(1,notification.build());

                return data;
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public interface CheckAccountResult {
        void OnCheckAccountResult(CheckAccountResultEnum result, int userid, String sessionid);
    }

    /**
     * Result passed to CheckAccountResult; userid and sessionid are meaningful only with Success.
     */
    public enum CheckAccountResultEnum {
        Success, NotFound, Error, NoInternet;
    }

    public static void checkAccountAsync(final Context ctx, String email, String phone, String internal_unique_userid, final CheckAccountResult callback) {
        // Each value is URL-encoded and joined into one form-encoded body.
        String params = "email=" + F.urlEncode(email) + "&phone=" + F.urlEncode(phone) + "&internal_unique_userid=" + F.urlEncode(internal_unique_userid);
        API.postAsync(ctx, "user/sdk-verify.php", params, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                // A null ctx short-circuits to Error with userid 0 and an empty session id.
                if (ctx == null) {
                    callback.OnCheckAccountResult(CheckAccountResultEnum.Error, 0, "");
                    return;
                }
                CheckAccountResultEnum result = CheckAccountResultEnum.Success;
                int userid = 0;
                String sessionid = "";
                if (response.ok()) {
                    try {
                        // If userid parses but sessionid is missing, the callback gets Error
                        // together with that non-zero userid.
                        userid = response.obj.getInt("userid");
                        sessionid = response.obj.getString("sessionid");
                    }
                    catch (Exception ex) {
                        result = CheckAccountResultEnum.Error;
                    }
                }
                else {
                    // Checks run in order: no connection gives NoInternet, then a true
                    // statusCode(2) gives NotFound, and anything else gives Error.
                    if (response.noInternet) {
                        result = CheckAccountResultEnum.NoInternet;
                    }
                    else if (response.statusCode(2)) {
                        result = CheckAccountResultEnum.NotFound;
                    }
                    else {
                        result = CheckAccountResultEnum.Error;
                    }
                }

                callback.OnCheckAccountResult(result, userid, sessionid);
            }
        });
    }

    /**
     * Values go both into Settings and, as strings, into the DB; e.g. userid 42 is saved as "42".
     */
    public static void setUserIdSessionId(final Context ctx, int userid, String sessionid) {
        Settings.userid = userid;
        Settings.sessionid = sessionid;
        DB.saveMySettings(ctx, "userid", ""+Settings.userid);
        DB.saveMySettings(ctx, "sessionid", ""+Settings.sessionid);

        // A sync starts only when both ids look valid, and it runs on a new thread rather than on
        // the calling thread.
        if (Settings.userid > 0 && Settings.sessionid.length() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SyncGroupAPI.startSynchronous(ctx);
                }
            }).start();
        }
    }

    public static void clearUserIdSessionId(final Context ctx) {
        F.forceLogout(ctx, false);
    }

    public static boolean getIsSdkMode() {
        return isSdkMode;
    }
}
