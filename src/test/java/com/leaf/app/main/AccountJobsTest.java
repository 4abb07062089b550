/*
 * Robolectric tests of signing in and out: e-mail and phone login, registration by e-mail or by
 * one-time code, Facebook and Google sign-in, the first sync that fills the local database,
 * background calls that report the push id and app version, and logout. Each test starts the
 * server and the app at the guest page. LoginManager.signedInAccount and
 * GoogleSignIn.deviceAccount are static fields that tests set to act as a signed-in social
 * account; stop() clears them so they do not leak into later tests. The local helpers differ from
 * AppHost's: message() returns null while no alert shows, so waitFor can poll until the expected
 * text appears.
 */
package com.leaf.app.main;

import com.leaf.app.AppRunner;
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
import com.leaf.app.WelcomeActivity;
import com.leaf.app.database.DB;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.leaf.app.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class AccountJobsTest {
    Context app = RuntimeEnvironment.getApplication();
    Activity guest;

    @Before
    public void open() throws Exception {
        startServer();
        // The first activity is kept as guest, the parent that results from the OTP and Google
        // screens are handed back to.
        guest = start(4000);
    }

    @After
    public void stop() {
        // Both social accounts are reset so a later test starts with no account signed in.
        LoginManager.signedInAccount = null;
        GoogleSignIn.deviceAccount = null;
        stopServer();
    }

    @Test
    public void loginRefusesEmptyFieldAndWrongPasswordThenLogsInByPhone() {
        type(R.id.emailET, "ben@estate.test");
        tap(R.id.loginbtn);
        // An e-mail without a password is refused at once with the all-fields message.
        assertEquals(app.getString(R.string.all_fields_required), message());
        type(R.id.pwdET, "ben12");
        tap(R.id.loginbtn);
        // A wrong password needs a server round trip, so the refusal is polled for up to 5 s.
        assertTrue(waitFor(() -> app.getString(R.string.failed_to_login_email_or_phone).equals(message()), 5000));
        // A phone number is accepted in the e-mail field.
        login("60120000002", "ben123");
        assertEquals(2, Settings.userid);
        // The server's session map, keyed by the session id stored locally, points to user 2.
        assertEquals(2, (int) server.sessions.get(DB.getSettings(app, "sessionid")));
    }

    @Test
    public void registerByEmailWithHouseCodeJoinsGroupAndLogsIn() {
        tap(R.id.goregisterbtn);
        // The positive button of the register choice is the e-mail path; the phone path below uses
        // the negative one.
        choose(AlertDialog.BUTTON_POSITIVE);
        // A house code is given, so the new user joins that code's group.
        fill("dina@estate.test", "dina123", "SD-B0502");
        tap(R.id.registerbtn);
        // The welcome alert names the group the house code belongs to.
        assertTrue(waitFor(() -> app.getString(R.string.welcome_to_group_x, "Seri Daun Residences").equals(message()), 5000));
        choose(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(AccountJobsTest::atHome, 15000));
        assertEquals(server.find("users", "email", "dina@estate.test").get("id").getAsInt(), Settings.userid);
        assertEquals("Seri Daun Residences", groupName());
    }

    @Test
    public void registerByPhoneAfterOneTimeCodeLogsIn() {
        tap(R.id.goregisterbtn);
        choose(AlertDialog.BUTTON_NEGATIVE);
        run(500);
        Activity otp = current;
        type(R.id.phoneET, "123456789");
        // Requests a one-time code; the code entry row appears once the server has answered.
        tap(R.id.topTextBtn);
        assertTrue(waitFor(() -> otp.findViewById(R.id.enterOtpLL).isShown(), 5000));
        JsonArray otps = server.table("otps");
        // Types the newest OTP row's code, which the server has just added.
        type(R.id.otpET, otps.get(otps.size() - 1).getAsJsonObject().get("code").getAsString());
        assertTrue(waitFor(otp::isFinishing, 5000));
        // Hands the OTP screen's result back to the guest page, which fills the phone field with
        // the country prefix 60 added.
        back(guest, otp);
        assertEquals("60123456789", field(R.id.reg_mobilephoneET).getText().toString());
        // Empty e-mail and house code: the new user ends up in the group named after the country
        // that fill() selects.
        fill("", "eve1234", "");
        tap(R.id.registerbtn);
        assertTrue(waitFor(AccountJobsTest::atHome, 15000));
        assertEquals(server.find("users", "phonenumber", "60123456789").get("id").getAsInt(), Settings.userid);
        assertEquals("Malaysia", groupName());
    }

    @Test
    public void facebookUnknownGoesToRegisterPageGoogleKnownLogsIn() throws Exception {
        // A Facebook account the server does not know: the guest page flips to its register page
        // (child 1) with the e-mail filled in.
        LoginManager.signedInAccount = new JSONObject("{id:'10150000000000077',name:'Faris',first_name:'Faris',last_name:'Ali',gender:'male',email:'faris@mail.test'}");
        tap(R.id.fbloginbtn);
        assertTrue(waitFor(() -> ((ViewFlipper) guest.findViewById(R.id.view_flipper)).getDisplayedChild() == 1, 5000));
        assertTrue(guest.findViewById(R.id.loginviafb).isShown());
        assertEquals("faris@mail.test", field(R.id.reg_emailET).getText().toString());
        tap(R.id.reg_backbtn);
        // A Google account that matches user 3 on the server.
        GoogleSignIn.deviceAccount = new GoogleSignInAccount("108800000000000000003", "chen@estate.test", "Chen", "Mei Ling", "Chen");
        tap(R.id.gloginbtn);
        run(300);
        // Google sign-in runs through another screen, whose result is passed back to the guest
        // page before the login completes.
        back(guest, current);
        assertTrue(waitFor(AccountJobsTest::atHome, 15000));
        assertEquals(3, Settings.userid);
    }

    @Test
    public void firstSyncFillsLocalDatabaseAndHomeChangesGroup() {
        login("ben@estate.test", "ben123");
        assertEquals(java.util.Arrays.asList(3, 1, 2), DB.getGroupIDs(app)); // by name
        assertEquals("Chen Resident", DB.getUserName(app, 3));
        WelcomeActivity home = WelcomeActivity.instance;
        assertTrue(tags(home).contains("onclick_my_property"));
        assertEquals("Seri Daun Residences", groupName());
        assertTrue(((ViewGroup) home.findViewById(R.id.newsViewPagerLL)).getChildCount() > 0);
        View bar = home.findViewById(R.id.ewChangeGroupRL);
        // performClick returns true only when a click listener ran, so this also checks that the
        // group bar is tappable.
        assertTrue(bar.isShown() && bar.performClick());
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Seri Daun Sports Club");
        assertEquals("Seri Daun Sports Club", groupName());
        // The sports club's grid holds exactly these items, in this order.
        assertEquals("[onclick_book_facility, onclick_member_list, onclick_news, onclick_calendar, onclick_nfc_check_in, onclick_about_group]", tags(home).toString());
    }

    @Test
    public void pushIdVersionCheckAndReconnectRefreshReachServer() {
        // The server advertises a newer version, which the app stores as webversion.
        server.db.getAsJsonObject("app").addProperty("latest_version", "1.2.0");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms"; // play services come after the login page asked for a push id
        shadowOf(app.getPackageManager()).installPackage(gms);
        JsonObject ben = server.find("users", "id", "2");
        login("ben@estate.test", "ben123");
        // Waits until the server row has a push id and the local out-of-sync flag reads "0".
        assertTrue(waitFor(() -> ben.has("pushid") && "0".equals(DB.getSettings(app, "pushid_outsync")), 10000));
        assertEquals(Settings.pushid, ben.get("pushid").getAsString());
        assertEquals("1.1.210", ben.get("appversion").getAsString());
        assertEquals("1.2.0", F.getDefaultSharedPreferences(app).getString("webversion", ""));
        ben.addProperty("name", "Ben T.");
        // A connectivity broadcast makes the app sync again, which brings in the name changed on
        // the server.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> "Ben T.".equals(DB.getSettings(app, "name")), 10000));
        // Both fields are removed before a restart; the restart sends the phone model again but
        // not the app version.
        ben.remove("appversion");
        ben.remove("phonemodel");
        start(1000);
        assertTrue(waitFor(() -> ben.has("phonemodel"), 8000));
        assertFalse(ben.has("appversion"));
    }

    @Test
    public void logoutFromSettingsAndForcedLogoutReturnToLoginPage() throws Exception {
        LoginManager.signedInAccount = new JSONObject("{id:'fb-1005',name:'Dina Lim'}"); // Facebook; in her country's group alone
        tap(R.id.fbloginbtn);
        assertTrue(waitFor(AccountJobsTest::atHome, 15000));
        // User 9 is the account matched by that Facebook id.
        assertEquals(9, Settings.userid);
        WelcomeActivity.instance.findViewById(R.id.topImageBtn).performClick();
        run(1000);
        assertTrue(current instanceof SettingsActivity);
        // Logout from settings asks for confirmation; the positive button confirms it.
        clickText(current.getWindow().getDecorView(), app.getString(R.string.logout));
        choose(AlertDialog.BUTTON_POSITIVE);
        run(1000);
        assertTrue(current instanceof GuestActivity);
        assertFalse(Settings.isLoggedIn());
        // Logout empties the stored session id.
        assertEquals("", DB.getSettings(app, "sessionid"));
        login("ben@estate.test", "ben123");
        // Clearing the server's sessions makes the stored session id unknown, so the next launch
        // returns to the guest page with the not-signed-in toast.
        server.sessions.clear();
        start(3000);
        assertTrue(current instanceof GuestActivity);
        assertEquals(app.getString(R.string.not_signed_in), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isLoggedIn());
    }

    static void login(String email, String pwd) {
        type(R.id.emailET, email);
        type(R.id.pwdET, pwd);
        tap(R.id.loginbtn);
        // Waits up to 15 s for atHome, because logging in is followed by a sync before the home
        // grid fills.
        assertTrue(waitFor(AccountJobsTest::atHome, 15000));
    }

    /**
     * Home counts only when logged in, a WelcomeActivity instance exists and its grid has at least
     * one item, which happens after the first sync.
     */
    static boolean atHome() {
        WelcomeActivity w = WelcomeActivity.instance;
        return Settings.isLoggedIn() && w != null && ((ViewGroup) w.findViewById(R.id.gridLayout)).getChildCount() > 0;
    }

    /**
     * Grid item tags in grid order; an item without a tag adds null.
     */
    static java.util.List<Object> tags(Activity home) {
        ViewGroup grid = home.findViewById(R.id.gridLayout);
        java.util.List<Object> out = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) out.add(grid.getChildAt(i).getTag());
        return out;
    }

    static String groupName() {
        return ((TextView) WelcomeActivity.instance.findViewById(R.id.ewCurrentGroupNameTV)).getText().toString();
    }

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert exists or the latest one is no longer showing, so waitFor can keep
        // polling until the text appears.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    static void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so whatever the button starts has run before the test continues.
        ShadowLooper.idleMainLooper();
    }

    static EditText field(int id) {
        // Form items wrap their EditText under the shared id et, so the item is found first and
        // its inner field second.
        return current.findViewById(id).findViewById(R.id.et);
    }

    /**
     * Fills the registration form; nickname, name, country (spinner index 1) and the female radio
     * are always the same, and only e-mail, password and house code vary.
     */
    static void fill(String email, String pwd, String houseCode) {
        field(R.id.reg_emailET).setText(email);
        field(R.id.reg_pwdET).setText(pwd);
        field(R.id.reg_nicknameET).setText("Dina");
        field(R.id.reg_nameET).setText("Dina Lim");
        field(R.id.reg_pcodeET).setText(houseCode);
        ((Spinner) current.findViewById(R.id.reg_countryspinnerFI).findViewById(R.id.spinner)).setSelection(1);
        current.findViewById(R.id.radio_female).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void back(Activity parent, Activity child) {
        // Delivers the child's request intent, result code and result data to the parent as an
        // activity result, then makes the parent current.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        current = parent;
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; from a match it
     * climbs to the first ancestor with a click listener and clicks it. A match with no clickable
     * ancestor is skipped and the search goes on.
     */
    static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) { p.performClick(); ShadowLooper.idleMainLooper(); return true; }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
