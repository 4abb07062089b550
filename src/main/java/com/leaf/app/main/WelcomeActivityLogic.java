/*
 * Drives the home screen of a WelcomeActivity. It keeps the current activity in a static field and
 * opens other screens based on action keywords in each tapped view's tag. It also fills the
 * right-side menu from per-category notification counts and shows a birthday picture at most once
 * per day. The constructor installs the activity's Handler, which forwards a "sync_group_complete"
 * message to the activity; splashScreenDone uses the same Handler to delay the birthday check by
 * two seconds. currentGroupId is shared by the click routing and the menu counts, and onDestroy
 * clears the static field only for a finished activity, cancelling its pending Handler work.
 */
package com.leaf.app.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.leaf.app.CalendarListActivity;
import com.leaf.app.ViewMapActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.cctv.CCTVListActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.database.DB;
import com.leaf.app.emergency.EmergencyButtonActivity;
import com.leaf.app.emergency.EventListActivity;
import com.leaf.app.iwantto.IWantToActivity;
import com.leaf.app.iwantto.InOutRecordActivity;
import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.iwantto.LocationCheckInActivity;
import com.leaf.app.iwantto.MyAccessCardActivity;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.iwantto.SharedFilesActivity;
import com.leaf.app.iwantto.SmartLockActivity;
import com.leaf.app.iwantto.appointment.AppointmentRequestActivity;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.app.iwantto.house.ApplicationFormActivity;
import com.leaf.app.iwantto.house.HouseAppointmentsActivity;
import com.leaf.app.iwantto.house.MyHousesActivity;
import com.leaf.app.iwantto.house.RequestForHomeServiceActivity;
import com.leaf.app.news.NewsListActivity;
import com.leaf.app.nfc.NfcCheckInV1Activity;
import com.leaf.app.nfc.NfcPatrolV2Activity;
import com.leaf.app.obj.NotificationCountResult;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.search.AddFriendActivity;
import com.leaf.app.settings.JoinGroupRequestActivity;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.app.sip.SIPInActivity;
import com.leaf.app.sip.SIPOutActivity;
import com.leaf.app.store.StoresActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.app.wallet.WalletActivity;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the click listener for home-screen views; onClick routes by tag, so any view given this
 * listener and a tag containing an "onclick_..." keyword becomes a shortcut.
 */
public class WelcomeActivityLogic implements View.OnClickListener{
      /**
       * Static, so it is shared by every instance, and each new WelcomeActivityLogic overwrites
       * it; delayed callbacks below read it at run time and check it for null, because onDestroy
       * may have cleared it.
       */
      public static WelcomeActivity ctx;
      /**
       * Group the home screen works on; values above zero are passed on as a "groupid" filter or
       * used in per-group database lookups, while the default of zero means no group is selected.
       */
      public int currentGroupId;

