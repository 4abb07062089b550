package com.leaf.app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.leaf.app.AppHost;
import com.leaf.app.AppRunner;
import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J3 chat jobs, each from the app's start as Ben (user 2) against the cloud replacement server. */
@RunWith(AppRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ChatJobsTest {
    @Before public void up() throws Exception { AppHost.startServer(); }
    /**
     * Runs after every test, including failed ones, so static state never passes into the next
     * test.
     */
    @After public void down() { end(); }

    /** As the app's process ends: no chat screen stays registered as open, no push stays "just received". */
    static void end() {
        AppHost.stopServer();
        // These statics would otherwise still point at a previous test's destroyed activities.
        ChatActivity.instance = null;
        ChatListActivity.instance = null;
        ChatPopupActivity.instance = null;
        // Every static field of PushManager whose name begins with lastRcv is set to 0 by
        // reflection (null target, since they are static). An access failure becomes an
        // AssertionError.
        for (java.lang.reflect.Field f : com.leaf.app.util.PushManager.class.getDeclaredFields()) {
            if (!f.getName().startsWith("lastRcv")) continue;
            f.setAccessible(true);
            try { f.setLong(null, 0); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        }
    }

    /** After a sign-in on the guest page: the home screen it reaches, past the first-login tour (as AppHost.login). */
    static void home() {
        // More than three opened activities shows that the sign-in has moved past the guest
        // screens.
        AppHost.waitFor(() -> AppHost.current instanceof WelcomeActivity && AppHost.opened.size() > 3, 20000);
        AppHost.run(4000);
        // Anything still over the home screen after four seconds, such as the tour, is finished.
        if (!(AppHost.current instanceof WelcomeActivity)) AppHost.current.finish();
        // The last WelcomeActivity in opened order becomes current.
        for (Activity a : AppHost.opened) if (a instanceof WelcomeActivity) AppHost.current = a;
        AppHost.run(1000);
    }

    /** Taps a view of the current screen by its tag and waits for the screen it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(String tag, Class<T> screen) {
        // A missing tag makes findViewWithTag return null, and the click then throws.
        AppHost.current.getWindow().getDecorView().findViewWithTag(tag).performClick();
        assertTrue(AppHost.waitFor(() -> screen.isInstance(AppHost.current), 8000));
        return (T) AppHost.current;
    }

    /** The clickable view (or its nearest clickable parent) showing this text, or null. */
    static View find(View v, String text) {
        // Only a shown TextView whose whole text equals `text` matches. The loop then climbs to
        // the first clickable or long-clickable ancestor, stopping at the root if none is.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
            while (!v.isClickable() && !v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        // Children are searched in order, and the first match in depth-first order wins.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View find(String text) { return find(AppHost.current.getWindow().getDecorView(), text); }
    static boolean shows(String text) { return find(text) != null; }
    /** Runs the app until the condition holds; fails after 30 s of real time (a loaded machine answers slowly). */
    static void await(java.util.function.BooleanSupplier c) {
        // Each round lets the app run for up to 200 ms through waitFor, then asserts that less
        // than 30 s of wall time has passed. A timeout can therefore overrun by at most one round.
        for (long end = System.currentTimeMillis() + 30000; !AppHost.waitFor(c, 200); ) assertTrue(System.currentTimeMillis() < end);
    }

    /** Taps a row of the latest dialog (a selection list) by its text, then "yes" on a confirmation if one follows. */
    static void choose(String row, boolean confirm) {
        // Only the newest dialog is searched; a row missing from it makes find return null, and
        // performClick then throws.
        Dialog d = ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), row).performClick();
        // Idling the main looper runs the click handlers, so a confirmation dialog exists before
        // its button is looked up.
        ShadowLooper.idleMainLooper();
        if (confirm) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Posts to the cloud server as another user's app would (after logging that user in). */
    static String post(String login, String path, String form) throws Exception { return post(login, path, form, null); }

    /** With a file, the form's fields and the file ("file") go as multipart, as the app uploads. */
    static String post(String login, String path, String form, byte[] file) throws Exception {
        // The login has the form "email:password": the part before the first colon is the email
        // and the next part is the password.
        String[] up = login.split(":");
        // The login response's userid and sessionid are appended to the form, as the app sends
        // them with each call.
        JsonObject s = JsonParser.parseString(http("user/user-login.php", "email=" + up[0] + "&pwd=" + up[1], null)).getAsJsonObject();
        return http(path, form + "&userid=" + s.get("userid").getAsInt() + "&sessionid=" + s.get("sessionid").getAsString(), file);
    }

    static String http(String path, String form, byte[] file) throws Exception {
        // setDoOutput makes the request a POST to the API path under /api/.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18080/api/" + path).openConnection();
        c.setDoOutput(true);
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // Without a file, the form goes as-is, so its values must already be URL-encoded (for
        // example "Great%2C+see+you").
        if (file == null) b.write(form.getBytes("UTF-8"));
        else {
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=j3j3");
            // Each key=value pair becomes one part: replacing "=" closes the name's quote and adds
            // the blank line. For example, "touserid=2" becomes name="touserid", a blank line,
            // then 2.
            for (String kv : form.split("&")) b.write(("--j3j3\r\nContent-Disposition: form-data; name=\"" + kv.replace("=", "\"\r\n\r\n") + "\r\n").getBytes("UTF-8"));
            // The file part is always named "file" with filename "f", followed by the closing
            // boundary.
            b.write("--j3j3\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n".getBytes("UTF-8"));
            b.write(file);
            b.write("\r\n--j3j3--\r\n".getBytes("UTF-8"));
        }
        c.getOutputStream().write(b.toByteArray());
        // The whole response is read as UTF-8; an error status makes getInputStream throw.
        try (java.io.InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    /** Hands the pushes the server sent to this user to the app's push service, as the push stand-in delivers them. */
    static void deliverPushes(int userid) {
        java.util.List<String[]> pushes = new java.util.ArrayList<>();
        // The pushes table is read and emptied under the server's lock. Delivery happens after the
        // lock is released, so the app's handling never runs while holding it.
        synchronized (AppHost.server) {
            for (java.util.Iterator<com.google.gson.JsonElement> it = AppHost.server.table("pushes").iterator(); it.hasNext(); ) {
                JsonObject p = it.next().getAsJsonObject();
                if (p.get("userid").getAsInt() != userid) continue;
                // Each push is removed as it is taken, so it is delivered only once.
                it.remove();
                java.util.List<String> data = new java.util.ArrayList<>();
                // The push's data object is flattened to key, value, key, value… for push().
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : p.getAsJsonObject("data").entrySet()) { data.add(e.getKey()); data.add(e.getValue().getAsString()); }
                pushes.add(data.toArray(new String[0]));
            }
        }
        for (String[] p : pushes) push(p);
    }

    /**
     * Takes key/value pairs in alternation; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    static void push(String... data) {
        android.content.Intent i = new android.content.Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int k = 0; k < data.length; k += 2) i.putExtra(data[k], data[k + 1]);
        // A new service is created and started for each push, as the system does for each incoming
        // message.
        Robolectric.buildService(com.leaf.app.service.MyFirebaseMessagingService.class, i).create().startCommand(0, 1);
    }

    /** The screen on top finished: the system destroys it and shows the one below. */
    static void back(Activity below) {
        // Requires that the top screen has already called finish(). The pause, stop and destroy
        // callbacks are then run in that order through instrumentation.
        assertTrue(AppHost.current.isFinishing());
        android.app.Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(AppHost.current);
        i.callActivityOnStop(AppHost.current);
        i.callActivityOnDestroy(AppHost.current);
        AppHost.current = below;
    }

    /**
     * Looks the chat row up by its id, passed as a string.
     */
    static JsonObject chat(int id) { return AppHost.server.find("chats", "id", "" + id); }
    static JsonArray chats() { return AppHost.server.table("chats"); }

    @Test public void chatListShowsChatsAndMembersFindsMembersAndDeletesAChat() {
        AppHost.login("ben@estate.test", "ben123");
        ChatListActivity list = open("onclick_chat", ChatListActivity.class);
        await(() -> shows("A parcel for A-01-01 is waiting at the guard house."));
        assertTrue(shows("Chen Resident"));
        AppHost.tap(R.id.contacttab);
        assertTrue(shows("Seri Daun Residences"));
        // The search for "CHEN" must find the resident by unit A-02-03, in the search results
        // view.
        AppHost.type(R.id.searchET, "CHEN");
        AppHost.run(1500);
        assertNotNull(find(list.findViewById(R.id.SV_Search), "A-02-03"));
        AppHost.type(R.id.searchET, "");
        AppHost.tap(R.id.chattab);
        find("Main Guard House (Seri Daun Residences)").performLongClick();
        AppHost.run(300);
        // Deleting the chat asks for confirmation, so true also taps "yes".
        choose("Delete chat", true);
        await(() -> !shows("Main Guard House (Seri Daun Residences)"));
        // The delete records Ben (user 2) as the first entry of deleted_by for chat 3.
        assertEquals(2, chat(3).getAsJsonArray("deleted_by").get(0).getAsInt());
        assertTrue(shows("Chen Resident"));
    }

    /** The newest chat on the server, which must be from Ben to Chen of this type. */
    static JsonObject sent(String type) {
        // Takes the last row of the chats table. The type and the whole row start the failure
        // message of the first check.
        JsonObject c = chats().get(chats().size() - 1).getAsJsonObject();
        assertEquals(type + " " + c, 2, c.get("fromuserid").getAsInt());
        assertEquals(3, c.get("touserid").getAsInt());
        assertEquals(type, c.get("type").getAsString());
        return c;
    }

    /**
     * Static, so tests can return to the chat list with back(list) after leaving a chat.
     */
    static ChatListActivity list;

    static ChatActivity chatWithChen() {
        AppHost.login("ben@estate.test", "ben123");
        list = open("onclick_chat", ChatListActivity.class);
        await(() -> shows("Chen Resident"));
        find("Chen Resident").performClick();
        await(() -> AppHost.current instanceof ChatActivity);
        // Gives the opened chat time to load its messages before the test reads or taps them.
        AppHost.run(1500);
        return (ChatActivity) AppHost.current;
    }

    @Test public void chatSendsTextPhotoVoiceAndStickerAndReceivesReplies() throws Exception {
        ChatActivity chat = chatWithChen();
        int before = chats().size();
        // A message of spaces only must not be sent: the chat count stays the same.
        AppHost.type(R.id.msgET, "   ");
        AppHost.tap(R.id.sendbtn);
        AppHost.run(1000);
        assertEquals(before, chats().size());
        AppHost.type(R.id.msgET, "See you at the pool");
        AppHost.tap(R.id.sendbtn);
        await(() -> chats().size() == before + 1);
        assertEquals("See you at the pool", sent("text").get("message").getAsString());

        AppHost.tap(R.id.attachbtn);
        choose("Choose photo", false);
        // The picker intent is answered with a JPEG registered under a content URI, as a gallery
        // app would return it.
        android.content.Intent pick = shadowOf(chat).getNextStartedActivity();
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
        shadowOf(chat.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(uri));
        await(() -> AppHost.current instanceof com.leaf.app.view.ConfirmPhotoActivity);
        AppHost.tap(R.id.okbtn);
        // ConfirmPhotoActivity has finished after OK; its teardown is run and the chat becomes
        // current again.
        back(chat);
        await(() -> chats().size() == before + 2);
        // The image message is the uploaded file's name under chatphotos/.
        assertNotNull(AppHost.server.uploads.get("chatphotos/" + sent("image").get("message").getAsString()));

        shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.tap(R.id.audiobtn);
        View rec = chat.findViewById(R.id.recordbtn);
        rec.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Real time passes between touch down and touch up, so the recording has a length.
        Thread.sleep(1200);
        rec.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        await(() -> chats().size() == before + 3);
        byte[] mp3 = AppHost.server.uploads.get("chatsounds/" + sent("audio").get("message").getAsString());
        // The first byte of an MP3 frame header is 0xFF, so the upload must start as an MP3 frame.
        assertEquals(0xff, mp3[0] & 0xff);

        AppHost.tap(R.id.keyboardbtn);
        AppHost.tap(R.id.stickerbtn);
        Dialog stickers = ShadowDialog.getLatestDialog();
        // The sticker set is stored in a folder named after its md5 in the local DB; the test
        // waits until green.png exists there.
        await(() -> new java.io.File(com.leaf.app.util.F.STICKER_FOLDER_PATH
                + com.leaf.app.database.DB.getInstance(chat).queryDBFor1Item("SELECT md5 FROM sticker_set") + "/green.png").exists());
        ViewGroup row = (ViewGroup) ((ViewGroup) stickers.findViewById(R.id.stickerLL)).getChildAt(0);
        // The second sticker of the first row is tapped twice before one sticker chat appears on
        // the server.
        row.getChildAt(1).performClick();
        row.getChildAt(1).performClick();
        await(() -> chats().size() == before + 4);
        assertTrue(sent("sticker").get("message").getAsString().contains("green.png"));

        // Chen's message decodes to "Great, see you", which must then show in Ben's open chat.
        post("chen@estate.test:chen123", "chat/send-chat.php", "touserid=2&message=Great%2C+see+you");
        deliverPushes(2);
        await(() -> shows("Great, see you"));
    }

    /** Long-presses a chat row and picks an entry of its context menu. */
    static void menu(View row, String item) {
        // Every list entry whose text equals item is clicked; main-looper idles before and after
        // let the dialog appear and its handler run.
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int k = 0; k < lv.getCount(); k++) if (lv.getItemAtPosition(k).toString().equals(item)) shadowOf(lv).performItemClick(k);
        ShadowLooper.idleMainLooper();
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns "" when the user has no such field, so a cleared value and a missing one read the
     * same.
     */
    static String field(int userid, String f) {
        JsonObject u = AppHost.server.find("users", "id", "" + userid);
        return u.has(f) ? u.get(f).getAsString() : "";
    }

    @Test public void chatMessageActionsAndPartnerMenu() throws Exception {
        // Dina writes to Ben before he logs in, so her chat is in his list later.
        post("dina@example.test:dina123", "chat/send-chat.php", "touserid=2&message=Hello+from+Dina");
        ChatActivity chat = chatWithChen();
        // The chat view tagged "1" shows the server's chat 1.
        menu(chat.getChatViewByTag("1"), "Copy");
        assertEquals("Hi Ben, is the pool open today?", chat.getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // An app that accepts text/plain ACTION_SEND is registered, so the share chooser has a
        // target.
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "org.example.messenger";
        app.activityInfo.name = "Share";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain"), app);
        menu(chat.getChatViewByTag("1"), "Share");
        android.content.Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("Hi Ben, is the pool open today?", share.getStringExtra(android.content.Intent.EXTRA_TEXT));
        menu(chat.getChatViewByTag("1"), "Delete");
        await(() -> chat.getChatViewByTag("1") == null);
        assertEquals(2, chat(1).getAsJsonArray("deleted_by").get(0).getAsInt());

        find("Block user").performClick();
        yes();
        await(() -> !chat.findViewById(R.id.sendbtn).isEnabled());
        // Blocking Chen stores "3" in Ben's blocked field; unblocking clears it again.
        assertEquals("3", field(2, "blocked"));
        find("Unblock user").performClick();
        await(() -> chat.findViewById(R.id.sendbtn).isEnabled());
        assertEquals("", field(2, "blocked"));

        // The call button asks for confirmation, then starts SIPOutActivity for Chen (user 3).
        AppHost.tap(R.id.topImageBtn2);
        yes();
        android.content.Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(com.leaf.app.sip.SIPOutActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(3, call.getIntExtra("userid", 0));

        // onBackPressed finishes the chat; back() then tears it down and returns to the list.
        chat.onBackPressed();
        back(list);
        find("Dina Lim").performClick();
        await(() -> AppHost.current instanceof ChatActivity && AppHost.current != chat);
        AppHost.run(1000);
        find("Add friend").performClick();
        yes();
        // Dina is user 9: Ben's sent requests list her, and her received requests hold "2".
        await(() -> field(2, "sentfriendrequests").contains("9"));
        assertEquals("2", field(9, "friendrequests"));
    }

    @Test public void incomingVoiceNotePopsUpAndIsAnswered() throws Exception {
        ChatActivity chat = chatWithChen();
        // Turns on auto-play before Ben leaves the chat, so the incoming voice note plays in a
        // popup.
        find("Auto-play audio messages").performClick();
        chat.onBackPressed();
        back(list);
        // Twenty 104-byte blocks, each beginning with the same three header bytes, with all other
        // bytes zero.
        byte[] mp3 = new byte[104 * 20];
        for (int k = 0; k < mp3.length; k += 104) { mp3[k] = (byte) 0xff; mp3[k + 1] = (byte) 0xfb; mp3[k + 2] = 0x10; }
        post("chen@estate.test:chen123", "chat/send-audio.php", "touserid=2", mp3);
        deliverPushes(2);
        // The delivered voice note opens ChatPopupActivity while Ben is on the chat list.
        await(() -> AppHost.current instanceof ChatPopupActivity);
        ChatPopupActivity popup = (ChatPopupActivity) AppHost.current;
        assertEquals("Chen Resident", ((TextView) popup.dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(1, popup.chatContent.getChildCount());

        shadowOf(popup.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        View rec = popup.dialog.findViewById(R.id.recordbtn);
        rec.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(1200);
        rec.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        // Waits until the newest chat is an audio message from Ben, his reply from the popup.
        await(() -> "audio".equals(chats().get(chats().size() - 1).getAsJsonObject().get("type").getAsString())
                && chats().get(chats().size() - 1).getAsJsonObject().get("fromuserid").getAsInt() == 2);
        popup.dialog.findViewById(R.id.closebtn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(popup.isFinishing());
        // After closing, no incoming audio chat is left unread in the local DB; the count comes
        // back as the string "0".
        assertEquals("0", com.leaf.app.database.DB.getInstance(popup).queryDBFor1Item("SELECT COUNT(*) FROM chats WHERE type = 'audio' AND isincoming = 1 AND read = 0"));
    }
}
