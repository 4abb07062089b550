/*
 * Lists the user's season pass requests and held passes fetched from the server, under a fixed row
 * for making a new request. onCreate defers setupPage, which clears the list, rebuilds the header
 * and calls loadMySeasonPass; that posts an async request and, on success, stores the returned
 * array and hands it to processJson to build one row per entry. Request rows open the request
 * screen for that pass, and holder rows open the barcode screen. The static needToRefreshList flag
 * lets the list be rebuilt on a later resume.
 */
package com.leaf.app.iwantto.seasonpass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.uiobject.LoadingRetryView;
import com.leaf.common.view.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonPassListActivity extends LeafActivity {

	private LinearLayout parent;
	/**
	 * Shared across instances and cleared in onCreate and onPause, so it only causes a rebuild if
	 * it is set true while this screen is paused; the next onResume then calls setupPage.
	 */
	public static boolean needToRefreshList = false;
	private JSONArray seasonPassesJsonArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needToRefreshList = false;
		setContentView(R.layout.layout_linearlayout);
		parent = (LinearLayout) findViewById(R.id.mainContent);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(getString(R.string.season_pass));
		__delaySetupPage();
	}

	@Override
	protected void setupPage() {
		__setupTopTextButton(1, getString(R.string.help).toUpperCase(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LeafUI.showMessageBox(ctx, R.string.season_pass_appspecific, R.string.season_pass_help, null);
			}
		});
		// Clearing first keeps a rebuild from onResume from stacking a second copy of every row
		// under the old ones.
		parent.removeAllViews();
		TextAndThumbnailView viewHolder = new TextAndThumbnailView(ctx, parent);
		viewHolder.setCenterText(R.string.request_season_pass);
		viewHolder.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
		viewHolder.getRightImageView().setImageAlpha(150);
		viewHolder.getRightImageView().setPadding(10, 10, 10, 10);
		viewHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				F.openActivity(ctx, RequestSeasonPassActivity.class);
			}
		});
		parent.addView(viewHolder.toView());
		__addDarkGrayTitleTextView(parent, getString(R.string.my_season_pass));
		loadMySeasonPass();
	}

	private void loadMySeasonPass() {
		final LoadingRetryView loadingView = new LoadingRetryView(ctx, parent);
		loadingView.addToParent();
		API.postAsync(ctx, "iwantto/seasonpass.php", "get_all=1", new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				if (ctx == null) {
					return;
				}
				if (response.ok()) {
					loadingView.remove();
					try {
						seasonPassesJsonArray = response.obj.getJSONArray("season_passes");
						processJson();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					response.toastError(ctx);
					// On failure the error is toasted and the loading view offers a retry that
					// reruns this whole request.
					loadingView.retry(new Runnable() {
						@Override
						public void run() {
							loadMySeasonPass();
						}
					});
				}
			}
		});
	}

	/**
	 * A null array draws nothing and an empty array draws the "none at the moment" text. Every
	 * field is read with a throwing getter, so one entry missing a key aborts the rest of the
	 * loop.
	 */
	private void processJson() throws JSONException {
		if (seasonPassesJsonArray == null) {
			return;
		}
		if (seasonPassesJsonArray.length() > 0) {
			for (int m = 0; m < seasonPassesJsonArray.length(); m++) {
				JSONObject json = seasonPassesJsonArray.getJSONObject(m);
				final String rowType = json.getString("row_type"); // submission or holder
				final String groupname = json.getString("group_name");
				final String unitid = json.getString("unitid");
				String title = json.getString("title");
				String startDate = json.getString("start_date");
				String endDate = json.getString("end_date");
				String startTime = json.getString("start_time");
				String endTime = json.getString("end_time");
				final int id_season_pass = json.getInt("id_season_pass");

				// Date and time are joined into one SQL-style datetime string, then parsed and
				// reformatted for display; these formatted strings are also what a holder row
				// passes on.
				String nicestartdate = F.dateformatter_nicedatetime_withday.format(F.convertSqlDateTimeToDate(startDate + " " + startTime));
				String niceenddate = F.dateformatter_nicedatetime_withday.format(F.convertSqlDateTimeToDate(endDate + " " + endTime));
				final boolean expired = json.getInt("is_expired") == 1 ? true : false;

				// Building the row clears any pending notification tagged with this pass id.
				NotifyManager.cancel(ctx, "seasonpass" + id_season_pass);

				TextAndThumbnailView viewHolder = new TextAndThumbnailView(ctx, parent);
				viewHolder.setBorderBtm(true);
				viewHolder.getLeftImageView().checkScrollViewPositionBeforeFirstRegen((MyScrollView) findViewById(R.id.SV));

				if (rowType.equals("submission")) {
					// 1 means approved, -1 rejected, and any other value stays pending; an expired
					// pass has " · " plus the expired label appended, so an approved expired pass
					// shows both labels.
					int isApproved = json.getInt("is_approved");
					String statusText = getString(R.string.pending_approval);
					if (isApproved == 1) {
						// approved
						statusText = getString(R.string.approved);
					} else if (isApproved == -1) {
						// rejected
						statusText = getString(R.string.rejected);
					}
					if (expired) {
						statusText += " · " + getString(R.string.expired);
					}
					viewHolder.getLeftImageView().setupResourcePhoto(R.drawable.icon_report);
					// With unitid "A-1" and group "Tower" the line starts "A-1, Tower"; with an
					// empty unitid it starts with just "Tower".
					viewHolder.setText(title, unitid + (unitid.length() > 0 ? ", " : "") + groupname + "\n" + getString(R.string.validity) + ": "
							+ nicestartdate + " - " + niceenddate, statusText);
					viewHolder.viewHolder.text2.setMaxLines(3);
					// Colouring finds each label's text inside text3, so only the labels present
					// change colour: pending blue, rejected and expired red, approved dark green.
					LeafUI.textviewSetColor(viewHolder.viewHolder.text3, getString(R.string.pending_approval), 0xff0000ff);
					LeafUI.textviewSetColor(viewHolder.viewHolder.text3, getString(R.string.rejected), 0xffff0000);
					LeafUI.textviewSetColor(viewHolder.viewHolder.text3, getString(R.string.expired), 0xffff0000);
					LeafUI.textviewSetColor(viewHolder.viewHolder.text3, getString(R.string.approved), ctx.getResources().getColor(R.color.darkergreen));
					viewHolder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ctx, RequestSeasonPassActivity.class);
							intent.putExtra("id_season_pass", id_season_pass);
							startActivity(intent);
						}
					});
				} else if (rowType.equals("holder")) {
					// The barcode and its validity period go to the barcode screen together with
					// the display strings, so that screen can show the pass from the extras
					// without a network request.
					final String barcode = json.getString("holder_barcode");
					final int barcode_valid_secs = json.getInt("holder_barcode_valid_secs");
					final int id_season_pass_member = json.getInt("holder_id_season_pass_member");
					String expiredStatusText = expired ? getString(R.string.expired) : "";
					viewHolder.setText(getString(R.string.your_season_pass_to_x, unitid + (unitid.length() > 0 ? ", " : "") + groupname), getString(R.string.validity) + ": " + nicestartdate + " - "
							+ niceenddate, expiredStatusText);
					viewHolder.viewHolder.text.setMaxLines(3);
					viewHolder.getLeftImageView().setupResourcePhoto(R.drawable.qrcode);
					LeafUI.textviewSetColor(viewHolder.viewHolder.text3, getString(R.string.expired), 0xffff0000);
					viewHolder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (expired) {
								UI.showMessageBox(ctx, R.string.season_pass, R.string.expired, null);
							} else {
								Intent intent = new Intent(ctx, ViewSeasonPassActivity.class);
								intent.putExtra("id_season_pass_member", id_season_pass_member);
								intent.putExtra("barcode", barcode);
								intent.putExtra("barcode_valid_secs", barcode_valid_secs);
								intent.putExtra("start_date", nicestartdate);
								intent.putExtra("end_date", niceenddate);
								intent.putExtra("unitid", unitid);
								intent.putExtra("group_name", groupname);
								startActivity(intent);
							}
						}
					});
				} else {
					// Unknown row types skip addView, so the view built above is discarded.
					continue; // unknown
				}
				parent.addView(viewHolder.toView());
			}
		} else {
			__addNoneAtTheMomentTextView(parent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Needs resumeCount above 1 as well as the flag; the flag is cleared before rebuilding so
		// the rebuild runs once.
		if (resumeCount > 1 && needToRefreshList) {
			needToRefreshList = false;
			setupPage();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		needToRefreshList = false;
	}

}