    /**
     * Must run before anything posts to ctx.handler, because this constructor is what assigns that
     * Handler.
     */
    public WelcomeActivityLogic(WelcomeActivity ctx) {
        WelcomeActivityLogic.ctx = ctx;
        // android.os.Handler created with no Looper argument binds to the constructing thread's
        // Looper, so messages are handled on that thread, normally the UI thread.
        ctx.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The message kind is read from the Bundle key "type"; only "sync_group_complete"
                // is acted on, and it calls the activity's own syncGroupSuccess, not the empty
                // method in this class.
                Bundle b = msg.getData();
                String value = b.getString("type");
                // Reads the static ctx at delivery time rather than the constructor argument, so a
                // message arriving after onDestroy cleared the field is ignored.
                if(value.equals("sync_group_complete") && WelcomeActivityLogic.ctx != null){
                    WelcomeActivityLogic.ctx.syncGroupSuccess();
                }
            }
        };
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void syncGroupSuccess(){

    }
    public void setupPage(){

    }
    public void adaptUiToOrientation() {

    }

    /**
     * Shows the birthday picture when today's month and day match the stored date of birth and it
     * has not been shown yet today; downloads the picture first if it is not already on disk.
     */
    private void checkBirthdayPopup() {
        Runnable showBirthdayDialog;
        F.log("getDob()="+Settings.dob+" ; getBirthday_wish_image_url="+Settings.birthday_wish_image_url);
        // Nothing to show without a real date of birth or without an image URL; the all-zero date
        // is treated like an unset one.
        if(Settings.dob.equals("0000-00-00") || Settings.dob.length()==0 || Settings.birthday_wish_image_url.length()==0){
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // Today's date in the same format used when saving birthday_last_wish_date, so the
        // equality check below limits the popup to once per calendar day.
        final String today_ymd = F.dateformatter_sqldate.format(calendar.getTime());
        // Only month and day are compared; for example a stored dob of "1990-03-14" and today
        // being 14 March gives "03-14", and endsWith matches regardless of the year.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        String dateString = sdf.format(calendar.getTime()) ;
        F.log("today month-day = " + dateString);
        if(Settings.dob.endsWith(dateString)){
            F.log("is today! birthday_last_wish_date()="+Settings.birthday_last_wish_date);
            // A match on an earlier day, such as last year's birthday, does not block today's
            // popup, because the full year-month-day string is compared.
            if(!Settings.birthday_last_wish_date.equals(today_ymd)){
                F.log("should display birthday wish");
                // The picture is always stored under the same fixed name, so an existing file is
                // shown directly without downloading from the current URL.
                final File bdayFile = new File(F.PROFILEPHOTO_FOLDER_PATH+"birthday.jpg");
                // shows the birthday image once the file is on disk
                showBirthdayDialog = new Runnable() {
                    @Override
                    public void run() {
                         if(ctx != null && bdayFile.exists()){
                             // The date is recorded in memory and in the settings database before
                             // the dialog is shown; if the file is missing nothing is recorded, so
                             // a later check tries again.
                             Settings.birthday_last_wish_date = today_ymd;
                             DB.saveMySettings(ctx, "birthday_last_wish_date", today_ymd);
                             final Dialog dialog = new Dialog(ctx);
                             dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                             // Back dismisses the dialog, but taps outside it do not; the close
                             // image is the other way out.
                             dialog.setCanceledOnTouchOutside(false);
                             dialog.setCancelable(true);
                             dialog.setContentView(R.layout.dialog_birthday_photo);
                             dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                             MyImageView birthdayImgView = (MyImageView)dialog.findViewById(R.id.image_view);
                             birthdayImgView.runAsync = false;
                             birthdayImgView.setupFilePhoto(bdayFile.getAbsolutePath(), 0);
                             // Phones crop the picture to fill the view; tablets keep the view's
                             // default scale type.
                             if(!UI.isTablet(ctx)){
                                 birthdayImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                             }
                             dialog.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     dialog.dismiss();
                                 }
                             });
                             dialog.show();
                             // Applied once the dialog is showing, so the full-width and
                             // full-height sizing works on the live window.
                             UI.makeDialogFullWidthHeight(ctx, dialog);
                        }
                    }
                };

                // The same runnable is handed to the async download so it can run once the file is
                // written; its exists() check covers a download that produced no file.
                if(!bdayFile.exists()) {
                    LeafHttp.downloadFileAsync(ctx, Settings.birthday_wish_image_url, bdayFile, null, showBirthdayDialog, null);
                } else {
                    showBirthdayDialog.run();
                }
            }
        }

    }

    /**
     * Called when the splash screen ends; the birthday check is posted on the activity's Handler
     * 2000 ms later, and onDestroy cancels it if the activity finishes first.
     */
    public void splashScreenDone(){
        ctx.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBirthdayPopup();
            }
        }, 2000);

    }
    /**
     * Builds the right-side menu from the counts for currentGroupId: the menu is cleared, then one
     * item is added per category whose count is above zero, in the fixed order below. For example,
     * 3 unread chats and all other counts at zero gives a single item, the unread_chat label
     * followed by " (3)". The counts are returned so the caller can reuse them.
     */
    protected NotificationCountResult getNotificationCountAndSetupRightSideMenu(){
          // Without a menu there is nothing to fill, so no counts are fetched and a fresh result
          // object is returned, keeping the return value non-null.
          if(ctx.rightmenu2 == null){
              return new NotificationCountResult();
          }
          NotificationCountResult notificationCountResult = NotifyManager.getNotificationCountResult(ctx, currentGroupId);

          // Clearing first keeps repeated calls from stacking duplicate items.
          ctx.rightmenu2.removeAllItems();
          if(notificationCountResult.totalPendingAppointmentCount>0) {
              // Unlike the other items, this label puts the count first, for example "2 " followed
              // by the appointment_request text, instead of a bracketed count after the label.
              ctx.rightmenu2.addItem(new RightSideMenuItem(notificationCountResult.totalPendingAppointmentCount + " " + ctx.getString(R.string.appointment_request), 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      Intent intent = new Intent(ctx, AppointmentRequestActivity.class);
                      // REORDER_TO_FRONT brings an existing instance of the screen forward instead
                      // of stacking a new copy.
                      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      ctx.startActivity(intent);
                      // Each item closes the menu after starting its screen.
                      ctx.rightmenu2.hide();
                  }
              }));
          }

          if (notificationCountResult.totalPendingReviewCount > 0) {
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.transaction_pending_review)+" ("+ notificationCountResult.totalPendingReviewCount+")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      Intent intent = new Intent(ctx, StoresActivity.class);
                      // Opens the stores screen with the "pendingreview" flag rather than its
                      // plain start page.
                      intent.putExtra("pendingreview", true);
                      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      ctx.startActivity(intent);
                      ctx.rightmenu2.hide();
                  }
              }));
          }

          if (notificationCountResult.totalOngoingEventCount > 0) {
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.ongoing_emergency_event)+" ("+notificationCountResult.totalOngoingEventCount+")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // Ongoing events and unread event replies both lead to the same event list.
                      F.openActivity(ctx, EventListActivity.class);
                      ctx.rightmenu2.hide();
                  }
              }));
          }

          if(notificationCountResult.totalUnreadEventRepliesCount > 0) {
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.event_response) + " (" + notificationCountResult.totalUnreadEventRepliesCount + ")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      F.openActivity(ctx, EventListActivity.class);
                      ctx.rightmenu2.hide();

                  }
              }));
          }

          if (notificationCountResult.totalChatCount > 0) {
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.unread_chat)+" ("+notificationCountResult.totalChatCount+")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      F.openActivity(ctx, ChatListActivity.class);
                      ctx.rightmenu2.hide();
                  }
              }));
          }

          if(notificationCountResult.totalFriendRequestCount>0) {
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.friend_request)+" ("+notificationCountResult.totalFriendRequestCount+")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      F.openActivity(ctx, AddFriendActivity.class);
                      ctx.rightmenu2.hide();
                  }
              }));
          }

          if(notificationCountResult.totalJoinGroupRequestCount>0) {
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.join_group_request)+" ("+notificationCountResult.totalJoinGroupRequestCount+")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      F.openActivity(ctx, JoinGroupRequestActivity.class);
                      ctx.rightmenu2.hide();
                  }
              }));
          }

          // These four categories use counts across all groups and all open NewsListActivity; the
          // "initialtab" extra picks the tab: news, notice, feedback or work_order.
          if (notificationCountResult.totalNewsCount_AllGroup > 0) {
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.news)+" ("+notificationCountResult.totalNewsCount_AllGroup+")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      Intent intent = new Intent(ctx, NewsListActivity.class);
                      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      intent.putExtra("initialtab", "news");
                      // When the app-specific string resource is "1", the home screen uses the
                      // grid layout and the list is opened with "hidetabs" set.
                      if (ctx.getString(R.string.appspecific_welcome_activity_using_grid).equals("1")) {
                          intent.putExtra("hidetabs", true);
                      }
                      ctx.startActivity(intent);
                      ctx.rightmenu2.hide();

                  }
              }));
          }

          if(notificationCountResult.totalNoticeCount_AllGroup>0){
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.personal_notice)+" ("+notificationCountResult.totalNoticeCount_AllGroup+")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      Intent intent = new Intent(ctx, NewsListActivity.class);
                      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      intent.putExtra("initialtab", "notice");
                      if (ctx.getString(R.string.appspecific_welcome_activity_using_grid).equals("1")) {
                          intent.putExtra("hidetabs", true);
                      }
                      ctx.startActivity(intent);
                      ctx.rightmenu2.hide();

                  }
              }));
          }

          if (notificationCountResult.totalFeedbackCount_AllGroup>0) {
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.feedback_enquiry)+" ("+notificationCountResult.totalFeedbackCount_AllGroup+")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      Intent intent = new Intent(ctx, NewsListActivity.class);
                      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      intent.putExtra("initialtab", "feedback");
                      if (ctx.getString(R.string.appspecific_welcome_activity_using_grid).equals("1")) {
                          intent.putExtra("hidetabs", true);
                      }
                      ctx.startActivity(intent);
                      ctx.rightmenu2.hide();

                  }
              }));
          }

          if(notificationCountResult.totalWorkOrderCount_AllGroup>0) {
              ctx.rightmenu2.addItem(new RightSideMenuItem(ctx.getString(R.string.work_order)+" ("+notificationCountResult.totalWorkOrderCount_AllGroup+")", 0, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      Intent intent = new Intent(ctx, NewsListActivity.class);
                      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      intent.putExtra("initialtab", "work_order");
                      if (ctx.getString(R.string.appspecific_welcome_activity_using_grid).equals("1")) {
                          intent.putExtra("hidetabs", true);
                      }
                      ctx.startActivity(intent);
                      ctx.rightmenu2.hide();

                  }
              }));
          }



          return notificationCountResult;
    }

    /**
     * Receives the counts from getNotificationCountAndSetupRightSideMenu; its body is empty here.
     */
    public void refreshIconUnreadCount(NotificationCountResult notificationCountResult) {


    }
    /**
     * Counts are refreshed only from the second resume on, since resumeCount above 1 excludes the
     * first resume. Any open SIP call screens are then finished.
     */
    public void onResume() {
        if(ctx.resumeCount > 1) {
           refreshNotificationCount();
        }

        // Each finish is wrapped on its own, so an exception from one SIP screen does not stop the
        // other from being closed.
        try {
            if (SIPInActivity.getInstance() != null) {
                SIPInActivity.getInstance().finish();
            }
        } catch (Exception e) {

        }

        try {
            if (SIPOutActivity.getInstance() != null) {
                SIPOutActivity.getInstance().finish();
            }
        } catch (Exception e) {

        }
    }

    public void refreshNotificationCount() {

    }

    public void onDestroy() {
        // The shared field may already hold a newer WelcomeActivity; only a finished one is let go.
        if (ctx != null && ctx.finished) {
            // A null argument removes every pending runnable and message on the Handler, including
            // the delayed birthday check and any pending sync message.
            ctx.handler.removeCallbacksAndMessages(null);
            ctx = null;
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    public void onConfigurationChanged(Configuration newConfig) {

    }
    public void popupChangeGroup(){

    }
    public void groupChanged(int newGroupId){

    }

    /**
     * Routes a tap by the keywords in the view's tag; untagged views are ignored. The branches are
     * tested top to bottom and only the first match runs, so for example
     * "onclick_map|onclick_chat" opens chat, because chat is tested first.
     */
    @Override
    public void onClick(View view) {
        // toString() on the tag means any tag object works, as long as its text holds the
        // keywords.
        Object tag = view.getTag();
        if(tag == null){
           return;
        }
        // a view's tag may hold several actions separated by '|'
        List<String> tagArr = Arrays.asList(tag.toString().split("\\|"));

        if(tagArr.contains("onclick_chat")) {
            F.openActivity(ctx, ChatListActivity.class);
        } else if(tagArr.contains("onclick_panic")){
            String panic_enabled = "1";
            // With a group selected, the group's panic_enabled column is read from the local
            // database; without one the group check counts as passed ("1").
            if(currentGroupId > 0) {
                panic_enabled =  DB.getInstance(ctx).queryDBFor1Item("SELECT panic_enabled FROM groups WHERE groupid = " + currentGroupId);
            }
            // The emergency screen needs both the global setting and the group flag; otherwise the
            // tap falls back to the I-want-to screen instead of doing nothing.
            if (Settings.enable_emergency==1 && panic_enabled.equals("1")) {
                F.openActivity(ctx, EmergencyButtonActivity.class);
            } else {
                F.openActivity(ctx, IWantToActivity.class);
            }
        } else if(tagArr.contains("onclick_panic_nocheck")){
            // Skips the group flag; if emergencies are disabled globally the tap does nothing.
            if(Settings.enable_emergency == 1){
                F.openActivity(ctx, EmergencyButtonActivity.class);
            }
        } else if(tagArr.contains("onclick_settings")){
            F.openActivity(ctx, SettingsActivity.class);
        } else if(tagArr.contains("onclick_map")){
            // The map, AI and store shortcuts return silently when their feature setting is 0.
            if(Settings.enable_map == 0){
                return;
            }
            F.openActivity(ctx, ViewMapActivity.class);
        } else if(tagArr.contains("onclick_ai")){
            if(Settings.enable_ai == 0){
                return;
            }
           try {
               // Loaded by name, so a build without this class only logs the
               // ClassNotFoundException and opens nothing.
               F.openActivity(ctx, Class.forName("com.leaf.app.ai.LeiaActivity"));
           } catch (ClassNotFoundException e) {
               e.printStackTrace();
           }
        } else if(tagArr.contains("onclick_store")){
            if(Settings.enable_stores == 0){
              return;
            }
            F.openActivity(ctx, StoresActivity.class);
        } else if(tagArr.contains("onclick_changegroup")){
            popupChangeGroup();
        } else if(tagArr.contains("onclick_news") || tagArr.contains("onclick_news_all")){
            Intent intent = new Intent(ctx, NewsListActivity.class);
            // "onclick_news_all" always omits the group filter; plain "onclick_news" adds it only
            // when a group is selected.
            if(tagArr.contains("onclick_news_all")){
                // news of all groups: no group filter
            } else if(currentGroupId > 0){
                intent.putExtra("groupid",currentGroupId);
            }
            // Same grid-layout rule as the menu items: the resource value "1" hides the list's
            // tabs.
            if (ctx.getString(R.string.appspecific_welcome_activity_using_grid).equals("1")) {
                intent.putExtra("hidetabs",true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_feedback")){
            F.openFeedbackListActivity(ctx, currentGroupId);
        } else if(tagArr.contains("onclick_notice")){
            Intent intent = new Intent(ctx, NewsListActivity.class);
            intent.putExtra("initialtab", "notice");
            if(currentGroupId > 0){
                intent.putExtra("groupid",currentGroupId);
            }
            if (ctx.getString(R.string.appspecific_welcome_activity_using_grid).equals("1")) {
                intent.putExtra("hidetabs",true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_wall")){
            // The wall opens only when the group's wall_enabled column is "1", or whenever no
            // group is selected.
            String aWallEnabledResult = currentGroupId > 0 ? DB.getInstance(ctx).queryDBFor1Item("SELECT wall_enabled FROM groups WHERE groupid = "+currentGroupId) : "1";
            if(aWallEnabledResult.equals("1")) {
                F.openGroupWallActivity(ctx, currentGroupId);
            }
        } else if(tagArr.contains("onclick_iwantto")){
            F.openActivity(ctx,IWantToActivity.class);
        } else if(tagArr.contains("onclick_whoopie")){
            // A login URL for the given relative page is built with device and app version
            // parameters, then opened in the in-app browser with a fixed title.
            String theurl = F.getCloudAppLoginUrl(ctx, "whoopie.php?step=1&appdevice=android&appversion="+ F.VERSIONNAME(ctx),true);
            F.openURLWithInternalBrowser(ctx, theurl, true,"Fibre Broadband");
        } else if(tagArr.contains("onclick_my_property")){
            // The group-scoped screens from here on share one pattern: "groupid" is added only
            // when a group is selected, and REORDER_TO_FRONT reuses an open instance.
            Intent intent = new Intent(ctx, MyHousesActivity.class);
            if(currentGroupId > 0) {
                intent.putExtra("groupid",currentGroupId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_pre_appointment")){
            Intent intent = new Intent(ctx, PreAppointmentActionActivity.class);
            if(currentGroupId > 0) {
                intent.putExtra("groupid",currentGroupId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_my_booking_appointment")){
            F.openActivity(ctx, MyBookingAndAppointmentActivity.class);
        } else if(tagArr.contains("onclick_home_service")){
            Intent intent = new Intent(ctx, RequestForHomeServiceActivity.class);
            if(currentGroupId > 0) {
                intent.putExtra("groupid",currentGroupId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_application_form")){
            Intent intent = new Intent(ctx, ApplicationFormActivity.class);
            if(currentGroupId > 0) {
                intent.putExtra("groupid",currentGroupId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_book_facility")){
            Intent intent = new Intent(ctx, BookFacilityActivity.class);
            if(currentGroupId > 0) {
                intent.putExtra("groupid",currentGroupId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_my_access_card")){
            Intent intent = new Intent(ctx, MyAccessCardActivity.class);
            if(currentGroupId > 0) {
                intent.putExtra("groupid",currentGroupId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_in_out_record")){
            F.openActivity(ctx, InOutRecordActivity.class);

        } else if(tagArr.contains("onclick_shared_file")){
            Intent intent = new Intent(ctx, SharedFilesActivity.class);
            if(currentGroupId > 0) {
                intent.putExtra("groupid",currentGroupId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        }  else if(tagArr.contains("onclick_add_friend")){
            F.openActivity(ctx, AddFriendActivity.class);

        } else if(tagArr.contains("onclick_member_list")){
           // Passes the current group; the "_all" variant below passes 0 to list members without a
           // group filter.
           F.openGroupMembersActivity(ctx, currentGroupId);

        } else if(tagArr.contains("onclick_member_list_all")){
            F.openGroupMembersActivity(ctx, 0);

        } else if(tagArr.contains("onclick_id_card")){
            F.openActivity(ctx, LeafIDCardActivity.class);
        } else if(tagArr.contains("onclick_settings")){
            F.openActivity(ctx, SettingsActivity.class);
        } else if(tagArr.contains("onclick_scanner")){
            // Opens the ID card screen on its scanner tab via the "defaulttab" extra.
            Intent intent = new Intent(ctx, LeafIDCardActivity.class);
            intent.putExtra("defaulttab", "scanner");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_calendar")){
            F.openActivity(ctx, CalendarListActivity.class);
        } else if(tagArr.contains("onclick_write_feedback")){
            F.openWriteFeedbackActivity(ctx, currentGroupId);
        } else if(tagArr.contains("onclick_write_news")){
            F.openWriteNewsActivity(ctx, currentGroupId);
        } else if(tagArr.contains("onclick_cctv")){
            Intent intent = new Intent(ctx, CCTVListActivity.class);
            if(currentGroupId > 0) {
                intent.putExtra("groupid",currentGroupId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_smart_lock")){
            F.openActivity(ctx, SmartLockActivity.class);
        } else if(tagArr.contains("onclick_vp_appointment")){
            // Both appointment shortcuts open the same screen, told apart only by the "type"
            // extra, "vp" or "inspection".
            Intent intent = new Intent(ctx, HouseAppointmentsActivity.class);
            intent.putExtra("type","vp");
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_inspection_appointment")){
            Intent intent = new Intent(ctx, HouseAppointmentsActivity.class);
            intent.putExtra("type","inspection");
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_intercom")){
            // Both group actions receive currentGroupId as it stands, with no check for a selected
            // group.
            UI.showIntercomPopup(ctx, currentGroupId);
        } else if(tagArr.contains("onclick_about_group")){
            UI.openAboutGroupDialog(ctx,currentGroupId,null);
        } else if(tagArr.contains("onclick_power_meter")){
            // The next page is URL-encoded because it travels as a query parameter of the login
            // URL; the browser is opened with its action-bar button turned off.
            String theurl = F.getCloudAppLoginUrl(ctx, "collab.php?next="+ F.urlEncode("utility_charges/dashboard"));
            Intent intent = new Intent(ctx, WebBrowserActivity.class);
            intent.putExtra("theurl",theurl);
            intent.putExtra("no_action_bar_button",true);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_wallet")){
            F.openActivity(ctx, WalletActivity.class);
        } else if(tagArr.contains("onclick_location_check_in")){
            F.openActivity(ctx, LocationCheckInActivity.class);
        }  else if(tagArr.contains("onclick_sunway_pals")){
            // A fixed address, opened directly instead of through getCloudAppLoginUrl, in the same
            // button-less browser.
            String theurl = "https://members.example";
            Intent intent = new Intent(ctx, WebBrowserActivity.class);
            intent.putExtra("theurl",theurl);
            intent.putExtra("no_action_bar_button",true);
            ctx.startActivity(intent);
        } else if(tagArr.contains("onclick_nfc_check_in")){
            F.openActivity(ctx, NfcCheckInV1Activity.class);
        } else if(tagArr.contains("onclick_nfc_patrol_v2")){
            Intent intent = new Intent(ctx, NfcPatrolV2Activity.class);
            if(currentGroupId > 0) {
                // This screen takes the group under the key "id_group", not "groupid" as the other
                // screens do.
                intent.putExtra("id_group",currentGroupId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        }

    }
}
