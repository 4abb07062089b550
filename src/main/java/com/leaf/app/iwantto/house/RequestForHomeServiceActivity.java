/*
 * Lists the home services a resident can request, loads them from the server, optionally filters
 * them by group, and lets the user submit a request with a date, a unit and a remark. onCreate
 * reads the group from the intent and defers setupPage, which calls refreshApi. The server
 * response fills the three JSON arrays and serviceArray, then selectGroup decides whether a group
 * switcher is offered, and refreshList rebuilds every row. Group changes always go through
 * setCurrentGroupId, which updates the subtitle and rebuilds the list. A successful request from
 * the dialog calls refreshApi again, so the new request shows up under the user's requests.
 */
package com.leaf.app.iwantto.house;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.HomeService;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.DateFormItem;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.SpinnerFormItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestForHomeServiceActivity extends LeafActivity {

	private LinearLayout mainContent;
	
	/**
	 * Zero or below means all groups. A positive id shows only the services whose id_group matches
	 * it.
	 */
	private int _currentGroupId = 0;
	
	private ArrayList<HomeService> serviceArray;
	/**
	 * Stays null until the first successful response. refreshList does nothing while this, the
	 * past array or serviceArray is null.
	 */
	public JSONArray upcoming_serviceRequestJsonArray;
	public JSONArray past_serviceRequestJsonArray;
	public JSONArray otherPagesJsonArray;
	
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static RequestForHomeServiceActivity instance;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.layout_linearlayout);
        
        mainContent = (LinearLayout)this.findViewById(R.id.mainContent);
        
        serviceArray = new ArrayList<HomeService>();
        
		this.__setSideMenuAndBackBtn(false, true);
		this.__setupWindowTitle(R.string.request_for_service, R.string.all_groups);
		// setCurrentGroupId also calls refreshList, but the arrays are still null at this point,
		// so only the subtitle changes.
		setCurrentGroupId(this.getIntent().getIntExtra("groupid", 0));
		
		__delaySetupPage();
    }
    
    @Override
    protected void setupPage() {
    	refreshApi();
    }
    
    private void refreshApi(){
    	// Removes the old rows so stale entries are not shown while the request is pending.
    	mainContent.removeAllViews();

        API.postAsyncWithRetryButton(ctx, "resident/home-service.php", "get=1", new API.APIResponseHandler() {
				
				@Override
				public void processResponse(API.APIResponse resp) {
					// A failed response leaves the previous arrays as they were and does not
					// rebuild the list.
					if(resp.ok()){
						try {
							upcoming_serviceRequestJsonArray = resp.obj.getJSONArray("upcoming_service_requests");
							past_serviceRequestJsonArray = resp.obj.getJSONArray("past_service_requests");
							otherPagesJsonArray = resp.obj.getJSONArray("other_pages");
							serviceArray = HomeService.fromJsonArray(resp.obj.getJSONArray("services"));
							// selectGroup(false) opens no dialog. The switcher button and the
							// clickable header are added only when at least one service was
							// returned.
							if(selectGroup(false)){
								__setupTopImageButton(1, R.drawable.icon_change_group, new View.OnClickListener() {	
									@Override
									public void onClick(View v) {
										selectGroup(true);
									}
								});
								
								__setupHeaderClickable(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										selectGroup(true);
									}
								});
							}
							refreshList();
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
    }
    
    /**
     * Every call rebuilds the list, so callers do not need to call refreshList themselves.
     */
    private void setCurrentGroupId(int groupid){
		_currentGroupId = groupid;
		if(_currentGroupId == 0){
			__updateWindowSubtitle(getString(R.string.all_groups));
		}else{
			__updateWindowSubtitle(DB.getGroupName(ctx, _currentGroupId));
		}
		refreshList();
    }
    
    /**
     * Collects the distinct id_group values in first-seen order, for example services in groups 5,
     * 5, 7 give [5, 7]. Returns true when that list is non-empty. If the grid setting is "0" and
     * there is exactly one group, that group becomes current. The picker dialog opens only when
     * show is true.
     */
    private boolean selectGroup(boolean show){
		if(serviceArray.size() > 0){
			ArrayList<Integer> idarr = new ArrayList<Integer>();
	    	for(int i = 0; i < serviceArray.size(); i++){
	    		HomeService hs = serviceArray.get(i);
	    		if(!idarr.contains(hs.id_group)){
	    			idarr.add(hs.id_group);
	    		}
	    	}
	    	
	    	if(idarr.size() > 0){
	    		if(getString(R.string.appspecific_welcome_activity_using_grid).equals("0") && idarr.size() == 1){
	    			setCurrentGroupId(idarr.get(0));
	    		}
	    		if(show){
			    	UI.showSelectGroupDialog(
			    			ctx, _currentGroupId, idarr, 
			    			false, true, 
			    			null, 
			    			true, false, 
			    			new UI.GroupChangedListener() {
								@Override
								public void newGroupId(int id){
									// Choosing the group that is already current does nothing,
									// which avoids a needless rebuild.
									if(id != _currentGroupId){
										setCurrentGroupId(id);
									}
								}
							}
			    		);
	    		}
	    		return true;
	    	}
		}
		return false;
    }

	private void refreshList(){
		// Guards against calls made before the first response, such as the one from onCreate.
		if(upcoming_serviceRequestJsonArray == null || past_serviceRequestJsonArray == null || serviceArray == null) return;

		mainContent.removeAllViews();
		
		// Becomes true when a "my requests" row or an extra page row is shown. The section title
		// then separates those rows from the service list.
		boolean show_request_for_service_title = false;
		
		if(upcoming_serviceRequestJsonArray.length() > 0 || past_serviceRequestJsonArray.length() > 0){
			show_request_for_service_title = true;
			TextAndThumbnailView v = new TextAndThumbnailView(ctx, mainContent);
			v.setCenterText(R.string.my_requests);
			v.hideLeftImageView();
			v.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ctx, MyHomeServiceRequestActivity.class);
					intent.putExtra("upcoming_json", upcoming_serviceRequestJsonArray.toString());
					intent.putExtra("past_json", past_serviceRequestJsonArray.toString());
					startActivity(intent);
				}
			});
			mainContent.addView(v.toView());
			// The extra lets a caller open the requests screen directly. It is removed afterwards
			// so later refreshes do not open that screen again.
			if(getIntent().getIntExtra("go_to_my_request", 0) == 1){
				v.toView().performClick();
				getIntent().removeExtra("go_to_my_request");
			}
		}
		if(otherPagesJsonArray!=null && otherPagesJsonArray.length()>0){
			show_request_for_service_title = true;
			for(int oi=0;oi<otherPagesJsonArray.length();oi++){
				// An entry without a url or a title is skipped without any message.
				try{
					JSONObject or = otherPagesJsonArray.getJSONObject(oi);
					final String url = or.getString("url");
					TextAndThumbnailView v = new TextAndThumbnailView(ctx, mainContent);
					v.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
					v.hideLeftImageView();
					v.setCenterText(or.getString("title"));
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The group id is read when the row is tapped, for example group 7
							// adds "&id_group=7" before the URL is passed to
							// F.getCloudAppLoginUrl.
							String sso_url = F.getCloudAppLoginUrl(ctx, url + "&id_group=" + _currentGroupId);
							F.openURLWithInternalBrowser(ctx, sso_url);
						}
					});
					mainContent.addView(v.toView());
				}
				catch (Exception e) {}
			}
		}
		
		if(show_request_for_service_title){
			__addDarkGrayTitleTextView(mainContent, R.string.request_for_service);
		}
		for(int i=0;i<serviceArray.size();i++){
			final HomeService hs = serviceArray.get(i);
			// With no group selected, every service is shown with its group name as a second line.
			// With a group selected, only the matching services are shown, by name alone.
			if(_currentGroupId <= 0 || hs.id_group == _currentGroupId){
				TextAndThumbnailView v = new TextAndThumbnailView(ctx, mainContent);
				if(_currentGroupId > 0){
					v.setCenterText(hs.name);
				}else{
					v.setText(hs.name, hs.group_name, null);
				}
				
				// The info icon appears only for a non-empty description and has its own listener
				// that shows that description.
				if(hs.description!=null && hs.description.length()>0){
					v.getRightImageView().setupResourcePhoto(R.drawable.icon_info_circle);
					int padding = LeafUI.convertDpToPx(ctx, 10);
					v.getRightImageView().setPadding(padding, padding, padding, padding);
					v.getRightImageView().setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							LeafUI.showMessageBox(ctx, hs.name, hs.description, getString(R.string.ok), null, true, true);
						}
					});
				}
				v.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// "request" opens the form. Otherwise a positive store id wins over
						// go_to_url, and if neither is set the description is shown.
						if(hs.action.equals("request")){
							showDialog(hs);
						}else{
							if(hs.go_to_id_store>0){
								F.openViewStoreActivity(ctx, hs.go_to_id_store, 0, false);
							}else if(hs.go_to_url.length() > 0){
								F.openURLWithInternalBrowser(ctx, hs.go_to_url);
							}else{
								LeafUI.showMessageBox(ctx, hs.name, hs.description, getString(R.string.ok), null, true, true);
							}
						}
					}
				});
				mainContent.addView(v.toView());
			}
		}
	
	}
	
	/**
	 * Builds a modal form whose submit button validates the date and then posts the request.
	 * Touching outside the form does not close it, but the back key does.
	 */
	private void showDialog(final HomeService hs){
		final Dialog d = new Dialog(ctx);
		d.setCanceledOnTouchOutside(false);
		d.setCancelable(true);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_normal_with_topbtn);
		
		// This local view shadows the activity's field, so the form items go into the dialog and
		// not into the list.
		final LinearLayout mainContent = (LinearLayout)d.findViewById(R.id.mainContent);
		final DateFormItem dateFi = new DateFormItem(ctx, mainContent, getString(R.string.datetime), null, "", true);
		mainContent.addView(dateFi.toView());
		
		String[] housearr = new String[hs.houses.size()];
		for(int i=0;i<hs.houses.size();i++){
			// Spinner position i maps to hs.houses index i; the submit handler depends on this to
			// find houseId.
			housearr[i] = hs.houses.get(i).unitid + ", " + hs.group_name;
		}
		final SpinnerFormItem houseFi = new SpinnerFormItem(ctx, mainContent, getString(R.string.unit), null, housearr, "");
		mainContent.addView(houseFi.toView());
		
		final EditTextFormItem remarkFi = new EditTextFormItem(ctx, mainContent, getString(R.string.remark), null, "");
		mainContent.addView(remarkFi.toView());
		
		((Button)d.findViewById(R.id.topRightBtn)).setText(R.string.submit);
		d.findViewById(R.id.topRightBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Date appSelectedDateTime = dateFi.getDate();
				if(appSelectedDateTime == null){
					UI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.x_is_required, getString(R.string.datetime)), null);
					return;
				}

				Date currentDate = Calendar.getInstance().getTime();
				// Rejects any time earlier than the device clock at the moment of the tap.
				if (appSelectedDateTime.before(currentDate)) {
					LeafUI.showMessageBox(ctx, R.string.sorry, R.string.passed_date, null);
					return;
				}
				
				// The matching hide call is in the response handler.
				__showLoadingIndicator(false);
				
				int id_house = hs.houses.get(houseFi.getSpinner().getSelectedItemPosition()).houseId;
				
				// The date is formatted with the SQL datetime formatter and URL-encoded, as is the
				// free-text remark.
				API.postAsync(ctx, "resident/home-service.php", "request=1&id_home_service=" + hs.id_home_service +
						"&id_house=" + id_house +
						"&service_date=" + F.urlEncode(LeafUtility.dateformatter_sqldatetime.format(appSelectedDateTime)) +
						"&remark=" + F.urlEncode(remarkFi.getValue()),
						new API.APIResponseHandler() {

					@Override
					public void processResponse(API.APIResponse resp) {
						// Skips all UI work if the activity finished while the request was in
						// flight.
						if (ctx != null && !ctx.finished) {
							__hideLoadingIndicator();
							
							if (resp.ok()) {
								
								LeafUI.showMessageBox(ctx, R.string.success, R.string.home_service_request_sent, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(d != null){
											d.dismiss();
										}
										// Reloads the data so the new request appears under the
										// user's requests.
										refreshApi();
									}
								}, false);
							}else{
								resp.popupError(ctx);
							}
						}
					}
				});
			}
		});
		
		((TextView)d.findViewById(R.id.titletv)).setText(hs.name);
		
		d.show();
	}
	
	
	
	@Override
	public void onResume(){
		super.onResume();
	}

    @Override
    public void onBackPressed(){
    	// A false result means the back press was already handled, so the activity stays open.
    	if(this.__onBackPressedBehaviors() == false){
    		return;
    	}
        
        super.onBackPressed();
    }
    
	@Override
	public void onDestroy(){
		super.onDestroy();
		instance = null;
	}
}
