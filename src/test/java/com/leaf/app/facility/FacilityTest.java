/*
 * Drives the facility booking screens end to end under Robolectric, against a CloudServer that up
 * starts before each test and down stops after it. Each test seeds rows into the server's
 * facility_bookings table with booking(), logs in as a resident and walks the screens through the
 * shared current activity and the latest dialog. Waits go through until, since screens and dialogs
 * appear only after server replies. Tests then check both what the screens show and what the
 * server's rows hold.
 */
package com.leaf.app.facility;

import com.leaf.app.AppRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.leaf.app.AppHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.leaf.app.iwantto.PaymentActivity;
import com.leaf.app.iwantto.facility.ViewFacilityBookingActivity;
import com.leaf.appsdk.R;
import com.leaf.cloud.CloudServer;
import com.leaf.common.view.MyListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(AppRunner.class)
public class FacilityTest {
    /**
     * Set in up and used by booking() to allocate ids and store rows, and by tests to read rows
     * back.
     */
    CloudServer s;

    @Before
    public void up() throws Exception {
        // Both fields are static, so they keep values across tests in one process unless reset
        // here before the server starts.
        ViewFacilityBookingActivity.justPaidBookingId = ViewFacilityBookingActivity.deletedBookingId = 0;
        s = startServer();
    }

    @After
    public void down() { stopServer(); }

    /**
     * Fails the test with an assertion when waitFor reports that the condition never held within
     * its limit of 15000.
     */
    static void until(BooleanSupplier c) { assertTrue(waitFor(c, 15000)); }

    /** Taps the view with the tag (a home grid item) and returns the screen it opens. */
    static Activity tapTag(Activity a, String tag) {
        // Throws if no view carries the tag; after the click the new screen is only reachable
        // through current, hence the wait for it to change.
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
        until(() -> current != a);
        return current;
    }

    /** The user leaves the payment page. */
    static void close(Activity a) {
        // Gives the payment page 1000 of run time, then finishes and destroys it by hand so its
        // destroy callbacks run; the calling screen reacts to that, with a cancel toast or a paid
        // message.
        run(1000);
        a.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
    }

