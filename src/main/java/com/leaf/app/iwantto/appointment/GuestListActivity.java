/*
 * Edits or creates one guest list (an appointment at a chosen venue), or a delivery/pickup pass
 * when the mode is "delivery", and keeps it in step with the server endpoint
 * "iwantto/guestlist.php". onCreate reads the intent extras, then setupPage builds the form and
 * posts the first request, and processSingleGLJson fills the venues, settings and members from the
 * reply and wires up the listeners and the save button. Guests are kept as JSON objects in
 * membersArr, added from favourites, earlier guest lists, earlier visitors, friends, phone
 * contacts or manual entry, and sent whole on each save with any new face photos. Invitations sent
 * by SMS, email, chat or other apps are recorded per channel in invitedGlmIds and queued in shared
 * preferences; every later request carries the queue until the server answers ok.
 */
package com.leaf.app.iwantto.appointment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.DbUser;
import com.leaf.app.obj.GuestListHouse;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.search.AddFriendActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.ContactsUtil;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.CheckBoxFormItem;
import com.leaf.common.uiobject.DateFormItem;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.LoadingRetryView;
import com.leaf.common.uiobject.SpinnerFormItem;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestListActivity extends LeafActivity {
	/**
	 * Set to the server's glid after each successful save, so after a save on a new list it holds
	 * the id the server assigned; it is static and public so other screens can read it.
	 */
	public static int createdGuestListId;

	/**
	 * Null until setupPage clicks the details tab; each tab listener returns early when its tab is
	 * already current, so a repeated tap does not rebuild anything.
	 */
	private Tab currentTab = null;
	/**
	 * Pixel size of 50dp, computed at the start of setupPage and used for thumbnails in the picker
	 * dialogs; it is zero before setupPage runs.
	 */
	private int dp50;
	/**
	 * chooseGuestDialog holds whichever guest picker is open so add_customjson can dismiss it in
	 * single-guest mode; guestDetailDialog is the one guest editor, dismissed and replaced on each
	 * enter_manually call and read by the face photo and favourite helpers.
	 */
	private Dialog chooseGuestDialog, guestDetailDialog;
	/**
	 * Parallel to the venue spinner: spinner position i shows housesArray.get(i).name, so
	 * getSelectedHouseObject and the saved "houseid" rely on both being filled in the same loop
	 * and order.
	 */
	private ArrayList<GuestListHouse> housesArray = new ArrayList<GuestListHouse>();
	/**
	 * A guestlistId of 0 means an unsaved list; after a save it holds the glid returned by the
	 * server so the next save updates the same list. preselectIdGroup picks the default venue of a
	 * new list by groupid.
	 */
	private int guestlistId = 0, preselectIdGroup = 0;
	/**
	 * hasdatetime stays false until a date is picked or loaded, and save refuses to send without
	 * it. modified drives the unsaved-changes prompt on back and the automatic save after a guest
	 * edit. canedit comes from the server's "isover", isdeletable from "isdeletable".
	 */
	private boolean hasdatetime = false, modified = false, canedit = true,
			isdeletable = true;
	/**
	 * membersArr holds one JSON object per guest (name, email, phonenumber, carplate,
	 * car_park_bay_number, ic, userid, glmid, and face photo keys), is posted as the "members"
	 * string, and is replaced by the server's array after each save. The three others come from
	 * the first reply and feed the add-guest sources.
	 */
	private JSONArray membersArr, previousGuestlistArr, previousVisitorArr,
			favoriteGuestArr;
	/**
	 * Container that receives every form item built in setupPage, in the order they are added.
	 */
	private LinearLayout formLL;
	private DateFormItem eventDateFI;
	private CheckBoxFormItem eventConfirmedFI;
	private EditTextFormItem eventNameFI, userSetAddressFI,
			deliveryNameFI,
			// only used in delivery mode
			deliveryVehicleNumFI, otherDeliveryServiceFI;
	private SpinnerFormItem houseSpinnerFI,

	// to choose the trucking/delivery service
	deliveryServiceSpinnerFI;

	/**
	 * mYear to mMinute are the chosen visit time with a zero-based month as Calendar uses, sent on
	 * save and used for the validity range; thisYear to thisMinute snapshot the clock when the
	 * server reply is processed and are used to reject dates in the past.
	 */
	private int mYear, mMonth, mDay, mHour, mMinute, thisYear, thisMonth,
			thisDay, thisHour, thisMinute;
	/**
	 * Phone contact cache, keyed by phone number or email address with the display name as value;
	 * filled once by _load_contacts or again by the refresh button and paged through by c_page,
	 * c_itemsperpage and c_hasnextpage.
	 */
	LinkedHashMap<String, String> c_emails, c_phones;
	/**
	 * c_page is the next page to render, c_itemsperpage is worked out once when the contacts
	 * picker first opens, and c_hasnextpage guards the scroll-to-bottom loader against loading a
	 * page twice.
	 */
	int c_page = 0, c_itemsperpage = 0;
	boolean c_hasnextpage = false;
	/**
	 * Starts from the intent extra, with "guest" when none is given, and is then overwritten by
	 * the server's "is_delivery" flag.
	 */
	private String mode = "guest";

	/**
	 * Validity window in minutes around the visit time: before and after it in tolerance mode,
	 * only after it in duration mode. Overnight entries are stored as days times 1440, so 2 days
	 * becomes 2880.
	 */
	private int tolerancemins = Settings.appointment_tolerance_default;

	/**
	 * Shared by both searchable picker dialogs; each keystroke cancels the pending runnable before
	 * posting a new one, so only the last one runs after a second of quiet.
	 */
	private Runnable searchDelayRunnable;

	/**
	 * Invite link with a "[md5]" placeholder that show_invite_dialog replaces with the guest's
	 * md5; the server reply may supply its own template.
	 */
	private String invite_url_template;

	/**
	 * Set when the favourite guest editor is opened in the browser, so onResume reloads
	 * favoriteGuestArr once the user comes back.
	 */
	private boolean refreshFavoriteGuestsOnResume = false;
	/**
	 * True while the editor is showing a guest not yet in the list; refreshFavoriteGuestIcon then
	 * hides the favourite star.
	 */
	private boolean guestDetailDialogIsNew = false;

	/**
	 * Target file for a camera shot or the resized gallery pick of a face photo; it is saved in
	 * the instance state because the activity may be recreated while the camera is in front.
	 */
	private File tempFacePhotoFile;

	/**
	 * Marks that the guest in the open editor has a new or removed face photo; copied into
	 * "has_new_face_photo" so save uploads only changed photos.
	 */
	private boolean hasNewFacePhoto;

	/**
	 * Name of the current guest's face photo inside the cache directory, or null when there is
	 * none; the editor's view, delete and required-field checks all read it.
	 */
	private String currentGuestFacePhotoFilename;

	/**
	 * Lower-cased names of these values form the server keys "invited_sms", "invited_email" and so
	 * on, and the "type" stored in the pending invite queue.
	 */
	private enum InviteType {
		Sms, Email, Chat, Other
	};

	/**
	 * For each channel, the glmids already invited; rebuilt from the members by
	 * updateInvitedHashMap and extended by save_sentinvite, it drives the sent badges and the bulk
	 * send filters.
	 */
	private LinkedHashMap<InviteType, ArrayList<Integer>> invitedGlmIds;

	/**
	 * Shared preference key whose value is a JSON object of invites not yet acknowledged by the
	 * server, keyed by glmid.
	 */
	private final String PREF_INVITED_GLMIDS_SUBMIT_PENDING = "invited_glmids_submit_pending";
	/**
	 * Position in membersArr whose invite dialog opens after the next successful save; -1 means
	 * none, and the save response resets it to -1 whatever the outcome.
	 */
	private int inviteMemberIdxAfterSave = -1;
	/**
	 * Set when save stops for a missing date; the date listener then clicks save again once a
	 * valid date is picked.
	 */
	private boolean saveAfterSelectDate;
	/**
	 * Single-guest mode shows one guest inside the details tab instead of a guest tab;
	 * singleGuestUserid is a local user to preload as that guest on a new list.
	 */
	private boolean singleGuestMode = false;
	private int singleGuestUserid = 0;
	/**
	 * Set by the bulk email or SMS confirmation; the next save adds "email_all" or "sms_all" to
	 * the request, and the save response resets both.
	 */
	private boolean sendEmailWhenSave, sendSmsWhenSave;

	// passed in from facility booking module
	private int facilityBookingId = 0;

	/**
	 * Which tab section is visible: eventDetailContent for DetailsTab, guestlistContent for
	 * GuestTab.
	 */
	private enum Tab {
		DetailsTab, GuestTab
	}

	/**
	 * Reads the launch extras into fields, preloads a single guest from the local database when
	 * asked, hides the tabs and scroll view until the server reply arrives, and restores a pending
	 * face photo path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_guestlist);

		// Every InviteType gets an empty list here, so later invitedGlmIds.get(type) calls never
		// see a missing key.
		invitedGlmIds = new LinkedHashMap<InviteType, ArrayList<Integer>>();
		for (InviteType type : InviteType.values()) {
			invitedGlmIds.put(type, new ArrayList<Integer>());
		}
		// The extras read here: "glid" (0 for a new list), "facilitybookingid", "singleguest",
		// "singleguestuserid" and "preselect_id_group".
		guestlistId = getIntent().getIntExtra("glid", 0);

		facilityBookingId = getIntent().getIntExtra("facilitybookingid", 0);

		singleGuestMode = getIntent().getBooleanExtra("singleguest", false);
		singleGuestUserid = getIntent().getIntExtra("singleguestuserid", 0);

		preselectIdGroup = getIntent().getIntExtra("preselect_id_group", 0);

		mode = getIntent().getStringExtra("mode");
		if (mode == null)
			mode = "guest";
		F.log("GuestListActivity guestlistId=" + guestlistId + " ; mode=" + mode
				+ " ; singleGuestMode=" + singleGuestMode
				+ " ; preselectIdGroup=" + preselectIdGroup);

		// A facility booking fixes the venue group, title and time; modified starts true so
		// leaving asks for confirmation even before any edit.
		if (facilityBookingId > 0) {
			fixed_groupid = getIntent().getIntExtra("fixed_groupid", 0);
			fixed_eventtitle = getIntent().getStringExtra("fixed_eventtitle");
			fixed_time = getIntent().getStringExtra("fixed_time");
			modified = true;
		}

		// Default invite link; setupPage's reply handler replaces it when the server sends
		// "invite_url_template".
		invite_url_template = F.CLOUD_URL(ctx)
				+ "invitation.php?c=[md5]";

		formLL = (LinearLayout) findViewById(R.id.eventFormLL);

		// Starts empty so the single-guest preload below and later adds can append; the server
		// reply replaces it only when it carries a "members" array.
		membersArr = new JSONArray();

		// if single guest mode is on and add a new record
		// and there is a passed in guestuserid, create an initial record
		if (singleGuestMode && guestlistId == 0 && singleGuestUserid > 0) {
			// Looks the user up in the local users table inside a transaction; if no row is found,
			// jsobj stays null and nothing is added.
			JSONObject jsobj = null;
			DB db = DB.getInstance(ctx);
			try {
				db.beginTransaction(false);

				String sql = "SELECT * FROM users WHERE userid = "
						+ singleGuestUserid;
				Cursor cursor = db.rawQuery(sql);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					DbUser obj = new DbUser(cursor);

					jsobj = new JSONObject();
					try {
						jsobj.put("userid", obj.userid);
						jsobj.put("name", obj.name);
						jsobj.put("email", obj.email);
						// Prefers the contact phone number when it is non-empty, otherwise the
						// account phone number.
						jsobj.put("phonenumber",
								obj.contact_phonenumber.length() > 0 ? obj.contact_phonenumber
										: obj.phonenumber);
						jsobj.put("carplate", "");
						jsobj.put("car_park_bay_number", "");
						jsobj.put("ic", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				cursor.close();

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			if (jsobj != null) {
				// No UI refresh here because the guest list views are not built yet;
				// processSingleGLJson draws single-guest members later.
				add_customjson(jsobj, false);
			}

		}

		EditText overnightET = ((EditText) findViewById(R.id.overnightet));
		// The overnight day count field gets an InputFilterMinMax with bounds "1" and "7".
		overnightET.setFilters(new InputFilter[] { new InputFilterMinMax("1", "7") });

		__setSideMenuAndBackBtn(false, true);

		__setupWindowTitle(getPageTitle(), getString(R.string.unconfirmed));

		// Both stay hidden until processSingleGLJson has a usable reply; the tabs are then shown
		// only for multi-guest guest mode.
		findViewById(R.id.tabs).setVisibility(View.GONE);
		findViewById(R.id.innerSV).setVisibility(View.GONE);

		// After recreation, for example while the camera app was in front, the temp file path
		// comes back from the bundle so onActivityResult can still find the photo.
		if (savedInstanceState != null && savedInstanceState.getString("tempFacePhotoFile") != null) {
			tempFacePhotoFile = new File(savedInstanceState.getString("tempFacePhotoFile"));
		}

		// The actual form construction and first request happen in setupPage below.
		__delaySetupPage();
	}

	/**
	 * Keeps the temp face photo path across recreation; restored in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tempFacePhotoFile != null) {
			outState.putString("tempFacePhotoFile", tempFacePhotoFile.getAbsolutePath());
		}
	}

	/**
	 * Picks the single-guest or normal guest list title, or in delivery mode the delivery title,
	 * which a preselected group may override through its own guestlist_delivery_title.
	 */
	private String getPageTitle() {
		String title = getString(singleGuestMode ? R.string.invite_guest_appspecific
				: R.string.guestlist);
		if (mode.equals("delivery")) {
			title = getString(R.string.delivery_pickup_guestlist);

			if (preselectIdGroup > 0) {
				DbGroup group = DB.getGroupObject(ctx,
						preselectIdGroup);
				if (group != null) {
					title = DbGroup.getIconTitle(ctx,
							group.guestlist_delivery_title, title);
				}
			}
		}
		return title;
	}

	/**
	 * Builds the form items for the current mode and posts the initial load; everything that
	 * depends on venues or saved settings waits for processSingleGLJson.
	 */
	@Override
	protected void setupPage() {
		dp50 = LeafUI.convertDpToPx(ctx, 50);

		// Shows the details section and hides the guest section; the guard keeps a repeat tap from
		// redoing the switch.
		findViewById(R.id.detailtab).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (currentTab == Tab.DetailsTab) {
							return;
						}
						currentTab = Tab.DetailsTab;

						UI.setTabSelected(ctx, R.id.detailtab, true);
						UI.setTabSelected(ctx, R.id.guesttab, false);

						findViewById(R.id.eventDetailContent).setVisibility(
								View.VISIBLE);
						findViewById(R.id.guestlistContent).setVisibility(
								View.GONE);
					}
				});
		// Every switch to the guest tab rebuilds the guest rows from membersArr through
		// refresh_guestLL.
		findViewById(R.id.guesttab).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (currentTab == Tab.GuestTab) {
							return;
						}
						currentTab = Tab.GuestTab;

						UI.setTabSelected(ctx, R.id.detailtab, false);
						UI.setTabSelected(ctx, R.id.guesttab, true);

						findViewById(R.id.eventDetailContent).setVisibility(
								View.GONE);
						findViewById(R.id.guestlistContent).setVisibility(
								View.VISIBLE);

						refresh_guestLL();
					}
				});
		// currentTab is still null here, so this click passes the guard and selects the details
		// tab as the start view.
		findViewById(R.id.detailtab).performClick();

		// Delivery mode gets a service spinner (empty until a venue's services are known), a
		// hidden "other service" field shown only when the last item is picked, and optional
		// driver name and vehicle number fields.
		if (mode.equals("delivery")) {
			String[] items = {};
			deliveryServiceSpinnerFI = new SpinnerFormItem(ctx, formLL,
					getString(R.string.service), "", items, "");
			deliveryServiceSpinnerFI.setNoMarginBottom();
			formLL.addView(deliveryServiceSpinnerFI.toView());

			otherDeliveryServiceFI = new EditTextFormItem(ctx, formLL,
					getString(R.string.other) + " "
							+ getString(R.string.service) + " *", "", "");
			otherDeliveryServiceFI.setNoMarginBottom();
			formLL.addView(otherDeliveryServiceFI.toView());
			otherDeliveryServiceFI.toView().setVisibility(View.GONE);

			deliveryNameFI = new EditTextFormItem(ctx, formLL,
					getString(R.string.driver) + " "
							+ getString(R.string.name), "", "");
			deliveryNameFI.setNoMarginBottom();
			formLL.addView(deliveryNameFI.toView());
			deliveryNameFI.getEditText().setHint(R.string.optional);

			// The "optional" hint is cleared while the field has text and restored when it is
			// emptied.
			deliveryNameFI.getEditText().addTextChangedListener(
					new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {
							deliveryNameFI
									.getEditText()
									.setHint(
											(s.toString().length() > 0) ? ""
													: getString(R.string.optional));
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					});

			deliveryVehicleNumFI = new EditTextFormItem(ctx, formLL,
					getString(R.string.vehicle_number), "", "");
			deliveryVehicleNumFI.setNoMarginBottom();
			formLL.addView(deliveryVehicleNumFI.toView());
			deliveryVehicleNumFI.getEditText().setHint(R.string.optional);

			deliveryVehicleNumFI.getEditText().addTextChangedListener(
					new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {
							deliveryVehicleNumFI
									.getEditText()
									.setHint(
											(s.toString().length() > 0) ? ""
													: getString(R.string.optional));
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					});
		} else {
			// In guest mode the only free-text field is the event name or purpose.
			eventNameFI = new EditTextFormItem(ctx, formLL,
					getString(R.string.eventname_purpose_hint), "", "");
			eventNameFI.setNoMarginBottom();
			formLL.addView(eventNameFI.toView());

		}

		// The confirmed checkbox exists only for multi-guest guest lists; ticking it updates the
		// window subtitle and marks the form modified, and the server can still remove it through
		// "hide_confirm_checkbox".
		if (!singleGuestMode && !mode.equals("delivery")) {

			eventConfirmedFI = new CheckBoxFormItem(
					ctx,
					formLL,
					getString(R.string.event_confirmed) + " *",
					getString(R.string.event_confirmed_desc),
					false,
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							__updateWindowSubtitle(getString(eventConfirmedFI
									.getCheckBox().isChecked() ? R.string.confirmed
									: R.string.unconfirmed));

							modified = true;
						}
					});
			eventConfirmedFI.isTextThumbnailViewStyle = false;
			formLL.addView(eventConfirmedFI.toView());
			// Shrinks the checkbox item's bottom margin view to 10dp when the layout has one.
			View marginBtmView = eventConfirmedFI.toView().findViewById(
					R.id.marginbtm);
			if (marginBtmView != null) {
				marginBtmView.getLayoutParams().height = UI
						.convertDpToPx(ctx, 10);
			}
		}

		// Venue spinner starts with no items; processSingleGLJson fills it and sets the selection.
		houseSpinnerFI = new SpinnerFormItem(ctx, formLL,
				getString(R.string.venue), "", new String[] {}, "");
		houseSpinnerFI.setNoMarginBottom();
		formLL.addView(houseSpinnerFI.toView());

		eventDateFI = new DateFormItem(ctx, formLL,
				getString(R.string.datetime), "", "", true);
		eventDateFI.setNoMarginBottom();
		// Rejects a time whose window end is before the clock snapshot taken when the server reply
		// was processed. With tolerance 60 and a snapshot of 14:00, picking 13:30 gives 14:30 and
		// is kept, while 12:30 gives 13:30 and is refused, leaving mYear to mMinute unchanged.
		eventDateFI.setOnDateChangeListener(new DateFormItem.OnDateChangeListener() {
			@Override
			public void OnDateChanged(Date dt) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(eventDateFI.getDate());
				long timeChecker = cal.getTimeInMillis() + tolerancemins * 60000;

				Calendar now = Calendar.getInstance();
				now.set(thisYear, thisMonth, thisDay, thisHour, thisMinute);
				if (timeChecker < now.getTimeInMillis()) {
					LeafUI.showMessageBox(ctx, R.string.sorry,
							R.string.passed_date, null);
					return;
				}

				// Only an accepted date reaches here; it updates the stored fields and the
				// validity range text.
				modified = true;
				mYear = cal.get(Calendar.YEAR);
				mMonth = cal.get(Calendar.MONTH);
				mDay = cal.get(Calendar.DAY_OF_MONTH);
				mHour = cal.get(Calendar.HOUR_OF_DAY);
				mMinute = cal.get(Calendar.MINUTE);
				hasdatetime = true;

				updateToleranceRangeTv();

				// Resumes a save that stopped for lack of a date; top text button 3 is the save
				// button set up in processSingleGLJson.
				if (saveAfterSelectDate) {
					((Button) findViewById(getTopTextBtnResId(3))).performClick();
					saveAfterSelectDate = false;
				}
			}
		});
		formLL.addView(eventDateFI.toView());

		// The load request carries the queued invite records, so invites that failed to reach the
		// server earlier are sent along with it.
		String params = "glid=" + guestlistId + "&is_single_guest="
				+ (singleGuestMode ? 1 : 0)
				+ get_pending_sentinvite_parameter() + "&mode=" + mode;
		F.log("params=" + params);

		API.postAsyncWithRetryButton(ctx, "iwantto/guestlist.php", params,
				new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse response) {
						// The reply can arrive after the activity is gone, so a null ctx ends the
						// handler.
						if (ctx == null) {
							return;
						}

						if (response.ok()) {
							invite_url_template = response.obj.optString(
									"invite_url_template", invite_url_template);

							// The queue is cleared before the finished check because an ok reply
							// means the server has already taken the pending invites.
							clear_pending_sentinvite();

							if (ctx.finished) {
								return;
							}

							processSingleGLJson(response.obj);
						}
					}
				});

		// The side menu is created here; refreshRightSideMenu fills it from processSingleGLJson
		// onwards.
		rightmenu = new RightSideMenu(1, this);
	}

	/**
	 * Set only from a facility booking intent: fixed_groupid filters the venues, fixed_eventtitle
	 * locks the event name, and fixed_time locks the date picker.
	 */
	private int fixed_groupid;
	private String fixed_eventtitle;
	private String fixed_time;

	/**
	 * These three helpers give the selected venue's slider limits, falling back to the Settings
	 * defaults while no venue is selected.
	 */
	private int getMinTolerance() {
		GuestListHouse house = getSelectedHouseObject();
		if (house != null)
			return house.appointment_tolerance_min;
		// default
		return Settings.appointment_tolerance_min;
	}

	private int getToleranceStep() {
		GuestListHouse house = getSelectedHouseObject();
		if (house != null)
			return house.appointment_tolerance_step;
		// default
		return Settings.appointment_tolerance_step;
	}

	private int getMaxTolerance() {
		GuestListHouse house = getSelectedHouseObject();
		if (house != null)
			return house.appointment_tolerance_max;
		// default
		return Settings.appointment_tolerance_max;
	}

	/**
	 * Runs only in guest mode on a venue that allows bulk email. It collects the emails of members
	 * not yet email-invited, shows them for confirmation, and on Send flags the next save with
	 * "email_all" and clicks save.
	 */
	private void email_in_bulk() {
		if (getSelectedHouseObject() == null
				|| !mode.equals("guest"))
			return;
		if (!getSelectedHouseObject().can_send_email_to_all) {
			return;
		}

		if (membersArr.length() == 0) {
			LeafUI.showMessageBox(ctx, R.string.sorry,
					R.string.please_select_a_guest, null);
			return;
		}

		// With three members where one has no email and one is already email-invited, one address
		// is listed and the prompt count reads 1.
		ArrayList<String> emails = new ArrayList<String>();
		try {
			for (int i = 0; i < membersArr.length(); i++) {
				JSONObject jsObj = membersArr.getJSONObject(i);
				int glmid = jsObj.optInt("glmid");
				String email = jsObj.optString("email");

				// don't invite user if email address is empty
				// and invitation has been done before
				if (email.length() == 0
						|| invitedGlmIds.get(InviteType.Email).contains(glmid)) {
					continue;
				}
				emails.add(email);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// An empty list means every member with an email was already invited, so a message is
		// shown and no save is triggered.
		if (emails.size() == 0) {
			LeafUI.showMessageBox(ctx, R.string.send_email_to_all_guest,
					R.string.all_already_invited_by_email, null);
			return;
		}

		String prompt = getString(R.string.confirm_email_all_guest, ""
				+ emails.size(), LeafUtility.joinList(emails, "\n"));
		LeafUI.showPrompt(ctx, getString(R.string.confirmation), prompt,
				getString(R.string.send), getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						sendEmailWhenSave = true;
						((Button) findViewById(getTopTextBtnResId(3)))
								.performClick();
					}
				}, null);
	}

	/**
	 * Same flow as email_in_bulk but over phone numbers and the Sms channel, flagging the save
	 * with "sms_all".
	 */
	private void sms_in_bulk() {
		if (getSelectedHouseObject() == null
				|| !mode.equals("guest"))
			return;
		if (!getSelectedHouseObject().can_send_sms_to_all) {
			return;
		}

		if (membersArr.length() == 0) {
			LeafUI.showMessageBox(ctx, R.string.sorry,
					R.string.please_select_a_guest, null);
			return;
		}

		ArrayList<String> phones = new ArrayList<String>();
		try {
			for (int i = 0; i < membersArr.length(); i++) {
				JSONObject jsObj = membersArr.getJSONObject(i);
				int glmid = jsObj.optInt("glmid");
				String phone = jsObj.optString("phonenumber");

				// don't invite user if phone field is empty
				// and invitation has been done before
				if (phone.length() == 0
						|| invitedGlmIds.get(InviteType.Sms).contains(glmid)) {
					continue;
				}
				phones.add(phone);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		if (phones.size() == 0) {
			LeafUI.showMessageBox(ctx, R.string.send_sms_to_all_guest,
					R.string.all_already_invited_by_sms, null);
			return;
		}

		String prompt = getString(R.string.confirm_sms_all_guest, ""
				+ phones.size(), LeafUtility.joinList(phones, "\n"));
		LeafUI.showPrompt(ctx, getString(R.string.confirmation), prompt,
				getString(R.string.send), getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						sendSmsWhenSave = true;
						((Button) findViewById(getTopTextBtnResId(3)))
								.performClick();
					}
				}, null);

	}

	/**
	 * Applies the load reply: mode flags, venues filtered for facility bookings, saved settings or
	 * new-list defaults, members, invite state and guest sources, then wires the slider, overnight
	 * checkbox, spinners and the save button, or locks every field when the list is over. Any
	 * exception inside skips the rest of the setup, but the tab, guest view and menu steps after
	 * the try still run.
	 */
	private void processSingleGLJson(JSONObject obj) {
		try {
			JSONArray housesArr = obj.getJSONArray("houses");
			// No venues at all means nothing can be booked, so the message's button finishes the
			// activity.
			if (housesArr.length() == 0) {
				LeafUI.showMessageBox(ctx, R.string.sorry,
						R.string.no_unit_error, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						}, false);
				return;
			}

			// The server's values win over the intent: "is_single_guest" falls back to the current
			// flag, and "is_delivery" of "1" switches to delivery mode.
			singleGuestMode = obj.optInt("is_single_guest",
					singleGuestMode ? 1 : 0) == 1;
			mode = obj.optString("is_delivery").equals("1") ? "delivery"
					: "guest";

			__updateWindowTitle(getPageTitle());

			findViewById(R.id.innerSV).setVisibility(View.VISIBLE);
			// Only multi-guest guest lists get the two tabs; single-guest and delivery forms show
			// just the details.
			if (!singleGuestMode && !mode.equals("delivery")) {
				findViewById(R.id.tabs).setVisibility(View.VISIBLE);
			}

			// hide confirm checkbox if the server asks to
			if (obj.optInt("hide_confirm_checkbox") == 1
					&& eventConfirmedFI != null) {
				formLL.removeView(eventConfirmedFI.toView());
				eventConfirmedFI = null;
			}

			// Clock snapshot used later by the date listener to reject past times.
			Calendar cal = Calendar.getInstance();
			thisYear = cal.get(Calendar.YEAR);
			thisMonth = cal.get(Calendar.MONTH);
			thisDay = cal.get(Calendar.DAY_OF_MONTH);
			thisHour = cal.get(Calendar.HOUR_OF_DAY);
			thisMinute = cal.get(Calendar.MINUTE);

			// fixed_time is only passed in from facility booking
			if (fixed_time != null) {
				cal = LeafUtility.convertSqlDateTimeToCalendar(fixed_time);
				eventDateFI.setEnabled(false);
			}
			// A new list defaults its visit time to now, or to the fixed booking time when one was
			// passed in; saved settings below overwrite these.
			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH);
			mDay = cal.get(Calendar.DAY_OF_MONTH);
			mHour = cal.get(Calendar.HOUR_OF_DAY);
			mMinute = cal.get(Calendar.MINUTE);

			if (fixed_time != null) {
				eventDateFI.setDate(cal.getTime());
				hasdatetime = true;
				updateToleranceRangeTv();
			}

			// An "isover" of 1 makes the form read-only; "isdeletable" decides whether the cancel
			// item appears in the side menu.
			canedit = obj.optInt("isover", 0) == 0;
			isdeletable = obj.optInt("isdeletable", 0) == 1;

			refreshRightSideMenu();

			// For a list tied to a facility booking, its settings name the booked house, and only
			// that house is kept in the spinner, which is then locked.
			int bookingGroupId = 0;
			if (obj.getInt("facility_bookingid") > 0) {
				JSONObject jsObj = obj.optJSONObject("settings");
				if (jsObj != null) {
					bookingGroupId = jsObj.getInt("houseid");
				}
			}

			housesArray.clear();
			ArrayList<String> items = new ArrayList<String>();
			int spinneridx = 0;
			int defaultSpinnerIdx = -1;
			// spinneridx counts only kept houses, so the preselected default index matches spinner
			// positions. With houses A, B and C where B is filtered out and C matches
			// preselectIdGroup, defaultSpinnerIdx becomes 1.
			for (int i = 0; i < housesArr.length(); i++) {
				JSONObject jsObj = housesArr.getJSONObject(i);

				// if from facility booking, need to filter the houses
				if (fixed_groupid > 0) {
					int groupid = jsObj.getInt("groupid");
					if (groupid != fixed_groupid) {
						continue;
					}
				}
				if (bookingGroupId > 0) {
					int groupid = jsObj.getInt("houseid");
					if (groupid != bookingGroupId) {
						continue;
					}
				}

				GuestListHouse house = GuestListHouse.fromJsonObject(ctx,
						jsObj);
				if (house != null) {
					if (guestlistId == 0 && defaultSpinnerIdx == -1
							&& preselectIdGroup > 0) {
						if (jsObj.getInt("groupid") == preselectIdGroup) {
							defaultSpinnerIdx = spinneridx;
						}
					}

					items.add(house.name);
					housesArray.add(house);
					spinneridx++;
				}
			}
			// Filtering can remove every venue even when the server sent some, which leads to the
			// same message and finish.
			if (housesArray.size() == 0) {
				LeafUI.showMessageBox(ctx, R.string.sorry,
						R.string.no_unit_error, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						}, false);
				return;
			}

			// Items are set in the same order housesArray was filled, keeping the two parallel.
			houseSpinnerFI.setSpinnerItems(items.toArray(new String[0]));
			if (bookingGroupId > 0) {
				houseSpinnerFI.getSpinner().setEnabled(false);
			}

			// Server default tolerance for a new list; saved settings below replace it.
			tolerancemins = obj.optInt("appointment_tolerance_default",
					Settings.appointment_tolerance_default);

			// A "settings" object means an existing list; without it the form is set up for a new
			// one.
			JSONObject settingsobj = obj.optJSONObject("settings");
			if (settingsobj != null) {
				int houseid = settingsobj.getInt("houseid");
				spinneridx = -1;
				// Selects the saved venue by id_house; when none matches, the spinner keeps its
				// current selection.
				for (int i = 0; i < housesArray.size(); i++) {
					if (housesArray.get(i).id_house == houseid) {
						spinneridx = i;
						break;
					}
				}
				if (spinneridx >= 0) {
					houseSpinnerFI.getSpinner()
							.setSelection(spinneridx);
				}

				// In delivery mode the saved "eventname" is the service name: a match selects that
				// service, otherwise the last entry, the other choice, is picked and the name goes
				// into the free-text field.
				String eventname = settingsobj.getString("eventname");
				if (mode.equals("delivery")) {
					String[] deliveryServiceNames = getSelectedHouseObject()
							.getDeliveryServiceNames(ctx);
					deliveryServiceSpinnerFI
							.setSpinnerItems(deliveryServiceNames);

					spinneridx = -1;
					for (int i = 0; i < deliveryServiceNames.length; i++) {
						if (deliveryServiceNames[i].equals(eventname)) {
							spinneridx = i;
							break;
						}
					}
					if (spinneridx >= 0) {
						deliveryServiceSpinnerFI.getSpinner().setSelection(
								spinneridx);
						otherDeliveryServiceFI.toView()
								.setVisibility(View.GONE);
					} else {
						// other delivery service
						deliveryServiceSpinnerFI.getSpinner().setSelection(
								deliveryServiceNames.length - 1);
						otherDeliveryServiceFI.toView().setVisibility(
								View.VISIBLE);
						otherDeliveryServiceFI.setValue(eventname);

					}
					refreshDeliveryServiceSpinnerUIAndLogo();
				} else {
					eventNameFI.setValue(eventname);

					if (obj.getInt("facility_bookingid") > 0) {
						eventNameFI.getEditText().setEnabled(false);
						eventNameFI.getEditText().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						eventNameFI.getEditText().setSingleLine(false);
					}
				}

				// Saved visit time replaces the now-based defaults set above.
				String visitdate = settingsobj.getString("visitdate");
				cal = LeafUtility.convertSqlDateTimeToCalendar(visitdate);
				mYear = cal.get(Calendar.YEAR);
				mMonth = cal.get(Calendar.MONTH);
				mDay = cal.get(Calendar.DAY_OF_MONTH);
				mHour = cal.get(Calendar.HOUR_OF_DAY);
				mMinute = cal.get(Calendar.MINUTE);

				// For a booking-linked list the loaded time becomes fixed_time.
				if (obj.getInt("facility_bookingid") > 0) {
					fixed_time = visitdate;
				}

				// Without the checkbox, the confirmed state is shown only in the window subtitle.
				if (eventConfirmedFI != null) {
					eventConfirmedFI.getCheckBox().setChecked(
							settingsobj.optInt("is_confirmed", 0) == 1);
				} else {
					__updateWindowSubtitle(getString(settingsobj.optInt(
							"is_confirmed", 0) == 1 ? R.string.confirmed
							: R.string.unconfirmed));
				}

				eventDateFI.setDate(cal.getTime());
				hasdatetime = true;
				// Filling fields from the server counts as unchanged, so the back button does not
				// prompt right after loading.
				modified = false;

				tolerancemins = settingsobj.getInt("tolerancemins");

				// A saved tolerance above the venue's slider maximum is treated as an overnight
				// stay: the slider texts are hidden and the day field shows the whole days.
				if (tolerancemins > getMaxTolerance()) {
					((CheckBox) findViewById(R.id.checkbox_overnight))
							.setChecked(true);
					((SeekBar) findViewById(R.id.seekbar))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.tolerancetv))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.fromtv))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.rangetv))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.untiltv))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.overnighttv))
							.setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.overnightet))
							.setVisibility(View.VISIBLE);
					// Integer division by 1440 minutes: 4320 gives 3 days, and any part of a day
					// is dropped from the display.
					Integer i = (tolerancemins / 24 / 60);
					F.log(i.toString());
					((EditText) findViewById(R.id.overnightet)).setText(i
							.toString());
				} else {
					updateToleranceRangeTv();
				}
			} else {
				// A new list hides the validity block until a date is picked;
				// updateToleranceRangeTv shows it again.
				findViewById(R.id.toleranceRL).setVisibility(View.GONE);

				if (defaultSpinnerIdx >= 0) {
					houseSpinnerFI.getSpinner()
							.setSelection(defaultSpinnerIdx);
				}

				if (mode.equals("delivery")) {
					String[] deliveryServiceNames = getSelectedHouseObject()
							.getDeliveryServiceNames(ctx);
					deliveryServiceSpinnerFI
							.setSpinnerItems(deliveryServiceNames);
					refreshDeliveryServiceSpinnerUIAndLogo();
				}
			}

			// Members are replaced only when the reply includes them, so the single-guest preload
			// from onCreate survives a reply without members.
			JSONArray membersJsonArr = obj.optJSONArray("members");
			if (membersJsonArr != null) {
				this.membersArr = membersJsonArr;
			}
			// Must follow the members assignment since the invite flags are read from each member
			// object.
			updateInvitedHashMap();

			// Missing arrays become empty ones because addGuestDialog reads their length directly;
			// favoriteGuestArr is left null when absent, which hides the favourite options.
			previousGuestlistArr = obj.optJSONArray("previousguestlists");
			if (previousGuestlistArr == null) {
				previousGuestlistArr = new JSONArray();
			}

			previousVisitorArr = obj.optJSONArray("previousvisitors");
			if (previousVisitorArr == null) {
				previousVisitorArr = new JSONArray();
			}

			favoriteGuestArr = obj.optJSONArray("favoriteguests");

			final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
			// Sets max and progress before the listener is attached, so this initial setProgress
			// does not mark the form modified.
			updateToleranceMinMax();
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar arg0, int arg1,
						boolean arg2) {
					LeafUtility.vibrate(ctx, 30);

					modified = true;
					// Slider position to minutes: with min 15 and step 15, position 3 gives 3 × 15
					// + 15 = 60 minutes.
					tolerancemins = (arg1 * getToleranceStep())
							+ getMinTolerance();
					updateToleranceRangeTv();
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});

			((CheckBox) findViewById(R.id.checkbox_overnight))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox cb = (CheckBox) v;
							if (cb.isChecked()) {
								seekbar.setVisibility(View.GONE);
								((TextView) findViewById(R.id.tolerancetv))
										.setVisibility(View.GONE);
								((TextView) findViewById(R.id.fromtv))
										.setVisibility(View.GONE);
								((TextView) findViewById(R.id.rangetv))
										.setVisibility(View.GONE);
								((TextView) findViewById(R.id.untiltv))
										.setVisibility(View.GONE);
								((TextView) findViewById(R.id.overnighttv))
										.setVisibility(View.VISIBLE);
								((EditText) findViewById(R.id.overnightet))
										.setVisibility(View.VISIBLE);
							} else {
								seekbar.setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.tolerancetv))
										.setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.fromtv))
										.setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.rangetv))
										.setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.untiltv))
										.setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.overnighttv))
										.setVisibility(View.GONE);
								((EditText) findViewById(R.id.overnightet))
										.setVisibility(View.GONE);
							}
						}
					});

			// if from facility booking, also set the event name
			if (fixed_eventtitle != null && eventNameFI != null) {
				eventNameFI.setValue(fixed_eventtitle);
				eventNameFI.getEditText().setEnabled(false);
			}

			// Attached after the saved or fixed name was written, so only user typing marks the
			// form modified.
			if (eventNameFI != null) {
				eventNameFI.getEditText().addTextChangedListener(
						new TextWatcher() {
							@Override
							public void afterTextChanged(Editable s) {
								modified = true;
							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {
							}

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {
							}
						});
			}

			if (deliveryServiceSpinnerFI != null) {
				deliveryServiceSpinnerFI
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							// The first callback seen for each new adapter is taken as
							// initialisation from setting items rather than a user choice and is
							// ignored; later ones mark the form modified and refresh the "other"
							// field and logo.
							protected Adapter initializedAdapter = null;

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								if (initializedAdapter != parent.getAdapter()) {
									initializedAdapter = parent.getAdapter();
									return;
								}

								modified = true;
								refreshDeliveryServiceSpinnerUIAndLogo();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}

			// A user change of venue reloads that venue's delivery services while keeping the old
			// position, rebuilds the side menu for the venue's bulk options, and re-applies its
			// slider limits.
			houseSpinnerFI
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						protected Adapter initializedAdapter = null;

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if (initializedAdapter != parent.getAdapter()) {
								initializedAdapter = parent.getAdapter();
								return;
							}

							// change delivery service if in delivery mode
							if (mode.equals("delivery")) {
								int oldSelectedDeliveryService = deliveryServiceSpinnerFI
										.getSpinner()
										.getSelectedItemPosition();
								String[] deliveryServiceNames = getSelectedHouseObject()
										.getDeliveryServiceNames(ctx);
								deliveryServiceSpinnerFI
										.setSpinnerItems(deliveryServiceNames);

								deliveryServiceSpinnerFI
										.getSpinner()
										.setSelection(
												oldSelectedDeliveryService);
							}

							modified = true;
							// update right menu
							refreshRightSideMenu();

							updateToleranceMinMax();

							updateToleranceRangeTv();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			// Only an editable list gets the save button, which validates, builds the request and
			// uploads it with new face photos.
			if (canedit) {
				__setupTopTextButton(3, getString(R.string.save),
						new View.OnClickListener() {
							@Override
							public void onClick(View v1) {

								// update duration
								if (((CheckBox) findViewById(R.id.checkbox_overnight))
										.isChecked()) {
									// Overnight mode needs a day count; it becomes minutes, so 2
									// days is sent as 2880.
									if (((EditText) findViewById(R.id.overnightet))
											.getText().toString().length() == 0) {
										LeafUI.showMessageBox(ctx, R.string.sorry,
												R.string.please_fill_in_required_fields,
												null);
										return;
									}
									tolerancemins = Integer
											.parseInt(((EditText) findViewById(R.id.overnightet))
													.getText().toString())
											* 24 * 60;
									F.log("Moi update");
								}

								// get delivery service
								if (mode.equals("delivery")) {
									// The driver name and vehicle number live in the first member
									// record, which is created through add_customjson when there
									// is none yet.
									try {
										if (membersArr != null
												&& membersArr.length() != 0) {
											membersArr
													.getJSONObject(0)
													.put("name",
															deliveryNameFI
																	.getValue());
											membersArr
													.getJSONObject(0)
													.put("carplate",
															deliveryVehicleNumFI
																	.getValue());
										} else {
											membersArr = new JSONArray();
											JSONObject customjsonobj = new JSONObject();
											customjsonobj.put("name",
													deliveryNameFI.getValue());
											customjsonobj.put("email", "");
											customjsonobj
													.put("phonenumber", "");
											customjsonobj
													.put("carplate",
															deliveryVehicleNumFI
																	.getValue());
											customjsonobj.put(
													"car_park_bay_number", "");
											customjsonobj.put("ic", "");
											add_customjson(customjsonobj, false);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								// A multi-guest guest list may be saved with no guests;
								// single-guest and delivery lists need at least one member.
								if ((!singleGuestMode && !mode
										.equals("delivery"))
										|| membersArr.length() > 0) {

								} else {
									LeafUI.showMessageBox(ctx, R.string.sorry,
											R.string.please_select_a_guest,
											null);
									return;
								}

								// Without a date the picker opens and saveAfterSelectDate lets the
								// date listener click save again once a valid date is chosen.
								if (!hasdatetime) {
									LeafUtility.toast(ctx, getString(
											R.string.x_is_required,
											getString(R.string.datetime)));

									saveAfterSelectDate = true;

									eventDateFI.promptDate();

									return;
								}

								if (mode.equals("delivery")) {
									if (otherDeliveryServiceFI.toView()
											.getVisibility() == View.VISIBLE
											&& otherDeliveryServiceFI
													.getValue().length() == 0) {
										LeafUI.showMessageBox(ctx,
												R.string.sorry,
												R.string.please_fill_in_required_fields,
												null);
										otherDeliveryServiceFI.focus();
										return;
									}
								}

								// When no venue is selected but some exist, the first one is used.
								if (houseSpinnerFI.getSpinner()
										.getSelectedItemPosition() == AdapterView.INVALID_POSITION
										&& housesArray.size() > 0) {
									// select first one as default
									houseSpinnerFI.getSpinner().setSelection(0);
								}

								if (houseSpinnerFI.getSpinner()
										.getSelectedItemPosition() < 0) {
									LeafUI.showMessageBox(ctx,
											getString(R.string.sorry),
											getString(R.string.x_is_required,
													getString(R.string.venue)),
											null);
									return;
								}
								// The loading indicator is hidden in the upload response handler.
								__showLoadingIndicator(false);

								// A card-generation toast is shown when an invite follows this
								// save, a plain wait toast for bulk sends.
								if (!sendEmailWhenSave && !sendSmsWhenSave) {
									// check if need to generate invitation card
									if (inviteMemberIdxAfterSave >= 0) {
										LeafUtility
												.toast(ctx,
														R.string.please_wait_generating_invitation_card);
									}
								} else {
									LeafUtility
											.toast(ctx, R.string.pleasewait);
								}

								String eventname = "";

								// The last entry of the service names is the other choice, whose
								// text comes from the free-text field.
								if (mode.equals("delivery")) {
									String[] deliveryServiceNames = getSelectedHouseObject()
											.getDeliveryServiceNames(ctx);
									int selectedDeliveryServiceIdx = deliveryServiceSpinnerFI
											.getSpinner()
											.getSelectedItemPosition();

									// other delivery service is the last one
									if (selectedDeliveryServiceIdx == deliveryServiceNames.length - 1) {
										eventname = otherDeliveryServiceFI
												.getValue();
									} else {
										eventname = deliveryServiceNames[selectedDeliveryServiceIdx];
									}
								} else {
									eventname = eventNameFI.getValue();
								}

								LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
								data.put("glid", guestlistId + "");
								data.put("save", "1");
								data.put("eventname", eventname);
								// The month is stored zero-based, hence + 1; neither part is
								// padded, so mMonth 0 and mDay 5 give month 1 day 5, and 9:05 is
								// sent as visittime "9-5".
								data.put("visitdate", mYear + "-"
										+ (mMonth + 1) + "-" + mDay);
								data.put("visittime", mHour + "-" + mMinute);
								data.put("tolerance", tolerancemins + "");
								// The spinner position indexes housesArray directly, which the
								// venue checks above make valid.
								data.put(
										"houseid",
										housesArray
												.get(houseSpinnerFI
														.getSpinner()
														.getSelectedItemPosition()).id_house
												+ "");

								data.put("facilitybookingid", facilityBookingId
										+ "");

								// The whole member array is posted as a JSON string, including the
								// glmid values the server uses to match existing members.
								data.put("members", membersArr.toString());
								data.put("is_single_guest",
										singleGuestMode ? "1" : "0");

								if (sendEmailWhenSave) {
									data.put("email_all", "1");
								}
								if (sendSmsWhenSave) {
									data.put("sms_all", "1");
								}

								// only set the checkbox if it is displayed
								String status_checkbox = "";
								// An empty "is_confirmed" is sent when the checkbox was never
								// shown or was removed.
								if (eventConfirmedFI != null) {
									status_checkbox = eventConfirmedFI
											.getCheckBox().isChecked() ? "1"
											: "0";
								}
								data.put("is_confirmed", status_checkbox);

								data.put("mode", mode);

								// The helper returns "&pending_sentinvite=" plus the encoded
								// queue, so the prefix is stripped to send it as a plain form
								// field.
								String pending_sentinvite_param = get_pending_sentinvite_parameter();
								if (pending_sentinvite_param.length() > 0) {
									data.put(
											"pending_sentinvite",
											pending_sentinvite_param.replace(
													"&pending_sentinvite=", ""));
								}

								// prepare photos (only those that have a new face photo)
								ArrayList<LeafHttp.UploadFileInfo> photos = new ArrayList<LeafHttp.UploadFileInfo>();
								// Only members with a cached face photo file and
								// has_new_face_photo 1 are attached, each read from the cache
								// directory as "photo[]" with type image/jpeg.
								if (getSelectedHouseObject().member_face_enabled
										&& membersArr.length() > 0) {
									for (int i = 0; i < membersArr.length(); i++) {
										try {
											JSONObject jsObj = membersArr
													.getJSONObject(i);
											String face_photo_filename = jsObj
													.optString("face_photo_filename");
											if (face_photo_filename.length() > 0
													&& jsObj.optInt(
															"has_new_face_photo",
															0) == 1) {
												File file = new File(
														getCacheDir(),
														face_photo_filename);
												photos.add(new LeafHttp.UploadFileInfo(
														file, "photo[]",
														"image/jpeg"));
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								}

								API.uploadAsync(ctx, "iwantto/guestlist.php",
										data, photos, new API.APIResponseHandler() {
											@Override
											public void processResponse(
													API.APIResponse response) {
												if (ctx == null) {
													return;
												}
												__hideLoadingIndicator();

												// modified and the refresh flags for the list
												// screens are set whatever the outcome.
												modified = false;
												PreAppointmentActionActivity.needToRefreshList = true;
												MyBookingAndAppointmentActivity.needToRefreshList = true;

												if (response.ok()) {

													clear_pending_sentinvite();

													LeafUtility.toast(ctx,
															R.string.saved);

													try {
														JSONObject obj = response.obj;
														// The server's glid is kept so later saves update
														// this list instead of creating another.
														guestlistId = obj
																.getInt("glid");

														createdGuestListId = guestlistId;

														// The returned members carry server fields such as
														// glmid and md5, which the invite flow needs.
														membersArr = obj
																.getJSONArray("members");
														if (eventConfirmedFI != null) {
															eventConfirmedFI
																	.getCheckBox()
																	.setChecked(
																			obj.optInt(
																					"is_confirmed",
																					0) == 1);
														} else {
															__updateWindowSubtitle(getString(obj
																	.optInt("is_confirmed",
																			0) == 1 ? R.string.confirmed
																	: R.string.unconfirmed));
														}

														// Invite state and the visible list are rebuilt from
														// the new members; delivery mode refreshes its
														// driver fields instead.
														updateInvitedHashMap();
														if (mode.equals("delivery")) {
															refreshDeliveryNameAndVehicleNumber();
														} else {
															refresh_guestLL();
														}

														isdeletable = obj
																.optInt(
																		"isdeletable",
																		0) == 1;
														refreshRightSideMenu();

														// A pending invite reopens that member's editor with
														// the last argument true, which clicks its invite
														// button at once; the index is checked against the
														// new array length first.
														if (inviteMemberIdxAfterSave >= 0
																&& membersArr
																		.length() > inviteMemberIdxAfterSave) {
															JSONObject jsObj = membersArr
																	.getJSONObject(inviteMemberIdxAfterSave);
															enter_manually(
																	jsObj,
																	false,
																	false, true);
														}

														modified = false;
													} catch (JSONException e) {
														e.printStackTrace();
													}
												} else if (response
														.statusCode(-2)) {
													LeafUI.showMessageBox(ctx,
															R.string.sorry,
															R.string.all_fields_required,
															null);
												} else if (response
														.statusCode(-3)) {
													LeafUI.showMessageBox(ctx,
															R.string.sorry,
															R.string.event_is_over,
															null);
												} else {
													response.popupError(ctx);
												}

												// These one-shot flags apply only to the save just
												// answered.
												inviteMemberIdxAfterSave = -1;
												sendEmailWhenSave = false;
												sendSmsWhenSave = false;
											}
										}, null);
							}
						});
			} else {
				// A finished list: every input is disabled and the validity block shows "event is
				// over" instead of the slider.
				if (eventNameFI != null) {
					eventNameFI.getEditText().setEnabled(false);
				}

				if (deliveryServiceSpinnerFI != null) {
					deliveryServiceSpinnerFI.getSpinner().setEnabled(false);
				}

				if (otherDeliveryServiceFI != null) {
					otherDeliveryServiceFI.getEditText().setEnabled(false);
				}

				if (deliveryNameFI != null) {
					deliveryNameFI.getEditText().setEnabled(false);
				}

				if (deliveryVehicleNumFI != null) {
					deliveryVehicleNumFI.getEditText().setEnabled(false);
				}

				houseSpinnerFI.getSpinner().setEnabled(false);
				eventDateFI.setEnabled(false);

				__setText(R.id.tolerancetv, R.string.event_is_over);
				(findViewById(R.id.rangetv)).setVisibility(View.GONE);
				(findViewById(R.id.fromtv)).setVisibility(View.GONE);
				(findViewById(R.id.untiltv)).setVisibility(View.GONE);
				(findViewById(R.id.seekbar)).setVisibility(View.GONE);
				(findViewById(R.id.checkbox_overnight))
						.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The "guestreach" extra opens straight on the guest tab for multi-guest guest lists.
		if (getIntent().getBooleanExtra("guestreach", false)) {
			if (!singleGuestMode && mode.equals("guest")) {
				findViewById(R.id.guesttab).performClick();
			}
		}

		// Single-guest and delivery forms have no guest tab, so their member display is filled
		// here.
		if (singleGuestMode) {
			refresh_guestLL();
		} else if (mode.equals("delivery")) {
			refreshDeliveryNameAndVehicleNumber();
		}

		refreshRightSideMenu();
	}

	/**
	 * Clamps the tolerance to the venue maximum and sets the slider from it. With min 30, step 30
	 * and max 240 the slider max is 7, the labels read "30m" and "4h", and a tolerance of 90 puts
	 * the slider at 2.
	 */
	private void updateToleranceMinMax() {
		final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
		int max = getMaxTolerance();
		int min = getMinTolerance();
		int step = getToleranceStep();

		if (tolerancemins > max) {
			tolerancemins = max;
		}

		seekbar.setMax((getMaxTolerance() - getMinTolerance())
				/ getToleranceStep());

		// Hours are shown only above 60 and on a whole hour, so exactly 60 stays "60m".
		String minTolerance = (min > 60 && (min % 60 == 0)) ? (min / 60) + "h"
				: min + "m";
		((TextView) findViewById(R.id.fromtv)).setText(minTolerance);

		// The end label is computed from the slider max rather than the venue max, so a range that
		// is not a whole number of steps shows the last reachable value.
		int newMaxTolerance = min + (step * seekbar.getMax());
		String maxTolerance = (newMaxTolerance > 60 && (newMaxTolerance % 60 == 0)) ? (newMaxTolerance / 60)
				+ "h" : newMaxTolerance + "m";
		((TextView) findViewById(R.id.untiltv)).setText(maxTolerance);

		seekbar.setProgress((tolerancemins - min) / step);
	}

	/**
	 * Shows the free-text field for the other service, or the chosen service's logo loaded from
	 * cache when it has one.
	 */
	private void refreshDeliveryServiceSpinnerUIAndLogo() {
		F.log("refreshDeliveryServiceSpinnerUIAndLogo()");
		if (!mode.equals("delivery")) {
			return;
		}
		F.log("refreshDeliveryServiceSpinnerUIAndLogo() 2");
		ArrayList<GuestListHouse.DeliveryService> services = getSelectedHouseObject().delivery_services;
		F.log("services.size = " + services.size());
		int selectedDeliveryIdx = deliveryServiceSpinnerFI.getSpinner()
				.getSelectedItemPosition();
		// An index equal to the service count is the extra other entry after the real services.
		if (selectedDeliveryIdx == services.size()) {
			// other service
			otherDeliveryServiceFI.toView().setVisibility(View.VISIBLE);

			deliveryServiceSpinnerFI.getRightImageView().setImageBitmap(null);
			deliveryServiceSpinnerFI.getRightImageView().setVisibility(
					View.GONE);
		} else {
			otherDeliveryServiceFI.toView().setVisibility(View.GONE);
			// show logo
			String logo = services.get(selectedDeliveryIdx).logo;
			if (logo.length() > 0) {
				deliveryServiceSpinnerFI.getRightImageView().setImageBitmap(
						null);
				deliveryServiceSpinnerFI.getRightImageView().isShowingImage = false;
				deliveryServiceSpinnerFI.getRightImageView()
						.setupUrlPhoto_CacheOnly(logo, 0, "vis-");
				deliveryServiceSpinnerFI.getRightImageView().setVisibility(
						View.VISIBLE);
			} else {
				deliveryServiceSpinnerFI.getRightImageView().setImageBitmap(
						null);
				deliveryServiceSpinnerFI.getRightImageView().setVisibility(
						View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the side menu from scratch on every call; a read-only list hides the menu button
	 * and adds nothing.
	 */
	private void refreshRightSideMenu() {
		F.log("refreshRightSideMenu()");
		rightmenu.removeAllItems();

		if (!canedit) {
			__showTopImageButton(1, false);
			return;
		}

		// Single-guest mode gets a send-invitation item that opens the first member's editor and
		// goes straight to the invite.
		if (singleGuestMode) {
			rightmenu
					.addItem(new RightSideMenuItem(
							getString(R.string.send_invitation),
							R.drawable.icon_shortcut,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									rightmenu.hide();

									if (membersArr != null
											&& membersArr.length() > 0) {
										try {
											JSONObject jsObj = membersArr
													.getJSONObject(0);
											enter_manually(jsObj, false, false,
													true);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										UI.showMessageBox(
												ctx,
												R.string.send_invitation,
												R.string.please_select_a_guest,
												null);
									}
								}
							}));
		}

		// Bulk SMS and email items follow the selected venue's permissions, which is why venue
		// changes rebuild the menu.
		GuestListHouse house = getSelectedHouseObject();
		if (house != null) {
			if (house.can_send_sms_to_all) {
				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.send_sms_to_all_guest),
						R.drawable.icon_shortcut, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								rightmenu.hide();
								sms_in_bulk();
							}
						}));
			}

			if (house.can_send_email_to_all) {
				rightmenu.addItem(new RightSideMenuItem(
						getString(R.string.send_email_to_all_guest),
						R.drawable.icon_shortcut, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								rightmenu.hide();
								email_in_bulk();
							}
						}));
			}
		}

		// The cancel item asks for confirmation, then posts a delete with the queued invites; on
		// ok it clears the queue, flags the list screens for refresh and finishes without the
		// unsaved prompt.
		if (isdeletable) {
			String deleteLabel = mode.equals("delivery") ? getString(R.string.cancel)
					+ " "
					+ getString(R.string.delivery_pickup_guestlist)
					: getString(R.string.cancel_guest_invitation);
			rightmenu.addItem(new RightSideMenuItem(deleteLabel,
					R.drawable.icon_delete, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LeafUI.showPrompt(ctx, R.string.confirmation,
									R.string.confirm_delete, R.string.delete,
									R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											__showLoadingIndicator(false);

											API.postAsync(
													ctx,
													"iwantto/guestlist.php",
													"delete=" + guestlistId
															+ "&is_single_guest="
															+ (singleGuestMode ? 1
																	: 0)
															+ get_pending_sentinvite_parameter()
															+ "&mode=" + mode,
													new API.APIResponseHandler() {
														@Override
														public void processResponse(
																API.APIResponse response) {
															if (ctx == null) {
																return;
															}

															__hideLoadingIndicator();
															if (response.ok()) {
																clear_pending_sentinvite();

																LeafUtility
																		.toast(ctx,
																				R.string.deleted);
																PreAppointmentActionActivity.needToRefreshList = true;
																MyBookingAndAppointmentActivity.needToRefreshList = true;
																modified = false;
																finish();
															} else {
																response.popupError(ctx);
															}
														}
													});
										}
									}, null);

							rightmenu.hide();
						}
					}));

		}

		// Favourite editing is offered only in guest mode when the server sent a favourite list;
		// it opens a web page and sets the reload-on-resume flag.
		if (mode.equals("guest") && favoriteGuestArr != null) {
			rightmenu.addItem(new RightSideMenuItem(getString(R.string.edit)
					+ " " + getString(R.string.favorite_guests),
					R.drawable.icon_star_blue, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refreshFavoriteGuestsOnResume = true;
							String url = F.getCloudAppLoginUrl(ctx,
									"app-favorite-guest.php");
							F.openURLWithInternalBrowser(ctx, url,
									true, "");
							rightmenu.hide();
						}
					}));

		}

		// The top button appears only when at least one item was added.
		rightmenu.updateMenu();
		if (rightmenu.items.size() > 0) {
			__setupTopImageButton(1, R.drawable.extra_button,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							rightmenu.toggle();
						}
					});
		} else {
			__showTopImageButton(1, false);
		}
	}

	/**
	 * Returns null while nothing is selected or the position is outside housesArray, such as
	 * before the spinner is filled.
	 */
	private GuestListHouse getSelectedHouseObject() {
		int gidx = houseSpinnerFI.getSpinner().getSelectedItemPosition();
		if (gidx >= 0 && gidx < housesArray.size()) {
			return housesArray.get(gidx);
		}
		return null;
	}

	/**
	 * Rebuilds the per-channel sets from each member's "invited_sms", "invited_email",
	 * "invited_chat" and "invited_other" flags, where 1 means that channel was used.
	 */
	private void updateInvitedHashMap() {
		for (InviteType type : InviteType.values()) {
			invitedGlmIds.get(type).clear();
		}

		try {
			for (int i = 0; i < membersArr.length(); i++) {
				JSONObject jsObj = membersArr.getJSONObject(i);
				int glmid = jsObj.optInt("glmid");

				for (InviteType type : InviteType.values()) {
					String key = "invited_"
							+ type.toString().toLowerCase();
					if (jsObj.optInt(key, 0) == 1) {
						invitedGlmIds.get(type).add(glmid);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delivery mode shows the first member as driver name and vehicle number, and adds an
	 * "arrived" label when the member is flagged as arrived.
	 */
	private void refreshDeliveryNameAndVehicleNumber() {
		F.log("refreshDeliveryNameAndVehicleNumber()");
		if (membersArr != null && membersArr.length() > 0) {
			try {
				JSONObject jsObj = membersArr.getJSONObject(0);
				deliveryNameFI.setValue(jsObj.getString("name"));
				deliveryVehicleNumFI.setValue(jsObj.getString("carplate"));

				F.log("refreshDeliveryNameAndVehicleNumber() name="
						+ jsObj.getString("name"));
				F.log("refreshDeliveryNameAndVehicleNumber() carplate="
						+ jsObj.getString("carplate"));

				boolean arrived = jsObj.optInt("arrived", 0) == 1;
				if (arrived) {
					TextView tv = __addCenterTextView(formLL, getString(
							R.string.arrived).toUpperCase(), "arrived", true);
					tv.setTextColor(getResources().getColor(R.color.darkergreen));
				}

			} catch (Exception e) {
			}
		}

	}

	/**
	 * Rebuilds the guest rows: multi-guest mode clears guestLL, single-guest mode removes one view
	 * tagged "guest" from the details section. Editable lists get an add-guest row (in
	 * single-guest mode only while there is no member), and the first member missing required data
	 * has its editor opened.
	 */
	private void refresh_guestLL() {
		if (mode.equals("delivery")) {
			return;
		}

		if (getSelectedHouseObject() == null) {
			return;
		}

		LinearLayout guestLL = (LinearLayout) findViewById(singleGuestMode ? R.id.eventDetailContent
				: R.id.guestLL);
		if (guestLL == null) {
			return;
		}

		// remove
		if (!singleGuestMode) {
			// In single-guest mode the rows sit inside eventDetailContent with the form, so only
			// the tagged view is removed instead of everything.
			guestLL.removeAllViews();
		} else {
			View v = guestLL.findViewWithTag("guest");
			if (v != null) {
				guestLL.removeView(v);
			}
		}

		// Single-guest rows are inserted at index 0, above the form items.
		if (canedit) {
			if (!singleGuestMode
					|| (singleGuestMode && membersArr.length() == 0)) {
				TextAndThumbnailView favFirstV = new TextAndThumbnailView(ctx, guestLL);
				favFirstV.setTag("guest");
				favFirstV
						.setCenterText(R.string.add_guest);
				favFirstV.setBorderBtm(true);
				favFirstV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addGuestDialog();
					}
				});

				if (!singleGuestMode) {
					guestLL.addView(favFirstV.toView());
				} else {
					guestLL.addView(favFirstV.toView(), 0);
				}
			}
		}

		if (membersArr == null || membersArr.length() == 0) {
			return;
		}

		JSONObject firstEmptyPhotoMemberObj = null;
		try {
			for (int i = 0; i < membersArr.length(); i++) {
				final JSONObject jsObj = membersArr.getJSONObject(i);
				int glmid = jsObj.optInt("glmid");

				// True as soon as any one channel has this glmid, which selects the "sent" tip and
				// colour.
				boolean allinvited = false;
				for (InviteType type : InviteType.values()) {
					allinvited = allinvited
							|| invitedGlmIds.get(type).contains(glmid);
				}

				// Only the first incomplete member is kept: a missing name, a missing required
				// field, or a required face photo with neither URL nor cached file.
				if (canedit && firstEmptyPhotoMemberObj == null) {
					ArrayList<String> required_fields = getSelectedHouseObject().required_fields;
					if (jsObj.optString("name").length() == 0
							|| (required_fields.contains("phonenumber") && jsObj
									.optString("phonenumber").length() == 0)
							|| (required_fields.contains("ic") && jsObj
									.optString("ic").length() == 0)
							|| (required_fields.contains("carplate") && jsObj
									.optString("carplate").length() == 0)
							|| (required_fields.contains("email") && jsObj
									.optString("email").length() == 0)) {
						// name or other fields are empty
						firstEmptyPhotoMemberObj = jsObj;
					} else if (getSelectedHouseObject().member_face_enabled
							&& required_fields.contains("face_photo")
							&& jsObj.optString("face_photo_url").length() == 0
							&& jsObj.optString("face_photo_filename").length() == 0) {
						// the required face photo is empty
						firstEmptyPhotoMemberObj = jsObj;
					}
				}

				TextAndThumbnailView txtThumbnailV = new TextAndThumbnailView(ctx,
						guestLL);
				txtThumbnailV.setTag("guest");
				// Photo source order: the user's profile photo, else the face photo URL, else a
				// placeholder.
				if (jsObj.optInt("userid") > 0) {
					txtThumbnailV.getLeftImageView().setupProfilePhoto(
							jsObj.getInt("userid"));
				} else {
					if (jsObj.optString("face_photo_url").length() > 0) {
						txtThumbnailV.getLeftImageView().setupUrlPhoto_CacheOnly(
								jsObj.optString("face_photo_url"), 0,
								"vis-");
					} else {
						txtThumbnailV.getLeftImageView().setupResourcePhoto(R.drawable.no_profile_photo);
					}
				}

				// Each non-empty field adds its own prefix and a line break; the trailing break is
				// trimmed when the text is set.
				String details = "";
				if (jsObj.optString("phonenumber").length() > 0) {
					details += "\ud83d\udcde " + jsObj.optString("phonenumber") + "\n";
				}
				if (jsObj.optString("carplate").length() > 0) {
					details += "\ud83d\ude97 " + jsObj.optString("carplate") + "\n";
				}
				if (jsObj.optString("car_park_bay_number").length() > 0) {
					details += "\ud83c\udd7f\ufe0f "
							+ jsObj.optString("car_park_bay_number") + "\n";
				}
				if (jsObj.optString("ic").length() > 0) {
					details += "\ud83c\udd94 " + jsObj.optString("ic") + "\n";
				}
				if (jsObj.optString("email").length() > 0) {
					details += "\ud83d\udce7 " + jsObj.optString("email") + "\n";
				}

				String invitetip;
				if (allinvited) {
					invitetip = getString(R.string.invitation_sent);
					txtThumbnailV.viewHolder.text3.setTextColor(Color.BLUE);
				} else {
					invitetip = getString(R.string.invitation_not_sent_yet);
					txtThumbnailV.viewHolder.text3.setTextColor(getResources().getColor(R.color.appbrown));
				}

				txtThumbnailV.setText(
						jsObj.getString("name"),
						details.trim(),
						invitetip);
				txtThumbnailV.viewHolder.text2.setMaxLines(10);
				txtThumbnailV.setBorderBtm(true);

				// The third text is sized to 0.8 of the not-yet-sent string's size.
				LeafUI.textviewSetRelativeSize(txtThumbnailV.viewHolder.text3, getString(R.string.invitation_not_sent_yet), 0.8f);

				if (canedit) {
					txtThumbnailV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							enter_manually(jsObj, false);
						}
					});
				} else {
					txtThumbnailV.setClickable(false);
				}

				boolean arrived = jsObj.optInt("arrived", 0) == 1;

				if (arrived) {
					txtThumbnailV.setTopRightMiniText(getString(R.string.arrived).toUpperCase() + " ");
				}
				if (arrived) {
					TextView tv = txtThumbnailV.viewHolder.date;
					tv.setText(getString(R.string.arrived).toUpperCase()
							+ " ");
					tv.setTypeface(null, Typeface.BOLD);
					tv.setTextColor(getResources().getColor(R.color.darkgreen));
				}

				if (!singleGuestMode) {
					guestLL.addView(txtThumbnailV.toView());
				} else {
					guestLL.addView(txtThumbnailV.toView(), 0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The editor opens with can_cancel true, which makes it non-cancellable so the missing
		// data has to be entered.
		if (firstEmptyPhotoMemberObj != null) {
			enter_manually(firstEmptyPhotoMemberObj, false, true, false);
		}
	}

	/**
	 * Three parallel arrays for favourites, earlier guest lists, earlier visitors, friends, phone
	 * contacts and manual entry; the first four are null when their source is empty.
	 */
	private void addGuestDialog() {
		int[] icons = new int[] {
				(favoriteGuestArr != null && favoriteGuestArr.length() > 0) ? R.drawable.icon_star_blue
						: 0, 0, 0, 0, 0, 0 };

		String[] texts = new String[] {
				(favoriteGuestArr != null && favoriteGuestArr.length() > 0) ? getString(R.string.choose_from_favorite_guests)
						: null,
				(previousGuestlistArr.length() > 0) ? getString(R.string.choose_from_prev_guestlists)
						: null,
				(previousVisitorArr.length() > 0) ? getString(R.string.choose_from_prev_visitors)
						: null,
				(Settings.friends.length() > 0) ? getString(R.string.choose_from_friends)
						: null,
				getString(R.string.choose_from_phonecontacts),
				getString(R.string.enter_details_manually) };
		Runnable[] actions = new Runnable[] {
				(favoriteGuestArr != null && favoriteGuestArr.length() > 0) ? new Runnable() {
					@Override
					public void run() {
						choose_favoriteguests();
					}
				} : null,
				(previousGuestlistArr.length() > 0) ? new Runnable() {
					@Override
					public void run() {
						choose_previousguestlist_events();
					}
				} : null,
				(previousVisitorArr.length() > 0) ? new Runnable() {
					@Override
					public void run() {
						choose_previous_visitors_monthyear();
					}
				} : null,
				(Settings.friends.length() > 0) ? new Runnable() {
					@Override
					public void run() {
						choose_friends();
					}
				} : null, new Runnable() {
					@Override
					public void run() {
						choose_contacts();
					}
				}, new Runnable() {
					@Override
					public void run() {
						enter_manually(null, true);
					}
				} };
		LeafUI.makeDialogFullWidth(UI.showSelectionDialog(ctx, null, texts,
				actions, icons));
	}

	/**
	 * Without friends it offers the friend search screen; otherwise it opens the friends picker
	 * and adds the chosen user.
	 */
	private void choose_friends() {
		if (Settings.friends.length() == 0) {
			LeafUI.showPrompt(ctx, R.string.sorry, R.string.no_friend,
					R.string.find_my_friends, R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							F.openActivity(ctx, AddFriendActivity.class);
						}
					}, null);
			return;
		}
		chooseGuestDialog = UI.selectFromFriends(ctx,
				new UI.FriendSelected() {
					@Override
					public void onSelected(DbUser user) {
						// Fills ic, car plate and bay number from the same user's entries in
						// earlier guest lists.
						String[] icCarPlateArr = getIcCarPlateFromPreviousEvents(user.userid);

						JSONObject customjsobj = new JSONObject();
						try {
							customjsobj.put("userid", user.userid);
							customjsobj.put("name", user.name);
							customjsobj.put("email", user.email);
							customjsobj
									.put("phonenumber",
											user.contact_phonenumber.length() > 0 ? user.contact_phonenumber
													: user.phonenumber);
							customjsobj.put("ic", icCarPlateArr[0]);
							customjsobj.put("carplate", icCarPlateArr[1]);
							customjsobj.put("car_park_bay_number",
									icCarPlateArr[2]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (add_customjson(customjsobj)) {
							LeafUtility.toast(ctx, R.string.added);
						}
					}

					@Override
					public void onSubmitted(ArrayList<DbUser> users) {
						// dun care this
					}
				});
	}

	/**
	 * Scans earlier lists in order and keeps each field's latest non-empty value for this userid,
	 * stopping once both ic and car plate are found; the bay number does not affect the stop.
	 */
	private String[] getIcCarPlateFromPreviousEvents(int userid) {
		// 0 = ic
		// 1 = carplate
		// 2 = car_park_bay_number
		String[] icAndCarPlateArr = new String[] { "", "", "" };

		if (previousGuestlistArr.length() == 0) {
			return icAndCarPlateArr;
		}

		for (int i = 0; i < previousGuestlistArr.length(); i++) {
			try {
				JSONObject jsObj = previousGuestlistArr.getJSONObject(i);
				JSONArray membersArr_ = jsObj.getJSONArray("members");
				if (membersArr_.length() == 0) {
					continue;
				}

				for (int j = 0; j < membersArr_.length(); j++) {
					JSONObject memObj = membersArr_.getJSONObject(j);
					int memId = memObj.optInt("userid");
					if (memId == userid) {
						String ic = memObj.optString("ic");
						if (ic.length() > 0) {
							icAndCarPlateArr[0] = ic;
						}

						String carplate = memObj.optString("carplate");
						if (carplate.length() > 0) {
							icAndCarPlateArr[1] = carplate;
						}

						String carpark = memObj.optString("car_park_bay_number");
						if (carpark.length() > 0) {
							icAndCarPlateArr[2] = carpark;
						}

						// already have both ic and carplate
						if (icAndCarPlateArr[0].length() > 0
								&& icAndCarPlateArr[1].length() > 0) {
							break;
						}
					}
				}

				// already have both ic and carplate, exit loop
				if (icAndCarPlateArr[0].length() > 0
						&& icAndCarPlateArr[1].length() > 0) {
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return icAndCarPlateArr;
	}

	/**
	 * Shows one row per month group of earlier visitors, labelled with the month and member count;
	 * a tap opens that month's visitors and closes this dialog.
	 */
	private void choose_previous_visitors_monthyear() {
		if (previousVisitorArr.length() == 0) {
			return;
		}

		final Dialog dialog = new Dialog(ctx);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_normal);
		LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.ll);
		dialog.findViewById(R.id.sv).setPadding(0, 0, 0, 0);

		for (int i = 0; i < previousVisitorArr.length(); i++) {
			try {
				JSONObject jsObj = previousVisitorArr.getJSONObject(i);
				final JSONArray membersarr = jsObj.getJSONArray("members");
				if (membersarr.length() == 0) {
					continue;
				}

				// "monthyear" is split on "-" with the month first; a month part of 3 becomes
				// Calendar month 2 on day 1.
				String[] monthyearArr = jsObj.getString("monthyear").split("-");
				// get month_nicetext
				Calendar cal = Calendar.getInstance();
				cal.set(LeafUtility.parseIntOrZero(monthyearArr[1]),
						LeafUtility.parseIntOrZero(monthyearArr[0]) - 1, 1);
				Date dt = cal.getTime();

				String monthstring = LeafUtility.dateformatter_nicemonthyear
						.format(dt);

				TextAndThumbnailView txtThumbnailView = new TextAndThumbnailView(ctx,
						ll);
				txtThumbnailView.setCenterText(
						"" + monthstring + " (" + membersarr.length() + ")");
				txtThumbnailView.setBorderBtm(true);

				txtThumbnailView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						choose_previous_visitors(dialog, membersarr);
						dialog.dismiss();
					}
				});
				ll.addView(txtThumbnailView.toView());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		dialog.show();
		LeafUI.makeDialogFullWidth(dialog);
	}

	/**
	 * Opens a searchable picker over one month's visitors, keeping it in chooseGuestDialog so
	 * single-guest adds can close it.
	 */
	private void choose_previous_visitors(final Dialog prevdialog,
			final JSONArray membersArray_) {
		if (membersArray_.length() == 0) {
			return;
		}

		chooseGuestDialog = new Dialog(ctx);
		chooseGuestDialog.setCanceledOnTouchOutside(true);
		chooseGuestDialog.setCancelable(true);
		chooseGuestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		chooseGuestDialog.setContentView(R.layout.layout_select_contact);
		FrameLayout root = (FrameLayout) chooseGuestDialog
				.findViewById(R.id.root);
		root.findViewById(R.id.exp).setVisibility(View.GONE);
		MyScrollView sv = (MyScrollView) root.findViewById(R.id.SV);

		// Emptying the search field fires the text watcher, which reloads the full list.
		chooseGuestDialog.findViewById(R.id.clearbtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EditText) chooseGuestDialog
								.findViewById(R.id.searchET)).setText("");
					}
				});

		((EditText) chooseGuestDialog.findViewById(R.id.searchET))
				.setHint(R.string.search);
		((EditText) chooseGuestDialog.findViewById(R.id.searchET))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						// Every change clears the rows and shows the spinner at once; the reload
						// follows after the delay.
						if (s.toString().toLowerCase().length() == 0) {
							chooseGuestDialog.findViewById(R.id.clearbtn)
									.setVisibility(View.GONE);
						} else {
							chooseGuestDialog.findViewById(R.id.clearbtn)
									.setVisibility(View.VISIBLE);
						}
						((ViewGroup) chooseGuestDialog
								.findViewById(R.id.mainContent)).removeAllViews();
						chooseGuestDialog.findViewById(R.id.loadingProgressBar)
								.setVisibility(View.VISIBLE);

						// search only after the user stops typing for a second
						handler.removeCallbacks(searchDelayRunnable);
						searchDelayRunnable = new Runnable() {
							@Override
							public void run() {
								load_previousvisitors(membersArray_);
							}
						};
						handler.postDelayed(searchDelayRunnable, 1000);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});

		// Fills the list once before showing the dialog.
		load_previousvisitors(membersArray_);

		chooseGuestDialog.show();
		LeafUI.makeDialogFullWidth(chooseGuestDialog);
	}

	/**
	 * Appends a row for each visitor whose phone, unit, group name, car plate, bay number, ic or
	 * name contains the lowercase search text; with no text every visitor is listed, and an empty
	 * result gets a "none" notice.
	 */
	private void load_previousvisitors(final JSONArray membersArray_) {
		LinearLayout mainContent = (LinearLayout) chooseGuestDialog
				.findViewById(R.id.mainContent);

		String keyword = ((EditText) chooseGuestDialog
				.findViewById(R.id.searchET)).getText().toString().toLowerCase()
				.trim();

		int counter = 0;
		for (int i = 0; i < membersArray_.length(); i++) {
			try {
				JSONObject jsObj = membersArray_.getJSONObject(i);

				int userid = jsObj.getInt("userid");

				if (keyword.length() > 0) {
					boolean match = false;

					if (jsObj.optString("phonenumber").toLowerCase()
							.contains(keyword)) {
						match = true;
					}

					if (jsObj.optString("unitid").toLowerCase()
							.contains(keyword)) {
						match = true;
					}

					if (jsObj.optString("groupname").toLowerCase()
							.contains(keyword)) {
						match = true;
					}

					if (jsObj.optString("carplate").toLowerCase()
							.contains(keyword)) {
						match = true;
					}

					if (jsObj.optString("car_park_bay_number").toLowerCase()
							.contains(keyword)) {
						match = true;
					}

					if (jsObj.optString("ic").toLowerCase().contains(keyword)) {
						match = true;
					}

					if (jsObj.optString("name").toLowerCase()
							.contains(keyword)) {
						match = true;
					}

					if (!match) {
						continue;
					}
				}

				counter++;

				TextAndThumbnailView favFirstV = new TextAndThumbnailView(ctx,
						mainContent);
				// Photo source order here: the row's "photo" URL, else the profile photo, else the
				// placeholder.
				String file_uri = jsObj.getString("photo");
				if (file_uri.length() > 0) {
					favFirstV.getLeftImageView().setupUrlPhoto_CacheOnly(
							file_uri, R.drawable.no_profile_photo,
							"vis-");
				} else if (userid > 0) {
					favFirstV.getLeftImageView().setupProfilePhoto(userid);
				} else {
					favFirstV.getLeftImageView().setupResourcePhoto(
							R.drawable.no_profile_photo);
				}

				String datetime = LeafUtility.dateformatter_nicedatetime_withday
						.format(LeafUtility
								.convertSqlDateTimeToDate(jsObj
										.getString("date")));

				String unitnumber = jsObj.getString("unitid") + ", "
						+ jsObj.getString("groupname");

				String message = "\ud83d\udc64 " + jsObj.getString("name") + "\n";
				if (jsObj.getString("phonenumber").length() > 0) {
					message += "\ud83d\udcde " + jsObj.getString("phonenumber") + "\n";
				}
				if (jsObj.getString("carplate").length() > 0) {
					message += "\ud83d\ude97 " + jsObj.getString("carplate") + "\n";
				}
				if (jsObj.optString("car_park_bay_number").length() > 0) {
					message += "\ud83c\udd7f "
							+ jsObj.getString("car_park_bay_number") + "\n";
				}
				if (jsObj.getString("ic").length() > 0) {
					message += "\ud83c\udd94 " + jsObj.getString("ic") + "\n";
				}

				favFirstV.setText(unitnumber, datetime, message.trim());
				favFirstV.viewHolder.text3.setMaxLines(10);
				favFirstV.setBorderBtm(true);
				final CheckBox cb = favFirstV.viewHolder.checkbox;
				cb.setVisibility(View.VISIBLE);
				cb.setClickable(false);
				// The object is built once per row, so unticking removes the same object that
				// ticking added.
				final JSONObject customjsobj = new JSONObject();
				try {
					customjsobj.put("userid", jsObj.getString("userid"));
					customjsobj.put("name", jsObj.getString("name"));
					customjsobj.put("ic", jsObj.getString("ic"));
					customjsobj.put("carplate", jsObj.getString("carplate"));
					customjsobj.put("email", jsObj.getString("email"));
					customjsobj.put("phonenumber",
							jsObj.getString("phonenumber"));
					customjsobj.put("car_park_bay_number", jsObj.optString("car_park_bay_number"));
					if (jsObj.optString("face_photo_url").length() > 0) {
						customjsobj.put("face_photo_url",
								jsObj.optString("face_photo_url"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					continue;
				}
				favFirstV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ticking adds the visitor; the box changes only when add_customjson
						// accepts it, for instance not for an already chosen userid.
						if (!cb.isChecked()) {
							if (add_customjson(customjsobj)) {
								cb.setChecked(true);
								LeafUtility.toast(ctx, R.string.added);
							}
						} else {
							membersArr = LeafUtility
									.deleteJSONObjectFromJSONArray(membersArr,
											customjsobj);
							modified = true;
							cb.setChecked(false);
							refresh_guestLL();
						}
					}
				});

				mainContent.addView(favFirstV.toView());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (counter == 0) {
			__addNoneAtTheMomentTextView(mainContent);
		}

		chooseGuestDialog.findViewById(R.id.loadingProgressBar).setVisibility(
				View.GONE);
	}

	/**
	 * Shows favourites as tickable rows; any open picker is closed first so chooseGuestDialog
	 * refers to this one.
	 */
	private void choose_favoriteguests() {
		if (favoriteGuestArr == null || favoriteGuestArr.length() == 0) {
			return;
		}

		if (chooseGuestDialog != null) {
			chooseGuestDialog.dismiss();
			chooseGuestDialog = null;
		}

		chooseGuestDialog = new Dialog(ctx);
		chooseGuestDialog.setCanceledOnTouchOutside(true);
		chooseGuestDialog.setCancelable(true);
		chooseGuestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		chooseGuestDialog.setContentView(R.layout.dialog_normal);
		LinearLayout ll = (LinearLayout) chooseGuestDialog.findViewById(R.id.ll);
		chooseGuestDialog.findViewById(R.id.sv).setPadding(0, 0, 0, 0);

		for (int i = 0; i < favoriteGuestArr.length(); i++) {
			try {
				final JSONObject jsObj = favoriteGuestArr.getJSONObject(i);

				TextAndThumbnailView favFirstV = new TextAndThumbnailView(ctx, ll);
				favFirstV.getLeftImageView().setupResourcePhoto(
						R.drawable.no_profile_photo, dp50, dp50);

				String details = "";
				if (jsObj.optString("phonenumber").length() > 0) {
					details += "\ud83d\udcde " + jsObj.optString("phonenumber") + "\n";
				}
				if (jsObj.optString("carplate").length() > 0) {
					details += "\ud83d\ude97 " + jsObj.optString("carplate") + "\n";
				}
				if (jsObj.optString("car_park_bay_number").length() > 0) {
					details += "\ud83c\udd7f\ufe0f "
							+ jsObj.optString("car_park_bay_number") + "\n";
				}
				if (jsObj.optString("ic").length() > 0) {
					details += "\ud83c\udd94 " + jsObj.optString("ic") + "\n";
				}
				if (jsObj.optString("email").length() > 0) {
					details += "\ud83d\udce7 " + jsObj.optString("email") + "\n";
				}

				favFirstV.setText(
						jsObj.getString("name"),
						details.trim(),
						null);
				favFirstV.viewHolder.text2.setMaxLines(10);
				favFirstV.setBorderBtm(true);
				final CheckBox cb = favFirstV.viewHolder.checkbox;
				cb.setVisibility(View.VISIBLE);
				cb.setClickable(false);

				favFirstV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!cb.isChecked()) {
							if (add_customjson(jsObj)) {
								cb.setChecked(true);
								LeafUtility.toast(ctx, R.string.added);
							}
						} else {
							membersArr = LeafUtility
									.deleteJSONObjectFromJSONArray(membersArr,
											jsObj);
							modified = true;
							cb.setChecked(false);
							refresh_guestLL();
						}
					}
				});

				ll.addView(favFirstV.toView());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		chooseGuestDialog.show();
		LeafUI.makeDialogFullWidth(chooseGuestDialog);
	}

	/**
	 * Searchable list of earlier guest lists; tapping one opens its members and closes this
	 * dialog.
	 */
	private void choose_previousguestlist_events() {
		if (previousGuestlistArr.length() == 0) {
			return;
		}

		final Dialog dialog = new Dialog(ctx);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_select_contact);
		FrameLayout root = (FrameLayout) dialog.findViewById(R.id.root);
		root.findViewById(R.id.exp).setVisibility(View.GONE);
		MyScrollView sv = (MyScrollView) root.findViewById(R.id.SV);

		dialog.findViewById(R.id.clearbtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EditText) dialog.findViewById(R.id.searchET))
								.setText("");
					}
				});

		((EditText) dialog.findViewById(R.id.searchET))
				.setHint(R.string.search);
		((EditText) dialog.findViewById(R.id.searchET))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						if (s.toString().toLowerCase().length() == 0) {
							dialog.findViewById(R.id.clearbtn).setVisibility(
									View.GONE);
						} else {
							dialog.findViewById(R.id.clearbtn).setVisibility(
									View.VISIBLE);
						}
						((ViewGroup) dialog.findViewById(R.id.mainContent))
								.removeAllViews();
						dialog.findViewById(R.id.loadingProgressBar)
								.setVisibility(View.VISIBLE);

						// search only after the user stops typing for a second
						handler.removeCallbacks(searchDelayRunnable);
						searchDelayRunnable = new Runnable() {
							@Override
							public void run() {
								load_previousguests_events(dialog);
							}
						};
						handler.postDelayed(searchDelayRunnable, 1000);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});

		load_previousguests_events(dialog);

		dialog.show();
		LeafUI.makeDialogFullWidth(dialog);
	}

	/**
	 * Appends a row for each earlier list that has members and whose name, or any member's phone,
	 * email, car plate, ic or name, contains the search text.
	 */
	private void load_previousguests_events(final Dialog prevdialog) {
		LinearLayout mainContent = (LinearLayout) prevdialog
				.findViewById(R.id.mainContent);

		String keyword = ((EditText) prevdialog.findViewById(R.id.searchET))
				.getText().toString().toLowerCase().trim();

		int counter = 0;
		for (int i = 0; i < previousGuestlistArr.length(); i++) {
			try {
				JSONObject jsObj = previousGuestlistArr.getJSONObject(i);
				final JSONArray membersarr = jsObj.getJSONArray("members");
				if (membersarr.length() == 0) {
					continue;
				}

				// display name or datetime
				String eventname = jsObj.getString("eventname");
				// An empty name falls back to the generic guest list string, which is also what
				// the search matches against.
				if (eventname.length() == 0) {
					eventname = getString(R.string.guestlist);
				}

				if (keyword.length() > 0) {
					boolean match = false;

					if (eventname.length() > 0
							&& eventname.toLowerCase().contains(keyword)) {
						match = true;
					}

					// still no match, still has a chance if includes members
					if (!match) {
						for (int j = 0; j < membersarr.length(); j++) {
							try {
								JSONObject mJsObj = membersarr.getJSONObject(j);
								if (mJsObj.optString("phonenumber")
										.toLowerCase().contains(keyword)) {
									match = true;
								}

								if (mJsObj.optString("email").toLowerCase()
										.contains(keyword)) {
									match = true;
								}

								if (mJsObj.optString("carplate").toLowerCase()
										.contains(keyword)) {
									match = true;
								}

								if (mJsObj.optString("ic").toLowerCase()
										.contains(keyword)) {
									match = true;
								}

								if (mJsObj.optString("name").toLowerCase()
										.contains(keyword)) {
									match = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					if (!match) {
						continue;
					}
				}

				counter++;

				TextAndThumbnailView favFirstV = new TextAndThumbnailView(ctx,
						mainContent);
				String datetime = LeafUtility.dateformatter_nicedatetime_withday
						.format(LeafUtility
								.convertSqlDateTimeToDate(jsObj
										.getString("date")));
				favFirstV.setText(eventname, datetime, null);
				favFirstV.setBorderBtm(true);

				favFirstV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						choose_previousguests(prevdialog, membersarr);
						prevdialog.dismiss();
					}
				});

				mainContent.addView(favFirstV.toView());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (counter == 0) {
			__addNoneAtTheMomentTextView(mainContent);
		}

		prevdialog.findViewById(R.id.loadingProgressBar).setVisibility(
				View.GONE);
	}

	/**
	 * Shows the members of one earlier list as tickable rows that add or remove them from
	 * membersArr.
	 */
	private void choose_previousguests(final Dialog prevdialog,
			final JSONArray membersArray_) {
		if (membersArray_.length() == 0) {
			return;
		}

		chooseGuestDialog = new Dialog(ctx);
		chooseGuestDialog.setCanceledOnTouchOutside(true);
		chooseGuestDialog.setCancelable(true);
		chooseGuestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		chooseGuestDialog.setContentView(R.layout.dialog_normal);
		LinearLayout ll = (LinearLayout) chooseGuestDialog.findViewById(R.id.ll);
		chooseGuestDialog.findViewById(R.id.sv).setPadding(0, 0, 0, 0);

		for (int i = 0; i < membersArray_.length(); i++) {
			try {
				final JSONObject jsObj = membersArray_.getJSONObject(i);
				int userid = jsObj.getInt("userid");

				TextAndThumbnailView favFirstV = new TextAndThumbnailView(ctx, ll);
				if (userid > 0) {
					favFirstV.getLeftImageView()
							.setupProfilePhoto(userid, dp50);
				} else {
					favFirstV.getLeftImageView().setupResourcePhoto(
							R.drawable.no_profile_photo, dp50, dp50);
				}

				String details = "";
				if (jsObj.optString("phonenumber").length() > 0) {
					details += "\ud83d\udcde " + jsObj.optString("phonenumber") + "\n";
				}
				if (jsObj.optString("carplate").length() > 0) {
					details += "\ud83d\ude97 " + jsObj.optString("carplate") + "\n";
				}
				if (jsObj.optString("car_park_bay_number").length() > 0) {
					details += "\ud83c\udd7f\ufe0f "
							+ jsObj.optString("car_park_bay_number") + "\n";
				}
				if (jsObj.optString("ic").length() > 0) {
					details += "\ud83c\udd94 " + jsObj.optString("ic") + "\n";
				}
				if (jsObj.optString("email").length() > 0) {
					details += "\ud83d\udce7 " + jsObj.optString("email") + "\n";
				}

				favFirstV.setText(
						jsObj.getString("name"),
						details.trim(),
						null);
				favFirstV.viewHolder.text2.setMaxLines(10);
				favFirstV.setBorderBtm(true);
				final CheckBox cb = favFirstV.viewHolder.checkbox;
				cb.setVisibility(View.VISIBLE);
				cb.setClickable(false);

				favFirstV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!cb.isChecked()) {
							if (add_customjson(jsObj)) {
								cb.setChecked(true);
								LeafUtility.toast(ctx, R.string.added);
							}
						} else {
							membersArr = LeafUtility
									.deleteJSONObjectFromJSONArray(membersArr,
											jsObj);
							modified = true;
							cb.setChecked(false);
							refresh_guestLL();
						}
					}
				});

				ll.addView(favFirstV.toView());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		chooseGuestDialog.show();
		LeafUI.makeDialogFullWidth(chooseGuestDialog);
	}

	/**
	 * On newer platforms the runtime permission is requested; on older ones a one-time in-app
	 * consent is stored under "allow_get_contacts".
	 */
	private void choose_contacts() {
		if (F.api23above()) {
			__requestPermission(Manifest.permission.READ_CONTACTS,
					new Runnable() {
						@Override
						public void run() {
							_choose_contacts();
						}
					}, 0, true);
		} else {
			if (!F.getDefaultSharedPreferences(ctx).getBoolean(
					"allow_get_contacts", false)) {
				LeafUI.showPrompt(ctx, R.string.allow_contact_list_access,
						R.string.ask_allow_get_contact, R.string.allow,
						R.string.dont_allow,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg,
									int response) {
								F.getDefaultSharedPreferences(ctx)
										.edit()
										.putBoolean("allow_get_contacts", true)
										.apply();

								_choose_contacts();
							}
						}, null);

			} else {
				_choose_contacts();
			}
		}
	}

	/**
	 * Opens the paged contacts picker: the first page loads now, scrolling near the bottom loads
	 * the next, the refresh button re-reads the address book, and typing restarts from page 0.
	 */
	private void _choose_contacts() {
		// reset pg & set hasnextpage to false to clear existing data
		c_page = 0;
		c_hasnextpage = false;

		// Items per page is worked out once and reused on later openings.
		if (c_itemsperpage == 0) {
			c_itemsperpage = UI.getItemsPerPage(ctx, 45);
		}

		chooseGuestDialog = new Dialog(ctx);
		chooseGuestDialog.setCanceledOnTouchOutside(true);
		chooseGuestDialog.setCancelable(true);
		chooseGuestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		chooseGuestDialog.setContentView(R.layout.layout_select_contact);
		FrameLayout root = (FrameLayout) chooseGuestDialog
				.findViewById(R.id.root);
		root.findViewById(R.id.exp).setVisibility(View.GONE);
		MyScrollView sv = (MyScrollView) root.findViewById(R.id.SV);

		sv.setAlmostScrolledBottomRunnable(new Runnable() {
			@Override
			public void run() {
				// The flag is cleared before loading so repeated scroll callbacks start only one
				// page load; _load_contacts sets it again when more remain.
				if (c_hasnextpage) {
					c_hasnextpage = false;
					load_contacts(chooseGuestDialog);
				}
			}
		});

		chooseGuestDialog.findViewById(R.id.clearbtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EditText) chooseGuestDialog
								.findViewById(R.id.searchET)).setText("");
					}
				});

		chooseGuestDialog.findViewById(R.id.refreshbtn).setVisibility(
				View.VISIBLE);
		chooseGuestDialog.findViewById(R.id.refreshbtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseGuestDialog.findViewById(R.id.refreshbtn)
								.setVisibility(View.GONE);
						// Re-reads the contacts on a background thread, then reloads from page 0.
						new Thread(new Runnable() {
							@Override
							public void run() {
								F.SerializedContact serializedContact = ContactsUtil
										.getSerializedContact(ctx, false, true,
												true);

								c_emails = serializedContact.emails;
								c_phones = serializedContact.phones;

								if (finished) {
									return;
								}

								c_page = 0;

								LeafUtility.toast(ctx, R.string.done);

								load_contacts(chooseGuestDialog);
							}
						}).start();
					}
				});

		((EditText) chooseGuestDialog.findViewById(R.id.searchET))
				.setHint(R.string.search_by_name_email_phone);
		((EditText) chooseGuestDialog.findViewById(R.id.searchET))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						if (s.toString().toLowerCase().length() == 0) {
							chooseGuestDialog.findViewById(R.id.clearbtn)
									.setVisibility(View.GONE);
						} else {
							chooseGuestDialog.findViewById(R.id.clearbtn)
									.setVisibility(View.VISIBLE);
						}

						new Thread(new Runnable() {
							@Override
							public void run() {
								// Same lock as _load_contacts, so the page reset and reload cannot
								// interleave with a scroll-triggered load.
								synchronized (GuestListActivity.this) {
									c_page = 0;
									_load_contacts(chooseGuestDialog);
								}
							}
						}).start();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});

		load_contacts(chooseGuestDialog);

		chooseGuestDialog.show();
		chooseGuestDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		LeafUI.makeDialogFullWidthHeight(ctx, chooseGuestDialog);
	}

	/**
	 * Contact reading and filtering run off the main thread; views are added back through
	 * runOnUiThread.
	 */
	private void load_contacts(final Dialog dialog) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				_load_contacts(dialog);
			}
		}).start();
	}

	/**
	 * Synchronized so page loads run one at a time. It reads contacts on first use, shows a
	 * message when there are none, clears the list for page 0, filters phones then emails by the
	 * search text, and adds the rows for the current page.
	 */
	private synchronized void _load_contacts(final Dialog dialog)
	{
		try {
			c_hasnextpage = false;

			final LinearLayout mainContent = (LinearLayout) dialog.findViewById(R.id.mainContent);

			String keyword = ((EditText) dialog.findViewById(R.id.searchET))
					.getText().toString().toLowerCase();

			LoadingRetryView loadErrorView = new LoadingRetryView(ctx, mainContent);
			loadErrorView.addToParent(0);

			if (c_emails == null) {
				F.SerializedContact serializedContact = ContactsUtil
						.getSerializedContact(ctx, true, true, true);

				c_emails = serializedContact.emails;
				c_phones = serializedContact.phones;
			}

			loadErrorView.remove();

			// With no phones and no emails only a message is shown, and c_page is not advanced.
			if (c_emails.size() == 0 && c_phones.size() == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LeafUI.showMessageBox(ctx, R.string.sorry,
								R.string.no_contacts, null);
					}
				});

				return;
			}

			// first time clear the content + more button
			if (c_page == 0) {
				// Page 0 starts over, so the previous rows and the load-more row go; later pages
				// only drop the old load-more row.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainContent.removeAllViews();
					}
				});
			} else {
				// remove existing more button
				__removeLoadMoreTextView(mainContent);
			}

			LinkedHashMap<String, String> phones, emails;

			if (keyword.length() > 0) {
				phones = new LinkedHashMap<String, String>();
				emails = new LinkedHashMap<String, String>();

				// search phones, then emails
				Iterator<Map.Entry<String, String>> it = c_phones.entrySet().iterator();
				// One iterator walks phones and then, when they run out, switches to emails, with
				// _searchemail telling which map a match belongs to.
				boolean _searchemail = false;
				if (!it.hasNext()) {
					it = c_emails.entrySet().iterator();
					_searchemail = true;
				}
				while (it.hasNext()) {
					Map.Entry<String, String> pair = it.next();

					if (pair.getKey().toLowerCase().indexOf(keyword) != -1
							|| (pair.getValue() != null && pair.getValue().toLowerCase()
									.indexOf(keyword) != -1)) {
						// found
						if (!_searchemail) {
							phones.put(pair.getKey(),
									LeafUtility.blankIfNull(pair.getValue()));
						} else {
							emails.put(pair.getKey(),
									LeafUtility.blankIfNull(pair.getValue()));
						}
					}

					if (!it.hasNext() && !_searchemail) {
						it = c_emails.entrySet().iterator();
						_searchemail = true;
					}
				}
				F.log("_phones=" + phones.size() + " ; _emails=" + emails.size());
			} else {
				phones = c_phones;
				emails = c_emails;
			}

			// Pages span phones and emails as one sequence: with 20 per page, page 1 covers
			// positions 20 to 39, and with 25 phones that is phones 20 to 24 and emails 0 to 14.
			int startindex = c_page * c_itemsperpage;
			int endindex = startindex + c_itemsperpage;
			F.log("page=" + c_page + " ; startindex=" + startindex
					+ " ; endindex=" + endindex);

			// Starts at -1 so the first entry is position 0.
			int counter = -1;

			// load phones, then emails
			Iterator<Map.Entry<String, String>> it = phones.entrySet().iterator();
			boolean _searchemail = false;
			if (!it.hasNext()) {
				it = emails.entrySet().iterator();
				_searchemail = true;
			}
			while (it.hasNext()) {
				counter++;

				Map.Entry<String, String> entry = it.next();

				// The switch to emails happens before the page checks, so the walk carries on into
				// emails within the same pass.
				if (!it.hasNext() && !_searchemail) {
					it = emails.entrySet().iterator();
					_searchemail = true;
				}

				// don't load until current pg
				if (counter < startindex) {
					continue;
				}

				// reached current page limit
				if (counter >= endindex) {
					break;
				}

				addContactView(mainContent, entry, _searchemail);
			}

			// A next page exists when the combined count is beyond this page's end; 45 entries
			// with an end of 40 gives one more page.
			if ((phones.size() + emails.size()) > endindex) {
				c_hasnextpage = true;
			} else {
				c_hasnextpage = false;
			}

			if (c_hasnextpage) {
				// add load more
				__addLoadMoreTextView(mainContent);
			}

			// Advances only after a page was built, so the next call renders the following page.
			++c_page;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one contact row: the map key, a number or address, is the second line and the value
	 * is the name. The key becomes "email" if it contains "@", "phonenumber" if it passes
	 * F.validPhoneNumber, and neither otherwise.
	 */
	private void addContactView(final ViewGroup parent, Map.Entry<String, String> pair, boolean is_email) {
		LayoutInflater inflater = LayoutInflater.from(ctx.getBaseContext());

		final View mainview = inflater.inflate(R.layout.infl_text_thumbnail_view, parent, false);

		final String name = pair.getValue();
		final String val = pair.getKey();
		((TextView) mainview.findViewById(R.id.text)).setText(name);

		mainview.findViewById(R.id.text2).setVisibility(View.VISIBLE);
		((TextView) mainview.findViewById(R.id.text2)).setText(val);

		((TextView) mainview.findViewById(R.id.date)).setVisibility(View.GONE);
		((View) mainview.findViewById(R.id.borderbtm)).setVisibility(View.VISIBLE);

		final JSONObject customjsobj = new JSONObject();
		try {
			customjsobj.put("userid", 0);
			customjsobj.put("name", name);
			customjsobj.put("ic", "");
			customjsobj.put("carplate", "");
			customjsobj.put("car_park_bay_number", "");

			if (val.contains("@")) {
				customjsobj.put("email", val);
			} else if (F.validPhoneNumber(val)) {
				customjsobj.put("phonenumber", val);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		final CheckBox cb = (CheckBox) mainview.findViewById(R.id.checkbox);
		cb.setVisibility(View.VISIBLE);

		cb.setClickable(false);

		mainview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!cb.isChecked()) {
					if (add_customjson(customjsobj)) {
						cb.setChecked(true);
						LeafUtility.toast(ctx, R.string.added);
					}
				} else {
					membersArr = LeafUtility
							.deleteJSONObjectFromJSONArray(membersArr,
									customjsobj);
					modified = true;
					cb.setChecked(false);
					refresh_guestLL();
				}
			}
		});

		// Called from a background thread, so the row is attached on the UI thread.
		ctx.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				parent.addView(mainview);
			}
		});
	}

	/**
	 * Opens the guest editor without forcing completion and without going straight to the invite.
	 */
	private void enter_manually(JSONObject jsObj, boolean isnew) {
		enter_manually(jsObj, isnew, false, false);
	}

	/**
	 * Opens the guest editor for jsObj, or an empty one when isnew. can_cancel true on an editable
	 * list makes the dialog non-cancellable with a red required note; bContinueRO clicks the
	 * invite button right after showing. OK validates and writes the fields back, then saves when
	 * anything changed.
	 */
	private void enter_manually(final JSONObject jsObj, final boolean isnew,
			final boolean can_cancel, final boolean bContinueRO) {
		final GuestListHouse house = getSelectedHouseObject();
		if (house == null) {
			return;
		}

		// Any earlier pending invite is dropped; only this editor's invite button sets it again.
		inviteMemberIdxAfterSave = -1;

		if (guestDetailDialog != null) {
			guestDetailDialog.dismiss();
		}
		guestDetailDialogIsNew = isnew;
		guestDetailDialog = new Dialog(ctx);
		guestDetailDialog.setCanceledOnTouchOutside(false);
		guestDetailDialog.setCancelable(true);
		guestDetailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		guestDetailDialog.setContentView(R.layout.dialog_enterguestdetails);
		final LinearLayout ll = (LinearLayout) guestDetailDialog
				.findViewById(R.id.ll);

		if (singleGuestMode && !isnew && guestlistId > 0) {
			// a saved single guest cannot be deleted here
			(ll.findViewById(R.id.deletebtn)).setVisibility(View.INVISIBLE);
		} else {
			(ll.findViewById(R.id.deletebtn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removes an existing guest from the list; a guest that already has a
							// glmid is also saved at once so the server drops that member.
							if (jsObj != null && !isnew) {
								membersArr = LeafUtility
										.deleteJSONObjectFromJSONArray(
												membersArr, jsObj);
								refresh_guestLL();
							}
							guestDetailDialog.dismiss();
							guestDetailDialog = null;

							// Cancel invitation if exists in database
							if (jsObj != null && jsObj.optInt("glmid") > 0) {
								modified = true;
								((Button) findViewById(getTopTextBtnResId(3))).performClick();
							}
						}
					});
		}

		final ArrayList<String> required_fields = house.required_fields;

		// Photo state is per dialog and is reset before the guest's own photo is loaded.
		hasNewFacePhoto = false;
		currentGuestFacePhotoFilename = null;
		if (house.member_face_enabled) {
			ll.findViewById(R.id.facePhotoRL).setVisibility(View.VISIBLE);
			((TextView) ll.findViewById(R.id.facePhotoLabel))
					.setText(getString(R.string.facephoto)
							+ (required_fields.contains("face_photo") ? " *"
									: ""));
		} else {
			ll.findViewById(R.id.facePhotoRL).setVisibility(View.GONE);
		}

		((EditText) ll.findViewById(R.id.nameET)).setHint(((EditText) ll
				.findViewById(R.id.nameET)).getHint() + " *");
		((EditText) ll.findViewById(R.id.phoneET)).setHint(getString(R.string.mobile_phone_number)
				+ (required_fields.contains("phonenumber") ? " *" : " "
						+ getString(R.string.optional)));
		((EditText) ll.findViewById(R.id.carplateET)).setHint(getString(R.string.carplate)
				+ (required_fields.contains("carplate") ? " *" : " "
						+ getString(R.string.optional)));

		// The bay number field is hidden by default and shown only for venues with designated car
		// parks.
		if (house.designated_car_park_enabled) {
			EditText api = (EditText) ll.findViewById(R.id.carparkBayNumberET);
			api.setHint(getString(R.string.car_park_bay_number)
					+ (required_fields.contains("car_park_bay_number") ? " *"
							: " " + getString(R.string.optional)));
			api.setVisibility(View.VISIBLE);
			ll.findViewById(R.id.carparkBayNumberDescTV).setVisibility(View.VISIBLE);
		}

		((EditText) ll.findViewById(R.id.icET)).setHint(getString(R.string.ic_passport_number)
				+ (required_fields.contains("ic") ? " *" : " "
						+ getString(R.string.optional)));

		if (house.add_guest_ic_message != null
				&& house.add_guest_ic_message.length() > 0) {
			guestDetailDialog.findViewById(R.id.icDescTV).setVisibility(
					View.VISIBLE);
			((TextView) guestDetailDialog.findViewById(R.id.icDescTV))
					.setText(house.add_guest_ic_message);
		} else {
			guestDetailDialog.findViewById(R.id.icDescTV).setVisibility(
					View.GONE);
		}

		((EditText) ll.findViewById(R.id.emailET)).setHint(getString(R.string.email_address)
				+ (required_fields.contains("email") ? " *" : " "
						+ getString(R.string.optional)));

		if (jsObj != null) {
			final int userid = jsObj.optInt("userid", 0);
			if (userid > 0) {
				TextAndThumbnailView favFirstV = new TextAndThumbnailView(ctx, ll);
				favFirstV.getLeftImageView().setupProfilePhoto(userid, dp50);
				favFirstV.setCenterText(DB.getUserName(ctx, userid));
				ll.addView(favFirstV.toView(), 0);
			}

			((EditText) ll.findViewById(R.id.nameET)).setText(jsObj.optString("name"));
			((EditText) ll.findViewById(R.id.emailET)).setText(jsObj.optString("email"));
			((EditText) ll.findViewById(R.id.phoneET)).setText(jsObj.optString("phonenumber"));
			((EditText) ll.findViewById(R.id.carplateET)).setText(jsObj.optString("carplate"));
			((EditText) ll.findViewById(R.id.carparkBayNumberET)).setText(jsObj.optString("car_park_bay_number"));
			((EditText) ll.findViewById(R.id.icET)).setText(jsObj.optString("ic"));

			final MyImageView miv = (MyImageView) ll.findViewById(R.id.facePhotoImg);
			currentGuestFacePhotoFilename = null;
			if (house.member_face_enabled) {
				final String face_photo_url = jsObj.optString("face_photo_url");
				F.log("face_photo_url=" + face_photo_url);

				// The photo is cached in the cache directory under the URL's file name and
				// downloaded first when missing; currentGuestFacePhotoFilename then lets save and
				// the view action find it.
				if (face_photo_url.length() > 0) {
					currentGuestFacePhotoFilename = F
							.getFilenameFromPath(face_photo_url);
					F.log("set currentGuestFacePhotoFilename = " + currentGuestFacePhotoFilename);

					final File cacheFile = new File(getCacheDir(), currentGuestFacePhotoFilename);
					if (!cacheFile.exists()) {
						LeafHttp.downloadFileAsync(ctx, face_photo_url, cacheFile, null, new Runnable() {
							@Override
							public void run() {
								miv.isShowingImage = false;
								miv.canRegenerate = true;
								miv.setupUrlPhoto_LocalOnly(face_photo_url, 0, cacheFile);
							}
						}, null);
					} else {
						miv.setupUrlPhoto_LocalOnly(face_photo_url, 0, cacheFile);
					}
				} else {
					miv.setupResourcePhoto(R.drawable.select_gallery_add);
				}
			}
		} else {
			if (house.member_face_enabled) {
				((MyImageView) ll.findViewById(R.id.facePhotoImg)).setupResourcePhoto(R.drawable.select_gallery_add);
			}
		}

		final MyImageView miv = (MyImageView) ll.findViewById(R.id.facePhotoImg);
		miv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// View is offered only when the guest has a photo, delete only when there is one
				// and the photo is not required; entries are null otherwise.
				String[] labels = new String[] {
						currentGuestFacePhotoFilename != null
								&& currentGuestFacePhotoFilename.length() > 0 ? getString(R.string.view_photo)
								: null, getString(R.string.choose_photo),
						getString(R.string.take_photo),
						currentGuestFacePhotoFilename != null
								&& currentGuestFacePhotoFilename.length() > 0
								&& !required_fields.contains("face_photo") ? getString(R.string.delete)
								: null, };
				Runnable[] actions = new Runnable[] {
						currentGuestFacePhotoFilename != null
								&& currentGuestFacePhotoFilename.length() > 0 ? new Runnable() {
							@Override
							public void run() {
								if (currentGuestFacePhotoFilename != null) {
									File file = new File(getCacheDir(), currentGuestFacePhotoFilename);
									if (file.exists()) {
										F.openViewPhotoActivity_WebPhoto(ctx, "", file);
									}
								}
							}
						} : null, new Runnable() {
					@Override
					public void run() {
						// The target file is chosen before leaving for the gallery or camera;
						// onActivityResult and gotImageSuccess then fill it.
						tempFacePhotoFile = getTempPhotoFile();
						__getGalleryPhoto();
					}
				}, new Runnable() {
					@Override
					public void run() {
						tempFacePhotoFile = getTempPhotoFile();
						__getCameraPhoto(tempFacePhotoFile);
					}
				}, currentGuestFacePhotoFilename != null
						&& currentGuestFacePhotoFilename.length() > 0
						&& !required_fields.contains("face_photo") ? new Runnable() {
					@Override
					public void run() {
						if (currentGuestFacePhotoFilename != null) {
							File f = new File(getCacheDir(), currentGuestFacePhotoFilename);
							if (f.exists()) {
								f.delete();
							}
							currentGuestFacePhotoFilename = null;
						}

						// Removing the photo also sets hasNewFacePhoto, so the edited record
						// differs and is saved, with an empty file name and no upload.
						miv.recycle();
						miv.isShowingImage = false;
						miv.setupResourcePhoto(R.drawable.select_gallery_add);

						hasNewFacePhoto = true;
					}
				} : null };
				UI.showSelectionDialog(ctx,
						getString(R.string.actions), labels,
						actions);
			}
		});

		// if existing, let me marked down the index of the jsObj
		int idx = -1;
		// Finds the guest's position by comparing JSON strings; with guests A, B and C, editing B
		// gives 1, and no match leaves the array length.
		if (!isnew) {
			idx = 0;
			for (int i = 0; i < membersArr.length(); i++) {
				JSONObject jso = membersArr.optJSONObject(i);
				if (jso.toString().equals(jsObj.toString())) {
					break;
				}
				idx++;
			}
		}

		// Snapshot taken before editing, because OK writes into jsObj itself and comparing against
		// it afterwards would always find it equal.
		final String orijson = (jsObj == null) ? "" : jsObj.toString();

		(ll.findViewById(R.id.okbtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Name is always required; phone, ic, car plate, email and face photo only
						// when the venue lists them.
						if (((EditText) ll.findViewById(R.id.nameET)).getText()
								.toString().length() == 0
								|| ((required_fields
										.contains("phonenumber") && ((EditText) ll
										.findViewById(R.id.phoneET)).getText()
										.toString().length() == 0))
								|| ((required_fields.contains("ic") && ((EditText) ll
										.findViewById(R.id.icET)).getText()
										.toString().length() == 0))
								|| ((required_fields.contains("carplate") && ((EditText) ll
										.findViewById(R.id.carplateET))
										.getText().toString().length() == 0))
								|| ((required_fields.contains("email") && ((EditText) ll
										.findViewById(R.id.emailET)).getText()
										.toString().length() == 0))
								|| (house.member_face_enabled
										&& required_fields.contains("face_photo") && currentGuestFacePhotoFilename == null)) {
							LeafUI.showMessageBox(ctx, R.string.sorry,
									R.string.please_fill_in_required_fields,
									null);
						} else {
							// For an existing guest the fields are written into the same object
							// that membersArr holds, so no re-insert is needed.
							JSONObject edittedjsObj = jsObj;
							if (edittedjsObj == null) {
								edittedjsObj = new JSONObject();
							}

							// update the info
							try {
								edittedjsObj.put("name", ((EditText) ll
										.findViewById(R.id.nameET)).getText()
										.toString());
								edittedjsObj.put("email", ((EditText) ll
										.findViewById(R.id.emailET)).getText()
										.toString());
								edittedjsObj.put("phonenumber", ((EditText) ll
										.findViewById(R.id.phoneET)).getText()
										.toString());
								edittedjsObj.put("carplate", ((EditText) ll
										.findViewById(R.id.carplateET))
										.getText().toString());
								edittedjsObj.put("car_park_bay_number", ((EditText) ll
										.findViewById(R.id.carparkBayNumberET))
										.getText().toString());
								edittedjsObj.put("ic", ((EditText) ll
										.findViewById(R.id.icET)).getText()
										.toString());

								if (house.member_face_enabled) {
									edittedjsObj
											.put("face_photo_filename",
													currentGuestFacePhotoFilename != null ? currentGuestFacePhotoFilename
															: "");
									edittedjsObj.put(
											"has_new_face_photo",
											hasNewFacePhoto ? 1 : 0);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// if existing, compare the difference
							if (!isnew) {
								// A changed existing guest marks the form modified and redraws the
								// list; a new guest is appended through add_customjson, which
								// marks it modified.
								if (!orijson.equals(edittedjsObj.toString())) {
									modified = true;
									refresh_guestLL();
								}
							} else {
								add_customjson(edittedjsObj);
							}

							guestDetailDialog.dismiss();
							guestDetailDialog = null;

							// Any change is saved straight away through the save button.
							if (modified) {
								((Button) findViewById(getTopTextBtnResId(3))).performClick();
							}
						}
					}
				});

		// turn into final
		final int idx_ = idx;
		(ll.findViewById(R.id.tellbtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Invite button: if nothing is unsaved and the guest has a server md5, the
						// invite dialog opens at once. Otherwise the guest's index is kept and OK
						// is clicked, so the invite opens after the save reply.
						if (((CheckBox) findViewById(R.id.checkbox_overnight))
								.isChecked()) {
							if (((EditText) findViewById(R.id.overnightet))
									.getText().toString().length() == 0) {
								LeafUI.showMessageBox(ctx, R.string.sorry,
										R.string.please_fill_in_required_fields,
										null);
								return;
							}
							tolerancemins = Integer
									.parseInt(((EditText) findViewById(R.id.overnightet))
											.getText().toString())
									* 24 * 60;
							F.log("Moi update");
						}

						F.log("Moi" + tolerancemins);
						// Both conditions are needed because the invite link and message use
						// server data for this guest and the saved visit details.
						if (!modified
								&& (jsObj != null && jsObj.optString("md5")
										.length() > 0)) {
							// The invite time is rebuilt from the stored fields with seconds set
							// to zero.
							Calendar c = Calendar.getInstance();
							c.set(mYear, mMonth, mDay, mHour, mMinute, 0); // zero second

							show_invite_dialog(
									jsObj.optInt("glmid"),
									jsObj.optInt("userid"),
									((EditText) ll.findViewById(R.id.nameET)).getText().toString(),
									housesArray
											.get(houseSpinnerFI
													.getSpinner()
													.getSelectedItemPosition()).address,
									((EditText) ll.findViewById(R.id.emailET))
											.getText().toString(),
									((EditText) ll.findViewById(R.id.phoneET))
											.getText().toString(),
									eventNameFI.getValue(),
									c.getTime(),
									tolerancemins,
									jsObj.optString("md5"));
						} else {
							// A new guest will be appended, so its index is the current length:
							// with 3 members it becomes 3.
							inviteMemberIdxAfterSave = idx_;
							if (inviteMemberIdxAfterSave == -1) {
								inviteMemberIdxAfterSave = membersArr.length();
							}

							ll.findViewById(R.id.okbtn).performClick();
						}
					}
				});

		// Only an editable list with can_cancel locks the dialog open.
		if (canedit && can_cancel) {
			guestDetailDialog.setCancelable(false);
			guestDetailDialog.setCanceledOnTouchOutside(false);

			((TextView) guestDetailDialog.findViewById(R.id.requiredfieldtv))
					.setTextColor(Color.RED);
		} else {
			((TextView) guestDetailDialog.findViewById(R.id.requiredfieldtv))
					.setTextColor(Color.DKGRAY);
		}

		if (house.add_guest_message != null
				&& house.add_guest_message.length() > 0) {
			guestDetailDialog.findViewById(R.id.messagetv).setVisibility(
					View.VISIBLE);
			((TextView) guestDetailDialog.findViewById(R.id.messagetv))
					.setText(house.add_guest_message);
		}

		// The star's tag says whether the guest is a favourite; a tap toggles it through the
		// server.
		MyImageView favImg = (MyImageView) guestDetailDialog.findViewById(R.id.favImg);
		refreshFavoriteGuestIcon();
		favImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getTag() == null) {
					return;
				}
				if (view.getTag().equals("1")) {
					modifyFavoriteGuestAsync(false);
				} else {
					modifyFavoriteGuestAsync(true);
				}
			}
		});

		// Resize mode lets the soft keyboard shrink the dialog instead of covering its fields.
		guestDetailDialog.show();
		guestDetailDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		LeafUI.makeDialogFullWidth(guestDetailDialog);

		// go straight on to sending the invitation
		if (bContinueRO) {
			ll.findViewById(R.id.tellbtn).performClick();
		}
	}

	/**
	 * Hides the star for new guests; otherwise tag "1" with a filled star when the name or phone
	 * matches a favourite, and tag "0" with an empty star when not.
	 */
	private void refreshFavoriteGuestIcon() {
		if (guestDetailDialog == null) {
			return;
		}
		MyImageView favImg = (MyImageView) guestDetailDialog.findViewById(R.id.favImg);
		if (favImg == null) {
			return;
		}

		if (guestDetailDialogIsNew) {
			favImg.setVisibility(View.GONE);
		} else {
			favImg.setVisibility(View.VISIBLE);
			if (isInFavoriteGuest(
					((EditText) guestDetailDialog.findViewById(R.id.nameET)).getText().toString(),
					((EditText) guestDetailDialog.findViewById(R.id.phoneET)).getText().toString())) {
				favImg.setTag("1");
				favImg.isShowingImage = false;
				favImg.setupResourcePhoto(R.drawable.icon_star_blue);
			} else {
				favImg.setTag("0");
				favImg.isShowingImage = false;
				favImg.setupResourcePhoto(R.drawable.icon_star_empty);
			}
		}
	}

	/**
	 * Sends the editor's name, phone, ic, email and car plate to add or remove a favourite, then
	 * takes the server's updated favourite list and redraws the star. Nothing is sent when the
	 * name is empty.
	 */
	private void modifyFavoriteGuestAsync(boolean add) {
		F.log("modifyFavoriteGuestAsync add=" + (add ? 1 : 0));
		String name = ((EditText) guestDetailDialog.findViewById(R.id.nameET)).getText().toString();
		if (name.length() == 0) {
			return;
		}

		if (add) {
			F.toast(ctx, R.string.add_to_fav);
		} else {
			F.toast(ctx, R.string.remove_from_fav);
		}
		String phone = ((EditText) guestDetailDialog.findViewById(R.id.phoneET)).getText().toString();
		String ic = ((EditText) guestDetailDialog.findViewById(R.id.icET)).getText().toString();
		String email = ((EditText) guestDetailDialog.findViewById(R.id.emailET)).getText().toString();
		String carplate = ((EditText) guestDetailDialog.findViewById(R.id.carplateET)).getText().toString();

		__showLoadingIndicator(false);
		String params = add ? "add_favorite_guest=1"
				: "remove_favorite_guest=1";
		params += "&name=" + F.urlEncode(name) + "&phonenumber="
				+ F.urlEncode(phone) + "&ic=" + F.urlEncode(ic)
				+ "&email=" + F.urlEncode(email) + "&carplate="
				+ F.urlEncode(carplate);
		API.postAsync(ctx, "iwantto/guestlist.php", params,
				new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse response) {
						// Also stops when the activity has finished, since the handler touches the
						// dialog and views.
						if (ctx == null || finished) {
							return;
						}
						__hideLoadingIndicator();
						if (response.ok()) {
							F.toast(ctx, R.string.success);

							favoriteGuestArr = response.obj
									.optJSONArray("favoriteguests");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshFavoriteGuestIcon();
								}
							});
						} else {
							response.toastError(ctx);
						}
					}
				});
	}

	/**
	 * A favourite matches on an exactly equal non-empty name, or else an exactly equal non-empty
	 * phone number.
	 */
	private boolean isInFavoriteGuest(String name, String phone) {
		if (favoriteGuestArr == null || favoriteGuestArr.length() == 0) {
			return false;
		}

		for (int i = 0; i < favoriteGuestArr.length(); i++) {
			try {
				JSONObject jsObj = favoriteGuestArr.getJSONObject(i);

				// check for name first
				if (name != null && name.length() > 0
						&& jsObj.optString("name").equals(name)) {
					return true;
				}

				// check for phone extra if available
				if (phone != null && phone.length() > 0
						&& jsObj.optString("phonenumber").equals(phone)) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * The name includes the user id and the epoch seconds, so each capture gets its own file.
	 */
	private File getTempPhotoFile() {
		return new File(F.TEMP_FOLDER_PATH + "glm_face_"
				+ Settings.userid + "_" + F.getEpochSeconds() + ".jpg");
	}

	/**
	 * Both paths end in the photo confirm screen; the confirmed image is resized to 1000 into
	 * tempFacePhotoFile, then gotImageSuccess shows it in the editor.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 2888 = gallery photo, 1888 = camera photo
		if (requestCode == 2888 && resultCode == RESULT_OK) {
			// copy the picked gallery content to a temp file first
			File tempGalleryFile = new File(F.TEMP_FOLDER_PATH + "tempgalleryphoto.jpg");
			copyActivityResultGalleryContentToTempFile(data, tempGalleryFile);

			if (tempGalleryFile.exists()) {
				F.openConfirmPhotoActivity(ctx,
						tempGalleryFile.getAbsolutePath(),
						new ConfirmPhotoActivity.FinalPhotoCallback() {
							@Override
							public void OnCallback(File finalAdImageFile) {
								UI.resizeJpegPhotoAndResave(finalAdImageFile,
										tempFacePhotoFile, 1000);
								gotImageSuccess();
							}
						}, new Runnable() {
							@Override
							public void run() {
							}
						});

			} else {
				F.toast(ctx, R.string.invalidrequest);
			}
		} else if (requestCode == 1888 && resultCode == RESULT_OK) {
			F.openConfirmPhotoActivity(ctx,
					tempFacePhotoFile.getAbsolutePath(),
					new ConfirmPhotoActivity.FinalPhotoCallback() {
						@Override
						public void OnCallback(File finalAdImageFile) {
							UI.resizeJpegPhotoAndResave(finalAdImageFile,
									tempFacePhotoFile, 1000);
							gotImageSuccess();
						}
					}, new Runnable() {
						@Override
						public void run() {
						}
					});
		}
	}

	/**
	 * Applies the new photo only while the guest editor is still showing and the file exists,
	 * copying it into the cache directory where save looks for it and clearing tempFacePhotoFile.
	 */
	private void gotImageSuccess() {
		F.log("gotImageSuccess()");
		if (guestDetailDialog != null && guestDetailDialog.isShowing()
				&& tempFacePhotoFile.exists()) {
			F.log("gotImageSuccess() setting photo and update currentGuestFacePhotoFilename");
			MyImageView miv = (MyImageView) guestDetailDialog
					.findViewById(R.id.facePhotoImg);
			miv.isShowingImage = false;
			miv.setupFilePhoto(tempFacePhotoFile.getAbsolutePath(), 0);

			hasNewFacePhoto = true;

			currentGuestFacePhotoFilename = F
					.getFilenameFromPath(tempFacePhotoFile.getAbsolutePath());
			F.copyFile(tempFacePhotoFile, new File(getCacheDir(),
					currentGuestFacePhotoFilename));
			tempFacePhotoFile = null;
		}
	}

	/**
	 * The result always starts with "&pending_sentinvite=", followed by the encoded queue or
	 * nothing when it is empty.
	 */
	private String get_pending_sentinvite_parameter() {
		return "&pending_sentinvite="
				+ F.urlEncode(F.getDefaultSharedPreferences(
						ctx).getString(PREF_INVITED_GLMIDS_SUBMIT_PENDING, ""));
	}

	/**
	 * Called only after an ok reply, which means the server has received the queued invites.
	 */
	private void clear_pending_sentinvite() {
		F.getDefaultSharedPreferences(ctx)
				.edit()
				.putString(PREF_INVITED_GLMIDS_SUBMIT_PENDING, "").apply(); // remove the value
	}

	/**
	 * The queue is one JSON object keyed by glmid, each entry holding the time, the lowercase
	 * channel and the address used; a second invite for the same glmid replaces the first.
	 */
	private void add_pending_sentinvite(int glmid, InviteType type, String val) {
		try {
			SharedPreferences sp = F.getDefaultSharedPreferences(ctx);

			String pendingstring = sp.getString(
					PREF_INVITED_GLMIDS_SUBMIT_PENDING, "");
			JSONObject pendingsentinvitejson;
			if (pendingstring.length() == 0) {
				pendingsentinvitejson = new JSONObject();
			} else {
				pendingsentinvitejson = new JSONObject(pendingstring);
			}

			JSONObject impendingjson = new JSONObject();
			impendingjson.put("date", LeafUtility.getSqlDateTimeString());
			impendingjson.put("type", type.toString().toLowerCase());
			impendingjson.put("value", val);

			pendingsentinvitejson.put(glmid + "", impendingjson);

			sp.edit()
					.putString(PREF_INVITED_GLMIDS_SUBMIT_PENDING,
							pendingsentinvitejson.toString()).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the channel once per glmid: it updates the local set and the list, queues the record
	 * and posts it, clearing the queue only on an ok reply so a failed post is resent with the
	 * next request.
	 */
	private void save_sentinvite(int glmid, InviteType type, String val) {
		if (invitedGlmIds.get(type).contains(glmid)) {
			return;
		}
		invitedGlmIds.get(type).add(glmid);

		// update the guest list UI so that will append the "Marked as invitation sent"
		refresh_guestLL();

		add_pending_sentinvite(glmid, type, val);

		API.postAsync(ctx, "iwantto/guestlist.php",
				"x" + get_pending_sentinvite_parameter(),
				new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse response) {
						if (response.ok()) {
							clear_pending_sentinvite();
						}
					}
				});
	}

	/**
	 * Adds with an immediate list redraw.
	 */
	private boolean add_customjson(JSONObject customjsobj) {
		return add_customjson(customjsobj, true);
	}

	/**
	 * Appends a guest after refusing an already chosen userid; it fills missing keys with defaults
	 * (glmid 0 marks a new member), removes spaces from the phone number and marks the form
	 * modified. In single-guest mode the open picker is closed once a member exists.
	 */
	private boolean add_customjson(JSONObject customjsobj, boolean refresh_UI) {
		// check if this userid has already been chosen
		int userid = customjsobj.optInt("userid");
		if (userid > 0) {
			try {
				for (int i = 0; i < membersArr.length(); i++) {
					if (membersArr.getJSONObject(i).optInt("userid") == userid) {
						LeafUI.showMessageBox(ctx, R.string.sorry,
								R.string.alrd_chosen_this_user, null);
						return false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// optInt returns -1 only when the key is missing or not numeric, so present ids are kept
		// and absent ones become 0.
		try {
			if (customjsobj.optInt("glmid", -1) == -1)
				customjsobj.put("glmid", 0);// create new members
			if (customjsobj.optInt("userid", -1) == -1) {
				customjsobj.put("userid", 0);
			}
			if (customjsobj.optString("carplate", "").length() == 0) {
				customjsobj.put("carplate", "");
			}
			if (customjsobj.optString("car_park_bay_number", "").length() == 0) {
				customjsobj.put("car_park_bay_number", "");
			}
			if (customjsobj.optString("email", "").length() == 0) {
				customjsobj.put("email", "");
			}
			if (customjsobj.optString("phonenumber", "").length() == 0) {
				customjsobj.put("phonenumber", "");
			}
			if (customjsobj.optString("ic", "").length() == 0) {
				customjsobj.put("ic", "");
			}

			// remove spaces in phone number
			customjsobj
					.put("phonenumber",
							customjsobj.optString("phonenumber").replace(" ",
									""));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		modified = true;
		membersArr.put(customjsobj);
		if (refresh_UI) {
			refresh_guestLL();
		}

		if (singleGuestMode) {
			if (membersArr.length() >= 1) {
				// single guest mode, already has one member, hence auto close invite guest dialog
				if (chooseGuestDialog != null) {
					chooseGuestDialog.dismiss();
				}
			}
		}

		return true;
	}

	/**
	 * Builds the invite text from the venue locale's template and offers SMS, email, chat (only
	 * for registered users) and other apps, each marked sent when that channel was already used
	 * for this guest.
	 */
	private void show_invite_dialog(
			final int glistmemberid,
			final int userid,
			final String name,
			final String house,
			final String email,
			final String phone,
			final String eventname,
			Date visitdatetime,
			int tolerance_min,
			final String md5) {
		final Dialog dialog = new Dialog(ctx);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_normal);
		final LinearLayout llF = (LinearLayout) dialog.findViewById(R.id.ll);
		dialog.findViewById(R.id.sv).setPadding(0, 0, 0, 0);

		View tvl = LayoutInflater.from(ctx.getBaseContext())
				.inflate(R.layout.infl_darkgraybox, llF, false);
		((TextView) tvl.findViewById(R.id.text)).setText(R.string.guestlist_invite_desc);
		llF.addView(tvl);

		Calendar c = Calendar.getInstance();
		c.setTime(visitdatetime);

		String visitfrom;
		String visituntil;

		String datetimestring = LeafUtility.dateformatter_nicedatetime_withday
				.format(c.getTime());
		// In duration mode the window starts at the visit time, otherwise tolerance minutes
		// earlier; with 10:00 and 30 minutes this gives 09:30 to 10:30, or 10:00 to 10:30 in
		// duration mode.
		visitfrom = LeafUtility.dateformatter_nicetime.format(new Date(c
				.getTime().getTime()
				- ((isValidityDurationMode() ? 0 : tolerance_min) * 60 * 1000)));
		visituntil = LeafUtility.dateformatter_nicetime
				.format(new Date(c.getTime().getTime()
						+ (tolerance_min * 60 * 1000)));

		// Overnight windows span days, so both ends are formatted with date and time.
		if (((CheckBox) findViewById(R.id.checkbox_overnight)).isChecked()) {
			visitfrom = LeafUtility.dateformatter_nicedatetime_withday
					.format(new Date(c.getTime().getTime()
							- ((isValidityDurationMode() ? 0 : tolerance_min) * 60 * 1000)));
			visituntil = LeafUtility.dateformatter_nicedatetime_withday
					.format(new Date(c.getTime().getTime()
							+ (tolerance_min * 60 * 1000)));
		}

		// The template's "[url]", "[house]", "[eventname]", "[date]", "[name]",
		// "[tolerance_start]" and "[tolerance_end]" placeholders are filled in.
		final String basic_invitation_message = getGuestListInviteMessage(eventname)
				.replace("[url]", invite_url_template.replace("[md5]", md5))
				.replace("[house]", house).replace("[eventname]", eventname)
				.replace("[date]", datetimestring).replace("[name]", name)
				.replace("[tolerance_start]", visitfrom)
				.replace("[tolerance_end]", visituntil);

		// True when an SMS invite was already recorded for this member, which adds the sent badge.
		boolean inviteSMSEnabled = invitedGlmIds.get(InviteType.Sms).contains(
				glistmemberid);
		TextAndThumbnailView txtThumbnailViewSMS = new TextAndThumbnailView(ctx, llF);
		txtThumbnailViewSMS.setCenterText(R.string.invite_by_sms);
		if (inviteSMSEnabled) {
			txtThumbnailViewSMS.setRightBoxText(R.string.invitation_sent);
		}
		txtThumbnailViewSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phone.length() > 0) {
					// An invite is recorded only when the chooser reports success; otherwise the
					// text is copied and a message explains it.
					if (F.sendSmsChooser(ctx, getString(R.string.share_using), phone,
							basic_invitation_message)) {
						save_sentinvite(glistmemberid, InviteType.Sms,
								phone);
					} else {
						F.copyText(ctx,
								basic_invitation_message);
						LeafUI.showMessageBox(ctx, ctx
								.getString(com.leaf.common.R.string.sorry), ctx.getString(com.leaf.common.R.string.no_app_can_perform_intent_copied_text), null);
					}

					dialog.dismiss();
				} else {
					LeafUI.showMessageBox(ctx, R.string.sorry,
							R.string.no_phone_specified, null);
				}
			}
		});
		llF.addView(txtThumbnailViewSMS.toView());

		boolean inviteEmailEnabled = invitedGlmIds.get(InviteType.Email)
				.contains(glistmemberid);
		TextAndThumbnailView txtThumbnailViewEmail = new TextAndThumbnailView(ctx, llF);
		txtThumbnailViewEmail.setCenterText(R.string.invite_by_email);
		if (inviteEmailEnabled) {
			txtThumbnailViewEmail.setRightBoxText(R.string.invitation_sent);
		}
		txtThumbnailViewEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (email.length() > 0) {
					if (F.sendEmailChooser(ctx,
							getString(R.string.invite_by_email), email, eventname,
							basic_invitation_message)) {
						save_sentinvite(glistmemberid, InviteType.Email,
								email);
					} else {
						F.copyText(ctx,
								basic_invitation_message);
						LeafUI.showMessageBox(
								ctx,
								ctx.getString(com.leaf.common.R.string.sorry),
								ctx.getString(com.leaf.common.R.string.no_app_can_perform_intent_copied_text),
								null);
					}
					dialog.dismiss();
				} else {
					LeafUI.showMessageBox(ctx, R.string.sorry,
							R.string.no_email_specified, null);
				}
			}
		});
		llF.addView(txtThumbnailViewEmail.toView());

		// Chat is offered only for guests linked to a user account.
		if (userid > 0) {
			boolean inviteChatEnabled = invitedGlmIds.get(InviteType.Chat)
					.contains(glistmemberid);
			TextAndThumbnailView txtThumbnailViewChat = new TextAndThumbnailView(ctx, llF);
			txtThumbnailViewChat.setCenterText(R.string.chat_with_user);
			if (inviteChatEnabled) {
				txtThumbnailViewChat.setRightBoxText(R.string.invitation_sent);
			}
			txtThumbnailViewChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Chat and other-app invites are recorded before the target opens, with no
					// address value.
					save_sentinvite(glistmemberid, InviteType.Chat, "");
					F.openChatActivity(ctx, userid, false,
							basic_invitation_message, false);
					dialog.dismiss();
				}
			});
			llF.addView(txtThumbnailViewChat.toView());
		}

		boolean inviteOtherEnabled = invitedGlmIds.get(InviteType.Other)
				.contains(glistmemberid);
		TextAndThumbnailView txtThumbnailViewOther = new TextAndThumbnailView(ctx, llF);
		txtThumbnailViewOther.setCenterText(R.string.using_other_apps);
		if (inviteOtherEnabled) {
			txtThumbnailViewOther.setRightBoxText(R.string.invitation_sent);
		}
		txtThumbnailViewOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save_sentinvite(glistmemberid, InviteType.Other, "");
				LeafUtility.shareText(ctx, basic_invitation_message);
				dialog.dismiss();
			}
		});
		llF.addView(txtThumbnailViewOther.toView());

		dialog.show();
		LeafUI.makeDialogFullWidth(dialog);
	}

	/**
	 * Uses the venue's locale when it is one of the supported ones, otherwise the first supported
	 * locale. It switches the resources configuration just long enough to read the template with
	 * or without an event name, then restores the saved locale.
	 */
	private String getGuestListInviteMessage(String eventname) {
		ArrayList<String> supportedLocales = F.supportedLocales();

		String defaultLocale = supportedLocales.get(0);

		String chosenLocale = getSelectedHouseObject().common_locale;
		if (chosenLocale == null || chosenLocale.length() == 0
				|| !supportedLocales.contains(chosenLocale)) {
			chosenLocale = defaultLocale;
		}

		Locale localeforinvitecard = new Locale(chosenLocale);
		Resources resources = getResources();
		Configuration conf = resources.getConfiguration();
		Locale savedLocale = conf.locale;
		conf.locale = localeforinvitecard;
		resources.updateConfiguration(conf, null);
		String inviteMessage = resources.getString(eventname.length() > 0 ? R.string.guestlist_invite_message_has_eventname
				: R.string.guestlist_invite_message_no_eventname);
		// change locale back
		if (F.apiAtLeast(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			conf.setLocale(savedLocale);
		} else {
			conf.locale = savedLocale;
		}
		resources.updateConfiguration(conf, null);

		return inviteMessage;
	}

	/**
	 * Duration mode is the venue's "slider_duration" setting; with no venue selected it is off.
	 */
	private boolean isValidityDurationMode() {
		GuestListHouse house = getSelectedHouseObject();
		if (house != null) {
			return house.validityMode.equals("slider_duration");
		}
		return false;
	}

	/**
	 * Shows the validity window for the chosen time and the tolerance text, or hides the block
	 * while no date is set. An end that falls on another day of the year includes its date: 23:30
	 * plus 60 minutes shows the next day with 00:30.
	 */
	private void updateToleranceRangeTv() {
		String visitFromString;
		String visitUntilString;
		if (hasdatetime) {
			findViewById(R.id.toleranceRL).setVisibility(View.VISIBLE);
			// update it every time mYear etc change
			Calendar c = Calendar.getInstance();
			c.set(mYear, mMonth, mDay, mHour, mMinute);
			Date dt_date = c.getTime();

			// day of year, to see whether the range crosses into another day
			SimpleDateFormat dateonlyformatz = new SimpleDateFormat("D");

			// Duration mode starts the window at the visit time instead of tolerance minutes
			// before it.
			Date visitFrom = new Date(dt_date.getTime()
					- (isValidityDurationMode() ? 0 : (tolerancemins * 60 * 1000)));
			if (!dateonlyformatz.format(visitFrom).equals(
					dateonlyformatz.format(dt_date))) {
				visitFromString = LeafUtility.dateformatter_nicedatetime
						.format(visitFrom);
			} else {
				visitFromString = LeafUtility.dateformatter_nicetime
						.format(visitFrom);
			}

			Date visitUntil = new Date(dt_date.getTime()
					+ (tolerancemins * 60 * 1000));
			if (!dateonlyformatz.format(visitUntil).equals(
					dateonlyformatz.format(dt_date))) {
				visitUntilString = LeafUtility.dateformatter_nicedatetime
						.format(visitUntil);
			} else {
				visitUntilString = LeafUtility.dateformatter_nicetime
						.format(visitUntil);
			}

			if (mode.equals("delivery")) {
				((TextView) findViewById(R.id.rangetv)).setText(
						getString(R.string.validity) + ": "
								+ visitFromString + " - " + visitUntilString);
			} else {
				((TextView) findViewById(R.id.rangetv)).setText(
						String.format(
								getString(R.string.x_leaf_id_valid_between_x_to_x),
								getString(R.string.guests), visitFromString,
								visitUntilString));
			}

			String readabletolerance = "";
			// Above 60 and a whole number of hours, for example 120, the text reads 2 hours;
			// otherwise minutes, so 60 reads 60 minutes.
			if (tolerancemins > 60 && (tolerancemins % 60 == 0)) {
				readabletolerance = String.format(
						getString(R.string.x_hours),
						"" + (tolerancemins / 60));
			} else {
				readabletolerance = String.format(
						getString(R.string.x_mins), "" + tolerancemins);
			}

			((TextView) findViewById(R.id.tolerancetv))
					.setText(getString(isValidityDurationMode() ? R.string.duration
							: R.string.tolerance)
							+ ": " + readabletolerance);
		} else {
			findViewById(R.id.toleranceRL).setVisibility(View.GONE);
		}
	}

	/**
	 * On a resume after the first one, when the favourite editor was opened, favourites are
	 * fetched again so the pickers and stars use the new list.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (resumeCount > 1 && refreshFavoriteGuestsOnResume) {
			F.log("refreshFavoriteGuestsOnResume now");

			refreshFavoriteGuestsOnResume = false;
			__showLoadingIndicator(false);
			String params = "get_favorite_guest=1&mode=" + mode;
			API.postAsync(ctx, "iwantto/guestlist.php", params,
					new API.APIResponseHandler() {
						@Override
						public void processResponse(API.APIResponse response) {
							if (ctx == null || ctx.finished) {
								return;
							}
							__hideLoadingIndicator();
							if (response.ok()) {
								favoriteGuestArr = response.obj
										.optJSONArray("favoriteguests");
							}
						}
					});
		}

	}

	/**
	 * Base behaviours may consume the back press first; unsaved changes then ask before leaving.
	 */
	@Override
	public void onBackPressed() {
		if (!__onBackPressedBehaviors()) {
			return;
		}

		if (modified) {
			LeafUI.showPrompt(ctx, getString(R.string.confirmation),
					getString(R.string.unsaved_changes_confirm_exit),
					getString(R.string.exit), getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Clearing the flag before calling again lets the second pass reach
							// the normal back handling.
							modified = false;
							onBackPressed();
						}
					}, null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
