/*
 * Runs background beacon scanning while a user is logged in, the smart lock is ready and Bluetooth
 * is on, and turns ranged beacons into gate-opening prompts, store advertisement notifications and
 * updates for the settings screen. A start command goes through onHandleWork to handleCommand. On
 * the first command it configures a BeaconManager from the JSON control parameters and binds it.
 * onBeaconServiceConnect then installs the ranging callback and a callback that forwards
 * non-beacon devices to an active smart-lock screen. Each ranged batch goes to newBeaconList,
 * which in one database transaction collects nearby gate beacons, rate-limits server reports
 * through beacon_history and forwards the batch to BeaconSettingsActivity. onDestroy stops ranging
 * and unbinds.
 */
package com.leaf.app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;

import androidx.core.app.JobIntentService;

import com.leaf.app.database.DB;
import com.leaf.app.iwantto.SmartLockActivity;
import com.leaf.app.obj.LeafBeacon;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.LeafNotifyManager;
import com.leaf.app.util.Settings;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothService extends JobIntentService implements BeaconConsumer {
    public static final int scanModeNormal = 0;
    public static final int scanModeFast = 1;

    /**
     * Set to the service itself in onStartCommand, before the command is handled.
     */
    private Context ctx;

    /**
     * Null until the first full handleCommand; once set, later commands skip setup and only call
     * updateScanSpeed.
     */
    private BeaconManager beaconManager;

    private void log(String log) { F.log("BluetoothService: " + log); }

    @Override
    protected void onHandleWork(Intent intent) {
        handleCommand(intent);
    }

    /**
     * Handles the intent directly on the calling thread instead of through the JobIntentService
     * queue. START_STICKY lets the system recreate the service, in which case the intent may be
     * null; handleCommand then keeps normal scan mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ctx = this;

        onHandleWork(intent);

        return START_STICKY;
    }

    /**
     * These four thresholds are cached from database settings and reloaded at most every 3 seconds
     * in newBeaconList; a zero lastRefreshDbSettingsMs forces the first load.
     */
    private float beacon_ads_distance;
    private float beacon_opengate_distance;
    private int max_nextunlock_secs;
    private int beacon_report_idle_secs;
    private long lastRefreshDbSettingsMs;

    private void handleCommand(Intent intent) {
        // Either missing precondition stops the service without creating a BeaconManager.
        if (! Settings.isLoggedIn() || ! F.isSmartLockReady(ctx)) {
            stopSelf();
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            stopSelf();
            return;
        }

        SmartLockActivity.log("Bluetooth service onStartCommand");

        // Reset on each command, so a command without the "scanmode" extra reverts to normal mode.
        scanMode = scanModeNormal;

        if (intent != null) {
            int newScanMode = intent.getIntExtra("scanmode", scanModeNormal);
            SmartLockActivity.log("bluetooth service change scanmode = " + newScanMode);

            scanMode = newScanMode;
        }

        if (beaconManager == null) {
            handleCommand();
        } else {
            updateScanSpeed();
        }
    }

    private void handleCommand() {
        // Guards against configuring and binding the manager twice.
        if (beaconManager != null)
            return;


        beaconManager = BeaconManager.getInstanceForApplication(this);

        {
            // Only the exact string "true" disables Android L scanning; a missing parameter or any
            // other value passes false.
            String val = getControlParameterStringByName("BeaconManager.setAndroidLScanningDisabled");
            BeaconManager.setAndroidLScanningDisabled(val != null && val.equals("true"));
        }

        /*
        Control parameter BeaconManager.setBeaconLayout (an array): the beacon layouts to register.
        When it is not set, a default layout is used.
         */
        JSONArray setBeaconLayoutArray = getControlParameterJSONArrayByName("BeaconManager.setBeaconLayout");
        // A missing or unparsable array falls back to one default layout. Otherwise entries are
        // added in order, and a failing entry stops the loop but keeps the layouts already added.
        if (setBeaconLayoutArray == null) {
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        } else  try {
            for (int i = 0; i < setBeaconLayoutArray.length(); i++)
                beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(setBeaconLayoutArray.getString(i)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        {
            String val = getControlParameterStringByName("BeaconManager.setDebug");
            if (val != null && val.equals("true")) BeaconManager.setDebug(true);
        }

        {
            String val = getControlParameterStringByName("BeaconManager.setBackgroundScanPeriod");
            // A value is applied only when it parses to a number above zero; otherwise the
            // library's default period stays.
            if (val != null && F.parseIntOrZero(val) > 0)
                beaconManager.setBackgroundScanPeriod(F.parseIntOrZero(val));
        }

        {
            String val = getControlParameterStringByName("BeaconManager.setBackgroundBetweenScanPeriod");
            if (val != null && F.parseIntOrZero(val) > 0)
                beaconManager.setBackgroundBetweenScanPeriod(F.parseIntOrZero(val));
        }


        // Binding makes the library call onBeaconServiceConnect once its service is connected;
        // ranging starts there, not here.
        beaconManager.bind(this);

        SmartLockActivity.log("bluetooth service handleCommand()");
    }

    @Override
    public void onBeaconServiceConnect() {
        SmartLockActivity.log("bluetooth service onBeaconServiceConnect()");

        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            // Beacon update or new beacon found
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // Empty batches are ignored, so newBeaconList always receives at least one beacon.
                if (beacons.size() > 0) {
                    log("getDeviceList() size=" + beacons.size());
                    newBeaconList(beacons);
                }
            }
        });

        try {
            // myRegion has all identifiers null, which the library treats as wildcards, so every
            // beacon matching a registered layout is ranged.
            beaconManager.startRangingBeaconsInRegion(myRegion);
        } catch (RemoteException e) {   e.printStackTrace();    }

        // set bluetooth non beacon callback handler
        beaconManager.setNonBeaconLeScanCallback(new NonBeaconLeScanCallback() {
            @Override
            public void onNonBeaconLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                // While useDMLib is true, non-beacon devices are never forwarded to the smart-lock
                // screen.
                if (SmartLockActivity.useDMLib(ctx)) {
                    return;
                }

                SmartLockActivity.log("onNonBeaconLeScanCallback mac=" + bluetoothDevice.getAddress() + "; name=" + bluetoothDevice.getName() + "; rssi=" + rssi);

                log("SmartLockActivity.instance=" + SmartLockActivity.instance);
                if (SmartLockActivity.instance != null) {
                    log("SmartLockActivity.finished=" + SmartLockActivity.instance.finished);
                    log("SmartLockActivity.openedDoor=" + SmartLockActivity.instance.openedDoor);
                    log("SmartLockActivity.windowActive=" + SmartLockActivity.instance.windowActive);
                }

                // A device is forwarded only to an existing smart-lock screen that has not
                // finished, has not opened the door and has an active window.
                if (SmartLockActivity.instance == null || (SmartLockActivity.instance.finished || SmartLockActivity.instance.openedDoor || !SmartLockActivity.instance.windowActive))
                    return;

                SmartLockActivity.log("SmartLockActivity active, passing to the activity now..");

                SmartLockActivity.instance.foundBluetoothDevice(bluetoothDevice, rssi);
            }
        });

        updateScanSpeed();
    }

    private void newBeaconList(Collection<Beacon> beacons) {
        log("bluetooth beacons size=" + beacons.size());

        // For example, with the last refresh at 10,000 ms, a batch at 12,000 ms uses the cached
        // values, and one at 13,500 ms reloads them because 10,000 < 10,500.
        if (lastRefreshDbSettingsMs == 0 || lastRefreshDbSettingsMs < System.currentTimeMillis() - 3000) {
            lastRefreshDbSettingsMs = System.currentTimeMillis();

            beacon_ads_distance = Float.parseFloat(DB.getSettings(ctx, "beacon_ads_distance"));
            beacon_opengate_distance  = Float.parseFloat(DB.getSettings(ctx, "beacon_opengate_distance"));
            max_nextunlock_secs = Integer.parseInt(DB.getSettings(ctx, "beacon_secs_till_next_auto_unlock"));
            beacon_report_idle_secs = Integer.parseInt(DB.getSettings(ctx, "beacon_report_idle_secs"));
        }

        boolean no_delay_report = F.getDefaultSharedPreferences(ctx).getBoolean("beacon_no_delay_report", false);
        if (no_delay_report) {
            // The override stays in the field until the next reload, so turning the preference off
            // takes effect up to 3 seconds later.
            beacon_report_idle_secs = 3;
        }

        DB db = DB.getInstance(ctx);
        try {
            // One transaction covers every lookup and history write of the batch.
            db.beginTransaction(true);

            // Both maps are keyed by beaconid and keep insertion order for the popup.
            LinkedHashMap<Integer, LeafBeacon> openGateButtonBeacons = new LinkedHashMap<Integer, LeafBeacon>();
            LinkedHashMap<Integer, LeafBeacon> openGateInstantBeacons = new LinkedHashMap<Integer, LeafBeacon>();

            for (final Beacon beacon : beacons) {
                // Only beacons within the gate distance are looked up, and the join on groups
                // ignores beacons whose group is not stored locally.
                if (beacon.getDistance() <= beacon_opengate_distance) {
                    Cursor cursor = db.rawQuery("SELECT b.* FROM beacon b, groups g WHERE g.groupid = b.groupid AND b.uuid = '" + beacon.getId1().toString() + "' AND b.major = '" + beacon.getId2().toString() + "' AND b.minor = '" + beacon.getId3().toString() + "' AND b.type IN ('opengate-button', 'opengate-instant')");
                    if (cursor.getCount() > 0) {
                        // Only the first matching row is used.
                        cursor.moveToFirst();

                        int beaconid = cursor.getInt(cursor.getColumnIndex("beaconid"));
                        long lastuse = cursor.getLong(cursor.getColumnIndex("lastuse"));

                        LeafBeacon leafBeacon = LeafBeacon.fromCursor(cursor);
                        leafBeacon.distance = beacon.getDistance();

                        if (cursor.getString(cursor.getColumnIndex("type")).equals("opengate-button")) {
                            openGateButtonBeacons.put(beaconid, leafBeacon);
                        } else {
                            // At most one instant beacon is collected per batch; the first
                            // eligible one in iteration order wins.
                            if (openGateInstantBeacons.size() > 0) {
                                cursor.close();
                                continue;
                            }

                            // For example, with max_nextunlock_secs at 30, a last use 20 s ago is
                            // skipped, one 40 s ago is kept, and a lastuse of 0 is always kept.
                            long now = Calendar.getInstance().getTimeInMillis();

                            // skip if last use was within max_nextunlock_secs
                            if (lastuse == 0 || (lastuse > 0 && (now-lastuse) > max_nextunlock_secs * 1000))
                                openGateInstantBeacons.put(beaconid, leafBeacon);
                            else
                                log("instant type opengate but just used within allowed time limit");
                        }
                    }
                    cursor.close();
                }
            }

            if (openGateButtonBeacons.size() > 0 || openGateInstantBeacons.size() > 0) {
                BeaconOpenGatePopupActivity.onNewOpenGateBeacons(ctx, openGateButtonBeacons, openGateInstantBeacons);
            }



            // One timestamp is used for the whole loop, so every history row written in this batch
            // gets the same time.
            long now = Calendar.getInstance().getTimeInMillis();
            for (final Beacon beacon : beacons) {
                if (beacon.getDistance() <= beacon_ads_distance) {
                    Cursor cursor = db.rawQuery("SELECT * FROM beacon_history WHERE uuid = '" + beacon.getId1().toString() + "' AND major = '" + beacon.getId2().toString() + "' AND minor = '" + beacon.getId3().toString() + "'");
                    // A beacon without a history row stays not idle, so it is reported on first
                    // sighting.
                    boolean idle = false;
                    long idleCounter = 0;
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        long lastdetectms = cursor.getLong(cursor.getColumnIndex("lastdetectms"));

                        // idle if last detection was less than beacon_report_idle_secs ago
                        idle = (now-lastdetectms) < beacon_report_idle_secs*1000;

                        // Keeps the previous detection time (0 for a new beacon) for the reset
                        // query used on a "-99" response.
                        idleCounter = lastdetectms;

                        cursor.close();

                        // Updated on every sighting, even an idle one; for example, with a
                        // 60-second window, a beacon seen every 30 s stays idle and is not
                        // reported again.
                        db.execute("UPDATE beacon_history SET lastdetectms = " + now + " WHERE uuid = '" + beacon.getId1().toString() + "' AND major = '" + beacon.getId2().toString() + "' AND minor = '" + beacon.getId3().toString() + "'");
                    } else {
                        cursor.close();

                        db.execute("INSERT INTO beacon_history (uuid, major, minor, lastdetectms) VALUES ('" + beacon.getId1().toString() + "', '" + beacon.getId2().toString() + "', '" + beacon.getId3().toString() + "', " + now + ")");
                    }

                    // reset idle counter on failure
                    final String resetquery_ = "UPDATE beacon_history SET lastdetectms = " + idleCounter + " WHERE uuid = '" + beacon.getId1().toString() + "' AND major = '" + beacon.getId2().toString() + "' AND minor = '" + beacon.getId3().toString() + "'";

                    if (! idle) {
                        String params = "uuid=" + beacon.getId1().toString() + "&major=" + beacon.getId2().toString() + "&minor=" + beacon.getId3().toString();
                        // The response arrives later, outside this batch's transaction; only
                        // responses of type "store" lead to a notification.
                        API.postAsync(ctx, "beacon/detected-beacon.php", params, new API.APIResponseHandler() {
                            @Override
                            public void processResponse(API.APIResponse res) {
                                if (res.ok()) {
                                    try {
                                        String type = res.obj.getString("type");
                                        if (type.equals("store")) {
                                            final int storeid = res.obj.getInt("id_company");

                                            // check if ads from this store is blocked
                                            String hidden_store = DB.getInstance(ctx).queryDBFor1Item("SELECT storeid FROM store_disabled_advertisement WHERE storeid = " + storeid);
                                            // A non-empty result means the store is in the hidden
                                            // list that BeaconSettingsActivity manages, so no
                                            // notification is shown.
                                            if (hidden_store.length() > 0)
                                                return; // don't show any response

                                            String thumbnailUrl = res.obj.getString("image_url");
                                            if (thumbnailUrl.length() == 0)
                                                return; // empty product thumbnail url (invalid product)

                                            final String storename = res.obj.getString("store_name");
                                            final int productid = res.obj.getInt("id_product");
                                            final String description = res.obj.getString("description");
                                            // The cache file is named with a "ba-" prefix plus the
                                            // image URL's file name; an existing file is reused
                                            // and the download is skipped.
                                            final File cache = new File(ctx.getCacheDir(), "ba-" + LeafUtility.getFilenameFromPath(thumbnailUrl));
                                            final String adrequestid = res.obj.getString("id_request");
                                            final int advertisementid = res.obj.getInt("id_advertisement");
                                            final boolean alloworder = res.obj.getBoolean("allow_order");

                                            if (cache.exists()) {
                                                LeafNotifyManager.notifyStoreAdvertisement(ctx, storename, description, cache, storeid, productid, alloworder, advertisementid, adrequestid);
                                            } else {
                                                // The notification is posted only from the
                                                // download's completion Runnable.
                                                LeafHttp.downloadFileAsync(ctx, thumbnailUrl, cache, null, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LeafNotifyManager.notifyStoreAdvertisement(ctx, storename, description, cache, storeid, productid, alloworder, advertisementid, adrequestid);
                                                    }
                                                }, null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (res.statusCode("-99")) {
                                    // reset lastdetectms to the previous detection time (i.e. without adding idle time)
                                    DB.getInstance(ctx).executeWithTransaction(resetquery_);
                                }
                            }
                        });
                    }
                }
            }



            if (beacons.size() > 0)
                BeaconSettingsActivity.onNewBeacons(ctx, beacons);

            // Any exception skips this call, so the transaction ends without being marked
            // successful, while API posts already sent still complete.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }



    private int scanMode = scanModeNormal;

    /**
     * The region that onBeaconServiceConnect ranges and onDestroy stops.
     */
    private Region myRegion = new Region("myRangingUniqueId", null, null, null);

    private void updateScanSpeed() {
        // no implementation at the moment
    }

    /**
     * Parses the control parameters text as a JSON object on every call and returns null when the
     * text is unset or empty, is not valid JSON, or lacks the key.
     */
    public static String getControlParameterStringByName(String name) {
        if (Settings.smart_lock_control_parameters != null && Settings.smart_lock_control_parameters.length() > 0) {
            try {
                return new JSONObject(Settings.smart_lock_control_parameters).getString(name);
            } catch (Exception e) {
            }
        }
        return null;
    }
    /**
     * Same lookup as above but for an array value; null means missing or unparsable, which the
     * layout setup treats as "use the default".
     */
    public static JSONArray getControlParameterJSONArrayByName(String name) {
        if (Settings.smart_lock_control_parameters != null && Settings.smart_lock_control_parameters.length() > 0) {
            try {
                return new JSONObject(Settings.smart_lock_control_parameters).getJSONArray(name);
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log("bluetooth service destroyed");

        // The two groups of calls have separate try blocks, so a failure while stopping ranging
        // does not prevent clearing the callback and unbinding.
        if (beaconManager != null) {
            try {
                beaconManager.stopRangingBeaconsInRegion(myRegion);
                beaconManager.stopMonitoringBeaconsInRegion(myRegion);
            } catch (Exception e) {    }

            try {
                beaconManager.setNonBeaconLeScanCallback(null);
                beaconManager.unbind(this);
            } catch (Exception e) {     }
        }
    }
}