    /** Clicks the view showing the text (or the clickable view holding it). */
    static boolean click(View v, String text) {
        // Text must match exactly; the climb stops at the first ancestor with a click listener, so
        // a label inside a row clicks the row.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            return v.performClick();
        }
        // Searches depth first in child order and stops at the first match; false means no view in
        // the tree shows the text.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Both overloads assume the id names a TextView; another view type throws a
     * ClassCastException.
     */
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    static AlertDialog message(Dialog before) {
        // Waits for the newest dialog to be an AlertDialog other than before; null accepts any
        // AlertDialog, and passing a just dismissed dialog waits for the next one.
        until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A booking the server already holds (made earlier, or by another resident). */
    JsonObject booking(int item, int user, Calendar c, int mins, double total) {
        // The row is written as lenient JSON text with unquoted keys and single quotes; c is moved
        // forward by mins, so day(1, 9) with 60 gives the slot from 09:00:00 to 10:00:00 tomorrow
        // and leaves c at 10:00.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The dates are quoted in the text, which is why the placeholder carries its own quotes.
        String start = f.format(c.getTime()), none = "'0000-00-00 00:00:00'";
        c.add(Calendar.MINUTE, mins);
        JsonObject b = JsonParser.parseString("{id:" + s.nextId("facility_bookings") + ",id_item:" + item + ",userid:" + user + ",slots:[['" + start + "','"
                + f.format(c.getTime()) + "']],guest:0,quantity:1,title:'',fee_amount:" + total + ",deposit_amount:0,tax_amount:0,total_amount:" + total
                + ",refund_amount:0,paid:0,refunded:0,paid_date:" + none + ",refunded_date:" + none + ",unpaid_cancel_date:" + none + "}").getAsJsonObject();
        // viewPayCancelABooking changes and reads this returned object to set and check the paid
        // and refunded fields.
        s.table("facility_bookings").add(b);
        return b;
    }

    static Calendar day(int days, int hour) {
        // Today plus days at hour:00:00, with milliseconds left as they are; negative days give a
        // past date, as aPassedDateIsRefused uses.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /** Book facility from the home grid: opens the facility at the list position and picks the date days from today. */
    Activity facility(int position, int days) throws Exception {
        // Logs in as a resident and waits until the list holds its three facilities before
        // clicking one.
        Activity a = tapTag(login("ben@estate.test", "ben123"), "onclick_book_facility");
        MyListView list = a.findViewById(R.id.facilityLV);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.performItemClick(null, position, 0);
        a.findViewById(R.id.datetv).performClick();
        // The date picker is taken as the latest dialog straight after the click, with no wait.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = day(days, 0);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Confirming the date makes the screen load that day's availability; callers wait for
        // bookingRL to become visible.
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        return a;
    }

    @Test
    public void bookASlotTheTakenOneIsRefused() throws Exception {
        Activity a = facility(1, 1);
        until(() -> a.findViewById(R.id.bookingRL).getVisibility() == View.VISIBLE);
        // The displayed availability for tomorrow must include the 9:00 AM to 10:00 AM range.
        assertTrue(text(a, R.id.availtimetv).contains("9:00 AM to 10:00 AM"));
        a.findViewById(R.id.bookbtn).performClick();
        Dialog book = ShadowDialog.getLatestDialog();
        ((Spinner) book.findViewById(R.id.startspinner)).setSelection(2);
        // Lets the dialog react to the new spinner choice before the booking is seeded and
        // submitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Another user takes item 2 from 9:00 to 10:00 tomorrow after the slot was picked, so the
        // server refuses the submit with the fully booked message.
        booking(2, 3, day(1, 9), 60, 0);
        book.findViewById(R.id.bookbtn).performClick();
        AlertDialog m = message(book);
        assertEquals(a.getString(R.string.x_fully_booked, "Tennis Court"), shadowOf(m).getMessage().toString());
        m.dismiss();
        ((Spinner) book.findViewById(R.id.startspinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        book.findViewById(R.id.bookbtn).performClick();
        // Waits for an AlertDialog newer than the dismissed refusal and confirms it.
        message(m).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> current instanceof ViewFacilityBookingActivity && current.findViewById(R.id.bookingContent).getVisibility() == View.VISIBLE);
        assertTrue(text(current, R.id.dateTV).endsWith("10:00 AM - 11:00 AM"));
        // Row id 3 must belong to user 2, the logged-in booker, not to user 3 who owns the seeded
        // row.
        assertEquals(2, s.find("facility_bookings", "id", "3").get("userid").getAsInt());
    }

    @Test
    public void viewPayCancelABooking() throws Exception {
        // An unpaid booking of 359 three days ahead from 10:00 for 180 minutes, which the screen
        // shows as 10:00 AM - 1:00 PM.
        JsonObject b = booking(1, 2, day(3, 10), 180, 359);
        Activity list = tapTag(login("ben@estate.test", "ben123"), "onclick_my_booking_appointment");
        until(() -> ((ViewGroup) list.findViewById(R.id.futurecontent)).getChildCount() == 1);
        ((ViewGroup) list.findViewById(R.id.futurecontent)).getChildAt(0).performClick();
        until(() -> current instanceof ViewFacilityBookingActivity && current.findViewById(R.id.bookingContent).getVisibility() == View.VISIBLE);
        Activity v = current;
        assertTrue(text(v, R.id.dateTV).endsWith("10:00 AM - 1:00 PM"));
        assertEquals(v.getString(R.string.unpaid), text(v, R.id.paidtv));
        v.findViewById(R.id.paybtn).performClick();
        until(() -> current instanceof PaymentActivity);
        assertTrue(current.getIntent().getStringExtra("theurl").contains("payment-prepare.php"));
        // The row is still unpaid when the payment page closes, so the screen reports the payment
        // as canceled.
        close(current);
        until(() -> v.getString(R.string.payment_canceled).equals(ShadowToast.getTextOfLatestToast()));
        // Marking the row paid before the second payment attempt makes its close bring a
        // confirmation, and the paid label follows.
        b.addProperty("paid", 1);
        b.addProperty("paid_date", "2026-12-01 10:00:00");
        v.findViewById(R.id.paybtn).performClick();
        until(() -> current instanceof PaymentActivity);
        close(current);
        message(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(text(v, R.id.paidtv).startsWith("Paid"));
        v.findViewById(R.id.guestlistBtn).performClick();
        Intent guests = shadowOf(v).getNextStartedActivity();
        assertEquals(b.get("id").getAsInt(), guests.getIntExtra("facilitybookingid", 0));
        // The guest list receives the slot start exactly as stored, with seconds.
        assertEquals(b.getAsJsonArray("slots").get(0).getAsJsonArray().get(0).getAsString(), guests.getStringExtra("fixed_time"));
        // The cancel button is found by its text; after confirming, the screen finishes and the
        // row must show refunded as 1.
        assertTrue(click(v.getWindow().getDecorView(), v.getString(R.string.cancel_booking)));
        message(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(v::isFinishing);
        assertEquals(1, b.get("refunded").getAsInt());
    }

    /** The reminder a booking sets goes off 15 minutes before it starts; after a reboot it is set again. */
    @Test
    public void reminderAndReboot() throws Exception {
        // The booking starts 930 seconds from now, so its reminder, 900000 ms earlier, is due
        // about 30 seconds from now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, 930);
        // Truncated to whole seconds since the row stores start times to the second: a start at
        // 12:15:30.700 gives at = 12:00:30.000.
        long at = c.getTimeInMillis() / 1000 * 1000 - 900000;
        booking(2, 2, c, 60, 0);
        Activity list = tapTag(login("ben@estate.test", "ben123"), "onclick_my_booking_appointment");
        until(() -> list.findViewById(R.id.tabs).getVisibility() == View.VISIBLE);
        AlarmManager am = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
        // The alarm must already exist here, set when the bookings list loaded; cancelling it
        // stands for the reboot.
        am.cancel(reminder(am, at).operation); // a reboot clears the alarms
        assertNull(reminder(am, at));
        // The boot broadcast must set the alarm again at the same time, which reminder then finds
        // and fires.
        list.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(am).fireAlarm(reminder(am, at));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Tennis Court"));
    }

    static ShadowAlarmManager.ScheduledAlarm reminder(AlarmManager am, long at) {
        // Matches the exact trigger time; null when no scheduled alarm has it.
        for (ShadowAlarmManager.ScheduledAlarm x : shadowOf(am).getScheduledAlarms()) if (x.getTriggerAtMs() == at) return x;
        return null;
    }

    /** Two of the three BBQ pits are taken: the price check for two says why it is refused. */
    @Test
    public void aQuantityBeyondWhatIsLeftIsRefusedWithTheReason() throws Exception {
        int days = day(1, 0).get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 2 : 1; // closed on Mondays
        // Two other users hold item 3 from 10:00 for 240 minutes on the chosen day.
        booking(3, 3, day(days, 10), 240, 20);
        booking(3, 1, day(days, 10), 240, 20);
        Activity a = facility(2, days);
        until(() -> a.findViewById(R.id.bookingRL).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.bookbtn).performClick();
        Dialog book = ShadowDialog.getLatestDialog();
        until(() -> text(book, R.id.paymenttv).contains("Total amount to pay: RM20.00")); // the price of one
        ((TextView) book.findViewById(R.id.numberET)).setText("2");
        // Entering a quantity of 2 triggers the price check, whose refusal reason shows as a
        // toast.
        until(() -> "Only 1 left at this time.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPassedDateIsRefused() throws Exception {
        // Yesterday is picked, so the date is refused before any availability loads.
        Activity a = facility(1, -1);
        // message waits for an AlertDialog newer than the date picker.
        assertEquals(a.getString(R.string.passed_date), shadowOf(message(ShadowDialog.getLatestDialog())).getMessage().toString());
        assertEquals(View.GONE, a.findViewById(R.id.bookingRL).getVisibility());
    }

    @Test
    public void myBookingsTodayFuturePast() throws Exception {
        // A 30-minute booking from midnight today, which counts under the today tab, and one five
        // days ahead under the future tab.
        booking(2, 2, day(0, 0), 30, 0);
        booking(3, 2, day(5, 12), 240, 20);
        Activity list = tapTag(login("ben@estate.test", "ben123"), "onclick_my_booking_appointment");
        until(() -> list.findViewById(R.id.tabs).getVisibility() == View.VISIBLE);
        assertTrue(text(list, R.id.todaytab).endsWith(" (1)") && text(list, R.id.futuretab).endsWith(" (1)"));
        list.findViewById(R.id.pasttab).performClick();
        // Child 2 of the flipper is the past page.
        assertEquals(2, ((ViewFlipper) list.findViewById(R.id.view_flipper)).getDisplayedChild());
        ViewGroup past = list.findViewById(R.id.pastcontent);
        // The single past entry is not one of the rows seeded in this test.
        assertEquals(1, past.getChildCount());
        assertEquals("Function Hall - Seri Daun Residences", ((TextView) past.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }
}
