/*
 * Collects the app's static helpers on top of LeafUtility: storage folder paths, settings and
 * permission checks, cloud URLs and the transit encoding, screen launchers, and repeating alarms
 * and reminders. createRequiredFolders fills the folder fields from LeafAppSDKManager. It has to
 * run after the SDK context is set and before any path field is read, or the fields are still
 * unset. Every screen launcher but the one for a result goes through start, which adds the
 * new-task flag for contexts that are not activities. Repeating alarms go through alarm, which
 * remembers the armed interval per request code in a process-wide map. Reminders are stored in the
 * local_notification_reminder table and armed again from there.
 */
package com.leaf.app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.leaf.app.BuildConfig;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.chat.ChatActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.database.DB;
import com.leaf.app.emergency.EmergencyEventActivity;
import com.leaf.app.iwantto.PaymentActivity;
import com.leaf.app.iwantto.appointment.GuestListActivity;
import com.leaf.app.iwantto.appointment.MakeAppointmentActivity;
import com.leaf.app.main.LeafApplication;
import com.leaf.app.news.NewsActivity;
import com.leaf.app.news.NewsListActivity;
import com.leaf.app.news.WriteNewsActivity;
import com.leaf.app.otp.OtpActivity;
import com.leaf.app.search.SearchActivity;
import com.leaf.app.service.GetLocationReceiver;
import com.leaf.app.service.LocalNotificationReminderAlarmReceiver;
import com.leaf.app.service.SyncReceiver;
import com.leaf.app.sip.SIPOutActivity;
import com.leaf.app.store.VerifyCouponActivity;
import com.leaf.app.store.ViewCouponActivity;
import com.leaf.app.store.ViewStoreActivity;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.ViewPDFActivity;
import com.leaf.app.wall.WallActivity;
import com.leaf.app.xmpp.XmppReceiver;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's static helper. LeafUtility holds the general helpers; this class adds what needs the
 * app: its folders, settings, screens, timers and the encoding agreed with the cloud server.
 */
public class F extends LeafUtility {

    /**
     * Folders end with "/" so a file name can be appended. They are set by createRequiredFolders,
     * under the SDK host's folder when one was given, else under the app's own storage.
     */
    public static String ANNOUNCEMENTPHOTO_FOLDER_PATH, ANNOUNCEMENTSOUND_FOLDER_PATH, CALENDARPHOTO_FOLDER_PATH,
            CALENDARSOUND_FOLDER_PATH, CHATPHOTO_FOLDER_PATH, CHATSOUND_FOLDER_PATH, EMERGENCYPHOTO_FOLDER_PATH,
            EMERGENCYSOUND_FOLDER_PATH, IWANTTO_FOLDER_PATH, PROFILEPHOTO_FOLDER_PATH, SEASONPASS_TEMP_FOLDER_PATH,
            SHAREDFILE_FOLDER_PATH, STICKER_FOLDER_PATH, TEMP_FOLDER_PATH, CONTACTS_SER_PATH;

    /**
     * Key and IV of the transit encoding shared with the cloud server (AES/CBC on '\0'-padded
     * 16-byte blocks, lowercase hex).
     */
    private static final String SSL_KEY = "LeafCloudKey2016", SSL_IV = "LeafCloudIV02016";

    /**
     * The phone's contact emails, phones and call logs, keyed by value. An empty object is the
     * failure result, so the maps are never null.
     */
    public static class SerializedContact {
        public LinkedHashMap<String, String> emails = new LinkedHashMap<>(), phones = new LinkedHashMap<>(),
                calllogs = new LinkedHashMap<>();
        public int count = 0;
    }

    // ---- folders

    private static String folder(File base, String name) {
        // getAbsolutePath never ends with a separator, so "/" is added here. For example, a base
        // of /data/x and the name "temp" give "/data/x/temp/".
        return new File(base, name).getAbsolutePath() + "/";
    }

    private static File storageBase() {
        String host = LeafAppSDKManager.storageFolderPath;
        // A non-empty folder given by the SDK host takes precedence over the app's own storage.
        if (host != null && host.length() > 0) return new File(host);
        Context ctx = LeafAppSDKManager.context;
        File ext = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // folder is used in that case.
        return ext != null ? ext : ctx.getFilesDir();
    }

    public static void createRequiredFolders() {
        // Without an SDK context nothing is assigned, and every path field keeps its previous
        // value (null on the first run).
        if (LeafAppSDKManager.context == null) return;
        File base = storageBase();
        ANNOUNCEMENTPHOTO_FOLDER_PATH = folder(base, "announcementphoto");
        ANNOUNCEMENTSOUND_FOLDER_PATH = folder(base, "announcementsound");
        CALENDARPHOTO_FOLDER_PATH = folder(base, "calendarphoto");
        CALENDARSOUND_FOLDER_PATH = folder(base, "calendarsound");
        CHATPHOTO_FOLDER_PATH = folder(base, "chatphoto");
        CHATSOUND_FOLDER_PATH = folder(base, "chatsound");
        EMERGENCYPHOTO_FOLDER_PATH = folder(base, "emergencyphoto");
        EMERGENCYSOUND_FOLDER_PATH = folder(base, "emergencysound");
        IWANTTO_FOLDER_PATH = folder(base, "iwantto");
        PROFILEPHOTO_FOLDER_PATH = folder(base, "profilephoto");
        SEASONPASS_TEMP_FOLDER_PATH = folder(base, "seasonpasstemp");
        SHAREDFILE_FOLDER_PATH = folder(base, "sharedfile");
        STICKER_FOLDER_PATH = folder(base, "sticker");
        TEMP_FOLDER_PATH = folder(base, "temp");
        // The contacts file is a plain path without a trailing "/", and it is not created here.
        CONTACTS_SER_PATH = new File(base, "contacts.ser").getAbsolutePath();
        for (String p : new String[]{ANNOUNCEMENTPHOTO_FOLDER_PATH, ANNOUNCEMENTSOUND_FOLDER_PATH, CALENDARPHOTO_FOLDER_PATH,
                CALENDARSOUND_FOLDER_PATH, CHATPHOTO_FOLDER_PATH, CHATSOUND_FOLDER_PATH, EMERGENCYPHOTO_FOLDER_PATH,
                EMERGENCYSOUND_FOLDER_PATH, IWANTTO_FOLDER_PATH, PROFILEPHOTO_FOLDER_PATH, SEASONPASS_TEMP_FOLDER_PATH,
                SHAREDFILE_FOLDER_PATH, STICKER_FOLDER_PATH, TEMP_FOLDER_PATH}) {
            // mkdirs does nothing for folders that already exist, so repeat calls only create what
            // is missing. Its result is not checked.
            new File(p).mkdirs();
        }
    }

