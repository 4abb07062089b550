/*
 * Lists the users returned by the sync-fb-friends endpoint and shows the friendship state of each.
 * setupPage parses the friend, sent-request and incoming-request id strings from Settings, then
 * calls get_fbfriends. On success the users are saved to the local database, and addContactView
 * appends one row per user, choosing the button from those parsed lists. Row and button taps route
 * through one listener keyed on a one-letter tag prefix.
 */
package com.leaf.app.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.API.APIResponse;
import com.leaf.app.util.API.APIResponseHandler;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbFriendActivity extends LeafActivity {
	
	/**
	 * 50dp in pixels, used as the thumbnail size for every row.
	 */
	private int dp50;
	
	private ArrayList<String> friends;
	private ArrayList<String> sentFriendRequests;
	private ArrayList<String> friendRequests;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linearlayout);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.find_my_friends, R.string.from_fb);
		
		__delaySetupPage();
	}

	@Override
	public void setupPage() {
		dp50 = LeafUI.convertDpToPx(ctx, 50);
		
		// These are parsed before get_fbfriends, because addContactView reads them for every
		// returned user.
		friends = LeafUtility.splitStringToArrayList(Settings.friends);
		sentFriendRequests = LeafUtility.splitStringToArrayList(Settings.sentfriendrequests);
		friendRequests = LeafUtility.splitStringToArrayList(Settings.friendrequests);
		get_fbfriends();
	}
	
	private void get_fbfriends() {
		setWorking(true);
		API.postAsync(ctx, "user/sync-fb-friends.php", null, new APIResponseHandler() {
			@Override
			public void processResponse(APIResponse apiresult) {
				// The response can arrive after the activity context is gone; it is then dropped.
				if (ctx == null) {
					return;
				}
				if (apiresult.ok()) {
					setWorking(false);
					try {
						JSONArray users = apiresult.obj.getJSONArray("users");
						LinearLayout contentLL = (LinearLayout) findViewById(R.id.mainContent);
						// An empty users array shows the none-at-the-moment text instead of rows.
						if (users.length() > 0) {
							// Users are stored locally before rows are built.
							DB.saveUserArray(ctx, users);
							for (int i = 0; i < users.length(); i++) {
								JSONObject user = users.getJSONObject(i);
								addContactView(user.getString("name"), user.getInt("userid"), contentLL);
							}
						} else {
							__addNoneAtTheMomentTextView(contentLL);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (apiresult.statusCode(-2)) {
					setWorking(true);
				} else {
					setWorking(false);
					apiresult.popupError(ctx);
				}
			}
		});
	}
	
	
	private void setWorking(boolean isworking) {
		if (isworking) {
			__showLoadingIndicator(false);
		} else {
			__hideLoadingIndicator();
		}
	}
	
	/**
	 * Tags are one letter plus a userid: "a" sends a friend request, "u" opens the user options
	 * popup, and "f" opens AddFriendActivity so the incoming request can be answered there.
	 */
	private OnClickListener userClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() == null) {
				return;
			}
			String usertag = v.getTag().toString();
			int userid = LeafUtility.parseIntOrZero(usertag.substring(1));
			if (userid == 0) {
				return;
			}
			if (usertag.charAt(0) == 'a') {
				API.addFriendAsync(ctx, userid, new Runnable() {
					@Override
					public void run() {
						Button btn = (Button) v;
						btn.setText(R.string.pending);
						makeBtnWhite(btn);
					}
				}, true);
			} else if (usertag.charAt(0) == 'u') {
				UI.showUserOptionsPopup(ctx, userid, true);
			} else if (usertag.charAt(0) == 'f') {
				F.openActivity(ctx, AddFriendActivity.class);
			}
		}
	};
	
	/**
	 * Appends one row to parent, so rows follow the server's order. The first match wins: Friend,
	 * then Pending, then Respond, otherwise an active "+ Add" button.
	 */
	private void addContactView(String name, int userid, ViewGroup parent) {
		View row = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_thumbnail_text_with_button, parent, false);
		
		row.findViewById(R.id.buttonLL).setVisibility(View.GONE);
		Button btnright = (Button)row.findViewById(R.id.btnright);
		btnright.setVisibility(View.VISIBLE);
		((TextView)row.findViewById(R.id.text)).setText(name);
		
		MyImageView imageview = (MyImageView)row.findViewById(R.id.img);
		imageview.setupUrlPhoto_CacheOnly(getString(R.string.appspecific_cloud_api_url)+"/user/get-profile-photo.php?userid="+userid+"&thumbnail=1"
				, R.drawable.no_profile_photo, "user-", dp50, dp50);
		
		// Friend and Pending buttons get no tag and are disabled by makeBtnWhite, so they ignore
		// taps.
		if (friends.contains(""+userid)) {
			btnright.setText(R.string.friend);
			makeBtnWhite(btnright);
		} else if (sentFriendRequests.contains(""+userid)) {
			makeBtnWhite(btnright);
			btnright.setText(R.string.pending);
		} else if (friendRequests.contains(""+userid)) {
			btnright.setTag("f" + userid);
			btnright.setText(R.string.respond);
			btnright.setOnClickListener(userClickListener);
		} else {
			btnright.setTag("a" + userid);
			btnright.setText("+ " + getString(R.string.add));
			btnright.setOnClickListener(userClickListener);
		}
		row.setTag("u"+userid);
		row.setOnClickListener(userClickListener);
		parent.addView(row);
	}
	/**
	 * Marks a button as settled by disabling it with a white background and grey text, so the
	 * listener never receives its clicks.
	 */
	private void makeBtnWhite(Button btn) {
		btn.setBackgroundColor(Color.WHITE);
		btn.setTextColor(getResources().getColor(R.color.h444444));
		btn.setShadowLayer(0, 1, 1, Color.WHITE);
		btn.setEnabled(false);
	}

	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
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
