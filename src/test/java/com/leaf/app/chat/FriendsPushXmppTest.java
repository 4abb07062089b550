package com.leaf.app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.app.AppHost;
import com.leaf.app.search.AddFriendActivity;
import com.leaf.app.search.FbFriendActivity;
import com.leaf.app.search.InviteContactActivity;
import com.leaf.app.search.SearchActivity;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static com.leaf.app.chat.ChatJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J3 friends, search, push and XMPP jobs, from the app's start against the cloud replacement server. */
@RunWith(ChatJobsTest.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FriendsPushXmppTest {
    @Before public void up() throws Exception { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** The row of a list section that shows this name. */
    static View row(int section, String name) {
        ViewGroup ll = AppHost.current.findViewById(section);
        for (int i = 0; i < ll.getChildCount(); i++) {
            View t = ll.getChildAt(i).findViewById(R.id.text);
            if (t instanceof TextView && ((TextView) t).getText().toString().equals(name)) return ll.getChildAt(i);
        }
        return null;
    }

    @Test public void friendRequestsAreAcceptedCancelledAndSuggestionsAdded() {
        login("ben@estate.test", "ben123");
        push("type", "friend");
        find("Friend requests (1)").performClick();
        await(() -> AppHost.current instanceof AddFriendActivity && row(R.id.requestLL, "Aisha Admin") != null);
        row(R.id.requestLL, "Aisha Admin").findViewById(R.id.btn2).performClick();
        await(() -> row(R.id.requestLL, "Aisha Admin") == null);
        assertEquals("3,1", field(2, "friends"));
        assertEquals("2", field(1, "friends"));

        row(R.id.sentrequestLL, "Main Guard House").findViewById(R.id.btn2).performClick();
        yes();
        await(() -> row(R.id.sentrequestLL, "Main Guard House") == null);
        assertEquals("", field(4, "friendrequests"));

        AppHost.current.findViewById(R.id.suggestedLL).findViewWithTag("a9").performClick();
        yes();
        await(() -> field(2, "sentfriendrequests").equals("9"));
        assertEquals("2", field(9, "friendrequests"));
    }
}
