/*
 * Lists calendar events from the local database in two tabs, upcoming and past, each filling its
 * own container page by page as the scroll view nears the bottom. Per-tab state lives in four maps
 * keyed by Tab: the next page index, the last month-year header written, the highest event id seen
 * and whether another page exists. A tab's first visit loads one page and records the highest id
 * in its query. reload_if_has_new_calendar_events then looks for ids above that, and on a hit
 * resetUI clears both tabs and replays the current tab's click. That check runs after the server
 * refresh, on resume and on newcalendarevent notifications.
 */
package com.leaf.app;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CalendarListActivity extends LeafActivity {
    // ========================================================================================================================
    // MAIN
    // ========================================================================================================================

    public static CalendarListActivity instance = null;

    // ========================================================================================================================
    // ATTRIBUTES
    // ========================================================================================================================

    private Tab currentTab;
    /**
     * Index of the next page to read for each tab; page k covers rows itemsPerPage*k through
     * itemsPerPage*(k+1)-1 of the tab's query.
     */
    private LinkedHashMap<Tab, Integer> currPage;
    /**
     * Label of the last month header added to each tab's container. The empty starting value means
     * the first row always gets a header.
     */
    private LinkedHashMap<Tab, String> currMonthYear;
    /**
     * Highest calendareventid seen in each tab. Zero means the tab has not loaded since the last
     * reset, which is what lets load_old_calendar_events run a first load.
     */
    private LinkedHashMap<Tab, Integer> lastLoadedCalEventId;
    /**
     * Whether rows exist past the loaded pages. It is cleared before each load-more, so repeated
     * near-bottom callbacks start only one load.
     */
    private LinkedHashMap<Tab, Boolean> hasnextpage;
    private ViewFlipper viewflipper;
    /**
     * Set in setupPage before the first tab click, because the LIMIT arithmetic in every load
     * multiplies by it.
     */
    private int itemsPerPage = 0;

    // enum for tabs
    private enum Tab {
        Upcoming, Past
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);

        // The maps start empty, and each tab's entries are created on its first click.
        currPage = new LinkedHashMap<CalendarListActivity.Tab, Integer>();
        lastLoadedCalEventId = new LinkedHashMap<CalendarListActivity.Tab, Integer>();
        hasnextpage = new LinkedHashMap<CalendarListActivity.Tab, Boolean>();
        currMonthYear = new LinkedHashMap<CalendarListActivity.Tab, String>();

        setContentView(R.layout.layout_calendarlist);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.calendar_event);
        __delaySetupPage();
    }

    // ========================================================================================================================
    // PAGE SETTINGS
    // ========================================================================================================================

    @Override
    protected void setupPage() {

        viewflipper = ((ViewFlipper) findViewById(R.id.view_flipper));

        // upcoming tab
        findViewById(R.id.upcomingtab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab already shown does nothing; resetUI sets currentTab to null to
                // get past this check.
                if (currentTab == Tab.Upcoming) return;
                currentTab = Tab.Upcoming;
                viewflipper.setDisplayedChild(0);
                UI.setTabSelected(ctx, R.id.upcomingtab, true);
                UI.setTabSelected(ctx, R.id.pasttab, false);

                // A missing entry marks a tab not shown since the last reset, so all four maps get
                // their starting values before the load unboxes them.
                if (lastLoadedCalEventId.get(currentTab) == null) {
                    lastLoadedCalEventId.put(currentTab, 0);
                    currPage.put(currentTab, 0);
                    hasnextpage.put(currentTab, false);
                    currMonthYear.put(currentTab, "");
                }
                // The load runs first so lastLoadedCalEventId holds the highest id in this tab's
                // query. The reload check then only reacts to events newer than that.
                load_old_calendar_events(false);
                reload_if_has_new_calendar_events();
                // Each tab switch returns to the top, since both tabs share one scroll view.
                scrollTop();
            }
        });

        // past tab
        findViewById(R.id.pasttab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == Tab.Past) return;
                currentTab = Tab.Past;
                viewflipper.setDisplayedChild(1);
                UI.setTabSelected(ctx, R.id.upcomingtab, false);
                UI.setTabSelected(ctx, R.id.pasttab, true);

                if (lastLoadedCalEventId.get(currentTab) == null) {
                    lastLoadedCalEventId.put(currentTab, 0);
                    currPage.put(currentTab, 0);
                    hasnextpage.put(currentTab, false);
                    currMonthYear.put(currentTab, "");
                }
                // Same order as the upcoming tab: load first so the id check compares against this
                // tab's highest id.
                load_old_calendar_events(false);
                reload_if_has_new_calendar_events();
                scrollTop();
            }
        });

        // Must run before the click below, which performs the first load.
        itemsPerPage = UI.getItemsPerPage(ctx, 45);
        // Shows the upcoming tab and runs its first load.
        findViewById(R.id.upcomingtab).performClick();

        // scrollview
        ((MyScrollView) findViewById(R.id.innerSV)).setHideNonVisibleImages(true);
        ((MyScrollView) findViewById(R.id.innerSV)).setAlmostScrolledBottomRunnable(new Runnable() {
            @Override
            public void run() {
                // The check and the clear happen under the activity lock, so two near-bottom
                // callbacks cannot both start a load for the same page.
                synchronized (ctx) {
                    if (hasnextpage.get(currentTab)) {
                        hasnextpage.put(currentTab, false);
                        load_old_calendar_events(true);
                    }
                }
            }
        });

        // first refresh
        __showWindowTitleLoading(true);
        // Fetches events from the server, then checks the database for ids above those already
        // shown; the callback does nothing once the activity is finished.
        API.refreshCalendarEventAsync(ctx, new Runnable() {
            @Override
            public void run() {
                if (ctx == null || finished) return;
                __showWindowTitleLoading(false);
                reload_if_has_new_calendar_events();
            }
        });

    }

    /**
     * Posted to the view's queue so the scroll runs after the pending layout of added or removed
     * rows.
     */
    private void scrollTop() {
        ((MyScrollView) findViewById(R.id.innerSV)).post(new Runnable() {
            @Override
            public void run() {
                ((MyScrollView) findViewById(R.id.innerSV)).fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    // ========================================================================================================================
    // CONTENT LOADER
    // ========================================================================================================================

    private String getSqlQuery(String extraAndWhereClause) {
        // Builds the tab's query over events joined to their group. extraAndWhereClause must be
        // empty or start with AND, and today's date comes from the device clock.
        Calendar c = Calendar.getInstance();
        String today = LeafUtility.dateformatter_sqldate.format(c.getTime());
        String sql = "SELECT * FROM calendar_event AS ce, groups g " +
                "WHERE ce.togroupid = g.groupid " + extraAndWhereClause + " ";

        // Upcoming keeps events that start today or later, or whose end date is set and not yet
        // past, earliest first. Past keeps events that started today or earlier, or whose end date
        // is on or before today, newest first. So an event starting today appears in both tabs,
        // and a stored empty or text null end date counts as no end date.
        if (currentTab == Tab.Upcoming) {
            sql += " AND (ce.start_date >= date('" + today + "') OR (ce.end_date <> 'null' AND ce.end_date <> '' AND ce.end_date >= date('" + today + "') )) " +
                    "ORDER BY ce.start_date ASC, ce.start_time ASC";
        } else {
            sql += " AND (ce.start_date <= date('" + today + "') OR (ce.end_date <> 'null' AND ce.end_date <> '' AND ce.end_date <= date('" + today + "') )) " +
                    "ORDER BY ce.start_date DESC, ce.start_time DESC";
        }

        return sql;
    }

    /**
     * Appends one page of the current tab's query to its container. With isLoadMore false it runs
     * only while the tab's last id is zero, and it replaces whatever the container holds. With
     * true it adds the next page. Afterwards it advances currPage, then probes the following page
     * to set hasnextpage and show the load-more row.
     */
    private void load_old_calendar_events(boolean isLoadMore) {
        // Revisiting a loaded tab keeps its rows; only resetUI, by clearing the maps, makes the
        // next visit load again.
        if (!isLoadMore && lastLoadedCalEventId.get(currentTab) != 0) return;

        DB db = DB.getInstance(ctx);
        LinearLayout contentContainer = (LinearLayout) findViewById(currentTab == Tab.Upcoming ? R.id.upcomingcontent : R.id.pastcontent);

        try {
            db.beginTransaction(false);

            String sql = getSqlQuery("");
            int page = currPage.get(currentTab);
            // With 10 items per page, page 0 reads LIMIT 0, 10 and page 2 reads LIMIT 20, 10.
            Cursor cr = db.rawQuery(sql + " LIMIT " + (itemsPerPage * page) + ", " + itemsPerPage);

            if (cr.getCount() > 0) {
                // not loadmore, clear the container
                if (!isLoadMore) {
                    // A first load removes any earlier rows, including an empty-result row.
                    contentContainer.removeAllViews();
                } else {
                    // loadmore, remove loadmore textview & none at the monent
                    __removeLoadMoreTextView(contentContainer);
                    // The load-more and empty rows are removed before new rows go in, so they do
                    // not stay above the new rows.
                    __removeNoneAtTheMomentTextView(contentContainer);
                }

                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    /* {{{ Month Year */
                    String date = cr.getString(cr.getColumnIndex("start_date"));
                    Date d = LeafUtility.convertStringToDate(date, "yyyy-MM-dd");
                    String thisMonthYear = LeafUtility.dateformatter_nicemonthyear.format(d);
                    // Rows arrive sorted by start date, so comparing with the last header adds one
                    // header per month. The value persists across pages, so a month split over two
                    // pages gets only one header.
                    if (!currMonthYear.get(currentTab).equals(thisMonthYear)) {
                        currMonthYear.put(currentTab, thisMonthYear);
                        __addDarkGrayTitleTextView(contentContainer, thisMonthYear);
                    }
                    /* }}} */

                    // last calender event id
                    int calendareventid = cr.getInt(cr.getColumnIndex("calendareventid"));
                    // Keeps the maximum rather than the last id read, because rows are sorted by
                    // date, not by id.
                    if (calendareventid > lastLoadedCalEventId.get(currentTab)) lastLoadedCalEventId.put(currentTab, calendareventid);

                    // generate calendar event item
                    View rowview = generateCalEventItem(cr);
                    contentContainer.addView(rowview);

                    cr.moveToNext();
                }

            } else { // no results
                // On a first load with no matches, the container holds only this row.
                __addNoneAtTheMomentTextView(contentContainer);
            }


            cr.close();

            // On a first load, take the highest id across all pages of this tab, so events on
            // pages not yet loaded do not count as new.
            if (!isLoadMore) {
                // Wraps the full query without LIMIT, so MAX sees every row the tab could show.
                Cursor crMax = db.rawQuery("SELECT MAX(calendareventid) FROM (" + sql + ")");
                if (crMax.moveToFirst() && crMax.getInt(0) > lastLoadedCalEventId.get(currentTab)) lastLoadedCalEventId.put(currentTab, crMax.getInt(0));
                crMax.close();
            }
            // The page index advances even when the page came back empty.
            currPage.put(currentTab, page + 1);

            // sql with limit one page ahead
            hasnextpage.put(currentTab, false);

            // With 10 per page after loading page 0, currPage is 1 and this reads LIMIT 10, 10.
            // Any row sets hasnextpage and adds the load-more row, which the next load removes.
            Cursor cr2 = db.rawQuery(sql + " LIMIT " + (itemsPerPage * currPage.get(currentTab)) + ", " + itemsPerPage);
            if (cr2.getCount() > 0) {
                hasnextpage.put(currentTab, true);
                __addLoadMoreTextView(contentContainer);
            }
            cr2.close();

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }


    }


    /**
     * Builds one row from the cursor's current position. The event id becomes the view tag, which
     * the click listener and onResume read back.
     */
    private View generateCalEventItem(Cursor cr) {

        // group id
        int togroupid = cr.getInt(cr.getColumnIndex("togroupid"));

        // calendar event id
        int calendareventid = cr.getInt(cr.getColumnIndex("calendareventid"));

        // parent container to get the item
        LinearLayout contentContainer = (LinearLayout) findViewById(
                currentTab == Tab.Upcoming ?
                        R.id.upcomingcontent : R.id.pastcontent);

        TextAndThumbnailView rowui = new TextAndThumbnailView(ctx, contentContainer);

        rowui.setTag(calendareventid);
        rowui.setBorderBtm(false);
        rowui.getLeftImageView().checkScrollViewPositionBeforeFirstRegen((MyScrollView) findViewById(R.id.innerSV));

        // image filenames
        String thumbImagesString = cr.getString(cr.getColumnIndex("images_filename"));
        boolean hasThumbnail = false;
        // images_filename is split into a list of names; the first name whose file exists in the
        // calendar photo folder becomes the thumbnail, and the loop stops there.
        if (thumbImagesString != null && thumbImagesString.length() > 0) {
            ArrayList<String> thumbNames = LeafUtility.splitStringToArrayList(thumbImagesString);
            if (thumbNames.size() > 0) {
                for (String thumbImageName : thumbNames) {
                    String photopath = F.CALENDARPHOTO_FOLDER_PATH + thumbImageName;
                    File thumbFile = new File(photopath);
                    if (thumbFile.exists()) {
                        rowui.getLeftImageView().setupFilePhoto(thumbFile.getAbsolutePath(), R.drawable.no_photo_avail);
                        hasThumbnail = true;
                        break;
                    }
                }
            }
        }

        // no thumb found, get from groups
        if (!hasThumbnail) {
            // Reached when the column is empty or none of the listed files exists on disk.
            rowui.getLeftImageView().setupGroupPhoto(togroupid);
        }


        // set text
        String date_start = cr.getString(cr.getColumnIndex("start_date"));
        String time_start = cr.getString(cr.getColumnIndex("start_time"));
        // The list shows only the start, so an empty end date and time leave out the second line.
        String dateTimeStart = getCalendarFromAndTo(ctx, date_start, "", time_start, "", false);

        rowui.setText(dateTimeStart, cr.getString(cr.getColumnIndex("title")), null);


        // set read/unread
        int read = cr.getInt(cr.getColumnIndex("read"));
        // Unread rows show the left marker, and onResume hides it once the database marks the
        // event read.
        if (read == 0) rowui.showLeftMarker(true);

        // on click event
        rowui.setOnClickListener(calItemClickListener);
        View rowview = rowui.toView();

        // date text style
        TextView dateTv = (TextView) rowview.findViewById(R.id.text);
        // Removes the date's bottom padding so it sits close to the title below.
        dateTv.setPadding(dateTv.getPaddingLeft(), dateTv.getPaddingTop(), dateTv.getPaddingRight(), 0);
        dateTv.setTypeface(dateTv.getTypeface(), Typeface.NORMAL);
        dateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        dateTv.setTextColor(Color.parseColor("#777777"));

        // title text style
        TextView titleTv = (TextView) rowview.findViewById(R.id.text2);
        titleTv.setTypeface(dateTv.getTypeface(), Typeface.BOLD);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        titleTv.setTextColor(Color.parseColor("#222222"));
        return rowview;
    }

    /**
     * Formats a start and an optional end as text, with the end on a second line. A time that is
     * null, empty or the string null makes that part show only the day. For example, an empty
     * start_time and an empty end_date give just the smart day of start_date. With
     * isNotificationMode true, each part is prefixed with the start or end label.
     */
    public static String getCalendarFromAndTo(Context ctx, String start_date, String end_date, String start_time, String end_time, boolean isNotificationMode) {
        String dateTimeStart = "";

        if (isNotificationMode) dateTimeStart += ctx.getString(R.string.start) + ": ";

        if (start_time != null && start_time.length() > 0 && !start_time.equals("null")) {
            dateTimeStart += LeafUtility.convertToSmartDateTime(ctx, start_date + " " + start_time);
        } else {
            dateTimeStart += LeafUtility.convertToSmartDay(ctx, start_date);
        }

        if (end_date != null && end_date.length() > 0 && !end_date.equals("null")) {
            dateTimeStart += "\n";
            if (isNotificationMode) dateTimeStart += ctx.getString(R.string.end) + ": ";

            if (end_time != null && end_time.length() > 0 && !end_time.equals("null")) {
                dateTimeStart += LeafUtility.convertToSmartDateTime(ctx, end_date + " " + end_time);

            } else {
                dateTimeStart += LeafUtility.convertToSmartDay(ctx, end_date);

            }
        }
        return dateTimeStart;
    }

    // ========================================================================================================================
    // ON CLICK
    // ========================================================================================================================

    private View.OnClickListener calItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A missing tag, or one that parses to zero, opens nothing.
            if (v.getTag() == null) return;
            int calendareventid = LeafUtility.parseIntOrZero(v.getTag().toString());
            if (calendareventid == 0) return;

            F.openCalendarEventActivity(ctx, calendareventid);
        }
    };

    // ========================================================================================================================
    // RUNTIME ACTIONS
    // ========================================================================================================================

    @Override
    public void onResume() {
        super.onResume();

        // dismiss notification
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses the notification posted under this id whenever the list comes to the front.
        nMgr.cancel(-743454596);

        // resume from background
        if (resumeCount > 1) {
            // When resumeCount exceeds 1 the list may be stale, so new ids trigger a rebuild and
            // unread markers are checked again.
            __showWindowTitleLoading(false);
            reload_if_has_new_calendar_events();

            // read status
            LinkedHashMap<String, LinearLayout> containers = new LinkedHashMap<String, LinearLayout>();
            // The keys are only labels; the loop uses just the containers.
            containers.put(Tab.Upcoming.name().toLowerCase(), ((LinearLayout) findViewById(R.id.upcomingcontent)));
            containers.put(Tab.Past.name().toLowerCase(), ((LinearLayout) findViewById(R.id.pastcontent)));

            for (Map.Entry<String, LinearLayout> containerPair : containers.entrySet()) {
                LinearLayout container = containerPair.getValue();

                if (container.getChildCount() > 0) {
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View calEventItem = container.getChildAt(i);

                        // not marked unread, continue;
                        if (calEventItem.getTag() == null) continue;
                        // Skips rows without a tag or a visible marker, such as month headers,
                        // placeholder rows and rows already shown as read.
                        if (calEventItem.findViewById(R.id.leftMarker) == null) continue;
                        if (calEventItem.findViewById(R.id.leftMarker).getVisibility() != View.VISIBLE) continue;
                        int calendareventid = LeafUtility.parseIntOrZero(calEventItem.getTag().toString());
                        if (calendareventid <= 0) continue;

                        // check if read or not
                        DB db = DB.getInstance(ctx);

                        String read_sql = "SELECT read FROM calendar_event WHERE calendareventid = " + calendareventid;
                        // One query per unread row. A read value of 1 hides the marker, and any
                        // other value leaves it.
                        int read = LeafUtility.parseIntOrZero(db.queryDBFor1Item(read_sql));
                        boolean isread = (read == 1) ? true : false;

                        if (isread) {
                            calEventItem.findViewById(R.id.leftMarker).setVisibility(View.GONE);
                        }
                    }
                }

            }

        }
    }

    /**
     * Runs the tab's query limited to ids above the tab's highest loaded id. Any match means new
     * events exist, and the whole list is rebuilt. Changes to events already shown are not
     * detected here.
     */
    private void reload_if_has_new_calendar_events() {
        // search database for calendar events id bigger than last loaded id
        DB db = DB.getInstance(ctx);

        boolean has_new = false;

        try {
            db.beginTransaction(false);

            String sql = getSqlQuery(
                    "AND ce.calendareventid > " + String.valueOf(lastLoadedCalEventId.get(currentTab)));

            Cursor cr = db.rawQuery(sql);
            if (cr.getCount() > 0) {
                F.log("has new");
                has_new = true;
            }
            cr.close();
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }


        // has new one
        if (has_new) {
            resetUI();
        }
    }

    /**
     * Clears both containers and all per-tab state, so the other tab also reloads on its next
     * visit. currentTab becomes null so that performClick passes the same-tab check and reloads.
     */
    private void resetUI() {
        // total refresh
        ((LinearLayout) findViewById(R.id.upcomingcontent)).removeAllViews();
        ((LinearLayout) findViewById(R.id.pastcontent)).removeAllViews();
        currPage = new LinkedHashMap<CalendarListActivity.Tab, Integer>();
        lastLoadedCalEventId = new LinkedHashMap<CalendarListActivity.Tab, Integer>();
        hasnextpage = new LinkedHashMap<CalendarListActivity.Tab, Boolean>();
        currMonthYear = new LinkedHashMap<CalendarListActivity.Tab, String>();

        if (currentTab == Tab.Upcoming) {
            currentTab = null;
            findViewById(R.id.upcomingtab).performClick();
        } else if (currentTab == Tab.Past) {
            currentTab = null;
            findViewById(R.id.pasttab).performClick();
        }


        // Called after the click's own scrollTop as well, so the view returns to the top either
        // way.
        scrollTop();
    }

    @Override
    public void onNotified(String event, JSONObject data) {
        __showWindowTitleLoading(false);

        // The loading indicator is hidden for every event, but only newcalendarevent while
        // windowActive triggers the check.
        if (windowActive && event.equals("newcalendarevent")) {
            reload_if_has_new_calendar_events();
        }
    }

    // ========================================================================================================================
    // ON DESTORY
    // ========================================================================================================================

    @Override
    public void onBackPressed() {
        // When __onBackPressedBehaviors returns false, the default back action is skipped.
        if (!__onBackPressedBehaviors()) return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // instance is cleared only when the activity is finishing, so a paused activity can still
        // be reached through it.
        if (finished) {
            instance = null;
        }
    }
    // ========================================================================================================================
}
