/*
 * Builds a list of shortcut entries, each launching a screen or running an action, from Settings
 * flags, the admin state, the application package name and web-view items stored in the database.
 * setupPage first builds a text fingerprint of every input it tracks. It rebuilds the views only
 * when that fingerprint differs from the one it cached last time, so the calls from onResume are
 * cheap when nothing changed. Entries are collected as IwtActivity objects in a fixed order, with
 * some placed at chosen positions. Each entry is then rendered as a row whose tap either runs its
 * Runnable or starts its Intent.
 */
package com.leaf.app.iwantto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.ViewMapActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.database.DB;
import com.leaf.app.emergency.EmergencyButtonActivity;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.app.iwantto.house.ApplicationFormActivity;
import com.leaf.app.iwantto.house.HouseAppointmentsActivity;
import com.leaf.app.iwantto.house.MyHousesActivity;
import com.leaf.app.iwantto.house.RequestForHomeServiceActivity;
import com.leaf.app.nfc.NfcCheckInV1Activity;
import com.leaf.app.nfc.NfcPatrolV2Activity;
import com.leaf.app.obj.IwanttoWebviewItem;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.search.AddFriendActivity;
import com.leaf.app.store.StoresActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.wall.WallActivity;
import com.leaf.app.wallet.WalletActivity;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import java.io.File;
import java.util.ArrayList;

public class IWantToActivity extends LeafActivity
{		
	/**
	 * Fingerprint of the last rendered state; it starts empty, so the first setupPage always
	 * builds the list.
	 */
	private String visibilityCache = "";
	/**
	 * Entries that a subclass may supply; they are placed first, although later inserts at index 0
	 * or 1 can go before them.
	 */
	protected ArrayList<IwtActivity> extraItems = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the inherited flag is already set while the base
		// class's creation runs.
		force_reload_settings = true;
		
		super.onCreate(savedInstanceState);
		
		// set content view
		setContentView(R.layout.layout_linearlayout);
		
