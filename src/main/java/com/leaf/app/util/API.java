/*
 * Sends the app's requests to its cloud API and applies the replies to local state. post and
 * upload append session, user, version, language, time and optional device fields, resolve
 * relative endpoints against the base URL resource and wrap the raw reply in APIResponse.
 * postAsync and uploadAsync run those calls on a new thread and deliver the result to an
 * APIResponseHandler on the main looper. Feature helpers for friends, blocking, groups, smart
 * locks, chats, events, announcements and reports post asynchronously and, on success, rewrite
 * comma-joined id lists in Settings or rows through DB. APIResponse parses each reply and may act
 * on server-requested sounds, pages or dialogs.
 */
package com.leaf.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;

import com.leaf.app.chat.ChatActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.chat.ChatPopupActivity;
import com.leaf.app.database.AddressDB;
import com.leaf.app.database.DB;
import com.leaf.app.emergency.EventPopupActivity;
import com.leaf.app.iwantto.SmartLockActivity;
import com.leaf.app.main.LeafApplication;
import com.leaf.app.nfc.NfcCheckInV1Activity;
import com.leaf.app.obj.CloudAndroidIntent;
import com.leaf.app.obj.DbAnnouncement;
import com.leaf.app.obj.DbChat;
import com.leaf.app.obj.DbNfcTag;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.WebviewNativeAction;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so state is shared across all callers. The flags
 * isUploadingUnsentFeedback and displayAudioChatPopup carry state from one request to its handler,
 * so overlapping requests see the same values.
 */
public class API {
    /**
     * Public and static, so every caller reads the same value. Only refreshAnnouncementAsync and
     * its response handler read or write it.
     */
    public static boolean isUploadingUnsentFeedback;
    /**
     * Compared against the raw reply in APIResponse and through statusCode(String). A reply equal
     * to this value yields status -97, and post and upload then show the server_maintenance toast
     * on the main thread.
     */
    public static final String HTTP_RESP_MAINTENANCE = "-97";

    /**
     * Default overload: first attempt (nthtry 0), with the writelog flag taken from F.isAdmin().
     */
    public static APIResponse post(final Object ctx, String urlEndpoint, String extraUrlParameters) {
        return post(ctx, urlEndpoint, extraUrlParameters, 0, F.isAdmin());
    }

