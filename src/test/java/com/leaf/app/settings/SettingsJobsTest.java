package com.leaf.app.settings;

import static com.leaf.app.home.HomeJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.home.HomeJobsTest;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J1 settings and profile jobs, from the home screen's settings button, against the cloud replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Before public void startServer() throws Exception { up(); org.robolectric.shadows.ShadowLog.stream = System.out; }
    @After public void stopServer() { HomeJobsTest.server.stop(); HomeJobsTest.server = null; }

    /** The text field of the form item with this title (its hint), or null. */
    static EditText field(View v, String title) {
        if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(title)) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), title);
            if (e != null) return e;
        }
        return null;
    }

    static SettingsActivity settings(String email, String pwd) throws Exception {
        WelcomeActivity home = login(email, pwd);
        click(root(home), R.id.topImageBtn);
        return next(home, SettingsActivity.class);
    }

    @Test public void personalInfoIsSavedAndABadDateRefused() throws Exception {
        SettingsActivity settings = settings("ben@estate.test", "ben123");
        clickText(root(settings), settings.getString(R.string.edit_profile));
        PersonalInfoActivity info = next(settings, PersonalInfoActivity.class);
        await(() -> field(root(info), info.getString(R.string.occupation)) != null);
        field(root(info), info.getString(R.string.occupation)).setText("Chef");
        for (String dob : new String[]{"2099-01-01", "1990-05-04"}) {
            View dobRow = texts(root(info), info.getString(R.string.dob)).get(0);
            while (dobRow.findViewById(R.id.datetv) == null) dobRow = (View) dobRow.getParent();
            click(dobRow, R.id.datetv);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(Integer.parseInt(dob.substring(0, 4)), Integer.parseInt(dob.substring(5, 7)) - 1, Integer.parseInt(dob.substring(8)));
            press(picker, AlertDialog.BUTTON_POSITIVE);
            click(root(info), R.id.topTextBtn);
            if (dob.startsWith("2099")) {
                await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
                assertEquals(info.getString(R.string.invalid_date), message(alert()));
            }
        }
        await(() -> HomeJobsTest.user(2).toString().contains("\"dob\":\"1990-05-04\""));
        assertEquals("Chef", HomeJobsTest.user(2).get("occupation").getAsString());
    }

    @Test public void emailPhoneAndPasswordChangesReachTheServer() throws Exception {
        HomeJobsTest.user(3).addProperty("loginvia", "phone");
        SettingsActivity settings = settings("60120000003", "chen123");
        clickText(root(settings), settings.getString(R.string.change_password));
        ChangePasswordActivity pw = next(settings, ChangePasswordActivity.class);
        String password = pw.getString(R.string.password);
        for (String old : new String[]{"wrong1", "chen123"}) {
            field(root(pw), pw.getString(R.string.current_x, password)).setText(old);
            field(root(pw), pw.getString(R.string.new_x, password)).setText("secret99");
            field(root(pw), pw.getString(R.string.new_x, password) + " (").setText("secret99");
            click(root(pw), R.id.topTextBtn);
            await(() -> alert() != null && alert().isShowing());
            assertEquals(pw.getString(old.equals("wrong1") ? R.string.invalid_password : R.string.x_changed_successfully, password), message(alert()));
            alert().dismiss();
        }
        assertEquals("secret99", HomeJobsTest.user(3).get("password").getAsString());

        clickText(root(settings), settings.getString(R.string.edit_profile));
        PersonalInfoActivity info = next(settings, PersonalInfoActivity.class);
        String[][] changes = {{info.getString(R.string.email_address), "chen.mei@estate.test"}, {info.getString(R.string.mobile_phone_number), "0123999888"}};
        for (String[] change : changes) {
            await(() -> field(root(info), change[0]) != null);
            ((View) field(root(info), change[0]).getParent()).findViewById(R.id.see_pwd_img).performClick();
            press(alert(), AlertDialog.BUTTON_POSITIVE);
            ChangeEmailOrMobilePhoneNumberActivity form = next(info, ChangeEmailOrMobilePhoneNumberActivity.class);
            field(root(form), form.getString(R.string.new_x, change[0])).setText(change[1]);
            click(root(form), R.id.topTextBtn);
            await(() -> alert() != null && alert().isShowing() && message(alert()).length() > 0);
            alert().dismiss();
        }
        assertEquals("60123999888", HomeJobsTest.user(3).get("phonenumber").getAsString());
        String token = HomeJobsTest.server.table("change_requests").get(0).getAsJsonObject().get("token").getAsString();
        assertTrue(page("http://127.0.0.1:18080/confirm-change.php?token=" + token).contains("chen.mei@estate.test"));
        assertEquals("chen.mei@estate.test", HomeJobsTest.user(3).get("email").getAsString());
    }
}