    /**
     * Older versions kept these folders in shared storage under the app's folder name. Once per
     * install, whatever is there is moved into the app's own storage.
     */
    public static void runLegacyStorageMigrationIfNeeded() {
        Context ctx = LeafAppSDKManager.context;
        // The preference flag limits the move to one run per install. A missing context returns
        // without setting the flag, so the move is tried again on a later call.
        if (ctx == null || getDefaultSharedPreferences(ctx).getBoolean("legacy_storage_migrated", false)) return;
        try {
            File legacy = new File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.appspecific_folder_name));
            // listFiles gives null when the legacy folder doesn't exist or can't be read; nothing
            // moves then.
            File[] files = legacy.listFiles();
            if (files != null) {
                File base = storageBase();
                base.mkdirs();
                for (File f : files) {
                    // A name that already exists in the new base stays in the legacy folder, so
                    // files already written in the new location are never replaced.
                    if (!new File(base, f.getName()).exists()) f.renameTo(new File(base, f.getName()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is set after the try, so the migration is also marked done when it threw part
        // way through.
        getDefaultSharedPreferences(ctx).edit().putBoolean("legacy_storage_migrated", true).apply();
    }

    // ---- app, device and settings

    public static SharedPreferences getDefaultSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * The app's admins are the vendor's own accounts (user 2 and 3, as IWantToActivity's admin
     * entry).
     */
    public static boolean isAdmin() {
        return Settings.userid == 2 || Settings.userid == 3;
    }

    /**
     * The handler is static, so it is installed at most once per process, even with force or with
     * a reset acra_inited flag.
     */
    private static Thread.UncaughtExceptionHandler crashHandler;

    /**
     * Crash reports: a crash is kept in the preferences ("pending_crash_report") and queued as a
     * pending report (sent with the next report upload) when the app starts again. The handler is
     * installed once per process; force checks for a kept crash again.
     */
    public static void initACRA(Context ctx, boolean force) {
        final Context app = ctx.getApplicationContext();
        LeafApplication leafApp = app instanceof LeafApplication ? (LeafApplication) app : null;
        // Repeat calls return here unless force is set. Without a LeafApplication there is no flag
        // to check, so each call looks for a kept crash again.
        if (leafApp != null && leafApp.acra_inited && !force) return;
        if (leafApp != null) leafApp.acra_inited = true;
        final SharedPreferences sp = getDefaultSharedPreferences(app);
        String kept = sp.getString("pending_crash_report", "");
        if (kept.length() > 0) {
            // The report is removed before it is parsed, so one that isn't valid JSON is dropped
            // instead of failing on every start.
            sp.edit().remove("pending_crash_report").apply();
            try {
                DB.addPendingReportJson(app, new JSONObject(kept));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A forced call gets this far to queue a kept crash, but it never installs a second
        // handler.
        if (crashHandler != null) return;
        // The earlier handler is saved so that it still runs after the report is written, and the
        // crash carries on to it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try {
                    StringWriter trace = new StringWriter();
                    e.printStackTrace(new PrintWriter(trace));
                    JSONObject report = new JSONObject();
                    report.put("type", "crash");
                    report.put("date", getSqlDateTimeString());
                    report.put("appversion", VERSIONNAME(app));
                    report.put("device", getDeviceModelAndVersion());
                    report.put("stacktrace", trace.toString());
                    // commit writes synchronously; apply might not finish before the process dies.
                    sp.edit().putString("pending_crash_report", report.toString()).commit();
                } catch (Throwable ignored) {
                }
                if (previous != null) previous.uncaughtException(thread, e);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    public static Object getBuildConfigValue(Context ctx, String fieldName) {
        try {
            // The field is static, so get takes null. A missing class or field logs the trace and
            // returns null.
            return Class.forName("com.leaf.app.BuildConfig").getField(fieldName).get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String VERSIONNAME(Context ctx) {
        try {
            // A null versionName, or a failed lookup, falls back to the compiled VERSION_NAME.
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            if (v != null) return v;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Compares dotted version numbers part by part: "1.2.10" is newer than "1.2.9".
     */
    public static boolean hasNewVersion(Context ctx, String webVersion) {
        // Parts are compared as numbers, not text, so 10 is higher than 9. A missing part counts
        // as 0, so "1.2" and "1.2.0" are equal and give false.
        String[] mine = VERSIONNAME(ctx).split("\\."), web = blankIfNull(webVersion).split("\\.");
        for (int i = 0; i < Math.max(mine.length, web.length); i++) {
            int m = i < mine.length ? parseIntOrZero(mine[i].trim()) : 0, w = i < web.length ? parseIntOrZero(web[i].trim()) : 0;
            // The first part that differs decides. For mine "2.0.5" and web "1.9.9", the first
            // parts 2 and 1 differ, so the result is false even though the later web parts are
            // higher.
            if (m != w) return w > m;
        }
        return false;
    }

    public static String getPlayUrlMarket(Context ctx) {
        // The market scheme opens the store app's page for this package name, not a web page.
        return "market://details?id=" + ctx.getPackageName();
    }

    /**
     * The SIM's own number, or null when the device or the permissions don't give it.
     */
    public static String getDevicePhoneNumber(Context ctx) {
        try {
            // Without the phone permissions getLine1Number throws, and the catch turns that into
            // null as well.
            return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getUniqueDeviceId(Context ctx) {
        return blankIfNull(android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
    }

    public static boolean isGooglePlayAvailable(Context ctx) {
        // Only checks that the services package is installed, not its version or whether it is
        // enabled.
        return isPackageInstalled(ctx, "com.google.android.gms");
    }

    /**
     * The maps key from the application's meta-data (com.google.android.geo.API_KEY), "" if none.
     */
    public static String getGoogleMapApiKey() {
        try {
            Context ctx = LeafAppSDKManager.context;
            // Without GET_META_DATA the metaData bundle is not filled. Any failure in the lookup
            // returns "".
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData == null ? "" : blankIfNull(ai.metaData.getString("com.google.android.geo.API_KEY"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The languages the app's texts come in; the first is the default.
     */
    public static ArrayList<String> supportedLocales() {
        // A new list is built on each call, so a caller may change it freely.
        return new ArrayList<>(Arrays.asList("en"));
    }

    // ---- auto start and battery saver

    private static final String[][] AUTOSTART_COMPONENTS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"}};

    /**
     * Brands whose phones stop background apps unless the user allows auto start.
     */
    public static ArrayList<String> getAutoStartGuideBrands(Context ctx) {
        // A new list is built on each call; the brand names are lowercase.
        return new ArrayList<>(Arrays.asList("xiaomi", "redmi", "letv", "huawei", "honor", "oppo", "vivo", "asus"));
    }

    public static String getAutoStartOrBatterySaverGuideUrl(Context ctx) {
        // The device model and version are URL-encoded, so spaces and symbols survive in the
        // query.
        return CLOUD_URL(ctx) + "autostart-guide.php?device=" + urlEncode(getDeviceModelAndVersion());
    }

    /**
     * True if this phone has one of the known auto start settings screens; unless checkOnly, that
     * screen is opened.
     */
    public static boolean tryToEnableAutoStartViaIntents(Context ctx, boolean checkOnly) {
        // The table order matters: the first component the phone can resolve is the one used, and
        // the rest aren't tried.
        for (String[] c : AUTOSTART_COMPONENTS) {
            Intent i = new Intent().setComponent(new ComponentName(c[0], c[1]));
            // resolveActivity is null when that package or activity isn't on the phone, so a
            // screen is opened only when it exists.
            if (ctx.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                if (!checkOnly) start(ctx, i);
                return true;
            }
        }
        return false;
    }

    public static void goToBatteryOptimizationSettingPage(Context ctx) {
        try {
            // A phone without this settings screen throws ActivityNotFoundException, and the app's
            // own settings page opens instead.
            start(ctx, new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception e) {
            goToAndroidSettingsCurrentAppPermission(ctx);
        }
    }

    // ---- permissions

    private static boolean granted(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context ctx) {
        return granted(ctx, Manifest.permission.CAMERA);
    }

    /**
     * Below API 23 the user's choice in the app's permission page ("allow_get_contacts") counts.
     */
    public static boolean hasContactPermission(Context ctx) {
        // Before API 23 permissions are granted at install, so the app's own switch decides.
        if (!api23above()) return getDefaultSharedPreferences(ctx).getBoolean("allow_get_contacts", false);
        return granted(ctx, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Coarse or fine. Below API 23 the user's choice in the app's permission page
     * ("allow_get_location") counts.
     */
    public static boolean hasLocationPermission(Context ctx) {
        if (!api23above()) return getDefaultSharedPreferences(ctx).getBoolean("allow_get_location", false);
        // Either grant is enough, so a coarse-only grant returns true; hasFineLocationPermission
        // checks the fine grant alone.
        return granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) || granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasFineLocationPermission(Context ctx) {
        return granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasMicrophonePermission(Context ctx) {
        return granted(ctx, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * From API 29 the app's folders need no storage permission.
     */
    public static boolean hasStoragePermission(Context ctx) {
        // Below API 29 the write permission is still required.
        return apiAtLeast(29) || granted(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean locationServiceEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Either provider being on is enough. Any exception from the check counts as off.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Smart locks talk Bluetooth LE, which needs API 18 and the hardware.
     */
    public static boolean isSmartLockReady(Context ctx) {
        // The API level alone doesn't prove the phone has the Bluetooth LE hardware, so both are
        // checked.
        return apiAtLeast(18) && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // ---- cloud urls and transit encoding

    /**
     * The cloud web site, ending with "/".
     */
    public static String CLOUD_URL(Context ctx) {
        // Read from an app-specific string resource, so each build can point at its own site.
        return ctx.getString(R.string.appspecific_cloud_url);
    }

    public static String getCloudAppLoginUrl(Context ctx, String urlOrPath) {
        // This overload keeps the site's header and footer.
        return getCloudAppLoginUrl(ctx, urlOrPath, false);
    }

    /**
     * A cloud page that first signs in with the app's session, then goes to urlOrPath (a full URL
     * or a path on the cloud site), optionally without the site's header and footer.
     */
    public static String getCloudAppLoginUrl(Context ctx, String urlOrPath, boolean noHeaderFooter) {
        // "http" also matches "https". Anything else is taken as a path and joined to the cloud
        // URL, for example "news.php?id=5".
        String target = urlOrPath.startsWith("http") ? urlOrPath : CLOUD_URL(ctx) + urlOrPath;
        // The parameter is joined with & when the target already has a query and with ? otherwise.
        // So "news.php?id=5" becomes "news.php?id=5&headerfooter=none", and a bare "news.php" gets
        // "?headerfooter=none".
        if (noHeaderFooter) target += (target.contains("?") ? "&" : "?") + "headerfooter=none";
        // The whole target is URL-encoded, so its own ? and & stay inside the redirect value
        // instead of splitting the login URL's query. The userid and sessionid come from Settings
        // at call time.
        return CLOUD_URL(ctx) + "app-login.php?userid=" + Settings.userid + "&sessionid=" + urlEncode(Settings.sessionid)
                + "&redirect=" + urlEncode(target);
    }

    public static String getQueryParameterFromUri(Uri uri, String key, String defaultValue) {
        try {
            // Opaque URIs such as mailto: make getQueryParameter throw
            // UnsupportedOperationException, and those also return the default.
            String v = uri.getQueryParameter(key);
            return v == null ? defaultValue : v;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static Cipher sslCipher(int mode) throws Exception {
        // With NoPadding the cipher adds nothing and needs whole 16-byte blocks. That is why
        // sslGather pads with '\0' and sslDismiss strips it. A new Cipher is built per call, so
        // calls share no cipher state.
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(SSL_KEY.getBytes("US-ASCII"), "AES"), new IvParameterSpec(SSL_IV.getBytes("US-ASCII")));
        return c;
    }

    /**
     * Encodes a value for the server: '\0'-padded to whole 16-byte blocks, encrypted, as hex.
     */
    public static String sslGather(String text) {
        try {
            // Any failure is logged and gives "".
            return bytesToHex(sslCipher(Cipher.ENCRYPT_MODE).doFinal(padString16WithNull(text).getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decodes a value from the server (the inverse of sslGather); "" when it isn't one.
     */
    public static String sslDismiss(String hex) {
        try {
            // Hex that hexToBytes can't read, or a byte count that isn't whole blocks, throws
            // inside the try, and the result is "".
            String s = new String(sslCipher(Cipher.DECRYPT_MODE).doFinal(hexToBytes(hex)), "UTF-8");
            int end = s.length();
            while (end > 0 && s.charAt(end - 1) == '\0') end--;
            return s.substring(0, end);
        } catch (Exception e) {
            return "";
        }
    }

    // ---- small helpers

    public static ArrayList<String> convertJsonArrayToStringArray(JSONArray arr) {
        ArrayList<String> list = new ArrayList<>();
        // A null array gives an empty list. Entries that are not strings are converted to their
        // text form.
        for (int i = 0; arr != null && i < arr.length(); i++) list.add(arr.optString(i));
        return list;
    }

    /**
     * "lat,lng" (any further part is ignored); 0,0 when the text holds no coordinates.
     */
    public static LatLng splitCoordinatesToLatLng(String coordinates) {
        try {
            // For "3.15, 101.7" the parts are trimmed and give 3.15 and 101.7. Text with one part
            // throws ArrayIndexOutOfBoundsException, null throws NullPointerException, and
            // non-numbers throw NumberFormatException; each of these gives 0,0.
            String[] p = coordinates.split(",");
            return new LatLng(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()));
        } catch (Exception e) {
            return new LatLng(0, 0);
        }
    }

    public static boolean isPhotoExtension(String path) {
        // The extension is lowercased, so "IMG_1.JPG" matches "jpg".
        String ext = getExtensionFromPath(blankIfNull(path)).toLowerCase();
        return Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(ext);
    }

    // ---- opening screens

    private static void start(Context ctx, Intent intent) {
        // Starting an activity from a context that isn't an activity throws without
        // FLAG_ACTIVITY_NEW_TASK. The flag is therefore added for services, receivers and the
        // application context.
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private static boolean isFriend(int userid) {
        // Settings.friends is split into a list of texts and compared as text, so the id must
        // match a whole element: "12" doesn't match "120".
        return splitStringToArrayList(Settings.friends).contains(userid + "");
    }

    public static void openActivity(Context ctx, Class<?> cls) {
        start(ctx, new Intent(ctx, cls));
    }

    public static void openChatActivity(Context ctx, int userid, boolean friendOnly) {
        openChatActivity(ctx, userid, friendOnly, null, false);
    }

    /**
     * A friend-only chat with a non-friend asks to add the user as a friend instead. The initial
     * content fills the text box, unless keepDraft is set and the conversation has a draft.
     */
    public static void openChatActivity(Context ctx, int userid, boolean friendOnly, String initialContent, boolean keepDraft) {
        // Only a friend request is sent through addFriendAsync; no chat page opens.
        if (friendOnly && !isFriend(userid)) {
            API.addFriendAsync(ctx, userid, null, true);
            return;
        }
        Intent i = new Intent(ctx, ChatActivity.class);
        i.putExtra("userid", userid);
        // initialcontent is left out only when keepDraft is set and the conversation's saved draft
        // is non-empty. With keepDraft false, any initial content is passed on.
        if (initialContent != null && !(keepDraft && DB.getInstance(ctx).queryDBFor1Item(
                "SELECT draft FROM conversations WHERE withuserid = " + userid).length() > 0)) {
            i.putExtra("initialcontent", initialContent);
        }
        // REORDER_TO_FRONT brings an existing chat page forward instead of stacking a second one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        start(ctx, i);
    }

    public static void callUser(Context ctx, String name, int userid, boolean friendOnly) {
        // This overload always asks for confirmation before calling.
        callUser(ctx, name, userid, friendOnly, true);
    }

    /**
     * A friend-only call to a non-friend asks to add the user as a friend instead.
     */
    public static void callUser(final Context ctx, final String name, final int userid, boolean friendOnly, boolean confirm) {
        if (friendOnly && !isFriend(userid)) {
            API.addFriendAsync(ctx, userid, null, true);
            return;
        }
        // The intent is built before the prompt so the prompt's click listener can start it later.
        final Intent i = new Intent(ctx, SIPOutActivity.class);
        i.putExtra("name", name);
        i.putExtra("userid", userid);
        if (!confirm) {
            start(ctx, i);
            return;
        }
        // The call starts only from the positive button; the negative button has no listener.
        LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(R.string.confirm_call_x, name),
                ctx.getString(R.string.call), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        start(ctx, i);
                    }
                }, null);
    }

    public static void makeAppointment(Context ctx, int userid) {
        Intent i = new Intent(ctx, MakeAppointmentActivity.class);
        i.putExtra("userid", userid);
        start(ctx, i);
    }

    public static void openGuestListActivity(Context ctx, int guestlistId, int groupId) {
        // Not a single guest, user 0 and no mode.
        openGuestListActivity(ctx, guestlistId, false, 0, groupId, null);
    }

    public static void openGuestListActivity(Context ctx, int guestlistId, boolean singleGuest, int singleGuestUserid, int groupId) {
        openGuestListActivity(ctx, guestlistId, singleGuest, singleGuestUserid, groupId, null);
    }

    public static void openGuestListActivity(Context ctx, int guestlistId, boolean singleGuest, int singleGuestUserid, int groupId, String mode) {
        Intent i = new Intent(ctx, GuestListActivity.class);
        i.putExtra("glid", guestlistId);
        i.putExtra("singleguest", singleGuest);
        i.putExtra("singleguestuserid", singleGuestUserid);
        i.putExtra("preselect_id_group", groupId);
        // Without a mode the extra is absent, so the guest list uses its own default.
        if (mode != null) i.putExtra("mode", mode);
        start(ctx, i);
    }

    public static void openNewsActivity(Context ctx, int announcementid) {
        Intent i = new Intent(ctx, NewsActivity.class);
        i.putExtra("announcementid", announcementid);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        start(ctx, i);
    }

    public static void openCalendarEventActivity(Context ctx, int calendareventid) {
        // Opens the same NewsActivity as announcements; only the extra's name, calendareventid
        // instead of announcementid, differs.
        Intent i = new Intent(ctx, NewsActivity.class);
        i.putExtra("calendareventid", calendareventid);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        start(ctx, i);
    }

    public static void openWriteNewsActivity(Context ctx, int groupid) {
        Intent i = new Intent(ctx, WriteNewsActivity.class);
        // WriteNewsActivity serves both news and feedback; the type extra tells them apart.
        i.putExtra("type", "news");
        i.putExtra("groupid", groupid);
        start(ctx, i);
    }

    public static void openWriteFeedbackActivity(Context ctx, int groupid) {
        openWriteFeedbackActivity(ctx, groupid, null);
    }

    public static void openWriteFeedbackActivity(Context ctx, int groupid, String feedbackExtra) {
        Intent i = new Intent(ctx, WriteNewsActivity.class);
        // Same page as openWriteNewsActivity, with type "feedback" and an optional extra text.
        i.putExtra("type", "feedback");
        i.putExtra("groupid", groupid);
        if (feedbackExtra != null) i.putExtra("feedback_extra", feedbackExtra);
        start(ctx, i);
    }

    /**
     * The news list on its feedback tab, as the home screen opens its other tabs.
     */
    public static void openFeedbackListActivity(Context ctx, int groupid) {
        Intent i = new Intent(ctx, NewsListActivity.class);
        i.putExtra("initialtab", "feedback");
        // A groupid of 0 or less leaves the extra out.
        if (groupid > 0) i.putExtra("groupid", groupid);
        // When the welcome page uses the grid (the resource is "1"), the list's tabs are hidden.
        if (ctx.getString(R.string.appspecific_welcome_activity_using_grid).equals("1")) i.putExtra("hidetabs", true);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        start(ctx, i);
    }

    public static void openGroupMembersActivity(Context ctx, int groupid) {
        Intent i = new Intent(ctx, ChatListActivity.class);
        i.putExtra(ChatListActivity.INTENT_SHOW_GROUP_MEMBERS_INT, groupid);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        start(ctx, i);
    }

    public static void openGroupWallActivity(Context ctx, int groupid) {
        Intent i = new Intent(ctx, WallActivity.class);
        i.putExtra("groupid", groupid);
        start(ctx, i);
    }

    public static void openUserWallActivity(Context ctx, int userid) {
        Intent i = new Intent(ctx, WallActivity.class);
        i.putExtra("userid", userid);
        start(ctx, i);
    }

    /**
     * newTask starts the event page in its own task, for callers outside the app's screens.
     */
    public static void openEmergencyEventActivity(Context ctx, int eventid, boolean newTask) {
        Intent i = new Intent(ctx, EmergencyEventActivity.class);
        i.putExtra("eventid", eventid);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (newTask) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(ctx, i);
    }

    public static void openSearchActivity(Context ctx) {
        openActivity(ctx, SearchActivity.class);
    }

    /**
     * Opens a store by id; the store page then loads it from the server.
     */
    public static void openViewStoreActivity(Context ctx, int storeid, int productid, boolean addToCart) {
        // The static JSON is cleared so that a store opened earlier from JSON isn't shown instead
        // of this id.
        ViewStoreActivity.storejson = null;
        Intent i = new Intent(ctx, ViewStoreActivity.class);
        i.putExtra("storeid", storeid);
        i.putExtra("productid", productid);
        i.putExtra("addtocart", addToCart);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        start(ctx, i);
    }

    /**
     * Opens a store whose JSON the caller already has.
     */
    public static void openViewStoreActivity(Context ctx, String storeJson, int productid, boolean addToCart) {
        Intent i = new Intent(ctx, ViewStoreActivity.class);
        i.putExtra("productid", productid);
        i.putExtra("addtocart", addToCart);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The JSON is set before start so the page finds it when it is created. The next call by
        // id clears it again.
        ViewStoreActivity.storejson = storeJson;
        start(ctx, i);
    }

    public static void openViewCouponActivity(Context ctx, String couponJson) {
        Intent i = new Intent(ctx, ViewCouponActivity.class);
        i.putExtra("couponjson", couponJson);
        start(ctx, i);
    }

    public static void openVerifyCouponActivity(Context ctx, String couponJson) {
        Intent i = new Intent(ctx, VerifyCouponActivity.class);
        i.putExtra("couponjson", couponJson);
        start(ctx, i);
    }

    /**
     * onPaid runs when the page reaches the payment success page, onClose whenever it closes.
     */
    public static void openPaymentActivity(Context ctx, String url, Runnable onPaid, Runnable onClose) {
        // The callbacks are kept in static fields, so a second call replaces the first call's
        // callbacks even while that page is still open.
        PaymentActivity.successRunnable = onPaid;
        PaymentActivity.closeRunnable = onClose;
        Intent i = new Intent(ctx, PaymentActivity.class);
        i.putExtra("theurl", url);
        start(ctx, i);
    }

    public static void openURLWithInternalBrowser(Context ctx, String url) {
        openURLWithInternalBrowser(ctx, url, false, null);
    }

    public static void openURLWithInternalBrowser(Context ctx, String url, boolean noActionBarButton, String title) {
        Intent i = new Intent(ctx, WebBrowserActivity.class);
        i.putExtra("theurl", url);
        i.putExtra("no_action_bar_button", noActionBarButton);
        // With a null title the extra is absent and the browser uses its own title.
        if (title != null) i.putExtra("title", title);
        start(ctx, i);
    }

    /**
     * PDFs open in the app's PDF viewer, anything else in another app.
     */
    public static void openExternalURLOrPDF(Context ctx, String url) {
        // The test ignores case but looks only at the end of the URL, so "file.pdf?x=1" goes to
        // another app. The name shown is taken from the URL.
        if (url.toLowerCase().endsWith(".pdf")) openViewPDFActivity(ctx, url, getFilenameFromPath(url), true);
        else openExternalURL(ctx, url);
    }

    /**
     * Links of the app's own sites would come back to this app, so they go to Chrome when it is
     * installed, else to the internal browser.
     */
    public static void openExternalURLWithChromeOrInternalBrowser(Context ctx, String url, boolean noActionBarButton) {
        // setPackage limits the intent to that one browser package; resolveActivity returns null
        // when it isn't installed.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.android.chrome");
        if (ctx.getPackageManager().resolveActivity(i, 0) != null) start(ctx, i);
        else openURLWithInternalBrowser(ctx, url, noActionBarButton, null);
    }

    public static void openViewPDFActivity(Context ctx, String url, String name, boolean allowShare) {
        Intent i = new Intent(ctx, ViewPDFActivity.class);
        i.putExtra("pdf_url", url);
        i.putExtra("pdf_name", name);
        i.putExtra("allow_share", allowShare);
        start(ctx, i);
    }

    public static void openViewLocalPDFActivity(Context ctx, String url, String filepath, String name, boolean allowShare) {
        Intent i = new Intent(ctx, ViewPDFActivity.class);
        i.putExtra("pdf_url", url);
        i.putExtra("pdf_filepath", filepath);
        i.putExtra("pdf_name", name);
        i.putExtra("allow_share", allowShare);
        start(ctx, i);
    }

    public static void openViewPhotoActivity_ProfilePhoto(Context ctx, int userid) {
        // The photo is fetched from the cloud API by userid and cached in that user's profile
        // photo cache file.
        openViewPhotoActivity_WebPhoto(ctx, ctx.getString(R.string.appspecific_cloud_api_url) + "user/get-profile-photo.php?userid=" + userid,
                UI.getProfilePhotoCacheFile(ctx, userid));
    }

    /**
     * ok gets the confirmed (possibly cropped, rotated or drawn on) photo; cancel runs otherwise.
     */
    public static void openConfirmPhotoActivity(Context ctx, String photoPath, ConfirmPhotoActivity.FinalPhotoCallback ok, Runnable cancel) {
        // The callbacks are static, so only the latest call's pair is kept.
        ConfirmPhotoActivity.okRun = ok;
        ConfirmPhotoActivity.cancelRun = cancel;
        Intent i = new Intent(ctx, ConfirmPhotoActivity.class);
        i.putExtra("photo_path", photoPath);
        // Drawing, cropping and rotating are always allowed from here.
        i.putExtra("can_draw_crop_rotate", true);
        start(ctx, i);
    }

    /**
     * The result comes back to the activity's onActivityResult with request code 6888.
     */
    public static void openVerifyPhoneNumberOtpActivityForResult(Activity ctx, String purpose) {
        Intent i = new Intent(ctx, OtpActivity.class);
        i.putExtra("purpose", purpose);
        // startActivityForResult needs an Activity, so this method takes one and doesn't go
        // through start.
        ctx.startActivityForResult(i, 6888);
    }

    public static void dialPhonenumber(Context ctx, String phonenumber) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed and the user
        // places the call. Uri.encode keeps characters such as # inside the number.
        start(ctx, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phonenumber))));
    }

    /**
     * False when no app on the phone can send it.
     */
    public static boolean sendEmailChooser(Context ctx, String title, String to, String subject, String body) {
        // SENDTO with a bare mailto: limits the choice to email apps; the recipient goes in
        // EXTRA_EMAIL as a one-element array.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        return startChooser(ctx, i, title);
    }

    public static boolean sendSmsChooser(Context ctx, String title, String phonenumber, String body) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phonenumber)));
        i.putExtra("sms_body", body);
        return startChooser(ctx, i, title);
    }

    private static boolean startChooser(Context ctx, Intent i, String title) {
        // A chooser intent always resolves to the system chooser, so the plain intent is checked
        // first. With no handler nothing opens and false is returned.
        if (i.resolveActivity(ctx.getPackageManager()) == null) return false;
        start(ctx, Intent.createChooser(i, title));
        return true;
    }

    /**
     * Ends the session: clears the user and session in memory and in the settings table and, in the
     * app (not in SDK mode), closes its screens and opens the login page. forced is set when the
     * server ended the session.
     */
    public static void forceLogout(final Context ctx, final boolean forced) {
        log("forceLogout() forced=" + forced);
        // Memory and the stored settings are cleared before the SDK-mode return, so an SDK host is
        // signed out too; only the screen changes are skipped there.
        Settings.clearVariables();
        DB.saveMySettings(ctx, "userid", "0");
        DB.saveMySettings(ctx, "sessionid", "");
        if (LeafAppSDKManager.getIsSdkMode()) return;
        // Posted to the main thread because the caller may run on a background thread, while
        // closing activities and showing toasts need the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context app = ctx.getApplicationContext();
                if (app instanceof LeafApplication) ((LeafApplication) app).exitsAllActivities();
                try {
                    // The login page's class name comes from a string resource. An unknown name is
                    // logged and no page opens, but the toast below still shows.
                    Intent i = new Intent(app, Class.forName(app.getString(R.string.appspecific_guest_activity)));
                    // NEW_TASK is needed because the application context starts the page;
                    // CLEAR_TASK drops whatever back stack is left.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.startActivity(i);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // Only a session ended by the server shows the message.
                if (forced) toast(app, R.string.not_signed_in);
            }
        });
    }

    // ---- timers

    private static final HashMap<Integer, Long> armedIntervals = new HashMap<>();

    /**
     * Arms a repeating alarm for the receiver. An alarm already armed with the same interval is
     * left running, so callers may call this often; interval 0 cancels it.
     */
    private static synchronized void alarm(Context ctx, Class<?> receiver, int requestCode, long firstMillis, long intervalMillis) {
        Intent intent = new Intent(ctx, receiver);
        // The map exists only in this process. After a restart it is empty, so the first call
        // cancels and arms the alarm again.
        Long armed = armedIntervals.get(requestCode);
        // The method returns early only when the same positive interval is recorded and the
        // PendingIntent still exists; FLAG_NO_CREATE returns null otherwise. For example, a second
        // setupXMPPServiceTimer call finds 900000 recorded and returns, keeping the first trigger
        // time it set before.
        if (armed != null && armed == intervalMillis && intervalMillis > 0
                && PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Any earlier alarm for this request code is cancelled first. Changing the interval, say
        // from 60000 to 300000, therefore never leaves two alarms running.
        am.cancel(pi);
        // 0 is recorded too, so a later call with a positive interval arms the alarm again.
        armedIntervals.put(requestCode, intervalMillis);
        // Inexact repeating lets the system batch wakeups, so each run may come later than the
        // exact interval.
        if (intervalMillis > 0) am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis, intervalMillis, pi);
    }

    /**
     * Location reports every auto_report_location_interval_secs, or every minute while an emergency
     * event is active; none when the interval is 0.
     */
    public static void setupLocationServiceTimer(Context ctx) {
        // An active emergency takes precedence and gives 60000 ms whatever the setting. Otherwise
        // 300 s, for example, gives 300000 ms, and 0 cancels the alarm through alarm. The first
        // report comes one interval from now.
        long interval = getActiveEmergencyEventCount(ctx) > 0 ? 60 * 1000L : Settings.auto_report_location_interval_secs * 1000L;
        alarm(ctx, GetLocationReceiver.class, 6703, System.currentTimeMillis() + interval, interval);
    }

    /**
     * Keeps the XMPP connection alive: the service is restarted every 15 minutes if it stopped.
     */
    public static void setupXMPPServiceTimer(Context ctx) {
        // The request codes 6701, 6703 and 6705 keep the three repeating alarms apart.
        alarm(ctx, XmppReceiver.class, 6705, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES);
    }

    /**
     * Syncs the groups once a day, just after midnight.
     */
    public static void setupSyncGroupMidnightTimer(Context ctx) {
        Calendar c = Calendar.getInstance();
        // The trigger is always on the next day. At 23:59 it is 00:01:00 the following day, and at
        // 00:00:30 it is still tomorrow's 00:01, not the one 30 seconds away.
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        // alarm returns early while the daily interval is armed, so later calls don't move the
        // first trigger.
        alarm(ctx, SyncReceiver.class, 6701, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY);
    }

    public static int getActiveEmergencyEventCount(Context ctx) {
        // Counts the rows with isactive = 1; an empty result counts as 0.
        return parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item("SELECT COUNT(*) FROM emergency_histories WHERE isactive = 1"));
    }

    private static PendingIntent reminderIntent(Context ctx, int reminderId, String content, String type, String primaryId, long fireMillis, int flags) {
        Intent i = new Intent(ctx, LocalNotificationReminderAlarmReceiver.class);
        i.putExtra("reminder_id", reminderId);
        i.putExtra("notf_content", content);
        i.putExtra("reminder_type", type);
        i.putExtra("primary_id", primaryId);
        i.putExtra("fire_milliseconds", fireMillis);
        // The request code is the reminder id, and PendingIntent matching ignores extras, so a
        // lookup by id alone finds the armed reminder. FLAG_IMMUTABLE is added to whatever flags
        // the caller passes.
        return PendingIntent.getBroadcast(ctx, reminderId, i, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void armReminder(Context ctx, int reminderId, String content, String type, String primaryId, long fireMillis) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // setWindow lets the alarm fire anywhere in the minute after fireMillis.
        // FLAG_UPDATE_CURRENT puts the new texts into an existing PendingIntent for the same id.
        am.setWindow(AlarmManager.RTC_WAKEUP, fireMillis, 60 * 1000L,
                reminderIntent(ctx, reminderId, content, type, primaryId, fireMillis, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Saves the reminder (replacing one with the same id) and arms its alarm.
     */
    public static void setLocalNotificationReminder(Context ctx, int reminderId, String content, String type, String primaryId, long fireMillis) {
        // The row is saved before the alarm is armed, so restoreAllLocalNotificationReminderTimer
        // can arm it again after a reboot. The bound values keep quotes in the content from
        // breaking the SQL.
        execWithArgs(ctx, "INSERT OR REPLACE INTO local_notification_reminder (reminder_id, notification_content, reminder_type, primary_id, fire_milliseconds) VALUES (?, ?, ?, ?, ?)",
                reminderId, content, type, primaryId, fireMillis);
        armReminder(ctx, reminderId, content, type, primaryId, fireMillis);
    }

    public static void clearLocalNotificationReminderById(Context ctx, int reminderId) {
        // FLAG_NO_CREATE gives null when no PendingIntent exists for the id. The row is deleted
        // either way.
        PendingIntent pi = reminderIntent(ctx, reminderId, null, null, null, 0, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            // The PendingIntent itself is cancelled too, so a later FLAG_NO_CREATE lookup finds
            // nothing.
            pi.cancel();
        }
        execWithArgs(ctx, "DELETE FROM local_notification_reminder WHERE reminder_id = ?", reminderId);
    }

    public static void clearLocalNotificationReminderByType(Context ctx, String type) {
        ArrayList<Integer> ids = new ArrayList<>();
        DB db = DB.getInstance(ctx);
        db.get_permit();
        try {
            SQLiteDatabase d = db.getDb();
            d.beginTransaction();
            // The type is passed as a bound argument.
            Cursor c = d.rawQuery("SELECT reminder_id FROM local_notification_reminder WHERE reminder_type = ?", new String[]{type});
            while (c.moveToNext()) ids.add(c.getInt(0));
            c.close();
            d.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The ids are collected first and cleared only after the transaction has ended, because
        // clearLocalNotificationReminderById opens its own transaction through execWithArgs.
        for (int id : ids) clearLocalNotificationReminderById(ctx, id);
    }

    /**
     * Alarms don't survive a reboot: every saved reminder is armed again.
     */
    public static void restoreAllLocalNotificationReminderTimer(Context ctx) {
        DB db = DB.getInstance(ctx);
        try {
            db.beginTransaction(false);
            Cursor c = db.rawQuery("SELECT * FROM local_notification_reminder");
            while (c.moveToNext()) {
                // Reminders whose time has already passed are armed as well; AlarmManager fires an
                // alarm set in the past right away.
                armReminder(ctx, c.getInt(c.getColumnIndex("reminder_id")), c.getString(c.getColumnIndex("notification_content")),
                        c.getString(c.getColumnIndex("reminder_type")), c.getString(c.getColumnIndex("primary_id")),
                        c.getLong(c.getColumnIndex("fire_milliseconds")));
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs one statement with bound values, holding the database lock like BaseDB's own methods.
     */
    private static void execWithArgs(Context ctx, String sql, Object... args) {
        DB db = DB.getInstance(ctx);
        // get_permit is paired with db.endTransaction in the finally, the same pattern
        // clearLocalNotificationReminderByType uses around the raw SQLiteDatabase.
        db.get_permit();
        try {
            SQLiteDatabase d = db.getDb();
            d.beginTransaction();
            // execSQL binds the arguments in order to the ? marks.
            d.execSQL(sql, args);
            d.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