    /**
     * Builds the query string one step at a time, and each step adds "&" only when the string is
     * already non-empty. It returns only after LeafHttp.post has returned the raw reply. Example:
     * logged in and called with "theuserid=5", the result starts
     * "theuserid=5&sessionid=…&userid=…&apiversion=2&appdevice=android&appversion=…". postAsync
     * moves this whole method onto a worker thread.
     */
    public static APIResponse post(final Object ctx, String urlEndpoint, String extraUrlParameters, int nthtry, boolean writelog) {
        // A null parameter string is treated as empty, so the length checks and concatenation
        // below never see null.
        if (extraUrlParameters == null) extraUrlParameters = "";

        if (Settings.isLoggedIn()) {
            // A sessionid supplied by the caller wins; the stored sessionid is added only when
            // none is present.
            if (!extraUrlParameters.contains("sessionid=")) {
                if (extraUrlParameters.length() > 0) extraUrlParameters += "&";
                extraUrlParameters += "sessionid=" + Settings.sessionid;
            }

            // The check looks for "&userid=" or a leading "userid=" rather than any "userid=". As
            // a result, a parameter such as theuserid=5 does not stop the current user's own id
            // from being appended.
            if (!extraUrlParameters.contains("&userid=") && !extraUrlParameters.startsWith("userid=")) {
                if (extraUrlParameters.length() > 0) extraUrlParameters += "&";
                extraUrlParameters += "userid=" + Settings.userid;
            }
        }

        // apiversion=2 is appended every time, even when the caller's string already contains an
        // apiversion.
        if (extraUrlParameters.length() > 0) extraUrlParameters += "&";
        extraUrlParameters += "apiversion=2";

        // The caller may pass a Context, a Dialog or a Fragment. Each one is reduced to a Context
        // here, because the string resources and LeafHttp both need one.
        Context context;
        if (ctx instanceof Context) {
            context = (Context) ctx;
        }
        else if (ctx instanceof Dialog) {
            context = ((Dialog) ctx).getContext();
        }
        else if (ctx instanceof Fragment) {
           context = ((Fragment) ctx).getActivity();
        }
        else {
            // Any other type ends the call without sending a request. The raw reply "-1" then
            // parses as status -1, which ok() rejects and getErrorMessage maps to the
            // invalid-request string.
            F.log("API unknown context");
            return new APIResponse(null, "-1");
        }

        // The version group (device, version, language, request origin, API level) is added as one
        // block, keyed on "appversion=". If the caller supplies appversion, none of the other
        // fields in the group are added either.
        if (extraUrlParameters.indexOf("appversion=") == -1) {
            extraUrlParameters += "&appdevice=android&appversion=" + F.VERSIONNAME(context) + "&applang=" + context.getString(R.string.languageid) + "&reqfrom=" + context.getString(R.string.appspecific_reqfrom) + "&androidapilevel=" + Build.VERSION.SDK_INT;
        }
        // The local timestamp is added only when the caller did not send one, and it is
        // URL-encoded before being joined.
        if (extraUrlParameters.indexOf("appdatetime=") == -1) {
            extraUrlParameters += "&appdatetime=" + F.urlEncode(F.getSqlDateTimeString());
        }

        // Device readings are attached only while Settings.nfc_patrol_report_back_device_info is
        // non-empty. Each reading is appended only if getDeviceInfos produced a non-empty value,
        // so a missing permission or an older API level simply leaves that field out of the
        // request.
        if (Settings.nfc_patrol_report_back_device_info.length() > 0) {
            ReportDeviceInfo i = API.getDeviceInfos(context);
            if (i != null) {
                if (i.device_cell_signal != null && i.device_cell_signal.length() > 0) {
                    extraUrlParameters += "&device_cell_signal=" + i.device_cell_signal;
                }
                if (i.device_cell_type != null && i.device_cell_type.length() > 0) {
                    extraUrlParameters += "&device_cell_type=" + i.device_cell_type;
                }
                if (i.device_battery_percentage != null && i.device_battery_percentage.length() > 0) {
                    extraUrlParameters += "&device_battery_percentage=" + i.device_battery_percentage;
                }
                if (i.device_gps_coordinate != null && i.device_gps_coordinate.length() > 0) {
                    extraUrlParameters += "&device_gps_coordinate=" + i.device_gps_coordinate;
                }
            }
        }

        // Endpoints that do not start with "http" are relative paths such as
        // "user/refresh-settings.php" and are prefixed with the appspecific_cloud_api_url string
        // resource. Absolute URLs, such as a popup's return URL, pass through unchanged.
        if (!urlEndpoint.startsWith("http")) {
            urlEndpoint = context.getString(R.string.appspecific_cloud_api_url) + urlEndpoint;
        }

        // LeafHttp.post returns the raw reply text, and APIResponse parses it. The constructor
        // also runs customAction, so any server-driven sound, page or dialog starts before this
        // method returns.
        APIResponse apiResponse = new APIResponse(context, LeafHttp.post(context, urlEndpoint, "https://s3.us-west-2.amazonaws.com/leaf.upload/temp/ipip", extraUrlParameters, nthtry, writelog));
        // A status of 0 while Settings still reports a login calls F.forceLogout. The APIResponse
        // constructor lists 0 as the not-logged-in code.
        if (apiResponse.statusCode(0) && Settings.isLoggedIn() && context != null) {
            F.forceLogout(context, true);
        }
        // Only a caller that is itself a Context gets the maintenance toast. The Handler posts the
        // toast to the main looper because post may be running on a worker thread started by
        // postAsync.
        if (apiResponse.statusCode(HTTP_RESP_MAINTENANCE) && ctx instanceof Context) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LeafUtility.toast((Context) ctx, R.string.server_maintenance);
                }
            });
        }
        return apiResponse;
    }

    /**
     * Callback that postAsync and uploadAsync invoke on the main looper with the parsed reply.
     */
    public interface APIResponseHandler {
        void processResponse(APIResponse r);
    }

    /**
     * First attempt (nthtry 0), with the writelog flag from F.isAdmin(). The handler may be null
     * for fire-and-forget calls.
     */
    public static void postAsync(final Object ctx, String urlEndpoint, String extraUrlParameters, final APIResponseHandler apiResponseInterface) {
        postAsync(ctx, urlEndpoint, extraUrlParameters, apiResponseInterface, 0, F.isAdmin());
    }

    /**
     * Same as postAsync, except that LeafHttp receives nthtry 99 instead of 0.
     */
    public static void postAsyncOnce(final Object ctx, String urlEndpoint, String extraUrlParameters, final APIResponseHandler apiResponseInterface) {
        postAsync(ctx, urlEndpoint, extraUrlParameters, apiResponseInterface, 99, F.isAdmin());
    }

    /**
     * Runs post on a new thread, then posts the handler call to the main looper, so handlers may
     * touch views. Exceptions from post and from the handler are caught and printed separately. If
     * post itself throws, the handler is never called.
     */
    public static void postAsync(final Object ctx, String urlEndpoint, String extraUrlParameters, final APIResponseHandler apiResponseInterface, final int nthtry, final boolean writelog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final APIResponse ar = post(ctx, urlEndpoint, extraUrlParameters, nthtry, writelog);
                    if (apiResponseInterface != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A handler that throws only prints its stack trace; it cannot
                                    // break the main looper task that delivered it.
                                    apiResponseInterface.processResponse(ar);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the loading indicator and posts the request. ar_interface is called only for ok
     * replies. On failure, the error is toasted and a centre button is shown that repeats the
     * whole call, loading indicator included. The callback returns early when the activity is null
     * or finished, so a closed screen is not touched.
     */
    public static void postAsyncWithRetryButton(final LeafActivity ctx, final String url, final String params, final APIResponseHandler ar_interface) {
        ctx.__showLoadingIndicator(true);
        postAsync(ctx, url, params, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (ctx == null || ctx.finished) return;

                ctx.__hideLoadingIndicator();
                if (response.ok()) {
                    try {
                        if (ar_interface != null) ar_interface.processResponse(response);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // The toast comes first, so the user sees why the retry button appeared.
                    response.toastError(ctx);
                    ctx.__showCenterButton(new Runnable() {
                        @Override
                        public void run() {
                            // Each press starts a fresh request with the same url and params
                            // through this same method, so the button can be pressed again after
                            // another failure.
                            postAsyncWithRetryButton(ctx, url, params, ar_interface);
                        }
                    });
                }
            }
        });
    }

    /**
     * Holder for the optional device readings. Any field left null or empty is skipped by post and
     * upload.
     */
    static class ReportDeviceInfo {
        String device_cell_signal, device_cell_type, device_battery_percentage, device_gps_coordinate;
    }

    /**
     * Returns null when no readings are requested. Otherwise it returns an object whose fields are
     * filled only for the tokens present in the setting: cell_signal, battery and gps. Each
     * reading is taken on its own, so a failure in one leaves only that field null while the
     * others are still read.
     */
    private static ReportDeviceInfo getDeviceInfos(Context context) {
        if (Settings.nfc_patrol_report_back_device_info.length() > 0) {
            ReportDeviceInfo i = new ReportDeviceInfo();
            // The setting value is split into a token list, and membership in that list decides
            // which readings are taken.
            ArrayList<String> list = F.splitStringToArrayList(Settings.nfc_patrol_report_back_device_info);

            if (list.contains("cell_signal")) {
                // Get mobile cell signal (requires android::permission::ACCESS_FINE_LOCATION)
                try {
                    // Without fine location permission, the cell reading is skipped silently and
                    // both cell fields stay null.
                    if (F.hasFineLocationPermission(context)) {
                        // TelephonyManager.getAllCellInfo exists from API level 17 onwards.
                        if (Build.VERSION.SDK_INT >= 17) {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            // Only the first reported cell is read. An empty list leaves both cell
                            // fields null.
                            if (telephonyManager.getAllCellInfo().size() > 0) {
                                CellInfo cellInfo = telephonyManager.getAllCellInfo().get(0);
                                // Cell types other than GSM, CDMA and LTE match none of these
                                // branches and leave both fields null.
                                if (cellInfo instanceof CellInfoGsm) {
                                    CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                                    // getLevel() returns 0 to 4, so the value sent runs from 1 to
                                    // 5. Example: level 2 is sent as "3".
                                    i.device_cell_signal = (cellSignalStrengthGsm.getLevel() + 1) + "";
                                    i.device_cell_type = "gsm";
                                }
                                else if (cellInfo instanceof CellInfoCdma) {
                                    CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                                    i.device_cell_signal = (cellSignalStrengthCdma.getLevel() + 1) + "";
                                    i.device_cell_type = "cdma";
                                }
                                else if (cellInfo instanceof CellInfoLte) {
                                    CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                                    i.device_cell_signal = (cellSignalStrengthLte.getLevel() + 1) + "";
                                    i.device_cell_type = "lte";
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The battery reading is independent of the cell reading above; a failure there does
            // not skip this step.
            if (list.contains("battery")) { // Get the device battery %
                // BatteryManager.getIntProperty needs API level 21, so earlier devices send no
                // battery field.
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        BatteryManager mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a whole percentage,
                        // for example 76.
                        int batLevel = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        i.device_battery_percentage = batLevel + "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (list.contains("gps")) { // Get the latest device GPS lat,lng
                // If it's only within the past 3 mins, report it as current location
                if (Settings.lastlocation.length() > 0
                        && Settings.lastlocation.split(",").length >= 2
                        && Settings.last_location_date > 0
                        && Settings.last_location_date + (180 * 1000) > System.currentTimeMillis()) {
                    F.log("lastlocation still fresh within 3 mins = " + Settings.lastlocation);
                    // The stored string is sent as it is; the split check above only requires at
                    // least two comma-separated parts. Example: a location saved 100 000 ms ago
                    // passes because 100 000 < 180 000, while one saved 200 000 ms ago leaves the
                    // field null.
                    i.device_gps_coordinate = Settings.lastlocation + "";
                }

            }
            return i;
        }
        return null;
    }

    /**
     * Default overload: first attempt (nthtry 0).
     */
    public static APIResponse upload(Context context, String urlEndpoint, HashMap<String, String> hashMapFields, ArrayList<LeafHttp.UploadFileInfo> uploadFileInfos) {
        return upload(context,urlEndpoint, hashMapFields, uploadFileInfos, 0);
    }

    /**
     * Multipart counterpart of post. The same extra fields go into the form map by key instead of
     * being searched for in a string, then LeafHttp.uploadFile sends the fields and files
     * together. The caller's map is modified in place, and a null map is replaced by a new one.
     */
    public static APIResponse upload(final Context ctx, String urlEndpoint, HashMap<String, String> hashMapFields, ArrayList<LeafHttp.UploadFileInfo> uploadFileInfos, int nthtry) {
        if (hashMapFields == null) hashMapFields = new HashMap<>();

        if (Settings.isLoggedIn()) {
            // As in post, a sessionid or userid already in the map is left as it is.
            if (!hashMapFields.containsKey("sessionid")) {
                hashMapFields.put("sessionid", Settings.sessionid);
            }
            if (!hashMapFields.containsKey("userid")) {
                hashMapFields.put("userid", Settings.userid + "");
            }
        }

        // As in post, the version group is filled only when appversion is absent. upload also
        // sends appname, the package name, which post does not send.
        if (!hashMapFields.containsKey("appversion")) {
            hashMapFields.put("appversion", F.VERSIONNAME(ctx));
            hashMapFields.put("appdevice", "android");
            hashMapFields.put("androidapilevel", Build.VERSION.SDK_INT + "");
            hashMapFields.put("appname", ctx.getPackageName());
            hashMapFields.put("applang", ctx.getString(R.string.languageid));
        }

        // The timestamp is stored raw here. post encodes its copy because it joins everything into
        // a query string.
        if (!hashMapFields.containsKey("appdatetime")) {
            hashMapFields.put("appdatetime", F.getSqlDateTimeString());
        }

        // Unlike post, an apiversion supplied by the caller is kept.
        if (!hashMapFields.containsKey("apiversion")) {
            hashMapFields.put("apiversion", "2");
        }

        // The same device readings as in post, each added as a separate form field.
        if (Settings.nfc_patrol_report_back_device_info.length() > 0) {
            ReportDeviceInfo i = API.getDeviceInfos(ctx);
            if (i != null) {
                if (i.device_cell_signal != null && i.device_cell_signal.length() > 0) {
                    hashMapFields.put("device_cell_signal", i.device_cell_signal);
                }
                if (i.device_cell_type != null && i.device_cell_type.length() > 0) {
                    hashMapFields.put("device_cell_type", i.device_cell_type);
                }
                if (i.device_battery_percentage != null && i.device_battery_percentage.length() > 0) {
                    hashMapFields.put("device_battery_percentage", i.device_battery_percentage);
                }
                if (i.device_gps_coordinate != null && i.device_gps_coordinate.length() > 0) {
                    hashMapFields.put("device_gps_coordinate", i.device_gps_coordinate);
                }
            }
        }

        if (!urlEndpoint.startsWith("http")) {
            urlEndpoint = ctx.getString(R.string.appspecific_cloud_api_url) + urlEndpoint;
        }

        // The logging flag comes from F.isAdmin(), because the upload overloads take no writelog
        // argument.
        APIResponse apiResponse = new APIResponse(ctx, LeafHttp.uploadFile(ctx, urlEndpoint, "https://s3.us-west-2.amazonaws.com/leaf.upload/temp/ipip", hashMapFields, uploadFileInfos, nthtry, F.isAdmin()));
        // Same session check as in post, without the null test, since ctx is itself the Context.
        if (apiResponse.statusCode(0) && Settings.isLoggedIn()) {
            F.forceLogout(ctx, true);
        }
        // ctx is declared as a Context, so the maintenance toast is posted whenever the status
        // matches.
        if (apiResponse.statusCode(HTTP_RESP_MAINTENANCE) && ctx instanceof Context) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LeafUtility.toast(ctx, R.string.server_maintenance);
                }
            });
        }
        return apiResponse;
    }

    /**
     * Runs upload on a new thread, then on the main looper calls the handler and afterwards
     * completeRunnable; both are optional. Both calls share one try block, so if the handler
     * throws, completeRunnable is skipped. Uses the nthtry 0 overload.
     */
    public static void uploadAsync(final Context ctx, final String url, final HashMap<String, String> hashmap, final ArrayList<LeafHttp.UploadFileInfo> fileinfos, final APIResponseHandler apiResponseHandler, final Runnable completeRunnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final APIResponse ar = upload(ctx, url, hashmap, fileinfos);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (apiResponseHandler != null) {
                                    apiResponseHandler.processResponse(ar);
                                }
                                if (completeRunnable != null) {
                                    completeRunnable.run();
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Request builder for endpoints that may also need files. hashmap holds the form fields in
     * insertion order and fileinfos the files to attach. The same object can go to uploadAsync as
     * fields, or be flattened by toParamString for postAsync.
     */
    public static class APIInputHashMapAndUploadFileInfo {
        public LinkedHashMap<String, String> hashmap = new LinkedHashMap<>();
        public ArrayList<LeafHttp.UploadFileInfo> fileinfos = new ArrayList<>();

        /**
         * Joins the entries as key=value with "&" in insertion order, without encoding, so values
         * must already be URL-encoded before the string is posted. Example: {a=1, b=x%20y} gives
         * "a=1&b=x%20y", and an empty map gives "".
         */
        public String toParamString() {
            String p = "";
            Iterator it = hashmap.entrySet().iterator();
            while (it.hasNext()) {
                if (p.length() > 0) p += "&";
                Map.Entry<String, String> pair = (Map.Entry) it.next();
                p += pair.getKey() + "=" + pair.getValue();
            }
            return p;
        }
    }

    public static String refreshSettingGetPostParameters(Context ctx, NfcCheckInV1Activity.OfflineNfcTouchesV1 offline_json_array) {
        // Sends the sync marker saved from the previous reply by
        // refreshSettingsAsyncResponseHandler.
        String params = "last_nfc_tag_sync=" + Settings.last_nfc_tag_sync;
        if (offline_json_array != null) {
            // Offline touches are added, as URL-encoded JSON, only when the array is non-empty.
            if (offline_json_array.offlineJsonArray.length() > 0) {
                params += "&offline_touches=" + F.urlEncode(offline_json_array.offlineJsonArray.toString());
                F.log("refreshSettingsAsync() submitting id_offline_nfc_touches = " + F.joinList(offline_json_array.id_offline_nfc_touches) + " ; json = " + offline_json_array.offlineJsonArray);
            }
        }
        return params;
    }

    /**
     * Reads the pending offline NFC touches before posting and passes that same object to the
     * handler. This way only the touches actually sent are deleted afterwards, even if more are
     * recorded while the request is in flight.
     */
    public static void refreshSettingsAsync(final Context ctx, final Runnable success, final Runnable error) {
        final NfcCheckInV1Activity.OfflineNfcTouchesV1 offline_json_array = NfcCheckInV1Activity.getOfflineNfcTouchesJsonArray(ctx);
        postAsync(ctx, "user/refresh-settings.php", refreshSettingGetPostParameters(ctx, offline_json_array), new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                refreshSettingsAsyncResponseHandler(ctx, response, offline_json_array, success, error);
            }
        });
    }
    /**
     * Public, so the same handling can run on a reply obtained some other way. On ok, the tags are
     * saved first and the sync marker advances only if saving succeeded, so a failed save is
     * retried from the old marker next time. Settings are then applied and success runs. On
     * failure, the error is toasted and error runs.
     */
    public static void refreshSettingsAsyncResponseHandler(Context ctx, APIResponse response, NfcCheckInV1Activity.OfflineNfcTouchesV1 offline_json_array, Runnable success, Runnable error) {
        if (response.ok()) {
            JSONObject obj = response.obj;

            // Passing null makes saveNfcTagsSyncResponse run its own transaction. It returns false
            // when nfc_tags is empty, so the marker also stays where it is when the reply carries
            // no tags.
            if (saveNfcTagsSyncResponse(ctx, response, null)) {
                // nfc_tags saved
                if (response.obj.has("last_nfc_tag_sync")) {
                    // has() was checked first, so the default 0 applies only when the value is not
                    // a number.
                    Settings.last_nfc_tag_sync = response.obj.optLong("last_nfc_tag_sync", 0);
                    DB.saveMySettings(ctx, "last_nfc_tag_sync", "" + Settings.last_nfc_tag_sync);
                }
            }

            // Settings are applied whether or not the tags were saved.
            refreshSettingsProcessResponse(ctx, obj);

            if (success != null) success.run();
        } else {
            response.toastError(ctx);
            if (error != null) error.run();
        }

        // Runs for ok and failed replies alike, as long as the request reached the server;
        // noInternet is set only for the -99 reply.
        if (!response.noInternet) {
            // Delete the successful uploaded offline NFC touches

            if (offline_json_array != null && offline_json_array.id_offline_nfc_touches.size() > 0) {
                // The reply can ask to keep the touches with dont_delete_offline_nfc_touch = 1. A
                // reply without a JSON object, such as the maintenance code, cannot set that flag,
                // so the touches are deleted in that case.
                if (response.obj != null && response.obj.optInt("dont_delete_offline_nfc_touch") == 1) {
                    F.log("@@ dont_delete_offline_nfc_touch");
                }
                else {
                    // The toast reports how many touches were captured before the request, which
                    // is also the number deleted below.
                    F.toast(ctx, offline_json_array.id_offline_nfc_touches.size() + " patrol history submitted");
                    // Only the ids captured before the request are deleted; touches added since
                    // then remain for the next refresh.
                    DB.getInstance(ctx).executeWithTransaction("DELETE FROM offline_nfc_touch WHERE id_offline_nfc_touch IN (" + DB.escapeSql(F.joinList(offline_json_array.id_offline_nfc_touches)) + ")");
                    F.log("refreshSettingsAsync() deleting id_offline_nfc_touches = " + F.joinList(offline_json_array.id_offline_nfc_touches));
                }
            }
        }
    }

    /**
     * With db null, the method opens and commits its own transaction. With a db passed in, the
     * caller owns the transaction and must commit it. Returns true when nfc_tags held at least one
     * entry and every entry was processed without an exception.
     */
    public static boolean saveNfcTagsSyncResponse(Context context, APIResponse response, DB db) {
        boolean ownTransaction = false;
        boolean saved = false;
        // Who owns the transaction is decided once, here; the finally block ends it only when this
        // method began it.
        if (db == null) ownTransaction = true;
        if (ownTransaction) db = DB.getInstance(context);

        try {
            if (ownTransaction) db.beginTransaction(true);

            JSONArray nfc_tags = response.obj.optJSONArray("nfc_tags");
            if (nfc_tags != null && nfc_tags.length() > 0) {
                F.log("API: new nfc tags to modify/save " + nfc_tags.length());
                // Reported as saved once processing of the tags has started; a failing tag clears it
                saved = true;
                for (int i = 0; i < nfc_tags.length(); i++) {

                    // getJSONObject throws for an entry that is not an object. The catch then
                    // returns false, and with an owned transaction the earlier writes are never
                    // marked successful.
                    JSONObject obj_nfc_tag = nfc_tags.getJSONObject(i);
                    DbNfcTag nfc_tag = DbNfcTag.fromJsonObject(obj_nfc_tag);
                    // Entries that DbNfcTag.fromJsonObject cannot turn into a tag are skipped
                    // without changing saved.
                    if (nfc_tag != null) {
                        // An entry with deleted = 1 removes the row by id_tag. Any other entry
                        // runs the tag's own insert query, whose exact statement is built by
                        // DbNfcTag.
                        if (obj_nfc_tag.optInt("deleted") == 1) {
                            // Remove the nfc tag from database
                            F.log("PatrolV2: deleting nfc_tag where id_tag = " + nfc_tag.id_tag);
                            db.execute("DELETE FROM nfc_tag WHERE id_tag = " + nfc_tag.id_tag);
                        } else {
                            // Insert or update the nfc tag
                            db.execute(nfc_tag.getInsertQueryString());
                        }
                    }
                }
            }
            else {
                F.log("API: no new modified nfc tags");
            }

            // Reached only when every entry was processed without throwing.
            if (ownTransaction) db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
            // With a transaction owned by the caller, the caller still decides whether to commit
            // after seeing false.
            saved = false;
        }
        finally {
            if (ownTransaction) db.endTransaction();
        }
        return saved;
    }

    /**
     * preRefreshSettings runs while the old settings are still loaded, and postRefreshSettings
     * runs after Settings.initVariables has reloaded them from the new values. Moving either call
     * changes which settings it sees.
     */
    public static void refreshSettingsProcessResponse(Context ctx, JSONObject obj) {
        NotifyManager.preRefreshSettings();

        // The whole reply object is handed over, so every key the reply carries is offered for
        // saving.
        DB.saveMySettingsFromJson(ctx, obj);
        Settings.initVariables(ctx, true);
        NotifyManager.postRefreshSettings(ctx);

        // The three lists are optional; a missing key leaves the stored data unchanged.
        JSONArray iwanttoWebview = obj.optJSONArray("iwantto_show_webview_items");
        if (iwanttoWebview != null) {
            DB.saveIwanttoWebviewItemsArray(ctx, iwanttoWebview);
        }

        JSONArray beacons = obj.optJSONArray("beacons");
        if (beacons != null) {
            // Beacons are saved with the flag true, the same way as in syncBeaconsAsync.
            DB.saveBeaconsArray(ctx, beacons, true);
        }

        JSONArray countries = obj.optJSONArray("countries");
        if (countries != null) {
            AddressDB.saveCountriesJson(ctx, countries);
        }

    }

    /**
     * Posts with no extra parameters. It compares the reply's comma-joined friend and request
     * lists with the current Settings values to count newcomers before overwriting them. Example:
     * stored friends "3,5" and reply "3,5,8" give one new friend and one notification. A missing
     * key throws JSONException, which toasts invalidrequest and runs neither callback.
     */
    public static void syncFriendAsync(final Context ctx, final Runnable success, final Runnable error) {
        postAsync(ctx, "friends/friend-sync-v2.php", null, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                if (response.ok()) {
                    try {
                        JSONObject obj = response.obj;
                        JSONObject jsonSettings = obj.getJSONObject("settings");
                        String settings_friends = jsonSettings.getString("friends");
                        String settings_friendrequests = jsonSettings.getString("friendrequests");

                        // check for new friends and friend requests, notify them
                        ArrayList<String> newFriends = new ArrayList<>();
                        ArrayList<String> newFriendRequests = new ArrayList<>();
                        // Splitting an empty stored string yields one empty entry, which matches
                        // no id, so every id in the reply counts as new.
                        ArrayList<String> myFriends = new ArrayList<>(Arrays.asList(Settings.friends.split(",")));
                        // An empty reply string is skipped, because splitting it would yield one
                        // empty entry counted as a new friend.
                        if (settings_friends.length()>0) {
                            for (String str : settings_friends.split(",")) {
                                if (!myFriends.contains(str)) newFriends.add(str);
                            }
                        }
                        ArrayList<String> friendRequests = new ArrayList<>(Arrays.asList(Settings.friendrequests.split(",")));
                        if (settings_friendrequests.length()>0) {
                            for (String str : settings_friendrequests.split(",")) {
                                if (!friendRequests.contains(str)) newFriendRequests.add(str);
                            }
                        }

                        // The counts are taken before this save, because saving and initVariables
                        // replace the stored lists compared above.
                        DB.saveMySettingsFromJson(ctx, jsonSettings);
                        DB.saveUserArray(ctx, obj.getJSONArray("users"));
                        Settings.initVariables(ctx, true);

                        // Notifications receive only the counts, not the ids.
                        if (newFriends.size()>0) NotifyManager.notifyNewFriends(ctx, newFriends.size());
                        if (newFriendRequests.size()>0) NotifyManager.notifyNewFriendRequests(ctx, newFriendRequests.size());

                        if (success != null) success.run();
                    }
                    catch (JSONException e) {
                        LeafUtility.toast(ctx, R.string.invalidrequest);
                        e.printStackTrace();
                    }
                } else {
                    response.toastError(ctx);
                    if (error != null) error.run();
                }
            }
        });
    }

    /**
     * value 1 blocks and value 0 unblocks. When confirm is set, a yes/no prompt comes first and
     * only the yes button proceeds.
     */
    public static void blockUserAsync(Context context, final int userid, final Runnable successcb, boolean confirm) {
        _update_blocked(context, 1, userid, successcb, confirm);
    }
    public static void unblockUserAsync(Context context, final int userid, final Runnable successcb, boolean confirm) {
        _update_blocked(context, 0, userid, successcb, confirm);
    }
    private static void _update_blocked(final Context ctx, final int value, final int userid, final Runnable successcb, boolean confirm) {
        if (confirm) {
            int prompt_message = value == 1 ? R.string.confirm_block_user : R.string.confirm_unblock_user;
            LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(prompt_message), ctx.getString(R.string.yes), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    __update_blocked(ctx, value, userid, successcb);
                }
            }, null);
        }
        else {
            __update_blocked(ctx, value, userid, successcb);
        }
    }
    /**
     * Posts the flag, then on ok updates the comma-joined Settings.blocked list and persists it.
     * Blocking avoids duplicates, and unblocking removes the id only if it is present. The list is
     * rebuilt from Settings when the reply arrives, not before the request, so changes made in the
     * meantime are kept.
     */
    private static void __update_blocked(final Context ctx, final int value, final int userid, final Runnable successcb) {
        postAsync(ctx, "user/set-blocked.php", "theuserid=" + userid + "&blocked=" + value, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (response.ok()){
                    ArrayList<String> myBlockList = LeafUtility.splitStringToArrayList(Settings.blocked);
                    if (value == 1) {
                        LeafUtility.toast(ctx, R.string.blocked);
                        // The toast shows even when the id was already in the list; only the save
                        // is skipped.
                        if (!myBlockList.contains(userid + "")) {
                            myBlockList.add(userid + "");
                            Settings.blocked = LeafUtility.joinList(myBlockList);
                            DB.saveMySettings(ctx, "blocked", Settings.blocked);
                        }

                        // The chat list refresh is attempted only outside SDK mode, and only when
                        // the app's last activity is a ChatListActivity.
                        if (!LeafAppSDKManager.getIsSdkMode()) {
                            // Reload the friends of an open chat list
                            LeafActivity parentActivity = ((LeafApplication) ctx.getApplicationContext()).peepLastActivity();
                            if (parentActivity != null && parentActivity instanceof ChatListActivity) {
                                ((ChatListActivity) parentActivity).reload_friends_if_needed();
                            }
                        }
                    }
                    else if (value == 0) {
                        LeafUtility.toast(ctx, R.string.unblocked);
                        if (myBlockList.contains(userid + "")) {
                            myBlockList.remove(userid + "");
                            Settings.blocked = LeafUtility.joinList(myBlockList);
                            DB.saveMySettings(ctx, "blocked", Settings.blocked);
                        }
                    }
                    // successcb runs for both values, after the toast and any save.
                    if (successcb!=null) successcb.run();
                }
                else {
                    response.toastError(ctx);
                }
            }
        });
    }

    /**
     * Checks the locally stored sent requests first. If the id is already there, a success message
     * box shows and nothing is posted. Otherwise confirm decides whether a yes/no prompt comes
     * first.
     */
    public static void addFriendAsync(Context ctx, final int userid, final Runnable successcb, boolean confirm) {
        if (Settings.sentfriendrequests.length() > 0) {
            ArrayList<String> list = LeafUtility.splitStringToArrayList(Settings.sentfriendrequests);
            if (list.contains(userid + "")) {
                // Already sent request before
                LeafUI.showMessageBox(ctx, R.string.success, R.string.request_sent, null);
                return;
            }
        }

        if (confirm) {
            LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(R.string.confirm_add_user_as_friend), ctx.getString(R.string.yes), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _addFriend(ctx, userid, successcb);
                }
            }, null);
        }
        else {
            _addFriend(ctx, userid, successcb);
        }
    }
    /**
     * Status -2 is handled the same way as ok. The request-sent toast shows and the id is recorded
     * in sentfriendrequests without duplicates. Then successcb runs, and a modifyfriend event with
     * the user id goes to NotifyManager.notifyActivity.
     */
    private static void _addFriend(final Context ctx, final int userid, final Runnable successcb) {
        postAsync(ctx, "friends/add-friend.php", "adduserid=" + userid, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (response.ok() || response.statusCode(-2)) {
                    LeafUtility.toast(ctx, R.string.request_sent);
                    ArrayList<String> list = LeafUtility.splitStringToArrayList(Settings.sentfriendrequests);
                    if (!list.contains(userid + "")) {
                        list.add(userid + "");
                        Settings.sentfriendrequests = LeafUtility.joinList(list);
                        DB.saveMySettings(ctx, "sentfriendrequests", Settings.sentfriendrequests);
                    }
                    if (successcb != null) successcb.run();

                    // The JSON is built inside try because JSONObject.put declares JSONException;
                    // a failure here only skips the notification.
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("userid", userid);
                        NotifyManager.notifyActivity(ctx, "modifyfriend", obj);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    response.toastError(ctx);
                }
            }
        });
    }
    /**
     * Acts only when the id is in the stored friends list, and always asks for confirmation. For
     * an unknown id nothing happens and successcb never runs. It uses the add-friend endpoint with
     * deleteuserid instead of adduserid.
     */
    public static void removeFriendAsync(final Context ctx, final int userid, final Runnable successcb) {
        if (Settings.friends.length() > 0) {
            ArrayList<String> list = LeafUtility.splitStringToArrayList(Settings.friends);
            if (list.contains(userid + "")) {
                LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(R.string.confirm_remove_friend), ctx.getString(R.string.yes), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postAsync(ctx, "friends/add-friend.php", "deleteuserid=" + userid, new APIResponseHandler() {
                            @Override
                            public void processResponse(APIResponse response) {
                                if (response.ok()) {
                                    LeafUtility.toast(ctx, R.string.removed);
                                    ArrayList<String> list = LeafUtility.splitStringToArrayList(Settings.friends);
                                    // The list is read again when the reply arrives, so the
                                    // removal applies to the friends list as it is now.
                                    if (list.contains(userid + "")) {
                                        list.remove(userid + "");
                                        Settings.friends = LeafUtility.joinList(list);
                                        DB.saveMySettings(ctx, "friends", Settings.friends);
                                    }
                                    if (successcb != null) successcb.run();

                                    try {
                                        JSONObject obj = new JSONObject();
                                        obj.put("userid", userid);
                                        NotifyManager.notifyActivity(ctx, "modifyfriend", obj);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    response.toastError(ctx);
                                }
                            }
                        });
                    }
                }, null);
            }
        }
    }

    /**
     * action is "add"; the remove variant passes "remove".
     */
    public static void addEmergencyContactAsync(final Context context, final int userid, final Runnable successcb, boolean confirm) {
        _emergency_contact(context, "add", userid, successcb, confirm);
    }
    public static void removeEmergencyContactAsync(final Context context, final int userid, final Runnable successcb, boolean confirm) {
        _emergency_contact(context, "remove", userid, successcb, confirm);
    }
    private static void _emergency_contact(final Context ctx, final String action, final int userid, final Runnable successcb, boolean confirm) {
        if (confirm) {
            LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(R.string.confirm_add_user_to_emergency_contact), ctx.getString(R.string.yes), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    __emergency_contact(ctx, action, userid, successcb);
                }
            }, null);
        }
        else {
            __emergency_contact(ctx, action, userid, successcb);
        }
    }

    /**
     * Sends adduserid or removeuserid to one endpoint, then on ok updates Settings.panicpushto and
     * persists it. Any action other than "add" is handled as remove, both in the parameter and in
     * the list update.
     */
    private static void __emergency_contact(final Context ctx, final String action, final int userid, final Runnable successcb) {
        postAsync(ctx, "emergency/append-contact.php", (action.equals("add") ? "adduserid" : "removeuserid") + "=" + userid, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (response.ok()) {
                    ArrayList<String> myEmergencyContact = LeafUtility.splitStringToArrayList(Settings.panicpushto);
                    if (action.equals("add")) {
                        LeafUtility.toast(ctx, R.string.added);
                        if (!myEmergencyContact.contains(userid + "")) {
                            myEmergencyContact.add(userid + "");
                            Settings.panicpushto = LeafUtility.joinList(myEmergencyContact);
                            DB.saveMySettings(ctx, "panicpushto", Settings.panicpushto);
                        }
                    }
                    else {
                        LeafUtility.toast(ctx, R.string.removed);
                        if (myEmergencyContact.contains(userid + "")) {
                            myEmergencyContact.remove(userid + "");
                            Settings.panicpushto = LeafUtility.joinList(myEmergencyContact);
                            DB.saveMySettings(ctx, "panicpushto", Settings.panicpushto);
                        }
                    }

                    if (successcb != null) successcb.run();
                }
                else {
                    response.toastError(ctx);
                }
            }
        });
    }

    /**
     * value 1 lets the user see this user's location, value 0 withdraws it.
     */
    public static void enableLocationSharingAsync(final Context context, final int userid, final Runnable successcb, boolean confirm) {
        _update_locationsharing(context, 1, userid, successcb, confirm);
    }
    public static void disableLocationSharingAsync(final Context context, final int userid, final Runnable successcb, boolean confirm) {
        _update_locationsharing(context, 0, userid, successcb, confirm);
    }
    private static void _update_locationsharing(final Context ctx, final int value, final int userid, final Runnable successcb, boolean confirm) {
        if (confirm) {
            int prompt_message = value == 1 ? R.string.confirm_allow_user_see_location : R.string.confirm_disallow_user_see_location;
            LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(prompt_message), ctx.getString(R.string.yes), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    __update_locationsharing(ctx, value, userid, successcb);
                }
            }, null);
        }
        else {
            __update_locationsharing(ctx, value, userid, successcb);
        }


    }
    /**
     * Follows the same pattern as blocking. value 1 sends adduserid and adds the id to
     * Settings.locationpublicto; value 0 sends removeuserid and removes it. Any other value posts
     * removeuserid, leaves the list unchanged and still runs successcb.
     */
    private static void __update_locationsharing(final Context ctx, final int value, final int userid, final Runnable successcb) {
        postAsync(ctx, "friends/append-location-publicto.php", (value == 1 ? "adduserid" : "removeuserid") + "=" + userid, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (response.ok()){
                    ArrayList<String> myLocationPublicTo = LeafUtility.splitStringToArrayList(Settings.locationpublicto);
                    if (value == 1) {
                        LeafUtility.toast(ctx, R.string.enabled);
                        if (!myLocationPublicTo.contains(userid+"")) {
                            myLocationPublicTo.add(userid+"");
                            Settings.locationpublicto = LeafUtility.joinList(myLocationPublicTo);
                            DB.saveMySettings(ctx, "locationpublicto", Settings.locationpublicto);
                        }
                    }
                    else if (value == 0) {
                        LeafUtility.toast(ctx, R.string.disabled);
                        if (myLocationPublicTo.contains(userid+"")) {
                            myLocationPublicTo.remove(userid+"");
                            Settings.locationpublicto = LeafUtility.joinList(myLocationPublicTo);
                            DB.saveMySettings(ctx, "locationpublicto", Settings.locationpublicto);
                        }
                    }
                    if (successcb!=null) successcb.run();
                }
                else {
                    response.toastError(ctx);
                }
            }
        });
    }

    /**
     * Joining and cancelling a join request share one endpoint; cancelling adds cancelrequest=1.
     */
    public static void joinGroupAsync(final Context context, final int gid, final Runnable successcb, boolean confirm) {
        _joinGroup(context, gid, false, successcb, confirm);
    }
    public static void cancelJoinGroupAsync(final Context context, final int gid, final Runnable successcb, boolean confirm) {
        _joinGroup(context, gid, true, successcb, confirm);
    }
    private static void _joinGroup(final Context ctx, final int gid, final boolean cancelrequest, final Runnable successcb, boolean confirm) {
        if (confirm) {
            LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(R.string.confirm_join_group), ctx.getString(R.string.join_group), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    __joinGroup(ctx, gid, cancelrequest, successcb);
                }
            }, null);
        }
        else {
            __joinGroup(ctx, gid, cancelrequest, successcb);
        }


    }
    /**
     * Handles three kinds of reply. ok or -2 toast either canceled or request sent; status 2
     * toasts joined; anything else shows the error. successcb runs in the first two cases only.
     */
    private static void __joinGroup(final Context ctx, final int gid, final boolean cancelrequest, final Runnable successcb) {
        String params = "groupid=" + gid;
        if (cancelrequest) {
            params += "&cancelrequest=1";
        }
        postAsync(ctx, "groups/join-v2.php", params, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (response.ok() || response.statusCode(-2)) {
                    if (cancelrequest) {
                        LeafUtility.toast(ctx, R.string.canceled);
                    }
                    else {
                        LeafUtility.toast(ctx, R.string.request_sent);
                    }
                    if (successcb != null) successcb.run();
                }
                else if (response.statusCode(2)) {
                    LeafUtility.toast(ctx, R.string.joined);
                    if (successcb != null) successcb.run();
                }
                else {
                    response.toastError(ctx);
                }
            }
        });
    }

    /**
     * Default overload, without the loading indicator.
     */
    public static void modifyFriendRequestAsync(LeafActivity ctx, final int userid, final boolean isaccept, final Runnable successcb, boolean confirm) {
        modifyFriendRequestAsync(ctx, userid, isaccept, successcb, false, confirm);
    }
    public static void modifyFriendRequestAsync(final LeafActivity ctx, final int userid, final boolean isaccept, final Runnable successcb, final boolean showLoadingDialog, boolean confirm) {
        if (confirm) {
            LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(isaccept ? R.string.confirm_accept_request : R.string.confirm_reject_request), ctx.getString(R.string.yes), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _modifyFriendRequest(ctx, userid, isaccept, successcb, showLoadingDialog);
                }
            }, null);
        }
        else {
            _modifyFriendRequest(ctx, userid, isaccept, successcb, showLoadingDialog);
        }

    }

    /**
     * Accept and reject use separate endpoints, chosen by isaccept. On ok or -2, an accepted user
     * is added to Settings.friends. In both cases the id is removed from Settings.friendrequests,
     * and each list is saved only when it changed. The indicator is hidden only if it was shown,
     * and nothing runs once the activity has finished.
     */
    private static void _modifyFriendRequest(final LeafActivity ctx, final int userid, final boolean isaccept, final Runnable successcb, boolean showLoadingDialog) {
        String params = "theuserid=" + userid;
        String urlpath = isaccept ? "accept-request.php" : "reject-request.php";

        if (showLoadingDialog) ctx.__showLoadingIndicator(false);
        postAsync(ctx, "friends/" + urlpath, params, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (ctx == null || ctx.finished) return;
                if (showLoadingDialog) ctx.__hideLoadingIndicator();
                if (response.ok() || response.statusCode(-2)) {
                    LeafUtility.toast(ctx, isaccept ? R.string.accepted : R.string.rejected);
                    if (isaccept) {
                        ArrayList<String> list = LeafUtility.splitStringToArrayList(Settings.friends);
                        if (!list.contains(userid + "")) {
                            list.add(userid + "");
                            Settings.friends = LeafUtility.joinList(list);
                            DB.saveMySettings(ctx, "friends", Settings.friends);
                        }
                    }
                    ArrayList<String> list = LeafUtility.splitStringToArrayList(Settings.friendrequests);
                    if (list.contains(userid + "")) {
                        list.remove(userid + "");
                        Settings.friendrequests = LeafUtility.joinList(list);
                        DB.saveMySettings(ctx, "friendrequests", Settings.friendrequests);
                    }
                    if (successcb != null) successcb.run();
                }
                else {
                    response.toastError(ctx);
                }
            }
        });
    }

    /**
     * Default overload, without the loading indicator.
     */
    public static void cancelSentFriendRequestAsync(LeafActivity ctx, final int userid, final Runnable successcb, boolean confirm) {
        cancelSentFriendRequestAsync(ctx, userid, successcb, false, confirm);
    }
    public static void cancelSentFriendRequestAsync(final LeafActivity ctx, final int userid, final Runnable successcb, final boolean showLoadingDialog, boolean confirm) {
        if (confirm) {
            LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(R.string.confirm_cancel_request), ctx.getString(R.string.yes), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _cancelSentFriendRequest(ctx, userid, successcb, showLoadingDialog);
                }
            }, null);
        }
        else {
            _cancelSentFriendRequest(ctx, userid, successcb, showLoadingDialog);
        }
    }

    /**
     * On ok or -2, removes the id from Settings.sentfriendrequests, then runs successcb and sends
     * the same modifyfriend event as adding a friend.
     */
    private static void _cancelSentFriendRequest(final LeafActivity ctx, final int userid, final Runnable successcb, boolean showLoadingDialog) {
        String params = "theuserid=" + userid;
        if (showLoadingDialog) ctx.__showLoadingIndicator(false);
        postAsync(ctx, "friends/cancel-sent-request.php", params, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (ctx == null || ctx.finished) return;
                if (showLoadingDialog) ctx.__hideLoadingIndicator();
                if (response.ok() || response.statusCode(-2)) {
                    LeafUtility.toast(ctx, R.string.canceled);

                    ArrayList<String> list = LeafUtility.splitStringToArrayList(Settings.sentfriendrequests);
                    if (list.contains(userid + "")) {
                        list.remove(userid + "");
                        Settings.sentfriendrequests = LeafUtility.joinList(list);
                        DB.saveMySettings(ctx, "sentfriendrequests", Settings.sentfriendrequests);
                    }
                    if (successcb != null) successcb.run();

                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("userid", userid);
                        NotifyManager.notifyActivity(ctx, "modifyfriend", obj);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    response.toastError(ctx);
                }
            }
        });
    }


    /**
     * Default overload, without the loading indicator.
     */
    public static void modifyJoinGroupRequestAsync(LeafActivity ctx, final int userid, final int gid, String groupname, final boolean isaccept, final Runnable successcb, boolean confirm) {
        modifyJoinGroupRequestAsync(ctx, userid, gid, groupname, isaccept, successcb, false, confirm);
    }
    public static void modifyJoinGroupRequestAsync(final LeafActivity ctx, final int userid, final int gid, String groupname, final boolean isaccept, final Runnable successcb, final boolean showLoadingDialog, boolean confirm) {
        if (confirm) {
            LeafUI.showPrompt(ctx, ctx.getString(R.string.confirmation), ctx.getString(isaccept ? R.string.confirm_accept_request : R.string.confirm_reject_request), ctx.getString(R.string.yes), ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _modifyJoinGroupRequest(ctx, userid, gid, groupname, isaccept, successcb, showLoadingDialog);
                }
            }, null);
        }
        else {
            _modifyJoinGroupRequest(ctx, userid, gid, groupname, isaccept, successcb, showLoadingDialog);
        }

    }
    private static void _modifyJoinGroupRequest(final LeafActivity ctx, final int userid, final int gid, String groupname, final boolean isaccept, final Runnable successcb, final boolean showLoadingDialog) {
        // isaccept: 1 = accept, 0 = reject

        String params = "theuserid=" + userid + "&groupid=" + gid + "&action=" + (isaccept ? "1" : "0");

        if (showLoadingDialog) ctx.__showLoadingIndicator(false);
        postAsync(ctx, "groups/respond-join-request.php", params, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (ctx == null || ctx.finished) return;
                if (showLoadingDialog) ctx.__hideLoadingIndicator();
                if (response.ok()) {
                    LeafUtility.toast(ctx, isaccept ? R.string.accepted : R.string.rejected);

                    // The group's requestedtojoin column is read as a comma-joined id list, the
                    // user is removed, and the list is written back. When the query yields no ids
                    // or the user is not listed, nothing is written.
                    ArrayList<String> list = LeafUtility.splitStringToArrayList(DB.getInstance(ctx).queryDBFor1Item("SELECT requestedtojoin FROM groups WHERE groupid = " + gid));
                    if (list.size() > 0) {
                        if (list.contains(userid + "")) {
                            list.remove(userid + "");
                            DB.getInstance(ctx).executeWithTransaction("UPDATE groups SET requestedtojoin = '" + LeafUtility.joinList(list) + "' WHERE groupid = " + gid);
                        }
                    }

                    if (successcb != null) successcb.run();
                }
                else {
                    response.toastError(ctx);
                }
            }
        });
    }

    /**
     * Both toggles go through updateUserSettings with the value "1" or "0".
     */
    public static void setAutoAddContactsAsFriend(LeafActivity ctx, final boolean value, final Runnable successcb, final Runnable errorcb) {
        updateUserSettings(ctx, "auto_add_contact", value ? "1" : "0", successcb, errorcb);
    }

    public static void setAutoAcceptContactsAsFriend(LeafActivity ctx, final boolean value, final Runnable successcb, final Runnable errorcb) {
        updateUserSettings(ctx, "auto_accept_contact", value ? "1" : "0", successcb, errorcb);
    }

    /**
     * Saves one server-side setting by field name. The loading indicator shows before posting and
     * is hidden in the callback unless the activity has finished. successcb follows the saved
     * toast, and errorcb follows the error toast. field and value are joined without encoding, so
     * they must not contain & or =.
     */
    public static void updateUserSettings(final LeafActivity ctx, String field, String value, final Runnable successcb, final Runnable errorcb) {
        String params = "field=" + field + "&value=" + value;
        ctx.__showLoadingIndicator(false);
        postAsync(ctx, "user/save-settings.php", params, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (ctx == null || ctx.finished) return;
                ctx.__hideLoadingIndicator();
                if (response.ok()) {
                    LeafUtility.toast(ctx, R.string.saved);
                    if (successcb != null) successcb.run();
                }
                else {
                    response.toastError(ctx);
                    if (errorcb != null) errorcb.run();
                }
            }
        });
    }

    /**
     * Replaces the local beacons with the reply's beacons array. Failed replies and a missing key
     * are silent apart from a printed stack trace.
     */
    public static void syncBeaconsAsync(final Context ctx) {
        postAsync(ctx, "beacon/sync-beacons.php", null, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (response.ok()) {
                    try {
                        JSONObject obj = response.obj;

                        DB.saveBeaconsArray(ctx, obj.getJSONArray("beacons"), true);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public interface SyncCountriesDBCallback {
        void onCallback(JSONObject obj);
    }
    /**
     * Fetches the country list and saves it when present. It also stores the two registration
     * flags through DB.saveMySettings and in Settings, each defaulting to 1 when the reply omits
     * it. success receives the whole reply object.
     */
    public static void syncCountriesDB(final Context ctx, final SyncCountriesDBCallback success, final Runnable error) {

        postAsync(ctx, "address/get.php", "get=country", new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (response.ok()) {
                    JSONArray arr = response.obj.optJSONArray("country");
                    if (arr!=null) AddressDB.saveCountriesJson(ctx, arr);

                    int register_show_verification_code = response.obj.optInt("register_show_verification_code", 1);
                    DB.saveMySettings(ctx, "register_show_verification_code", register_show_verification_code+"");
                    Settings.register_show_verification_code = register_show_verification_code;

                    int register_show_nickname = response.obj.optInt("register_show_nickname", 1);
                    DB.saveMySettings(ctx, "register_show_nickname", register_show_nickname+"");
                    Settings.register_show_nickname = register_show_nickname;

                    if (success != null) success.onCallback(response.obj);
                }
                else {
                    if (error != null) error.run();
                }
            }
        });
    }

    /**
     * A zero id calls error at once without sending a request. Otherwise it sends the country id
     * together with AddressDB.getAddressDbMd5 of the local address data, and hands the reply to
     * AddressDB.saveAddressJson along with deleteOtherCountries.
     */
    public static void syncAllStateCityDB(final Context ctx, final int id_country, final boolean deleteOtherCountries, final Runnable success, final Runnable error) {
        if (id_country == 0) {
            if (error != null) error.run();
            return;
        }

        F.log("API.syncAllStateCityDB()");

        String params = "id_country=" + id_country + "&md5=" + AddressDB.getAddressDbMd5(ctx);
        postAsync(ctx, "address/sync-country.php", params, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (response.ok()) {
                    AddressDB.saveAddressJson(ctx, response.obj, deleteOtherCountries);

                    if (success != null) success.run();
                }
                else {
                    if (error != null) error.run();
                }
            }
        });
    }

    /**
     * Requests the smart-lock list with get=1 and hands the reply to the public handler.
     */
    public static void syncSmartLocks(final Context ctx, final Runnable success) {
        postAsync(ctx, "resident/smart-card.php", "get=1", new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                syncSmartLocksResponseHandler(ctx, response, success);
            }
        });
    }
    /**
     * Mirrors the server's list into the smartdoor table inside one transaction. It updates or
     * inserts each door, deletes doors missing from the reply, and compares row counts before and
     * after to notify when doors were added. A null reply returns at once, and a failed reply does
     * nothing at all, not even success.
     */
    public static void syncSmartLocksResponseHandler(Context ctx, APIResponse response, Runnable success) {
        if (response == null) return;

        if (response.ok()) {
            JSONObject obj = response.obj;

            DB db = DB.getInstance(ctx);

            int count_now = 0;

            try {
                db.beginTransaction();

                // The count taken before any change is used only for the new-lock notification.
                // Example: 2 rows before and 3 after sends the notification; 3 before and 3 after
                // does not, even if one door was swapped for another.
                int count_before = 0;

                Cursor c = db.rawQuery("SELECT COUNT(*) FROM smartdoor");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    count_before = c.getInt(0);
                }
                c.close();

                JSONArray jsonArray_smartdoors = obj.getJSONArray("smartdoors");
                ArrayList<Integer> smartdoorids = new ArrayList<>();
                if (jsonArray_smartdoors.length() > 0) {
                    for (int i = 0; i < jsonArray_smartdoors.length(); i++) {
                        JSONObject obj_smartdoor = jsonArray_smartdoors.getJSONObject(i);
                        // getInt and getString throw on a missing required key, which stops the
                        // loop and leaves the transaction unmarked. Keys read with opt* may be
                        // absent and fall back to defaults, for example order_index 99.
                        int id_smartdoor = obj_smartdoor.getInt("id_smartdoor");
                        String door_sn = DB.escapeSql(obj_smartdoor.getString("door_sn"));
                        String door_name = DB.escapeSql(obj_smartdoor.getString("door_name"));
                        String door_mac = DB.escapeSql(obj_smartdoor.getString("door_mac"));
                        int door_version = obj_smartdoor.getInt("door_version");
                        String ekey = DB.escapeSql(obj_smartdoor.getString("ekey"));
                        int door_type = obj_smartdoor.getInt("door_type");
                        int distance_cm = obj_smartdoor.getInt("distance_cm");
                        int distance_rssi = obj_smartdoor.getInt("distance_rssi");
                        String card_number = DB.escapeSql(obj_smartdoor.getString("card_number"));
                        String clone_id_smart_lock = DB.escapeSql(obj_smartdoor.getString("clone_id_smart_lock"));
                        int id_group = obj_smartdoor.getInt("id_group");
                        String door_mechanism = DB.escapeSql(obj_smartdoor.getString("door_mechanism"));
                        String door_bluetooth_name = DB.escapeSql(obj_smartdoor.getString("door_bluetooth_name"));
                        String door_bluetooth_name2 = DB.escapeSql(obj_smartdoor.optString("door_bluetooth_name2"));
                        int qrcode_get_online = obj_smartdoor.getInt("qrcode_get_online");
                        int open_door_online = obj_smartdoor.optInt("open_door_online");
                        int can_manage = obj_smartdoor.optInt("can_manage");
                        int order_index = obj_smartdoor.optInt("order_index", 99);
                        int cool_down_secs = obj_smartdoor.optInt("cool_down_secs", 0);
                        String lock_icon_url = DB.escapeSql(obj_smartdoor.optString("lock_icon_url", ""));

                        // Update the existing row, then insert it if it does not exist yet
                        db.execute("UPDATE smartdoor SET doorsn = '" + door_sn + "', doorname = '" + door_name + "', id_group = '" + id_group + "', distancecm = '" + distance_cm + "', distancerssi = '" + distance_rssi + "', doormac = '" + door_mac + "', doortype = '" + door_type + "', cardnumber = '" + card_number + "', ekey = '" + ekey + "', clone_id_smart_lock = '" + clone_id_smart_lock + "', door_bluetooth_name = '" + door_bluetooth_name + "', door_bluetooth_name2 = '" + door_bluetooth_name2 + "', door_mechanism = '" + door_mechanism + "', qrcode_get_online = '" + qrcode_get_online + "', can_manage = '" + can_manage + "', door_version = '" + door_version + "', order_index = '" + order_index + "', lock_icon_url = '" + lock_icon_url + "', cool_down_secs = '" + cool_down_secs + "', open_door_online = '" + open_door_online + "', report_back = '" + obj_smartdoor.optInt("report_back") + "' WHERE smartdoorid = " + id_smartdoor);
                        db.execute("INSERT OR IGNORE INTO smartdoor (smartdoorid, doorsn, doorname, id_group, distancecm, distancerssi, doormac, doortype, cardnumber, ekey, clone_id_smart_lock, door_bluetooth_name, door_bluetooth_name2, door_mechanism, qrcode_get_online, can_manage, door_version, order_index, lock_icon_url, cool_down_secs, open_door_online, report_back) VALUES (" + id_smartdoor + ", '" + door_sn + "', '" + door_name + "', '" + id_group + "', '" + distance_cm + "', '" + distance_rssi + "', '" + door_mac + "', '" + door_type + "', '" + card_number + "', '" + ekey + "', '" + clone_id_smart_lock + "', '" + door_bluetooth_name + "', '" + door_bluetooth_name2 + "', '"+ door_mechanism + "', '" + qrcode_get_online + "', '" + can_manage + "', '" + door_version + "', '" + order_index + "', '" + lock_icon_url + "', '" + cool_down_secs + "', '" + open_door_online + "', '" + obj_smartdoor.optInt("report_back") +"');");

                        // The collected ids drive the delete that follows.
                        smartdoorids.add(id_smartdoor);
                    }
                }

                // Smart doors missing from the response are deleted
                if (smartdoorids.size() > 0) {
                    db.execute("DELETE FROM smartdoor WHERE smartdoorid NOT IN (" + F.joinList(smartdoorids) + ")");
                }
                else {
                    // A reply with an empty smartdoors array clears the whole table.
                    db.execute("DELETE FROM smartdoor ");
                }

                c = db.rawQuery("SELECT COUNT(*) FROM smartdoor");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    count_now = c.getInt(0);
                }
                c.close();

                // Compared inside the transaction, so the new count includes the rows just
                // written.
                if (count_now > count_before) {
                    NotifyManager.notifyNewSmartLocksAdded(ctx);
                }

                db.setTransactionSuccessful();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            finally {
                db.endTransaction();
            }

            // Create the smart lock shortcuts once there are smart locks
            if (!LeafAppSDKManager.getIsSdkMode() && count_now > 0 && DB.getSettings(ctx, "created_smartlock_shortcut").equals("0")) {
                Intent shortcutIntent = new Intent(ctx, SmartLockActivity.class);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                F.createShortcut(ctx, shortcutIntent, ctx.getString(R.string.smart_lock), R.drawable.w8_smartlock);

                Intent shortcutIntentSmartLock = new Intent(ctx, SmartLockActivity.class);
                shortcutIntentSmartLock.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                F.createDynamicShortcut(ctx, shortcutIntentSmartLock, ctx.getString(R.string.smart_lock), R.drawable.w8_smartlock);

                DB.saveMySettings(ctx, "created_smartlock_shortcut", "1");
            }

            if (success != null) success.run();

            // The open smart-lock screen is told last, after success, unless it has finished.
            if (SmartLockActivity.instance!=null && !SmartLockActivity.instance.finished) {
                SmartLockActivity.instance.doneSyncSmartLocks();
            }

        }
    }

    /**
     * On ok, starts EventPopupActivity with the reply's event array as a JSON string.
     * FLAG_ACTIVITY_NEW_TASK lets a Context that is not an activity start it. Failed replies are
     * ignored.
     */
    public static void refreshNearbyEventPopup(final Context ctx) {
        postAsync(ctx, "emergency/get-nearby-events.php", null, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                if (response.ok()) {

                    try {
                        JSONObject obj = response.obj;

                        Intent intent = new Intent(ctx, EventPopupActivity.class);
                        intent.putExtra("eventjson", obj.getJSONArray("event").toString());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Finds the newest emergency chat id sent by other users, so this user's own messages never
     * move the marker. Example: rows 40 (from another user) and 42 (own) give lastchatid=40, and
     * an empty table sends 0. Settings.initVariables runs first because the query uses
     * Settings.userid.
     */
    public static String refreshEmergencyChatGetPostParameters(Context ctx) {
        DB db = DB.getInstance(ctx);
        Settings.initVariables(ctx);

        int lastchatid = 0;

        try {
            db.beginTransaction(false);

            Cursor c = db.rawQuery("SELECT emergency_chatid FROM emergency_chats WHERE NOT fromuserid = " + Settings.userid + " ORDER BY emergency_chatid DESC LIMIT 1");
            if (c.getCount() > 0) {
                c.moveToFirst();
                lastchatid = c.getInt(0);
            }
            c.close();

            db.setTransactionSuccessful();

        }
        finally {
            db.endTransaction();
        }

        String params = "lastchatid=" + lastchatid;
        return params;
    }

    /**
     * The parameters are built on the calling thread, before postAsync starts its own thread.
     */
    public static void refreshEmergencyChat(final Context ctx) {
        postAsync(ctx, "emergency/get-emergency-chat-v2.php", refreshEmergencyChatGetPostParameters(ctx), new APIResponseHandler() {
            public void processResponse(APIResponse response) {
                refreshEmergencyChatResponseHandler(ctx, response);
            }
        });
    }

    /**
     * Status -2 skips storing but, like every non-null reply, still ends with the unread count and
     * the newemergencychat notification. Chats are inserted with read 0 using INSERT OR IGNORE, so
     * an id already stored keeps its current row and read state.
     */
    public static void refreshEmergencyChatResponseHandler(Context ctx, APIResponse response) {
        if (response == null) return;

        if (!response.statusCode(-2)) {
            if (response.ok()) {
                try {
                    JSONObject obj = response.obj;
                    JSONArray chats = obj.getJSONArray("chat");

                    DB db = DB.getInstance(ctx);
                    try {
                        db.beginTransaction();

                        for (int i = 0; i < chats.length(); i++) {
                            JSONObject c = chats.getJSONObject(i);
                            int emergency_chatid = c.getInt("emergency_chatid");
                            int eventid = c.getInt("eventid");
                            int fromuserid = c.getInt("fromuserid");
                            String message = DB.escapeSql(c.getString("message"));
                            String date = DB.escapeSql(c.getString("date"));
                            String type = DB.escapeSql(c.getString("type"));

                            db.execute("INSERT OR IGNORE INTO emergency_chats (emergency_chatid, eventid, fromuserid, message, date, read, type) VALUES (" + emergency_chatid + ", " + eventid + ", " + fromuserid + ", '" + message + "', '" + date + "', 0, '" + type + "')");
                        }

                        db.setTransactionSuccessful();
                    }
                    finally {
                        db.endTransaction();
                    }

                    // The people array is saved after the chat transaction has ended, so a missing
                    // key throws only after the chats are committed.
                    DB.saveUserArray(ctx, obj.getJSONArray("people"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        NotifyManager.notifyUnreadEmergencyChats(ctx);
        NotifyManager.notifyActivity(ctx, "newemergencychat");
    }

    /**
     * The marker is the newest incoming chat id, so this user's own sent chats do not move it. An
     * empty table sends 0.
     */
    public static String refreshChatAsyncGetPostParameters(Context ctx) {
        DB db = DB.getInstance(ctx);
        Settings.initVariables(ctx);

        int lastchatid = 0;

        try {
            db.beginTransaction(false);

            Cursor c = db.rawQuery("SELECT chatid FROM chats WHERE isincoming = 1 ORDER BY chatid DESC LIMIT 1");
            if (c.getCount() > 0) {
                c.moveToFirst();
                lastchatid = c.getInt(0);
            }
            c.close();

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        String params = "lastchatid=" + lastchatid;
        return params;
    }

    /**
     * Shared between refreshChatAsync and its handler. It is cleared before each request, set when
     * an incoming audio chat arrives, and read and cleared at the end of the handler.
     */
    private static boolean displayAudioChatPopup;
    public static void refreshChatAsync(final Context ctx, final Runnable callBack) {
        displayAudioChatPopup = false;
        postAsync(ctx, "chat/get-chat-v3.php", refreshChatAsyncGetPostParameters(ctx), new APIResponseHandler() {
            public void processResponse(APIResponse response) {
                refreshChatAsyncResponseHandler(ctx, response, callBack);
            }
        });
    }
    /**
     * Stores new chats, rebuilds the last chat id of each conversation touched, saves users, then
     * notifies. When a callback is given, it replaces the newchat activity notification rather
     * than adding to it.
     */
    public static void refreshChatAsyncResponseHandler(Context ctx, APIResponse response, Runnable callBack) {
        if (response == null) return;

        if (!response.statusCode(-2)) {
            if (response.ok()) {
                try {
                    JSONObject obj = response.obj;
                    ArrayList<Integer> inserteduseridArrayList = new ArrayList<>();
                    DB db = DB.getInstance(ctx);

                    try {
                        db.beginTransaction();

                        JSONArray incomingJsonArray = obj.getJSONArray("chat");
                        for (int i = 0; i < incomingJsonArray.length(); i++) {
                            JSONObject jObject  = incomingJsonArray.getJSONObject(i);

                            int chatid = jObject.getInt("chatid");
                            int fromuserid = jObject.getInt("fromuserid");
                            int touserid = jObject.getInt("touserid");
                            String message = DB.escapeSql(jObject.getString("message"));
                            String date = DB.escapeSql(jObject.getString("date"));
                            String type = DB.escapeSql(jObject.getString("type"));

                            // A chat is incoming when it is addressed to the current user;
                            // single_withuserid is always the other party. Example: with the
                            // current user as 7, a chat from 7 to 9 gives isincoming 0 and partner
                            // 9, and a chat from 9 to 7 gives 1 and 9.
                            int isincoming = touserid == Settings.userid ? 1 : 0;
                            if (isincoming == 1) {
                                if (type.equals("audio")) {
                                    displayAudioChatPopup = true;
                                }
                            }
                            // Calls in either direction and outgoing missed calls are stored as
                            // already read, so only other incoming chats, such as incoming missed
                            // calls, count as unread. Example: type missedcall with isincoming 1
                            // is stored with read 0.
                            int read_missedcall_finish = (type.equals("call") || (isincoming == 0 && type.equals("missedcall"))) ? 1 : 0;
                            int single_withuserid = touserid == Settings.userid ? fromuserid : touserid;

                            db.execute("INSERT OR IGNORE INTO chats (chatid, single_withuserid, isincoming, message, date, read, type) VALUES (" + chatid + ", " + single_withuserid + ", " + isincoming + ", '" + message + "', '" + date + "', " + read_missedcall_finish + ", '" + type + "')");

                            // Each partner id is listed once, however many of their chats arrived.
                            if (!inserteduseridArrayList.contains(single_withuserid)) inserteduseridArrayList.add(single_withuserid);
                        }

                        db.setTransactionSuccessful();
                    }
                    finally {
                        db.endTransaction();
                    }

                    if (inserteduseridArrayList.size() > 0) {
                        for (int i = 0; i < inserteduseridArrayList.size(); i++) {
                            int single_withuserid = inserteduseridArrayList.get(i);
                            // The newest non-deleted chat id becomes the conversation's
                            // lastchatid, and INSERT OR REPLACE creates or updates the row for
                            // each withuserid. An empty result leaves the conversation unchanged.
                            String conversationLastChatId = DB.getInstance(ctx).queryDBFor1Item("SELECT chatid FROM chats WHERE NOT deleted = 1 AND single_withuserid = " + single_withuserid + " ORDER BY chatid DESC LIMIT 1");
                            if (conversationLastChatId.length() > 0) {
                                DB.getInstance(ctx).executeWithTransaction("INSERT OR REPLACE INTO conversations (withuserid, lastchatid) VALUES (" + single_withuserid + ", " + conversationLastChatId + ")");
                            }
                        }
                    }

                    // Users are saved after the conversations, outside the chat transaction.
                    DB.saveUserArray(ctx, obj.getJSONArray("user"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        NotifyManager.notifyUnreadChats(ctx);
        if (callBack != null) {
            callBack.run();
        }
        else {
            NotifyManager.notifyActivity(ctx, "newchat");
        }

        // The voice popup opens only when an incoming audio chat arrived, the chat_voice_popup
        // setting is 1, and no chat window is active.
        if (displayAudioChatPopup && Settings.chat_voice_popup == 1 && (ChatActivity.instance == null || !ChatActivity.instance.windowActive)) {
            Intent intent = new Intent(ctx, ChatPopupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
        // Cleared so that a later direct call of this handler starts from false.
        displayAudioChatPopup = false;
    }

    /**
     * After confirmation, deletes all chats on the server. Locally, it removes the files of image
     * and audio chats, marks every chat deleted and empties conversations, all in one transaction.
     * Errors show a popup rather than a toast.
     */
    public static void deleteAllConversations(final LeafActivity ctx, final Runnable success) {
        LeafUI.showPrompt(ctx, R.string.confirmation, R.string.confirm_delete_cannot_undo, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ctx.__showLoadingIndicator(false);
                API.postAsync(ctx, "chat/delete-chat.php", "delete_all=1", new APIResponseHandler() {
                    @Override
                    public void processResponse(APIResponse response) {
                        if (ctx == null) return;
                        ctx.__hideLoadingIndicator();
                        if (response.ok()) {
                            DB db = DB.getInstance(ctx);

                            try {
                                db.beginTransaction(true);

                                Cursor c = db.rawQuery("SELECT * FROM chats WHERE type IN ('image','audio');");
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    while (!c.isAfterLast()) {
                                        // Each row is wrapped in DbChat only so that its attached
                                        // file can be removed.
                                        DbChat chat = new DbChat(ctx, c);
                                        chat.deleteFile();
                                        c.moveToNext();
                                    }
                                }
                                c.close();

                                // Rows are kept with deleted = 1 rather than removed. The marker
                                // query in refreshChatAsyncGetPostParameters does not filter on
                                // deleted, so it still sees the highest id.
                                db.execute("UPDATE chats SET deleted = 1");
                                db.execute("DELETE FROM conversations");

                                db.setTransactionSuccessful();
                            }
                            finally {
                                db.endTransaction();
                            }


                            LeafUtility.toast(ctx, R.string.deleted);
                            if (success != null) success.run();
                        }
                        else {
                            response.popupError(ctx);
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * Builds two JSON maps keyed by system-created group id: the newest calendar event id and the
     * newest event chat id in that group, or 0 when there is none. Example: groups 12 and 15 give
     * lasteventid {"12":340,"15":0} before URL encoding. A JSONException ends the loop early and
     * sends whatever was collected so far.
     */
    public static String refreshCalendarEventAsyncGetPostParameters(Context context) {
        DB db = DB.getInstance(context);
        Settings.initVariables(context);

        JSONObject post_lastcalendareventid = new JSONObject();
        JSONObject post_lastcalendarchatid = new JSONObject();

        try {
            db.beginTransaction(false);

            Cursor cs = db.rawQuery("SELECT groupid FROM groups WHERE issystemcreated = 1");
            if (cs.getCount() > 0) {
                cs.moveToFirst();
                while (!cs.isAfterLast()) {
                    int this_groupid = cs.getInt(cs.getColumnIndex("groupid"));

                    Cursor c = db.rawQuery("SELECT calendareventid FROM calendar_event WHERE togroupid = " + this_groupid + " ORDER BY calendareventid DESC LIMIT 1");
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        post_lastcalendareventid.put(this_groupid + "", c.getInt(0));
                    }
                    else {
                        post_lastcalendareventid.put(this_groupid + "", 0);
                    }
                    c.close();

                    c = db.rawQuery("SELECT cc.calendarevent_chatid FROM calendarevent_chats AS cc , calendar_event AS ce WHERE cc.calendareventid = ce.calendareventid AND ce.togroupid = " + this_groupid + " ORDER BY cc.calendarevent_chatid DESC LIMIT 1");
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        post_lastcalendarchatid.put(this_groupid + "", c.getInt(0));
                    }
                    else {
                        post_lastcalendarchatid.put(this_groupid + "", 0);
                    }
                    c.close();

                    cs.moveToNext();
                }
            }
            cs.close();

            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }

        String params = "lasteventid=" + F.urlEncode(post_lastcalendareventid.toString()) + "&lastchatid=" + F.urlEncode(post_lastcalendarchatid.toString());
        return params;
    }

    public static void refreshCalendarEventAsync(final Context ctx, final Runnable callBack) {
        postAsync(ctx, "calendarevent/get-calendar-event-and-chat.php", refreshCalendarEventAsyncGetPostParameters(ctx), new APIResponseHandler() {
            public void processResponse(APIResponse response) {
                refreshCalendarEventAsyncResponseHandler(ctx, response, callBack);
            }
        });
    }
    /**
     * Applies events, deletions and chats in three separate transactions, so a JSON error in one
     * leaves the work already committed by the others in place. Events use INSERT OR REPLACE,
     * which resets read to 0 for an edited event; chats use INSERT OR IGNORE. The notifications
     * run regardless of the reply.
     */
    public static void refreshCalendarEventAsyncResponseHandler(Context ctx, APIResponse response, Runnable callBack) {
        if (response.ok()) {
            try {
                JSONObject obj = response.obj;
                JSONArray eventsObjArray = obj.getJSONArray("events");

                DB db = DB.getInstance(ctx);
                try {
                    db.beginTransaction();

                    for (int i = 0; i < eventsObjArray.length(); i++) {
                        JSONObject c = eventsObjArray.getJSONObject(i);
                        int calendareventid = c.getInt("calendareventid");
                        int togroupid = c.getInt("togroupid");
                        String title = DB.escapeSql(c.getString("title"));
                        String content = DB.escapeSql(c.getString("content"));
                        String images_filename = DB.escapeSql(c.getString("images_filename"));
                        String date = DB.escapeSql(c.getString("date"));
                        String start_date = DB.escapeSql(c.getString("start_date"));
                        String end_date = DB.escapeSql(c.getString("end_date"));
                        String start_time = DB.escapeSql(c.getString("start_time"));
                        String end_time = DB.escapeSql(c.getString("end_time"));
                        int chat_enabled = c.getInt("chat_enabled");
                        int notification_enabled = c.getInt("notification_enabled");

                        int read = 0;
                        db.execute("INSERT OR REPLACE INTO calendar_event (calendareventid, togroupid, title, content, images_filename, date, start_date, end_date, start_time, end_time, read, chat_enabled, notification_enabled) VALUES (" + calendareventid + ", " + togroupid + ", '" + title + "', '" + content + "', '" + images_filename + "', '" + date + "', '" + start_date + "', '" + end_date + "', '" + start_time + "', '" + end_time + "', " + read + ", " + chat_enabled + ", " + notification_enabled + ")");
                    }

                    db.setTransactionSuccessful();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    db.endTransaction();
                }

                // A missing deleted or chats key throws to the outer catch, which skips the later
                // steps but keeps earlier commits.
                JSONArray deletedObjArray = obj.getJSONArray("deleted");
                try {
                    db.beginTransaction();

                    ArrayList<String> deleteEvents = new ArrayList<>();
                    for (int i = 0; i < deletedObjArray.length(); i++) {
                        int deleteeventid = deletedObjArray.getInt(i);
                        deleteEvents.add(deleteeventid + "");
                    }
                    if (deleteEvents.size() > 0) {
                        db.execute("DELETE FROM calendar_event WHERE calendareventid IN (" + LeafUtility.joinList(deleteEvents) + ")");
                    }

                    db.setTransactionSuccessful();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    db.endTransaction();
                }

                JSONArray messages = obj.getJSONArray("chats");
                try {
                    db.beginTransaction();

                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject jObject  = messages.getJSONObject(i);

                        int calendarevent_chatid = jObject.getInt("calendarevent_chatid");
                        int fromuserid = jObject.getInt("fromuserid");
                        int calendareventid = jObject.getInt("calendareventid");
                        String message = DB.escapeSql(jObject.getString("message"));
                        String date = DB.escapeSql(jObject.getString("date"));
                        String type = DB.escapeSql(jObject.getString("type"));

                        int read = 0;

                        db.execute("INSERT OR IGNORE INTO calendarevent_chats (calendarevent_chatid, calendareventid, fromuserid, message, date, read, type) VALUES (" + calendarevent_chatid + ", " + calendareventid + ", " + fromuserid + ", '" + message + "', '" + date + "', " + read + ", '" + type + "')");
                    }

                    db.setTransactionSuccessful();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    db.endTransaction();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Unread counts are refreshed even after a failed reply.
        NotifyManager.notifyUnreadCalendarEvents(ctx);
        if (callBack != null) {
            callBack.run();
        }
        else {
            NotifyManager.notifyActivity(ctx, "newcalendarevent");
        }
    }

    /**
     * Runs in one transaction. It first drops announcements whose group is no longer stored. It
     * then builds per-group maps of the newest lastupdate ("" when none) and the newest
     * announcement chat id (0 when none). When clearSent is true, it packs every feedback row with
     * sent = 2 into JSON, plus its existing image files. Example: feedback 7 with images
     * "a.jpg,b.jpg" adds two files under the field feedback_images_7[].
     */
    public static APIInputHashMapAndUploadFileInfo refreshAnnouncementAsyncGetPostParameters(Context ctx, boolean clearSent) {
        APIInputHashMapAndUploadFileInfo info = new APIInputHashMapAndUploadFileInfo();

        DB db = DB.getInstance(ctx);
        Settings.initVariables(ctx);

        JSONObject post_announcementlastupdate = new JSONObject();
        JSONObject post_lastchatid = new JSONObject();
        JSONArray unsent_feedback = new JSONArray();

        try {
            db.beginTransaction(false);

            // Deleting first means the maps and the feedback are built only from announcements
            // whose group still exists.
            db.execute("DELETE FROM announcements WHERE togroupid NOT IN (SELECT groupid FROM groups)");

            Cursor cs = db.rawQuery("SELECT groupid FROM groups WHERE issystemcreated = 1");
            if (cs.getCount() > 0) {
                cs.moveToFirst();
                while (!cs.isAfterLast()) {
                    int this_groupid = cs.getInt(cs.getColumnIndex("groupid"));

                    Cursor c = db.rawQuery("SELECT lastupdate FROM announcements WHERE togroupid = " + this_groupid + " ORDER BY lastupdate DESC LIMIT 1");
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        post_announcementlastupdate.put(this_groupid + "", c.getString(0));
                    }
                    else {
                        post_announcementlastupdate.put(this_groupid + "", "");
                    }
                    c.close();

                    c = db.rawQuery("SELECT ac.announcement_chatid FROM announcement_chats AS ac, announcements AS a WHERE ac.announcementid = a.announcementid AND a.togroupid = " + this_groupid +" ORDER BY ac.announcement_chatid DESC LIMIT 1");
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        post_lastchatid.put(this_groupid + "", c.getInt(0));
                    }
                    else {
                        post_lastchatid.put(this_groupid + "", 0);
                    }
                    c.close();

                    cs.moveToNext();
                }
            }
            cs.close();

            if (clearSent) {
                cs = db.rawQuery("SELECT * FROM announcements WHERE sent = 2 AND newstype = 'feedback'");
                if (cs.getCount() > 0) {
                    cs.moveToFirst();
                    while (!cs.isAfterLast()) {
                        DbAnnouncement a = new DbAnnouncement(ctx, cs);
                        JSONObject obj = new JSONObject();
                        obj.put("local_annid", a.announcementid);
                        obj.put("groupid", a.togroupid);
                        obj.put("title", a.title);
                        obj.put("date", a.date);
                        obj.put("content", a.content);
                        obj.put("images_filename", a.images_filename);
                        obj.put("newstype", a.newstype.toLowerCase());
                        obj.put("id_feedback_category", a.id_feedback_category + "");
                        obj.put("feedback_house_unitid", a.feedback_house_unitid);

                        if (a.images_filename != null && a.images_filename.length() > 0) {
                            String[] filenames = a.images_filename.split(",");
                            for (String filename : filenames) {
                                if (filename.length() > 0) {
                                    // Image files missing from disk are skipped, and the feedback
                                    // is still sent without them.
                                    File file = new File(F.ANNOUNCEMENTPHOTO_FOLDER_PATH + filename);
                                    if (file.exists()) {
                                        info.fileinfos.add(new LeafHttp.UploadFileInfo(file, "feedback_images_" + a.announcementid + "[]", "image/jpeg"));
                                    }
                                }
                            }
                        }
                        unsent_feedback.put(obj);
                        cs.moveToNext();
                    }
                }
                cs.close();
            }

            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }

        // These two values are URL-encoded here. unsent_feedback is stored raw, so the caller
        // either encodes it or sends it as a form field.
        info.hashmap.put("announcementlastupdate", F.urlEncode(post_announcementlastupdate.toString()));
        info.hashmap.put("lastchatid", F.urlEncode(post_lastchatid.toString()));
        if (unsent_feedback.length() > 0) {
            F.log(unsent_feedback.length() + " new offline unsent feedback to upload now");
            info.hashmap.put("unsent_feedback", unsent_feedback.toString());
        }
        return info;
    }

    public static void refreshAnnouncementAsync(final Context ctx, final Runnable callBack) {
        // While an earlier refresh is still in flight, the flag is set and feedback is not
        // collected again, so the same feedback is not uploaded twice. The handler of the refresh
        // that collected clears the flag when its reply arrives.
        final boolean collectFeedback = !isUploadingUnsentFeedback;
        APIInputHashMapAndUploadFileInfo info = refreshAnnouncementAsyncGetPostParameters(ctx, collectFeedback);
        F.log("refreshAnnouncementAsync() param=" + info.toParamString());

        // The ids of the feedback rows in this request are read back from the JSON just built, so
        // the handler deletes exactly those rows.
        final ArrayList<String> sentFeedbackIds = new ArrayList<>();
        try {
            String unsent = info.hashmap.get("unsent_feedback");
            if (unsent != null) {
                JSONArray arr = new JSONArray(unsent);
                for (int i = 0; i < arr.length(); i++) {
                    sentFeedbackIds.add(arr.getJSONObject(i).optInt("local_annid") + "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        isUploadingUnsentFeedback = true;
        APIResponseHandler handler = new APIResponseHandler() {
            public void processResponse(APIResponse response) {
                F.log("refreshAnnouncementAsync() response=" + response.rawData);
                // The delete uses bound parameters and keeps the sent = 2 condition. Feedback
                // added after the request was built is not in the list and stays in the table.
                if (response.ok() && sentFeedbackIds.size() > 0) {
                    DB db = DB.getInstance(ctx);
                    db.beginTransaction(true);
                    try {
                        for (String id : sentFeedbackIds) db.execute("DELETE FROM announcements WHERE sent = 2 AND announcementid = ?", new Object[]{id});
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                // clearSent is false because the targeted delete above has already removed the
                // uploaded feedback. Passing true would delete every sent = 2 row, including
                // feedback that was not part of this request.
                refreshAnnouncementAsyncResponseHandler(ctx, response, callBack, false);
                if (collectFeedback) isUploadingUnsentFeedback = false;

                // Clears the title loading indicator when the caller is an activity.
                if (ctx instanceof LeafActivity) {
                    ((LeafActivity) ctx).__showWindowTitleLoading(false);
                }
            }
        };
        // With image files, the request goes multipart through uploadAsync. Otherwise it goes as a
        // query string, and the raw unsent_feedback JSON must first be URL-encoded because
        // toParamString does not encode.
        if (info.fileinfos.size() > 0) {
            uploadAsync(ctx, "announcement/get-announcement-and-chat-v2.php", info.hashmap, info.fileinfos, handler, null);
        }
        else {
            if (info.hashmap.containsKey("unsent_feedback")) {
                info.hashmap.put("unsent_feedback", F.urlEncode(info.hashmap.get("unsent_feedback")));
            }
            postAsync(ctx, "announcement/get-announcement-and-chat-v2.php", info.toParamString(), handler);
        }
    }
    /**
     * Public handler. It applies topics, deletions, date-based cleanups and chats in one
     * transaction, then saves users. The callback runs before the unread and newannouncement
     * notifications, and all three run even when the reply failed.
     */
    public static void refreshAnnouncementAsyncResponseHandler(Context ctx, APIResponse response, Runnable callBack, boolean clearSent) {
        try {
            if (response.ok()) {
                DB db = DB.getInstance(ctx);

                JSONObject obj = response.obj;

                try {
                    db.beginTransaction();

                    if (clearSent) {
                        // Deletion of sent feedback occurs here
                        db.execute("DELETE FROM announcements WHERE sent = 2");
                    }

                    JSONArray topics = obj.getJSONArray("topics");
                    for (int i = 0; i < topics.length(); i++) {
                        JSONObject c = topics.getJSONObject(i);

                        // Each topic's row is written by the insert query that DbAnnouncement
                        // builds.
                        DbAnnouncement a = new DbAnnouncement(ctx, c, true);
                        db.execute(a.getInsertQuery());
                    }

                    JSONArray deletedObjArray = obj.getJSONArray("deleted");
                    {
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < deletedObjArray.length(); i++) {
                            int deleteannid = deletedObjArray.getInt(i);
                            list.add(deleteannid + "");
                        }

                        // The chats of deleted announcements are removed along with them. Example:
                        // deleted [4,9] removes announcements 4 and 9 and every chat attached to
                        // them.
                        if (list.size() > 0) {
                            db.execute("DELETE FROM announcements WHERE announcementid IN (" + LeafUtility.joinList(list) + ")");
                            db.execute("DELETE FROM announcement_chats WHERE announcementid IN (" + LeafUtility.joinList(list) + ")");
                        }


                    }

                    // Delete old regular news that is neither sticky nor pinned
                    String last_proper_date = obj.optString("delete_news_before_date");
                    // Only a date that F.convertSqlDateTimeToDate accepts is used; a non-empty
                    // value it rejects skips the cleanup. The comparison is on text, so stored
                    // dates and the limit must share one sortable format.
                    if (last_proper_date.length() > 0) {
                        if (F.convertSqlDateTimeToDate(last_proper_date) != null) {
                            F.log("Delete all non-sticky and non-pinned news before " + last_proper_date);
                            db.execute("DELETE FROM announcements WHERE newstype = 'news' AND date < '" + DB.escapeSql(last_proper_date) + "' AND is_pinned = 0 AND is_sticky = 0");
                        }
                    }

                    // Feedback as well
                    last_proper_date = obj.optString("delete_feedback_before_date");
                    if (last_proper_date.length() > 0) {
                        if (F.convertSqlDateTimeToDate(last_proper_date) != null) {
                            F.log("Delete all non-sticky and non-pinned feedback before " + last_proper_date);
                            db.execute("DELETE FROM announcements WHERE newstype = 'feedback' AND date < '" + DB.escapeSql(last_proper_date) + "' AND is_pinned = 0 AND is_sticky = 0");
                        }
                    }

                    // Notices as well
                    last_proper_date = obj.optString("delete_notice_before_date");
                    if (last_proper_date.length() > 0) {
                        if (F.convertSqlDateTimeToDate(last_proper_date) != null) {
                            F.log("Delete all non-sticky and non-pinned notice before " + last_proper_date);
                            db.execute("DELETE FROM announcements WHERE newstype = 'notice' AND date < '" + DB.escapeSql(last_proper_date) + "' AND is_pinned = 0 AND is_sticky = 0");
                        }
                    }

                    JSONArray chats = obj.getJSONArray("chats");
                    for (int i = 0; i < chats.length(); i++) {
                        JSONObject c = chats.getJSONObject(i);
                        int announcement_chatid = c.getInt("announcement_chatid");
                        int fromuserid = c.getInt("fromuserid");
                        int announcementid = c.getInt("announcementid");
                        String message = DB.escapeSql(c.getString("message"));
                        String date = DB.escapeSql(c.getString("date"));
                        String type = DB.escapeSql(c.getString("type"));
                        // read comes from the reply, defaulting to 0, unlike the calendar and
                        // emergency chats, which are always stored with 0.
                        int read = c.optInt("read", 0);

                        db.execute("INSERT OR IGNORE INTO announcement_chats (announcement_chatid, announcementid, fromuserid, message, date, read, type) VALUES (" + announcement_chatid + ", " + announcementid + ", " + fromuserid + ", '" + message + "', '" + date + "', " + read +", '" + type + "')");
                    }

                    db.setTransactionSuccessful();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    db.endTransaction();
                }

                // Users are saved outside the transaction, so a missing users key throws to the
                // outer catch after the rows were committed.
                DB.saveUserArray(ctx, obj.getJSONArray("users"));

            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if (callBack != null) callBack.run();

        NotifyManager.notifyUnreadAnnouncements(ctx);
        NotifyManager.notifyUnreadAnnouncementChats(ctx);
        NotifyManager.notifyActivity(ctx, "newannouncement");
    }

    public static void sendPendingReport(final Context ctx) {
        // Submits the reports still pending in the local database, 100 at a time

        if (LeafAppSDKManager.getIsSdkMode()) {
            return;
        }

        F.log("API.sendPendingReport() start");
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> reportids = new ArrayList<>();
        boolean has_more = false;

        DB db = DB.getInstance(ctx);

        try {
            db.beginTransaction(false);
            int row_count = 0;
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM pending_report");
            if (c.getCount() > 0) {
                c.moveToFirst();
                row_count = c.getInt(0);
            }
            c.close();

            // Takes the oldest 100 by date. Example: with 250 rows, has_more is true; after this
            // batch is deleted the method calls itself and sends 100, then 50, and the last batch
            // ends the chain.
            c = db.rawQuery("SELECT * FROM pending_report ORDER BY date ASC LIMIT 100");
            // has_more compares the total with the batch size, so exactly 100 rows gives false.
            if (row_count > c.getCount()) has_more = true;
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    jsonArray.put(c.getString(c.getColumnIndex("report_json")));
                    reportids.add(c.getString(c.getColumnIndex("reportid")));

                    c.moveToNext();
                }
            }
            c.close();

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        F.log("API.sendPendingReport() jsonArray=" + jsonArray.length());
        // Nothing pending means no request is sent.
        if (jsonArray.length() == 0) return;

        final boolean hasMoreReports = has_more;

        postAsync(ctx, "user/pending-report.php", "json=" + F.urlEncode(jsonArray.toString()), new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                // On failure the rows stay and are sent by the next call, and the chain stops
                // here.
                if (!response.ok() || ctx == null) return;

                if (reportids.size() > 0) {
                    // Only the batch ids captured before the request are deleted, so reports added
                    // meanwhile stay pending.
                    DB.getInstance(ctx).executeWithTransaction("DELETE FROM pending_report WHERE reportid IN (" + F.joinList(reportids) + ")");
                }
                if (hasMoreReports) sendPendingReport(ctx);
            }
        });
    }

    /**
     * Parsed form of one raw reply. Every path of the constructor sets statusCode: -99 marks no
     * connection, -97 maintenance, 1 success, and any other value comes from the reply. obj, array
     * or string_2 hold the payload, depending on its format. Construction also runs customAction.
     */
    public static class APIResponse {
        public Context ctx;
        public String rawData;
        public int statusCode;
        public String errorString;
        /**
         * Holds the reply's "string" value, or the text after the pipe in a pipe-prefixed reply.
         */
        public String string_2;
        public JSONObject obj;
        public JSONArray array;
        public String popupTitle;
        /**
         * True only for the -99 reply; refreshSettingsAsyncResponseHandler uses it to keep offline
         * touches that were never delivered.
         */
        public boolean noInternet = false;
        /**
         * Guards customAction so that at most one of the open-URL and popup actions runs per
         * response.
         */
        private boolean handledWebviewOpenUrl = false;

        /**
         * Set from disable_original_popup and disable_original_toast in a JSON reply; they silence
         * popupError and toastError.
         */
        private boolean disableOriginalPopup = false;
        private boolean disableOriginalToast = false;

        /**
         * Tries, in order: the two fixed raw codes; a JSON object with status_code; a
         * "code|payload" reply whose payload is a JSON array, a JSON object or plain text; a bare
         * integer; and otherwise -1. Examples: "2|{"a":1}" gives status 2 and obj; "5" gives 5;
         * "oops" gives -1. JSON without status_code throws after obj was assigned, falls through
         * to these checks, and usually ends at -1 with obj kept.
         */
        public APIResponse(Context ctx, String rawData) {
            this.ctx = ctx;
            this.rawData = rawData;

            // status_code: 0 = Not logged in
            // status_code: -1 = Invalid Request
            if (rawData.equals("-99")) {
                statusCode = -99;
                noInternet = true;
            }
            else if (rawData.equals(HTTP_RESP_MAINTENANCE)) {
                statusCode = -97;
            }
            else {
                try {
                    obj = new JSONObject(rawData);
                    statusCode = obj.getInt("status_code");
                    array = obj.optJSONArray("array");
                    string_2 = obj.optString("string", "");
                    errorString = obj.optString("error");
                    popupTitle = obj.optString("popup_title");
                    disableOriginalPopup = obj.optInt("disable_original_popup") == 1;
                    disableOriginalToast = obj.optInt("disable_original_toast") == 1;
                } catch (JSONException e) {
                    try {
                        // The pipe form is accepted only when the text before the first pipe
                        // parses as an integer, so a pipe inside other text falls through to the
                        // bare-integer check.
                        if (rawData.contains("|") && LeafUtility.parseIntOrDefault(rawData.substring(0, rawData.indexOf("|")), 99999) != 99999) {
                            String jsonstring = rawData.substring(rawData.indexOf("|") + 1);
                            if (jsonstring.startsWith("[")) {
                                array = new JSONArray(jsonstring);
                            } else if (jsonstring.startsWith("{")) {
                                obj = new JSONObject(jsonstring);
                            } else {
                                string_2 = jsonstring;
                            }
                            // The status is set last, after the payload has parsed. A payload that
                            // starts with [ or { but is not valid JSON throws, and the status
                            // becomes -1 instead.
                            statusCode = LeafUtility.parseIntOrZero(rawData.substring(0, rawData.indexOf("|")));
                        } else {
                            int value = LeafUtility.parseIntOrDefault(rawData, 99999);
                            if (value != 99999) {
                                statusCode = value;
                            } else {
                                statusCode = -1; // Server end has error
                            }
                        }
                    } catch (JSONException e2) {
                        F.log("rawData=" + this.rawData);
                        e2.printStackTrace();
                        statusCode = -1;
                    }
                }

            }

            customAction();
        }

        /**
         * Success is status 1 only. Codes such as 2 or -2, which some callers accept, are checked
         * by those callers.
         */
        public boolean ok() {
            return statusCode(1);
        }

        public boolean statusCode(int code) {
            return statusCode == code;
        }

        /**
         * Parses the argument with LeafUtility.parseIntOrZero first, so
         * statusCode(HTTP_RESP_MAINTENANCE) matches a status of -97.
         */
        public boolean statusCode(String code) {
            return LeafUtility.parseIntOrZero(code) == statusCode;
        }

        /**
         * Priority is the server's error text, then the failed-to-connect string for -99, then the
         * invalid-request string for any other negative code, including -97 and -1. Zero and
         * positive codes without text give "", which toastError and popupError treat as nothing to
         * show.
         */
        public String getErrorMessage(Context context) {
            if (errorString != null && errorString.length() > 0) {
                return errorString;
            } else if (("" + statusCode).equals("-99")) {
                return context.getString(R.string.failedtoconnect);
            } else if (statusCode < 0) {
                return context.getString(R.string.invalidrequest);
            }
            return "";
        }

        /**
         * Returns before logging when the reply disabled toasts. Otherwise the raw reply is logged
         * even when no text is shown.
         */
        public void toastError(Context context) {
            if (disableOriginalToast) {
                F.log("API. toastError disabled");
                return;
            }
            String error = getErrorMessage(context);
            if (error.length() > 0) {
                LeafUtility.toast(context, error);
            }
            F.log("API. toastError: " + rawData);
        }

        /**
         * Shows a cancelable popup with no click listener.
         */
        public void popupError(Context context) {
            popupError(context, null, true);
        }

        public void popupError(Context context, DialogInterface.OnClickListener onclick) {
            popupError(context, onclick, true);
        }

        /**
         * The title is the sorry string unless the reply supplied popup_title. onclick and
         * cancelable are passed to the message box.
         */
        public void popupError(Context context, DialogInterface.OnClickListener onclick, boolean cancelable) {
            if (disableOriginalPopup) {
                F.log("API. popupError disabled");
                return;
            }
            String error = getErrorMessage(context);
            if (error.length() > 0) {
                String title = context.getString(R.string.sorry);
                if (popupTitle != null && popupTitle.length() > 0) title = popupTitle;
                LeafUI.showMessageBox(context, title, error, onclick, cancelable);
            }
            F.log("API. popupError: " + rawData);
        }

        /**
         * Runs during construction, so it runs before the caller sees the response and on
         * whichever thread called post. That is why the dialogs below are moved onto the UI thread
         * with runOnUiThread.
         */
        public void customAction() {
            if (ctx != null && obj != null && obj.optString("sound_alert").length() > 0) {
                String sound_filename = obj.optString("sound_alert");
                int sound_id = 0;

                // sound_alert names a resource. The fields of R.raw are scanned by reflection for
                // that name, and the first match's id is played. An unknown name leaves the id at
                // 0 and plays nothing.
                for (Field f : R.raw.class.getFields()) {
                    if (f.getName().equals(sound_filename)) {
                        try {
                            sound_id = f.getInt(null);
                            break;
                        }
                        catch (Exception e) {}
                    }
                }

                if (sound_id != 0) {
                    F.playSoundEffect(ctx, sound_id);
                }
            }

            // Needs an Activity context and a non-empty webview_open_url. The URL goes through
            // F.getCloudAppLoginUrl unless webview_open_url_app_login is explicitly 0. A non-empty
            // webview_open_finish_current finishes the current activity after the page is opened.
            if (!handledWebviewOpenUrl && ctx != null && ctx instanceof Activity && obj != null && obj.optString("webview_open_url").length() > 0) {
                handledWebviewOpenUrl = true;

                boolean open_url_app_login = obj.optInt("webview_open_url_app_login", 1) == 1;
                String title = obj.optString("webview_open_title", null);
                String the_url = open_url_app_login ? F.getCloudAppLoginUrl(ctx, obj.optString("webview_open_url")) : obj.optString("webview_open_url");

                F.openURLWithInternalBrowser(ctx, the_url, true, title);
                if (obj.optString("webview_open_finish_current").length() > 0) {
                    ((Activity) ctx).finish();
                }
            }

            // Skipped when the URL action above has already run, because both share
            // handledWebviewOpenUrl.
            if (!handledWebviewOpenUrl && ctx != null && ctx instanceof Activity && obj != null && obj.optString("popup_message_text").length() > 0) {
                handledWebviewOpenUrl = true;

                final String popup_title_text = obj.optString("popup_title_text", "");
                final String popup_message_text = obj.optString("popup_message_text", "");
                // Only the exact string "1" makes the dialog cancelable.
                final boolean popup_cancelable = obj.optString("popup_cancelable").equals("1");

                final String popup_button_text = obj.optString("popup_button_text", "");
                final String popup_button_text2 = obj.optString("popup_button_text2", "");

                // Allow typing in feedback and send it to the host
                final String popup_prompt_text_title = obj.optString("popup_prompt_text_title", "");
                final String popup_prompt_text_return_url = obj.optString("popup_prompt_text_return_url", "");
                if (popup_prompt_text_title.length() > 0 && popup_prompt_text_return_url.length() > 0) {
                    // Text Prompt instead of Message Box if "popup_prompt_text_title" and "return url" exists
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: message "Rate us" and prompt title "Comments?" show "Rate
                            // us\n\nComments?"; with no message, only the prompt title is shown.
                            String full_message = popup_message_text;
                            if (popup_message_text.length() > 0) full_message = popup_message_text + "\n\n" + popup_prompt_text_title;
                            else full_message = popup_prompt_text_title;

                            UI.showPromptText(ctx, popup_title_text, full_message, "", ctx.getString(R.string.send), ctx.getString(R.string.cancel), new LeafUI.PromptInputTextCallback() {
                                @Override
                                public void getText(final String prompt_input_text) {
                                    // Empty input sends nothing.
                                    if (prompt_input_text == null || prompt_input_text.length() == 0) return;
                                    // Every %s in the return URL is replaced with the encoded
                                    // text. The URL is then posted as it is, either absolute or
                                    // relative to the API base.
                                    String return_url = popup_prompt_text_return_url.replace("%s", F.urlEncode(prompt_input_text));
                                    API.postAsync(ctx, return_url, "", new API.APIResponseHandler() {
                                        @Override
                                        public void processResponse(API.APIResponse response) {
                                            if (response == null) return;
                                            F.log(popup_prompt_text_return_url + " ; response=" + response.rawData);

                                            if (response.ok()) {
                                                F.toast(ctx, R.string.saved);
                                            }
                                            else {
                                                response.toastError(ctx);
                                            }
                                        }
                                    });

                                }
                            }, null);
                        }
                    });
                }
                else {
                    // Button one opens popup_button_url, optionally with the app session and in
                    // the internal browser, and otherwise in an external browser. Without a URL,
                    // it can run a native action built from popup_button_android_activity and its
                    // intent array.
                    DialogInterface.OnClickListener btn1_click = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String the_url = obj.optString("popup_button_url", "");
                            if (the_url.length() > 0) {
                                boolean use_app_session = obj.optInt("popup_button_url_use_app_session") == 1;
                                if (use_app_session) {
                                    the_url = F.getCloudAppLoginUrl(ctx, the_url);
                                }

                                boolean use_internal_browser = obj.optInt("popup_button_url_use_internal_browser") == 1;
                                if (use_internal_browser) {
                                    F.openURLWithInternalBrowser(ctx, the_url);
                                }
                                else {
                                    F.openExternalURL(ctx, the_url);
                                }
                            }
                            else if (obj.optString("popup_button_android_activity").length() > 0 && obj.optJSONArray("popup_button_android_intent") != null) {
                                try {
                                    String activityname = obj.getString("popup_button_android_activity");
                                    ArrayList<CloudAndroidIntent> intents = CloudAndroidIntent.fromJsonArray(obj.getJSONArray("popup_button_android_intent"));
                                    WebviewNativeAction.staticRunNativeAction(ctx, activityname, intents, null);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    // Same logic for button two, reading the keys that end in 2.
                    DialogInterface.OnClickListener btn2_click = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String the_url = obj.optString("popup_button_url2", "");
                            if (the_url.length() > 0) {
                                boolean use_app_session = obj.optInt("popup_button_url2_use_app_session") == 1;
                                if (use_app_session) {
                                    the_url = F.getCloudAppLoginUrl(ctx, the_url);
                                }

                                boolean use_internal_browser = obj.optInt("popup_button_url2_use_internal_browser") == 1;
                                if (use_internal_browser) {
                                    F.openURLWithInternalBrowser(ctx, the_url);
                                }
                                else {
                                    F.openExternalURL(ctx, the_url);
                                }
                            }
                            else if (obj.optString("popup_button_android_activity2").length() > 0 && obj.optJSONArray("popup_button_android_intent2") != null) {
                                try {
                                    String activityname = obj.getString("popup_button_android_activity2");
                                    ArrayList<CloudAndroidIntent> intents = CloudAndroidIntent.fromJsonArray(obj.getJSONArray("popup_button_android_intent2"));
                                    WebviewNativeAction.staticRunNativeAction(ctx, activityname, intents, null);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };

                    // An empty second label shows a one-button message box. Otherwise a two-button
                    // prompt is shown, which takes no cancelable flag.
                    if (popup_button_text2.length() == 0) {
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LeafUI.showMessageBox(ctx, popup_title_text, popup_message_text, popup_button_text, btn1_click, popup_cancelable);
                            }
                        });
                    }
                    else {
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LeafUI.showPrompt(ctx, popup_title_text, popup_message_text, popup_button_text, popup_button_text2, btn1_click, btn2_click);
                            }
                        });
                    }
                }
            }
        }
    }
}
