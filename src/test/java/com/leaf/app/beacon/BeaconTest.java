/*
 * Tests the beacon jobs that begin on the home screen. Logging in makes the app ask for
 * BluetoothService. The test builds that service from the recorded start intent and takes the
 * RangeNotifier it registered with the AltBeacon BeaconManager. Hand-built beacons are then fed to
 * that notifier as if the radio had ranged them. setUp gives the device Bluetooth LE and media
 * durations. Results are checked in the app's screens and dialogs, its notifications, and the
 * local server's tables and XMPP messages.
 */
package com.leaf.app.beacon;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.AppRunner;
import com.leaf.appsdk.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 job 3: the home screen starts the beacon service; beacons the radio ranges reach its RangeNotifier. */
@RunWith(AppRunner.class)
public class BeaconTest {
    /**
     * Read by the tests through RuntimeEnvironment; used for package-manager shadows,
     * started-service intents and system services.
     */
    Application app;
    /**
     * Kept so that tearDown can destroy the service that login() created.
     */
    ServiceController<BluetoothService> service;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // The device is given the Bluetooth LE feature and an enabled default adapter before the
        // app runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every MediaPlayer source is reported as 500 ms long with no preparation delay, so
        // Robolectric's player accepts any data source the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        // Null when a test failed before login() built the service.
        if (service != null) service.destroy();
        AppHost.stopServer();
    }

    /** Logs in; the system creates the service the home screen started and ranging begins. */
    RangeNotifier login() {
        AppHost.login("ben@estate.test", "ben123");
        // The loop below has an empty body: its condition pops started-service intents until it
        // finds one for BluetoothService or the queue is empty (i becomes null).
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null && !i.getComponent().getClassName().equals(BluetoothService.class.getName())) ;
        // Fails when the home screen never asked to start BluetoothService.
        assertTrue(i != null);
        // Flags 0 and start id 1 match a first start by the system.
        service = Robolectric.buildService(BluetoothService.class, i).create().startCommand(0, 1);
        // If several notifiers are registered, this takes whichever the set's iterator returns
        // first.
        return BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next();
    }

    /** The radio ranges one beacon of the estate (rssi against its 1 m power gives the distance). */
    static void ranged(RangeNotifier n, String major, int rssi) {
        // The distance calculator is a static of Beacon. Setting it on every call makes the
        // distance derived from rssi and txPower the same in every test.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        // The major selects the estate beacon: the tests use "100" for the gate and "200" for the
        // store. txPower -59 is the beacon's power at 1 m, against which rssi is compared.
        Beacon b = new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2(major).setId3("1").setRssi(rssi).setTxPower(-59).build();
        n.didRangeBeaconsInRegion(Collections.singletonList(b), new Region("myRangingUniqueId", null, null, null));
    }

    /**
     * Returns the view tagged beaconid1 in the latest dialog, but only while that dialog is
     * showing. Otherwise it returns null, so waitFor keeps polling.
     */
    static View gate() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView().findViewWithTag("beaconid1");
    }

    /**
     * Walks the tree depth-first and joins each TextView's text followed by a newline, so
     * contains() can match one line. A TextView's own children are not visited.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void gateBeaconInRangeOpensTheGateAndTellsTheGuard() throws Exception {
        // XMPP is started before login and connected after it, so the app's chat connection exists
        // before the gate beacon is ranged.
        AppHost.startXmpp();
        RangeNotifier n = login();
        AppHost.connectXmpp();
        java.util.concurrent.BlockingQueue<String> told = new java.util.concurrent.LinkedBlockingQueue<>();
        // User 4's phone collects into `told` every message it receives, so the guard's
        // notification can be checked later.
        org.jivesoftware.smack.tcp.XMPPTCPConnection guard = AppHost.xmppPhone(4, told); // the guard house's phone
        ranged(n, "100", -50);
        // waitFor returns false on timeout, so the assertion fails rather than hangs.
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof BeaconOpenGatePopupActivity && gate() != null, 20000));
        assertTrue(texts(gate()).contains("Main Gate Entry"));
        gate().performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.server.table("gate_openings").size() == 1, 20000));
        JsonObject o = AppHost.server.table("gate_openings").get(0).getAsJsonObject();
        // The opening must be recorded for Ben (user 2) and sent to guard 1.
        assertEquals(2, o.get("userid").getAsInt());
        assertEquals(1, o.get("guardid").getAsInt());
        // The popup activity finishes itself once the gate has been opened.
        assertTrue(AppHost.waitFor(AppHost.current::isFinishing, 20000));
        assertTrue(AppHost.receives(told, "opengate-beacon"));
        guard.disconnect();
    }

    @Test
    public void storeBeaconInRangeShowsItsAdvert() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8×8 image of the default (black) pixels, encoded as PNG, so the app downloads a
        // decodable advert photo.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        AppHost.server.uploads.put("advert-1.png", png.toByteArray()); // the store's advert photo
        RangeNotifier n = login();
        ranged(n, "200", -62);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The history must hold exactly "detected" then "published" before the notification is
        // used; actions() keeps the trailing comma.
        assertTrue(AppHost.waitFor(() -> advert(nm) != null && actions().equals("detected,published,"), 20000));
        android.app.PendingIntent open = advert(nm).contentIntent;
        // Sending the content intent acts like tapping the notification.
        open.send();
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof BeaconAdvertisementPopupActivity && ShadowDialog.getLatestDialog() != null, 20000));
        View ad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Daun Fresh Mart\nFresh durians today, 10% off", ((TextView) ad.findViewById(R.id.desctv)).getText().toString());
        ad.findViewById(R.id.addToCartBtn).performClick();
        // Waits for the quantity dialog of the product page and for five history actions in total.
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof com.leaf.app.store.ViewStoreProductActivity && ShadowDialog.getLatestDialog().findViewById(R.id.quantityET) != null && ShadowDialog.getLatestDialog().isShowing() && actions().split(",").length == 5, 20000));
        // The first argument prints the actual action list if the check fails.
        assertTrue(actions(), actions().startsWith("detected,published,notification_clicked,") && actions().contains("addtocart") && actions().contains("closed"));
        ShadowDialog.getLatestDialog().findViewById(R.id.submitbtn).performClick(); // the quantity dialog: 1, then self pickup
        // The option tagged "pickup" is chosen before the dialog is submitted a second time.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("pickup").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submitbtn).performClick();
        // String.valueOf turns a missing cart row (null) into "null", so the check keeps polling
        // instead of throwing.
        assertTrue(AppHost.waitFor(() -> String.valueOf(com.leaf.app.database.DB.getInstance(app).queryDBFor1Item("SELECT items FROM cart WHERE storeid = 1")).contains("\"productid\":103"), 5000));
        open.send(); // the advert again: More info opens the product
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof BeaconAdvertisementPopupActivity && ShadowDialog.getLatestDialog().findViewById(R.id.moreInfoBtn) != null, 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.moreInfoBtn).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof com.leaf.app.store.ViewStoreProductActivity && actions().contains("moreinfo"), 20000));
    }

    /**
     * Finds the notification titled with the store's name; returns null until the app has posted
     * it.
     */
    static android.app.Notification advert(NotificationManager nm) {
        for (android.app.Notification a : shadowOf(nm).getAllNotifications()) if ("Daun Fresh Mart".equals(a.extras.getString(android.app.Notification.EXTRA_TITLE))) return a;
        return null;
    }

    /**
     * Joins the server's advert_history actions in table order, each followed by a comma; an empty
     * table gives "".
     */
    static String actions() {
        StringBuilder b = new StringBuilder();
        for (com.google.gson.JsonElement e : AppHost.server.table("advert_history")) b.append(e.getAsJsonObject().get("action").getAsString()).append(',');
        return b.toString();
    }

    @Test
    public void beaconSettingsTurnOffTheGatePopupAndListNearbyBeacons() {
        RangeNotifier n = login();
        // The top image button opens the screen whose list includes "Bluetooth settings".
        AppHost.tap(R.id.topImageBtn);
        assertTrue(AppHost.waitFor(() -> AppHost.screen(AppHost.current).contains("Bluetooth settings"), 20000));
        AppHost.tapText("Bluetooth settings");
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof BeaconSettingsActivity && AppHost.screen(AppHost.current).contains("Open gates"), 20000));
        // Tapping the toggle's text turns the gate popup off before the gate beacon is ranged.
        AppHost.tapText(app.getString(R.string.enable_beacon_opengate));
        ranged(n, "100", -50);
        // The settings list shows the distance that the static calculator derives from rssi -50
        // against txPower -59, with two decimals.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(AppHost.current).contains("Distance: 0.19m"), 20000));
        assertTrue(AppHost.current instanceof BeaconSettingsActivity); // no gate popup was started
    }
}
