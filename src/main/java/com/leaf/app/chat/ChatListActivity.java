/*
 * Shows the app's chat and contacts screen, a ViewFlipper with a Chat tab listing conversations, a
 * Contacts tab listing system-created groups and friends, and an overlaid panel for one group's
 * members. Conversations, groups and users are read from the local database with raw SQL, and
 * member rows are built by generateCursorToMemberView for friends, group members and search
 * results alike. Group and search lists load in pages of itemsPerPage rows, and the scroll view's
 * bottom runnable fetches the next page. Typing in the search box starts a SearchTask, which drops
 * its output once the box text no longer matches its keyword. Intent extras and onNewIntent decide
 * which tab or group opens, and showGroupIdOnLoad carries that request until a loader consumes it.
 */
package com.leaf.app.chat;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.leaf.app.adapter.ConversationArrayAdapter;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbConversation;
import com.leaf.app.obj.DbUser;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.obj.SystemAccount;
import com.leaf.app.search.AddFriendActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyListView;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ChatListActivity extends LeafActivity implements OnClickListener {

	/**
	 * Intent int extra; -99 means absent, -1 asks to scroll to the friends list, and a positive
	 * value opens that group's member list.
	 */
	public static final String INTENT_SHOW_GROUP_MEMBERS_INT = "showgroupmember";
	/**
	 * Intent boolean extra that opens the Contacts tab without selecting a group.
	 */
	public static final String INTENT_SHOW_ALL_GROUPS_BOOLEAN = "showallgroup";

	/**
	 * Static handle to the live screen, set in onCreate and cleared in onPause once the activity
	 * is finishing.
	 */
	public static ChatListActivity instance;
	public MyListView chatListView;

	/**
	 * Scroll containers for search results, the contacts tab and one group's members; each scroll
	 * view's bottom runnable drives its own list's paging.
	 */
	private MyScrollView SVSearch, SVContact, SVGroupMember;
	/**
	 * Backs the chat list; refreshList clears and refills this same list object, which was handed
	 * to the adapter in setupPage.
	 */
	private ArrayList<DbConversation> conversationsArray;

	/**
	 * One key per conversation row, used by refreshList to detect whether the list changed since
	 * the last load.
	 */
	private ArrayList<String> conversationsKeyCompareArray;

	/**
	 * Group ids sorted by grouptype while the contacts tab loads; loadGroupMembers and
	 * setupGroupMembersAndGo use them to pick extra rows or to show no members.
	 */
	private ArrayList<Integer> tamanGroupIDs = new ArrayList<Integer>(), countryGroupIDs = new ArrayList<Integer>(),
			publicAllowMemberInviteGroupIDs = new ArrayList<Integer>();

	private ConversationArrayAdapter itemArrayAdapter;
	private ViewFlipper viewflipper;

	/**
	 * showGroupIdOnLoad holds the intent's group request (-99 none, -1 friends, positive group id)
	 * and is set to 0 once handled; currgid is the group whose members are shown, 0 when none, and
	 * also scopes search.
	 */
	private int dp40, dp56, showGroupIdOnLoad, currgid;
	/**
	 * Page size for group member and search queries, set in setupPage.
	 */
	private int itemsPerPage = 0;
	/**
	 * _lastkeyword stops the search watcher from rerunning for unchanged text;
	 * friends_blocked_string is the last friends plus blocked text, used to skip reloading the
	 * friends list.
	 */
	private String _lastkeyword, friends_blocked_string;
	/**
	 * Ensures the delayed network refresh of chats runs only once per activity instance.
	 */
	private boolean refreshedChat = false;

	/**
	 * Lazily loaded maps keyed by user id as a string, used to label member rows and to sort those
	 * accounts first in group lists.
	 */
	private LinkedHashMap<String, SystemAccount> _allguarduids, _allmanagementofficeuids;
	/**
	 * Ids of friends already seen; friend rows whose id is missing get highlighted.
	 */
	private ArrayList<String> seenfriends;

	/**
	 * Declaration order matches the ViewFlipper's child order, since refreshTabUI shows the child
	 * at currtab.ordinal().
	 */
	private enum Tab {
		Chat, Contact, Search
	}

	/**
	 * Null until the first tab click, so the first performClick on either tab passes the same-tab
	 * guard in onClick.
	 */
	private Tab currtab;

	/**
	 * The three tab icons start invisible; refreshTabUI makes them visible when the bottom tab bar
	 * is enabled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		dp40 = LeafUI.convertDpToPx(ctx, 40);
		dp56 = LeafUI.convertDpToPx(ctx, 56);

		setContentView(R.layout.layout_chatlist);

		this.__setSideMenuAndBackBtn(false, true);
		this.__setupWindowTitle(R.string.chat);
		this.__setupTopImageButton(1, R.drawable.extra_button, new OnClickListener() {
			public void onClick(View v) {
				rightmenu.toggle();
			}
		});

		((MyImageView) this.findViewById(R.id.chatimg)).setVisibility(View.INVISIBLE);
		((MyImageView) this.findViewById(R.id.contactimg)).setVisibility(View.INVISIBLE);
		((MyImageView) this.findViewById(R.id.searchimg)).setVisibility(View.INVISIBLE);

		this.__delaySetupPage();
	}

	/**
	 * Syncs the flipper and bottom tab bar with currtab: the bar is hidden entirely by an
	 * app-specific string resource, otherwise contact and search tabs follow DB settings, and the
	 * current tab gets the selected colours and its bottom border.
	 */
	private void refreshTabUI() {

		// Must run before the bar checks, so the right page shows even when the bar is hidden.
		viewflipper.setDisplayedChild(currtab.ordinal());

		// With the bar gone, the flipper's bottom margin is set to 0 so the page fills the space
		// the bar took.
		if ("0".equals(this.getString(R.string.appspecific_show_chatlist_tab))) {
			this.findViewById(R.id.bottomTabRL).setVisibility(View.GONE);
			((FrameLayout.LayoutParams) this.findViewById(R.id.viewFlipper).getLayoutParams()).bottomMargin = 0;
		} else {
			this.findViewById(R.id.bottomTabRL).setVisibility(View.VISIBLE);

			int normalbgColor = this.getResources().getColor(R.color.tabbarItemNormalBgColor);
			int selectbgColor = this.getResources().getColor(R.color.tabbarItemSelectedBgColor);
			int normaltextColor = this.getResources().getColor(R.color.tabbarItemNormalTextColor);
			int selecttextColor = this.getResources().getColor(R.color.tabbarItemSelectedTextColor);

			MyImageView chatImgView, contactImgView, searchImgView;
			chatImgView = (MyImageView) this.findViewById(R.id.chatimg);
			contactImgView = (MyImageView) this.findViewById(R.id.contactimg);
			searchImgView = (MyImageView) this.findViewById(R.id.searchimg);

			// A tab without a tag is set to null here, so its background is not tinted below; its
			// icon is still coloured.
			View chattab = (RelativeLayout) this.findViewById(R.id.chattab);
			if (chattab.getTag() == null) {
				chattab = null;
			}

			View contacttab = (RelativeLayout) this.findViewById(R.id.contacttab);
			if (contacttab.getTag() == null) {
				contacttab = null;
			}

			View searchtab = (RelativeLayout) this.findViewById(R.id.searchtab);
			if (searchtab.getTag() == null) {
				searchtab = null;
			}

			chatImgView.setVisibility(View.VISIBLE);
			contactImgView.setVisibility(View.VISIBLE);
			searchImgView.setVisibility(View.VISIBLE);

			// Starts at three tabs and drops one per hidden tab; for example, with both settings
			// off tabSize becomes 1, the weight sum is 1 and the whole tabs row is hidden.
			int tabSize = 3;
			if (DB.getSettings(ctx, "chatlist_show_member_tab").equals("1")) {
				this.__show(R.id.contacttab);
			} else {
				tabSize--;
				this.__hide(R.id.contacttab);
			}

			if (DB.getSettings(ctx, "chatlist_show_search_tab").equals("1")) {
				this.__show(R.id.searchtab);
			} else {
				tabSize--;
				this.__hide(R.id.searchtab);
			}

			((LinearLayout) this.findViewById(R.id.tabsLL)).setWeightSum(tabSize);
			if (tabSize == 1) {
				this.__hide(R.id.tabsLL);
			}

			View ViewChatFooter_bdr, ViewContantFooter_bdr, ViewSerachFooter_bdr;
			ViewChatFooter_bdr = this.findViewById(R.id.chatbdr);
			ViewContantFooter_bdr = this.findViewById(R.id.contactbdr);
			ViewSerachFooter_bdr = this.findViewById(R.id.searchbdr);

			ViewChatFooter_bdr.setVisibility(View.INVISIBLE);
			ViewContantFooter_bdr.setVisibility(View.INVISIBLE);
			ViewSerachFooter_bdr.setVisibility(View.INVISIBLE);

			// Each tab is coloured independently: the current tab gets the selected text and
			// background colours plus its bottom border, the others the normal colours;
			// filterColor is stored on the image view alongside the applied filter.
			if (currtab != Tab.Chat) {
				LeafUI.setImageViewColorFilter(chatImgView, normaltextColor);
				chatImgView.filterColor = normaltextColor;
				if (chattab != null) {
					chattab.getBackground().setColorFilter(normalbgColor, PorterDuff.Mode.SRC_ATOP);
				}
			} else {
				LeafUI.setImageViewColorFilter(chatImgView, selecttextColor);
				chatImgView.filterColor = selecttextColor;
				ViewChatFooter_bdr.setVisibility(View.VISIBLE);
				if (chattab != null) {
					chattab.getBackground().setColorFilter(selectbgColor, PorterDuff.Mode.SRC_ATOP);
				}
			}

			if (currtab != Tab.Contact) {
				LeafUI.setImageViewColorFilter(contactImgView, normaltextColor);
				contactImgView.filterColor = normaltextColor;
				if (contacttab != null) {
					contacttab.getBackground().setColorFilter(normalbgColor, PorterDuff.Mode.SRC_ATOP);
				}

			} else {
				LeafUI.setImageViewColorFilter(contactImgView, selecttextColor);
				contactImgView.filterColor = selecttextColor;
				ViewContantFooter_bdr.setVisibility(View.VISIBLE);
				if (contacttab != null) {
					contacttab.getBackground().setColorFilter(selectbgColor, PorterDuff.Mode.SRC_ATOP);
				}
			}

			if (currtab != Tab.Search) {
				LeafUI.setImageViewColorFilter(searchImgView, normaltextColor);
				searchImgView.filterColor = normaltextColor;
				if (searchtab != null) {
					searchtab.getBackground().setColorFilter(normalbgColor, PorterDuff.Mode.SRC_ATOP);
				}
			} else {
				LeafUI.setImageViewColorFilter(searchImgView, selecttextColor);
				searchImgView.filterColor = selecttextColor;
				ViewSerachFooter_bdr.setVisibility(View.VISIBLE);
				if (searchtab != null) {
					searchtab.getBackground().setColorFilter(selectbgColor, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}

	/**
	 * Loads guard house accounts from DB on the first call and caches them; fromInternet only
	 * affects that first load, later calls return the cached map.
	 */
	public LinkedHashMap<String, SystemAccount> getAllguarduids(boolean fromInternet) {
		if (_allguarduids == null) {
			_allguarduids = DB.getGuardHouseUserIds(ctx, 0, fromInternet);
		}
		return _allguarduids;
	}

	/**
	 * Same caching as getAllguarduids, for management office accounts.
	 */
	public LinkedHashMap<String, SystemAccount> getAllmanagementofficeuids(boolean fromInternet) {
		if (_allmanagementofficeuids == null) {
			_allmanagementofficeuids = DB.getManagementUserIds(ctx, 0, fromInternet);
		}
		return _allmanagementofficeuids;
	}

	/**
	 * Builds the list adapter, scroll views, tab icons and right side menu, wires the tabs, then
	 * picks the starting tab from the intent and installs the search box watcher.
	 */
	@Override
	protected void setupPage() {

		// Page size used by group member and search paging.
		itemsPerPage = UI.getItemsPerPage(ctx, 45);

		conversationsArray = new ArrayList<DbConversation>();
		conversationsKeyCompareArray = new ArrayList<String>();
		// The adapter gets conversationsArray itself, which refreshList later updates in place.
		itemArrayAdapter = new ConversationArrayAdapter(ctx, R.layout.infl_text_thumbnail_view, conversationsArray);
		itemArrayAdapter.setChatListActivity(this);

		chatListView = (MyListView) this.findViewById(R.id.chatListView);
		chatListView.setAdapter(this.itemArrayAdapter);

		(SVSearch = (MyScrollView) this.findViewById(R.id.SV_Search)).setHideNonVisibleImages(true);
		(SVGroupMember = (MyScrollView) this.findViewById(R.id.SV_GroupMember)).setHideNonVisibleImages(true);
		(SVContact = (MyScrollView) this.findViewById(R.id.SV_Contact)).setHideNonVisibleImages(true);

		((MyImageView) this.findViewById(R.id.chatimg)).setupResourcePhoto(R.drawable.icon_chat, dp40, dp40, false);
		((MyImageView) this.findViewById(R.id.contactimg)).setupResourcePhoto(R.drawable.icon_friend, dp40, dp40, false);
		((MyImageView) this.findViewById(R.id.searchimg)).setupResourcePhoto(R.drawable.icon_search_gray, dp40, dp40,
				false);

		// Menu actions: new chat switches to the contacts tab so a user can be picked, mark all as
		// read updates the chats table directly, and delete all goes through the API; the last two
		// refresh the list afterwards.
		rightmenu = new RightSideMenu(1, this);
		rightmenu.addItem(new RightSideMenuItem(this.getString(R.string.newchat), R.drawable.icon_add_fat,
				new OnClickListener() {
					public void onClick(View v3) {
						rightmenu.hide();
						LeafUtility.toast(ctx, R.string.select_user);
						findViewById(R.id.contacttab).performClick();
					}
				}));
		// The shortcut item is added only outside SDK mode.
		if (!LeafAppSDKManager.getIsSdkMode())
			rightmenu.addItem(new RightSideMenuItem(this.getString(R.string.create_shortcut), R.drawable.icon_shortcut,
					new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(ctx, ChatListActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							LeafUtility.createShortcut(ctx, intent, getString(R.string.free_call),
									R.drawable.icon_phone_green);
							rightmenu.hide();
						}
					}));

		rightmenu.addItem(new RightSideMenuItem(this.getString(R.string.mark_all_as_read), R.drawable.icon_tick,
				new OnClickListener() {
					public void onClick(View v2) {
						DB.getInstance(ctx).executeWithTransaction("UPDATE chats SET read = 1 WHERE read = 0");
						refreshList();

						rightmenu.hide();
					}
				}));

		rightmenu.addItem(new RightSideMenuItem(this.getString(R.string.delete_all_chats), R.drawable.x_thin,
				new OnClickListener() {
					public void onClick(View v3) {
						rightmenu.hide();
						API.deleteAllConversations(ctx, new Runnable() {
							public void run() {
								refreshList();
							}
						});
					}
				}));

		rightmenu.updateMenu();

		viewflipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);

		this.findViewById(R.id.chattab).setOnClickListener(this);
		this.findViewById(R.id.contacttab).setOnClickListener(this);
		this.findViewById(R.id.searchtab).setOnClickListener(this);

		// Stores the extra in showGroupIdOnLoad; any value other than -99 opens Contacts, where
		// load_contacts_tab and reload_friends act on it.
		if ((showGroupIdOnLoad = this.getIntent().getIntExtra(INTENT_SHOW_GROUP_MEMBERS_INT, -99)) != -99) {
			this.findViewById(R.id.contacttab).performClick();
		} else if (this.getIntent().getBooleanExtra(INTENT_SHOW_ALL_GROUPS_BOOLEAN, false)) {
			this.findViewById(R.id.contacttab).performClick();
		} else {
			this.findViewById(R.id.chattab).performClick();
		}

		// Clearing the text empties the search box, which makes the watcher below hide the search
		// panel.
		this.findViewById(R.id.clearbtn).setOnClickListener(this);
		((EditText) this.findViewById(R.id.searchET)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				String keyword = s.toString();

				// afterTextChanged can fire for the same text more than once; repeating a keyword
				// starts no new search.
				if (_lastkeyword != null && _lastkeyword.equals(keyword)) {
					return;
				}
				_lastkeyword = keyword;

				if (keyword.length() == 0) {
					findViewById(R.id.clearbtn).setVisibility(View.GONE);
					SVSearch.setVisibility(View.GONE);
				} else {
					findViewById(R.id.clearbtn).setVisibility(View.VISIBLE);
					SVSearch.setVisibility(View.VISIBLE);

					// Each change starts a first-page SearchTask; when F.api11above() holds it
					// goes on the thread pool executor, otherwise execute() is used, and a task
					// whose keyword no longer matches the box ignores its results.
					SearchTask search = new SearchTask(keyword, 1);
					if (F.api11above()) {
						search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					} else {
						search.execute(new Void[] {});
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	/**
	 * Shows the locally stored chats at once, then after one second fetches new chats through the
	 * API and reloads the list when the fetch callback runs.
	 */
	private void loadAndRefreshChatOnce() {
		// fetch new chats when this page (chatlist) is loaded
		if (refreshedChat) {
			return;
		}
		refreshedChat = true;

		this.refreshList();

		handler.postDelayed(new Runnable() {
			public void run() {
				__showWindowTitleLoading(true);
				API.refreshChatAsync(ctx, new Runnable() {
					public void run() {
						__showWindowTitleLoading(false);
						refreshList();
					}
				});
			}
		}, 1000);
	}

	/**
	 * Set once the groups section has been built, so revisiting the tab only checks whether
	 * friends changed.
	 */
	boolean loadedcontact = false;

	/**
	 * Builds the contacts tab on the first visit: an optional suggested-friends row, one row per
	 * system-created group, then the friends list; groups are sorted into the taman, country and
	 * public-invite id lists on this pass.
	 */
	private void load_contacts_tab() {
		if (loadedcontact) {
			this.reload_friends_if_needed();
			return;
		}
		loadedcontact = true;

		LinearLayout groupcontent = (LinearLayout) this.findViewById(R.id.groupContent);

		// The request count comes from splitting Settings.friendrequests, and it appears as the
		// suggested row's subtitle only when above zero.
		ArrayList<String> friendrequestarr = F.splitStringToArrayList(Settings.friendrequests);
		int friendrequestcnt = friendrequestarr.size();

		if (DB.getSettings(ctx, "memberlist_show_suggested_friend").equals("1")) {
			TextAndThumbnailView tt = new TextAndThumbnailView(ctx, groupcontent);
			if (friendrequestcnt > 0) {
				tt.setText(this.getString(R.string.suggested_friends),
						friendrequestcnt + " " + this.getString(R.string.friend_request), null);
			} else {
				tt.setCenterText(R.string.suggested_friends);
			}
			tt.getLeftImageView().setupResourcePhoto(R.drawable.friends);
			tt.getLeftImageView().checkScrollViewPositionBeforeFirstRegen(SVContact);

			tt.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
			tt.getRightImageView().setImageAlpha(110);

			tt.setBorderBtm(true);
			tt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					F.openActivity(ctx, AddFriendActivity.class);
				}
			});
			groupcontent.addView(tt.toView());
		}

		View lastgroup = null;
		DB db = DB.getInstance(ctx);

		try {
			// Groups are read in a transaction that is ended in finally, so a failing query still
			// releases it.
			db.beginTransaction(false);

			// GROUPS
			__addDarkGrayTitleTextView(groupcontent, R.string.groups);

			// Only system-created groups are listed; an empty result shows a "none at the moment"
			// line instead.
			Cursor tempcursor2 = db.rawQuery("SELECT * FROM groups WHERE issystemcreated = 1");
			if (tempcursor2.getCount() > 0) {
				tempcursor2.moveToFirst();
				while (tempcursor2.isAfterLast() == false) {
					int gid = tempcursor2.getInt(tempcursor2.getColumnIndex("groupid"));
					String grouptype = tempcursor2.getString(tempcursor2.getColumnIndex("grouptype"));

					// Public groups count as inviteable only when member_invite_enabled is the
					// string "1".
					if (grouptype.equals("taman")) {
						tamanGroupIDs.add(gid);
					} else if (grouptype.equals("country")) {
						countryGroupIDs.add(gid);
					} else if (grouptype.equals("public")) {
						if (tempcursor2.getString(tempcursor2.getColumnIndex("member_invite_enabled")).equals("1")) {
							publicAllowMemberInviteGroupIDs.add(gid);
						}
					}

					final int _gid = gid;
					final String title = tempcursor2.getString(tempcursor2.getColumnIndex("groupname"));

					TextAndThumbnailView tt = new TextAndThumbnailView(ctx, groupcontent);
					tt.getLeftImageView().setupGroupPhoto(gid);
					tt.getLeftImageView().checkScrollViewPositionBeforeFirstRegen(SVContact);

					tt.setCenterText(title);

					tt.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
					tt.getRightImageView().setImageAlpha(110);

					tt.setBorderBtm(true);
					tt.setOnClickListener(new OnClickListener() {
						public void onClick(View v6) {
							setupGroupMembersAndGo(_gid, title);
						}
					});
					View ttView = tt.toView();
					// Remembers the row of the group requested by the intent so it can be opened
					// after the list is built.
					if (showGroupIdOnLoad > 0 && showGroupIdOnLoad == _gid) {
						lastgroup = ttView;
					}
					groupcontent.addView(ttView);

					tempcursor2.moveToNext();
				}
			} else {
				__addNoneAtTheMomentTextView(groupcontent);
			}
			tempcursor2.close();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// The click runs after the transaction ends and opens that group's members;
		// showGroupIdOnLoad is then set to 0 so the request is not repeated.
		if (lastgroup != null) {
			lastgroup.performClick();
			showGroupIdOnLoad = 0;
		}

		reload_friends_if_needed();
	}

	/**
	 * Uses the friends string concatenated with the blocked string as a change check; the list is
	 * rebuilt only when that text differs from the last build.
	 */
	public void reload_friends_if_needed() {
		if ((Settings.friends + Settings.blocked).equals(friends_blocked_string)) {
			return;
		}
		friends_blocked_string = Settings.friends + Settings.blocked;
		this.reload_friends();
	}

	/**
	 * Rebuilds the friends section on the UI thread, ordering friends by their position in
	 * Settings.friends, leaving out blocked users and highlighting friends not yet seen.
	 */
	private void reload_friends() {
		seenfriends = LeafUtility.splitStringToArrayList(DB.getSettings(ctx, "seenfriends"));
		// With no saved seen list, every current friend is saved as seen, so only friends added
		// later are highlighted.
		if (seenfriends.size() == 0 && Settings.friends.length() > 0) {
			seenfriends = LeafUtility.splitStringToArrayList(Settings.friends);
			DB.saveMySettings(ctx, "seenfriends", Settings.friends);
		}

		this.__runOnUiThreadNoBlocking(new Runnable() {
			public void run() {
				final LinearLayout friendcontent = (LinearLayout) findViewById(R.id.friendContent);
				// Returns early if the friends container is not in the current layout.
				if (friendcontent == null) {
					return;
				}
				friendcontent.removeAllViews();

				if (Settings.friends.length() > 0) {
					__addDarkGrayTitleTextView(friendcontent, R.string.friends);

					DB db = DB.getInstance(ctx);

					try {
						db.beginTransaction(false);

						// Builds a rank per id in reverse list order; for friends "5,9,12" it
						// yields WHEN 5 THEN 2 WHEN 9 THEN 1 WHEN 12 THEN 0, so the last listed
						// friend sorts first.
						String idStringArrays[] = Settings.friends.split(",");
						String orderby = "ORDER BY CASE userid ";
						for (int i = 0; i < idStringArrays.length; i++) {
							orderby += "WHEN " + idStringArrays[i] + " THEN " + (idStringArrays.length - 1 - i) + " ";
						}
						orderby += "END ";

						// With blocked users, the ORDER BY follows a NOT IN filter; otherwise the
						// ORDER BY alone follows the IN clause.
						String where = "";

						if (Settings.blocked.length() > 0) {
							where += "AND NOT userid IN (" + Settings.blocked + ") " + orderby;
						} else {
							where = orderby;
						}

						Cursor tempcursor3 = db.rawQuery(
								"SELECT * FROM users WHERE userid IN (" + Settings.friends + ") " + where);
						if (tempcursor3.getCount() > 0) {
							tempcursor3.moveToFirst();
							while (tempcursor3.isAfterLast() == false) {

								View loopView = generateCursorToMemberView(friendcontent, dp56, tempcursor3, SVContact,
										-1);

								friendcontent.addView(loopView);

								tempcursor3.moveToNext();
							}
						}
						tempcursor3.close();

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				// Marks all friends as seen the first time the friends section scrolls into view,
				// then removes the listener.
				SVContact.setScrollChangeListener(new MyScrollView.ScrollChangeListener() {
					public void scrollChanged(int l, int t) {
						// True once the section's top is 50 px inside the viewport; with top 1200
						// and viewport height 800 it fires at scroll offset 450.
						if (t >= friendcontent.getTop() - SVContact.getHeight() + 50) {
							DB.saveMySettings(ctx, "seenfriends", Settings.friends);
							SVContact.setScrollChangeListener(null);
						}
					}
				});

				// A -1 request scrolls to the friends section after 400 ms, when there are
				// friends, and is then set to 0.
				if (showGroupIdOnLoad == -1) {
					if (Settings.friends.length() > 0) {
						friendcontent.postDelayed(new Runnable() {
							public void run() {
								SVContact.scrollToView(friendcontent);
							}
						}, 400);
					}
					showGroupIdOnLoad = 0;
				}
			}
		});
	}

	/**
	 * Turns the cursor's current users row into a clickable member row tagged with the user id;
	 * gid -1 marks the friends list, the only place the unseen highlight applies.
	 */
	private View generateCursorToMemberView(ViewGroup p, final int dp56, final Cursor tempcursor3,
			MyScrollView scrollview, final int gid) {

		final int _userid = tempcursor3.getInt(tempcursor3.getColumnIndex("userid"));
		String introtext = "";
		// extra_info is read only when the query returned that column, since getColumnIndex gives
		// -1 otherwise.
		int introtextColumnIndex = tempcursor3.getColumnIndex("extra_info");
		if (introtextColumnIndex >= 0) {
			introtext = tempcursor3.getString(introtextColumnIndex);
		}
		String contact_name = tempcursor3.getString(tempcursor3.getColumnIndex("contact_name"));
		String display_name = tempcursor3.getString(tempcursor3.getColumnIndex("name"));

		// An empty contact_name falls back to the user's name column.
		contact_name = contact_name.length() > 0 ? contact_name : display_name;

		TextAndThumbnailView tt = new TextAndThumbnailView(ctx, p);
		tt.getLeftImageView().setupProfilePhoto(_userid);
		tt.getLeftImageView().checkScrollViewPositionBeforeFirstRegen(scrollview);
		tt.setTag(_userid);
		tt.setBorderBtm(true);
		tt.setOnClickListener(this);

		// Without intro text, guard house and management office accounts get a role label from the
		// cached maps, and a row with no intro shows centred text only.
		if (introtext.length() <= 0) {
			if (getAllguarduids(false).containsKey("" + _userid)) {
				introtext = this.getString(R.string.guard_house);
			} else if (getAllmanagementofficeuids(false).containsKey("" + _userid)) {
				introtext = this.getString(R.string.management_office);
			}
		}

		if (introtext.length() == 0) {
			tt.setCenterText(contact_name.trim());
		} else {
			tt.setText(contact_name.trim(), introtext, null);
		}

		View loopView = tt.toView();
		// Highlights the row in a fixed colour when the user is not in seenfriends.
		if (gid == -1 && seenfriends != null && !seenfriends.contains("" + _userid)) {
			loopView.setBackgroundColor(Color.parseColor("#DFEFF2"));
		}

		return loopView;
	}

	/**
	 * Opens the member panel for a group: sets the title and currgid, scrolls to the top and, if a
	 * different group was shown before, clears the panel and loads the first page.
	 */
	private void setupGroupMembersAndGo(final int gid, String title) {
		this.__updateWindowTitle(title);

		currgid = gid;
		LinearLayout membercontent = (LinearLayout) this.findViewById(R.id.memberContent);
		SVGroupMember.setVisibility(View.VISIBLE);

		SVGroupMember.post(new Runnable() {
			public void run() {
				SVGroupMember.fullScroll(MyScrollView.FOCUS_UP);
			}
		});

		// The panel's tag holds the shown group id; reopening the same group keeps its rows and
		// scroll paging.
		if (membercontent.getTag() != null && membercontent.getTag().toString().equals("" + gid)) {
			// already in this group, do nothing
			return;
		}
		membercontent.setTag(gid);

		membercontent.removeAllViews();

		// Country groups show an empty member list.
		if (countryGroupIDs != null && countryGroupIDs.contains(gid)) {
			return;
		}

		// Reaching the bottom disables the runnable and loads the next page; loadGroupMembers
		// enables it again when done.
		SVGroupMember.setAlmostScrolledBottomRunnable(new Runnable() {
			public void run() {
				SVGroupMember.setScrolledBottomRunnableEnabled(false);
				loadGroupMembers(gid);
			}
		});

		// Paging restarts at page 0 for the new group.
		currGroupMemberPage = 0;
		loadGroupMembers(gid);
	}

	int currGroupMemberPage = 0;

	/**
	 * Appends one page of a group's members, skipping the current user and the group's private
	 * users, with management offices first, then guard houses, then everyone by lowercase name; on
	 * the first page it also adds rows at the top for feedback, intercom or inviting friends.
	 */
	private void loadGroupMembers(final int gid) {
		final LinearLayout membercontent = (LinearLayout) this.findViewById(R.id.memberContent);
		__removeLoadMoreTextView(membercontent);

		// True only on the first page, when the panel is still empty after the load-more row was
		// removed.
		boolean showSpecialItems = membercontent.getChildCount() == 0;

		DB db = DB.getInstance(ctx);
		try {
			db.beginTransaction(false);

			// Private users of the group are excluded from both the page query and the next-page
			// count.
			ArrayList<String> privateuidsarr = DB.getPrivateUserIds(ctx, gid, false);
			String privateuidwhere = "";

			if (privateuidsarr.size() > 0) {
				privateuidwhere = " AND NOT u.userid IN (" + LeafUtility.joinList(privateuidsarr) + ") ";
			}

			String tempOrderStr1 = "";
			int orderIndex = 0;

			// Gives each special account a rank; with two offices and one guard house, they get 0,
			// 1 and 2 and all others ELSE 3, before the name order.
			LinkedHashMap<String, SystemAccount> managementOffices = getAllmanagementofficeuids(false);
			if (managementOffices.size() > 0) {
				Iterator<String> i = managementOffices.keySet().iterator();
				while (i.hasNext()) {
					tempOrderStr1 += " WHEN " + i.next() + " THEN " + orderIndex + " ";
					orderIndex++;
				}
			}

			LinkedHashMap<String, SystemAccount> guardHouses = getAllguarduids(false);
			if (guardHouses.size() > 0) {
				Iterator<String> i = guardHouses.keySet().iterator();
				while (i.hasNext()) {
					tempOrderStr1 += " WHEN " + i.next() + " THEN " + orderIndex + " ";
					orderIndex++;
				}
			}

			if (tempOrderStr1.length() > 0) {
				tempOrderStr1 += " ELSE " + orderIndex + " ";
				tempOrderStr1 = " CASE u.userid " + tempOrderStr1 + " END, ";
			}

			// LIMIT offset is currGroupMemberPage times itemsPerPage; with 20 per page, page 0
			// reads rows 0 to 19.
			Cursor tempcursor3 = db
					.rawQuery("SELECT u.*, gu.* FROM users u, groupusers gu WHERE u.userid = gu.userid AND u.userid <> "
							+ Settings.userid + " AND gu.groupid = " + gid + " " + privateuidwhere + " ORDER BY "
							+ tempOrderStr1 + " LOWER(u.name) ASC LIMIT " + (currGroupMemberPage * itemsPerPage) + ", "
							+ itemsPerPage);

			if (tempcursor3.getCount() > 0) {
				tempcursor3.moveToFirst();
				while (tempcursor3.isAfterLast() == false) {

					View loopView = generateCursorToMemberView(membercontent, dp56, tempcursor3, SVGroupMember, gid);

					membercontent.addView(loopView);

					tempcursor3.moveToNext();
				}
			}
			tempcursor3.close();

			// The page counter moves on before counting, so the count query checks the next page,
			// for example LIMIT 20, 20.
			currGroupMemberPage++;
			// count the members on the next page to decide whether "load more" is shown
			tempcursor3 = db.rawQuery(
					"SELECT COUNT(*) FROM (SELECT u.userid FROM users u WHERE u.userid <> " + Settings.userid
							+ " AND u.userid IN (SELECT userid FROM groupusers WHERE groupid = " + gid + ") "
							+ privateuidwhere + " ORDER BY " + tempOrderStr1 + " LOWER(u.name) ASC LIMIT "
							+ (currGroupMemberPage * itemsPerPage) + ", " + itemsPerPage + ")");
			// COUNT over the limited subquery gives how many members the next page holds, at most
			// itemsPerPage; any above zero adds a load-more row.
			if (tempcursor3.getCount() > 0) {
				tempcursor3.moveToFirst();
				int rowcount = tempcursor3.getInt(0);
				if (rowcount > 0) {
					__addLoadMoreTextView(membercontent);
				}
			}
			tempcursor3.close();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Re-enables the bottom runnable that setupGroupMembersAndGo's runnable disabled before
		// loading.
		SVGroupMember.setScrolledBottomRunnableEnabled(true);
		if (!showSpecialItems) {
			return;
		}

		// A feedback row is added only for one specific application package with a DB setting on.
		String packagename = ctx.getPackageName();
		if (packagename.equals("com.leaf.mywhoopiecommunity")
				&& DB.getSettings(ctx, "memberlist_show_whoopie_feedback").equals("1")) {
			TextAndThumbnailView tt = new TextAndThumbnailView(ctx, membercontent);
			tt.setText("Acme Customer Service", this.getString(R.string.feedback_enquiry), null);
			tt.getLeftImageView().setupResourcePhoto(R.drawable.icon_whoopie);
			tt.setTopRightMiniText("");
			tt.setOnClickListener(new OnClickListener() {
				public void onClick(View v4) {
					F.openWriteFeedbackActivity(ctx, gid, "whoopie");
				}
			});
			tt.setBorderBtm(true);
			membercontent.addView(tt.toView(), 0);
		}

		// Each special row is inserted at index 0, so the later one ends on top: invite friends,
		// then intercom, then feedback.
		if (tamanGroupIDs != null && tamanGroupIDs.contains(gid)) {

			TextAndThumbnailView interComView = new TextAndThumbnailView(ctx, membercontent);
			interComView.getLeftImageView().setupGroupPhoto(currgid);

			interComView.getRightImageView().setupResourcePhoto(R.drawable.icon_phone);
			interComView.getRightImageView().setImageAlpha(200);
			int dpp8 = LeafUI.convertDpToPx(ctx, 8);
			interComView.getRightImageView().setPadding(dpp8, dpp8, dpp8, dpp8);

			interComView.setCenterText(R.string.intercom);
			interComView.setBorderBtm(true);
			interComView.setOnClickListener(new OnClickListener() {
				public void onClick(View v5) {
					UI.showIntercomPopup(ctx, gid);
				}
			});
			View interCom = interComView.toView();
			// The row's bottom border is made four times taller to set it apart from the member
			// rows.
			interCom.findViewById(R.id.borderbtm).getLayoutParams().height *= 4;

			membercontent.addView(interCom, 0);
		}

		if (publicAllowMemberInviteGroupIDs != null && publicAllowMemberInviteGroupIDs.contains(gid)) {

			// Collects the group's current member ids from a comma-joined query result and passes
			// them to the friend picker.
			ArrayList<Integer> existingFriendIDs = new ArrayList<Integer>();
			String userIdStrings = DB.getInstance(ctx)
					.queryDBFor1Item("SELECT group_concat(userid, ',') FROM groupusers WHERE groupid = " + gid);
			for (String userid : LeafUtility.splitStringToArrayList(userIdStrings)) {
				existingFriendIDs.add(LeafUtility.parseIntOrZero(userid));
			}

			TextAndThumbnailView inviteFriendsView = new TextAndThumbnailView(ctx, membercontent);
			inviteFriendsView.getRightImageView().setupResourcePhoto(R.drawable.icon_add_round);
			int dpp13 = LeafUI.convertDpToPx(ctx, 13);
			inviteFriendsView.getRightImageView().setPadding(dpp13, dpp13, dpp13, dpp13);

			inviteFriendsView.setCenterText(R.string.invite_friends);
			inviteFriendsView.setBorderBtm(true);
			inviteFriendsView.setOnClickListener(new OnClickListener() {
				public void onClick(View v6) {
					UI.selectFromFriends(ctx, new UI.FriendSelected() {
						public void onSubmitted(ArrayList<DbUser> friends) {
							// Submitting with nobody selected does nothing.
							if (friends.size() > 0) {
								ArrayList<String> userids = new ArrayList<String>();
								for (DbUser u : friends) {
									userids.add(u.userid + "");
								}

								__showLoadingIndicator(false);

								// The request uses currgid, the group shown at submit time, and a
								// comma-joined id list.
								String data = "groupid=" + currgid + "&userids=" + LeafUtility.joinList(userids);
								API.postAsync(ctx, "groups/invite-friends.php", data, new API.APIResponseHandler() {
									public void processResponse(API.APIResponse response) {
										__hideLoadingIndicator();

										if (response.ok()) {
											// approval_needed counts as true when missing; only
											// when it is false is the group synced after 500 ms,
											// and both branches show the same message.
											if (!response.obj.optBoolean("approval_needed", true)) {
												LeafUI.showMessageBox(ctx, R.string.success, R.string.request_sent,
														null);

												__syncGroup(500);
											} else {
												LeafUI.showMessageBox(ctx, R.string.success, R.string.request_sent,
														null);
											}
										} else {
											response.toastError(ctx);
										}
									}
								});
							}
						}

						public void onSelected(DbUser obj) {
						}
					}, ChatListActivity.this.getString(R.string.invite), existingFriendIDs);
				}
			});
			View inviteFriendsViewWrapper = inviteFriendsView.toView();
			inviteFriendsViewWrapper.findViewById(R.id.borderbtm).getLayoutParams().height *= 4;

			membercontent.addView(inviteFriendsViewWrapper, 0);
		}
	}

	/**
	 * Closes the member panel and sets currgid to 0, which removes the group filter from search
	 * and passes 0 to the user options popup.
	 */
	private void hideMemberContent() {
		SVGroupMember.setVisibility(View.GONE);

		this.__updateWindowTitle(this.getString(R.string.contacts));
		currgid = 0;
	}

	/**
	 * Cancels two fixed notification ids; after the earliest resumes, counted by resumeCount, it
	 * also reloads chats and, on the Contacts tab, friends when they changed.
	 */
	public void onResume() {
		super.onResume();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(914076576);
		mNotificationManager.cancel(256225640);

		if (resumeCount > 1) {
			this.__showWindowTitleLoading(false);
			this.refreshList();

			if (currtab == Tab.Contact) {
				this.reload_friends_if_needed();
			}
		}
	}

	/**
	 * Reloads conversations from the database and calls notifyDataSetChanged only when the count
	 * or the combined keys changed.
	 */
	public void refreshList() {
		ArrayList<DbConversation> conversationsArray_new = new ArrayList<DbConversation>();
		ArrayList<String> conversationsKeyCompareArray_new = new ArrayList<String>();

		DB db = DB.getInstance(ctx);
		boolean should_update = false;

		try {
			db.beginTransaction(false);

			// One specific application package, with a DB setting on, gets a customer feedback
			// entry placed before every conversation.
			String packagename = ctx.getPackageName();
			if (packagename.equals("com.leaf.mywhoopiecommunity")
					&& DB.getSettings(ctx, "chatlist_show_whoopie_feedback", false).equals("1")) {

				// customer feedback entry
				DbConversation c = new DbConversation();
				c.isWhoopieCustomerFeedback = true;
				conversationsArray_new.add(c);
				conversationsKeyCompareArray_new.add("whoopiecust");
			}

			int conversationCount = 0;
			// Each conversation is joined to its last chat and the other user, chats with the
			// current user are skipped, and the newest last chat comes first.
			Cursor tempcursor2 = db.rawQuery(
					"SELECT * FROM conversations AS cv, chats AS c, users AS u WHERE c.single_withuserid = u.userid AND c.single_withuserid <> '"
							+ Settings.userid + "' AND c.chatid = cv.lastchatid ORDER BY cv.lastchatid DESC");
			tempcursor2.moveToFirst();
			while (tempcursor2.isAfterLast() == false) {
				DbConversation c = new DbConversation(ctx, tempcursor2);
				conversationCount++;
				conversationsArray_new.add(c);
				// Key per row is withuserid, lastchatid and unreadcnt joined as text; user 7, chat
				// 120 and 3 unread give "71203", so new messages or read state change it.
				conversationsKeyCompareArray_new.add(c.withuserid + "" + c.lastchatid + "" + c.unreadcnt);

				tempcursor2.moveToNext();
			}
			tempcursor2.close();

			// With no conversations, the mark-all-read and delete-all items are removed from the
			// menu.
			if (conversationCount == 0 && rightmenu != null) {
				rightmenu.removeItem(this.getString(R.string.mark_all_as_read));
				rightmenu.removeItem(this.getString(R.string.delete_all_chats));
				rightmenu.updateMenu();
			}

			// Replaces the contents of the existing list rather than the list object, and keeps
			// the new keys for the next comparison.
			if (conversationsArray_new.size() != conversationsArray.size()
					|| !this.calculateHash(conversationsKeyCompareArray_new)
							.equals(this.calculateHash(conversationsKeyCompareArray))) {
				conversationsArray.clear();
				conversationsArray.addAll(conversationsArray_new);
				conversationsKeyCompareArray = conversationsKeyCompareArray_new;
				should_update = true;
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		if (should_update) {
			// List of chats has changed, UI needs refreshing.
			itemArrayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Joins the strings in order with no separator, for example ["71203", "8995"] gives
	 * "712038995"; null gives an empty string.
	 */
	private String calculateHash(ArrayList<String> arr) {
		StringBuilder str = new StringBuilder();
		if (arr != null) {
			for (int i = 0; i < arr.size(); i++) {
				str.append(arr.get(i));
			}
		}
		return str.toString();
	}

	/**
	 * Always hides the title spinner, and reloads the list only for a "newchat" action while
	 * windowActive is true.
	 */
	public void onNotified(final String action, JSONObject actionObj) {
		this.__showWindowTitleLoading(false);
		if (windowActive && action.equals("newchat")) {
			this.refreshList();
		}
	}

	/**
	 * Steps back one level at a time: member panel, then search, then the Chat tab, before
	 * leaving; any showGroupIdOnLoad other than -99, including the 0 it is set to after handling,
	 * makes back leave at once.
	 */
	public void onBackPressed() {
		if (!this.__onBackPressedBehaviors()) {
			return;
		}

		if (showGroupIdOnLoad != -99) {
			super.onBackPressed();
		} else if (SVGroupMember.getVisibility() == View.VISIBLE) {
			hideMemberContent();
		} else if (SVSearch.getVisibility() == View.VISIBLE) {
			this.findViewById(R.id.clearbtn).performClick();
		} else if (currtab != Tab.Chat) {
			this.findViewById(R.id.chattab).performClick();
		} else {
			super.onBackPressed();
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * finished comes from LeafActivity; clearing instance only when it is true keeps the handle
	 * while the screen is merely paused.
	 */
	public void onPause() {
		super.onPause();
		if (finished) {
			instance = null;
		}
	}

	/**
	 * Dispatches clicks by view id for the tabs and clear button; any other view with a tag is a
	 * member row whose tag holds the user id.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.chattab) {
			if (currtab == Tab.Chat) {
				return;
			}
			currtab = Tab.Chat;

			this.__updateWindowTitle(this.getString(R.string.chat));
			this.findViewById(R.id.searchRL).setVisibility(View.GONE);
			this.__showTopImageButton(1, true);
			this.refreshTabUI();

			this.loadAndRefreshChatOnce();
		} else if (v.getId() == R.id.contacttab) {
			if (currtab == Tab.Contact) {
				return;
			}

			currtab = Tab.Contact;
			this.__updateWindowTitle(this.getString(R.string.contacts));
			this.findViewById(R.id.searchRL).setVisibility(View.VISIBLE);
			this.__showTopImageButton(1, false);
			this.refreshTabUI();

			this.__runOnUiThreadNoBlocking(new Runnable() {
				public void run() {
					load_contacts_tab();
				}
			});
		} else if (v.getId() == R.id.searchtab) {
			F.openActivity(ctx, AddFriendActivity.class);
		} else if (v.getId() == R.id.clearbtn) {
			((EditText) this.findViewById(R.id.searchET)).setText("");
		} else if (v.getTag() != null) {

			// parseIntOrZero yields 0 for a non-numeric tag, so such views open nothing.
			int _userid = LeafUtility.parseIntOrZero(v.getTag().toString());
			if (_userid > 0) {
				UI.showUserOptionsPopup(ctx, _userid, currgid, true);
			}
		}
	}

	protected void onNewIntent(Intent intent) {
		setIntent(intent);

		// Overwrites the pending group request; a missing extra gives -99.
		showGroupIdOnLoad = intent.getIntExtra(INTENT_SHOW_GROUP_MEMBERS_INT, -99);

		// A friends request reloads friends on the Contacts tab, otherwise clicking the tab loads
		// it.
		if (showGroupIdOnLoad == -1) {

			if (currtab == Tab.Contact) {
				this.reload_friends_if_needed();
			} else {
				this.findViewById(R.id.contacttab).performClick();
			}
		} else if (showGroupIdOnLoad != -99) {
			this.findViewById(R.id.contacttab).performClick();
		}

		if (intent.getBooleanExtra(INTENT_SHOW_ALL_GROUPS_BOOLEAN, false)) {
			this.findViewById(R.id.contacttab).performClick();
		}
	}

	/**
	 * Runs one page of the member search: onPreExecute clears or trims the results, doInBackground
	 * queries and sends rows through publishProgress, and each UI step first checks that the
	 * search box still holds keyword.
	 */
	private class SearchTask extends AsyncTask<Void, Object, Void> {
		boolean shouldExecute = true;
		String keyword;

		LinearLayout searchContent;
		int page;

		public SearchTask(String keyword, int page) {
			this.keyword = keyword;
			this.page = page;

			searchContent = (LinearLayout) findViewById(R.id.searchContent);
		}

		/**
		 * A keyword that no longer matches the box sets shouldExecute false, so doInBackground
		 * does nothing.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!keyword.equals(((EditText) findViewById(R.id.searchET)).getText().toString())) {
				shouldExecute = false;
				return;
			}

			// Page 1 starts a fresh list; later pages only remove the previous load-more row.
			if (page == 1) {
				searchContent.removeAllViews();
			} else {
				this.publishProgress("removeloadmore");
			}
		}

		/**
		 * Builds the search SQL, publishes one view per row of the requested page or "noresult",
		 * then probes the next page to set up "nextpage" and the scroll-bottom runnable.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (!shouldExecute) {
				return null;
			}

			if (keyword.length() > 0) {

				DB db = DB.getInstance(ctx);
				try {
					db.beginTransaction(false);

					// Private users of currgid are excluded; with no group shown currgid is 0.
					ArrayList<String> privateuidsarr = DB.getPrivateUserIds(ctx, currgid, false);
					String privateuidwhere = "";

					if (privateuidsarr.size() > 0) {
						privateuidwhere = " AND NOT gu.userid IN (" + LeafUtility.joinList(privateuidsarr) + ") ";
					}

					String order = "ORDER BY ";

					// Friends sort before other users, then by lowercase name.
					if (Settings.friends.length() > 0) {
						order += "CASE WHEN u.userid IN (" + Settings.friends + ") THEN 1 ELSE 2 END, ";
					}

					order += "LOWER(name) ASC";

					String additionalemailsearch = "";
					// Email columns are searched only when the keyword contains "@", and they
					// match by prefix while names match anywhere.
					if (keyword.indexOf("@") >= 0) {
						additionalemailsearch = " OR LOWER(u.email) LIKE '" + DB.escapeSql(keyword)
								+ "%' OR LOWER(u.contact_email) LIKE '" + DB.escapeSql(keyword) + "%' ";
					}

					String where = "";
					// With currgid 0 the search covers users in any group.
					if (currgid != 0) {
						where = "AND gu.groupid = " + DB.escapeSql(currgid);
					}

					where += " AND (LOWER(u.name) LIKE '%" + DB.escapeSql(keyword) + "%' "
							+ "OR LOWER(u.contact_name) LIKE '%" + DB.escapeSql(keyword) + "%' "
							+ additionalemailsearch + ")";

					// GROUP BY u.userid keeps one row per user who belongs to several groups.
					String tempsql = "SELECT u.*, gu.* FROM users u, groupusers gu WHERE gu.userid = u.userid"
							+ " AND u.userid <> " + Settings.userid + " " + where + " " + privateuidwhere
							+ " GROUP BY u.userid " + order;

					// Pages are 1-based here: page 1 reads offset 0, page 2 reads offset
					// itemsPerPage.
					Cursor tempcursor2 = db.rawQuery(tempsql + " LIMIT " + ((page - 1) * itemsPerPage) + ", "
							+ itemsPerPage);

					if (tempcursor2.getCount() > 0) {
						tempcursor2.moveToFirst();
						while (tempcursor2.isAfterLast() == false) {

							View loopView = generateCursorToMemberView(searchContent, dp56, tempcursor2, SVSearch,
									currgid);

							this.publishProgress(loopView);

							tempcursor2.moveToNext();
						}
					} else {
						this.publishProgress("noresult");
					}
					tempcursor2.close();

					// Runs the same query at the next page's offset; a non-empty first row with a
					// non-zero first column shows load more and sets the runnable to start a
					// SearchTask for page + 1, otherwise the runnable is cleared.
					tempcursor2 = db
							.rawQuery(tempsql + " LIMIT " + (page * itemsPerPage) + ", " + itemsPerPage);
					if (tempcursor2.getCount() > 0) {
						tempcursor2.moveToFirst();
						int count = tempcursor2.getInt(0);
						if (count > 0) {
							this.publishProgress("nextpage");
							SVSearch.setAlmostScrolledBottomRunnable(new Runnable() {
								public void run() {
									SVSearch.setScrolledBottomRunnableEnabled(false);
									SearchTask search = new SearchTask(keyword, page + 1);
									if (F.api11above()) {
										search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
									} else {
										search.execute(new Void[] {});
									}
								}
							});
						} else {
							SVSearch.setAlmostScrolledBottomRunnable(null);
						}
					}
					tempcursor2.close();

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Skips re-enabling the runnable and hiding the spinner when the keyword is stale.
			if (!keyword.equals(((EditText) findViewById(R.id.searchET)).getText().toString())) {
				return;
			}

			SVSearch.setScrolledBottomRunnableEnabled(true);
			__showWindowTitleLoading(false);
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			super.onProgressUpdate(progress);

			if (!keyword.equals(((EditText) findViewById(R.id.searchET)).getText().toString())) {
				return;
			}

			// Progress items are either a row View to append or one of the marker strings
			// removeloadmore, noresult and nextpage.
			if (progress[0] instanceof View) {
				searchContent.addView((View) progress[0]);
			} else if (progress[0].toString().equals("removeloadmore")) {
				__removeLoadMoreTextView(searchContent);
			} else if (progress[0].toString().equals("noresult")) {
				// The no-result text appears only when nothing is listed, so an empty later page
				// adds nothing.
				if (searchContent.getChildCount() == 0) {
					View centerAttv = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_textview,
							searchContent, false);
					TextView tv = (TextView) centerAttv;
					tv.setText(R.string.no_result);
					searchContent.addView(centerAttv);
				}
			} else if (progress[0].toString().equals("nextpage")) {
				__addLoadMoreTextView(searchContent);
			}
		}
	}
}
