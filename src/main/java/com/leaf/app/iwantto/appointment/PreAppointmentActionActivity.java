/*
 * Builds a screen of pre-appointment actions (visit a friend, invite guests, delivery/pickup guest
 * list, season pass), followed by a server-loaded list of upcoming appointments and guest lists.
 * onCreate reads an optional user id and group id from the intent. setCurrentGroupId stores the
 * group and calls refreshUI, which rebuilds every row from scratch and starts load_all_guestlists.
 * The async response is turned into cells by processJson, and a load counter lets only the newest
 * request render. The static needToRefreshList flag, when true at a later resume, triggers a full
 * rebuild.
 */
package com.leaf.app.iwantto.appointment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.iwantto.seasonpass.SeasonPassListActivity;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.API.APIResponse;
import com.leaf.app.util.API.APIResponseHandler;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.LoadingRetryView;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreAppointmentActionActivity extends LeafActivity {
	/**
	 * Container that holds every row; refreshUI empties it before rebuilding, so nothing else
	 * should keep views in it.
	 */
	private LinearLayout	    parent;
	/**
	 * Static, so it is shared by all instances; it is cleared in onCreate, in setupPage and after
	 * onResume acts on it.
	 */
	public static boolean	    needToRefreshList;
	/**
	 * 0 means no specific user. When above 0, labels name that user, the delivery and season pass
	 * rows are hidden, the group picker is not offered and the request filters by that user.
	 */
	private int	                specificUserId	          = 0;
	private String	            specificUserName;
	/**
	 * 0 means all groups; it is sent as id_group on every load.
	 */
	private int	                _currentGroupId	          = 0;
	/**
	 * Incremented on each load; a response whose captured value no longer matches is dropped.
	 */
	private int	                _loadSeq	              = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		needToRefreshList = false;
		setContentView(R.layout.layout_linearlayout);
		
		parent = (LinearLayout) findViewById(R.id.mainContent);
		
		// Defaults to 0 when the extra is absent, which gives the all-users view.
		specificUserId = this.getIntent().getIntExtra("userid", 0);
		if (specificUserId > 0)
			specificUserName = DB.getUserName(ctx, specificUserId);
		
		__setSideMenuAndBackBtn(false, true);

		__setupWindowTitle(getString(R.string.pre_appointment), "");
		
		// setCurrentGroupId ends in refreshUI, so the first list load already starts here.
		setCurrentGroupId(this.getIntent().getIntExtra("groupid", 0));
		
		__delaySetupPage();
		
		if (!LeafAppSDKManager.getIsSdkMode()) {
			Intent i = new Intent(ctx, PreAppointmentActionActivity.class);
			// REORDER_TO_FRONT brings an existing instance of this activity forward instead of
			// stacking a new one.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			F.createDynamicShortcut(ctx, i, getString(R.string.pre_appointment_appspecific), R.drawable.icon_guestlist);
		}
	}

	private void setCurrentGroupId(int groupid) {
		_currentGroupId = groupid;
		// Subtitle precedence: the specific user's name first, then "all groups" for id 0,
		// otherwise the group name.
		if (specificUserId > 0)
			__updateWindowSubtitle(specificUserName);
		else if (groupid == 0)
			__updateWindowSubtitle(getString(R.string.all_groups));
		else
			__updateWindowSubtitle(DB.getGroupName(ctx, _currentGroupId));
		// Every group change therefore clears the screen and reloads the list.
		refreshUI();
	}

	/**
	 * Returns whether any pre-appointment-enabled group exists, which setupPage uses to decide
	 * whether to offer group switching. The dialog opens only when openDialog is true.
	 */
	private boolean selectGroup(boolean openDialog) {
		ArrayList<Integer> ids = DB.getPreAppointmentEnabledGroupIDs(ctx);
		// Example: [5, 5, 9] becomes [5, 9], so the dialog never lists a group twice.
		if (ids.size() > 0) { // force remove duplicate entries
			ArrayList<Integer> ids2 = new ArrayList<Integer>();
			for (int i = 0; i < ids.size(); i++) {
				Integer id1 = ids.get(i);
				if (!ids2.contains(id1))
					ids2.add(id1);
			}
			
			if (ids2.size() > 0) {
				// if only 1 group
				if (getString(R.string.appspecific_welcome_activity_using_grid).equals("0")) {
					if (ids2.size() == 1) {
						setCurrentGroupId(ids2.get(0));
					}
				}
				
				if (openDialog) {
					UI.showSelectGroupDialog(ctx, _currentGroupId, ids2, false, true, null, true, false, new UI.GroupChangedListener() {
						public void newGroupId(int groupId) {
							// Picking the already-current group does nothing, which avoids a
							// needless reload.
							if (groupId != _currentGroupId)
								setCurrentGroupId(groupId);
						}
					});
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected void setupPage() {
		needToRefreshList = false;
		
		// Slot 1 first toggles the right-side menu; the group-change button below is set on the
		// same slot 1.
		__setupTopImageButton(1, R.drawable.extra_button, new OnClickListener() {
			@Override
			public void onClick(View v) {
				rightmenu.toggle();
			}
		});

		rightmenu = new RightSideMenu(1, ctx);
		if (!LeafAppSDKManager.getIsSdkMode())
			rightmenu.addItem(new RightSideMenuItem(getString(R.string.create_shortcut), R.drawable.icon_shortcut, new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(ctx, PreAppointmentActionActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					LeafUtility.createShortcut(ctx, i, getString(R.string.pre_appointment_appspecific), R.drawable.icon_guestlist);
					rightmenu.hide(false);
				}
			}));

		// Group switching is offered only in the all-users view, and only if selectGroup finds an
		// enabled group.
		if (specificUserId == 0)
			if (selectGroup(false)) {
				__setupTopImageButton(1, R.drawable.icon_change_group, new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectGroup(true);
					}
				});
				__setupHeaderClickable(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectGroup(true);
					}
				});
			}

		// Called after all items are added so the menu reflects them.
		rightmenu.updateMenu();

		__setupTopTextButton(3, getString(R.string.help).toUpperCase(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				LeafUI.showMessageBox(ctx, R.string.pre_appointment, R.string.appointment_help, null);
			}
		});

	}

	/**
	 * Rebuilds the action rows, the header and the list. With no group (id 0) only the global
	 * Settings flags gate each row; with a group, each row also needs that group's matching flag
	 * equal to 1.
	 */
	private void refreshUI() {
		parent.removeAllViews();
		DbGroup group = null;
		if (_currentGroupId > 0)
			group = DB.getGroupObject(ctx, _currentGroupId);
		
		if (Settings.iwantto_show_visit_friend == 1)
			if (group == null || group.visit_friend_enabled == 1) {
				final TextAndThumbnailView v = new TextAndThumbnailView(ctx, parent);
				// getString with a format argument inserts the user's name into the label.
				v.setCenterText((specificUserId == 0 ? getString(R.string.visit_a_friend) : getString(R.string.visit_x, specificUserName)));
				v.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
				v.getRightImageView().setImageAlpha(150);
				v.getRightImageView().setPadding(10, 10, 10, 10);
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						F.makeAppointment(ctx, specificUserId);
					}
				});
				parent.addView(v.toView());
			}

		if (Settings.iwantto_show_guestlist == 1)
			if (group == null || group.guestlist_enabled == 1) {
				final TextAndThumbnailView v = new TextAndThumbnailView(ctx, parent);
				v.setCenterText((specificUserId == 0 ? getString(R.string.invite_guest_appspecific) : getString(R.string.invite_x, specificUserName)));
				v.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
				v.getRightImageView().setImageAlpha(150);
				v.getRightImageView().setPadding(10, 10, 10, 10);
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a specific user, the choice is between a one-guest flow and a
						// multi-guest flow. With one, it goes straight to the one-guest flow for
						// that user.
						if (specificUserId == 0)
							UI.showSelectionDialog(ctx, getString(R.string.invite_guest_appspecific), new String[] { getString(R.string.one_guest), getString(R.string.multiple_guests) }, new Runnable[] {
									new Runnable() {
										@Override
										public void run() {
											F.openGuestListActivity(ctx, 0, true, specificUserId, _currentGroupId);
										};
									}, new Runnable() {
										@Override
										public void run() {
											F.openGuestListActivity(ctx, 0, _currentGroupId);
										}
									} });
						else
							F.openGuestListActivity(ctx, 0, true, specificUserId, _currentGroupId);
					}
				});
				parent.addView(v.toView());
			}
		
		if (specificUserId == 0)
			if (Settings.iwantto_show_guestlist_delivery == 1)
				if (group == null || group.guestlist_delivery_enabled == 1) {
					final TextAndThumbnailView v = new TextAndThumbnailView(ctx, parent);
					String delivery_pickup_guestlist = getString(R.string.delivery_pickup_guestlist);
					// A group may override the delivery label via DbGroup.getIconTitle, with the
					// default string as fallback.
					String str = (group != null) ? DbGroup.getIconTitle(ctx, group.guestlist_delivery_title, delivery_pickup_guestlist) : delivery_pickup_guestlist;
					v.setCenterText(str);
					v.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
					v.getRightImageView().setImageAlpha(150);
					v.getRightImageView().setPadding(10, 10, 10, 10);
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							F.openGuestListActivity(ctx, 0, false, specificUserId, _currentGroupId, "delivery");
						}
					});
					parent.addView(v.toView());
				}
		
		if (specificUserId == 0)
			if (Settings.iwantto_show_season_pass == 1)
				if (group == null || group.season_pass_enabled == 1) {
					String defaultText = getString(R.string.season_pass_appspecific);
					// For the com.leaf.app package the plain season pass label is used only when
					// group 160 has a non-empty name locally. For com.leaf.setiacommunity it is
					// always used.
					if (ctx.getPackageName().equals("com.leaf.app")) {
						String specialGroupName = DB.getGroupName(ctx, 160);
						if (specialGroupName.length() > 0)
							defaultText = getString(R.string.season_pass);
					}
					else if (ctx.getPackageName().equals("com.leaf.setiacommunity"))
						defaultText = getString(R.string.season_pass);
					// The group's title is consulted only when it is non-empty; otherwise
					// defaultText is shown.
					String str = (group != null) && (group.season_pass_icon_title.length() > 0) ? 
							DbGroup.getIconTitle(ctx, group.season_pass_icon_title, defaultText) : defaultText;
					
					final TextAndThumbnailView v = new TextAndThumbnailView(ctx, parent);
					v.setCenterText(str);
					v.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
					v.getRightImageView().setImageAlpha(150);
					v.getRightImageView().setPadding(10, 10, 10, 10);
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							F.openActivity(ctx, SeasonPassListActivity.class);
						}
					});
					parent.addView(v.toView());
				}
		
		// Header above the loaded list; load_all_guestlists appends its loading view and rows
		// after it.
		__addDarkGrayTitleTextView(parent, (specificUserId == 0 ? getString(R.string.upcoming_appointment) : getString(R.string.appointment_with_x, specificUserName)));

		load_all_guestlists();
	}

	private void load_all_guestlists() {
		// Added at the end of parent, so results land under the header.
		final LoadingRetryView loadingView = new LoadingRetryView(ctx, parent);
		loadingView.addToParent();
		// Captured by the callback to detect that a newer load has replaced this one.
		final int seq = ++_loadSeq;

		String url = "iwantto/guestlist.php";
		String param = "";
		param += "getall=1&includeappointments=1";

		// Example: group 12 with no user gives
		// getall=1&includeappointments=1&id_group=12&withuserid=0&show=upcoming. With a user, the
		// show parameter is omitted.
		param += "&id_group=" + _currentGroupId;
		param += "&withuserid=" + specificUserId;
		param += ((specificUserId == 0) ? "&show=upcoming" : "");

		API.postAsync(ctx, url, param, new APIResponseHandler() {
			@Override
			public void processResponse(APIResponse response) {
				// The activity may have finished, or a newer load started, before the response arrives.
				if (ctx == null || seq != _loadSeq)
					return;
				
				if (response.ok()) {
					loadingView.remove();
					processJson(response.array);
				}
				else {
					// On failure the error is toasted, and retry reruns the whole load with a
					// fresh sequence number.
					response.toastError(ctx);
					loadingView.retry(new Runnable() {
						public void run() {
							load_all_guestlists();
						}
					});
				}
			}
		});
	}

	/**
	 * Turns each array element into one clickable cell. A missing required key makes
	 * getInt/getString throw, which stops the loop and leaves earlier cells in place. opt* fields
	 * fall back to 0 or "" when absent.
	 */
	private void processJson(JSONArray actions) {
		try {
			if (actions.length() > 0) {
				for (int i = 0; i < actions.length(); i++) {
					JSONObject action = actions.getJSONObject(i);
					final int glid = action.getInt("glid");
					final int owneruserid = action.getInt("owneruserid");
					final int appointment_from_userid = action.getInt("appointment_from_userid");
					final boolean isover = (action.getInt("isover") == 1);
					final boolean is_single_visit = (action.optInt("is_single_guest") == 1);
					final String single_visit_guest_name = action.getString("single_guest_name");
					final int single_visit_guest_userid = action.getInt("single_guest_userid");
					final String groupname = action.getString("groupname");
					final int is_delivery = action.getInt("is_delivery");
					final String delivery_logo_url = action.optString("delivery_logo_url");
					String eventname = action.getString("eventname").trim();
					String face_photo_url = action.optString("face_photo_url");

					TextAndThumbnailView cell = new TextAndThumbnailView(ctx, parent);
					cell.setBorderBtm(true);
					cell.getLeftImageView().checkScrollViewPositionBeforeFirstRegen((MyScrollView) findViewById(R.id.SV));

					// Label and icon depend first on whether the current user owns the entry. Then
					// precedence is appointment, then delivery (own entries only), then single
					// guest, then a generic guest list or invitation.
					if (owneruserid == Settings.userid) {

						if (appointment_from_userid > 0) {
							String username = DB.getUserName(ctx, appointment_from_userid);
							eventname = getString(R.string.appointment_from_x, username);
							cell.setTopRightMiniText(R.string.appointment);
							cell.getLeftImageView().setupProfilePhoto(appointment_from_userid);
						}
						else if (is_delivery == 1) {
							cell.setTopRightMiniText(R.string.delivery);
							if (delivery_logo_url.length() > 0)
								cell.getLeftImageView().setupUrlPhoto_CacheOnly(delivery_logo_url, 0, "vis-");
							else
								cell.getLeftImageView().setupResourcePhoto(R.drawable.icon_truck);
						}
						else if (is_single_visit) {
							eventname = getString(R.string.invite_x, single_visit_guest_name);
							cell.setTopRightMiniText(R.string.guestlist);
							if (face_photo_url.length() > 0)
								cell.getLeftImageView().setupUrlPhoto_CacheOnly(face_photo_url, 0, "vis-");
							else
								cell.getLeftImageView().setupProfilePhoto(single_visit_guest_userid);
						}
						else {
							// An unnamed own guest list falls back to the generic guest list
							// label.
							if (eventname.length() == 0)
								eventname = getString(R.string.guestlist);
							cell.setTopRightMiniText(R.string.guestlist);
							cell.getLeftImageView().setupProfilePhoto(Settings.userid);
						}
					}
					else {
						String username = DB.getUserName(ctx, owneruserid);
						if (appointment_from_userid > 0) {
							eventname = getString(R.string.appointment_with_x, username);
							cell.setTopRightMiniText(R.string.appointment);
							cell.getLeftImageView().setupProfilePhoto(owneruserid);
						}
						else if (is_single_visit) {
							eventname = getString(R.string.visit_x, username);
							cell.setTopRightMiniText(R.string.appointment);
							cell.getLeftImageView().setupProfilePhoto(owneruserid);
						}
						else {
							eventname = getString(R.string.event_invitation_by_x, username);
							cell.setTopRightMiniText(R.string.invitation);
							cell.getLeftImageView().setupProfilePhoto(owneruserid);
						}

					}

					String status = "";
					String redText = "";
					String greenText = "";

					// Status for appointments: agreed 0 shows pending only while not over, -1
					// canceled, and any positive value accepted. Agreed 0 once over adds nothing
					// here.
					if (appointment_from_userid > 0) {
						int appointment_agreed = action.getInt("appointment_agreed");
						if ((appointment_agreed == 0) && !isover) {
							status = status + getString(R.string.pending);
							redText = getString(R.string.pending);
						} else if (appointment_agreed == -1) {
							status = status + getString(R.string.canceled);
							redText = getString(R.string.canceled);
						} else if (appointment_agreed > 0) {
							status = status + getString(R.string.accepted);
							greenText = getString(R.string.accepted);
						}
					}


					// Guest counts apply only to non-appointments; a single-guest visit always
					// counts 1. Example: guestcnt 3 with isover gives the x_guests text for "3",
					// then " · ", then the over text.
					if (appointment_from_userid == 0) {
						if (status.length() > 0)
							status += " · ";
						if (is_single_visit)
							status += String.format(getString(R.string.x_guests), "1");
						else
							status += String.format(getString(R.string.x_guests), action.getInt("guestcnt") + "");
					}

					if (isover) {
						if (status.length() > 0)
							status += " · ";
						status += getString(R.string.over);
					}
					// Title is "eventname - groupname"; the third text is visitdate parsed from
					// SQL datetime form and formatted with weekday.
					cell.setText(eventname + " - " + groupname, status, LeafUtility.dateformatter_nicedatetime_withday.format(LeafUtility.convertSqlDateTimeToDate(action.getString("visitdate"))));

					cell.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Routing: appointments open the request screen by id. Others' guest
							// lists open the invited view. Own lists open the delivery or normal
							// editor by glid.
							if (appointment_from_userid > 0) {// it's an appointment
								Intent intent = new Intent(ctx, AppointmentRequestActivity.class);
								intent.putExtra("appointmentid", glid);
								ctx.startActivity(intent);
							}
							else {
								// Start guest list activity
								if (owneruserid != Settings.userid) {
									Intent intent = new Intent(ctx, GuestListInvitedActivity.class);
									intent.putExtra("glid", glid);
									ctx.startActivity(intent);
								}
								else {
									if (is_delivery == 1)
										F.openGuestListActivity(ctx, glid, false, 0, 0, "delivery");
									else
										F.openGuestListActivity(ctx, glid, 0);
								}
							}
						}
					});
					
					cell.viewHolder.text.setMaxLines(3);
					TextView textview = cell.viewHolder.text2;
					// Coloring runs after setText so it can find the pending/canceled (red) or
					// accepted (green) word inside the status line.
					if (redText.length() > 0)
						LeafUI.textviewSetColor(textview, redText, Color.RED);
					if (greenText.length() > 0)
						LeafUI.textviewSetColor(textview, greenText, getResources().getColor(R.color.darkgreen));

					parent.addView(cell.toView());
				}
			}
			else {

				__addNoneAtTheMomentTextView(parent);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// Appended after the try block, so the past-appointments link appears even for an empty
		// list or a parse error; it opens the history tab.
		__addCenterTextView(parent, R.string.view_past_appointments, "past", false).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ctx, MyBookingAndAppointmentActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra("initialtab", "history");
				startActivity(i);
			}
		});
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// resumeCount above 1 skips the first resume after creation, when onCreate has already
		// built the list.
		if (resumeCount > 1)
			if (needToRefreshList) {
				F.log("@@@@@@@@@@@@@@@@@@ needToRefreshList");
				needToRefreshList = false;
				refreshUI();
			}
	}

	@Override
	public void onBackPressed() {
		// Default back handling runs only when the shared helper returns true.
		if (!super.__onBackPressedBehaviors()) return;
		super.onBackPressed();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
