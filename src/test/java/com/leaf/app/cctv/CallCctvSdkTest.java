/*
 * Drives several home and settings jobs as Ben against the local server: a CCTV stream, call
 * settings and the sample screen, the SDK mode a host app uses, the assistant, a shared PDF, and
 * drawing on a new profile photo. The server is started before each test and stopped after it.
 * Waiting and view lookups partly come from HomeJobsTest's static helpers (until, texts, reach,
 * root, tapIn). Local helpers find the MjpegView in a view tree and read its private frame field
 * by reflection.
 */
package com.leaf.app.cctv;

import com.leaf.app.AppRunner;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;
import com.leaf.app.AppHost;
import com.leaf.app.SampleActivity;
import com.leaf.app.ai.LeiaActivity;
import com.leaf.app.database.DB;
import com.leaf.app.settings.ProfilePhotoActivity;
import com.leaf.app.settings.SIPSettingsActivity;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.DrawPhotoActivity;
import com.leaf.app.view.ViewPDFActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.cctv.object.MjpegView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static com.leaf.app.home.HomeJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class CallCctvSdkTest {
    @Before
    public void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void stop() {
        AppHost.stopServer();
    }

    @Test
    public void cctvFromHomeGridListsTheGroupsCamerasAndStreamsOne() throws Exception {
        // The home grid's CCTV tile is found by its onclick_cctv tag.
        AppHost.login("ben@estate.test", "ben123").findViewById(R.id.gridLayout).findViewWithTag("onclick_cctv").performClick();
        // Waits for two camera rows in the list; the result is not asserted, and the later
        // instanceof check fails if the list never loaded.
        AppHost.waitFor(() -> AppHost.current instanceof CCTVListActivity && ((ViewGroup) AppHost.current.findViewById(R.id.mainContent)).getChildCount() == 2, 10000);
        AppHost.tapText("Main gate");
        AppHost.run(500);
        assertTrue(AppHost.current instanceof ViewCCTVActivity);
        // Searches the whole decor view, because the stream view's position in the layout is not
        // fixed by id.
        MjpegView mv = find((ViewGroup) AppHost.current.getWindow().getDecorView());
        Field frame = MjpegView.class.getDeclaredField("frame");
        frame.setAccessible(true);
        // A non-null frame shows that the view decoded at least one image from the server's
        // stream.
        assertTrue(AppHost.waitFor(() -> get(frame, mv) != null, 10000));
        // The viewer is finished before @After stops the server.
        AppHost.current.finish();
    }

    @Test
    public void callSettingsAndSampleScreenFromSettings() {
        AppHost.login("ben@estate.test", "ben123");
        AppHost.current.findViewById(R.id.topImageBtn).performClick();
        AppHost.run(500);
        assertTrue(AppHost.current instanceof SettingsActivity);
        AppHost.tapText("Call settings");
        AppHost.run(500);
        assertTrue(AppHost.current instanceof SIPSettingsActivity);
        ((CheckBox) AppHost.current.findViewById(R.id.echo_cb)).setChecked(false);
        // The default true makes the check fail if the key was never written.
        assertFalse(F.getDefaultSharedPreferences(AppHost.current).getBoolean(SIPSettingsActivity.PREFKEY_ECHO, true));
        AppHost.current.finish();
        // After the call settings screen finishes, the settings screen is the second-to-last
        // opened activity, so it becomes current again.
        AppHost.current = AppHost.opened.get(AppHost.opened.size() - 2);
        AppHost.tapText("Sample screen"); // ben (user 2) is one of the app's admins
        AppHost.run(500);
        assertTrue(AppHost.current instanceof SampleActivity);
        AppHost.current.findViewById(R.id.topImageBtn).performClick();
        AppHost.run(500);
        assertTrue(AppHost.screen(AppHost.current).contains(AppHost.current.getString(R.string.newchat)));
    }

    @Test
    @Config(application = Application.class)
    public void sdkHostSetsItsUserAndShowsABillingNotification() {
        Context host = RuntimeEnvironment.getApplication();
        LeafAppSDKManager.init(host, "host_app", host.getFilesDir() + "/leaf");
        assertTrue(LeafAppSDKManager.getIsSdkMode());
        // Slot 0 holds the result for the unknown email; slots 1 and 2 hold Ben's user id and
        // session id. An array is used because the lambdas can only write to an effectively final
        // variable.
        Object[] account = new Object[3];
        LeafAppSDKManager.checkAccountAsync(host, "nobody@estate.test", "", "h-1", (r, uid, sid) -> account[0] = r);
        LeafAppSDKManager.checkAccountAsync(host, "ben@estate.test", "", "h-2", (r, uid, sid) -> { account[1] = uid; account[2] = sid; });
        // Waits for both callbacks; each may arrive on another thread.
        AppHost.waitFor(() -> account[0] != null && account[2] != null, 10000);
        assertEquals(LeafAppSDKManager.CheckAccountResultEnum.NotFound, account[0]);
        LeafAppSDKManager.setUserIdSessionId(host, (Integer) account[1], (String) account[2]);
        // After the user and session are set, the group ids are loaded into the local DB from the
        // server.
        assertTrue(AppHost.waitFor(() -> DB.getGroupIDs(host).size() > 0, 10000));
        assertEquals(2, Settings.userid);

        // The push is built from the same data keys a billing push carries: type, title, the bill
        // URL and a random id.
        Bundle push = new Bundle();
        push.putString("type", "billing_notify");
        push.putString("title", "Maintenance fee due");
        push.putString("theurl", "http://127.0.0.1:18080/bill.php");
        push.putString("randomid", "r1");
        Map<String, String> shown = LeafAppSDKManager.shownotification(host, new RemoteMessage(push));
        assertEquals("Maintenance fee due", shown.get("title"));
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with id 1 and keeps the push's title.
        assertEquals("Maintenance fee due", shadowOf(nm).getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void assistantFromTheHomeTabBarAnswersSpokenAndTypedRequests() {
        // The server setting enable_ai is switched on before login, so the home tab bar offers the
        // assistant.
        AppHost.server.db.getAsJsonObject("settings").addProperty("enable_ai", 1);
        // A resolvable RecognitionService is registered so that SpeechRecognizer finds a
        // recognizer on the device.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        AppHost.login("ben@estate.test", "ben123").getWindow().getDecorView().findViewWithTag("onclick_ai").performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof LeiaActivity, 20000));
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("what time is it")));
        // Delivers "what time is it" as if speech recognition had heard it.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        ViewGroup ll = AppHost.current.findViewById(R.id.ll);
        assertTrue(AppHost.waitFor(() -> ll.findViewWithTag("response") != null, 20000));
        String shown = ((TextView) ll.findViewWithTag("response")).getText().toString();
        // The spoken answer wraps the displayed time: for example, shown "3:15 PM" must be spoken
        // as "It is 3:15 PM.".
        assertEquals("It is " + shown + ".", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        AppHost.tap(R.id.keyboardimg);
        EditText typed = AppHost.current.findViewById(R.id.edittext);
        typed.setText("show me http://127.0.0.1:18080/cctv/playground.jpg");
        // Action id 2 is EditorInfo.IME_ACTION_GO, as the keyboard's action key would send.
        typed.onEditorAction(2);
        assertTrue(AppHost.waitFor(() -> ll.getChildCount() == 3 && ll.findViewWithTag("response") != null, 20000)); // the query, the photo gallery, the answer
        // For the typed request, the spoken text must equal the displayed answer exactly.
        assertEquals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText(), ((TextView) ll.findViewWithTag("response")).getText().toString());
    }

    @Test
    public void sharedPdfIsDownloadedHandedToTheViewerAndShared() {
        AppHost.login("ben@estate.test", "ben123").findViewById(R.id.gridLayout).findViewWithTag("onclick_shared_file").performClick();
        until(() -> !texts(AppHost.current.getWindow().getDecorView(), "Meeting minutes").isEmpty());
        AppHost.tapText("Meeting minutes");
        AppHost.tapText("AGM 2026 minutes");
        // The button shows its label in capitals, so the text searched for is the upper-cased
        // string.
        String share = RuntimeEnvironment.getApplication().getString(R.string.share).toUpperCase();
        until(() -> AppHost.current instanceof ViewPDFActivity && !texts(AppHost.current.getWindow().getDecorView(), share).isEmpty());
        File pdf = new File(F.SHAREDFILE_FOLDER_PATH, "agm-2026-minutes.pdf");
        // The viewer is only reached after the file has been downloaded into the shared-file
        // folder.
        assertTrue(pdf.length() > 0);
        AppHost.tapText(share);
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the actual ACTION_SEND intent.
        Intent sent = shadowOf(AppHost.current).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", sent.getType());
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/agm-2026-minutes.pdf"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawOnANewProfilePhoto() throws Exception {
        AppHost.login("ben@estate.test", "ben123");
        AppHost.tap(R.id.topImageBtn);
        reach(SettingsActivity.class);
        AppHost.tap(R.id.profilephoto_img);
        tapIn(root(ShadowDialog.getLatestDialog()), AppHost.current.getString(R.string.changephoto));
        ProfilePhotoActivity photo = reach(ProfilePhotoActivity.class);
        AppHost.tap(R.id.gallerybtn);
        // The gallery request is answered with a 40×20 white JPEG written to the cache directory
        // and returned as a file URI.
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        File jpg = new File(photo.getCacheDir(), "pick.jpg");
        Bitmap white = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(jpg)) { white.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        reach(ConfirmPhotoActivity.class);
        AppHost.tap(R.id.drawBtn);
        DrawPhotoActivity draw = reach(DrawPhotoActivity.class);
        ((ViewGroup) draw.findViewById(R.id.colorsLL)).getChildAt(2).performClick(); // red
        View img = draw.findViewById(R.id.drawImg);
        // One stroke at mid height from a quarter to three quarters of the view's width. For a 400
        // px wide view that is x 100 → 300 (down, move, up), crossing the photo's centre.
        int y = img.getHeight() / 2;
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, img.getWidth() / 4}, {MotionEvent.ACTION_MOVE, img.getWidth() * 3 / 4}, {MotionEvent.ACTION_UP, img.getWidth() * 3 / 4}})
            img.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], y, 0));
        AppHost.tapText(draw.getString(R.string.done).toUpperCase());
        // The toast confirms the drawn photo was saved.
        assertEquals(draw.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        int c = BitmapFactory.decodeFile(F.TEMP_FOLDER_PATH + "tempconfirmphoto.jpg").getPixel(20, 10); // a thin red line across the white photo
        // A margin of 20 over both green and blue allows for JPEG colour loss while still
        // requiring a red pixel.
        assertTrue(Color.red(c) > Color.green(c) + 20 && Color.red(c) > Color.blue(c) + 20);
    }

    /**
     * Converts the checked IllegalAccessException so that the helper can be called inside
     * waitFor's lambda.
     */
    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Depth-first search that returns the first MjpegView in child order, or null. When a child
     * group contains one, that group is searched a second time to return it.
     */
    private static MjpegView find(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof MjpegView) return (MjpegView) v;
            if (v instanceof ViewGroup && find((ViewGroup) v) != null) return find((ViewGroup) v);
        }
        return null;
    }
}
