/*
 * Lists every row of the local smartdoor table as text rows, one per lock, with its identifiers
 * and hardware details. setupPage draws the rows from the database at once. It then asks
 * API.syncSmartLocks to refresh the table and draws again when the sync callback runs, unless the
 * activity has finished by then. Each row also says whether the lock passes the Bluetooth check
 * below.
 */
package com.leaf.app.iwantto;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.SmartLockDevice;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.appsdk.R;

import java.util.ArrayList;

/**
 * Admin view of the smart locks: every lock the server gives this account, freshly synced, with
 * the details needed to set one up or find why it doesn't show in the smart lock page.
 */
public class SmartLockAdminActivity extends LeafActivity {

    private LinearLayout mainContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle("Smart Lock Admin");
        mainContent = findViewById(R.id.mainContent);
        __delaySetupPage();
    }

    @Override
    protected void setupPage() {
        // Drawing before the sync shows what is already stored, so the page isn't empty while the
        // network call runs.
        refreshUI();
        API.syncSmartLocks(ctx, new Runnable() {
            @Override
            public void run() {
                // The callback can arrive after the user has left the page; finished keeps it from
                // drawing into a closed activity.
                if (!finished) refreshUI();
            }
        });
    }

    private void refreshUI() {
        ArrayList<SmartLockDevice> locks = new ArrayList<>();
        DB db = DB.getInstance(ctx);
        try {
            db.beginTransaction(false);
            // Sorted by group first, then by door name within each group.
            Cursor c = db.rawQuery("SELECT * FROM smartdoor ORDER BY id_group ASC, doorname ASC");
            while (c.moveToNext()) locks.add(SmartLockDevice.fromCursor(c));
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Old rows are removed first, so the second draw after the sync replaces the list instead
        // of adding to it.
        mainContent.removeAllViews();
        if (locks.size() == 0) {
            __addNoneAtTheMomentTextView(mainContent);
            return;
        }
        // && binds tighter than || in the check below. A lock that isn't Bluetooth always counts
        // as usable. A Bluetooth lock needs a non-empty MAC, a non-empty serial and an ekey of at
        // least 68 characters, so one with a 64-character key is marked not usable.
        for (SmartLockDevice lock : locks) {
            // The smart lock page leaves out Bluetooth locks without a MAC, serial or full key.
            boolean usable = !lock.door_mechanism.equals("bluetooth") || lock.door_mac.length() != 0 && lock.door_sn.length() != 0 && lock.ekey.length() >= 68;
            TextAndThumbnailView row = new TextAndThumbnailView(ctx, mainContent);
            // The title, a three-line detail text and a warning text, which stays empty for usable
            // locks.
            row.setText(lock.door_name + " (#" + lock.door_id + ", group " + lock.id_group + ")",
                    lock.door_mechanism + ", type " + lock.door_type + ", version " + lock.door_version
                            + "\nSN " + lock.door_sn + ", MAC " + lock.door_mac + ", BT " + lock.door_bluetooth_name
                            + "\ncard " + lock.card_number + ", RSSI " + lock.distance_rssi + ", clones " + lock.clone_id_smart_lock,
                    usable ? "" : "not usable: MAC, serial or key missing");
            // The rows carry no picture.
            row.hideLeftImageView();
            mainContent.addView(row.toView());
        }
    }
}
