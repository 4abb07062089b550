/*
 * Visitor flows are tested end to end here: inviting guests (with the SMS, edit and cancel steps),
 * delivery lists, an invited user seeing the invitation, asking to visit, accepting and then
 * rejecting a request, and a photo returned to a recreated guest list. The same file provides the
 * static helpers AccessJobsTest imports. They find views by walking the shown tree of the newest
 * live dialog or else the current activity, click the nearest ancestor that has a listener, answer
 * alert dialogs, fill in date and time pickers, and idle the main looper so that posted work runs.
 * Results are checked against the test server's rows, and dates are compared in the text form
 * produced by sql.
 */
package com.leaf.app.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.iwantto.appointment.GuestListActivity;
import com.leaf.app.iwantto.appointment.AppointmentRequestActivity;
import com.leaf.app.iwantto.appointment.GuestListInvitedActivity;
import com.leaf.app.iwantto.appointment.MakeAppointmentActivity;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leaf.app.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class VisitorJobsTest {
    /** The screens of the tests before: a reply that reaches one late still shows its dialog there. */
    static final java.util.Set<android.content.Context> ended = new java.util.HashSet<>();

    /**
     * Adding this test's opened screens to ended means dialogs they raise later are ignored by
     * dialog() in the tests that follow.
     */
    @After
    public void stop() {
        ended.addAll(AppHost.opened);
        AppHost.stopServer();
    }

    /** Logs in as the app does and comes back to the home grid. */
    static void login(String email, String pwd) throws Exception {
        // A server started by the test before login is kept, so rows it edited stay in place.
        if (AppHost.server == null) AppHost.startServer();
        AppHost.login(email, pwd);
        // The home grid counts as reached once the pre-appointment tile is visible; if it never
        // appears within 15 seconds, the current screen is dumped as the failure message.
        assertTrue(AppHost.screen(AppHost.current), AppHost.waitFor(() -> find(root(), v -> "onclick_pre_appointment".equals(v.getTag())) != null, 15000));
    }

    static void await(Class<?> screen) { assertTrue(screen.getSimpleName(), AppHost.waitFor(() -> screen.isInstance(AppHost.current), 8000)); }

    /**
     * Strings are resolved through the current activity's resources.
     */
    static String str(int id) { return AppHost.current.getString(id); }

    /**
     * Shown dialogs are scanned from newest to oldest, and the first one still showing whose base
     * context is not a screen from an ended test is returned, or null if there is none.
     */
    static Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && !ended.contains(((android.content.ContextWrapper) shown.get(i).getContext()).getBaseContext())) return shown.get(i);
        return null;
    }

    /**
     * While a live dialog is up, every search runs inside it, so views of the activity behind it
     * cannot be matched.
     */
    static View root() { return dialog() != null ? dialog().getWindow().getDecorView() : AppHost.current.getWindow().getDecorView(); }

    /**
     * The search is depth-first in child order and returns the first match, or null; a hidden view
     * is skipped along with its whole subtree, and a null start returns null.
     */
    static View find(View v, Predicate<View> p) {
        if (v == null || !v.isShown()) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Matched text is often a child of the clickable row, so the walk climbs parents until one has
     * a click listener.
     */
    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling runs the work the click posted, such as showing a dialog or starting a screen,
        // before the caller looks again.
        ShadowLooper.idleMainLooper();
    }

    /** Taps what shows this text (the top dialog first), or the home grid item with this tag. */
    static void tap(String textOrTag) {
        // Because && binds tighter than ||, the text match applies only to TextViews and is
        // case-insensitive, while the exact tag match applies to any view.
        Predicate<View> p = x -> x instanceof TextView && textOrTag.equalsIgnoreCase(((TextView) x).getText().toString()) || textOrTag.equals(x.getTag());
        // The wait's result is ignored; a miss is reported by the assertion below together with a
        // dump of the screen.
        AppHost.waitFor(() -> find(root(), p) != null, 8000);
        View v = find(root(), p);
        assertNotNull(textOrTag + " not on\n" + AppHost.screen(AppHost.current), v);
        click(v);
    }

    /**
     * Waits up to 8 seconds for the top live dialog to be an AlertDialog, then presses the button
     * and idles so its handler's effects have run.
     */
    static void answer(int button) {
        AppHost.waitFor(() -> dialog() instanceof AlertDialog, 8000);
        ((AlertDialog) dialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the date, then the time, in the pickers the screen opens. */
    static void pick(Calendar c) {
        // Each picker is handled only if it is the top dialog, so this also works for screens that
        // open just one of them; the time picker is checked after the date is confirmed, since
        // that confirmation can open it.
        if (dialog() instanceof DatePickerDialog) {
            ((DatePickerDialog) dialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            answer(AlertDialog.BUTTON_POSITIVE);
        }
        if (dialog() instanceof TimePickerDialog) {
            ((TimePickerDialog) dialog()).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            answer(AlertDialog.BUTTON_POSITIVE);
        }
    }

    static void type(int id, String text) { ((EditText) root().findViewById(id)).setText(text); }

    /**
     * Returns the server's object for the first matching row, or null; the tests use null as "no
     * such row".
     */
    static JsonObject row(String table, String field, String value) { return AppHost.server.find(table, field, value); }

    /**
     * Returns n days from now (negative n goes back) at hour:minute with the seconds zeroed, so
     * days(-2, 10, 30) is two days ago at 10:30:00; milliseconds are left as they are, but sql
     * drops them.
     */
    static Calendar days(int n, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /**
     * Formats in the default time zone, matching the text in the server's date fields, such as "…
     * 19:00:00".
     */
    static String sql(Calendar c) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()); }

    /** Logs in as Ben and opens the guest list for several guests from the pre-appointment screen. */
    static void inviteGuests() throws Exception {
        login("ben@estate.test", "ben123");
        tap("onclick_pre_appointment");
        await(PreAppointmentActionActivity.class);
        tap(str(R.string.invite_guest_appspecific));
        tap(str(R.string.multiple_guests));
        // Both conditions are needed: the activity can already be current before its form has been
        // laid out and shown.
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof GuestListActivity && AppHost.current.findViewById(R.id.innerSV).isShown(), 8000));
    }

    @Test
    public void inviteGuestsSendSmsEditAndCancel() throws Exception {
        inviteGuests();
        ((EditText) find(AppHost.current.findViewById(R.id.eventFormLL), v -> v instanceof EditText)).setText("Garden party");
        click(find(AppHost.current.findViewById(R.id.eventFormLL), v -> v.getId() == R.id.datetv));
        // The event is set for tomorrow at 19:00, which the list's visit date must end with.
        pick(days(1, 19, 0));
        AppHost.tap(R.id.guesttab);
        tap(str(R.string.add_guest));
        tap(str(R.string.enter_details_manually));
        // Pressing OK on the empty guest form must be refused with the required-fields message,
        // and no member is saved.
        click(root().findViewById(R.id.okbtn));
        assertEquals(str(R.string.please_fill_in_required_fields), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        type(R.id.nameET, "Zara Guest");
        type(R.id.phoneET, "60127778888");
        click(root().findViewById(R.id.okbtn));
        assertTrue(AppHost.waitFor(() -> row("guestlist_members", "name", "Zara Guest") != null, 8000));
        JsonObject list = row("guestlists", "eventname", "Garden party");
        // The saved list belongs to house 1.
        assertEquals(1, list.get("id_house").getAsInt());
        assertTrue(list.get("visitdate").getAsString().endsWith(" 19:00:00"));

        // Sending to all guests must write an outbox entry on the sms channel for the guest's
        // phone number.
        tap(str(R.string.send_sms_to_all_guest));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> row("outbox", "to", "60127778888") != null, 8000));
        assertEquals("sms", row("outbox", "to", "60127778888").get("channel").getAsString());

        AppHost.tap(R.id.detailtab);
        ((EditText) find(AppHost.current.findViewById(R.id.eventFormLL), v -> v instanceof EditText)).setText("Garden party at 7");
        tap(str(R.string.save));
        assertTrue(AppHost.waitFor(() -> "Garden party at 7".equals(list.get("eventname").getAsString()), 8000));

        // Cancelling removes the guest list row; the screen closes only after the server has
        // answered.
        tap(str(R.string.cancel_guest_invitation));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> row("guestlists", "eventname", "Garden party at 7") == null, 8000));
        assertTrue(AppHost.waitFor(AppHost.current::isFinishing, 8000)); // once the app has the server's answer
    }

    @Test
    public void deliveryPickupList() throws Exception {
        login("ben@estate.test", "ben123");
        tap("onclick_pre_appointment");
        await(PreAppointmentActionActivity.class);
        tap(str(R.string.delivery_pickup_guestlist));
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof GuestListActivity && AppHost.current.findViewById(R.id.innerSV).isShown(), 8000));
        ((android.widget.Spinner) find(AppHost.current.findViewById(R.id.eventFormLL), v -> v instanceof android.widget.Spinner)).setSelection(1);
        tap(str(R.string.save));
        // Saving opens the pickers, which are set to 23:30 today.
        pick(days(0, 23, 30));
        assertTrue(AppHost.waitFor(() -> row("guestlists", "eventname", "Lalamove") != null, 8000));
        assertEquals(1, row("guestlists", "eventname", "Lalamove").get("is_delivery").getAsInt());
    }

    @Test
    public void invitedGuestSeesInvitation() throws Exception {
        AppHost.startServer();
        // The server is started before login so guest list 1 can be moved to tomorrow at 19:00
        // before the app loads it.
        row("guestlists", "id", "1").addProperty("visitdate", sql(days(1, 19, 0)));
        login("admin@estate.test", "admin123");
        tap("onclick_pre_appointment");
        await(PreAppointmentActionActivity.class);
        // The invitation row reads as the formatted invitation string followed by " - " and the
        // property name; the tap below matches this exact text.
        String row = AppHost.current.getString(R.string.event_invitation_by_x, "Chen Resident") + " - Seri Daun Residences";
        assertTrue(AppHost.waitFor(() -> find(root(), v -> v instanceof TextView && row.equals(((TextView) v).getText().toString())) != null, 8000));
        tap(row);
        await(GuestListInvitedActivity.class);
        assertTrue(AppHost.waitFor(() -> AppHost.current.findViewById(R.id.inviteContent).isShown(), 8000));
        assertEquals(AppHost.current.getString(R.string.you_are_invited_to_x, "Family dinner"), ((TextView) AppHost.current.findViewById(R.id.invitedtv)).getText().toString());
    }

    @Test
    public void askToVisitAFriend() throws Exception {
        login("chen@estate.test", "chen123");
        tap("onclick_pre_appointment");
        await(PreAppointmentActionActivity.class);
        tap(str(R.string.visit_a_friend));
        await(MakeAppointmentActivity.class);
        tap("Ben Resident");
        assertTrue(AppHost.waitFor(() -> AppHost.current.findViewById(R.id.form).isShown(), 8000));
        AppHost.tap(R.id.datetv);
        // A date two days in the past is refused with the passed-date message, and the positive
        // button clears it so the date can be picked again.
        pick(days(-2, 10, 30));
        assertEquals(str(R.string.passed_date), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        AppHost.tap(R.id.datetv);
        pick(days(1, 10, 30));
        // Date and time have separate fields here, so each one opens its own picker, and both get
        // tomorrow at 10:30.
        AppHost.tap(R.id.timetv);
        pick(days(1, 10, 30));
        type(R.id.messageET, "Dropping off the cake");
        AppHost.tap(R.id.submitbtn);
        assertTrue(AppHost.waitFor(() -> row("appointments", "msg", "Dropping off the cake") != null, 8000));
        JsonObject a = row("appointments", "msg", "Dropping off the cake");
        // The request goes to the resident tapped earlier (user 2), and the visit date is stored
        // as sql(days(1, 10, 30)).
        assertEquals(2, a.get("touserid").getAsInt());
        assertEquals(sql(days(1, 10, 30)), a.get("visitdate").getAsString());
        // Dismissing the success dialog opens the request screen, whose status must read as sent.
        answer(AlertDialog.BUTTON_POSITIVE);
        await(AppointmentRequestActivity.class);
        assertTrue(AppHost.waitFor(() -> find(root(), v -> v.getId() == R.id.statustv) != null, 8000));
        assertEquals(str(R.string.appointment_request_sent), ((TextView) AppHost.current.findViewById(R.id.statustv)).getText().toString());
    }

    @Test
    public void acceptThenCancelAnAppointmentRequest() throws Exception {
        AppHost.startServer();
        // Gson parses this lenient JSON (unquoted keys, single-quoted strings) into a request from
        // user 3 to user 2 that has not yet been answered (agreed 0).
        AppHost.server.table("appointments").add(com.google.gson.JsonParser.parseString("{id:1, fromuserid:3, touserid:2, id_house:1, visitdate:'"
                + sql(days(1, 10, 30)) + "', tolerance:60, agreed:0, usedtime:'', msg:'Dropping off the cake', name:'Chen'}"));
        login("ben@estate.test", "ben123");
        tap("onclick_pre_appointment");
        await(PreAppointmentActionActivity.class);
        String row = AppHost.current.getString(R.string.appointment_from_x, "Chen Resident") + " - Seri Daun Residences";
        assertTrue(AppHost.waitFor(() -> find(root(), v -> v instanceof TextView && row.equals(((TextView) v).getText().toString())) != null, 8000));
        tap(row);
        await(AppointmentRequestActivity.class);
        assertTrue(AppHost.waitFor(() -> find(root(), v -> v.getId() == R.id.approvebtn) != null, 8000));
        AppHost.tap(R.id.approvebtn);
        JsonObject a = row("appointments", "id", "1");
        // Approving sets agreed to 1, and its dialog is dismissed below.
        assertTrue(AppHost.waitFor(() -> a.get("agreed").getAsInt() == 1, 8000));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Once approved, the screen offers an update label, and reject, after confirmation, sets
        // agreed to -1.
        assertTrue(AppHost.waitFor(() -> find(root(), v -> v instanceof TextView && str(R.string.update).equalsIgnoreCase(((TextView) v).getText().toString())) != null, 8000));
        AppHost.tap(R.id.rejectbtn);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> a.get("agreed").getAsInt() == -1, 8000));
    }

    @Test
    public void aPhotoReturnedToARecreatedGuestListLeavesItUsable() throws Exception {
        AppHost.startServer();
        // Turning on member face photos makes the guest form show the photo image that is tapped
        // below.
        row("visitor_settings", "id_group", "1").addProperty("member_face_enabled", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        inviteGuests();
        Activity list = AppHost.current;
        AppHost.tap(R.id.guesttab);
        tap(str(R.string.add_guest));
        tap(str(R.string.enter_details_manually));
        click(root().findViewById(R.id.facePhotoImg));
        tap(str(R.string.take_photo));
        Activity again = AppHost.takePhoto(list, true); // the screen is recreated, e.g. rotated, while the camera app is open
        // The recreated screen must show its form again and must not be finishing once the photo
        // arrives.
        assertTrue(AppHost.waitFor(() -> again.findViewById(R.id.innerSV).isShown() && !again.isFinishing(), 8000));
    }
}
