package com.leaf.app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** J3 chat jobs, each from the app's start as Ben (user 2) against the cloud replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    @Before public void up() throws Exception { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** Logs in on the guest page as a user does and comes back to the home screen from the first-login tour. */
    static WelcomeActivity login(String email, String pwd) {
        AppHost.start(3000);
        AppHost.type(R.id.emailET, email);
        AppHost.type(R.id.pwdET, pwd);
        AppHost.tap(R.id.loginbtn);
        AppHost.waitFor(() -> AppHost.current instanceof WelcomeActivity, 20000);
        WelcomeActivity home = (WelcomeActivity) AppHost.current;
        AppHost.waitFor(() -> AppHost.current != home, 6000);
        AppHost.current = home;
        return home;
    }

    /** Taps a view of the current screen by its tag and waits for the screen it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(String tag, Class<T> screen) {
        AppHost.current.getWindow().getDecorView().findViewWithTag(tag).performClick();
        assertTrue(AppHost.waitFor(() -> screen.isInstance(AppHost.current), 8000));
        return (T) AppHost.current;
    }

    /** The clickable view (or its nearest clickable parent) showing this text, or null. */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
            while (!v.isClickable() && !v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View find(String text) { return find(AppHost.current.getWindow().getDecorView(), text); }
    static boolean shows(String text) { return find(text) != null; }
    static void await(java.util.function.BooleanSupplier c) { assertTrue(AppHost.waitFor(c, 10000)); }

    /** Taps a row of the latest dialog (a selection list) by its text, then "yes" on a confirmation if one follows. */
    static void choose(String row, boolean confirm) {
        Dialog d = ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), row).performClick();
        AppHost.run(300);
        if (confirm) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
    }

    static JsonObject chat(int id) { return AppHost.server.find("chats", "id", "" + id); }
    static JsonArray chats() { return AppHost.server.table("chats"); }

    @Test public void chatListShowsChatsAndMembersFindsMembersAndDeletesAChat() {
        login("ben@estate.test", "ben123");
        ChatListActivity list = open("onclick_chat", ChatListActivity.class);
        await(() -> shows("A parcel for A-01-01 is waiting at the guard house."));
        assertTrue(shows("Chen Resident"));
        AppHost.tap(R.id.contacttab);
        assertTrue(shows("Seri Daun Residences"));
        AppHost.type(R.id.searchET, "CHEN");
        AppHost.run(1500);
        assertNotNull(find(list.findViewById(R.id.SV_Search), "A-02-03"));
        AppHost.type(R.id.searchET, "");
        AppHost.tap(R.id.chattab);
        find("Main Guard House (Seri Daun Residences)").performLongClick();
        AppHost.run(300);
        choose("Delete chat", true);
        await(() -> !shows("Main Guard House (Seri Daun Residences)"));
        assertEquals(2, chat(3).getAsJsonArray("deleted_by").get(0).getAsInt());
        assertTrue(shows("Chen Resident"));
    }
}
