/*
 * Drives SIP calls end to end between the app and a second Linphone core that plays the other
 * party, checked against the cloud server's call tables. Each test starts a fake server, registers
 * the party with party(), then acts through the app's screens, the server API or a push map from
 * push() or gateVideoCall(). until() is the shared wait: each time it checks a condition it also
 * iterates the party's core, so the party's call states reach the states list that the tests
 * assert on. The cleanup method stops the party's network, clears the static instance field of
 * both call screens and stops the server.
 */
package com.leaf.app.sip;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.AppRunner;
import com.leaf.app.util.F;
import com.leaf.app.util.PushManager;
import com.leaf.appsdk.R;
import com.leaf.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class SipCallTest {
    /**
     * Fake cloud server for the current test; its tables (sip_calls, sip_logs) are where the app's
     * call records are checked.
     */
    CloudServer server;
    /**
     * Core of the other party; stays null in a test that never calls party(), which is why cleanup
     * checks it.
     */
    LinphoneCore party;
    /**
     * Every call state the party's listener has seen, in arrival order; tests check for Connected
     * or CallEnd with contains(), so repeated states do no harm.
     */
    final List<LinphoneCall.State> states = new ArrayList<>();
    /**
     * Latest call the party's listener reported; receiveACallAndAnswerIt accepts this call itself.
     */
    LinphoneCall partyCall;

    @Before
    public void server() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stop() {
        // Taking the party off the network first stops its core from going on talking SIP while
        // the server is shut down.
        if (party != null) party.setNetworkReachable(false);
        // Both call screens keep a static field named instance; setting it to null stops one
        // test's screen from being seen by the next test in the same JVM.
        for (Class<?> c : new Class<?>[]{SIPInActivity.class, SIPOutActivity.class}) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        }
        AppHost.stopServer();
    }

    /** The other party: a second SIP core registered as user@sip.estate.test, which answers when told to. */
    void party(String user, String pwd, boolean answer) throws Exception {
        // The listener is a dynamic proxy, so only callState needs handling; its arguments arrive
        // as core, call, state, so a[1] is the call and a[2] the new state.
        LinphoneCoreListener l = (LinphoneCoreListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{LinphoneCoreListener.class}, (p, m, a) -> {
            if (m.getName().equals("callState")) {
                states.add((LinphoneCall.State) a[2]);
                partyCall = (LinphoneCall) a[1];
                // When answer is true the party picks up as soon as a call rings in; when false
                // the test must call acceptCall itself.
                if (answer && a[2] == LinphoneCall.State.IncomingReceived) party.acceptCall(partyCall);
            }
            // Methods with an int or boolean return type get 0 or false, since returning null from
            // a proxy for a primitive return type throws a NullPointerException.
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        });
        // The core is created with the current activity as its context and registers on
        // sip.estate.test once networkReachable is set true at the end.
        party = LinphoneCoreFactory.instance().createLinphoneCore(l, AppHost.current);
        LinphoneProxyConfig c = party.createProxyConfig();
        c.setIdentity("sip:" + user + "@sip.estate.test");
        c.setProxy("sip:sip.estate.test");
        c.enableRegister(true);
        party.addProxyConfig(c);
        party.setDefaultProxyConfig(c);
        // The user name is passed as both user name and user id, with the password for the domain
        // sip.estate.test.
        party.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(user, user, pwd, null, null, "sip.estate.test"));
        party.setNetworkReachable(true);
    }

    boolean until(java.util.function.BooleanSupplier cond, long ms) {
        // The timeout given to waitFor is three times ms, so until(…, 10000) waits up to 30000.
        // Iterating the party's core inside the condition is what delivers its callState events
        // while the test waits.
        boolean b = AppHost.waitFor(() -> { party.iterate(); return cond.getAsBoolean(); }, ms * 3);
        return b;
    }

    String status() {
        return ((TextView) AppHost.current.findViewById(R.id.statustv)).getText().toString();
    }

    /** The incoming call screen rings, registered, with its buttons set up. */
    boolean ringing() {
        // Holds only when the current activity is the incoming call screen, its status shows the
        // incoming-call string and the hang-up button already has a click listener.
        return AppHost.current instanceof SIPInActivity && status().equals(AppHost.current.getString(R.string.incoming_call)) && AppHost.current.findViewById(R.id.hangupbtn).hasOnClickListeners();
    }

    JsonObject call() {
        // Returns null while the sip_calls table is empty, otherwise its first row; the tests
        // create one call each, so that row is the call under test.
        return server.table("sip_calls").size() == 0 ? null : server.table("sip_calls").get(0).getAsJsonObject();
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /** A request of the other party's own app (user 3, Chen) to the server. */
    void post(String path, String form) throws Exception {
        // Maps session id chen-session to user 3 on the server, so the request below is handled as
        // Chen's own app.
        server.sessions.put("chen-session", 3);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/" + path).openConnection();
        c.setDoOutput(true);
        // Every body starts with the session and user id, and the caller's form fields follow
        // after the ampersand.
        try (OutputStream o = c.getOutputStream()) { o.write(("sessionid=chen-session&userid=3&" + form).getBytes()); }
        // Reading the whole response makes the request finish before the test goes on.
        c.getInputStream().readAllBytes();
    }

    @Test
    public void callAUserRingsConnectsAndHangsUp() throws Exception {
        party("u3", "s1p-carol", true);
        // This setting makes the app upload its call log, which the end of the test waits for in
        // sip_logs.
        server.db.getAsJsonObject("settings").addProperty("force_report_sip_logs", 1);
        F.callUser(AppHost.login("ben@estate.test", "ben123"), "Chen Resident", 3, false, false);
        // Passes once the call screen shows it is waiting for the recipient and the server holds
        // the call row.
        assertTrue(until(() -> AppHost.current instanceof SIPOutActivity && call() != null && status().equals(AppHost.current.getString(R.string.waiting_recipient_response)), 10000));
        String cid = ((SIPOutActivity) AppHost.current).cid;
        assertEquals(3, call().get("touserid").getAsInt());
        // Chen's app answers with action=callback, after which the party gets the call and answers
        // it through its listener.
        post("sip/respond.php", "theuserid=2&cid=" + cid + "&action=callback");
        assertTrue(until(() -> status().startsWith(AppHost.current.getString(R.string.ongoing)), 10000));
        assertTrue(states.contains(LinphoneCall.State.Connected));
        AppHost.tap(R.id.hangupbtn);
        // Waits until the party saw the call end, the server row has ended and the call screen is
        // finishing.
        assertTrue(until(() -> states.contains(LinphoneCall.State.CallEnd) && call().has("ended") && AppHost.current.isFinishing(), 10000));
        assertEquals(1, call().get("connected").getAsInt());
        // The screen is only finishing, so the test drives pause, stop and destroy by hand to
        // reach the step that sends the log.
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(AppHost.current);
        in.callActivityOnStop(AppHost.current);
        in.callActivityOnDestroy(AppHost.current); // the finished call screen is destroyed: it sends the call log
        // Waits up to 30000 ms, as the log upload follows the destroy asynchronously; exactly one
        // log row is expected.
        assertTrue(AppHost.waitFor(() -> server.table("sip_logs").size() == 1, 30000));
        JsonObject log = server.table("sip_logs").get(0).getAsJsonObject();
        assertEquals(cid, log.get("cid").getAsString());
        assertEquals("1", log.get("callConnected").getAsString());
        assertTrue(log.get("log").getAsString().contains("SIPOutActivity"));
    }

    @Test
    public void callTheGuardHouse() throws Exception {
        party("gate1", "s1p-gate", true);
        AppHost.login("ben@estate.test", "ben123");
        // Audio recording permission is granted before the intercom is opened.
        shadowOf(AppHost.current.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.tapText(AppHost.current.getString(R.string.intercom)); // the home grid's Intercom lists the group's guard houses
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The guard-house list loads into the dialog, so the test waits for the Main gate text to
        // appear.
        assertTrue(until(() -> AppHost.find(popup, "Main gate"::equals) != null, 10000));
        View row = AppHost.find(popup, "Main gate"::equals);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        // Picking the row opens another dialog, whose call button starts the call.
        AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppHost.current.getString(R.string.call)::equals).performClick();
        assertTrue(until(() -> AppHost.current instanceof SIPOutActivity && status().startsWith(AppHost.current.getString(R.string.ongoing)), 10000));
        // The server row records the guard house called, with id 1.
        assertEquals(1, call().get("guardid").getAsInt());
        AppHost.tap(R.id.hangupbtn);
        assertTrue(until(() -> states.contains(LinphoneCall.State.CallEnd) && call().has("ended"), 10000));
    }

    /**
     * Builds the data of an incoming-call push from Chen (user 3) for the given call id; the SIP
     * address is Base64-encoded, as PushManager receives it.
     */
    Map<String, String> push(String cid) {
        Map<String, String> m = new HashMap<>();
        m.put("cid", cid);
        m.put("name", "Chen Resident");
        m.put("fromuserid", "3");
        m.put("sipaddress", b64("u3@sip.estate.test"));
        m.put("ready", "1");
        return m;
    }

    @Test
    public void receiveACallAndAnswerIt() throws Exception {
        party("u3", "s1p-carol", false);
        AppHost.login("ben@estate.test", "ben123");
        // The call is created on the server from Chen's side, and the callback response follows
        // before the push arrives.
        post("sip/make.php", "theuserid=2&cid=7003");
        post("sip/respond.php", "theuserid=2&cid=7003&action=callback");
        PushManager.receivedSipCallFromFcm(AppHost.current, push("7003"));
        assertTrue(until(() -> ringing(), 10000));
        // Answering makes the app dial the party, so the party sees IncomingReceived; it was set
        // not to answer by itself, so the test accepts below.
        AppHost.tap(R.id.answerbtn);
        assertTrue(until(() -> states.contains(LinphoneCall.State.IncomingReceived), 10000));
        party.acceptCall(partyCall);
        assertTrue(until(() -> status().startsWith(AppHost.current.getString(R.string.ongoing)), 5000));
        // While the call is ongoing the hang-up button is hangupbtn2, not the ringing screen's
        // hangupbtn.
        AppHost.tap(R.id.hangupbtn2);
        assertTrue(until(() -> call().has("ended") && states.contains(LinphoneCall.State.CallEnd), 10000));
        assertEquals(1, call().get("connected").getAsInt());
    }

    @Test
    public void declineACall() throws Exception {
        party("u3", "s1p-carol", false);
        AppHost.login("ben@estate.test", "ben123");
        // No callback response is sent here; declining at the ringing screen must end the call
        // with ended set to hangup and connected left at 0.
        post("sip/make.php", "theuserid=2&cid=7004");
        PushManager.receivedSipCallFromFcm(AppHost.current, push("7004"));
        assertTrue(until(() -> ringing(), 10000));
        AppHost.tap(R.id.hangupbtn);
        assertTrue(until(() -> call().has("ended"), 10000));
        assertEquals("hangup", call().get("ended").getAsString());
        assertEquals(0, call().get("connected").getAsInt());
    }

    /** Ben is logged in and the guard house's video call with the given id is on the server; returns its push. */
    private Map<String, String> gateVideoCall(String cid) throws Exception {
        party("gate1", "s1p-gate", false);
        AppHost.login("ben@estate.test", "ben123");
        // Puts the call row straight into sip_calls, from user 0 to Ben (user 2), so no server
        // request from the guard house is needed.
        JsonObject c = new JsonObject();
        c.addProperty("cid", cid);
        c.addProperty("fromuserid", 0);
        c.addProperty("touserid", 2);
        c.addProperty("connected", 0);
        c.add("pushjson", new com.google.gson.JsonArray());
        server.table("sip_calls").add(c);
        // Starts from the resident push and overrides it with the guard-house fields: sender 0,
        // guard id 1, group 1 and an MJPEG video stream.
        Map<String, String> m = push(cid);
        m.put("name", "Main gate");
        m.put("fromuserid", "0");
        m.put("sipaddress", b64("gate1@sip.estate.test"));
        m.put("exe", "1");
        m.put("fromguardid", "1");
        m.put("groupid", "1");
        m.put("video", "1");
        m.put("videourl", "http://127.0.0.1:18080/cctv/main-gate.mjpg");
        m.put("videotype", "mjpeg");
        return m;
    }

    @Test
    public void videoCallFromTheGuardHouseRingsAndCanBeDeclined() throws Exception {
        Map<String, String> m = gateVideoCall("7006");
        // Without allowvisitor, hang-up at the ringing screen ends the call as hangup.
        m.put("xmppaddress", "gate1@xmpp.estate.test");
        PushManager.receivedSipCallFromFcm(AppHost.current, m);
        assertTrue(until(() -> ringing(), 10000));
        AppHost.tap(R.id.hangupbtn);
        assertTrue(until(() -> call().has("ended"), 10000));
        assertEquals("hangup", call().get("ended").getAsString());
    }

    @Test
    public void visitorAtTheGateMustBeAllowedOrDeniedBeforeHangingUp() throws Exception {
        Map<String, String> m = gateVideoCall("7005");
        // With allowvisitor set, the ringing screen shows the visitor's name and the CCTV view.
        m.put("allowvisitor", "1");
        m.put("allowvisitor_comp", "1");
        m.put("xmppaddress", "gate1@xmpp.estate.test");
        m.put("v_name", "Dan Visitor");
        PushManager.receivedSipCallFromFcm(AppHost.current, m);
        assertTrue(until(() -> ringing() && AppHost.screen(AppHost.current).contains("Dan Visitor"), 10000));
        assertEquals(android.view.View.VISIBLE, AppHost.current.findViewById(R.id.cctvView).getVisibility());
        // Hang-up alone does not end this call: a toast containing the deny string asks for a
        // choice first.
        AppHost.tap(R.id.hangupbtn);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(AppHost.current.getString(R.string.deny)));
        AppHost.tap(R.id.disallowentrybtn);
        // Denying entry records entry=disallowentry and ends the call.
        assertTrue(until(() -> call().has("entry") && call().has("ended"), 10000));
        assertEquals("disallowentry", call().get("entry").getAsString());
    }
}
