/*
 * Lets a user browse facilities, open one, pick a date, see that date's opening periods and
 * confirmed bookings, then book a time through a dialog and go to the new booking. The facility
 * list comes from get-facilities.php, and an item click fills currentFacilityObj and shows its
 * detail page. A valid date in the picker sets mYear/mMonth/mDay and runs checkAvail, which loads
 * openingArray and the slot settings from the same endpoint. The book button opens showBookDialog,
 * whose spinners fill the parallel starthour/startminute/endhour/endminute lists.
 * validateBookingFormAndGetApiPostParams turns those lists into the query string, both for the
 * debounced price quote and for the final book-facility.php post.
 */
package com.leaf.app.iwantto.facility;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.guna.libmultispinner.MultiSelectionSpinner;
import com.leaf.app.adapter.BigPhotoViewHolderItem;
import com.leaf.app.adapter.FacilityItemArrayAdapter;
import com.leaf.app.database.DB;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.obj.FacilityItem;
import com.leaf.app.obj.FacilityOpeningHours;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.settings.PersonalInfoActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.API.APIResponse;
import com.leaf.app.util.API.APIResponseHandler;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.util.UI.GroupChangedListener;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUI.SizeReadyCallback;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.view.MyListView;
import com.leaf.common.view.MyScrollView;
import com.thebnich.floatinghintedittext.FloatingHintEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that holds the list view and the single-facility view in one layout and switches between
 * them by visibility, using currentFacilityObj as the marker of which one is shown.
 */
public class BookFacilityActivity extends LeafActivity {
	/**
	 * Facilities parsed from the first get-facilities response; list click positions index
	 * straight into this list.
	 */
	private ArrayList<FacilityItem> facilityItemList;
	private MyListView facilityListView;
	private FacilityItemArrayAdapter facilityItemArrayAdapter;
	/**
	 * Facility on the detail page, or null while the list is shown; onBackPressed and the
	 * stale-response check in checkAvail both rely on that null.
	 */
	private FacilityItem currentFacilityObj;
	/**
	 * 0 means all groups; change it only through setCurrentGroupId so the subtitle and adapter
	 * stay in step.
	 */
	private int _currentGroupId = 0;
	/**
	 * Set by checkAvail: 1 makes the dialog offer the server's fixed slots, anything else builds
	 * start times by stepping through opening hours.
	 */
	private int is_book_by_slot = 0;
	/**
	 * 1 gives a single-choice spinner with fully booked slots left out; any other value uses the
	 * multi-select spinner, capped at this count when it is at least 1.
	 */
	private int max_slot_selection = 1;
	/**
	 * Gap in minutes between start options; checkAvail overwrites it from the response, falling
	 * back to 15.
	 */
	private int minutePerStep = 15;

	/**
	 * Chosen times kept as parallel lists, so entry i of all four lists forms one slot; every
	 * selection listener builds new lists rather than appending.
	 */
	private ArrayList<Integer> starthour;
	private ArrayList<Integer> startminute;
	/**
	 * End lists are only filled when an end is actually chosen (slot mode or session_mins of 0);
	 * in fixed-session mode they are left as they were.
	 */
	private ArrayList<Integer> endhour;
	private ArrayList<Integer> endminute;

	/**
	 * Current time-selection dialog; _updatePaymentTotal reads its views, so in-dialog updates
	 * stop while it is still null.
	 */
	private Dialog bookDialog;
	/**
	 * All opening periods for the chosen date, in server order, loaded by checkAvail.
	 */
	private ArrayList<FacilityOpeningHours> openingArray;
	/**
	 * Same periods minus those with quantity_available of 0, in the same order; single-choice slot
	 * spinner positions index into this list.
	 */
	private ArrayList<FacilityOpeningHours> openingArrayAvailable;

