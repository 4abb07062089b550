package com.leaf.app.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.leaf.app.R;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.database.DB;
import com.leaf.app.news.NewsListActivity;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.ExtraFeedbackListIcon;
import com.leaf.app.obj.IwanttoWebviewItem;
import com.leaf.app.obj.NotificationCountResult;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.common.LeafUI;
import com.leaf.common.uiobject.PhotoGalleryView;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * This is the home screen logic for logged-in users. It covers splash and login routing, a group
 * picker, a news carousel, and an icon grid whose order and contents come from the current group.
 */
public class EcoWorldWelcomeActivityLogic extends WelcomeActivityLogic {
    public static final String PREF_FIRST_LOGIN_TOUR_SHOWN = "ew_first_login_tour";

    private View aboutGroupGridItem;
    private View accessCardGridItem;
    private ArrayList<Integer> annids_loaded;
    private View bookFacilityGridItem;
    private View calendarGridItem;
    private View cctvGridItem;
    private View digitalFormGridItem;
    private View feedbackGridItem;
    private GridLayout gridLayout;
    private MyScrollView gridLayoutScrollView;
    private View homeServiceGridItem;
    private View idCardGridItem;
    private View inOutRecordGridItem;
    private View inspectionAppointmentGridItem;
    private View intercomGridItem;
    private Runnable lastScrollEventRunnable;
    private View memberListGridItem;
    private View myBookingApptGridItem;
    private View myPropertyGridItem;
    private View newsGridItem;
    private View nfcCheckInGridItem;
    private View nfcPatrolV2GridItem;
    private View personalNoticeGridItem;
    private PhotoGalleryView photoGalleryView;
    private View preApptGridItem;
    private View scannerGridItem;
    private View sharedFileGridItem;
    private View vpAppointmentGridItem;
    private View wallGridItem;
    private View writeFeedbackGridItem;
    private String gridItemsCache = "";

    public EcoWorldWelcomeActivityLogic(WelcomeActivity a) {
        super(a);

        a.changeStatusBarColorDelayMs = 0;// change the status bar colour immediately
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx.setContentView(R.layout.layout_welcome2);

        // customize splash background with images
        int[] splashDrawableResources = {R.drawable.ew_splash1, R.drawable.ew_splash2, R.drawable.ew_splash3};
        // Math.random() is below 1.0, so the index always falls in 0..length-1. For example, 0.99
        // * 3 = 2.97 becomes 2.
        int randomIndex = (int) (Math.random() * splashDrawableResources.length);
        int splashResourceId = splashDrawableResources[randomIndex];
        MyImageView splashBackgroundImageview = (MyImageView) ctx.findViewById(R.id.ewSplashBackgroundImageView);
        // This is set before setupResourcePhoto so that call sees it.
        splashBackgroundImageview.runAsync = false;
        splashBackgroundImageview.setupResourcePhoto(splashResourceId);
        ctx.__show(R.id.splashRL);

        //check auto-login
        ctx.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable can fire after the logic has been detached from its activity.
                if(ctx == null)
                    return;

                if (!Settings.isLoggedIn()) {
                    // go to guest
                    try {
                        // The guest activity class is named by a string resource. If that class is
                        // not found, the error is only logged and this activity still finishes
                        // below.
                        F.openActivity(ctx, Class.forName(ctx.getString(R.string.appspecific_guest_activity)));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    ctx.finish();
                    return;
                }

                // The splash is taken out of the view tree rather than just hidden. This happens
                // after leaving full screen, and only then is splashScreenDone called.
                final Runnable showMainRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ctx.__endFullScreen();
                        ctx.__hide(R.id.splashRL);
                        View splash = ctx.findViewById(R.id.splashRL);
                        ((ViewGroup) splash.getParent()).removeView(splash);
                        splashScreenDone();
                    }
                };

