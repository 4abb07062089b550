/*
 * Shows a transparent popup activity when open-gate beacons are detected, including over the lock
 * screen. Instant beacons trigger notifyExe at once and a welcome dialog with the group photo and
 * name. Button beacons get a dialog with one row per beacon, and pressing a row notifies and then
 * finishes. onNewOpenGateBeacons is the static entry point: it reuses the live instance or
 * launches a new activity at most once per 5 seconds, with a polling thread that hands the batch
 * to the new instance on its UI thread. Replies from get-router-ip.php refresh the beacon objects
 * and the stored beacon rows, and timers or dialog dismissal end the activity.
 */
package com.leaf.app.beacon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.app.R;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.LeafBeacon;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.PushManager;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconOpenGatePopupActivity extends LeafActivity {
    /**
     * Static reference to the live activity, set in onCreate and cleared in onDestroy; volatile so
     * the polling thread in startNewInstance sees the write made on the UI thread.
     */
    private static volatile BeaconOpenGatePopupActivity instance;
    private Runnable autoCloseRunnable;
    private Dialog gateButtonDialog;
    private Dialog welcomeBackDialog;
    /**
     * Shared by all launches: set when a launch starts and again in onDestroy, so the 5-second gap
     * counts from whichever happened last.
     */
    private static long lastShownMs;
    /**
     * Set once a gate button is pressed; batches that arrive after that are dropped rather than
     * shown in an activity that is about to finish.
     */
    private boolean finishingActivity = false;
    /**
     * Regenerated on each processOpenGateBeacons call; notifyExe prefixes it with the beaconid, so
     * all notifications from one batch share this suffix.
     */
    private String baseRequestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishing the instance here is what ends the polling loop in startNewInstance and lets
        // the queued batch run.
        instance = this;

        // These flags let the popup appear over the lock screen and wake the display.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // set background transparent by default
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        F.log("BeaconPopupActivity oncreate!");
    }

    /**
     * Returns early if the show_beacon_opengate preference is false (it defaults to true) or both
     * maps are null or empty. The maps are captured by reference, and processOpenGateBeacons
     * removes already shown ids from the button map, so callers should not reuse them afterwards.
     */
    public static void onNewOpenGateBeacons(Context ctx, final LinkedHashMap<Integer, LeafBeacon> opengateButtonBeacons, final LinkedHashMap<Integer, LeafBeacon> opengateInstantBeacons) {
        SharedPreferences preferences = F.getDefaultSharedPreferences(ctx);
        if (!preferences.getBoolean("show_beacon_opengate", true)) {
            F.log("beacon opengate disabled");
            return;
        }

        // no beacons? return
        if ((opengateButtonBeacons == null || opengateButtonBeacons.size() == 0) && (opengateInstantBeacons == null || opengateInstantBeacons.size() == 0)) return;

        // A non-null instance means an activity exists that has not been destroyed, so its dialogs
        // are updated in place instead of launching another.
        if (instance != null) {
            F.log("onNewOpenGateBeacons() instance != null");
            // if instance not null and finishing, dont proceed
            if (instance.finishingActivity) return;
            // process beacons
            instance.processOpenGateBeacons(opengateButtonBeacons, opengateInstantBeacons);
        } else {
            // If startNewInstance refuses because of the 5-second gap, this runnable never runs
            // and the batch is dropped.
            startNewInstance(ctx, new Runnable() {
                @Override
                public void run() {
                    instance.processOpenGateBeacons(opengateButtonBeacons, opengateInstantBeacons);
                }
            });
        }
    }

    /**
     * Returns false without launching when less than 5000 ms has passed since the last launch or
     * destroy; for example, a gap of 3000 ms gives 3000 < 5000, so it returns. Otherwise it
     * records the time and launches with FLAG_ACTIVITY_NEW_TASK, which is required when ctx is not
     * an Activity.
     */
    private static boolean startNewInstance(Context ctx, final Runnable activityStarted) {
        F.log("startNewInstance() last shown ms diff = " + (System.currentTimeMillis() - lastShownMs));
        // make sure more than 5 seconds difference between each instantiation
        if (System.currentTimeMillis() - lastShownMs < 5000) {
            F.log("startNewInstance() within 5 secs return");
            return false;
        }

        lastShownMs = System.currentTimeMillis();
        F.log("startNewInstance() start activity");
        // instantiate a new instance of it
        Intent i = new Intent(ctx, BeaconOpenGatePopupActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
        // The poller compares against this snapshot rather than lastShownMs, which onDestroy can
        // change while it waits.
        final long startedMs = lastShownMs;
        // wait for new activity
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms for at most 5000 ms after the launch; if no instance appears
                // in that window, the loop exits and activityStarted is dropped.
                while (true) {
                    // Reading the volatile field once keeps the null check and runOnUiThread on
                    // the same object, even if onDestroy clears the field in between.
                    BeaconOpenGatePopupActivity current = instance;
                    if (current == null) {
                        // stop waiting once a new instantiation would be allowed again
                        if (System.currentTimeMillis() - startedMs >= 5000) break;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        F.log("instance not null!");
                        // got instance, break loop and invoke runnable action
                        current.runOnUiThread(activityStarted);
                        break;
                    }
                }
            }
        }).start();
        return true;
    }

    /**
     * Sort out the list of beacons
     */
    private void processOpenGateBeacons(final LinkedHashMap<Integer, LeafBeacon> opengateButtonBeacons, LinkedHashMap<Integer, LeafBeacon> opengateInstantBeacons) {
        // Instant beacons are handled first, then button beacons. When both maps are non-empty,
        // the button branch dismisses the welcome dialog just shown, so only the button list
        // stays.
        F.log("processOpenGateBeacons()");
        // setup requestid (max 16 chars)
        baseRequestId = LeafUtility.md5(System.currentTimeMillis() + Settings.sessionid).substring(0, 16);
        // gate will auto open for instant type
        final LeafBeacon[] obeacon = new LeafBeacon[1];
        if (opengateInstantBeacons.size() > 0) {
            F.log("processing opengate beacons (instant type)");
            // Copies the keys into a list in map insertion order, for recordBeaconUsed and for the
            // request body.
            final ArrayList<Integer> beaconids = new ArrayList<Integer>(Arrays.asList(opengateInstantBeacons.keySet().toArray(new Integer[0])));
            recordBeaconUsed(beaconids);
            for (Map.Entry<Integer, LeafBeacon> entry : opengateInstantBeacons.entrySet()) {
                // Notification uses the beacon data held locally before the router-ip reply
                // arrives; the reply only refreshes the fields for later use.
                obeacon[0] = entry.getValue();
                // notify exe
                notifyExe(obeacon[0]);
            }
            // call get router ip for these beacons
            String postData = "beaconids=" + LeafUtility.joinList(beaconids) + "&type=opengate-instant&requestid=" + baseRequestId;

            // The instant request carries the type opengate-instant and the request id; the button
            // request below sends no requestid.
            API.postAsync(ctx, "beacon/get-router-ip.php", postData, new API.APIResponseHandler() {
                @Override
                public void processResponse(API.APIResponse rsp) {
                    F.log("get-router-ip.php (instant) data=" + rsp.rawData);
                    if (rsp.ok()) {
                        // update the beacons returned
                        processGetRouterIpResponse(opengateInstantBeacons, rsp.array);
                    }
                }
            });

            // show welcome screen
            if (welcomeBackDialog == null) {
                welcomeBackDialog = new Dialog(ctx);
                welcomeBackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                welcomeBackDialog.setCancelable(true);
                welcomeBackDialog.setContentView(R.layout.dialog_welcometogroup);
                welcomeBackDialog.setCanceledOnTouchOutside(false);
                // Whichever dialog closes last finishes the activity: this one finishes only when
                // no button dialog exists. The field is nulled after that check, so the next batch
                // builds a fresh dialog.
                welcomeBackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (gateButtonDialog == null) {
                            finish();
                        }
                        welcomeBackDialog = null;
                    }
                });
                // activate vibrator
                LeafUtility.vibrate(ctx, 200);
                // play sound effect
                LeafUtility.playSoundEffect(ctx, R.raw.beacon);
            }
            // The listener is re-set on every call and checks for null, because dismissal may
            // already have cleared the field.
            welcomeBackDialog.findViewById(R.id.closebtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (welcomeBackDialog != null)
                        welcomeBackDialog.dismiss();
                }
            });

            // fill up the group photo
            int screenWidth = LeafUI.getScreenWidth(ctx);
            ImageView img = welcomeBackDialog.findViewById(R.id.img);
            // The group photo is requested as a square with the screen width as both sides.
            img.setImageBitmap(UI.getGroupPhotoBitmap(ctx, obeacon[0].groupid, screenWidth, screenWidth, false, true));

            // fill up the group name
            DB adb = DB.getInstance(ctx);
            // Only the last beacon's group is looked up, so when instant beacons span several
            // groups, only that group's name is shown.
            String groupname = adb.queryDBFor1Item("SELECT groupname FROM groups WHERE groupid = '" + obeacon[0].groupid + "'");
            TextView stext = welcomeBackDialog.findViewById(R.id.text);
            stext.setText(groupname);

            // Showing the dialog, sizing it to 0.65 of the height and arming the 8-second close
            // happen only when it is not already visible, so a later batch does not restart the
            // timer.
            if (!welcomeBackDialog.isShowing()) {
                welcomeBackDialog.show();
                // set dialog height
                LeafUI.makeDialogHeight(ctx, welcomeBackDialog, 0.65);

                // start a timer to close in 8 seconds
                startFinishTimer(8);
            }
        }

        if (opengateButtonBeacons.size() > 0) {
            F.log("showing opengate beacons (button type)");
            // show button to open gate
            if (gateButtonDialog == null) {
                gateButtonDialog = new Dialog(ctx);
                gateButtonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                gateButtonDialog.setCancelable(true);
                gateButtonDialog.setContentView(R.layout.dialog_beacon_action);
                gateButtonDialog.setCanceledOnTouchOutside(false);
                // Mirrors the welcome dialog's listener: it finishes only if the welcome dialog is
                // gone, then clears its own field.
                gateButtonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (welcomeBackDialog == null) {
                            finish();
                        }
                        gateButtonDialog = null;
                    }
                });
                // activate vibrator
                LeafUtility.vibrate(ctx, 100);
                // play sound effect
                LeafUtility.playSoundEffect(ctx, R.raw.nearby);
            }

            // dismiss the welcome dialog first
            if (welcomeBackDialog != null && welcomeBackDialog.isShowing()) {
                // The welcome dialog's dismiss listener now sees a non-null gateButtonDialog, so
                // it does not finish the activity and only clears its own field.
                welcomeBackDialog.dismiss();
            }

            // get the layout
            LinearLayout ll = gateButtonDialog.findViewById(R.id.listLL);
            // screen out beacons already processed!
            if (ll.getChildCount() > 0) {
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View v = ll.getChildAt(i);
                    // skip views that are not beacon buttons
                    if (v.getTag() == null || !v.getTag().toString().startsWith("beaconid")) continue;
                    // An unparsable suffix is expected to give 0, which the check below skips.
                    int ibeaconid = LeafUtility.parseIntOrZero(v.getTag().toString().replace("beaconid", ""));
                    // skip invalid ids or no beaconid key
                    if (ibeaconid <= 0 || !opengateButtonBeacons.containsKey(ibeaconid)) continue;
                    // remove current beacon from opengatebeacons to be processed
                    opengateButtonBeacons.remove(ibeaconid);
                }
            }

            // if still have beacons left to process...
            if (opengateButtonBeacons.size() > 0) {
                // start timer
                startFinishTimer();

                // call api to process router lookup ips
                String postData = "beaconids=" + LeafUtility.joinList(Arrays.asList(opengateButtonBeacons.keySet().toArray(new Integer[0]))) + "&type=opengate-button";
                // processGetRouterIpResponse returns only beacons that are both in the map and in
                // the reply. Each one's row is found by its tag and given a listener that notifies
                // and handles the press; these are the same beacon objects, updated in place.
                API.postAsync(ctx, "beacon/get-router-ip.php", postData, new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse rsp) {
                        if (rsp.ok()) {
                            // gate open button for each beacon process
                            ArrayList<LeafBeacon> bcs = processGetRouterIpResponse(opengateButtonBeacons, rsp.array);
                            // update the buttons of the beacon open gate list
                            for (final LeafBeacon beacon : bcs) {
                                // set on click listener for view
                                if (gateButtonDialog != null) {
                                    View v = ((LinearLayout) gateButtonDialog.findViewById(R.id.listLL)).findViewWithTag("beaconid" + beacon.beaconid);
                                    if (v != null) {
                                        v.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // manual notify exe
                                                notifyExe(beacon);
                                                // process click
                                                openGateButtonPressed(v, beacon.beaconid);
                                            }
                                        });
                                    }
                                }

                                // test if this is opening via button click
                                if (pressedBeaconId > 0 && pressedBeaconId == beacon.beaconid) {
                                    // notify exe
                                    notifyExe(beacon);
                                }
                            }
                        }
                    }
                });
            }

            // add beacons to the buttons
            for (Map.Entry<Integer, LeafBeacon> bentry : opengateButtonBeacons.entrySet()) {
                // Adds one row per remaining beacon; later code finds each row by its tag.
                final int beaconid = bentry.getKey();
                final LeafBeacon beacon = bentry.getValue();

                // add linear layout view to list
                View v = LayoutInflater.from(BeaconOpenGatePopupActivity.instance.getBaseContext()).inflate(R.layout.infl_unlock_door_btn, ll, false);
                // The lane labels are bicycle, vehicle1 and vehicle2; any other or null lanetype
                // leaves the label empty. The direction in or out is then appended in capitals, so
                // vehicle1 with in gives the lane 1 text followed by " (IN)".
                String contentStr = "";
                if (beacon.lanetype != null) {
                    if (beacon.lanetype.equals("bicycle")) {
                        contentStr = getString(R.string.pedestrian_bicycle);
                    } else if (beacon.lanetype.equals("vehicle1")) {
                        contentStr = getString(R.string.vehicle_lane_1);
                    } else if (beacon.lanetype.equals("vehicle2")) {
                        contentStr = getString(R.string.vehicle_lane_2);
                    }
                }
                // append direction
                if (beacon.direction.equals("in")) {
                    contentStr += " (" + getString(R.string.in).toUpperCase() + ")";
                } else if (beacon.direction.equals("out")) {
                    contentStr += " (" + getString(R.string.out).toUpperCase() + ")";
                }

                ((TextView) v.findViewById(R.id.text)).setText(beacon.name);
                ((TextView) v.findViewById(R.id.text2)).setText(contentStr);
                // register on click listener
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // manual notify exe
                        notifyExe(beacon);
                        // process click
                        openGateButtonPressed(v, beaconid);
                    }
                });
                // tag the view with the respective id
                v.setTag("beaconid" + beaconid);
                ll.addView(v);
            }

            // Shown and stretched to full width only once; later batches just add rows to the
            // visible dialog.
            if (!gateButtonDialog.isShowing()) {
                gateButtonDialog.show();
                // set dialog width
                LeafUI.makeDialogFullWidth(gateButtonDialog);
            }
        }
    }

    /**
     * process the get router ip response and return array of beacons that fits
     * the get router response
     * <p>
     * return beacons that are ok
     */
    private ArrayList<LeafBeacon> processGetRouterIpResponse(LinkedHashMap<Integer, LeafBeacon> processingBeacons, JSONArray array) {
        ArrayList<LeafBeacon> ret = new ArrayList<LeafBeacon>();
        try {
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // get the url & beaconid
                    int beaconid = o.getInt("beaconid");
                    int guarduserid = o.getInt("guarduserid");
                    int groupid = o.getInt("groupid");
                    int guardid = o.getInt("guardid");
                    // uuid/major/minor
                    String uuid = o.getString("uuid");
                    int major = o.getInt("major");
                    int minor = o.getInt("minor");
                    String url = o.getString("url");
                    String btoken = o.getString("btoken");
                    String type = o.getString("type");
                    String lanetype = o.getString("lanetype");
                    String direction = o.getString("direction");

                    // get beacon
                    LeafBeacon beacon = processingBeacons.get(beaconid);
                    // Matched beacons are updated in place even when nothing changed, so every
                    // holder of the same object sees the new values. groupid is in neither the
                    // change check nor the UPDATE, so a groupid-only change reaches only the
                    // object.
                    if (beacon != null) {
                        // if data had changed, update it
                        if (!beacon.btoken.equals(btoken)
                                || !beacon.url.equals(url)
                                || !beacon.type.equals(type)
                                || !beacon.lanetype.equals(lanetype)
                                || !beacon.direction.equals(direction)
                                || !beacon.uuid.equals(uuid)
                                || beacon.major != major
                                || beacon.minor != minor
                                || beacon.guarduserid != guarduserid
                                || beacon.guardid != guardid) {
                            // update the table
                            DB adb = DB.getInstance(ctx);
                            // String fields go through DB.escapeSql before concatenation, while
                            // integer fields are inlined.
                            adb.executeWithTransaction("UPDATE beacon SET direction = '" + DB.escapeSql(direction) + "', lanetype = '" + DB.escapeSql(lanetype) + "', type = '" + DB.escapeSql(type) + "', btoken = '" + DB.escapeSql(btoken) + "', url = '" + DB.escapeSql(url) + "', uuid = '" + DB.escapeSql(uuid) + "', major = " + major + ", minor = " + minor + ", guarduserid = " + guarduserid + ", guardid = " + guardid + " WHERE beaconid = " + beaconid);
                        }
                        // update the object properties
                        beacon.btoken = btoken;
                        beacon.guarduserid = guarduserid;
                        beacon.type = type;
                        beacon.uuid = uuid;
                        beacon.major = major;
                        beacon.minor = minor;
                        beacon.groupid = groupid;
                        beacon.guardid = guardid;
                        beacon.url = url;
                        beacon.direction = direction;
                        beacon.lanetype = lanetype;
                        // beacon ok! add to list
                        ret.add(beacon);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stays 0 until a button press; the button reply handler compares it with each returned beacon
     * to notify a press made before the reply came.
     */
    private int pressedBeaconId;

    /**
     * Called when the open gate beacon button is pressed
     */
    private void openGateButtonPressed(View v, int beaconid) {
        // play sound effect
        LeafUtility.playSoundEffect(ctx, R.raw.card_granted);

        // stop timer
        handler.removeCallbacks(autoCloseRunnable);

        // record beacon pressed
        pressedBeaconId = beaconid;

        // close activity
        finishingActivity = true;

        // disable all clicking first
        LinearLayout ll = gateButtonDialog.findViewById(R.id.listLL);
        // Earlier steps cancel the auto-close and set finishingActivity. Making every row
        // unclickable means only one press is handled, and the delayed finish below ends the
        // activity.
        for (int i = 0; i < ll.getChildCount(); i++) {
            View vv = ll.getChildAt(i);
            vv.setClickable(false);
        }

        // temporarily transform the item to show animation
        int imgSize = LeafUI.convertDpToPx(ctx, 70);

        ImageView img = v.findViewById(R.id.img);
        // set the imageview
        img.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.icon_unlocked, imgSize, imgSize));
        // scale the image
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) img.getLayoutParams();
        // Compound assignment truncates back to int, so 200 px becomes 204. A special value such
        // as -1 becomes -1.02 and truncates back to -1.
        rl.width *= 1.02;
        rl.height *= 1.02;
        // apply the scaled size
        img.setLayoutParams(rl);

        // add background color
        v.setBackgroundColor(Color.LTGRAY);

        // The unlocked icon stays visible for 2000 ms before finishing; the auto-close runnable
        // was removed above, so it cannot close the activity sooner.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);

        // record beacon used
        recordBeaconUsed(beaconid);
    }

    /**
     * notify exe that gate is open
     */
    private void notifyExe(LeafBeacon beacon) {
        // The payload goes through F.sslGather and is appended as the e parameter to the URL
        // derived from beacon.url. The same e value travels two ways: a POST with an empty body to
        // that URL, and a push message to the beacon's guard user.
        try {
            // notify exes gate is opened
            JSONObject obj = new JSONObject();
            obj.put("userid", Settings.userid);
            obj.put("groupid", beacon.groupid);
            obj.put("guardid", beacon.guardid);
            obj.put("uuid", beacon.uuid);
            obj.put("major", beacon.major);
            obj.put("minor", beacon.minor);
            // The int is concatenated with the string, so beaconid 42 gives "42" followed by
            // baseRequestId, which keeps ids distinct per beacon within one batch.
            obj.put("requestid", beacon.beaconid + baseRequestId);
            obj.put("btoken", F.sslGather(beacon.btoken));

            String e = F.sslGather(obj.toString());
            String url = F.sslDismiss(beacon.url) + "&e=" + e;

            // push message to open gate
            JSONObject pushJson = new JSONObject();
            pushJson.put("entrydate", LeafUtility.getSqlDateTimeString());
            pushJson.put("msg", "opengate-beacon");
            pushJson.put("e", e);

            // send request to url
            LeafHttp.postAsync(ctx, url, "", null, false);
            // push to the guard user
            PushManager.pushTo(ctx, beacon.guarduserid, pushJson, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a single id in a list for the list version below.
     */
    private void recordBeaconUsed(final int beaconid) {
        final ArrayList<Integer> beaconids = new ArrayList<Integer>();
        beaconids.add(beaconid);
        // record beacon used
        recordBeaconUsed(beaconids);
    }

    /**
     * record beacon usage time
     */
    private void recordBeaconUsed(ArrayList<Integer> beaconids) {
        // record beacon usage
        if (beaconids.size() > 0) {
            // lastuse is written as epoch millis inside quotes; an empty list issues no statement.
            final long now = Calendar.getInstance().getTimeInMillis();
            // save into db
            DB adb = DB.getInstance(ctx);
            adb.executeWithTransaction("UPDATE beacon SET lastuse = '" + now + "' WHERE beaconid IN (" + LeafUtility.joinList(beaconids) + ")");
        }
    }

    /**
     * Left empty: the activity shows no content of its own, only the two dialogs over its
     * transparent window.
     */
    @Override
    protected void setupPage() {

    }

    /**
     * Initiate finish timer
     */
    private void startFinishTimer() {
        // The button list uses this 12-second default.
        startFinishTimer(12);
    }

    /**
     * Keeps one runnable and removes any pending post before re-arming, so only one is outstanding
     * and the latest delay wins. For example, an 8-second welcome timer replaced 3 s later by a
     * 12-second one closes the activity at 15 s.
     */
    private void startFinishTimer(final int secs) {
        F.log("startFinishTimer(" + secs + ")");
        if (autoCloseRunnable == null) {
            autoCloseRunnable = new Runnable() {
                @Override
                public void run() {
                    F.log("timer finish!");
                    finish();
                }
            };
        } else {
            handler.removeCallbacks(autoCloseRunnable);
        }
        handler.postDelayed(autoCloseRunnable, secs * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        F.log("beaconpopupactivity ondestroy @@@@@@@@@");

        // Resetting the time on destroy makes the next launch wait 5 seconds after this activity
        // closes, not after it opened.
        lastShownMs = System.currentTimeMillis();

        // Dismissing open dialogs also runs their dismiss listeners, which null the dialog fields.
        if (gateButtonDialog != null)
            gateButtonDialog.dismiss();

        if (welcomeBackDialog != null)
            welcomeBackDialog.dismiss();

        // Once this is cleared, the next batch goes through startNewInstance, subject to the gap
        // set above.
        instance = null;
    }
}
