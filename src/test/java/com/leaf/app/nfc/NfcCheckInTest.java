/*
 * Tests NFC check-in through the app's manifest routing, the check-in dialogs and the tag-problem
 * report web page. scan builds a blank tag from a hex id and checks that the manifest sends a
 * TECH_DISCOVERED intent to NfcActivity. It then opens that activity and answers the group
 * chooser. pick clicks a view by its exact text, and dialog reduces the newest alert to a
 * title|message string that the tests poll with AppHost.waitFor. Every test needs the server
 * running and the NFC feature reported, both set up in setUp.
 */
package com.leaf.app.nfc;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.AppRunner;
import com.leaf.app.home.HomeJobsTest;
import com.leaf.appsdk.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class NfcCheckInTest {
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        // Reports NFC as a device feature, so code that checks the package manager for NFC support
        // takes its NFC path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void tearDown() { AppHost.stopServer(); }

    /**
     * A blank tag (NfcA, MifareUltralight, NdefFormatable: no NDEF record) touched while no NFC screen is open: the NFC
     * service hands it to the manifest's TECH_DISCOVERED activity whose tech list (meta-data) the tag's techs satisfy.
     */
    static void scan(String hex) throws Exception {
        // Two hex digits make one byte, so "04e5f6a7" gives the 4 bytes 0x04, 0xe5, 0xf6, 0xa7. An
        // odd-length string drops its last digit.
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Tag has no public constructor, so the tag is built by invoking its static createMockTag
        // factory through reflection. The extras array must hold one Bundle for each tech in the
        // tech list.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class).invoke(null, id, new int[]{1, 9, 7}, new Bundle[]{new Bundle(), new Bundle(), new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Intent touched = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the intent the way the system would. get(0) throws if no activity in the
        // manifest accepts it.
        ActivityInfo a = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(touched, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(NfcActivity.class.getName(), a.name);
        // The activity's meta-data, keyed by the action name, holds the id of the XML resource
        // with its tech lists.
        XmlResourceParser x = RuntimeEnvironment.getApplication().getResources().getXml(a.metaData.getInt(NfcAdapter.ACTION_TECH_DISCOVERED));
        java.util.List<java.util.List<String>> lists = new java.util.ArrayList<>();
        // Each tech-list element starts a new list, and each tech element inside it is added to
        // the most recent list.
        for (int e; (e = x.next()) != XmlResourceParser.END_DOCUMENT; ) {
            if (e == XmlResourceParser.START_TAG && x.getName().equals("tech-list")) lists.add(new java.util.ArrayList<>());
            if (e == XmlResourceParser.START_TAG && x.getName().equals("tech")) lists.get(lists.size() - 1).add(x.nextText().trim());
        }
        // A tech list matches when all of its techs are among the tag's techs, so the tag only
        // needs to cover one list.
        assertTrue(lists.stream().anyMatch(l -> java.util.Arrays.asList(tag.getTechList()).containsAll(l)));
        AppHost.open(NfcActivity.class, touched);
        AppHost.run(3000);
        pick(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Seri Daun Sports Club"); // an uncached tag: its group
        AppHost.run(1000);
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly. On a match it
     * climbs to the nearest clickable ancestor. It returns the result of performClick, so a match
     * that reports false lets the search go on into later siblings.
     */
    static boolean pick(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text)) {
            while (!v.isClickable()) v = (android.view.View) v.getParent();
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (pick(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when there is no alert or it is hidden, otherwise the title and message joined
        // by "|". For example, title Club Gate with message X gives "Club Gate|X", so
        // startsWith("Club Gate") tests the title.
        return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    @Test
    public void wrongCheckpointIsReportedThenTheRightOneChecksIn() throws Exception {
        AppHost.login("ben@estate.test", "ben123");
        scan("04a1b2c4");
        assertTrue(AppHost.current instanceof NfcCheckInV1Activity);
        assertTrue(AppHost.waitFor(() -> dialog().contains("The next checkpoint is Club Gate"), 15000));
        // The negative button on the wrong-checkpoint alert leads to the list of problems that can
        // be reported for the touched tag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.run(500);
        pick(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tag damaged");
        assertTrue(AppHost.waitFor(() -> dialog().startsWith("Pool Deck"), 15000));
        // The report is taken from the first row of nfc_tag_problems and must name the tag with id
        // 1.
        JsonObject rep = AppHost.server.table("nfc_tag_problems").get(0).getAsJsonObject();
        assertEquals("Tag damaged", rep.get("problem").getAsString());
        assertEquals(1, rep.get("id_tag").getAsInt());
        scan("04a1b2c3");
        assertTrue(AppHost.waitFor(() -> dialog().startsWith("Club Gate"), 15000));
        // Both scans are stored as touches: the wrong checkpoint and the right one.
        assertEquals(2, AppHost.server.table("nfc_touches").size());
    }

    @Test
    public void adminSetsUpAnUnknownTagThenReportsItsProblemOnTheReportPage() throws Exception {
        AppHost.login("admin@estate.test", "admin123");
        scan("04e5f6a7");
        NfcCheckInV1Activity checkIn = (NfcCheckInV1Activity) AppHost.current;
        assertTrue(AppHost.waitFor(() -> dialog().startsWith(checkIn.getString(R.string.new_tag_found)), 15000));
        // Accepting the new-tag prompt starts the setup chain of group chooser, then name dialog,
        // then success alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Seri Daun Sports Club");
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Tennis Court");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> dialog().startsWith(checkIn.getString(R.string.success)), 15000));
        JsonObject tag = AppHost.server.find("nfc_tags", "uid", "0x04e5f6a7");
        // The server stores the uid as 0x followed by the scanned hex. The new tag must carry the
        // typed name and group 2.
        assertEquals("Tennis Court|2", tag.get("name").getAsString() + "|" + tag.get("id_group").getAsInt());

        AppHost.tap(R.id.topImageBtn);
        AppHost.tapText(checkIn.getString(R.string.report_nfc_tag_problem));
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof com.leaf.app.WebBrowserActivity && shadowOf((WebView) AppHost.current.findViewById(R.id.webview)).getLastLoadedUrl() != null, 5000));
        String url = shadowOf((WebView) AppHost.current.findViewById(R.id.webview)).getLastLoadedUrl();
        String page = HomeJobsTest.page(url).replaceAll("(?s).*url=([^']*)'.*", "$1").replace("&amp;", "&");
        assertTrue(HomeJobsTest.page(page).contains("<option value='" + tag.get("id_tag").getAsString() + "'>Tennis Court</option>"));
        HttpURLConnection post = (HttpURLConnection) new URL(page.replaceFirst("\\?.*", "")).openConnection(); // the form's post with its hidden userid and sessionid, as the WebView would send it
        post.setDoOutput(true);
        // Writing a body makes HttpURLConnection send a POST. The body is the redirect URL's query
        // plus id_tag and problem, so "a=1&b=2" becomes "a=1&b=2&id_tag=…&problem=damaged".
        post.getOutputStream().write((page.replaceFirst(".*\\?", "") + "&id_tag=" + tag.get("id_tag").getAsString() + "&problem=damaged").getBytes());
        assertTrue(new String(post.getInputStream().readAllBytes()).contains("Tennis Court is reported: Tag damaged"));
        JsonObject rep = AppHost.server.table("nfc_tag_problems").get(0).getAsJsonObject();
        // The form value damaged is stored as the text Tag damaged, and reported_by is user 1.
        assertEquals("Tag damaged|1", rep.get("problem").getAsString() + "|" + rep.get("reported_by").getAsInt());
        assertEquals(1, tag.get("is_possible_faulty").getAsInt());
    }
}
