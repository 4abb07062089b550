package com.leaf.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.leaf.app.CalendarListActivity;
import com.leaf.app.HandleLeafDomainUrlActivity;
import com.leaf.app.ViewMapActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.view.ViewPDFActivity;
import com.leaf.app.emergency.NearbyEmergencyEventDialog;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.database.AddressDB;
import com.leaf.app.database.DB;
import com.leaf.app.util.Settings;
import com.leaf.app.main.EcoWorldAppTourActivity;
import com.leaf.app.main.GuestActivity;
import com.leaf.app.service.SyncGroupAPI;
import com.leaf.app.settings.JoinGroupRequestActivity;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.appsdk.R;
import com.leaf.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** J1 home jobs, run from the app's start against the cloud replacement server; the helpers serve SettingsJobsTest too. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    public static CloudServer server;

    /** Starts the server on the port the app's strings name, waiting while another run holds it. */
    @Before public void startServer() throws Exception { up(); }
    @After public void stopServer() { server.stop(); server = null; }

    public static void up() throws Exception {
        for (Class<?> c : new Class<?>[]{DB.class, AddressDB.class}) {  // the app's database singletons outlive a test's files
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Settings.clearVariables();
        for (int i = 0; server == null; i++) {
            try { server = new CloudServer(new File("stubs/data")).start(18080); } catch (java.net.BindException e) { if (i > 600) throw e; Thread.sleep(500); }
        }
    }
    public static JsonObject user(int id) { return server.find("users", "id", "" + id); }
    public static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    public static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until the condition holds (the server answers on a background thread). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle(50);
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The next screen the activity starts, of the given type, built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent[] it = new Intent[1];
        await(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), it[0].getComponent().getClassName());
        T a = Robolectric.buildActivity(type, it[0]).setup().get();
        idle(100);  // the screens build their page 60 ms after they start
        return a;
    }

    public static AlertDialog alert() { idle(10); return ShadowAlertDialog.getLatestAlertDialog(); }
    public static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }
    public static void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(10); }
    public static void click(View root, int id) { root.findViewById(id).performClick(); idle(10); }

    /** Clicks the clickable view around the first text that contains the given text. */
    public static java.util.ArrayList<View> texts(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    public static void clickText(View root, String text) {
        View v = texts(root, text).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle(10);
    }

    public static View root(Activity a) { return a.getWindow().getDecorView(); }
    public static View root(Dialog d) { return d.getWindow().getDecorView(); }
    public static boolean shows(View root, String text) { return !texts(root, text).isEmpty(); }

    public static void dump(View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }
    public static String page(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    /** Logs in as the app does (the guest page's form, then the first group sync) and opens the home screen past its splash. */
    public static WelcomeActivity login(String email, String pwd) throws InterruptedException {
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(2600);
        GuestActivity guest = next(splash, GuestActivity.class);
        ((EditText) guest.findViewById(R.id.emailET)).setText(email);
        ((EditText) guest.findViewById(R.id.pwdET)).setText(pwd);
        click(guest.getWindow().getDecorView(), R.id.loginbtn);
        Intent[] it = new Intent[1];
        await(() -> (it[0] = shadowOf(guest).getNextStartedActivity()) != null);
        SyncGroupAPI.startSynchronous(guest);
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(3100);
        next(home, EcoWorldAppTourActivity.class);
        return home;
    }

    @Test public void homeShowsTourGridMenuBirthdayAndAutostartPrompt() throws Exception {
        String today = new SimpleDateFormat("MM-dd").format(new Date());
        user(1).addProperty("dob", "1985-" + today);
        user(1).addProperty("birthday_wish_image_url", "http://127.0.0.1:18080/upload/birthday.png");
        server.table("users").add(json("{id:5,name:'Dan Newcomer',email:'dan@estate.test',password:'dan123'}"));
        server.find("groups", "id", "1").getAsJsonArray("requests").add(5);
        ShadowBuild.setManufacturer("xiaomi");
        WelcomeActivity home = login("admin@estate.test", "admin123");
        AlertDialog autostart = alert();
        assertTrue(message(autostart).contains("Xiaomi"));
        press(autostart, AlertDialog.BUTTON_NEUTRAL);
        Intent guide = shadowOf(home).getNextStartedActivity();
        assertTrue(page(guide.getDataString()).contains("Autostart"));
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.close_img) != null);
        home.getWindow().getDecorView().findViewWithTag("onclick_calendar").performClick();
        next(home, CalendarListActivity.class);
        click(home.getWindow().getDecorView(), R.id.topImageBtn);
        next(home, SettingsActivity.class);
        click(home.getWindow().getDecorView(), R.id.topImageBtn2);
        clickText(home.getWindow().getDecorView(), home.getString(R.string.join_group_request) + " (1)");
        next(home, JoinGroupRequestActivity.class);
    }

    @Test public void calendarListsTheServersEventsAndOpensOne() throws Exception {
        WelcomeActivity home = login("ben@estate.test", "ben123");
        root(home).findViewWithTag("onclick_calendar").performClick();
        CalendarListActivity list = next(home, CalendarListActivity.class);
        click(root(list), R.id.pasttab);
        await(() -> shows(root(list), "Community gotong-royong"));
        clickText(root(list), "Community gotong-royong");
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("calendareventid", 0));
    }

    @Test public void policeContactsAreListedToCallAndCopy() throws Exception {
        WelcomeActivity home = login("ben@estate.test", "ben123");
        root(home).findViewWithTag("onclick_police_bantuan").performClick();
        Dialog police = ShadowDialog.getLatestDialog();
        await(() -> shows(root(police), "Patrol Unit Sgt. Ravi"));
        assertTrue(!shows(root(police), "Management Office"));
        clickText(root(police), "Patrol Unit Sgt. Ravi");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "0123456780");
        assertEquals("tel:0123456780", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test public void mapShowsFriendsHomeAndEventsAndSavesTheLocation() throws Exception {
        user(2).addProperty("friends", "3");
        user(3).addProperty("friends", "2");
        user(3).addProperty("lastlocation", "3.1076,101.6071,5");
        server.table("emergency_events").add(json("{id:7,userid:3,lat:'3.1090',lng:'101.6090',msg:'Burglar',date:'2026-01-01 10:00:00'}"));
        server.table("stores").add(json("{id:9,name:'Daun Mart',desc:'Groceries',lat:3.1068,lng:101.6058}"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.1071);
        fix.setLongitude(101.6066);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        WelcomeActivity home = login("ben@estate.test", "ben123");
        home.onNewIntent(new Intent().putExtra("type", "nearby"));
        ViewMapActivity map = next(home, ViewMapActivity.class);
        await(() -> map.eventMarkers != null && map.eventMarkers.containsKey(7) && user(2).has("lastlocation"));
        assertTrue(map.visibleFriendsMarkers.containsKey(3) && map.storeMarkers.containsKey(9));
        assertEquals(View.VISIBLE, map.findViewById(R.id.gohomeBtn).getVisibility());
        assertEquals("3.1071,101.6066,8.0", user(2).get("lastlocation").getAsString());
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapfragment);
        GoogleMap[] gm = new GoogleMap[1];
        fragment.getMapAsync(m -> gm[0] = m);
        idle(10);
        Dialog nearby = ShadowDialog.getLatestDialog();  // "nearby" opens the events at once
        nearby.dismiss();
        Marker event = map.eventMarkers.get(7);
        event.showInfoWindow();
        android.graphics.Point p = gm[0].getProjection().toScreenLocation(event.getPosition());
        float y = p.y - 60 * app.getResources().getDisplayMetrics().density;
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, y, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, y, 0));
        idle(10);
        assertTrue(nearby instanceof NearbyEmergencyEventDialog && nearby.isShowing());
    }

    @Test public void browserOpensCloudPagesAndVendorLinksAreRouted() throws Exception {
        user(1).addProperty("settings_show_integration", 1);
        WelcomeActivity home = login("admin@estate.test", "admin123");
        click(root(home), R.id.topImageBtn);
        SettingsActivity settings = next(home, SettingsActivity.class);
        clickText(root(settings), settings.getString(R.string.third_party_integration));
        WebBrowserActivity browser = next(settings, WebBrowserActivity.class);
        String url = shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url.startsWith("http://127.0.0.1:18080/app-login.php?"));
        String next = page(url).replaceAll("(?s).*url=([^']*)'.*", "$1").replace("&amp;", "&");
        assertTrue(page(next).contains("Accounts linked to Aisha Admin"));
        click(root(browser), R.id.topImageBtn);
        assertTrue(browser.isFinishing());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/guide/manual.pdf"));
        HandleLeafDomainUrlActivity handler = Robolectric.buildActivity(HandleLeafDomainUrlActivity.class, link).setup().get();
        WebBrowserActivity pdf = Robolectric.buildActivity(WebBrowserActivity.class, shadowOf(handler).getNextStartedActivity()).create().get();
        Intent viewer = shadowOf(pdf).getNextStartedActivity();
        assertEquals(ViewPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(handler.isFinishing());
        link.setData(Uri.parse("https://store.vendor.example/9/3"));
        Intent store = shadowOf(Robolectric.buildActivity(HandleLeafDomainUrlActivity.class, link).setup().get()).getNextStartedActivity();
        assertEquals(3, store.getIntExtra("productid", 0));
    }
}
