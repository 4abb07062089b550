/*
 * Keeps one XMPP chat connection alive for a logged-in user and turns incoming chat messages into
 * app actions. Every start, whether it arrives through onStartCommand or onHandleWork, goes to
 * handleCommand. That method runs at most once per 15 seconds and then either starts the
 * ConnectToXmpp background task or pings the live connection. ConnectToXmpp fetches and
 * Base64-decodes connection details once, builds a Smack connection that requires TLS, logs in,
 * announces presence and replays queued outgoing messages. The connection and credentials are
 * static so they outlive a service instance, and the last state is written to shared preferences
 * under "smackstate" for getConnectionState; incoming JSON bodies are routed by their "msg" field
 * in parseMessage.
 */
package com.leaf.app.xmpp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.leaf.app.database.DB;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.LeafPushManager;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.PushManager;
import com.leaf.app.util.Settings;
import com.leaf.common.LeafUtility;
import com.leaf.common.object.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Every static field below is shared by all instances of the service, so a new instance picks up
 * the connection, credentials and throttle time that an earlier one left behind.
 */
public class XmppService extends JobIntentService {
    /**
     * Set in handleCommand to whichever instance ran most recently; background threads, the
     * connection listener and parseMessage use it as their Context, so it stays null until the
     * first run passes the throttle check.
     */
    public static XmppService ctx = null;
    /**
     * Posts sendMessage callbacks onto the main thread; it is assigned only in onHandleWork and
     * onStartCommand, so callbacks rely on one of those having run first.
     */
    private Handler handler;

    /**
     * Runs on the JobIntentService worker thread; it shares handleCommand with onStartCommand, so
     * both ways of starting the service behave the same.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        log("onHandleWork()");
        handler = new Handler(Looper.getMainLooper());
        handleCommand();
    }

    //store login credentials here and use them next time if they were previously populated
    private static String USERNAME;
    /**
     * Static so they survive service restarts; doInBackground refetches all of them whenever any
     * one is null or PORT is 0, and a failed login clears USERNAME and PASSWORD to force that
     * refetch.
     */
    private static String PASSWORD;
    private static String DOMAIN;
    private static int PORT;
    private static String HOSTNAME;

    /**
     * Wall-clock time of the last handleCommand that passed the throttle; 0 means it has not run
     * yet in this process.
     */
    private static long lastRunMillis = 0;

    private static XMPPTCPConnection mXmppConnection; //static, outlives the service instance
    private static MyIncomingChatMessageListener incomingChatMessageListener; //should be initalised only once
    private static XMPPTCPConnection listenedConnection; //connection that already has the close listener

    /**
     * Stored by name in shared preferences, so renaming a constant makes an already stored value
     * fail in getConnectionState's valueOf.
     */
    public enum ConnectionState {
        NoLogin, NoInternet, FailedToLogin, Connecting, Connected, Disconnected
    }

    /**
     * Bumped each time a ConnectToXmpp is constructed; a task whose id no longer matches knows a
     * newer attempt has replaced it.
     */
    private static int currentConnectionId = 0;

    private void log(String s) {
        F.log("XmppService: " + s);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs
     * handleCommand again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand()");
        handler = new Handler(Looper.getMainLooper());
        handleCommand();
        return START_STICKY;
    }

    /**
     * Decides between throttling, shutting down, waiting, connecting and pinging, in that order;
     * each later check assumes the earlier ones passed.
     */
    private void handleCommand() {

        // Example: a run at 100000 ms blocks calls until just after 115000 ms, so a call at 110000
        // returns here because 115000 > 110000, while one at 116000 proceeds.
        if (lastRunMillis > 0 && lastRunMillis + 15000 > System.currentTimeMillis()) {
            log("last run within 15 secs. ignoring.");
            return;
        }
        lastRunMillis = System.currentTimeMillis();

        // ctx must be set before anything else below, since connect and pingServer read it from
        // other threads.
        ctx = this;
        Settings.initVariables(this);
        // A logged-out user gets the connection torn down and the service stopped rather than a
        // connection attempt.
        if (!Settings.isLoggedIn()) {
            stopConnection();
            stopSelf();
            return;
        }
        //connect if not connected
        if (mXmppConnection != null && getConnectionState(ctx) == ConnectionState.Connecting) {
            // The stored state Connecting, combined with an existing connection object, means a
            // ConnectToXmpp task is already in flight, so a second one is not started.
            log("mXmppConnection is connecting. return.");
            return;
        }
        // A missing or dropped connection leads to a fresh attempt; an open one only gets a
        // liveness ping.
        if (mXmppConnection == null || !mXmppConnection.isConnected()) {
            log("mXmppConnection null, connect now");
            connect();
        } else {
            pingServer();
        }
    }

