/*
 * Robolectric tests that drive the I-want-to hub and the screens it leads to against an in-process
 * CloudServer started fresh for each test. Each test logs in as Ben and reaches a screen in one of
 * three ways: through a home grid item, through the hub, or through a simulated open_app push
 * notification. It then checks both the visible text and the rows the server recorded. Ben's user
 * row is edited in up() and in test bodies before login, so those flags decide what the app
 * receives. AppHost.current names the screen that taps and text checks act on, so tests reassign
 * it by hand when they return to an earlier activity.
 */
package com.leaf.app.iwantto;

import static com.leaf.app.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.app.iwantto.seasonpass.RequestSeasonPassActivity;
import com.leaf.app.iwantto.seasonpass.SeasonPassListActivity;
import com.leaf.app.iwantto.seasonpass.ViewSeasonPassActivity;
import com.leaf.app.util.F;
import com.leaf.app.view.ViewPDFActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.service.MyFirebaseMessagingService;
import com.leaf.app.wallet.LeafPointsActivity;
import com.leaf.app.wallet.WalletActivity;
import com.leaf.appsdk.R;
import com.leaf.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leaf.app.AppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(AppRunner.class)
public class IWantToJobsTest {
    /**
     * Server for the current test; tests read and edit its tables as live JsonObjects, so a change
     * made here is what the app sees on its next request.
     */
    CloudServer s;
    /**
     * Ben's live user row (id 2); the hub flags added to it before login decide which hub entries
     * appear, as hubEntriesFollowSettingsAndOpenTheirScreens checks.
     */
    JsonObject ben;

    @Before
    public void up() throws Exception {
        // A new server per test, stopped again in down(), so rows edited by one test do not carry
        // into the next.
        s = startServer();
        ben = s.find("users", "id", "2");
        ben.addProperty("enable_emergency", 0); // the home's emergency button then opens the I-want-to hub
    }

    @After
    public void down() { stopServer(); }

    /** Runs the app until the condition holds, for up to 40 s of real time (the server answers on other threads). */
    static void until(BooleanSupplier c) {
        // The deadline is fixed once; each loop round gives waitFor a 500 ms slice, and after 40 s
        // the assertion fails with the current screen's text as its message, which shows what was
        // on screen when the wait gave up.
        long end = System.currentTimeMillis() + 40000;
        while (!waitFor(c, 500)) assertTrue(screen(current), System.currentTimeMillis() < end);
    }

    /**
     * Formats a string resource with arguments, so checks build labels such as add_x with the
     * holder label exactly as the app would render them.
     */
    static String str(int id, Object... args) { return RuntimeEnvironment.getApplication().getString(id, args); }

    /**
     * Substring match against the whole text dump of the current screen, so a short needle like
     * "60" also matches any longer text that contains it.
     */
    static boolean shows(String text) { return screen(current).contains(text); }

    /** The screen a home grid item (by its tag) opens after logging in as Ben. */
    Activity home(String tag) {
        // login returns the home activity, which is kept so the wait below can tell when a new
        // screen replaces it.
        Activity h = login("ben@estate.test", "ben123");
        h.getWindow().getDecorView().findViewWithTag(tag).performClick();
        // Waits for current to change rather than for a given class, so the caller gets whatever
        // screen the grid item opened and checks its type itself.
        until(() -> current != h);
        return current;
    }

    static String message() {
        // Waits until the latest dialog is an AlertDialog that is still showing; a custom Dialog
        // or an alert already dismissed keeps the wait going until the 40 s limit.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; children are
     * visited in index order and the first match wins.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        // Null when no view in the tree matches, so callers that chain on the result need the text
        // to be present.
        return null;
    }

