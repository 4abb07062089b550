/*
 * Drives the app under Robolectric against a local server and checks that friend requests,
 * Facebook friends, user and group search, contact invites, push notifications and an XMPP
 * connection each change both the screens and the server's records. Each test starts the server in
 * up(), and end() runs after it. Helpers such as push, post, field, find, await and yes come
 * statically from ChatJobsTest. Tests often set AppHost.current back to an earlier activity so
 * that the next taps and waits act on that screen rather than on the one opened last. row,
 * notification and open find list rows and posted notifications so a test can click them.
 */
package com.leaf.app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
@RunWith(com.leaf.app.AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FriendsPushXmppTest {
    @Before public void up() throws Exception { AppHost.startServer(); }
    /**
     * end() comes from the ChatJobsTest static import, and JUnit runs it after every test,
     * including failed ones.
     */
    @After public void down() { end(); }

    /** The row of a list section that shows this name. */
    static View row(int section, String name) {
        // section must be the id of a ViewGroup, because the result is assigned to one; an id of
        // any other view type fails with ClassCastException.
        ViewGroup ll = AppHost.current.findViewById(section);
        for (int i = 0; i < ll.getChildCount(); i++) {
            // Only children that hold an R.id.text TextView can match; the comparison is exact and
            // case-sensitive, and the first matching child wins.
            View t = ll.getChildAt(i).findViewById(R.id.text);
            if (t instanceof TextView && ((TextView) t).getText().toString().equals(name)) return ll.getChildAt(i);
        }
        // Null means no row shows the name, which the tests wait for after a row's action removes
        // it.
        return null;
    }

    @Test public void friendRequestsAreAcceptedCancelledAndSuggestionsAdded() {
        AppHost.login("ben@estate.test", "ben123");
        // The next line expects the home screen to show one pending request after this push.
        push("type", "friend");
        find("Friend requests (1)").performClick();
        await(() -> AppHost.current instanceof AddFriendActivity && row(R.id.requestLL, "Aisha Admin") != null);
        // On a received request btn2 accepts it, and afterwards records 2 and 1 list each other:
        // '3,1' holds the new 1, and '2' is the only entry.
        row(R.id.requestLL, "Aisha Admin").findViewById(R.id.btn2).performClick();
        await(() -> row(R.id.requestLL, "Aisha Admin") == null);
        assertEquals("3,1", field(2, "friends"));
        assertEquals("2", field(1, "friends"));

        // On the sent-requests list the same btn2 cancels after the confirmation that yes()
        // answers, which leaves record 4's friendrequests empty.
        row(R.id.sentrequestLL, "Main Guard House").findViewById(R.id.btn2).performClick();
        yes();
        await(() -> row(R.id.sentrequestLL, "Main Guard House") == null);
        assertEquals("", field(4, "friendrequests"));

        // Suggestions are tagged 'a' plus a user id; adding 9 writes 9 into record 2's
        // sentfriendrequests and 2 into record 9's friendrequests.
        AppHost.current.findViewById(R.id.suggestedLL).findViewWithTag("a9").performClick();
        yes();
        await(() -> field(2, "sentfriendrequests").equals("9"));
        assertEquals("2", field(9, "friendrequests"));
    }

    /** The phone's contacts: one phone number and one e-mail address. */
    public static class Contacts extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order, so every query gets the same two rows
         * with display_name, data1 and mimetype columns: one phone entry and one e-mail entry.
         */
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"display_name", "data1", "mimetype"});
            c.addRow(new Object[]{"Eve Tan", "+60123456789", "vnd.android.cursor.item/phone_v2"});
            c.addRow(new Object[]{"Faiz", "faiz@example.test", "vnd.android.cursor.item/email_v2"});
            return c;
        }
        /**
         * The write and type methods do nothing; the invite flow only reads.
         */
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void facebookSignInFbFriendsRejectSearchAndInvite() throws Exception {
        // Sets the account that LoginManager.signedInAccount holds for the Facebook sign-in, with
        // id fb-1002 and name Ben Resident.
        com.facebook.login.LoginManager.signedInAccount = new org.json.JSONObject().put("id", "fb-1002").put("name", "Ben Resident");
        AppHost.start(3000);
        AppHost.tap(R.id.fbloginbtn);
        home();
        find("Friend requests (1)").performClick();
        await(() -> AppHost.current instanceof AddFriendActivity && row(R.id.requestLL, "Aisha Admin") != null);
        AddFriendActivity add = (AddFriendActivity) AppHost.current;
        // btn1 rejects after confirmation; record 1's sentfriendrequests becomes empty and record
        // 2's friends stays '3' only.
        row(R.id.requestLL, "Aisha Admin").findViewById(R.id.btn1).performClick();
        yes();
        await(() -> row(R.id.requestLL, "Aisha Admin") == null);
        assertEquals("", field(1, "sentfriendrequests"));
        assertEquals("3", field(2, "friends"));

        AppHost.tap(R.id.fbtab);
        await(() -> AppHost.current instanceof FbFriendActivity && shows("Dina Lim") && shows("Chen Resident"));
        AppHost.current.onBackPressed();
        // The search and invite tabs below are opened from the same add-friend screen, kept in
        // add.
        back(add);

        AppHost.tap(R.id.searchtab);
        await(() -> AppHost.current instanceof SearchActivity);
        SearchActivity search = (SearchActivity) AppHost.current;
        AppHost.run(1000);
        AppHost.type(R.id.searchET, "Dina");
        // Clicking the row tagged with the Integer -2 makes the user row tagged 'u9' appear; tags
        // are compared with equals, so -2 must be boxed as an Integer, not passed as a string.
        await(() -> search.findViewById(R.id.resultLL).findViewWithTag(-2) != null);
        search.findViewById(R.id.resultLL).findViewWithTag(-2).performClick();
        await(() -> search.findViewById(R.id.resultLL).findViewWithTag("u9") != null);
        AppHost.tap(R.id.grouptab);
        AppHost.type(R.id.searchET, "Seri");
        await(() -> search.findViewById(R.id.resultLL).findViewWithTag("g1") != null);
        search.findViewById(R.id.resultLL).findViewWithTag("g1").performClick();
        await(() -> AppHost.current instanceof ChatListActivity);
        // Opening group g1 from search starts ChatListActivity with INTENT_SHOW_GROUP_MEMBERS_INT
        // set to 1.
        assertEquals(1, AppHost.current.getIntent().getIntExtra(ChatListActivity.INTENT_SHOW_GROUP_MEMBERS_INT, 0));
        // Points AppHost.current back at the add-friend screen so the invite tab is tapped there.
        AppHost.current = add;

        // Registers Contacts under the contacts authority so the app's contact queries return its
        // two rows; READ_CONTACTS is granted next so that the query is permitted.
        org.robolectric.Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(add.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // Adds an SMS activity that accepts ACTION_SENDTO with the smsto scheme in the default
        // category, so an SMS intent has something to resolve to.
        android.content.ComponentName sms = new android.content.ComponentName("org.example.sms", "org.example.sms.Compose");
        android.content.IntentFilter smsto = new android.content.IntentFilter(android.content.Intent.ACTION_SENDTO);
        smsto.addDataScheme("smsto");
        smsto.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        shadowOf(add.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(add.getPackageManager()).addIntentFilterForActivity(sms, smsto);
        AppHost.tap(R.id.invitetab);
        // Phone entries are tagged 'p' plus the number exactly as the provider gave it.
        await(() -> AppHost.current instanceof InviteContactActivity && AppHost.current.findViewById(R.id.mainContent).findViewWithTag("p+60123456789") != null);
        InviteContactActivity invite = (InviteContactActivity) AppHost.current;
        invite.findViewById(R.id.mainContent).findViewWithTag("p+60123456789").performClick();
        // Picks the invite option by its text inside the latest dialog's decor view.
        find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Invite by SMS").performClick();
        android.content.Intent chooser = shadowOf(invite).getNextStartedActivity();
        // The started intent is a chooser that wraps the SMS intent in EXTRA_INTENT, and the
        // number's '+' is percent-encoded as %2B in the smsto data string.
        assertEquals("smsto:%2B60123456789", ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getDataString());
    }

    @Test public void withNoFriendsAGroupSearchStillFindsTheEstatesGroupsOnThePhone() {
        AppHost.login("admin@estate.test", "admin123");
        // Opens SearchActivity directly, not through the add-friend screen's tab.
        SearchActivity search = AppHost.open(SearchActivity.class, new android.content.Intent(AppHost.current, SearchActivity.class));
        AppHost.run(1000);
        AppHost.tap(R.id.grouptab);
        AppHost.type(R.id.searchET, "Seri");
        await(() -> search.findViewById(R.id.resultLL).findViewWithTag("g1") != null);
    }

    /** The posted notification that opens this screen, or null. */
    static android.app.Notification notification(Class<?> screen) { return notification(screen, 0); }

    /** With an announcement id, only the notification that opens that item. */
    static android.app.Notification notification(Class<?> screen, int announcementid) {
        // Scans every notification that Robolectric recorded for the app's NotificationManager and
        // returns the first match in the shadow's order.
        android.app.NotificationManager nm = AppHost.current.getSystemService(android.app.NotificationManager.class);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            // A notification is skipped when it has no content PendingIntent or when its saved
            // intent has no component.
            android.content.ComponentName c = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent().getComponent();
            // Matches on the full class name. announcementid 0 matches any item; otherwise the
            // saved intent's announcementid extra must equal it, and a missing extra reads as 0.
            if (c != null && screen.getName().equals(c.getClassName())
                    && (announcementid == 0 || shadowOf(n.contentIntent).getSavedIntent().getIntExtra("announcementid", 0) == announcementid)) return n;
        }
        return null;
    }

    /** Taps the notification that opens this screen and waits for the screen. */
    static void open(Class<?> screen) throws Exception {
        // Waits until a matching notification is posted, looks it up again to send its content
        // intent, then waits until that intent has made screen the current activity.
        await(() -> notification(screen) != null);
        notification(screen).contentIntent.send();
        await(() -> screen.isInstance(AppHost.current));
    }

    @Test public void pushesRefreshDataAndNotifyWithTheirScreens() throws Exception {
        com.leaf.app.WelcomeActivity home = AppHost.login("admin@estate.test", "admin123");
        // Chen sends user 1 a chat over HTTP as another phone, with an email:password credential,
        // and deliverPushes(1) follows for user 1.
        post("chen@estate.test:chen123", "chat/send-chat.php", "touserid=1&message=Thanks+for+the+welcome");
        deliverPushes(1);
        open(ChatActivity.class);
        await(() -> shows("Thanks for the welcome"));
        // The chat opened from the notification carries the sender's id, 3, in its userid extra.
        assertEquals(3, AppHost.current.getIntent().getIntExtra("userid", 0));

        AppHost.current = home;
        // Two changes for user 1 come before one delivery: Ben accepts user 1's request and Dina
        // sends a new one, which leaves friends at '2' and friendrequests at '9'.
        post("ben@estate.test:ben123", "friends/accept-request.php", "theuserid=1");
        post("dina@example.test:dina123", "friends/add-friend.php", "adduserid=1");
        deliverPushes(1);
        open(AddFriendActivity.class);
        await(() -> "2".equals(com.leaf.app.util.Settings.friends) && "9".equals(com.leaf.app.util.Settings.friendrequests));
        AppHost.current = home;
        // The same delivery also leaves a notification that opens ChatListActivity, where the
        // contact view lists Ben.
        open(ChatListActivity.class);
        await(() -> AppHost.current.findViewById(R.id.SV_Contact).isShown() && shows("Ben Resident"));

        AppHost.current = home;
        // Ben posts feedback to group 1, and the reply's 'string' field holds the new announcement
        // id, which then picks the notification for exactly that item.
        JsonObject news = com.google.gson.JsonParser.parseString(post("ben@estate.test:ben123", "announcement/post-new.php",
                "groupid=1&newstype=feedback&title=Lift+noise&content=The+lift+at+block+A+squeaks")).getAsJsonObject();
        push("type", "announcement");
        int id = news.get("string").getAsInt();
        await(() -> notification(com.leaf.app.news.NewsActivity.class, id) != null);
        notification(com.leaf.app.news.NewsActivity.class, id).contentIntent.send();
        await(() -> AppHost.current instanceof com.leaf.app.news.NewsActivity && shows("Lift noise"));

        AppHost.current = home;
        // Dina asks to join group 1; open then waits for a notification that leads to
        // JoinGroupRequestActivity.
        post("dina@example.test:dina123", "groups/join-v2.php", "groupid=1");
        deliverPushes(1);
        open(com.leaf.app.settings.JoinGroupRequestActivity.class);
    }

    @Test public void xmppServiceConnectsToThisMachinesServerAndCarriesPushes() throws Exception {
        // The XMPP server is started before login, and the app is connected to it after login.
        AppHost.startXmpp();
        com.leaf.app.WelcomeActivity home = AppHost.login("ben@estate.test", "ben123");
        AppHost.connectXmpp();
        java.util.concurrent.BlockingQueue<String> got = new java.util.concurrent.LinkedBlockingQueue<>();
        // got is handed to the second connection, for user 3, and later checked by receives for
        // 'hello'.
        org.jivesoftware.smack.tcp.XMPPTCPConnection chen = AppHost.xmppPhone(3, got); // the cloud sends pushes this way too
        post("chen@estate.test:chen123", "chat/send-chat.php", "touserid=2&message=Sent+while+you+were+online");
        // After the HTTP send, chen messages user 2's bare JID u2@localhost with a chat-type JSON
        // body, and a ChatListActivity notification must follow.
        org.jivesoftware.smack.chat2.ChatManager.getInstanceFor(chen).chatWith(org.jxmpp.jid.impl.JidCreate.entityBareFrom("u2@localhost")).send("{\"msg\":\"chat\"}");
        open(ChatListActivity.class);
        await(() -> shows("Sent while you were online"));

        AppHost.current = home;
        // topImageBtn leads to SettingsActivity, whose XMPP entry opens the XMPP test screen.
        AppHost.tap(R.id.topImageBtn);
        await(() -> AppHost.current instanceof com.leaf.app.settings.SettingsActivity && shows("XMPP"));
        AppHost.tapText("XMPP");
        await(() -> AppHost.current instanceof com.leaf.app.xmpp.XmppTestActivity && shows("Push to Alex S21 Acme"));
        AppHost.tapText("Push to Alex S21 Acme");
        // The test screen reports with a toast, and then the 'hello' message must reach chen's
        // connection.
        await(() -> "Success".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(AppHost.receives(got, "hello"));
        // Disconnects the second client so its connection does not outlive the test.
        chen.disconnect();
    }
}
