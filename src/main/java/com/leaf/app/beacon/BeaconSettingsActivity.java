/*
 * Shows the beacon settings screen: preference checkboxes, a live list of nearby beacons for
 * privileged users, and a list of stores whose advertisements are hidden. The Bluetooth service
 * pushes each ranged batch through the static onNewBeacons, which finds the live instance in a
 * static field and moves the work to the UI thread. Each beacon gets one row tagged with its
 * joined ids. A repeat sighting refreshes the row, and a removal timeout is reposted on every
 * sighting. onResume rebuilds the checkboxes and the Bluetooth state on every resume, and
 * refreshBlockedAds reloads the hidden-store list from the database, running again after each
 * unhide.
 */
package com.leaf.app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.leaf.app.R;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.common.uiobject.CheckBoxFormItem;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.altbeacon.beacon.Beacon;

public class BeaconSettingsActivity extends LeafActivity {
    private final static int REQUEST_CODE_ENABLE_BLUETOOTH = 1;
    /**
     * Holds the most recently created activity for the static entry point; onDestroy clears it
     * only while it still points at the activity being destroyed, so an older instance's teardown
     * cannot drop a newer one.
     */
    private static BeaconSettingsActivity instance;

    /**
     * Static and recomputed in each onCreate; it gates both the live beacon list and the
     * admin-only checkbox in onResume.
     */
    private static boolean canSeeAdminSettings = false;

    /**
     * Maps each beacon key to its pending removal Runnable, so a new sighting can cancel the
     * previous timeout before posting a fresh one.
     */
    private LinkedHashMap<String, Runnable> beaconTimeoutRunnable;

    @Override
    protected void setupPage() {
        // no implementation
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_beacon_settings);
        // initiate action bar
        this.__setSideMenuAndBackBtn(false, false, true);
        this.__setupWindowTitle(R.string.bluetooth_settings);

        // Any one of three conditions enables the admin view: an admin user, the group reseller
        // flag equal to 1, or the database setting "settings_show_beacon_admin" equal to "1".
        canSeeAdminSettings = F.isAdmin() || Settings.isgroupreseller == 1 || DB.getSettings(ctx, "settings_show_beacon_admin").equals("1");

        beaconTimeoutRunnable = new LinkedHashMap<String, Runnable>();

