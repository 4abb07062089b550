/*
 * Builds the add-friend screen from local data: incoming friend requests, sent friend requests and
 * suggested users, each looked up in the users table and drawn as inflated rows. onCreate sets the
 * layout and hides these sections. setupPage then parses the friend and request id strings from
 * Settings, wires and sizes the tab row, and calls build_requestlist, build_suggested and
 * start_sync_contact in that order. The parsed id lists decide each suggested row's button state.
 * build_suggested creates the LoadingRetryView that start_sync_contact then hides, so that order
 * must hold. Taps go through the API helpers, whose callbacks remove or relabel the affected row.
 */
package com.leaf.app.search;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.obj.DbUser;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.util.UI.UserOptions.Feature;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.LoadingRetryView;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;

public class AddFriendActivity extends LeafActivity {
	
	/**
	 * Pixel size of 50dp, set in setupPage and used for suggested-row thumbnails, so
	 * getContactView relies on setupPage having run first.
	 */
	private int dp50;
	
	/**
	 * User ids kept as strings from the comma-separated Settings values; getContactView matches
	 * them by string equality against ""+userid.
	 */
	private ArrayList<String> friends;
	private ArrayList<String> friendrequests;
	private ArrayList<String> sentfriendrequests;
	
	private LinearLayout requestLL;
	private LinearLayout sentrequestLL;
	private LinearLayout suggestedLL;
	private TextView suggested_title_tv;
	
