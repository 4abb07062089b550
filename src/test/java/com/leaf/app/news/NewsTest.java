package com.leaf.app.news;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Before public void start() throws Exception { AppHost.startServer(); }
    @After public void stop() { AppHost.stopServer(); }

    /** Logs in from the login page as the app's user does; the next start of the app shows the home grid. */
    static Activity login(String email, String pwd) {
        AppHost.start(3000);
        AppHost.type(R.id.emailET, email);
        AppHost.type(R.id.pwdET, pwd);
        AppHost.tap(R.id.loginbtn);
        AppHost.run(15000);
        return AppHost.start(5000);
    }

    /** Taps the visible view that shows the text (or its nearest clickable parent) in the window of root. */
    static void tap(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppHost.run(1500);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static boolean shows(String text) { return find(AppHost.current.getWindow().getDecorView(), text) != null; }
    static View dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d.getWindow().getDecorView(); }
    static JsonObject row(String table, int id) { return AppHost.server.find(table, "id", "" + id); }

    @Test public void newsListOpensFromHomeWithCountsSearchAndMore() {
        for (int i = 0; i < 60; i++) {
            JsonObject a = row("announcements", 1).deepCopy();
            a.addProperty("id", 100 + i);
            a.addProperty("title", "Bulletin " + i);
            a.addProperty("date", "2024-05-01 08:00:00");
            AppHost.server.table("announcements").add(a);
        }
        Activity home = login("ben@estate.test", "ben123");
        assertTrue(shows("News (62)"));
        home.getWindow().getDecorView().findViewWithTag("onclick_news").performClick();
        AppHost.run(3000);
        ListView list = AppHost.current.findViewById(R.id.newsListView);
        assertEquals(60, list.getAdapter().getCount());
        list.setSelection(59);
        AppHost.run(1000);
        assertEquals(62, list.getAdapter().getCount());
        AppHost.type(R.id.filterKeywordET, "gotong");
        AppHost.run(1000);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shows("Gotong-royong this Saturday"));
        home.getWindow().getDecorView().findViewWithTag("onclick_notice").performClick();
        AppHost.run(3000);
        assertTrue(shows("Renovation permit approved"));
        home.getWindow().getDecorView().findViewWithTag("onclick_feedback").performClick();
        AppHost.run(3000);
        assertTrue(shows("Broken lamp at block A lobby"));
    }
}
