/*
 * Tests the jobs reached from the home screen under Robolectric: each test seeds or edits rows in
 * the shared server's tables, logs in, then taps views and waits through until for the screen,
 * dialog or started intent it expects. The static helpers find views by text, climb to the
 * clickable view, read the latest alert and fetch pages from the local server, and are public for
 * use by other tests. The screen under test is tracked in the shared current field, which some
 * tests set back to the home screen by hand before the next step.
 */
package com.leaf.app.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.leaf.app.AppRunner;
import com.leaf.app.CalendarListActivity;
import com.leaf.app.HandleLeafDomainUrlActivity;
import com.leaf.app.ViewMapActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.emergency.NearbyEmergencyEventDialog;
import com.leaf.app.main.EcoWorldAppTourActivity;
import com.leaf.app.news.NewsActivity;
import com.leaf.app.settings.JoinGroupRequestActivity;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.app.view.ViewPDFActivity;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static com.leaf.app.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1 home jobs from the app's start against the cloud replacement server; its helpers serve SettingsJobsTest too. */
@RunWith(AppRunner.class)
public class HomeJobsTest {
    /**
     * Starts the server; another run on this machine may hold the app's port for a while. A request that fails three
     * times makes the app ask an outside host for a backup address: startServer gives it the same server.
     */
    @Before public void up() throws Exception {
        // Retries every 500 ms while the port is taken and rethrows the BindException once i
        // passes 600, about five minutes of waiting.
        for (int i = 0; server == null; i++) try { startServer(); } catch (java.net.BindException e) { if (i > 600) throw e; Thread.sleep(500); }
    }

    @After public void down() { stopServer(); }

