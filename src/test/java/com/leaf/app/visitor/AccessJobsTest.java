/*
 * Drives the app under Robolectric against the AppHost test server to check access features:
 * in/out records filtered by type, an access card's lock, unlock and vehicle edits, the ID card's
 * QR code, a guard scanning a visitor pass, and the door launcher with its camera-frame QR
 * scanner. The tests reuse VisitorJobsTest's static helpers (login, tap, click, dialog, answer,
 * pick, row, days, sql) and check both the visible views and the server's JSON rows. The waits on
 * a row fetched earlier only pass if that object is the one the server updates. The server is
 * stopped after every test, and login starts a new one when none is running.
 */
package com.leaf.app.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.leaf.app.AppHost;
import com.leaf.app.AppRunner;
import com.leaf.app.iwantto.InOutRecordActivity;
import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.iwantto.MyAccessCardActivity;
import com.leaf.app.iwantto.OpenDoorActivity;
import com.leaf.app.iwantto.ScanBarcodeQRCodeActivity;
import com.leaf.app.iwantto.ViewVisitorDetailsActivity;
import com.leaf.app.obj.InOutRecord;
import com.leaf.app.store.ViewCouponActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.cctv.view.CctvView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static com.leaf.app.visitor.VisitorJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessJobsTest {
    /**
     * Each test therefore needs a fresh server, started by login or explicitly before rows are
     * edited.
     */
    @After
    public void stop() { AppHost.stopServer(); }

    /**
     * Builds a 300×300 QR matrix in which set cells are dark modules; scan and the camera-frame
     * test both draw from it.
     */
    static BitMatrix qr(String text) throws Exception { return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300); }

    @Test
    public void inOutRecordsByTypeAndAVisitorsDetails() throws Exception {
        login("chen@estate.test", "chen123");
        tap("onclick_in_out_record");
        await(InOutRecordActivity.class);
        ListView list = AppHost.current.findViewById(R.id.listview);
        // All three of this user's records must load before filtering, so the later count of two
        // can only come from the type filter.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 3, 8000));
        AppHost.tap(R.id.typeFilterTV);
        tap("Visitors");
        // Position 1 of the filtered list has to carry a visitor record, because the click that
        // follows opens that visitor's details.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2 && ((InOutRecord) list.getAdapter().getItem(1)).visitorRecord != null, 8000));
        // Passing a null view with position 1 goes through the list's item click listener, just as
        // a tap on the second row would.
        list.performItemClick(null, 1, 0);
        await(ViewVisitorDetailsActivity.class);
        assertTrue(AppHost.waitFor(() -> AppHost.current.findViewById(R.id.mainContent).isShown(), 8000));
        String details = ((TextView) AppHost.current.findViewById(R.id.tv)).getText().toString();
        // The assertion message is the whole details text, so a failure shows what was rendered.
        assertTrue(details, details.contains("Ahmad Guest") && details.contains("VBN 2211") && details.contains("A-02-03"));
        assertTrue(AppHost.current.findViewById(R.id.guestlistBtn).isShown());
    }

    @Test
    public void accessCardLockUntilADateUnlockAndVehicle() throws Exception {
        login("ben@estate.test", "ben123");
        tap("onclick_my_access_card");
        await(MyAccessCardActivity.class);
        View lockLL = AppHost.current.findViewById(R.id.lockLL);
        // Cards are tagged with their card numbers; waiting for this tag ensures the card list has
        // been built before any lock icon is tapped.
        assertTrue(AppHost.waitFor(() -> lockLL.findViewWithTag("SD-000140") != null, 8000));
        // Tapping the lock of a card blocked by management only brings up a message dialog, and
        // the positive button closes it without changing the card.
        click(lockLL.findViewWithTag("SD-000240").findViewById(R.id.img));
        assertEquals(str(R.string.card_blocked_by_management), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);

        // The row is fetched once, and the later waits poll its fields for the server's changes.
        JsonObject card = row("access_cards", "id", "1");
        click(lockLL.findViewWithTag("SD-000140").findViewById(R.id.img));
        // The select-date button opens the pickers; days(1, 9, 5) is tomorrow at 09:05:00, and
        // pick answers the date picker first and then the time picker.
        click(root().findViewById(R.id.selectdatebtn));
        pick(days(1, 9, 5));
        assertTrue(AppHost.waitFor(() -> card.get("status").getAsString().equals("locked"), 8000));
        // The lock-until value comes back in sql's "yyyy-MM-dd HH:mm:ss" form; because days zeroes
        // the seconds, tomorrow 09:05 is stored ending in " 09:05:00".
        assertEquals(sql(days(1, 9, 5)), card.get("lockuntil").getAsString());
        AppHost.run(1000);
        // Tapping the lock of a card that is now locked asks for confirmation, and confirming it
        // sets the card back to active.
        click(lockLL.findViewWithTag("SD-000140").findViewById(R.id.img));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> card.get("status").getAsString().equals("active"), 8000));

        AppHost.run(1000);
        // The edit icon opens two input dialogs in turn: the first takes the vehicle number and
        // the second the model, each filled through the only shown EditText.
        click(lockLL.findViewWithTag("SD-000140").findViewById(R.id.text2_editIconImg));
        ((EditText) find(root(), v -> v instanceof EditText)).setText("VDE 5150");
        answer(AlertDialog.BUTTON_POSITIVE);
        ((EditText) find(root(), v -> v instanceof EditText)).setText("Proton Saga");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> card.get("vehicle_model").getAsString().equals("Proton Saga"), 8000));
        assertEquals("VDE 5150", card.get("vehicle_number").getAsString());
        // After these edits the right menu must list the select-group entry exactly once.
        assertEquals(1, ((com.leaf.app.obj.LeafActivity) AppHost.current).rightmenu.items.stream().filter(i -> i.title.equals(str(R.string.select_group))).count());
    }

    @Test
    public void idCardShowsTheServersRotatingCode() throws Exception {
        login("ben@estate.test", "ben123");
        tap("onclick_id_card");
        await(LeafIDCardActivity.class);
        ImageView qrImg = AppHost.current.findViewById(R.id.qrcodeimg);
        // Both the QR and barcode images must be on screen before the bitmap is read.
        assertTrue(AppHost.waitFor(() -> qrImg.isShown() && AppHost.current.findViewById(R.id.barcodeimg).isShown(), 8000));
        // The QR image's pixels are decoded with ZXing, so the test compares the code actually
        // drawn with the code stored in the server's id_codes row for user 2.
        Bitmap b = ((BitmapDrawable) qrImg.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String shown = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals(row("id_codes", "userid", "2").get("code").getAsString(), shown);
        assertEquals("A-01-01, Seri Daun Residences", ((TextView) AppHost.current.findViewById(R.id.extraTextTV)).getText().toString());
        // From the scan tab, a scanned coupon code must open the coupon screen, with the coupon's
        // JSON passed as the "couponjson" extra.
        AppHost.tap(R.id.scantab);
        scan(AppHost.current, "GPC-7K2M9Q");
        await(ViewCouponActivity.class);
        assertTrue(AppHost.current.getIntent().getStringExtra("couponjson").contains("Weekend Breakfast Set"));
    }

    /** Taps the scanner button; the capture screen the app starts reads a QR image of the text, and its answer comes back. */
    static void scan(Activity idCard, String text) throws Exception {
        // With camera permission already granted, the scan button starts the capture screen
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost.tap(R.id.scanbtn);
        // The for-result intent the app started is recorded so the capture screen can be built
        // from it and its result delivered back against it.
        ShadowActivity.IntentForResult scan = shadowOf(idCard).getNextStartedActivityForResult();
        // The same launch is also taken off the plain started-activity queue.
        shadowOf(idCard).getNextStartedActivity();
        BitMatrix m = qr(text);
        Bitmap code = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        // Each module becomes one opaque pixel, black when set and white otherwise, so the image
        // matches the matrix size.
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) code.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        // The PNG goes in the cache directory under a fixed name, and each call overwrites it.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(png)) { code.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // The capture screen receives the app's intent with the PNG's file URI as data; setup runs
        // it through its start-up calls, after which its result code and intent are read.
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan.intent).setData(Uri.fromFile(png))).setup().get();
        // The capture screen's result is fed back to the scanning screen as the answer to the
        // recorded request, which is the path the app's result handling takes.
        shadowOf(idCard).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void guardScansAVisitorPass() throws Exception {
        // The server is started before login so a row can be changed first; login then keeps this
        // server.
        AppHost.startServer();
        // Guest list 1's visit date is moved to today at the current hour and minute 0, so the
        // pass is dated to the moment of the scan.
        row("guestlists", "id", "1").addProperty("visitdate", sql(days(0, java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY), 0)));
        login("guard@estate.test", "guard123");
        tap("onclick_scanner");
        await(LeafIDCardActivity.class);
        // The scanned text equals the md5 field of a guestlist_members row, checked below.
        scan(AppHost.current, "8b3e4a6d01");
        // The check waits for the dialog's message to end with the verified-visitor text.
        assertTrue(AppHost.waitFor(() -> dialog() != null && ((TextView) dialog().findViewById(android.R.id.message)).getText().toString().endsWith(str(R.string.verified_visitor)), 8000));
        // A successful check marks the member as arrived and writes a visitor record that carries
        // the guard's id field.
        assertEquals(1, row("guestlist_members", "md5", "8b3e4a6d01").get("arrived").getAsInt());
        assertEquals(4, row("visitor_records", "visitor_name", "Aisha Admin").get("in_id_guard").getAsInt());
    }

    @Test
    public void openTheDoorFromItsLauncherEntryAndScanAQrCode() throws Exception {
        login("ben@estate.test", "ben123");
        // The screen is opened the way the launcher opens it, with an ACTION_MAIN intent in the
        // launcher category.
        Activity door = AppHost.open(OpenDoorActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The door address is fetched from the server and stored under "opendoor-ipport" in the
        // default preferences.
        assertTrue(AppHost.waitFor(() -> F.getDefaultSharedPreferences(door).getString("opendoor-ipport", "").contains("door-router/open.php"), 8000));
        // Opening the screen this way also pins a shortcut whose intent points back to
        // OpenDoorActivity.
        assertTrue(door.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().stream()
                .anyMatch(s -> s.getIntent().getComponent().getClassName().equals(OpenDoorActivity.class.getName())));
        // Tapping the dialog's main content sends the open request; the server logs a
        // door_openings row for user 2, a tick is shown, and the screen finishes within 4 seconds.
        click(dialog().findViewById(R.id.mainContent));
        assertTrue(AppHost.waitFor(() -> row("door_openings", "userid", "2") != null, 8000));
        assertTrue(dialog().findViewById(R.id.tickimg).isShown());
        assertTrue(AppHost.waitFor(door::isFinishing, 4000));

        ScanBarcodeQRCodeActivity scanner = AppHost.open(ScanBarcodeQRCodeActivity.class, new Intent());
        BitMatrix m = qr("SD-VISITOR-42");
        // The NV21 buffer holds a full-size luma plane followed by interleaved chroma at half that
        // size, so a 300×300 frame takes 90000 + 45000 = 135000 bytes.
        byte[] nv21 = new byte[m.getWidth() * m.getHeight() * 3 / 2];
        // The value 128 is neutral chroma, so only the luma plane carries the image.
        java.util.Arrays.fill(nv21, (byte) 128);
        // Pixels are laid out row by row, with x = i % width and y = i / width; set modules get
        // luma 0 (dark) and the rest 255 (light).
        for (int i = 0; i < m.getWidth() * m.getHeight(); i++) nv21[i] = m.get(i % m.getWidth(), i / m.getWidth()) ? 0 : (byte) 255;
        ((CctvView) scanner.findViewById(R.id.cctvView)).cameraView.deliverFrame(nv21, m.getWidth(), m.getHeight());
        assertTrue(AppHost.waitFor(scanner::isFinishing, 8000));
        // Once the frame decodes, the scanner finishes and returns the text in the "SCAN_RESULT"
        // extra.
        assertEquals("SD-VISITOR-42", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
