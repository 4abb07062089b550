/*
 * Tests the group wall screen end to end against the local test server started by AppHost. Each
 * test drives the UI by clicks and text input, then checks the resulting rows in the server's
 * tables through NewsTest.row. The first test covers liking, commenting, writing a post with a
 * photo and deleting it. The second covers an admin approving a post, the friends filter, and
 * opening a replier's profile.
 */
package com.leaf.app.news;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.AppRunner;
import com.leaf.app.wall.WallActivity;
import com.leaf.app.wall.WriteWallPostActivity;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.leaf.app.news.NewsTest.dialog;
import static com.leaf.app.news.NewsTest.find;
import static com.leaf.app.news.NewsTest.row;
import static com.leaf.app.news.NewsTest.shows;
import static com.leaf.app.news.NewsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class WallTest {
    /**
     * The server is started before every test and stopped after it, so AppHost.server and
     * AppHost.login are only usable inside a test body.
     */
    @Before public void start() throws Exception { AppHost.startServer(); }
    @After public void stop() { AppHost.stopServer(); }

    /**
     * Opens the wall by clicking the home screen view tagged onclick_wall. It then runs the app
     * for 3000 ms and returns whatever AppHost.current is by then, so callers check its type
     * themselves.
     */
    static Activity wall(Activity home) {
        home.getWindow().getDecorView().findViewWithTag("onclick_wall").performClick();
        AppHost.run(3000);
        return AppHost.current;
    }

    @Test public void groupWallLikeCommentWriteAndDelete() throws Exception {
        Activity home = AppHost.login("ben@estate.test", "ben123");
        Activity wall = wall(home);
        assertTrue(wall instanceof WallActivity);
        assertTrue(shows("Has anyone seen a grey cat near block B?"));
        assertTrue(shows("I saw one near the playground this morning."));
        wall.findViewById(R.id.likebtn).performClick();
        AppHost.run(1500);
        // Likes are stored as a JSON array, so the string form "[3,2]" checks both the members and
        // their order.
        assertEquals("[3,2]", row("wallposts", 1).getAsJsonArray("likes").toString());
        tap(wall.getWindow().getDecorView(), "Write a comment");
        ((EditText) dialog().findViewById(R.id.replyET)).setText("Mochi is back home!");
        dialog().findViewById(R.id.replybtn).performClick();
        AppHost.run(1500);
        assertEquals("Mochi is back home!", row("wallreplies", 2).get("message").getAsString());
        // The reply must appear in the still-open comment dialog as well as in the server row.
        assertTrue(find(dialog(), "Mochi is back home!") != null);
        wall.findViewById(R.id.whatsOnYourMindTv).performClick();
        AppHost.run(2000);
        Activity w = AppHost.current;
        assertTrue(w instanceof WriteWallPostActivity);
        tap(w.getWindow().getDecorView(), "POST");
        // Tapping POST with no content and no photo must be refused with this dialog before
        // anything is sent.
        assertTrue(find(dialog(), "All fields are required") != null);
        AppHost.type(R.id.contentET, "Thanks everyone for looking!");
        NewsTest.pickPhoto(w);
        tap(w.getWindow().getDecorView(), "POST");
        // Posting uploads a photo, so this polls for up to 20000 ms instead of running for a fixed
        // time.
        assertTrue(AppHost.waitFor(() -> row("wallposts", 3) != null, 20000));
        JsonObject p = row("wallposts", 3);
        assertEquals("Thanks everyone for looking!", p.get("message").getAsString());
        // The upload is keyed by the wallphotos/ folder plus the first file name stored in the
        // post's photos array.
        assertTrue(AppHost.server.uploads.containsKey("wallphotos/" + p.getAsJsonArray("photos").get(0).getAsString()));
        // The wall is reopened from home so the list is reloaded and includes the new post.
        wall = wall(home);
        assertTrue(shows("Thanks everyone for looking!"));
        wall.findViewById(R.id.optionimg).performClick();
        tap(dialog(), "Delete");
        assertNull(row("wallposts", 3));
    }

    @Test public void adminApprovesPostThenFriendsFeedAndProfile() {
        // An is_approved value of -1 is written on post 1 so the admin's approve button has a
        // pending post to act on.
        row("wallposts", 1).addProperty("is_approved", -1);
        // Friendship is set on both user rows, 1 to 3 and 3 to 1, before logging in, so the
        // Friends filter has someone to show.
        AppHost.server.find("users", "id", "1").addProperty("friends", "3");
        AppHost.server.find("users", "id", "3").addProperty("friends", "1");
        Activity wall = wall(AppHost.login("admin@estate.test", "admin123"));
        wall.findViewById(R.id.approvebtn).performClick();
        AppHost.run(1500);
        assertEquals(1, row("wallposts", 1).get("is_approved").getAsInt());
        wall.findViewById(R.id.topImageBtn).performClick();
        tap(dialog(), "Friends");
        assertTrue(shows("Lovely morning jog around the lake today."));
        View reply = find(wall.getWindow().getDecorView(), "I saw one near the playground");
        while (reply.findViewById(R.id.img) == null) reply = (View) reply.getParent();
        reply.findViewById(R.id.img).performClick();
        AppHost.run(3000);
        // The profile screen is opened with the replier's id in the userid extra. Here that id is
        // 3, and 0 is only the default when the extra is absent.
        assertEquals(3, AppHost.current.getIntent().getIntExtra("userid", 0));
        assertTrue(shows("Chen Resident"));
        assertTrue(shows("Lovely morning jog around the lake today."));
        // On another user's profile, the post composer view still exists but must not be shown.
        assertTrue(!AppHost.current.findViewById(R.id.whatsOnYourMindTv).isShown());
    }
}