    private void connect() {
        log("xmppservice connect()");
        // The state is stored before the task starts, so a handleCommand arriving meanwhile sees
        // Connecting and backs off.
        setConnectionState(ConnectionState.Connecting);
        ConnectToXmpp connectXmpp = new ConnectToXmpp();
        // On newer API levels the thread pool executor lets this task run alongside other
        // AsyncTasks instead of waiting in the serial queue.
        if (F.api11above())
            connectXmpp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            connectXmpp.execute();
    }

    /**
     * Reads the value written by setConnectionState; when nothing is stored yet it reports
     * Disconnected.
     */
    public static ConnectionState getConnectionState(Context ctx2) {
        SharedPreferences sp = F.getDefaultSharedPreferences(ctx2);
        return ConnectionState.valueOf(sp.getString("smackstate", ConnectionState.Disconnected.toString()));
    }

    /**
     * apply writes asynchronously, so a read right after this call in another process may still
     * see the old state.
     */
    public void setConnectionState(ConnectionState state) {
        SharedPreferences sp = F.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("smackstate", state.toString());
        editor.apply();
    }

    /**
     * The connected check runs on the calling thread; the network ping itself runs on a new
     * thread, because pingMyServer blocks until a reply or a timeout.
     */
    public void pingServer() {
        if (mXmppConnection == null || !mXmppConnection.isConnected()) {
            stopAndReconnect(this.ctx);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Only a connection whose stored state is Connected is pinged, which skips the
                    // ping while another attempt is still in progress.
                    if (getConnectionState(ctx) != ConnectionState.Connected) {
                        return;
                    }
                    if (mXmppConnection != null) {
                        System.currentTimeMillis();
                        PingManager pingManager = PingManager.getInstanceFor(mXmppConnection);
                        // A false result or any exception from the ping is treated as a dead link
                        // and triggers stopAndReconnect.
                        if (!pingManager.pingMyServer()) {
                            stopAndReconnect(ctx);
                        }
                    } else {
                        stopAndReconnect(ctx);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stopAndReconnect(ctx);
                }
            }
        }).start();
    }

    /**
     * Does nothing when there is no connection.
     */
    private void stopConnection() {
        log("stopConnection()");
        if (mXmppConnection != null) {
            // The static field is cleared right away, so other code sees no connection at once,
            // while the old object is disconnected on its own thread and a slow network teardown
            // never blocks the caller.
            final XMPPTCPConnection oldConnection = mXmppConnection;
            mXmppConnection = null;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        oldConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Marks the state Disconnected before the teardown, then passes ctx to
     * F.setupXMPPServiceTimer.
     */
    private void stopAndReconnect(Context ctx) {
        log("stopAndReconnect()");
        setConnectionState(ConnectionState.Disconnected);
        stopConnection();
        F.setupXMPPServiceTimer(ctx);
    }

    /**
     * Builds a TLS context whose trust managers come from the platform's CA store; no key managers
     * are supplied, so no client certificate is offered.
     */
    public SSLContext createSSLContext() throws KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException,
            CertificateException, IOException {
        KeyStore trustStore;

        // AndroidCAStore holds the device's trusted roots from API 14 on; older devices fall back
        // to an empty BKS store type.
        if (Build.VERSION.SDK_INT >= 14) {
            trustStore = KeyStore.getInstance("AndroidCAStore");
        } else {
            trustStore = KeyStore.getInstance("BKS");
        }
        // The store is loaded only on API 24 and above; on older levels it is handed to the
        // factory without a load call.
        if (Build.VERSION.SDK_INT >= 24) {
            trustStore.load(null, null);
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory
                .getDefaultAlgorithm());
        tmf.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");
        // The context uses null key managers, the factory's trust managers and a fresh
        // SecureRandom.
        context.init(null, tmf.getTrustManagers(), new SecureRandom());

        return context;
    }

    /**
     * Connects off the main thread and reports a ConnectionState, which onPostExecute stores only
     * if this task is still the newest attempt.
     */
    private class ConnectToXmpp extends AsyncTask<Void, Void, ConnectionState> {

        /**
         * Example: task A gets 1 and task B, started later, gets 2; when A finishes, its
         * onPostExecute sees 1 != 2 and drops the result.
         */
        final int thisConnectionId = ++currentConnectionId; //never 0

        @Override
        protected ConnectionState doInBackground(Void... param) {
            // Settings are reread because login may have changed since handleCommand checked them.
            Settings.initVariables(ctx);
            if (!Settings.isLoggedIn()) {
                return ConnectionState.NoLogin;
            }

            // NoLogin and NoInternet return before any network request, and onPostExecute stops
            // the connection for both.
            if (!LeafUtility.isNetworkAvailable(ctx)) {
                return ConnectionState.NoInternet;
            }
            try {

                // Credentials are fetched from the server only when one is missing; otherwise the
                // cached static values are reused and no request is made.
                if (USERNAME == null || HOSTNAME == null || PASSWORD == null || DOMAIN == null || PORT == 0) {
                    API.APIResponse response = API.post(ctx, "xmpp/connect.php", null);
                    if (response.ok()) {
                        try {
                            // The response body and each field are separate Base64 strings; the
                            // body decodes to a JSON object whose fields decode to UTF-8 text.
                            JSONObject jobj = new JSONObject(new String(Base64.decode(response.string_2), "UTF-8"));
                            // The XMPP username is the letter u followed by the numeric user id,
                            // for example u42 for user 42.
                            USERNAME = "u" + Settings.userid;
                            HOSTNAME = new String(Base64.decode(jobj.getString("hostname")), "UTF-8");
                            PASSWORD = new String(Base64.decode(jobj.getString("pwd")), "UTF-8");
                            DOMAIN = new String(Base64.decode(jobj.getString("serverurl")), "UTF-8");
                            // A port that does not parse as an integer becomes 5222.
                            PORT = LeafUtility.parseIntOrDefault(new String(Base64.decode(jobj.getString("port")), "UTF-8"), 5222);
                            return connect();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // Cached credentials go straight to the inner connect.
                    return connect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on a failed request, a JSON or encoding error, or any other exception, all
            // of which report Disconnected.
            return ConnectionState.Disconnected;
        }

        private ConnectionState connect() {
            // True when there is no connection yet or the current object has not had the close
            // listener attached; the listener is added only in that case, so a reused connection
            // never gets a second one.
            boolean firstTimeConnecting = (mXmppConnection == null || mXmppConnection != listenedConnection);

            try {
                XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
                config.setUsernameAndPassword(USERNAME, PASSWORD);
                // required makes the connection fail instead of falling back to plaintext when TLS
                // is not available.
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                config.setSendPresence(true);
                config.setResource("LeafAndroid");
                // HOSTNAME supplies both the host and the XMPP domain, while the socket address is
                // resolved from DOMAIN, so a DNS lookup happens here and an unknown name throws.
                config.setHost(HOSTNAME);
                config.setPort(PORT);
                config.setXmppDomain(JidCreate.domainBareFrom(HOSTNAME));
                config.setHostAddress(InetAddress.getByName(DOMAIN));
                config.setDebuggerEnabled(false);
                config.setCompressionEnabled(false);
                config.setCustomSSLContext(createSSLContext());
                config.setDnssecMode(ConnectionConfiguration.DnssecMode.disabled);

                // Registers PLAIN as an available SASL mechanism; this runs again on every connect
                // attempt.
                SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());

                SmackConfiguration.DEBUG = false;

                // Applies to all Smack requests made after this point, including login and ping
                // replies.
                SmackConfiguration.setDefaultPacketReplyTimeout(10000); //10 seconds

                // An existing object is reused rather than rebuilt, so a changed configuration
                // only takes effect once stopConnection has cleared the field.
                if (mXmppConnection == null) {
                    mXmppConnection = new XMPPTCPConnection(config.build());
                }
                if (!mXmppConnection.isConnected()) {
                    mXmppConnection.connect();
                }
            } catch (Exception e) {
                log("Could not connect to Xmpp server. ");
                e.printStackTrace();
                return ConnectionState.Disconnected;
            }

            // Guards the case where connect returned without throwing but the link did not come
            // up.
            if (!mXmppConnection.isConnected()) {
                log("Could not connect to the Xmpp server.");
                return ConnectionState.Disconnected;
            }

            // The listener records this connection as listened so later reconnect attempts on the
            // same object skip adding another.
            if (firstTimeConnecting) {
                listenedConnection = mXmppConnection;
                mXmppConnection.addConnectionListener(new ConnectionListener() {
                    @Override
                    public void connectionClosed() {
                        log("connectionClosed()");
                        closedaction();
                    }

                    @Override
                    public void connectionClosedOnError(Exception e) {
                        log("connectionClosedOnError()");
                        closedaction();
                    }

                    private void closedaction() {
                        // Because the listener captures the id of the task that attached it,
                        // closes are acted on only while that task is still the newest attempt.
                        if (thisConnectionId != currentConnectionId) {
                            //ignore events from an older connection
                            return;
                        }
                        log("closedaction(): is current connection");

                        // Without a network the connection is dropped and the state set to
                        // NoInternet; with a network the service disconnects and reschedules
                        // through stopAndReconnect.
                        boolean wifiConnected = LeafUtility.isNetworkAvailable(ctx);
                        if (!wifiConnected) {
                            setConnectionState(ConnectionState.NoInternet);
                            stopConnection();
                        } else {
                            stopAndReconnect(ctx);
                        }
                    }

                    @Override
                    public void reconnectingIn(int seconds) {
                    }

                    @Override
                    public void reconnectionFailed(Exception e) {
                        log("reconnectionFailed. e=" + e.getStackTrace());
                    }

                    @Override
                    public void reconnectionSuccessful() {
                        log("reconnectionSuccessful");
                    }

                    @Override
                    public void connected(XMPPConnection connection) {
                        log("connected");
                    }

                    @Override
                    public void authenticated(XMPPConnection connection, boolean resumed) {
                        log("authenticated");
                    }
                });
            }

            // The single static listener is registered with the connection's ChatManager on every
            // successful connect, so the same object handles all incoming chats.
            ChatManager chatManager = ChatManager.getInstanceFor(mXmppConnection);
            chatManager.addIncomingListener(getIncomingChatMessageListener());

            try {
                // Login happens after the listeners are attached, so messages that arrive right
                // after authentication reach parseMessage.
                mXmppConnection.login();
            } catch (Exception e) {
                log("Could not login to Xmpp server. e=" + e);
                // Clearing these makes the next doInBackground fetch fresh credentials from the
                // server instead of retrying the rejected ones.
                USERNAME = null;
                PASSWORD = null;
                stopConnection();
                return ConnectionState.FailedToLogin;
            }
            try {
                // Sends unavailable and then available presence; a failure here is logged but does
                // not undo the successful login.
                mXmppConnection.sendPacket(new Presence(Presence.Type.unavailable));
                mXmppConnection.sendPacket(new Presence(Presence.Type.available));
            } catch (Exception e) {
                e.printStackTrace();
            }
            log("Connected to the Xmpp Server");
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels a notification by its fixed id once connected.
            notificationManager.cancel(-755357964);

            //go through retry queue.
            ArrayList<LeafPushManager.MyPushMessage> myPushMessages = LeafPushManager.getUnsentMessages();
            // The queued messages are copied and the list cleared before resending, so the loop
            // walks a copy while sendMessage, which gets true for addToRetryQueue, can queue any
            // that fail again.
            ArrayList<LeafPushManager.MyPushMessage> messageClone = new ArrayList<>();
            for (LeafPushManager.MyPushMessage msg : myPushMessages) {
                messageClone.add(msg);
            }
            myPushMessages.clear();
            for (LeafPushManager.MyPushMessage msg : messageClone) {
                // Each resend runs on its own thread, so this method returns Connected without
                // waiting for them.
                sendMessage(msg.useridOrString, msg.obj, true, null, null);
            }

            return ConnectionState.Connected;
        }

        @Override
        protected void onPostExecute(ConnectionState result) {
            super.onPostExecute(result);
            // Results from superseded attempts are dropped, so they neither overwrite the stored
            // state nor close a newer connection.
            if (thisConnectionId != currentConnectionId) {
                //ignore results from an older connection
                return;
            }
            // Stored before the follow-up actions, so other callers see the outcome even if those
            // actions throw.
            setConnectionState(result);

            try {
                // NoLogin and NoInternet both tear the connection down; Connected and Connecting
                // need no follow-up here.
                if (result == ConnectionState.NoLogin)
                    stopConnection();
                else if (result == ConnectionState.NoInternet)
                    stopConnection();
                else if (result == ConnectionState.Disconnected || result == ConnectionState.FailedToLogin) {
                    // The disconnect notification is shown only when Settings.userid is 2 or 3;
                    // other users get no notice of Disconnected or FailedToLogin.
                    if (Settings.userid == 2 || Settings.userid == 3) {
                        NotifyManager.xmppDisconnectNotification(ctx);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Creates the listener lazily once and keeps it in a static field, so every service instance
     * hands the same object to ChatManager.
     */
    private MyIncomingChatMessageListener getIncomingChatMessageListener() {
        if (incomingChatMessageListener == null) {
            incomingChatMessageListener = new MyIncomingChatMessageListener();
        }
        return incomingChatMessageListener;
    }

    /**
     * Logs the raw stanza and passes it to parseMessage; it runs on a Smack thread, not the main
     * thread.
     */
    private class MyIncomingChatMessageListener implements IncomingChatMessageListener {

        @Override
        public void newIncomingMessage(EntityBareJid jid, Message message, Chat chat) {
            log("Xmpp message received: '" + message.toXML() + "'");
            parseMessage(message);
        }
    }

    /**
     * Builds a full address, for example 42 becomes u42@ followed by HOSTNAME; the inner overload
     * passes it through unchanged because it does not parse as an integer.
     */
    public void sendMessage(int useridTo, final JSONObject jobj, boolean addToRetryQueue, Runnable successcb, Runnable errorcb) {
        sendMessage("u" + useridTo + "@" + HOSTNAME, jobj, addToRetryQueue, successcb, errorcb);
    }

    /**
     * Sends jobj as the chat body to a user id or a full address on a new thread; successcb or
     * errorcb is posted to the main thread afterwards.
     */
    public void sendMessage(final String useridOrString, final JSONObject jobj, final boolean addToRetryQueue, final Runnable successcb, final Runnable errorcb) {
        new Thread(new Runnable() {
            public void run() {
                log("started sendMessage thread");

                boolean sent = false;
                // With no context or no open connection, nothing is sent and the message goes
                // straight to the failure branch.
                if (ctx != null && mXmppConnection != null && mXmppConnection.isConnected()) {
                    String jid;

                    // Digit strings are treated as user ids, for example "42" becomes u42@
                    // followed by HOSTNAME; the string "-1" counts as non-numeric and is used as
                    // the address unchanged.
                    if (LeafUtility.parseIntOrDefault(useridOrString, -1) == -1) // if not numeric, dont add u prefix
                    {
                        jid = useridOrString;
                    } else {
                        jid = "u" + useridOrString + "@" + HOSTNAME;
                    }

                    try {
                        // Stamps the send time on the caller's own JSONObject, so the same object,
                        // with its date set, is what gets queued for retry on failure.
                        jobj.put("date", "" + Calendar.getInstance().getTimeInMillis());
                        EntityBareJid mTo = JidCreate.entityBareFrom(jid);
                        ChatManager chatManager = ChatManager.getInstanceFor(mXmppConnection);
                        Chat chat = chatManager.chatWith(mTo);
                        String xmppmsg = jobj.toString();
                        chat.send(xmppmsg);
                        sent = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Covers both an unavailable connection and an exception during sending.
                if (!sent) {
                    log("xmpp message not sent. ctx=" + ctx + " ; mXmppConnection=" + mXmppConnection + " ; " + (mXmppConnection != null ? "mXmppConnection.isConnected() ? " + mXmppConnection.isConnected() : ""));
                    // The original target string is queued, so a retried message is resolved to an
                    // address again when it is resent.
                    if (addToRetryQueue) {
                        log("add to retry");
                        LeafPushManager.addRetryMessage(useridOrString, jobj);
                    }
                    if (errorcb != null) {
                        handler.post(errorcb);
                    }
                } else {
                    if (successcb != null) {
                        handler.post(successcb);
                    }
                    log("sent successful");
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        log("xmppservice onDestroy()");
        super.onDestroy();
    }

    /**
     * Ignores messages while logged out, drops expired ones, then routes the JSON body by its
     * "msg" value to the matching handler; a message with an unknown value falls through and does
     * nothing.
     */
    private void parseMessage(Message message) {
        log("parseMessage()");
        XMPPError error = message.getError();

        // Settings are reloaded on each message because it can arrive long after handleCommand
        // last ran.
        Settings.initVariables(ctx);
        if (!Settings.isLoggedIn()) {
            log("received xmpp msg but not logged in. return;");
            return;
        }

        try {
            // A body that is not JSON, or a missing required field read with getString or getInt,
            // throws a JSONException that aborts the whole message at the catch below.
            JSONObject jobj = new JSONObject(message.getBody());
            String expiryDate = jobj.optString("expiry");
            // Example: an expiry earlier than the current time drops the message, while an empty
            // or unparseable expiry lets it through.
            if (expiryDate.length() > 0) {
                Date dExpiryDate = F.convertSqlDateTimeToDate(expiryDate);
                if (dExpiryDate != null && dExpiryDate.getTime() < (new Date()).getTime()) {
                    log("this message expired on " + expiryDate + ". skip.");
                    return;
                }
            }

            String msg = jobj.getString("msg");
            log("xmpp message msg=" + msg);
            // The error type is read before the dispatch but is used only by the hello branch.
            if (msg.equals("hello")) {
                long ts = jobj.getLong("date");
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(ts);
                java.text.DateFormat dateformatter_nicedatetime = LeafUtility.dateformatter_nicedatetime;
                String date = dateformatter_nicedatetime.format(cal.getTime());
                String from = message.getFrom().toString();
                // The sender address is cut at the @, so u5@host/res with the formatted send date
                // becomes "u5 on " followed by that date.
                from = from.substring(0, from.indexOf("@")) + " on " + date;
                // If the stanza carries an error, the notification shows its type instead of the
                // sender.
                NotifyManager.helloNotification(this, error != null ? "error = " + error.getType() : from);
            } else if (msg.equals("sipcall")) {
                String cid = jobj.getString("cid");
                PushManager.receivedSipCall(ctx, cid, jobj);
            } else if (msg.equals("sipresp")) {
                String cid = jobj.getString("cid");
                String action = jobj.getString("action");
                // A missing reason is passed on as null rather than an empty string.
                String reason = jobj.optString("reason", null);
                PushManager.receivedSipResponse(ctx, cid, action, reason);
            } else if (msg.equals("review")) {
                PushManager.receivedStoreReview(ctx);
            } else if (msg.equals("appointment")) {
                PushManager.receivedAppointmentRequest(ctx);
            } else if (msg.equals("appointment_change")) {
                int appointmentid = jobj.getInt("appointmentid");
                int status = jobj.getInt("status");
                int touserid = jobj.getInt("touserid");
                // The display name comes from the local users table, using contact_name when it is
                // non-empty and name otherwise.
                String name = DB.getInstance(ctx).queryDBFor1Item("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid=" + touserid);
                String randomid = jobj.getString("randomid");
                PushManager.receivedAppointmentChanges(ctx, status, appointmentid, name, randomid);
            } else if (msg.equals("guestlist_reach")) {
                int glid = jobj.getInt("glid");
                String name = jobj.getString("name");
                String eventname = jobj.getString("eventname");
                String randomid = jobj.getString("randomid");
                // Defaults to "guest" when mode is absent.
                String mode = jobj.optString("mode", "guest");
                PushManager.receivedGuestlistReach(ctx, glid, name, eventname, randomid, mode);
            } else if (msg.equals("guestlist_invite")) {
                int glid = jobj.getInt("glid");
                String eventname = jobj.getString("eventname");
                String changes = jobj.optString("changes");
                PushManager.receivedGuestlistInvite(ctx, glid, eventname, changes);
            } else if (msg.equals("guestlist_cancel")) {
                int glid = jobj.getInt("glid");
                String eventname = jobj.getString("eventname");
                String datetime = jobj.getString("datetime");
                String venue = jobj.getString("venue");
                PushManager.receivedGuestlistCancel(ctx, glid, eventname, datetime, venue);
            } else if (msg.equals("friend")) {
                PushManager.receivedFriendOrRequest(ctx);
            } else if (msg.equals("test-push")) {
                try {
                    int testid = jobj.getInt("testid");
                    PushManager.receivedTestPush(ctx, testid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.equals("chat")) {
                PushManager.receivedChat(ctx);
            }  else if (msg.equals("syncgroup2") || msg.equals("syncgroup")) {
                PushManager.receivedSyncGroup(ctx);
            } else if (msg.equals("syncbeacon")) {
                PushManager.receivedSyncBeacon(ctx);
            } else if (msg.equals("share-event")) {
                String eventname = jobj.getString("name");
                int eventid = jobj.getInt("eventid");
                PushManager.receivedShareEvent(ctx, eventname, eventid);
            } else if (msg.equals("panic")) {
                PushManager.receivedPanic(ctx, jobj);
            } else if (msg.equals("emergency_chat")) {
                PushManager.receivedEmergencyChat(ctx);
            } else if (msg.equals("calendar-event")) {
                PushManager.receivedCalendarEvent(ctx);
            } else if (msg.equals("announcement") || msg.equals("announcement_chat")) {
                PushManager.receivedAnnouncement(ctx);
            } else if (msg.equals("nearby-panic")) {
                String randomid = jobj.optString("randomid");
                PushManager.receivedNearbyPanic(ctx, randomid);
            } else if (msg.equals("getlocation")) {
                PushManager.receivedGetLocation(ctx);
            } else if (msg.equals("leafpoints")) {
                int leafpoints = jobj.getInt("points");
                String eventname = jobj.getString("eventname");
                PushManager.receivedLeafPointsReward(ctx, eventname, leafpoints);
            } else if (msg.equals("access_card_use")) {
                String num1 = jobj.getString("num1");
                String num2 = jobj.getString("num2");
                String cardname = jobj.optString("cardname");
                String usedate = jobj.getString("usedate");
                String groupname = jobj.getString("groupname");
                String direction = jobj.getString("direction");
                PushManager.receivedAccessCardUse(ctx, num1, num2, cardname, usedate, groupname, direction);
            } else if (msg.equals("season_pass_status")) {
                String group_name = jobj.getString("group_name");
                int id_season_pass = jobj.getInt("id_season_pass");
                int is_approved = jobj.getInt("is_approved");
                String randomId = jobj.getString("randomid");
                // Only a positive id with is_approved of 1 or -1 is passed on; a value of 0 is
                // read but ignored.
                if(id_season_pass > 0 && (is_approved == 1 || is_approved == -1)) {
                    PushManager.receivedSeasonPassStatusChange(ctx, group_name, id_season_pass, is_approved, randomId);
                }
            } else if (msg.equals("season_pass_request")) {
                String group_name = jobj.getString("group_name");
                int id_season_pass = jobj.getInt("id_season_pass");
                // only for a valid season pass id
                if(id_season_pass > 0) {
                    PushManager.receivedNewSeasonPass(ctx, group_name, id_season_pass);
                }
            } else if (msg.equals("season_pass_barcode")) {
                String group_name = jobj.getString("group_name");
                int id_season_pass_member = jobj.getInt("id_season_pass_member");
                // only for a valid season pass member id
                if(id_season_pass_member > 0) {
                    PushManager.receivedNewSeasonPassBarcode(ctx, group_name, id_season_pass_member);
                }
            } else if (msg.equals("visitor_in") || msg.equals("visitor_out")) {
                String name = jobj.getString("visitor_name");
                String group_name = jobj.getString("group_name");
                String datetime = jobj.getString("entry_date");
                PushManager.receivedVisitorInOut(ctx, msg.equals("visitor_in"), name, datetime, group_name);
            }  else if (msg.equals("feedback_update")) {
                // The announcement handler runs before the fields are read, so a message missing a
                // required field still triggers it before the exception aborts the rest.
                PushManager.receivedAnnouncement(ctx);
                int id_feedback = jobj.getInt("id_feedback");
                int reopen_count = jobj.optInt("reopen_count");
                String feedback_status = jobj.getString("feedback_status2");
                String feedback_status2 = jobj.optString("feedback_status_translated", "");
                String newstype = jobj.optString("newstype", "feedback");
                String title = jobj.getString("title");
                String group_name = jobj.optString("group_name");
                PushManager.receivedFeedbackUpdate(ctx, id_feedback, title, group_name, feedback_status,  feedback_status2, newstype, reopen_count);
            } else if (msg.equals("refresh_smartlock")) {
                PushManager.receivedRefreshSmartlock(ctx);
            } else if (msg.equals("new_access_card")) {
                // optString and optInt give "" and 0 for missing fields, which the check below
                // filters out instead of throwing.
                String group_name = jobj.optString("group_name");
                int id_group = jobj.optInt("id_group");
                if(id_group > 0 && group_name.length() > 0) {
                    PushManager.receivedNewAccessCard(ctx, id_group, group_name);
                }
            } else if (msg.equals("noetic_appointment_update")) {
                int id_house = jobj.getInt("id_house");
                String unitid = jobj.getString("unitid");
                String appointment_type = jobj.getString("appointment_type");
                String change_type = jobj.getString("change_type");
                String change_value = jobj.getString("change_value");
                String randomid = jobj.getString("randomid");
                String type_key = jobj.getString("type_key");
                String date_time = jobj.getString("date_time");
                PushManager.receivedNoeticAppointmentUpdate(ctx, id_house, unitid, appointment_type, change_type, change_value, randomid, type_key, date_time);
            } else if (msg.equals("home_service_request_update")) {
                // Every field here is read with getString or getInt, so a missing one aborts
                // before the check; the update is forwarded only when id_group is positive.
                int id_home_service_request = jobj.getInt("id_home_service_request");
                int id_group = jobj.getInt("id_group");
                String group_name = jobj.getString("group_name");
                String service_name = jobj.getString("service_name");
                String status = jobj.getString("status");
                String comment = jobj.getString("comment");
                String randomid = jobj.getString("randomid");

                // check required fields
                if(id_group > 0 && service_name != null && group_name != null && randomid != null && comment != null && status != null) {
                    PushManager.receivedHomeServiceRequestUpdate(ctx, id_home_service_request, id_group, group_name, service_name, status, comment, randomid);
                }
            } else if (msg.equals("digital_form_update")) {
                int id_digital_form = jobj.getInt("id_digital_form");
                String form_name = jobj.getString("form_name");
                String randomid = jobj.getString("randomid");
                String url = jobj.getString("url");
                String status = jobj.getString("status");
                PushManager.receivedDigitalFormSubmissionUpdate(ctx, id_digital_form, form_name, url, status, randomid);
            } else if (msg.equals("logcat")) {
                String randomid = jobj.getString("randomid");
                PushManager.receivedLogCat(ctx, randomid);
            } else if (msg.equals("internal_web_url")) {
                String title = jobj.getString("title");
                String theurl = jobj.getString("theurl");
                String randomid = jobj.getString("randomid");
                // use_app_session defaults to 1 and both hide flags to 0 when absent.
                int use_app_session = jobj.optInt("use_app_session", 1);
                int hide_button = jobj.optInt("hide_button", 0);  // if we want to hide the button
                int hide_quit_button = jobj.optInt("hide_quit_button", 0);  // if we want to hide the quit button
                PushManager.receivedInternalWebUrl(ctx, title, theurl, use_app_session, hide_button, hide_quit_button, randomid);
            } else if (msg.equals("app_new_version_update")) {
                String version = jobj.getString("version");
                String randomid = jobj.getString("randomid");
                String appdevice = jobj.getString("appdevice");
                PushManager.receivedAppNewVersionUpdate(ctx, version, appdevice, randomid);
            } else if (msg.equals("refresh_facility_booking")) {
                PushManager.receivedRefreshFacilityBooking(ctx);
            } else if (msg.equals("confirmed_facility_booking")) {
                int id_booking = jobj.getInt("id_booking");
                String facility_name = jobj.getString("facility_name");
                String date = jobj.getString("date");
                String group_name = jobj.getString("group_name");
                PushManager.receivedConfirmedFacilityBooking(ctx, id_booking, facility_name, date, group_name);
            } else if (msg.equals("open_app")) {
                String content = jobj.getString("content");
                String intentObjectString = jobj.optString("intent_object");

                // A malformed intent_object is logged and left null instead of aborting, so
                // receivedOpenApp still runs.
                JSONObject intentObject = null;
                if (intentObjectString != null && intentObjectString.length() > 0) {
                    try {
                        intentObject = new JSONObject(intentObjectString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The date passed on is the current local date at receipt, not a value from the
                // message.
                java.text.DateFormat dateformatter_sqldate = F.dateformatter_sqldate;
                String date = dateformatter_sqldate.format(Calendar.getInstance().getTime());
                PushManager.receivedOpenApp(ctx, content, date, intentObject);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

}
