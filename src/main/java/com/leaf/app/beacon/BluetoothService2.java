/*
 * Runs as an Android service that watches nearby Bluetooth beacons and turns each detection into
 * open-gate popups and store advertisement notifications. It keeps going only while the user is
 * logged in, the smart lock is ready and Bluetooth is on. The first start builds and binds the
 * AltBeacon manager, and the library then calls onBeaconServiceConnect, which registers a range
 * notifier over a region that matches every beacon. Each non-empty ranging batch goes to
 * newBeaconList. That method refreshes its distance and timing thresholds from the settings table.
 * Inside one database transaction it then matches close beacons against the beacon and groups
 * tables, updates beacon_history and asks the server about beacons that were not seen recently.
 */
package com.leaf.app.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafBeacon;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.LeafNotifyManager;
import com.leaf.app.util.Settings;
import com.leaf.app.xmpp.LocalBinder;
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
import org.json.JSONException;

public class BluetoothService2 extends Service implements BeaconConsumer
{
    /**
     * Set to this service in onStartCommand before the manager is created, so every ranging
     * callback finds it assigned.
     */
    private Context ctx;
    /**
     * Stays null until the first successful start. Its null-ness tells onStartCommand whether to
     * build and bind the manager or only call updateScanSpeed, and onDestroy unbinds only when it
     * is set.
     */
    private BeaconManager beaconManager;

    public static final int scanModeNormal = 0;
    public static final int scanModeFast = 1;
    /**
     * Reset to normal on every start and then replaced by the intent's "scanmode" extra when an
     * intent is present.
     */
    private int scanMode = BluetoothService2.scanModeNormal;

    /**
     * Time of the last settings reload. Zero means the settings were never loaded, which forces a
     * reload on the first batch.
     */
    private long lastRefreshDbSettingsMs = 0;
    /**
     * A beacon counts for the open-gate check only when its AltBeacon distance estimate is at or
     * below this value.
     */
    private float beacon_opengate_distance;
    /**
     * Minimum gap, in seconds, between two server reports for the same beacon. The
     * beacon_no_delay_report preference forces it to 3 on every batch.
     */
    private int beacon_report_idle_secs;
    /**
     * Seconds that must pass after an instant-type beacon's last use before it can be offered
     * again.
     */
    private int max_nextunlock_secs;
    /**
     * A beacon counts for the advertisement check only when its distance estimate is at or below
     * this value.
     */
    private float beacon_ads_distance;

    @Override
    public IBinder onBind(Intent intent)
    {
    	// Bound clients receive a LocalBinder built around this service instance.
    	return new LocalBinder< BluetoothService2 >(BluetoothService2.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        ctx = this;
        if (Settings.isLoggedIn() && F.isSmartLockReady(ctx))
        {
            // With no adapter (no Bluetooth hardware) or with Bluetooth switched off, the service
            // stops itself and starts no scanning.
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba == null || !ba.isEnabled())
            {
                stopSelf();
                return START_STICKY;
            }

            F.log("bluetooth service started");

            // A null intent arrives when the system restarts a sticky service, so the mode falls
            // back to normal in that case.
            scanMode = BluetoothService2.scanModeNormal;
            if (intent != null)
            {
                int newScanMode = intent.getIntExtra("scanmode", BluetoothService2.scanModeNormal);
                F.log("bluetooth service change scanmode = " + newScanMode);
                scanMode = newScanMode;
            }

            // Only the first start creates and binds the manager. Later starts reuse it, which
            // avoids registering the parser and binding a second time.
            if (beaconManager == null) { handleCommand(); }
            else { updateScanSpeed(); }
        }
        else
        {
            stopSelf();
        }
        return START_STICKY;
    }

    private void handleCommand()
    {
        // Guards against a second bind if this is ever reached with a manager already in place.
        if (beaconManager != null) { return; }

        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Passing false keeps the library free to use the Android 5+ scanning API instead of
        // forcing the older one.
        beaconManager.setAndroidLScanningDisabled(false);
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")); // iBeacon layout
        // The bind completes asynchronously. Ranging is configured only once the library calls
        // onBeaconServiceConnect.
        beaconManager.bind(BluetoothService2.this);
        F.log("bluetooth service handleCommand()");
    }

