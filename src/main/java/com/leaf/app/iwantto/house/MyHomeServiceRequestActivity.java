/*
 * Shows a resident's home-service requests in an upcoming section and a history section, built
 * from two JSON array strings passed in as intent extras. onCreate parses both extras into
 * HomeServiceRequest lists and closes the screen if either is missing or fails to parse. setupPage
 * calls refreshList, which rebuilds the container from the two lists through getView. Cancelable
 * entries open an actions dialog whose cancel choice posts to the server; the reply's fresh
 * upcoming and past arrays replace both lists, are copied onto
 * RequestForHomeServiceActivity.instance when it exists, and trigger another refreshList.
 */
package com.leaf.app.iwantto.house;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.obj.HomeServiceRequest;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MyHomeServiceRequestActivity extends LeafActivity {

	private LinearLayout mainContent;
	/**
	 * Both lists are replaced wholesale after a cancel, and refreshList reads both, so both must
	 * be non-null before setupPage runs.
	 */
	private ArrayList<HomeServiceRequest> upcomingRequestArray;
	private ArrayList<HomeServiceRequest> pastRequestArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linearlayout);
		mainContent = (LinearLayout) findViewById(R.id.mainContent);

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.my_requests);

		String upcoming = getIntent().getStringExtra("upcoming_json");
		String past = getIntent().getStringExtra("past_json");
		// If either extra is missing, or parsing throws partway, at least one list stays null and
		// the check below finishes the activity before any page setup.
		if (upcoming != null && past != null) {
			try {
				upcomingRequestArray = HomeServiceRequest.fromJsonArray(new JSONArray(upcoming));
				pastRequestArray = HomeServiceRequest.fromJsonArray(new JSONArray(past));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (upcomingRequestArray == null || pastRequestArray == null) {
			finish();
			return;
		}

		__delaySetupPage();
	}

	@Override
	protected void setupPage() {
		refreshList();
	}

	private void refreshList() {
		mainContent.removeAllViews();

		// The upcoming header appears only when there is at least one upcoming request, while the
		// history header is always added and gets a placeholder row when empty.
		if (upcomingRequestArray.size() > 0) {
			__addDarkGrayTitleTextView(mainContent, R.string.upcoming);
			for (int j = 0; j < upcomingRequestArray.size(); j++) {
				HomeServiceRequest serviceObj = upcomingRequestArray.get(j);

				mainContent.addView(getView(serviceObj));
			}
		}

		__addDarkGrayTitleTextView(mainContent, R.string.history);
		if (pastRequestArray.size() > 0) {
			for (int j = 0; j < pastRequestArray.size(); j++) {
				HomeServiceRequest serviceObj = pastRequestArray.get(j);

				mainContent.addView(getView(serviceObj));
			}
		} else {
			__addNoneAtTheMomentTextView(mainContent);
		}
	}

	private View getView(HomeServiceRequest serviceObj) {
		// Builds the info text line by line: the formatted service date, then the status, then
		// optional remark and comment lines, with trim dropping the final newline.
		String status = F.convertToSmartDateTime(ctx, serviceObj.service_date, true, false) + "\n";
		String infoStr = status;
		String serviceStatus = serviceObj.status;
		int statusResId = F.getStringResourceIdByString(ctx, serviceStatus);
		// The raw status string is shown unless the lookup returns a positive resource id, in
		// which case that resource's text replaces it.
		if (statusResId > 0)
			serviceStatus = getString(statusResId);
		infoStr += getString(R.string.status) + ": " + serviceStatus + "\n";
		// remark and comment are checked only by length, so they must be non-null; an empty value
		// leaves its line out.
		if (serviceObj.remark.length() > 0)
			infoStr += getString(R.string.remark) + ": " + serviceObj.remark + "\n";
		if (serviceObj.comment.length() > 0)
			infoStr += getString(R.string.comments) + ": " + serviceObj.comment + "\n";
		infoStr = infoStr.trim();

		final TextAndThumbnailView textAndThumbnailView = new TextAndThumbnailView(ctx, mainContent);
		textAndThumbnailView.setText(serviceObj.service_name, serviceObj.unitid, infoStr);
		textAndThumbnailView.hideLeftImageView();

		// Only cancelable requests get the right-hand button image and a click listener; all
		// others are made unclickable.
		if (serviceObj.is_cancelable) {
			int p = UI.convertDpToPx(ctx, 10);
			textAndThumbnailView.getRightImageView().setPadding(p, p, p, p);
			textAndThumbnailView.getRightImageView().setupResourcePhoto(R.drawable.extra_button);
			final HomeServiceRequest thisOneServiceReq = serviceObj;
			textAndThumbnailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Labels and handlers are appended in pairs, so index i of the label array
					// runs handler i in the dialog.
					ArrayList<String> selectionValueList = new ArrayList<String>();

					ArrayList<Runnable> selectionHandlerList = new ArrayList<Runnable>();

					selectionValueList.add(getString(R.string.cancel));
					selectionHandlerList.add(new Runnable() {
						@Override
						public void run() {
							__showLoadingIndicator(false);
							String reqParams = "cancel=1";
							reqParams += "&id_home_service_request=" + thisOneServiceReq.id_home_service_request;
							API.postAsync(ctx, "resident/home-service.php", reqParams, new API.APIResponseHandler() {
								@Override
								public void processResponse(API.APIResponse resp) {
									// The reply can arrive after this screen has closed; it is
									// dropped then, so no views of a finished activity are
									// touched.
									if (ctx == null || ctx.finished)
										return;
									__hideLoadingIndicator();
									if (resp.ok()) {
										F.toast(ctx, R.string.canceled);
										// Refresh the list
										try {
											// If either key is missing, getJSONArray throws and
											// the old lists stay on screen, even though the
											// canceled toast was already shown.
											JSONArray upcomingJsonArr = resp.obj.getJSONArray("upcoming_service_requests");
											JSONArray pastJsonArr = resp.obj.getJSONArray("past_service_requests");

											// Update the existing request object
											if (RequestForHomeServiceActivity.instance != null) {
												// Copies the fresh arrays onto the live
												// RequestForHomeServiceActivity, if one exists, so
												// both screens hold the same data.
												RequestForHomeServiceActivity.instance.upcoming_serviceRequestJsonArray = upcomingJsonArr;
												RequestForHomeServiceActivity.instance.past_serviceRequestJsonArray = pastJsonArr;
											}

											upcomingRequestArray = HomeServiceRequest.fromJsonArray(upcomingJsonArr);
											pastRequestArray = HomeServiceRequest.fromJsonArray(pastJsonArr);
											refreshList();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										resp.popupError(ctx);
									}
								}
							});
						}
					});

					String title = getString(R.string.actions);
					String[] selectionValues = selectionValueList.toArray(new String[selectionValueList.size()]);
					Runnable[] selectionHandlers = selectionHandlerList.toArray(new Runnable[selectionHandlerList.size()]);
					UI.showSelectionDialog(ctx, title, selectionValues, selectionHandlers);
				}
			});
		} else {
			textAndThumbnailView.setClickable(false);
		}

		TextView text3 = textAndThumbnailView.viewHolder.text3;
		// Passes the localized pending and canceled labels with red, and completed with dark
		// green, to UI.textviewSetColor for the row's third text view.
		UI.textviewSetColor(text3, getString(R.string.pending), 0xffff0000);
		UI.textviewSetColor(text3, getString(R.string.canceled), 0xffff0000);
		UI.textviewSetColor(text3, getString(R.string.completed), getResources().getColor(R.color.darkgreen));

		return textAndThumbnailView.toView();
	}
}
