package com.leaf.app.news;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.leaf.app.adapter.AnnouncementArrayAdapter;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbAnnouncement;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.FeedbackListExtraFilter;
import com.leaf.app.obj.IwanttoWebviewItem;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.settings.NewsNotificationSettingsActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.view.MyListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListActivity extends LeafActivity {
    private int currentGroupId = 0;
    private MyListView newsListView;
    private AnnouncementArrayAdapter itemArrayAdapter;
    private Tab currentTab;
    private FeedbackStatusTab currentFeedbackStatusTab = FeedbackStatusTab.None;
    private DbGroup currentGroupObj;
    private ArrayList<DbAnnouncement> announcementArray;
    private ArrayList<String> announcementKeyCompareArray;
    private int currentPage = 1;
    private final int itemsPerPage = 60;
    private boolean hasNextPage = false;
    private String specificNewsType = null;
    private LinkedHashMap<Integer, FeedbackListExtraFilter> extraFilters = new LinkedHashMap<>();
    /**
     * This maps a filter key to its chosen selection key. A missing key means the filter is off.
     */
    private LinkedHashMap<Integer, Integer> activeFilters = new LinkedHashMap<>();
    private Runnable searchDelayRun;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_newslist);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle("", R.string.all_groups);
        __setupHeaderClickable(changeGroupClickListener);
        currentGroupId = getIntent().getIntExtra("groupid", 0);
        specificNewsType = getIntent().getStringExtra("newstype");
        F.log("specificNewsType=" + specificNewsType);
        if (getIntent().getBooleanExtra("hidetabs", false)) {
            __hide(R.id.tabs);
        }
        __delaySetupPage();
    }

    /**
     * 0 means all groups, and currentGroupObj is null only then.
     */
    private void setCurrentGroupId(int newGroupId) {
        currentGroupId = newGroupId;
        currentPage = 1;
        hasNextPage = false;
        activeFilters.clear();
        if (currentGroupId == 0) {
            __updateWindowSubtitle(getString(R.string.all_groups));
            currentGroupObj = null;
        } else {
            currentGroupObj = DB.getGroupObject(ctx, currentGroupId);
            if (specificNewsType != null) {
                try {
                    // Filters are parsed from the group's JSON only when a specific newstype is
                    // shown. On a parse failure the previous map is kept.
                    extraFilters = FeedbackListExtraFilter.fromJsonArray(ctx, specificNewsType, new JSONArray(currentGroupObj.feedback_list_extra_filters));
                    F.log("extraFilters=" + extraFilters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            __updateWindowSubtitle(currentGroupObj.groupname);
        }
        updateWindowTitle();
        refreshList(false, false);
        refreshExtraFiltersUI();
        // The write button is in slot 2 in the com.leaf.ewcommunity layout and slot 3 otherwise,
        // matching refreshTopButtons.
        refreshTopWriteNewsOrFeedbackIcon(ctx.getPackageName().equals("com.leaf.ewcommunity") ? 2 : 3);
    }

    /**
     * Group-specific icon titles are used when a group is chosen, falling back to the default
     * strings. With a specific newstype the feedback tab shows that type's translated name.
     */
    private void updateWindowTitle() {
        if (currentTab == Tab.News) {
            if (currentGroupObj != null) {
                __updateWindowTitle(DbGroup.getIconTitle(ctx, currentGroupObj.news_icon_title, ctx.getString(R.string.news)));
            } else {
                __updateWindowTitle(ctx.getString(R.string.news));
            }
        } else if (currentTab == Tab.Notice) {
            if (currentGroupObj != null) {
                __updateWindowTitle(DbGroup.getIconTitle(ctx, currentGroupObj.notice_icon_title, ctx.getString(R.string.personal_notice)));
            } else {
                __updateWindowTitle(ctx.getString(R.string.personal_notice));
            }
        } else if (currentTab == Tab.Feedback) {
            if (specificNewsType != null) {
                DbAnnouncement ann = new DbAnnouncement();
                ann.newstype = specificNewsType;
                if (currentGroupObj != null) {
                    ann.group = currentGroupObj;
                }
                __updateWindowTitle(ann.getNewstype_translated(ctx));
            } else if (currentGroupObj != null) {
                __updateWindowTitle(DbGroup.getIconTitle(ctx, currentGroupObj.feedback_icon_title, ctx.getString(R.string.feedback)));
            } else {
                __updateWindowTitle(getString(R.string.feedback));
            }
        }
    }

    /**
     * The scroll is posted so it runs after the list has processed the cleared data.
     */
    private void scrollTop() {
        newsListView.post(new Runnable() {
            public void run() {
                newsListView.scrollTo(0, 0);
            }
        });
    }
    @Override
    protected void setupPage() {
        announcementArray = new ArrayList<>();
        announcementKeyCompareArray = new ArrayList<>();
        itemArrayAdapter = new AnnouncementArrayAdapter(ctx, R.layout.infl_text_thumbnail_view, announcementArray);
        newsListView = findViewById(R.id.newsListView);
        newsListView.setAdapter(itemArrayAdapter);
        newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int preLast;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen != totalItemCount) {
                    preLast = 0;
                }
                // preLast stops the same bottom position from loading repeatedly while it stays on
                // screen. hasNextPage is cleared before the request so further scroll events
                // cannot fetch the same page again; refreshList sets it afresh.
                if((lastInScreen == totalItemCount) && (preLast != lastInScreen)) {
                    preLast = lastInScreen;
                    if (hasNextPage) {
                        currentPage++;
                        hasNextPage = false;
                        refreshList(true, false);
                    }
                }
            }
        });

        findViewById(R.id.newstab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentTab == Tab.News) {
                    return;
                }
                currentTab = Tab.News;
                UI.setTabSelected(ctx, R.id.newstab, true);
                UI.setTabSelected(ctx, R.id.noticetab, false);
                UI.setTabSelected(ctx, R.id.feedbacktab, false);
                updateWindowTitle();
                itemArrayAdapter.setNewstype("news");
                currentPage = 1;
                hasNextPage = false;
                // Emptying the list first means the size check in refreshList cannot match the old
                // contents.
                announcementArray.clear();
                refreshList(false, false);
                scrollTop();
                refreshTopButtons();
            }
        });
        findViewById(R.id.noticetab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentTab == Tab.Notice) {
                    return;
                }
                currentTab = Tab.Notice;
                UI.setTabSelected(ctx, R.id.newstab, false);
                UI.setTabSelected(ctx, R.id.noticetab, true);
                UI.setTabSelected(ctx, R.id.feedbacktab, false);
                updateWindowTitle();
                itemArrayAdapter.setNewstype("notice");
                currentPage = 1;
                hasNextPage = false;
                announcementArray.clear();
                refreshList(false, false);
                scrollTop();
                refreshTopButtons();
            }
        });
        findViewById(R.id.feedbacktab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentTab == Tab.Feedback) {
                    return;
                }
                currentTab = Tab.Feedback;
                UI.setTabSelected(ctx, R.id.newstab, false);
                UI.setTabSelected(ctx, R.id.noticetab, false);
                UI.setTabSelected(ctx, R.id.feedbacktab, true);
                updateWindowTitle();
                itemArrayAdapter.setNewstype(specificNewsType != null ? specificNewsType : "feedback");
                currentPage = 1;
                hasNextPage = false;
                announcementArray.clear();
                refreshList(false, false);
                scrollTop();
                refreshTopButtons();
            }
        });
        findViewById(R.id.completedtab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFeedbackStatusTab == FeedbackStatusTab.Completed) {
                    return;
                }
                currentFeedbackStatusTab = FeedbackStatusTab.Completed;
                UI.setTabSelected(ctx, R.id.notcompletedtab, false);
                UI.setTabSelected(ctx, R.id.completedtab, true);
                currentPage = 1;
                hasNextPage = false;
                announcementArray.clear();
                refreshList(false, false);
                scrollTop();
            }
        });
        findViewById(R.id.notcompletedtab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFeedbackStatusTab == FeedbackStatusTab.NotCompleted) {
                    return;
                }
                currentFeedbackStatusTab = FeedbackStatusTab.NotCompleted;
                UI.setTabSelected(ctx, R.id.completedtab, false);
                UI.setTabSelected(ctx, R.id.notcompletedtab, true);
                currentPage = 1;
                hasNextPage = false;
                announcementArray.clear();
                refreshList(false, false);
                scrollTop();
            }
        });
        // currentTab starts null, so the first performClick always passes the guard in the tab
        // handler. "work_order" sets specificNewsType before the click so the feedback handler
        // hands it to the adapter. Anything unrecognised falls back to News.
        boolean hasSelectedTab = false;
        String itab = getIntent().getStringExtra("initialtab");
        if (itab != null) {
            if (itab.equals("feedback")) {
                hasSelectedTab = true;
                findViewById(R.id.feedbacktab).performClick();
            } else if (itab.equals("notice")) {
                hasSelectedTab = true;
                findViewById(R.id.noticetab).performClick();
            } else if (itab.equals("work_order")) {
                specificNewsType = "work_order";
                hasSelectedTab = true;
                findViewById(R.id.feedbacktab).performClick();
            }
        }
        if (!hasSelectedTab) {
            findViewById(R.id.newstab).performClick();
        }
        // Completed and not-completed tabs appear only with hidden main tabs, on the plain
        // feedback list, and when the setting is "1". NotCompleted is the default, and the refresh
        // in setCurrentGroupId below applies it.
        if (getIntent().getBooleanExtra("hidetabs", false) && currentTab == Tab.Feedback) {
            if (specificNewsType == null || specificNewsType.equals("feedback")) {
                if (DB.getSettings(ctx, "feedback_list_show_completed_tabs").equals("1")) {
                    __show(R.id.feedbackStatusTabsLL);
                    UI.setTabSelected(ctx, R.id.notcompletedtab, true);
                    currentFeedbackStatusTab = FeedbackStatusTab.NotCompleted;
                }
            }
        }
        // This runs after the initial tab click so the title, list and write button use the chosen
        // tab. It also loads extraFilters, which refreshExtraFiltersUI(true) below needs.
        setCurrentGroupId(currentGroupId);
        // The background refresh starts 2 s after setup. Its callback reloads the list only in SDK
        // mode.
        handler.postDelayed(new Runnable() {
            public void run() {
                __showWindowTitleLoading(true);
                API.refreshAnnouncementAsync(ctx, new Runnable() {
                    @Override
                    public void run() {
                        if (LeafAppSDKManager.getIsSdkMode()) {
                            //is sdk mode
                            refreshList(false, true);
                        }
                    }
                });
            }
        }, 2000);

        /*setting filter*/
        __show(R.id.filterWrapRL);
        ((EditText)findViewById(R.id.filterKeywordET)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    __show(R.id.clearFilterKeywordImg);
                } else {
                    __hide(R.id.clearFilterKeywordImg);
                }

                // One Runnable is reused so removeCallbacks cancels the pending search. The list
                // reloads only after 500 ms without typing.
                if (searchDelayRun != null) {
                    handler.removeCallbacks(searchDelayRun);
                }
                if (searchDelayRun == null) {
                    searchDelayRun = new Runnable() {
                        @Override
                        public void run() {
                            currentPage = 1;
                            hasNextPage = false;
                            refreshList(false, false);
                        }
                    };
                }
                handler.postDelayed(searchDelayRun, 500);
            }
        });
        __hide(R.id.clearFilterKeywordImg);
        findViewById(R.id.clearFilterKeywordImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                __setText(R.id.filterKeywordET, "");
                currentPage = 1;
                hasNextPage = false;
                refreshList(false, false);
            }
        });
        refreshExtraFiltersUI(true);
    }

    private void refreshExtraFiltersUI() {
        refreshExtraFiltersUI(false);
    }
    /**
     * Chips appear only for one chosen group with a specific newstype, and they are rebuilt from
     * scratch on every call. The tag holds the active selection key, or -1 for none.
     */
    private void refreshExtraFiltersUI(boolean isInit) {
        if (currentGroupId > 0 && specificNewsType != null) {
            if (extraFilters.size() > 0) {
                __show(R.id.filtersFlexLayout);
                FlexboxLayout filtersFlexLayout = findViewById(R.id.filtersFlexLayout);
                filtersFlexLayout.setFlexWrap(FlexWrap.WRAP);
                filtersFlexLayout.removeAllViews();
                int refreshCount = 0;
                for (Map.Entry<Integer, FeedbackListExtraFilter> entry1 : extraFilters.entrySet()) {
                    final int thisFilterIndex = entry1.getKey();
                    FeedbackListExtraFilter item = entry1.getValue();
                    View chip = LayoutInflater.from(ctx).inflate(R.layout.infl_one_flexbox_filter_item, filtersFlexLayout, false);
                    int selectedIndex = -1;
                    if (activeFilters.containsKey(thisFilterIndex)) {
                        chip.setBackgroundResource(R.drawable.bg_primary_rounded8);
                        selectedIndex = activeFilters.get(thisFilterIndex);
                        chip.setTag(selectedIndex);
                        //use the apply item as title
                        String filterItemTitle = item.selections.get(selectedIndex).getTitle(ctx);
                        TextView tv = chip.findViewById(R.id.tv);
                        tv.setText(filterItemTitle);
                        tv.setTextColor(0xFFFFFFFF);
                    } else {
                        chip.setTag(-1);
                        String filterTitle = item.getTitle(ctx);
                        TextView tv = chip.findViewById(R.id.tv);
                        tv.setText(filterTitle);
                    }
                    F.log("selectedIndex=" + selectedIndex);
                    final int selectedIndex2 = selectedIndex;
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            /*show selection dialog*/
                            ArrayList<String> itemTitles = new ArrayList<>();
                            ArrayList<Runnable> itemRunn = new ArrayList<>();
                            // The first dialog entry clears this filter. selectedIndex2 + 1
                            // therefore maps -1, meaning no filter, to that first entry.
                            itemTitles.add(item.getDefaultSelectionTitle(ctx));
                            itemRunn.add(new Runnable() {
                                @Override
                                public void run() {
                                    activeFilters.remove(thisFilterIndex);
                                    currentPage = 1;
                                    hasNextPage = false;
                                    refreshList(false, false);
                                    refreshExtraFiltersUI();
                                }
                            });
                            for (Map.Entry<Integer, FeedbackListExtraFilter.FeedbackListExtraFilterSelection> entry2 : item.selections.entrySet()) {
                                itemTitles.add(entry2.getValue().getTitle(ctx));
                                itemRunn.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        activeFilters.put(thisFilterIndex, entry2.getKey());
                                        currentPage = 1;
                                        hasNextPage = false;
                                        refreshList(false, false);
                                        refreshExtraFiltersUI();
                                    }
                                });
                            }
                            UI.showSelectionDialog(ctx, item.getTitle(ctx), itemTitles.toArray(new String[0]), itemRunn.toArray(new Runnable[0]), null, null, selectedIndex2 + 1);
                        }
                    });
                    filtersFlexLayout.addView(chip);

                    // Only on the first build, each filter takes its first selection marked
                    // is_init_default. Any such default triggers one reload and a rebuild, which
                    // passes isInit false and so cannot loop.
                    if (isInit) {
                        for (Map.Entry<Integer, FeedbackListExtraFilter.FeedbackListExtraFilterSelection> entry2 : item.selections.entrySet()) {
                            if (entry2.getValue().is_init_default == 1) {
                                refreshCount++;
                                activeFilters.put(thisFilterIndex, entry2.getKey());
                                break;
                            }
                        }
                    }
                }

                if (refreshCount > 0) {
                    refreshList(false, false);
                    refreshExtraFiltersUI();
                }
            } else {
                __hide(R.id.filtersFlexLayout);
            }
        } else {
            __hide(R.id.filtersFlexLayout);
        }
    }

    /**
     * In com.leaf.ewcommunity there is a bottom mark-all button, with change-group in slot 1 and
     * write in slot 2. Elsewhere slot 1 opens the side menu, slot 2 changes group and slot 3
     * writes. The menu is created once and its items are rebuilt on every call.
     */
    private void refreshTopButtons() {
        if (ctx.getPackageName().equals("com.leaf.ewcommunity")) {
            __setupBottomExtraButton(getString(R.string.mark_all_as_read), R.drawable.tick_thin_trans, new View.OnClickListener() {
                public void onClick(View view) {
                    markAllAsRead();
                }
            });
            __setupTopImageButton(1, R.drawable.icon_change_group, changeGroupClickListener);
            if (currentTab == Tab.News || currentTab == Tab.Feedback) {
                refreshTopWriteNewsOrFeedbackIcon(2);
            } else {
                __showTopImageButton(2, false);
            }
        } else {
            __setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rightmenu.toggle();
                }
            });
            if (rightmenu == null) {
                rightmenu = new RightSideMenu(1, ctx);
            }
            rightmenu.removeAllItems();
            rightmenu.addItem(new RightSideMenuItem(getString(R.string.mark_all_as_read), R.drawable.icon_tick, new View.OnClickListener() {
                public void onClick(View view) {
                    markAllAsRead();
                    rightmenu.hide();
                }
            }));
            if (currentTab == Tab.News) {
                rightmenu.addItem(new RightSideMenuItem(getString(R.string.notification_settings), R.drawable.gear, new View.OnClickListener() {
                    public void onClick(View view) {
                        rightmenu.hide();
                        F.openActivity(ctx, NewsNotificationSettingsActivity.class);
                    }
                }));
            }
            rightmenu.updateMenu();
            __setupTopImageButton(2, R.drawable.icon_change_group, changeGroupClickListener);
            if (currentTab == Tab.News || currentTab == Tab.Feedback) {
                refreshTopWriteNewsOrFeedbackIcon(3);
            } else {
                __showTopImageButton(3, false);
            }
        }
    }

    /**
     * For News in a chosen group, the group must have writing enabled and the user needs
     * can_write_news. With all groups, the button shows if any group grants that permission, and
     * the picker is limited to those groups.
     */
    private void refreshTopWriteNewsOrFeedbackIcon(int button_index) {
        if (currentTab == Tab.News) {
            if (currentGroupId > 0) {
                if (DB.getWriteNewsEnabledGroupIDs(ctx).contains(currentGroupId)) {
                    //only if has permission
                    if(Settings.hasRolePermission("can_write_news", currentGroupId)) {
                        __setupTopImageButton(button_index, R.drawable.write_black, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                F.openWriteNewsActivity(ctx, currentGroupId);
                            }
                        });
                    } else {
                        __showTopImageButton(button_index, false);
                    }
                } else {
                    //no perm
                    __showTopImageButton(button_index, false);
                }
            } else {
                //all groups: show the button if any group allows writing news
                final ArrayList<Integer> gids = Settings.getIdGroupsWithRolePermission("can_write_news");
                if (gids.size() > 0) {
                    __setupTopImageButton(button_index, R.drawable.write_black, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            F.toast(ctx, R.string.select_a_group);
                            UI.showSelectGroupDialog(ctx, 0, gids, false, false, "write_news", false, false, new UI.GroupChangedListener() {
                                @Override
                                public void newGroupId(int newGroupId) {
                                    F.openWriteNewsActivity(ctx, newGroupId);
                                }
                            });
                        }
                    });
                } else {
                    __showTopImageButton(button_index, false);
                }
            }
        } else if (currentTab == Tab.Feedback) {
            if (specificNewsType == null || specificNewsType.equals("feedback")) {
                // With all groups, currentGroupId is 0, so the button shows only if that list
                // contains 0. Its click then asks for a group first.
                if (DB.getWriteFeedbackEnabledGroupIDs(ctx).contains(currentGroupId)) {
                    __setupTopImageButton(button_index, R.drawable.icon_report, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (currentGroupId > 0) {
                                F.openWriteFeedbackActivity(ctx, currentGroupId);
                            } else {
                                /*select topic*/
                                F.toast(ctx, R.string.select_a_group);
                                UI.showSelectGroupDialog(ctx, currentGroupId, false, false, "write_feedback", false, new UI.GroupChangedListener() {
                                    @Override
                                    public void newGroupId(int newGroupId) {
                                        F.openWriteFeedbackActivity(ctx, newGroupId);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    //no perm
                    __showTopImageButton(button_index, false);
                }
            }
            //add button to write other specific feedback if any
            if (specificNewsType != null && !specificNewsType.equals("feedback")) {
                if (currentGroupObj != null) {
                    boolean hasExistingWriteFeedbackButton = false;
                    // For other newstypes the button opens the web page of a matching extra
                    // project icon with app_write_feedback_enabled 2. If several match, the last
                    // one wins; with no match the button is hidden.
                    for (final IwanttoWebviewItem webviewItem : currentGroupObj.getExtraProjectIconsArray(ctx, false)) {
                        if (webviewItem.is_write_feedback_for_newstype != null && webviewItem.is_write_feedback_for_newstype.equals(specificNewsType) && webviewItem.app_write_feedback_enabled == 2) {
                            hasExistingWriteFeedbackButton = true;
                            __setupTopImageButton(button_index, R.drawable.icon_report, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    F.openURLWithInternalBrowser(ctx, webviewItem.getUrl(ctx), true, null);
                                }
                            });
                        }
                    }
                    if (!hasExistingWriteFeedbackButton) {
                        __showTopImageButton(button_index, false);
                    }
                } else {
                    __showTopImageButton(button_index, false);
                }
            }
        }
    }

    /**
     * specificNewsType takes precedence over the tab. A single UPDATE marks the rows, and the list
     * then reloads every loaded page to show the new read state.
     */
    private void markAllAsRead() {
        String wardType;
        if (specificNewsType != null) {
            wardType = "newstype = '" + DB.escapeSql(specificNewsType) + "'";
        } else if (currentTab == Tab.News) {
            wardType = "newstype = 'news'";
        } else if (currentTab == Tab.Notice) {
            wardType = "newstype = 'notice'";
        } else if (currentTab == Tab.Feedback) {
            wardType = "(newstype IN ('feedback', 'violation', 'inspection', 'report_submission') OR is_feedback_module = 1)";
        } else {
            wardType = "";
        }
        // Only unread rows are touched, limited to the current group when one is chosen.
        DB.getInstance(ctx).executeWithTransaction("UPDATE announcements SET read = 1 WHERE " + wardType + " AND read = 0 " + (currentGroupId > 0 ? "AND togroupid = '" + currentGroupId+"'" : ""));
        F.toast(ctx, R.string.done);
        refreshList(false, true);
    }

    public void refreshList(final boolean loadmore, final boolean loadmoreAll) {
        ArrayList<DbAnnouncement> objects = new ArrayList<>();
        ArrayList<String> objectsKeyCompare = new ArrayList<>();
        Cursor c;
        int totalCount;
        boolean needToUpdateListview = true;
        DB db = DB.getInstance(ctx);
        db.beginTransaction();
        try {
            String where = "AND a.deleted = 0 ";
            String query = __getText(R.id.filterKeywordET).trim();
            if (query.length() > 0) {
                if (currentTab == Tab.Feedback) {
                    where = "AND a.deleted = 0 AND (a.title LIKE '%" + DB.escapeSql(query) + "%'"
                            + " OR a.content LIKE '%" + DB.escapeSql(query) + "%'"
                            + " OR a.feedback_house_unitid LIKE '%" + DB.escapeSql(query) + "%'"
                            + " OR a.feedback_category_name LIKE '%" + DB.escapeSql(query) + "%'"
                            + " OR a.feedback_status_translated LIKE '%" + DB.escapeSql(query) + "%'"
                            + " OR a.feedback_status LIKE '%" + DB.escapeSql(query) + "%'"
                            + " OR a.feedback_severity LIKE '%" + DB.escapeSql(query) + "%')";
                } else {
                    where = "AND a.deleted = 0 AND (a.title LIKE '%" + DB.escapeSql(query) + "%'"
                            + " OR a.content LIKE '%" + DB.escapeSql(query) + "%')";
                }
            }
            // Completed means a status of completed, resolved or record, and NotCompleted is
            // everything else. Under SQL rules a NULL status matches neither.
            if (currentFeedbackStatusTab == FeedbackStatusTab.Completed) {
                where += " AND a.feedback_status IN ('completed', 'resolved', 'record') ";
            } else if (currentFeedbackStatusTab == FeedbackStatusTab.NotCompleted) {
                where += " AND a.feedback_status NOT IN ('completed', 'resolved', 'record') ";
            }
            // Each active filter appends its selection's sql_where fragment as given. Filter or
            // selection keys missing from extraFilters are skipped.
            if (activeFilters != null && activeFilters.size() > 0) {
                for (Map.Entry<Integer, Integer> entry : activeFilters.entrySet()) {
                    int filterIndex = entry.getKey();
                    int selectionIndex = entry.getValue();
                    if (this.extraFilters.containsKey(filterIndex)) {
                        FeedbackListExtraFilter filter = this.extraFilters.get(filterIndex);
                        if (filter.selections.containsKey(selectionIndex)) {
                            FeedbackListExtraFilter.FeedbackListExtraFilterSelection selection = filter.selections.get(selectionIndex);
                            if (selection.sql_where != null && selection.sql_where.length() > 0) {
                                where += " " + selection.sql_where + " ";
                            }
                        }
                    }
                }
            }
            // currentPage is 1-based: page 3 gives LIMIT 120, 60. loadmoreAll instead reloads
            // everything paged in so far, page 3 giving LIMIT 0, 180. Callers pair it with
            // loadmore false so that set replaces the list.
            int skip = (currentPage - 1) * itemsPerPage;
            String limit = "LIMIT " + skip + ", " + itemsPerPage;
            if (loadmoreAll) {
                limit = "LIMIT " + 0 + ", " + (currentPage * itemsPerPage);
            }

            // Pinned rows come first, then by sent ascending, then newest date first.
            String qstr = "SELECT a.*, g.groupname, g.news_list_display_format, g.notice_list_display_format, g.feedback_list_display_format, g.feedback_list_display_formats"
                    + " FROM announcements AS a, groups AS g"
                    + " WHERE g.groupid = a.togroupid " + getSqlQueryExtraWhere(currentTab) + " " + where
                    + " AND a.sent <> 2"
                    + " ORDER BY a.is_pinned DESC, a.sent ASC, a.date DESC " +
                    limit;
            if (F.isAdmin()) {
                F.log("qstr=" + qstr);
            }
            c = db.rawQuery(qstr);
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    // Create a DbAnnouncement object for each entry and add it to the array
                    DbAnnouncement ann = new DbAnnouncement(ctx, c);
                    objects.add(ann);
                    // The key joins every field the row displays, including read state, status and
                    // unread chat count. A change to any of them makes the keys differ and forces
                    // a redraw.
                    objectsKeyCompare.add(ann.announcementid + ann.title + ann.label + ann.feedback_ticket_number + ann.feedback_status + ann.date + ann.read + ann.unreadChatCountCache + ann.newstype + ann.deleted);
                    c.moveToNext();
                }
            }
            c.close();

            //check hasNextPage
            hasNextPage = false;
            // The count reuses the same tab, group and filter clauses so that paging agrees with
            // the rows listed.
            c = db.rawQuery("SELECT COUNT(*) FROM announcements AS a WHERE a.sent <> 2 " + getSqlQueryExtraWhere(currentTab) + " " + where);
            if (c.getCount() > 0) {
                c.moveToFirst();
                totalCount = c.getInt(0);
                // The count must reach past the current page. For example, 121 rows on page 2
                // gives ceil(121/60) = 3 > 2, so there is a next page; 120 rows gives 2, so there
                // is not.
                hasNextPage = ((int)Math.ceil(totalCount / (double)itemsPerPage) > currentPage);
            }
            c.close();

            // The welcome row is appended only after the last page, in the com.leaf.app package,
            // on the News tab, with no search text and outside SDK mode. Its id is
            // Integer.MAX_VALUE and its key is only that id, so it stays stable across refreshes.
            if (!hasNextPage && ctx.getPackageName().equals("com.leaf.app") && currentTab == Tab.News) {
                String searchStr = __getText(R.id.filterKeywordET).trim();
                if (searchStr.length() == 0) {
                    if (!LeafAppSDKManager.getIsSdkMode()) {
                        //is not sdk mode
                        DbAnnouncement item = new DbAnnouncement();
                        item.title = String.format(getString(R.string.welcome_to_x), getString(R.string.app_name_full));
                        item.announcementid = Integer.MAX_VALUE;
                        item.sent = 1;
                        item.newstype = "news";
                        item.read = 1;
                        objects.add(item);
                        objectsKeyCompare.add(""+item.announcementid);
                    }
                }
            }
            // When the fresh rows have the same count and the same joined keys as the last shown
            // batch, the list is left alone. This skips notifyDataSetChanged and keeps the scroll
            // position on refreshes that changed nothing.
            if (objects.size() == announcementArray.size() && calculateHash(objectsKeyCompare).equals(calculateHash(announcementKeyCompareArray))) {
                needToUpdateListview = false;
            }
            // Without loadmore the shown rows are replaced; with it the new page is appended. Only
            // the latest batch's keys are kept for the next comparison.
            if (needToUpdateListview) {
                if (!loadmore) {
                    announcementArray.clear();
                }
                announcementArray.addAll(objects);
                announcementKeyCompareArray = objectsKeyCompare;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (needToUpdateListview) {
            itemArrayAdapter.notifyDataSetChanged();
        }
        refreshTabUnreadCount();
    }

    /**
     * This is plain concatenation, not a digest, so equal results mean the full key strings are
     * equal. A null list gives an empty string.
     */
    private String calculateHash(ArrayList<String> dataToCompare) {
        StringBuilder dataStringBuilder = new StringBuilder();
        if (dataToCompare != null) {
            for (int i = 0; i < dataToCompare.size(); i++) {
                dataStringBuilder.append(dataToCompare.get(i));
            }
        }
        return dataStringBuilder.toString();
    }

    /**
     * currentGroupId 0 means all groups, with no togroupid clause. Feedback covers four newstypes
     * plus anything flagged is_feedback_module. Other tabs use the lowercased enum name, "news" or
     * "notice". A specificNewsType adds one more equality on top of the tab clause.
     */
    private String getSqlQueryExtraWhere(Tab tab) {
        String where = "";
        if (currentGroupId > 0) {
            where += "AND a.togroupid = " + currentGroupId + " ";
        }
        if (tab == Tab.Feedback) {
            where += "AND (a.newstype IN ('feedback', 'violation', 'inspection', 'report_submission') OR a.is_feedback_module = 1) ";
        } else {
            where += "AND a.newstype = '" + DB.escapeSql(tab.toString().toLowerCase()) + "' ";
        }

        if (specificNewsType != null && specificNewsType.length() > 0) {
            where += "AND a.newstype = '" + DB.escapeSql(specificNewsType) + "' ";
        }
        return where;
    }

    @Override
    public void onResume() {
        super.onResume();
        NotifyManager.cancel(ctx, "newannouncement");
        NotifyManager.cancel(ctx, "newfeedback");
        NotifyManager.cancel(ctx, "newnotice");
        // Later resumes reload every page loaded so far, so changed rows show up without losing
        // depth.
        if (resumeCount > 1) {
            __showWindowTitleLoading(false);
            refreshList(false, true);
        }
        refreshTabUnreadCount();
    }

    private void refreshTabUnreadCount() {
        //Update Tab titles for unread count
        ArrayList<Tab> tabs = new ArrayList<>();
        ArrayList<TextView> tvs = new ArrayList<>();
        tabs.add(Tab.News); tvs.add((TextView)findViewById(R.id.newstab));
        tabs.add(Tab.Notice); tvs.add((TextView) findViewById(R.id.noticetab));
        tabs.add(Tab.Feedback); tvs.add((TextView) findViewById(R.id.feedbacktab));
        DB db = DB.getInstance(ctx);
        db.beginTransaction();
        try {
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                String extraNoticeQ = "", cntS = "";
                if (tab == Tab.Notice) {
                    // Notice counts cover only notices addressed to the signed-in user.
                    extraNoticeQ += "AND a.notice_touserid = '" + Settings.userid + "'";
                }
                // The LEFT JOIN yields one row per chat, so DISTINCT counts each announcement
                // once. It counts if it is unsent, unread or has an unread chat.
                Cursor c = db.rawQuery("SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a LEFT JOIN announcement_chats c ON a.announcementid = c.announcementid " +
                        "WHERE a.deleted = 0 AND (a.sent = 0 OR a.read = 0 OR c.read = 0) " + getSqlQueryExtraWhere(tab) + " " + extraNoticeQ);
                int cnt = 0;
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (c.isAfterLast() == false) {
                        cnt = c.getInt(0);
                        c.moveToNext();
                    }
                }
                c.close();
                TextView t = tvs.get(i);
                // Any earlier " (n)" suffix is cut off before the new count is added, so repeated
                // refreshes do not stack counts. A zero count leaves the bare label.
                String trimmed = t.getText().toString();
                if (trimmed.contains(" (")) {
                    trimmed = trimmed.substring(0, trimmed.indexOf(" ("));
                }
                if (cnt > 0) {
                    cntS = " (" + cnt + ")";
                }
                t.setText(trimmed + cntS);
                if (cntS.length() > 0) {
                    LeafUI.textviewSetRelativeSize(t, cntS, 0.65f);
                    LeafUI.textviewSetColor(t, cntS, 0xFFFF0000);
                    LeafUI.textviewMakeSuperscript(t, cntS);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onNotified(String event, JSONObject data) {
        __showWindowTitleLoading(false);
        // The loading indicator is cleared on any event, but the list reloads only while the
        // window is active.
        if (windowActive) {
            if (event.equals("newannouncement")) {
                refreshList(false, true);
            }
        }
    }

    public enum Tab {News, Notice, Feedback}
    public enum FeedbackStatusTab {None, Completed, NotCompleted}
    private View.OnClickListener changeGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UI.showSelectGroupDialog(ctx, currentGroupId, false, true, null, true, new UI.GroupChangedListener() {
                public void newGroupId(int newGroupId) {
                    setCurrentGroupId(newGroupId);
                }
            });
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        if (!__onBackPressedBehaviors()) {
            return;
        }
        // Back first clears an active search keyword instead of leaving the screen.
        if (findViewById(R.id.clearFilterKeywordImg).getVisibility() == View.VISIBLE) {
            findViewById(R.id.clearFilterKeywordImg).performClick();
            return;
        }
        super.onBackPressed();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