    @Test
    public void hubEntriesFollowSettingsAndOpenTheirScreens() {
        // Shared files turned off and accounting turned on; location check-in and loyalty are left
        // unset, and the assertions below expect both to be absent from the hub.
        ben.addProperty("iwantto_show_shared_files", 0);
        ben.addProperty("iwantto_show_leaf_accounting", 1);
        Activity hub = home("onclick_panic");
        assertTrue(hub instanceof IWantToActivity);
        // Gives the hub time to build its entries before the text checks run.
        run(500);
        assertTrue(shows(str(R.string.book_facility)) && shows(str(R.string.leaf_accounting)));
        assertFalse(shows(str(R.string.shared_files_docs)) || shows(str(R.string.location_check_in)) || shows(str(R.string.loyalty_program)));
        tapText(str(R.string.leaf_accounting));
        until(() -> current instanceof AccountingWebActivity);
        // The accounting screen is left open, so current is pointed back at the hub for the next
        // tap to act on the hub's entries.
        current = hub;
        tapText(str(R.string.book_facility));
        until(() -> current instanceof BookFacilityActivity);
    }

    @Test
    public void walletAndPointsWithHistoryAndChecklist() {
        // Turns on the wallet flag so the loyalty program entry appears on the hub.
        ben.addProperty("iwantto_show_wallet", 1);
        home("onclick_panic");
        run(500);
        tapText(str(R.string.loyalty_program));
        until(() -> current instanceof WalletActivity && shows(str(R.string.leafpoints)));
        Activity wallet = current;
        tapText(str(R.string.leafpoints));
        until(() -> current instanceof LeafPointsActivity && current.findViewById(R.id.historyLabelTV).isShown());
        Activity points = current;
        assertTrue(((TextView) points.findViewById(R.id.leafPointsRemainingTV)).getText().toString().contains("60"));
        // History rows from the seeded data are shown with signs (+50, -20); "Refer a neighbour"
        // must be absent here because it belongs to the get-points dialog opened next.
        assertTrue(shows("Used in an order") && shows("-20") && shows("+50") && !shows("Refer a neighbour"));
        points.findViewById(R.id.getLeafPointsTV).performClick();
        // The get-points button opens a dialog listing ways to earn points; the search runs over
        // that dialog's own view tree.
        until(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Refer a neighbour") != null);
        ShadowDialog.getLatestDialog().dismiss();
        // Closes the points screen and then pauses and resumes the wallet by hand, so the wallet
        // runs its resume path and shows the balance again.
        points.finish();
        current = wallet;
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(wallet);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(wallet);
        assertTrue(shows("60"));
    }

    @Test
    public void managementFeeListViewAndPayThenPaid() throws Exception {
        login("ben@estate.test", "ben123");
        Activity list = pushOpens(ManagementFeeListActivity.class, ""); // the hub's entry is the other package's
        until(() -> list.findViewById(R.id.tabs).isShown());
        // The uppercase due label is how a pending fee is marked in the list.
        assertTrue(shows("Maintenance Oct-Dec 2026 - Seri Daun Residences") && shows(str(R.string.due).toUpperCase()));
        // Exactly one unpaid fee sits in the pending tab before payment.
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.pendingContent)).getChildCount());
        tapText("Maintenance Oct-Dec 2026 - Seri Daun Residences");
        until(() -> current instanceof ViewManagementFeeActivity && current.findViewById(R.id.paybtn).isShown());
        Activity fee = current;
        // The fee page shows a breakdown line, the total formatted as "RM 280.50" and the unit
        // number, each prefixed by its string resource label.
        assertTrue(shows("Sinking fund") && shows(str(R.string.total) + ": RM 280.50") && shows(str(R.string.unit) + ": A-01-01"));
        fee.findViewById(R.id.paybtn).performClick();
        until(() -> current instanceof WebBrowserActivity);
        // Paying opens the in-app browser on the server's payment-prepare page for this invoice
        // number.
        assertTrue(current.getIntent().getStringExtra("theurl").contains("payment-prepare.php?type=managementfee&invoice_number=SD-2026-0101"));
        // Opening the payment page does not change the invoice's paid_date on the server.
        assertEquals("0000-00-00", s.find("management_fees", "invoice_number", "SD-2026-0101").get("paid_date").getAsString());
        // Marks the invoice paid directly on the server, as a finished payment would.
        s.find("management_fees", "invoice_number", "SD-2026-0101").addProperty("paid_date", "2026-12-01 10:00:00");
        // A new list activity is opened so the fees are loaded again after the server change.
        Activity again = open(ManagementFeeListActivity.class, new Intent());
        until(() -> again.findViewById(R.id.tabs).isShown());
        // After payment the history tab holds two rows.
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.historyContent)).getChildCount());
        assertTrue(((ViewGroup) again.findViewById(R.id.pendingContent)).getChildAt(0).getTag() != null);
    }

    @Test
    public void sharedFilesFolderPdfAndDownloadLimit() throws Exception {
        // The shared-files grid item opens the file browser, kept as files to return to later.
        Activity files = home("onclick_shared_file");
        until(() -> shows("Meeting minutes"));
        // Files inside a folder stay hidden until the folder is tapped.
        assertFalse(shows("AGM 2026 minutes"));
        tapText("Meeting minutes");
        tapText("AGM 2026 minutes");
        until(() -> current instanceof ViewPDFActivity);
        // The PDF is saved under F.SHAREDFILE_FOLDER_PATH with its server file name, and its
        // content is checked once the file appears.
        File pdf = new File(F.SHAREDFILE_FOLDER_PATH, "agm-2026-minutes.pdf");
        until(pdf::exists);
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("annual general meeting 2026"));
        // Each completed download adds one file_downloads row on the server.
        until(() -> s.table("file_downloads").size() == 1);
        current = files;
        // Back on the files screen leaves the folder and returns to the top-level list, where
        // "House rules" is listed.
        files.onBackPressed();
        tapText("House rules");
        tapText("House rules");
        // Two taps on the same file give two file_requests rows.
        until(() -> s.table("file_requests").size() == 2);
        tapText("House rules");
        // A third request for the same file is refused with the download-limit message in an
        // alert.
        assertEquals(str(R.string.download_limit_exceeded_try_again), message());
    }

    @Test
    public void contactDirectoryListsTheGroupsContacts() throws Exception {
        login("ben@estate.test", "ben123");
        // The extras entry passes groupid as an int 1, so the directory shows that group's
        // contacts only; an entry from outside it must stay hidden.
        pushOpens(ContactDirectoryActivity.class, "{'key': 'groupid', 'type': 'int', 'value': '1'}");
        until(() -> shows("Management Office"));
        assertTrue(shows("Polis Bantuan Patrol") && !shows("National Emergency Line"));
        tapText("Management Office");
        // Tapping a contact opens a dialog offering to copy its e-mail, labelled with the copy
        // string followed by the address.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(R.string.copy) + " office@seridaun.test"));
    }

    @Test
    public void fixedWebFormsListOpensAFormInTheBrowser() throws Exception {
        login("ben@estate.test", "ben123");
        pushOpens(com.leaf.app.iwantto.johor.JohorFormListActivity.class, "");
        tapText("Internet Application Form");
        until(() -> current instanceof WebBrowserActivity);
        // The form opens in the browser at a URL ending with the form's id and its fixed suffix.
        assertTrue(current.getIntent().getStringExtra("theurl").endsWith("id_digital_form=2&johor&form2"));
    }

    @Test
    public void checkInAtANearbyPlaceTooFarIsRefused() {
        ben.addProperty("iwantto_show_location_check_in", 1);
        // Location permissions are granted so the check-in screen can read the last known location
        // set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A fixed GPS fix with 20 m accuracy and the current time, so its age does not make it
        // look stale.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.1076);
        here.setLongitude(101.6068);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        home("onclick_panic");
        run(500);
        tapText(str(R.string.location_check_in));
        until(() -> current instanceof LocationCheckInActivity && shows("Seri Daun Surau"));
        // The library is not listed among the places while the surau is.
        assertFalse(shows("Petaling Jaya Library"));
        tapText("Seri Daun Surau");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming a check-in at the surau from this fix is refused with a message asking to
        // come closer.
        assertTrue(message().contains("come closer"));
        ShadowDialog.getLatestDialog().dismiss();
        tapText("Seri Daun Clubhouse");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clubhouse check-in is accepted, adding one check_ins row with id_place 1.
        until(() -> s.table("check_ins").size() == 1);
        assertEquals(1, s.table("check_ins").get(0).getAsJsonObject().get("id_place").getAsInt());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scratchingUncoversTheCard() throws Exception {
        login("ben@estate.test", "ben123");
        ScratchActivity a = (ScratchActivity) pushOpens(ScratchActivity.class, "");
        // Holds the latest percentage the view reports; -1 means no report has arrived since the
        // last reset.
        float[] seen = {-1};
        a.dv.setOnPercentageChangeListener(p -> seen[0] = p);
        // The view is measured and laid out at 60 by 60 px and drawn once, so it reports its
        // untouched percentage before any touch.
        a.dv.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        a.dv.layout(0, 0, 60, 60);
        Canvas c = new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        a.dv.draw(c);
        until(() -> seen[0] >= 0);
        float covered = seen[0];
        // Reset so the wait below sees only the report made after scratching.
        seen[0] = -1;
        long t = SystemClock.uptimeMillis();
        // One horizontal stroke at y = 24: DOWN at x = 0, MOVE at 10 through 50, UP at 60, seven
        // events in all, all with the same timestamps.
        for (int x = 0; x <= 60; x += 10) a.dv.dispatchTouchEvent(MotionEvent.obtain(t, t, x == 0 ? MotionEvent.ACTION_DOWN : x == 60 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 24, 0));
        a.dv.draw(c);
        until(() -> seen[0] >= 0);
        // The reported value must rise by more than 0.2 over the untouched value, and the failure
        // message shows both numbers.
        assertTrue(covered + " -> " + seen[0], seen[0] > covered + 0.2);
    }

    /** Taps the notification of an "open_app" push that names the screen: nothing else in the app starts it. */
    static Activity pushOpens(Class<?> screen, String extras) throws Exception {
        // Builds the data payload of an open_app push; the content text names the screen so the
        // notification can be picked out below.
        Bundle b = new Bundle();
        b.putString("type", "open_app");
        b.putString("content", "See " + screen.getSimpleName());
        // intent_object names the activity class and a list of extras; the extras string is pasted
        // into the list unchanged, so an empty string gives an empty list.
        b.putString("intent_object", "{'android_activity': '" + screen.getName() + "', 'android_intent': [" + extras + "]}");
        // The messaging service is built and created by Robolectric, and the message is handed
        // straight to onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        // Scans every posted notification and sends the content intent of each one whose text
        // matches, which opens the named screen.
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (("" + n.extras.getCharSequence(Notification.EXTRA_TEXT)).equals("See " + screen.getSimpleName())) n.contentIntent.send();
        // Returns only once the foreground activity is an instance of the requested class.
        until(() -> screen.isInstance(current));
        return current;
    }

    /** Picks a date and time in the form item that shows the label. */
    static void pick(String label, Calendar c) {
        ((View) find(current.getWindow().getDecorView(), label).getParent()).findViewById(R.id.datetv).performClick();
        // Tapping the date field beside the label opens a DatePickerDialog, which becomes the
        // latest dialog.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, the same as DatePicker expects, so the month is passed
        // through unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the time picker, which confirming the date opens, show before it is fetched.
        ShadowLooper.idleMainLooper();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is always set to 08:00, whatever time the given calendar holds.
        t.updateTime(8, 0);
        t.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void requestSeasonPassWithVehicleAndPhotoThenShowItsBarcode() throws Exception {
        // Camera permission is granted so choosing Take photo starts the camera rather than asking
        // for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home("onclick_panic");
        run(500);
        tapText(str(R.string.pre_appointment_appspecific));
        until(() -> current instanceof PreAppointmentActionActivity && shows(str(R.string.season_pass_appspecific)));
        tapText(str(R.string.season_pass_appspecific));
        until(() -> current instanceof SeasonPassListActivity && shows(str(R.string.request_season_pass)));
        Activity list = current;
        tapText(str(R.string.request_season_pass));
        until(() -> current instanceof RequestSeasonPassActivity && shows(str(R.string.submit_for_approval)));
        Activity req = current;
        // Form labels end with " *" for required fields; the EditText sits beside the label in the
        // same parent.
        View title = find(req.getWindow().getDecorView(), str(R.string.title) + " / " + str(R.string.purpose) + " *");
        ((EditText) ((View) title.getParent()).findViewById(R.id.et)).setText("Ben's car");
        Calendar c = Calendar.getInstance();
        // The validity starts tomorrow and ends 90 days after the start, which is 91 days from
        // today.
        c.add(Calendar.DATE, 1);
        pick(str(R.string.validity) + ": " + str(R.string.start_date) + " *", c);
        c.add(Calendar.DATE, 90);
        pick(str(R.string.validity) + ": " + str(R.string.end_date) + " *", c);
        tapText(str(R.string.add_x, str(R.string.season_pass_holder)));
        type(R.id.nameET, "Ben Tan");
        type(R.id.vehicleNumberET, "WXY 1234");
        type(R.id.vehicleModelET, "Perodua Myvi");
        tapText(str(R.string.submit_for_approval));
        // Submitting without a face photo is refused with the required-field message naming the
        // face photo.
        assertEquals(str(R.string.x_is_required, str(R.string.facephoto)), message());
        ShadowDialog.getLatestDialog().dismiss();
        req.findViewById(R.id.face_img).performClick();
        // The "Take photo" label itself may not be clickable, so the loop below climbs to the
        // first clickable ancestor.
        View take = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(R.string.take_photo));
        while (!take.isClickable()) take = (View) take.getParent();
        take.performClick();
        // Returns a photo to the request screen without recreating it.
        takePhoto(req, false);
        tapText(str(R.string.submit_for_approval));
        until(() -> shows(str(R.string.update_submission)));
        // The first season_passes row and its first member, the holder added above.
        JsonObject pass = s.table("season_passes").get(0).getAsJsonObject(), holder = pass.getAsJsonArray("members").get(0).getAsJsonObject();
        assertEquals("WXY 1234", holder.get("vehicle_number").getAsString());
        // The holder's photo_url with everything up to "/upload/" removed is the key the server
        // stored the uploaded photo under.
        assertTrue(s.uploads.containsKey(holder.get("photo_url").getAsString().replaceAll(".*/upload/", "")));
        pass.addProperty("is_approved", 1); // the management office approves it
        req.finish();
        current = list;
        // Resuming the list makes it reload, so the approval set on the server shows as approved.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        String to = str(R.string.your_season_pass_to_x, "A-01-01, Seri Daun Residences");
        until(() -> shows(to) && shows(str(R.string.approved)));
        tapText(to);
        until(() -> current instanceof ViewSeasonPassActivity && current.findViewById(R.id.mainContent).isShown());
        // The pass screen's text starts with the same "your season pass to" line the list shows,
        // and a barcode image is drawn.
        assertTrue(((TextView) current.findViewById(R.id.tv)).getText().toString().startsWith(to));
        assertNotNull(((android.widget.ImageView) current.findViewById(R.id.barcodeimg)).getDrawable());
    }

    @Test
    public void aPhotoReturnedToARecreatedSeasonPassRequestLeavesTheFormUsable() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        login("ben@estate.test", "ben123");
        // Opens the request form directly instead of going through the hub.
        Activity req = open(RequestSeasonPassActivity.class, new Intent(current, RequestSeasonPassActivity.class));
        until(() -> shows(str(R.string.submit_for_approval)));
        tapText(str(R.string.add_x, str(R.string.season_pass_holder)));
        req.findViewById(R.id.face_img).performClick();
        View take = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(R.string.take_photo));
        while (!take.isClickable()) take = (View) take.getParent();
        take.performClick();
        Activity again = takePhoto(req, true); // the screen is recreated, e.g. rotated, while the camera app is open
        // Passes only if the recreated form shows its submit button and is not finishing after the
        // photo arrives.
        until(() -> shows(str(R.string.submit_for_approval)) && !again.isFinishing());
    }
}
