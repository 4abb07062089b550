/*
 * Robolectric tests of news, notices and feedback tickets: listing, searching and paging news,
 * reading with photo and PDF attachments, likes and viewed marks, staff working a ticket,
 * residents rating it, writing news, feedback and notices, chat, and photos taken while a screen
 * is recreated. Each test gets a fresh server from AppHost and may edit announcement rows before
 * login; afterwards it checks the rows the app wrote back. The helpers tap by text prefix, read
 * the latest dialog's view tree, and drive the gallery and camera flows shared with other test
 * classes.
 */
package com.leaf.app.news;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leaf.app.AppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class NewsTest {
    @Before public void start() throws Exception { AppHost.startServer(); }
    @After public void stop() { AppHost.stopServer(); }

    /** Taps the visible view that shows the text (or its nearest clickable parent) in the window of root. */
    static void tap(View root, String text) {
        // Finds the first view whose text starts with the given text; the loop below climbs to the
        // nearest ancestor with a click listener.
        View v = find(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Runs the app for 1.5 s after each tap so the screen or dialog it opens is in place.
        AppHost.run(1500);
    }

    /**
     * Prefix match: "15" also matches any text that begins with "15", and the first match in
     * AppHost.find's order wins.
     */
    static View find(View v, String text) { return AppHost.find(v, t -> t.startsWith(text)); }

    static boolean shows(String text) { return AppHost.screen(AppHost.current).contains(text); }
    /**
     * Decor view of the latest dialog, even if that dialog has already been dismissed.
     */
    static View dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d.getWindow().getDecorView(); }
    /**
     * Looks a row up by its id as a string; the notice test polls until this is no longer null.
     */
    static JsonObject row(String table, int id) { return AppHost.server.find(table, "id", "" + id); }

    @Test public void newsListOpensFromHomeWithCountsSearchAndMore() {
        // Adds 60 copies of announcement 1 with ids 100 to 159, titles "Bulletin 0" to "Bulletin
        // 59" and one shared date; the home tile then counts 62 news items.
        for (int i = 0; i < 60; i++) {
            JsonObject a = row("announcements", 1).deepCopy();
            a.addProperty("id", 100 + i);
            a.addProperty("title", "Bulletin " + i);
            a.addProperty("date", "2024-05-01 08:00:00");
            AppHost.server.table("announcements").add(a);
        }
        Activity home = AppHost.login("ben@estate.test", "ben123");
        assertTrue(shows("News (62)"));
        home.getWindow().getDecorView().findViewWithTag("onclick_news").performClick();
        AppHost.run(3000);
        ListView list = AppHost.current.findViewById(R.id.newsListView);
        // The list first shows 60 items; selecting the last one loads the remaining 2.
        assertEquals(60, list.getAdapter().getCount());
        list.setSelection(59);
        AppHost.run(1000);
        assertEquals(62, list.getAdapter().getCount());
        AppHost.type(R.id.filterKeywordET, "gotong");
        AppHost.run(1000);
        // The keyword filter narrows the list to the single matching item.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shows("Gotong-royong this Saturday"));
        home.getWindow().getDecorView().findViewWithTag("onclick_notice").performClick();
        AppHost.run(3000);
        tap(AppHost.current.getWindow().getDecorView(), "Renovation permit approved");
        assertTrue(shows("Personal notice to you"));
        // Opening the personal notice adds user 2 to its viewed array.
        assertTrue(row("announcements", 3).getAsJsonArray("viewed").toString().contains("2"));
        home.getWindow().getDecorView().findViewWithTag("onclick_feedback").performClick();
        AppHost.run(3000);
        View row = find(AppHost.current.getWindow().getDecorView(), "Broken lamp at block A lobby");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // A long click on the ticket row offers removal; after confirming, the list is empty and a
        // search for it finds nothing.
        row.performLongClick();
        tap(dialog(), "Remove from list");
        yes();
        list = AppHost.current.findViewById(R.id.newsListView);
        assertEquals(0, list.getAdapter().getCount());
        AppHost.type(R.id.filterKeywordET, "lamp");
        AppHost.run(1000);
        assertEquals(0, list.getAdapter().getCount());
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // An 8 by 8 RGB image, all zero pixels, encoded as PNG by ImageIO.
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", b);
        return b.toByteArray();
    }

    @Test public void readNewsWithPhotoAttachmentLikeAndViewedMark() throws Exception {
        JsonObject a = row("announcements", 1);
        a.addProperty("images_filename", "tank.png");
        a.addProperty("pdf_filename", "schedule.pdf");
        // Uploads are keyed by folder and file name; the app downloads both attachments from these
        // keys.
        AppHost.server.uploads.put("announcementphotos/tank.png", png());
        AppHost.server.uploads.put("announcementphotos/schedule.pdf", "%PDF-1.4 schedule".getBytes());
        Activity home = AppHost.login("ben@estate.test", "ben123");
        home.getWindow().getDecorView().findViewWithTag("onclick_news").performClick();
        AppHost.run(3000);
        tap(AppHost.current.getWindow().getDecorView(), "Water supply interruption");
        Activity news = AppHost.current;
        assertTrue(news instanceof NewsActivity);
        assertTrue(shows("Water supply to blocks A and B"));
        assertTrue(news.findViewById(R.id.news_img_VP).isShown());
        // The photo is saved under F.ANNOUNCEMENTPHOTO_FOLDER_PATH with its upload name.
        assertTrue(AppHost.waitFor(() -> new File(com.leaf.app.util.F.ANNOUNCEMENTPHOTO_FOLDER_PATH, "tank.png").exists(), 3000));
        assertTrue(a.getAsJsonArray("viewed").toString().contains("2"));
        assertEquals("1", ((TextView) news.findViewById(R.id.newsLikeCountTV)).getText().toString());
        news.findViewById(R.id.newsLikeBtn).performClick();
        AppHost.run(1500);
        // The like appends user 2 after the existing like by user 3, and the count goes from 1 to
        // 2.
        assertEquals("[3,2]", a.getAsJsonArray("likes").toString());
        assertEquals("2", ((TextView) news.findViewById(R.id.newsLikeCountTV)).getText().toString());
        assertTrue(shows("Attachment (1)"));
        ((ViewGroup) news.findViewById(R.id.pdfAttachmentLL)).getChildAt(0).findViewById(R.id.img).performClick();
        AppHost.run(2000);
        assertEquals("ViewPDFActivity", AppHost.current.getClass().getSimpleName());
        // The attachment is cached in the screen's cache folder with "npdf-" before its name
        // before the viewer opens.
        assertTrue(new File(news.getCacheDir(), "npdf-schedule.pdf").exists());
    }

    /**
     * Adds v itself and then every descendant of type c, depth-first in child order, to out, and
     * returns the same list.
     */
    static <T extends View> java.util.List<T> all(View v, Class<T> c, java.util.List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    static Activity openFeedback(Activity home, String title) {
        home.getWindow().getDecorView().findViewWithTag("onclick_feedback").performClick();
        AppHost.run(3000);
        tap(AppHost.current.getWindow().getDecorView(), title);
        return AppHost.current;
    }

    @Test public void staffWorksFeedbackTicket() {
        Activity home = AppHost.login("admin@estate.test", "admin123");
        // The staff account's home tile counts one open work order.
        assertTrue(shows("Work orders (1)"));
        Activity news = openFeedback(home, "Broken lamp at block A lobby");
        JsonObject a = row("announcements", 4);
        assertTrue(shows("Pending"));
        tap(news.getWindow().getDecorView(), "Accept job");
        // Accepting the job opens a choice dialog; the option starting with "15" is picked, and
        // the ticket is then assigned to user 1.
        tap(dialog(), "15");
        assertEquals("1", a.get("feedback_assigned_to_id_user").getAsString());
        assertTrue(shows("Release job"));
        news.findViewById(R.id.editSummaryBtn).performClick();
        View d = dialog();
        java.util.List<Spinner> spinners = all(d, Spinner.class, new java.util.ArrayList<>());
        // The summary dialog's first spinner is set to index 1 and its second to index 2; the
        // saved severity below is "major".
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(2);
        d.findViewById(R.id.topRightBtn).performClick();
        AppHost.run(500);
        // Saving without the summary text is refused with the all-fields message in another
        // dialog.
        assertTrue(find(dialog(), "All fields are required") != null);
        all(d, EditText.class, new java.util.ArrayList<>()).get(0).setText("Replaced the lamp");
        d.findViewById(R.id.topRightBtn).performClick();
        AppHost.run(1500);
        // With the text filled in, saving marks the ticket completed and stores the summary and
        // severity.
        assertEquals("completed", a.get("feedback_status").getAsString());
        assertEquals("Replaced the lamp", a.get("feedback_summary").getAsString());
        assertEquals("major", a.get("feedback_severity").getAsString());
        assertTrue(shows("Completed"));
    }

    @Test public void residentConfirmsAndRatesFinishedTicket() {
        JsonObject a = row("announcements", 4);
        // The ticket is set to completed before login, so the resident sees the mark-resolved
        // button.
        a.addProperty("feedback_status", "completed");
        Activity news = openFeedback(AppHost.login("ben@estate.test", "ben123"), "Broken lamp at block A lobby");
        news.findViewById(R.id.markResolvedBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(1500);
        assertEquals("resolved", a.get("feedback_status").getAsString());
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.submitbtn).performClick();
        // Submitting the rating dialog with no stars is refused with a prompt to rate.
        assertTrue(find(dialog(), "Please rate") != null);
        ((RatingBar) rating.findViewById(R.id.ratingbar)).setRating(4);
        ((TextView) rating.findViewById(R.id.commentET)).setText("Quick fix, thanks");
        rating.findViewById(R.id.submitbtn).performClick();
        AppHost.run(1500);
        // The star count and comment are saved on the ticket row.
        assertEquals(4, a.get("feedback_rating").getAsInt());
        assertEquals("Quick fix, thanks", a.get("feedback_rating_comment").getAsString());
        assertTrue(shows("Resolved"));
    }

    /** Picks a photo from the gallery for the screen's add-photo choice and confirms it on the confirm page. */
    public static void pickPhoto(Activity a) throws Exception {
        // "Add" opens a choice dialog; "Choose photo" in it starts the gallery.
        tap(a.findViewById(R.id.addtv).getRootView(), "Add");
        View v = find(dialog(), "Choose photo");
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A 64 by 48 JPEG served from a content URI made unique by nanoTime, so repeated picks do
        // not share a URI.
        ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(a.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(jpg.toByteArray()));
        // Returns the picked URI as an OK result for the activity the screen just started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.run(1500);
        AppHost.current.findViewById(R.id.okbtn).performClick();
        // After the confirm page's OK, current points back to the screen that asked for the photo.
        AppHost.current = a;
        AppHost.run(1000);
    }

    @Test public void writeFeedbackWithPhotoAndCategory() throws Exception {
        Activity home = AppHost.login("ben@estate.test", "ben123");
        home.getWindow().getDecorView().findViewWithTag("onclick_write_feedback").performClick();
        AppHost.run(3000);
        Activity w = AppHost.current;
        assertTrue(w instanceof WriteNewsActivity);
        // The write-feedback screen opens with a unit choice dialog; the unit is picked first.
        tap(dialog(), "A-01-01");
        AppHost.type(R.id.titleET, "Leaking pipe");
        AppHost.type(R.id.contentET, "Water drips from the ceiling of the car park, level 1.");
        pickPhoto(w);
        w.findViewById(R.id.submitBtn).performClick();
        // Submitting without a category is refused.
        assertTrue(find(dialog(), "Category is required") != null);
        ((Spinner) w.findViewById(R.id.feedbackCategorySpinner)).setSelection(2);
        AppHost.run(500);
        w.findViewById(R.id.submitBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof NewsActivity, 20000));
        // The new feedback becomes announcement 6, with the chosen category, unit and uploaded
        // photo.
        JsonObject a = row("announcements", 6);
        assertEquals("Leaking pipe", a.get("title").getAsString());
        assertEquals(2, a.get("id_feedback_category").getAsInt());
        assertEquals("A-01-01", a.get("feedback_house_unitid").getAsString());
        assertTrue(AppHost.server.uploads.containsKey("announcementphotos/" + a.get("images_filename").getAsString()));
        // Category 2 is shown by name on the new ticket once it loads.
        assertTrue(AppHost.waitFor(() -> shows("Filed in Cleanliness"), 5000));
        openFeedback(home, "Leaking pipe");
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(1000);
    }

    @Test public void writeNewsThroughDraftAndNoticeToMember() {
        Activity home = AppHost.login("admin@estate.test", "admin123");
        home.getWindow().getDecorView().findViewWithTag("onclick_news").performClick();
        AppHost.run(3000);
        AppHost.current.findViewById(R.id.topImageBtn2).performClick();
        AppHost.run(2000);
        assertTrue(AppHost.current instanceof WriteNewsActivity);
        AppHost.type(R.id.titleET, "Pool closed for cleaning");
        // Leaving a started form asks whether to keep it as a draft; yes() confirms.
        AppHost.current.onBackPressed();
        yes();
        home.getWindow().getDecorView().findViewWithTag("onclick_news").performClick();
        AppHost.run(3000);
        // The saved draft is listed with a "[Draft] " prefix and reopens with its title filled in.
        tap(AppHost.current.getWindow().getDecorView(), "[Draft] Pool closed for cleaning");
        Activity w = AppHost.current;
        assertEquals("Pool closed for cleaning", ((TextView) w.findViewById(R.id.titleET)).getText().toString());
        AppHost.type(R.id.contentET, "The pool is closed on Monday morning.");
        w.findViewById(R.id.submitBtn).performClick();
        yes();
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof NewsActivity, 20000));
        JsonObject a = row("announcements", 6);
        // Submitted as announcement 6 with newstype "news" and the typed content.
        assertEquals("news", a.get("newstype").getAsString());
        assertEquals("The pool is closed on Monday morning.", a.get("content").getAsString());
        home.getWindow().getDecorView().findViewWithTag("onclick_member_list").performClick();
        AppHost.run(3000);
        tap(AppHost.current.getWindow().getDecorView(), "Ben Resident");
        // Tapping a member opens a dialog with an option to write a notice to that member.
        tap(dialog(), "Write notice");
        AppHost.type(R.id.titleET, "Parcel at the guard house");
        AppHost.type(R.id.contentET, "A parcel for you is waiting at the guard house.");
        AppHost.current.findViewById(R.id.submitBtn).performClick();
        yes();
        assertTrue(AppHost.waitFor(() -> row("announcements", 7) != null, 20000));
        // The notice becomes announcement 7, addressed to Ben's user id 2.
        assertEquals(2, row("announcements", 7).get("notice_touserid").getAsInt());
    }

    @Test public void chatAboutFeedbackAndIntroPage() {
        Activity news = openFeedback(AppHost.login("ben@estate.test", "ben123"), "Broken lamp at block A lobby");
        // The ticket starts with one unread chat message.
        assertEquals("1", ((TextView) news.findViewById(R.id.newsChatUnreadCountTV)).getText().toString());
        news.findViewById(R.id.newsChatBtn).performClick();
        AppHost.run(4000);
        assertTrue(AppHost.current instanceof NewsChatActivity);
        assertTrue(shows("Thanks, we will send an electrician tomorrow."));
        AppHost.type(R.id.msgET, "It is still dark tonight");
        AppHost.tap(R.id.sendbtn);
        // Sending adds a second chat row holding the typed message.
        assertTrue(AppHost.waitFor(() -> AppHost.server.table("announcement_chats").size() == 2, 20000));
        assertEquals("It is still dark tonight", row("announcement_chats", 2).get("message").getAsString());
        // Only the com.leaf.app flavour lists the welcome row that opens the intro page; this flavour has no way to it.
        Activity intro = AppHost.open(IntroNewsActivity.class, new Intent());
        AppHost.run(1000);
        assertTrue(shows("Welcome to"));
        intro.findViewById(R.id.requestbtn).performClick();
        // The intro page's request button opens a dialog about creating a community group.
        assertTrue(find(dialog(), "Create a community group") != null);
    }

    /** Chooses "Take photo" for the add-photo choice that the text opens, so that the screen starts the camera app. */
    static void openCamera(Activity a, String add) {
        // Camera permission is granted so "Take photo" starts the camera app instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(a.getWindow().getDecorView(), add);
        tap(dialog(), "Take photo");
    }

    @Test public void aPhotoTakenWhileWritingNewsIsRecreatedIsAttachedToTheNewScreen() throws Exception {
        AppHost.login("admin@estate.test", "admin123").getWindow().getDecorView().findViewWithTag("onclick_news").performClick();
        AppHost.run(3000);
        AppHost.current.findViewById(R.id.topImageBtn2).performClick();
        AppHost.run(2000);
        openCamera(AppHost.current, "Add");
        Activity again = AppHost.takePhoto(AppHost.current, true); // recreated, as on a rotation, while the camera app is open
        AppHost.run(1000);
        // The photo returned to the recreated screen shows as one item in its photo row.
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.photoLL)).getChildCount());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing photo decodes to nothing
    @Test public void aSummaryPhotoTakenWhileTheTicketIsRecreatedIsUploaded() throws Exception {
        Activity home = AppHost.login("admin@estate.test", "admin123");
        // The ticket screen is built through a controller, with announcementid 4, so the test can
        // recreate it while the camera is open.
        ActivityController<NewsActivity> c = Robolectric.buildActivity(NewsActivity.class, new Intent(home, NewsActivity.class).putExtra("announcementid", 4)).setup();
        AppHost.current = c.get();
        AppHost.run(3000);
        openCamera(c.get(), "Add photo");
        // The photo is delivered to the screen that the supplier returns, here the one produced by
        // recreating the controller's activity.
        AppHost.takePhoto(c.get(), () -> c.recreate().get());
        AppHost.run(1000);
        // The returned photo asks for a description first; yes() accepts it.
        assertTrue(find(dialog(), "Enter a description or remark") != null);
        yes();
        // The photo is uploaded for ticket 4 as its first summary photo under that name.
        assertTrue(AppHost.waitFor(() -> AppHost.server.uploads.containsKey("announcementphotos/fs4_1.jpg"), 20000));
    }
}
