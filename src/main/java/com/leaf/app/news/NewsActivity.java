/*
 * Shows one news announcement or one calendar event from the local database, chosen by intent
 * extras, and keeps an announcement in step with the announcement/viewed-get.php endpoint.
 * processIntent sets the static announcementid or calendareventid, turning a groupid into that
 * group's newest announcement, then resets the image pager and hands page building to
 * __delaySetupPage. setupPage reads the row, fills the header, body, image pager and navigation,
 * and for announcements reports the view to the server. Status, category, rating, job and
 * summary-photo actions post to the same endpoint, and their results land in viewedGetAPISuccess,
 * which replaces announcementObj and redraws the title, feedback, flexible and like sections.
 * instanceId is bumped on each processIntent, so any callback that captured an older value drops
 * its UI work, and the nested GroupPhotoFragment reads the same static fields to find its image
 * file and size.
 */
package com.leaf.app.news;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.leaf.app.CalendarListActivity;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbAnnouncement;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.settings.NewsNotificationSettingsActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.util.WebViewUtils;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.SpinnerFormItem;
import com.leaf.common.view.MyScrollView;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity
    extends LeafActivity
    implements View.OnClickListener
{
    /**
     * Static, so GroupPhotoFragment can read it without a reference to the activity; it is shared
     * by every instance of this activity, and the last processIntent wins. A positive value
     * selects announcement mode everywhere: the setupPage branch, the image folder, the image URL
     * and post_viewed_get_api. A value of 0 selects calendar mode.
     */
    private static int announcementid = 0;
    /**
     * Only read when announcementid is 0. processIntent overwrites it from every intent and
     * defaults it to 0, so an intent without either id leads to finish().
     */
    private static int calendareventid = 0;
    /**
     * Generation counter, bumped in processIntent. Async callbacks copy it when their request
     * starts and compare on return; a mismatch means a newer intent (for example one from
     * onNewIntent) has replaced the page, and the response must not touch its UI. Being static, it
     * also advances across separate instances of this activity.
     */
    private static int instanceId = 0;
    /**
     * Set in setupPage from LeafUI.getScreenWidth(ctx) and passed with dpViewPagerHeight to each
     * pager image as its target size.
     */
    private static int dpfullwidth = 0;
    /**
     * LeafUI.convertDpToPx(ctx, 250), set in setupPage; it also becomes the pager's layout height
     * whenever the shown item has images.
     */
    private static int dpViewPagerHeight = 0;

    /**
     * Set when the job-scope button sends the user to the internal browser. The next onResume
     * clears it and re-posts viewed-get once, so changes made in that browser are pulled back into
     * the page.
     */
    private boolean refreshOnResume = false;

    /**
     * Recreated by every processIntent and attached to the pager only when the current item has at
     * least one image.
     */
    private ImagePagerAdapter mAdapter;
    private ViewPager newsImagePager;
    /**
     * Index of the selected pager page. awesomeOnchange updates it and processIntent resets it to
     * 0; updateGalleryCountTv turns it into the bullet indicator.
     */
    private int currNewsImgIndex = 0;
    /**
     * Image filenames of the current item, split from images_filename. Static so
     * GroupPhotoFragment can map its index to a filename; null and an empty list both give an
     * empty pager.
     */
    private static ArrayList<String> newsimages = null;

    /**
     * The loaded announcement. It is null in calendar mode (setupPage sets it to null) and until
     * the first announcement load, and the update and feedback methods test for that.
     * viewedGetAPISuccess replaces the whole object after each successful server call.
     */
    private DbAnnouncement announcementObj;
    /**
     * Kept so updateFeedbackUI, which runs again after every refresh, can see whether a rating
     * dialog is already on screen and avoid stacking a second one.
     */
    private Dialog ratingDialog;
    /**
     * Target file for the next summary photo. The add-photo choices create it with
     * getNewTempCameraFile before starting the gallery or camera; it is carried through
     * onSaveInstanceState and deleted in onDestroy unless the activity is only being recreated.
     */
    private File currentNewSummaryPhotoFile;

    /**
     * Kept as a field because the summary section may turn this button INVISIBLE and its edit
     * button forwards taps to it with performClick.
     */
    private Button changeFeedbackStatusBtn;

    /**
     * Created lazily the first time an announcement has an inner web page. innerWebview_loadedUrl
     * holds the raw inner_webview_url last loaded, not the login-wrapped one, so a redraw with the
     * same URL does not reload the page.
     */
    private AdvancedWebView innerWebview;
    private String innerWebview_loadedUrl;

    /**
     * Page count follows the static newsimages list. Each page is a GroupPhotoFragment made from
     * its position only, so the fragment looks up its filename in newsimages later, when its
     * activity is created.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter
    {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages, which covers items with no images and the time
            // before setupPage fills the list.
            return newsimages == null ? 0 : newsimages.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Only the position is handed over; the filename, folder and URL are worked out inside
            // the fragment from the outer static state.
            return GroupPhotoFragment.newInstance(position);
        }

    }

    /**
     * One full-size image page of the pager. Its index travels in the arguments Bundle so the
     * FragmentStatePagerAdapter can recreate it, and it reads the outer static announcementid,
     * newsimages, dpfullwidth and dpViewPagerHeight, which must be set before the pager shows
     * pages.
     */
    public static class GroupPhotoFragment
        extends Fragment
    {
        /**
         * Argument key; the value stored under it is a position in newsimages, not a resource id.
         */
        private static final String IMAGE_DATA_EXTRA = "resId";
        private int mImageNum;
        private WeakReference<MyImageView> mImageViewRef;

        /**
         * The index goes into arguments, not a field, so it comes back when the system recreates
         * the fragment from saved state.
         */
        public static Fragment newInstance(int groupphotoid) {
            final Fragment f = new GroupPhotoFragment();

            final Bundle args = new Bundle();
            args.putInt(IMAGE_DATA_EXTRA, groupphotoid);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Missing arguments give -1.
            mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the ViewPager adds the returned view itself.
            final View v = inflater.inflate(R.layout.infl_full_imageview, container, false);

            mImageViewRef = new WeakReference<MyImageView>((MyImageView)v.findViewById(R.id.image_view));
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Returns without setting up when the view wasn't created, there is no list, or the
            // index is past its end; for example index 3 with three images stops here.
            if (mImageViewRef == null || newsimages == null || newsimages.size() <= mImageNum)
                return;

            final String filename = (String)newsimages.get(mImageNum);
            // The page's index is stored as the view's tag.
            mImageViewRef.get().setTag(mImageNum);

            // sampleAdd is 2 when F.api11above() returns false and 0 otherwise; it is handed to
            // the image view below.
            int sampleAdd = 0;
            if (!F.api11above())
                sampleAdd = 2;

            final String photoFolder;

            // Folder and URL follow the same test. With announcementid positive and filename a.jpg
            // the URL is the cloud upload URL plus "announcementphotos/a.jpg" and the file lives
            // in ANNOUNCEMENTPHOTO_FOLDER_PATH; otherwise "calendarphotos/" and
            // CALENDARPHOTO_FOLDER_PATH are used.
            if (announcementid > 0)
                photoFolder = F.ANNOUNCEMENTPHOTO_FOLDER_PATH;
            else
                photoFolder = F.CALENDARPHOTO_FOLDER_PATH;

            final String theurl;
            if (announcementid > 0)
                theurl = getString(R.string.appspecific_cloud_upload_url) + "announcementphotos/" + filename;
            else
                theurl = getString(R.string.appspecific_cloud_upload_url) + "calendarphotos/" + filename;

            // Set on the view before setupUrlPhoto_LocalOnly so the settings are in place when the
            // photo is set up.
            mImageViewRef.get().blurOnPause = true;
            mImageViewRef.get().sampleAdd = sampleAdd;
            // The local file passed here is the same File(photoFolder, filename) that the click
            // handler checks, so a tap opens exactly the image this page was given.
            mImageViewRef.get().setupUrlPhoto_LocalOnly(theurl, 0, new File(photoFolder, filename), dpfullwidth, dpViewPagerHeight);

            // Tapping only does something once the local file exists; before that the click is
            // ignored.
            mImageViewRef.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final File imgFile = new  File(photoFolder, filename);
                    if(imgFile.exists()){
                        F.openViewPhotoActivity_WebPhoto(getActivity(), theurl, imgFile);
                    }
                }
            });
        }

        /**
         * Counts onResume calls. The first resume follows view creation, so only the second and
         * later ones call regenerateOnResume.
         */
        int resumecount = 0;

        @Override
        public void onResume() {
            resumecount++;
            if (resumecount > 1) {
                mImageViewRef.get().regenerateOnResume();
            }
            super.onResume();
        }

        @Override
        public void onDestroy() {
            // Cleanup runs after super. The drawable callback is cleared so the background no
            // longer holds the view, and the bitmap recycle and setImageDrawable(null) each sit in
            // their own try, so an exception such as a drawable that isn't a BitmapDrawable is
            // swallowed and the next step still runs.
            super.onDestroy();

            if (mImageViewRef == null)
                return;

            if (mImageViewRef.get().getBackground() != null)
                mImageViewRef.get().getBackground().setCallback(null);

            try {
                ((BitmapDrawable)mImageViewRef.get().getDrawable()).getBitmap().recycle();
            } catch (Exception e) {}

            try {
                mImageViewRef.get().setImageDrawable(null);
            } catch (Exception e) {}
        }

    }

    /* onCreate() */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout has to be set before processIntent, which looks up the pager and content
        // views from it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_news);

        // Side menu and back button are configured once here, not per intent.
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle("");

        // Restores the summary photo target so that a camera result arriving after the activity
        // was recreated still knows which file was written.
        if (savedInstanceState != null && savedInstanceState.getString("currentNewSummaryPhotoFile") != null) {
            currentNewSummaryPhotoFile = new File(savedInstanceState.getString("currentNewSummaryPhotoFile"));
        }

        processIntent(getIntent(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentNewSummaryPhotoFile != null) {
            outState.putString("currentNewSummaryPhotoFile", currentNewSummaryPhotoFile.getAbsolutePath());
        }
    }

    /**
     * Picks what to show from the intent and resets per-item state, or finishes or redirects
     * instead. Precedence: a positive groupid replaces announcementid with the newest undeleted
     * announcement of that group; otherwise the announcementid extra is used; otherwise
     * calendareventid; if none of them is positive the activity finishes.
     */
    private void processIntent(Intent intent, boolean fromNewIntent)
    {
        F.log("processIntent()");
        int groupid = intent.getIntExtra("groupid", 0);
        announcementid = intent.getIntExtra("announcementid", 0);
        calendareventid = intent.getIntExtra("calendareventid", 0);

        if (groupid > 0)
        {
            // The query returns the highest announcementid in the group that isn't deleted. A null
            // or empty result means the group has no news, so its news list is opened instead of
            // this page.
            final String maxAnnIdStr = DB.getInstance(ctx).queryDBFor1Item("SELECT announcementid FROM announcements WHERE togroupid = " + groupid + " AND deleted = 0 ORDER BY announcementid DESC LIMIT 1");
            if (maxAnnIdStr == null || maxAnnIdStr.length() == 0)
            {
                Intent i = new Intent(ctx, NewsListActivity.class);
                i.putExtra("groupid", groupid);
                // REORDER_TO_FRONT brings an existing NewsListActivity forward instead of stacking
                // a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                F.log("finish because no news in this group. go to news list.");
                finish(); return;
            }
            // parseIntOrZero turns a non-numeric result into 0, and then the mode check below
            // falls to calendareventid or finishes.
            announcementid = LeafUtility.parseIntOrZero(maxAnnIdStr);
        }

        // NotificationManager.cancel(id) only removes a notification posted under that exact id,
        // so these fixed ids must match the ids used when the notifications were posted. Three are
        // cleared for announcements and one for calendar events.
        final NotificationManager nMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (announcementid > 0) {
            nMgr.cancel(-1593276697);
            nMgr.cancel(1000600869);
            nMgr.cancel(172722296);
        } else if (calendareventid > 0) {
            nMgr.cancel(-743454596);
        } else {
            F.log("finish a");
            finish(); return;
        }

        // Bumped before any request of the new page captures it, so callbacks still pending for
        // the previous item see a different value and drop their UI work.
        instanceId++;

        // A new adapter per intent. The pager's views, adapter and page listener are all cleared
        // so images of the previous item don't linger; setupPage reattaches them only when the new
        // item has images.
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        newsImagePager = (ViewPager) findViewById(R.id.news_img_VP);
        newsImagePager.removeAllViews();
        newsImagePager.setAdapter(null);
        newsImagePager.setOnPageChangeListener(null);

        // Content stays hidden until setupPage has filled it; setupPage's last step makes it
        // visible again.
        findViewById(R.id.newsContent).setVisibility(View.INVISIBLE);

        // Title is cleared until setupPage sets one for the new item.
        __updateWindowTitle("");

        // Reset together with the new adapter so the bullet indicator starts at the first image.
        currNewsImgIndex = 0;

        // Page building is handed to __delaySetupPage.
        __delaySetupPage();

        // A new intent can arrive while the previous item is scrolled down, so the scroll view is
        // moved back to the top.
        scrollTop();
    }

    @Override
    protected void setupPage()
    {
        // Sizes are read on every build, so the decode width passed to GroupPhotoFragment follows
        // the current screen width.
        dpfullwidth = LeafUI.getScreenWidth(ctx);
        dpViewPagerHeight = LeafUI.convertDpToPx(ctx, 250);

        // Like and chat controls start hidden in both modes; updateLikeUI and refreshChatBtn show
        // them only when the announcement allows it.
        findViewById(R.id.newsLikeCountTV).setVisibility(View.GONE);
        findViewById(R.id.newsLikeBtn).setVisibility(View.GONE);
        findViewById(R.id.newsChatBtn).setVisibility(View.GONE);
        findViewById(R.id.newsChatUnreadCountTV).setVisibility(View.GONE);
        __showTopImageButton(1, false);


        // Announcement mode; the else branch further down handles calendar events.
        if (announcementid > 0)
        {
            // The like button starts grey; updateLikeUI colours it once the server reports the
            // user has liked the item.
            LeafUI.setImageButtonBlackAndWhite((ImageButton) findViewById(R.id.newsLikeBtn), true);

            // Stays true unless the query below returns a row.
            boolean annNotReallyFound = true;
            final DB Db = DB.getInstance(ctx);
            try {
                Db.beginTransaction(false);

                // LEFT JOIN keeps announcements whose author row is missing, but the groups join
                // in the WHERE clause is an inner join, so an announcement whose group isn't
                // stored locally counts as not found.
                final Cursor c = Db.rawQuery(
                    "SELECT * FROM announcements AS a LEFT JOIN users AS u ON a.byuserid = u.userid, " +
                    "groups AS g WHERE g.groupid = a.togroupid AND a.announcementid = '" + announcementid + "'"
                );
                if (c.getCount() > 0)
                {
                    annNotReallyFound = false;
                    c.moveToFirst();

                    // DbAnnouncement is built from the first row only.
                    announcementObj = new DbAnnouncement(ctx, c);
                }
                c.close();

                // endTransaction runs in finally, so the transaction is closed even if the cursor
                // work throws.
                Db.setTransactionSuccessful();
            } finally {
                Db.endTransaction();
            }

            // Not found locally: checkAnnouncementIdAndFinish asks the server and then either runs
            // setupPage again or finishes. The return keeps the code below from using a missing
            // announcementObj.
            if (annNotReallyFound) {
                F.log("finish x. announcementid " + announcementid  + " not found?");
                checkAnnouncementIdAndFinish();
                return;
            }

            // The top-right button toggles the side menu that updateRightMenu fills.
            __setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightmenu.toggle();
                }
            });
            // Menu items depend on announcementObj.deleted and newstype, so they are built only
            // after the announcement is loaded.
            updateRightMenu();

            updateNewsTitleAndContentUI();

            // set the announcement as read.
            DB.getInstance(ctx).executeWithTransaction("UPDATE announcements SET read = 1 WHERE announcementid = " + announcementid);

            // Both ids are copied for the callback: announcementid is static and may already
            // belong to another item when the response arrives.
            final int thisInstanceId = instanceId;
            final int this_announcementid = announcementid;

            // annids_viewed holds ids whose earlier view report failed; it is sent with this
            // report and cleared once the server answers ok. For example, after failures for 12
            // and 15 both ids travel with this request.
            final String annids_viewed = DB.getInstance(ctx).queryDBFor1Item("SELECT annids_viewed FROM mysettings WHERE rowid=1");
            String apiURL = "announcementid=" + announcementid + "&viewed=" + F.urlEncode(annids_viewed);
            API.postAsync(ctx, "announcement/viewed-get.php", apiURL, new API.APIResponseHandler() {
                @Override
                public void processResponse(API.APIResponse r) {
                    // A null ctx is taken to mean the activity has finished, so nothing below
                    // runs.
                    if (ctx == null)
                        return; // activity finished.
                    boolean isOldInstance = instanceId != thisInstanceId;
                    if (r.ok())
                    {
                        // Cleared on any ok answer, even for an old instance, because the pending
                        // list has now been delivered.
                        DB.saveMySettings(ctx, "annids_viewed", "");

                        // The refresh is applied only if this page still shows the same item.
                        if (isOldInstance || announcementObj == null) return;
                        viewedGetAPISuccess(r);
                    }
                    else {
                        // On failure the current id is added to the pending list unless it is
                        // already there, so it is retried with the next report. Example: stored
                        // list empty and id 20 gives [20]; another failure for 20 leaves the list
                        // unchanged.
                        ArrayList<String> annids = new ArrayList<String>();
                        if (annids_viewed.length() > 0)
                            annids = LeafUtility.splitStringToArrayList(annids_viewed);
                        if (annids.indexOf("" + this_announcementid) < 0) {
                            annids.add("" + this_announcementid);
                            DB.saveMySettings(ctx, "annids_viewed", LeafUtility.joinList(annids));
                        }
                        F.log("failed to report back. annids=" + LeafUtility.joinList(annids));


                        // On -9 the news is no longer available to this user: delete it locally and close.
                        if (r.statusCode(-9)) {
                            F.log("delete this case and quit");
                            // The local row is deleted even for an old instance; only the toast
                            // and the finish are skipped.
                            DB.getInstance(ctx).executeWithTransaction("DELETE FROM announcements WHERE announcementid = " + this_announcementid);
                            if (isOldInstance) return;
                            F.toast(ctx, R.string.not_available);

                            // finish() is posted through runOnUiThread.
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                }
            });

            // Handled in onClick, which calls toggle_like(true).
            findViewById(R.id.newsLikeBtn).setOnClickListener(this);

            // Only the "news" type gets the bottom bar with previous, next and list buttons; other
            // types hide it.
            if (announcementObj.newstype.equals("news"))
            {
                findViewById(R.id.floatbtm).setVisibility(View.VISIBLE);

                // Next is the smallest id above the current one in the same group and newstype
                // that isn't deleted; with ids 5, 8 and 11 in the group and 8 shown, next is 11.
                // No row parses to 0 and hides the button.
                final int next_annid = LeafUtility.parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item("SELECT announcementid FROM announcements WHERE togroupid = " + announcementObj.togroupid + " AND newstype = '" + announcementObj.newstype + "' AND deleted = 0 AND announcementid > " + announcementid + " ORDER BY announcementid ASC LIMIT 1"));
                if (next_annid > 0)
                {
                    // Both enabled state and visibility are set on each branch, because this page
                    // is reused for other announcements through onNewIntent.
                    findViewById(R.id.news_next).setEnabled(true);
                    findViewById(R.id.news_next).setVisibility(View.VISIBLE);
                    findViewById(R.id.news_next).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            F.openNewsActivity(ctx, next_annid);
                        }
                    });
                } else {
                    findViewById(R.id.news_next).setEnabled(false);
                    findViewById(R.id.news_next).setVisibility(View.INVISIBLE);
                }

                // Mirror of next: the largest smaller id, so with ids 5, 8 and 11 and 8 shown,
                // prev is 5.
                final int prev_annid = LeafUtility.parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item("SELECT announcementid FROM announcements WHERE togroupid = " + announcementObj.togroupid + " AND newstype = '" + announcementObj.newstype + "' AND deleted = 0 AND announcementid < " + announcementid + " ORDER BY announcementid DESC LIMIT 1"));
                if (prev_annid > 0)
                {
                    findViewById(R.id.news_prev).setEnabled(true);
                    findViewById(R.id.news_prev).setVisibility(View.VISIBLE);
                    findViewById(R.id.news_prev).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            F.openNewsActivity(ctx, prev_annid);
                        }
                    });
                } else {
                    findViewById(R.id.news_prev).setEnabled(false);
                    findViewById(R.id.news_prev).setVisibility(View.INVISIBLE);
                }

                // The list button opens NewsListActivity for this announcement's group through
                // onClick.
                findViewById(R.id.news_list).setOnClickListener(this);
            } else {
                findViewById(R.id.floatbtm).setVisibility(View.GONE);
            }


            /**
                Check the unread news count.
            */
            if (!announcementObj.newstype.equals("work_order"))
            {
                // Unread banner, skipped for work_order. It counts unread, undeleted, sent
                // announcements of the same newstype in all groups; the current one was marked
                // read above, so it is not counted.
                int lastUnreadID = 0;
                int unreadCount = 0;

                final DB Db0 = DB.getInstance(ctx);
                try {
                    Db0.beginTransaction(false);

                    final Cursor c0 = Db0.rawQuery("SELECT * FROM announcements " +
                                                      "WHERE read = 0 AND deleted = 0 AND sent = 1 " +
                                                      "AND newstype = '" + announcementObj.newstype + "' " +
                                                      "ORDER BY announcementid DESC");
                    unreadCount = c0.getCount();
                    if (unreadCount > 0)
                    {
                        // Rows run from newest to oldest. The loop stops at the first row of the
                        // current group, so lastUnreadID is the newest unread in this group; when
                        // no row matches, the last assignment leaves it at the oldest unread of
                        // that type.
                        c0.moveToFirst();
                        while (!c0.isAfterLast())
                        {
                            if (c0.getInt(c0.getColumnIndex("togroupid")) == announcementObj.togroupid)
                            {
                                lastUnreadID = c0.getInt(c0.getColumnIndex("announcementid"));
                                break;
                            }

                            lastUnreadID = c0.getInt(c0.getColumnIndex("announcementid"));
                            c0.moveToNext();
                        }
                    }
                    c0.close();

                    // The banner text takes the unread count and the translated newstype, and a
                    // tap passes lastUnreadID to F.openNewsActivity.
                    if (lastUnreadID > 0)
                    {
                        findViewById(R.id.unreadnewstv).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.unreadnewstv)).setText(Html.fromHtml(getString(R.string.x_unread_x_read_now, "" + unreadCount, announcementObj.getNewstype_translated(ctx))));
                        final int _annid = lastUnreadID;
                        findViewById(R.id.unreadnewstv).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                F.openNewsActivity(ctx, _annid);
                            }
                        });
                    } else {
                        findViewById(R.id.unreadnewstv).setVisibility(View.GONE);
                    }

                    // The banner is built inside the transaction, so marking success waits until
                    // the cursor loop and view updates are done.
                    Db0.setTransactionSuccessful();
                } finally {
                    Db0.endTransaction();
                }
            } else {
                findViewById(R.id.unreadnewstv).setVisibility(View.GONE);
            }


        } else {
            // Calendar mode: the group photo is a 50dp square converted to pixels.
            int thumbsize = LeafUI.convertDpToPx(ctx, 50);

            boolean calendarNotFound = true;

            final DB Db = DB.getInstance(ctx);
            try {
                Db.beginTransaction(false);

                // Inner join with groups: an event whose group isn't stored locally counts as not
                // found and ends the activity below.
                final Cursor c = Db.rawQuery(
                    "SELECT * FROM calendar_event AS ce, groups AS g " +
                    "WHERE g.groupid=ce.togroupid " +
                    "AND ce.calendareventid = " + calendareventid
                );
                if (c.getCount() > 0)
                {
                    calendarNotFound = false;
                    c.moveToFirst();

                    // Header, dates and body come straight from the event row; the posted date
                    // goes through LeafUtility.convertToSmartDateTime.
                    __updateWindowTitle(getString(R.string.calendar_event));

                    int groupid = c.getInt(c.getColumnIndex("togroupid"));
                    ((ImageView)findViewById(R.id.profilephoto_img)).setImageBitmap(UI.getGroupPhotoBitmap(ctx, groupid, thumbsize, thumbsize, false, false));

                    ((TextView)findViewById(R.id.news_username)).setText(c.getString(c.getColumnIndex("groupname")));
                    ((TextView)findViewById(R.id.news_ingroup)).setText(getString(R.string.posted_on_x, LeafUtility.convertToSmartDateTime(ctx, c.getString(c.getColumnIndex("date")))));
                    ((TextView)findViewById(R.id.newsTitleTV)).setText(c.getString(c.getColumnIndex("title")));

                    // The four date and time columns are combined by
                    // CalendarListActivity.getCalendarFromAndTo into one range text.
                    final String start_date = c.getString(c.getColumnIndex("start_date"));
                    final String end_date   = c.getString(c.getColumnIndex("end_date"));
                    final String start_time = c.getString(c.getColumnIndex("start_time"));
                    final String end_time   = c.getString(c.getColumnIndex("end_time"));
                    ((TextView)findViewById(R.id.newsDateTV)).setText(CalendarListActivity.getCalendarFromAndTo(ctx, start_date, end_date, start_time, end_time, true));

                    ((TextView)findViewById(R.id.newsContentTV)).setText(c.getString(c.getColumnIndex("content")));

                    // Same image setup as in updateNewsTitleAndContentUI. newsimages is set to
                    // null first, so an event without images never shows the previous item's list.
                    String images_filename = c.getString(c.getColumnIndex("images_filename"));
                    newsimages = null;
                    if (images_filename != null && images_filename.length() > 0)
                    {
                        newsimages = LeafUtility.splitStringToArrayList(images_filename);
                        if (newsimages.size() > 0)
                        {
                            newsImagePager.setVisibility(View.VISIBLE);
                            newsImagePager.getLayoutParams().height = dpViewPagerHeight;
                            newsImagePager.setAdapter(mAdapter);
                            newsImagePager.setOnPageChangeListener(awesomeOnchange);
                        } else {
                            newsImagePager.setVisibility(View.GONE);
                        }
                    } else {
                        newsImagePager.setVisibility(View.GONE);
                    }

                    // The summary block belongs to feedback announcements and is hidden for
                    // events.
                    __hide(R.id.summaryLL);
                    // Refreshes the bullet indicator for the list set just above.
                    updateGalleryCountTv();

                }

                c.close();
                Db.setTransactionSuccessful();
            } finally {
                Db.endTransaction();
            }
            // Unlike announcements, a missing event finishes at once without asking the server.
            if (calendarNotFound) {
                F.log("finish e");
                finish(); return;
            }

            // set the calendar as read.
            DB.getInstance(ctx).executeWithTransaction("UPDATE calendar_event SET read = 1 WHERE calendareventid = " + calendareventid);

            // announcementObj is set to null so updateFeedbackUI and updateFlexibleUI below hide
            // their sections in calendar mode.
            findViewById(R.id.floatbtm).setVisibility(View.GONE);
            announcementObj = null;
        }

        // These run in both modes; with announcementObj null they only hide views.
        updateFeedbackUI();
        updateFlexibleUI();
        // Reveals the content that processIntent hid.
        findViewById(R.id.newsContent).setVisibility(View.VISIBLE);
    }

    /**
     * Called again after a restore, so both possible titles are removed first and exactly one
     * remove-or-restore entry is left. The label and icon follow announcementObj.deleted at the
     * moment the menu is built.
     */
    private void updateRightMenu()
    {
        // setup right side menu
        if (rightmenu == null)
            rightmenu = new RightSideMenu(1, ctx);

        rightmenu.removeItem(getString(R.string.remove_from_list));
        rightmenu.removeItem(getString(R.string.restore));

        // deleted == 0 gives "remove from list" with the delete icon; otherwise "restore" with the
        // retry icon.
        rightmenu.addItem(new RightSideMenuItem(getString(announcementObj.deleted==0?R.string.remove_from_list:R.string.restore), announcementObj.deleted==0?R.drawable.icon_delete:R.drawable.icon_retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightmenu.hide();

                LeafUI.showPrompt(ctx, R.string.confirmation, R.string.are_you_sure, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The choice is read again when the user confirms. Removing finishes the
                        // page; restoring redraws the content and rebuilds the menu so the entry
                        // flips back to remove.
                        if (announcementObj.deleted == 0)
                        {
                            if (announcementObj != null)
                                announcementObj.delete(ctx);
                            F.toast(ctx, R.string.removed);
                            finish();
                        }
                        else {
                            if (announcementObj != null)
                                announcementObj.undelete(ctx);
                            F.toast(ctx, R.string.restored);

                            updateNewsTitleAndContentUI();
                            updateRightMenu();
                        }
                    }
                }, null);
            }
        }));


        // The notification-settings entry is added only for the "news" type.
        if (announcementObj.newstype.equals("news"))
        {
            rightmenu.addItem(new RightSideMenuItem(getString(R.string.notification_settings), R.drawable.gear, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightmenu.hide();
                    F.openActivity(ctx, NewsNotificationSettingsActivity.class);
                }
            }));
        }

        // updateMenu applies the item changes made above.
        rightmenu.updateMenu();
    }

    /**
     * Used when setupPage can't find the announcement locally. It waits for
     * API.refreshAnnouncementAsync, then counts local rows with the id: one or more runs setupPage
     * on the UI thread, none finishes the activity.
     */
    private void checkAnnouncementIdAndFinish()
    {
        __showLoadingIndicator(false);

        API.refreshAnnouncementAsync(ctx, new Runnable() {
            @Override
            public void run() {
                // A null ctx means the activity has finished, so the result is dropped.
                if (ctx == null)
                    return;
                __hideLoadingIndicator();

                // COUNT(*) returns 0 when the row is absent, which parses to 0 and leads to
                // finish.
                int annCount = F.parseIntOrZero(
                    DB.getInstance(ctx)
                    .queryDBFor1Item("SELECT COUNT(*) FROM announcements WHERE announcementid = '" + announcementid + "'")
                );
                if (annCount > 0)
                {
                    F.log("checkAnnouncementIdAndFinish()" +
                        " now announcementid " + announcementid  + " is found");
                    runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           setupPage();
                       }
                    });
                } else {
                    F.log("finish x. announcementid " + announcementid  + " really not found!");
                    finish();
                }
            }
        });
    }

    /**
     * Fills the header and body from announcementObj. It runs on first load, after a restore and
     * after every viewedGetAPISuccess, so each section both shows and hides its views to clear
     * what the previous content left behind. Requires announcementObj to be non-null.
     */
    private void updateNewsTitleAndContentUI()
    {
        final MyImageView pp = (MyImageView)findViewById(R.id.profilephoto_img);
        pp.isShowingImage = false;
        // byuserid -1 gets the gear drawable instead of a profile photo.
        if (announcementObj.byuserid == -1)
            pp.setupResourcePhoto(R.drawable.gear);
        else
            pp.setupProfilePhoto(announcementObj.byuserid);

        // The chat button depends on fields that a refresh can change, so it is rebuilt with the
        // rest of the header.
        refreshChatBtn();

        ((TextView)findViewById(R.id.news_username)).setText(announcementObj.user.name);
        ((TextView)findViewById(R.id.news_ingroup)).setText(announcementObj.group.groupname);

        // the label is prepended to the title and colored if a valid color is given
        final TextView textview = (TextView)findViewById(R.id.newsTitleTV);
        // Shown text is label plus title; label "[Urgent] " with title "Lift" shows "[Urgent]
        // Lift", and only the label part is coloured.
        textview.setText(announcementObj.label + announcementObj.title);
        // Colour is applied only for a non-empty label and a label_color starting with "#" that is
        // at least 7 characters long, such as "#FF0000". Color.parseColor throws
        // IllegalArgumentException on a value like "#GGGGGG", which is caught and printed.
        if (announcementObj.label.length() > 0 && announcementObj.label_color != null && announcementObj.label_color.length() >= 7 && announcementObj.label_color.startsWith("#"))
        {
            try {
                int color = Color.parseColor(announcementObj.label_color);
                UI.textviewSetColor(textview, announcementObj.label, color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ((TextView)findViewById(R.id.newsDateTV)).setText(ctx.getString(R.string.date) + ": " + LeafUtility.convertToSmartDateTime(ctx, announcementObj.date));

        final TextView tvContent = (TextView)findViewById(R.id.newsContentTV);
        // Content is rendered as HTML through Html.fromHtml.
        tvContent.setText(Html.fromHtml(announcementObj.content));

        // Non-empty content gets 10dp padding and a 20dp bottom margin; empty content sets both to
        // 0 so no blank box is left.
        if (announcementObj.content.length() > 0)
        {
            // update the TextView depending on CONTENT length.
            int padding10dp = UI.convertDpToPx(ctx, 10);
            tvContent.setPadding(padding10dp, padding10dp, padding10dp, padding10dp);
            LinearLayout.LayoutParams tvcontentlp = (LinearLayout.LayoutParams)tvContent.getLayoutParams();
            tvcontentlp.bottomMargin = UI.convertDpToPx(ctx, 20);
            tvContent.setLayoutParams(tvcontentlp);
        } else {
            tvContent.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams tvcontentlp = (LinearLayout.LayoutParams)tvContent.getLayoutParams();
            tvcontentlp.bottomMargin = UI.convertDpToPx(ctx, 0);
            tvContent.setLayoutParams(tvcontentlp);
        }

        // The custom link button needs both a title and a URL. updateFeedbackUI runs after this
        // method and may take over the same customBtn for accepting or unassigning a job.
        if (announcementObj.button_title.length() > 0 && announcementObj.button_url.length() > 0)
        {
            __show(R.id.customBtn);
            __setText(R.id.customBtn, announcementObj.button_title);
            findViewById(R.id.customBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    F.openExternalURL(ctx, announcementObj.button_url);
                }
            });
        } else {
            __hide(R.id.customBtn);
        }

        // The inner web page is shown only with a URL and a positive height.
        if (announcementObj.inner_webview_url.length() > 0 && announcementObj.inner_webview_height > 0)
        {
            __show(R.id.innerWebview);
            if (innerWebview == null)
            {
                innerWebview = (AdvancedWebView)findViewById(R.id.innerWebview);
                innerWebview.setBackgroundColor(0xffffffff);
                // From the page's JS, the value "viewed_get" starts a quiet re-post that refreshes
                // the announcement; null and any other value are ignored.
                WebViewUtils.initializeWebviewWithStandardSettings(ctx, innerWebview, null, new WebViewUtils.JsCallNativePageAction() {
                    @Override
                    public void OnJsCallNativePageAction(String data) {
                        if (data == null) return;
                        if (data.equals("viewed_get")) {
                            post_viewed_get_api("", false, null);
                        }
                    }
                });
            }

            // The page reloads only when the raw URL differs from the last one. The URL actually
            // loaded is the result of F.getCloudAppLoginUrl for it, and the stored value is the
            // raw one.
            if (innerWebview_loadedUrl == null || !innerWebview_loadedUrl.equals(announcementObj.inner_webview_url))
            {
                innerWebview.loadUrl(F.getCloudAppLoginUrl(ctx, announcementObj.inner_webview_url), true);
                innerWebview_loadedUrl = announcementObj.inner_webview_url;

                // set the height
                innerWebview.getLayoutParams().height = announcementObj.inner_webview_height;
            }
        } else {
            __hide(R.id.innerWebview);
        }

        // Window title: "notice" shows a personal-notice title, naming notice_tousername unless
        // the notice is for the current user; a feedback-module item shows its type with a status
        // subtitle; anything else shows the translated type.
        if (announcementObj.newstype.equals("notice"))
        {
            if (announcementObj.notice_touserid == Settings.userid)
                __setWindowTitleOnly(getString(R.string.personal_notice_to_you));
            else
                __setWindowTitleOnly(getString(R.string.personal_notice_to_x, announcementObj.notice_tousername));
        }
        else if (announcementObj.is_feedback_module == 1) {

            // Subtitle example: a status plus a severity gives "Status: <status> , Severity:
            // <severity>"; without a severity only the status part is used.
            String feedback_status_translated = getString(R.string.status) + ": " + announcementObj.getFeedback_status_translated(ctx, true);
            if (announcementObj.feedback_severity.length() > 0)
                feedback_status_translated += " , " + getString(R.string.severity) + ": " + announcementObj.getFeedback_severity_translated(ctx);

            __setWindowTitleAndSubtitle(announcementObj.getNewstype_translated(ctx), feedback_status_translated);
        } else {
            __setWindowTitleOnly(announcementObj.getNewstype_translated(ctx));
        }

        // Reset before splitting so an item without images never keeps the previous list; an empty
        // split also hides the pager.
        newsimages = null;
        if (announcementObj.images_filename.length() > 0)
        {
            newsimages = LeafUtility.splitStringToArrayList(announcementObj.images_filename);
            if (newsimages.size() > 0)
            {
                newsImagePager.setVisibility(View.VISIBLE);
                newsImagePager.getLayoutParams().height = dpViewPagerHeight;
                newsImagePager.setAdapter(mAdapter);
                newsImagePager.setOnPageChangeListener(awesomeOnchange);
            } else {
                newsImagePager.setVisibility(View.GONE);
            }
        } else {
            newsImagePager.setVisibility(View.GONE);
        }



        // The attachment list is rebuilt from scratch each call, and the label shows the count, so
        // two files give "Attachment (2)".
        if (announcementObj.pdf_filename.length() > 0)
        {
            final ArrayList<String> pdflist = F.splitStringToArrayList(announcementObj.pdf_filename);

            __show(R.id.pdfAttachmentWrapLL);
            __setText(R.id.pdfAttachmentLabel, getString(R.string.attachment) + " (" + pdflist.size() + ")");

            ((LinearLayout)findViewById(R.id.pdfAttachmentLL)).removeAllViews();

            for (String pdffilename : pdflist)
            {
                LinearLayout linearlayout = ((LinearLayout)findViewById(R.id.pdfAttachmentLL));
                final String theurl = ctx.getString(R.string.appspecific_cloud_upload_url) + "announcementphotos/" + pdffilename;
                // Cache file is "npdf-" plus the filename under getCacheDir(). An existing file
                // opens at once; otherwise it is downloaded first.
                final File cachefile = new File(getCacheDir(), "npdf-" + pdffilename);

                {
                    int photo_thumbsize = UI.convertDpToPx(ctx, 70);
                    int pdficonheight = UI.convertDpToPx(ctx, 50);
                    View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_one_attached_photo, linearlayout, false);
                    // Each tile is 70dp wide and 50dp tall and shows the document icon centred
                    // inside.
                    v.setLayoutParams(new LinearLayout.LayoutParams(photo_thumbsize, pdficonheight));
                    MyImageView img = (MyImageView)v.findViewById(R.id.img);
                    img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    img.setupResourcePhoto(R.drawable.icon_document);
                    img.setVisibility(View.VISIBLE);

                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cachefile.exists())
                            {
                                F.openViewLocalPDFActivity(ctx, theurl, cachefile.getAbsolutePath(), "", true);
                            } else {
                                __showLoadingIndicator(false);

                                // On success the indicator is hidden and the viewer is opened
                                // through runOnUiThread; on failure the indicator is hidden and a
                                // failed-to-connect message is shown.
                                LeafHttp.downloadFileAsync(ctx, theurl, cachefile, null, new Runnable() {
                                    @Override
                                    public void run() {
                                        __hideLoadingIndicator();
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                F.openViewLocalPDFActivity(ctx, theurl, cachefile.getAbsolutePath(), "", true);
                                            }
                                        });
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        __hideLoadingIndicator();
                                        UI.showMessageBox(ctx, R.string.sorry, R.string.failedtoconnect, null);
                                    }
                                });
                            }
                        }
                    });

                    // The x control of the shared attached-photo layout is hidden in this list.
                    v.findViewById(R.id.x).setVisibility(View.GONE);

                    linearlayout.addView(v);
                }
            }
        } else {
            ((LinearLayout)findViewById(R.id.pdfAttachmentLL)).removeAllViews();

            __hide(R.id.pdfAttachmentWrapLL);
        }

        // The image list may have changed above, so the bullet indicator is refreshed.
        updateGalleryCountTv();
    }




    /**
     * Path is ANNOUNCEMENTPHOTO_FOLDER_PATH followed by "<announcementid>_fs<seconds>.jpg", for
     * example 42_fs<seconds>.jpg. Two calls for the same id within the same second produce the
     * same path.
     */
    private File getNewTempCameraFile()
    {
        File newf = new File(F.ANNOUNCEMENTPHOTO_FOLDER_PATH + announcementid + "_fs" + (System.currentTimeMillis() / 1000) + ".jpg");
        return newf;
    }

    /**
     * Two request codes lead to the same confirm, resize and upload chain. 2888 first copies the
     * returned content into a fixed temp file; 1888 treats currentNewSummaryPhotoFile as the
     * captured photo. Either way the confirmed image is passed with 600 to
     * UI.resizeJpegPhotoAndResave into currentNewSummaryPhotoFile, and gotImageSuccess follows.
     * Other codes or non-OK results reach super only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // for announcement new summary photo
        if (requestCode == 2888 && resultCode == RESULT_OK) {
            final File galleryTempFile = new File(F.TEMP_FOLDER_PATH + "tempgalleryphoto.jpg");
            copyActivityResultGalleryContentToTempFile(data, galleryTempFile);

            // If the copy produced no file, an invalid-request toast is shown and nothing is
            // uploaded.
            if (galleryTempFile.exists()) {
                F.openConfirmPhotoActivity(ctx, galleryTempFile.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
                    @Override
                    public void OnCallback(File confirmedFile) {
                        UI.resizeJpegPhotoAndResave(confirmedFile, currentNewSummaryPhotoFile, 600);
                        gotImageSuccess();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else {
                F.toast(ctx, R.string.invalidrequest);
            }
        }
        else if (requestCode == 1888 && resultCode == RESULT_OK)
        {
            F.openConfirmPhotoActivity(ctx, currentNewSummaryPhotoFile.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
                @Override
                public void OnCallback(File confirmedFile) {
                    UI.resizeJpegPhotoAndResave(confirmedFile, currentNewSummaryPhotoFile, 600);
                    gotImageSuccess();
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Returns quietly if the target file is missing. Otherwise it asks for a remark; cancel_upload
     * drops the upload, and OK sends the file as "summary_image" (image/jpeg) with announcementid
     * and summary_remark to viewed-get.php.
     */
    private void gotImageSuccess()
    {
        if (!currentNewSummaryPhotoFile.exists()) return;

        UI.showPromptText(ctx, getString(R.string.add_photo), getString(R.string.enter_description_remark_for_this_photo), "", getString(R.string.ok), getString(R.string.cancel_upload), new LeafUI.PromptInputTextCallback() {
            @Override
            public void getText(String summary_remark) {
                __showLoadingIndicator(false);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("announcementid", "" + announcementid);
                params.put("summary_remark", summary_remark);

                ArrayList<LeafHttp.UploadFileInfo> files = new ArrayList<LeafHttp.UploadFileInfo>();
                files.add(new LeafHttp.UploadFileInfo(currentNewSummaryPhotoFile, "summary_image", "image/jpeg"));


                API.uploadAsync(ctx, "announcement/viewed-get.php", params, files, new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse r) {
                        if(ctx == null) {
                            return;
                        }
                        __hideLoadingIndicator();

                        // Success runs the same refresh as the other actions. Errors map to
                        // messages: -4 or -2 gives invalid_photo, -5 gives max_num_exceeded, and
                        // anything else goes to popupError.
                        if(r.ok()){
                            viewedGetAPISuccess(r);

                            F.toast(ctx, R.string.saved);
                        }
                        else{
                            if(r.statusCode(-4) || r.statusCode(-2)){

                                LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.invalid_photo), null);

                            }else if(r.statusCode(-5)){

                                LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.max_num_exceeded), null);

                            }else{

                                r.popupError(ctx);
                            }
                        }
                    }
                }, null);
            }
        }, null, false);
    }

    /**
     * Adds one 100dp thumbnail to summaryPhotoLL, loaded from the announcementphotos URL with the
     * "fsm-" cache prefix. A tap opens the viewer with the caption and the matching "fsm-" file in
     * getCacheDir().
     */
    private void addSummaryPhotoView(String filename, final String caption)
    {
        LinearLayout linearlayout = ((LinearLayout)findViewById(R.id.summaryPhotoLL));
        final String theurl = ctx.getString(R.string.appspecific_cloud_upload_url) + "announcementphotos/" + filename;
        final File cachefile = new File(getCacheDir(), "fsm-" + filename);

        {
            int thumbsize = LeafUI.convertDpToPx(ctx, 100);
            View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_one_attached_photo, linearlayout, false);
            MyImageView img = (MyImageView)v.findViewById(R.id.img);
            img.setupUrlPhoto_CacheOnly(theurl, 0, "fsm-", thumbsize, thumbsize);
            img.setVisibility(View.VISIBLE);

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    F.openViewPhotoActivity_WebPhoto(ctx, theurl, cachefile, true, caption);
                }
            });

            v.findViewById(R.id.x).setVisibility(View.GONE);

            linearlayout.addView(v);
        }
    }


    /**
     * Turns a viewed-get response into the new announcementObj: it is built from r.obj, and user,
     * group and deleted are carried over from the previous object. It needs announcementObj to be
     * non-null; the setupPage callback and post_viewed_get_api check this before calling.
     */
    private void viewedGetAPISuccess(API.APIResponse r)
    {
        if (ctx == null) return;

        DbAnnouncement oldA = announcementObj;
        DbAnnouncement newA = new DbAnnouncement(ctx, r.obj, false);
        newA.user = oldA.user;
        newA.group = oldA.group;
        newA.deleted = oldA.deleted;

        announcementObj = newA;

        // The local row is rewritten with getUpdateQuery even when the activity has finished; only
        // the redraw is skipped.
        DB.getInstance(ctx).executeWithTransaction(announcementObj.getUpdateQuery());

        if (!finished)
        {
            // Redraw order follows setupPage: content first, then feedback, which may take over
            // customBtn, then flexible items and likes.
            updateNewsTitleAndContentUI();
            updateFeedbackUI();
            updateFlexibleUI();

            updateLikeUI(r.obj);
        }
    }



    private void scrollTop()
    {
        ((MyScrollView)findViewById(R.id.newsSV)).scrollToTop();
    }



    /**
     * Reads like_enabled (1 when absent), likecount, liked and like_id_user from the response.
     * like_enabled 0 hides both like views and stops. A missing key throws, the exception is
     * caught, and later steps don't run; since the views are made visible only at the end, they
     * stay hidden.
     */
    private void updateLikeUI(JSONObject j)
    {
        if (announcementObj == null) return;

        try {
            int like_enabled = j.optInt("like_enabled", 1);
            if (like_enabled == 0)
            {
                findViewById(R.id.newsLikeBtn).setVisibility(View.GONE);
                findViewById(R.id.newsLikeCountTV).setVisibility(View.GONE);
                return;
            }

            announcementObj.likecount = j.getInt("likecount");
            // Zero likes show an empty count instead of "0".
            if (announcementObj.likecount > 0)
                __setText(R.id.newsLikeCountTV, "" + announcementObj.likecount);
            else
                __setText(R.id.newsLikeCountTV, "");

            // The tag carries the like state for toggle_like: 1 is liked and 0 is not; toggle_like
            // uses 2 while a post is pending.
            if (j.getBoolean("liked"))
            {
                LeafUI.setImageButtonBlackAndWhite((ImageButton) findViewById(R.id.newsLikeBtn), false);
                findViewById(R.id.newsLikeBtn).setTag(1);
            } else {
                findViewById(R.id.newsLikeBtn).setTag(0);
            }

            // The user-id list is rebuilt from the response and read by the count's tap handler
            // below.
            final JSONArray likeidusers = j.getJSONArray("like_id_user");
            announcementObj.like_id_user = new ArrayList<Integer>();
            if (likeidusers.length() > 0)
            {
                for (int i=0; i<likeidusers.length(); i++)
                {
                    announcementObj.like_id_user.add(likeidusers.getInt(i));
                }
            }

            // Tapping the count passes the list size for the title and the list itself to
            // UI.showUsersListDialog.
            findViewById(R.id.newsLikeCountTV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UI.showUsersListDialog(ctx, String.format(getString(R.string.x_likes), "" + announcementObj.like_id_user.size()), announcementObj.like_id_user);
                }
            });

            findViewById(R.id.newsLikeBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.newsLikeCountTV).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds every feedback section, or hides them all unless announcementObj exists with
     * is_feedback_module 1. Order matters: the -99 promotion must come before the change-button
     * choice, and the summary block reads that button's visibility.
     */
    private void updateFeedbackUI()
    {
        if (announcementObj == null || announcementObj.is_feedback_module != 1)
        {
            __hide(R.id.categoryTV);
            __hide(R.id.feedbackLL);

            __hide(R.id.feedbackDueDateTV);
            __hide(R.id.feedbackTicketNumberTV);

            return;
        }

        __show(R.id.categoryTV);

        String fbcategory = announcementObj.feedback_category_name;
        // Category id 0 is shown as "Uncategorized / Other".
        if (announcementObj.id_feedback_category == 0)
        {
            // Default Category
            fbcategory = getString(R.string.uncategorized) + " / " + getString(R.string.other);
        }

        String categorysummary = String.format(getString(R.string.filed_in_x), fbcategory);

        // A unit id adds a second line: the feedback_for_x wording for the "feedback" type,
        // otherwise "Unit: <id>".
        if (announcementObj.feedback_house_unitid != null && announcementObj.feedback_house_unitid.length() > 0)
        {
            if (announcementObj.newstype.equals("feedback"))
                categorysummary += ("\n" + getString(R.string.feedback_for_x, announcementObj.feedback_house_unitid));
            else
                categorysummary += ("\n" + getString(R.string.unit) + ": " + announcementObj.feedback_house_unitid);
        }

        __setText(R.id.categoryTV, categorysummary);

        // Priority is shown only when present; its background comes from
        // getFeedbackPriorityBackgroundColorRGB through Color.parseColor, which throws on a
        // malformed colour string.
        if (announcementObj.feedback_priority != null && announcementObj.feedback_priority.length() > 0)
        {
            final TextView textView = (TextView)findViewById(R.id.feedbackPriorityTV);
            textView.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.priority) + ": " + announcementObj.feedback_priority);
            textView.setBackgroundColor(Color.parseColor(announcementObj.getFeedbackPriorityBackgroundColorRGB()));
        }

        {
            TextView textView = (TextView) findViewById(R.id.feedbackDueDateTV);

            // Due date line; feedback_is_overdue 1 appends " (Overdue)" and makes that word red
            // and bold.
            if (announcementObj.feedback_due_date != null && announcementObj.feedback_due_date.length() > 0) {
                String dueDateString = "";

                if (announcementObj.feedback_due_date != null && announcementObj.feedback_due_date.length() > 0)
                    dueDateString += ctx.getString(R.string.due_date) + ": " + LeafUtility.convertToSmartDateTime(ctx, announcementObj.feedback_due_date);

                if (announcementObj.feedback_is_overdue == 1)
                    dueDateString += " (" + ctx.getString(R.string.overdue) + ")";

                textView.setText(dueDateString);
                textView.setVisibility(View.VISIBLE);

                if (announcementObj.feedback_is_overdue == 1) {
                    UI.textviewSetColor(textView, getString(R.string.overdue), Color.RED);
                    UI.textviewMakeBold(textView, getString(R.string.overdue));
                }
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }

        {
            TextView textView = (TextView) findViewById(R.id.feedbackTicketNumberTV);
            // Ticket number is shown with its label in bold, and hidden when empty.
            if (announcementObj.feedback_ticket_number != null && announcementObj.feedback_ticket_number.length() > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(getString(R.string.ticket_number) + ": " + announcementObj.feedback_ticket_number);

                UI.textviewMakeBold(textView, getString(R.string.ticket_number));
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }

        // Accepting a job takes precedence over unassigning, and both reuse customBtn, replacing
        // any link button set earlier. Arrival options come from the comma-separated minutes:
        // "15,30" gives two choices, and picking 30 posts "&assign_job=1&arrival_mins=30".
        if (announcementObj.feedback_can_accept_job_text.length() > 0) {
            String jobAcceptText = DbGroup.getIconTitle(ctx, announcementObj.feedback_can_accept_job_text, announcementObj.feedback_can_accept_job_text);

            Button button = (Button) findViewById(R.id.customBtn);
            button.setVisibility(View.VISIBLE);
            button.setText(jobAcceptText);
            button.setBackgroundColor(getColor(R.color.fbblue));
            button.setTextColor(0xffffffff);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> alerttitles = new ArrayList<String>();
                    ArrayList<Runnable> alertclick = new ArrayList<Runnable>();

                    String[] arr = announcementObj.feedback_can_accept_job_arrival_mins.split(",");
                    for (final String min : arr)
                    {
                        alerttitles.add(String.format(getString(R.string.x_mins), min));
                        alertclick.add(new Runnable() {
                            @Override
                            public void run() {
                                post_viewed_get_api("&assign_job=1&arrival_mins=" + min, true, null);
                            }
                        });
                    }

                    UI.showSelectionDialog(ctx, getString(R.string.arrival_time), alerttitles.toArray(new String[0]), alertclick.toArray(new Runnable[0]));
                }
            });
        }
        else if (announcementObj.feedback_can_unassign_job_text.length() > 0) {
            Button button = (Button) findViewById(R.id.customBtn);
            button.setVisibility(View.VISIBLE);
            button.setText(DbGroup.getIconTitle(ctx, announcementObj.feedback_can_unassign_job_text, announcementObj.feedback_can_unassign_job_text));
            // Unassign is drawn grey and posts "&unassign_job=1" with a success toast.
            button.setBackgroundColor(0xff888888);
            button.setTextColor(0xffffffff);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    post_viewed_get_api("&unassign_job=1", true, null);
                }
            });
        }

        __show(R.id.feedbackLL);

        String statusDateString = "";

        // The all-zero SQL datetime means no status date. Otherwise " @ <date>" is appended when
        // the value parses.
        if (!announcementObj.feedback_status_date.equals("0000-00-00 00:00:00")) {
            final Date fbstatusdt = LeafUtility.convertSqlDateTimeToDate(announcementObj.feedback_status_date);

            if (fbstatusdt != null) {
                statusDateString = " @ " + LeafUtility.dateformatter_nicedatetime_withday.format(fbstatusdt);
            }
        }

        // A severity adds a second line under the status.
        if (announcementObj.feedback_severity.length() > 0)
            statusDateString += ("\n" + getString(R.string.severity) + ": " +  announcementObj.getFeedback_severity_translated(ctx));

        __setText(R.id.statusTV, announcementObj.getFeedback_status_translated(ctx) + statusDateString);

        // The resolved or not-resolved question appears only to the submitter when
        // feedback_ask_resolved is 1 and the status is "completed"; both answers ask for
        // confirmation. With feedback_auto_resolved_hours 48 the note gives 48 hours.
        if (announcementObj.byuserid == Settings.userid && announcementObj.feedback_ask_resolved == 1 && announcementObj.feedback_status.equals("completed"))
        {
            __show(R.id.askResolvedRL);
            findViewById(R.id.markResolvedBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    change_feedback_status("resolved", null, true);
                }
            });
            findViewById(R.id.markNotResolvedBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    change_feedback_status("reopen", null, true);
                }
            });

            if (announcementObj.feedback_auto_resolved_hours > 0)
            {
                __show(R.id.autoResolvedDescTV);
                __setText(R.id.autoResolvedDescTV, getString(R.string.feedback_resolved_after_x_hours, "" + announcementObj.feedback_auto_resolved_hours));
            } else {
                __hide(R.id.autoResolvedDescTV);
            }
        }
        else {
            __hide(R.id.askResolvedRL);
        }

        // The submitter has not rated yet and the current status asks for a rating -> popup and rate.
        if (announcementObj.byuserid == Settings.userid && announcementObj.feedback_rating <= 0 && announcementObj.feedback_status.equals(announcementObj.feedback_ask_rating_if_status))
        {
            // A new dialog is made only if none exists or the old one is closed, so repeated
            // redraws don't stack dialogs.
            if (ratingDialog == null || (ratingDialog != null && !ratingDialog.isShowing()))
            {
                ratingDialog = new Dialog(ctx);
                ratingDialog.setCanceledOnTouchOutside(false);
                ratingDialog.setCancelable(true);
                ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ratingDialog.setContentView(R.layout.dialog_feedback_rating);
                ratingDialog.findViewById(R.id.submitbtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final RatingBar rb = (RatingBar)ratingDialog.findViewById(R.id.ratingbar);
                        // A rating of 0 is refused. The float is truncated by the int cast, so 3.5
                        // becomes 3; on success the dialog is dismissed and a thank-you toast is
                        // shown.
                        if (rb.getRating() <= 0)
                        {
                            UI.showMessageBox(ctx, R.string.sorry, R.string.please_rate_1_5, null);
                            return;
                        }

                        change_rating(
                          (int)rb.getRating(),
                          ((TextView)ratingDialog.findViewById(R.id.commentET)).getText().toString(),
                          new Runnable() {
                              @Override
                              public void run() {
                                  if (ratingDialog != null) ratingDialog.dismiss();
                                  F.toast(ctx, R.string.thank_you);
                              }
                            }
                        );
                    }
                });

                ratingDialog.show();
            }
        }

        // Hidden on every call; the branches below decide whether it returns and what it does.
        changeFeedbackStatusBtn = (Button)findViewById(R.id.changeStatusBtn);
        changeFeedbackStatusBtn.setVisibility(View.GONE);

        if (announcementObj.feedback_can_change_status == -99) {
            // -99: a non-submitter who manages the submission group may change the status and summary.
            if (announcementObj.byuserid != Settings.userid
                && Settings.managedgroups.length() > 0
                && F.splitStringToArrayList(Settings.managedgroups).contains("" + announcementObj.togroupid))
            {
                // The promotion changes only the local object; the next server refresh replaces
                // it. managedgroups is split and matched as a string, so "3,7" matches togroupid
                // 7.
                announcementObj.feedback_can_change_status = 1;
                announcementObj.feedback_can_change_summary = 1;
            }
        }

        // Mark-as-resolved takes precedence over the general change button.
        if (announcementObj.feedback_can_mark_resolved == 1) {
            changeFeedbackStatusBtn.setVisibility(View.VISIBLE);
            changeFeedbackStatusBtn.setText(R.string.mark_as_resolved);
            changeFeedbackStatusBtn.setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View v) {
                    change_feedback_status("resolved", null, true);
                }
            });
        }
        else if ((announcementObj.feedback_can_change_status == 1 || 
                  announcementObj.feedback_can_change_severity == 1 ||
                  announcementObj.feedback_can_change_summary == 1) &&
                  ((announcementObj.feedback_status_available != null && announcementObj.feedback_status_available.length > 0) ||
                   (announcementObj.feedback_severity_available != null && announcementObj.feedback_severity_available.length > 0)))
        {
            // The change button needs a permission flag and at least one non-empty options array.
            changeFeedbackStatusBtn.setVisibility(View.VISIBLE);
            changeFeedbackStatusBtn.setText(R.string.change);
            changeFeedbackStatusBtn.setOnClickListener(new View.OnClickListener()  {

                // The form items are fields of this listener so the save handler can read them;
                // they are set again each time the dialog opens.
                private SpinnerFormItem statusFI, severityFI;
                private EditTextFormItem summaryET;

                @Override
                public void onClick(View v) {

                    final Dialog dialog = new Dialog(ctx);

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(true);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_normal_with_topbtn);

                    ((TextView)dialog.findViewById(R.id.titletv)).setText(R.string.change);

                    final LinearLayout mainContent = (LinearLayout)dialog.findViewById(R.id.mainContent);

                    // Severity options are translated through a throwaway DbAnnouncement.
                    // selectedValue starts as the raw current value and becomes its translation
                    // when found, so with options ["low","high"] and current "high" the spinner
                    // preselects translated "high".
                    if (announcementObj.feedback_can_change_severity == 1 &&
                       (announcementObj.feedback_severity_available != null && announcementObj.feedback_severity_available.length > 0))
                    {
                        String selectedValue = announcementObj.feedback_severity;
                        String[] severity_options = new String[announcementObj.feedback_severity_available.length];
                        for (int i=0; i<announcementObj.feedback_severity_available.length; i++)
                        {
                            DbAnnouncement flexUI = new DbAnnouncement();
                            flexUI.feedback_severity = announcementObj.feedback_severity_available[i];
                            severity_options[i] = flexUI.getFeedback_severity_translated(ctx);
                            if (selectedValue.equals(announcementObj.feedback_severity_available[i]))
                                selectedValue = severity_options[i];
                        }

                        mainContent.addView((severityFI = new SpinnerFormItem(ctx, mainContent, getString(R.string.severity), null, severity_options, selectedValue)).toView());
                    }

                    if (announcementObj.feedback_can_change_summary == 1)
                    {
                        mainContent.addView((summaryET = new EditTextFormItem(ctx, mainContent, getString(R.string.feedback_summary_findings), getString(R.string.visible_to_resident), announcementObj.feedback_summary)).toView());
                    }

                    if (announcementObj.feedback_can_change_status == 1 &&
                       (announcementObj.feedback_status_available != null && announcementObj.feedback_status_available.length > 0))
                    {
                        // Same preselection for status, using the translated status text.
                        String selectedValue = announcementObj.feedback_status;
                        String[] status_options = new String[announcementObj.feedback_status_available.length];
                        for (int i=0; i<announcementObj.feedback_status_available.length; i++)
                        {
                            DbAnnouncement flexUI = new DbAnnouncement();
                            flexUI.feedback_status = announcementObj.feedback_status_available[i];
                            status_options[i] = flexUI.getFeedback_status_translated(ctx);
                            if (selectedValue.equals(announcementObj.feedback_status_available[i]))
                                selectedValue = flexUI.getFeedback_status_translated(ctx);
                        }
                        mainContent.addView((statusFI = new SpinnerFormItem(ctx, mainContent, getString(R.string.status), null, status_options, selectedValue)).toView());
                    }


                    dialog.findViewById(R.id.topRightBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Values for which the user has no permission stay "". The spinner
                            // position maps back to the raw value at the same index of the
                            // available array.
                            String _summary = "";
                            if (announcementObj.feedback_can_change_summary == 1)
                                _summary = summaryET.getValue();

                            String feedback_status = "";
                            if (announcementObj.feedback_can_change_status == 1 && statusFI != null) {
                                feedback_status = announcementObj.feedback_status_available[statusFI.getSpinner().getSelectedItemPosition()];
                            }

                            String _severity = "";
                            if (announcementObj.feedback_can_change_severity == 1) {
                                _severity = announcementObj.feedback_severity_available[severityFI.getSpinner().getSelectedItemPosition()];
                            }

                            // close the dialog when nothing changed
                            if (feedback_status.equals(announcementObj.feedback_status) &&
                                _summary.equals(announcementObj.feedback_summary) &&
                                _severity.equals(announcementObj.feedback_severity)) {
                                // Comparison uses raw values. For example, with no status
                                // permission feedback_status stays "", which differs from a
                                // non-empty current status, so the request is still sent.
                                dialog.dismiss();
                                return;
                            }

                            // if new is "completed" and summary is not provided.
                            if (announcementObj.feedback_summary_required_if_completed && feedback_status.equals("completed") && _summary.length() == 0) {
                                UI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.all_fields_required), null);
                                return;
                            }

                            // feedback_summary is always sent; severity is added only when
                            // permitted and non-empty. No confirmation is asked, the two-argument
                            // path shows a success toast, and the dialog closes only on success.
                            String extraparam = "&feedback_summary=" + F.urlEncode(_summary);

                            if (announcementObj.feedback_can_change_severity == 1 && _severity.length() > 0) {
                                extraparam += ("&feedback_severity=" + F.urlEncode(_severity));
                            }

                            change_feedback_status(feedback_status, extraparam, new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog != null) dialog.dismiss();
                                }
                            }, false);
                        }
                    });

                    dialog.show();
                }
            });
        }


        // The summary block is hidden when there is no summary text, no edit permission and no
        // photos, where an empty value or "[]" both count as no photos.
        if (announcementObj.feedback_summary.length() <= 0 && announcementObj.feedback_can_change_summary != 1
            && (announcementObj.feedback_summary_filename.length() <= 0 || announcementObj.feedback_summary_filename.equals("[]")))
        {
            __hide(R.id.summaryLL);
        } else {
            __show(R.id.summaryLL);
            // "-" stands in for an empty summary so the block isn't blank when it is shown for its
            // photos or for editing.
            __setText(R.id.summaryTV, announcementObj.feedback_summary.length() > 0 ? announcementObj.feedback_summary : "-");

            // When the change button is showing and the summary can be edited, the button turns
            // INVISIBLE, keeping its space, and the edit button beside the summary fires it
            // through performClick.
            if (announcementObj.feedback_can_change_summary == 1 && changeFeedbackStatusBtn != null && changeFeedbackStatusBtn.getVisibility() == View.VISIBLE)
            {
                changeFeedbackStatusBtn.setVisibility(View.INVISIBLE);
                final Button editSummaryBtn = (Button)findViewById(R.id.editSummaryBtn);
                editSummaryBtn.setVisibility(View.VISIBLE);
                editSummaryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (changeFeedbackStatusBtn != null && changeFeedbackStatusBtn.getVisibility() != View.GONE)
                            changeFeedbackStatusBtn.performClick();
                    }
                });

                // After layout the label's right padding becomes the edit button width plus 30 px,
                // so a 120 px button gives 150 and the text stays clear of the button.
                UI.onSizeReady(ctx, editSummaryBtn, new LeafUI.SizeReadyCallback() {
                    @Override
                    public void sizeReady(View editSummaryBtn) {
                        final TextView summaryLabelTV = (TextView)findViewById(R.id.summaryLabelTV);
                        int b = summaryLabelTV.getPaddingBottom();
                        summaryLabelTV.setPadding(summaryLabelTV.getPaddingLeft(), summaryLabelTV.getPaddingTop(), findViewById(R.id.editSummaryBtn).getWidth() + 30, b);
                    }
                });
            } else {
                __hide(R.id.editSummaryBtn);
            }

            // Summary photos are a JSON array of objects with filename and caption. A parse error
            // is printed and leaves the list cleared.
            if (announcementObj.feedback_summary_filename.length() > 0 && !announcementObj.feedback_summary_filename.equals("[]"))
            {
                ((LinearLayout)findViewById(R.id.summaryPhotoLL)).removeAllViews();

                try {
                    final JSONArray files = new JSONArray(announcementObj.feedback_summary_filename);
                    if (files.length() > 0)
                    {
                        __show(R.id.summaryPhotoHorizontalScrollView);
                        for (int i=0; i<files.length(); i++)
                        {
                            final JSONObject o = files.getJSONObject(i);
                            addSummaryPhotoView(o.getString("filename"), o.getString("caption"));
                        }
                    } else {
                        __hide(R.id.summaryPhotoHorizontalScrollView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                __hide(R.id.summaryPhotoHorizontalScrollView);
            }


            // Each choice deletes the previous temp file and makes a new target before starting
            // the gallery or camera; the result comes back through onActivityResult.
            if (announcementObj.feedback_can_upload_summary_photo == 1) {
                __show(R.id.addSummaryPhotoTV);
                findViewById(R.id.addSummaryPhotoTV).setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        String[] alerttitles = {getString(R.string.choose_photo), getString(R.string.take_photo)};
                        Runnable[] alertclick = {
                            new Runnable() { @Override public void run() {
                                if (currentNewSummaryPhotoFile != null && currentNewSummaryPhotoFile.exists())
                                    currentNewSummaryPhotoFile.delete();
                                currentNewSummaryPhotoFile = getNewTempCameraFile();
                                __getGalleryPhoto();
                            }},
                            new Runnable() { @Override public void run() {
                                if (currentNewSummaryPhotoFile != null && currentNewSummaryPhotoFile.exists())
                                    currentNewSummaryPhotoFile.delete();
                                currentNewSummaryPhotoFile = getNewTempCameraFile();
                                __getCameraPhoto(currentNewSummaryPhotoFile);
                            }},
                        };
                        int[] icons = {R.drawable.select_gallery, R.drawable.select_camera};
                        UI.showSelectionDialog(ctx, null, alerttitles, alertclick, icons);
                    }
                });
            } else {
                __hide(R.id.addSummaryPhotoTV);
                findViewById(R.id.addSummaryPhotoTV).setOnClickListener(null);
            }
        }

        // Job-scope section. Its button sets refreshOnResume, so coming back from the internal
        // browser triggers a quiet refresh.
        if (announcementObj.feedback_job_scope_title.length() > 0) {
            __show(R.id.jobScopeLL);
            __setText(R.id.jobScopeTitleTV, announcementObj.feedback_job_scope_title);

            if (announcementObj.feedback_job_scope_text.length() > 0) {
                __show(R.id.jobScopeDescTV);
                __setText(R.id.jobScopeDescTV, announcementObj.feedback_job_scope_text);
            } else {
                __hide(R.id.jobScopeDescTV);
            }

            if (announcementObj.feedback_job_scope_button_text.length() > 0 && announcementObj.feedback_job_scope_button_url.length() > 0) {
                __show(R.id.manageJobScopeBtn);
                __setText(R.id.manageJobScopeBtn, announcementObj.feedback_job_scope_button_text);
                findViewById(R.id.manageJobScopeBtn).setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        refreshOnResume = true;
                        // The button URL is passed through F.getCloudAppLoginUrl before it goes to
                        // the internal browser.
                        String theURL = F.getCloudAppLoginUrl(ctx, announcementObj.feedback_job_scope_button_url);
                        F.openURLWithInternalBrowser(ctx, theURL, true, null);
                    }
                });
            } else {
                __hide(R.id.manageJobScopeBtn);
            }


        } else {
            __hide(R.id.jobScopeLL);
        }


        // The change-category entry is removed before it is added again, so only one remains.
        // Titles follow entrySet order; keys are the category ids that get posted.
        if (announcementObj.feedback_categories_change != null && announcementObj.feedback_categories_change.size() > 0)
        {
            // setup right side menu
            if (rightmenu == null)
                rightmenu = new RightSideMenu(1, ctx);

            rightmenu.removeItem(getString(R.string.change_category));

            rightmenu.addItem(new RightSideMenuItem(getString(R.string.change_category), R.drawable.icon_folder, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightmenu.hide();

                    String[] cattitles = new String[announcementObj.feedback_categories_change.size()];
                    final Runnable[] catfuncs = new Runnable[announcementObj.feedback_categories_change.size()];

                    int index = 0;
                    for (final Map.Entry<String, String> entry : announcementObj.feedback_categories_change.entrySet())
                    {
                        cattitles[index] = entry.getValue();
                        catfuncs[index] = new Runnable() {
                            // Each runnable keeps its own entry key, so the id picked matches the
                            // title at the same index.
                            String newCatId = entry.getKey();
                            @Override
                            public void run()  {
                                change_feedback_category(newCatId);
                            }
                        };
                        index++;
                    }

                    UI.showSelectionDialog(ctx, getString(R.string.change_category), cattitles, catfuncs);
                }
            }));

            rightmenu.updateMenu();
        }
        else {
            // Without categories any earlier change-category entry is removed.
            if (rightmenu != null)
                rightmenu.removeItem(getString(R.string.change_category));
        }
    }

    /**
     * Renders flexible_ui_items, a JSON array. Only items with io "output" and type "text" produce
     * a view; others are skipped. A parse error after the container was cleared and shown leaves
     * it with whatever was added so far.
     */
    private void updateFlexibleUI()
    {
        if (announcementObj == null) {
            ((LinearLayout)findViewById(R.id.flexibleUILL)).removeAllViews();
            __hide(R.id.flexibleUILL);
            return;
        }

        final LinearLayout ll = (LinearLayout)findViewById(R.id.flexibleUILL);
        F.log("announcementObj.flexible_ui_items.length()=" + announcementObj.flexible_ui_items.length());
        F.log("announcementObj.flexible_ui_items=" + announcementObj.flexible_ui_items);
        if (announcementObj.flexible_ui_items.length() > 0)
        {
            ll.removeAllViews();
            ll.setVisibility(View.VISIBLE);

            try {
                final JSONArray ja = new JSONArray(announcementObj.flexible_ui_items);
                ArrayList<DbAnnouncement.FlexibleUIItem> flexibleUiItems = DbAnnouncement.FlexibleUIItem.fromJsonArray(ja);
                F.log("flexibleUiItems arraylist size=" + flexibleUiItems.size());
                if (flexibleUiItems.size() > 0)
                {
                    for (DbAnnouncement.FlexibleUIItem flexitem : flexibleUiItems)
                    {
                        // case #1: output + text
                        if (flexitem.io.equals("output") && flexitem.type.equals("text"))
                        {
                            View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_flexible_ui_text_output, ll, false);
                            ((TextView)v.findViewById(R.id.flexTitleTV)).setText(flexitem.getTitle(ctx));

                            final TextView tvContent = (TextView)v.findViewById(R.id.flexContentTV);
                            // Linkify the contents.
                            if (flexitem.auto_link) {
                                SpannableString s = new SpannableString(flexitem.getContent(ctx));
                                int mask = Linkify.ALL;
                                Linkify.addLinks(s, mask);
                                tvContent.setAutoLinkMask(-1);
                                tvContent.setText(s);
                                // makes the links clickable
                                tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                            } else {
                                tvContent.setText(flexitem.getContent(ctx));
                            }

                            ll.addView(v);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ll.removeAllViews();
            ll.setVisibility(View.GONE);
        }
    }

    /**
     * Both overloads build "&feedback_status=<encoded>" plus extraparam, so "resolved" gives
     * "&feedback_status=resolved". Confirmation is optional, and the runnable runs only after a
     * successful response.
     */
    private void change_feedback_status(final String newstatus, Runnable runnable, boolean askConfirmation)
    {
        change_feedback_status(newstatus, "", runnable, askConfirmation);
    }

    private void change_feedback_status(final String newstatus, final String extraparam, final Runnable runnable, boolean askConfirmation)
    {
        if (askConfirmation)
        {
            UI.showPrompt(ctx, R.string.confirmation, R.string.are_you_sure, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String apiURL_change_status = "&feedback_status=" + F.urlEncode(newstatus) + extraparam;
                    post_viewed_get_api(apiURL_change_status, runnable);
                }
            }, null);
        } else {
            final String apiURL_change_status = "&feedback_status=" + F.urlEncode(newstatus) + extraparam;
            post_viewed_get_api(apiURL_change_status, runnable);
        }
    }

    private void change_feedback_category(final String newCatId)
    {
        // The category id is URL-encoded and posted with a success toast; nothing runs afterwards.
        final String apiURL_change_category = "&id_feedback_category=" + F.urlEncode(newCatId);
        post_viewed_get_api(apiURL_change_category, null);
    }

    private void change_rating(int rating, String comment, Runnable runnable)
    {
        // Rating 4 with comment "ok" gives "&feedback_rating=4&feedback_rating_comment=ok".
        final String apiURL_change_rating = "&feedback_rating=" + rating + "&feedback_rating_comment=" + F.urlEncode(comment);
        post_viewed_get_api(apiURL_change_rating, runnable);
    }

    /**
     * The two-argument form always shows the success toast.
     */
    private void post_viewed_get_api(String extraparams, Runnable runnable)
    {
        post_viewed_get_api(extraparams, true, runnable);
    }

    /**
     * Central poster for feedback actions. It does nothing when announcementid is 0 (calendar
     * mode). A leading "&" is added if missing, so "" yields "announcementid=42&". The response is
     * ignored once the page has finished; old instances and a missing announcement are dropped
     * after the indicator is hidden. Success refreshes, optionally toasts and runs the runnable;
     * failure goes to popupError.
     */
    private void post_viewed_get_api(String extraparams, final boolean toastSuccess, final Runnable runnable)
    {
        if (announcementid == 0) return;

        __showLoadingIndicator(false);
        final int thisInstanceId = instanceId;

        if (!extraparams.startsWith("&")) extraparams = "&" + extraparams;

        final String apiURL = "announcementid=" + announcementid + extraparams;
        API.postAsync(ctx, "announcement/viewed-get.php", apiURL, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse r) {

                boolean isOldInstance = instanceId != thisInstanceId;
                if (ctx == null || finished)
                    return;
                __hideLoadingIndicator();

                if (isOldInstance || announcementObj == null) return;
                if (r.ok()) {
                    viewedGetAPISuccess(r);
                    if (toastSuccess) F.toast(ctx, R.string.saved);
                    if (runnable != null) runnable.run();
                } else {
                    r.popupError(ctx);
                }
            }
        });
    }


    /**
     * Optimistic like toggle. A null tag means no server state yet, and 2 means a post is pending;
     * both return. Tag 1 unlikes, anything else likes, and the count and colour change at once;
     * for example 5 liked becomes 4 grey and posts like=0. sync false only redraws and is used to
     * roll back.
     */
    private void toggle_like(boolean sync)
    {
        final ImageButton ib = (ImageButton)findViewById(R.id.newsLikeBtn);
        if (ib.getTag() == null) return;
        if (ib.getTag().toString().equals("2")) return; // API post pending

        int _actionlike;
        if (ib.getTag().toString().equals("1")) // liked
            _actionlike = 0;
        else
            _actionlike = 1;

        // update the UI right away
        if (_actionlike == 0)
        {
            announcementObj.likecount--;
            LeafUI.setImageButtonBlackAndWhite((ImageButton) findViewById(R.id.newsLikeBtn), true);
            if (announcementObj.likecount == 0)
                ((TextView) findViewById(R.id.newsLikeCountTV)).setText("");
            else
                ((TextView) findViewById(R.id.newsLikeCountTV)).setText("" + announcementObj.likecount);
        }
        else
        {
            announcementObj.likecount++;
            LeafUI.setImageButtonBlackAndWhite((ImageButton) findViewById(R.id.newsLikeBtn), false);
            ((TextView) findViewById(R.id.newsLikeCountTV)).setText("" + announcementObj.likecount);
        }

        if (!sync)
            return;


        // disable the button first
        ib.setTag(2); // API post pending

        // need to post to server
        final int thisInstanceId = instanceId;
        final int _actionlike_copy = _actionlike;

        API.postAsync(ctx, "announcement/like-announcement.php", "like=" + _actionlike + "&annid=" + announcementid, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse r) {
                if (ctx == null) return;//activity finished.

                boolean isOldInstance = instanceId != thisInstanceId;

                if (isOldInstance) return;//old instance

                // The tag first takes the new state. On ok, updateLikeUI overwrites it from the
                // server. On error, toggle_like(false) reads that new state and reverses the count
                // and colour, then the tag returns to the previous state.
                if (_actionlike_copy == 0)
                    ib.setTag(0); // not liked
                else
                    ib.setTag(1); // liked

                if (r.ok())
                {
                    updateLikeUI(r.obj);
                }
                else {
                    r.toastError(ctx);

                    toggle_like(false);
                    if (_actionlike_copy == 0)
                        ib.setTag(1); // liked
                    else
                        ib.setTag(0); // not liked
                }
            }
        });
    }


    /* onResume () */
    @Override
    public void onResume() {
        // resumeCount comes from the base activity; from the second resume on, the unread chat
        // count is refreshed and a pending refreshOnResume is handled once.
        super.onResume();

        // from the 2nd resume on, refresh the chat count and, if requested, the news page.
        if (resumeCount > 1)
        {
            refreshUnreadChatCount();

            if (refreshOnResume) {
                refreshOnResume = false;
                post_viewed_get_api("", false, null);
            }
        }
    }


    /**
     * Ignored unless the window is active; a "newannouncement" notification refreshes the unread
     * chat badge.
     */
    @Override
    public void onNotified(final String notificationtype, JSONObject j) {
        if (!windowActive) return;

        if (notificationtype.equals("newannouncement"))
        {
            refreshUnreadChatCount();
        }
    }




    /**
     * Group chat takes precedence. Its label is the button text, else "contact <role>", else the
     * default, and a tap opens NewsChatActivity for this id. Otherwise a direct chat with the
     * author appears when chat is enabled, the author isn't the current user and byuserid is
     * positive; otherwise the button is hidden.
     */
    private void refreshChatBtn()
    {
        if (announcementObj.group_chat_enabled == 1) {
            findViewById(R.id.newsChatBtn).setVisibility(View.VISIBLE);
            if (announcementObj.group_chat_button_text.length() > 0) {
                ((TextView) findViewById(R.id.newsChatBtn)).setText(announcementObj.group_chat_button_text);
            } else if (announcementObj.group_chat_with_role.length() > 0) {
                ((TextView) findViewById(R.id.newsChatBtn)).setText(getString(R.string.contact_x, announcementObj.group_chat_with_role));
            } else {
                ((TextView) findViewById(R.id.newsChatBtn)).setText(R.string.feedback_groupchat);
            }

            findViewById(R.id.newsChatBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent newsChatIntent = new Intent(ctx, NewsChatActivity.class);
                        newsChatIntent.putExtra("announcementid", announcementObj.announcementid);
                        newsChatIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        ctx.startActivity(newsChatIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            refreshUnreadChatCount();
        }
        else if (announcementObj.chat_enabled == 1 && announcementObj.byuserid != Settings.userid && announcementObj.byuserid > 0) {
            findViewById(R.id.newsChatBtn).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.newsChatBtn)).setText(String.format(getString(R.string.contact_x), announcementObj.user.name));
            findViewById(R.id.newsChatBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat starts with a "regarding <title>" text followed by a space and a
                    // newline.
                    F.openChatActivity(ctx, announcementObj.byuserid, false, String.format(getString(R.string.regarding_newstitle), announcementObj.title) + " \n", false);
                }
            });
        }
        else {
            findViewById(R.id.newsChatBtn).setVisibility(View.GONE);
        }

    }

    /**
     * The badge shows only for group chat with a positive unread count.
     */
    private void refreshUnreadChatCount()
    {
        if (announcementObj != null && announcementObj.group_chat_enabled == 1) {
            int unreadChatCount = announcementObj.getUnreadChatCount(ctx);
            if (unreadChatCount > 0) {
                findViewById(R.id.newsChatUnreadCountTV).setVisibility(View.VISIBLE);
                __setText(R.id.newsChatUnreadCountTV, "" + unreadChatCount);
            } else {
                findViewById(R.id.newsChatUnreadCountTV).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.newsChatUnreadCountTV).setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // __onBackPressedBehaviors returning false means the press was already handled.
        if (!__onBackPressedBehaviors())
            return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The temp summary photo lives only as long as this page; a recreated page keeps it, as
        // the camera may have written it for the new one.
        if (!isChangingConfigurations() && currentNewSummaryPhotoFile != null && currentNewSummaryPhotoFile.exists())
            currentNewSummaryPhotoFile.delete();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reuses processIntent; its instanceId bump makes pending callbacks of the previous item
        // drop their UI work.
        processIntent(intent, true);
    }

    /**
     * Only onPageSelected matters; it records the index and refreshes the bullets.
     */
    private ViewPager.OnPageChangeListener awesomeOnchange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {}
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageSelected(int position) {
            currNewsImgIndex = position;
            updateGalleryCountTv();
        }
    };

    /**
     * Bullets show only for two or more images; three images with the second selected call
     * LeafUI.getBullet(3, 1).
     */
    private void updateGalleryCountTv()
    {
        if (newsimages != null && newsimages.size() > 1)
        {
            findViewById(R.id.newscounttv).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.newscounttv)).setText(LeafUI.getBullet(newsimages.size(), currNewsImgIndex));
        }
        else {
            findViewById(R.id.newscounttv).setVisibility(View.GONE);
        }
    }

    /**
     * Handles the like and list buttons; the list needs announcementObj, which is null in calendar
     * mode or before loading.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.newsLikeBtn)
            toggle_like(true);
        else if (v.getId() == R.id.news_list) {
            if (announcementObj == null) return;//the content is not updated.
            Intent i = new Intent(ctx, NewsListActivity.class);
            i.putExtra("groupid", announcementObj.togroupid);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    }

}
