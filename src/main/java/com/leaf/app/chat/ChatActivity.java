/*
 * Shows a one-to-one chat with another user, whose id comes from the launching intent or from
 * saved state. onCreate checks the id and builds a ChatHelper, then loads the peer from the local
 * DB, or first fetches and stores it from the server, before calling __delaySetupPage. setupPage
 * classifies the peer as management office, guard house or ordinary user, and this choice shapes
 * the header, the message input and the right-side menu. refresh_ui_and_rightmenu rebuilds the
 * menu from the shared Settings lists and runs again after each menu action completes. The message
 * box is saved as a draft on every pause and restored on the next setup.
 */
package com.leaf.app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.leaf.app.database.DB;
import com.leaf.app.main.LeafApplication;
import com.leaf.app.obj.DbUser;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.obj.SystemAccount;
import com.leaf.app.settings.NotificationSettingsActivity;
import com.leaf.app.store.ViewStoreActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatActivity extends BaseChatActivity {

	/**
	 * Points at the most recently created chat screen; onPause clears it only once the activity is
	 * finishing.
	 */
	public static ChatActivity instance = null;
	
	/**
	 * Id of the chat peer; any value of zero or less makes onCreate finish the activity.
	 */
	public int userid = 0;

	/**
	 * The constant's name is used as the Bundle key, so save and restore share one key.
	 */
	private enum INSTANCESTATE {
		userid;
	}

	private DbUser user;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(INSTANCESTATE.userid.toString(), userid);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Taken from the "initialcontent" extra; when not null it is put in the message box instead of
	 * the stored draft.
	 */
	private String initialTextBoxContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already true while the base class's onCreate
		// runs.
		force_reload_settings = true;

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			userid = savedInstanceState.getInt(INSTANCESTATE.userid.toString());
		}

		instance = this;
		// The saved value is only the default, so an intent extra wins: saved 42 and no extra
		// gives 42, while saved 42 and extra 7 gives 7.
		userid = getIntent().getIntExtra("userid", userid);
		if (userid <= 0 ) {
			finish();
			return;
		}
		// Built before the layout is set, so the helper exists before uiInitComplete and any later
		// callback uses it.
		chatHelper = new ChatHelper((BaseChatActivity) ctx,
				ChatHelper.ChatPage.Single, userid);

		initialTextBoxContent = getIntent().getStringExtra("initialcontent");

		setContentView(R.layout.layout_chat);

		uiInitComplete();
		
		// Chatting with one's own account is refused; this runs after the layout is set up but
		// before any header or data work.
		if (userid == Settings.userid) {
			finish();
			return;
		}

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.chat);
		// The local cache is tried first; the server is asked only when the peer is not yet
		// stored.
		user = DB.getUserObject(ctx, userid);
		if (user != null) {
			__delaySetupPage();
		} else {
			__showLoadingIndicator(false);
			API.postAsync(ctx, "user/get-user-data.php", "the_id_user=" + userid, new API.APIResponseHandler() {

				@Override
				public void processResponse(API.APIResponse response) {
					// The activity may have been finished while the request was in flight, so a
					// late response is dropped.
					if (ctx == null || finished)
						return;
					__hideLoadingIndicator();
					if (response.ok()) {
						// A missing "user" object or a storage failure ends the activity rather
						// than showing a page with no peer.
						try {
							JSONObject _userobj = response.obj.getJSONObject("user");
							DB.saveUserJSONObject(ctx, _userobj);
							user = DB.getUserObject(ctx, userid);
							__delaySetupPage();
						} catch (Exception ex) {
							ex.printStackTrace();
							finish();
						}
					} else {
						// The error dialog's button closes the chat, since the page cannot work
						// without the peer's data.
						response.popupError(ctx, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}, false);
					}					
				}
				
			});
		}
	}

	/**
	 * Recomputed by refresh_ui_and_rightmenu, and only for ordinary users; it stays false for
	 * offices and guard houses.
	 */
	private boolean isBlocked = false;
	
	/**
	 * Set once in setupPage; at most one of this flag and isGuardHouse is true.
	 */
	private boolean isManagementOffice = false;
	
	private boolean isGuardHouse = false;

	@Override
	protected void setupPage() {
		// Guards the case where the cached or fetched record still could not be read.
		if (user == null) {
			finish();
			return;
		}

		SystemAccount account = DB.isManagementOfficeOrGuardHouse(ctx, userid, true);
		if (account.accountType == SystemAccount.SystemAccountType.ManagementOffice) {
			isManagementOffice = true;
		} else if (account.accountType == SystemAccount.SystemAccountType.GuardHouse) {
			isGuardHouse = true;
		}

		refresh_marginBtm();
		setupBasePage();
		
		// Button 1 first gets the generic menu icon; for ordinary users it is set up again further
		// down with the peer's profile photo.
		__setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rightmenu.toggle();
			}
		});

		// Calling is refused while the peer is blocked.
		__setupTopImageButton(2, R.drawable.icon_phone, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toastIfBlocked())
					return;								
				F.callUser(ctx, user.name, userid, true, true);
			}
		});

		// Must exist before refresh_ui_and_rightmenu, which does nothing while rightmenu is null.
		rightmenu = new RightSideMenu(1, this);

		// Offices and guard houses have no profile page item.
		if (!isManagementOffice && !isGuardHouse) {
			rightmenu.addItem(new RightSideMenuItem(getString(R.string.viewprofile), R.drawable.icon_profile, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					F.openUserWallActivity(ctx, userid);
					rightmenu.hide();
				}
			}));
		}

		// Passes false because the next line updates the menu once itself.
		refresh_ui_and_rightmenu(false);
		rightmenu.updateMenu();
		
		// Guard-house chats get the blocked banner and a disabled input for good;
		// refresh_ui_and_rightmenu skips its block section for guard houses, so this state is
		// never undone there.
		if (isGuardHouse) {
			this.findViewById(R.id.attachbtn).setVisibility(View.GONE);
			this.findViewById(R.id.stickerbtn).setVisibility(View.GONE);
			this.findViewById(R.id.blocked).setVisibility(View.VISIBLE);
			this.findViewById(R.id.sendbtn).setEnabled(false);
			this.findViewById(R.id.msgET).setEnabled(false);
		}
		else {
			this.findViewById(R.id.attachbtn).setVisibility(View.VISIBLE);
			this.findViewById(R.id.stickerbtn).setVisibility(View.VISIBLE);
		}

		if (isManagementOffice || isGuardHouse) {
			// The subtitle joins the account's group name with the localized office or guard-house
			// label.
			__setWindowTitleAndSubtitle(user.name, account.groupname
					+ " "
					+ getString(isManagementOffice ? R.string.management_office
							: R.string.guard_house));
			
			// Extra info button, shown only for offices and guard houses, explaining missed calls
			// and linking to notification settings.
			__setupTopImageButton(3, R.drawable.icon_info_circle, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UI.showMessageBox(ctx,
							getString(R.string.why_i_cant_receive_call_sometimes),
							getString(R.string.chat_page_autostart_guide_msg),
							getString(R.string.goto_settings),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									F.openActivity(ctx, NotificationSettingsActivity.class);
								}
							}, true);
				}

			});

		} else {
			__setWindowTitleOnly(user.name);

			// custom profile photo
			__setupTopImageButton(1, null, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rightmenu.toggle();
				}
			}, false);

			// For one specific package name the round image view is used instead, left with its
			// own layout; otherwise the square button gets 6dp padding and a center crop.
			MyImageView topImageBtn = (MyImageView) this.findViewById(getTopImageBtnResId(1));
			
			if (ctx.getPackageName().equals("com.leaf.ewcommunity")){
				topImageBtn = (MyImageView) this.findViewById(R.id.topImageBtnRound);
				topImageBtn.setVisibility(View.VISIBLE);
			}
			else {
				int pixel_6dp = UI.convertDpToPx(ctx, 6);
				topImageBtn.setPadding(pixel_6dp, pixel_6dp, pixel_6dp, pixel_6dp);
				topImageBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
				topImageBtn.setAdjustViewBounds(true);
			}
			
			topImageBtn.setupProfilePhoto(userid);
			__setupHeaderClickable(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					F.openUserWallActivity(ctx, userid);
				}
			});

		}

		// Unsent local messages are loaded first, then stored history, and after both the
		// conversation is marked as read.
		chatHelper.load_unsent_chats();
		chatHelper.load_old_chats();
		
		chatHelper.markAsRead();

		// Prefilled content from the intent takes precedence over a stored draft.
		if (initialTextBoxContent != null) {
			((EditText)findViewById(R.id.msgET)).setText(initialTextBoxContent);
		} else {
			// An empty result means no draft, and the box is left as it is.
			String draft = DB.getInstance(ctx).queryDBFor1Item("SELECT draft FROM conversations WHERE withuserid = " + userid);
			if (draft.length() > 0) {
				((EditText)findViewById(R.id.msgET)).setText(draft);
			}
		}
		
        // Tells the server which conversation is now open.
        String urlParams = "userid=" + Settings.userid + "&sessionid=" + Settings.sessionid + "&withuserid=" + userid;

        // Outside SDK mode, "&fromstore=1" is added when the activity shown just before this one
        // is a store page.
        if (!LeafAppSDKManager.getIsSdkMode()) {
        	LeafActivity a = ((LeafApplication) this.getApplicationContext()).peepSecondLastActivity();
            if (a != null && a instanceof ViewStoreActivity) {            	
            	F.log("store-customer r/s!");
            	urlParams += "&fromstore=1";
            }        
        }
        
        // No response handler is given, so the reply is not used here.
        API.postAsync(ctx, "chat/in-chat.php", urlParams, null);

	}

	/**
	 * Rebuilds the menu by first removing each item by its title and then adding the variant that
	 * fits, so repeated calls never duplicate items. Each menu action's async completion calls it
	 * again with true, so the menu is redrawn to show the new state.
	 */
	public void refresh_ui_and_rightmenu(boolean updateMenu) {

		if (rightmenu == null)
			return;

		if (!isManagementOffice && !isGuardHouse) {

			// Ids are compared as strings, e.g. userid 42 matches "42" in the split list.
			ArrayList<String> blocked = LeafUtility
					.splitStringToArrayList(Settings.blocked);

			// Both variants are removed before the one matching the current block state is added.
			rightmenu.removeItem(getString(R.string.unblock_user));
			rightmenu.removeItem(getString(R.string.block_user));

			if (blocked.contains(userid + "")) {
				isBlocked = true;
				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.unblock_user),
						R.drawable.icon_blocked, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								API.unblockUserAsync(ctx, userid,
										new Runnable() {
											@Override
											public void run() {
												refresh_ui_and_rightmenu(true);
											}
										}, false);
								rightmenu.hide();
							}
						}));

				// Blocking disables sending and shows the banner; the else branch restores both.
				findViewById(R.id.blocked).setVisibility(View.VISIBLE);
				findViewById(R.id.sendbtn).setEnabled(false);
				findViewById(R.id.msgET).setEnabled(false);
			} else {
				isBlocked = false;
				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.block_user), R.drawable.icon_blocked,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								API.blockUserAsync(ctx, userid, new Runnable() {
									@Override
									public void run() {
										refresh_ui_and_rightmenu(true);
									}
								}, true);
								rightmenu.hide();
							}
						}));

				findViewById(R.id.blocked).setVisibility(View.GONE);
				findViewById(R.id.sendbtn).setEnabled(true);
				findViewById(R.id.msgET).setEnabled(true);
			}
		}

		// Friend-related items apply only to ordinary users.
		if (!isManagementOffice && !isGuardHouse) {

		ArrayList<String> friends = LeafUtility
				.splitStringToArrayList(Settings.friends);

		ArrayList<String> panicpushto = LeafUtility
				.splitStringToArrayList(Settings.panicpushto);

		ArrayList<String> locationpublicto = LeafUtility
				.splitStringToArrayList(Settings.locationpublicto);

		rightmenu.removeItem(getString(R.string.add_friend));
		rightmenu.removeItem(getString(R.string.add_to_emergency_contact));
		rightmenu.removeItem(getString(R.string.make_appointment));
		rightmenu.removeItem(getString(R.string.disable_location_sharing));
		rightmenu.removeItem(getString(R.string.enable_location_sharing));

		if (friends.contains(userid + "")) {
			// Pre-appointment needs either the user's own residential group or the peer's
			// has_taman flag set to 1.
			if (DB.iHaveResidentialGroup(ctx)
					|| user.has_taman == 1) {
				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.pre_appointment),
						R.drawable.icon_guestlist_trans,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								UI.preAppointment(ctx, user.name, userid);
								rightmenu.hide();
							}
						}));
			}

			// Shown only while the emergency feature is on and the peer is not already an
			// emergency contact; there is no item to remove one.
			if (Settings.enable_emergency == 1
					&& !panicpushto.contains(userid + "")) {

				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.add_to_emergency_contact),
						R.drawable.panic_black, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								rightmenu.hide();
								API.addEmergencyContactAsync(ctx, userid,
										new Runnable() {
											@Override
											public void run() {
												refresh_ui_and_rightmenu(true);
											}
										}, true);
							}
						}));

			}

			// The label shows whichever change applies: disable while the peer is in the sharing
			// list, enable otherwise.
			if (locationpublicto.contains(userid + "")) {
				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.disable_location_sharing),
						R.drawable.icon_marker, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								rightmenu.hide();
								API.disableLocationSharingAsync(ctx, userid,
										new Runnable() {
											@Override
											public void run() {
												refresh_ui_and_rightmenu(true);
											}
										}, true);
							}
						}));

			} else {
				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.enable_location_sharing),
						R.drawable.icon_marker, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								rightmenu.hide();
								API.enableLocationSharingAsync(ctx, userid,
										new Runnable() {
											@Override
											public void run() {
												refresh_ui_and_rightmenu(true);
											}
										}, true);
							}
						}));

			}

		} else {
			// Non-friends get only the add-friend item.
			rightmenu.addItem(new RightSideMenuItem(
					getString(R.string.add_friend), R.drawable.icon_friend,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							rightmenu.hide();

							API.addFriendAsync(ctx, userid, new Runnable() {
								@Override
								public void run() {
									refresh_ui_and_rightmenu(true);
								}
							}, true);
						}
					}));
		}
		}

		// auto play received voice message
		if (!isGuardHouse) {		
			// Toggle item whose icon reflects Settings.chat_voice_popup; a click flips it between
			// 1 and 0, stores it with saveMySettings and rebuilds the menu. Guard-house chats do
			// not get it.
			rightmenu.removeItem(getString(R.string.auto_play_audio_msg));
			if (Settings.chat_voice_popup == 1) {
				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.auto_play_audio_msg),
						R.drawable.icon_checked, new View.OnClickListener() {
							@Override
							public void onClick(View view) {							
								Settings.chat_voice_popup = 0;
								DB.saveMySettings(ctx, "chat_voice_popup", Settings.chat_voice_popup + "");
	
								refresh_ui_and_rightmenu(true);
							}
						}));
			} else {
				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.auto_play_audio_msg),
						R.drawable.icon_unchecked, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Settings.chat_voice_popup = 1;
								DB.saveMySettings(ctx, "chat_voice_popup", Settings.chat_voice_popup + "");
								
								refresh_ui_and_rightmenu(true);
							}
						}));
			}
		}

		if (!LeafAppSDKManager.getIsSdkMode()) {
			rightmenu.removeItem(getString(R.string.create_shortcut));
			rightmenu.addItem(new RightSideMenuItem(
					getString(R.string.create_shortcut),
					R.drawable.icon_shortcut, new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							// REORDER_TO_FRONT and SINGLE_TOP let a launch from the shortcut reuse
							// a running chat activity; onNewIntent then deals with a different
							// peer id.
							Intent intent = new Intent(ctx, ChatActivity.class);
							intent.putExtra("userid", userid);

							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

							// The cached profile photo becomes the shortcut icon when its file
							// exists; otherwise the default no-photo drawable is used.
							if (UI.getProfilePhotoCacheFile(ctx, userid).exists()) {
								Bitmap bit = UI.getProfilePhotoBitmap(ctx, userid, UI.getAppIconSize(ctx), false, true,
										false);
								LeafUtility.createShortcut(ctx, intent, user.name, bit);
							} else {
								LeafUtility.createShortcut(ctx, intent, user.name,
										R.drawable.no_profile_photo);
							}

							rightmenu.hide();
						}
					}));
		}

		// Callers pass true after the menu was first built, so changes show without reopening it.
		if (updateMenu)
			rightmenu.updateMenu(true);
	}

	/**
	 * Shows a toast and returns true while the peer is blocked, so a caller can stop its action.
	 */
	private boolean toastIfBlocked() {
		if (isBlocked) {
			LeafUtility.toast(ctx, R.string.unblock_user_first);
			return true;
		}
		return false;
	}
	
	@Override
	public void performResumedActionIfActive() {
		if (ctx == null)
			return;
		super.performResumedActionIfActive();
		// Chat notifications are cleared and the unread summary is refreshed only while the window
		// is active.
		if (windowActive) {
			NotifyManager.cancel(ctx, "singlechat");
			NotifyManager.cancel(ctx, "multiplechat");
			NotifyManager.notifyUnreadChats(ctx, false);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		F.log("chatactivity onResume");

		if (LeafUtility.methodCalledTwice("ChatActivityOnResume")) {
			return;
		}
		
		// Later resumes only refresh the conversation; the first resume clears notifications two
		// seconds later, once windowActive can be checked.
		if (resumeCount > 1) {
			chatHelper.update_conversation();
			return;
		}
		
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				performResumedActionIfActive();
			}
		}, 2000	);
	}

	@Override
	public void onNotified(String command, JSONObject param) {
		// New-chat notices refresh the conversation only while the window is active.
		if (windowActive) {
			if (command.equals("newchat") && chatHelper != null) {
				chatHelper.update_conversation();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A false result means the base behaviour already handled the back press.
		if (!__onBackPressedBehaviors())
			return;
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		
	}

	@Override
	public void onPause() {
		super.onPause();
		F.log("ChatActivity onPause() finished=" + finished);
		
		// The static reference is kept for a plain pause and cleared only once the activity is
		// finishing.
		if (finished) {
			ChatActivity.instance = null;
		}
		
		// Saved on every pause and escaped for SQL; empty text stores an empty draft, which
		// setupPage treats as none.
		String draft = ((EditText)findViewById(R.id.msgET)).getText().toString();
		DB.getInstance(ctx).executeWithTransaction("UPDATE conversations SET draft = '" + DB.escapeSql(draft) + "' WHERE withuserid = " + userid);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		int _userid = intent.getIntExtra("userid", 0);
		F.log("onNewIntent() _userid=" + _userid);		
		// The peer id and helper are fixed at creation, so a different peer restarts the activity
		// with the new intent; the same id or a missing id leaves the current chat open.
		if (_userid > 0 && _userid != userid) {
			F.log("onNewIntent() start new activity");
			// a different user's chat was requested
			finish();
			this.startActivity(intent);
		}
	}
}
