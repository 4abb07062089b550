/*
 * Shows the user's facility bookings, appointments, system appointments and guest-list entries,
 * split across today, future and past tabs. setupPage wires the three tab buttons to a ViewFlipper
 * and builds the right-side menu, then load_bookings posts the device's current date and time to
 * the server. processJson sends each returned item, by its "type", to a builder that appends one
 * row to that tab's container, and then writes item counts onto the today and future tab labels.
 * onResume reads static flags set in this class and in ViewFacilityBookingActivity, and either
 * removes one booking row by its tag or clears and reloads everything through reload_UI.
 */
package com.leaf.app.iwantto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.leaf.app.database.DB;
import com.leaf.app.iwantto.appointment.AppointmentRequestActivity;
import com.leaf.app.iwantto.appointment.GuestListInvitedActivity;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.app.iwantto.facility.ViewFacilityBookingActivity;
import com.leaf.app.iwantto.house.HouseAppointmentsActivity;
import com.leaf.app.obj.FacilityBooking;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.obj.SysAppointment;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingAndAppointmentActivity extends LeafActivity {

    /**
     * The order of these values matches the ViewFlipper child indexes 0, 1 and 2 used by the tab
     * listeners.
     */
    private enum Tab {
        Today,
        Future,
        Past;
    };

    /**
     * Static, so other screens can set it to ask for a reload. onResume reads it and clears it,
     * and the row click handlers reset it to false before opening a detail screen.
     */
    public static boolean needToRefreshList;

    private ViewFlipper viewflipper;

    /**
     * Stays null until a tab listener runs. Opening without the "history" extra only highlights
     * the today tab and leaves this null, so the first tap on today is not ignored.
     */
    private Tab currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_booking_appointment);
        __setSideMenuAndBackBtn(false, true);

        __setupWindowTitle(R.string.my_booking_and_appointment);
        __delaySetupPage();
    }

    /**
     * Hides the tab bar and empties all three containers before fetching again, so rows are not
     * added twice. The tabs reappear only when load_bookings gets a successful response.
     */
    private void reload_UI() {
        findViewById(R.id.tabs).setVisibility(View.GONE);
        ((ViewGroup) findViewById(R.id.todaycontent)).removeAllViews();
        ((ViewGroup) findViewById(R.id.futurecontent)).removeAllViews();
        ((ViewGroup) findViewById(R.id.pastcontent)).removeAllViews();
        load_bookings();
    }

    @Override
    protected void setupPage() {
        viewflipper = (ViewFlipper) findViewById(R.id.view_flipper);

        findViewById(R.id.todaytab).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the tab that is already shown does nothing. This also keeps the scroll
                // position from being reset.
                if (currentTab == Tab.Today)return;
                currentTab = Tab.Today;
                viewflipper.setDisplayedChild(0);
                UI.setTabSelected(ctx, R.id.todaytab, true);
                UI.setTabSelected(ctx, R.id.futuretab, false);
                UI.setTabSelected(ctx, R.id.pasttab, false);
                // Runs after the flipper switch because all tabs share one scroll view, which
                // would otherwise keep the offset of the previous tab.
                scrollTop();
            }
        });
        findViewById(R.id.futuretab).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentTab == Tab.Future)return;
                currentTab = Tab.Future;
                viewflipper.setDisplayedChild(1);
                UI.setTabSelected(ctx, R.id.todaytab, false);
                UI.setTabSelected(ctx, R.id.futuretab, true);
                UI.setTabSelected(ctx, R.id.pasttab, false);
                scrollTop();
            }
        });
        findViewById(R.id.pasttab).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentTab == Tab.Past)return;
                currentTab = Tab.Past;
                viewflipper.setDisplayedChild(2);
                UI.setTabSelected(ctx, R.id.todaytab, false);
                UI.setTabSelected(ctx, R.id.futuretab, false);
                UI.setTabSelected(ctx, R.id.pasttab, true);
                scrollTop();
            }
        });
        __setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightmenu.toggle();
            }
        });

        // Only the exact value "history" opens on the past tab. performClick goes through the past
        // listener, so currentTab, the flipper child and the highlighting all change together.
        String intialtab = getIntent().getStringExtra("initialtab");
        if (intialtab != null && intialtab.equals("history")) {
            findViewById(R.id.pasttab).performClick();
        } else {
            UI.setTabSelected(ctx, R.id.todaytab, true);
        }

        // The menu is built after the top button's listener is set, but before any tap can happen,
        // so rightmenu is never null inside that listener once the page is set up.
        rightmenu = new RightSideMenu(1, ctx);
        rightmenu.addItem(new RightSideMenuItem(getString(R.string.book_facility), R.drawable.icon_facility_booking_trans, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                F.openActivity(ctx, BookFacilityActivity.class);
                // Hides the menu after starting the new activity, so it is already closed when the
                // user returns.
                rightmenu.hide(false);
            }
        }));
        rightmenu.addItem(new RightSideMenuItem(getString(R.string.pre_appointment), R.drawable.icon_guestlist_trans, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                F.openActivity(ctx, PreAppointmentActionActivity.class);
                rightmenu.hide(false);
            }
        }));
        rightmenu.updateMenu();

        load_bookings();
    }

    /**
     * The month gets 1 added because Calendar.MONTH is zero-based. None of the parts are
     * zero-padded, so at 9:05 the time argument is "9-5". mixedsorted=1 is sent on every request.
     */
    private void load_bookings() {
        Calendar c = Calendar.getInstance();
        String args = "date=" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)
                + "&time=" + c.get(Calendar.HOUR_OF_DAY) + "-" + c.get(Calendar.MINUTE) + "&mixedsorted=1";
        API.postAsyncWithRetryButton(ctx, "iwantto/get-booking.php", args, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse apiresp) {
                // The response arrives asynchronously. If ctx has been cleared by then, nothing is
                // built.
                if (ctx == null) return;
                // On a failed request the method returns before the tabs are shown. After
                // reload_UI this leaves the tab bar hidden and the containers empty.
                if (!apiresp.ok()) return;

                findViewById(R.id.tabs).setVisibility(View.VISIBLE);

                //remove notification area
                F.clearLocalNotificationReminderByType(ctx, "facility_booking");

                // The local facility-booking reminder is cleared before parsing, and only after a
                // successful response.
                processJson(apiresp.obj);
            }
        });
    }

    private void scrollTop() {
        MyScrollView scrollview = (MyScrollView) findViewById(R.id.innerSV);
        // Posting defers the scroll until the view has laid out the newly shown child. Scrolling
        // straight away could use the old content height.
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                ((MyScrollView) findViewById(R.id.innerSV)).fullScroll(View.FOCUS_UP);
            }
        });
    }

    private void processJson(JSONObject obj) {
        try {
            // One counter per tab, in the same index order as tags, containers and tabs below.
            int[] count = new int[3];
            count[0] = 0;
            count[1] = 0;
            count[2] = 0;
            String tags[] = {"today", "future", "past"};
            int containers[] = {R.id.todaycontent, R.id.futurecontent, R.id.pastcontent};
            int tabs[] = {R.id.todaytab, R.id.futuretab, R.id.pasttab};
            for (int i = 0; i < 3; i++) {
                // getJSONArray throws if a key is missing. The catch then skips the remaining tabs
                // and the label update, so containers after the failing one stay empty.
                JSONArray array = obj.getJSONArray(tags[i]);
                int j, len;
                LinearLayout container_ll = (LinearLayout) findViewById(containers[i]);
                if (array.length() > 0) {
                    len = array.length();
                    for (j = 0; j < len; j++) {
                        // Counts every item in the array, whatever its type. An item whose type
                        // matches none of the four branches still raises the count but adds no
                        // row.
                        count[i]++;
                        JSONObject itemjson = array.getJSONObject(j);
                        if (itemjson.getString("type").equals("facility")) {
                            processFacilityJson(itemjson, container_ll);
                        } else if (itemjson.getString("type").equals("appointment")) {
                            processAppointmentJson(itemjson, container_ll);
                        } else if (itemjson.getString("type").equals("sys_appointment")) {
                            processSysAppointmentJson(itemjson, container_ll);
                        } else if (itemjson.getString("type").equals("guestlist")) {
                            processGuestlistJson(itemjson, container_ll);
                        }
                    }
                }
            }
            for (int i = 0; i < 3; i++) {
                // A tab with no items gets a placeholder text view instead of staying blank.
                if (count[i] == 0) {
                    LinearLayout container_ll = (LinearLayout) findViewById(containers[i]);
                    __addNoneAtTheMomentTextView(container_ll);
                }
                // Only the today and future labels get a count, so the past label never changes.
                if (i < 2) { //today and future
                    {
                        final TextView tv = (TextView) findViewById(tabs[i]);
                        // Keeps only the first space-separated word so the count from an earlier
                        // load is replaced. For example, "Today (3)" becomes "Today", then "Today
                        // (5)" after a reload with five items, or plain "Today" with none.
                        String str = tv.getText().toString().split(" ")[0];
                        tv.setText(count[i] > 0 ? str + " (" + count[i] + ")" : str);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (currentTab == Tab.Today) {
            findViewById(R.id.todaytab).performClick();
        } else if (currentTab == Tab.Future) {
            findViewById(R.id.futuretab).performClick();
        } else if (currentTab == Tab.Past) {
            findViewById(R.id.pasttab).performClick();
        }
    }

    /**
     * Builds one facility row. Tapping it passes the raw item JSON to the booking detail screen,
     * which parses it itself.
     */
    private void processFacilityJson(final JSONObject itemjson, ViewGroup parent) throws JSONException {
        final FacilityBooking booking = FacilityBooking.fromJsonObject(ctx, itemjson);

        TextAndThumbnailView uiview = new TextAndThumbnailView(ctx, parent);
        // onResume uses this tag to find and remove the row after ViewFacilityBookingActivity
        // reports a deletion.
        uiview.setTag("booking" + booking.id_booking);//for removing
        uiview.setTopRightMiniText(R.string.facility);
        uiview.setBorderBtm(true);
        uiview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ctx, ViewFacilityBookingActivity.class);
                intent.putExtra("json", itemjson.toString());
                ctx.startActivity(intent);
            }
        });

        String str = null;
        // Only an ongoing booking gets the third line: red "ongoing now" text. Otherwise str stays
        // null.
        if (booking.ongoing) {
            str = getString(R.string.ongoing_now);
            uiview.viewHolder.text3.setTextColor(0xffff0000);
        }

        String text = booking.eqp_name + " - " + booking.group_name;
        String text2 = "";
        // Each start/end pair becomes one range, joined with commas. Only the first start shows
        // the smart date. For two slots the text reads as the formatted date and time up to the
        // end time, then ", " and a range of times only. end_time is read at the same index, so it
        // must have at least as many entries as start_time.
        for (int i = 0; i < booking.start_time.size(); i++) {
            String stime;
            if (i == 0) {
                stime = LeafUtility.convertToSmartDateTime(ctx, booking.start_time.get(i), false, false);
            } else {
                stime = LeafUtility.convertSqlDateTimeToTimeString(ctx, booking.start_time.get(i));
            }
            String etime = LeafUtility.convertSqlDateTimeToTimeString(ctx, booking.end_time.get(i));
            String t = String.format(getString(R.string.time_x_to_y), stime, etime);

            if (text2.length() > 0) text2 += ", ";
            text2 += t;
        }
        uiview.setText(text, text2, str);

        String url = booking.image_url;
        uiview.getLeftImageView().checkScrollViewPositionBeforeFirstRegen((MyScrollView) findViewById(R.id.innerSV));
        // An empty image URL shows the no-photo drawable. Otherwise the photo is loaded through
        // the cache under the "fac-" prefix, with the same drawable as fallback.
        if (url.length() == 0) {
            uiview.getLeftImageView().setupResourcePhoto(R.drawable.no_photo_avail);
        } else {
            uiview.getLeftImageView().setupUrlPhoto_CacheOnly(url, R.drawable.no_photo_avail, "fac-");
        }

        // The paid or unpaid box is shown only for bookings with a positive total. Free bookings
        // have no box.
        if (booking.total_amount > 0) {
            if (booking.paid) {
                uiview.setRightBoxText(R.string.paid);
                uiview.viewHolder.boxright.setBackgroundColor(getResources().getColor(R.color.darkergreen));
            } else {
                uiview.setRightBoxText(R.string.unpaid);
                uiview.viewHolder.boxright.setBackgroundColor(0xffff0000);
            }
        }

        View v = uiview.toView();
        ((TextView) v.findViewById(R.id.text)).setMaxLines(3);
        parent.addView(v);
    }

    /**
     * Builds a row for a system appointment. Tapping it opens the house appointments screen
     * filtered by house and type key, not a single appointment.
     */
    private void processSysAppointmentJson(final JSONObject itemjson, ViewGroup parent) throws JSONException {
        final SysAppointment sysapp = SysAppointment.fromJsonObject(ctx, itemjson);

        TextAndThumbnailView uiview = new TextAndThumbnailView(ctx, parent);
        uiview.setTopRightMiniText(R.string.appointment);
        uiview.setBorderBtm(true);
        uiview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the flag before leaving, so only a change made after this point can
                // trigger the reload in onResume.
                needToRefreshList = false;
                Intent intent = new Intent(ctx, HouseAppointmentsActivity.class);

                intent.putExtra("id_house", sysapp.id_house);
                intent.putExtra("type", sysapp.type_key);
                ctx.startActivity(intent);
            }
        });

        uiview.setText(sysapp.type_name, sysapp.formatted_date, getString(R.string.status) + ": " + sysapp.statusstr);
        uiview.getLeftImageView().setupGroupPhoto(sysapp.id_group);

        View v = uiview.toView();
        parent.addView(v);
    }

    private void processAppointmentJson(final JSONObject itemjson, ViewGroup parent) throws JSONException {
        final int appointmentid = itemjson.getInt("appointmentid");

        TextAndThumbnailView uiview = new TextAndThumbnailView(ctx, parent);
        uiview.setTopRightMiniText(R.string.appointment);
        uiview.setBorderBtm(true);
        uiview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                needToRefreshList = false;
                Intent intent = new Intent(ctx, AppointmentRequestActivity.class);
                intent.putExtra("appointmentid", appointmentid);
                ctx.startActivity(intent);
            }
        });

        String text;
        // The user ids are read as ints and turned into strings just to compare them with
        // Settings.userid.
        String fromuserid = "" + itemjson.getInt("fromuserid");
        String touserid = "" + itemjson.getInt("touserid");
        int agreed = itemjson.getInt("agreed");
        int id = Integer.parseInt(fromuserid);
        // If the current user is the recipient, the row names the sender ("from"). Otherwise it
        // names the recipient ("with"). id ends up as the other person, whose profile photo is
        // shown.
        if (touserid.equals("" + Settings.userid)) {
            String name = DB.getUserName(ctx, id);
            text = String.format(getString(R.string.appointment_from_x), name);
        } else {
            id = Integer.parseInt(touserid);
            String name = DB.getUserName(ctx, id);
            text = String.format(getString(R.string.appointment_with_x), name);
        }
        text += " - " + itemjson.getString("groupname");

        Calendar c = Calendar.getInstance();
        // tolerance is in minutes. A visit counts as overdue only if it is earlier than now minus
        // tolerance. With tolerance 5 at 10:00, a 9:54 visit is over, while 9:56 is not.
        long lastfivemins = c.getTime().getTime() - itemjson.getInt("tolerance") * 60000;
        Date appointmentDate = LeafUtility.convertSqlDateTimeToDate(itemjson.getString("visitdate"));
        boolean isOverdue = true;
        if (appointmentDate.getTime() >= lastfivemins) isOverdue = false;

        String timetext = LeafUtility.convertToSmartDateTime(ctx, itemjson.getString("visitdate"), false, false);
        String color1 = "", color2 = "";
        String statusText;
        // Overdue wins over the agreed value, so even an accepted appointment shows "over".
        // Otherwise 0 means pending, a positive value means accepted, and a negative value means
        // canceled.
        if (isOverdue) {
            statusText = getString(R.string.over);
        } else if (agreed == 0) {
            color1 = getString(R.string.pending);
            statusText = color1;
        } else if (agreed > 0) {
            color2 = getString(R.string.accepted);
            statusText = color2;
        } else {
            color1 = getString(R.string.canceled);
            statusText = color1;
        }
        uiview.setText(text, statusText + " \u00b7 " + timetext, null);

        uiview.getLeftImageView().checkScrollViewPositionBeforeFirstRegen((MyScrollView) findViewById(R.id.innerSV));
        uiview.getLeftImageView().setupProfilePhoto(id);

        View v = uiview.toView();
        ((TextView) v.findViewById(R.id.text)).setMaxLines(3);
        TextView status_ll = (TextView) v.findViewById(R.id.text2);
        // color1 and color2 hold the status word to tint inside text2. Pending and canceled are
        // tinted red, accepted dark green, and "over" is left in the default color.
        if (color1.length() > 0) {
            LeafUI.textviewSetColor(status_ll, color1, 0xffff0000);
        }
        if (color2.length() > 0) {
            LeafUI.textviewSetColor(status_ll, color2, getResources().getColor(R.color.darkgreen));
        }
        parent.addView(v);
    }

    /**
     * Builds a guest-list row. Whether the current user owns the list decides the title, the
     * label, the picture and where a tap leads.
     */
    private void processGuestlistJson(final JSONObject itemjson, ViewGroup parent) throws JSONException {
        final int glid = itemjson.getInt("glid");
        final int owneruserid = itemjson.getInt("owneruserid");
        final boolean isdelivery = itemjson.optInt("is_delivery") == 1;

        TextAndThumbnailView uiview = new TextAndThumbnailView(ctx, parent);
        uiview.setBorderBtm(true);
        uiview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The owner opens their own list, using the delivery variant for deliveries. An
                // invited user opens the read-only invited screen for that glid.
                if (owneruserid == Settings.userid) {
                    //visitor who I invite
                    if(isdelivery){
                        F.openGuestListActivity(ctx, glid, false, 0, 0, "delivery");
                    }else {
                        F.openGuestListActivity(ctx, glid, 0);
                    }
                } else {
                    Intent intent = new Intent(ctx, GuestListInvitedActivity.class);
                    intent.putExtra("glid", glid);
                    ctx.startActivity(intent);
                }
            }
        });

        String name;
        if (owneruserid == Settings.userid) {
            // A delivery title uses eventname as is, even when empty. A normal guest list falls
            // back to the generic guest-list string when eventname is empty.
            if (isdelivery) {
                name = itemjson.getString("eventname");
                uiview.setTopRightMiniText(R.string.delivery);
            } else {
                name = itemjson.getString("eventname").length() > 0 ? itemjson.getString("eventname") : getString(R.string.guestlist);
                uiview.setTopRightMiniText(R.string.guestlist);
            }
        } else {
            String username = DB.getUserName(ctx, owneruserid);
            name = String.format(getString(R.string.event_invitation_by_x), username);
            uiview.setTopRightMiniText(R.string.invitation);
        }
        name += " - " + itemjson.getString("groupname");

        Calendar c = Calendar.getInstance();
        // Same overdue rule as for appointments. Here it only adds an "over ·" prefix before the
        // time and no color.
        long lastfivemins = c.getTime().getTime() - itemjson.getInt("tolerance") * 60000;
        Date appointmentDate = LeafUtility.convertSqlDateTimeToDate(itemjson.getString("visitdate"));
        boolean isOverdue = true;
        if (appointmentDate.getTime() >= lastfivemins) isOverdue = false;

        String timetext = LeafUtility.convertToSmartDateTime(ctx, itemjson.getString("visitdate"), false, false);
        String statusText = isOverdue ? getString(R.string.over) + " \u00b7 " : "";
        uiview.setText(name, statusText + timetext, null);

        uiview.getLeftImageView().checkScrollViewPositionBeforeFirstRegen((MyScrollView) findViewById(R.id.innerSV));
        // Deliveries show the cached logo under the "vis-" prefix with no fallback drawable, or
        // the truck icon when there is no logo URL. Other entries show the owner's profile photo,
        // even when the owner is the current user.
        if(isdelivery){
            String delivery_logo_url = itemjson.optString("delivery_logo_url");
            if(delivery_logo_url.length() > 0){
                uiview.getLeftImageView().setupUrlPhoto_CacheOnly(delivery_logo_url, 0, "vis-");
            }else {
                uiview.getLeftImageView().setupResourcePhoto(R.drawable.icon_truck);
            }
        }else {
            uiview.getLeftImageView().setupProfilePhoto(owneruserid);
        }

        View v = uiview.toView();
        ((TextView) v.findViewById(R.id.text)).setMaxLines(3);
        parent.addView(v);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is honored only once resumeCount exceeds 1. Before that, setupPage's own
        // load_bookings call fills the list.
        if (resumeCount > 1) {
            if (needToRefreshList) {
                needToRefreshList = false;
                reload_UI();
            }
        }

        // The detail screen leaves the id of a deleted booking in a static field. Only the
        // matching tagged row is removed, with no new request, and the field is reset to 0 so the
        // same id is not processed on the next resume.
        if (ViewFacilityBookingActivity.deletedBookingId != 0) {
            //get rid of it
            try {
                LeafUI.removeViewsByTag(viewflipper, "booking" + ViewFacilityBookingActivity.deletedBookingId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ViewFacilityBookingActivity.deletedBookingId = 0;
        }

        // A payment changes the paid badge, so the whole list is fetched again rather than
        // patched. The id is reset afterwards so this happens once per payment.
        if (ViewFacilityBookingActivity.justPaidBookingId != 0) {
            reload_UI();

            ViewFacilityBookingActivity.justPaidBookingId = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // When the helper returns false the back press has already been handled, and the activity
        // stays open.
        if (!__onBackPressedBehaviors()) return;

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