		// setup window title, side menu and back button
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.iwantto);
		
		__delaySetupPage();
	}
	
	@Override
	protected void setupPage()
	{
		// The web-view items feed both the fingerprint and the entries added near the end.
		ArrayList<IwanttoWebviewItem> webviewItems = DB.getIwanttoWebviewItemsArray(ctx);
		
		
		// calculate visibility
		String visibilityAll = "";
		
		// Each value is appended as text; flags 1, 0, 1 give "101". Only values appended here
		// trigger a rebuild. The last group id is set apart by separators.
		visibilityAll += Settings.iwantto_show_vp_appointment;
		visibilityAll += Settings.iwantto_show_inspection_appointment;
		visibilityAll += Settings.iwantto_show_my_property;
		visibilityAll += Settings.iwantto_show_my_company;
		visibilityAll += Settings.iwantto_show_pre_appointment;
		visibilityAll += Settings.iwantto_show_my_booking_appointment;
		visibilityAll += Settings.iwantto_show_home_service;
		visibilityAll += Settings.iwantto_show_application_form;
		visibilityAll += Settings.iwantto_show_book_facility;
		visibilityAll += Settings.iwantto_show_smart_lock;
		visibilityAll += Settings.iwantto_show_access_card;
		visibilityAll += Settings.iwantto_show_in_out_records;
		visibilityAll += Settings.iwantto_show_shared_files;
		visibilityAll += Settings.iwantto_show_wallet;
		visibilityAll += Settings.iwantto_show_wall;
		visibilityAll += Settings.iwantto_show_sunway_pals;
		visibilityAll += Settings.iwantto_show_leaf_accounting;
		visibilityAll += Settings.iwantto_show_nfc_check_in;
		visibilityAll += Settings.iwantto_show_id_card;
		visibilityAll += Settings.iwantto_show_scanner;
		visibilityAll += Settings.iwantto_show_power_meter;
		visibilityAll += Settings.iwantto_show_location_check_in;
		visibilityAll += Settings.iwantto_show_add_friend;
		visibilityAll += Settings.enable_stores;
		visibilityAll += F.isAdmin() ? 1 : 0;
		// The NFC patrol count is tracked in the fingerprint because the same count decides
		// whether the patrol entry is added below.
		visibilityAll += F.parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item("SELECT COUNT(*) FROM groups WHERE nfc_patrol_v2_enabled = 1")) > 0 ? 1 : 0;
		visibilityAll += "|" + Settings.lastgroupid + "|";
		for (IwanttoWebviewItem item : webviewItems)
		{
			visibilityAll += item.webview_url;
			visibilityAll += item.icon_url;
			visibilityAll += item.position_from_bottom;
			visibilityAll += item.position_from_top;
		}
		
		// An identical fingerprint means every tracked input is unchanged, so the current views
		// are kept.
		if (visibilityCache.equals(visibilityAll)) return;
		visibilityCache = visibilityAll;
		
		LinearLayout mainContent = (LinearLayout)findViewById(R.id.mainContent);
		
		mainContent.removeAllViews();
		
		ArrayList<IwtActivity> items = new ArrayList<IwtActivity>();
		
		if (extraItems != null && extraItems.size() > 0)
		{
			items.addAll(extraItems);
		}
		
		if (Settings.iwantto_show_wall == 1)
		{
			int groupidForWall = Settings.lastgroupid;
			
			// With no last group, it falls back to a group that has the wall enabled and whose
			// type is neither country nor developer. A result of 0 means no such group, and the
			// wall entry is left out.
			if (groupidForWall <= 0)
			{
				groupidForWall = F.parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item("SELECT groupid FROM groups WHERE grouptype NOT IN ('country','developer') AND wall_enabled = 1"));
			}
			
			if (groupidForWall > 0)
			{
				Intent intent = new Intent(IWantToActivity.this.ctx, WallActivity.class);
				intent.putExtra("groupid", groupidForWall);
				items.add(new IwtActivity(R.string.wall, R.drawable.w8_wall, intent));
			}
		}
		
		// Some entries depend only on the application package name.
		if (ctx.getPackageName().equals("com.leaf.tiam"))
		{
			Intent intent = new Intent(IWantToActivity.this.ctx, ViewMapActivity.class);
			items.add(new IwtActivity(R.string.map, R.drawable.w8_map, intent));
		}
		
		if (ctx.getPackageName().equals("com.leaf.mywhoopiecommunity"))
		{
			Intent intent = new Intent(ctx, EmergencyButtonActivity.class);
			items.add(new IwtActivity(R.string.emergency_menu, R.drawable.w8_panic_lifted, intent));
		}
		
		if (Settings.iwantto_show_location_check_in == 1)
		{
			items.add(new IwtActivity(R.string.location_check_in, R.drawable.w8_map, LocationCheckInActivity.class));
		}
		
		if (Settings.iwantto_show_power_meter == 1)
		{
			// The dashboard path is URL-encoded into the next parameter of a login URL, and the
			// page opens in the in-app browser.
			String url = F.getCloudAppLoginUrl(ctx, "collab.php?next=" + F.urlEncode("utility_charges/dashboard"));
			
			Intent intent = new Intent(ctx, WebBrowserActivity.class);
			intent.putExtra("theurl", url);
			intent.putExtra("no_action_bar_button", true);
			items.add(new IwtActivity("Power Meter", R.drawable.icon_power_meter, intent));
		}
		
		if (F.isAdmin() && ctx.getPackageName().equals("com.leaf.app"))
		{
			String url = "http://demo.openhab.org:8080/basicui/app";
			
			Intent intent = new Intent(ctx, WebBrowserActivity.class);
			intent.putExtra("theurl", url);
			intent.putExtra("no_action_bar_button", true);
			items.add(new IwtActivity("Smart Home", R.drawable.w8_smarthome, intent));
		}

		
		if (Settings.iwantto_show_vp_appointment == 1)
		{
			Intent intent = new Intent(IWantToActivity.this.ctx, HouseAppointmentsActivity.class);
			intent.putExtra("type", "vp");
			items.add(new IwtActivity(R.string.make_vp_appointment, R.drawable.w8_key, intent));
		}
		
		if (Settings.iwantto_show_inspection_appointment == 1)
		{
			Intent intent = new Intent(IWantToActivity.this.ctx, HouseAppointmentsActivity.class);
			intent.putExtra("type", "inspection");
			items.add(new IwtActivity(R.string.make_inspection_appointment, R.drawable.w8_checklist, intent));
		}
		
		if (Settings.iwantto_show_my_property == 1)
		{
			items.add(new IwtActivity(R.string.my_property_appspecific, R.drawable.icon_house, MyHousesActivity.class));
		}
		
		if (ctx.getPackageName().equals("com.leaf.app") && F.isAdmin())
		{
			items.add(new IwtActivity(R.string.pay_management_fee, R.drawable.icon_hold_card, ManagementFeeListActivity.class));
		}
		
		
		if (Settings.iwantto_show_pre_appointment == 1)
		{
			items.add(new IwtActivity(R.string.pre_appointment_appspecific, R.drawable.icon_guestlist, PreAppointmentActionActivity.class));
		}
		
		if (Settings.iwantto_show_my_booking_appointment == 1)
		{
			items.add(new IwtActivity(R.string.my_booking_and_appointment, R.drawable.icon_booked, MyBookingAndAppointmentActivity.class));
		}
		
		if (Settings.iwantto_show_home_service == 1)
		{
			items.add(new IwtActivity(R.string.request_for_service, R.drawable.w8_home_service, RequestForHomeServiceActivity.class));
		}
		
		if (Settings.iwantto_show_application_form == 1)
		{
			items.add(new IwtActivity(R.string.submit_application_form, R.drawable.w8_form, ApplicationFormActivity.class));
		}
		
		if (Settings.iwantto_show_book_facility == 1)
		{
			items.add(new IwtActivity(R.string.book_facility, R.drawable.icon_facility_booking, BookFacilityActivity.class));
		}
		
		if (Settings.iwantto_show_smart_lock == 1)
		{
			items.add(new IwtActivity(R.string.smart_lock, R.drawable.w8_smartlock, SmartLockActivity.class));
		}
		
		if (Settings.iwantto_show_access_card == 1)
		{
			items.add(new IwtActivity(R.string.my_access_card, R.drawable.icon_lock, MyAccessCardActivity.class));
		}
		
		if (Settings.iwantto_show_in_out_records == 1)
		{
			items.add(new IwtActivity(R.string.in_out_records, R.drawable.icon_in_out, InOutRecordActivity.class));
		}

		if (Settings.iwantto_show_shared_files == 1)
		{
			items.add(new IwtActivity(R.string.shared_files_docs, R.drawable.w8_folder, SharedFilesActivity.class));
		}
		
		if (Settings.iwantto_show_add_friend == 1)
		{
			IwtActivity addfriendItem = new IwtActivity(R.string.add_friend, R.drawable.icon_addfriend, AddFriendActivity.class);
			
			// One package appends this entry in order; every other package puts it at the very
			// top.
			if (ctx.getPackageName().equals("com.leaf.ewcommunity"))
			{
				items.add(addfriendItem);
			}
			else
			{
				// normal always add at top
				items.add(0, addfriendItem);
			}
		}
		
		if (Settings.enable_stores == 1)
		{
			IwtActivity storesItem = new IwtActivity(R.string.stores, R.drawable.w8_store, StoresActivity.class);
			
			if (ctx.getPackageName().equals("com.leaf.ewcommunity"))
			{
				items.add(storesItem);
			}
			else
			{
				// always add after add friend
				try
				{
					// Inserting at index 1 throws when the list is empty, so the catch appends it
					// instead. The entry then ends up at index 0.
					items.add(1, storesItem);
				}
				catch( Exception e )
				{
					items.add(storesItem);
				}
			}
		}
		
		if (Settings.iwantto_show_wallet == 1)
		{
			// The same screen is titled as a loyalty program for admins and as a wallet for
			// everyone else.
			items.add(new IwtActivity(F.isAdmin() ? R.string.loyalty_program :  R.string.wallet, R.drawable.icon_wallet, WalletActivity.class));
		}
		
		if (Settings.iwantto_show_leaf_accounting == 1)
		{
			Intent intent = new Intent(IWantToActivity.this.ctx, AccountingWebActivity.class);
			items.add(new IwtActivity(R.string.leaf_accounting, R.drawable.icon_accounting, intent));
		}
		
		if (Settings.iwantto_show_nfc_check_in == 1)
		{
			items.add(new IwtActivity(R.string.nfc_check_in, R.drawable.icon_nfc, NfcCheckInV1Activity.class));
		}
		
		// The patrol entry appears when any stored group has NFC patrol v2 enabled.
		if (F.parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item("SELECT COUNT(*) FROM groups WHERE nfc_patrol_v2_enabled = 1")) > 0)
		{
			items.add(new IwtActivity(R.string.patrol, R.drawable.icon_nfc, NfcPatrolV2Activity.class));
		}
		
		if (Settings.iwantto_show_id_card == 1)
		{
			items.add(new IwtActivity(R.string.id_card, R.drawable.icon_leaf_id_card, LeafIDCardActivity.class));
		}
		
		if (Settings.iwantto_show_scanner == 1)
		{
			Intent intent = new Intent(IWantToActivity.this.ctx, LeafIDCardActivity.class);
			intent.putExtra("defaulttab", "scanner");
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			items.add(new IwtActivity(R.string.scanner, R.drawable.icon_scanner, intent));
		}
		
		
		
		// Added only for two specific user ids.
		if (Settings.userid == 3 || Settings.userid == 2)
		{
			items.add(new IwtActivity("Smart Lock Admin", R.drawable.icon_smartlock, SmartLockAdminActivity.class));
		}


		
		if (webviewItems.size() > 0)
		{
			for (final IwanttoWebviewItem item : webviewItems)
			{
				
				// Items without titles are skipped entirely.
				if (item.titles.size() == 0) continue;
				
				IwtActivity iwantToItem = new IwtActivity(item.getTitle(ctx), item.icon_url, new Runnable() {
					
					@Override
					public void run() {
						item.runAction(ctx);
					}
				});
				
				try
				{
					// Each item chooses its own index from the current list size. An index the
					// list cannot accept makes add throw, and the item is appended instead.
					items.add(item.getAddIndex(items.size()), iwantToItem);
				}
				catch( Exception e )
				{
					items.add(iwantToItem);
				}
				
			}
		}		

		

		// show text for each item
		int padding = LeafUI.convertDpToPx(ctx, 0);
		for (int i = 0; i < items.size(); i++) {
			final IwtActivity iwtCt = items.get(i);
			
			// Null entries, possible through extraItems, are skipped.
			if (iwtCt == null) continue;
			
			TextAndThumbnailView atv = new TextAndThumbnailView(ctx, mainContent);
			
			// A resource image wins. Otherwise the icon is loaded from a local file in
			// F.IWANTTO_FOLDER_PATH named after the last part of the URL's path.
			if (iwtCt.imageResId > 0)
			{
				atv.getLeftImageView().setupResourcePhoto(iwtCt.imageResId);
			}
			else if (iwtCt.iconUrl != null && iwtCt.iconUrl.length() > 0)
			{
				atv.getLeftImageView().setupUrlPhoto_LocalOnly(iwtCt.iconUrl, 0, new File(F.IWANTTO_FOLDER_PATH + F.getFilenameFromPath(iwtCt.iconUrl)));
			}

			atv.getLeftImageView().setPadding(padding, padding, padding, padding);
			atv.setCenterText(iwtCt.title);
			
			// Entries built with a Runnable run it when tapped; all others start their Intent.
			if (iwtCt.run != null)
			{
				atv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						iwtCt.run.run();
					}
				});
			}
			else
			{
				atv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ctx.startActivity(iwtCt.theintent);
					}
				});
			}
			
			mainContent.addView(atv.toView());
		}
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Rebuild checks run only when resumeCount is above 1; the first pass comes from
		// onCreate's delayed setup, and the fingerprint still skips unchanged states.
		if (resumeCount > 1)
		{
			setupPage();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// on back pressed behaviors
		if(!__onBackPressedBehaviors()) return;

		super.onBackPressed();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	
	/**
	 * One shortcut entry, with a title and an icon given either as a resource id or as a URL.
	 * Tapping runs the Runnable when it is set, otherwise the Intent is started.
	 */
	protected class IwtActivity
	{
		String title;
		int imageResId;
		Runnable run;
		Intent theintent;
		Class theclass;
		
		String iconUrl;
		
		public IwtActivity( int titleResId, int imageResId, Class theclass )
		{
			this(getString(titleResId), imageResId, theclass);
		}
		
		public IwtActivity( String title, int imageResId, Class theclass )
		{
			this.title = title;
			this.imageResId = imageResId;
			this.theclass = theclass;
			// A class target gets a fresh Intent with FLAG_ACTIVITY_REORDER_TO_FRONT, so a running
			// instance of that screen is brought forward rather than launched again.
			this.theintent = new Intent(IWantToActivity.this.ctx, theclass);
			this.theintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		
		public IwtActivity( int titleResId, int imageResId, Intent theintent )
		{
			this.title = getString(titleResId);
			this.imageResId = imageResId;
			this.theintent = theintent;
		}
		
		public IwtActivity( String title, int imageResId, Intent theintent )
		{
			this.title = title;
			this.imageResId = imageResId;
			this.theintent = theintent;
		}
		
		/**
		 * Constructors taking an icon URL leave imageResId at 0, so the row falls back to loading
		 * the icon from the URL.
		 */
		public IwtActivity( String title, String iconUrl, Intent theintent )
		{
			this.title = title;
			this.iconUrl = iconUrl;
			this.theintent = theintent;
		}
		
		public IwtActivity( String title, String iconUrl, Runnable run )
		{
			this.title = title;
			this.iconUrl = iconUrl;
			this.run = run;
		}
		
		public IwtActivity( int titleResId, int imageResId, Runnable run)
		{
			this.title = getString(titleResId);
			this.imageResId = imageResId;
			this.run = run;
		}
		
		public IwtActivity( String title, int imageResId, Runnable run)
		{
			this.title = title;
			this.imageResId = imageResId;
			this.run = run;
		}
	}
	
	
}
