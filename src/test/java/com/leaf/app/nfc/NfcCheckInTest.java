package com.leaf.app.nfc;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.leaf.app.AppHost;
import com.leaf.app.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class NfcCheckInTest {
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void tearDown() { AppHost.stopServer(); }

    static void scan(String hex) throws Exception {
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class).invoke(null, id, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        AppHost.open(NfcActivity.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        AppHost.run(3000);
        pick(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Seri Daun Sports Club"); // an uncached tag: its group
        AppHost.run(1000);
    }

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
        return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    @Test
    public void wrongCheckpointIsReportedThenTheRightOneChecksIn() throws Exception {
        AppHost.login("ben@estate.test", "ben123");
        scan("04a1b2c4");
        assertTrue(AppHost.current instanceof NfcCheckInV1Activity);
        assertTrue(AppHost.waitFor(() -> dialog().contains("The next checkpoint is Club Gate"), 15000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.run(500);
        pick(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tag damaged");
        assertTrue(AppHost.waitFor(() -> dialog().startsWith("Pool Deck"), 15000));
        JsonObject rep = AppHost.server.table("nfc_tag_problems").get(0).getAsJsonObject();
        assertEquals("Tag damaged", rep.get("problem").getAsString());
        assertEquals(1, rep.get("id_tag").getAsInt());
        scan("04a1b2c3");
        assertTrue(AppHost.waitFor(() -> dialog().startsWith("Club Gate"), 15000));
        assertEquals(2, AppHost.server.table("nfc_touches").size());
    }
}
