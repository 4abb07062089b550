/*
 * Static helpers that build the app's dialogs, menus, spinners, photo bitmaps and barcode images
 * from local database rows, the static Settings fields and a few asynchronous API calls. Most
 * dialog builders follow one pattern: inflate a shared layout, read rows inside a
 * beginTransaction/setTransactionSuccessful/endTransaction bracket, add one row view per item with
 * a click listener that starts the next step, then show the dialog. showUserOptionsPopup,
 * preAppointment and showRequestCommunityPopup hand their choices to showSelectionDialog, which
 * maps each visible row back to a Runnable by its array index. getProfilePhotoBitmap falls back to
 * getGroupPhotoBitmap for system accounts tied to a group, and both can queue a background photo
 * request through GetPhotoIntentService. The country, state and city spinners are chained, so each
 * selection reloads the level below it.
 */
package com.leaf.app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.leaf.app.chat.ChatActivity;
import com.leaf.app.database.AddressDB;
import com.leaf.app.database.DB;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.news.WriteNewsActivity;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.DbUser;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.obj.SystemAccount;
import com.leaf.app.service.GetPhotoIntentService;
import com.leaf.app.settings.RequestCommunityActivity;
import com.leaf.app.sip.SIPOutActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no state of their own; the values they share between calls come
 * from Settings and from the static hasPhoto and noPhoto lists of GetPhotoIntentService.
 */
public class UI extends LeafUI {
    /**
     * Does nothing, and shows no dialog, when userids is null or empty. Each matching user becomes
     * one row, with its photo and display name, that passes that user's id to
     * F.openUserWallActivity; the dialog stays open after a row is clicked. Ids with no row in the
     * users table are left out silently, and a duplicate id still gives one row because the query
     * uses IN.
     */
    public static void showUsersListDialog(Context c, String title, ArrayList<Integer> userids) {
        if (userids != null && userids.size() > 0) {
            final Dialog dialog = new Dialog(c);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_title_scrollview);
            dialog.setCanceledOnTouchOutside(true);

            ((TextView) dialog.findViewById(R.id.title)).setText(title);
            LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.ll);