    /**
     * Ids are looked up as strings; tests add properties to the returned row before logging in so
     * the app reads them.
     */
    public static JsonObject user(int id) { return server.find("users", "id", "" + id); }
    public static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }
    /**
     * A failure message carries screen(current), or is empty with no current screen; the limit is
     * 20000.
     */
    public static void until(BooleanSupplier c) { assertTrue(current == null ? "" : screen(current), waitFor(c, 20000)); }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T reach(Class<T> c) {
        // The unchecked cast holds because the wait proved current is an instance of c.
        until(() -> c.isInstance(current));
        T a = (T) current;
        run(200);  // screens build their page a little after they start
        return a;
    }

    public static View root(Dialog d) { return d.getWindow().getDecorView(); }
    /**
     * Returns null when no AlertDialog has been shown.
     */
    public static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }
    public static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }
    public static void press(AlertDialog d, int which) { d.getButton(which).performClick(); ShadowLooper.idleMainLooper(); }

    /** The views showing the text (or containing it), visible ones only. */
    public static ArrayList<View> texts(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches text as a case-insensitive substring, so a label is found inside longer
        // text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    public static boolean shows(View root, String text) { return !texts(root, text).isEmpty(); }

    /** Taps the clickable view around the first view showing the text, in a dialog or a screen. */
    public static void tapIn(View root, String text) {
        // Throws if nothing shows the text; the climb stops at the first ancestor with a click
        // listener.
        View v = texts(root, text).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();  // an intent without a screen stays for the test to read
    }

    public static String page(String url) throws Exception {
        // Reads the whole response as UTF-8; tests use it on the local server's pages and on a
        // link the app starts.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    @Test public void homeShowsTourGridMenuBirthdayAndAutostartPrompt() throws Exception {
        // A date of birth matching today's month and day, with a birthday image on the local
        // server.
        user(1).addProperty("dob", "1985-" + new SimpleDateFormat("MM-dd").format(new Date()));
        user(1).addProperty("birthday_wish_image_url", "http://127.0.0.1:18080/upload/birthday.png");
        // A new user with a pending request in group 1 makes the home menu show the join request
        // entry with a count of one.
        server.table("users").add(json("{id:5,name:'Dan Newcomer',email:'dan@estate.test',password:'dan123'}"));
        server.find("groups", "id", "1").getAsJsonArray("requests").add(5);
        // The manufacturer set here is what the autostart prompt is expected to name.
        ShadowBuild.setManufacturer("xiaomi");
        WelcomeActivity home = login("admin@estate.test", "admin123");
        assertTrue(opened.stream().anyMatch(a -> a instanceof EcoWorldAppTourActivity));
        AlertDialog autostart = alert();
        assertTrue(message(autostart).contains("Xiaomi"));
        // The neutral button starts a link, whose page is fetched to check it mentions Autostart.
        press(autostart, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(page(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()).contains("Autostart"));
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.close_img) != null);
        tap(R.id.topImageBtn2);
        tapText(home.getString(R.string.join_group_request) + " (1)");
        reach(JoinGroupRequestActivity.class);
        // current is set back to the home screen so the next taps start from it again.
        current = home;
        home.getWindow().getDecorView().findViewWithTag("onclick_calendar").performClick();
        reach(CalendarListActivity.class);
        current = home;
        tap(R.id.topImageBtn);
        reach(SettingsActivity.class);
    }

    @Test public void calendarListsTheServersEventsAndOpensOne() {
        login("ben@estate.test", "ben123").getWindow().getDecorView().findViewWithTag("onclick_calendar").performClick();
        CalendarListActivity list = reach(CalendarListActivity.class);
        tap(R.id.pasttab);
        until(() -> shows(list.getWindow().getDecorView(), "Community gotong-royong"));
        tapIn(list.getWindow().getDecorView(), "Community gotong-royong");
        assertEquals(1, reach(NewsActivity.class).getIntent().getIntExtra("calendareventid", 0));
    }

    @Test public void calendarWithMoreEventsThanOnePageOpens() {
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(1);
        // Events from tomorrow, one per day with ids 100 to 159, so Meeting 0 comes first and
        // Meeting 59 last.
        for (int i = 0; i < 60; i++)  // upcoming by date, so the newest ids sit on later pages
            server.table("calendar_events").add(json("{id:" + (100 + i) + ",id_group:1,title:'Meeting " + i + "',content:'',images_filename:'',date:'2026-01-01 10:00:00',start_date:'"
                    + day.plusDays(i) + "',end_date:'" + day.plusDays(i) + "',start_time:'08:00:00',end_time:'09:00:00',chat_enabled:0,notification_enabled:0}"));
        login("ben@estate.test", "ben123").getWindow().getDecorView().findViewWithTag("onclick_calendar").performClick();
        CalendarListActivity list = reach(CalendarListActivity.class);
        until(() -> shows(list.getWindow().getDecorView(), "Meeting 0"));
        // After further run time the list must still hold only its first page.
        run(1000);
        assertTrue(shows(list.getWindow().getDecorView(), "Meeting 0"));
        assertFalse(shows(list.getWindow().getDecorView(), "Meeting 59"));  // later pages load on scrolling
    }

    @Test public void policeContactsAreListedToCallAndCopy() {
        WelcomeActivity home = login("ben@estate.test", "ben123");
        home.getWindow().getDecorView().findViewWithTag("onclick_police_bantuan").performClick();
        Dialog police = ShadowDialog.getLatestDialog();
        until(() -> shows(root(police), "Polis Bantuan Patrol"));
        // Only the patrol contacts are listed in this dialog, not the management office.
        assertFalse(shows(root(police), "Management Office"));
        tapIn(root(police), "Polis Bantuan Patrol");
        // Tapping a contact opens a second dialog; tapping its number must start a tel: intent.
        tapIn(root(ShadowDialog.getLatestDialog()), "60378001299");
        assertEquals("tel:60378001299", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test public void mapShowsFriendsHomeStoresAndEventsAndSavesTheLocation() {
        // Users 2 and 3 are each other's friends, and user 3 has a last location, so user 3 is
        // expected among the visible friend markers.
        user(2).addProperty("friends", "3");
        user(3).addProperty("friends", "2");
        user(3).addProperty("lastlocation", "3.1076,101.6071,5");
        server.table("emergency_events").add(json("{id:7,userid:3,lat:'3.1090',lng:'101.6090',msg:'Burglar',date:'2026-01-01 10:00:00'}"));
        server.table("stores").add(json("{id:9,name:'Daun Mart',desc:'Groceries',lat:3.1068,lng:101.6058}"));
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions and a GPS fix are given so the map can take and save the user's own
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.1071);
        fix.setLongitude(101.6066);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The nearby intent extra makes the home screen open the map and show the events dialog at
        // once.
        login("ben@estate.test", "ben123").onNewIntent(new Intent().putExtra("type", "nearby"));
        ViewMapActivity map = reach(ViewMapActivity.class);
        until(() -> map.eventMarkers != null && map.eventMarkers.containsKey(7) && user(2).has("lastlocation"));
        assertTrue(map.visibleFriendsMarkers.containsKey(3) && map.storeMarkers.containsKey(9));
        assertEquals(View.VISIBLE, map.findViewById(R.id.gohomeBtn).getVisibility());
        // The fix is saved to the server as latitude, longitude and accuracy, the float accuracy
        // printing as 8.0.
        assertEquals("3.1071,101.6066,8.0", user(2).get("lastlocation").getAsString());
        Dialog nearby = ShadowDialog.getLatestDialog();  // "nearby" opens the events at once
        nearby.dismiss();
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapfragment);
        GoogleMap[] gm = new GoogleMap[1];
        // The map arrives through a callback, so it is read into an array after the run call.
        fragment.getMapAsync(m -> gm[0] = m);
        run(50);
        Marker event = map.eventMarkers.get(7);
        event.showInfoWindow();
        android.graphics.Point p = gm[0].getProjection().toScreenLocation(event.getPosition());
        // The touch point is 60 dp above the marker's screen point, converted with the display
        // density.
        float y = p.y - 60 * app.getResources().getDisplayMetrics().density;
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, y, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, y, 0));
        run(50);
        // The dismissed dialog object must be showing again after the touch.
        assertTrue(nearby instanceof NearbyEmergencyEventDialog && nearby.isShowing());
    }

    @Test public void browserOpensCloudPagesAndVendorLinksAreRouted() throws Exception {
        // The integration entry shows in settings only with this flag set on the user.
        user(1).addProperty("settings_show_integration", 1);
        login("admin@estate.test", "admin123");
        tap(R.id.topImageBtn);
        SettingsActivity settings = reach(SettingsActivity.class);
        tapText(settings.getString(R.string.third_party_integration));
        WebBrowserActivity browser = reach(WebBrowserActivity.class);
        String url = shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url.startsWith("http://127.0.0.1:18080/app-login.php?"));
        // Pulls the address quoted after url= in the login page and turns its &amp; back into &,
        // then fetches that page.
        String next = page(url).replaceAll("(?s).*url=([^']*)'.*", "$1").replace("&amp;", "&");
        assertTrue(page(next).contains("Accounts linked to Aisha Admin"));
        tap(R.id.topImageBtn);
        // The top button here closes the browser.
        assertTrue(browser.isFinishing());

        // The viewer is not opened here: it would fetch the vendor's file from outside this machine.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/guide/manual.pdf"));
        HandleLeafDomainUrlActivity handler = Robolectric.buildActivity(HandleLeafDomainUrlActivity.class, link).setup().get();
        // The link handler hands the PDF address to the browser, which must pass it to the PDF
        // viewer.
        WebBrowserActivity pdf = Robolectric.buildActivity(WebBrowserActivity.class, shadowOf(handler).getNextStartedActivity()).create().get();
        assertEquals(ViewPDFActivity.class.getName(), shadowOf(pdf).getNextStartedActivity().getComponent().getClassName());
        assertTrue(handler.isFinishing());
        link.setData(Uri.parse("https://store.vendor.example/9/3"));
        // For a store link the last path segment becomes the product id: /9/3 gives 3.
        Intent store = shadowOf(Robolectric.buildActivity(HandleLeafDomainUrlActivity.class, link).setup().get()).getNextStartedActivity();
        assertEquals(3, store.getIntExtra("productid", 0));
    }
}
