/*
 * Shows a house's property information screen, built from a House parsed out of the "housejson"
 * intent extra. If the extra is missing, fails to parse, or has no property info, the activity
 * finishes before any layout is set. Otherwise onCreate sets the layout and title and asks for
 * deferred setup, and setupPage fills one list. Contact rows and a text block go in as list
 * headers, and the progress photos are the adapter's items. headerCount records how many headers
 * were added so that photo taps can be mapped back to the photos list.
 */
package com.leaf.app.iwantto.house;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.leaf.app.adapter.BigPhotoArrayAdapter;
import com.leaf.app.obj.BigPhotoItem;
import com.leaf.app.obj.DbUser;
import com.leaf.app.obj.House;
import com.leaf.app.obj.HousePropertyInfo;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyListView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPropertyInfoActivity  extends LeafActivity{

	/**
	 * Parsed from the intent in onCreate; null here means the activity is already finishing.
	 */
	private House house;
	
	private MyListView photosListView;
	private BigPhotoArrayAdapter photosListAdapter;
	/**
	 * Backing list for the photo adapter, whose indexes start after the headers.
	 */
	private ArrayList<BigPhotoItem> photos;
	
	/**
	 * Counts every header view added in setupPage; onItemClick subtracts it from the list position
	 * to get the photo index.
	 */
	private int headerCount = 0;
	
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
		// Both checks come before setContentView, so a bad extra closes the screen without ever
		// inflating the layout.
		if (house == null || house.propertyInfo == null){
			finish();
			return;
		}
	
		// Setup window
		this.setContentView(R.layout.layout_house_property_info);
		this.__setSideMenuAndBackBtn(false, true);
		this.__setupWindowTitle(R.string.property_info_progress, house.unitid + ", " + house.groupName);
					
		photosListView = (MyListView) this.findViewById(R.id.photosLV);
		photos = new ArrayList<BigPhotoItem>();
		
		// Setup data		
		__delaySetupPage();
		
	}

	@Override
	protected void setupPage(){
		if (house.propertyInfo.person_in_charges.size() > 0){
			// Each person in charge with a nonzero userid becomes a tappable contact header row; a
			// userid of 0 is skipped.
			for (int i = 0; i < house.propertyInfo.person_in_charges.size(); i++){
				final DbUser u = house.propertyInfo.person_in_charges.get(i);
				if (u.userid != 0){
					LayoutInflater inflater = LayoutInflater.from(ctx);
					View v = inflater.inflate(R.layout.infl_contact_user, photosListView, false);
					
					MyImageView iv = (MyImageView) v.findViewById(R.id.ownerimg);
					iv.setupProfilePhoto(u.userid);
					
					TextView tv = (TextView) v.findViewById(R.id.ownername);
					tv.setText(u.name);
					
					tv = (TextView) v.findViewById(R.id.ownerdesc);
					tv.setText(R.string.person_in_charge);
					
					// Tapping the row opens the user popup for that person, offering chat, call
					// and profile.
					v.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
							final UI.UserOptions.Feature[] options = {
											UI.UserOptions.Feature.Chat,
											UI.UserOptions.Feature.Call,
											UI.UserOptions.Feature.Profile
									};
							UI.showUserOptionsPopup(ctx, u.userid, 0, options, true, false);
							
						}
					});										
					
					photosListView.addHeaderView(v);
					headerCount++;
				}
			}
		}
		
		// Each non-empty field adds "\n\n", its label, "\n" and its value. For example, only
		// project_name "X" gives "\n\nProject name\nX", which trim() turns into "Project name\nX".
		String txt = "";
		
		if (house.propertyInfo.project_name != null && house.propertyInfo.project_name.length() > 0)
			txt += "\n\n" + getString(R.string.project_name) + "\n" + house.propertyInfo.project_name;
		if (house.propertyInfo.phase_name != null && house.propertyInfo.phase_name.length() > 0)
			txt += "\n\n" + getString(R.string.phase_name) + "\n" + house.propertyInfo.phase_name;
		if (house.propertyInfo.unit_number != null && house.propertyInfo.unit_number.length() > 0)
			txt += "\n\n" + getString(R.string.unit_number) + "\n" + house.propertyInfo.unit_number;
		if (house.propertyInfo.reference_number != null && house.propertyInfo.reference_number.length() > 0)
			txt += "\n\n" + getString(R.string.reference_number) + "\n" + house.propertyInfo.reference_number;
		if (house.propertyInfo.property_type != null && house.propertyInfo.property_type.length() > 0)
			txt += "\n\n" + getString(R.string.property_type) + "\n" + house.propertyInfo.property_type;
		if (house.propertyInfo.design != null && house.propertyInfo.design.length() > 0)
			txt += "\n\n" + getString(R.string.design) + "\n" + house.propertyInfo.design;
		if (house.propertyInfo.sale_date != null && house.propertyInfo.sale_date.length() > 0)
			txt += "\n\n" + getString(R.string.sale_date) + "\n" + house.propertyInfo.sale_date;
		if (house.propertyInfo.spa_price != null && house.propertyInfo.spa_price.length() > 0)
			txt += "\n\n" + getString(R.string.spa_price) + "\n" + house.propertyInfo.spa_price;
		if (house.propertyInfo.spa_date != null && house.propertyInfo.spa_date.length() > 0)
			txt += "\n\n" + getString(R.string.spa_date) + "\n" + house.propertyInfo.spa_date;
		if (house.propertyInfo.build_up_area != null && house.propertyInfo.build_up_area.length() > 0)
			txt += "\n\n" + getString(R.string.build_up_area) + "\n" + house.propertyInfo.build_up_area;
		if (house.propertyInfo.land_area != null && house.propertyInfo.land_area.length() > 0)
			txt += "\n\n" + getString(R.string.land_area) + "\n" + house.propertyInfo.land_area;
		if (house.propertyInfo.sales_person != null && house.propertyInfo.sales_person.length() > 0)
			txt += "\n\n" + getString(R.string.sales_person) + "\n" + house.propertyInfo.sales_person;
		
		// The block is added only when at least one field had text, so a property with no details
		// gets no empty header.
		if (txt.trim().length() > 0){
			TextView tv = new TextView(ctx);
			tv.setLayoutParams(new AbsListView.LayoutParams(
									AbsListView.LayoutParams.FILL_PARENT, 
									AbsListView.LayoutParams.WRAP_CONTENT));
			tv.setTextSize(16);
			int padpx = LeafUI.convertDpToPx(ctx, 8);
			tv.setPadding(padpx, padpx, padpx, padpx);
			tv.setTextColor(Color.BLACK);
			if (F.api11above()) tv.setTextIsSelectable(true);
			tv.setText(txt.trim());
			// Each label is passed with a trailing newline, matching the label lines as they were
			// built above.
			LeafUI.textviewMakeBold(tv, getString(R.string.project_name) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.phase_name) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.unit_number) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.reference_number) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.property_type) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.design) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.spa_price) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.spa_date) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.sale_date) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.build_up_area) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.land_area) + "\n");
			LeafUI.textviewMakeBold(tv, getString(R.string.sales_person) + "\n");
			photosListView.addHeaderView(tv);
			headerCount++;
		}
		
		// The section title is added as a header before the adapter is set, so all headers,
		// including this one, come before the photo rows.
		if (house.propertyInfo.photos != null && house.propertyInfo.photos.size() > 0){
			View v = __addDarkGrayTitleTextView(null, R.string.progress_photos);
			photosListView.addHeaderView(v);
			headerCount++;
			for (int i = 0; i < house.propertyInfo.photos.size(); i++){
				HousePropertyInfo.HousePropertyInfoPhoto hpip = house.propertyInfo.photos.get(i);
				BigPhotoItem bpi = new BigPhotoItem();
				bpi.mainText1 = hpip.name;
				bpi.mainText2 = hpip.date;
				bpi.url = hpip.url;
				photos.add(bpi);
			}
			// The "spr-" prefix here is the same one the click handler puts in front of cached
			// file names.
			photosListAdapter = new BigPhotoArrayAdapter(this, R.layout.infl_bigphoto_text_item, photos, "spr-");
			photosListView.setAdapter(photosListAdapter);
			
			photosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
					public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
						// Taps on contact rows, the text block or the section title land below
						// headerCount and are ignored. For example, with two contacts, the text
						// block and the title, headerCount is 4, so position 4 maps to photos[0].
						if (position < headerCount) //header
							return;
						
						BigPhotoItem bpi = photos.get(position - headerCount);
						String url = bpi.url;
						String filename = LeafUtility.getFilenameFromPath(url);
						File cahcedFile = new File(getCacheDir(), "spr-" + filename);
						// The viewer opens only when the photo is already in the cache dir as
						// "spr-" plus the file name from its URL; otherwise the tap does nothing.
						if (cahcedFile.exists())
							F.openViewPhotoActivity_WebPhoto(ctx, url, cahcedFile);
					}
			});
		}else{
			photosListView.setAdapter(null);
		}

	}
	
	@Override
	public void onResume(){
		super.onResume();
		if (resumeCount  == 1){
			
		}
	}
	
	@Override
	public void onBackPressed(){
		// The base behaviours get the first chance at the back press; the activity closes only
		// when they return true.
		if (!super.__onBackPressedBehaviors()){
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
}