	/**
	 * build_suggested reads this flag; during setupPage it is still false at that point, because
	 * start_sync_contact runs afterwards.
	 */
	private boolean syncedContact = false;
	private boolean askedPermission = false;
	/**
	 * Created lazily by build_suggested at index 0 of suggestedLL; start_sync_contact calls hide
	 * on it with no null check.
	 */
	private LoadingRetryView loadingRetryView;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the pending "newfriendrequest" notification, since this screen lists incoming
		// requests.
		NotifyManager.cancel(ctx, "newfriendrequest");
		setContentView(R.layout.layout_addfriend);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.add_friend);
		
		suggestedLL = (LinearLayout) findViewById(R.id.suggestedLL);
		suggested_title_tv = (TextView) findViewById(R.id.suggested_title_tv);
		requestLL = (LinearLayout) findViewById(R.id.requestLL);
		sentrequestLL = (LinearLayout) findViewById(R.id.sentrequestLL);
		// All request and suggestion sections start hidden; the builders called from setupPage
		// decide what becomes visible.
		suggestedLL.setVisibility(View.GONE);
		suggested_title_tv.setVisibility(View.GONE);
		
		requestLL.setVisibility(View.GONE);
		sentrequestLL.setVisibility(View.GONE);
		
		LeafUI.setImageViewColorFilter((ImageView) findViewById(R.id.inviteimg), Color.parseColor("#999999"));
		
		// Only layout and initial visibility are set here; list content is built in setupPage.
		__delaySetupPage();
	}

	@Override
	public void setupPage() {
		dp50 = LeafUI.convertDpToPx(ctx, 50);
		
		// These must be parsed before build_suggested, because getContactView checks each
		// suggested user against them to pick the button label.
		friends = LeafUtility.splitStringToArrayList(Settings.friends);
		friendrequests = LeafUtility.splitStringToArrayList(Settings.friendrequests);
		sentfriendrequests = LeafUtility.splitStringToArrayList(Settings.sentfriendrequests);
		
		findViewById(R.id.leafidtab).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ctx, LeafIDCardActivity.class);
				i.putExtra("defaulttab", "scanner");
				// REORDER_TO_FRONT brings an existing ID card activity forward instead of stacking
				// a new one, and the extra opens it on its scanner tab.
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});
		
		// Counts leafidtab, searchtab and invitetab; fbtab counts only when its setting shows it. Each
		// hidden tab lowers the weight sum so the rest fill the row. With both settings off, the
		// sum is 1.
		int totaltabs = 3;
		findViewById(R.id.fbtab).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				F.openActivity(ctx, FbFriendActivity.class);
			}
		});
		// Only an exact "1" shows the Facebook tab. Any other value hides it and leaves the count
		// unchanged.
		if (DB.getSettings(ctx, "add_friend_show_facebook_tab").equals("1")) totaltabs++;
		else __hide(R.id.fbtab);
		findViewById(R.id.searchtab).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				F.openSearchActivity(ctx);
			}
		});
		// Search and invite are counted up front and subtracted unless their setting is "1". For
		// example, facebook "1", search "0" and invite "1" give a weight sum of 3.
		if (!DB.getSettings(ctx, "add_friend_show_search_tab").equals("1")) {
			__hide(R.id.searchtab);
			totaltabs--;
		}
		
		findViewById(R.id.invitetab).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				F.openActivity(ctx, InviteContactActivity.class);
			}
		});
		if (!DB.getSettings(ctx, "add_friend_show_invite_tab").equals("1")) {
			__hide(R.id.invitetab);
			totaltabs--;
		}
		
		
		LinearLayout tabs = (LinearLayout) findViewById(R.id.tabs);
		tabs.setWeightSum(totaltabs);
		
		((MyScrollView)findViewById(R.id.contentSV)).setHideNonVisibleImages(true);
		
		// build_suggested must precede start_sync_contact, which hides the loading view that
		// build_suggested creates.
		build_requestlist();
		build_suggested();
		
		start_sync_contact();
	}
	
	
	

	/**
	 * Fills the incoming and sent request sections inside one transaction, which commits only if
	 * both finish. Each title gets the row count. A section is hidden when its id string is empty
	 * or no user row matches.
	 */
	private void build_requestlist() {
		final DB db = DB.getInstance(ctx);
		final int smallphotosize = LeafUI.convertDpToPx(ctx, 50);
		
		try {
			db.beginTransaction(false);
			
			__setText(R.id.friendrequest_title_tv, getString(R.string.friend_request));
			
			// Users missing from the local table produce no row, so the count shown can be lower
			// than the number of stored ids.
			if (Settings.friendrequests.length() > 0) {
				requestLL.setVisibility(View.VISIBLE);
				// Incoming requests sort by request_date descending, with an empty date replaced
				// by 99999 in the sort key.
				Cursor cursor = db.rawQuery("SELECT * FROM users WHERE userid IN ("+toSqlIdList(Settings.friendrequests)+") ORDER BY CASE WHEN length(request_date) = 0 THEN 99999 ELSE request_date END DESC");
				if (cursor.getCount() > 0) {
					__setText(R.id.friendrequest_title_tv, getString(R.string.friend_request) + " ("+ cursor.getCount() + ")");
					// Each row shows the name, an optional request date, and a cached thumbnail
					// that opens a profile-only options popup. It also gets two response buttons.
					for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						final View row = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_thumbnail_text_with_button, requestLL, false);
						DbUser user = new DbUser(cursor);
						final int uid = user.userid;
						
						((TextView)(row.findViewById(R.id.text))).setText(user.name);
						// With an empty request_date, text2 keeps its layout default visibility.
						if (user.request_date.length() > 0) {
							((TextView)(row.findViewById(R.id.text2))).setText(F.convertToSmartDateTime(ctx, user.request_date, true, false));
							row.findViewById(R.id.text2).setVisibility(View.VISIBLE);
						}
						
						MyImageView imageview = (MyImageView)row.findViewById(R.id.img);
						imageview.setVisibility(View.VISIBLE);
						imageview.setupUrlPhoto_CacheOnly(getString(R.string.appspecific_cloud_api_url)+"/user/get-profile-photo.php?userid="+user.userid+"&thumbnail=1"
								, R.drawable.no_profile_photo, "user-", smallphotosize, smallphotosize);
						imageview.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								UI.showUserOptionsPopup(ctx, uid, 0, new Feature[] {
										Feature.Profile,
								}, true, true);
							}
						});
						
						row.findViewById(R.id.borderbtm).setVisibility(View.VISIBLE);
						// btn2 calls modifyFriendRequestAsync with true and btn1 with false. Both
						// callbacks remove the row and add the none-at-the-moment text once the
						// section has no children, so the section stays visible with a
						// placeholder.
						row.findViewById(R.id.btn2).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								API.modifyFriendRequestAsync(ctx, uid, true, new Runnable() {
									@Override
									public void run() {
										requestLL.removeView(row);
										if (requestLL.getChildCount() == 0) {
											__addNoneAtTheMomentTextView(requestLL);
										}
									}
								}, true, false);
							}
						});
						row.findViewById(R.id.btn1).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								API.modifyFriendRequestAsync(ctx, uid, false, new Runnable() {
									@Override
									public void run() {
										requestLL.removeView(row);
										if (requestLL.getChildCount() == 0) {
											__addNoneAtTheMomentTextView(requestLL);
										}
									}
								}, true, true);
							}
						});
						
						// The row itself takes no clicks; only the thumbnail and buttons respond.
						row.setClickable(false);
						requestLL.addView(row);
					}
				} else {
					requestLL.setVisibility(View.GONE);
				}
				cursor.close();
			} else {
				requestLL.setVisibility(View.GONE);
			}
			
			
			__setText(R.id.sentfriendrequest_title_tv, getString(R.string.sent_friend_request));
			
			if (Settings.sentfriendrequests.length() > 0) {
				sentrequestLL.setVisibility(View.VISIBLE);
				// This query has no ORDER BY, so it does not fix the order of sent-request rows.
				Cursor cursor = db.rawQuery("SELECT * FROM users WHERE userid IN ("+toSqlIdList(Settings.sentfriendrequests)+")");
				if (cursor.getCount() > 0) {
					__setText(R.id.sentfriendrequest_title_tv, getString(R.string.sent_friend_request) + " ("+ cursor.getCount() + ")");
					for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						final View row = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_thumbnail_text_with_button, sentrequestLL, false);
						DbUser user = new DbUser(cursor);
						final int uid = user.userid;
						
						((TextView)row.findViewById(R.id.text)).setText(user.name);
						
						MyImageView imageview = (MyImageView)row.findViewById(R.id.img);
						imageview.setVisibility(View.VISIBLE);
						imageview.setupUrlPhoto_CacheOnly(getString(R.string.appspecific_cloud_api_url)+"/user/get-profile-photo.php?userid="+uid+"&thumbnail=1"
								, R.drawable.no_profile_photo, "user-", smallphotosize, smallphotosize);
						imageview.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								UI.showUserOptionsPopup(ctx, uid, 0, new Feature[] {
										Feature.Profile,
								}, true, true);
							}
						});
						
						row.findViewById(R.id.borderbtm).setVisibility(View.VISIBLE);
						// Sent rows have one action: btn1 is hidden and btn2 becomes Cancel.
						row.findViewById(R.id.btn1).setVisibility(View.GONE);
						Button btn2 = (Button)row.findViewById(R.id.btn2);
						btn2.setText(R.string.cancel);
						btn2.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								API.cancelSentFriendRequestAsync(ctx, uid, new Runnable() {
									@Override
									public void run() {
										sentrequestLL.removeView(row);
										if (sentrequestLL.getChildCount() == 0) {
											__addNoneAtTheMomentTextView(sentrequestLL);
										}
									}
								}, true, true);
							}
						});
						
						row.setClickable(false);
						sentrequestLL.addView(row);
					}
				} else {
					sentrequestLL.setVisibility(View.GONE);
				}
				cursor.close();
			} else {
				sentrequestLL.setVisibility(View.GONE);
			}
			
			// An exception skips this mark, and the finally block still ends the transaction
			// without committing.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	
	
	/**
	 * Hides the loading view created by build_suggested and marks contacts as synced before the
	 * early return. Calling it before build_suggested would dereference a null loadingRetryView.
	 */
	private void start_sync_contact() {
		loadingRetryView.hide();
		syncedContact = true;
		
		// contact syncing is switched off; the lines below are never reached
		if (true) {
			return;
		}
		
		syncedContact = true;
		loadingRetryView.loading();
	}
	
	/**
	 * Shows the suggestions section and fills it from the suggestedfriends column of mysettings
	 * row 1. That column holds a comma-separated id list, and the list order is kept on screen.
	 */
	private void build_suggested() {
		suggestedLL.setVisibility(View.VISIBLE);
		suggested_title_tv.setVisibility(View.GONE);
		
		// Created only once, so later calls reuse the same view at index 0.
		if (loadingRetryView == null) {
			loadingRetryView = new LoadingRetryView(ctx, suggestedLL);
			suggestedLL.addView(loadingRetryView.toView(), 0);
		}
		
		if (syncedContact && F.hasContactPermission(ctx)) {
			long lastsync = Settings.lastsynccontact;
		}
		
		String data = DB.getInstance(ctx).queryDBFor1Item("SELECT suggestedfriends FROM mysettings WHERE rowid = 1");
		ArrayList<String> idswithsendinfo = LeafUtility.splitStringToArrayList(data);
		// With no stored ids, the loading view stays shown and the title stays hidden.
		if (idswithsendinfo.size() == 0) {
			return;
		}
		loadingRetryView.hide();
		__removeNoneAtTheMomentTextView(suggestedLL);
		// A child count of 1 means only the loading view is present, so each row is inserted just
		// after it, at index 1. Otherwise each row is inserted at index 0.
		boolean insertFront = suggestedLL.getChildCount() != 1;
		
		DB db = DB.getInstance(ctx);
		try {
			db.beginTransaction(false);
			
			// Ranks each id by its reverse position, and the default ascending order applies. For
			// ids 5,9,3 the ranks are 2,1,0, so the cursor yields 3,9,5.
			String rawquery = "ORDER BY CASE userid ";
			for (int i = 0; i < idswithsendinfo.size(); i++) {
				rawquery += "WHEN "+ LeafUtility.parseIntOrZero(idswithsendinfo.get(i).trim()) + " THEN " + (idswithsendinfo.size()-1-i) + " ";
			}
			rawquery += "END ";
			Cursor cursor = db.rawQuery("SELECT * FROM users WHERE userid IN ("+toSqlIdList(data)+") "+ rawquery);
			if (cursor.getCount() > 0) {
				__show(R.id.suggested_title_tv);
				__setText(R.id.suggested_title_tv, getString(R.string.from_contacts) + " ("+ cursor.getCount() + ")");
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					// Passing true makes getContactView return null for a user whose "u" tag
					// already exists under suggestedLL, so no second row is added.
					View row = getContactView(new DbUser(cursor), suggestedLL, true);
					if (row != null) {
						// Both branches insert each row at a fixed index, which reverses cursor
						// order. Cursor order 3,9,5 therefore ends as 5,9,3 on screen, matching
						// the stored list.
						if (insertFront) {
							suggestedLL.addView(row, 0);
						} else {
							suggestedLL.addView(row, 1);
						}
					}
				}
			}
			cursor.close();
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Shared by suggested rows and their buttons. A tag is one letter plus a userid: "a" adds the
	 * user as a friend and "u" opens the user options popup.
	 */
	private OnClickListener userClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() == null) {
				return;
			}
			String usertag = v.getTag().toString();
			// A missing or non-numeric id after the letter parses to 0, and the tap is ignored.
			int userid = LeafUtility.parseIntOrZero(usertag.substring(1));
			if (userid == 0) {
				return;
			}
			if (usertag.charAt(0) == 'a') {
				API.addFriendAsync(ctx, userid, new Runnable() {
					@Override
					public void run() {
						// "a" tags are set only on btnright, which is a Button, so this cast
						// matches the tagged view.
						Button btn = (Button) v;
						btn.setText(R.string.pending);
						makeBtnTransparent(btn);
					}
				}, true);
			} else if (usertag.charAt(0) == 'u') {
				UI.showUserOptionsPopup(ctx, userid, true);
			}
		}
	};
	
	/**
	 * Builds one suggested-user row showing name, original name, thumbnail and a right-hand button
	 * reflecting friendship state, and returns it without adding it to parent.
	 */
	private View getContactView(DbUser user, ViewGroup parent, boolean allowduplicate) {
		View oldvalue = parent.findViewWithTag("u"+user.userid);
		if (oldvalue != null && allowduplicate) {
			return null;
		}
		View row = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_thumbnail_text_with_button, parent, false);
		
		row.findViewById(R.id.buttonLL).setVisibility(View.GONE);
		Button btnright = (Button)row.findViewById(R.id.btnright);
		btnright.setVisibility(View.VISIBLE);
		((TextView)row.findViewById(R.id.text)).setText(user.name);
		((TextView)row.findViewById(R.id.text2)).setVisibility(View.VISIBLE);
		((TextView)row.findViewById(R.id.text2)).setText(user.originalname);
		
		MyImageView imageview = (MyImageView)row.findViewById(R.id.img);
		imageview.setupUrlPhoto_CacheOnly(getString(R.string.appspecific_cloud_api_url)+"/user/get-profile-photo.php?userid="+user.userid+"&thumbnail=1"
				, R.drawable.no_profile_photo, "user-", dp50, dp50);
		
		
		// The first match wins: a friend shows Friend in dark green, an id in friendrequests shows
		// the actions label, and an id in sentfriendrequests shows Pending. These three buttons
		// are disabled.
		boolean isFriend = friends.contains(""+user.userid);
		boolean sentFriendRequestTo = friendrequests.contains(""+user.userid);
		boolean requestedFriend = sentfriendrequests.contains(""+user.userid);
		if (isFriend) {
			btnright.setText(getString(R.string.friend));
			btnright.setClickable(false);
			makeBtnTransparent(btnright);
			btnright.setTextColor(getResources().getColor(R.color.darkergreen));
		} else if (sentFriendRequestTo) {
			btnright.setText(getString(R.string.actions));
			btnright.setClickable(false);
			makeBtnTransparent(btnright);
		} else if (requestedFriend) {
			btnright.setText(getString(R.string.pending));
			btnright.setClickable(false);
			makeBtnTransparent(btnright);
		} else {
			// Only users in none of the three lists get an active button, tagged "a" so a tap
			// sends a friend request.
			btnright.setTag("a" + user.userid);
			btnright.setText("+ " + getString(R.string.add));
			btnright.setOnClickListener(userClickListener);
		}
		// The "u" tag both routes row taps to the options popup and serves as the duplicate key
		// checked at the top.
		row.setTag("u"+user.userid);
		row.setOnClickListener(userClickListener);
		return row;
	}
	/**
	 * Turns a comma-separated id string into a SQL IN list of integers and skips entries that
	 * parse to 0. For example, " 12,x,7" gives "12,7".
	 */
	private static String toSqlIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			int n = LeafUtility.parseIntOrZero(id.trim());
			if (n == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(n);
		}
		// Returns "0" when nothing is left, so the IN clause stays valid SQL and matches no real
		// id.
		return sb.length() > 0 ? sb.toString() : "0";
	}
	/**
	 * Shows a settled state by disabling the button, clearing its background to transparent and
	 * using a radius-0 text shadow, which draws none.
	 */
	private void makeBtnTransparent(Button btn) {
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setTextColor(getResources().getColor(R.color.h444444));
		btn.setShadowLayer(0, 1, 1, Color.WHITE);
		btn.setEnabled(false);
	}

	
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
