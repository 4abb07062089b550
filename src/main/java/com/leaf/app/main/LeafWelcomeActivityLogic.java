/*
 * Runs the logged-in main page: it shows a splash, sends logged-out users to a guest activity
 * named by a string resource, and otherwise builds the page once the group-photo pager has a size.
 * The pager holds one page per entry of DB.getGroupIDs, in the same order. Page swipes, the group
 * dialog and group syncs all end in groupChanged, which sets currentGroupId and the title, then
 * after 500 ms starts worker threads for the news and wall photos and rebuilds the right-side menu
 * for that group. setupRecursive walks the tagged view tree to wire clicks, hide disabled features
 * and apply sizes, and runs again on orientation change and when the group's panic flag changes.
 * Run counters let newer requests discard stale results.
 */
package com.leaf.app.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.database.DB;
import com.leaf.app.emergency.EmergencyButtonActivity;
import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.iwantto.house.MyHousesActivity;
import com.leaf.app.obj.IwanttoWebviewItem;
import com.leaf.app.obj.NotificationCountResult;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.settings.EnterVerificationCodeActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.SideMenu;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LeafWelcomeActivityLogic extends WelcomeActivityLogic {
	/**
	 * Page index N shows the group at index N of DB.getGroupIDs; awesomeOnchange and
	 * popupChangeGroup rely on that same order.
	 */
	private ViewPager awesomePager;
	private int last_group_panic_enabled = -1;
	private ViewGroup mainContent;
	/**
	 * Pending delayed photo and menu refresh posted by groupChanged; a newer group change removes
	 * it, so quick swipes across several groups only load the last one.
	 */
	private Runnable lastChangePhotoRunnable;
	/**
	 * Raw update-main-blocks response text per group id, so revisiting a group skips the POST.
	 * Worker threads read and write it only inside synchronized blocks, and an entry is only added
	 * when its key is absent, never replaced.
	 */
	private HashMap<Integer, String> wallPhotoCache = new HashMap<Integer, String>();
	/**
	 * Each changeWallPhoto or changeNewsPhoto call increments its counter and keeps the new value;
	 * after the slow step the worker returns if the counter moved on. Example: swipes to groups 3
	 * then 5 take runs 1 and 2, so run 1 finishing late sees 1 != 2 and drops its result.
	 */
	private int wallPhotoRunCnt = 0, newsPhotoRunCnt = 0;
	/**
	 * Played on the map icon while the main-page response lists events; cleared otherwise.
	 */
	private Animation animShaking;

	public LeafWelcomeActivityLogic(WelcomeActivity _ctx) {
		super(_ctx);
	}

	/**
	 * Bundle keys for saved state; toString gives the constant names, such as "currentGroupId".
	 */
	private enum INSTANCESTATE {
		currentGroupId,
		groupChangerTvText,
	}
	/**
	 * Any exception, for example a missing title view, is swallowed so saving state never throws
	 * from here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			outState.putInt(INSTANCESTATE.currentGroupId.toString(), currentGroupId);
			outState.putString(INSTANCESTATE.groupChangerTvText.toString(), ((TextView)ctx.findViewById(R.id.main_groupchanger_TV)).getText().toString());
		} catch (Exception ex) { } // prevent null
	}
	/**
	 * Waits ctx.changeStatusBarColorDelayMs before deciding between the guest activity and the
	 * main page, so the splash stays visible until then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx.setContentView(R.layout.layout_welcome);
		
		// show splash by default
		ctx.__show(R.id.splashRL);
		
		// if not logged in, go to guest activity
		ctx.handler.postDelayed(new Runnable() {
			public void run() {
				if(ctx == null) return;
				
				if(Settings.isLoggedIn() == false) {
					try {
						// The guest activity class is loaded by name from a string resource; if
						// the class is missing only the stack trace is printed, and the activity
						// still finishes below.
						F.openActivity(ctx, Class.forName(ctx.getString(R.string.appspecific_guest_activity)));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					ctx.finish();
				} else {
					// The splash is removed from its parent rather than only hidden, and
					// splashScreenDone is called only after the user is confirmed logged in.
					ctx.__endFullScreen();
					
					// hide splash
					ctx.__hide(R.id.splashRL);
					View splash = ctx.findViewById(R.id.splashRL);
					((ViewGroup)splash.getParent()).removeView(splash);
					
					splashScreenDone();
				}
			}
		}, ctx.changeStatusBarColorDelayMs);
		
		// A restored instance reloads from scratch; with currentGroupId at 0, the next
		// groupChanged for any nonzero group does not return early.
		if(savedInstanceState != null) {
			// clear restored state and reload like a normal resume
			currentGroupId = 0;
			mAdapter = null;
			awesomePager = null;
		}

		// Outside SDK mode the activity registers itself with the application object, which must
		// be a LeafApplication for the cast to work.
		if(LeafAppSDKManager.getIsSdkMode() == false)
			((LeafApplication)ctx.getApplicationContext()).addActivity(ctx);
		
		SideMenu.landscapeMenuLastYPos = -1;
	}
	/**
	 * Order matters: layer types and setupRecursive first, then the top buttons, then the deferred
	 * size-ready setup, then the menus, which must exist before refreshNotificationCount touches
	 * them.
	 */
	@Override
	public void setupPage() {
		super.setupPage();
		
		mainContent = (ViewGroup)ctx.findViewById(R.id.mainContent);

        // When F.api11above() is true, every direct child of mainContent except the one with id
        // map gets a software layer; the map keeps its default layer type.
        if(F.api11above()) {
            for(int i = 0; i < mainContent.getChildCount(); i++) {
                View child = mainContent.getChildAt(i);
                if(child.getId() == R.id.map) continue;
                child.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

		setupRecursive(mainContent);
		
		ctx.__setSideMenuAndBackBtn(true, true);
		
		ctx.__setupWindowTitle(ctx.getString(R.string.app_name_welcome));
		// Top button 1 toggles the first right menu; the null checks cover clicks that arrive
		// before the menus are created in this method.
		ctx.__setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open/toggle right side menu
				if(ctx == null || ctx.rightmenu == null) return;
				
				ctx.rightmenu.toggle();
			}
		});
		// Top button 2 starts as "0"; refreshNotificationCount later sets its text to the total
		// count and shows it only when that total is positive.
		ctx.__setupTopTextButton(2, "0", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open/toggle right side menu
				if(ctx == null || ctx.rightmenu2 == null) return;
				
				ctx.rightmenu2.toggle();				
			}
		});
		
		animShaking = AnimationUtils.loadAnimation(ctx, R.anim.shaking);
		
		// The group pager has width 0 until it is laid out, and groupChanged and the page
		// fragments do nothing at width 0, so the group setup waits for onSizeReady.
		LeafUI.onSizeReady(ctx, ctx.findViewById(R.id.main_group_img), new LeafUI.SizeReadyCallback() {
			public void sizeReady(View predictedView) {
				setupUISizeReady(true);
			}
		});
		
		// add panic shortcut on first time get to main page
		if(Settings.introlesson_shown == 0) {
			// The shown flag is stored before the emergency shortcut is made, and the shortcut is
			// made only when emergency is enabled.
			DB.saveMySettings(ctx, "introlesson_shown", "1");
			
			// add panic shortcut
			if(Settings.enable_emergency == 1) {
				Intent intent = new Intent(ctx, EmergencyButtonActivity.class);
				// REORDER_TO_FRONT brings an existing EmergencyButtonActivity forward instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				LeafUtility.createShortcut(ctx, intent, ctx.getString(R.string.emergency), R.drawable.panic_notficon_big);
			}
		}

        // Menu 1 holds actions and menu 2, titled with the notification string, holds
        // notifications; both are created before refreshNotificationCount so its rightmenu2 checks
        // pass on first display.
        ctx.rightmenu = new RightSideMenu(1, ctx);
        ctx.rightmenu2 = new RightSideMenu(2, ctx, R.string.notification);

        refreshNotificationCount();

        // setup menu on right side on first display
        ctx.rightmenu.addItem(new RightSideMenuItem(ctx.getString(R.string.id_card), R.drawable.icon_leaf_id_card_transparent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                F.openActivity(ctx, LeafIDCardActivity.class);

                ctx.rightmenu.hide();
            }
        }));
        // The ID card item is always added and the verification item only when enabled;
        // group-specific items are added later by refreshRightMenu on each group change.
        if (Settings.enable_verification_code == 1) {
            ctx.rightmenu.addItem(new RightSideMenuItem(ctx.getString(R.string.enter_verify_code), R.drawable.icon_code, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    F.openActivity(ctx, EnterVerificationCodeActivity.class);
                    ctx.rightmenu.hide();
                }
            }));
        }

        ctx.rightmenu.updateMenu();
	}
	/**
	 * Does nothing when logged out. Button 2 shows the total from
	 * getNotificationCountAndSetupRightSideMenu, and at zero the notification menu is hidden so an
	 * open, empty panel closes.
	 */
	@Override
	public void refreshNotificationCount() {
		if(Settings.isLoggedIn() == false) return;

        NotificationCountResult ncr =  getNotificationCountAndSetupRightSideMenu();
        ctx.__showTopTextButton(2, ncr.totalCount > 0);
        ctx.__updateTopTextButton(2, ""+ncr.totalCount);

		if(ctx.rightmenu2 != null && ncr.totalCount <= 0) ctx.rightmenu2.hide();

        if(ctx.rightmenu2 != null) ctx.rightmenu2.updateMenu();

		refreshIconUnreadCount(ncr);
	}
	/**
	 * Chat badge text is capped at 99: 150 unread shows "99", 0 hides it. The view may be absent
	 * from some layouts, hence the null check.
	 */
	@Override
	public void refreshIconUnreadCount(NotificationCountResult ncr) {
		TextView tv = (TextView)ctx.findViewById(R.id.main_chat_unreadTV);
		if(tv != null) {
			if(ncr.totalChatCount > 0) {
				tv.setText("" + Math.min(ncr.totalChatCount, 99));
				tv.setVisibility(View.VISIBLE);
			} else tv.setVisibility(View.GONE);
		}
	}
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adaptUiToOrientation();
	}	
	/**
	 * Views tagged "portrait" or "landscape" are swapped by orientation. Hidden image views are
	 * recycled and shown ones have isShowingImage cleared so regenerate draws them again. Each
	 * view has its own try so one failure does not stop the rest, and setupRecursive then
	 * reapplies the orientation-dependent sizes.
	 */
	@Override
	public void adaptUiToOrientation() {
		super.adaptUiToOrientation();
		
		// simply show/hide
		try {
			ArrayList<View> portraitViews = LeafUI.getViewsByTag(mainContent, "portrait");
			ArrayList<View> landscapeViews = LeafUI.getViewsByTag(mainContent, "landscape");
			
			if(UI.isLandscape(ctx)) {
				for(View v : portraitViews) { try { v.setVisibility(View.GONE); if(v instanceof MyImageView) ((MyImageView)v).recycle(); } catch (Exception ex) {} }
				
				for(View v : landscapeViews) {
					try {
						v.setVisibility(View.VISIBLE);
						
						if(v instanceof MyImageView) {
							((MyImageView)v).isShowingImage = false; // make redraw
							((MyImageView)v).regenerate();
						}
					} catch (Exception ex) { ex.printStackTrace(); }
				}
			} else {
				for(View v : portraitViews) {
					try {
						v.setVisibility(View.VISIBLE);
						
						if(v instanceof MyImageView) {
							((MyImageView)v).isShowingImage = false; // make redraw
							((MyImageView)v).regenerate();
						}
					} catch (Exception ex) {}
				}
				for(View v : landscapeViews) { try { v.setVisibility(View.GONE); if(v instanceof MyImageView) ((MyImageView)v).recycle(); } catch (Exception ex) {} }
			}
			
			setupRecursive(mainContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		
		if(Settings.isLoggedIn() == false) return;
		
		// resumeCount above 1 means a return to the page rather than the first resume, so the
		// current group is refreshed as after a sync.
		if(ctx.resumeCount > 1) ctx.syncGroupSuccess();
		
		// re-get recent exec event, just to be sure
        API.postAsync(ctx, "user/get-main-page-v2.php", "current_id_group="+currentGroupId, new API.APIResponseHandler() {
			public void processResponse(API.APIResponse ar) {
				if(ctx == null || ctx.finished == true) return;
				if(ar.ok() == false) return;
									
				try { 
					// The exclamation icon is shown and the map icon shakes only when the "event"
					// array is nonempty and the map is enabled; error responses and responses
					// after the activity finished are ignored.
					if(ar.obj.getJSONArray("event").length() > 0 && Settings.enable_map == 1) {
						ctx.findViewById(R.id.main_exc_img).setVisibility(View.VISIBLE);
						ctx.findViewById(R.id.main_map_img).startAnimation(animShaking);
					} else {
						ctx.findViewById(R.id.main_exc_img).setVisibility(View.GONE);
						ctx.findViewById(R.id.main_map_img).clearAnimation();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Builds the pager and picks the starting group; with regenRecursive true it first adapts the
	 * UI to the orientation.
	 */
	private void setupUISizeReady(boolean regenRecursive) {
		if(Settings.isLoggedIn() == false) return;

		if(regenRecursive) adaptUiToOrientation();
		
		// setup group photos, follow Vpager and ImagePagerAdapter
		mAdapter = new ImagePagerAdapter(ctx.getSupportFragmentManager());
		awesomePager = (ViewPager) ctx.findViewById(R.id.main_group_img);
		awesomePager.setAdapter(mAdapter);
		awesomePager.setOnPageChangeListener(awesomeOnchange);
		// With an empty group list no page is selected and groupChanged is not called.
		List<Integer> gids = DB.getGroupIDs(ctx);
		if(gids.size() > 0) {
			int selgid = gids.get(0);			
			
			// Choice order: the saved last group if still listed, else the first taman group if
			// listed, else the first developer group if listed, else the first group. Example:
			// gids [12, 40, 7], lastgroupid 0, taman [7] gives group 7 on page 2.
			if(Settings.lastgroupid != 0 && gids.contains(Settings.lastgroupid)) selgid = Settings.lastgroupid;
			else {
				ArrayList<Integer> tamangids = DB.getTamanGroupIDs(ctx);
				if(tamangids.size() > 0 && gids.contains(tamangids.get(0))) selgid = tamangids.get(0);
				else {
					ArrayList<Integer> devgids = DB.getDeveloperGroupIDs(ctx);
					if(devgids.size() > 0 && gids.contains(devgids.get(0))) selgid = devgids.get(0);
				}
			}
			
			awesomePager.setCurrentItem(gids.indexOf(selgid));
			
			groupChanged(selgid);
		}
		
		// Rebuilds every page, since getItemPosition returns POSITION_NONE, and passes the current
		// intent through onNewIntent again.
		if(regenRecursive) {
			// restart again
			if(mAdapter != null) mAdapter.notifyDataSetChanged();
			ctx.onNewIntent(ctx.getIntent());
		}
	}
	/**
	 * The pager listener is detached before the fields are dropped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		animShaking = null;

		try {
			if(awesomePager != null) awesomePager.setOnPageChangeListener(null);
			awesomeOnchange = null;
			awesomePager = null;
			mAdapter = null;
		} catch (Exception e) {	e.printStackTrace(); }	
	}
	/**
	 * Called after group data is synced. The existence check runs on the calling thread, and the
	 * group switch runs on the UI thread.
	 */
	@Override
	public void syncGroupSuccess() {
		super.syncGroupSuccess();
		
		if(ctx == null || ctx.finished == true) return;
		
		F.log("syncGroupSuccess()");

        // A missing current group falls back to the first listed group; an existing one is forced
        // through groupChanged by zeroing currentGroupId, so photos and menu reload.
        if(currentGroupId > 0) {
            // recheck to be sure
            final boolean groupexists =  DB.getInstance(ctx).queryDBFor1Item("SELECT groupid FROM groups WHERE groupid = "+currentGroupId).length() > 0;

            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    if (groupexists == false) {
                        // revert back to first group because the current group is no longer exists anymore
                        ArrayList<Integer> gids = DB.getGroupIDs(ctx);
                        if (gids.size() > 0) groupChanged(gids.get(0));
                    } else {
                        // group can use, just refresh
                        int gid = currentGroupId;
                        currentGroupId = 0; // make change anyway
                        groupChanged(gid);
                    }
                }
            });
        }

		// Recreates all pager pages so group photos reflect the synced data.
		if(mAdapter != null) mAdapter.notifyDataSetChanged();		
	}

	/**
	 * Loads a random wall picture for the group into the main_wall_img view on a worker thread.
	 */
	private void changeWallPhoto(final int gid) {
		// The view id is looked up by name at runtime because some layouts lack this view;
		// getIdentifier returns 0 when no such id exists.
		final int main_wall_img_resId = ctx.getResources().getIdentifier("main_wall_img", "id", ctx.getPackageName());

		if(main_wall_img_resId <= 0) return;

		final MyImageView riv = (MyImageView)ctx.findViewById(main_wall_img_resId); // old layout might not have this		
		if(riv == null) return;		
		// A tag containing "nopreview" opts the view out of wall photos.
		if(riv.getTag() != null && riv.getTag().toString().contains("nopreview") == true) return;
		
		// Taken on the calling thread before the worker starts, so a later call always gets a
		// larger value.
		final int thisruncnt = ++wallPhotoRunCnt;
		
		new Thread(new Runnable() {
			API.APIResponse ar;
			public void run() {
				try {
					String cached;
					// A cached response is parsed locally; otherwise groupid is posted, which
					// blocks this worker thread, not the UI.
					synchronized (wallPhotoCache) { cached = wallPhotoCache.get(gid); }
					if(cached != null) ar = new API.APIResponse(ctx, cached);
					else {
						final String postData = "groupid="+gid;
						ar = API.post(ctx, "user/update-main-blocks.php", postData);
					}
					
					// if not latest then break
					if(thisruncnt != wallPhotoRunCnt) return;
					
					// start regenerate wall photo
					int w = ctx.findViewById(main_wall_img_resId).getWidth();
					// The target size comes from the wall view itself, read after the stale check.
					int h = ctx.findViewById(main_wall_img_resId).getHeight();
					
					boolean ok = false;
					// sampleAdd is 0 when F.api11above() is true and 4 otherwise.
					riv.sampleAdd = F.api11above() ? 0 : 4;
					riv.isShowingImage = false;
					
					// Only successful responses are cached, so a failed request is tried again on
					// the next visit.
					if(ar.ok()) {
						synchronized (wallPhotoCache) {
							if(wallPhotoCache.containsKey(gid) == false) wallPhotoCache.put(gid, ar.rawData);
						}
		
						try {
							JSONArray ja = ar.obj.getJSONArray("wallpics");
							if(ja.length() > 0) {						
								// Uniform pick over the array: with 3 URLs, Math.random()*3 lies
								// in [0, 3) and the cast gives 0, 1 or 2.
								int idx = (int)(Math.random() * ja.length());
								try {
									String url = ja.getString(idx);
									riv.setupUrlPhoto_CacheOnly(url, R.drawable.default_wall, "wall-", w, h);
									ok = true;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The default wall drawable covers failed requests, missing or empty
					// "wallpics", and a bad entry.
					if(ok == false) {
						riv.setupResourcePhoto(R.drawable.default_wall, w, h);
					}
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		}).start();
	}
	/**
	 * Counts unread news for the group and picks a news photo, reading the database on a worker
	 * thread and updating the badges and image views afterwards.
	 */
	private void changeNewsPhoto(final int gid) {		
		final int thisruncnt = ++newsPhotoRunCnt;
		
		new Thread(new Runnable() {
			int unreadnewscnt = 0;
			public void run() {
				// change news, get the news photos first!
				final StringBuilder sb = new StringBuilder();
				DB ad = DB.getInstance(ctx);
				Cursor cr = null;
				
				try {
					// Both queries run inside one transaction; it is marked successful only if
					// both finish, and endTransaction always runs in finally.
					ad.beginTransaction(false);
					
					String qphoto = "";
					
					// count unread news
					String qcntunread = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM " +
							"announcements a LEFT JOIN announcement_chats c ON a.announcementid = c.announcementid " +
							"WHERE a.sent = 1 AND a.deleted = 0 AND (a.read = 0 OR c.read = 0) AND (a.newstype <> 'notice' OR a.notice_touserid = '"+Settings.userid+"') " + (gid == -1 ? "" : "AND a.togroupid = '"+gid+"'");
					// Counts distinct announcements that are sent, not deleted, and unread
					// themselves or through an unread chat, excluding notices not addressed to the
					// current user; gid -1 drops the group filter so every group counts.
					cr = ad.rawQuery(qcntunread);
					if(cr.getCount() > 0) {
						cr.moveToFirst();
						unreadnewscnt = cr.getInt(0);
					}
					cr.close();
					
					// query last 5 news photo
					qphoto = "SELECT a.images_filename FROM announcements a WHERE a.newstype = 'news' AND a.deleted = 0 AND a.images_filename <> '' " + (gid == -1 ? "" : "AND a.togroupid = '"+gid+"'") + " ORDER BY a.date DESC LIMIT 5";
					// Takes the five newest news items with images and picks one at random; with 3
					// rows, selidx is 0, 1 or 2.
					cr = ad.rawQuery(qphoto);
					if(cr.getCount() > 0) {
						int selidx = (int)(Math.random() * cr.getCount());							
						cr.moveToFirst();
						
						int idx = 0;
						while(cr.isAfterLast() == false) {
							String fn = cr.getString(cr.getColumnIndex("images_filename")); 
							if(idx == selidx) {
								// Only the first of a comma-separated file list is used:
								// "a.jpg,b.jpg" gives "a.jpg". sb stays empty when there is no
								// row.
								sb.append(fn.split(",")[0]);
								break;
							}
							idx++;
							cr.moveToNext();
						}
					}
					cr.close();
					ad.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ad.endTransaction();
				}
				
				// if not latest then break
				if(thisruncnt != newsPhotoRunCnt) return;
				
				// Checked again on the UI thread's behalf after the badge post, since another call
				// may start while this thread continues.
				ctx.runOnUiThread(new Runnable() {
					public void run() {
						try {
							ArrayList<View> list = LeafUI.getViewsByTag(mainContent, "news_unread_textview");
							TextView tvnews_unread = null, tvnews_unread_landscape = null;
							
							for(int i = 0; i < list.size(); i++) {
								// A tag containing "landscape" marks the landscape badge; any
								// other news_unread_textview is the portrait one.
								if(list.get(i).getTag().toString().contains("landscape")) tvnews_unread_landscape = (TextView)list.get(i);
								else tvnews_unread = (TextView)list.get(i);
							}
							
							if(unreadnewscnt <= 0) {
								if(tvnews_unread != null) tvnews_unread.setVisibility(View.GONE);
								if(tvnews_unread_landscape != null) tvnews_unread_landscape.setVisibility(View.GONE);
							} else {
								// Both badges get the count, but only one is shown: the landscape
								// badge on a tablet in landscape, otherwise the portrait badge.
								if(tvnews_unread != null) tvnews_unread.setText("" + unreadnewscnt);
								if(tvnews_unread_landscape != null) tvnews_unread_landscape.setText("" + unreadnewscnt);						
								//... and visibility
								if(LeafUI.isTablet(ctx) && LeafUI.isLandscape(ctx)) {
									if(tvnews_unread != null) tvnews_unread.setVisibility(View.GONE);
									if(tvnews_unread_landscape != null) tvnews_unread_landscape.setVisibility(View.VISIBLE);									
								} else {
									if(tvnews_unread_landscape != null) tvnews_unread_landscape.setVisibility(View.GONE);
									if(tvnews_unread != null) tvnews_unread.setVisibility(View.VISIBLE);
								}
							}
						} catch (Exception ex) { ex.printStackTrace(); }
					}
				});
				
				// if not latest then break
				if(thisruncnt != newsPhotoRunCnt) return;
				
				// Photo work starts only if no newer news call has begun.
				try {
					// news image for the current orientation
					final MyImageView riv = getNewsImageView();
					
					if(riv == null || (riv.getTag() != null && riv.getTag().toString().contains("nopreview") == true)) return;
					
					riv.isShowingImage = false;
					riv.sampleAdd = F.api11above() ? 0 : 4;
					
					// start regenerate news photo
					int w = ctx.findViewById(R.id.main_group_img).getWidth();
					// Size is taken from the group pager view, not from the news image view.
					int h = ctx.findViewById(R.id.main_group_img).getHeight();				
						
					// An existing local file is shown in the current view and also prepared in the
					// other orientation's view, if the layout has one.
					if(sb.toString().length() > 0) {
						final String announs_path = F.ANNOUNCEMENTPHOTO_FOLDER_PATH + sb.toString();			
						
						// Files live under F.ANNOUNCEMENTPHOTO_FOLDER_PATH with the same name as
						// on the server.
						if((new File(announs_path)).exists() == true) {
							riv.setupFilePhoto(announs_path, R.drawable.default_news, w, h); // set from sdcard
							
							MyImageView otherRiv = getNewsImageView_OtherOrientation();
							if(otherRiv != null) otherRiv.setupFilePhoto(announs_path, R.drawable.default_news, w, h, false);
						} else {
							riv.setupResourcePhoto(R.drawable.default_news, w, h);
							
							MyImageView otherRiv = getNewsImageView_OtherOrientation();
							if(otherRiv != null) otherRiv.setupResourcePhoto(R.drawable.default_news, w, h, false);
							
							// The default image is shown while the file downloads; when the
							// download ends, changeNewsPhoto runs again for the same group if it
							// is still current, and that run finds the file.
							final int thisGroupId = currentGroupId;
							// download in worker thread
                            String downloadurl = ctx.getString(R.string.appspecific_cloud_upload_url) + "announcementphotos/" + sb.toString();
                            LeafHttp.downloadFileAsync(ctx, downloadurl, new File(announs_path), null, new Runnable() {
								public void run() {
									// call this again
									if(ctx == null || currentGroupId != thisGroupId) return;
									changeNewsPhoto(thisGroupId);
								}
							}, null);
						}
					} else {
						// No news photo at all shows the default news drawable in both
						// orientations.
						riv.setupResourcePhoto(R.drawable.default_news, w, h);
						
						MyImageView otherRiv = getNewsImageView_OtherOrientation();
						if(otherRiv != null) otherRiv.setupResourcePhoto(R.drawable.default_news, w, h, false);
					}	
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		}).start();
	}
	/**
	 * Rebuilds the group-dependent right menu items. Each item is removed by title and added back
	 * only if the current group qualifies, so repeated calls never duplicate it.
	 */
	private void refreshRightMenu(boolean updateMenu) {
		if(ctx.rightmenu == null) return;
		
		// Because each item goes to the top, the last added ends highest: intercom, property,
		// members or friends, feedback, write news, then about group, above the fixed items.
		ctx.rightmenu.removeItem(ctx.getResources().getString(R.string.about_group));
		if(currentGroupId > 0 && DB.getAboutGroupEnabledGroupIDs(ctx).contains(currentGroupId)) {
			ctx.rightmenu.addItemToTop(new RightSideMenuItem(ctx.getResources().getString(R.string.about_group), R.drawable.icon_info_circle, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UI.openAboutGroupDialog(ctx, currentGroupId, null);
					ctx.rightmenu.hide();
				}
			}));
		}
		
		ctx.rightmenu.removeItem(ctx.getResources().getString(R.string.write_news));
		if(currentGroupId > 0 && Settings.hasRolePermission("can_write_news", currentGroupId) && DB.getWriteNewsEnabledGroupIDs(ctx).contains(currentGroupId)) {
			ctx.rightmenu.addItemToTop(new RightSideMenuItem(ctx.getResources().getString(R.string.write_news), R.drawable.write_black, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					F.openWriteNewsActivity(ctx, currentGroupId);
					ctx.rightmenu.hide();
				}
			}));
		}
		
		ctx.rightmenu.removeItem(ctx.getResources().getString(R.string.new_feedback_enquiry));
		if(currentGroupId > 0 && DB.getWriteFeedbackEnabledGroupIDs(ctx).contains(currentGroupId)) {
			ctx.rightmenu.addItemToTop(new RightSideMenuItem(ctx.getResources().getString(R.string.new_feedback_enquiry), R.drawable.icon_report, new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					F.openWriteFeedbackActivity(ctx, currentGroupId);
					ctx.rightmenu.hide();
				}
			}));
		}

        // Both titles are removed because the title depends on the group. A group id of 0 or less
        // always shows "friends", and a positive group shows "members" only when its member list
        // is enabled.
        ctx.rightmenu.removeItem(ctx.getResources().getString(R.string.friends));
        ctx.rightmenu.removeItem(ctx.getResources().getString(R.string.members));
        if(currentGroupId <= 0 || DB.getMemberListEnabledGroupIDs(ctx).contains(currentGroupId)) {
            final int title_resid = (currentGroupId > 0 ? R.string.members : R.string.friends);
            ctx.rightmenu.addItemToTop(new RightSideMenuItem(ctx.getResources().getString(title_resid), R.drawable.icon_friend, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    F.openGroupMembersActivity(ctx, currentGroupId);
                    ctx.rightmenu.hide();
                }
            }));
        }

		ctx.rightmenu.removeItem(ctx.getResources().getString(R.string.my_property_appspecific));
		if(currentGroupId > 0 && DB.getTamanGroupIDs(ctx).contains(currentGroupId)) {
			ctx.rightmenu.addItemToTop(new RightSideMenuItem(ctx.getResources().getString(R.string.my_property_appspecific), R.drawable.icon_house_trans, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    Intent i = new Intent(ctx, MyHousesActivity.class);
					i.putExtra("groupid", currentGroupId);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ctx.startActivity(i);
					ctx.rightmenu.hide(false);
				}
			}));
		}
		
		ctx.rightmenu.removeItem(ctx.getResources().getString(R.string.intercom));
		if(currentGroupId > 0 && DB.getIntercomEnabledGroupIDs(ctx).contains(currentGroupId)) {
			ctx.rightmenu.addItemToTop(new RightSideMenuItem(ctx.getResources().getString(R.string.intercom), R.drawable.icon_phone, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    UI.showIntercomPopup(ctx, currentGroupId);
					ctx.rightmenu.hide();
				}
			}));
		}
		
		// Webview items share one tag so the previous group's items can be removed together.
		ctx.rightmenu.removeItemsWithTag("IwanttoWebviewItem");
		if(currentGroupId > 0) {
			ArrayList<IwanttoWebviewItem> arr = DB.getIwanttoWebviewItemsArray(ctx, currentGroupId, true);
			if(arr.size() > 0) {
				for(final IwanttoWebviewItem item : arr) {
					// Items without any title are skipped.
					if(item.titles.size() == 0) continue;
					
					RightSideMenuItem rsmi = new RightSideMenuItem(item.getTitle(ctx), item.icon_url, new View.OnClickListener() {
						public void onClick(View v) {
							item.runAction(ctx);							
							ctx.rightmenu.hide();
						}
					});
					rsmi.setTag("IwanttoWebviewItem");
					// The insert index comes from the item itself, given the current menu size.
					ctx.rightmenu.addItemToIndex(rsmi, item.getAddIndex(ctx.rightmenu.items.size()));
				}
			}
		}
		
		// Callers can pass false to batch more changes before redrawing.
		if(updateMenu) ctx.rightmenu.updateMenu();
	}

	private ImagePagerAdapter mAdapter;
	/**
	 * Converts the selected page to a group id using the same list order as the adapter, then
	 * switches group.
	 */
	private ViewPager.OnPageChangeListener awesomeOnchange = new ViewPager.OnPageChangeListener() {		
		@Override
		public void onPageSelected(int position) {
			// Synchronized on ctx so the lookup and switch are not interleaved with other code
			// that locks ctx.
			synchronized (ctx) {
				int _groupid = DB.getGroupIDs(ctx).get(position);
				groupChanged(_groupid);						
			}
		}		
		@Override
		public void onPageScrollStateChanged(int state) {}		
		@Override
		public void onPageScrolled(int position, float positionOffset,	int positionOffsetPixels) {}
	};
	/**
	 * One page per group id; getCount queries the group list on each call.
	 */
	public class ImagePagerAdapter extends FragmentStatePagerAdapter {
		public ImagePagerAdapter(FragmentManager fm) { super(fm); }	
		@Override public int getCount() { return DB.getGroupIDs(ctx).size(); }
		@Override public Fragment getItem(int position) { return GroupPhotoFragment.newInstance(position); }
		/**
		 * POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so each group
		 * photo is loaded again.
		 */
		@Override
		public int getItemPosition(Object object) {
			// for notifyDataSetChange()
			return POSITION_NONE;
		}
	}
	/**
	 * Returns the news image view for the current orientation.
	 */
	private MyImageView getNewsImageView() {
		ArrayList<View> list = LeafUI.getViewsByTag(mainContent, "news_imageview");
		
		// With two or more tagged views, the first whose landscape tag matches the orientation
		// wins; a single view is used in both orientations; none gives null.
		if(list.size() >= 2) {
			for(int i = 0; i < list.size(); i++) {
				if(list.get(i).getTag().toString().contains("landscape") && UI.isLandscape(ctx)) return (MyImageView)list.get(i);
				if(list.get(i).getTag().toString().contains("landscape") == false && UI.isLandscape(ctx) == false) return (MyImageView)list.get(i);
			}
		} else if(list.size() == 1) return (MyImageView)list.get(0);
		
		return null;
	}
	/**
	 * Returns the news image view for the orientation not shown, or null when the layout has fewer
	 * than two.
	 */
	private MyImageView getNewsImageView_OtherOrientation() {
		ArrayList<View> list = LeafUI.getViewsByTag(mainContent, "news_imageview");
		
		if(list.size() >= 2) {
			for(int i = 0; i < list.size(); i++) {
				if(list.get(i).getTag().toString().contains("landscape") == false && UI.isLandscape(ctx)) return (MyImageView)list.get(i);
				if(list.get(i).getTag().toString().contains("landscape") && UI.isLandscape(ctx) == false) return (MyImageView)list.get(i);
			}
		}
		
		return null;
	}
	/**
	 * Pager page for one group photo; the argument passed to newInstance is the page position,
	 * used as an index into the group list.
	 */
	public static class GroupPhotoFragment extends Fragment {
        private static final String IMAGE_DATA_EXTRA = "resId";
		private int mImageNum;
		/**
		 * Weak reference to the inflated image view, set in onCreateView.
		 */
		private WeakReference<MyImageView> mImageViewRef;
		
		public static Fragment newInstance(int resId) {
			final GroupPhotoFragment f = new GroupPhotoFragment();
			
			final Bundle args = new Bundle();
			args.putInt(IMAGE_DATA_EXTRA, resId);
			f.setArguments(args);
			
			return f;
		}
		
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // -1 when no arguments were given.
            mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;            
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	// inflate and get ID
            final View v = inflater.inflate(R.layout.infl_full_imageview, container, false);        
            mImageViewRef = new WeakReference<MyImageView>((MyImageView) v.findViewById(R.id.image_view)); 
            
            return v;
        }
        
        int resumecount = 0;
        
        /**
         * Loads the photo for the group at this page's position, at the size of the pager.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
        	super.onActivityCreated(savedInstanceState);
        	
        	// Nothing to fill when the view was not created.
        	if(mImageViewRef == null) return;
        	
        	final ArrayList<Integer> gids = DB.getGroupIDs(ctx);  
        	
        	// No groups means nothing to look up.
        	if(gids == null || gids.size() == 0) return;
        	
        	final int gid = gids.get(mImageNum);
        	final int sampleAdd = F.api11above() ? 0 : 4;
        	final int w = ctx.findViewById(R.id.main_group_img).getWidth();
        	final int h = ctx.findViewById(R.id.main_group_img).getHeight();
			
        	// wait until width not 0 to set photo
        	if(w == 0) {
        		// At width 0 the pager is not laid out yet, so this method runs again with a null
        		// bundle once the size is known.
        		LeafUI.onSizeReady(ctx, ctx.findViewById(R.id.main_group_img), new LeafUI.SizeReadyCallback() {
        			public void sizeReady(View predictedView) {
        				onActivityCreated(null);
        			}
        		});
        		
        		return;
        	}
        	
        	// Group id -1 shows the friends drawable instead of a group photo.
        	if(gid != -1) {
        		try {
        			Bitmap bmp = null;
        			
        			// get group photo md5
	        		String md5 = DB.getGroupMd5(ctx).get(gid);
	        		// A group photo is loaded only when its md5 is present, not "0" and not empty;
	        		// otherwise the no-photo drawable is decoded at the pager size.
	        		if(md5 != null && md5.equals("0") == false && md5.length() != 0) {	        		
	        			mImageViewRef.get().sampleAdd = sampleAdd;
	        			mImageViewRef.get().runAsync = false;
	        			mImageViewRef.get().setupGroupPhoto(gid, w);
	        			mImageViewRef.get().isShowingImage = true;
	        		} else {
	        			// show no photo
	        			bmp = LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.no_group_photo_big, w, h, sampleAdd);
	        			mImageViewRef.get().setImageBitmap(bmp);
	        		} 
        		} catch (Exception ex) { ex.printStackTrace(); }
        	} else {
	            // Friends page drawable, decoded with the same sampling rule as group photos.
	            try {
	            	Bitmap bmp = LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.friends, w, h, sampleAdd);        	
	        		mImageViewRef.get().setImageBitmap(bmp);
	            } catch (Exception ex) { ex.printStackTrace(); }
        	}
        }
        
        /**
         * The first resume only counts; the photo was already set in onActivityCreated.
         */
        @Override
        public void onResume() {
        	// From the second resume on the image is regenerated.
        	if(++resumecount > 1) {
        		// regenerate the image when resumed again
        		mImageViewRef.get().regenerateOnResume();
        	}
        	super.onResume();
        }
        
        /**
         * Recycles the image if the view is still referenced.
         */
        @Override
        public void onDestroy() {
        	super.onDestroy();
        	
        	if(mImageViewRef != null && mImageViewRef.get() != null) mImageViewRef.get().recycle();
        }
	}
	
	/**
	 * Switches the page to group gid: title, panic layout, then a delayed photo and menu refresh.
	 */
	@Override
	public void groupChanged(int gid) {
		// Ignored until the pager has a nonzero width, and when gid is already current.
		if(ctx.findViewById(R.id.main_group_img) == null || ctx.findViewById(R.id.main_group_img).getWidth() == 0) return; // if not ready, just ignore
		
		if(currentGroupId == gid) return;
		
		currentGroupId = gid;

		// Groups with id 0 or less use "1", panic enabled; others read panic_enabled from the
		// groups table.
		String panic_enabled = "1";
		if(currentGroupId > 0) panic_enabled = DB.getInstance(ctx).queryDBFor1Item("SELECT panic_enabled FROM groups WHERE groupid = "+currentGroupId);
		
		// Compared as text with the last value: last 1 and a stored "0" differ, so the flag
		// becomes 0 and setupRecursive reruns. Matching values skip the rerun. 1 is the default
		// passed to the parse.
		if(panic_enabled.equals(""+last_group_panic_enabled) == false) {
			last_group_panic_enabled = F.parseIntOrDefault(panic_enabled, 1);
			setupRecursive(mainContent);
		}
		
		// remove previously posted toggle photo & change photo now
		if(lastChangePhotoRunnable != null) ctx.handler.removeCallbacks(lastChangePhotoRunnable);
		
		// Group -1 is titled with the friends string; other groups use their stored name.
		if(gid == -1) ((TextView)ctx.findViewById(R.id.main_groupchanger_TV)).setText(R.string.friends);
		else {
			String grpname = DB.getGroupNames(ctx).get(gid);
			((TextView)ctx.findViewById(R.id.main_groupchanger_TV)).setText(grpname);
		}
		
		// The runnable checks that gid is still current, because a newer change may have set
		// another group before it runs.
		lastChangePhotoRunnable = new Runnable() {
    		public void run() {
    			if(gid != currentGroupId) return;
				
				// set last groupid
				ctx.saveLastGroupId(gid);
				
				changeNewsPhoto(gid);
				changeWallPhoto(gid);
				
				lastChangePhotoRunnable = null;

				refreshRightMenu(true);
        	}
        };
		
    	// The 500 ms delay lets fast swipes settle; only the last runnable survives because each
    	// change removes the previous one.
    	ctx.handler.postDelayed(lastChangePhotoRunnable, 500); // slight delay 0.5 second for changing photo
	}
	/**
	 * Opens the group picker and moves the pager to the chosen group.
	 */
	@Override
	public void popupChangeGroup() {
		// Friends-only mode comes from a string resource equal to "1", and is turned off as soon
		// as the user has any group.
		boolean friendsOnly = ctx.getString(R.string.appspecific_show_friends_group).equals("1");
		if(friendsOnly == true) {
			if(DB.getGroupIDs(ctx).size() > 0) friendsOnly = false; // if already have groups, not just friends
		}
        UI.showSelectGroupDialog(ctx, currentGroupId, friendsOnly, false, null, true, new UI.GroupChangedListener() {
			@Override public void newGroupId(int gid) {
				// Choosing the current group does nothing.
				if(gid != currentGroupId) {
					int pageIdx = DB.getGroupIDs(ctx).indexOf(gid);
					// A group not in the list, for example the friends group, moves the pager to
					// page 0.
					if(pageIdx < 0) pageIdx = 0; // if not exists, goto first page
					
					// If the pager's listener switches to page 0's group first, the explicit
					// groupChanged below still sets gid and removes that group's pending refresh.
					awesomePager.setCurrentItem(pageIdx);
					groupChanged(gid);
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	/**
	 * Incremented on every setupRecursive call; delayed re-hides compare against it.
	 */
	private int setupRecursiveRequestId = 0;
    /**
     * Applies tag-driven behaviour to every tagged child of vg. Each call, including each nested
     * call for a child layout, takes a new request id.
     */
    public void setupRecursive(final ViewGroup vg) {
        final int thisSetupRecursiveRequestId = ++setupRecursiveRequestId;

		// Runs only while the flag is -1: it becomes 0 when a positive current group's stored
		// panic_enabled is not "1", and 1 otherwise.
		if(last_group_panic_enabled == -1) {
			last_group_panic_enabled = (currentGroupId > 0 && DB.getInstance(ctx).queryDBFor1Item("SELECT panic_enabled FROM groups WHERE groupid = "+currentGroupId).equals("1") == false) ? 0 : 1; // this will only run the first time it called, then next time groupChanged() will change this value 
		}
		// Computed once per call and shared by the whole subtree walk.
		final boolean panic_enabled = (last_group_panic_enabled == 1);
		
		try {		
			int cnt = vg.getChildCount();
	        for (int i = 0; i < cnt; i++) {
	            final View child = vg.getChildAt(i);
	            
				// Only LinearLayout and RelativeLayout children are walked into; other view groups
				// are treated as leaves.
				if (child instanceof LinearLayout || child instanceof RelativeLayout) {
					setupRecursive((ViewGroup)child);
				}

	            // Untagged views are left unchanged.
	            if (child.getTag() != null) {
	            	// Any tag containing "onclick_" sends clicks to the activity's own click
	            	// handler.
	            	if(child.getTag().toString().contains("onclick_")) {
	            		child.setClickable(true);
	            		child.setOnClickListener(ctx);
	            	}
	            	
	            	// Tags are split on "|" and matched exactly:
	            	// "onclick_map|welcome_mapicon_height" gives two items.
	            	List<String> tagItems = Arrays.asList(child.getTag().toString().split("\\|"));
	            	
	            	// Disabled features are hidden, made transparent, and hidden again after 3 s
	            	// if no newer setup has run since.
	            	if (Settings.enable_map == 0 && tagItems.contains("onclick_map")) {
	            		child.setVisibility(View.GONE);
	            		child.setAlpha(0);
	            		
	            		// hide again after 3 seconds unless a newer setup has run
	            		ctx.handler.postDelayed(new Runnable() {
	    					public void run() {if(thisSetupRecursiveRequestId != setupRecursiveRequestId) return; child.setVisibility(View.GONE);};
	    				}, 3000);
	            	}
                    if (Settings.enable_stores == 0 && tagItems.contains("onclick_store")) {
                        child.setVisibility(View.GONE);
                        child.setAlpha(0);

                        // hide again after 3 seconds unless a newer setup has run
                        ctx.handler.postDelayed(new Runnable() {
                            public void run() {if(thisSetupRecursiveRequestId != setupRecursiveRequestId) return; child.setVisibility(View.GONE);};
                        }, 3000);
                    }
                    if (Settings.enable_ai == 0 && tagItems.contains("onclick_ai")) {
                        child.setVisibility(View.GONE);
                        child.setAlpha(0);

                        // hide again after 3 seconds unless a newer setup has run
                        ctx.handler.postDelayed(new Runnable() {
                            public void run() {if(thisSetupRecursiveRequestId != setupRecursiveRequestId) return; child.setVisibility(View.GONE);};
                        }, 3000);
                    }
                    // With emergency off globally or for this group, "iwantto" views collapse to
                    // width 0 and the emergency label and icon switch to the I-want-to text and
                    // image; otherwise the "iwantto" views are shown at icon width with the panic
                    // image.
                    if (Settings.enable_emergency == 0 || panic_enabled == false) {
            			if(tagItems.contains("iwantto")) {
            				child.setVisibility(View.GONE);
            				child.getLayoutParams().width = 0;
            				
            				// hide again after 3 seconds unless a newer setup has run
            				ctx.handler.postDelayed(new Runnable() {
    	    					public void run() {if(thisSetupRecursiveRequestId != setupRecursiveRequestId) return; child.setVisibility(View.GONE);};
    	    				}, 3000);
            			}
            			// The last argument to setupResourcePhoto is whether the view is currently
            			// visible.
            			if(tagItems.contains("emergency_textview")) ((TextView)child).setText(R.string.iwantto);
            			if(tagItems.contains("emergency_imageview")) {
            				final int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_firstrow_icon_height);

            				((MyImageView)child).isShowingImage = false;
            				((MyImageView)child).setupResourcePhoto(R.drawable.w8_iwantto_lifted, sz, sz, child.getVisibility() == View.VISIBLE);
            			}
                    } else {
            			// The icon height dimension is used as the width here.
            			if(tagItems.contains("iwantto")) {
            				child.setVisibility(View.VISIBLE);
            				final int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_firstrow_icon_height);
            				child.getLayoutParams().width = sz;
            			}
            			if(tagItems.contains("emergency_textview")) ((TextView)child).setText(R.string.emergency);
            			if(tagItems.contains("emergency_imageview")) {
            				final int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_firstrow_icon_height);
            				
            				((MyImageView)child).isShowingImage = false;
            				((MyImageView)child).setupResourcePhoto(R.drawable.w8_panic_lifted, sz, sz, child.getVisibility() == View.VISIBLE);
            			}
            		}
                    
                    if (tagItems.contains("welcome_firstrow_icon_textsize")) {
                    	int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_firstrow_icon_textsize);
                    	((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
                    }

                    if (tagItems.contains("welcome_firstrow_unread_textsize")) {
                        int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_firstrow_unread_textsize);
                        ((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
                    }

                    if (tagItems.contains("welcome_newsandwall_textsize")) {
                        int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_newsandwall_textsize);
                        ((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
                    }

                    // First-row sizes apply only to visible views, so views hidden above keep
                    // their zero width.
                    if ((tagItems.contains("welcome_firstrow_icon_height") || tagItems.contains("welcome_firstrow_icon_height_width")) && child.getVisibility() == View.VISIBLE) {
                    	int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_firstrow_icon_height);
                    	child.getLayoutParams().height = sz;
                    	if (tagItems.contains("welcome_firstrow_icon_height_width")) child.getLayoutParams().width = sz;
                    }
                    if (tagItems.contains("welcome_secondrow_icon_height") || tagItems.contains("welcome_secondrow_icon_height_width")) {
                        // Second-row icons use the first-row height when emergency is disabled
                        // globally.
                        int sz = (int) (Settings.enable_emergency == 0 ? ctx.getResources().getDimension(R.dimen.welcome_firstrow_icon_height) : ctx.getResources().getDimension(R.dimen.welcome_secondrow_icon_height));                  	
                    	child.getLayoutParams().height = sz;
                    	if (tagItems.contains("welcome_secondrow_icon_height_width")) child.getLayoutParams().width = sz;
                    }
                    
                    if (tagItems.contains("welcome_mapicon_height")) {
                    	int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_mapicon_height);
                    	child.getLayoutParams().height = sz;
                    	child.getLayoutParams().width = sz;
                    }
                    if (tagItems.contains("welcome_mapexecicon_height")) {
                    	int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_mapexecicon_height);
                    	child.getLayoutParams().height = sz;
                    	child.getLayoutParams().width = sz;
                    }

					if(tagItems.contains("welcome_groupchanger_padding")) {
						final int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_groupchanger_padding);
						child.setPadding(child.getPaddingLeft(), sz, child.getPaddingRight(), sz);
					}

                    if (tagItems.contains("welcome_groupchanger_arrow_height")) {
                    	int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_groupchanger_arrow_height);
                    	RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)child.getLayoutParams();
                    	rlp.width = sz;
                    	rlp.height = sz;
                    }
                    if (tagItems.contains("welcome_groupchanger_arrow_margintop")) {
                    	int sz = (int) ctx.getResources().getDimension(R.dimen.welcome_groupchanger_arrow_margintop);
                    	RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)child.getLayoutParams();
                    	rlp.topMargin = sz;
                    }
                    
                    // Badges whose text gives 0 or less from F.parseIntOrZero are hidden.
                    if(tagItems.contains("news_unread_textview")) {
                    	int unread = F.parseIntOrZero(((TextView)child).getText().toString());
                    	if(unread <= 0) ((TextView)child).setVisibility(View.GONE);
                    }
                    
                    // Landscape uses weight sum 8 and portrait 4. The weight tags set widths to
                    // eighths of the screen in landscape, e.g. 1280 px gives 320 for weight2 and
                    // 160 for weight1; in portrait the width is 0 so layout weights decide.
                    if(tagItems.contains("landscape_weightsum8")) ((LinearLayout)child).setWeightSum(UI.isLandscape(ctx) ? 8f : 4f);
                    if(tagItems.contains("landscape_weight2")) {
                    	if(UI.isLandscape(ctx)) child.getLayoutParams().width = UI.getScreenWidth(ctx) / 8 * 2;
                    	else child.getLayoutParams().width = 0;
                    }
                    if(tagItems.contains("landscape_weight1")) {
                    	if(UI.isLandscape(ctx)) child.getLayoutParams().width = UI.getScreenWidth(ctx) / 8;
                    	else child.getLayoutParams().width = 0;
                    }

					// Touch transparency is attached only to views visible at this point.
					if(tagItems.contains("transparentOnHover") && child.getVisibility() == View.VISIBLE) UI.setTransparentOnViewTouch(child);
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
