package com.leaf.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.leaf.cloud.CloudServer;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: starts activities the way the system would (each intent an activity sends is
 * launched in turn), runs the main looper with the clock moving, and starts the cloud replacement server.
 */
public class AppHost {
    public static CloudServer server;
    public static Activity current;
    /** Every activity the host launched since the app's process began, in order. */
    public static final java.util.List<Activity> opened = new java.util.ArrayList<>();

    /** The system's job scheduler runs each JobIntentService's work, as the host does (set in robolectric.properties). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final ConcurrentLinkedQueue<Object[]> queue = new ConcurrentLinkedQueue<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            queue.add(new Object[]{job, work});
            return super.enqueue(job, work);
        }
    }

    @SuppressWarnings("unchecked")
    /** Runs the queued jobs' work, each on its own thread as the system would. */
    public static void runJobs() {
        for (Object[] j; (j = Jobs.queue.poll()) != null; ) {
            try {
                Class<?> c = Class.forName(((JobInfo) j[0]).getService().getClassName());
                Object svc = Robolectric.buildService((Class<? extends android.app.Service>) c).create().get();
                Method m = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                m.setAccessible(true);
                Intent work = ((JobWorkItem) j[1]).getIntent();
                Thread t = new Thread(() -> { try { m.invoke(svc, work); } catch (Exception e) { e.printStackTrace(); } });
                t.start();
                t.join(30000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static CloudServer startServer() throws Exception {
        server = new CloudServer(new File("stubs/data")).start(CloudServer.DEFAULT_PORT);
        // The app's log goes to the file that the logcat stand-in (stubs/bin) reads; each sandbox appends to it.
        if (org.robolectric.shadows.ShadowLog.stream == null && System.getenv("LOGCAT_FILE") != null)
            org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE"), true), true);
        // After three failed tries a request asks an outside host for a backup address; it is given this server.
        java.lang.reflect.Field backup = com.leaf.common.LeafHttp.class.getDeclaredField("_BACKUP_URL_CACHE");
        backup.setAccessible(true);
        backup.set(null, new java.util.LinkedHashMap<>(java.util.Map.of("127.0.0.1", new com.leaf.common.LeafHttp.BackupURL("http://127.0.0.1:18080/", Long.MAX_VALUE))));
        return server;
    }

    /**
     * Starts this machine's XMPP server (Debian's prosody with stubs/xmpp/prosody.cfg.lua) once, with a certificate for
     * localhost that the phone's CA store trusts, as a user-installed CA would be.
     */
    public static void startXmpp() throws Exception {
        File dir = new File("target/xmpp"), crt = new File(dir, "localhost.crt");
        dir.mkdirs();
        if (!crt.exists()) new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost", "-keyout", dir + "/localhost.key", "-out", crt.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "openssl.log")).start().waitFor();
        if (xmpp == null || !xmpp.isAlive()) {
            ProcessBuilder pb = new ProcessBuilder("prosody", "--config", "stubs/xmpp/prosody.cfg.lua", "-F").redirectErrorStream(true).redirectOutput(new File(dir, "out.log"));
            pb.environment().put("PWD", new File("").getAbsolutePath());
            xmpp = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(xmpp::destroy));
            for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
                try (java.net.Socket s = new java.net.Socket("127.0.0.1", 15222)) { break; } catch (java.io.IOException e) { if (System.currentTimeMillis() > end) throw e; }
            }
        }
        CaStore.trusted.load(null, null);
        try (java.io.InputStream in = new java.io.FileInputStream(crt)) {
            CaStore.trusted.setCertificateEntry("user:localhost", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        java.security.Security.removeProvider("HostCaStore");
        java.security.Security.addProvider(new java.security.Provider("HostCaStore", "1", "the phone's CA store") {{ put("KeyStore.AndroidCAStore", CaStore.class.getName()); }});
    }

    static Process xmpp;

    /** The app's XMPP service is started by its alarm, as after a login, and connects. */
    public static void connectXmpp() throws Exception {
        android.app.AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (com.leaf.app.xmpp.XmppReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) a.operation.send();
        }
        for (long end = System.currentTimeMillis() + 40000; com.leaf.app.xmpp.XmppService.getConnectionState(current) != com.leaf.app.xmpp.XmppService.ConnectionState.Connected; run(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("XMPP not connected");
        }
    }

    /** Whether a message of this kind ("msg") reaches the phone within 20 s; other messages to it are passed over. */
    public static boolean receives(java.util.concurrent.BlockingQueue<String> phone, String msg) throws Exception {
        for (String m; (m = phone.poll(20, java.util.concurrent.TimeUnit.SECONDS)) != null; ) if (new org.json.JSONObject(m).optString("msg").equals(msg)) return true;
        return false;
    }

    /** Another user's phone on the XMPP server, with the account that the cloud server gives that user; inbox gets what it receives. */
    public static org.jivesoftware.smack.tcp.XMPPTCPConnection xmppPhone(int userid, java.util.concurrent.BlockingQueue<String> inbox) throws Exception {
        server.sessions.put("phone" + userid, userid);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18080/api/xmpp/connect.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("userid=" + userid + "&sessionid=phone" + userid).getBytes());
        c.getInputStream().readAllBytes();
        org.jivesoftware.smack.tcp.XMPPTCPConnection x = new org.jivesoftware.smack.tcp.XMPPTCPConnection(org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword("u" + userid, server.find("xmpp_accounts", "userid", "" + userid).get("pwd").getAsString()).setXmppDomain("localhost")
                .setHostAddress(java.net.InetAddress.getByName("127.0.0.1")).setPort(15222).setCustomSSLContext(com.leaf.app.xmpp.XmppService.ctx.createSSLContext()).build());
        x.connect().login();
        org.jivesoftware.smack.chat2.ChatManager.getInstanceFor(x).addIncomingListener((from, m, chat) -> inbox.add(m.getBody()));
        return x;
    }

    /** The phone's trusted CA certificates ("AndroidCAStore", which the JVM lacks), read-only for the app. */
    public static class CaStore extends java.security.KeyStoreSpi {
        static final java.security.KeyStore trusted;
        static { try { trusted = java.security.KeyStore.getInstance("PKCS12"); } catch (java.security.KeyStoreException e) { throw new RuntimeException(e); } }
        @Override public java.security.Key engineGetKey(String a, char[] p) { return null; }
        @Override public java.security.cert.Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public java.security.cert.Certificate engineGetCertificate(String a) { try { return trusted.getCertificate(a); } catch (Exception e) { return null; } }
        @Override public java.util.Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, java.security.Key k, char[] p, java.security.cert.Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, java.security.cert.Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, java.security.cert.Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { throw new UnsupportedOperationException(); }
        @Override public java.util.Enumeration<String> engineAliases() { try { return trusted.aliases(); } catch (Exception e) { throw new RuntimeException(e); } }
        @Override public boolean engineContainsAlias(String a) { return engineGetCertificate(a) != null; }
        @Override public int engineSize() { try { return trusted.size(); } catch (Exception e) { throw new RuntimeException(e); } }
        @Override public boolean engineIsKeyEntry(String a) { return false; }
        @Override public boolean engineIsCertificateEntry(String a) { return engineContainsAlias(a); }
        @Override public String engineGetCertificateAlias(java.security.cert.Certificate c) { try { return trusted.getCertificateAlias(c); } catch (Exception e) { return null; } }
        @Override public void engineStore(java.io.OutputStream o, char[] p) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(java.io.InputStream i, char[] p) { }
    }

    /** Stops the server and ends the app's process: the next test starts with fresh statics, as a new process would. */
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
        current = null;
        opened.clear();
        Jobs.queue.clear();
        com.leaf.app.util.Settings.clearVariables();
        try {
            for (Class<?> c : new Class<?>[]{com.leaf.app.database.DB.class, com.leaf.app.database.AddressDB.class}) {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
            java.lang.reflect.Field f = com.leaf.appsdk.LeafAppSDKManager.class.getDeclaredField("isInited");
            f.setAccessible(true);
            f.set(null, false);
            Object connection = null; // the XMPP service's account, connection and last run go with the process
            for (java.lang.reflect.Field x : com.leaf.app.xmpp.XmppService.class.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(x.getModifiers()) || java.lang.reflect.Modifier.isFinal(x.getModifiers())) continue;
                x.setAccessible(true);
                if (x.getName().equals("mXmppConnection")) connection = x.get(null);
                x.set(null, x.getType() == int.class ? (Object) 0 : x.getType() == long.class ? (Object) 0L : null);
            }
            if (connection != null) ((org.jivesoftware.smack.AbstractXMPPConnection) connection).disconnect();
            com.leaf.app.util.LeafPushManager.getUnsentMessages().clear();
            f = androidx.core.content.FileProvider.class.getDeclaredField("sCache"); // its roots are this test's folders
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates the manifest's launcher activity and follows the screens it opens for the given time. */
    public static Activity start(long ms) {
        current = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        opened.add(current);
        run(ms);
        return current;
    }

    public static <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        current = a;
        opened.add(a);
        return a;
    }

    /** Runs the main looper for ms of app time, launching each activity that is started meanwhile. */
    public static void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** Runs the main looper until the condition holds or ms of app time pass; true when it held. */
    @SuppressWarnings("unchecked")
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            runJobs();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && current != null) next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                    opened.add(current);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        }
        return cond.getAsBoolean();
    }