                // show the app tour once, on the first login
                if (!F.getDefaultSharedPreferences(ctx).getBoolean(PREF_FIRST_LOGIN_TOUR_SHOWN, false)) {
                    // The flag is written before the tour opens, so the tour appears at most once,
                    // even if it is left early or the app is killed during it.
                    F.getDefaultSharedPreferences(ctx).edit().putBoolean(PREF_FIRST_LOGIN_TOUR_SHOWN, true).apply();
                    F.openActivity(ctx, EcoWorldAppTourActivity.class);
                    // The splash is swapped for the main page 500 ms later, behind the tour
                    // activity as it opens.
                    ctx.handler.postDelayed(showMainRunnable, 500);
                } else {
                    ctx.handler.post(showMainRunnable);
                }
            }
        }, 2500);

        // This resets to 0 on a restore so the first groupChanged call sees a different id and
        // reloads both carousel and grid. With an equal id, groupChanged only refreshes the grid.
        if (savedInstanceState != null) {
            currentGroupId = 0;
        }

        //not sdk mode, need to add myself into app list
        if(LeafAppSDKManager.getIsSdkMode() == false) {
            ((LeafApplication) (ctx.getApplicationContext())).addActivity(ctx);
        }
    }

    @Override
    public void setupPage() {
        super.setupPage();

        gridLayoutScrollView = (MyScrollView)ctx.findViewById(R.id.gridLayoutScrollView);

        gridLayoutScrollView.setScrollChangeListener(new MyScrollView.ScrollChangeListener() {
            @Override
            public void scrollChanged(int curL, final int curT) {
                // Each scroll event cancels the pending snap and schedules a new one 100 ms out.
                // Snapping therefore happens only after scrolling has paused for 100 ms.
                if(lastScrollEventRunnable != null){
                    ctx.handler.removeCallbacks(lastScrollEventRunnable);
                    lastScrollEventRunnable = null;
                }

                lastScrollEventRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // At or above the top there is nothing to snap.
                        if(curT <= 0)
                            return;

                        //we snap to a multiple of item height

                        int itemHeight = UI.convertDpToPx(ctx, 108);

                        //adding itemHeight/2 rounds to the nearest item
                        int rounded_listViewHeight = (curT + itemHeight/2) / itemHeight;
                        // Example with itemHeight 216 px (density 2): curT 300 gives (300 + 108) /
                        // 216 = 1 and snaps to 216. curT 330 gives 438 / 216 = 2 and snaps to 432.
                        rounded_listViewHeight *= itemHeight;

                        gridLayoutScrollView.smoothScrollTo(0, rounded_listViewHeight);
                    }
                };
                ctx.handler.postDelayed(lastScrollEventRunnable, 100);
            }
        });

        gridLayout = (GridLayout)ctx.findViewById(R.id.gridLayout);

        ctx.__setupWindowTitle("");

        ctx.findViewById(R.id.ewChangeGroupRL).setVisibility(View.VISIBLE);
        ctx.findViewById(R.id.ewChangeGroupRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                F.log("MoiCW popup enter");
                popupChangeGroup();
            }
        });

        // The same index 2 is used for the top button below and for its notification count in
        // refreshNotificationCount.
        ctx.rightmenu2 = new RightSideMenu(2, ctx, R.string.notification);

        ctx.__setupTopImageButton(1, R.drawable.ew_actionbar_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                F.openActivity(ctx, SettingsActivity.class);
            }
        }, false);

        // Button 2 has no drawable; the round view below shows the user's profile photo.
        ctx.__setupTopImageButton(2, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty menu is never opened; in that case the button only makes sure the menu
                // is closed.
                if(ctx.rightmenu2.items != null && ctx.rightmenu2.items.size()>0){
                    ctx.rightmenu2.toggle();
                }
                else
                {
                    // no items at all
                    ctx.rightmenu2.hide();
                }
            }
        }, false);

        MyImageView topImageBtnRound2 = (MyImageView)ctx.findViewById(R.id.topImageBtnRound2);
        topImageBtnRound2.setVisibility(View.VISIBLE);
        topImageBtnRound2.setupProfilePhoto(Settings.userid);

        // The rest of the setup waits until newsViewPagerLL has a measured size.
        LeafUI.onSizeReady(ctx, ctx.findViewById(R.id.newsViewPagerLL), new LeafUI.SizeReadyCallback() {
            @Override
            public void sizeReady(View view) {
                setupUISizeReady(true);
            }
        });

        if(Settings.enable_emergency == 1){
            ctx.findViewById(R.id.floatPanicButton).setVisibility(View.VISIBLE);
        }
        else
            ctx.findViewById(R.id.floatPanicButton).setVisibility(View.GONE);

        // setMaxWidth takes pixels, so this is 200 px at any density.
        if(UI.isTablet(ctx)){
            ((TextView)ctx.findViewById(R.id.ewCurrentGroupNameTV)).setMaxWidth(200);
        }
    }

    @Override
    public void refreshNotificationCount(){
        if(!Settings.isLoggedIn())
            return;

        NotificationCountResult result = getNotificationCountAndSetupRightSideMenu();

        ctx.__setTopNotfCount(2, result.totalCount);

        if(ctx.rightmenu2!=null)
        {
            // The menu is closed when there is nothing to show, but updateMenu still runs so its
            // contents match the new counts.
            if(result.totalCount<=0)
                ctx.rightmenu2.hide();

            ctx.rightmenu2.updateMenu();
        }

        refreshIconUnreadCount(result);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets re-adapt on rotation; on phones the grid is not rebuilt here.
        if(UI.isTablet(ctx)){
            adaptUiToOrientation();
        }
    }

    @Override
    public void adaptUiToOrientation(){
        super.adaptUiToOrientation();

        refreshGridItems();
    }

    /**
     * This rebuilds the icon grid for the current group and screen width, with icons spaced
     * evenly.
     */
    private void refreshGridItems(){
        // Adapt gridlayout item width to screen

        // on tablets make it narrower
        String contentDividerString = ""+currentGroupId;

        int screenWidth = UI.getScreenWidth(ctx);
        if(UI.isTablet(ctx)){
            // On landscape tablets wider than 876 dp, the container is capped at that width. At
            // density 2 the cap is 1752 px, so a 2560 px screen lays out the grid as if it were
            // 1752 px wide. Portrait, or a narrower landscape, stays full width. The chosen mode
            // goes into the cache key, so rotating rebuilds the grid.
            int maxTabletForEco = 876;
            ViewGroup container = (ViewGroup) ctx.findViewById(R.id.SV);

            int maxLandscapeWidth = maxTabletForEco;
            int maxLandscapePx = UI.convertDpToPx(ctx, maxLandscapeWidth);

            if(UI.isLandscape(ctx) && UI.getScreenWidth(ctx) > maxLandscapePx ){
                container.getLayoutParams().width = maxLandscapePx;
                screenWidth = maxLandscapePx;
                contentDividerString += maxLandscapePx;
            }
            else{
                container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                contentDividerString += "matchparent";
            }
        }

        DbGroup group = DB.getGroupObject(ctx, currentGroupId);
        // When there is no group row, the grid is cleared and the method stops. The cache key, tab
        // bar and counts are left untouched.
        if(group == null){
            // no group, just clear everything
            gridLayout.removeAllViews();
            return;
        }

        ArrayList<IwanttoWebviewItem> project_icons = group.getExtraProjectIconsArray(ctx, true);
        ArrayList<ExtraFeedbackListIcon> feedback_listing_icons = group.getExtraFeedbackListingIconsArray(ctx);

        int gridLayoutColumnCount = gridLayout.getColumnCount();
        // Each icon is 70dp wide, and the leftover width is split into a left and right margin per
        // column, plus 2 px. Example: 1080 px wide, density 3 (70dp = 210 px), 4 columns gives
        // (1080 - 840) / 8 = 30, so 32 px on each side. If the icons alone are wider than the
        // screen, the margin goes negative.
        int margin_px = (int)((float)(screenWidth - UI.convertDpToPx(ctx, 70)*gridLayoutColumnCount)/(gridLayoutColumnCount*2)) + 2;//equal spacing

        contentDividerString += group.getAllIconsCacheString(ctx);

        // The cache key is made of the group id, the tablet width mode and the group's icon cache
        // string. When it matches, everything below is skipped, including the smart lock spacer,
        // the tab bar slot and refreshNotificationCount. Anything that must run on every call has
        // to go above this check.
        if(contentDividerString.equals(gridItemsCache)){
            F.log("GridLayout items No change");
            return;
        }

        // The key is stored before the rebuild, so a later call with the same inputs is skipped.
        gridItemsCache = contentDividerString;

        // Grid item views are kept in fields and reused across rebuilds, so every child must be
        // detached here first. Adding a view that still has a parent throws IllegalStateException.
        gridLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //smart lock
        ctx.findViewById(R.id.tabbar_smartlock_img).setVisibility(Settings.iwantto_show_smart_lock == 1 ? View.VISIBLE : View.GONE);
        if(ctx.findViewById(R.id.tabbar_smartlock_img).getVisibility() == View.VISIBLE){
            ctx.findViewById(R.id.tabbar_center_spacing).getLayoutParams().width = UI.convertDpToPx(ctx, 60);
        }
        else{
            ctx.findViewById(R.id.tabbar_center_spacing).getLayoutParams().width = 0;
        }

        // This default order is used when the group has no arrangement or its arrangement fails to
        // parse. Each fixed key maps to one reused view, so a fixed key listed twice would add the
        // same view twice and throw IllegalStateException. Keys that match nothing below are
        // skipped.
        ArrayList<String> arrange = new ArrayList<>(Arrays.asList("my_property", "pre_appointment", "my_booking_appointment", "digital_form", "book_facility", "my_access_card", "in_out_record", "scanner", "id_card", "member_list", "intercom", "wall", "news_list", "feedback_list", "personal_notice_list", "write_feedback", "calendar", "cctv", "nfc_check_in", "vp_appointment", "inspection_appointment", "home_service", "about_group", "shared_file"));
        if(group.all_icon_arrangement.length()>0){
            try{
                // On a parse error the default order above is kept.
                arrange = F.convertJsonArrayToStringArray(new JSONArray(group.all_icon_arrangement));
            }catch(Exception x){
                x.printStackTrace();
            }
        }

        F.log("all_icon_arrangement = "+arrange);

        // Grid order follows the arrangement. Hidden items still get their title and margins
        // updated but are not added.
        for(String key : arrange){
            if(key.equals("my_property")){
                // Each item is inflated once and reused. Its tag string is what the click handler
                // dispatches on.
                if(myPropertyGridItem == null){
                    myPropertyGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    myPropertyGridItem.setTag("onclick_my_property");
                    myPropertyGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(myPropertyGridItem);
                }

                String text = DbGroup.getIconTitle(ctx, group.my_property_icon_title, ctx.getString(R.string.my_property_appspecific));
                ((TextView)myPropertyGridItem.findViewById(R.id.icon_text)).setText(text);
                MyImageView mday_imgv = ((MyImageView)myPropertyGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_my_property);

                // The item is shown only when both the app-wide setting and the group's own flag
                // are 1.
                if(Settings.iwantto_show_my_property == 1 && group.my_property_enabled == 1){
                    gridLayout.addView(myPropertyGridItem);
                }
            }

            if(key.equals("pre_appointment")){
                if(preApptGridItem == null){
                    preApptGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    preApptGridItem.setTag("onclick_pre_appointment");
                    preApptGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(preApptGridItem);
                }

                String text = DbGroup.getIconTitle(ctx, group.pre_appointment_icon_title , ctx.getString(R.string.pre_appointment_appspecific));
                ((TextView)preApptGridItem.findViewById(R.id.icon_text)).setText(text);
                MyImageView mday_imgv = ((MyImageView)preApptGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_pre_appointment);

                if(Settings.iwantto_show_pre_appointment == 1 && group.pre_appointment_enabled == 1){
                    gridLayout.addView(preApptGridItem);
                }
            }

            if(key.equals("my_booking_appointment")){
                if(myBookingApptGridItem == null){
                    myBookingApptGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    myBookingApptGridItem.setTag("onclick_my_booking_appointment");
                    myBookingApptGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(myBookingApptGridItem);
                }

                // The default label is my_booking when pre-appointment is off for the group, and
                // my_booking_and_appointment otherwise.
                String myBookingText = ctx.getString(group.pre_appointment_enabled == 0 ? R.string.my_booking : R.string.my_booking_and_appointment);
                String text = DbGroup.getIconTitle(ctx, group.my_booking_appointment_icon_title , myBookingText);
                ((TextView)myBookingApptGridItem.findViewById(R.id.icon_text)).setText(text);
                MyImageView mday_imgv = ((MyImageView)myBookingApptGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_my_booking_and_appt);

                if(Settings.iwantto_show_my_booking_appointment == 1 && group.my_booking_appointment_enabled == 1){
                    gridLayout.addView(myBookingApptGridItem);
                }
            }

            // Items with fixed text set their label once, at inflation. Items whose title comes
            // from the group set it again on every rebuild.
            if(key.equals("home_service")){
                if(homeServiceGridItem == null){
                    homeServiceGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)homeServiceGridItem.findViewById(R.id.icon_text)).setText(R.string.request_for_service);
                    homeServiceGridItem.setTag("onclick_home_service");
                    homeServiceGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(homeServiceGridItem);
                }

                MyImageView mday_imgv = ((MyImageView)homeServiceGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_home_service);

                if(Settings.iwantto_show_home_service == 1 && group.home_service_enabled == 1){
                    gridLayout.addView(homeServiceGridItem);
                }
            }

            if(key.equals("digital_form")){
                if(digitalFormGridItem == null){
                    digitalFormGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)digitalFormGridItem.findViewById(R.id.icon_text)).setText(R.string.submit_application_form);
                    digitalFormGridItem.setTag("onclick_application_form");
                    digitalFormGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(digitalFormGridItem);
                }

                MyImageView mday_imgv = ((MyImageView)digitalFormGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_application_form);

                if(Settings.iwantto_show_application_form == 1 && group.application_form_enabled == 1){
                    gridLayout.addView(digitalFormGridItem);
                }
            }

            if(key.equals("book_facility")){
                if(bookFacilityGridItem == null){
                    bookFacilityGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)bookFacilityGridItem.findViewById(R.id.icon_text)).setText(R.string.book_facility);
                    bookFacilityGridItem.setTag("onclick_book_facility");
                    bookFacilityGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(bookFacilityGridItem);
                }

                MyImageView mday_imgv = ((MyImageView)bookFacilityGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_book_facility);

                if(Settings.iwantto_show_book_facility == 1 && group.book_facility_enabled == 1){
                    gridLayout.addView(bookFacilityGridItem);
                }
            }

            if(key.equals("my_access_card")){
                if(accessCardGridItem == null){
                    accessCardGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    accessCardGridItem.setTag("onclick_my_access_card");
                    accessCardGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(accessCardGridItem);
                }

                String text = DbGroup.getIconTitle(ctx, group.access_card_icon_title, ctx.getString(R.string.my_access_card));
                ((TextView)accessCardGridItem.findViewById(R.id.icon_text)).setText(text);
                MyImageView mday_imgv = ((MyImageView)accessCardGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_my_access_card);


                if(Settings.iwantto_show_access_card == 1 && group.access_card_enabled == 1){
                    gridLayout.addView(accessCardGridItem);
                }
            }

            if(key.equals("in_out_record")){
                if(inOutRecordGridItem == null){
                    inOutRecordGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)inOutRecordGridItem.findViewById(R.id.icon_text)).setText(R.string.in_out_records);
                    inOutRecordGridItem.setTag("onclick_in_out_record");
                    inOutRecordGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(inOutRecordGridItem);
                }

                MyImageView mday_imgv = ((MyImageView)inOutRecordGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_in_out_record);

                if(Settings.iwantto_show_in_out_records == 1 && group.in_out_records_enabled == 1){
                    gridLayout.addView(inOutRecordGridItem);
                }
            }

            if(key.equals("shared_file")){
                if(sharedFileGridItem == null){
                    sharedFileGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)sharedFileGridItem.findViewById(R.id.icon_text)).setText(R.string.shared_files_docs);
                    sharedFileGridItem.setTag("onclick_shared_file");
                    sharedFileGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(sharedFileGridItem);
                }

                MyImageView mday_imgv = ((MyImageView)sharedFileGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_shared_file);

                if(Settings.iwantto_show_shared_files == 1 && group.shared_files_enabled == 1){
                    gridLayout.addView(sharedFileGridItem);
                }
            }

            if(key.equals("scanner")){
                if(scannerGridItem == null){
                    scannerGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)scannerGridItem.findViewById(R.id.icon_text)).setText(R.string.scanner);
                    scannerGridItem.setTag("onclick_scanner");
                    scannerGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(scannerGridItem);
                }


                MyImageView mday_imgv = ((MyImageView)scannerGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_scanner);

                if(Settings.iwantto_show_scanner == 1 && group.scanner_enabled == 1){
                    gridLayout.addView(scannerGridItem);
                }
            }

            if(key.equals("member_list")){
                if(memberListGridItem == null){
                    memberListGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)memberListGridItem.findViewById(R.id.icon_text)).setText(R.string.members);
                    memberListGridItem.setTag("onclick_member_list");
                    memberListGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(memberListGridItem);
                }

                MyImageView mday_imgv = ((MyImageView)memberListGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_members);

                // Member list, intercom, about, wall, news, feedback, notice and write-feedback
                // depend only on the group flag, with no app-wide setting.
                if(group.member_list_enabled == 1){
                    gridLayout.addView(memberListGridItem);
                }
            }

            if(key.equals("id_card")){
                if(idCardGridItem == null){
                    idCardGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    idCardGridItem.setTag("onclick_id_card");
                    idCardGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(idCardGridItem);
                }

                String text = DbGroup.getIconTitle(ctx, group.id_card_icon_title, ctx.getString(R.string.id_card));
                ((TextView)idCardGridItem.findViewById(R.id.icon_text)).setText(text);
                MyImageView mday_imgv = ((MyImageView)idCardGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_id_card);

                if(Settings.iwantto_show_id_card == 1 && group.id_card_enabled == 1){
                    gridLayout.addView(idCardGridItem);
                }
            }

            if(key.equals("intercom")){
                if(intercomGridItem == null){
                    intercomGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    intercomGridItem.setTag("onclick_intercom");
                    intercomGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(intercomGridItem);
                }

                String intercomText = DbGroup.getIconTitle(ctx, group.intercom_icon_title, ctx.getString(R.string.intercom));
                ((TextView)intercomGridItem.findViewById(R.id.icon_text)).setText(intercomText);

                MyImageView mday_imgv = ((MyImageView)intercomGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_intercom);

                if(group.intercom_enabled == 1){
                    gridLayout.addView(intercomGridItem);
                }
            }

            if(key.equals("about_group")){
                if(aboutGroupGridItem == null){
                    aboutGroupGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)aboutGroupGridItem.findViewById(R.id.icon_text)).setText(R.string.about_group);
                    aboutGroupGridItem.setTag("onclick_about_group");
                    aboutGroupGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(aboutGroupGridItem);
                }

                MyImageView mday_imgv = ((MyImageView)aboutGroupGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_about_group);

                if(group.about_group_enabled == 1){
                    gridLayout.addView(aboutGroupGridItem);
                }
            }

            if(key.equals("wall")){
                if(wallGridItem == null){
                    wallGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    wallGridItem.setTag("onclick_wall");
                    wallGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(wallGridItem);
                }

                String wallText = DbGroup.getIconTitle(ctx, group.wall_icon_title, ctx.getString(R.string.wall));
                ((TextView)wallGridItem.findViewById(R.id.icon_text)).setText(wallText);

                MyImageView mday_imgv = ((MyImageView)wallGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_wall);

                if(group.wall_enabled == 1){
                    gridLayout.addView(wallGridItem);
                }
            }

            if(key.equals("news_list")){
                if(newsGridItem == null){
                    newsGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    newsGridItem.setTag("onclick_news");
                    newsGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(newsGridItem);
                }

                String newsText = DbGroup.getIconTitle(ctx, group.news_icon_title, ctx.getString(R.string.news));
                ((TextView)newsGridItem.findViewById(R.id.icon_text)).setText(newsText);

                MyImageView mday_imgv = ((MyImageView)newsGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_news);

                if(group.news_list_enabled == 1){
                    gridLayout.addView(newsGridItem);
                }
            }

            if(key.equals("feedback_list")){
                if(feedbackGridItem == null){
                    feedbackGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    feedbackGridItem.setTag("onclick_feedback");
                    feedbackGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(feedbackGridItem);
                }

                String feedbackText = DbGroup.getIconTitle(ctx, group.feedback_icon_title, ctx.getString(R.string.feedback));
                ((TextView)feedbackGridItem.findViewById(R.id.icon_text)).setText(feedbackText);

                MyImageView mday_imgv = ((MyImageView)feedbackGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_feedback);

                if(group.feedback_list_enabled == 1){
                    gridLayout.addView(feedbackGridItem);
                }
            }

            if(key.equals("personal_notice_list")){
                if(personalNoticeGridItem == null){
                    personalNoticeGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    personalNoticeGridItem.setTag("onclick_notice");
                    personalNoticeGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(personalNoticeGridItem);
                }

                String noticeText = DbGroup.getIconTitle(ctx, group.notice_icon_title, ctx.getString(R.string.personal_notice));
                ((TextView)personalNoticeGridItem.findViewById(R.id.icon_text)).setText(noticeText);

                MyImageView mday_imgv = ((MyImageView)personalNoticeGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_personal_notice);

                if(group.notice_list_enabled == 1){
                    gridLayout.addView(personalNoticeGridItem);
                }
            }

            if(key.equals("write_feedback")){
                if(writeFeedbackGridItem == null){
                    writeFeedbackGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    writeFeedbackGridItem.setTag("onclick_write_feedback");
                    writeFeedbackGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(writeFeedbackGridItem);
                }

                String writeEnquiriesText = DbGroup.getIconTitle(ctx, group.write_feedback_icon_title, ctx.getString(R.string.new_feedback_enquiry));
                ((TextView)writeFeedbackGridItem.findViewById(R.id.icon_text)).setText(writeEnquiriesText);

                MyImageView mday_imgv = ((MyImageView)writeFeedbackGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_write_feedback);

                if(group.write_feedback_enabled == 1){
                    gridLayout.addView(writeFeedbackGridItem);
                }
            }

            if(key.equals("calendar")){
                if(calendarGridItem == null){
                    calendarGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    calendarGridItem.setTag("onclick_calendar");
                    calendarGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(calendarGridItem);
                }

                String text = DbGroup.getIconTitle(ctx, group.calendar_icon_title, ctx.getString(R.string.calendar));
                ((TextView)calendarGridItem.findViewById(R.id.icon_text)).setText(text);

                MyImageView mday_imgv = ((MyImageView)calendarGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_calendar);

                if(Settings.iwantto_show_calendar == 1 && group.calendar_enabled == 1){
                    gridLayout.addView(calendarGridItem);
                }
            }

            if(key.equals("cctv")){
                if(cctvGridItem == null){
                    cctvGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)cctvGridItem.findViewById(R.id.icon_text)).setText(R.string.cctv);
                    cctvGridItem.setTag("onclick_cctv");
                    cctvGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(cctvGridItem);
                }


                MyImageView mday_imgv = ((MyImageView)cctvGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_cctv);

                if(Settings.iwantto_show_cctv == 1 && group.cctv_enabled == 1){
                    gridLayout.addView(cctvGridItem);
                }
            }

            if(key.equals("nfc_check_in")){
                if(nfcCheckInGridItem == null){
                    nfcCheckInGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)nfcCheckInGridItem.findViewById(R.id.icon_text)).setText(R.string.nfc_check_in);
                    nfcCheckInGridItem.setTag("onclick_nfc_check_in");
                    nfcCheckInGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(nfcCheckInGridItem);
                }


                MyImageView mday_imgv = ((MyImageView)nfcCheckInGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_nfc_check_in);

                if(Settings.iwantto_show_nfc_check_in == 1 && group.nfc_check_in_enabled == 1){
                    gridLayout.addView(nfcCheckInGridItem);
                }

                // patrol item is shown together with nfc check in
                if(nfcPatrolV2GridItem == null){
                    nfcPatrolV2GridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)nfcPatrolV2GridItem.findViewById(R.id.icon_text)).setText(R.string.patrol);
                    nfcPatrolV2GridItem.setTag("onclick_nfc_patrol_v2");
                    nfcPatrolV2GridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(nfcPatrolV2GridItem);
                }


                mday_imgv = ((MyImageView)nfcPatrolV2GridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                // This reuses the check-in icon.
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_nfc_check_in);

                if(group.nfc_patrol_v2_enabled == 1){
                    gridLayout.addView(nfcPatrolV2GridItem);
                }
            }

            if(key.equals("vp_appointment")){
                if(vpAppointmentGridItem == null){
                    vpAppointmentGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)vpAppointmentGridItem.findViewById(R.id.icon_text)).setText(R.string.make_vp_appointment);
                    vpAppointmentGridItem.setTag("onclick_vp_appointment");
                    vpAppointmentGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(vpAppointmentGridItem);
                }


                MyImageView mday_imgv = ((MyImageView)vpAppointmentGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_vp_appointment);

                if(Settings.iwantto_show_vp_appointment == 1 && group.vp_appointment_enabled == 1){
                    gridLayout.addView(vpAppointmentGridItem);
                }
            }

            if(key.equals("inspection_appointment")){
                if(inspectionAppointmentGridItem == null){
                    inspectionAppointmentGridItem = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);
                    ((TextView)inspectionAppointmentGridItem.findViewById(R.id.icon_text)).setText(R.string.make_inspection_appointment);
                    inspectionAppointmentGridItem.setTag("onclick_inspection_appointment");
                    inspectionAppointmentGridItem.setOnClickListener(this);
                    UI.setTransparentOnViewTouch(inspectionAppointmentGridItem);
                }


                MyImageView mday_imgv = ((MyImageView)inspectionAppointmentGridItem.findViewById(R.id.icon_img));
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                mday_imgv.setupResourcePhoto(R.drawable.ew_icon_inspection_appointment);

                if(Settings.iwantto_show_inspection_appointment == 1 && group.inspection_appointment_enabled == 1){
                    gridLayout.addView(inspectionAppointmentGridItem);
                }
            }

            // The key carries the item id as text. For example, "extra_feedback_listing_id_12"
            // matches an x.id of 12. These views are inflated fresh on every rebuild rather than
            // cached, because each click handler captures its own item. Every icon whose id
            // matches is added, and none is added if no id matches.
            if(key.startsWith("extra_feedback_listing_id_")){
                String s_extrafeedback_id = (""+key).replace("extra_feedback_listing_id_", "");
                if(feedback_listing_icons.size()>0){
                    for(final ExtraFeedbackListIcon x : feedback_listing_icons){
                        if((""+x.id).equals(s_extrafeedback_id)){
                            View addItemView = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);

                            MyImageView mday_imgv = ((MyImageView)addItemView.findViewById(R.id.icon_img));
                            ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                            ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                            mday_imgv.setupUrlPhoto_LocalOnly(x.icon_url, 0, new File(F.IWANTTO_FOLDER_PATH + F.getFilenameFromPath(x.icon_url)));
                            ((TextView)addItemView.findViewById(R.id.icon_text)).setText(x.getTitle(ctx));

                            addItemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // currentGroupId is read when the icon is tapped, not when the
                                    // grid was built.
                                    x.runAction(ctx, currentGroupId);
                                }
                            });

                            UI.setTransparentOnViewTouch(addItemView);
                            gridLayout.addView(addItemView);
                        }
                    }
                }
            }

            if(key.startsWith("extra_project_icon_id_")){
                String s_extraproject_id = (""+key).replace("extra_project_icon_id_", "");
                if(project_icons.size()>0){
                    for(final IwanttoWebviewItem x : project_icons){
                        if((""+x.id).equals(s_extraproject_id)){
                            View addItemView = inflater.inflate(R.layout.infl_welcome_grid_item, gridLayout, false);

                            MyImageView mday_imgv = ((MyImageView)addItemView.findViewById(R.id.icon_img));
                            ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).leftMargin = margin_px;
                            ((RelativeLayout.LayoutParams)mday_imgv.getLayoutParams()).rightMargin = margin_px;
                            mday_imgv.setupUrlPhoto_LocalOnly(x.icon_url, 0, new File(F.IWANTTO_FOLDER_PATH + F.getFilenameFromPath(x.icon_url)));
                            ((TextView)addItemView.findViewById(R.id.icon_text)).setText(x.getTitle(ctx));

                            addItemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    x.runAction(ctx);
                                }
                            });

                            UI.setTransparentOnViewTouch(addItemView);
                            gridLayout.addView(addItemView);
                        }
                    }
                }
            }
        }

        // This tab bar slot shows the store when stores are enabled and news otherwise. Its tag
        // decides what a tap does.
        if(Settings.enable_stores == 1){
            ((MyImageView)ctx.findViewById(R.id.tabbar_marketplace_img)).setupResourcePhoto(R.drawable.ew_tabbar_marketplace);
            ((MyImageView)ctx.findViewById(R.id.tabbar_marketplace_img)).setTag("onclick_store");
        }
        else {
            ((MyImageView)ctx.findViewById(R.id.tabbar_marketplace_img)).setupResourcePhoto(R.drawable.ew_tabbar_news);
            ((MyImageView)ctx.findViewById(R.id.tabbar_marketplace_img)).setTag("onclick_news_all");
        }

        // This runs after the rebuild so badges land on the views now in the grid.
        refreshNotificationCount();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!Settings.isLoggedIn())
            return;

        // The first resume is skipped because the initial group is chosen in setupUISizeReady.
        if(ctx.resumeCount > 1){
            // when not 1st creation
            ctx.syncGroupSuccess();
        }

        // always call this:
        //for real time group available updates
        API.postAsync(ctx, "user/get-main-page-v2.php", "current_id_group="+currentGroupId, new API.APIResponseHandler() {
            @Override
            public void processResponse(final API.APIResponse response) {

                // if this activity is already detached
                if(ctx == null || ctx.finished)
                    return;

                response.ok();
            }
        });
    }

    /**
     * This is called once the carousel container has a size. With fireGroupChanged true, it also
     * builds the carousel, lays out for orientation and forwards the launch intent.
     */
    private void setupUISizeReady(boolean fireGroupChanged){
        if(!Settings.isLoggedIn())
            return;

        // Set up carousel
        if(fireGroupChanged)
            photoGalleryView = new PhotoGalleryView(ctx, (ViewGroup)ctx.findViewById(R.id.newsViewPagerLL));

        if(fireGroupChanged)
            adaptUiToOrientation();

        ArrayList<Integer> availableGroups = DB.getGroupIDs(ctx);

        // At least one group is required, because get(0) on an empty list throws
        // IndexOutOfBoundsException. The starting group is chosen in this order: the last used
        // group if still available, then the first taman group, then the first developer group,
        // then the first available group.
        int startingGroupId = availableGroups.get(0);
        if(Settings.lastgroupid != 0 && availableGroups.contains(Settings.lastgroupid)){
            startingGroupId = Settings.lastgroupid;
        }
        else{
            ArrayList<Integer> tamanGroupIds = DB.getTamanGroupIDs(ctx);
            // Only the first id of each list is considered, and it must also be among the
            // available groups.
            if(tamanGroupIds.size() > 0 && availableGroups.contains(tamanGroupIds.get(0)))
                startingGroupId = tamanGroupIds.get(0);
            else {
                ArrayList<Integer> developerGroupIds = DB.getDeveloperGroupIDs(ctx);
                if(developerGroupIds.size() > 0 && availableGroups.contains(developerGroupIds.get(0)))
                    startingGroupId = developerGroupIds.get(0);
            }
        }

        // A group is chosen before the launch intent is passed to onNewIntent.
        groupChanged(startingGroupId);

        if(fireGroupChanged)
            ctx.onNewIntent(ctx.getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void syncGroupSuccess(){
        super.syncGroupSuccess();

        if(ctx == null || ctx.finished){
            return;
        }

        F.log("syncGroupSuccess()");

        // No group has been selected yet, for example when the id is still 0 before
        // setupUISizeReady has run.
        if(currentGroupId <= 0){
            return;
        }

        // This query runs on the calling thread. The group switch is then posted to the UI thread
        // because groupChanged updates views.
        final boolean groupexists = DB.getInstance(ctx).queryDBFor1Item("SELECT groupid FROM groups WHERE groupid = "+currentGroupId).length() > 0;

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the current group has been removed, this falls back to the first available
                // group, so at least one must exist. Otherwise groupChanged gets the same id,
                // which only refreshes the title and the grid.
                if(!groupexists){
                    ArrayList<Integer> availableGroups = DB.getGroupIDs(ctx);
                    groupChanged(availableGroups.get(0));
                }
                else
                    groupChanged(currentGroupId);
            }
        });
    }

    /**
     * This switches the home screen to a group. It updates the name, saves the group as the last
     * used one, reloads the carousel from local news and rebuilds the grid. Id -1 stands for
     * friends.
     */
    @Override
    public void groupChanged(int newGroupId){
        int oldGroupId = currentGroupId;
        if(newGroupId == -1){
            // friends module
            ctx.__setText(R.id.ewCurrentGroupNameTV, R.string.friends);
        }
        else{

            String newGroupName = DB.getGroupNames(ctx).get(newGroupId);
            ctx.__setText(R.id.ewCurrentGroupNameTV, newGroupName);
        }

        // When the id is unchanged, the name above is still refreshed so a renamed group shows.
        // The carousel is left as it is and only the grid is rebuilt, which the cache check may
        // cut short.
        if(oldGroupId == newGroupId){
            refreshGridItems();
            return;
        }

        currentGroupId = newGroupId;
        ctx.saveLastGroupId(currentGroupId);

        ArrayList<String> imageUrls = new ArrayList<>();
        // annids_loaded and imageUrls are filled together, one row at a time, so carousel position
        // i maps to annids_loaded[i]. The photo click handler depends on that.
        annids_loaded = new ArrayList<>();

        DB sqldb = DB.getInstance(ctx);
        try {
            sqldb.beginTransaction(false);

            String groupCondition = "";
            // Id -1 (friends) applies no group filter, so news from every group is included.
            if (currentGroupId != -1) {
                groupCondition = "AND togroupid = '" + currentGroupId + "'";
            }
            // This loads at most the 8 newest sent, undeleted news items that have at least one
            // image.
            Cursor c = sqldb.rawQuery("SELECT announcementid, title, content, images_filename FROM announcements WHERE newstype = 'news' AND deleted = 0 AND images_filename <> '' AND sent = 1 " + groupCondition + " ORDER BY date DESC LIMIT 8");

            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String images_filename = c.getString(c.getColumnIndex("images_filename"));
                    String[] images_filename_list = images_filename.split(",");
                    // Only the first of the comma-separated file names is used.
                    images_filename = images_filename_list[0];
                    String url = ctx.getString(R.string.appspecific_cloud_upload_url) + "announcementphotos/" + images_filename;
                    imageUrls.add(url);

                    int annid = c.getInt(c.getColumnIndex("announcementid"));
                    annids_loaded.add(annid);

                    c.moveToNext();
                }
            }

            c.close();

            // On an exception this line is skipped, and endTransaction in finally ends the
            // transaction without marking it successful.
            sqldb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            sqldb.endTransaction();
        }

        // photoGalleryView must already exist here; it is created in setupUISizeReady.
        if(imageUrls.size()>0){
            photoGalleryView.setPhotoUrlsToLocalFile(imageUrls, F.ANNOUNCEMENTPHOTO_FOLDER_PATH);
            photoGalleryView.startGallery(5000);
            photoGalleryView.onPhotoClickListener = new PhotoGalleryView.PhotoGalleryViewOnPhotoClick() {
                @Override
                public void onPhotoClick(int x, String photo) {
                    if(annids_loaded == null)
                        return;

                    // Positions outside the loaded list are ignored, and an id of 0 or less opens
                    // nothing.
                    if(x < 0 || annids_loaded.size() <= x)
                        return;

                    int announcementid = annids_loaded.get(x);
                    if(announcementid > 0)
                        F.openNewsActivity(ctx, announcementid);
                }
            };
        }
        else{
            // add default photo
            ArrayList<Integer> photoResourceIds = new ArrayList<>();
            photoResourceIds.add(R.drawable.ew_gallery_default);
            photoGalleryView.setPhotosFromResource(photoResourceIds);
            photoGalleryView.startGallery(5000);
            photoGalleryView.onPhotoClickListener = new PhotoGalleryView.PhotoGalleryViewOnPhotoClick() {
                @Override
                public void onPhotoClick(int x, String photo) {
                    Intent it = new Intent(ctx, NewsListActivity.class);
                    it.putExtra("groupid", currentGroupId);
                    it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ctx.startActivity(it);
                }
            };
        }

        refreshGridItems();
        // A newly selected group always starts with the grid scrolled to the top.
        gridLayoutScrollView.scrollToTop();
    }

    @Override
    public void popupChangeGroup(){
        // The friends entry is offered only when the resource string is exactly "1".
        UI.showSelectGroupDialog(ctx, currentGroupId, ctx.getString(R.string.appspecific_show_friends_group).equals("1"), false, null, true, new UI.GroupChangedListener() {
            @Override
            public void newGroupId(int groupId) {
                // Picking the group already shown does nothing.
                if(groupId == currentGroupId)
                    return;

                groupChanged(groupId);
            }
        });
    }

    @Override
    public void refreshIconUnreadCount(NotificationCountResult result) {
        TextView main_chat_unreadTV = ctx.findViewById(R.id.main_chat_unreadTV);
        if(main_chat_unreadTV != null)
        {
            if(result.totalChatCount>0) {
                // Badges are capped at two digits, so 150 unread shows "99".
                main_chat_unreadTV.setText("" + Math.min(result.totalChatCount, 99));
                main_chat_unreadTV.setVisibility(View.VISIBLE);
            }
            else {
                main_chat_unreadTV.setVisibility(View.GONE);
            }
        }

        // Grid item fields stay null until their key has appeared in an arrangement once, so each
        // badge is skipped until then.
        if(newsGridItem != null){
            TextView activity_icon_unread_textview = newsGridItem.findViewById(R.id.icon_unread_textview);
            if(activity_icon_unread_textview != null)
            {
                // The news badge is shown only when stores are off.
                if(result.totalNewsCount_CurrentGroup>0 && Settings.enable_stores == 0) {
                    activity_icon_unread_textview.setText("" + Math.min(result.totalNewsCount_CurrentGroup, 99));
                    activity_icon_unread_textview.setVisibility(View.VISIBLE);
                }
                else {
                    activity_icon_unread_textview.setVisibility(View.GONE);
                }
            }
        }

        if(feedbackGridItem != null){
            TextView activity_icon_unread_textview = feedbackGridItem.findViewById(R.id.icon_unread_textview);
            if(activity_icon_unread_textview != null)
            {
                if(result.totalFeedbackCount_CurrentGroup>0) {
                    activity_icon_unread_textview.setText("" + Math.min(result.totalFeedbackCount_CurrentGroup, 99));
                    activity_icon_unread_textview.setVisibility(View.VISIBLE);
                }
                else {
                    activity_icon_unread_textview.setVisibility(View.GONE);
                }
            }
        }

        if(personalNoticeGridItem != null){
            TextView activity_icon_unread_textview = personalNoticeGridItem.findViewById(R.id.icon_unread_textview);
            if(activity_icon_unread_textview != null)
            {
                if(result.totalNoticeCount_CurrentGroup>0) {
                    activity_icon_unread_textview.setText("" + Math.min(result.totalNoticeCount_CurrentGroup, 99));
                    activity_icon_unread_textview.setVisibility(View.VISIBLE);
                }
                else {
                    activity_icon_unread_textview.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // a view tag may hold several actions separated by "|"

        Object viewTag = view.getTag();

        if(viewTag != null){
            // split takes a regex, so the bar has to be escaped. For example,
            // "onclick_changegroup|onclick_x" yields both tags.
            List<String> allTags = Arrays.asList(viewTag.toString().split("\\|"));

            // This tag is handled here alone and returns before super.onClick. onclick_changegroup
            // below also falls through to super.onClick.
            if(allTags.contains("onclick_police_bantuan")){
                EcoWorldPoliceBantuanDialog dialog = new EcoWorldPoliceBantuanDialog(ctx, currentGroupId);
                dialog.show();

                return;
            }

            if(allTags.contains("onclick_changegroup")){
                F.log("MoiCW popup enter");
                popupChangeGroup();
            }
        }

        // Every other tag, including the onclick_ tags set on the grid items, is passed on to the
        // base class.
        super.onClick(view);
    }
}
