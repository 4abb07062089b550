/*
 * Shows one emergency event across four tabs: details, a chat thread, a map of the trigger person,
 * their home and responders, and a list of CCTV feeds. load_event reads the event row from the
 * local emergency_histories table, joined with users, into fields, and starts the first server
 * fetch. get_event_details copies each server reply into those fields and into the same table,
 * then calls refreshEventUIAndActions, which redraws the details area and schedules the next poll
 * 8 seconds later while the event is active and needrefresh is set. Map markers are built only
 * once onMapReady has supplied the map and the Map tab is showing. CCTV views are rebuilt only
 * when the camera list changes, and they play only while the window is active and the CCTV tab is
 * current.
 */
package com.leaf.app.emergency;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.leaf.app.cctv.ViewCCTVActivity;
import com.leaf.app.chat.BaseChatActivity;
import com.leaf.app.chat.ChatHelper;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbUser;
import com.leaf.app.obj.OnInfoWindowElemTouchListener;
import com.leaf.app.service.PanicRingService;
import com.leaf.app.util.API;
import com.leaf.app.util.AudioQueue;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MapWrapperLayout;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.cctv.object.CameraSource;
import com.leaf.cctv.view.CctvView;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat tab's conversation is driven by the chatHelper field and the page hooks of
 * BaseChatActivity. The map arrives through the OnMapReadyCallback this class implements.
 */
public class EmergencyEventActivity extends BaseChatActivity implements OnMapReadyCallback {

    /**
     * ViewFlipper child indices do not follow the enum order: Detail is child 0, Chat is 1, Map is
     * 2 and Cctv is 3.
     */
    private static enum Tab {
        Detail, Map, Chat, Cctv
    }

    /**
     * True when the event row's userid equals the logged-in Settings.userid. The trigger person
     * gets the stop/resume button instead of unfollow, does not see their own people marker, and
     * is the only user whose stored isactive flag is trusted.
     */
    private boolean isTriggerPerson = false;

    /**
     * eventid comes from the "eventid" intent extra, and 0 finishes the page. dp150 sizes the
     * event image and dp50 sizes the profile photo and the map marker icons, both in pixels.
     */
    private int eventid, dp150, dp50;
    /**
     * Filled from the local row and updated from server replies. triggerhome is a coordinate
     * string parsed by F.splitCoordinatesToLatLng, and empty means it is not known yet. An empty
     * soundfilename hides the sound row.
     */
    private String triggerpersonname, triggerhome, date, eventmsg, lastupdate, soundfilename;
    /**
     * needrefresh gates polling: get_event_details and start_refreshevent_timer return at once
     * when it is false. It starts true, is cleared when the event is seen inactive, and is set
     * again when the trigger person resumes the event.
     */
    private boolean isactive = false, isfollowing = false, needrefresh = true;
    /**
     * Counts of users notified and users who read the alert, shown together in notifiedtv.
     */
    private int notified, saw;
    /**
     * Last known position of the trigger person. It stays null until a non-empty location string
     * arrives, and while it is null the map shows nolocationtv and hides the go-to-event button.
     */
    private LatLng lastlocationLL;
    private ViewFlipper viewflipper;
    private MapWrapperLayout mapWrapperLayout;
    private ViewGroup infoWindow;
    private TextView infoTitle, infoSnippet;
    private ImageButton infoButton;
    private GoogleMap map;
    private OnInfoWindowElemTouchListener infoButtonListener;
    private Tab currentTab;
    private Marker triggerPersonMarker;
    /**
     * Rebuilt from peopleArray on every updateMarkerIfAtMapTab call, after the previous markers
     * are removed from the map.
     */
    private ArrayList<Marker> peopleMarkers;
    /**
     * Responder list from the server. It is replaced only while the event is active, so an ended
     * event keeps the last list it received.
     */
    private JSONArray peopleArray;
    /**
     * Created once in load_event and reused for every poll, so handler.removeCallbacks can cancel
     * the single pending instance.
     */
    private Runnable refreshEventRunnable;
    /**
     * Parsed from the server's "cctv" array; null when the array is missing or empty. cctvViewList
     * holds the views built from it, in the same order they sit in cctvLL.
     */
    private ArrayList<CameraSource> cctvList;
    private ArrayList<CctvView> cctvViewList = new ArrayList<>();
    /**
     * Exists only while the event is active and triggerhome is known. It is removed and reset to
     * null otherwise.
     */
    private Marker homeMarker = null;

    //sound button states, kept as tag of the sound textview
    private final String TAG_SOUND_STOPPED = "stopped";
    private final String TAG_SOUND_PLAYING = "playing";
    /**
     * "downloading" is set while playSound fetches the file. The sound click listener reacts only
     * to "stopped" and "playing", so taps during a download do nothing.
     */
    private final String TAG_SOUND_DOWNLOADING = "downloading";