        __delaySetupPage();
    }

    /**
     * Called by the service off the UI thread; the batch is dropped when there is no instance,
     * when it has finished, or when its window is not active, so no view work is done for a screen
     * that is not showing.
     */
    public static void onNewBeacons(Context ctx, Collection<Beacon> beacons) {
        final BeaconSettingsActivity act = BeaconSettingsActivity.instance;
        if (act != null && ! act.finished && act.windowActive)
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    act.onNewBeacons(beacons);
                }
            });
    }

    private void onNewBeacons(Collection<Beacon> beacons) {
        // Without admin visibility the beacon list is hidden in onResume, so nothing is drawn
        // here.
        if (! canSeeAdminSettings)
            return;

        final ViewGroup parent = findViewById(R.id.beaconsLL);
        // Removes the "Bluetooth is off" placeholder that onResume adds under the tag "bluetooth"
        // before beacon rows are added.
        __removeViewByTag(parent, "bluetooth");

        try {
            for (final Beacon beacon : beacons) {
                // The key joins the three ids with a separator. It serves both as the view
                // tag and as the timeout map key.
                final String uniqueid = beacon.getId1().toString() + ":" + beacon.getId2().toString() + ":" + beacon.getId3().toString();

                F.log("detected getId1 " + beacon.getId1());

                // Cancels the earlier removal, so a row disappears only after 6000 ms with no
                // further sighting; for example, sightings at 0 s and 4 s remove the row at 10 s.
                if (beaconTimeoutRunnable.containsKey(uniqueid))
                    handler.removeCallbacks(beaconTimeoutRunnable.get(uniqueid));

                // remove the beacon's row when it has not been seen again for a while
                Runnable timeout = new Runnable() {
                    @Override
                    public void run() {
                        View v = parent.findViewWithTag(uniqueid);
                        if (v != null)
                            parent.removeView(v);
                    }
                };

                // The entry is replaced on each sighting and stays in the map after the row is
                // removed.
                beaconTimeoutRunnable.put(uniqueid, timeout);
                handler.postDelayed(timeout, 6000);

                // For a known beacon only the distance line changes, in metres with at most two
                // decimals; for example, 1.2345 is shown as "1.23m".
                View existing = parent.findViewWithTag(uniqueid);
                if (existing != null) {
                    TextView distance = existing.findViewById(R.id.text3);
                    distance.setText(ctx.getString(R.string.distance) + ": " + new DecimalFormat("#.##").format(beacon.getDistance()) + "m");
                } else {
                    TextAndThumbnailView tv = new TextAndThumbnailView(ctx, parent);
                    tv.setTag(uniqueid);
                    tv.getLeftImageView().setupResourcePhoto(R.drawable.icon_kontakt);
                    tv.setText(beacon.getId1().toString(),
                            beacon.getId2() + "  " + beacon.getId3(),
                            ctx.getString(R.string.distance) + ": " + new DecimalFormat("#.##").format(beacon.getDistance()) + "m");
                    tv.setBorderBtm(true);

                    // The row is adjusted after toView: the id text gets two lines and the
                    // distance text is enlarged to size 26.
                    View v = tv.toView();
                    ((TextView)v.findViewById(R.id.text)).setLines(2);
                    ((TextView)v.findViewById(R.id.text3)).setTextSize(26);

                    parent.addView(v);
                }

            }
        } catch (Exception e) {
            // An exception stops the rest of this batch; rows already added or updated stay on
            // screen.
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences pref = F.getDefaultSharedPreferences(ctx);
        final boolean show_beacon_opengate = pref.getBoolean("show_beacon_opengate", true);
        final boolean no_delay_report = pref.getBoolean("beacon_no_delay_report", false);

        LinearLayout prefLL = findViewById(R.id.prefLL);
        // Cleared first so that each resume rebuilds the items from current preferences instead of
        // appending duplicates.
        prefLL.removeAllViews();

        CheckBoxFormItem prefItem = new CheckBoxFormItem(ctx,
                prefLL,
                getString(R.string.enable_beacon_opengate),
                "",
                show_beacon_opengate,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The preference is written only while the checkbox is enabled.
                        if (! buttonView.isEnabled())
                            return;

                        F.getDefaultSharedPreferences(ctx).edit().putBoolean("show_beacon_opengate", isChecked).apply();
                    }
                }
        );
        prefLL.addView(prefItem.toView());

        if (canSeeAdminSettings) {
            prefItem = new CheckBoxFormItem(ctx,
                    prefLL,
                    "Set Idle Time to 3 seconds",
                    getString(R.string.admin_only),
                    no_delay_report,
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!buttonView.isEnabled())
                                return;

                            // BluetoothService reads this preference on every batch and forces a
                            // 3-second report idle time while it is true.
                            F.getDefaultSharedPreferences(ctx).edit().putBoolean("beacon_no_delay_report", isChecked).apply();
                        }
                    }
            );
            prefLL.addView(prefItem.toView());
        }


        if (canSeeAdminSettings) {
            ViewGroup beaconTitle = findViewById(R.id.nearby_beacon_title);
            TextView beaconTitleText = beaconTitle.findViewById(R.id.text);
            beaconTitleText.setText(R.string.beacons_nearby);

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter or Bluetooth disabled, the list is cleared and a centred placeholder
            // tagged "bluetooth" is added; onNewBeacons and the enabled branch below remove it by
            // that tag.
            if (adapter == null || !adapter.isEnabled()) {
                ViewGroup parent = findViewById(R.id.beaconsLL);
                parent.removeAllViews();

                __addCenterTextView(parent, R.string.bluetooth_is_off, "bluetooth", true);
            } else {
                ViewGroup parent = findViewById(R.id.beaconsLL);
                __removeViewByTag(parent, "bluetooth");
            }
        } else {
            __hide(R.id.nearbyBeaconsLL);
        }

        refreshBlockedAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (instance == this)
            instance = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request code is handled here, with a toast when the result is
        // not OK; other codes go to the superclass.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, "Bluetooth not enabled", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads every row of store_disabled_advertisement inside a transaction. With rows it shows the
     * section, with one row per store and an Unhide button; with none it hides the section.
     */
    private void refreshBlockedAds() {
        final DB db = DB.getInstance(ctx);

        try {
            db.beginTransaction(false);

            Cursor cursor = db.rawQuery("SELECT * FROM store_disabled_advertisement");
            if (cursor.getCount() > 0) {
                __show(R.id.blockedAdsLL);

                ViewGroup blockedTitle = findViewById(R.id.blocked_store_title);
                TextView blockedTitleText = blockedTitle.findViewById(R.id.text);
                blockedTitleText.setText(R.string.store_promotions);

                LinearLayout blockedLL = findViewById(R.id.blockedLL);
                // Cleared before refilling, so repeated refreshes do not duplicate rows.
                blockedLL.removeAllViews();

                for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) {
                    final int storeid = cursor.getInt(cursor.getColumnIndex("storeid"));

                    TextAndThumbnailView storeTV = new TextAndThumbnailView(ctx, blockedLL);
                    storeTV.setCenterText(cursor.getString(cursor.getColumnIndex("storename")));
                    storeTV.setRightButton(getString(R.string.unhide),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Runs later on click, outside the enclosing transaction; it
                                    // deletes the store's row and rebuilds the list, which hides
                                    // the section once the last store is unhidden.
                                    DB.getInstance(ctx).executeWithTransaction("DELETE FROM store_disabled_advertisement WHERE storeid = '" + storeid + "'");
                                    refreshBlockedAds();
                                }
                            });

                    blockedLL.addView(storeTV.toView());
                }
            } else {
                __hide(R.id.blockedAdsLL);
            }

            cursor.close();

            // Reached only when no exception occurred; endTransaction in finally runs in every
            // case.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
