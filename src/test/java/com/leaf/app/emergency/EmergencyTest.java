/*
 * Runs the emergency (panic) features end to end under Robolectric against the local server: typed
 * and photo panics with their uploads, ringing and following a received panic, the event list,
 * joining a nearby event, seeing it stopped, and picking an emergency contact. The app is driven
 * through AppHost, while other residents act by posting forms to the server's /api paths with
 * sessions from session(). Pushes stored in the server's pushes table reach the app only when
 * deliver hands them to MyFirebaseMessagingService. Assertions read the server's tables directly
 * through user, event and pushTo. setUp seeds friend lists before each test, and tearDown stops
 * the server.
 */
package com.leaf.app.emergency;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.service.MyFirebaseMessagingService;
import com.leaf.app.service.PanicRingService;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.leaf.app.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics gives Bitmap real pixels and real compression, which the photo test needs to
 * write a JPEG.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmergencyTest {
    /** The app's HttpClient (uploads) comes from the httpclient jar, not from android-all's old org.apache.http classes. */
    Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 3000 ms duration and no preparation delay, so the app's
        // MediaPlayer can prepare and play any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the device plays its sounds
        // Granting recording and camera up front lets the panic screen record and take photos
        // without a permission prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        // friends and emergency contacts of the estate's residents (made on other screens)
        user(2).addProperty("friends", "3");
        // User 2's friends are '3' and user 3's are '2,1'; the contact-picker and share tests
        // below depend on these lists.
        user(3).addProperty("friends", "2,1");
    }

    @After
    public void tearDown() { AppHost.stopServer(); }

    @Test
    public void typedPanicIsSentWithItsRecordingAndItsSenderStopsAndResumesIt() {
        Activity button = openPanicButton("ben@estate.test", "ben123");
        // Tapping 'emergency' and cancelling within 3 s must send nothing, and after 12 more
        // seconds the events table is still empty.
        area(button, "emergency").performClick();
        AppHost.run(3000);
        AppHost.tap(R.id.cancel_btn);
        AppHost.run(12000);
        assertEquals(0, AppHost.server.table("emergency_events").size());
        // 'fire' skips the cancel step; the event stores msg 'Fire' and a sound name, and the
        // upload under emergencysounds/ with that name must be non-empty.
        area(button, "fire").performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EmergencyEventActivity, 60000));
        JsonObject e = event(1);
        assertEquals("Fire", e.get("msg").getAsString());
        assertTrue(AppHost.server.uploads.get("emergencysounds/" + e.get("sound").getAsString()).length > 0);
        assertTrue(AppHost.waitFor(() -> text(R.id.notifiedtv).startsWith("4 notified"), 20000));
        // activebtn toggles the event: stopping sets ended to 1 and relabels the button 'Resume
        // event', and resuming sets ended back to 0.
        AppHost.tap(R.id.activebtn);
        assertTrue(AppHost.waitFor(() -> text(R.id.activebtn).equals("Resume event"), 20000));
        assertEquals(1, event(1).get("ended").getAsInt());
        AppHost.tap(R.id.activebtn);
        assertTrue(AppHost.waitFor(() -> text(R.id.activebtn).equals("Stop event"), 20000));
        assertEquals(0, event(1).get("ended").getAsInt());
    }

    @Test
    public void photoPanicSendsThePhoto() throws Exception {
        Activity button = openPanicButton("ben@estate.test", "ben123");
        // The camera area starts a capture for a result. The test acts as the camera by writing a
        // 640x480 JPEG at quality 90 to the EXTRA_OUTPUT uri and returning RESULT_OK.
        area(button, "camera").performClick();
        Intent camera = shadowOf(button).getNextStartedActivityForResult().intent;
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(button).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EmergencyEventActivity, 60000));
        assertTrue(AppHost.server.uploads.containsKey("emergencyphotos/" + event(1).get("image").getAsString()));
    }

    @Test
    public void panicRingsUntilOpenedAndTheEventIsFollowed() throws Exception {
        AppHost.login("chen@estate.test", "chen123");
        // Making Chen (3) Ben's panic contact before Ben's panic means the server queues a panic
        // push for user 3.
        user(2).addProperty("panicpushto", "3");
        String ben = session("ben@estate.test", "ben123");
        post(ben, "emergency/send-panic-v3.php", "msg=Burglar&lat=3.1075&long=101.6069&acc=12");
        deliver(3);
        // The delivered push starts PanicRingService; Robolectric only records the start, so the
        // test builds and starts the service from that intent itself.
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(PanicRingService.class.getName(), ring.getComponent().getClassName());
        PanicRingService service = Robolectric.buildService(PanicRingService.class, ring).create().startCommand(0, 1).get();
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EmergencyEventActivity, 20000));
        // Opening the event from the ringing notification stops the ringing service.
        assertEquals(PanicRingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(AppHost.waitFor(() -> text(R.id.notifiedtv).startsWith("4 notified, 1"), 20000));
        assertEquals("Ben Resident", text(R.id.nametv));

        AppHost.tap(R.id.maptab);
        assertTrue(AppHost.current.findViewById(R.id.gotoeventBtn).isShown());
        assertTrue(AppHost.current.findViewById(R.id.fitboundBtn).isShown());
        AppHost.tap(R.id.chattab);
        AppHost.type(R.id.msgET, "Guard is on the way");
        AppHost.tap(R.id.sendbtn);
        assertTrue(AppHost.waitFor(() -> AppHost.server.table("emergency_chats").size() == 1, 20000));
        AppHost.tap(R.id.cctvtab);
        // The CCTV tab lists two entries.
        assertEquals(2, ((ViewGroup) AppHost.current.findViewById(R.id.cctvLL)).getChildCount());

        AppHost.tap(R.id.detailtab);
        AppHost.tap(R.id.sharebtn);
        // The share dialog lists Chen's friends, and its first row is Aisha (record 1); confirming
        // stores a share-event push for user 1.
        Dialog friends = ShadowDialog.getLatestDialog();
        ((ViewGroup) friends.findViewById(R.id.mainContent)).getChildAt(0).performClick(); // Aisha Admin
        friends.findViewById(R.id.topRightBtn).performClick();
        assertTrue(AppHost.waitFor(() -> pushTo(1).contains("share-event"), 20000));

        // Unfollowing after confirmation adds Chen's id, 3, to the event's unfollowed array.
        AppHost.tap(R.id.unfollowbtn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.current.findViewById(R.id.unfollowedtv).isShown(), 20000));
        assertEquals("[3]", event(1).get("unfollowed").toString());
    }

    @Test
    public void eventListShowsNewestFirstWithResponses() throws Exception {
        AppHost.login("chen@estate.test", "chen123");
        // Aisha (1) and Ben (2) both send their panics to Chen (3).
        user(1).addProperty("panicpushto", "3");
        user(2).addProperty("panicpushto", "3");
        String ben = session("ben@estate.test", "ben123"), aisha = session("admin@estate.test", "admin123");
        post(ben, "emergency/send-panic-v3.php", "msg=Fire");
        deliver(3);
        AppHost.current.findViewById(R.id.floatPanicButton).performClick();
        AppHost.run(2000);
        AppHost.tapText("Emergency events");
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EventListActivity, 5000));
        // Events 1 to 3 are now Ben's Fire, Aisha's Ambulance and Ben's Lost, and the chat goes to
        // event 3.
        post(aisha, "emergency/send-panic-v3.php", "msg=Ambulance");
        post(ben, "emergency/send-panic-v3.php", "msg=Lost");
        post(ben, "emergency/send-emergency-chat.php", "toeventid=3&message=Please+help");
        deliver(3);
        ViewGroup list = AppHost.current.findViewById(R.id.mainContent);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 3, 20000));
        // Rows are tagged with event ids and listed newest first (3 2 1), and event 3 shows its
        // one chat as '1 new responses'.
        assertEquals("3 2 1", list.getChildAt(0).getTag() + " " + list.getChildAt(1).getTag() + " " + list.getChildAt(2).getTag());
        assertTrue(texts(list.getChildAt(0)).contains("1 new responses"));
    }

    @Test
    public void nearbyResidentJoinsTheEvent() throws Exception {
        AppHost.login("chen@estate.test", "chen123");
        // Chen has no panicpushto link to Aisha, yet delivering Chen's pushes brings up a popup
        // that names her.
        post(session("admin@estate.test", "admin123"), "emergency/send-panic-v3.php", "msg=Ambulance");
        deliver(3);
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EventPopupActivity, 20000));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(texts(popup.getWindow().getDecorView()).contains("Aisha Admin"));
        popup.findViewById(R.id.joinbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EmergencyEventActivity, 20000));
        // Joining after confirmation adds Chen's id to the event's joined array.
        assertEquals("[3]", event(1).get("joined").toString());
        assertTrue(AppHost.waitFor(() -> text(R.id.nametv).equals("Aisha Admin"), 5000));
    }

    @Test
    public void joinedResidentSeesTheEventStoppedWhileItsPageIsOpen() throws Exception {
        AppHost.login("chen@estate.test", "chen123");
        String aisha = session("admin@estate.test", "admin123");
        post(aisha, "emergency/send-panic-v3.php", "msg=Ambulance");
        deliver(3);
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EventPopupActivity, 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.joinbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EmergencyEventActivity && AppHost.current.findViewById(R.id.sharebtn).isShown(), 20000));
        // Aisha stops her event over HTTP while Chen's page is open, with no push delivered, and
        // the page still has to show event_is_over.
        post(aisha, "emergency/update-event-active.php", "eventid=1&active=0");
        assertTrue(AppHost.waitFor(() -> AppHost.current.findViewById(R.id.eventstatustv).isShown(), 20000));
        assertEquals(app.getString(R.string.event_is_over), text(R.id.eventstatustv));
    }

    @Test
    public void emergencyContactChosenFromFriendsReceivesThePanic() {
        Activity button = openPanicButton("ben@estate.test", "ben123");
        // With no contact set, this opens EmergencyContactActivity; choosing Chen and tapping
        // topTextBtn saves panicpushto '3' on user 2.
        AppHost.tap(R.id.emergency_contact_empty);
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof com.leaf.app.settings.EmergencyContactActivity, 20000));
        AppHost.tapText("Chen Resident");
        AppHost.tap(R.id.topTextBtn);
        assertTrue(AppHost.waitFor(() -> user(2).has("panicpushto"), 20000));
        assertEquals("3", user(2).get("panicpushto").getAsString());
        // AppHost.current is set back to the panic screen so the testing button is tapped there;
        // the push that results for user 3 has type panic.
        AppHost.current = button;
        AppHost.tap(R.id.testingbtn);
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EmergencyEventActivity, 60000));
        assertTrue(pushTo(3).contains("\"type\":\"panic\""));
    }

    /**
     * Signs in, opens EmergencyButtonActivity from the floating button, lets it run for a second
     * and returns it.
     */
    static Activity openPanicButton(String email, String pwd) {
        AppHost.login(email, pwd);
        AppHost.tap(R.id.floatPanicButton);
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof EmergencyButtonActivity, 5000));
        AppHost.run(1000);
        return AppHost.current;
    }

    static View area(Activity a, String tag) {
        // Areas are children of mainContent tagged by name, and the clickable view is an area's
        // first child; an unknown tag fails with NullPointerException.
        return ((ViewGroup) a.findViewById(R.id.mainContent).findViewWithTag(tag)).getChildAt(0);
    }

    /**
     * Reads from whichever activity is current, so it follows AppHost.current.
     */
    static String text(int id) { return ((TextView) AppHost.current.findViewById(id)).getText().toString(); }

    static String texts(View v) {
        // Collects TextView texts under v depth-first, one per line. A TextView ends the descent,
        // and a view that is neither gives an empty string.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Ids are passed as strings, so user(2) looks up id '2'.
     */
    static JsonObject user(int id) { return AppHost.server.find("users", "id", "" + id); }
    static JsonObject event(int id) { return AppHost.server.find("emergency_events", "id", "" + id); }

    static String pushTo(int uid) {
        // Concatenates the JSON of every stored push for uid so tests can search it with contains;
        // it is empty when there is none.
        StringBuilder b = new StringBuilder();
        synchronized (AppHost.server) { // the server adds pushes while it answers
            for (JsonElement p : AppHost.server.table("pushes")) if (p.getAsJsonObject().get("userid").getAsInt() == uid) b.append(p);
        }
        return b.toString();
    }

    /** The push service hands the server's pushes for the user to the app's messaging service. */
    static void deliver(int uid) {
        // Works on the live pushes table, and each undelivered push for uid is marked sent before
        // it is handed over, so a later call skips it.
        JsonArray pushes = AppHost.server.table("pushes");
        // The index moves only on skipped entries. A delivered push stays in the table, so the
        // next pass over the same index meets its 'sent' mark and moves on.
        for (int i = 0; i < pushes.size(); ) {
            JsonElement p = pushes.get(i);
            if (p.getAsJsonObject().get("userid").getAsInt() != uid || p.getAsJsonObject().has("sent")) { i++; continue; }
            p.getAsJsonObject().addProperty("sent", 1);
            // Each data entry becomes a string extra on a c2dm RECEIVE intent, the action Firebase
            // messages arrive with, and a fresh service instance is created and started with it.
            Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE");
            for (Map.Entry<String, JsonElement> d : p.getAsJsonObject().getAsJsonObject("data").entrySet()) msg.putExtra(d.getKey(), d.getValue().getAsString());
            Robolectric.buildService(MyFirebaseMessagingService.class, msg).create().startCommand(0, 1);
            // Gives the app a second to handle each push before the next one.
            AppHost.run(1000);
        }
    }

    /** Another resident's phone: signs in and posts to the cloud server. */
    static String session(String email, String pwd) throws Exception {
        // Logs in with no session and takes sessionid from the reply with a regex; if no
        // lowercase-hex sessionid is present, the whole reply is kept. '&userid=' and the user's
        // id are then appended.
        String a = post(null, "user/user-login.php", "email=" + email + "&pwd=" + pwd);
        return a.replaceAll(".*\"sessionid\":\"([0-9a-f]+)\".*", "$1") + "&userid=" + AppHost.server.find("users", "email", email).get("id");
    }

    static String post(String session, String path, String form) throws Exception {
        // Posts to the server's /api on loopback and prefixes sessionid= when a session is given;
        // a string from session() already carries userid, so the body becomes
        // sessionid=…&userid=…&form.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.server.port() + "/api/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(((session == null ? "" : "sessionid=" + session + "&") + form).getBytes(StandardCharsets.UTF_8));
        // Returns the reply as UTF-8; for an HTTP error status, getInputStream throws IOException.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
