/*
 * Lists the resident's properties: units the user owns, parsed into House objects, and units the
 * user is listed under, kept as raw JSON, optionally filtered to one group. setupPage fetches both
 * lists from the resident-settings endpoint, then selectGroup gathers the distinct group ids and,
 * when there are any, adds a change-group button and a clickable header. refreshList rebuilds all
 * rows filtered by _currentGroupId. Tapping an owned unit builds an actions dialog from parallel
 * label and runnable lists that open detail screens or URLs. The static instance and
 * needRefreshOnResume let other screens ask for a rebuild when this one resumes.
 */
package com.leaf.app.iwantto.house;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.House;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHousesActivity extends LeafActivity {

	private LinearLayout parent;
	/**
	 * Set from outside this class; onResume rebuilds the list once when it is true and then clears
	 * it.
	 */
	public boolean needRefreshOnResume = false;
	/**
	 * Assigned in onCreate and cleared in onDestroy, so it points at this screen only while it is
	 * alive.
	 */
	public static MyHousesActivity instance = null;

	/**
	 * houseClicked searches this list by houseId to recover the House behind a tapped row.
	 */
	public ArrayList<House> ownedHouseArray;
	/**
	 * Each entry is read for groupid, unitid, groupname, ownername and tenant, plus optional
	 * entity_member_string and entity_tenant_string.
	 */
	private JSONArray underHouseArray;

	/**
	 * Zero means all groups; refreshList shows every row when this is zero or negative and
	 * otherwise only rows whose group id matches.
	 */
	private int _currentGroupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linearlayout);
		parent = (LinearLayout) findViewById(R.id.mainContent);

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(getString(R.string.my_property_appspecific), "");

		// A missing groupid extra defaults to 0, which starts the screen on all groups.
		setCurrentGroupId(getIntent().getIntExtra("groupid", 0));
		__delaySetupPage();
	}

	@Override
	protected void setupPage() {
		API.postAsyncWithRetryButton(ctx, "resident/get-resident-settings.php", null, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse resp) {
				// Only a null ctx stops processing; a parse failure below is printed and leaves
				// the page without rows.
				if (ctx == null)
					return;
				if (resp.ok()) {
					try {
						ownedHouseArray = House.fromJsonArray(ctx, resp.obj.getJSONArray("owner"));
						underHouseArray = resp.obj.getJSONArray("under");
						// Called without a dialog it only tests whether any group exists, and may
						// switch to the single group, before refreshList runs; the change-group
						// controls are added only when it returns true.
						if (selectGroup(false)) {
							__setupTopImageButton(1, R.drawable.icon_change_group, changeGroupListener);
							__setupHeaderClickable(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									MyHousesActivity.this.selectGroup(true);
								}
							});
						}
						refreshList();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Zero sets only the all-groups subtitle; a positive id also sets the title from the group's
	 * icon title, falling back to the default title when the group is not in the database; a
	 * negative id sets only the subtitle from DB.getGroupName.
	 */
	private void setCurrentGroupId(int id) {
		_currentGroupId = id;
		if (_currentGroupId == 0) {
			__updateWindowSubtitle(getString(R.string.all_groups));
		} else {
			if (_currentGroupId > 0) {
				DbGroup dbGroup = DB.getGroupObject(ctx, _currentGroupId);
				if (dbGroup != null) {
					__updateWindowTitle(DbGroup.getIconTitle(ctx, dbGroup.my_property_icon_title, getString(R.string.my_property_appspecific)));
				} else {
					__updateWindowTitle(getString(R.string.my_property_appspecific));
				}
			}

			__updateWindowSubtitle(DB.getGroupName(ctx, id));
		}
	}

	private View.OnClickListener changeGroupListener = new View.OnClickListener() {
		public void onClick(View v) {
			selectGroup(true);
		}
	};

	private boolean selectGroup(boolean showDialog) {
		ArrayList<Integer> selectableGroupIdArrayList = new ArrayList<Integer>();
		if (ownedHouseArray.size() > 0) {
			for (int j = 0; j < ownedHouseArray.size(); j++) {
				House houseInfo = ownedHouseArray.get(j);
				// contains keeps the list free of duplicates, in order of first appearance, with
				// owned units' groups first and then those of units the user is listed under.
				if (!selectableGroupIdArrayList.contains(houseInfo.groupId))
					selectableGroupIdArrayList.add(houseInfo.groupId);
			}
		}

		if (underHouseArray.length() > 0) {
			for (int j = 0; j < underHouseArray.length(); j++) {
				// An entry lacking groupid is skipped with a printed stack trace while the
				// remaining entries are still read.
				try {
					JSONObject houseInfo = underHouseArray.getJSONObject(j);
					int groupId = houseInfo.getInt("groupid");
					if (!selectableGroupIdArrayList.contains(groupId))
						selectableGroupIdArrayList.add(groupId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (selectableGroupIdArrayList.size() > 0) {
			// When the appspecific_welcome_activity_using_grid string is "0" and exactly one group
			// id was found, that group is selected before any dialog shows.
			if (getString(R.string.appspecific_welcome_activity_using_grid).equals("0") && selectableGroupIdArrayList.size() == 1) {
				// Directly select the 1 group.
				this.setCurrentGroupId(selectableGroupIdArrayList.get(0));
			}
			if (showDialog) {
				UI.showSelectGroupDialog(ctx, _currentGroupId, selectableGroupIdArrayList, false, true, null, true, false,
						new UI.GroupChangedListener() {
							@Override
							public void newGroupId(int groupId) {
								// Picking the already current group does nothing; any other choice
								// updates the title and subtitle and rebuilds the rows.
								if (groupId != _currentGroupId) {
									setCurrentGroupId(groupId);

									refreshList();
								}
							}
						});
			}

			// Returns true whenever at least one group exists, whether or not a dialog was shown.
			return true;
		}
		return false;
	}

	private void refreshList() {
		final MyHousesActivity thisRef = this;

		parent.removeAllViews();
		boolean hasItem = false;

		try {
			// The description box is added when either list is non-empty, but hasItem only turns
			// true for rows passing the group filter, so a fully filtered view still gets the
			// placeholder under the box.
			if (ownedHouseArray.size() > 0 || underHouseArray.length() > 0) {
				final LayoutInflater inflater = LayoutInflater.from(thisRef.ctx.getBaseContext());
				View row = inflater.inflate(R.layout.infl_darkgraybox, parent, false);
				TextView mainTextView = (TextView) row.findViewById(R.id.text);
				mainTextView.setText(R.string.my_property_desc);
				parent.addView(row);

				if (ownedHouseArray.size() > 0) {
					for (int j = 0; j < ownedHouseArray.size(); j++) {
						final House houseObj = ownedHouseArray.get(j);
						if (_currentGroupId <= 0 || houseObj.groupId == _currentGroupId) {
							hasItem = true;
							String stayHereString = "";
							// The img src holds the drawable resource id as decimal text, which
							// the ImageGetter below parses back with Integer.parseInt;
							// checkbox_yes marks true and checkbox_no marks false.
							String checkBoxImg = "<img src=\"" + R.drawable.checkbox_yes + "\" /> &nbsp;";
							String checkBoxImg2 = "<img src=\"" + R.drawable.checkbox_no + "\" /> &nbsp;";
							// Owners and agents get the for-rent and rented-out lines, non-agents
							// the don't-stay-here and moved-in lines, and a null flag drops its
							// line. Example: an owner with forRent true, rentedOut null and
							// dontStayHere false gets the yes box with the for-rent label, a br
							// tag, then the no box with the don't-stay-here label.
							if (houseObj.iAmOwner || houseObj.iAmAgent) {
								if (houseObj.forRent != null) {
									stayHereString += (houseObj.forRent ? checkBoxImg : checkBoxImg2) + thisRef.getString(R.string.unit_for_rent);
								}
								if (houseObj.rentedOut != null) {
									if (stayHereString.length() > 0)
										stayHereString += "<br />";
									stayHereString += (houseObj.rentedOut ? checkBoxImg : checkBoxImg2) + thisRef.getString(R.string.unit_rented_out);
								}
							}
							if (!houseObj.iAmAgent && houseObj.dontStayHere != null) {
								if (stayHereString.length() > 0)
									stayHereString += "<br />";
								stayHereString += (houseObj.dontStayHere ? checkBoxImg : checkBoxImg2) + thisRef.getString(R.string.i_dont_stay_here);
							}
							if (!houseObj.iAmAgent && houseObj.movedIn != null) {
								if (stayHereString.length() > 0)
									stayHereString += "<br />";
								stayHereString += (houseObj.movedIn ? checkBoxImg : checkBoxImg2) + thisRef.getString(R.string.i_have_moved_in);
							}

							// Example: unit number A-1 with no phase name gives the unit number
							// label, ": A-1", one newline, then the group name; if both fields are
							// empty only the group name remains.
							String bigtext = "";
							if (houseObj.propertyInfo != null) {
								if (houseObj.propertyInfo.unit_number != null && houseObj.propertyInfo.unit_number.length() > 0)
									bigtext += thisRef.getString(R.string.unit_number) + ": " + houseObj.propertyInfo.unit_number + "\n";

								if (houseObj.propertyInfo.phase_name != null && houseObj.propertyInfo.phase_name.length() > 0)
									bigtext += thisRef.getString(R.string.phase_name) + ": " + houseObj.propertyInfo.phase_name + "\n";

								bigtext = bigtext.trim(); // Remove the trailing nextline.

								if (bigtext.length() > 0)
									bigtext += "\n";
							}
							bigtext += houseObj.groupName;

							if (houseObj.is_need_owner_review == 1) {
								bigtext += "\n" + getString(R.string.please_review_setting);
							}

							final TextAndThumbnailView txtView = new TextAndThumbnailView(ctx, parent);

							txtView.setText(houseObj.unitid, bigtext, stayHereString);
							txtView.getLeftImageView().setupGroupPhoto(houseObj.groupId);
							txtView.setBorderBtm(true);
							// houseClicked reads this tag back as an int to find the House, so
							// houseId must be unique among owned units; on duplicates the later
							// entry wins.
							txtView.setTag(houseObj.houseId);
							txtView.setOnClickListener(houseClicked);

							row = txtView.toView();

							if (houseObj.is_need_owner_review == 1) {
								TextView text2 = txtView.viewHolder.text2;
								UI.textviewSetColor(text2, getString(R.string.please_review_setting), Color.RED);
							}

							if (stayHereString.length() > 0) {
								TextView text3 = (TextView) row.findViewById(R.id.text3);
								Spanned sp = Html.fromHtml(stayHereString, new Html.ImageGetter() {
									@Override
									public Drawable getDrawable(String source) {
										Drawable drawable = null;
										try {
											int id = Integer.parseInt(source);
											drawable = getResources().getDrawable(id);
											// Each checkbox is drawn 2 pixels narrower and shorter
											// than its intrinsic size; a src that is not a number
											// or not a resource leaves the drawable null.
											drawable.setBounds(0, 0, drawable.getIntrinsicWidth() - 2, drawable.getIntrinsicHeight() - 2);
										} catch (Resources.NotFoundException exception) {
										} catch (NumberFormatException exception) {
										}
										return drawable;
									}
								}, null);
								text3.setText(sp);
								text3.setSingleLine(false);
							}

							parent.addView(row);
						}
					}
				}

				if (underHouseArray.length() > 0) {
					for (int j = 0; j < underHouseArray.length(); j++) {
						JSONObject houseObj = underHouseArray.getJSONObject(j);
						int groupId = houseObj.getInt("groupid");
						// These rows get no tag and are not clickable, so tapping them opens
						// nothing.
						if (_currentGroupId <= 0 || groupId == _currentGroupId) {
							hasItem = true;
							TextAndThumbnailView txtView = new TextAndThumbnailView(ctx, parent);

							txtView.setText(houseObj.getString("unitid"), houseObj.getString("groupname"), thisRef.getString(R.string.owner) + ": "
									+ houseObj.getString("ownername"));
							txtView.getLeftImageView().setupGroupPhoto(groupId);
							txtView.setBorderBtm(true);
							txtView.setClickable(false);
							String rttxt = houseObj.optString("entity_member_string").length() > 0 ? houseObj.optString("entity_member_string")
									: thisRef.getString(R.string.resident);
							// getBoolean throws when tenant is missing, and the outer catch then
							// ends the whole rebuild, keeping the rows added so far and skipping
							// the placeholder.
							if (houseObj.getBoolean("tenant")) {
								rttxt = houseObj.optString("entity_tenant_string").length() > 0 ? houseObj.optString("entity_tenant_string")
										: thisRef.getString(R.string.tenant);
							}
							txtView.setRightBoxText(rttxt);

							row = txtView.toView();
							parent.addView(row);
						}
					}
				}
			}

			if (!hasItem) {
				__addNoneAtTheMomentTextView(parent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener houseClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Rows without a tag, such as those for units the user is listed under, are ignored.
			if (v.getTag() == null)
				return;

			String tagstr = v.getTag().toString();
			int houseId = LeafUtility.parseIntOrZero(tagstr);
			House houseObj = null;
			try {
				if (ownedHouseArray.size() > 0) {
					for (int j = 0; j < ownedHouseArray.size(); j++) {
						if (ownedHouseArray.get(j).houseId == houseId)
							houseObj = ownedHouseArray.get(j);
					}
				}
			} catch (Exception ex) {
				ex.toString();
			}
			if (houseObj == null)
				return;

			// Options are added in a fixed order: property info, contact info, purchaser profile,
			// the always-present update option, then up to two custom buttons, each label paired
			// with its handler at the same index.
			ArrayList<String> selectionValueList = new ArrayList<String>();
			ArrayList<Runnable> selectionHandlerList = new ArrayList<Runnable>();
			if (houseObj.propertyInfo != null) {
				selectionValueList.add(getString(R.string.property_info_progress));
				final House thisHouse = houseObj;
				selectionHandlerList.add(new Runnable() {
					@Override
					public void run() {
						Intent nextActivityIntent = new Intent(ctx, ViewPropertyInfoActivity.class);
						nextActivityIntent.putExtra("housejson", thisHouse.originaljson);
						MyHousesActivity.this.startActivity(nextActivityIntent);
					}
				});
			}
			if (houseObj.loanSolicitorContactInfos.size() > 0 || houseObj.buyerSolicitorContactInfos.size() > 0
					|| houseObj.developerSolicitorContactInfos.size() > 0 || houseObj.financierContactInfos.size() > 0) {
				selectionValueList.add(getString(R.string.contact_info));
				final House thisHouse = houseObj;
				selectionHandlerList.add(new Runnable() {
					@Override
					public void run() {
						Intent nextActivityIntent = new Intent(ctx, ViewPropertyContactInfoActivity.class);
						nextActivityIntent.putExtra("housejson", thisHouse.originaljson);
						MyHousesActivity.this.startActivity(nextActivityIntent);
					}
				});
			}
			if (houseObj.purchaserProfiles != null && houseObj.purchaserProfiles.size() > 0) {
				selectionValueList.add(getString(R.string.purchaser_profile));
				final House thisHouse = houseObj;
				selectionHandlerList.add(new Runnable() {
					@Override
					public void run() {
						Intent nextActivityIntent = new Intent(ctx, ViewPurchaserProfileActivity.class);
						nextActivityIntent.putExtra("housejson", thisHouse.originaljson);
						MyHousesActivity.this.startActivity(nextActivityIntent);
					}
				});
			}

			selectionValueList.add(getString(R.string.update_x_or_status, houseObj.entity_member_string));
			final House thisHouse = houseObj;
			Runnable showOptionsRunnable = new Runnable() {
				@Override
				public void run() {
					MyHousesActivity.this.showHouseOptions(thisHouse);
				}
			};
			selectionHandlerList.add(showOptionsRunnable);

			if (houseObj.custom_button_url != null && houseObj.custom_button_url.length() > 0 && houseObj.custom_button_title != null
					&& houseObj.custom_button_title.length() > 0) {
				selectionValueList.add(houseObj.custom_button_title);

				selectionHandlerList.add(new Runnable() {
					@Override
					public void run() {
						String url = thisHouse.custom_button_url;
						// A value not starting with http, which also covers https, is treated as
						// relative and turned into a full address by F.getCloudAppLoginUrl.
						if (!url.startsWith("http")) {
							url = F.getCloudAppLoginUrl(ctx, url);
						}

						F.openURLWithInternalBrowser(ctx, url, true, thisHouse.custom_button_title);
					}
				});
			}

			if (houseObj.custom_button_url2 != null && houseObj.custom_button_url2.length() > 0 && houseObj.custom_button_title2 != null
					&& houseObj.custom_button_title2.length() > 0) {
				selectionValueList.add(houseObj.custom_button_title2);

				selectionHandlerList.add(new Runnable() {
					@Override
					public void run() {
						String url = thisHouse.custom_button_url2;
						if (!url.startsWith("http")) {
							url = F.getCloudAppLoginUrl(ctx, url);
						}

						F.openURLWithInternalBrowser(ctx, url, true, thisHouse.custom_button_title2);
					}
				});
			}

			// When the update option is the only choice, its handler at index 0 runs at once
			// instead of showing a one-item dialog.
			if (selectionValueList.size() == 1 && selectionValueList.get(0).equals(getString(R.string.update_x_or_status, houseObj.entity_member_string))) {
				// Run directly
				selectionHandlerList.get(0).run();
			} else {
				String title = getString(R.string.actions);
				String[] selectionValues = selectionValueList.toArray(new String[selectionValueList.size()]);
				Runnable[] selectionHandlers = selectionHandlerList.toArray(new Runnable[selectionHandlerList.size()]);
				UI.showSelectionDialog(ctx, title, selectionValues, selectionHandlers);
			}
		}
	};

	private void showHouseOptions(final House houseObj) {
		Intent nextActivityIntent = new Intent(ctx, OneHouseActivity.class);
		nextActivityIntent.putExtra("housejson", houseObj.originaljson);
		// If OneHouseActivity is already in the task, Android brings that instance to the front
		// instead of creating another.
		nextActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		this.ctx.startActivity(nextActivityIntent);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (needRefreshOnResume) {
			this.refreshList();
			// Cleared after the rebuild, so one request causes exactly one refresh.
			needRefreshOnResume = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
}
