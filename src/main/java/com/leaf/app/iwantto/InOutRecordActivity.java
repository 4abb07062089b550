/*
 * Shows a paged list of in/out records fetched from the server, with optional group, type and
 * date-range filters. onCreate wires up the list and item clicks and calls load_records, which
 * posts the paging cursor, the filterBy string and any date range, then appends the returned
 * records and stores filter definitions and date-filter settings. refreshFiltersUI then rebuilds
 * the filter bar from those settings. Each filter choice edits the shared filterBy string or date
 * fields, resets lasttimestamp, hasmore and itemList, and calls load_records again. loadGeneration
 * makes sure that only the newest request's response is applied.
 */
package com.leaf.app.iwantto;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.leaf.app.adapter.InOutRecordArrayAdapter;
import com.leaf.app.database.DB;
import com.leaf.app.obj.AccessCardRecord;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.GenericInOutRecord;
import com.leaf.app.obj.InOutRecord;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.SystemAccount;
import com.leaf.app.obj.VisitorRecord;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.view.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InOutRecordActivity extends LeafActivity {

    /**
     * The adapter holds this same list, so clearing it or appending to it followed by
     * notifyDataSetChanged updates the screen; filter changes clear it and successful responses
     * append to it.
     */
    private ArrayList<InOutRecord> itemList = new ArrayList<InOutRecord>();
    private MyListView listView;
    private InOutRecordArrayAdapter itemArrayAdapter;
    /**
     * Paging cursor sent as lasttimestamp and replaced by the value in each successful response;
     * it is reset to 0 whenever a filter changes so the next load starts from the first page.
     */
    private int lasttimestamp = 0;
    /**
     * Set from each response; the scroll runnable clears it before loading, so further scroll
     * callbacks start no new request until a response sets it again.
     */
    private boolean hasmore = false;
    /** Counts load_records calls so a response from an earlier request can be told apart. */
    private int loadGeneration = 0;
    /**
     * Stays null until a response carries available_filters; while it is null refreshFiltersUI
     * hides the filter bar.
     */
    private JSONObject availableFiltersObj;
    /**
     * Read from every successful response; optInt gives 0 when the key is absent, which leaves the
     * date filter hidden.
     */
    private boolean enableDateFilter = false;
    /**
     * Longest allowed custom range in days, checked when the end date is picked; it falls back to
     * 31 when the response lacks date_filter_max_days.
     */
    private int dateFilterMaxDays = 31;

    // below are params to filter data from server side
    private String filterBy = null;
    /**
     * Both dates are set together or both are null; updateDateFilterText clears both if only one
     * is set.
     */
    private Date filterByStartDate = null;
    private Date filterByEndDate = null;

    /**
     * Both are rebuilt from availableFiltersObj on every refreshFiltersUI call, so click listeners
     * always see the latest objects.
     */
    private FilterItemGroup groupFilter;
    private FilterItemGroup typeFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_in_out_record_listview);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(getString(R.string.in_out_records));

        listView = findViewById(R.id.listview);
        // The starting filter string, which may be null; group and type selections later edit it
        // in place as key=value pairs joined by ;;;.
        filterBy = getIntent().getStringExtra("filter_by");
        F.log("InOutRecordActivity intent filterBy=" + filterBy);

        // No response has arrived yet, so this call hides the filter bar and sets zero top padding
        // on the list.
        refreshFiltersUI();

        itemArrayAdapter = new InOutRecordArrayAdapter(ctx, R.layout.infl_text_thumbnail_view, itemList);
        listView.prepareFooter();
        listView.setAdapter(itemArrayAdapter);
        listView.setAlmostScrolledBottomRunnable(4, new Runnable() {
            @Override
            public void run() {
                // Clearing the flag before load_records limits the scroll callback to one request
                // per page.
                if(hasmore){
                    hasmore=false;
                    load_records();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clicks at positions past the end of itemList are ignored.
                if (itemList.size() <= position) {
                    return;
                }
                // check if its vistor record or access card record
                if (itemList.get(position).visitorRecord != null) {
                    VisitorRecord visitor = itemList.get(position).visitorRecord;
                    Intent i = new Intent(ctx, ViewVisitorDetailsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The detail screen receives the visitor's stored original JSON rather than
                    // individual fields.
                    i.putExtra("json", visitor.original_json);
                    ctx.startActivity(i);
                } else if (itemList.get(position).accessCardRecord != null) {
                    AccessCardRecord access = itemList.get(position).accessCardRecord;
                    // check card status and decide if we have to show block status
                    if (access.status == 0 && access.blocked_by_id_user> 0){
                        // check whether the card was blocked by the management office
                        SystemAccount account = DB.isManagementOfficeOrGuardHouse(ctx, access.blocked_by_id_user, true);
                        // A card blocked by the management office gets a fixed message; any other
                        // blocker is shown by user name together with the block date.
                        if (account.accountType == SystemAccount.SystemAccountType.ManagementOffice){
                            LeafUI.showMessageBox(ctx, R.string.access_card, R.string.card_blocked_by_management, null);
                        } else {
                            String blockedByUserName = DB.getUserName(ctx, access.blocked_by_id_user);
                            LeafUI.showMessageBox(ctx, getString(R.string.access_card),
                                    getString(R.string.card_blocked_by_x_on_y, blockedByUserName, access.blocked_date), null);
                        }
                    }
                } else {
                    GenericInOutRecord genericRecord = itemList.get(position).genericInOutRecord;
                }
            }
        });



        // First load, with lasttimestamp 0 and whatever filterBy came from the intent.
        load_records();
    }

    @Override
    protected void setupPage() {

    }



    /**
     * Requests one page of records for the current filters and applies the response; it is called
     * at startup, on scroll, on retry and after every filter change.
     */
    private void load_records(){
        // Each call takes a new generation number, and its response handler compares against this
        // number.
        final int generation = ++loadGeneration;
        listView.showLoadingFooter(true);

        F.log("InOutRecordActivity load_records() filterBy=" + filterBy);
        String paramQuery = "";
        // A date range is sent only when both ends are set, widened to whole days: the start day
        // from 00:00:00 and the end day until 23:59:59.
        if (filterByStartDate != null && filterByEndDate != null) {
            paramQuery += "&filter_start_date=" + F.urlEncode(F.dateformatter_sqldate.format(filterByStartDate) + " 00:00:00");
            paramQuery += "&filter_end_date=" + F.urlEncode(F.dateformatter_sqldate.format(filterByEndDate) + " 23:59:59");
        }
        // Pages hold 50 items; filter_by is left out when filterBy is null or empty.
        API.postAsync(ctx, "resident/in-out-records.php",
                "itemsperpage=50&lasttimestamp=" + lasttimestamp +
                        (filterBy!=null && filterBy.length()>0? "&filter_by=" + F.urlEncode(filterBy):"") + paramQuery,
                new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse response) {
                        if (ctx == null) return;
                        // A response to a request that a newer load has replaced is ignored.
                        if (generation != loadGeneration) return;
                        __hideLoadingIndicator();

                        if (response.ok() == true) {
                            try {
                                JSONArray records = response.obj.getJSONArray("records");
                                ArrayList<InOutRecord> new_items = InOutRecord.fromJsonArray(ctx, records);
                                // Records are appended, not replaced, so any caller that starts
                                // over must clear itemList and reset lasttimestamp first.
                                itemList.addAll(new_items);

                                lasttimestamp = response.obj.getInt("lasttimestamp");
                                hasmore = response.obj.getBoolean("hasmore");

                                itemArrayAdapter.notifyDataSetChanged();

                                // An empty list gets the "none" footer; otherwise the footer shows
                                // loading while more pages exist and is removed at the end.
                                if (itemList == null || itemList.size() == 0) {
                                    listView.showNoneAtTheMomentFooter(true);
                                }
                                else {
                                    if (hasmore) {
                                        listView.showLoadingFooter(true);
                                    } else {
                                        listView.deleteFooter();
                                    }
                                }

                                // Filter definitions are taken once, from the first response that
                                // has them, while the date-filter flag and limit are updated on
                                // every response.
                                if (availableFiltersObj == null) {
                                    availableFiltersObj = response.obj.optJSONObject("available_filters");
                                }
                                enableDateFilter = response.obj.optInt("enable_date_filter") == 1? true:false;
                                dateFilterMaxDays = response.obj.optInt("date_filter_max_days", 31);
                                // Refreshing here, after the date settings are read, makes the
                                // date filter view follow the latest enable flag.
                                refreshFiltersUI();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            response.toastError(ctx);
                            // Retry calls load_records with the cursor and filters unchanged, so
                            // the same page is requested again.
                            listView.showRetryFooter(new Runnable() {
                                @Override
                                public void run() {
                                    load_records();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Builds the filter bar from availableFiltersObj: group and type labels with click handlers,
     * and the date filter shown only when enabled. The list gets 45dp of top padding while the bar
     * is visible.
     */
    private void refreshFiltersUI() {
        if (availableFiltersObj != null) {
            // set up the group and type filters
            try {
                // getJSONObject throws when id_group or type is missing, which skips the remaining
                // setup, but the bar is still shown below.
                groupFilter = new FilterItemGroup(ctx, availableFiltersObj.getJSONObject("id_group"));
                typeFilter = new FilterItemGroup(ctx, availableFiltersObj.getJSONObject("type"));

                // refresh filter UI
                updateFilterText(groupFilter, findViewById(R.id.groupFilterTV));
                    // The listener reads the groupFilter field at click time, so it uses whichever
                    // group the latest refresh built.
                    findViewById(R.id.groupFilterTV).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chooseFilterItem(groupFilter, findViewById(R.id.groupFilterTV));
                        }
                    });

                updateFilterText(typeFilter, findViewById(R.id.typeFilterTV));
                    findViewById(R.id.typeFilterTV).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chooseFilterItem(typeFilter, findViewById(R.id.typeFilterTV));
                        }
                    });

                if (enableDateFilter) {
                    updateDateFilterText();
                    findViewById(R.id.dateFilterTV).setVisibility(View.VISIBLE);
                    findViewById(R.id.dateFilterTV).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Index 0 is "all dates" and index 1 is a custom range; the indexes
                            // must match between labels and runnables.
                            String[] strFilterDateDurations = new String[2];
                            Runnable[] runnables = new Runnable[2];
                            strFilterDateDurations[0] = getString(R.string.all_x, getString(R.string.date));
                            runnables[0] = new Runnable() {
                                @Override
                                public void run() {
                                    // choose all, clear custom filter date values
                                    filterByStartDate = null;
                                    filterByEndDate = null;
                                    updateDateFilterText();
                                    // Same reset as the other filters: the cursor is back at 0,
                                    // the list is emptied, and the first page is loaded again
                                    // under the new filter.
                                    lasttimestamp = 0;
                                    hasmore = false;
                                    itemList.clear();
                                    itemArrayAdapter.notifyDataSetChanged();
                                    load_records();
                                }
                            };
                            strFilterDateDurations[1] = getString(R.string.custom_date_range);
                            runnables[1] = new Runnable() {
                                @Override
                                public void run() {
                                    // choose custom date range
                                    F.toastLong(ctx, getString(R.string.start_date));
                                    // The first picker opens on the current start date if one is
                                    // set, otherwise on today.
                                    UI.selectDateDialog(ctx, filterByStartDate != null? F.convertSqlDateTimeToCalendar(F.dateformatter_sqldate.format(filterByStartDate) + " 00:00:00") : Calendar.getInstance(), new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int month, int day) {
                                            // Date callbacks whose picker view is not shown are
                                            // ignored.
                                            if (view.isShown() == false) {
                                                return;
                                            }
                                            Calendar c = Calendar.getInstance();
                                            // Only the date is set, so the Calendar keeps the time
                                            // of day from getInstance; start and end therefore
                                            // carry the times at which they were picked.
                                            c.set(year, month, day);
                                            final Date startDate = c.getTime();
                                            F.toastLong(ctx, getString(R.string.end_date));
                                            // select end date
                                            UI.selectDateDialog(ctx, F.convertSqlDateTimeToCalendar(F.dateformatter_sqldatetime.format(startDate)), new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                                    if (view.isShown() == false) {
                                                        return;
                                                    }
                                                    Calendar c = Calendar.getInstance();
                                                    c.set(year, month, day);
                                                    final Date endDate = c.getTime();
                                                    // A start after the end is rejected, and the earlier
                                                    // filter stays in place.
                                                    if(startDate.getTime()>endDate.getTime()){
                                                        UI.showMessageBox(ctx, R.string.sorry, R.string.invalid_date_range, null);
                                                        return;
                                                    }

                                                    // Whole days, truncated. For example, a start on day
                                                    // 1 and an end on day 32, picked a few seconds
                                                    // later, differ by 31 days plus seconds, which
                                                    // truncates to 31 and passes a limit of 31; an end
                                                    // on day 33 gives 32 and is rejected.
                                                    long diffInDates=(endDate.getTime()-startDate.getTime())/(86400000L);
                                                    if(diffInDates > dateFilterMaxDays){
                                                        UI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.max_x, getString(R.string.x_days, "" + dateFilterMaxDays)), null);
                                                        return;
                                                    }
                                                    // The new range is stored only after both checks
                                                    // pass.
                                                    filterByStartDate = startDate;
                                                    filterByEndDate = endDate;
                                                    updateDateFilterText();
                                                    lasttimestamp = 0;
                                                    hasmore = false;
                                                    itemList.clear();
                                                    itemArrayAdapter.notifyDataSetChanged();
                                                    load_records();
                                                }
                                            });
                                        }
                                    });
                                }
                            };
                            // The dialog preselects the custom option when a range is active.
                            int cSel = 0;
                            if (filterByStartDate != null && filterByEndDate != null) {
                                cSel = 1;
                            }
                            UI.showSelectionDialog(ctx, getString(R.string.date), strFilterDateDurations, runnables, null, null, cSel);
                        }
                    });
                } else {
                    findViewById(R.id.dateFilterTV).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The bar is shown even when parsing failed partway through, so it can show labels
            // from an earlier refresh.
            __show(R.id.filterByLL);
            if (listView != null){
                listView.setPadding(0, UI.convertDpToPx(ctx, 45), 0,0);
            }
        } else {
            __hide(R.id.filterByLL);
            if (listView != null){
                listView.setPadding(0, 0,0,0);
            }
        }
    }

    /**
     * Shows a selection dialog with "All <title>" at index 0 followed by one entry per filter
     * item. It does nothing when the group has no items.
     */
    private void chooseFilterItem(FilterItemGroup filter, TextView filterTV) {
        if (filter == null || filter.filterItems == null) return;
        if (filter.filterItems.size() == 0) return;

        // Final copies are needed so the anonymous runnables below can capture these parameters.
        final FilterItemGroup filter2 = filter;
        final TextView filterTV2 = filterTV;

        int cSel = 0; // shift 1 because add "all"
        String[] strItems = new String[filter.filterItems.size() + 1];
        Runnable[] runnables = new Runnable[filter.filterItems.size() + 1];

        // This is the whole key=value pair currently in filterBy for this group's field, or null;
        // it is used to preselect the matching entry.
        String currentFilterBy = retrieveFilterByKey(filter.field);

        final int allIndex = 0;

        strItems[allIndex] = String.format(getString(R.string.all_x), filter.title); // str all
        runnables[allIndex] = new Runnable() {
            @Override
            public void run() {
                // A null value removes this field's pair from filterBy, which means no filtering
                // on this field.
                updateFilterBy(filter2.field, null);
                updateFilterText(filter2, filterTV2);
                lasttimestamp = 0;
                hasmore = false;
                itemList.clear();
                itemArrayAdapter.notifyDataSetChanged();
                load_records();
            }
        };

        int i = 1; // shift 1 because add "all" index=0
        for (FilterItem item : filter.filterItems) {
            final FilterItem item2 = item;
            strItems[i] = item.title;
            runnables[i] = new Runnable() {
                @Override
                public void run() {
                    // An item's filter_by string is a complete key=value pair. For example, with
                    // filterBy "k=1;;;m=2", choosing the item "m=5" gives "k=1;;;m=5".
                    updateFilterBy(filter2.field, item2.filterByString);
                    updateFilterText(filter2, filterTV2);
                    lasttimestamp = 0;
                    hasmore = false;
                    itemList.clear();
                    itemArrayAdapter.notifyDataSetChanged();
                    load_records();
                }
            };
            // Preselection needs an exact string match with the item's pair; with no match the
            // "All" entry at index 0 stays selected.
            if (currentFilterBy != null && currentFilterBy.equals(item.filterByString)) {
                cSel = i;
            }

            i++;
        }

        UI.showSelectionDialog(ctx, filter.title, strItems, runnables, null, null, cSel);
    }

    // find key-value pair from filterBy
    private String retrieveFilterByKey(String key) {
        if (filterBy != null) {
            // recommend to see filterBy as an array of key-value pair, separated by ;;;
            String[] itemArray = filterBy.split(";;;");
            if (itemArray.length > 0) {
                for (String item : itemArray) {
                    String[] keyValArray = item.split("="); // key-value separated by =
                    if (keyValArray.length > 1) {
                        if (keyValArray[0].equals(key)) {
                            // return the matched key-value pair
                            return item;
                        }
                    }
                }
            }
        }
        return null;
    }

    // set or remove key-value pair to global filterBy
    // set value to null to remove filterBy entry by the key
    private void updateFilterBy(String key, String filterByString) {
        // The key test is a plain substring check on "key="; the pair itself is then found by
        // retrieveFilterByKey and swapped by plain text replacement.
        if (filterBy != null && filterBy.contains(key + "=")) {
            // if contain filter by the same key, replace the value
            String oldFilterByKeyValue = retrieveFilterByKey(key);
            if (oldFilterByKeyValue != null) {
                if (filterByString != null) {
                    // if provide value, replace with the new one
                    filterBy = filterBy.replace(oldFilterByKeyValue, filterByString);
                } else {
                    // if not, remove the key-value pair by replacing it with empty string
                    filterBy = filterBy.replace(oldFilterByKeyValue, "");
                }
            }
        } else if (filterByString != null) {
            // append the new key-value pair
            if (filterBy == null) {
                // A pair appended to a null or empty filterBy becomes the whole string without a
                // leading separator.
                filterBy = "";
            } else if (filterBy.length() > 0) {
                filterBy += ";;;";
            }
            filterBy += filterByString;
        }

        // strip leading and trailing separators left by the logic above
        if (filterBy != null && filterBy.endsWith(";;;")) {
            // Trims one trailing separator, for example turning "a=1;;;" into "a=1".
            filterBy = filterBy.substring(0, filterBy.length()-3);
        }
        if (filterBy != null && filterBy.startsWith(";;;")) {
            // Trims one leading separator left when the first pair was removed.
            filterBy = filterBy.substring(3, filterBy.length());
        }

        F.log("updateFilterBy() latest filterBy=" + filterBy);
    }

    // set filter spinner text based on global filterBy
    private void updateFilterText(FilterItemGroup filter, TextView filterTV) {
        // The label is the title of the item whose pair equals the current pair for this field;
        // with no pair or no matching item it reads "All <title>".
        String filterKey = retrieveFilterByKey(filter.field);
        boolean matched = false; // no item matched yet
        if (filterKey != null) {
            for (FilterItem item : filter.filterItems) {
                if (item.filterByString.equals(filterKey)) {
                    filterTV.setText(item.title);
                    matched = true;
                    break;
                }
            }
            if (matched == false) {
                filterTV.setText( String.format(getString(R.string.all_x), filter.title));
            }
        } else {
            filterTV.setText(String.format(getString(R.string.all_x), filter.title));
        }
    }

    /**
     * Enforces the both-or-neither rule on the date fields before labeling them as "all dates" or
     * as a start–end range.
     */
    private void updateDateFilterText() {
        TextView filterTV = findViewById(R.id.dateFilterTV);
        if (filterByStartDate == null || filterByEndDate == null) {
            filterByStartDate = null;
            filterByEndDate = null;
            filterTV.setText(getString(R.string.all_x, getString(R.string.date)));
        } else {
            filterTV.setText(F.dateformatter_nicedate.format(filterByStartDate)
                    + " - "
                    + F.dateformatter_nicedate.format(filterByEndDate));
        }
    }

    //======================= inner classes ==============================
    public class FilterItemGroup {
        /**
         * The key under which this group's pairs appear in filterBy; retrieveFilterByKey matches
         * it against the part before "=".
         */
        public String field;
        public String title;
        public ArrayList<FilterItem> filterItems;

        /**
         * Reads field, then a title from "titles" through DbGroup when present (otherwise from
         * "title"), then the items. Any exception is only printed, so a missing "field" leaves
         * field, title and filterItems null; chooseFilterItem returns early when filterItems is
         * null.
         */
        public FilterItemGroup(Context ctx, JSONObject obj) {
            try {
                field = obj.getString("field");
                if (obj.has("titles")) {
                    title = DbGroup.getIconTitle(ctx, obj.getString("titles"), "");
                } else {
                    title = obj.optString("title");
                }
                if (obj.optJSONObject("filters") != null) {
                    filterItems = FilterItem.fromJsonObject(ctx, obj.getJSONObject("filters"));
                } else {
                    // An empty list lets callers loop over it without null checks.
                    filterItems = new ArrayList<FilterItem>(); // initialize to avoid null error
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * One choice in a group: the exact key=value pair to place in filterBy and the label shown in
     * the dialog.
     */
    public static class FilterItem {
        public String filterByString;
        public String title;

        /**
         * Builds one item per entry in the object, in the order the object's keys iterate. An
         * entry without filter_by, or one that is not an object, is printed and skipped while the
         * others are kept.
         */
        public static ArrayList<FilterItem> fromJsonObject(Context ctx, JSONObject obj) {
            ArrayList<FilterItem> items = new ArrayList<FilterItem>();
            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {
                try {
                    JSONObject itemJObj = obj.getJSONObject(keys.next());
                    FilterItem item = new FilterItem();
                    item.filterByString = itemJObj.getString("filter_by");
                    if (itemJObj.has("titles")) {
                        item.title = DbGroup.getIconTitle(ctx, itemJObj.getString("titles"), "");
                    } else {
                        item.title = itemJObj.optString("title");
                    }
                    items.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return items;
        }
    }
}