    /**
     * Settings.initVariables must run first because the checks below read Settings. If emergency
     * receiving is off or no user is logged in, the page finishes before its layout is inflated.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.initVariables(this);

        //check if enabled emergency or not
        if (Settings.enable_emergency_receive == 0 || Settings.isLoggedIn() == false) {
            finish();
            return;
        }

        setContentView(R.layout.layout_emergencyevent);
        uiInitComplete();
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.emergency_event, "");
        __hide(R.id.detailsContent);

        //stop old ring service if exists
        Intent intent = new Intent(this, PanicRingService.class);
        intent.putExtra("key", 2);
        stopService(intent);

        // The map is requested asynchronously. Until onMapReady stores it, taps on the Map tab are
        // ignored and updateMarkerIfAtMapTab returns without drawing.
        __delaySetupPage();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapfragment);
        mapFragment.getMapAsync(this);
    }

    /**
     * Wires the four tabs, opens the details tab, attaches the event action buttons and then calls
     * load_event. Because the details tab is selected before load_event runs, the first
     * updateMarkerIfAtMapTab call there returns early, and markers are drawn only when the user
     * opens the Map tab.
     */
    protected void setupPage() {
        viewflipper = (ViewFlipper) findViewById(R.id.view_flipper);

        dp50 = LeafUI.convertDpToPx(ctx, 50);
        dp150 = LeafUI.convertDpToPx(ctx, 150);
        eventid = getIntent().getIntExtra("eventid", 0);
        // The page cannot show anything without an event id, so a missing or zero extra closes it.
        if (eventid == 0) {
            finish();
            return;
        }

        //create chat helper
        chatHelper = new ChatHelper(this, ChatHelper.ChatPage.Event, eventid);

        //setup tabs
        findViewById(R.id.detailtab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tab handler returns at once when its tab is already current, so repeated
                // taps do not reset the view or restart feeds.
                if (currentTab == Tab.Detail) return;
                currentTab = Tab.Detail;
                UI.setTabSelected(ctx, R.id.detailtab, true);
                UI.setTabSelected(ctx, R.id.maptab, false);
                UI.setTabSelected(ctx, R.id.chattab, false);
                UI.setTabSelected(ctx, R.id.cctvtab, false);
                viewflipper.setDisplayedChild(0);

                // The top image button with index 1 is shown only on the chat tab and hidden on
                // the details and map tabs.
                __showTopImageButton(1, false);
                updateRespondCnt();

                // Leaving the CCTV tab stops every stream. The same call is made from the map and
                // chat tabs.
                stopAllCctv();
            }
        });

        findViewById(R.id.maptab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentTab == Tab.Map) return;
                // Ignored until onMapReady has stored the map, so currentTab never becomes Map
                // without a map to draw on.
                if (map == null) return;
                currentTab = Tab.Map;
                UI.setTabSelected(ctx, R.id.detailtab, false);
                UI.setTabSelected(ctx, R.id.maptab, true);
                UI.setTabSelected(ctx, R.id.cctvtab, false);
                UI.setTabSelected(ctx, R.id.chattab, false);
                viewflipper.setDisplayedChild(2);
                __showTopImageButton(1, false);

                // currentTab is already Map here, so markers are created or moved first. The
                // camera then animates to the last location at zoom 16, if one is known.
                updateMarkerIfAtMapTab();
                resetMapToCenter();
                updateRespondCnt();
                stopAllCctv();
            }
        });


        findViewById(R.id.chattab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentTab == Tab.Chat) return;
                currentTab = Tab.Chat;
                UI.setTabSelected(ctx, R.id.detailtab, false);
                UI.setTabSelected(ctx, R.id.maptab, false);
                UI.setTabSelected(ctx, R.id.chattab, true);
                UI.setTabSelected(ctx, R.id.cctvtab, false);
                viewflipper.setDisplayedChild(1);
                __showTopImageButton(1, true);

                // refresh_marginBtm is called again 300 ms after the chat child is displayed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh_marginBtm();
                    }
                }, 300);

                //clear chat notification tray (if exists)
                chatHelper.markAsRead();
                updateRespondCnt();
                stopAllCctv();
            }
        });

        findViewById(R.id.cctvtab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the other tabs, this one leaves the top button and the respond count as
                // they are.
                if (currentTab == Tab.Cctv) return;
                currentTab = Tab.Cctv;
                UI.setTabSelected(ctx, R.id.detailtab, false);
                UI.setTabSelected(ctx, R.id.maptab, false);
                UI.setTabSelected(ctx, R.id.chattab, false);
                UI.setTabSelected(ctx, R.id.cctvtab, true);
                viewflipper.setDisplayedChild(3);
                // The views are built or refreshed before startAllCctv runs. startAllCctv plays
                // them only because currentTab was set to Cctv above and the window is active.
                refreshCctvList();
                startAllCctv();
            }
        });
        // currentTab is still null at this point, so the details handler does not return early and
        // runs its full setup.
        findViewById(R.id.detailtab).performClick();  //default go to detail tab

        //active btn
        findViewById(R.id.activebtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                __showLoadingIndicator(false);
                // Asks the server for the opposite of the current state. For example, when
                // isactive is true and eventid is 12, the request sends "eventid=12&active=0".
                String params = "eventid=" + eventid + "&active=" + (isactive ? "0" : "1");
                API.postAsync(ctx, "emergency/update-event-active.php", params,
                        new API.APIResponseHandler() {
                            public void processResponse(API.APIResponse response) {
                                // Returns without touching the UI when ctx is null.
                                if (ctx == null) return;
                                __hideLoadingIndicator();
                                if (response.ok()) {
                                    isactive = !isactive;
                                    // When the event is resumed, needrefresh turns polling back on
                                    // and refreshEventUIAndActions restarts the timer. When it is
                                    // stopped, needrefresh is already false, so
                                    // refreshEventUIAndActions skips removeCallbacks. A pending
                                    // poll can still fire, but get_event_details then returns at
                                    // once.
                                    needrefresh = isactive ? true : false;
                                    DB.getInstance(ctx).executeWithTransaction("UPDATE emergency_histories SET " +
                                            "isactive = " + (isactive ? "1" : "0") + " WHERE eventid = " + eventid);
                                    refreshEventUIAndActions();
                                } else if (response.statusCode(-3)) {
                                    LeafUI.showMessageBox(ctx, R.string.sorry, R.string.event_expired, null);
                                } else {
                                    response.toastError(ctx);
                                }
                            }
                        });
            }
        });

        //share event
        findViewById(R.id.sharebtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UI.selectFromFriends(ctx, new UI.FriendSelected() {
                    public void onSubmitted(ArrayList<DbUser> users) {
                        if (users.size() > 0) {
                            __showLoadingIndicator(false);
                            // Builds a comma-separated id list with no trailing comma. For
                            // example, users 4 and 9 give "4,9". An empty selection sends nothing.
                            String userids = "";
                            for (int a = 0; a < users.size(); a++) {
                                if (userids.length() > 0) userids = userids + ",";
                                userids = userids + users.get(a).userid;
                            }
                            String params = "eventid=" + eventid + "&touserids=" + userids;
                            API.postAsync(ctx, "emergency/share-to-friend.php", params,
                                    new API.APIResponseHandler() {
                                        public void processResponse(API.APIResponse response) {
                                            if (ctx == null) return;
                                            __hideLoadingIndicator();
                                            if (response.ok()) {
                                                LeafUtility.toast(ctx, R.string.shared);
                                            } else {
                                                response.toastError(ctx);
                                            }
                                        }
                                    });
                        }
                    }

                    // Intentionally empty: sharing acts only on the submitted multi-selection.
                    @Override
                    public void onSelected(DbUser dbuser) {

                    }
                }, getString(R.string.share), null);

            }
        });

        //unfollow btn
        findViewById(R.id.unfollowbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeafUI.showPrompt(ctx, R.string.confirmation,
                        R.string.confirm_unfollow_event, R.string.unfollow_event, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs from the prompt's confirming choice and sends follow=0 for
                                // this event.
                                String params = "eventid=" + eventid + "&follow=0";
                                API.postAsync(ctx, "emergency/update-follow.php", params,
                                        new API.APIResponseHandler() {
                                            public void processResponse(API.APIResponse response) {
                                                if (ctx == null) return;
                                                if (response.ok()) {
                                                    // Marking every chat of the event as read keeps them
                                                    // out of the "new" count in updateRespondCnt once
                                                    // the user has stopped following.
                                                    DB.getInstance(ctx).executeWithTransaction("UPDATE emergency_chats SET read = 1 " +
                                                            "WHERE eventid = " + eventid);
                                                    DB.getInstance(ctx).executeWithTransaction("UPDATE emergency_histories SET " +
                                                            "following = 0 WHERE eventid = " + eventid);
                                                    isfollowing = false;

                                                    LeafUtility.toast(ctx, R.string.unfollowed);
                                                    // With isfollowing now false, a viewer who is not
                                                    // the trigger person sees the unfollowed label in
                                                    // place of the unfollow button.
                                                    refreshEventUIAndActions();
                                                } else {
                                                    response.toastError(ctx);
                                                }
                                            }
                                        });
                            }
                        }, null);
            }
        });

        refresh_marginBtm();

        setupBasePage();

        //load event
        load_event();
    }

    /**
     * Loads the event row in a transaction, fills the fields, fires the first server fetch and
     * redraws the details area. After the transaction it updates the respond count and loads the
     * chats. refreshEventRunnable is only created when a row is found.
     */
    private void load_event() {
        //get event from database
        DB adb = DB.getInstance(ctx);
        try {
            adb.beginTransaction(false);
            // The join brings in the trigger person's user row, which supplies the name column and
            // the profile photo id.
            Cursor cursor = adb.rawQuery("SELECT * FROM emergency_histories AS e, users AS u WHERE " +
                    "e.eventid = " + eventid + " AND e.userid = u.userid");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Both joined tables have a userid column. The join condition makes them equal, so
                // either index getColumnIndex returns gives the same value.
                isTriggerPerson = cursor.getInt(cursor.getColumnIndex("userid")) == Settings.userid;
                isfollowing = cursor.getInt(cursor.getColumnIndex("following")) == 1;
                triggerhome = cursor.getString(cursor.getColumnIndex("triggerhome"));

                //refresh event runnable
                if (refreshEventRunnable == null) {
                    refreshEventRunnable = new Runnable() {
                        public void run() {
                            get_event_details();
                        }
                    };
                }
                get_event_details();

                //setup profile photo
                final int userid = cursor.getInt(cursor.getColumnIndex("userid"));
                MyImageView userimg = (MyImageView) findViewById(R.id.userimg);
                userimg.setupProfilePhoto(userid, dp50);
                userimg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        UI.showUserOptionsPopup(ctx, userid, false);
                    }
                });

                triggerpersonname = cursor.getString(cursor.getColumnIndex("name"));
                __setText(R.id.nametv, triggerpersonname);

                //setup event photo/text
                int panicphoto_resource = R.drawable.panic_emergency;
                eventmsg = cursor.getString(cursor.getColumnIndex("msg"));
                final String imagefn = cursor.getString(cursor.getColumnIndex("image_filename"));
                // A photo event with no message gets the generic emergency text as its subtitle,
                // and the photo is set up from its local file. A tap opens the viewer only once
                // that file exists on disk.
                if (eventmsg.length() == 0 && imagefn.length() > 0) {
                    eventmsg = getString(R.string.emergency);

                    final String photourl = ctx.getString(R.string.appspecific_cloud_upload_url) +
                            "emergencyphotos/" + imagefn;
                    final File eventphoto = new File(F.EMERGENCYPHOTO_FOLDER_PATH + imagefn);

                    MyImageView eventphotoimg = (MyImageView) findViewById(R.id.eventimg);
                    eventphotoimg.setupUrlPhoto_LocalOnly(photourl, R.drawable.panic_emergency,
                            new File(F.EMERGENCYPHOTO_FOLDER_PATH, imagefn), dp150, dp150);
                    eventphotoimg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!eventphoto.exists()) return;
                            LeafUtility.openViewPhotoActivity_WebPhoto(ctx, photourl, eventphoto);
                        }
                    });

                } else {
                    // Known message strings pick a matching icon, and any other message keeps
                    // panic_emergency. An event that has both a message and a photo also takes
                    // this branch and shows the icon.
                    if (eventmsg.equals("Fire")) {
                        panicphoto_resource = R.drawable.panic_fire;
                    } else if (eventmsg.equals("Burglar")) {
                        panicphoto_resource = R.drawable.panic_thief;
                    } else if (eventmsg.equals("Ambulance")) {
                        panicphoto_resource = R.drawable.panic_ambulance;
                    } else if (eventmsg.equals("Testing")) {
                        panicphoto_resource = R.drawable.panic_testing;
                    }
                    MyImageView eventphotoimg = (MyImageView) findViewById(R.id.eventimg);
                    eventphotoimg.setupResourcePhoto(panicphoto_resource, dp150, dp150);
                }
                __updateWindowSubtitle(eventmsg);

                date = cursor.getString(cursor.getColumnIndex("date"));
                lastupdate = cursor.getString(cursor.getColumnIndex("lastupdate"));
                __setText(R.id.triggerdatetv, String.format(getString(R.string.triggered_date_x),
                        LeafUtility.dateformatter_nicedatetime.format(
                                LeafUtility.convertSqlDateTimeToDate(date))));

                String locationstr = cursor.getString(cursor.getColumnIndex("lastlocation"));
                // An empty stored location leaves lastlocationLL null, so the map shows
                // nolocationtv until the server sends one.
                if (locationstr.length() > 0) {
                    lastlocationLL = F.splitCoordinatesToLatLng(locationstr);
                    updateMarkerIfAtMapTab();
                }

                //set notified, saw
                notified = cursor.getInt(cursor.getColumnIndex("notified"));
                saw = cursor.getInt(cursor.getColumnIndex("saw"));

                //set isactive
                isactive = (!isTriggerPerson || cursor.getInt(cursor.getColumnIndex("isactive")) == 1);

                //refresh emergency chat 2 sec after page start if following
                if (isfollowing) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            //get latest
                            __showWindowTitleLoading(true);
                            API.refreshEmergencyChat(ctx);
                        }
                    }, 2000);
                }

                //setup sound
                soundfilename = cursor.getString(cursor.getColumnIndex("sound_filename"));

                //refresh ui to load upper area
                refreshEventUIAndActions();

            } else {
                // no emergency history found with that eventid
                F.log("eventid not found. finish");
                // Logged and closed when the local table has no row for this event id.
                finish();
            }
            // The cursor is closed before the transaction is marked successful and then ended in
            // the finally block.
            cursor.close();

            adb.setTransactionSuccessful();
        } finally {
            adb.endTransaction();

        }

        // Runs after the transaction has ended, because it issues its own queries.
        updateRespondCnt();

        //show content
        __show(R.id.detailsContent);

        //load chats
        chatHelper.load_unsent_chats();
        // Unsent chats are loaded first, then the stored history.
        chatHelper.load_old_chats();
    }

    /**
     * Reads two counts from emergency_chats and labels the chat tab with them, leaving the label
     * as it is when the total is zero. For example, 5 chats with 2 unread give "Respond (5) new",
     * with "new" drawn as a small red superscript.
     */
    private void updateRespondCnt() {
        int totalchat = LeafUtility.parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item(
                "SELECT COUNT(*) AS cnt FROM emergency_chats WHERE NOT deleted = 1 AND eventid = " + eventid));
        // getString(R.string.respond) supplies the label, and the total is added in parentheses.
        if(totalchat > 0) __setText(R.id.chattab, getString(R.string.respond) + " (" + totalchat + ")");

        int newchat = LeafUtility.parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item(
                "SELECT COUNT(*) AS cnt FROM emergency_chats WHERE NOT deleted = 1 AND read = 0 AND eventid = " + eventid));
        if (newchat > 0) {
            TextView chattab = (TextView) findViewById(R.id.chattab);
            // Any earlier " new" suffix is removed before it is appended again, so repeated calls
            // do not stack it.
            SpannableStringBuilder ssb = new SpannableStringBuilder(chattab.getText().toString().replace(" new", "") + " new");
            // start is length minus 3, so the spans cover only the letters "new" and not the space
            // in front of them.
            int start = ssb.length() - 3;
            int end = ssb.length();
            ssb.setSpan(new SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new RelativeSizeSpan(0.65f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            chattab.setText(ssb);
        }
    }

    /**
     * Keeps the map for the tab handlers and the marker code, then runs the one-time setup.
     */
    public void onMapReady(GoogleMap map) {
        this.map = map;
        reallySetupUpMap();
    }

    /**
     * The mapWrapperLayout check makes this run once. The first call that finds a map initialises
     * the wrapper, and later calls return.
     */
    private void reallySetupUpMap() {
        if (map == null) return;
        if (mapWrapperLayout != null) return;

        // MapWrapperLayout initialization
        // 59dp is the offset for infowindow to be above the marker
        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map);
        mapWrapperLayout.init(map, LeafUI.convertDpToPx(this, 59));

        /// We want to reuse the info window for all the markers,
        /// so let's create only one class member instance
        this.infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_custom_infowindow, null);
        this.infoTitle = (TextView) infoWindow.findViewById(R.id.title);
        this.infoSnippet = (TextView) infoWindow.findViewById(R.id.snippet);
        this.infoButton = (ImageButton) infoWindow.findViewById(R.id.button);

        // Setting custom OnTouchListener which deals with the pressed state
        // so it shows up
        this.infoButtonListener = new OnInfoWindowElemTouchListener(infoButton) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // open navigation to the marker
                LeafUtility.toast(ctx, R.string.navigation);
                LeafUtility.openExternalURL(ctx, "http://maps.google.com/maps?saddr=&daddr="
                        + marker.getPosition().latitude + "," + marker.getPosition().longitude);
            }
        };
        infoButton.setOnTouchListener(infoButtonListener);
        if (F.hasLocationPermission(ctx)) {
            map.setMyLocationEnabled(false);
        }
        UiSettings mapsettings = map.getUiSettings();
        mapsettings.setCompassEnabled(false);
        mapsettings.setZoomControlsEnabled(false);

        // Opens directions only for the home and trigger markers, matching them by the string form
        // of their positions. Tapping a people marker's window does nothing, and if home and
        // trigger share a position, the home marker wins.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                //open google maps
                if (homeMarker != null && marker.getPosition().toString().equals(homeMarker.getPosition().toString())) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=&daddr=" + homeMarker.getPosition().latitude
                                    + "," + homeMarker.getPosition().longitude));
                    startActivity(intent);
                } else if (triggerPersonMarker != null && marker.getPosition().toString().equals(triggerPersonMarker.getPosition().toString())) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=&daddr=" + triggerPersonMarker.getPosition().latitude
                                    + "," + triggerPersonMarker.getPosition().longitude));
                    startActivity(intent);
                }
            }
        });
        // Returning null from getInfoWindow makes the map wrap getInfoContents in its default
        // frame. Returning null from getInfoContents falls back to the map's default contents.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(final Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(final Marker marker) {
                // Only titled markers get the custom view. Every marker this class adds has a
                // title.
                if (marker.getTitle() != null && marker.getTitle().length() > 0 &&
                        marker.getTitle() != null && marker.getTitle().length() > 0) {

                    // Setting up the infoTitle if needed
                    if (marker.getTitle() != null && marker.getTitle().length() > 0) {
                        infoTitle.setText(marker.getTitle());
                        infoWindow.findViewById(R.id.title).setVisibility(View.VISIBLE);
                    } else {
                        infoWindow.findViewById(R.id.title).setVisibility(View.GONE);
                    }

                    if (marker.getSnippet() != null && marker.getSnippet().length() > 0) {
                        infoWindow.findViewById(R.id.snippet).setVisibility(View.VISIBLE);
                        infoSnippet.setText(marker.getSnippet());
                    } else {
                        infoWindow.findViewById(R.id.snippet).setVisibility(View.GONE);
                    }

                    // Bind the marker to the button listener and hide the button and borders
                    infoButtonListener.setMarker(marker);
                    infoWindow.findViewById(R.id.button).setVisibility(View.GONE);
                    infoWindow.findViewById(R.id.border).setVisibility(View.GONE);
                    infoWindow.findViewById(R.id.border2).setVisibility(View.GONE);

                    // Setting the position of the infoWindow to be above the marker
                    mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);

                    // Returning the view containing infowindow contents
                    return infoWindow;
                }
                return null;
            }
        });

        // Returning true consumes the click, so the map's own centering and info-window behaviour
        // is skipped and mapOnClick shows the window instead.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                mapOnClick(marker.getPosition());
                return true;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(final LatLng latlng) {
                // A bare map tap opens a window only when its coordinates print the same as a
                // marker's position. Otherwise mapOnClick returns false and nothing happens.
                mapOnClick(latlng);
            }
        });

        //setup button icons
        findViewById(R.id.gotoeventBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetMapToCenter();
            }
        });
        // Returns when there are no people markers, even if the trigger marker exists. Otherwise
        // the trigger marker is added to the bounds, and the camera fits them with 150 px padding.
        findViewById(R.id.fitboundBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peopleMarkers == null || peopleMarkers.size() == 0) return;
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (Marker m : peopleMarkers) {
                    builder.include(m.getPosition());
                }
                if (triggerPersonMarker != null) builder.include(triggerPersonMarker.getPosition());

                map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
            }
        });
        findViewById(R.id.gohomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is shown only while homeMarker exists, as set in
                // updateMarkerIfAtMapTab.
                goToMarker(homeMarker);
            }
        });
    }

    public void goToMarker(Marker marker) {
        goToMarker(marker, true);
    }

    /**
     * Uses the default camera of zoom 16, bearing 0 and tilt 20 aimed at the marker. It animates
     * when animate is true and moves at once when it is false.
     */
    public void goToMarker(Marker marker, boolean animate) {
        if (map == null) return;

        CameraPosition.Builder cbuilder = defaultCameraPosition();
        cbuilder.target(marker.getPosition());
        if (animate) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cbuilder.build()));
        } else {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cbuilder.build()));
        }
    }

    /**
     * Called when the marker is clicked. Shows the marker's info window.
     */
    public boolean markerOnClick(Marker marker) {
        return markerOnClick(marker, true);
    }

    public boolean markerOnClick(Marker marker, boolean animateToCenter) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * Shows the info window of the marker at the clicked position, if any.
     *
     * @return whether a marker was found at that position.
     */
    private boolean mapOnClick(LatLng latlng) {
        //call showInfoWindow if marker found
        if (triggerPersonMarker != null && triggerPersonMarker.getPosition().toString().equals(latlng.toString())) {
            markerOnClick(triggerPersonMarker);
            return true;
        }
        if (homeMarker != null && homeMarker.getPosition().toString().equals(latlng.toString())) {
            markerOnClick(homeMarker);
            return true;
        }
        if (peopleMarkers != null && peopleMarkers.size() > 0) {
            for (Marker marker : peopleMarkers) {
                if (marker.getPosition().toString().equals(latlng.toString())) {
                    markerOnClick(marker);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing without a known location. Otherwise it animates over 500 ms to zoom 16 on
     * lastlocationLL. Its callers only reach it once map has been set.
     */
    private void resetMapToCenter() {
        if (lastlocationLL == null) return;
        CameraPosition.Builder cbuilder = defaultCameraPosition();
        cbuilder.target(lastlocationLL);
        cbuilder.zoom(16);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cbuilder.build()), 500, null);
    }

    /**
     * Shared by goToMarker and resetMapToCenter, which each add their own target.
     */
    private CameraPosition.Builder defaultCameraPosition() {
        return new CameraPosition.Builder()
                .zoom(16)
                .bearing(0)
                .tilt(20);

    }

    /**
     * Works only on the Map tab with a ready map. It creates or moves the trigger marker, toggles
     * the no-location text, syncs the home marker with isactive and triggerhome, and rebuilds
     * every people marker from peopleArray.
     */
    private void updateMarkerIfAtMapTab() {
        if (currentTab != Tab.Map || map == null) return;
        // The trigger marker's title, icon and snippet are set only when it is first created.
        // Later calls just move it to lastlocationLL.
        if (lastlocationLL != null && triggerPersonMarker == null) {
            // "Testing" has no map icon here, so it keeps map_emergency like any unknown message.
            int panic_resource = R.drawable.map_emergency;
            if (eventmsg.equals("Fire")) {
                panic_resource = R.drawable.map_fire;
            } else if (eventmsg.equals("Burglar")) {
                panic_resource = R.drawable.map_thief;
            } else if (eventmsg.equals("Ambulance")) {
                panic_resource = R.drawable.map_ambulance;
            }

            Bitmap bitmap = LeafUI.decodeSampledBitmapFromResource(getResources(), panic_resource, dp50, dp50);
            // Scaled to exactly dp50 by dp50 after the sampled decode.
            final Bitmap descriptor = Bitmap.createScaledBitmap(bitmap, dp50, dp50, true);
            triggerPersonMarker = map.addMarker(new MarkerOptions()
                    .position(lastlocationLL)
                    .title(triggerpersonname + " - " + getString(R.string.trigger_person))
                    .icon(BitmapDescriptorFactory.fromBitmap(descriptor))
                    .snippet(String.format(getString(R.string.last_update_x),
                            LeafUtility.dateformatter_nicedatetime.format(
                                    LeafUtility.convertSqlDateTimeToDate(lastupdate)))
                            + "\n(" + getString(R.string.tap_to_navigate) + ")"));
        } else if (lastlocationLL != null) {
            triggerPersonMarker.setPosition(lastlocationLL);
        }
        if (lastlocationLL == null) {
            __show(R.id.nolocationtv);
            __hide(R.id.gotoeventBtn);
        } else {
            __hide(R.id.nolocationtv);
            __show(R.id.gotoeventBtn);
        }

        //home marker
        if (isactive && triggerhome.length() > 0) {
            if (homeMarker == null) {
                LatLng latlng = F.splitCoordinatesToLatLng(triggerhome);
                homeMarker = map.addMarker(new MarkerOptions()
                        .position(latlng)
                        .title(getString(R.string.trigger_person_home))
                        .snippet("(" + getString(R.string.tap_to_navigate) + ")")
                        .icon(BitmapDescriptorFactory.fromBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(),
                                R.drawable.map_home, dp50, dp50)))
                );
            } else {
                homeMarker.setPosition(F.splitCoordinatesToLatLng(triggerhome));
            }
            __show(R.id.gohomeBtn);
        } else {
            if (homeMarker != null) {
                homeMarker.remove();
                homeMarker = null;
            }
            __hide(R.id.gohomeBtn);
        }

        //person markers
        if (peopleMarkers != null) {
            for (Marker oldmarker : peopleMarkers) {
                oldmarker.remove();
            }
        }
        if (peopleArray != null && peopleArray.length() > 0) {
            JSONObject obj;
            try {
                // A new list is created before the loop. A JSON error partway through keeps the
                // markers added so far and still shows the fit-bounds button.
                peopleMarkers = new ArrayList<>();

                for (int a = 0; a < peopleArray.length(); a++) {
                    obj = peopleArray.getJSONObject(a);

                    if (isTriggerPerson && obj.getInt("userid") == Settings.userid) continue;    //hide my marker if im the trigger

                    int myresourceinfo = R.drawable.map_people;
                    // The current user gets the "me" icon and the "me" title. Others are titled by
                    // nickname.
                    if (obj.getInt("userid") == Settings.userid) {
                        myresourceinfo = R.drawable.map_me;
                        // Writes the "me" string into the shared peopleArray entry itself, and the
                        // title line reads it back as this user's marker title.
                        obj.put("name", getString(R.string.me));
                    }

                    peopleMarkers.add(map.addMarker(new MarkerOptions()
                            .position(new LatLng(obj.getDouble("lat"), obj.getDouble("lng")))
                            .title(obj.getInt("userid") == Settings.userid ? obj.getString("name") : obj.getString("nickname"))
                            .icon(BitmapDescriptorFactory.fromBitmap(
                                    LeafUI.decodeSampledBitmapFromResource(getResources(),
                                            myresourceinfo, dp50, dp50)))
                    ));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //show fit bound button
            __show(R.id.fitboundBtn);
        } else {
            __hide(R.id.fitboundBtn);
        }

    }

    /**
     * If the file is missing, sets the downloading tag, downloads on a background thread, and on
     * success calls itself again on the UI thread, where the file now exists and the sound is
     * queued. A failed download resets the tag to stopped. Exceptions from this method are
     * swallowed.
     */
    private void playSound(final String soundurl, final File eventsound) {
        try {
            if (!eventsound.exists()) {
                findViewById(R.id.soundtv).setTag(TAG_SOUND_DOWNLOADING);
                __show(R.id.soundprogressbar);

                //download file async
                new Thread(new Runnable() {
                    public void run() {
                        if (LeafHttp.downloadFile(soundurl, eventsound)) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    playSound(soundurl, eventsound);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    findViewById(R.id.soundtv).setTag(TAG_SOUND_STOPPED);
                                    __hide(R.id.soundprogressbar);
                                }
                            });
                        }
                    }
                }).start();
                return;
            }

            // The tag goes back to stopped while the sound waits in the queue. The onstarted
            // callback moves it to playing.
            findViewById(R.id.soundtv).setTag(TAG_SOUND_STOPPED);
            __hide(R.id.soundprogressbar);
            // The three runnables are the queue's started, stopped and error callbacks, as their
            // inline labels mark. They swap the play and stop icons and keep the soundtv tag in
            // step with playback.
            AudioQueue.playOrAddToQueue(new AudioQueue.AudioQueueItem(eventsound, AudioQueue.AudioSource.EventSound,
                    true, new Runnable() { //onstarted
                @Override
                public void run() {
                    try {
                        __show(R.id.stopimg);
                        __hide(R.id.soundimg);
                        findViewById(R.id.soundtv).setTag(TAG_SOUND_PLAYING);

                        // When getCurrentVolume returns less than 30, a toast asks the user to
                        // turn the volume up.
                        if (LeafUtility.getCurrentVolume(ctx) < 30) {
                            LeafUtility.toast(ctx, R.string.turn_up_volume);
                        }
                    } catch (Exception e) {
                    }
                }
            }, new Runnable() { //onstopped
                @Override
                public void run() {
                    try {
                        __show(R.id.soundimg);
                        __hide(R.id.stopimg);
                        findViewById(R.id.soundtv).setTag(TAG_SOUND_STOPPED);
                    } catch (Exception e) {
                    }
                }
            }, new Runnable() { //onerror
                        @Override
                        public void run() {
                            LeafUtility.toast(ctx, R.string.failed_to_play);
                        }
                    }
            ));
        } catch (Exception ex) {
        }
    }

    /**
     * Redraws everything that depends on event state: timestamps and counts, which action buttons
     * show, the event-over text, the sound row, and the CCTV list. It then schedules or cancels
     * polling. Both load_event and every successful server reply end here.
     */
    private void refreshEventUIAndActions() {
        // When lastupdate is missing or cannot be parsed, it falls back to the trigger date, so
        // the formatter below always gets a date from one of them.
        if (lastupdate == null || LeafUtility.convertSqlDateTimeToDate(lastupdate) == null) lastupdate = date;
        __setText(R.id.lastupdatetv, String.format(getString(R.string.last_update_x),
                LeafUtility.dateformatter_nicedatetime.format(
                        LeafUtility.convertSqlDateTimeToDate(lastupdate))));
        __setText(R.id.notifiedtv, String.format(getString(R.string.x_notified_x_read), "" + notified, "" + saw));

        //active/ring btn
        if (isTriggerPerson) {
            __hide(R.id.unfollowbtn);
            __show(R.id.activebtn);
            __hide(R.id.unfollowedtv);
            if (isactive == false) {
                __setText(R.id.activebtn, R.string.resume_event);
                findViewById(R.id.activebtn).setBackgroundColor(getResources().getColor(R.color.appPrimaryColor));
            } else {
                __setText(R.id.activebtn, R.string.stop_event);
                findViewById(R.id.activebtn).setBackgroundColor(Color.RED);
            }

        } else {
            __hide(R.id.activebtn);
            if (isfollowing == false) {
                __hide(R.id.unfollowbtn);
                __show(R.id.unfollowedtv);
                __hide(R.id.sharebtn);
            } else {
                __show(R.id.unfollowbtn);
                __hide(R.id.unfollowedtv);
            }
        }

        //setup other ui/actions
        if (isactive == false) {
            //make some ui changes
            __hide(R.id.sharebtn);
            __show(R.id.eventstatustv);
            __setText(R.id.eventstatustv, R.string.event_is_over);

        } else {
            //make some ui changes
            __hide(R.id.eventstatustv);
            __show(R.id.sharebtn);
        }

        //update location
        new Thread(new Runnable() {
            public void run() {
                F.setupLocationServiceTimer(ctx);
            }
        }).start();

        //show/hide sound rl
        if (soundfilename.length() > 0) {
            __show(R.id.soundRL);
            __show(R.id.arrow);

            final String soundurl = ctx.getString(R.string.appspecific_cloud_upload_url) +
                    "emergencysounds/" + soundfilename;
            final File eventsound = new File(F.EMERGENCYSOUND_FOLDER_PATH + soundfilename);

            // A null tag means the click listener has not been attached yet, so this block runs
            // once. From then on the tag holds one of the three sound states.
            if (findViewById(R.id.soundtv).getTag() == null) {

                if (eventsound.exists()) {
                    //get sound duration
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            ChatHelper.getSoundDuration(ctx,
                                    (TextView) findViewById(R.id.soundtv), eventsound);
                        }
                    }, 1000);
                }

                //attach click event
                findViewById(R.id.soundtv).setTag(TAG_SOUND_STOPPED);
                findViewById(R.id.soundtv).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (v.getTag().equals(TAG_SOUND_STOPPED)) {
                            playSound(soundurl, eventsound);

                        } else if (v.getTag().equals(TAG_SOUND_PLAYING)) {
                            v.setTag(TAG_SOUND_STOPPED);
                            AudioQueue.stopSound(eventsound);
                        }
                    }
                });
            }


        } else {
            __hide(R.id.soundRL);
            __hide(R.id.arrow);
        }

        //update cctv list
        refreshCctvList();

        //stop or start refreshing event
        if (isactive == false) {
            if (needrefresh == true) {
                needrefresh = false;

                //stop refreshing event
                handler.removeCallbacks(refreshEventRunnable);
            }
        } else if (needrefresh == true) {
            start_refreshevent_timer();
        }
    }

    /**
     * Fetches the current event state, updates fields, markers and the UI, may auto-play a newly
     * added sound, and writes the reply back to emergency_histories. Only the success path reaches
     * refreshEventUIAndActions, which schedules the next poll.
     */
    private void get_event_details() {
        if (needrefresh == false) return;

        String params = "eventid=" + eventid;
        API.postAsync(ctx, "emergency/get-emergency-details-v2.php", params,
                new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse response) {
                        if (ctx == null) return;
                        if (response.ok()) {
                            try {
                                JSONObject obj = response.obj;

                                //last location and button
                                String locationstr = obj.getString("location");
                                // An empty location keeps the previous lastlocationLL.
                                if (locationstr.length() > 0)
                                    lastlocationLL = F.splitCoordinatesToLatLng(locationstr);

                                //last update and peoples
                                isactive = obj.getInt("isactive") == 1;
                                // User rows are saved only when the number of people changes. For
                                // example, going from 3 people to 3 different people saves
                                // nothing.
                                if (isactive) {
                                    int oldcnt = peopleArray == null ? 0 : peopleArray.length();
                                    peopleArray = obj.getJSONArray("people");
                                    if (oldcnt != peopleArray.length()) {
                                        DB.saveUserArray(ctx, peopleArray);
                                    }
                                }
                                updateMarkerIfAtMapTab();

                                //notified, saw
                                notified = obj.getInt("notified");
                                saw = obj.getInt("saw");

                                //last update datetime
                                lastupdate = obj.getString("lastupdate");

                                // Auto-play happens once, when a sound appears where there was
                                // none and this user is not the trigger person. For example, if
                                // soundfilename was empty and the server now sends a file name,
                                // the sound plays after the UI refresh.
                                boolean firstime_playsound = false;
                                if (soundfilename.length() == 0 && obj.getString("sound").length() > 0 && isTriggerPerson == false) {
                                    firstime_playsound = true;
                                }

                                //sound
                                soundfilename = obj.getString("sound");

                                //cctv urls
                                JSONArray cctvarr = obj.optJSONArray("cctv");
                                // A missing or empty array sets cctvList to null, which hides the
                                // CCTV tab in refreshCctvList.
                                if (cctvarr != null && cctvarr.length() > 0) {
                                    cctvList = CameraSource.fromJsonArray(ctx, cctvarr);
                                } else {
                                    cctvList = null;
                                }

                                //refresh ui
                                refreshEventUIAndActions();

                                //play sound if firstime play sound
                                if (firstime_playsound) {
                                    // The click reaches the stopped-state branch because
                                    // refreshEventUIAndActions, called just above, has attached
                                    // the listener with the stopped tag.
                                    findViewById(R.id.soundtv).performClick();
                                }

                                //update database
                                String triggerhome_update = "";
                                // triggerhome is taken from the server only while it is empty.
                                // Once known, it is never overwritten by later replies.
                                if (triggerhome.length() == 0) {
                                    triggerhome = obj.getString("triggerhome");
                                    // Single quotes are doubled so the value fits inside an SQL
                                    // string literal.
                                    triggerhome_update = ", triggerhome = '" + triggerhome.replace("'", "''") + "' ";
                                    //update marker now that trigger home is known
                                    updateMarkerIfAtMapTab();
                                }

                                String updateSQL = "";
                                // Only the trigger person's row stores isactive, matching
                                // load_event, which trusts the stored flag only for them.
                                if (isTriggerPerson) {
                                    updateSQL += triggerhome_update +
                                            ", isactive = " + obj.getInt("isactive") + " ";
                                } else {
                                    updateSQL += triggerhome_update;
                                }
                                updateSQL += ", sound_filename = '" + soundfilename.replace("'", "''") + "' ";
                                // updateSQL begins with a comma, so it extends the SET list. For
                                // example, "... lastlocation = '…' , sound_filename = '…' WHERE
                                // eventid = 12".
                                String sql = "UPDATE emergency_histories SET " +
                                        "lastupdate = '" + lastupdate.replace("'", "''") + "', " +
                                        "notified = " + notified + ", " +
                                        "saw = " + saw + ", " +
                                        "lastlocation = '" + obj.getString("location").replace("'", "''") + "' " +
                                        updateSQL +
                                        " WHERE eventid = " + eventid;
                                DB.getInstance(ctx).executeWithTransaction(sql);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Neither this branch nor a JSON error reaches
                            // refreshEventUIAndActions, so no next poll is scheduled here. The
                            // next onResume after the first calls start_refreshevent_timer, which
                            // schedules one again.
                            response.toastError(ctx);
                        }
                    }
                });
    }


    /**
     * Cancels any pending run before posting, so at most one poll is waiting at a time, always
     * 8000 ms ahead.
     */
    private void start_refreshevent_timer() {
        if (needrefresh == false) return;
        F.log("!!!! START REFRESH EVENT TIMER");
        //cancel if any
        if (refreshEventRunnable != null) handler.removeCallbacks(refreshEventRunnable);
        handler.postDelayed(refreshEventRunnable, 8000);
    }

    /**
     * Builds a signature by joining each camera's url, type and cred and stores it as the
     * container's tag. Views are rebuilt only when the signature changes, and the CCTV tab is
     * shown only when the list is non-empty.
     */
    private void refreshCctvList() {
        //update ui
        LinearLayout cctvll = (LinearLayout) findViewById(R.id.cctvLL);
        if (cctvList != null && cctvList.size() > 0) {
            String cameraurlstr = "";
            for (int a = 0; a < cctvList.size(); a++) {
                cameraurlstr += cctvList.get(a).url + cctvList.get(a).type + cctvList.get(a).cred;
            }
            // For example, a reply with the same two cameras gives the same signature, so the
            // existing views keep playing untouched.
            if (cctvll.getTag() == null || !cctvll.getTag().equals(cameraurlstr)) {
                //cameras changed, re-add again
                stopAllCctv();
                cctvViewList.clear();
                cctvll.removeAllViews();
                cctvll.setTag(cameraurlstr);
                // Each camera view fills the width at a fixed height of 200 dp.
                int heightinpx = UI.convertDpToPx(ctx, 200);
                for (int a = 0; a < cctvList.size(); a++) {
                    final CameraSource source = cctvList.get(a);
                    CctvView cctv = new CctvView(ctx);
                    cctv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightinpx));
                    cctv.initFromCameraSource(ctx, source);
                    cctvll.addView(cctv);

                    cctv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ctx, ViewCCTVActivity.class);
                            intent.putExtra("json", source.oriJsonString);
                            startActivity(intent);
                        }
                    });

                    cctvViewList.add(cctv);
                }
            }

            //show cctv tab
            LinearLayout tabs = (LinearLayout) findViewById(R.id.tabs);
            // The tab row's weight sum follows how many tabs are visible: 4 with CCTV and 3
            // without it.
            tabs.setWeightSum(4);
            __show(R.id.cctvtab);
        } else {
            cctvll.removeAllViews();
            LinearLayout tabs = (LinearLayout) findViewById(R.id.tabs);
            tabs.setWeightSum(3);
            __hide(R.id.cctvtab);
            // If the cameras disappear while the CCTV tab is open, the page falls back to the
            // details tab, which also stops the streams.
            if (currentTab == Tab.Cctv) findViewById(R.id.detailtab).performClick();
            stopAllCctv();
            cctvViewList.clear();
        }
    }

    /**
     * Starting requires both an active window and the CCTV tab, so a resume on another tab leaves
     * the streams stopped.
     */
    private void startAllCctv() {
        //only start if currently in cctv tab
        if (windowActive == false || currentTab != Tab.Cctv) return;

        //start all cctv
        commandAllCctv(true);
    }

    private void stopAllCctv() {
        //stop all
        commandAllCctv(false);
    }

    /**
     * Each view has its own try block, so one view failing to start or stop does not skip the
     * rest.
     */
    private void commandAllCctv(boolean start) {
        if (cctvViewList != null && cctvViewList.size() > 0) {
            for (int a = 0; a < cctvViewList.size(); a++) {
                try {
                    if (start) cctvViewList.get(a).start();
                    else cctvViewList.get(a).stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs only while the window is active. It marks chat as read when the chat tab is open and
     * clears the "emergencychat" notifications.
     */
    public void performResumedActionIfActive() {
        if (ctx == null) return;
        if (windowActive == true) {
            if (currentTab == Tab.Chat) {
                chatHelper.markAsRead();
            }

            //cancel all notifications about emergency if any
            NotifyManager.cancel(ctx, "emergencychat");
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        F.log("EmergencyEventActivity onDestroy()");
    }

    public void onResume() {
        super.onResume();

        // A resumeCount above 1 means the page is being returned to. Polling, the conversation,
        // the respond count and the CCTV feeds are restarted. The first resume instead runs
        // performResumedActionIfActive after 2 s.
        if (resumeCount > 1) {
            __showWindowTitleLoading(false);

            start_refreshevent_timer();

            //chat
            chatHelper.update_conversation();

            //update respond
            updateRespondCnt();

            //update cctv
            startAllCctv();
        } else {
            handler.postDelayed(new Runnable() {
                public void run() {
                    performResumedActionIfActive();
                }
            }, 2000);
        }
    }

    /**
     * Only "newemergencychat" is handled, and only while the window is active. It pulls new
     * messages and refreshes the respond count.
     */
    public void onNotified(String eventname, JSONObject obj) {
        if (windowActive == true) {
            if (eventname.equals("newemergencychat")) {
                __showWindowTitleLoading(false);
                chatHelper.update_conversation(true);
                updateRespondCnt();
            }
        }
    }

    public void onBackPressed() {
        if (__onBackPressedBehaviors() == false) return;

        // A back press on any other tab first returns to details. Only a back press on details
        // leaves the page.
        if (currentTab != Tab.Detail) {
            findViewById(R.id.detailtab).performClick();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Pausing stops the streams and cancels the pending poll. onResume restarts both.
     */
    public void onPause() {
        super.onPause();

        //stop cctv
        stopAllCctv();

        //stop refreshing event
        if (refreshEventRunnable != null) handler.removeCallbacks(refreshEventRunnable);
    }

    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        int tempeventid = newIntent.getIntExtra("eventid", 0);
        // A different positive event id relaunches the page with the new intent and closes this
        // one. A missing or identical id leaves the page as it is.
        if (tempeventid > 0 && tempeventid != eventid) {
            startActivity(newIntent);
            finish();
        }
    }


}