    @Override
    public void onBeaconServiceConnect()
    {
        F.log("bluetooth service onBeaconServiceConnect()");

        // The notifier is registered before ranging starts, so the first batch is not lost. Empty
        // batches are ignored, so newBeaconList always receives at least one beacon.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
            {
                if (beacons.size() > 0)
                {
                    newBeaconList(beacons);
                    F.log("getDeviceList() size=" + beacons.size());
                }
            }
        });

        // A region with all three identifiers null matches every beacon the parsers recognise. If
        // the RemoteException is thrown, it is only logged, and no batches arrive.
        try { beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null)); }
        catch (RemoteException e) { e.printStackTrace(); }

        updateScanSpeed();
    }

    private void newBeaconList(Collection<Beacon> beacons)
    {
        F.log("bluetooth beacons size=" + beacons.size());

        // Settings are reloaded when more than 3 seconds have passed. Example: with the last
        // reload at 10000 ms, a batch at 12000 keeps the cached values, while one at 13500 reloads
        // them. The timestamp is written before parsing, so a value that fails to parse throws out
        // of this method before the transaction begins, and the next reload attempt waits another
        // 3 seconds.
        if ((lastRefreshDbSettingsMs == 0) || (lastRefreshDbSettingsMs < System.currentTimeMillis() - 3000))
        {
            lastRefreshDbSettingsMs = System.currentTimeMillis();
            String strDist = DB.getSettings(ctx, "beacon_ads_distance");
            beacon_ads_distance = Float.parseFloat(strDist);
            beacon_opengate_distance = Float.parseFloat(DB.getSettings(ctx, "beacon_opengate_distance"));
            max_nextunlock_secs = Integer.parseInt(DB.getSettings(ctx, "beacon_secs_till_next_auto_unlock"));
            beacon_report_idle_secs = Integer.parseInt(DB.getSettings(ctx, "beacon_report_idle_secs"));
        }

        // Checked after the reload so the preference also overrides a freshly loaded value.
        if (F.getDefaultSharedPreferences(ctx).getBoolean("beacon_no_delay_report", false))
        {
            beacon_report_idle_secs = 3;
        }

        // Every lookup and every beacon_history write below shares one transaction.
        // setTransactionSuccessful is reached only when nothing in the block threw.
        DB appDb = DB.getInstance(ctx);
        try
        {
            appDb.beginTransaction(true);

            // Keyed by beaconid, so a beacon id seen twice in one batch keeps a single entry, and
            // maps keep insertion order.
            LinkedHashMap<Integer, LeafBeacon> buttonBeacons = new LinkedHashMap<Integer, LeafBeacon>();
            LinkedHashMap<Integer, LeafBeacon> instantBeacons = new LinkedHashMap<Integer, LeafBeacon>();
            for (Beacon aBeacon : beacons)
            {
                // check open gate popup
                // Note. only one instant type beacon is kept
                if (aBeacon.getDistance() <= beacon_opengate_distance)
                {
                    // The join with groups keeps only beacons whose group row exists. The match
                    // uses all three beacon identifiers.
                    Cursor cursor = appDb.rawQuery(
                            "SELECT b.* FROM beacon b, groups g " +
                            "WHERE g.groupid = b.groupid " +
                              "AND b.uuid = '" + aBeacon.getId1().toString() + "' " +
                              "AND b.major = '" + aBeacon.getId2().toString() + "' " +
                              "AND b.minor = '" + aBeacon.getId3().toString() + "' " +
                              "AND b.type IN ('opengate-button', 'opengate-instant')"
                    );
                    // No matching row means the beacon is not an open-gate beacon, and it is
                    // skipped.
                    if (cursor.getCount() > 0)
                    {
                        // There may be multiple rows, the first one decides the last used time
                        cursor.moveToFirst();
                        // Only the first row is read, both for the id and for lastuse.
                        int beaconId = cursor.getInt(cursor.getColumnIndex("beaconid"));
                        long lastUse = cursor.getLong(cursor.getColumnIndex("lastuse"));
                        LeafBeacon leafBeacon = LeafBeacon.fromCursor(cursor);
                        leafBeacon.distance = aBeacon.getDistance();
                        // Check what type is it (button type or instant type)
                        if (cursor.getString(cursor.getColumnIndex("type")).equals("opengate-button"))
                        {
                            // Every matching button beacon is kept, and a repeat of the same
                            // beaconid overwrites the earlier entry.
                            buttonBeacons.put(beaconId, leafBeacon);
                        }
                        else
                        {
                            // After one instant beacon has been accepted, the rest of the batch's
                            // instant beacons are skipped, so the first one in the collection's
                            // iteration order wins.
                            if (instantBeacons.size() > 0)
                            {
                                cursor.close();
                                continue;
                            }

                            // an instant unlock can appear when
                            // 1. it's never used before,
                            // 2. it's last used more than max_nextunlock_secs ago
                            long now = Calendar.getInstance().getTimeInMillis();
                            // Example with max_nextunlock_secs = 30: a beacon last used 20000 ms
                            // ago gives 20000 > 30000, which is false, so it is not offered, while
                            // one used 31000 ms ago is offered. A negative lastuse fails both
                            // branches.
                            if ((lastUse == 0) || ((lastUse > 0) && (now - lastUse > max_nextunlock_secs * 1000)))
                            {
                                instantBeacons.put(beaconId, leafBeacon);
                            }
                            else
                            {
                                F.log("instant type opengate but just used within allowed time limit");
                            }
                        }
                    }
                    cursor.close();
                }
            }
            // The popup activity is told only when at least one beacon qualified.
            if ((buttonBeacons.size() > 0) || (instantBeacons.size() > 0))
            {
                BeaconOpenGatePopupActivity.onNewOpenGateBeacons(ctx, buttonBeacons, instantBeacons);
            }

            // check ads
            // 1 ads-beacon can appear multiple times
            long now = Calendar.getInstance().getTimeInMillis();
            // A second pass over the same batch uses the ads distance, so one beacon can take part
            // in both checks.
            for (Beacon aBeacon : beacons)
            {
                if (aBeacon.getDistance() <= beacon_ads_distance)
                {
                    Cursor cursor = appDb.rawQuery(
                            "SELECT * FROM beacon_history " +
                            "WHERE uuid = '" + aBeacon.getId1().toString() + "' " +
                              "AND major = '" + aBeacon.getId2().toString() + "' " +
                              "AND minor = '" + aBeacon.getId3().toString() + "'"
                    );
                    // Defaults to true so a beacon with no history row counts as new and is
                    // reported.
                    boolean first = true;
                    long lastDetectMs = 0;
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        lastDetectMs = cursor.getLong(cursor.getColumnIndex("lastdetectms"));
                        // Example with 60 idle seconds: a beacon last seen 45000 ms ago gives
                        // first = false, and one seen 60000 ms ago gives true. The stored time is
                        // refreshed in both cases, so a beacon that stays in range keeps moving
                        // its time forward and is reported again only after it has been out of
                        // range for the full idle window.
                        first = (now - lastDetectMs) >= (beacon_report_idle_secs * 1000);
                        cursor.close();
                        appDb.execute(
                                "UPDATE beacon_history SET " +
                                        "lastdetectms = " + now + " " +
                                        "WHERE uuid = '" + aBeacon.getId1().toString() + "' " +
                                        "AND major = '" + aBeacon.getId2().toString() + "' " +
                                        "AND minor = '" + aBeacon.getId3().toString() + "'"
                        );
                    }
                    else
                    {
                        // A first sighting is stored with the current time and is reported because
                        // first stays true.
                        cursor.close();
                        appDb.execute(
                                "INSERT INTO beacon_history (uuid, major, minor, lastdetectms) VALUES (" +
                                        "'" + aBeacon.getId1().toString() + "', " +
                                        "'" + aBeacon.getId2().toString() + "', " +
                                        "'" + aBeacon.getId3().toString() + "', " +
                                        now + ")"
                        );
                    }

                    // restores the previous detection time if the server reports failure
                    final String resetquery_ = "UPDATE beacon_history SET lastdetectms = " + lastDetectMs + " WHERE uuid = '" + aBeacon.getId1().toString() + "' AND major = '" + aBeacon.getId2().toString() + "' AND minor = '" + aBeacon.getId3().toString() + "'";
                    // The history row has already been updated, so skipping here only suppresses
                    // the server call.
                    if (!first)
                    {
                        continue;
                    }

                    // perform server query
                    String q = "uuid=" + aBeacon.getId1().toString() + "&major=" + aBeacon.getId2().toString() + "&minor=" + aBeacon.getId3().toString();
                    // The handler runs later, after this transaction has ended, so it opens its
                    // own database access instead of using appDb.
                    API.postAsync(
                            ctx,
                            "beacon/detected-beacon.php",
                            q,
                            new API.APIResponseHandler()
                            {
                                @Override
                                public void processResponse(API.APIResponse response)
                                {
                                    if (response.ok())
                                    {
                                        try
                                        {
                                            // Only "store" responses lead to a notification; other
                                            // types are ignored.
                                            if (response.obj.getString("type").equals("store"))
                                            {
                                                final int storeid = response.obj.getInt("id_company");

                                                // check if it is store that has disabled ads
                                                if (DB.getInstance(ctx).queryDBFor1Item("SELECT storeid FROM store_disabled_advertisement WHERE storeid = " + String.valueOf(storeid)).length() > 0)
                                                {
                                                    // Stores listed in store_disabled_advertisement
                                                    // produce no notification.
                                                    return;
                                                }
                                                // check end

                                                final String imageUrl = response.obj.getString("image_url");
                                                // An advertisement without an image produces no
                                                // notification.
                                                if (imageUrl.length() == 0)
                                                {
                                                    return;
                                                }

                                                final String storename = response.obj.getString("store_name");
                                                final int productid = response.obj.getInt("id_product");
                                                final String description = response.obj.getString("description");
                                                // The cached image name is "ba-" plus the file name
                                                // taken from the URL. An advertisement whose file
                                                // name matches an already cached one reuses that
                                                // file without downloading.
                                                final File iFilename = new File(ctx.getCacheDir(), "ba-" + LeafUtility.getFilenameFromPath(imageUrl));
                                                final String adrequestid = response.obj.getString("id_request");
                                                final int advertisementid = response.obj.getInt("id_advertisement");
                                                final boolean alloworder = response.obj.getBoolean("allow_order");

                                                if (iFilename.exists())
                                                {
                                                    LeafNotifyManager.notifyStoreAdvertisement(ctx, storename, description, iFilename, storeid, productid, alloworder, advertisementid, adrequestid);
                                                }
                                                else
                                                {
                                                    // The notification is posted only from the
                                                    // completion callback, once the image file has been
                                                    // downloaded.
                                                    LeafHttp.downloadFileAsync(
                                                        ctx,
                                                        imageUrl,
                                                        iFilename,
                                                        null,
                                                        new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                LeafNotifyManager.notifyStoreAdvertisement(ctx, storename, description, iFilename, storeid, productid, alloworder, advertisementid, adrequestid);
                                                            }
                                                        },
                                                        null
                                                    );
                                                }
                                            }
                                        }
                                        catch (JSONException e) { e.printStackTrace(); }
                                    }
                                    else if (response.statusCode("-99"))
                                    {
                                        // A "-99" status writes back the previous detection time,
                                        // or 0 for a first sighting, so the next batch treats the
                                        // beacon as new and reports it again.
                                        DB.getInstance(ctx).executeWithTransaction(resetquery_);
                                    }
                                }
                            }
                    );
                }
            }

            // Always true here, because the notifier drops empty batches. The settings screen
            // receives every batch.
            if (beacons.size() > 0) { BeaconSettingsActivity.onNewBeacons(ctx, beacons); }
            appDb.setTransactionSuccessful();
        }
        catch (Exception e) { e.printStackTrace(); }
        finally { appDb.endTransaction(); }
    }

    private void updateScanSpeed()
    {
    }

    @Override
    public void onDestroy()
    {
        // Unbinding releases the library connection that handleCommand opened. It is skipped when
        // the service stopped before any manager was created.
        super.onDestroy();
        F.log("bluetooth service destroyed");
        if (beaconManager != null)
        {
            beaconManager.unbind(this);
        }
    }
}