            DB db = DB.getInstance(c);
            try {
                db.beginTransaction(false);
                // The CASE shows contact_name when it is non-empty and the account name otherwise;
                // for example contact_name '' and name 'Ann' gives 'Ann'. With no ORDER BY, rows
                // come in the order the database returns them and not in the order of userids.
                Cursor dbc = db.rawQuery("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name, userid FROM users WHERE userid IN (" + LeafUtility.joinList(userids) + ")");
                if (dbc.getCount() > 0) {
                    dbc.moveToFirst();
                    while (!dbc.isAfterLast()) {
                        // Each pass of the loop declares a new final uid, so each click listener
                        // keeps the id of its own row and not the id of the last row read.
                        final int uid = dbc.getInt(dbc.getColumnIndex("userid"));
                        TextAndThumbnailView tv = new TextAndThumbnailView(c, ll);
                        tv.setCenterText(dbc.getString(dbc.getColumnIndex("name")));
                        tv.getLeftImageView().setupProfilePhoto(uid);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                F.openUserWallActivity(c, uid);
                            }
                        });
                        ll.addView(tv.toView());
                        dbc.moveToNext();
                    }
                }
                // The cursor is closed before the transaction is marked successful. endTransaction
                // runs in the finally block even if the query throws, and the dialog is shown only
                // after that.
                dbc.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            dialog.show();
        }
    }

    /**
     * Runs only when F.api11above() returns false. It finds every MyImageView under the view with
     * id R.id.root and calls recycle(true) on each one. An activity without R.id.root is left
     * unchanged. Call it from onPause, paired with regenImageViewOnResume from onResume.
     */
    public static void recycleImageViewOnPause(Activity c) {
        if (!F.api11above()) {
            ViewGroup root = (ViewGroup) c.findViewById(R.id.root);
            if (root != null) {
                ArrayList<View> myivs = getViewsByClass(root, MyImageView.class);
                if (myivs.size() > 0) {
                    for (View v : myivs) {
                        MyImageView miv = (MyImageView) v;
                        miv.recycle(true);
                    }
                }
            }
        }
    }

    /**
     * Counterpart of recycleImageViewOnPause: it visits the same MyImageView instances under
     * R.id.root, under the same F.api11above() check, and calls regenerateOnResume on each.
     */
    public static void regenImageViewOnResume(Activity c) {
        if (!F.api11above()) {
            ViewGroup root = (ViewGroup) c.findViewById(R.id.root);
            if (root != null) {
                ArrayList<View> myivs = getViewsByClass(root, MyImageView.class);
                if (myivs.size() > 0) {
                    for (View v : myivs) {
                        MyImageView miv = (MyImageView) v;
                        miv.regenerateOnResume();
                    }
                }
            }
        }
    }

    public static class UserOptions {
        /**
         * Names the menu entries of showUserOptionsPopup. A non-empty list of these values limits
         * the popup to the listed entries; an empty or null list shows every entry that applies.
         */
        public enum Feature { Chat, Call, AddFriend, Unfriend, EmergencyContact, MakeAppointment, Profile, Block, ShareLocation, WriteNotice }
    }

    /**
     * Passes no feature list, so every entry that applies is shown. Passing group id 0 skips the
     * group chat setting and the write-notice entry, and touching outside closes the popup.
     */
    public static void showUserOptionsPopup(LeafActivity c, int userid, boolean chatWithoutFriendAllowed) {
        showUserOptionsPopup(c, userid, 0, null, true, chatWithoutFriendAllowed);
    }

    /**
     * Same as the overload above, but the group id enables the group's chat setting check and,
     * with the right role, the write-notice entry.
     */
    public static void showUserOptionsPopup(LeafActivity c, int userid, int current_groupid, boolean chatWithoutFriendAllowed) {
        showUserOptionsPopup(c, userid, current_groupid, null, true, chatWithoutFriendAllowed);
    }

    /**
     * Returns at once when userid is the signed-in user, and shows nothing when the users table
     * has no row for that id. Entries are added in a fixed order: chat, profile, call and dial
     * number, then either appointment, location and emergency entries for friends or
     * friend-request entries for others, then block, write notice and, for friends, unfriend. Each
     * entry's click runs one action and dismisses the dialog.
     */
    public static void showUserOptionsPopup(final LeafActivity c, final int userid, final int current_groupid, UserOptions.Feature[] enabled_features, boolean setCancelOnTouchOutside, boolean chatWithoutFriendAllowed) {
        if (userid == Settings.userid) {
            return;
        }
        // In spite of its name, this list decides which entries are shown: the checks below pass
        // when it is empty or contains the entry's feature.
        ArrayList<UserOptions.Feature> disabled_features = new ArrayList<>();

        if (enabled_features != null) {
            // The array is copied into a new ArrayList, so an empty array acts like null and shows
            // every entry.
            disabled_features = new ArrayList<>(Arrays.asList(enabled_features));
        }
        // Read before the transaction starts. It is later combined with the user's has_taman
        // column to decide whether the appointment entry appears.
        boolean hasGroupWithTaman = DB.iHaveResidentialGroup(c);
        DB db = DB.getInstance(c);
        try {
            db.beginTransaction(false);
            Cursor dbc;
            boolean isManagementOffice = false, isGuardHouse = false;
            // false is passed in the position where getProfilePhotoBitmap passes its
            // allowRemoteCheck flag. The returned account type decides the title's role line, the
            // call label and the feature list.
            SystemAccount sysAcc = DB.isManagementOfficeOrGuardHouse(c, userid, false);
            if (sysAcc.accountType == SystemAccount.SystemAccountType.ManagementOffice) {
                isManagementOffice = true;
            } else if (sysAcc.accountType == SystemAccount.SystemAccountType.GuardHouse) {
                isGuardHouse = true;
            }
            if (isGuardHouse || isManagementOffice) {
                // For a management office or guard house, this replaces whatever the caller asked
                // for, so only the Chat and Call sections can appear for such accounts.
                disabled_features = new ArrayList<>(Arrays.asList(UserOptions.Feature.Chat, UserOptions.Feature.Call));
            }

            dbc = db.rawQuery("SELECT * FROM users WHERE userid = " + userid);
            if (dbc.getCount() > 0) {
                dbc.moveToFirst();
                // has_taman equal to 1 is one of the two conditions that enable the
                // pre-appointment entry for a friend.
                boolean tamanAuthorized = dbc.getInt(dbc.getColumnIndex("has_taman")) == 1;
                final Dialog dialog = new Dialog(c);
                dialog.setCanceledOnTouchOutside(setCancelOnTouchOutside);
                dialog.setCancelable(true);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_title_scrollview);
                LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.ll);

                String username = dbc.getString(dbc.getColumnIndex("name"));

                String contactName = dbc.getString(dbc.getColumnIndex("contact_name"));
                String contactEmail = dbc.getString(dbc.getColumnIndex("contact_email"));

                // formatted_name prefers the contact name and is the label passed to the call and
                // appointment actions, while the title always shows the account name in bold.
                String formatted_name = contactName.length() > 0 ? contactName : username;
                String extra_html = "";
                // The small print lists the contact name, then the contact email when it is
                // non-empty and not equal to the contact name. For example, contact name and email
                // both 'Robert' add only one '<br />Robert' line.
                extra_html += (contactName.length() > 0) ? "<br />" + contactName : "";
                if (contactEmail.length() > 0 && !contactEmail.equals(contactName)) {
                    extra_html += "<br />" + contactEmail;
                }
                // For system accounts the small print is replaced with just the role string, so
                // contact name and email lines are not shown.
                if (isManagementOffice) {
                    extra_html = "<br />" + c.getString(R.string.management_office);
                } else if (isGuardHouse) {
                    extra_html = "<br />" + c.getString(R.string.guard_house);
                }
                // The extra lines are wrapped in two small tags only when there is any extra text,
                // so a plain user gets a bold name alone.
                if (extra_html.length() > 0) {
                    extra_html = "<small><small>" + extra_html + "</small></small>";
                }
                final String formatted_name_final = formatted_name;

                TextView title_tv = (TextView) dialog.findViewById(R.id.title);
                title_tv.setGravity(Gravity.CENTER);
                title_tv.setTypeface(null, Typeface.NORMAL);
                title_tv.setText(Html.fromHtml("<b>" + username + "</b>" + extra_html));

                // Works out the flag passed to chat and call. It starts from
                // chatWithoutFriendAllowed. With a group id above zero, it stays true only when
                // the group's memberlist_chat_without_friend value is "0". If still true, it stays
                // true only when no groupusers row for this user has chat_without_friend = 1. For
                // example, allowed=true, group 5 with setting "1" gives false, and the second
                // query is skipped.
                boolean chat_friend_only = chatWithoutFriendAllowed;
                if (chat_friend_only && current_groupid > 0) {
                    String chat_friend_only_setting = DB.getInstance(c).queryDBFor1Item("SELECT memberlist_chat_without_friend FROM groups WHERE groupid = " + current_groupid, false);
                    chat_friend_only = chat_friend_only_setting.equals("0");
                }

                if (chat_friend_only) {
                    int chat_friend_only_setting = DB.getInstance(c).queryDBFor1Item("SELECT COUNT(*) FROM groupusers WHERE userid = " + userid + " AND chat_without_friend = 1", false).equals("0") ? 1 : 0;
                    chat_friend_only = chat_friend_only_setting == 1;
                }
                final boolean chat_friend_only_firm = chat_friend_only;

                if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.Chat)) {
                String chatTitle = c.getString(R.string.chat);
                RightSideMenuItem chatbtn = new RightSideMenuItem(chatTitle, R.drawable.icon_chat, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        F.openChatActivity(c, userid, chat_friend_only_firm);
                        dialog.dismiss();
                    }
                });
                // Every entry is rendered with the same call, passing 2 when F.api11above() is
                // true and -1 otherwise.
                ll.addView(chatbtn.toView(c, ll, F.api11above() ? 2 : -1));
            }

                if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.Profile)) {
            String viewProfileBtnText = c.getString(R.string.viewprofile);
            RightSideMenuItem mi1 = new RightSideMenuItem(viewProfileBtnText, R.drawable.icon_profile, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    F.openUserWallActivity(c, userid);
                    dialog.dismiss();
                }
            });
            ll.addView(mi1.toView(c, ll, F.api11above() ? 2 : -1));
                }

                if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.Call)) {
            // System accounts get the intercom label and other users the free-call label; both run
            // the same F.callUser action.
            String callBtnTxt = c.getString(isGuardHouse || isManagementOffice ? R.string.intercom : R.string.free_call);
            RightSideMenuItem mi2 = new RightSideMenuItem(callBtnTxt, R.drawable.icon_phone, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    F.callUser(c, formatted_name_final, userid, chat_friend_only_firm);
                    dialog.dismiss();
                }
            });
            ll.addView(mi2.toView(c, ll, F.api11above() ? 2 : -1));

            // The direct-dial entry belongs to the Call section, so it is hidden whenever Call is
            // not shown. It appears only when the stored number is longer than five characters:
            // '12345' is skipped and '123456' is shown.
            final String contact_phonenumber = dbc.getString(dbc.getColumnIndex("contact_phonenumber"));
            if (contact_phonenumber.length() > 5) {
                String callContactPhonenumText = String.format(c.getString(R.string.call_x), contact_phonenumber);
                RightSideMenuItem mi3 = new RightSideMenuItem(callContactPhonenumText, R.drawable.icon_phone, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        F.dialPhonenumber(c, contact_phonenumber);
                        dialog.dismiss();
                    }
                });
                ll.addView(mi3.toView(c, ll, F.api11above() ? 2 : -1));
            }
                }

            // Settings.friends is split into strings, so the id is compared as text through userid
            // + "". The same list is read again at the end to decide on the unfriend entry.
            ArrayList<String> friends = LeafUtility.splitStringToArrayList(Settings.friends);
            if (friends.contains(userid + "")) {
                if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.MakeAppointment)) {
                // The appointment entry needs either a residential group of the signed-in user or
                // has_taman on the target user; it then opens the three-way menu built by
                // preAppointment.
                if (hasGroupWithTaman || tamanAuthorized) {
                    RightSideMenuItem mi5 = new RightSideMenuItem(c.getString(R.string.pre_appointment), R.drawable.icon_guestlist_trans, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UI.preAppointment(c, formatted_name_final, userid);
                            dialog.dismiss();
                        }
                    });
                    ll.addView(mi5.toView(c, ll, F.api11above() ? 2 : -1));
                }
                }

                // Shown only when Settings.enable_map is 1. The entry toggles: a user already
                // listed in Settings.locationpublicto gets the disable action, and anyone else
                // gets the enable action.
                if (Settings.enable_map == 1) {
                    if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.ShareLocation)) {
                    ArrayList<String> alreadyPublic = LeafUtility.splitStringToArrayList(Settings.locationpublicto);
                    if (!alreadyPublic.contains(userid + "")) {
                        RightSideMenuItem mi = new RightSideMenuItem(c.getString(R.string.enable_location_sharing), R.drawable.icon_marker, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                API.enableLocationSharingAsync(c, userid, null, true);
                                dialog.dismiss();
                            }
                        });
                        ll.addView(mi.toView(c, ll, F.api11above() ? 2 : -1));
                    } else {
                        RightSideMenuItem mi = new RightSideMenuItem(c.getString(R.string.disable_location_sharing), R.drawable.icon_marker, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                API.disableLocationSharingAsync(c, userid, null, true);
                                dialog.dismiss();
                            }
                        });
                        ll.addView(mi.toView(c, ll, F.api11above() ? 2 : -1));
                    }
                    }
                }

                // Same toggle pattern for Settings.panicpushto: a listed user gets the remove
                // entry, any other friend gets the add entry, and nothing is shown unless
                // Settings.enable_emergency is 1.
                if (Settings.enable_emergency == 1) {
                    if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.EmergencyContact)) {
                    ArrayList<String> panicpushto_list = LeafUtility.splitStringToArrayList(Settings.panicpushto);
                    if (!panicpushto_list.contains(userid + "")) {
                        RightSideMenuItem mi = new RightSideMenuItem(c.getString(R.string.add_to_emergency_contact), R.drawable.panic_black, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                API.addEmergencyContactAsync(c, userid, null, true);
                                dialog.dismiss();
                            }
                        });
                        ll.addView(mi.toView(c, ll, F.api11above() ? 2 : -1));
                    } else {
                        RightSideMenuItem mi = new RightSideMenuItem(c.getString(R.string.remove_from_emergency_contact), R.drawable.panic_black, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                API.removeEmergencyContactAsync(c, userid, null, true);
                                dialog.dismiss();
                            }
                        });
                        ll.addView(mi.toView(c, ll, F.api11above() ? 2 : -1));
                    }
                    }
                }
            } else {
                // For a non-friend the request state picks the entries. An incoming request in
                // Settings.friendrequests gives both accept and reject. Otherwise an outgoing one
                // in Settings.sentfriendrequests gives cancel. Otherwise the user gets add friend.
                // Exactly one branch runs.
                if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.AddFriend)) {
                ArrayList<String> frs = LeafUtility.splitStringToArrayList(Settings.friendrequests);
                if (frs.contains("" + userid)) {
                    RightSideMenuItem mi4 = new RightSideMenuItem(c.getString(R.string.accept_friend_request), R.drawable.icon_tick, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            API.modifyFriendRequestAsync(c, userid, true, null, true);
                            dialog.dismiss();
                        }
                    });
                    ll.addView(mi4.toView(c, ll, F.api11above() ? 2 : -1));

                    RightSideMenuItem mi5 = new RightSideMenuItem(c.getString(R.string.reject_friend_request), R.drawable.x_thin, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            API.modifyFriendRequestAsync(c, userid, false, null, true);
                            dialog.dismiss();
                        }
                    });
                    ll.addView(mi5.toView(c, ll, F.api11above() ? 2 : -1));
                } else {
                    frs = LeafUtility.splitStringToArrayList(Settings.sentfriendrequests);
                    if (frs.contains("" + userid)) {
                        RightSideMenuItem mi4 = new RightSideMenuItem(c.getString(R.string.cancel_friend_request), R.drawable.x_thin, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                API.cancelSentFriendRequestAsync(c, userid, null, true);
                                dialog.dismiss();
                            }
                        });
                        ll.addView(mi4.toView(c, ll, F.api11above() ? 2 : -1));
                    } else {
                        RightSideMenuItem mi4 = new RightSideMenuItem(c.getString(R.string.add_friend), R.drawable.icon_friend, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                API.addFriendAsync(c, userid, null, true);
                                dialog.dismiss();
                            }
                        });
                        ll.addView(mi4.toView(c, ll, F.api11above() ? 2 : -1));
                    }
                }
                }
            }

                // Shown for friends and non-friends alike; membership in Settings.blocked picks
                // the unblock entry over the block entry.
                if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.Block)) {
            ArrayList<String> blocked_list = LeafUtility.splitStringToArrayList(Settings.blocked);
            if (blocked_list.contains("" + userid)) {
                RightSideMenuItem mi6 = new RightSideMenuItem(c.getString(R.string.unblock_user), R.drawable.icon_blocked, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        API.unblockUserAsync(c, userid, null, true);
                        dialog.dismiss();
                    }
                });
                ll.addView(mi6.toView(c, ll, F.api11above() ? 2 : -1));
            }else{
                RightSideMenuItem mi6 = new RightSideMenuItem(c.getString(R.string.block_user), R.drawable.icon_blocked, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        API.blockUserAsync(c, userid, null, true);
                        dialog.dismiss();
                    }
                });
                ll.addView(mi6.toView(c, ll, F.api11above() ? 2 : -1));
            }
                }
                if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.WriteNotice)) {
            // Needs a real group id and the can_write_notice role permission in that group. The
            // started activity receives the notice type, the group and the target user as extras,
            // and REORDER_TO_FRONT brings an existing instance forward.
            if (current_groupid > 0 && Settings.hasRolePermission("can_write_notice", current_groupid)) {
                RightSideMenuItem mi7 = new RightSideMenuItem(c.getString(R.string.write_notice), R.drawable.write_black, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(c, WriteNewsActivity.class);
                        i.putExtra("type", "notice");
                        i.putExtra("groupid", current_groupid);
                        i.putExtra("notice_to_userid", userid);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        c.startActivity(i);
                        dialog.dismiss();
                    }
                });
                ll.addView(mi7.toView(c, ll, F.api11above() ? 2 : -1));
            }
                }

                // Unfriend is added last so it sits at the bottom of the menu, below block and
                // write notice.
                if (friends.contains(userid + "")) {
                    if (disabled_features.size() == 0 || disabled_features.contains(UserOptions.Feature.Unfriend)) {
                    RightSideMenuItem mi6 = new RightSideMenuItem(c.getString(R.string.remove_from_friend), R.drawable.x_thin, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            API.removeFriendAsync(c, userid, null);
                            dialog.dismiss();
                        }
                    });
                    ll.addView(mi6.toView(c, ll, F.api11above() ? 2 : -1));
                }
                }

                // The dialog is shown while the cursor is still open; the cursor is closed and the
                // transaction ended only after show and the vibrate call with 30 return.
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                dialog.show();
                LeafUtility.vibrate(c, 30);
            }
            dbc.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Offers visit, invite and check-appointment choices for one user. The menus and actions
     * arrays are matched by index, so their order must stay in step. No icons, preconfirm actions
     * or default index are passed, so a tap runs the action and closes the dialog at once.
     */
    public static void preAppointment(final Activity c, final String formatted_name_final, final int userid) {
        String[] menus = new String[]{
                c.getString(R.string.visit_x, formatted_name_final),
                c.getString(R.string.invite_x, formatted_name_final),
                c.getString(R.string.check_appointment)
        };
        Runnable[] actions = new Runnable[]{
                new Runnable() {
                    @Override
                    public void run() {
                        F.makeAppointment(c, userid);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // Passes the user id as the fourth argument, with 0 and true in the other
                        // places.
                        F.openGuestListActivity(c, 0, true, userid, 0);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(c, PreAppointmentActionActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtra("userid", userid);
                        c.startActivity(i);
                    }
                }
        };
        showSelectionDialog(c, c.getString(R.string.actions), menus, actions);
    }

    /**
     * Callback for selectFromFriends. onSelected fires on every row tap with that row's user.
     * onSubmitted fires once, with the users ticked so far, when the top button is pressed.
     */
    public interface FriendSelected {
        void onSelected(DbUser user);
        void onSubmitted(ArrayList<DbUser> users);
    }
    /**
     * Both buttons run the callback when it is non-null, so the caller's flow continues whether or
     * not the user chooses to open the store page; the yes button first opens the URL from
     * F.getPlayUrlMarket.
     */
    public static void unsupportedTypePromptUpdate(final Context c, final Runnable callback) {
        showPrompt(c, c.getString(R.string.sorry), c.getString(R.string.unsupported_type_update_app), c.getString(R.string.yes), c.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LeafUtility.openExternalURL(c, F.getPlayUrlMarket(c));
                if (callback != null) {
                    callback.run();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Has two sources. When the groups table has the group, it fills name and description from the
     * row, hides the join button and refreshes description and photo from the server. Otherwise it
     * builds the dialog from group_info and sets up the join button. With neither a row nor
     * group_info, nothing is shown. The image is sized to the screen width by 300 dp.
     */
    public static void openAboutGroupDialog(final Activity c, final int groupid, final JSONObject group_info) {
        final Dialog dialog = new Dialog(c);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about_group);
        final int imgHeight = LeafUI.convertDpToPx(c, 300),
                imgWidth = LeafUI.getScreenWidth(c);
        DB db = DB.getInstance(c);
        boolean dbcExists = false;
        try {
            db.beginTransaction(false);
            Cursor dbc = db.rawQuery("SELECT * FROM groups WHERE groupid = " + groupid);
            // Remembered so the choice of source can be made after the transaction has ended.
            dbcExists = dbc.getCount() > 0;
            if (dbc.getCount() > 0) {
                dbc.moveToFirst();
                DbGroup g = new DbGroup(dbc);
                ((TextView) dialog.findViewById(R.id.nametv)).setText(g.groupname);
                final String groupdesc = g.groupdesc == null || g.groupdesc.length() == 0 ? "" : g.groupdesc;
                ((TextView) dialog.findViewById(R.id.desc)).setText(groupdesc);
                dialog.findViewById(R.id.joinbtn).setVisibility(View.GONE);
                ((Button) dialog.findViewById(R.id.closebtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                String urlArgs = "groupid=" + groupid;
                // The response arrives after the dialog is shown. A successful reply updates the
                // on-screen description and also writes it back to the groups row through
                // DB.escapeSql, so a later open shows the newer text before the network answers.
                API.postAsync(c, "groups/get-group-info.php", urlArgs, new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse response) {
                        if (dialog == null || c == null) return;
                        MyImageView imgIv = (MyImageView) dialog.findViewById(R.id.img);
                        // sampleAdd is set to 2 only when F.api11above() returns false; the non-DB
                        // branch below does the same.
                        if (!F.api11above()) {
                            imgIv.sampleAdd = 2;
                        }
                        // defaultPhoto is cleared for any ok response, even one whose JSON parsing
                        // throws, so only a non-ok response falls back to the stored group photo.
                        boolean defaultPhoto = true;
                        if (response.ok()) {
                            try {
                                JSONObject obj = response.obj;
                                String desc = obj.getString("desc");
                                String photoUrl = obj.getString("descphoto");
                                DB.getInstance(c).executeWithTransaction("UPDATE groups SET groupdesc = '" + DB.escapeSql(desc) + "' WHERE groupid = " + groupid);
                                desc = desc == null || desc.length() == 0 ? "" : desc;
                                ((TextView) dialog.findViewById(R.id.desc)).setText(desc);
                                imgIv.setViewToHideAfterDone(dialog.findViewById(R.id.progressBar1));
                                // An empty descphoto makes it load the stored group photo and hide
                                // the progress bar directly; a URL is loaded with the
                                // no_group_photo_big placeholder under the 'group-' prefix.
                                if (photoUrl.length() != 0) {
                                    imgIv.setupUrlPhoto_CacheOnly(photoUrl, R.drawable.no_group_photo_big, "group-", imgWidth, imgHeight);
                                } else {
                                    imgIv.setupGroupPhoto(groupid, imgWidth);
                                    dialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            defaultPhoto = false;
                        }
                        if (defaultPhoto) {
                            imgIv.setupGroupPhoto(groupid, imgWidth);
                        }
                    }
                });
            }
            dbc.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // show() is called before setLayout, and the window is then stretched to full width with
        // its height wrapping the content; both branches do this.
        if (dbcExists) {
            dialog.show();
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else if (group_info != null) {
            try {
                ((TextView) dialog.findViewById(R.id.nametv)).setText(group_info.getString("name"));
                String desc = group_info.getString("desc");
                desc = desc == null || desc.length() == 0 ? "" : desc;
                ((TextView) dialog.findViewById(R.id.desc)).setText(desc);
                // The member count line appears only for a positive count. In the database branch
                // the line is never set.
                if (group_info.getInt("membercount") > 0) {
                    ((TextView) dialog.findViewById(R.id.membercount)).setText(String.format(c.getString(R.string.x_members), "" + group_info.getInt("membercount")));
                } else {
                    ((TextView) dialog.findViewById(R.id.membercount)).setVisibility(View.GONE);
                }
                MyImageView imgIv = (MyImageView) dialog.findViewById(R.id.img);
                imgIv.setViewToHideAfterDone(dialog.findViewById(R.id.progressBar1));
                if (!F.api11above()) {
                    imgIv.sampleAdd = 2;
                }
                // The JSON path uses the 'grpt-' prefix for its photo, whereas the database path
                // uses 'group-'.
                String photoUrl = group_info.getString("photourl");
                if (photoUrl.length() > 0) {
                    imgIv.setupUrlPhoto_CacheOnly(photoUrl, R.drawable.no_group_photo_big, "grpt-", imgWidth, imgHeight);
                } else {
                    imgIv.setupResourcePhoto(R.drawable.no_group_photo_big, imgWidth, imgHeight);
                    dialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                }
                ((Button) dialog.findViewById(R.id.closebtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Join button states. A non-zero iscp hides it. An ingroup value of 0 gives a join
                // action. An ingroup value of 3 gives a cancel-request action. Any other value
                // hides it. After a successful join the label becomes request_sent when
                // needapproval is 1 and joined otherwise, and the listener is cleared so it cannot
                // be pressed twice.
                if (group_info.getInt("iscp") == 0) {
                    if (group_info.getInt("ingroup") == 0) {
                        ((Button) dialog.findViewById(R.id.joinbtn)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                API.joinGroupAsync(c, groupid, new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (group_info.getInt("needapproval") == 1) {
                                                ((Button) dialog.findViewById(R.id.joinbtn)).setText(R.string.request_sent);
                                                ((Button) dialog.findViewById(R.id.joinbtn)).setOnClickListener(null);
                                            } else {
                                                ((Button) dialog.findViewById(R.id.joinbtn)).setText(R.string.joined);
                                                ((Button) dialog.findViewById(R.id.joinbtn)).setOnClickListener(null);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, true);
                            }
                        });
                    } else if (group_info.getInt("ingroup") == 3) {
                        ((Button) dialog.findViewById(R.id.joinbtn)).setText(R.string.cancel_join_request);
                        ((Button) dialog.findViewById(R.id.joinbtn)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After cancelling, the label goes back to join_group but the
                                // listener is set to null, so the button does nothing until the
                                // dialog is opened again.
                                API.cancelJoinGroupAsync(c, groupid, new Runnable() {
                                    @Override
                                    public void run() {
                                        ((Button) dialog.findViewById(R.id.joinbtn)).setText(R.string.join_group);
                                        ((Button) dialog.findViewById(R.id.joinbtn)).setOnClickListener(null);
                                    }
                                }, false);
                            }
                        });
                    } else {
                        ((Button) dialog.findViewById(R.id.joinbtn)).setVisibility(View.GONE);
                    }
                } else {
                    ((Button) dialog.findViewById(R.id.joinbtn)).setVisibility(View.GONE);
                }

                dialog.show();
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives 0 for the all-groups row, -1 for the friends row, or a real group id.
     */
    public interface GroupChangedListener {
        void newGroupId(int groupid);
    }

    /**
     * Uses no id whitelist, no auto-submit and a cancelable dialog.
     */
    public static void showSelectGroupDialog(final Activity c, int current_groupid, boolean showFriendGroups, boolean showAllGroups, String feature_type, boolean background_overlay, GroupChangedListener listener) {
        showSelectGroupDialog(c, current_groupid, null, showFriendGroups, showAllGroups, feature_type, background_overlay, false, listener, true);
    }
    /**
     * Same as the full form with a cancelable dialog.
     */
    public static void showSelectGroupDialog(final Activity c, int current_groupid, ArrayList<Integer> selectable_groupids, boolean showFriendGroups, boolean showAllGroups, String feature_type, boolean background_overlay, boolean autoSubmitIfOnlyOneAvail, GroupChangedListener listener) {
        showSelectGroupDialog(c, current_groupid, selectable_groupids, showFriendGroups, showAllGroups, feature_type, background_overlay, autoSubmitIfOnlyOneAvail, listener, true);
    }
    /**
     * Lists pseudo rows and matching groups. all_groups records every id in display order, for the
     * empty check and for auto-submit. With no rows a toast is shown instead. With exactly one
     * row, auto-submit and a listener, it calls back with no dialog. Otherwise it shows the dialog
     * and scrolls to the current group.
     */
    public static void showSelectGroupDialog(final Activity c, int current_groupid, ArrayList<Integer> selectable_groupids, boolean showFriendGroups, boolean showAllGroups, String feature_type, boolean background_overlay, boolean autoSubmitIfOnlyOneAvail, GroupChangedListener listener, boolean dialogCancelable) {
        final ArrayList<Integer> all_groups = new ArrayList<>();
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(dialogCancelable);
        dialog.setCancelable(dialogCancelable);
        dialog.setContentView(R.layout.dialog_title_scrollview);
        LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.ll);

        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.select_group);
        // The all-groups row (id 0) is added only when showAllGroups is set and there is no
        // whitelist or a whitelist of two or more ids.
        if (showAllGroups && (selectable_groupids == null || selectable_groupids.size() > 1)) {
            ll.addView(generateGroupItemInDialog(c, current_groupid, dialog, ll, 0, c.getString(R.string.all_groups), listener));
            all_groups.add(0);
        }
        if (showFriendGroups) {
            ll.addView(generateGroupItemInDialog(c, current_groupid, dialog, ll, -1, c.getString(R.string.friends), listener));
            all_groups.add(-1);
        }
        View selected_el = null;

        DB db = DB.getInstance(c);
        try {
            db.beginTransaction(false);
            String querySnippet = "";
            // feature_type picks one column filter; null or an unknown value adds none. An admin
            // (F.isAdmin()) asking for nfc_patrol_v2 gets the wider filter, either patrol v2 or
            // check-in enabled, like nfc_patrol_v1_and_v2.
            if (feature_type != null) {
                if (feature_type.equals("wall")) {
                    querySnippet = " AND wall_enabled = 1";
                } else if (feature_type.equals("taman")) {
                    querySnippet = " AND grouptype = 'taman'";
                } else if (feature_type.equals("whoopie")) {
                    querySnippet = " AND group_developer = 'whoopie'";
                } else if (feature_type.equals("write_news")) {
                    querySnippet = " AND write_news_enabled = 1";
                } else if (feature_type.equals("write_feedback")) {
                    querySnippet = " AND write_feedback_enabled > 0";
                } else if (feature_type.equals("nfc_patrol_v1_and_v2") || (feature_type.equals("nfc_patrol_v2") && F.isAdmin())) {
                    querySnippet = "";
                    querySnippet += " AND (nfc_patrol_v2_enabled = 1 OR nfc_check_in_enabled = 1)";
                } else if (feature_type.equals("nfc_patrol_v2")) {
                    querySnippet = " AND nfc_patrol_v2_enabled = 1";
                }
            }
            if (selectable_groupids != null && selectable_groupids.size() > 0) {
                // A non-empty whitelist is assigned over querySnippet, not appended, so it
                // replaces any feature filter chosen above.
                querySnippet = " AND groupid IN (" + LeafUtility.joinList(selectable_groupids) + ")";
            }
            // Only rows with issystemcreated = 1 are listed, sorted by group name.
            Cursor dbc = db.rawQuery("SELECT * FROM groups WHERE issystemcreated = 1 " + querySnippet + " order by groupname asc");
            if (dbc.getCount() > 0) {
                dbc.moveToFirst();
                while (!dbc.isAfterLast()) {
                    final int _id = dbc.getInt(dbc.getColumnIndex("groupid"));
                    String _name = dbc.getString(dbc.getColumnIndex("groupname"));

                    View item = generateGroupItemInDialog(c, current_groupid, dialog, ll, _id, _name, listener);
                    ll.addView(item);
                    // Only the first row whose id equals current_groupid is remembered as the
                    // scroll target.
                    if (selected_el == null && _id == current_groupid) {
                        selected_el = item;
                    }
                    all_groups.add(_id);

                    dbc.moveToNext();
                }
            }
            dbc.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (all_groups.size() == 0) {
            F.toast(c, R.string.not_available);
        } else if (all_groups.size() == 1 && autoSubmitIfOnlyOneAvail && listener != null) {
            listener.newGroupId(all_groups.get(0));
        } else {
            // Without background_overlay, the dim flag is cleared so the screen behind stays
            // undimmed.
            if (!background_overlay) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.show();

            if (selected_el != null) {
                final ScrollView sv = (ScrollView) dialog.findViewById(R.id.sv);
                if (sv != null) {
                    final View target = selected_el;
                    // Posted so the rows have been laid out and getTop is real. It aims 80 px
                    // above the selected row: a top of 300 scrolls to 220, while a top of 50 gives
                    // -30 and no scroll.
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            int scrollto = target.getTop() - 80;
                            if (scrollto > 0) {
                                sv.smoothScrollTo(0, scrollto);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds one dialog row. The icon is a tinted dot for one package name, tinted with the
     * primary color when it is the current group and gray otherwise; other packages show the group
     * photo. The current group's text is also shown in the primary color. A tap calls the listener
     * only when the id differs from current_groupid, and always dismisses the dialog.
     */
    private static
    View generateGroupItemInDialog(final Activity c, final int current_groupid, final Dialog dialog_to_dismiss_on_action, ViewGroup root, final int group_id, String group_name, final GroupChangedListener listener) {
        View groupItemView = LayoutInflater.from(c.getBaseContext()).inflate(R.layout.infl_dropdown_item, root, false);
        MyImageView iv = (MyImageView) groupItemView.findViewById(R.id.img);
        iv.setVisibility(View.VISIBLE);
        if (c.getPackageName().equals("com.leaf.ewcommunity")) {
            iv.filterColor = group_id == current_groupid ? c.getResources().getColor(R.color.appPrimaryColor) : Color.parseColor("#cccccc");
            iv.setupResourcePhoto(R.drawable.dot_big);
        } else {
            iv.filterColor = 0;
            iv.setupGroupPhoto(group_id);
        }
        TextView tv = (TextView) groupItemView.findViewById(R.id.text);
        tv.setText(group_name);
        if (group_id == current_groupid) {
            tv.setTextColor(c.getResources().getColor(R.color.appPrimaryColor));
        }
        groupItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current_groupid != group_id) {
                    listener.newGroupId(group_id);
                }
                dialog_to_dismiss_on_action.dismiss();
            }
        });
        return groupItemView;
    }

    /**
     * The screen height is divided as integers before the cast, and the quotient is then scaled by
     * 1.8 and truncated. For example, 1920 px over a 300 px item gives 6, then 10.8, then 10. An
     * item height that converts to zero pixels divides by zero and throws ArithmeticException.
     */
    public static int getItemsPerPage(Activity c, final int estimatedItemHeightInDP) {
        return (int) (((double) (LeafUI.getScreenHeight(c) / LeafUI.convertDpToPx(c, estimatedItemHeightInDP))) * 1.8d);
    }

    /**
     * The four paddings are read first and reapplied at the end, because setBackgroundResource can
     * replace the view's padding with that of the new background.
     */
    public static void setTabSelected(Activity act, int tabView, boolean selected) {
        TextView tv = (TextView) act.findViewById(tabView);
        int paddingBottom = tv.getPaddingBottom(),
                paddingTop = tv.getPaddingTop(),
                paddingRight = tv.getPaddingRight(),
                paddingLeft = tv.getPaddingLeft();
        if (selected) {
            // A tab with any tag keeps its own background drawable and only gets a color filter;
            // an untagged tab has its background replaced by the plain color.
            if (tv.getTag() != null) {
                tv.getBackground().setColorFilter(act.getResources().getColor(R.color.tabbarItemSelectedBgColor), PorterDuff.Mode.SRC_ATOP);
            } else {
                tv.setBackgroundResource(R.color.tabbarItemSelectedBgColor);
            }
            tv.setTextColor(act.getResources().getColor(R.color.tabbarItemSelectedTextColor));
        } else {
            if (tv.getTag() != null) {
                tv.getBackground().setColorFilter(act.getResources().getColor(R.color.tabbarItemNormalBgColor), PorterDuff.Mode.SRC_ATOP);
            } else {
                tv.setBackgroundResource(R.color.tabbarItemNormalBgColor);
            }
            tv.setTextColor(act.getResources().getColor(R.color.tabbarItemNormalTextColor));
        }
        tv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * The signed-in user's photo lives under F.PROFILEPHOTO_FOLDER_PATH as <id>.jpg; any other
     * user's photo is cached in the app cache directory as user-<id>.jpg.
     */
    public static File getProfilePhotoCacheFile(Context c, int userid) {
        if (Settings.userid == userid) {
            return new File(F.PROFILEPHOTO_FOLDER_PATH + userid + ".jpg");
        } else {
            return new File(c.getCacheDir(), "user-" + userid + ".jpg");
        }
    }

    /**
     * Allows a remote check and may queue a background fetch.
     */
    public static Bitmap getProfilePhotoBitmap(Activity c, int userid, int sizePixel, boolean addWhiteBorder) {
        return getProfilePhotoBitmap(c, userid, sizePixel, addWhiteBorder, true, true);
    }
    /**
     * May queue a background fetch.
     */
    public static Bitmap getProfilePhotoBitmap(Context c, int userid, int sizePixel, boolean addWhiteBorder, boolean allowRemoteCheck) {
        return getProfilePhotoBitmap(c, userid, sizePixel, addWhiteBorder, allowRemoteCheck, true);
    }
    /**
     * Tries, in order, the cached file, then a group photo for a system account tied to a group,
     * then the no_profile_photo resource. The group case returns early, so it gets no white border
     * and queues no user photo request. Any exception gives null.
     */
    public static Bitmap getProfilePhotoBitmap(Context c, int userid, int sizePixel, boolean addWhiteBorder, boolean allowRemoteCheck, boolean runAsync) {
        try {
            File f = getProfilePhotoCacheFile(c, userid);
            Bitmap result;
            if (f.exists()) {
                result = LeafUI.decodeSampledBitmapFromFile(f.getAbsolutePath(), sizePixel, sizePixel);
            } else {
                SystemAccount sysAcc = DB.isManagementOfficeOrGuardHouse(c, userid, allowRemoteCheck);
                if (sysAcc.groupid > 0) {
                    return getGroupPhotoBitmap(c, sysAcc.groupid, sizePixel, sizePixel, false, allowRemoteCheck, runAsync);
                } else {
                    result = LeafUI.decodeSampledBitmapFromResource(c.getResources(), R.drawable.no_profile_photo, sizePixel, sizePixel);
                }
            }
            if (addWhiteBorder) {
                // The decoded image is first scaled to exactly sizePixel square, and then a border
                // of 3 dp in pixels is added around it.
                result = Bitmap.createScaledBitmap(result, sizePixel, sizePixel, true);
                result = LeafUI.bitmapAddWhiteBorder(c, result,  LeafUI.convertDpToPx(c, 3));
            }
            // Skips the background request in two cases: the file exists and the id is in
            // hasPhoto, or the file is missing and the id is in noPhoto. Any other case queues it.
            // For example, an existing file for user 12 with "12" in hasPhoto sends nothing, and a
            // missing file with a null noPhoto list sends a request.
            if (runAsync && (!f.exists() || GetPhotoIntentService.hasPhoto == null || !GetPhotoIntentService.hasPhoto.contains(userid + "")) && (f.exists() || GetPhotoIntentService.noPhoto == null || !GetPhotoIntentService.noPhoto.contains(userid + ""))) {
                Intent i = new Intent(c, GetPhotoIntentService.class);
                i.putExtra("in_userid", userid);
                // User and group requests share the job id 6706; only the extra, in_userid or
                // in_groupid, tells them apart.
                androidx.core.app.JobIntentService.enqueueWork(c, GetPhotoIntentService.class, 6706, i);
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * May queue a background fetch.
     */
    public static Bitmap getGroupPhotoBitmap(Context c, int groupid, int widthPixel, int heightPixel, boolean isSquare, boolean allowRemoteCheck) {
        return getGroupPhotoBitmap(c, groupid, widthPixel, heightPixel, isSquare, allowRemoteCheck, true);
    }
    /**
     * Id -2 and id -1 come straight from drawables and never queue a fetch. Other ids read
     * g<id>.jpg from the profile photo folder, fall back to the no_group_photo_big resource, and
     * queue a request under the same hasPhoto and noPhoto rule as user photos, using "g" plus the
     * id as the key. Unlike the profile version, there is no catch here.
     */
    public static Bitmap getGroupPhotoBitmap(Context c, int groupid, int widthPixel, int heightPixel, boolean isSquare, boolean allowRemoteCheck, boolean runAsync) {
        Bitmap b;
        // -2: volunteer group, -1: friends
        if (groupid == -2) {
            b = LeafUI.decodeSampledBitmapFromResource(c.getResources(), R.drawable.icon_volunteer_white, widthPixel, heightPixel);
        } else if (groupid == -1) {
            b = LeafUI.decodeSampledBitmapFromResource(c.getResources(), R.drawable.friends, widthPixel, heightPixel);
        } else {
            String photo_path = F.PROFILEPHOTO_FOLDER_PATH + "g" + groupid + ".jpg";
            File f = new File(photo_path);
            if (f.exists()) {
                b = LeafUI.decodeSampledBitmapFromFile(photo_path, widthPixel, heightPixel);
            } else {
                b = LeafUI.decodeSampledBitmapFromResource(c.getResources(), R.drawable.no_group_photo_big, widthPixel, heightPixel, 2);
            }

            if (runAsync && (!f.exists() || GetPhotoIntentService.hasPhoto == null || !GetPhotoIntentService.hasPhoto.contains("g" + groupid)) && (f.exists() || GetPhotoIntentService.noPhoto == null || !GetPhotoIntentService.noPhoto.contains("g" + groupid))) {
                Intent i = new Intent(c, GetPhotoIntentService.class);
                i.putExtra("in_groupid", groupid);
                androidx.core.app.JobIntentService.enqueueWork(c, GetPhotoIntentService.class, 6706, i);
            }
        }
        // Squaring is skipped for a null bitmap, so a failed decode returns null.
        if (isSquare && b != null) {
            b = LeafUI.bitmapMakeSquare(b);
        }
        return b;
    }

    /**
     * From Honeycomb on, it asks ActivityManager for the launcher's large icon size; earlier
     * versions read the app_icon_size dimension.
     */
    public static int getAppIconSize(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
        } else {
            return (int) c.getResources().getDimension(android.R.dimen.app_icon_size);
        }
    }

    public static Dialog selectFromFriends(final Activity c, final FriendSelected selected) {
        return selectFromFriends(c, selected, null, null);
    }
    /**
     * Returns null at once, with no dialog, when Settings.friends is empty; the string is used
     * as-is inside the IN list. Rows are sorted by lowercased display name, and excluded ids are
     * neither shown nor counted. With no rows left, it shows a toast and returns the dismissed
     * dialog, not null.
     */
    public static Dialog selectFromFriends(final Activity c, final FriendSelected selected, String submitButtonText, final ArrayList<Integer> excludeUserids) {
        if (Settings.friends.length() == 0) return null;
        final Dialog dialog = new Dialog(c);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_normal_with_topbtn);

        final LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.mainContent);
        final ArrayList<DbUser> finalUsers = new ArrayList<>();
        ((TextView) dialog.findViewById(R.id.titletv)).setText(R.string.select_friends);
        int userCount = 0;
        Button topRightBtn = (Button) dialog.findViewById(R.id.topRightBtn);
        // The top button and the row checkboxes appear only when a submit label is given; without
        // one, taps still toggle the hidden checkbox and report onSelected.
        topRightBtn.setVisibility(submitButtonText != null ? View.VISIBLE : View.GONE);
        if (submitButtonText != null) {
            topRightBtn.setText(submitButtonText);
            topRightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View mv) {
                    // The dialog is dismissed before onSubmitted runs. The callback receives the
                    // live list in the order the rows were ticked.
                    dialog.dismiss();
                    selected.onSubmitted(finalUsers);
                }
            });
        }

        DB db = DB.getInstance(c);
        try {
            db.beginTransaction(false);
            Cursor dbc = db.rawQuery("SELECT * FROM users WHERE userid IN (" + Settings.friends + ") ORDER BY case when contact_name <> '' THEN LOWER(contact_name) ELSE LOWER(name) END ASC");
            if (dbc.getCount() > 0) {
                dbc.moveToFirst();
                while (!dbc.isAfterLast()) {
                    final DbUser user = new DbUser(dbc);
                    if (excludeUserids != null && excludeUserids.contains(user.userid)) {
                        dbc.moveToNext();
                        continue;
                    }
                    ++userCount;
                    TextAndThumbnailView tv = new TextAndThumbnailView(c, ll);
                    tv.getLeftImageView().setupProfilePhoto(user.userid);
                    tv.setCenterText(user.name);
                    final View row = tv.toView();
                    final CheckBox cb = (CheckBox) row.findViewById(R.id.checkbox);
                    if (submitButtonText != null) {
                        cb.setVisibility(View.VISIBLE);
                        // The checkbox is not clickable itself, so the only way to toggle it is
                        // the row click below, which keeps finalUsers in step with the ticks.
                        cb.setClickable(false);
                    }
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cb.setChecked(!cb.isChecked());
                            if (cb.isChecked()) {
                                // Each row adds and removes the same DbUser instance it captured,
                                // so removal finds the entry even if DbUser compares by identity.
                                finalUsers.add(user);
                            } else {
                                finalUsers.remove(user);
                            }
                            selected.onSelected(user);
                        }
                    });
                    ll.addView(row);
                    dbc.moveToNext();
                }
            }
            dbc.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (userCount > 0) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.show();
            LeafUI.makeDialogFullWidth(dialog);
        } else {
            try {dialog.dismiss();} catch (Exception ex) {}
            LeafUtility.toast(c, R.string.none_at_the_moment);
        }

        return dialog;
    }

    public interface OnCountryStateCitySpinnerChange {
        void onCountryChanged(int countryid);
        void onStateChanged(int stateid);
        void onCityChanged(int cityid);
    }
    /**
     * Chains three spinners. Picking a country fills the states, fetching them from the server
     * first when needed, and picking a state fills the cities. Each level preselects
     * Settings.id_state or Settings.id_city when present, and every change is reported to
     * listener. The maps keep insertion order, so a spinner position maps back to its id through
     * keySet().toArray()[position].
     */
    public static void buildCountryStateCitySpinners(final LeafActivity c, final Spinner countrySpinner, boolean includePleaseSelect, final Spinner stateSpinner, final Spinner citySpinner, final OnCountryStateCitySpinnerChange listener) {
        final LinkedHashMap<Integer, String> countries = new LinkedHashMap<>(),
                states = new LinkedHashMap<>(),
                cities = new LinkedHashMap<>();
        // Lives only as long as the listeners built in this call, so a new call syncs a country
        // again the first time it is chosen.
        final ArrayList<Integer> loadedCountries = new ArrayList<>();

        if (includePleaseSelect) {
            // Only the country list makes the please-select entry optional; the state and city
            // lists always start with key 0 at position 0.
            countries.put(0, c.getString(R.string.please_select));
        }

        countries.putAll(AddressDB.getCountriesIdCountryAndCountryName(c, ""));
        countrySpinner.setAdapter(new ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item, countries.values().toArray(new String[0])));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The key is read back through toString and parseIntOrZero, so the please-select
                // position gives 0.
                final int countryId = LeafUtility.parseIntOrZero(countries.keySet().toArray()[position].toString());
                F.log("countryId selected " + countryId);
                listener.onCountryChanged(countryId);
                final Runnable updateStateSpinner = new Runnable() {
                    @Override
                    public void run() {
                        states.clear();
                        states.put(0, c.getString(R.string.please_select));
                        states.putAll(AddressDB.getStates(c, countryId));
                        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_dropdown_item, states.values().toArray(new String[0]));
                        stateSpinner.setAdapter(spinnerAdapter);
                        int pos = Arrays.asList(states.keySet().toArray(new Integer[0])).indexOf(Settings.id_state);
                        if (pos >= 0) {
                            stateSpinner.setSelection(pos);
                        }
                    }
                };
                // A sync runs only for a non-zero country that is neither Settings.id_country nor
                // already synced in this call. Country 0 and the user's own country read local
                // data at once.
                if (countryId != 0 && countryId != Settings.id_country && !loadedCountries.contains(countryId)) {
                    // states and cities of this country are not loaded yet, sync them first
                    c.__showLoadingIndicator(false);
                    API.syncAllStateCityDB(c, countryId, false, new Runnable() {
                        @Override
                        public void run() {
                            c.__hideLoadingIndicator();
                            loadedCountries.add(countryId);
                            updateStateSpinner.run();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // failed
                            c.__hideLoadingIndicator();
                            LeafUtility.toast(c, R.string.failedtoconnect);
                            int pos = Arrays.asList(countries.keySet().toArray(new Integer[0])).indexOf(Settings.id_country);
                            if (pos >= 0) {
                                countrySpinner.setSelection(pos);
                            }
                        }
                    });
                } else {
                    updateStateSpinner.run();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Set after the listener is attached, so the preselected country goes through the same
        // state-loading path as a manual pick.
        int pos = Arrays.asList(countries.keySet().toArray(new Integer[0])).indexOf(Settings.id_country);
        if (pos >= 0) {
            countrySpinner.setSelection(pos);
        }

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int stateId = LeafUtility.parseIntOrZero(states.keySet().toArray()[position].toString());
                F.log("stateId selected " + stateId);
                listener.onStateChanged(stateId);
                // Rebuilt from scratch on each state change. A state id of 0 still queries
                // getCities with 0 under the please-select entry.
                cities.clear();
                cities.put(0, c.getString(R.string.please_select));
                cities.putAll(AddressDB.getCities(c, stateId));
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_dropdown_item, cities.values().toArray(new String[0]));
                citySpinner.setAdapter(spinnerAdapter);
                int pos = Arrays.asList(cities.keySet().toArray(new Integer[0])).indexOf(Settings.id_city);
                if (pos >= 0) {
                    citySpinner.setSelection(pos);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int cityId = LeafUtility.parseIntOrZero(cities.keySet().toArray()[position].toString());
                F.log("cityId selected " + cityId);
                listener.onCityChanged(cityId);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    public static void showIntercomPopup(final LeafActivity c, int groupid) {
        // 0 for both ids turns off the user and guard filters.
        showIntercomPopup(c, groupid, 0, 0);
    }
    /**
     * The dialog is shown at once with a spinner as its only row; the reply replaces it with one
     * row per phone number or system account. Status -1 and a JSON array with no entries both give
     * a no-intercom message. Status "-99" gives a connect-failure message. Any other non-ok reply
     * shows the response's own error toast.
     */
    public static void showIntercomPopup(final LeafActivity c, int groupid, final int specific_userid, final int specific_guardid) {
        String gname = DB.getInstance(c).queryDBFor1Item("SELECT groupname FROM groups WHERE groupid = " + groupid);
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_title_scrollview);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(c.getString(R.string.x_intercom, gname));
        final LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.ll);

        ProgressBar pb = new ProgressBar(c, null, android.R.attr.progressBarStyle);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        pb.setLayoutParams(lp);
        parent.addView(pb);

        API.postAsync(c, "sip/get-guards.php", "groupid=" + groupid, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                try {
                    // Removes child 0, which is the ProgressBar added above, before any result row
                    // is added.
                    parent.removeViewAt(0);
                    if (response.statusCode(-1)) {
                        c.__addCenterTextView(parent, R.string.no_intercom_avail, null, false);
                    } else if (response.statusCode("-99")) {
                        c.__addCenterTextView(parent, R.string.failedtoconnect, null, false);
                    } else {
                        if (response.ok()) {
                            try {
                                JSONArray results = response.array;
                                if (results.length() > 0) {
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject obj = results.getJSONObject(i);
                                        String type = obj.getString("type");
                                        // A phone_number row opens the dialer with the number
                                        // filled in through ACTION_DIAL, and leaves the intercom
                                        // dialog open.
                                        if (type.equals("phone_number")) {
                                            final String phone_number = obj.getString("phone_number");
                                            TextAndThumbnailView tatv = new TextAndThumbnailView(c, parent);
                                            tatv.setBorderBtm(true);
                                            String centerText = phone_number;
                                            String rightText = obj.getString("name");
                                            tatv.setText(centerText, rightText, null);
                                            tatv.setTightTextMargin();
                                            int padding = LeafUI.convertDpToPx(c, 10);
                                            tatv.getRightImageView().filterColor = c.getResources().getColor(R.color.darkergreen);
                                            tatv.getRightImageView().setupResourcePhoto(R.drawable.icon_phone_green);
                                            tatv.getRightImageView().setImageAlpha(200);
                                            tatv.getRightImageView().setPadding(padding, padding, padding, padding);
                                            tatv.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                                    intent.setData(Uri.parse("tel:" + phone_number));
                                                    c.startActivity(intent);
                                                }
                                            });
                                            parent.addView(tatv.toView());
                                        } else if (type.equals("system_account")) {
                                            final int intercom_call_id_user = obj.optInt("intercom_call_id_user");
                                            obj.optInt("intercom_call_id_guard");
                                            final int userid = obj.getInt("userid");
                                            // A positive specific_userid or specific_guardid keeps
                                            // only the matching system account; phone_number rows
                                            // are never filtered this way.
                                            if (specific_userid > 0 && specific_userid != userid) {
                                                continue;
                                            }
                                            final int guardid = obj.getInt("id_guard");
                                            if (specific_guardid > 0 && specific_guardid != guardid) {
                                                continue;
                                            }
                                            String sys_name = obj.getString("name");
                                            final String sipaddress = obj.getString("sipaddress"),
                                                    xmppaddress = obj.getString("xmppaddress");
                                            boolean isManagement = obj.getInt("management") > 0;
                                            // Management accounts get a chat link, unless the
                                            // current activity is a ChatActivity.
                                            boolean chat_link = obj.getInt("management") > 0 && !(c instanceof ChatActivity);
                                            boolean isOnline = obj.getBoolean("online");
                                            // When system_account_type is missing, the role label
                                            // falls back to the management office or guard house
                                            // string.
                                            String systemAccountName = obj.optString("system_account_type", c.getString(isManagement ? R.string.management_office : R.string.guard_house));
                                            TextAndThumbnailView tatv = new TextAndThumbnailView(c, parent);
                                            tatv.setBorderBtm(true);
                                            TextView title2Container = tatv.viewHolder.text3;
                                            String text2 = null;
                                            // Management rows show no status line and online rows
                                            // show a green online label. The first offline row
                                            // adds one OFFLINE header, found again by its "-2"
                                            // tag, so later offline rows do not repeat it.
                                            if (isManagement) {
                                                // do nothing
                                            } else if (isOnline) {
                                                text2 = c.getString(R.string.online);
                                                title2Container.setTextColor(c.getResources().getColor(R.color.darkergreen));
                                            } else {
                                                if (parent.findViewWithTag("-2") == null) {
                                                    c.__addLightGrayTitleTextView(parent, c.getString(R.string.offline).toUpperCase()).setTag("-2");
                                                }
                                            }
                                            // A non-empty role label is shown together with the
                                            // status text; without one, the status text takes its
                                            // place, and with neither only the name is shown.
                                            if (systemAccountName.length() > 0) {
                                                tatv.setText(sys_name, systemAccountName, text2);
                                            } else if (text2 != null && text2.length() > 0) {
                                                tatv.setText(sys_name, text2, "");
                                            } else {
                                                tatv.setCenterText(sys_name);
                                            }
                                            tatv.setTightTextMargin();

                                            // Three click behaviours. Chat-link rows open chat and
                                            // close the dialog. Online non-management rows ask for
                                            // confirmation before calling. All other rows are
                                            // grayed and get no click action.
                                            if (chat_link) {
                                                tatv.getRightImageView().filterColor = c.getResources().getColor(R.color.youngblue);
                                                tatv.getRightImageView().setupResourcePhoto(R.drawable.icon_chat);
                                                int padding = LeafUI.convertDpToPx(c, 10);
                                                tatv.getRightImageView().setImageAlpha(200);
                                                tatv.getRightImageView().setPadding(padding, padding, padding, padding);
                                                tatv.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        F.openChatActivity(c, userid, false);
                                                        dialog.dismiss();
                                                    }
                                                });
                                            } else if (isOnline) {
                                                // The confirmation and call screens use a label
                                                // built from the account name, the group name and
                                                // the role, such as 'Gate (Park guard house)'.
                                                final String displayLabel = sys_name + " (" + gname + " " + systemAccountName + ")";
                                                int padding = LeafUI.convertDpToPx(c, 10);
                                                tatv.getRightImageView().filterColor = c.getResources().getColor(R.color.darkergreen);
                                                tatv.getRightImageView().setupResourcePhoto(R.drawable.icon_phone_green);
                                                tatv.getRightImageView().setImageAlpha(200);
                                                tatv.getRightImageView().setPadding(padding, padding, padding, padding);
                                                final int guardIdCopy = guardid;
                                                tatv.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        showPrompt(c,
                                                                c.getString(R.string.confirmation),
                                                                c.getString(R.string.confirm_call_x, displayLabel),
                                                                c.getString(R.string.call),
                                                                c.getString(R.string.no),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface promptDialog, int which) {
                                                                        // The intercom dialog closes before the microphone
                                                                        // permission is requested, and the call starts only
                                                                        // in the permission callback.
                                                                        dialog.dismiss();
                                                                        c.__requestPermission(Manifest.permission.RECORD_AUDIO, new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // A positive intercom_call_id_user routes the call
                                                                                // through F.callUser to that id. Otherwise
                                                                                // SIPOutActivity is started with the guard, group,
                                                                                // SIP and XMPP addresses and the guard's user id.
                                                                                if (intercom_call_id_user > 0) {
                                                                                    F.callUser(c, displayLabel, intercom_call_id_user, false, false);
                                                                                } else {
                                                                                    Intent i = new Intent(c, SIPOutActivity.class);
                                                                                    i.putExtra("name", displayLabel);
                                                                                    i.putExtra("guardid", guardIdCopy);
                                                                                    i.putExtra("groupid", groupid);
                                                                                    i.putExtra("sipaddress", sipaddress);
                                                                                    i.putExtra("xmppaddress", xmppaddress);
                                                                                    i.putExtra("guarduserid", userid);
                                                                                    c.startActivity(i);
                                                                                }
                                                                            }
                                                                        }, 0, true);
                                                                    }
                                                                }, null);
                                                    }
                                                });
                                            } else {
                                                tatv.viewHolder.text.setTextColor(Color.GRAY);
                                                tatv.viewHolder.text2.setTextColor(Color.GRAY);
                                            }

                                            parent.addView(tatv.toView());
                                        }
                                    }
                                } else {
                                    c.__addCenterTextView(parent, R.string.no_intercom_avail, null, false);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            response.toastError(c);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The dialog is shown before the reply arrives, so the spinner is visible while the
        // request runs.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.show();
    }

    /**
     * All three choices open RequestCommunityActivity; only the action extra, community, store or
     * taman, differs.
     */
    public static void showRequestCommunityPopup(final Activity c) {
        final String[] menus = new String[]{
                c.getString(R.string.create_community_group),
                c.getString(R.string.create_store_acc),
                c.getString(R.string.join_my_residential_community)
        };
        Runnable[] actions = new Runnable[]{
                new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(c, RequestCommunityActivity.class);
                        i.putExtra("action", "community");
                        c.startActivity(i);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(c, RequestCommunityActivity.class);
                        i.putExtra("action", "store");
                        c.startActivity(i);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(c, RequestCommunityActivity.class);
                        i.putExtra("action", "taman");
                        c.startActivity(i);
                    }
                }
        };
        showSelectionDialog(c, c.getString(R.string.request_join_create_community), menus, actions);
    }

    /**
     * Returns the user's font size setting from the current configuration.
     */
    public static float getSystemFontScale(Context c) {
        Resources res = c.getResources();
        Configuration config = res.getConfiguration();
        return config.fontScale;
    }

    /**
     * Shows no icons, no OK step and no preselected row.
     */
    public static Dialog showSelectionDialog(Activity c, String title, String[] menus, Runnable[] actions) {
        return showSelectionDialog(c, title, menus, actions, null, null, -1);
    }

    /**
     * Shows no OK step and no preselected row.
     */
    public static Dialog showSelectionDialog(final Activity c, String title, String[] menus, Runnable[] actions, int[] iconResIds) {
        return showSelectionDialog(c, title, menus, actions, iconResIds, null, -1);
    }
    /**
     * Has two modes. Without preconfirmActions, a tap runs the row's action and closes the dialog.
     * With them, a tap runs the preconfirm step and moves the tick to that row, and OK runs the
     * action of the ticked row. actions, and iconResIds or preconfirmActions when given, must be
     * at least as long as menus.
     */
    public static Dialog showSelectionDialog(final Activity c, String title, String[] menus, final Runnable[] actions, int[] iconResIds, final Runnable[] preconfirmActions, int defaultSelectedIndex) {
        final Dialog dialog = new Dialog(c);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_normal_with_topbtn);
        final LinearLayout parent = ((LinearLayout) dialog.findViewById(R.id.mainContent));

        if (title != null) {
            ((TextView) dialog.findViewById(R.id.titletv)).setText(title);
        } else {
            // A null title hides the whole title bar rather than leaving it empty.
            dialog.findViewById(R.id.titleRL).setVisibility(View.GONE);
        }

        if (preconfirmActions != null) {
            Button topRightBtn = (Button) dialog.findViewById(R.id.topRightBtn);
            topRightBtn.setText(R.string.ok);
            topRightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        // The ticked row is found by its visible image, and the array index stored
                        // on the row is used as the index into actions.
                        if (parent.getChildAt(i).findViewById(R.id.img).getVisibility() == View.VISIBLE) {
                            actions[(Integer) parent.getChildAt(i).getTag(R.id.text)].run();
                            dialog.dismiss();
                            break;
                        }
                    }
                }
            });
        } else {
            // Without preconfirmActions there is no OK step, so the top button is hidden.
            dialog.findViewById(R.id.topRightBtn).setVisibility(View.GONE);
        }

        int iconSize = LeafUI.convertDpToPx(c, 50);
        for (int i = 0; i < menus.length; i++) {
            // A null entry in menus or actions drops that row. Because each row stores its own
            // index as a tag, later rows still run their own actions.
            if (menus[i] == null) continue;
            if (actions[i] == null) continue;
            View v = LayoutInflater.from(c.getBaseContext()).inflate(R.layout.infl_side_menu_item, parent, false);
            v.setTag(R.id.text, i);
            ((TextView) v.findViewById(R.id.text)).setText(menus[i]);

            final MyImageView miv = (MyImageView) v.findViewById(R.id.img);
            miv.filterColor = Color.parseColor("#888888");
            miv.setClickable(false);
            final Runnable action = actions[i];
            // Looked up by the same index i, so preconfirmActions must line up with menus.
            final Runnable preconfirm = preconfirmActions == null ? null : preconfirmActions[i];
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preconfirm == null) {
                        action.run();
                        dialog.dismiss();
                    } else {
                        preconfirm.run();
                        // Hides the image on every row, not just the ticks, and then shows only
                        // the tapped row's image, so exactly one row looks selected.
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            parent.getChildAt(i).findViewById(R.id.img).setVisibility(View.GONE);
                        }
                        miv.setVisibility(View.VISIBLE);
                    }
                }
            });
            // With iconResIds, a row with a non-zero id shows that icon at 50 dp and a zero id
            // shows none. Without iconResIds, every row gets a tick image that is visible only on
            // defaultSelectedIndex, so -1 shows no tick.
            if (iconResIds != null) {
                if (iconResIds[i] != 0) {
                    miv.setupResourcePhoto(iconResIds[i], iconSize, iconSize);
                    miv.setVisibility(View.VISIBLE);
                }
            } else {
                // tick
                miv.runAsync = false;
                miv.setupResourcePhoto(R.drawable.icon_tick);
                if (i  == defaultSelectedIndex) {
                    miv.setVisibility(View.VISIBLE);
                } else {
                    miv.setVisibility(View.GONE);
                }
            }
            parent.addView(v);
        }
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.show();
        return dialog;
    }

    /**
     * Renders at 300 by 90 dp.
     */
    public static boolean generateBarcodeCode128(Context c, String value, ImageView iv) {
        int widthPx = convertDpToPx(c, 300);
        int heightPx = convertDpToPx(c, 90);
        return generateBarcodeCode128(c, value, iv, widthPx, heightPx);
    }
    /**
     * Encodes value as Code 128 using ISO-8859-1 and paints set modules black and others white
     * into a bitmap the size of the returned matrix. On success the ImageView is made visible and
     * true is returned. A WriterException leaves the ImageView unchanged and returns false.
     */
    public static boolean generateBarcodeCode128(Context c, String value, ImageView iv, int widthPx, int heightPx) {
        Code128Writer writer = new Code128Writer();
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            BitMatrix bitMatrix = writer.encode(value, BarcodeFormat.CODE_128, widthPx, heightPx, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y= 0; y < height; y++) {
                // Pixels are stored row by row: for a width of 600, module (2, 1) goes to index
                // 602, which matches the stride of width passed to setPixels.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap barcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            barcodeBitmap.setPixels(pixels,0,width,0,0,width,height);
            iv.setImageBitmap(barcodeBitmap);
            iv.setVisibility(View.VISIBLE);
            return true;
        } catch (WriterException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Renders a square 300 dp wide.
     */
    public static boolean generateQRCode(Context c, String value, ImageView iv, ErrorCorrectionLevel errlevel) {
        int widthPx = convertDpToPx(c, 300);
        return generateQRCode(c, value, iv, widthPx, errlevel);
    }
    /**
     * Encodes a square QR code with UTF-8 text and the given error-correction level. It uses the
     * same black-and-white rendering, visibility change and true or false result as the Code 128
     * method.
     */
    public static boolean generateQRCode(Context c, String value, ImageView iv, int widthPx, ErrorCorrectionLevel errlevel) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, errlevel);
            BitMatrix bitMatrix = writer.encode(value, BarcodeFormat.QR_CODE, widthPx, widthPx, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap barcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            barcodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            iv.setImageBitmap(barcodeBitmap);
            iv.setVisibility(View.VISIBLE);
            return true;
        } catch (WriterException e) {
            e.printStackTrace();
            return false;
        }
    }
}
