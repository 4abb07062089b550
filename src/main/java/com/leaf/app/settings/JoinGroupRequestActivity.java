/*
 * Shows the pending requests to join the user's groups and lets each one be handled with one of
 * two buttons. setupPage fetches the latest requests from the server and writes each group's
 * requestedtojoin string into the local groups table, then saves the returned users. build_list
 * then reads those stored strings back, finds the matching local users and adds one row per
 * requester to mainContent. When a button's call completes, its row is removed, and an empty list
 * falls back to the "none at the moment" text.
 */
package com.leaf.app.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinGroupRequestActivity extends LeafActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);
        
        __setSideMenuAndBackBtn(false, true);		
        __setupWindowTitle(getString(R.string.join_group_request));
        
        // Opening this screen clears the pending new-join-request notification, since the requests
        // it announced are about to be listed.
        NotifyManager.cancel(ctx, "newjoinrequest");
        
        __delaySetupPage();
    }
	
	@Override
	protected void setupPage() {
		API.postAsyncWithRetryButton(ctx, "groups/refresh-group-requests.php", null, new API.APIResponseHandler() {
			
			@Override
			public void processResponse(API.APIResponse response) {
				// The reply can arrive after the activity is gone, so nothing is written or built
				// once ctx is null.
				if (ctx == null) {
					return;
				}
				
				if (response.ok()) {
					try {
						JSONObject obj = response.obj;
						
						// A missing "groups" or "users" key throws JSONException, which skips
						// build_list and leaves the page empty.
						JSONArray groups = obj.getJSONArray("groups");
						int n = groups.length();
						if (n > 0) {
							JSONObject group;
							for (int i = 0; i < n; i++) {
								group = groups.getJSONObject(i);
								
								// Escape single quotes so the value stays a single SQL string literal
								DB.getInstance(ctx)
									.executeWithTransaction("UPDATE groups SET requestedtojoin = '" + group.getString("requestedtojoin").replace("'", "''") + "' WHERE groupid = " + group.getInt("groupid"));
							}
						}
						
						JSONArray users = obj.getJSONArray("users");
						if (users.length() > 0) {
							DB.saveUserArray(ctx, users);
						}
						
						// The list is built only after the local tables hold the fresh server
						// data, because build_list reads from the database alone.
						build_list();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void build_list() {
		DB db = DB.getInstance(ctx);
		final LinearLayout parent = (LinearLayout) findViewById(R.id.mainContent);
		
		// Profile thumbnails are requested and sized at 50dp converted to pixels for this screen's
		// density.
		final int photoSizePx = LeafUI.convertDpToPx(ctx, 50);
		
		try {
			// All reads for the list run inside one transaction and are committed in the finally
			// block even when a row is skipped.
			db.beginTransaction(false);
			
			Cursor cursor = db.rawQuery("SELECT requestedtojoin, groupname, groupid FROM groups WHERE requestedtojoin <> ''");
			if (cursor.getCount() > 0) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String requestedtojoin = cursor.getString(cursor.getColumnIndex("requestedtojoin"));
					if (requestedtojoin.length() == 0) {
						continue;
					}
					// requestedtojoin is a comma-separated list of user ids, reduced here to
					// numeric ids so only numbers reach the IN clause; a group with no numeric id
					// is skipped.
					String userids = toIdList(requestedtojoin);
					if (userids.length() == 0) {
						continue;
					}
					final int gid = cursor.getInt(cursor.getColumnIndex("groupid"));
					final String groupname = cursor.getString(cursor.getColumnIndex("groupname"));
					Cursor cursor2 = db.rawQuery("SELECT * FROM users WHERE userid IN (" + userids + ")");

					if (cursor2.getCount() > 0) {
						for (cursor2.moveToFirst(); !cursor2.isAfterLast(); cursor2.moveToNext()) {
							final View view = LayoutInflater.from(ctx.getBaseContext()).inflate(
									R.layout.infl_thumbnail_text_with_button, parent, false);

							final int uid = cursor2.getInt(cursor2.getColumnIndex("userid"));
							String name = cursor2.getString(cursor2.getColumnIndex("name"));
							String contact_name = cursor2.getString(cursor2.getColumnIndex("contact_name"));
							// A non-empty contact_name takes precedence over the user's own name.
							if (contact_name.length() > 0) name = contact_name;
							
							((TextView)view.findViewById(R.id.text)).setText(String.format(getString(R.string.x_want_to_join_y), name, groupname));
							
							MyImageView imgview = (MyImageView) view.findViewById(R.id.img);
							imgview.setVisibility(View.VISIBLE);
							imgview.setupUrlPhoto_CacheOnly(ctx.getString(R.string.appspecific_cloud_api_url) + "/user/get-profile-photo.php?userid=" + uid + "&thumbnail=1",
									R.drawable.no_profile_photo, "user-", photoSizePx, photoSizePx);
							imgview.setOnClickListener(new View.OnClickListener() {
					            @Override
								public void onClick(View v) {
									UI.showUserOptionsPopup(ctx, uid, false);
				            	}
					        });
							
							View btn = view.findViewById(R.id.btn2);
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// btn2 passes true and btn1 passes false for the same user and
									// group. On completion the row is removed, and the empty-list
									// text appears once the last row is gone.
									API.modifyJoinGroupRequestAsync(ctx, uid, gid, groupname, true, new Runnable() {

										@Override
										public void run() {
											
											parent.removeView(view);
											
											if (parent.getChildCount() == 0) {
												__addNoneAtTheMomentTextView(parent);
											}
											
										}
										
									}, true, false);
								}
							});
							
							btn = view.findViewById(R.id.btn1);
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									API.modifyJoinGroupRequestAsync(ctx, uid, gid, groupname, false, new Runnable() {

										@Override
										public void run() {
											
											parent.removeView(view);
											
											if (parent.getChildCount() == 0) {
												__addNoneAtTheMomentTextView(parent);
											}
											
										}
										
									}, true, true);
								}
							});
							
							view.setClickable(false);
							
							parent.addView(view);
						}
					}
					cursor2.close();
				}
			} else {
				__addNoneAtTheMomentTextView(parent);
    		}
			cursor.close();
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Splits on commas, trims each part, drops blank or non-numeric parts and rejoins the rest
	 * with commas; for example " 12, ab,,7" becomes "12,7" and "x" becomes "".
	 */
	private static String toIdList(String csv) {
		StringBuilder sb = new StringBuilder();
		for (String part : csv.split(",")) {
			String s = part.trim();
			if (s.length() == 0) {
				continue;
			}
			try {
				long id = Long.parseLong(s);
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(id);
			} catch (NumberFormatException e) {
				// not a numeric user id
			}
		}
		return sb.toString();
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onBackPressed() {
		// A false result from the shared back handling means the back press was consumed, so the
		// activity stays open.
		if (!__onBackPressedBehaviors()) {
			return;
		}
		
		super.onBackPressed();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }

}
