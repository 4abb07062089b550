/*
 * Robolectric tests that drive the app's property screens against a local test server: house
 * residents and tenants, property info pages, vacant-possession appointments, home-service
 * requests with their push notification, and application forms. Before each test the server is
 * started and a resident is logged in; after it the server is stopped. Steps work through
 * on-screen text and view tags. The helpers find a view by the text it contains, climb to a
 * clickable ancestor, click it, then wait with until, which keeps the app running until a
 * condition holds. Results are checked on screen and in the server's tables through row or
 * server.find. The shared current activity is reassigned by hand whenever a test returns to an
 * earlier screen, because the waits and the failure messages read it.
 */
package com.leaf.app.property;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.iwantto.house.*;
import com.leaf.app.service.MyFirebaseMessagingService;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;

import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.DateFormItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.leaf.app.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import static com.leaf.app.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class PropertyJobsTest {
    /**
     * The application context, used only to resolve string resources so that the expected texts
     * match the app's own wording.
     */
    Context app = RuntimeEnvironment.getApplication();
    /**
     * The screen reached after login; tapTag always looks for its tagged buttons here, whatever
     * screen is current.
     */
    Activity home;

    @Before
    public void up() throws Exception {
        // The server must be running before login, because logging in talks to it.
        startServer();
        home = login("ben@estate.test", "ben123");
    }

    @After
    public void down() { stopServer(); }

    @Test
    public void housesMembersTenantsAndOwnerDetails() {
        Activity houses = tapTag("onclick_my_property");
        assertTrue(houses instanceof MyHousesActivity);
        click(houses, "A-01-01");
        // Tapping a house opens a chooser dialog; this picks the option for updating residents or
        // status, which leads to the single-house screen.
        click(dialog(), app.getString(R.string.update_x_or_status, app.getString(R.string.resident)));
        // Waits both for the screen type and for a member's name, so the members list has been
        // loaded from the server before anything is changed.
        until(() -> current instanceof OneHouseActivity && has(current.getWindow().getDecorView(), "Ben Tan"));
        Activity one = current;
        // Toggles the for-rent box; after the save the server row for house 1 must hold forrent 1,
        // and row keeps polling until it does.
        one.findViewById(R.id.forrentCB).performClick();
        click(one, app.getString(R.string.save).toUpperCase());
        until(() -> row("house_details", "id_house", 1).get("forrent").getAsInt() == 1);

        click(one, app.getString(R.string.add_x, app.getString(R.string.tenant)));
        Dialog d = dialog();
        // The first save is made with the tenant form still empty, so the app must raise the
        // required-field alert for the rental start date before anything is stored.
        d.findViewById(R.id.topRightBtn).performClick();
        assertTrue(alert().contains(app.getString(R.string.x_is_required, app.getString(R.string.rental_start_date))));
        ((EditTextFormItem) field(one, "nameET")).setValue("Tina Tenant");
        ((DateFormItem) field(one, "rentStartDateET")).setValue("2027-01-01");
        ((DateFormItem) field(one, "rentEndDateET")).setValue("2027-12-31");
        // Second save, after the name and the rent dates have been set through the form items'
        // private fields. row then waits until the new member appears, and its stored rent end
        // must equal the date entered.
        d.findViewById(R.id.topRightBtn).performClick();
        assertEquals("2027-12-31", row("house_members", "name", "Tina Tenant").get("tenant_rent_end").getAsString());
    }

    @Test
    public void aPhotoReturnedToARecreatedHouseLeavesItUsable() throws Exception {
        // The camera permission is granted up front, so the take-photo choice goes straight to the
        // camera instead of stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Activity houses = tapTag("onclick_my_property");
        click(houses, "A-01-01");
        click(dialog(), app.getString(R.string.update_x_or_status, app.getString(R.string.resident)));
        until(() -> current instanceof OneHouseActivity && has(current.getWindow().getDecorView(), "Ben Tan"));
        Activity one = current;
        click(one, app.getString(R.string.add_x, app.getString(R.string.tenant)));
        click(dialog(), app.getString(R.string.ic_passport_photo));
        click(dialog(), app.getString(R.string.take_photo));
        Activity again = takePhoto(one, true); // the screen is recreated, e.g. rotated, while the camera app is open
        // Passes only when the recreated house screen has shown its members again and is not
        // closing, so the returned photo left a working screen.
        until(() -> has(again.getWindow().getDecorView(), "Ben Tan") && !again.isFinishing());
    }

    /**
     * Reads a private field by reflection from the object's own class only, so a field declared in
     * a superclass throws NoSuchFieldException, which is rethrown unchecked.
     */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void propertyInfoPurchaserAndContacts() {
        Activity houses = tapTag("onclick_my_property");
        // Each pair is an option in the house's chooser and a text that must appear on the screen
        // that option opens.
        String[][] views = {{app.getString(R.string.property_info_progress), "Condominium"}, {app.getString(R.string.contact_info), "Bank Daun Berhad"},
                {app.getString(R.string.purchaser_profile), "850101-10-5521"}};
        for (String[] v : views) {
            // current is reset to the list before each pass, so the wait below only ends once a
            // new screen has actually opened.
            current = houses;
            click(houses, "A-01-01");
            click(dialog(), v[0]);
            until(() -> current != houses);
            // On failure the message holds screen(current), which shows what the opened screen
            // really displays.
            assertTrue(screen(current), has(current.getWindow().getDecorView(), v[1]));
        }
    }

    @Test
    public void bookAndCancelVpAppointment() {
        tapTag("onclick_vp_appointment");
        until(() -> current instanceof MakeHouseAppointmentActivity);
        // The appointments list was opened on the way to the booking screen; it is taken from the
        // opened history so the test can come back to it later.
        Activity list = opened.stream().filter(x -> x instanceof HouseAppointmentsActivity).findFirst().get();
        Activity make = current;
        // With a null title the date field is looked up from the screen's root. Picking today,
        // zero days ahead, must be refused with an alert.
        pickDate(make.getWindow().getDecorView(), null, 0);
        assertTrue(alert().length() > 0);
        // Three days ahead is accepted, and the booking screen then loads the free time slots.
        pickDate(make.getWindow().getDecorView(), null, 3);
        until(() -> has(make.getWindow().getDecorView(), app.getString(R.string.available)));
        click(make, String.format(app.getString(R.string.time_x_to_y), "09:00", "10:00"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the booking is confirmed, the booking screen closes itself; only after that is the
        // stored appointment checked.
        until(make::isFinishing);
        JsonObject a = row("house_appointments", "id_house", 1);
        assertEquals("pending", a.get("status").getAsString());
        // The list does not refresh by itself; making it current and resuming it by hand makes it
        // reload and show the new pending status.
        current = list;
        resume(list);
        until(() -> has(list.getWindow().getDecorView(), app.getString(R.string.status) + ": " + app.getString(R.string.pending)));
        click(list, "Vacant possession (key collection)");
        click(dialog(), app.getString(R.string.cancel));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the status of the appointment row fetched earlier until the cancel has reached the
        // server.
        until(() -> a.get("status").getAsString().equals("canceled"));
    }

    @Test
    public void requestHomeServiceFollowAndNotification() throws Exception {
        Activity req = tapTag("onclick_home_service");
        until(() -> has(req.getWindow().getDecorView(), "Aircond servicing"));
        click(req, "Aircond servicing");
        Dialog d = dialog();
        // Submitting with no date must produce exactly the required-datetime alert, and alert()
        // closes it so that the form can be filled in.
        d.findViewById(R.id.topRightBtn).performClick();
        assertEquals(app.getString(R.string.x_is_required, app.getString(R.string.datetime)), alert());
        pickDate(d, app.getString(R.string.datetime), 2);
        input(d, app.getString(R.string.remark), "Bedroom unit leaks");
        d.findViewById(R.id.topRightBtn).performClick();
        until(() -> server.find("home_service_requests", "remark", "Bedroom unit leaks") != null);
        JsonObject q = server.find("home_service_requests", "remark", "Bedroom unit leaks");
        // After the request is stored, a confirmation alert comes up; its positive button leads to
        // the user's requests.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> has(req.getWindow().getDecorView(), app.getString(R.string.my_requests)));

        Bundle b = new Bundle();
        // The key-value pairs of a status-update push for the stored request, carrying its server
        // id. They go into a Bundle, which is how RemoteMessage is built here.
        String[][] push = {{"type", "home_service_request_update"}, {"id_home_service_request", q.get("id").getAsString()}, {"id_group", "1"},
                {"group_name", "Seri Daun Residences"}, {"service_name", "Aircond servicing"}, {"status", "pending"}, {"comment", ""}, {"randomid", "r1"}};
        for (String[] kv : push) b.putString(kv[0], kv[1]);
        // The message is fed straight to a freshly created messaging service, as if it had arrived
        // from Firebase.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        // Picks the posted notification whose text names the service; the "" + prefix turns a
        // missing text into "null" instead of throwing.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .filter(x -> ("" + x.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Aircond servicing")).findFirst().get();
        // Firing the notification's content intent must open the user's request screen.
        n.contentIntent.send();
        until(() -> current instanceof MyHomeServiceRequestActivity);
        Activity mine = current;
        // The screen opened just before the request screen must show the group name from the push
        // as its subtitle.
        assertEquals("Seri Daun Residences", ((TextView) opened.get(opened.size() - 2).findViewById(R.id.twoTitle_subtitle)).getText().toString());
        until(() -> has(mine.getWindow().getDecorView(), app.getString(R.string.status) + ": " + app.getString(R.string.pending)));
        click(mine, "Aircond servicing");
        click(dialog(), app.getString(R.string.cancel));
        until(() -> q.get("status").getAsString().equals("canceled") && has(mine.getWindow().getDecorView(), app.getString(R.string.canceled)));
    }

    @Test
    public void submitApplicationForms() throws Exception {
        Activity forms = tapTag("onclick_application_form");
        until(() -> has(forms.getWindow().getDecorView(), "Renovation application"));
        click(forms, "Renovation application");
        until(() -> current instanceof WebBrowserActivity);
        // The browser screen gets a login URL in its "theurl" extra; the page itself sits in that
        // URL's redirect parameter.
        Uri login = Uri.parse(current.getIntent().getStringExtra("theurl"));
        // The session id and user id are appended, so the plain HTTP calls below are accepted
        // without the browser.
        String page = login.getQueryParameter("redirect") + "&userid=" + Settings.userid + "&sessionid=" + Settings.sessionid;
        assertTrue(http(page, null).contains("Contractor"));
        // Posts with the start date empty and the works field missing, so the server must name
        // both in its error; the next call fills in both and is accepted.
        assertTrue(http(page, "submit=1&f0=Kong+Renovation&f1=").contains("Please fill in: Start date, Works"));
        assertTrue(http(page, "submit=1&f0=Kong+Renovation&f1=2025-03-01&f2=Kitchen+tiles").contains("submitted"));
        // The browser is closed and the forms list is resumed by hand, so it reloads and lists the
        // new submission.
        current.finish();
        current = forms;
        resume(forms);
        until(() -> has(forms.getWindow().getDecorView(), app.getString(R.string.my_submissions)));

        click(forms, "Register household members");
        until(() -> current instanceof OneHouseActivity);
    }

    // --- helpers ---

    Activity tapTag(String tag) {
        // The screen in front before the tap; the wait ends when another screen has taken its
        // place.
        Activity from = current;
        home.getWindow().getDecorView().findViewWithTag(tag).performClick();
        until(() -> current != from);
        // Gives the new screen 1.5 s of app time to load its data before the caller inspects it.
        run(1500);
        return current;
    }

    /** The screen comes back to the front. */
    static void resume(Activity a) {
        // current is set before onResume runs, so the waits that follow look at this screen.
        current = a;
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    /** Runs the app until the condition holds, for up to 40 s of real time (the server answers on other threads). */
    static void until(java.util.function.BooleanSupplier c) {
        // The deadline is fixed once. Each pass lets the app run for up to 500 ms, and the
        // assertion fails with the current screen's contents once 40 s have passed without the
        // condition holding.
        long end = System.currentTimeMillis() + 40000;
        while (!waitFor(c, 500)) assertTrue(screen(current), System.currentTimeMillis() < end);
    }

    JsonObject row(String table, String field, Object value) {
        // A one-slot array, because the lambda cannot assign a local variable. The value is turned
        // into a string, so an int 1 is looked up as "1".
        JsonObject[] o = new JsonObject[1];
        until(() -> (o[0] = server.find(table, field, "" + value)) != null);
        return o[0];
    }

    static Dialog dialog() {
        // Returns only a dialog that is showing, so a dialog already closed is never returned.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the alert now showing, which is then closed. */
    static String alert() {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog a = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the dialog is dismissed; closing it means the next alert()
        // call waits for a new alert instead of seeing this one.
        String m = ((TextView) a.findViewById(android.R.id.message)).getText().toString();
        a.dismiss();
        return m;
    }

    static boolean has(View v, String text) { return find(v, text) != null; }
    static View find(View v, String text) { return com.leaf.app.AppHost.find(v, t -> t.contains(text)); }

    static void click(Activity a, String text) { click(a.getWindow().getDecorView(), text); }
    static void click(Dialog d, String text) { click(d.getWindow().getDecorView(), text); }
    /**
     * Waits for a view whose text contains the given text; the first match in the tree is used.
     */
    static void click(View root, String text) {
        until(() -> find(root, text) != null);
        View v = find(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // The loop above climbs from the matched text to its nearest clickable ancestor, such as a
        // list row. If none is clickable, it stops at the root and clicks that.
        v.performClick();
        // Lets the app run 300 ms so the click's effects, such as a dialog or a new screen, can
        // appear.
        run(300);
    }

    /** The form item (title and field) whose title starts with the text. */
    static View item(View root, String title) {
        // With a null title the search starts from the root itself; otherwise it starts from the
        // first title or hint that starts with the text, and climbs until the view holds a text
        // field or a date field.
        View v = title == null ? root : findStart(root, title);
        while (v.findViewById(R.id.et) == null && v.findViewById(R.id.datetv) == null) v = (View) v.getParent();
        return v;
    }
    static View findStart(View v, String text) {
        // A view matches if it is a title label whose text starts with the text, or an EditText
        // whose hint does. The search is depth first in child order, so the first match wins.
        if (v instanceof TextView && v.getId() == R.id.titleTV && ((TextView) v).getText().toString().startsWith(text)
                || v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findStart(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
    static void input(Dialog d, String title, String text) { ((EditText) item(d.getWindow().getDecorView(), title).findViewById(R.id.et)).setText(text); }
    static void pickDate(Dialog d, String title, int days) { pickDate(d.getWindow().getDecorView(), title, days); }

    /** Taps the date field and picks today plus the days (and the picker's time, when it asks one). */
    static void pickDate(View root, String title, int days) {
        // The dialog showing before the tap; the date picker counts as opened once the latest
        // dialog has changed.
        Dialog before = ShadowDialog.getLatestDialog();
        item(root, title).findViewById(R.id.datetv).performClick();
        until(() -> ShadowDialog.getLatestDialog() != before);
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends; for example, two days after the 30th of a
        // 31-day month gives the 1st of the next month.
        c.add(Calendar.DATE, days);
        android.app.DatePickerDialog p = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and DatePicker months both count from 0, so the value is passed through
        // unchanged.
        p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        // Some date fields follow with a time picker; its positive button is pressed so the time
        // it preselects is kept.
        if (ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog)
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
    }

    static String http(String url, String form) throws Exception {
        // A GET when form is null. Otherwise setDoOutput turns the request into a POST whose body
        // is the form text, already URL-encoded.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // Reads the whole response as UTF-8. An error status makes getInputStream throw, so a
        // failing request fails the test.
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }
}
