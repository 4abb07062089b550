/*
 * Shows every purchaser profile of a house parsed from the "housejson" intent extra. The activity
 * finishes early if the extra is missing, fails to parse, or has no profiles. setupPage delegates
 * to staticView, which clears mainContent and, for each profile, adds a numbered title followed by
 * a text block from getTV. The isEditing flag decides whether back redraws the static view or
 * leaves the screen.
 */
package com.leaf.app.iwantto.house;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.obj.House;
import com.leaf.app.obj.HousePurchaserProfile;
import com.leaf.app.obj.LeafActivity;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPurchaserProfileActivity  extends LeafActivity{

	private House house;
	/**
	 * Read by onBackPressed; staticView resets it to false each time it redraws.
	 */
	private boolean isEditing = false;
	
	private LinearLayout mainContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String trustInstanceJsonString = this.getIntent().getStringExtra("housejson");
		if (trustInstanceJsonString != null){
			try {
				JSONObject trustInstanceJson = new JSONObject(trustInstanceJsonString);
				house = House.fromJsonObject(ctx, trustInstanceJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (house == null ||
				house.purchaserProfiles == null || house.purchaserProfiles.size() == 0){
			finish();
			return;
		}
	
		// Setup window
		this.setContentView(R.layout.layout_linearlayout);
		this.__setSideMenuAndBackBtn(false, true);
		this.__setupWindowTitle(getString(R.string.purchaser_profile), house.unitid + ", " + house.groupName);
		
		mainContent = (LinearLayout) this.findViewById(R.id.mainContent);
		
		// Setup data
		
		__delaySetupPage();
		
	}

	@Override
	protected void setupPage(){
		this.staticView();
	}
	
	/**
	 * Clearing mainContent first lets this run again without duplicating sections. Titles are
	 * numbered from 1, so the second profile gets the purchaser_profile label followed by " 2".
	 */
	private void staticView(){
		isEditing = false;
		
		// Setup page		
		mainContent.removeAllViews();
		for (int i = 0; i < house.purchaserProfiles.size(); i++){
			
			__addDarkGrayTitleTextView(mainContent, getString(R.string.purchaser_profile) + " " + (i + 1));
			
			mainContent.addView(this.getTV(house.purchaserProfiles.get(i)));
		}
	}
	
	/**
	 * Builds one profile's text block: each non-null field adds "\n\n", its label, "\n" and its
	 * value, and the leading blank lines are trimmed away. Unlike the property screen, only null
	 * is checked, so an empty string still shows its label with a blank value. The labels are
	 * bolded without a trailing newline.
	 */
	private TextView getTV(HousePurchaserProfile hpp){
		TextView tv = new TextView(ctx);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setTextSize(16);
		int padpx = LeafUI.convertDpToPx(ctx, 8);
		tv.setPadding(padpx, padpx, padpx, padpx);
		tv.setTextColor(Color.BLACK);
		String txt = "";
		if (hpp.name != null)
			txt += "\n\n" + getString(R.string.name) + "\n" + hpp.name;
		if (hpp.ic_number != null)
			txt += "\n\n" + getString(R.string.ic_number) + "\n" + hpp.ic_number;
		if (hpp.home_phone_number != null)
			txt += "\n\n" + getString(R.string.home_phone_number) + "\n" + hpp.home_phone_number;
		if (hpp.mobile_phone_number != null)
			txt += "\n\n" + getString(R.string.mobile_phone_number) + "\n" + hpp.mobile_phone_number;
		if (hpp.address != null)
			txt += "\n\n" + getString(R.string.address) + "\n" + hpp.address;
		if (hpp.email_address != null)
			txt += "\n\n" + getString(R.string.email_address) + "\n" + hpp.email_address;
		tv.setText(txt.trim());
		LeafUI.textviewMakeBold(tv, getString(R.string.name));
		LeafUI.textviewMakeBold(tv, getString(R.string.home_phone_number));
		LeafUI.textviewMakeBold(tv, getString(R.string.mobile_phone_number));
		LeafUI.textviewMakeBold(tv, getString(R.string.email_address));
		LeafUI.textviewMakeBold(tv, getString(R.string.address));
		LeafUI.textviewMakeBold(tv, getString(R.string.ic_number));
		return tv;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if (resumeCount  == 1){
			
		}
	}
	
	@Override
	public void onBackPressed(){
		if (!super.__onBackPressedBehaviors()){
			return;
		}
		// While editing, back returns to the read-only view instead of closing the activity.
		if (isEditing){
			this.staticView();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
}