    /**
     * Starts the app and logs in on its login page as a user does; returns the home screen that the login reaches
     * (the first-login tour, when it shows, is closed as its done button does).
     */
    public static WelcomeActivity login(String email, String password) {
        start(3000);
        type(com.leaf.appsdk.R.id.emailET, email);
        type(com.leaf.appsdk.R.id.pwdET, password);
        tap(com.leaf.appsdk.R.id.loginbtn);
        waitFor(() -> current instanceof WelcomeActivity && opened.size() > 3, 20000);
        run(4000);
        if (current instanceof com.leaf.app.main.EcoWorldAppTourActivity) current.finish();
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (opened.get(i) instanceof WelcomeActivity) {
                current = opened.get(i);
                break;
            }
        }
        run(1000);
        return (WelcomeActivity) current;
    }

    /** Types into a screen's text fields and taps a button by their ids, then runs the looper. */
    public static void type(int id, String text) {
        ((EditText) current.findViewById(id)).setText(text);
    }

    public static void tap(int id) {
        current.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row or button that shows the text on the current screen (the nearest clickable view around it). */
    public static void tapText(String text) {
        View v = find(current.getWindow().getDecorView(), text::equals);
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("nothing to tap shows " + text + " on\n" + screen(current));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first visible text view (depth first) whose text passes the test. */
    public static View find(View v, java.util.function.Predicate<String> text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.test(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Answers the camera request the screen made with a photo, as the camera app does, and confirms it on the page that
     * opens; with recreate, the screen is first made again from the state it saved, as after a rotation while the camera
     * app is open. Returns the screen that got the photo, which is then current.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T takePhoto(T screen, boolean recreate) throws Exception {
        return takePhoto(screen, () -> {
            if (!recreate) return screen;
            Bundle state = new Bundle();
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
            return Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(state).get();
        });
    }

    /** As above, with the screen that recreate gives (the same one, or one made again) getting the photo. */
    public static <T extends Activity> T takePhoto(T screen, java.util.function.Supplier<T> recreate) throws Exception {
        Intent[] camera = {null}; // the camera app's request, past other screens the host launched from this one
        if (!waitFor(() -> { org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(screen).getNextStartedActivityForResult();
            return r != null && MediaStore.ACTION_IMAGE_CAPTURE.equals((camera[0] = r.intent).getAction()); }, 8000)) throw new AssertionError("no camera request from\n" + screen(screen));
        try (OutputStream o = screen.getContentResolver().openOutputStream((Uri) camera[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        T to = recreate.get();
        current = to;
        shadowOf(to).receiveResult(camera[0], Activity.RESULT_OK, null);
        if (!waitFor(() -> current instanceof com.leaf.app.view.ConfirmPhotoActivity, 8000)) throw new AssertionError("no photo to confirm on\n" + screen(current));
        run(1000);
        tap(com.leaf.appsdk.R.id.okbtn);
        current = to;
        return to;
    }

    /** What the screen shows: its visible texts, buttons and inputs, one a line. */
    public static String screen(Activity a) {
        StringBuilder b = new StringBuilder("[" + a.getClass().getSimpleName() + "]\n");
        describe(a.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void describe(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof EditText ? "input" : v instanceof Button ? "button" : "text";
            String s = t.getText().toString().trim();
            if (s.isEmpty() && v instanceof EditText && t.getHint() != null) s = "(" + t.getHint() + ")";
            if (!s.isEmpty() || v instanceof EditText) b.append(kind).append(": ").append(s).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), b);
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity a, File f) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