	/**
	 * Booking date chosen in the picker, month 0-based as in Calendar; starts as today and only
	 * changes on a date that passes the range checks.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * Today's date captured in setupPage, used by the picker as the earliest bookable day.
	 */
	private int thisYear, thisMonth, thisDay;
	/**
	 * Pending debounced price update, kept so the next call can cancel it.
	 */
	private Runnable runLastUpdatePaymentTotal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_facilitybooking);

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.book_facility, getString(R.string.all_groups));
		// The adapter does not exist yet, so only the subtitle changes here; processFacilitiesJson
		// later applies _currentGroupId to the adapter.
		setCurrentGroupId(getIntent().getIntExtra("groupid",0));

		__delaySetupPage();
		
		if (!LeafAppSDKManager.getIsSdkMode()) {
			Intent shortcutIntent = new Intent(ctx, BookFacilityActivity.class);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			F.createDynamicShortcut(ctx, shortcutIntent, getString(R.string.book_facility), R.drawable.icon_facility_booking);
		}
	}

	/**
	 * Stores the group and updates the subtitle (all groups for 0, else the group name from DB)
	 * and the adapter when it exists.
	 */
	private void setCurrentGroupId(int newGroupId) {
		_currentGroupId = newGroupId;

		if (_currentGroupId == 0) {
			__updateWindowSubtitle(getString(R.string.all_groups));
		} else {
			__updateWindowSubtitle(DB.getGroupName(ctx, _currentGroupId));
		}

		if (facilityItemArrayAdapter != null) {
			facilityItemArrayAdapter.setCurrentGroupId(_currentGroupId);
		}
	}

	/**
	 * Collects each group id once, in order of first appearance, e.g. facilities in groups 5, 5, 7
	 * give [5, 7]. Returns true whenever there are facilities, which is what makes setupPage add
	 * the select-group menu and header action. With the grid flag string "0" and only one group,
	 * that group is chosen silently; forceselect opens the picker dialog.
	 */
	private boolean selectGroup(boolean forceselect) {

		if (facilityItemList.size() > 0) {
			ArrayList<Integer> showGroupIds = new ArrayList<Integer>();
			for (int i=0; i<facilityItemList.size(); i++) {
				FacilityItem item = facilityItemList.get(i);
				if (!showGroupIds.contains(item.groupid))
					showGroupIds.add(item.groupid);
			}
			if (showGroupIds.size() > 0) {
				if (getString(R.string.appspecific_welcome_activity_using_grid).equals("0") && showGroupIds.size() == 1) {
					setCurrentGroupId(showGroupIds.get(0));
				}
				if (forceselect) {
					UI.showSelectGroupDialog(ctx, _currentGroupId, showGroupIds, false, true, null, true, false, new GroupChangedListener() {
						@Override
						public void newGroupId(int newGroupId) {
							// Picking the group already shown does nothing.
							if (newGroupId != _currentGroupId) {
								setCurrentGroupId(newGroupId);
							}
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
		if (!LeafAppSDKManager.getIsSdkMode()) {
			// Outside SDK mode, name, phone number and legal name must all be non-empty before
			// booking; otherwise the prompt offers the profile editor or closes the screen.
			if (Settings.name.length() == 0 || Settings.phonenumber.length() == 0 || Settings.legalname.length() == 0) {
				// Flags onResume to run setupPage again when the user comes back from the profile
				// screen.
				waitingResume = true;
				LeafUI.showPrompt(ctx, R.string.edit_profile, R.string.need_userinfo_facilitybooking, R.string.edit, R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ctx, PersonalInfoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				return;
			}
		}
		waitingResume = false;

		facilityListView = this.findViewById(R.id.facilityLV);
		// Called without parameters it returns the full facility list; checkAvail calls the same
		// endpoint with itemid and date for one day's schedule.
		API.postAsyncWithRetryButton(ctx, "iwantto/get-facilities.php", null, new APIResponseHandler() {
			@Override
			public void processResponse(APIResponse ret) {
				// The response can arrive after the screen is gone, so nothing is touched when ctx
				// is null.
				if (ctx == null) return;
				if (ret.ok()) {
					facilityItemList = FacilityItem.fromJsonArray(ret.array);
					if (BookFacilityActivity.this.selectGroup(false)) {
						// This handler uses rightmenu, which is created further down in setupPage,
						// so it depends on the response arriving after that assignment.
						rightmenu.addItem(new RightSideMenuItem(BookFacilityActivity.this.getString(R.string.select_group), R.drawable.icon_change_group, new OnClickListener() {
							@Override
							public void onClick(View v) {
								BookFacilityActivity.this.selectGroup(true);
								rightmenu.hide();
							}
						}));
						rightmenu.updateMenu();
						BookFacilityActivity.this.__setupHeaderClickable(new OnClickListener() {
							@Override
							public void onClick(View v) {
								BookFacilityActivity.this.selectGroup(true);
							}
						});
					}
					processFacilitiesJson();
				}
			}
		});


		// Date row tap: ignored when booking is disabled, opens the facility's own booking page
		// when it has a custom URL, otherwise opens the date picker at the current booking date.
		findViewById(R.id.datetv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentFacilityObj.is_booking_enabled == 0) {
					return;
				}

				if (currentFacilityObj.custom_booking_url != null && currentFacilityObj.custom_booking_url.length() > 0) {
					F.openURLWithInternalBrowser(ctx, currentFacilityObj.custom_booking_url);
					return;
				}

				Calendar cal = Calendar.getInstance();
				cal.set(mYear,mMonth,mDay);
				LeafUI.selectDateDialog(ctx, cal, mDateSetListener);
			}
		});
		findViewById(R.id.bookbtn).setOnClickListener(bookBtnClicked);

		// Booking date and today start out equal; only mDateSetListener moves the booking date.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		thisYear = c.get(Calendar.YEAR);
		thisMonth = c.get(Calendar.MONTH);
		thisDay = c.get(Calendar.DAY_OF_MONTH);

		__setupTopImageButton(1, R.drawable.extra_button, new OnClickListener() {
			@Override
			public void onClick(View v) {
				rightmenu.toggle();
			}
		});
		// Rebuilt on each setupPage run, with the shortcut item (non-SDK only) and the bookings
		// item added in that order.
		rightmenu = new RightSideMenu(1, ctx);

		if (!LeafAppSDKManager.getIsSdkMode()) {
			rightmenu.addItem(new RightSideMenuItem(getString(R.string.create_shortcut), R.drawable.icon_shortcut, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent shortcutIntent = new Intent(ctx, BookFacilityActivity.class);
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					LeafUtility.createShortcut(ctx, shortcutIntent, getString(R.string.book_facility), R.drawable.icon_facility_booking);
					rightmenu.hide(false);
				}
			}));
		}
		rightmenu.addItem(new RightSideMenuItem(getString(R.string.my_booking_and_appointment), R.drawable.icon_calendar, new OnClickListener() {
			@Override
			public void onClick(View v) {
				F.openActivity(ctx, MyBookingAndAppointmentActivity.class);
				rightmenu.hide(false);
			}
		}));
		rightmenu.updateMenu();
	}


	/**
	 * When the facility defines a prompt message, asks for legal name and IC number before the
	 * time dialog; otherwise opens the time dialog directly.
	 */
	private View.OnClickListener bookBtnClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (currentFacilityObj.prompt_name_ic_message.length() > 0) {

				promptNameIcDialog = new Dialog(ctx);
				promptNameIcDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				promptNameIcDialog.setCanceledOnTouchOutside(false);
				promptNameIcDialog.setCancelable(true);
				promptNameIcDialog.setContentView(R.layout.dialog_normal_with_topbtn);
				promptNameIcDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				((TextView)promptNameIcDialog.findViewById(R.id.titletv)).setText(R.string.confirmation);

				LinearLayout mainRL = (LinearLayout)promptNameIcDialog.findViewById(R.id.mainContent);

				__addCenterTextView(mainRL, currentFacilityObj.prompt_name_ic_message + "\n");

				// Both fields start from the values in Settings, so a user who filled them once
				// sees them again.
				final EditTextFormItem nameET = new EditTextFormItem(ctx, mainRL, getString(R.string.name_as_on_nric)+" *", "", Settings.legalname);
				mainRL.addView(nameET.toView());
				final EditTextFormItem icET = new EditTextFormItem(ctx, mainRL, getString(R.string.ic_number)+" *", "", Settings.ic);
				mainRL.addView(icET.toView());
				
				Button topBtn = (Button)promptNameIcDialog.findViewById(R.id.topRightBtn);
				topBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both fields are required; the values are stored in memory and Settings
						// here but saved to DB only after a successful booking.
						if (nameET.getValue().length() > 0 && icET.getValue().length() > 0) {

							latestLegalName = nameET.getValue();
							latestIcNumber = icET.getValue();
							Settings.legalname = latestLegalName;
							Settings.ic = latestIcNumber;
							promptNameIcDialog.dismiss();
							
							showBookDialog();
						} else {
							UI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
						}
					}
				});
				promptNameIcDialog.show();

			} else {
				showBookDialog();
			}
			
		}
	};
	
	/**
	 * Name/IC prompt dialog, rebuilt on each book button press.
	 */
	private Dialog promptNameIcDialog;
	/**
	 * Set only through the prompt; when both are non-empty they are sent with the booking and
	 * saved afterwards.
	 */
	private String latestLegalName;
	private String latestIcNumber;

	/**
	 * Builds the time-selection dialog in one of three modes: single-choice slots, multi-select
	 * slots, or stepped start times with an end spinner or a fixed session length. It then sets up
	 * the title and quantity/guest fields, starts a price update and wires the final booking
	 * request.
	 */
	private void showBookDialog() {
		
		bookDialog = new Dialog(ctx);
		bookDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bookDialog.setCanceledOnTouchOutside(false);
		bookDialog.setCancelable(true);
		bookDialog.setContentView(R.layout.dialog_facility_selecttime);
		bookDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		if (is_book_by_slot == 1) {
			// An empty openingArray in slot mode skips spinner setup entirely.
			if (openingArray.size() > 0) {
				ArrayList<String> display_opening_times = new ArrayList<String>();
				int availCount = 0;
				// Builds the spinner labels. In single-choice mode fully booked slots are left
				// out, so labels line up with openingArrayAvailable; in multi-select mode they
				// stay in with a marker prefix, so labels line up with openingArray. Example:
				// quantities [0, 2, 1] give two labels in single mode and three in multi mode, the
				// first one marked.
				for (int i=0; i<openingArray.size(); i++) {
					FacilityOpeningHours item = openingArray.get(i);
					if (max_slot_selection == 1 && item.quantity_available == 0) {
						continue;
					}
					String s = String.format(getString(R.string.time_x_to_y), item.getOpeningNiceTime(), item.getClosingNiceTime());
					if (item.quantity_available == 0) {
						s = "\uD83D\uDEAB " + s;
					} else {
						availCount++;
					}
					display_opening_times.add(s);
				}
				// No slot has room, so the dialog is closed before it is shown and the user is
				// told that date is fully booked.
				if (availCount == 0) {
					bookDialog.dismiss();
					UI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.x_fully_booked, getBookingNiceDateWithDay()), null);
					return;
				}
				
				Spinner startSpinner = (Spinner) bookDialog.findViewById(R.id.startspinner);
				
				MultiSelectionSpinner startSpinnerMultiSelection = (MultiSelectionSpinner) bookDialog.findViewById(R.id.startspinnerMultiSelection);
				if (max_slot_selection != 1) {
					startSpinnerMultiSelection.setVisibility(View.VISIBLE);
					startSpinner.setVisibility(View.GONE);
					// First slot with room, e.g. quantities [0, 2, 1] give index 1; availCount
					// above guarantees one exists.
					int firstAvailableIndex = 0;
					for (int i=0; i<openingArray.size(); i++) {
						FacilityOpeningHours item = openingArray.get(i);
						if (item.quantity_available > 0) {
							firstAvailableIndex = i;
							break;
						}
					}
					startSpinnerMultiSelection.setItems(display_opening_times);
					startSpinnerMultiSelection.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
						// Rebuilds all four lists from the full set of ticked indices. An empty
						// selection leaves them empty, so validation later asks for a start time;
						// an index past openingArray abandons the update without recalculating the
						// price.
						public void selectedIndices(MultiSelectionSpinner spinner, List<Integer> indices) {
							starthour = new ArrayList<Integer>();
							startminute = new ArrayList<Integer>();
							endhour = new ArrayList<Integer>();
							endminute = new ArrayList<Integer>();
							if (indices == null || indices.size() == 0) {
								F.log("must select at least 1 item");
							} else {
								for (int i=0; i<indices.size(); i++) {
									int index = indices.get(i);
									if (index >= openingArray.size()) {
										return;
									}
									Date timestart = openingArray.get(index).getOpeningDate();
									Date timeend = openingArray.get(index).getClosingDate();
									F.log("book_by_slot: (multi) selected timestart=" + timestart + " ; timeend=" + timeend);
									Calendar timecal = Calendar.getInstance();
									timecal.setTime(timestart);
									starthour.add(timecal.get(Calendar.HOUR_OF_DAY));
									startminute.add(timecal.get(Calendar.MINUTE));
									timecal.setTime(timeend);
									endhour.add(timecal.get(Calendar.HOUR_OF_DAY));
									endminute.add(timecal.get(Calendar.MINUTE));
								}

							}
							updatePaymentTotal(true);
						}
						public void selectedStrings(MultiSelectionSpinner spinner, List<String> strings) {
							
						}
						@Override
						public void justSelectedIndex(MultiSelectionSpinner spinner, int selectedIndex) {
							F.log("justSelectedIndex " + selectedIndex);
							if (selectedIndex >= openingArray.size()) {
								return;
							}
							if (openingArray.get(selectedIndex).quantity_available == 0) {
								spinner.modifyCheckBoxAt(selectedIndex, false);
								F.toast(ctx, R.string.not_available);
								return;
							}
							
							if (!openingArray.get(selectedIndex).allow_multiple_choice) {
								spinner.setSelection(selectedIndex);
								spinner.dismissDialog();
								return;
							}
							
							//disable other items not same multiple choice
							{
								List<Integer> selectedIndices = spinner.getSelectedIndices();
								if (selectedIndices.size() > 1) {
									for (int i=0;i<selectedIndices.size();i++) {
										int thisIndex = selectedIndices.get(i);
										if (!openingArray.get(thisIndex).allow_multiple_choice) {
											spinner.modifyCheckBoxAt(thisIndex, false);
										}
									}
								}
							}

							// Undoes the newest tick when it pushes the count past the cap, e.g.
							// max 2 and a third tick; a max below 1 means no cap.
							if (max_slot_selection >= 1 && spinner.getSelectedIndices().size() > max_slot_selection) {
								spinner.modifyCheckBoxAt(selectedIndex, false);
								F.toast(ctx, R.string.exceed_max_booking_session);
								return;
							}
						}
						@Override
						public void justDeselectedIndex(MultiSelectionSpinner spinner, int deselectedIndex) {
							F.log("justDeselectedIndex " + deselectedIndex);
						}
					});
					
					// Preselects the first slot with room so there is a starting choice.
					startSpinnerMultiSelection.setSelection(firstAvailableIndex);
				} else {
					startSpinner.setVisibility(View.VISIBLE);
					startSpinnerMultiSelection.setVisibility(View.GONE);
					
					ArrayAdapter<String> startAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, display_opening_times);
					startSpinner.setAdapter(startAdapter);
					startSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// Positions index openingArrayAvailable, which skips fully booked
							// slots exactly as the labels did.
							if (position >= openingArrayAvailable.size()) {
								return;
							}
							
							Date timestart = openingArrayAvailable.get(position).getOpeningDate();
							Date timeend = openingArrayAvailable.get(position).getClosingDate();
							F.log("book_by_slot: selected timestart=" + timestart + " ; timeend=" + timeend);
							
							Calendar timecal = Calendar.getInstance();		
							timecal.setTime(timestart);
							starthour = new ArrayList<Integer>();
							starthour.add(timecal.get(Calendar.HOUR_OF_DAY));
							startminute = new ArrayList<Integer>();
							startminute.add(timecal.get(Calendar.MINUTE));
							timecal.setTime(timeend);
							endhour = new ArrayList<Integer>();
							endhour.add(timecal.get(Calendar.HOUR_OF_DAY));
							endminute = new ArrayList<Integer>();
							endminute.add(timecal.get(Calendar.MINUTE));
							updatePaymentTotal(true);
						}
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
					});
				}
			}
		} else {
			// Stepped mode: keys are SQL datetimes on the booking date, values are display times,
			// and both keep the same insertion order.
			final LinkedHashMap<String,String> start_selection = getStartTimeDropdownOptions(false);
			// No start time falls inside opening hours and the booking window, so the dialog is
			// dropped before it is shown.
			if (start_selection == null || start_selection.size() == 0) {
				bookDialog.dismiss();
				LeafUI.showMessageBox(ctx, R.string.sorry, R.string.facility_closed_or_not_in_range, null);
				return;
			}
			final Spinner endSpinner = (Spinner) bookDialog.findViewById(R.id.endspinner);
			final Spinner startSpinner = (Spinner) bookDialog.findViewById(R.id.startspinner);
			
			ArrayAdapter<String> startAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, start_selection.values().toArray(new String[0]));
			startSpinner.setAdapter(startAdapter);
			startSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// keySet and values of the same LinkedHashMap iterate in the same order, so
					// the selected label's position finds its SQL key.
					String get_selected_startdate_sql = (String) start_selection.keySet().toArray()[position];
					Date timestart = LeafUtility.convertSqlDateTimeToDate(get_selected_startdate_sql);
					F.log("selected = " + get_selected_startdate_sql + " ; timestart=" + timestart);
					
					bookDialog.findViewById(R.id.bookbtn).setVisibility(View.VISIBLE);
					
					Calendar timecal = Calendar.getInstance();		
					timecal.setTime(timestart);
					starthour = new ArrayList<Integer>();
					starthour.add(timecal.get(Calendar.HOUR_OF_DAY));
					startminute = new ArrayList<Integer>();
					startminute.add(timecal.get(Calendar.MINUTE));
					
					// With no fixed session the user picks an end time from the later grid points;
					// otherwise the end is derived below.
					if (currentFacilityObj.session_mins == 0) {
						bookDialog.findViewById(R.id.endtv).setVisibility(View.VISIBLE);
						bookDialog.findViewById(R.id.endspinner).setVisibility(View.VISIBLE);
						// End options are rebuilt on each start change, since only times after the
						// chosen start are allowed.
						final LinkedHashMap<String,String> end_selection = getEndTimeDropdownOptions(timestart);
						ArrayAdapter<String> endAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, end_selection.values().toArray(new String[0]));
						endSpinner.setAdapter(endAdapter);
						endSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								String get_selected_enddate_sql = (String) end_selection.keySet().toArray()[position];
								Date timeend = LeafUtility.convertSqlDateTimeToDate(get_selected_enddate_sql);
								
								Calendar timecal = Calendar.getInstance();		
								timecal.setTime(timeend);
								endhour = new ArrayList<Integer>();
								endhour.add(timecal.get(Calendar.HOUR_OF_DAY));
								endminute = new ArrayList<Integer>();
								endminute.add(timecal.get(Calendar.MINUTE));
								updatePaymentTotal(true);
					        }
							public void onNothingSelected(AdapterView<?> parent) {
					            
					        }
					    });
					} else {
						bookDialog.findViewById(R.id.endtvlabel).setVisibility(View.VISIBLE);
						bookDialog.findViewById(R.id.endtv2).setVisibility(View.VISIBLE);
						// Keeps the chosen time of day but moves it to the booking date before
						// adding session_mins. Example: start 23:30 with a 60-minute session ends
						// at 00:30 on the next day, so the end label gets that date in front.
						timecal.setTime(timestart);
						timecal.set(mYear,mMonth,mDay); //use the booking date
						String todayNiceDate = LeafUtility.dateformatter_nicedate.format(timecal.getTime());
						timecal.add(Calendar.MINUTE, currentFacilityObj.session_mins);
						String displayNiceEndDate = LeafUtility.dateformatter_nicedate.format(timecal.getTime());
						String displayNiceEndTime = LeafUtility.dateformatter_nicetime.format(timecal.getTime());
						if (!displayNiceEndDate.equals(todayNiceDate)) {
							displayNiceEndTime = displayNiceEndDate + " " + displayNiceEndTime;
						}
						((TextView)bookDialog.findViewById(R.id.endtv2)).setText(displayNiceEndTime);
						updatePaymentTotal(true);
					}
		        }
				public void onNothingSelected(AdapterView<?> parent) {
		            
		        }
		    });
		}
		FloatingHintEditText titleET = (FloatingHintEditText)bookDialog.findViewById(R.id.titleET);
		titleET.setHint(getString(R.string.title) + " / " + getString(R.string.agenda) + " " + getString(R.string.optional));
		// Hidden unless the facility asks for a title; its text is only sent when request_title is
		// set.
		if (!currentFacilityObj.request_title) {
			titleET.setVisibility(View.GONE);
		}
		
		View numberRL = bookDialog.findViewById(R.id.numberRL);
		numberRL.setVisibility(View.VISIBLE);
		final EditText numberET = (EditText)bookDialog.findViewById(R.id.numberET);
		TextView numberDescTv = (TextView)numberRL.findViewById(R.id.desctv);
		// Every edit of the number triggers a debounced price quote, since quantity or guests can
		// change the total.
		numberET.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				updatePaymentTotal(true);
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
		});
		
		// Type 3 books a quantity, starting at 1 with its maximum shown; maxguest -1 hides the
		// field; other facilities take a guest count from 0, with the maximum shown only when it
		// is positive.
		if (currentFacilityObj.type == 3) {
			numberET.setHint(R.string.enter_quantity);
			numberET.setText("1");
			numberDescTv.setVisibility(View.VISIBLE);
			numberDescTv.setText(getString(R.string.max_x, "" + currentFacilityObj.max_book_quantity));
		} else if (currentFacilityObj.maxguest == -1) {
			numberRL.setVisibility(View.GONE);
		} else {
			numberET.setHint(R.string.number_of_guest);
			numberET.setText("0");
			if (currentFacilityObj.maxguest > 0) {
				numberDescTv.setVisibility(View.VISIBLE);
				numberDescTv.setText(getString(R.string.max_x, "" + currentFacilityObj.maxguest));
			}
		}
		
		bookDialog.findViewById(R.id.plusbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that does not parse counts as 0, so + then gives 1; the step is refused
				// past max_book_quantity for type 3 or past a positive maxguest.
				int newqty = LeafUtility.parseIntOrZero(numberET.getText().toString()) + 1;
				if (currentFacilityObj.type == 3) {
					if (newqty > currentFacilityObj.max_book_quantity) {
						return;
					}
				} else if (currentFacilityObj.maxguest > 0) {
					if (newqty > currentFacilityObj.maxguest) {
						return;
					}
				}
				numberET.setText("" + newqty);
			}
		});
		bookDialog.findViewById(R.id.minusbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Never goes below 0, and for type 3 never below 1.
				int newqty = LeafUtility.parseIntOrZero(numberET.getText().toString()) - 1;
				if (newqty < 0) {
					return;
				}
				if (currentFacilityObj.type == 3) {
					if (newqty < 1) {
						return;
					}
				}
				numberET.setText("" + newqty);
			}
		});
		
		// First price update for a fresh dialog; with a fee or deposit it hides the book button
		// until a quote arrives.
		updatePaymentTotal(true);
		
		bookDialog.findViewById(R.id.bookbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// After a failed quote the button reads retry, so this press asks for the quote
				// again instead of booking.
				if (((Button)v).getText().equals(getString(R.string.retry))) {
					updatePaymentTotal(true);
					return;
				}

				String postParams = validateBookingFormAndGetApiPostParams();

				// The validator has already shown its message, except when end times are missing,
				// which it rejects silently.
				if (postParams == null) {
					return; //form validation failed
				}

				// Hides the button while the request runs so it cannot be sent twice.
				bookDialog.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
				bookDialog.findViewById(R.id.bookbtn).setVisibility(View.GONE);
				API.postAsync(ctx, "iwantto/book-facility.php", postParams, new APIResponseHandler() {
					@Override
					public void processResponse(APIResponse ret) {
						if (ctx == null) return;
						bookDialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
						bookDialog.findViewById(R.id.bookbtn).setVisibility(View.VISIBLE);
						if (ret.ok()) {

							// Name and IC from the prompt become the saved settings only once a
							// booking has succeeded.
							if (BookFacilityActivity.this.latestLegalName != null && BookFacilityActivity.this.latestLegalName.length() > 0) {
								DB.saveMySettings(ctx, "legalname", BookFacilityActivity.this.latestLegalName, true);
							}
							if (BookFacilityActivity.this.latestIcNumber != null && BookFacilityActivity.this.latestIcNumber.length() > 0) {
								DB.saveMySettings(ctx, "ic", BookFacilityActivity.this.latestIcNumber, true);
							}

							bookDialog.dismiss();

							try {
								final int newbookingid = ret.obj.getInt("bookingid");
								// Opens the new booking and closes this screen, so going back does
								// not return to a stale form.
								final Runnable goToActivity = new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(ctx, ViewFacilityBookingActivity.class);
										intent.putExtra("bookingid", newbookingid);
										ctx.startActivity(intent);
										BookFacilityActivity.this.finish(); //close after viewing the booking
									}
								};

								// When there is a fee or deposit that must be paid at once, the
								// booking page opens straight away; otherwise a success message
								// comes first.
								if ((currentFacilityObj.fee > 0 || currentFacilityObj.deposit > 0) && currentFacilityObj.is_pay_immediately) {
									goToActivity.run();
								} else {
									LeafUI.showMessageBox(ctx, R.string.success, R.string.book_success_check_history, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											goToActivity.run();
										}
									});
								}
							} catch (JSONException e) { e.printStackTrace(); checkAvail(); }
						} else {
							// Status 2 names the equipment from the response when present, else
							// says the facility is fully booked; the remaining codes each map to a
							// fixed message, with 8 and unknown codes shown by popupError.
							if (ret.statusCode(2)) {
								if (ret.obj != null) {
									String eqp_name = ret.obj.optString("eqp_name");
									if (eqp_name.length() > 0) {
										LeafUI.showMessageBox(ctx, getString(R.string.sorry), String.format(getString(R.string.x_alrd_booked), eqp_name), null);
										return;
									}
								}

								LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.x_fully_booked, currentFacilityObj.eqpname), null);

							} else if (ret.statusCode(3)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.facility_closed, null);
							} else if (ret.statusCode(-2)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.facility_closed_or_not_in_range, null);
							} else if (ret.statusCode(4)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.alrd_booked_facility_this_time, null);
							} else if (ret.statusCode(5)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.exceed_max_booking_session, null);
							} else if (ret.statusCode(6)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.book_failed_no_pay_management_fee, null);
							} else if (ret.statusCode(7)) {
								if (ret.obj != null) {
									// -1 marks a missing available_quantity, in which case only
									// the generic message is shown.
									int available_quantity = ret.obj.optInt("available_quantity", -1);
									if (available_quantity != -1) {
										LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.max_avail_qty_exceeded) + "\n\n" + getString(R.string.quantity_avail_for_this_time_x, "" + available_quantity), null);
										return;
									}
								}
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.max_avail_qty_exceeded, null);
							} else if (ret.statusCode(8)) {
								ret.popupError(ctx);
							} else if (ret.statusCode(9)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.passed_date, null);
							} else {
								ret.popupError(ctx);
							}
						}
					}
				});
			}
		});
		bookDialog.show();
		
		
	}
	

	/**
	 * Checks the dialog's inputs and returns the form-encoded parameters for book-facility.php, or
	 * null when something is missing or out of range. The same string is used with
	 * get_payment_amount=1 for price quotes.
	 */
	private String validateBookingFormAndGetApiPostParams() {

		int bookquantity;
		int guestcount;
		if (currentFacilityObj.type == 3) {
			// Type 3: text that does not parse becomes -1 and fails the 1..max_book_quantity
			// check, as does 0.
			bookquantity = LeafUtility.parseIntOrDefault(((EditText)bookDialog.findViewById(R.id.numberET)).getText().toString(), -1);
			if (bookquantity < 1 || bookquantity > currentFacilityObj.max_book_quantity) {
				LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.max_x, "" + currentFacilityObj.max_book_quantity), null);
				return null;
			}
			guestcount = 0;
		} else {
			// Other types always book a quantity of 1 and send the guest count instead.
			bookquantity = 1;
			guestcount = LeafUtility.parseIntOrDefault(((EditText)bookDialog.findViewById(R.id.numberET)).getText().toString(), -1);
			if (currentFacilityObj.maxguest > 0) {
				if (guestcount < 0 || guestcount > currentFacilityObj.maxguest) {
					LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.max_ppl_exceeded, "" + currentFacilityObj.maxguest), null);
					return null;
				}
			} else if (currentFacilityObj.maxguest == -1) {
				// A hidden guest field always sends 0.
				guestcount = 0; //hide number field, put zero
			}
			// Text that does not parse, with no positive maxguest to reject it, is sent as 0
			// guests.
			if (guestcount == -1) {
				guestcount = 0;
			}
		}

		// Month goes from 0-based to 1-based and nothing is zero-padded, e.g. month index 2 and
		// day 5 give "-3-5".
		String postparams = "itemid=" + currentFacilityObj.itemid + "&date=" + mYear + "-" + (mMonth+1) + "-" + mDay + 
				"&guest=" + guestcount + "&bookquantity=" + bookquantity;
		
		// Each start is sent as "hour-minute" without padding, e.g. 9:05 gives "9-5", and the
		// entries are combined by F.joinList.
		if (starthour != null && startminute != null && starthour.size() > 0 && starthour.size() == startminute.size()) {
			ArrayList<String> st = new ArrayList<String>();
			for (int i = 0; i < starthour.size(); i++) {
				st.add(String.valueOf(starthour.get(i)) + "-" + String.valueOf(startminute.get(i)));
			}
			postparams += "&timestart=" + F.joinList(st);
			
			// An end is needed in slot mode and when there is no fixed session; with a fixed
			// session only start times are sent.
			if (is_book_by_slot == 1 || currentFacilityObj.session_mins == 0) {
				// A missing or uneven end list returns null without a message, which also happens
				// before the end spinner's first selection.
				if (endhour == null || endminute == null || endhour.size() <= 0 || endhour.size() != endminute.size()) {
					return null;
				}
				
				ArrayList<String> et = new ArrayList<String>();
				for (int i = 0; i < endhour.size(); i++) {
					et.add(String.valueOf(endhour.get(i)) + "-" + String.valueOf(endminute.get(i)));
				}
				
				postparams += "&timeend=" + F.joinList(et);
				if (is_book_by_slot == 1) {
					postparams += "&is_book_by_slot=1";
				}
			}
		} else {
			String msg = getString(R.string.x_is_required, getString(R.string.select_starting_time));
			LeafUI.showMessageBox(ctx, getString(R.string.sorry), msg, null);
			return null;
		}

		// Name and IC are sent only when both came from the prompt in this session.
		if (latestLegalName != null && latestLegalName.length() > 0 && latestIcNumber != null && latestIcNumber.length() > 0) {
			postparams += "&user_legalname=" + F.urlEncode(latestLegalName);
			postparams += "&user_ic=" + F.urlEncode(latestIcNumber);
		}

		if (currentFacilityObj.request_title) {
			// URL-encoded, since it is free text placed into the query string.
			postparams += "&title=" + F.urlEncode(((FloatingHintEditText)bookDialog.findViewById(R.id.titleET)).getText().toString());
		}

		return postparams;
	}

	/**
	 * Price update without server figures, which for the dialog means asking the server for a
	 * quote.
	 */
	private void updatePaymentTotal(boolean inDialog) {
		updatePaymentTotal(inDialog, null);
	}

	/**
	 * Debounces updates: each call cancels the pending one and runs only the newest after 300 ms,
	 * so typing "12" sends one quote request, not two. Exceptions from the update are printed and
	 * swallowed.
	 */
	private void updatePaymentTotal(final boolean inDialog, final JSONObject updateDialogUsingThisServerReturnObj) {
		if (runLastUpdatePaymentTotal != null) {
			handler.removeCallbacks(runLastUpdatePaymentTotal);
		}
		runLastUpdatePaymentTotal = new Runnable() {
			@Override
			public void run() {
				try {
					_updatePaymentTotal(inDialog, updateDialogUsingThisServerReturnObj);
				} catch (Exception e) { e.printStackTrace(); }
			}
		};
		handler.postDelayed(runLastUpdatePaymentTotal, 300);
	}

	/**
	 * Shows fee, deposit, tax and total either in the dialog or on the detail page. Without server
	 * figures finalPaymentAmount stays -1, which in the dialog means "no quote yet": the button is
	 * hidden and a quote is requested, and the quote then feeds back in through updatePaymentTotal
	 * with the response object.
	 */
	private void _updatePaymentTotal(boolean inDialog, JSONObject updateDialogUsingThisServerReturnObj) throws JSONException {
		double originalFee = currentFacilityObj.fee;
		double originalDeposit = currentFacilityObj.deposit;
		boolean hasFeeOrDeposit = originalDeposit > 0 || originalFee > 0;
		double finalFeeAmount = originalFee;
		double finalDepositAmount = originalDeposit;
		double finalTaxAmount = -1;
		double finalPaymentAmount = -1;

		if (updateDialogUsingThisServerReturnObj != null) {
			// payment_amount, fee_amount and deposit_amount are required and throw when missing;
			// tax_amount is optional and gives NaN when missing.
			finalPaymentAmount = updateDialogUsingThisServerReturnObj.getDouble("payment_amount");
			finalFeeAmount = updateDialogUsingThisServerReturnObj.getDouble("fee_amount");
			finalDepositAmount = updateDialogUsingThisServerReturnObj.getDouble("deposit_amount");
			finalTaxAmount = updateDialogUsingThisServerReturnObj.optDouble("tax_amount");
		}

		F.log("updatePaymentTotal(). inDialog = " + inDialog + " ; fee = " + finalFeeAmount + " ; deposit = " + finalDepositAmount + "; tax = " + finalTaxAmount +
				" ; finalPaymentAmount = " + finalPaymentAmount);
		
		// In-dialog updates can fire from the debounce before the dialog exists.
		if (inDialog && bookDialog == null) return;
		
		// hasFeeOrDeposit comes from the facility's base fee and deposit, not from the quote, so a
		// facility with neither never requests a quote.
		if (hasFeeOrDeposit) {
			if (inDialog) {
				if (finalPaymentAmount >= 0) {
					bookDialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
					bookDialog.findViewById(R.id.bookbtn).setVisibility(View.VISIBLE);
				} else {
					bookDialog.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
					bookDialog.findViewById(R.id.bookbtn).setVisibility(View.GONE);
				}
			}
			
			String paymentInfo = "";
			if (finalDepositAmount > 0 ) {
				String amount_text = currentFacilityObj.currency + F.formatPrice2DecimalPoint(finalDepositAmount);
				// Per-unit wording only appears on the detail page; inside the dialog the amount
				// is shown plainly. "session" has no suffix and unknown units are shown as
				// received.
				if (!inDialog && !currentFacilityObj.deposit_per.equals("session")) {
					if (currentFacilityObj.deposit_per.equals("headcount")) {
						amount_text = String.format(getString(R.string.x_money_per_x), amount_text, getString(R.string.headcount));
					} else if (currentFacilityObj.deposit_per.equals("quantity")) {
						amount_text = String.format(getString(R.string.x_money_per_x), amount_text, getString(R.string.quantity));
					} else if (currentFacilityObj.deposit_per.equals("hour")) {
						amount_text = String.format(getString(R.string.x_money_per_x), amount_text, getString(R.string.hour));
					} else {
						amount_text = String.format(getString(R.string.x_money_per_x), amount_text, currentFacilityObj.deposit_per);
					}
				}
				paymentInfo += getString(R.string.deposit) + ": " + amount_text;
				// The base-rate note only shows before a quote, since quoted figures are already
				// final amounts.
				if (updateDialogUsingThisServerReturnObj == null && currentFacilityObj.deposit_is_base_rate == 1) {
					paymentInfo += " (" + getString(R.string.base_rate) + ")";
				}
				paymentInfo += "\n";
			}
			if (finalFeeAmount > 0 ) {
				String amount_text = currentFacilityObj.currency + F.formatPrice2DecimalPoint(finalFeeAmount);
				if (!inDialog && !currentFacilityObj.fee_per.equals("session")) {
					if (currentFacilityObj.fee_per.equals("headcount")) {
						amount_text = String.format(getString(R.string.x_money_per_x), amount_text, getString(R.string.headcount));
					} else if (currentFacilityObj.fee_per.equals("quantity")) {
						amount_text = String.format(getString(R.string.x_money_per_x), amount_text, getString(R.string.quantity));
					} else if (currentFacilityObj.fee_per.equals("hour")) {
						amount_text = String.format(getString(R.string.x_money_per_x), amount_text, getString(R.string.hour));
					} else {
						amount_text = String.format(getString(R.string.x_money_per_x), amount_text, currentFacilityObj.fee_per);
					}
				}
				paymentInfo += getString(R.string.onetimefee) + ": " + amount_text;
				if (updateDialogUsingThisServerReturnObj == null && currentFacilityObj.fee_is_base_rate == 1) {
					paymentInfo += " (" + getString(R.string.base_rate) + ")";
				}
				paymentInfo += "\n";
			}
			// A facility's own payment text replaces the built deposit and fee lines; tax and
			// total are still appended after it.
			if (currentFacilityObj.payment_info_text.length() > 0) {
				paymentInfo = currentFacilityObj.payment_info_text + "\n";
			}

			if (inDialog && finalPaymentAmount < 0) {
				// Validation fails while the form is incomplete; the progress bar is hidden but
				// the button stays hidden until a later update validates.
				String validatedPostParams = validateBookingFormAndGetApiPostParams();
				if (validatedPostParams == null) {
					bookDialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
					return; //form validation failed, will be updated again when dialog is filled in with more details
				}
				String postParamsToGetPaymentTotal = validatedPostParams + "&get_payment_amount=1";
				API.postAsync(ctx, "iwantto/book-facility.php", postParamsToGetPaymentTotal, new APIResponseHandler() {
					@Override
					public void processResponse(APIResponse ret) {
						if (ctx == null) return;
						if (ret.ok()) {
							// Feeds the quote back through the debounce with server figures, which
							// ends in the finalPaymentAmount >= 0 branch below.
							updatePaymentTotal(inDialog, ret.obj);
						} else {
							ret.toastError(ctx);
							// A failed quote turns the button into retry, and the click handler
							// catches that label.
							bookDialog.findViewById(R.id.bookbtn).setVisibility(View.VISIBLE);
							((Button)bookDialog.findViewById(R.id.bookbtn)).setText(R.string.retry);
							bookDialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
						}
					}
				});
			}

			if (inDialog && finalPaymentAmount >= 0) {
				// A missing tax_amount is NaN, and NaN > 0 is false, so no tax line appears.
				if (finalTaxAmount > 0) {
					paymentInfo += (currentFacilityObj.tax_name.length() > 0 ? currentFacilityObj.tax_name : getString(R.string.tax)) +
							": " + currentFacilityObj.currency + F.formatPrice2DecimalPoint(finalTaxAmount) + "\n";
				}
				// A positive total is shown with the currency, a total of exactly 0 shows as free.
				if (finalPaymentAmount > 0) {
					paymentInfo += "\n" + getString(R.string.total_amount_to_pay) + ": " + currentFacilityObj.currency + F.formatPrice2DecimalPoint(finalPaymentAmount) + "\n";
				} else if (finalPaymentAmount == 0) {
					paymentInfo += getString(R.string.free) + "\n";
				}
				bookDialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				bookDialog.findViewById(R.id.bookbtn).setVisibility(View.VISIBLE);
				((Button)bookDialog.findViewById(R.id.bookbtn)).setText(R.string.book_now);
			}

			final TextView tv;
			// The dialog and the detail page use different label ids but the same paymenttv id,
			// looked up in different views.
			if (inDialog) {
				bookDialog.findViewById(R.id.paymentlabel).setVisibility(View.VISIBLE);
				tv = (TextView)bookDialog.findViewById(R.id.paymenttv);
			} else {
				findViewById(R.id.paymentlabeltv).setVisibility(View.VISIBLE);
				tv = (TextView)findViewById(R.id.paymenttv);
			}
			tv.setText(paymentInfo.trim());
			tv.setVisibility(View.VISIBLE);
		} else { //free
			if (inDialog) {
				bookDialog.findViewById(R.id.paymentlabel).setVisibility(View.GONE);
				bookDialog.findViewById(R.id.paymenttv).setVisibility(View.GONE);
				bookDialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);

				bookDialog.findViewById(R.id.bookbtn).setVisibility(View.VISIBLE);
				((Button)bookDialog.findViewById(R.id.bookbtn)).setText(R.string.book_now);
			} else {
				findViewById(R.id.paymentlabeltv).setVisibility(View.GONE);
				findViewById(R.id.paymenttv).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Lists possible start times on the booking date, mapping SQL datetime keys to display times,
	 * across all opening periods. Each period is stepped by minutePerStep from its opening time
	 * and kept only inside now + min_hours_ahead to now + max_hours_ahead. With end set it also
	 * returns the closing time, which getEndTimeDropdownOptions uses as an end option.
	 */
	private LinkedHashMap<String,String> getStartTimeDropdownOptions(boolean end) {
		LinkedHashMap<String,String> display_opening_times = new LinkedHashMap<String, String>();
		
		if (openingArray.size() > 0) {
			Calendar bookcal = Calendar.getInstance();
			Calendar mincal = (Calendar)bookcal.clone();
			Calendar maxcal = (Calendar)bookcal.clone();
			
			bookcal.set(mYear,mMonth,mDay);
			// The booking window is measured from the current moment, not from the booking date.
			mincal.add(Calendar.HOUR_OF_DAY, currentFacilityObj.min_hours_ahead);
			maxcal.add(Calendar.HOUR_OF_DAY, currentFacilityObj.max_hours_ahead);
			F.log("getStartTimeDropdownOptions() initial bookcal=" + LeafUtility.dateformatter_sqldatetime.format(bookcal.getTime()));
			F.log("currentFacilityObj.min_hours_ahead=" + currentFacilityObj.min_hours_ahead + " ; mincal=" + LeafUtility.dateformatter_sqldatetime.format(mincal.getTime()));
			F.log("currentFacilityObj.max_hours_ahead=" + currentFacilityObj.max_hours_ahead + " ; maxcal=" + LeafUtility.dateformatter_sqldatetime.format(maxcal.getTime()));
			for (int q=0; q<openingArray.size(); q++) {
				FacilityOpeningHours item = openingArray.get(q);
				
				Date timestart = item.getOpeningDate();
				Date timeend = item.getClosingDate();
				
				if (timestart == null || timeend == null) {
					continue;
				}
				
				// A closing time earlier than the opening time belongs to the next day, e.g. 22:00
				// to 02:00 becomes a four-hour period.
				if (timeend.getTime() < timestart.getTime()) { //across midnight
					Calendar cal = Calendar.getInstance();	
					cal.setTime(timeend);
					cal.add(Calendar.DAY_OF_YEAR, 1);
					timeend = cal.getTime();
				}
				
				final long dur = 60000*(long)minutePerStep;

				int numOfSteps = 0;
				bookcal.set(Calendar.HOUR_OF_DAY, timestart.getHours());
				bookcal.set(Calendar.MINUTE, timestart.getMinutes());
				bookcal.set(Calendar.SECOND, 0);
				bookcal.set(Calendar.MILLISECOND, 0);
				F.log("bookcal (remove time part) =" + LeafUtility.dateformatter_sqldatetime.format(bookcal.getTime()));
				// Step count is how many whole steps fit before closing minus one session.
				// Example: 09:00 to 11:00, 15-minute steps, 60-minute session gives (120-60)/15 =
				// 4, plus 1 for the last start, so 09:00 to 10:00. With no session it gives 8
				// starts, 09:00 to 10:45, and with end set one more, reaching 11:00.
				long timeEndMinusSession = timeend.getTime() - currentFacilityObj.session_mins * 60000;
				numOfSteps = (int)((timeEndMinusSession - timestart.getTime()) / dur);
				if (currentFacilityObj.session_mins > 0 || end) { //if need session, can book last time slot
					numOfSteps++;
				}
				F.log("numOfSteps=" + numOfSteps);
				for (int i=0; i<numOfSteps; i++) {
					F.log("loop bookcal=" + LeafUtility.dateformatter_sqldatetime.format(bookcal.getTime()));
					if (bookcal.getTimeInMillis() < mincal.getTimeInMillis()) {
						F.log("skip coz < mincal");

						//record down those time slot that passed but the user following time slots are still selectable, that means the user can still book right now
						if (currentFacilityObj.is_start_time_passed_allow_booking == 1) {
							long maybeEndTime = bookcal.getTimeInMillis() + (long)currentFacilityObj.session_mins * 60000L;
							if (maybeEndTime > mincal.getTimeInMillis()) {
								F.log("but end time > mincal, allow user to book although start time passed");
								String appendText = "";
								if (bookcal.getTime().getTime() < Calendar.getInstance().getTime().getTime()) {
									appendText += " (" + getString(R.string.already_started) + ")";
								}
								// Putting a key already in the map replaces its label but keeps
								// its original position.
								display_opening_times.put(LeafUtility.dateformatter_sqldatetime.format(bookcal.getTime()), LeafUtility.dateformatter_nicetime.format(bookcal.getTime()) + appendText);
							}
						}

					} else if (bookcal.getTimeInMillis() > maxcal.getTimeInMillis()) {
						F.log("skip coz > maxcal");
					} else {
						display_opening_times.put(LeafUtility.dateformatter_sqldatetime.format(bookcal.getTime()), LeafUtility.dateformatter_nicetime.format(bookcal.getTime()));
					}
					bookcal.add(Calendar.MINUTE, minutePerStep);
				}
			}
		}
		return display_opening_times;
	}
	
	/**
	 * End options are the grid points (closing times included) strictly after the chosen start,
	 * e.g. a 09:00 start on a 15-minute grid gives 09:15 up to the closing time, so the shortest
	 * booking is one step.
	 */
	private LinkedHashMap<String,String> getEndTimeDropdownOptions(Date startDate) {
		LinkedHashMap<String,String> end_selection = new LinkedHashMap<String, String>();
		LinkedHashMap<String,String> start_selection = getStartTimeDropdownOptions(true);
		if (start_selection.size() == 0) {
			return end_selection;
		}
		for(Map.Entry<String, String> entry : start_selection.entrySet()) {
			Date startEntryDate = LeafUtility.convertSqlDateTimeToDate(entry.getKey());
			if (startEntryDate.after(startDate)) {
				end_selection.put(entry.getKey(), entry.getValue());
			}
		}
		return end_selection;
	}


	/**
	 * Booking date with weekday, used for the date row and the fully-booked messages.
	 */
	private String getBookingNiceDateWithDay() {
		Calendar cal = Calendar.getInstance();
		cal.set(mYear,mMonth,mDay);
		return LeafUtility.dateformatter_nicedate_withday.format(cal.getTime());
	}

	private void updateDateDisplay() {
		((TextView)findViewById(R.id.datetv)).setText(getBookingNiceDateWithDay());
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			// Accepts the picked date only when it is not before today and falls inside the days
			// reached by min_hours_ahead and max_hours_ahead; only then does it store the date and
			// reload availability.
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Callbacks are ignored unless the picker view is on screen.
				if (!view.isShown()) return;
				Calendar wantToBook = Calendar.getInstance();
				wantToBook.set(year, monthOfYear, dayOfMonth);
				wantToBook.set(Calendar.MINUTE, 0);
				wantToBook.set(Calendar.SECOND, 0);
				wantToBook.set(Calendar.MILLISECOND, 0);

				// Both calendars keep the same clock hour with minutes and smaller fields zeroed,
				// so comparing them compares the dates alone.
				Calendar today = (Calendar)wantToBook.clone();
				today.set(thisYear, thisMonth, thisDay);

				if (wantToBook.getTimeInMillis() < today.getTimeInMillis()) {
					LeafUI.showMessageBox(ctx, R.string.sorry, R.string.passed_date, null);
					return;
				}

				// Lead time moves today forward by hours and is then cut to the start of that day,
				// e.g. 48 hours gives the day after tomorrow, which becomes the first allowed day;
				// the end of the range works the same way.
				Calendar alloweMin = (Calendar)today.clone();
				alloweMin.add(Calendar.HOUR_OF_DAY, currentFacilityObj.min_hours_ahead);
				alloweMin.set(Calendar.HOUR_OF_DAY, 0);

				long allowedMinMillis = alloweMin.getTimeInMillis();
				String allowedMinDay = LeafUtility.dateformatter_nicedate.format(alloweMin.getTime());

				Calendar allowedMax = (Calendar)today.clone();
				allowedMax.add(Calendar.HOUR_OF_DAY, currentFacilityObj.max_hours_ahead);
				allowedMax.set(Calendar.HOUR_OF_DAY, 0);
				long allowedMaxMillis = allowedMax.getTimeInMillis();
				String allowedMaxDay = LeafUtility.dateformatter_nicedate.format(allowedMax.getTime());

				// Both bounds are inclusive, since all three values are at the start of their day.
				wantToBook.set(Calendar.HOUR_OF_DAY, 0);
				long wantToBookMillis = wantToBook.getTimeInMillis();

				if (wantToBookMillis > allowedMaxMillis || wantToBookMillis < allowedMinMillis) {
					F.log("wanttobook=" + LeafUtility.dateformatter_nicedatetime.format(wantToBook.getTime()));
					F.log("allowedmin day=" + LeafUtility.dateformatter_nicedatetime.format(alloweMin.getTime()));
					F.log("allowedmax day=" + LeafUtility.dateformatter_nicedatetime.format(allowedMax.getTime()));
					LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.allow_book_from_x_to_y_only, allowedMinDay, allowedMaxDay),null);
					return;
				}

				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDateDisplay();

				// Loads opening hours and bookings for the new date, which fills the data
				// showBookDialog needs.
				checkAvail();
			}
		};
		
	/**
	 * Attaches the fetched list to the list view with the current group, and shows a
	 * none-at-the-moment footer when it is empty.
	 */
	private void processFacilitiesJson() {
		facilityItemArrayAdapter = new FacilityItemArrayAdapter(this, R.layout.infl_bigphoto_text_item, facilityItemList);

		facilityItemArrayAdapter.setCurrentGroupId(_currentGroupId);

		facilityListView.prepareFooter();
		facilityListView.setAdapter(facilityItemArrayAdapter);
		facilityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// Click positions are used as indexes into facilityItemList, guarded by its size.
				if (facilityItemList.size() > position) {
					showSingleFacility(facilityItemList.get(position));
				}
			}
		});
		
		if (facilityItemList == null || facilityItemList.size() == 0) {
			facilityListView.showNoneAtTheMomentFooter(true);
		} else {
			facilityListView.deleteFooter();
		}
	}
	
	/**
	 * Switches from the list to one facility's detail page. The booking and closed panels are
	 * hidden until a date is checked again, while mYear/mMonth/mDay keep the last date chosen. The
	 * page shows the header image, group name when viewing all groups, a money icon when there is
	 * a fee or deposit, the date row, and a collapsible description.
	 */
	private void showSingleFacility(final FacilityItem item) {
		findViewById(R.id.bookingRL).setVisibility(View.GONE);
		findViewById(R.id.closedRL).setVisibility(View.GONE);

		currentFacilityObj = item;
		// Detail-page mode of the price display: base fee and deposit with their per-unit wording,
		// no server call.
		updatePaymentTotal(false);
		
		final int imgH = LeafUI.convertDpToPx(ctx, 210);
		final int targetWidth = LeafUI.getScreenWidth(ctx);
		
		View bigPhotoContainer = findViewById(R.id.oneFacilityBigPhoto);
		BigPhotoViewHolderItem holder = new BigPhotoViewHolderItem(bigPhotoContainer);

		holder.text.setText(item.eqpname);
		if (_currentGroupId > 0) {
			holder.text2.setVisibility(View.GONE);
		} else {
			holder.text2.setVisibility(View.VISIBLE);
			holder.text2.setText(item.groupname);
		}
		
		if (item.deposit > 0 || item.fee > 0) {
			holder.attrRL.setVisibility(View.VISIBLE);
			holder.moneyimg.setVisibility(View.VISIBLE);

			final int sizeInDP = 20;
			final int size = LeafUI.convertDpToPx(ctx, sizeInDP);

			holder.moneyimg.filterColor = Color.WHITE;
			holder.moneyimg.setupResourcePhoto(R.drawable.icon_money, size, size);
		} else {
			holder.attrRL.setVisibility(View.GONE);
		}

		final MyImageView img = holder.img;
		{
			ViewGroup.LayoutParams params = img.getLayoutParams();
			params.height = imgH;
			img.isShowingImage = false;
			img.setVisibility(View.INVISIBLE);
		}

		if (item.imageurl.length() > 0) {
			img.sampleAdd = (F.api11above() ? 0 : 2);
			img.setupUrlPhoto_CacheOnly(item.imageurl, R.drawable.leaf001, "fac-", targetWidth, imgH);
		} else {
			img.setupResourcePhoto(R.drawable.leaf001, targetWidth, imgH);
		}

		// The date row is hidden when booking is disabled; with a custom booking URL it reads
		// proceed, since its click then opens that URL.
		if (currentFacilityObj.is_booking_enabled == 1) {
			findViewById(R.id.choosedateRL).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.datetv)).setText(R.string.select_date);

			if (currentFacilityObj.custom_booking_url != null && currentFacilityObj.custom_booking_url.length() > 0) {
				((TextView) findViewById(R.id.datetv)).setText(R.string.proceed);
			}

		} else {
			findViewById(R.id.choosedateRL).setVisibility(View.GONE);
		}
		
		final TextView seemoretv = (TextView)findViewById(R.id.seemoretv);
		seemoretv.setVisibility(View.GONE);
		if (currentFacilityObj.desc.length() > 0) {
			findViewById(R.id.descContent).setVisibility(View.VISIBLE);
			final TextView desctv = (TextView)findViewById(R.id.desctv);
			desctv.setText(currentFacilityObj.desc);
			// The description starts at 8 lines; the tag set in sizeReady marks that it really is
			// longer, and only then does a tap expand or collapse it.
			desctv.setMaxLines(8);
			seemoretv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					desctv.performClick();
				}
			});
			desctv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (seemoretv.getTag() == null) return; //description is short enough
					TextView t = (TextView)v;
					if (t.getMaxLines() <= 8) {
						t.setMaxLines(Integer.MAX_VALUE);
						seemoretv.setVisibility(View.GONE);
					} else {
						t.setMaxLines(8);
						seemoretv.setVisibility(View.VISIBLE);
					}
				}
			});
			LeafUI.onSizeReady(ctx, desctv, new SizeReadyCallback() {
				@Override
				public void sizeReady(View v) {
					// Line count is only known after layout, so the see-more link is decided once
					// the view has its size.
					if (((TextView)v).getLineCount() > 8) {
						seemoretv.setVisibility(View.VISIBLE);
						seemoretv.setTag("active");
					}
				}
			});
		} else {
			findViewById(R.id.descContent).setVisibility(View.GONE);
		}
		((MyScrollView)findViewById(R.id.oneFacilitySV)).scrollToTop();

		facilityListView.setVisibility(View.GONE);
		findViewById(R.id.oneFacilitySV).setVisibility(View.VISIBLE);

		// Opens the facility's web calendar for the current booking date in the internal browser.
		if (currentFacilityObj.can_view_confirmed_booking) {
			findViewById(R.id.viewBookingBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.viewBookingBtn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String url = F.getCloudAppLoginUrl(ctx, "calendar.php?viewbooking&facid=" + currentFacilityObj.itemid + "&selecteddate=" + mYear + "-" + (mMonth+1) + "-" + mDay + "&headerfooter=none&contentonly=1");
					F.openURLWithInternalBrowser(ctx, url, true, null);
				}
			});
		} else {
			findViewById(R.id.viewBookingBtn).setVisibility(View.GONE);
		}
	}

	
	/*
	 * check availability of facility on certain date
	 */
	private void checkAvail() {
		// Loads one day's schedule for the current facility. It sets the slot mode, step size,
		// slot limit and possibly session_mins, fills openingArray and openingArrayAvailable, and
		// lists opening periods and confirmed bookings. An empty opening array shows the closed
		// panel instead.
		findViewById(R.id.bookingRL).setVisibility(View.GONE);
		findViewById(R.id.closedRL).setVisibility(View.GONE);
		__showLoadingIndicator(false);

		// Remembers which facility asked, so a late reply for another facility, or after returning
		// to the list, is dropped.
		final int thisrequestItemId = currentFacilityObj.itemid;
		String postparams = "itemid=" + thisrequestItemId + "&date="+mYear+"-"+(mMonth+1)+"-"+mDay;
		API.postAsync(ctx, "iwantto/get-facilities.php", postparams, new APIResponseHandler() {
			@Override
			public void processResponse(APIResponse ret) {
				if (ctx == null || currentFacilityObj == null || currentFacilityObj.itemid != thisrequestItemId) return;
				__hideLoadingIndicator();
				if (ret.ok()) {
					try {
						final JSONObject obj = ret.obj;
						openingArray = FacilityOpeningHours.fromJsonArray(obj.getJSONArray("opening_array"));
						openingArrayAvailable = new ArrayList<FacilityOpeningHours>();

						is_book_by_slot = obj.optInt("is_book_by_slot", 0);
						minutePerStep = obj.optInt("minute_per_step", 15);
						// A session length from the server overrides the facility's own only when
						// it is positive; 0 or a missing value leaves it as is.
						int session_mins = obj.optInt("session_mins", -1);
						if (session_mins != -1 && session_mins > 0) {
							currentFacilityObj.session_mins = session_mins;
						}
						max_slot_selection = obj.optInt("max_slot_selection", 1);
						JSONArray bookedarray = obj.getJSONArray("booked_array");

						if (openingArray.size() > 0) {

							TextView availtimetv = (TextView)findViewById(R.id.availtimetv);
							availtimetv.setText("");

							int availCount = 0;
							// Fully booked periods get a marker and stay listed; the others are
							// also collected into openingArrayAvailable in the same order.
							for (int i=0; i<openingArray.size(); i++) {
								FacilityOpeningHours item = openingArray.get(i);
								if (item.quantity_available == 0) {
									availtimetv.append("\uD83D\uDEAB ");
								} else {
									availCount++;
									openingArrayAvailable.add(item);
								}
								availtimetv.append(String.format(getString(R.string.time_x_to_y), item.getOpeningNiceTime(), item.getClosingNiceTime()) + "\n");
							}

							// A toast is all that happens when every period is full; the booking
							// panel is still shown.
							if (availCount == 0) {
								F.toastLong(ctx, getString(R.string.x_fully_booked, getBookingNiceDateWithDay()));
							}
							
							if (currentFacilityObj.quantity > 0) {
								findViewById(R.id.quantitytv).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.quantitytv)).setText(Html.fromHtml(getString(R.string.x_quantity_avail, "" + currentFacilityObj.quantity)));
							} else {
								findViewById(R.id.quantitytv).setVisibility(View.GONE);
							}
							
							if (currentFacilityObj.session_mins > 0) {
								findViewById(R.id.sessiontv).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.sessiontv)).setText(Html.fromHtml(getString(R.string.x_mins_per_session, "" + currentFacilityObj.session_mins)));
							} else {
								findViewById(R.id.sessiontv).setVisibility(View.GONE);
							}
							
							((TextView)findViewById(R.id.bookedlabeltv)).setText(getString(R.string.x_confirmed_booking, "" + bookedarray.length()));
							if (bookedarray.length() > 0) {
								String bookedtimetext = "";
								for (int i=0; i<bookedarray.length(); i++) {
									JSONObject item = bookedarray.getJSONObject(i);
									
									String name = "";
									int userid = item.getInt("userid");
									// A booker's name is only shown for users in the friend list,
									// read from the local users table with contact_name preferred
									// over name; the current user is shown as you.
									ArrayList<String> friendlist = LeafUtility.splitStringToArrayList(Settings.friends);
									if (friendlist.contains(""+userid)) {
										name = DB.getInstance(ctx).queryDBFor1Item("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + userid);
									}

									String start_time = LeafUtility.convert24HourTimeToLocalTime(item.getString("start_time"));
									String end_time = LeafUtility.convert24HourTimeToLocalTime(item.getString("end_time"));
									String item_html = "- " + String.format(getString(R.string.time_x_to_y), start_time, end_time);
									if (item.getBoolean("byyou")) {
										item_html += " (" + getString(R.string.you) + ")";
									} else if (name.length() > 0){
										item_html += " (" + name + ")";
									}
									String title = item.optString("title");
									if (title.length() > 0) {
										item_html += " (" + title + ")";
									}
									bookedtimetext += item_html + "\n";
								}
								((TextView)findViewById(R.id.bookedtv)).setText(bookedtimetext);
							} else {
								((TextView)findViewById(R.id.bookedtv)).setText(R.string.none_at_the_moment);
							}
							
							findViewById(R.id.bookingRL).setVisibility(View.VISIBLE);
							((MyScrollView)findViewById(R.id.oneFacilitySV)).scrollToBottom();
						} else {
							// No opening periods means the facility is closed that day.
							findViewById(R.id.closedRL).setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) { e.printStackTrace(); }
				} else {
					// -2 means the facility has no schedule set for that year.
					if (ret.statusCode(-2)) {
						LeafUI.showMessageBox(ctx, R.string.sorry, R.string.year_schedule_not_set, null);
					} else {
						ret.toastError(ctx);
					}
				}
			}
		});
		
	}

	/**
	 * Set while setupPage waits for the profile to be completed, so onResume knows to run it
	 * again.
	 */
	private boolean waitingResume = false;
	@Override
	public void onResume() {
		super.onResume();
		// Runs setupPage again only when the profile prompt left waitingResume set and resumeCount
		// is above 1.
		if (resumeCount > 1) {
			if (waitingResume) {
				setupPage();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The base class's back handling comes first and may consume the press.
		if (!__onBackPressedBehaviors()) return;
		
		// From a facility's detail page, back returns to the list instead of closing the screen.
		if (currentFacilityObj != null) {
			currentFacilityObj = null;
			facilityListView.setVisibility(View.VISIBLE);
			findViewById(R.id.oneFacilitySV).setVisibility(View.GONE);
			findViewById(R.id.viewBookingBtn).setVisibility(View.GONE);
			return;
		}
		
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
}
