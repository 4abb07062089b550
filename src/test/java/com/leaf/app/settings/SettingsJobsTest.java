/*
 * Robolectric tests for the settings and profile screens, each reached from the home screen's top
 * button after login and checked against the local test server's stored users, groups and uploads.
 * Setup is delegated to the home tests, and the server is stopped after each test. Small helpers
 * find text fields by hint, climb from a text to the row holding a check box or date field, take
 * an activity's for-result request, and wait for an alert with an exact message. Requests to other
 * apps, such as the gallery, crop screen, permission dialog and contacts provider, are answered by
 * hand: results are delivered to the waiting screen, and a fake contacts provider is registered
 * under the real contacts authority. The current screen is reassigned by hand whenever a test goes
 * back to the settings screen.
 */
package com.leaf.app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.leaf.app.AboutUsActivity;
import com.leaf.app.AppRunner;
import com.leaf.app.database.DB;
import com.leaf.app.home.HomeJobsTest;
import com.leaf.app.main.LoginSyncActivity;
import com.leaf.app.news.IntroNewsActivity;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.appsdk.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import static com.leaf.app.AppHost.*;
import static com.leaf.app.home.HomeJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1 settings and profile jobs, from the home screen's settings button, against the cloud replacement server. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    /**
     * Reuses the home tests' setup, so the same server and data are in place here.
     */
    @Before public void up() throws Exception { new HomeJobsTest().up(); }
    @After public void down() { stopServer(); }

    /**
     * Logs in, taps the home screen's top image button, and waits until the settings screen is in
     * front.
     */
    static SettingsActivity settings(String email, String pwd) {
        login(email, pwd);
        tap(R.id.topImageBtn);
        return reach(SettingsActivity.class);
    }

    static View view() { return current.getWindow().getDecorView(); }
    /**
     * Formats the string resource with the arguments, using the screen in front.
     */
    static String text(int id, Object... args) { return current.getString(id, args); }
    /**
     * False when the user record lacks the field; otherwise the field's string form must equal the
     * value exactly.
     */
    static boolean has(int uid, String field, String value) { JsonObject u = user(uid); return u.has(field) && u.get(field).getAsString().equals(value); }

    /** The text field of the form item with this title (its hint), or null. */
    static EditText field(View v, String title) {
        // String.valueOf turns a null hint into "null", so with an empty title, as in the problem
        // report, the first EditText in the tree matches whatever its hint is.
        if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(title)) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), title);
            if (e != null) return e;
        }
        return null;
    }

    /** The row around a text that also holds the view with the id (a check box, a date). */
    static View row(String title, int id) {
        // Starts from the first view showing the text, climbs until an ancestor contains a view
        // with the id, and returns that view.
        View v = texts(view(), title).get(0);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /** The screen's request to another app (gallery, crop), taken before the host would launch it. */
    static Intent forResult(Activity a) {
        // Takes the intent the screen started for a result; the next line also drops the matching
        // plain start, so later checks of started activities do not see it.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        return i;
    }

    /** The md5 of the user's profile photo that the app holds. */
    static String shown() { return DB.getInstance(current).queryDBFor1Item("SELECT profile_photo_md5 FROM users WHERE userid = 2"); }

    static void say(String message) {
        // Waits for a showing alert whose message equals the text exactly, then closes it.
        until(() -> alert() != null && alert().isShowing() && message(alert()).equals(message));
        alert().dismiss();
    }

    @Test public void personalInfoIsSavedAndABadDateRefused() {
        settings("ben@estate.test", "ben123");
        tapText(text(R.string.edit_profile));
        PersonalInfoActivity info = reach(PersonalInfoActivity.class);
        until(() -> field(view(), text(R.string.occupation)) != null);
        field(view(), text(R.string.occupation)).setText("Chef");
        // 2099 is tried first: the future date must be refused with the invalid-date alert, and
        // the second pass with 1990 is accepted.
        for (int year : new int[]{2099, 1990}) {
            row(text(R.string.dob), R.id.datetv).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The month is zero-based, so 4 is May, and the server must later hold "1990-05-04".
            picker.updateDate(year, 4, 4);
            press(picker, AlertDialog.BUTTON_POSITIVE);
            tap(R.id.topTextBtn);
            if (year == 2099) say(text(R.string.invalid_date));
        }
        until(() -> has(2, "dob", "1990-05-04") && has(2, "occupation", "Chef"));
    }

    @Test public void emailPhoneAndPasswordChangesReachTheServer() throws Exception {
        // The server record says this user logs in by phone, so login uses the phone number.
        user(3).addProperty("loginvia", "phone");
        SettingsActivity settings = settings("60120000003", "chen123");
        tapText(text(R.string.change_password));
        reach(ChangePasswordActivity.class);
        String pwd = text(R.string.password);
        // A wrong current password must be refused before the right one changes it.
        for (String old : new String[]{"wrong1", "chen123"}) {
            field(view(), text(R.string.current_x, pwd)).setText(old);
            field(view(), text(R.string.new_x, pwd)).setText("secret99");
            // The confirm field's hint starts with the new-password title followed by " (", so
            // adding " (" picks it; the plain title matches the new-password field first.
            field(view(), text(R.string.new_x, pwd) + " (").setText("secret99");
            tap(R.id.topTextBtn);
            say(old.equals("wrong1") ? text(R.string.invalid_password) : text(R.string.x_changed_successfully, pwd));
        }
        assertTrue(has(3, "password", "secret99"));

        current = settings;
        tapText(text(R.string.edit_profile));
        PersonalInfoActivity info = reach(PersonalInfoActivity.class);
        // Each pair is a form title and the new value for that field; the email pass comes first.
        String[][] changes = {{text(R.string.email_address), "chen.mei@estate.test"}, {text(R.string.mobile_phone_number), "0123999888"}};
        for (String[] change : changes) {
            current = info;
            until(() -> field(view(), change[0]) != null);
            ((View) field(view(), change[0]).getParent()).findViewById(R.id.see_pwd_img).performClick();
            // Confirms the alert shown before the change screen opens.
            press(alert(), AlertDialog.BUTTON_POSITIVE);
            reach(ChangeEmailOrMobilePhoneNumberActivity.class);
            field(view(), text(R.string.new_x, change[0])).setText(change[1]);
            tap(R.id.topTextBtn);
            // The alerts for email and phone differ, so any non-empty message is accepted.
            until(() -> alert().isShowing() && message(alert()).length() > 0);
            alert().dismiss();
        }
        // The number is entered with a leading 0 and stored as "60123999888", with 60 in place of
        // the 0.
        assertTrue(has(3, "phonenumber", "60123999888"));
        // The email change is not applied at once. The server stores a confirmation token, and
        // fetching the confirm page with it must show the new address, after which the user's
        // email holds it.
        String token = server.table("change_requests").get(0).getAsJsonObject().get("token").getAsString();
        assertTrue(page("http://127.0.0.1:18080/confirm-change.php?token=" + token).contains("chen.mei@estate.test"));
        assertTrue(has(3, "email", "chen.mei@estate.test"));
    }

    @Test public void profilePhotoIsUploadedFromTheGalleryCroppedRotatedAndRemoved() throws Exception {
        settings("ben@estate.test", "ben123");
        tap(R.id.profilephoto_img);
        // Tapping the photo opens a dialog; its change-photo option leads to the photo screen.
        tapIn(root(ShadowDialog.getLatestDialog()), text(R.string.changephoto));
        ProfilePhotoActivity photo = reach(ProfilePhotoActivity.class);
        tap(R.id.gallerybtn);
        // The gallery request is captured instead of being launched, then answered with a JPEG
        // written to the cache.
        Intent pick = forResult(photo);
        File jpg = new File(photo.getCacheDir(), "pick.jpg");
        // A 40 by 20 bitmap, wider than it is tall, so the rotation can be checked on the upload.
        try (FileOutputStream out = new FileOutputStream(jpg)) { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        ConfirmPhotoActivity confirm = reach(ConfirmPhotoActivity.class);
        tap(R.id.cropRotateBtn);
        Intent cropping = forResult(confirm);
        // The cropper is started from the intent the confirm screen asked for, so it gets the same
        // image and options.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        tapIn(crop.getWindow().getDecorView(), "Rotate");
        tapIn(crop.getWindow().getDecorView(), "Crop");
        // The cropper's result code and intent are handed back as the answer to the confirm
        // screen's request.
        shadowOf(confirm).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        tap(R.id.okbtn);
        // Done once the local md5 is no longer "0" and the server holds the same md5.
        until(() -> !shown().equals("0") && has(2, "md5", shown()));
        String md5 = shown();
        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(server.uploads.get("profilephotos/2_" + md5 + ".jpg")));
        // The source is 40 wide and 20 high, so the upload is only taller than it is wide if the
        // crop screen's rotate took effect.
        assertTrue(img.getHeight() > img.getWidth());
        current = photo;
        tap(R.id.rotaterightbtn);
        // Rotating from the photo screen uploads a new image; its md5 must differ and reach the
        // server.
        until(() -> !shown().equals(md5) && has(2, "md5", shown()));
        tap(R.id.deletebtn);
        // Deleting asks for confirmation, and both the local and the server md5 must go back to
        // "0".
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        until(() -> shown().equals("0") && has(2, "md5", "0"));
    }

    @Test public void permissionsAndNotificationSettings() {
        SettingsActivity settings = settings("ben@estate.test", "ben123");
        tapText(text(R.string.app_permissions));
        AppPermissionsActivity perms = reach(AppPermissionsActivity.class);
        row(text(R.string.location), R.id.cb).performClick();
        // Confirms the explanation alert, after which the screen requests coarse location.
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(perms).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric only records the request, so the grant and the callback are supplied by hand
        // with the recorded request code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        perms.onRequestPermissionsResult(shadowOf(perms).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(((CompoundButton) row(text(R.string.location), R.id.cb)).isChecked());

        current = settings;
        tapText(text(R.string.notification_settings));
        reach(NotificationSettingsActivity.class);
        // Unticking access-card notifications must store "0" for that setting.
        row(text(R.string.access_card_use), R.id.cb).performClick();
        until(() -> has(2, "notification_access_card_use", "0"));
        tapText(text(R.string.news));
        reach(NewsNotificationSettingsActivity.class);
        until(() -> shows(view(), "Seri Daun Residences"));
        // Unticking group 1's row and saving must put the group's id in the user's stop list.
        row("Seri Daun Residences", R.id.checkbox).performClick();
        tapText(text(R.string.save).toUpperCase());
        until(() -> user(2).has("stop_id_group") && user(2).get("stop_id_group").toString().equals("[1]"));
    }

    /** The phone's contacts, as the contacts app would answer. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every query gets the same two rows, whatever the URI, projection or selection: a phone
         * row with no number and an email row.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE});
            c.addRow(new Object[]{"Aunt", null, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}); // a number left empty
            c.addRow(new Object[]{"Mum", "mum@family.test", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE});
            return c;
        }
        /**
         * Reads are all that the tests need; the other calls return null or 0 and change nothing.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void friendPrivacyBlockedAndEmergencyContacts() {
        // Users 2 and 3 are made friends, and user 2 blocks user 3, so the blocked list has an
        // entry to remove.
        user(2).addProperty("friends", "3");
        user(3).addProperty("friends", "2");
        user(2).addProperty("blocked", "3");
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // The fake provider is registered under the real contacts authority, so the app's contact
        // queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SettingsActivity settings = settings("ben@estate.test", "ben123");
        tapText(text(R.string.friend_settings));
        reach(FriendSettingsActivity.class);
        CompoundButton autoAdd = (CompoundButton) row(text(R.string.auto_add_friends), R.id.cb);
        autoAdd.performClick();
        // The stored setting must follow the check box in whichever state the tap left it.
        until(() -> has(2, "auto_add_contact", autoAdd.isChecked() ? "1" : "0"));

        current = settings;
        tapText(text(R.string.privacy_in_groups));
        reach(GroupPrivacyActivity.class);
        until(() -> shows(view(), "Seri Daun Residences"));
        row("Seri Daun Residences", R.id.checkbox).performClick();
        tapText(text(R.string.save).toUpperCase());
        // Hiding from group 1 must add user 2 to that group's private list.
        until(() -> server.find("groups", "id", "1").get("private").toString().equals("[2]"));

        current = settings;
        tapText(text(R.string.blocked_user));
        reach(BlockedUserActivity.class);
        until(() -> shows(view(), "Chen Resident"));
        tapIn(view(), "Chen Resident");
        // Tapping the blocked user and confirming must empty the user's blocked list.
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        until(() -> has(2, "blocked", ""));

        current = settings;
        tapText(text(R.string.emergency_contacts));
        reach(EmergencyContactActivity.class);
        until(() -> shows(view(), "Chen Resident"));
        row("Chen Resident", R.id.checkbox).performClick();
        // Saving the ticked friend stores user 3 as panic recipient and moves on to the email
        // contacts screen.
        tap(R.id.topTextBtn);
        until(() -> has(2, "panicpushto", "3"));
        reach(EmailContactActivity.class);
        until(() -> shows(view(), "mum@family.test"));
        // The email row comes from the fake provider, and ticking and saving it must store that
        // address.
        row("mum@family.test", R.id.checkbox).performClick();
        tap(R.id.topTextBtn);
        until(() -> has(2, "panic_email_to", "mum@family.test"));
    }

    /** Ben's email contacts, reached as the emergency contacts' back key opens them, with the phone's contacts app given. */
    static ProviderInfo emailContacts() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        settings("ben@estate.test", "ben123");
        tapText(text(R.string.emergency_contacts));
        // Pressing back on the emergency contacts screen opens the email contacts screen.
        reach(EmergencyContactActivity.class).onBackPressed();
        reach(EmailContactActivity.class);
        until(() -> shows(view(), "mum@family.test"));
        // The provider info is returned so that a test can register another provider under the
        // same authority.
        return info;
    }

    @Test public void aSavedPanicEmailIsListedOnceAndLeftAsDone() {
        // The address is already saved on the server and is also in the phone's contacts, yet it
        // must be listed once.
        user(2).addProperty("panic_email_to", "mum@family.test");
        emailContacts();
        run(500);
        assertEquals(1, texts(view(), "mum@family.test").size());
        // With the saved address selected, the top button must read DONE.
        assertEquals(text(R.string.done).toUpperCase(), ((android.widget.TextView) current.findViewById(R.id.topTextBtn)).getText().toString());
    }

    /** The contacts app once the permission is gone. */
    public static class NoContactsAccess extends Contacts {
        /**
         * Every query fails with a SecurityException, as when the contacts permission has been
         * taken away.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException("Permission Denial: reading contacts"); }
    }

    @Test public void aFailedContactsReloadKeepsTheContactsReadBefore() {
        ProviderInfo info = emailContacts();
        // Replaces the provider under the same authority, so the reload meets the failure.
        Robolectric.buildContentProvider(NoContactsAccess.class).create(info);
        tap(R.id.topImageBtn2);
        // The reload still ends with the done toast; the list must then keep the earlier contacts
        // and not show the empty message.
        until(() -> text(R.string.done).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        run(1000);
        assertTrue(shows(view(), "mum@family.test") && !shows(view(), text(R.string.none_at_the_moment)));
    }

    @Test public void verificationCodeJoinRequestsAndAddResident() throws Exception {
        // Adds a new user and a pending request from that user to join group 1.
        server.table("users").add(json("{id:5,name:'Dan Newcomer',email:'dan@estate.test',password:'dan123',id_country:1}"));
        server.find("groups", "id", "1").getAsJsonArray("requests").add(5);
        SettingsActivity settings = settings("admin@estate.test", "admin123");
        tapText(text(R.string.enter_verify_code));
        reach(EnterVerificationCodeActivity.class);
        // A wrong code must be refused before the right one joins the group.
        for (String code : new String[]{"SD-NOPE", "SD-B0502"}) {
            field(view(), text(R.string.verification_code)).setText(code);
            tap(R.id.topTextBtn);
            say(code.equals("SD-NOPE") ? "Invalid verification code" : text(R.string.welcome_to_group_x, "Seri Daun Residences"));
        }
        // Using the code must leave house 3's residents list as [1].
        assertTrue(server.find("houses", "id", "3").get("residents").toString().equals("[1]"));

        open(JoinGroupRequestActivity.class, new Intent());  // as the join-request notification opens it
        run(200);
        until(() -> shows(view(), "Dan Newcomer"));
        // Taps the second button on the requester's row and confirms.
        tap(R.id.btn2);
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        until(() -> { synchronized (server) { // read between the server's requests, which change these lists
            return server.find("groups", "id", "1").get("members").toString().contains("5") && server.find("groups", "id", "1").get("requests").toString().equals("[]"); } });

        current = settings;
        tapText(text(R.string.add_new_resident));
        AddResidentActivity add = reach(AddResidentActivity.class);
        String url = shadowOf((android.webkit.WebView) add.findViewById(R.id.webview)).getLastLoadedUrl();
        // The login page sends the browser on with url='...'; the regex takes the text up to the
        // closing quote and turns &amp; back into &.
        String form = page(page(url).replaceAll("(?s).*url=([^']*)'.*", "$1").replace("&amp;", "&"));
        assertTrue(form.contains("<option value='3'>B-05-02</option>"));
        // Builds the management URL by replacing everything from app-login.php onwards with
        // management.php?action=house& followed by the user and session ids copied from the login
        // URL; for example "…app-login.php?a=1&userid=U&sessionid=S" becomes
        // "…management.php?action=house&userid=U&sessionid=S".
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(url.replaceAll("app-login.php.*", "management.php?action=house&" + url.replaceAll(".*(userid=[^&]*&sessionid=[^&]*).*", "$1"))).openConnection();
        post.setDoOutput(true);
        // Setting output makes this a POST that assigns the resident with that email to house 3.
        post.getOutputStream().write("id_house=3&email=chen@estate.test".getBytes());
        assertTrue(new String(post.getInputStream().readAllBytes()).contains("Chen Resident is now a resident of B-05-02"));
    }

    @Test public void newcomerRequestsToJoinTheResidentialArea() {
        server.table("users").add(json("{id:5,name:'Dan Newcomer',legalname:'Dan Lee',email:'dan@estate.test',phonenumber:'60125550005',password:'dan123',id_country:1}"));
        // The newcomer is given membership of group 3 only.
        server.find("groups", "id", "3").getAsJsonArray("members").add(5);  // a new user is in the country's group
        login("dan@estate.test", "dan123");
        open(IntroNewsActivity.class, new Intent());  // the news list's intro row opens it when there is no news
        run(200);
        tap(R.id.requestbtn);
        // The request button opens a dialog; its join-community option leads to the request
        // screen.
        tapIn(root(ShadowDialog.getLatestDialog()), text(R.string.join_my_residential_community));
        RequestCommunityActivity request = reach(RequestCommunityActivity.class);
        // Submitting with nothing filled in must be refused with the all-fields-required alert.
        tap(R.id.submitbtn);
        say(text(R.string.all_fields_required));
        until(() -> shows(view(), "Seri Daun Residences"));
        field(view(), text(R.string.street_address1)).setText("B-05-02, Seri Daun Residences");
        tap(R.id.submitbtn);
        say(text(R.string.request_sent));
        // The request must be queued on group 1, and the address must be stored with the community
        // request.
        assertTrue(server.find("groups", "id", "1").get("requests").toString().equals("[5]"));
        assertEquals("B-05-02, Seri Daun Residences", server.table("community_requests").get(0).getAsJsonObject().get("address1").getAsString());
    }

    @Test public void aboutTermsProblemReportUpdateAndLoginSync() throws Exception {
        // The server's latest version is raised, so the update check reports a version to move to.
        server.db.getAsJsonObject("app").addProperty("latest_version", "9.0.0");
        // This per-user flag shows the report-problem item in settings.
        user(2).addProperty("settings_show_report_problem", 1);
        SettingsActivity settings = settings("ben@estate.test", "ben123");
        tapText(text(R.string.about_x, text(R.string.app_name_full)));
        assertTrue(shows(reach(AboutUsActivity.class).getWindow().getDecorView(), "Version "));
        current = settings;
        tapText(text(R.string.terms_of_service) + " & " + text(R.string.privacy_policy));
        // Terms and privacy open an outside viewer; the data URL it was given is fetched and must
        // be the terms page.
        assertTrue(page(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()).contains("<title>Terms of Service"));
        tapText(text(R.string.update_app_now));
        // The update item opens a link that names the app's package.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("com.leaf.ewcommunity"));
        tapText(text(R.string.report_app_problem));
        AlertDialog report = alert();
        // The report dialog's text field is found with an empty title, which matches the first
        // EditText whatever its hint.
        field(root(report), "").setText("The map stays grey");
        press(report, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.thankyou_help_us_improve), ShadowToast.getTextOfLatestToast());
        until(() -> server.table("problem_reports").size() == 1);
        JsonObject sent = server.table("problem_reports").get(0).getAsJsonObject();
        assertEquals("The map stays grey", sent.get("feedback").getAsString());
        assertTrue(sent.get("log").getAsString().contains("AboutUsActivity"));  // the log lines of the screens seen before
        // The login sync screen finishes by itself and stays the current screen.
        tapText(text(R.string.loginsync));
        LoginSyncActivity sync = reach(LoginSyncActivity.class);
        until(() -> sync.isFinishing());
        assertTrue(current == sync);
    }
}
