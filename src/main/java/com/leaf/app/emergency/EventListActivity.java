package com.leaf.app.emergency;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.service.PanicRingService;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import org.json.JSONObject;

/**
 * Lists emergency events joined to the sending user, newest eventid first. Pages load as the user
 * scrolls down, and events that arrive later are added at the top.
 */
public class EventListActivity extends LeafActivity {
    private int lastLoadedEventId = 0;
    private MyScrollView sv;
    private int currPage = 0;
    private int itemsPerPage = 0;
    private boolean hasnextpage = false;
    private int dp50;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closes at once when receiving emergencies is disabled.
        if(Settings.enable_emergency_receive == 0){
            finish();
            return;
        }

        setContentView(R.layout.layout_linearlayout);

        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.emergency_events);

        __delaySetupPage();
    }
    @Override
    protected void setupPage() {
        dp50 = LeafUI.convertDpToPx(ctx, 50);
        sv = (MyScrollView) this.findViewById(R.id.SV);
        sv.setHideNonVisibleImages(true);
        // Clearing hasnextpage under the lock before loading stops repeated near-bottom callbacks
        // from loading the same page twice.
        sv.setAlmostScrolledBottomRunnable(new Runnable(){
            @Override
            public void run() {
                synchronized (ctx) {
                    if (hasnextpage) {
                        hasnextpage = false;
                        load_events(true);
                    }
                }
            }
        });
        // Runs before the first page so paging offsets count one row per eventid; the lowest rowid
        // of each eventid is kept.
        delete_duplicate_event();
        itemsPerPage = UI.getItemsPerPage(ctx, 45);
        load_events(false);

        __showWindowTitleLoading(true);
        API.refreshEmergencyChat(ctx);

        // cancel ring
        Intent intent = new Intent(this, PanicRingService.class);
        intent.putExtra("key", 2);
        stopService(intent);
    }
    private void delete_duplicate_event(){
        DB db = DB.getInstance(ctx);

        db.executeWithTransaction("DELETE FROM emergency_histories WHERE rowid NOT IN (SELECT MIN(rowid) FROM emergency_histories GROUP BY eventid)");
    }
    /**
     * Shows page currPage, starting at offset currPage*itemsPerPage; with 10 per page, page 2
     * reads rows 20 to 29. It then looks at the following page. If that page has rows, a "load
     * more" row tagged -1 is added and hasnextpage is set.
     */
    private void load_events(boolean loadnext){
        DB db = DB.getInstance(ctx);
        try {
            db.beginTransaction(false);
            String _query = "SELECT * FROM " +
                    "emergency_histories AS eh, " +
                    "users AS u " +
                    "WHERE " +
                    "eh.userid=u.userid " +
                    "ORDER BY eh.eventid DESC, eh.isactive DESC" +
                    " LIMIT "+(currPage*itemsPerPage)+", "+itemsPerPage;
            Cursor c = db.rawQuery(_query);
            if(c.getCount() > 0){
                LinearLayout mainContent = (LinearLayout) this.findViewById(R.id.mainContent);
                if(loadnext){
                    // Drops the previous "load more" row, found by tag -1, so the new one ends up
                    // after the appended items.
                    mainContent.removeView(mainContent.findViewWithTag(-1));
                } else {
                    mainContent.removeAllViews();
                }
                c.moveToFirst();
                while(!c.isAfterLast()){
                    int _id = c.getInt(c.getColumnIndex("eventid"));
                    // Records the highest eventid shown so update_events fetches only newer
                    // events.
                    if(_id > lastLoadedEventId) lastLoadedEventId = _id;
                    mainContent.addView(generateEventItem(c));
                    c.moveToNext();
                }
            } else {
                LinearLayout mainContent = (LinearLayout) this.findViewById(R.id.mainContent);
                View tv = __addNoneAtTheMomentTextView(mainContent);
                // Tagged -1 so a later page load removes it the same way as the "load more" row.
                tv.setTag(-1);
            }
            c.close();

            // check is there new page
            currPage += 1;
            hasnextpage = false;
            _query = "SELECT * FROM " +
                    "emergency_histories AS eh, " +
                    "users AS u " +
                    "WHERE " +
                    "eh.userid=u.userid " +
                    "ORDER BY eh.eventid DESC, eh.isactive DESC" +
                    " LIMIT "+(currPage*itemsPerPage)+", "+itemsPerPage;
            c = db.rawQuery(_query);
            if(c.getCount() > 0) {
                hasnextpage = true;
                LinearLayout mainContent = (LinearLayout) findViewById(R.id.mainContent);
                TextView tv = (TextView) LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_textview, mainContent, false);
                tv.setText(R.string.loadmore);
                tv.setTag(-1);
                mainContent.addView(tv);
            }
            c.close();

            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }
    private View.OnClickListener eventClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Ignores rows without a tag or whose tag does not parse to a nonzero id.
            if(v.getTag() == null)return;
            int eventid = LeafUtility.parseIntOrZero(v.getTag().toString());
            if(eventid == 0)return;
            F.openEmergencyEventActivity(ctx, eventid, false);
        }
    };
    /**
     * Builds one list row from the cursor's current position. The row is tagged with its eventid
     * so update_events and onResume can find it again.
     */
    private View generateEventItem(Cursor c){
        int senderid = c.getInt(c.getColumnIndex("userid"));
        int eventid = c.getInt(c.getColumnIndex("eventid"));

        LinearLayout mainContent = (LinearLayout) this.findViewById(R.id.mainContent);
        TextAndThumbnailView textAndThumbnailView = new TextAndThumbnailView(ctx, mainContent);
        textAndThumbnailView.setTag(eventid);

        MyImageView photoView = textAndThumbnailView.getLeftImageView();
        photoView.setVisibility(View.VISIBLE);
        photoView.backgroundColor = Color.parseColor("#f1f1f1");
        photoView.checkScrollViewPositionBeforeFirstRegen(sv);
        photoView.setupProfilePhoto(senderid, dp50);

        String _date = c.getString(c.getColumnIndex("date"));
        _date = LeafUtility.convertToSmartDateTime(ctx, _date, true, false);
        String _innerStatus = getString(R.string.incoming);
        if(Settings.userid == senderid){
            _innerStatus = getString(R.string.outgoing);
        }
        String name = c.getString(c.getColumnIndex("name"));
        textAndThumbnailView.setText(name, _date, _innerStatus);

        // setup the msg
        String _responses = "";
        String _new_responses = "";

        String num_msg = DB.getInstance(ctx).queryDBFor1Item("SELECT COUNT(*) FROM emergency_chats WHERE eventid = "+eventid, false);
        int _num_msg = LeafUtility.parseIntOrZero(num_msg);
        // Unread responses in red take precedence over the total in gray, so at most one count is
        // shown. Unread messages are counted only when the event has any messages.
        if(_num_msg > 0) {
            String new_msg = DB.getInstance(ctx).queryDBFor1Item("SELECT COUNT(*) FROM emergency_chats WHERE eventid = " + eventid + " AND NOT read = 1", false);
            int _new_msg = LeafUtility.parseIntOrZero(new_msg);
            if(_new_msg > 0) {
                _new_responses = getString(R.string.x_new_responses, ""+_new_msg);
            } else {
                _responses = getString(R.string.x_responses, ""+_num_msg);
            }
        }

        textAndThumbnailView.viewHolder.text3.setText((_innerStatus + "  " + _new_responses + _responses).trim());
        if(_new_responses.length() > 0){
            LeafUI.textviewSetColor(textAndThumbnailView.viewHolder.text3, _new_responses, Color.RED);
        }
        if(_responses.length() > 0){
            LeafUI.textviewSetColor(textAndThumbnailView.viewHolder.text3, _responses, Color.GRAY);
        }

        textAndThumbnailView.setOnClickListener(eventClickListener);
        // set red marker if activated
        if(c.getInt(c.getColumnIndex("isactive")) == 1){
            textAndThumbnailView.showLeftMarkerRed(true);
        }

        MyImageView gif = textAndThumbnailView.getRightImageView();
        gif.checkScrollViewPositionBeforeFirstRegen(sv);
        String _content_msg = c.getString(c.getColumnIndex("msg"));
        // A non-empty msg picks an icon by its exact text, falling back to the generic emergency
        // icon. Without a msg, an attached image, if any, is loaded from the emergency photo
        // folder.
        if(_content_msg.length() > 0){
            int resid = R.drawable.panic_emergency;
            if(_content_msg.equals("Fire")) {
                resid = R.drawable.panic_fire;
            } else if(_content_msg.equals("Ambulance")) {
                resid = R.drawable.panic_ambulance;
            } else if(_content_msg.equals("Burglar")) {
                resid = R.drawable.panic_thief;
            } else if(_content_msg.equals("Testing")) {
                resid = R.drawable.panic_testing;
            }
            gif.setupResourcePhoto(resid, dp50, dp50);
        } else {
            String image_filename = c.getString(c.getColumnIndex("image_filename"));
            if(image_filename.length() > 0){
                String photoPath = F.EMERGENCYPHOTO_FOLDER_PATH + c.getString(c.getColumnIndex("image_filename"));
                int resid = R.drawable.panic_camera;
                gif.setupFilePhoto(photoPath, resid, dp50, dp50);
            }
        }

        textAndThumbnailView.setBorderBtm(true);
        return textAndThumbnailView.toView();
    }
    @Override
    public void onResume(){
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification with this fixed id on every resume.
        notificationManager.cancel(-178771863);
        // Skipped on the first resume because setupPage has just loaded the list. Later resumes
        // add newer events and recheck the red markers.
        if(resumeCount > 1){
            __showWindowTitleLoading(false);
            update_events();
            LinearLayout mainContent = (LinearLayout) this.findViewById(R.id.mainContent);
            if(mainContent.getChildCount() > 0){
                for (int i = 0; i < mainContent.getChildCount(); i++) {
                    View v = mainContent.getChildAt(i);
                    // Only rows currently showing the red marker are rechecked against the
                    // database.
                    if(v.getTag() != null && v.findViewById(R.id.leftMarker) != null && v.findViewById(R.id.leftMarker).getVisibility() == View.VISIBLE){ // show red marker
                        int eventid = LeafUtility.parseIntOrZero(v.getTag().toString());
                        if(eventid > 0){
                            String isactive = DB.getInstance(ctx).queryDBFor1Item("SELECT isactive FROM emergency_histories WHERE eventid = "+eventid);
                            if(isactive.equals("0")){
                                v.findViewById(R.id.leftMarker).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Adds events with an eventid above lastLoadedEventId at the top of the list. Any row already
     * tagged with the same eventid is removed first, so an event never appears twice.
     */
    private void update_events(){
        DB db = DB.getInstance(ctx);
        try {
            db.beginTransaction(false);
            String _query = "SELECT * FROM " +
                    "emergency_histories AS eh, " +
                    "users AS u " +
                    "WHERE " +
                    "eh.userid=u.userid " +
                    "AND eventid > "+lastLoadedEventId+" " +
                    "ORDER BY eh.eventid ASC, eh.isactive DESC";
            Cursor c = db.rawQuery(_query);
            if(c.getCount() > 0){
                LinearLayout mainContent = (LinearLayout) this.findViewById(R.id.mainContent);
                // When no event had been shown yet, the list may hold only the placeholder row,
                // which is cleared first.
                if(lastLoadedEventId == 0){
                    mainContent.removeAllViews();
                }
                c.moveToFirst();
                while(!c.isAfterLast()){
                    int eventid = c.getInt(c.getColumnIndex("eventid"));
                    if(eventid > lastLoadedEventId) lastLoadedEventId = eventid;
                    try {
                        mainContent.removeView(mainContent.findViewWithTag(eventid));
                    }catch(Exception e){}
                    mainContent.addView(generateEventItem(c), 0);
                    c.moveToNext();
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }
    @Override
    public void onNotified(String key, JSONObject message){
        this.__showWindowTitleLoading(false);
        if(windowActive){
            if(key.equals("newemergencychat") || key.equals("newemergencychat")){
                update_events();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(!this.__onBackPressedBehaviors())return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
