package com.leaf.app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.database.DB;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    Context app = RuntimeEnvironment.getApplication();


    @After
    public void stop() {
        LoginManager.signedInAccount = null;
        GoogleSignIn.deviceAccount = null;
        AppHost.stopServer();
    }

    @Test
    public void loginRefusesEmptyFieldAndWrongPasswordThenLogsInByPhone() throws Exception {
        AppHost.startServer();
        AppHost.start(4000);
        AppHost.type(R.id.emailET, "ben@estate.test");
        AppHost.tap(R.id.loginbtn);
        assertEquals(app.getString(R.string.all_fields_required), message());
        AppHost.type(R.id.pwdET, "ben12");
        AppHost.tap(R.id.loginbtn);
        assertTrue(AppHost.waitFor(() -> app.getString(R.string.failed_to_login_email_or_phone).equals(message()), 5000));
        AppHost.type(R.id.emailET, "60120000002");
        AppHost.type(R.id.pwdET, "ben123");
        AppHost.tap(R.id.loginbtn);
        assertTrue(AppHost.waitFor(AccountJobsTest::atHome, 15000));
        assertEquals(2, Settings.userid);
        assertEquals(2, (int) AppHost.server.sessions.get(DB.getSettings(app, "sessionid")));
    }

    @Test
    public void registerByEmailWithHouseCodeJoinsGroupAndLogsIn() throws Exception {
        AppHost.startServer();
        AppHost.start(4000);
        AppHost.tap(R.id.goregisterbtn);
        choose(AlertDialog.BUTTON_POSITIVE);
        fill("dina@estate.test", "dina123", "Dina", "Dina Lim", "SD-B0502");
        AppHost.tap(R.id.registerbtn);
        assertTrue(AppHost.waitFor(() -> app.getString(R.string.welcome_to_group_x, "Seri Daun Residences").equals(message()), 5000));
        choose(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(AccountJobsTest::atHome, 15000));
        JsonObject dina = AppHost.server.find("users", "email", "dina@estate.test");
        assertEquals(dina.get("id").getAsInt(), Settings.userid);
        assertTrue(DB.getGroupIDs(app).contains(1));
    }

    @Test
    public void registerByPhoneAfterOneTimeCodeLogsIn() throws Exception {
        AppHost.startServer();
        Activity guest = AppHost.start(4000);
        AppHost.tap(R.id.goregisterbtn);
        choose(AlertDialog.BUTTON_NEGATIVE);
        AppHost.run(500);
        Activity otp = AppHost.current;
        AppHost.type(R.id.phoneET, "123456789");
        AppHost.tap(R.id.topTextBtn);
        assertTrue(AppHost.waitFor(() -> otp.findViewById(R.id.enterOtpLL).isShown(), 5000));
        JsonArray otps = AppHost.server.table("otps");
        AppHost.type(R.id.otpET, otps.get(otps.size() - 1).getAsJsonObject().get("code").getAsString());
        assertTrue(AppHost.waitFor(otp::isFinishing, 5000));
        back(guest, otp);
        assertEquals("60123456789", field(R.id.reg_mobilephoneET).getText().toString());
        fill("", "eve1234", "Eve", "Eve Wong", "");
        AppHost.tap(R.id.registerbtn);
        assertTrue(AppHost.waitFor(AccountJobsTest::atHome, 15000));
        assertEquals(AppHost.server.find("users", "phonenumber", "60123456789").get("id").getAsInt(), Settings.userid);
        assertEquals("Malaysia", groupName());
    }

    @Test
    public void facebookUnknownGoesToRegisterPageGoogleKnownLogsIn() throws Exception {
        AppHost.startServer();
        Activity guest = AppHost.start(4000);
        LoginManager.signedInAccount = new JSONObject("{id:'10150000000000077',name:'Faris',first_name:'Faris',last_name:'Ali',gender:'male',email:'faris@mail.test'}");
        AppHost.tap(R.id.fbloginbtn);
        assertTrue(AppHost.waitFor(() -> ((ViewFlipper) guest.findViewById(R.id.view_flipper)).getDisplayedChild() == 1, 5000));
        assertTrue(guest.findViewById(R.id.loginviafb).isShown());
        assertEquals("faris@mail.test", field(R.id.reg_emailET).getText().toString());
        AppHost.tap(R.id.reg_backbtn);
        GoogleSignIn.deviceAccount = new GoogleSignInAccount("108800000000000000003", "chen@estate.test", "Chen", "Mei Ling", "Chen");
        AppHost.tap(R.id.gloginbtn);
        AppHost.run(300);
        back(guest, AppHost.current);
        assertTrue(AppHost.waitFor(AccountJobsTest::atHome, 15000));
        assertEquals(3, Settings.userid);
    }

    @Test
    public void firstSyncFillsLocalDatabaseAndHomeChangesGroup() throws Exception {
        login("ben@estate.test", "ben123");
        assertTrue(DB.getGroupIDs(app).containsAll(java.util.Arrays.asList(1, 2)));
        assertEquals("Chen Resident", DB.getUserName(app, 3));
        WelcomeActivity home = WelcomeActivity.instance;
        ViewGroup grid = home.findViewById(R.id.gridLayout);
        int estateItems = grid.getChildCount();
        assertEquals("Seri Daun Residences", groupName());
        assertTrue(((ViewGroup) home.findViewById(R.id.newsViewPagerLL)).getChildCount() > 0);
        home.findViewById(R.id.ewChangeGroupRL).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Seri Daun Sports Club");
        assertEquals("Seri Daun Sports Club", groupName());
        assertTrue(grid.getChildCount() > 0 && grid.getChildCount() < estateItems);
    }

    @Test
    public void pushIdVersionCheckAndReconnectRefreshReachServer() throws Exception {
        AppHost.startServer();
        AppHost.server.db.getAsJsonObject("app").addProperty("latest_version", "1.2.0");
        AppHost.start(4000);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        AppHost.type(R.id.emailET, "ben@estate.test");
        AppHost.type(R.id.pwdET, "ben123");
        AppHost.tap(R.id.loginbtn);
        JsonObject ben = AppHost.server.find("users", "id", "2");
        assertTrue(AppHost.waitFor(() -> ben.has("pushid") && "0".equals(DB.getSettings(app, "pushid_outsync")), 20000));
        assertEquals(Settings.pushid, ben.get("pushid").getAsString());
        assertEquals("1.1.210", ben.get("appversion").getAsString());
        assertEquals("1.2.0", com.leaf.app.util.F.getDefaultSharedPreferences(app).getString("webversion", ""));
        ben.addProperty("name", "Ben T.");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(() -> "Ben T.".equals(DB.getSettings(app, "name")), 10000));
        ben.remove("appversion");
        ben.remove("phonemodel");
        AppHost.start(1000);
        assertTrue(AppHost.waitFor(() -> ben.has("phonemodel"), 8000));
        assertFalse(ben.has("appversion"));
    }

    @Test
    public void logoutFromSettingsAndForcedLogoutReturnToLoginPage() throws Exception {
        login("ben@estate.test", "ben123");
        WelcomeActivity.instance.findViewById(R.id.topImageBtn).performClick();
        AppHost.run(1000);
        assertTrue(AppHost.current instanceof SettingsActivity);
        clickText(AppHost.current.getWindow().getDecorView(), app.getString(R.string.logout));
        choose(AlertDialog.BUTTON_POSITIVE);
        AppHost.run(1000);
        assertTrue(AppHost.current instanceof GuestActivity);
        assertFalse(Settings.isLoggedIn());
        assertEquals("", DB.getSettings(app, "sessionid"));
        login("ben@estate.test", "ben123");
        AppHost.server.sessions.clear();
        AppHost.start(3000);
        assertTrue(AppHost.current instanceof GuestActivity);
        assertEquals(app.getString(R.string.not_signed_in), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isLoggedIn());
    }

    void login(String email, String pwd) throws Exception {
        if (AppHost.server == null) AppHost.startServer();
        AppHost.start(4000);
        AppHost.type(R.id.emailET, email);
        AppHost.type(R.id.pwdET, pwd);
        AppHost.tap(R.id.loginbtn);
        assertTrue(AppHost.waitFor(AccountJobsTest::atHome, 15000));
    }

    static boolean atHome() {
        WelcomeActivity w = WelcomeActivity.instance;
        return Settings.isLoggedIn() && w != null && ((ViewGroup) w.findViewById(R.id.gridLayout)).getChildCount() > 0;
    }

    static String groupName() {
        return ((TextView) WelcomeActivity.instance.findViewById(R.id.ewCurrentGroupNameTV)).getText().toString();
    }

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    static void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static EditText field(int id) {
        return ((ViewGroup) AppHost.current.findViewById(id)).findViewById(R.id.et);
    }

    static void fill(String email, String pwd, String nickname, String name, String code) {
        field(R.id.reg_emailET).setText(email);
        field(R.id.reg_pwdET).setText(pwd);
        field(R.id.reg_nicknameET).setText(nickname);
        field(R.id.reg_nameET).setText(name);
        field(R.id.reg_pcodeET).setText(code);
        ((Spinner) AppHost.current.findViewById(R.id.reg_countryspinnerFI).findViewById(R.id.spinner)).setSelection(1);
        AppHost.current.findViewById(R.id.radio_female).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Hands the result of a screen opened for a result back to the screen that opened it. */
    static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.current = parent;
        ShadowLooper.idleMainLooper();
    }

    static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) { p.performClick(); ShadowLooper.idleMainLooper(); return true; }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
