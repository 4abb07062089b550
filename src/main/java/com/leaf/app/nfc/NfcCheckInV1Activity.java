/*
 * Runs the NFC patrol check-in screen, reacting to tag UIDs that arrive either from NFC foreground
 * dispatch or from a "tag_uid" intent extra. A tag UID goes through handleIntent, which first
 * calls checkNfcAvailability; that shows the NFC state panel and, when NFC is on, reloads today's
 * patrol schedule. Then check_tag asks the server about the tag, and foundTagAction either records
 * a checkpoint visit through check_in or offers to register the unknown tag via
 * select_group_to_setup, ask_tagname and setup_tag. Touches made without internet are stored in
 * the offline_nfc_touch table and sent with the next check_in, which deletes them once the server
 * has replied. The schedule response is cached in Settings so today's jobs can still be shown
 * offline.
 */
package com.leaf.app.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.DbNfcTag;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcCheckInV1Activity extends LeafActivity {

    /**
     * Holds the running activity from the start of onCreate until onDestroy, and is null
     * otherwise.
     */
    public static NfcCheckInV1Activity instance = null;

    // members for nfc communication
    private NfcAdapter mNfcAdapter;
    /**
     * MIME type accepted by the NDEF filter that setupForegroundDispatch builds.
     */
    private static final String MIME_TEXT_PLAIN = "text/plain";

    /**
     * The "jobs" array from the latest schedule response, or from today's cached copy when
     * offline. showJobsToday reads id_group and route_html from each entry, and it stays null
     * until one of those loads succeeds.
     */
    private JSONArray jobsArray;
    /**
     * Fetch time of the cached schedule, set only while that cache is in use. When it is non-null,
     * showJobsToday first shows an offline notice with this timestamp. A fresh online load resets
     * it to null.
     */
    private String jobsForOldDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the static reference is available for the whole
        // creation sequence.
        instance = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_nfc);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.nfc_check_in);

        // getDefaultAdapter returns null on hardware without NFC, which is why every later use of
        // mNfcAdapter is null-checked.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this); // init NFC

        // Processes any tag carried by the launching intent. Through checkNfcAvailability this
        // also picks the visible NFC panel and starts the schedule request.
        handleIntent(getIntent());

        TextView et = findViewById(R.id.patrolPersonNameET);
        // The patrol name field appears only when this setting is 1. It is prefilled with the
        // saved name, or with the legal name when the saved name is empty.
        if (Settings.nfc_patrol_can_change_patrol_by_name == 1) {
            et.setText(Settings.nfc_patrol_person_name.length() == 0 ? Settings.legalname : Settings.nfc_patrol_person_name);
            et.setHint(getString(R.string.patrol_by_name));
            et.addTextChangedListener( new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }
                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit is written to Settings and the database right away, so the next
                    // check_in posts the current text without needing to read the field.
                    Settings.nfc_patrol_person_name = editable.toString();
                    DB.saveMySettings(ctx, "nfc_patrol_person_name", Settings.nfc_patrol_person_name);
                }
            });
        } else {
            // With the field hidden, check_in also leaves patrol_person_name out of its request,
            // because it checks the same setting.
            et.setVisibility(View.GONE);
        }

        // right side menu
        rightmenu = new RightSideMenu(1, ctx);
        // Menu item that creates a home-screen shortcut back to this screen. REORDER_TO_FRONT
        // brings an existing instance forward instead of stacking a new one.
        rightmenu.addItem(new RightSideMenuItem(getString(R.string.create_shortcut), R.drawable.icon_shortcut, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shortcutIntent = new Intent(ctx, NfcCheckInV1Activity.class);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                LeafUtility.createShortcut(ctx, shortcutIntent, getString(R.string.nfc_check_in), R.drawable.icon_nfc);
                rightmenu.hide(false);
            }
        }));
        rightmenu.updateMenu();

        // Top button 1 opens and closes the right-side menu built above.
        __setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightmenu.toggle();
            }
        });

        int toselect_id_group = Settings.userid;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check runs only when resumeCount is above 1. The first pass already happened in
        // onCreate via handleIntent, and later resumes re-run it so a change made in the system
        // NFC settings is reflected.
        if (resumeCount > 1)
            checkNfcAvailability();

        // Foreground dispatch is active only while this screen is resumed. During that time tag
        // taps arrive in onNewIntent instead of being routed to other apps.
        if (mNfcAdapter != null)
            this.setupForegroundDispatch(this, mNfcAdapter);
    }

    @Override
    protected void onPause() {
        // Foreground dispatch must be turned off while the activity is still resumed, so this call
        // happens before super.onPause.
        if (mNfcAdapter != null)
            this.mNfcAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Because the dispatch PendingIntent uses SINGLE_TOP, tag taps on a visible instance
        // arrive here rather than creating a new activity.
        F.log("nfc new intent!");
        handleIntent(intent);
    }

    /**
     * Shows exactly one of the three panels: no NFC, disabled, or enabled. It returns true only in
     * the enabled case, and that case also calls loadSchedule, so every successful call refetches
     * today's schedule.
     */
    private boolean checkNfcAvailability() {
        F.log("checkNfcAvailability()");

        if (mNfcAdapter == null) {
            // android device just doesn't support nfc
            findViewById(R.id.nfc_no).setVisibility(View.VISIBLE);
            findViewById(R.id.nfc_disabled).setVisibility(View.GONE);
            findViewById(R.id.nfc_enabled).setVisibility(View.GONE);
            return false;
        } else if (!mNfcAdapter.isEnabled()) {
            // nfc is disabled
            findViewById(R.id.nfc_no).setVisibility(View.GONE);
            findViewById(R.id.nfc_disabled).setVisibility(View.VISIBLE);
            findViewById(R.id.nfc_enabled).setVisibility(View.GONE);

            findViewById(R.id.nfcbtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_NFC_SETTINGS exists from Jelly Bean onward; older devices are sent to
                    // the general wireless settings instead.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        startActivity( new Intent(android.provider.Settings.ACTION_NFC_SETTINGS) );
                    } else{
                        startActivity( new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS) );
                    }
                }
            });

            return false;
        } else {
            // nfc is enabled
            findViewById(R.id.nfc_no).setVisibility(View.GONE);
            findViewById(R.id.nfc_disabled).setVisibility(View.GONE);
            findViewById(R.id.nfc_enabled).setVisibility(View.VISIBLE);
            loadSchedule();
            return true;
        }
    }

    /**
     * Requests the patrol schedule for the device's current local date. On success it updates the
     * cache, the jobs count button and the server-driven menu items. On a no-internet failure it
     * falls back to the cached schedule, but only if that cache was fetched today.
     */
    private void loadSchedule() {
        Calendar now = Calendar.getInstance();

        __showWindowTitleLoading(true);
        // Calendar.MONTH is zero-based, so one is added: a January date posts month=1, not
        // month=0.
        String post = "year=" + now.get(Calendar.YEAR) + "&month=" + (now.get(Calendar.MONTH) + 1) + "&day=" + now.get(Calendar.DAY_OF_MONTH);
        API.postAsync(ctx, "nfc/get-patrol-schedule.php", post, new API.APIResponseHandler() {
            public void processResponse(API.APIResponse ar) {
                // Stops before touching any UI when ctx is null by the time the response arrives.
                if (ctx == null) return;
                __showWindowTitleLoading(false);
                // Hides the jobs count button first; it is shown again below only if the new
                // response has jobs.
                __showTopTextButton(2, false);

                if (ar.ok()) {
                    try {
                        jobsForOldDateTime = null; // reset the old date time, we just got the new date time.

                        JSONObject responseObj = ar.obj;

                        // The server reports the oldest touch time it still needs. Local offline
                        // rows with an earlier stored datetime are removed, while rows at or after
                        // that time stay queued.
                        String last_offline_touch_date = responseObj.optString("last_offline_touch_date");
                        if (last_offline_touch_date.length() > 0) {
                            F.log("deleting offline touch history before " + last_offline_touch_date);
                            DB.getInstance(ctx).executeWithTransaction("DELETE FROM offline_nfc_touch WHERE datetime < '" + DB.escapeSql(last_offline_touch_date) + "'");
                        }

                        // Stamps the response with the local fetch time before caching it. The
                        // offline branch later reads this "datetime" both to check that the cache
                        // is from today and to show the user when it was fetched.
                        responseObj.put("datetime", F.getSqlDateTimeString());
                        Settings.nfc_patrol_job_cache = responseObj.toString();
                        DB.saveMySettings(ctx, "nfc_patrol_job_cache", Settings.nfc_patrol_job_cache);

                        // getJSONArray throws if "jobs" is missing. Execution then jumps to the
                        // catch, which also skips the webview items and the report-problem setup
                        // below.
                        jobsArray = responseObj.getJSONArray("jobs");
                        if (jobsArray.length() > 0) {
                            LeafUtility.toast(ctx, R.string.have_patrol_job);
                            // Button 2 shows the job count as text; for example, three jobs label
                            // it "3". Tapping it opens the group picker through showJobsToday(0).
                            __setupTopTextButton(2, "" + jobsArray.length(), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showJobsToday(0);
                                }
                            });
                        }

                        // Optional server-defined menu entries. Each one carries a titles array,
                        // an optional icon_resource_name, a webview_url and use_app_session, which
                        // defaults to 1.
                        JSONArray jaWebviewMenuItems = responseObj.optJSONArray("extra_webview_items");
                        if (jaWebviewMenuItems != null && jaWebviewMenuItems.length() > 0) {
                            for (int i = 0; i < jaWebviewMenuItems.length(); i++) {
                                try {
                                    final JSONObject item = jaWebviewMenuItems.getJSONObject(i);
                                    // The visible title is chosen from the titles array by
                                    // DbGroup.getIconTitle. An entry whose title comes back empty
                                    // is skipped.
                                    final String menutitle = DbGroup.getIconTitle(ctx, item.getJSONArray("titles").toString(), "");

                                    if (menutitle.length() > 0) {
                                        int iconId = R.drawable.icon_info_circle;
                                        if (item.optString("icon_resource_name").length() > 0) {
                                            // A resource name that does not resolve to a positive
                                            // id keeps the default info icon.
                                            int tempIconId = F.getDrawableResourceIdByString(ctx, item.optString("icon_resource_name"));
                                            if (tempIconId > 0) {
                                                iconId = tempIconId;
                                            }
                                        }

                                        // Removing by title first means repeated schedule loads,
                                        // such as one on each resume, replace the entry instead of
                                        // duplicating it.
                                        rightmenu.removeItem(menutitle);
                                        rightmenu.addItem(new RightSideMenuItem(menutitle, iconId, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String urlWebview = item.optString("webview_url");
                                                // Unless use_app_session is explicitly something
                                                // other than 1, the URL is turned into a logged-in
                                                // app URL before opening.
                                                if (item.optInt("use_app_session", 1) == 1) {
                                                    urlWebview = F.getCloudAppLoginUrl(ctx, urlWebview);
                                                }

                                                if (urlWebview.length() > 0) {
                                                    F.openURLWithInternalBrowser(ctx, urlWebview, true, menutitle);
                                                }

                                                rightmenu.hide(false);
                                            }
                                        }));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            rightmenu.updateMenu();
                        }

                        // enable report problem
                        rightmenu.removeItem(getString(R.string.report_nfc_tag_problem));
                        if (ar.obj.optBoolean("enable_report_problem")) {
                            rightmenu.addItem(new RightSideMenuItem(getString(R.string.report_nfc_tag_problem), R.drawable.error, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String urlWebview = F.getCloudAppLoginUrl(ctx, "report-nfc-tag.php");
                                    F.openURLWithInternalBrowser(ctx, urlWebview, true, getString(R.string.report_nfc_tag_problem));
                                    rightmenu.hide(false);
                                }
                            }));
                            rightmenu.updateMenu();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Opens the job picker immediately when either the server or the launching
                    // intent asks for it. The extra is removed so later schedule reloads do not
                    // reopen the picker.
                    if (ar.obj.optBoolean("show_jobs_now") || getIntent().getBooleanExtra("show_jobs_now", false)) {
                        getIntent().removeExtra("show_jobs_now");
                        showJobsToday(0);
                    }
                } else {
                    ar.toastError(ctx);

                    // Offline fallback, used only for a no-internet failure with a non-empty
                    // cached schedule; other errors just show the toast.
                    if (ar.noInternet && Settings.nfc_patrol_job_cache.length() > 0) {
                        try {
                            JSONObject jobsObj = new JSONObject(Settings.nfc_patrol_job_cache);

                            // Both timestamps are reduced to their date part with the same
                            // formatter. A cache fetched earlier on the same day is used, while
                            // one from a previous day is ignored.
                            jobsForOldDateTime = jobsObj.getString("datetime");
                            Calendar cal_today = Calendar.getInstance();

                            String thetoday_ymd = F.dateformatter_sqldate.format(cal_today.getTime());
                            String thedate_ymd = F.dateformatter_sqldate.format(F.convertSqlDateTimeToDate(jobsForOldDateTime));

                            if (thetoday_ymd.equals(thedate_ymd)) {
                                F.log("the nfc_patrol_job_cache is for today, use it");
                                jobsArray = jobsObj.getJSONArray("jobs");

                                if (jobsArray.length() > 0) {
                                    __setupTopTextButton(2, "" + jobsArray.length(), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            showJobsToday(0);
                                        }
                                    });
                                }
                            } else {
                                F.log("the nfc_patrol_job_cache is not for today. thedate_ymd=" + thedate_ymd);
                                // Cleared so no offline notice refers to a cache that was
                                // rejected.
                                jobsForOldDateTime = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * An id_group of 0 means the user should first choose a group: a picker lists the id_group of
     * every job and calls back here with the choice. A non-zero id shows the route of the first
     * job whose id_group matches.
     */
    private void showJobsToday(int id_group) {
        if (jobsArray == null) return;
        if (jobsArray.length() == 0) return;

        if (id_group == 0) {
            ArrayList<Integer> arrs = new ArrayList<>();
            for (int ii = 0; ii < jobsArray.length(); ii++) {
                try {
                    // A job whose id_group cannot be read is logged and left out of the picker.
                    arrs.add(jobsArray.getJSONObject(ii).getInt("id_group"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (arrs.size() > 0)
                UI.showSelectGroupDialog(ctx, 0, arrs, false, false, "", true, true, new UI.GroupChangedListener() {
                    @Override
                    public void newGroupId(int groupidid) {
                        showJobsToday(groupidid);
                    }
                });
        } else {
            for (int i = 0; i < jobsArray.length(); i++) {
                try {
                    if (jobsArray.getJSONObject(i).getInt("id_group") == id_group) {
                        final String html = jobsArray.getJSONObject(i).getString("route_html");

                        // When the jobs came from the offline cache, the user must dismiss a
                        // notice showing the cache time before the route appears.
                        if (jobsForOldDateTime != null && jobsForOldDateTime.length() > 0) {
                            UI.showMessageBox(ctx, getString(R.string.offline), "Due to your device is offline, we are not able to retrieve the latest information. " +
                                            "This information was last updated on:\n\n" + jobsForOldDateTime,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showJobHtml(html);
                                        }
                                    });
                        } else {
                            showJobHtml(html);
                        }

                        // Stops at the first match, so only one route is shown per group.
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the given route HTML in a cancellable, title-less dialog that fills the screen, with
     * JavaScript enabled for embedded media.
     */
    private void showJobHtml(String html) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        WebView wv = new WebView(ctx);

        // support video play
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);

        // The HTML is loaded directly as data with an empty base URL rather than fetched from a
        // page address.
        wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

        dialog.setContentView(wv);

        dialog.show();
        // Called after show() so the dialog's window already exists when it is resized.
        UI.makeDialogFullWidthHeight(ctx, dialog);
    }

    /**
     * Returns without reading any tag when NFC is missing or off. Otherwise the UID comes from the
     * dispatched Tag, converted to hex, or else from the "tag_uid" string extra. An empty or
     * absent UID is only logged.
     */
    private void handleIntent(Intent intent) {
        F.log("NfcCheckInV1Activity: handleIntent()");
        if (!checkNfcAvailability()) return;

        // 1) Parse the intent and get the action that triggered this intent
        Tag nfc_tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        String tag_uid = null;
        if (nfc_tag != null) {
            tag_uid = NfcActivity.bytesToHexString(nfc_tag.getId());
        } else {
            tag_uid = intent.getStringExtra("tag_uid");
        }

        if (tag_uid == null || tag_uid.length() == 0) {
            F.log("NfcCheckInV1Activity: handleIntent() no nfc tag uid");
        } else {
            F.log("NfcCheckInV1Activity: handleIntent() nfc tag uid = " + tag_uid);

            check_tag(tag_uid);
        }
    }

    /**
     * Before calling the server, looks in the local tag cache. A tag belonging to a group with
     * patrol v2 enabled is redirected to NfcPatrolV2Activity. Otherwise the server result decides
     * between check-in, registration, redirect, offline queueing or an error popup.
     */
    private void check_tag(final String tag_uid) {
        // check if tag is in cache
        DbNfcTag dbnt = DB.getNfcTagFromUid(ctx, tag_uid);
        if (dbnt != null) {
            DbGroup dg = DB.getGroupObject(ctx, dbnt.id_group);
            if (dg.nfc_patrol_v2_enabled == 1) {
                UI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.please_use_the_new_patrol_function_for_group_x, dg.groupname), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes this screen and opens the v2 screen with the group id and the
                        // same tag UID, so the tap is handled there.
                        finish();
                        Intent org_startappintent = new Intent(ctx, NfcPatrolV2Activity.class);
                        org_startappintent.putExtra("id_group", dg.groupid);
                        org_startappintent.putExtra("tag_uid", tag_uid);
                        org_startappintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        ctx.startActivity(org_startappintent);
                    }
                }, false);
                return;
            }
        }

        setLoading(true, null);

        String post = "tagid=" + tag_uid;
        API.postAsync(ctx, "nfc/check-tag.php", post, new API.APIResponseHandler() {
            public void processResponse(API.APIResponse ar) {
                if (ctx == null) return;
                setLoading(false, null);

                // Status handling: ok means the tag is registered, status 2 means it is unknown,
                // status 3 means it belongs to a v2 group, no internet queues the touch, and
                // anything else shows the server error.
                if (ar.ok()) {
                    try {
                        JSONObject responseObj = ar.obj;

                        int groupid = responseObj.getInt("groupid");

                        // An empty result means the tag's group is not in the local groups table,
                        // and the user is told the tag belongs to a different group.
                        String groupname = DB.getInstance(ctx).queryDBFor1Item("SELECT groupid FROM groups WHERE groupid = " + groupid);
                        if (groupname.length() == 0)
                            LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.nfc_diff_group), null);
                        else
                            foundTagAction(tag_uid, true, responseObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (ar.statusCode(2)) {
                    // nfc tag not found
                    if (Settings.nfc_patrol_enable_geotagging == 1) {
                        F.log("geotagging on nfc tag, try to get latest location now to be reported back when submit nfc tag name");
                        F.setupLocationServiceTimer(ctx);
                    }

                    foundTagAction(tag_uid, false, null);
                } else if (ar.statusCode(3)) {
                    // this tag is used by a nfc patrol v2 group
                    final int id_group = ar.obj.optInt("id_group");
                    final String group_name = ar.obj.optString("group_name");
                    // The redirect prompt appears only when the server supplied both a positive id
                    // and a name; otherwise nothing is shown.
                    if (id_group > 0 && group_name.length() > 0) {
                        UI.showMessageBox(ctx,
                                getString(R.string.sorry),
                                getString(R.string.please_use_the_new_patrol_function_for_group_x, group_name),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        Intent org_startappintent = new Intent(ctx, NfcPatrolV2Activity.class);
                                        org_startappintent.putExtra("id_group", id_group);
                                        org_startappintent.putExtra("tag_uid", tag_uid);
                                        org_startappintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        ctx.startActivity(org_startappintent);
                                    }
                                }, false);
                    }
                } else if (ar.noInternet) {
                    // Each queued touch gets a random UUID suffixed with the user id. This lets
                    // each row be told apart once it is sent later as part of offline_touches.
                    String uuid = UUID.randomUUID().toString() + "-" + Settings.userid;
                    // This row is picked up by getOfflineNfcTouchesJsonArray on the next check_in
                    // and deleted once that request gets a response.
                    DB.getInstance(ctx).executeWithTransaction("INSERT INTO offline_nfc_touch (tagid, datetime, uuid) VALUES ('" + DB.escapeSql(tag_uid)
                            + "', '" + F.getSqlDateTimeString() + "', '" + DB.escapeSql(uuid) + "')");

                    UI.showMessageBox(ctx, R.string.offline, R.string.patrolling_offline_explanation, null);
                } else {
                    ar.popupError(ctx);
                }
            }
        });
    }

    /**
     * For an unknown tag, offers to register it as a patrol checkpoint in a group where the user
     * has can_manage_nfc_tag. For a known tag, checks in only when its type is "checkpoint".
     */
    private void foundTagAction(final String tag_uid, boolean found, JSONObject tagObj) {
        if (!found) {
            ArrayList validgroupids = Settings.getIdGroupsWithRolePermission("can_manage_nfc_tag");

            if (validgroupids.size() == 0) {
                // Don't have any managed groups
                LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.no_managed_groups), null);
            } else {
                String promptMsg = "";
                // With several manageable groups the prompt is generic and the group is picked
                // later. With one group, that group must have nfc_check_in_enabled set, or the
                // user is told there are no managed groups.
                if (validgroupids.size() > 1) {
                    promptMsg = getString(R.string.nfc_setup_as);
                } else {
                    String groupname = DB.getInstance(ctx).queryDBFor1Item("SELECT groupname FROM groups WHERE nfc_check_in_enabled = 1 AND groupid = " + validgroupids.get(0));
                    if (groupname.length() == 0) {
                        LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.no_managed_groups), null);
                        return;
                    }
                    promptMsg = getString(R.string.nfc_setup_for_x_as, groupname);
                }

                // Patrol checkpoint is the only setup type offered here. Its string resource id is
                // passed along as the type, and setup_tag later maps it to "checkpoint".
                LeafUI.showPrompt(ctx, getString(R.string.new_tag_found), promptMsg, getString(R.string.patrol_checkpoint), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                select_group_to_setup(tag_uid, R.string.patrol_checkpoint);
                            }
                        }, null);
            }
        } else {
            // tag is registered in leaf system
            try {
                // Registered tags of any type other than "checkpoint" cause no action.
                if (tagObj != null) {
                    String tagtype = tagObj.getString("type");
                    if (tagtype.equals("checkpoint")) {
                        // checkpoint
                        check_in(tag_uid, tagObj.getString("tagname"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs the JSON payload of the queued offline touches with their row ids, in the same order.
     * The ids let check_in delete exactly the rows it sent.
     */
    public static class OfflineNfcTouchesV1 {
        public ArrayList<String> id_offline_nfc_touches;
        public JSONArray offlineJsonArray;
    }

    /**
     * Reads every queued offline touch, oldest first. Each row becomes a JSON object with tagid,
     * datetime and uuid, and its id_offline_nfc_touch is collected as text. A row that throws
     * while being read is logged, and reading continues.
     */
    public static OfflineNfcTouchesV1 getOfflineNfcTouchesJsonArray(Context ctx) {
        JSONArray offlineJsonArray = new JSONArray();
        ArrayList<String> id_offline_nfc_touches = new ArrayList<>();

        DB db = DB.getInstance(ctx);
        try {
            db.beginTransaction(false);
            Cursor cursor = db.rawQuery("SELECT * FROM offline_nfc_touch ORDER BY datetime ASC");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        JSONObject o = new JSONObject();

                        o.put("tagid", cursor.getString(cursor.getColumnIndex("tagid")));
                        o.put("datetime", cursor.getString(cursor.getColumnIndex("datetime")));
                        o.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));

                        offlineJsonArray.put(o);
                        id_offline_nfc_touches.add("" + cursor.getInt(cursor.getColumnIndex("id_offline_nfc_touch")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();

            // Marks the transaction successful only after all rows were read. The finally block
            // ends the transaction even if the query throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        OfflineNfcTouchesV1 onv = new OfflineNfcTouchesV1();
        onv.id_offline_nfc_touches = id_offline_nfc_touches;
        onv.offlineJsonArray = offlineJsonArray;
        return onv;
    }

    /**
     * Plain check-in with no problem report attached.
     */
    private void check_in(final String this_tag_uid, final String this_tagname) {
        check_in(this_tag_uid, this_tagname, null, null);
    }

    /**
     * Posts a tag touch, along with the patrol name when that setting is on, an optional problem
     * report, and any queued offline touches. After any response that is not a no-internet
     * failure, the sent offline rows are deleted unless the server sets
     * dont_delete_offline_nfc_touch to 1.
     */
    private void check_in(final String this_tag_uid, final String this_tagname, String report_id_tag, String problem) {
        setLoading(true, getString(R.string.nfc_checking_in_x, this_tagname));

        String post = "tagid=" + this_tag_uid;
        if (Settings.nfc_patrol_can_change_patrol_by_name == 1) {
            // Uses the same name fallback as the text field: an empty saved name sends the legal
            // name.
            post += "&patrol_person_name=" + F.urlEncode(Settings.nfc_patrol_person_name.length() == 0 ? Settings.legalname : Settings.nfc_patrol_person_name);
        }

        // A problem report is sent only when both the checkpoint id and the problem are given; the
        // report paths below always pass both.
        if (report_id_tag != null && problem != null) {
            post += "&report_id_tag=" + F.urlEncode(report_id_tag) + "&problem=" + F.urlEncode(problem);
        }

        // Snapshot taken before the request. Touches queued while the request is in flight are not
        // in its id list, so the deletion below cannot remove them.
        final NfcCheckInV1Activity.OfflineNfcTouchesV1 offlineTouches = NfcCheckInV1Activity.getOfflineNfcTouchesJsonArray(ctx);
        if (offlineTouches.offlineJsonArray.length() > 0) {
            post += "&offline_touches=" + F.urlEncode(offlineTouches.offlineJsonArray.toString());
            F.log("submitting id_offline_nfc_touches = " + F.joinList(offlineTouches.id_offline_nfc_touches));
        }
        API.postAsync(ctx, "nfc/touch-tag.php", post, new API.APIResponseHandler() {
            public void processResponse(API.APIResponse ar) {
                if (ctx == null) return;
                setLoading(false, null);

                // Deletion is not limited to ok responses: any answer from the server means the
                // batch was received. A no-internet failure keeps the rows so they are sent again
                // next time.
                if (!ar.noInternet && offlineTouches != null && offlineTouches.id_offline_nfc_touches.size() > 0) {
                    // delete offline touches
                    if (ar.obj == null || ar.obj.optInt("dont_delete_offline_nfc_touch") != 1) // don't delete the offline cache if the server say so!
                    {
                        DB.getInstance(ctx).executeWithTransaction("DELETE FROM offline_nfc_touch WHERE id_offline_nfc_touch IN (" + DB.escapeSql(F.joinList(offlineTouches.id_offline_nfc_touches)) + ")");
                        F.log("deleting id_offline_nfc_touches = " + F.joinList(offlineTouches.id_offline_nfc_touches));
                    }
                }

                if (ar.ok()) {
                    // successful check in!
                    LeafUI.showMessageBox(ctx, this_tagname, getString(R.string.nfc_check_in_success), null);
                } else if (ar.statusCode(-5)) {
                    try {
                        final JSONObject correct_checkpoint_obj = ar.obj.getJSONObject("correct_checkpoint");
                        final String correct_tagname = correct_checkpoint_obj.getString("tag_name");
                        final int correct_id_tag = correct_checkpoint_obj.getInt("id_tag");
                        final JSONObject problems = ar.obj.getJSONObject("problems");
                        String wrong_checkpoint_message = ar.obj.getString("wrong_checkpoint_message");

                        UI.showPrompt(ctx, getString(R.string.wrong_patrol_checkpoint), wrong_checkpoint_message,
                                getString(R.string.ok_will_proceed_to_x, correct_tagname),
                                getString(R.string.report_nfc_tag_problem) + " (" + correct_tagname + ")",
                                null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // One slot per server problem plus a final slot for the
                                        // free-text "other" choice.
                                        String[] choices = new String[problems.length() + 1];
                                        Runnable[] actions = new Runnable[problems.length() + 1];

                                        int ii = 0;

                                        // Each problem label becomes a choice that repeats the
                                        // check-in with the correct checkpoint id and that
                                        // problem's key. For example, two entries in problems give
                                        // three choices, the last being Other.
                                        for (Iterator<String> iter = problems.keys(); iter.hasNext(); ) {
                                            try {
                                                final String key = iter.next();
                                                choices[ii] = problems.getString(key);
                                                actions[ii] = new Runnable() { public void run() {
                                                    check_in(this_tag_uid, this_tagname, "" + correct_id_tag, key);
                                                }};

                                                ii++;
                                            } catch (JSONException e) {
                                            }
                                        }

                                        // The last slot opens a text prompt, and the entered text
                                        // is sent as the problem.
                                        choices[ii] = getString(R.string.other);

                                        actions[ii] = new Runnable() { public void run() {
                                            // other problem
                                            UI.showPromptText(ctx, getString(R.string.report_nfc_tag_problem), correct_tagname, "",
                                                    getString(R.string.ok), getString(R.string.cancel),
                                                    new LeafUI.PromptInputTextCallback() { public void getText(String enter_text) {
                                                        // Text that is blank after trimming is ignored and
                                                        // nothing is sent.
                                                        if (enter_text.trim().length() > 0) {
                                                            check_in(this_tag_uid, this_tagname, "" + correct_id_tag, enter_text);
                                                        }
                                                    }}, null);
                                        }};

                                        UI.showSelectionDialog(ctx, getString(R.string.report_nfc_tag_problem) + "\n(" + correct_tagname + ")", choices, actions);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (ar.noInternet) {
                    String uuid = UUID.randomUUID().toString() + "-" + Settings.userid;
                    DB.getInstance(ctx).executeWithTransaction("INSERT INTO offline_nfc_touch (tagid, datetime, uuid) VALUES ('" + DB.escapeSql(this_tag_uid)
                            + "', '" + F.getSqlDateTimeString() + "', '" + DB.escapeSql(uuid) + "')");

                    UI.showMessageBox(ctx, R.string.offline, R.string.patrolling_offline_explanation, null);
                } else {
                    ar.popupError(ctx);
                }
            }
        });
    }

    /**
     * When there is exactly one manageable group, it goes straight to naming, provided the group
     * has check-in enabled; otherwise it is treated as having no group. With several groups, a
     * dialog lists those that are manageable and have nfc_check_in_enabled, each with its photo.
     */
    private void select_group_to_setup(final String tag_uid, final int type) {
        ArrayList validgroupids = Settings.getIdGroupsWithRolePermission("can_manage_nfc_tag");

        int validgroupcount = validgroupids.size();
        if (validgroupcount == 1) {
            // The list is untyped, so its entry is cast to Integer before the contains check.
            int groupidid = (Integer) validgroupids.get(0);
            if (DB.getNfcCheckInEnabledGroupIDs(ctx).contains(groupidid)) {
                ask_tagname(tag_uid, groupidid, type);
                return;
            } else {
                validgroupcount = 0;
            }
        }

        if (validgroupcount == 0) {
            UI.showMessageBox(ctx, R.string.sorry, R.string.no_managed_groups, null);
        } else {
            final Dialog dialog = new Dialog(ctx);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_title_scrollview);

            ((TextView) dialog.findViewById(R.id.title)).setText(ctx.getString(R.string.nfc_setup_as_x_for, getString(type)));

            LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.ll);

            // Row and image sizes are given in dp and converted to pixels for the current screen
            // density: a 40dp photo inside a 59dp row.
            final int img_height = LeafUI.convertDpToPx(ctx, 40);
            final int height = LeafUI.convertDpToPx(ctx, 59);

            DB db = DB.getInstance(ctx);
            try {
                db.beginTransaction(false);

                Cursor groupcursor = db.rawQuery("SELECT * FROM groups WHERE nfc_check_in_enabled = 1 AND groupid IN (" + F.joinList(validgroupids, ", ") + ")");

                groupcursor.moveToFirst();
                while (!groupcursor.isAfterLast()) {
                    View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_text_thumbnail_view, ll, false);
                    v.getLayoutParams().height = height;

                    final int gid = groupcursor.getInt(groupcursor.getColumnIndex("groupid"));

                    v.findViewById(R.id.centertext).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.centertext)).setText(groupcursor.getString(groupcursor.getColumnIndex("groupname")));

                    v.findViewById(R.id.img).setVisibility(View.VISIBLE);
                    ((ImageView) v.findViewById(R.id.img)).setImageBitmap(UI.getGroupPhotoBitmap(ctx, gid, img_height, img_height, true, false));

                    v.findViewById(R.id.text).setVisibility(View.GONE);
                    v.findViewById(R.id.date).setVisibility(View.GONE);

                    // Tapping a row asks for the tag name in that group and closes the picker.
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ask_tagname(tag_uid, gid, type);
                            dialog.dismiss();
                        }
                    });

                    ll.addView(v);

                    groupcursor.moveToNext();
                }
                groupcursor.close();

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            dialog.show();
        }
    }


    /**
     * Asks for the tag name under the group's title. An empty name shows a toast and opens the
     * dialog again, so the user is asked until they enter a name or cancel.
     */
    private void ask_tagname(final String tag_uid, final int id_group, final int type) {
        final EditText input = new EditText(this);
        input.setHint(R.string.name);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String groupname = DB.getInstance(ctx).queryDBFor1Item("SELECT groupname FROM groups WHERE groupid = " + id_group);

        alert.setTitle(groupname);
        alert.setMessage(getString(R.string.name_this_tag, getString(type)));

        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String tagname = input.getText().toString();
                if (tagname.length() > 0) {
                    setup_tag(tag_uid, tagname, id_group, type);
                } else {
                    LeafUtility.toast(ctx, R.string.all_fields_required);
                    ask_tagname(tag_uid, id_group, type);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Shows or hides the loading panel. The optional text line is shown only when loadingText is
     * non-null, and hiding the panel leaves the text as it was.
     */
    private void setLoading(boolean l, String loadingText) {
        if (l) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            if (loadingText == null) {
                findViewById(R.id.loadingtext).setVisibility(View.GONE);
            } else {
                findViewById(R.id.loadingtext).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.loadingtext)).setText(loadingText);
            }
        } else {
            findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

    /**
     * Registers the tag with the server. The patrol_checkpoint resource id maps to type
     * "checkpoint" and any other id maps to "securitygate". Status 2 is shown as an invalid
     * request, and other failures show the server's error.
     */
    private void setup_tag(final String tag_uid, final String tagname, int id_group, int type) {
        setLoading(true,null);
        String post = "tagid=" + tag_uid
                + "&type=" + (type == R.string.patrol_checkpoint ? "checkpoint" : "securitygate")
                + "&groupid=" + id_group
                + "&tagname=" + F.urlEncode(tagname);
        API.postAsync(ctx, "nfc/setup-tag.php", post, new API.APIResponseHandler() {
            public void processResponse(API.APIResponse ar) {
                if (ctx == null) return;
                setLoading(false,null);

                if (ar.ok()) {
                    LeafUI.showMessageBox(ctx, getString(R.string.success), getString(R.string.nfc_tag_setup_success), null);
                } else if (ar.statusCode(2)) {
                    LeafUI.showMessageBox(ctx, getString(R.string.error), getString(R.string.invalidrequest), null);
                } else {
                    ar.popupError(ctx);
                }
            }
        });
    }

    /**
     * @param activity The corresponding {@link Activity} requesting foreground dispatch.
     * @param adapter The {@link NfcAdapter} used for the foreground dispatch.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Targets this activity class with SINGLE_TOP, so a tag tap is delivered to the existing
        // instance through onNewIntent.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = 0;
        // From API 23 the PendingIntent is made mutable so the NFC system can add the tag extras
        // to it; earlier versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= 23)
        {
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, flags);

        // Two filters: NDEF messages with a text/plain payload, and any tag matching the tech list
        // below.
        IntentFilter[] filters = new IntentFilter[2];
        String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // text/plain is a well-formed MIME type, so this catch is not expected to run.
            filters[0].addDataType(MIME_TEXT_PLAIN);
        } catch (IntentFilter.MalformedMimeTypeException e) {
        }

        filters[1] = new IntentFilter();
        filters[1].addAction("android.nfc.action.TECH_DISCOVERED");

        // Each inner array is a set of technologies that must all be present. A tag matches if it
        // satisfies any one set, for example NfcA together with Ndef.
        techList = new String[][] {
                new String[] {
                        android.nfc.tech.NdefFormatable.class.getName(),
                        android.nfc.tech.MifareUltralight.class.getName()
                },
                new String[] {
                        android.nfc.tech.NfcA.class.getName(),
                        android.nfc.tech.Ndef.class.getName()
                },
                new String[] {
                        android.nfc.tech.NfcB.class.getName(),
                        android.nfc.tech.Ndef.class.getName()
                }
        };

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    @Override
    public void onBackPressed() {
        // When __onBackPressedBehaviors returns false, the press has been consumed and the
        // activity stays open.
        if(!__onBackPressedBehaviors()) return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cleared so the static reference does not keep a destroyed activity.
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void setupPage() {
    }
}
