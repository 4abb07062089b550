/*
 * Shows a scrollable wall of posts for one of three scopes (a user's profile, a group, or the
 * friends feed), chosen from the intent extras "groupid" and "userid", and lets the user read, add
 * and delete replies in a dialog. setupPage picks wallType and keyValue, fills the header through
 * refreshTitleAndUI and starts load_wall. Each server response goes through processWallPostsJson,
 * which merges posts into wallpostArray, attaches replies and notifies the adapter that shares
 * that list. The smallest and largest post ids seen drive paging: older pages are fetched as the
 * list nears its bottom, and newer posts are fetched from onResume when another activity has set
 * its static "just posted/updated" flag.
 */
package com.leaf.app.wall;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.adapter.WallPostArrayAdapter;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbUser;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.WallPost;
import com.leaf.app.obj.WallPostComment;
import com.leaf.app.settings.PersonalInfoActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallActivity extends LeafActivity {

	private MyListView listView;
	/**
	 * Stays true until the first response parses fully; while true, load_wall empties the list and
	 * uses the full-screen loading indicator and retry button instead of the list footer.
	 */
	private boolean isFirstLoad = true;
	public WallPostArrayAdapter itemArrayAdapter;
	/**
	 * Gate for scroll-triggered paging: cleared before each older-page request so repeated
	 * near-bottom callbacks start only one request, and set again when the server reports more
	 * posts or when a page request fails.
	 */
	private boolean hasnextpage = false;
	/**
	 * Smallest and largest post ids seen so far, with 0 meaning none yet; older pages send
	 * firstpost and newer fetches send lastpost. Example: posts 120, 118 and 115 give first 115
	 * and last 120.
	 */
	private int firstwallpostid, lastwallpostid;
	/**
	 * Holds the group id for Group walls, -1 for the Friend wall (taken from the groupid extra),
	 * or the user id for Profile walls.
	 */
	public int keyValue;
	private Dialog replydialog;
	private View headerView;

	public static enum Type{
		Profile, Friend, Group
	}
	public Type wallType;
	/**
	 * Default photo limit, replaced by the server's max_photo_count on each successful load and
	 * passed on to the write-post screen.
	 */
	private int maxPhotoCount = 10;

	/**
	 * Backing list of the adapter, mutated in place so notifyDataSetChanged shows changes; newer
	 * batches are put in front and older pages are appended.
	 */
	public ArrayList<WallPost> wallpostArray = new ArrayList<WallPost>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_listview);

		listView = (MyListView) findViewById(R.id.listview);

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.wall, "");

		__delaySetupPage();
	}
	@Override
	protected void setupPage(){

		listView = (MyListView) findViewById(R.id.listview);

		itemArrayAdapter = new WallPostArrayAdapter(ctx, R.layout.infl_wallpost_item, wallpostArray);
		itemArrayAdapter.setParentWallActivity(this);
		listView.prepareFooter();
		listView.setAdapter(itemArrayAdapter);

		// Near the list bottom (threshold argument 4) this loads the next older page; turning
		// hasnextpage off first stops duplicate requests while one is in flight.
		listView.setAlmostScrolledBottomRunnable(4, new Runnable() {
			@Override
			public void run() {
				if(hasnextpage){
					hasnextpage = false;
					load_wall(false);
				}
			}
		});

		headerView = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_wall_header, listView, false);

		// The profile block stays hidden until refreshTitleAndUI finds the user's row, so group
		// and friend walls never show it.
		headerView.findViewById(R.id.profileRL).setVisibility(View.GONE);
		listView.addHeaderView(headerView);

		// -99 means the extra is absent; -1 selects the friends wall; any other value is treated
		// as a group id.
		int groupid = getIntent().getIntExtra("groupid", -99);

		if(groupid != -99){
			if(groupid == -1){
				wallType = Type.Friend;
			}else{
				wallType = Type.Group;
			}

			// Defaults to enabled, so the friends wall and non-positive ids skip the wall_enabled
			// lookup. Example: groupid -1 sets Friend and loads at once.
			String value = "1";
			if(groupid > 0){
				value = DB.getInstance(ctx).queryDBFor1Item("SELECT wall_enabled FROM groups WHERE groupid = "+groupid);
			}

			// A group whose wall_enabled is not "1" falls through to the userid extra; if that is
			// absent too, the activity finishes.
			if(value.equals("1")){
				this.keyValue = groupid;
				refreshTitleAndUI();
				load_wall(false);
				return;
			}
			// wall disabled for this group: fall back to the user wall, or close
		}

		int userid = getIntent().getIntExtra("userid", -99);
		if(userid != -99){
			wallType = Type.Profile;
			this.keyValue = userid;
		}else{
			finish();
			return;
		}

		// The title tells apart the signed-in user's own profile from someone else's.
		if(userid != Settings.userid){
			__updateWindowTitle(getString(R.string.user_profile));
		}else{
			__updateWindowTitle(getString(R.string.myprofile));
		}
		refreshTitleAndUI();
		load_wall(false);
	}
	
	/**
	 * Driven by the server's can_write_wallpost flag on every load; the click sends the group id
	 * only for Group walls (0 otherwise) plus the current photo limit, and REORDER_TO_FRONT brings
	 * an existing writer screen forward instead of stacking a new one.
	 */
	private void setCanWritePost(boolean canWrite){
		if(canWrite){
			__show(R.id.whatsOnYourMindTv);
			findViewById(R.id.whatsOnYourMindTv).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent = new Intent(ctx, WriteWallPostActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("groupid", (wallType == Type.Group)? keyValue : 0);
					intent.putExtra("max_photo", maxPhotoCount);
					startActivity(intent);
				}
			});
		}else{
			__hide(R.id.whatsOnYourMindTv);
		}
	}

	/**
	 * Runs at setup and after every successful load; for Profile walls it rebuilds the header and
	 * top buttons from the cached users row, which is read after processWallPostsJson has stored
	 * the response's user data.
	 */
	private void refreshTitleAndUI() {
		if(wallType == Type.Group || wallType == Type.Friend){
			__setupTopImageButton(1, R.drawable.icon_change_group, changeGroupListener);
			__setupHeaderClickable(changeGroupListener);
		}


		if(wallType == Type.Group){
			String groupname = DB.getInstance(ctx).queryDBFor1Item("SELECT groupname FROM groups WHERE groupid = "+keyValue); 
			__updateWindowSubtitle(groupname);
		}
		else if(wallType == Type.Friend){
			__updateWindowSubtitle(getString(R.string.friends));
		}else if(wallType == Type.Profile){

			final DB db = DB.getInstance(ctx);
			Cursor cursor = null;
			try{
				// The finally block always closes the cursor and ends the transaction, even if
				// building the header throws; success is marked only when the whole block
				// completes.
				db.beginTransaction(false);

				String query = "SELECT * FROM users WHERE userid = "+keyValue;
				cursor = db.rawQuery(query);
				if(cursor.getCount() > 0){
					cursor.moveToFirst();

					headerView.findViewById(R.id.profileRL).setVisibility(View.VISIBLE);

					MyImageView myImageView = (MyImageView) headerView.findViewById(R.id.userimg);
					myImageView.setupProfilePhoto(keyValue);

					// The options button, contact line and phone/email buttons appear only when
					// viewing someone else.
					if(keyValue != Settings.userid){
						__setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
							public void onClick(View v) {
								UI.showUserOptionsPopup(ctx, keyValue, true);
							}
						});
					}

					myImageView.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							F.openViewPhotoActivity_ProfilePhoto(ctx, keyValue);
						}
					});

					refreshHeaderUserButtons();

					final DbUser user = new DbUser(cursor);
					String originalname = user.originalname;
					__updateWindowSubtitle(originalname);

					((TextView) headerView.findViewById(R.id.usernametv)).setText(originalname);

					// Joins the contact name and phone with " - ", skipping the phone when it
					// equals the name. Example: "Ann" and "555" give "Ann - 555". On the own
					// profile the string stays empty, so the row is hidden.
					String contact = "";
					if(keyValue != Settings.userid){
						if(user.contact_name.length() > 0){
							contact += user.contact_name;
						}
						if(user.contact_phonenumber.length() > 0){
							if(!user.contact_phonenumber.equals(user.contact_name)){
								if(contact.length() > 0){
									contact += " - ";
								}
								contact += user.contact_phonenumber;
							}
						}
					}	

					if(contact.length() > 0){
						headerView.findViewById(R.id.contactRL).setVisibility(View.VISIBLE);
						((TextView) headerView.findViewById(R.id.contacttv)).setText(contact);
					}else{
						headerView.findViewById(R.id.contactRL).setVisibility(View.GONE);
					}

					if(keyValue != Settings.userid){
						if(user.phonenumber.length() > 0){
							// Top-button slots 2 and 3 are used for phone and email only when
							// those fields are non-empty; each dialog's runnables line up with its
							// labels, copy first.
							__setupTopImageButton(2, R.drawable.icon_phone, new View.OnClickListener() {
								public void onClick(View v) {
									UI.showSelectionDialog(ctx, user.phonenumber, new String[]{getString(R.string.copy), getString(R.string.call)}
									, new Runnable[]{new Runnable() {public void run() {
										F.copyText(ctx, user.phonenumber);
										F.toast(ctx, R.string.copied);
									}}, new Runnable() {public void run() {
										F.dialPhonenumber(ctx, user.phonenumber);
									}}});
								}
							});
						}

						if(user.email.length() > 0){
							__setupTopImageButton(3, R.drawable.icon_email, new View.OnClickListener() {
								public void onClick(View v) {
									UI.showSelectionDialog(ctx, user.email, new String[]{getString(R.string.copy), getString(R.string.send_email)}
										, new Runnable[]{new Runnable() {
											public void run() {
												F.copyText(ctx, user.email);
												F.toast(ctx, R.string.copied);
											}
										}, new Runnable() {
											public void run() {
												F.sendEmailChooser(ctx, getString(R.string.send_email)+": "+user.email, user.email, "", "");
											}
										}});
								}
							});
						}
					}

				}else{
					((TextView) headerView.findViewById(R.id.usernametv)).setText("");
				}

				db.setTransactionSuccessful();
			}finally{
				if(cursor != null){
					cursor.close();
				}
				db.endTransaction();
			}
		}
	}

	/**
	 * Offered on Group and Friend walls; choosing a different id opens that wall and closes this
	 * one, while picking the current id does nothing.
	 */
	private View.OnClickListener changeGroupListener = new View.OnClickListener() {
		public void onClick(View v) {
			UI.showSelectGroupDialog(ctx, keyValue, true, false, "wall", true, new UI.GroupChangedListener() {
				@Override
				public void newGroupId(int newgroupid) {
					if(keyValue != newgroupid){
						F.openGroupWallActivity(ctx, newgroupid);
						finish();
					}
				}
			});
		}
	};

	/**
	 * Chooses one of three header states by matching keyValue, as a string, against the
	 * comma-split lists in Settings: own profile shows edit profile, a friend shows a check mark
	 * and chat, and anyone else shows a request or add-friend button with chat hidden. It runs
	 * again after an add-friend call returns and on modifyfriend notices.
	 */
	private void refreshHeaderUserButtons() {
		if(keyValue == Settings.userid){
			headerView.findViewById(R.id.chatBtn).setVisibility(View.GONE);
			headerView.findViewById(R.id.friendBtn).setVisibility(View.VISIBLE);
			((Button)headerView.findViewById(R.id.friendBtn)).setText(R.string.edit_profile);
			headerView.findViewById(R.id.friendBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					F.openActivity(ctx, PersonalInfoActivity.class);
				}
			});
		}
		else if(F.splitStringToArrayList(Settings.friends).contains(""+keyValue)){
			headerView.findViewById(R.id.friendBtn).setVisibility(View.VISIBLE);
			((Button)headerView.findViewById(R.id.friendBtn)).setText("\u2714 "+getString(R.string.friend));
			headerView.findViewById(R.id.friendBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UI.showUserOptionsPopup(ctx, keyValue, 0, new UI.UserOptions.Feature[]{UI.UserOptions.Feature.Unfriend}, true, true);
				}
			});
			headerView.findViewById(R.id.chatBtn).setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.chatBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					F.openChatActivity(ctx, keyValue, true);
				}
			});
		}else{

			headerView.findViewById(R.id.friendBtn).setVisibility(View.VISIBLE);
			Button friendBtn = (Button) headerView.findViewById(R.id.friendBtn);

			boolean friendrequest_sent = F.splitStringToArrayList(Settings.sentfriendrequests).contains(""+keyValue);
			boolean friendrequest_received = F.splitStringToArrayList(Settings.friendrequests).contains(""+keyValue);

			// If the id is in both the sent and the received lists, the sent state wins.
			if(friendrequest_sent){
				friendBtn.setText(R.string.request_sent);
				friendBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UI.showUserOptionsPopup(ctx, keyValue, 0, new UI.UserOptions.Feature[]{UI.UserOptions.Feature.AddFriend}, true, true);
					}
				});
			}
			else if(friendrequest_received){
				friendBtn.setText(R.string.friend_request);
				friendBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UI.showUserOptionsPopup(ctx, keyValue, 0, new UI.UserOptions.Feature[]{UI.UserOptions.Feature.AddFriend}, true, true);
					}
				});
			}
			else{
				friendBtn.setText(R.string.add_friend);
				friendBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The completion runnable rebuilds the buttons from the Settings lists, so
						// the label follows whatever those lists hold once the call finishes.
						API.addFriendAsync(ctx, keyValue, new Runnable() {
							@Override
							public void run() {
								refreshHeaderUserButtons();
							}
						}, true);
					}
				});
			}
			headerView.findViewById(R.id.chatBtn).setVisibility(View.GONE);
		}
	}

	/**
	 * With loadnew true, fetches posts newer than lastwallpostid (used from onResume); with false,
	 * fetches the next older page before firstwallpostid, which is 0 on the very first load.
	 */
	private void load_wall(final boolean loadnew){
		// The list is emptied before the request, so a failed first load leaves an empty list
		// behind the retry button.
		if(isFirstLoad){
			wallpostArray.clear();
		}

		String url = "wall/";
		String params = "userid="+Settings.userid + "&sessionid="+Settings.sessionid;
		if(loadnew){
			params += "&lastpost="+lastwallpostid;
		}else{
			params += "&firstpost="+firstwallpostid;
		}

		if(wallType == Type.Profile){
			url += "get-wall.php";
			params += "&theuserid="+keyValue;
		}else if(wallType == Type.Group){
			url += "get-group-wall.php";
			params += "&thegroupid="+keyValue;
		}else if(wallType == Type.Friend){
			url += "get-friend-wall.php";
		}

		// Newer fetches and the first load use the full-screen indicator and center retry button;
		// older-page fetches show progress in the list footer.
		final boolean firstload = (loadnew || isFirstLoad);
		if(firstload){
			__showLoadingIndicator(true);
		}else{
			listView.showLoadingFooter(true);
		}

		__hideCenterButton();

		API.postAsync(ctx, url, params, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				// Drops the response if the activity is gone or finishing, so no views are touched
				// after close.
				if(ctx == null || ctx.finished){return;}

				__hideLoadingIndicator();

				if(response.ok()){
					try {
						JSONObject json = null;

						json = response.obj;

						// getInt and getBoolean throw if the key is missing, which skips the rest
						// of the handling, including clearing isFirstLoad.
						maxPhotoCount = response.obj.getInt("max_photo_count");
						
						setCanWritePost(response.obj.getBoolean("can_write_wallpost"));
					
						JSONObject userObj = null;
						if(wallType == Type.Profile){
							userObj = json.getJSONObject("user");
							setupUserProfile(userObj);
						}

						processWallPostsJson(loadnew, json);
						refreshTitleAndUI();

						// Cleared only after a full parse, so a failed first parse makes the next
						// load clear the list again.
						isFirstLoad = false;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					// A failed full load offers a button that repeats the same kind of load; a
					// failed page load restores hasnextpage so the next near-bottom scroll tries
					// again, and the footer shows retry.
					if(firstload){
						__showCenterButton(new Runnable() {
							public void run() {
								load_wall(loadnew);
							}
						});
					}else{
						hasnextpage = true;
						listView.showTextFooter(true, getString(R.string.retry));
					}
				}
			}
		});
	}

	/**
	 * Caches the response's "user" field, whether it comes as an object or an array, then merges
	 * posts, updates the id bounds and the footer, attaches replies by wallpostid and notifies the
	 * adapter once at the end.
	 */
	private void processWallPostsJson(boolean loadnew, JSONObject json) throws JSONException {
		JSONObject userObj = json.optJSONObject("user");
		if(userObj != null){
			DB.saveUserJSONObject(ctx, userObj);
		}else{
			JSONArray userArr = json.optJSONArray("user");
			if(userArr != null){
				DB.saveUserArray(ctx, userArr);
			}
		}

		JSONArray wallpostsArr = json.getJSONArray("post");
		ArrayList<WallPost> wallposts = WallPost.fromJsonArray(ctx, wallpostsArr);

		// Newer posts go in front of the current ones. Example: existing [10, 9] plus new [12, 11]
		// gives [12, 11, 10, 9].
		if(loadnew){
			ArrayList<WallPost> currentlist = new ArrayList<WallPost>(wallpostArray);
			wallpostArray.clear();

			for(int i=0;i<wallposts.size();i++){
				wallpostArray.add(wallposts.get(i));
			}

			for(int i=0;i<currentlist.size();i++){
				wallpostArray.add(currentlist.get(i));
			}
		}else{
			for(int i=0;i<wallposts.size();i++){
				wallpostArray.add(wallposts.get(i));
			}
		}

		// Paging is reset for older-page loads before hasmore is read below, so an empty page
		// leaves paging off.
		if(!loadnew){
			hasnextpage = false;
			listView.showTextFooter(false, "");
		}

		if(wallpostsArr.length() != 0){
			listView.setBackgroundColor(getResources().getColor(R.color.appgray));

			for(int i=0;i<wallposts.size();i++){
				WallPost item = wallposts.get(i);
				int wallpostid = item.wallpostid;

				// Zero means no bounds yet, so the first post seeds both ends.
				if(firstwallpostid == 0){
					firstwallpostid = lastwallpostid = wallpostid;
				}else{
					if(wallpostid < firstwallpostid){
						firstwallpostid = wallpostid;
					}
					if(wallpostid > lastwallpostid){
						lastwallpostid = wallpostid;
					}
				}
			}

			//got wallposts - show footer
			if(!loadnew){
				// hasmore is read only for older-page loads; newer fetches just show a blank
				// footer.
				boolean hasmore = false;
				hasmore = json.getInt("hasmore") == 1;
				hasnextpage = hasmore;
				if(hasmore){
					listView.showTextFooter(true, getString(R.string.loadmore));
				}else{
					listView.deleteFooter();
				}
			}else{
				listView.showTextFooter(true, "");
			}
		}

		// An empty wall shows the placeholder footer; a single post after a newer fetch gets a
		// blank footer to mark the end.
		if(wallpostArray.size() == 0){
			listView.showNoneAtTheMomentFooter(true);
		}else if(wallpostArray.size() == 1){//only got one wallpost - show a blank footer to mark the end
			if(loadnew){
				listView.showTextFooter(true, "");
			}
		}

		//process comments
		JSONArray viewholder = json.getJSONArray("reply");
		// Each reply is added to every post in the list with a matching wallpostid; replies for
		// posts not in the list are dropped.
		if(viewholder.length() > 0){
			for(int i=0;i<viewholder.length();i++){
				JSONObject obj = viewholder.getJSONObject(i);
				WallPostComment comment = WallPostComment.fromJsonObject(ctx, obj);
				for(int j=0;j<wallpostArray.size();j++){
					if(wallpostArray.get(j).wallpostid == comment.wallpostid){
						wallpostArray.get(j).commentsArray.add(comment);
					}
				}
			}
		}
		itemArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds a new dialog on each call and keeps it in replydialog, so deleteWallPostReply can
	 * remove rows from it while it is showing.
	 */
	public void show_reply_dialog(final WallPost post){

		if(post == null){return;}

		replydialog = new Dialog(ctx);
		replydialog.setCanceledOnTouchOutside(true);
		replydialog.setCancelable(true);
		replydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		replydialog.setContentView(R.layout.dialog_list_and_edittext);

		final LinearLayout replyll = (LinearLayout) replydialog.findViewById(R.id.replyLL);

		ArrayList<WallPostComment> comments = post.commentsArray;
		if(comments.size() > 0){
			for(int i=0;i<comments.size();i++){
				View view = generateReplyView(replyll, comments.get(i), true);
				replyll.addView(view);
			}
		}else{
			__addNoneAtTheMomentTextView(replyll);
		}

		replydialog.findViewById(R.id.replybtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final EditText et = (EditText) replydialog.findViewById(R.id.replyET);
				String message = et.getText().toString();

				if(message.length() > 0){
					et.setEnabled(false);
					v.setEnabled(false);
					
					// Sends the highest replyid the post already has (0 if none) as lastreplyid;
					// the replies returned are appended. Example: ids 3, 7 and 5 give 7.
					int total = post.commentsArray.size();
					int replyid = 0;
					for(int i=0; i<total; i++){
						if(post.commentsArray.get(i).replyid > replyid){
							replyid = post.commentsArray.get(i).replyid;
						}
					}

					String params = "message="+F.urlEncode(message) + "&image_filename="+"" + "&wallpostid="+post.wallpostid + "&lastreplyid="+replyid;
					API.postAsync(ctx, "wall/reply-wallpost.php", params, new API.APIResponseHandler() {

						@Override
						public void processResponse(API.APIResponse response) {
							if(ctx == null){return;}

							// Input is disabled while the request runs and re-enabled whatever the
							// outcome; the text is cleared only on success.
							et.setEnabled(true);
							v.setEnabled(true);

							if(response.ok()){
								et.setText("");

								JSONArray jsonArray = null;
								try {
									jsonArray = response.array;
									if(jsonArray.length() > 0){
										for(int i=0;i<jsonArray.length();i++){
											JSONObject json = jsonArray.getJSONObject(i);
											WallPostComment reply = WallPostComment.fromJsonObject(ctx, json);
											
											// The reply is added to the post found by id in
											// wallpostArray, and its row is appended to the open
											// dialog.
											WallPost wallpostObj = getWallPostFromId(post.wallpostid);
											
											wallpostObj.commentsArray.add(reply);
											
											View view = generateReplyView(replyll, reply, true);
											replyll.addView(view);
										}
									}

									itemArrayAdapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								response.toastError(ctx);
							}
						}
					});
				}
			}
		});
		replydialog.show();
		// ADJUST_RESIZE keeps the reply box above the keyboard; the full-size layout is applied
		// after show.
		replydialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		LeafUI.makeDialogFullWidthHeight(ctx, replydialog);

		// Posts that are not replyable hide the input row; otherwise the field is focused and the
		// keyboard is forced open.
		if(!post.replyable){ //dont allow reply
			replydialog.findViewById(R.id.commentRL).setVisibility(View.GONE);
		}else{
			EditText et = (EditText) replydialog.findViewById(R.id.replyET);
			et.requestFocus();
			//make keyboard show up
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * indlg picks the behaviour: in the dialog, a row is clickable only when deletable and asks to
	 * delete; outside it, a row opens the reply dialog for its post and shows the message on one
	 * line.
	 */
	public View generateReplyView(ViewGroup root, final WallPostComment replyobj, boolean indlg){

		View view = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_wallpost_reply_item, root, false);

		// The tag, e.g. "r7|w120", lets deleteWallPostReply find and remove this row in the open
		// dialog.
		view.setTag("r"+replyobj.replyid+"|"+"w"+replyobj.wallpostid);

		int dp = 40;
		int imgDim = LeafUI.convertDpToPx(ctx, dp);

		MyImageView myImageView = (MyImageView) view.findViewById(R.id.img);
		myImageView.setupProfilePhoto(replyobj.userid);

		myImageView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Tapping the avatar does nothing when this wall is already that user's profile.
				if(!(wallType == Type.Profile && replyobj.userid == keyValue))
					F.openUserWallActivity(ctx, replyobj.userid);
			}
		});

		if(!indlg){
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final WallPost post = getWallPostFromId(replyobj.wallpostid);
					show_reply_dialog(post);
				}
			});
			view.setClickable(true);
		}else{
			if(replyobj.deletable){
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						deleteWallPostReply(replyobj.wallpostid, replyobj.replyid);
					}
				});	
			}else{
				view.setClickable(false);
			}
		}

		String text = replyobj.message;
		if(!indlg){
			// Line breaks become spaces outside the dialog; the dialog shows the full text.
			text = text.replace("\n", " ");
		}
		((TextView) view.findViewById(R.id.nametv)).setText(replyobj.name);
		((TextView) view.findViewById(R.id.msgtv)).setText(text);
		((TextView) view.findViewById(R.id.datetv)).setText(replyobj.date);

		return view;
	}
	
	/**
	 * Linear search returning the first post with the id, or null if none is loaded.
	 */
	private WallPost getWallPostFromId(int wallpostid){
		for(int i=0;i<wallpostArray.size();i++){
			if(wallpostArray.get(i).wallpostid == wallpostid){
				return wallpostArray.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns quietly when the post is not in the list; otherwise it offers a one-item delete
	 * dialog, and on success removes the first comment with that replyid and the matching tagged
	 * row from the reply dialog if it is showing.
	 */
	private void deleteWallPostReply(final int wallpostid, final int replyid){

		final WallPost wallpost = getWallPostFromId(wallpostid);
		if(wallpost == null){
			return;
		}
		
		String[] labels = {getString(R.string.delete)};
		Runnable[] runnables = {new Runnable() { public void run() {
			String params = "wallpostid="+wallpostid+"&replyid="+replyid;
			API.postAsync(ctx, "wall/delete-wallpost.php", params, new API.APIResponseHandler() {

				@Override
				public void processResponse(API.APIResponse response) {
					if(ctx == null){return;}

					if(response.ok()){
						LeafUtility.toast(ctx, R.string.deleted);

						//remove from wallpost array
						
						for(int i=0;i<wallpost.commentsArray.size();i++){
							if(wallpost.commentsArray.get(i).replyid == replyid){
								wallpost.commentsArray.remove(i);
								break;
							}
						}
						itemArrayAdapter.notifyDataSetChanged();

						if(replydialog != null){
							if(replydialog.isShowing()){
								//remove from reply dialog as well (if the dialog is opened)
								LinearLayout replyll = ((LinearLayout) replydialog.findViewById(R.id.replyLL));
								View view = replyll.findViewWithTag("r"+replyid+"|"+"w"+wallpostid);
								if(view != null){
									replyll.removeView(view);
								}
							}
						}
					}else{
						response.toastError(ctx);
					}
				}
			});
		}}};

		int[] icons = {R.drawable.icon_delete};

		UI.showSelectionDialog(ctx, null, labels, runnables, icons);
	}

	/**
	 * Fills the profile header from the response: the name falls back to Settings.name, a
	 * non-empty about-me gets clickable links, and a non-empty website opens on tap and copies on
	 * long press. Empty fields hide their rows. refreshTitleAndUI runs later and sets the name
	 * again from the cached row.
	 */
	private void setupUserProfile(JSONObject userObj) {
		if(userObj == null){return;}

		String name = userObj.optString("name", Settings.name);;

		//setup name
		__updateWindowSubtitle(name);
		((TextView) headerView.findViewById(R.id.usernametv)).setText(name);

		String aboutme = userObj.optString("about_me");
		TextView aboutmeTv = ((TextView) headerView.findViewById(R.id.aboutmetv));
		if(aboutme.length() > 0){
			headerView.findViewById(R.id.aboutmetv).setVisibility(View.VISIBLE);
			aboutmeTv.setText(aboutme);
			aboutmeTv.setMovementMethod(LinkMovementMethod.getInstance());
			aboutmeTv.setLinksClickable(true);
		}else{
			headerView.findViewById(R.id.aboutmetv).setVisibility(View.GONE);
		}
		
		final String website_url = userObj.optString("website_url");
		if(website_url.length() > 0){
			headerView.findViewById(R.id.websiteRL).setVisibility(View.VISIBLE);
			
			((TextView) headerView.findViewById(R.id.websitetv)).setText(website_url);
			
			headerView.findViewById(R.id.websitetv).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					F.copyText(ctx, website_url);
					F.toast(ctx, R.string.copied);
					return true;
				}
			});
			headerView.findViewById(R.id.websitetv).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					F.openExternalURL(ctx, website_url);
				}
			});
		}else{
			headerView.findViewById(R.id.websiteRL).setVisibility(View.GONE);
		}

	}

	@Override
	public void onNotified(String notice, JSONObject jsonObj) {
		if(notice == "modifyfriend" && jsonObj != null){
			// Only a change about the user whose profile is being shown triggers a rebuild of the
			// friend buttons.
			if(jsonObj.optInt("userid") == keyValue && wallType == Type.Profile){
				refreshHeaderUserButtons();
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		// The static flags set by the write-post and profile screens are reset first, so the
		// single newer-posts fetch happens only once per change.
		if(WriteWallPostActivity.justPostedWallPost || PersonalInfoActivity.justUpdatedProfile){
			if(WriteWallPostActivity.justPostedWallPost){
				WriteWallPostActivity.justPostedWallPost = false;
			}
			if(PersonalInfoActivity.justUpdatedProfile){
				PersonalInfoActivity.justUpdatedProfile = false;
			}
			load_wall(true);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {

		// The base handler can use up the back press, for example to close a menu; then the
		// activity stays open.
		if(!__onBackPressedBehaviors()){
			return;
		}

		super.onBackPressed();
	}

}
