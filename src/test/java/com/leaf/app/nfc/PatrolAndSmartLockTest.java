/*
 * Tests an NFC patrol round and the smart lock screens against the local test server. touch
 * delivers a tag to an open activity by calling its onNewIntent directly. inRange registers a lock
 * device model with the library before a screen looks for nearby locks. The patrol test stops the
 * server partway through and restarts it on port 18080. It then waits for the touch queued while
 * offline to reach the server, so the order of these steps matters.
 */
package com.leaf.app.nfc;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.AppRunner;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class PatrolAndSmartLockTest {
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void tearDown() { AppHost.stopServer(); }

    /**
     * Clicks the view with the given tag on the current screen, then runs the app for 3000 ms so
     * the opened activity becomes AppHost.current.
     */
    static void home(String tag) {
        AppHost.current.getWindow().getDecorView().findViewWithTag(tag).performClick();
        AppHost.run(3000);
    }

    /** The NFC service hands a touched tag to the screen in front (its foreground dispatch). */
    static void touch(Activity a, String hex) throws Exception {
        // Uses the same two-hex-digits-per-byte decoding as NfcCheckInTest.scan.
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class).invoke(null, id, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
        // onNewIntent is protected, so it is reached by reflection. This hands the tag straight to
        // the given activity without going through manifest resolution.
        java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(a, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        AppHost.run(500);
    }

    @Test
    public void patrolStartedCheckpointSkippedAndALateTouchQueuedOfflineIsSynced() throws Exception {
        // Sets minute to 1 on the second checkpoint of the first route. The later touch is then
        // expected to raise a dialog titled Late.
        AppHost.server.table("nfc_routes").get(0).getAsJsonObject().getAsJsonArray("checkpoints").get(1).getAsJsonObject().addProperty("minute", 1);
        AppHost.login("ben@estate.test", "ben123");
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        home("onclick_nfc_patrol_v2");
        Activity patrol = AppHost.current;
        assertTrue(patrol instanceof NfcPatrolV2Activity);
        AppHost.waitFor(() -> AppHost.screen(patrol).contains("Day round"), 15000);
        AppHost.tapText("Day round");
        AppHost.tap(R.id.singlePatrolJobStartButton);
        // Confirms the start prompt. The wait below then needs both the patrol row on the server
        // and the checkpoint option image on screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.server.table("nfc_patrols").size() == 1 && patrol.findViewById(R.id.checkpointOptionImg) != null
                && patrol.findViewById(R.id.checkpointOptionImg).isShown(), 15000));
        patrol.findViewById(R.id.checkpointOptionImg).performClick();
        AppHost.run(300);
        // The option label is the two string resources joined by " & ", and pick needs the exact
        // text.
        NfcCheckInTest.pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), patrol.getString(R.string.report_nfc_tag_problem) + " & " + patrol.getString(R.string.skip));
        AppHost.run(300);
        NfcCheckInTest.pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tag damaged");
        assertTrue(AppHost.waitFor(() -> AppHost.server.table("nfc_patrol_touches").size() == 1, 15000));
        AppHost.run(1000);
        // With the server stopped, the late touch and its reason cannot be sent right away.
        AppHost.server.stop();
        touch(patrol, "04d1e2f4");
        AlertDialog late = ShadowAlertDialog.getLatestAlertDialog();
        // NfcCheckInTest.dialog joins title and message with "|", so this checks that the title is
        // exactly Late.
        assertTrue(NfcCheckInTest.dialog().startsWith("Late|"));
        ((EditText) shadowOf(late).getView()).setText("Stuck in the lift");
        late.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(3000);
        // The wait allows up to 70000 ms for the queued touch to be sent once the server is back.
        AppHost.server.start(18080);
        assertTrue(AppHost.waitFor(() -> AppHost.server.table("nfc_patrol_touches").size() >= 2, 70000));
        // Index 0 is the skipped checkpoint's touch and index 1 is the late one. The late touch
        // carries the typed reason in its extra field.
        JsonObject t = AppHost.server.table("nfc_patrol_touches").get(1).getAsJsonObject();
        assertEquals("Stuck in the lift", t.get("extra").getAsString());
        assertEquals("Tag damaged", AppHost.server.table("nfc_patrol_touches").get(0).getAsJsonObject().get("extra").getAsString());
        assertTrue(AppHost.server.table("nfc_patrols").get(0).getAsJsonObject().has("ended"));
    }

    /**
     * Puts a lock device with the given serial, MAC and ekey into range through the library's
     * device model. Callers pass the ekey from the server's smartdoors row, so the device's key
     * matches the key the server holds.
     */
    static void inRange(String sn, String mac, String key) {
        com.intelligoo.sdk.LibDevModel d = new com.intelligoo.sdk.LibDevModel();
        d.devSn = sn;
        d.devMac = mac;
        d.eKey = key;
        com.intelligoo.sdk.LibDevModel.putDeviceInRange(d, -50);
    }

    /**
     * Returns the first row under nearContent whose nameTV text starts with the name, or null if
     * none does. Every child must contain a nameTV TextView.
     */
    static android.view.View row(String name) {
        android.view.ViewGroup g = AppHost.current.findViewById(R.id.nearContent);
        for (int i = 0; i < g.getChildCount(); i++) if (((android.widget.TextView) g.getChildAt(i).findViewById(R.id.nameTV)).getText().toString().startsWith(name)) return g.getChildAt(i);
        return null;
    }

    @Test
    public void smartLocksOpenByBluetoothWithAUsageReportAndOnline() throws Exception {
        // Location and Bluetooth permissions, the BLE feature and an enabled adapter are all set
        // before the lock screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        JsonObject d1 = AppHost.server.find("smartdoors", "id_smartdoor", "1"), d2 = AppHost.server.find("smartdoors", "id_smartdoor", "2");
        inRange("SD0001", "C8:FD:19:00:00:01", d1.get("ekey").getAsString());
        inRange("SD0002", "C8:FD:19:00:00:02", d2.get("ekey").getAsString());
        Activity home = AppHost.login("ben@estate.test", "ben123");
        home("onclick_smart_lock");
        assertTrue(AppHost.current instanceof com.leaf.app.iwantto.SmartLockActivity);
        AppHost.run(3000);
        assertTrue(AppHost.waitFor(() -> row("Block A Lobby Door") != null, 15000));
        row("Block A Lobby Door").findViewById(R.id.pressTV).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.server.table("reports").size() > 0, 15000));
        JsonObject rep = AppHost.server.table("reports").get(0).getAsJsonObject();
        assertEquals(1, rep.get("id_smart_lock").getAsInt());
        // The lock screen finishes after opening door 1. AppHost.current is then set back to home
        // so the next home() click lands on the home screen.
        assertTrue(AppHost.waitFor(() -> AppHost.current.isFinishing(), 5000));
        AppHost.current = home;
        home("onclick_smart_lock");
        assertTrue(AppHost.waitFor(() -> row("Pool Gate") != null, 15000));
        row("Pool Gate").findViewById(R.id.pressTV).performClick();
        // Opening the second door must write exactly one smartlock_log row, with the action
        // open_door.
        assertTrue(AppHost.waitFor(() -> AppHost.server.table("smartlock_log").size() == 1, 15000));
        assertEquals("open_door", AppHost.server.table("smartlock_log").get(0).getAsJsonObject().get("action").getAsString());
        AppHost.current = home;
        AppHost.tap(R.id.ewChangeGroupRL);
        // Switches the active group through the group chooser before the admin screen is opened.
        NfcCheckInTest.pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Seri Daun Sports Club");
        AppHost.run(1000);
        home("onclick_panic");
        AppHost.tapText("Smart Lock Admin");
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof com.leaf.app.iwantto.SmartLockAdminActivity && AppHost.screen(AppHost.current).contains("Pool Gate (#2, group 1)"), 15000));
        assertTrue(!AppHost.screen(AppHost.current).contains("not usable"));
    }
}
